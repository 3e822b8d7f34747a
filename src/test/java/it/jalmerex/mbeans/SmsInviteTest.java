/*
 * Tests a bean sent to three phone numbers that belong to no user. The setup signs Alice in, adds
 * the three numbers as local contacts, confirms the bean and runs the services it started, leaving
 * h, db, alice and beanId for the tests. tickedInviteesGetTheSms opens the SMS screen through the
 * notification and the bean list, unticks Yan and confirms. It then checks the last SMS sent, each
 * invitee's feedback state, the bean's state and, after one more sync, what the server holds.
 * withoutSimNothingIsSent opens the same screen with no SIM and checks that nothing can be sent.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.MB_SMSContactsActivity;
import it.jalmerex.mbeans.views.MbeansActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: a bean to invitees who use no MBeans; they are invited by SMS. */
public class SmsInviteTest extends AppTestBase {

    /**
     * Each number starts with the same 39 that the setup gives each contact as its prefix. The
     * loop adds Zoe, Yan and Xia in this order, and the first test expects the last SMS to go to
     * Xia.
     */
    static final long ALICE = 393330000001L, ZOE = 393471111111L, YAN = 393472222222L, XIA = 393473333333L;

    HelperDB h;
    SQLiteDatabase db;
    long alice;
    int beanId;

    /** Alice sends a bean to three people who are no users; the sync uploads it. */
    @Before
    public void sendToNonUsers() throws Exception {
        // The phone's SMS service (SmsManager asks it for the SIM to send with)
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        // Clearing the last multipart send here means the null check in withoutSimNothingIsSent
        // sees only sends made after this setup.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        alice = signIn(ALICE, "apwd", "Alice");
        h = HelperDB.getInstance(app);
        db = Utility.openDataBase(app);
        List<Contact> to = new ArrayList<>();
        for (long phone : new long[]{ZOE, YAN, XIA}) {
            // The contact belongs to the current account and takes id -1 until addContact gives it
            // a row. The name is "N" followed by the number, which the first test uses to find
            // Yan's row.
            Contact c = new Contact(Utility.getCurrentIdAccount(app), -1, phone, "N" + phone, null, "", false, false, null, false);
            c.setPrefixInt("39");
            // addContact returns the new row id as a long. Its int value becomes the id that the
            // feedback rows later point to, so answer can match them by telephone.
            c.setIdContact((int) Utility.addContact(c, h, db));
            to.add(c);
        }
        MBean m = new MBean();
        m.setId_user(alice);
        m.setId_localContact(Utility.getMyContact(app, h, db).getIdContact());
        // A total of 3 matches the three invitees. The SMS count starts at 0, and after Yan is
        // unticked the server is expected to report 2.
        m.setTotal(3); m.setTotalYes(0); m.setTotalNo(0); m.setTotalSMS(0);
        // The event starts one day ahead (86400000 ms) and lasts one hour (3600000 ms).
        m.setFromData(System.currentTimeMillis() + 86400000L);
        m.setToData(m.getFromData() + 3600000L);
        m.setTitle("Picnic"); m.setLocation("Parco"); m.setNote("");
        m.setCalendarId(0); m.setEventId(0);
        // The bean must be confirmed with result 0. beanId is read from m only after the started
        // services have run.
        assertEquals(0, Utility.confirmSendMBean(m, to, true, true, h, db, app));
        runStartedServices();
        beanId = m.get_id();
    }

    /** The screen the "complete by SMS" notification leads to, through the bean's row. */
    MB_SMSContactsActivity openSmsScreen() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> n = shadowOf(nm).getAllNotifications();
        // Only the "complete by SMS" notification may exist at this point, so the first one is the
        // one to open.
        assertEquals(1, n.size());
        assertEquals(app.getString(R.string.new_bean_complete_SMS_notification), n.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The bean list is built from the notification's saved intent, as a tap on it would do.
        MbeansActivity list = Robolectric.buildActivity(MbeansActivity.class, shadowOf(n.get(0).contentIntent).getSavedIntent()).setup().get();
        ListView rows = list.findViewById(R.id.llistViewMbeans);
        // The first row must be the only bean, Picnic; a click on its title starts the SMS screen.
        View title = rows.getChildAt(0).findViewById(R.id.tvTitle);
        assertEquals("Picnic", ((TextView) title).getText().toString());
        title.performClick();
        return follow(list, MB_SMSContactsActivity.class);
    }

    /** Each invitee's answer on this phone, by phone number. */
    int answer(long phone) {
        // Scans this bean's feedback rows and looks up each row's contact to compare telephones.
        for (Feedback f : Utility.getContactFeedbackList(beanId, h, db))
            if (h.getContactByID(f.getId_contact(), db).getTelephone() == phone)
                return f.getFeedbackState();
        // -1 means that no invitee of the bean has this number.
        return -1;
    }

    @Test
    public void tickedInviteesGetTheSms() throws Exception {
        // Before the screen opens, the bean is in state 1 and all three feedbacks still need an
        // SMS.
        assertEquals(1, (int) h.getMbeanInfobyId(beanId, db).getState());
        assertEquals(3, h.getAllFeedbackNeedSmsIdMbean(beanId, db).size());

        Activity sms = openSmsScreen();
        ListView rows = sms.findViewById(R.id.elvContactsForSms);
        assertEquals(3, rows.getChildCount());
        for (int i = 0; i < 3; i++) {
            CheckBox tick = rows.getChildAt(i).findViewById(R.id.cbSelected);
            // Every row starts ticked and enabled.
            assertTrue(tick.isChecked() && tick.isEnabled());
            // Only Yan's row is unticked, found by the "N" name in its visible text.
            if (visibleText(rows.getChildAt(i)).contains("N" + YAN))
                tick.performClick();
        }
        // Confirming sends the SMS messages and finishes the screen.
        sms.findViewById(R.id.ibConfirm).performClick();
        assertTrue(sms.isFinishing());

        // One SMS a ticked invitee, to "+" and the number: the last one went to Xia alone
        ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        // The address is "+" followed by the full number. The text starts with the title and the
        // location.
        assertEquals("+" + XIA, last.getDestinationAddress());
        assertTrue(last.getParts().get(0).startsWith("EVENT: Picnic - Parco DATE: "));
        assertEquals(5, answer(ZOE));
        // Yan, unticked, keeps 3, the same state Zoe keeps in the test where nothing is sent; the
        // ticked invitees move to 5.
        assertEquals(3, answer(YAN));
        assertEquals(5, answer(XIA));
        // No feedback needs an SMS any more, Yan's included, and the bean moves from 1 to 4.
        assertEquals(0, h.getAllFeedbackNeedSmsIdMbean(beanId, db).size());
        assertEquals(4, (int) h.getMbeanInfobyId(beanId, db).getState());

        // The next sync tells the server who was invited by SMS
        new MBeanService().onReceive(app, new Intent().putExtra(MBeanService.ACTION_ALARM, MBeanService.ACTION_ALARM));
        // The alarm action makes MBeanService start the sync, which runStartedServices then runs.
        runStartedServices();
        // LAST_UPDATE 0 asks for all of Alice's beans; Picnic is the first and only one.
        JSONObject b = server.call("/service/get_mbean.php", new JSONObject().put("LAST_UPDATE", 0).put("ID_MBUSER", alice)
                .put("PWD", "apwd")).getJSONArray("MBEAN").getJSONObject(0);
        // 2 is the three invitees less the unticked Yan.
        assertEquals(2, b.getInt("TOTAL_SMS"));
        JSONArray invitees = b.getJSONArray("FEEDBACK");
        // The server's feedback for each number matches the local one: 3 for Yan, 5 for the
        // others.
        for (int i = 0; i < invitees.length(); i++)
            assertEquals(invitees.getJSONObject(i).getLong("PHONE_DEST") == YAN ? 3 : 5, invitees.getJSONObject(i).getInt("FEEDBACK"));
    }

    @Test
    public void withoutSimNothingIsSent() {
        // The SIM is turned off before the screen opens.
        setSim(false);
        Activity sms = openSmsScreen();
        assertTrue(visibleText(sms.getWindow().getDecorView()).contains(app.getString(R.string.mbean_not_sent)));
        // The confirm button is hidden and the first row's tick is disabled, so nothing can be
        // chosen.
        assertEquals(View.GONE, sms.findViewById(R.id.ibConfirm).getVisibility());
        ListView rows = sms.findViewById(R.id.elvContactsForSms);
        assertFalse(rows.getChildAt(0).findViewById(R.id.cbSelected).isEnabled());
        sms.onBackPressed();
        assertTrue(sms.isFinishing());
        // Leaving with Back sends nothing.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        // Zoe keeps 3, yet the bean still reaches state 4, as in the test that sends.
        assertEquals(3, answer(ZOE));
        assertEquals(4, (int) h.getMbeanInfobyId(beanId, db).getState());
    }
}
