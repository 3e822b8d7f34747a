/*
 * Drives the app end to end with two users: one acts on the stub server through raw JSON calls,
 * and the signed-in user on the device is moved along by firing the alarm into MBeanService,
 * running the services it starts and tapping the notifications they post. send posts or changes a
 * bean and returns its INSERT_TIME. Together with the creator's id, that time later finds the bean
 * both on the server and in the local database through getIdMbeans. sync and answer flush the
 * started services, so the database and server are current before each assertion. tap finds a
 * notification by its title and builds the activity its saved intent names.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.DetailMBeanActivity;
import it.jalmerex.mbeans.views.MB_Bean_Received;
import it.jalmerex.mbeans.views.MB_NewContactActivity;
import it.jalmerex.mbeans.views.MbeansActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: receive a bean, answer it, and see the answers; the other user is driven on the server. */
public class AnswerTest extends AppTestBase {

    /**
     * The two numbers differ only in the last digit, so aliceSeesWhoAnswered derives four users as
     * BOB + k, ending in 0002 to 0005; DAY is one day in milliseconds.
     */
    static final long ALICE = 393330000001L, BOB = 393330000002L, DAY = 86400000L;
    /**
     * Events start two days ahead, so every bean these tests send lies in the future, and each
     * runs one hour, from start to start + 3600000.
     */
    final long start = System.currentTimeMillis() + 2 * DAY;

    /** A server user sends (time 0) or changes a bean; returns its INSERT_TIME. */
    long send(long from, String pwd, long time, String title, int state, long... to) throws Exception {
        // One CONTACT entry per recipient id, each with a PHONE_DEST of -1, as in the
        // update_feedback calls of aliceSeesWhoAnswered.
        JSONArray c = new JSONArray();
        for (long id : to)
            c.put(new JSONObject().put("ID_MBUSER_DEST", id).put("PHONE_DEST", -1));
        // A time of 0 posts a new bean, while passing a time that send returned earlier changes
        // that bean, as changedAndDeletedBeans does; TOTAL is the recipient count, so send(alice,
        // ..., bob) gives TOTAL 1.
        JSONObject m = new JSONObject().put("ID_MBUSER_SOURCE", from).put("PWD", pwd).put("INSERT_TIME", time)
                .put("TITLE", title).put("FROM_DATE", start).put("TO_DATE", start + 3600000).put("NOTE", "bring wine")
                .put("LOCATION", "Roma").put("DETAIL_CONTACT_VISIBLE", true).put("DETAIL_FEEDBACK_VISIBLE", true)
                .put("TOTAL", to.length).put("STATE", state).put("NOTIFY_FEEDBACK_CHANGE", true).put("CONTACT", c);
        // The reply carries the INSERT_TIME the server stored, which callers keep to address the
        // bean afterwards.
        return server.call("/new_mbean.php", new JSONObject().put("MBEAN", m)).getLong("INSERT_TIME");
    }

    /** The 5-minute alarm reaches MBeanService, whose sync then runs. */
    void sync() {
        // The intent carries ACTION_ALARM as both key and value; the receiver starts services
        // rather than syncing inline, so the sync only happens in runStartedServices.
        new MBeanService().onReceive(app, new Intent().putExtra(MBeanService.ACTION_ALARM, MBeanService.ACTION_ALARM));
        runStartedServices();
    }

    /** Taps the notification with this title: the activity it opens. */
    Activity tap(int title) throws Exception {
        // Scans every posted notification by EXTRA_TITLE and takes the first match; the activity
        // class comes from its PendingIntent's saved intent, so the test opens the same screen a
        // user's tap would.
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            if (app.getString(title).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                Intent i = shadowOf(n.contentIntent).getSavedIntent();
                return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
            }
        // A missing notification fails the test with the title it looked for.
        throw new AssertionError("no notification " + app.getString(title));
    }

    /** The server's view of a user's beans. */
    JSONArray serverBeans(long user, String pwd) throws Exception {
        // Alice's id and password with LAST_UPDATE 0; callers read entry 0 of the returned MBEAN
        // array.
        return server.call("/service/get_mbean.php", new JSONObject().put("LAST_UPDATE", 0).put("ID_MBUSER", user).put("PWD", pwd)).getJSONArray("MBEAN");
    }

    /**
     * Types the note and presses an answer button; the screen must finish on that click, and the
     * services the answer starts run before returning, so the server already holds the feedback.
     */
    void answer(Activity received, int button, String note) {
        ((EditText) received.findViewById(R.id.etNote)).setText(note);
        received.findViewById(button).performClick();
        assertTrue(received.isFinishing());
        runStartedServices();
    }

    /**
     * Exact title match against one of MbeansActivity's static lists.
     */
    static boolean listed(List<MBean> list, String title) {
        for (MBean m : list)
            if (m.getTitle().equals(title))
                return true;
        return false;
    }

    /**
     * Bob gets Alice's bean through the alarm sync: it first sits in the postponed list, and after
     * he confirms it moves to the ok list, with local state 4, a calendar event, and on Alice's
     * server record TOTAL_YES 1 and his note.
     */
    @Test
    public void bobAnswersAlicesBean() throws Exception {
        long alice = server.addUser(ALICE, "apwd", "Alice", "alice@example.com");
        long bob = signIn(BOB, "bpwd", "Bob");
        long time = send(alice, "apwd", 0, "Dinner", 0, bob);
        // A calendar is added so that the confirmation has one to write the event that is checked
        // below.
        calendar.addCalendar("Home");
        sync();
        // Building the list screen fills the static lists that listed reads.
        Robolectric.buildActivity(MbeansActivity.class).setup();
        assertTrue(listed(MbeansActivity.mbeansListPostponed, "Dinner"));

        Activity received = tap(R.string.new_bean_notification);
        String shown = visibleText(received.getWindow().getDecorView());
        // The expected text needs the sender and the title to be consecutive visible TextViews, in
        // that order.
        assertTrue(shown, shown.contains("Alice\nDinner\n") && shown.contains("Roma") && shown.contains("bring wine"));
        answer(received, R.id.IbBeanrecConferma, "I'll come");
        assertTrue(listed(MbeansActivity.mbeansListOk, "Dinner"));
        assertFalse(listed(MbeansActivity.mbeansListPostponed, "Dinner"));
        HelperDB h = HelperDB.getInstance(app);
        // getIdMbeans turns Alice's id and the INSERT_TIME returned by send into the local row id.
        MBean m = h.getMbeanInfobyId(h.getIdMbeans(alice, time, Utility.openDataBase(app)), Utility.openDataBase(app));
        assertEquals(4, m.getState());
        assertTrue(m.getEventId() > 0); // written to the calendar too

        JSONObject b = serverBeans(alice, "apwd").getJSONObject(0);
        assertEquals(1, b.getInt("TOTAL_YES"));
        JSONObject f = b.getJSONArray("FEEDBACK").getJSONObject(0);
        // FEEDBACK 0 is what the confirm button sends, the same code Bob posts for yes in
        // aliceSeesWhoAnswered.
        assertEquals(0, f.getInt("FEEDBACK"));
        assertEquals("I'll come", f.getString("NOTE"));
    }

    /**
     * Simulates a horizontal drag: down at (200, 100), then move and up at 200 + dx over 100 ms,
     * so a negative dx drags left; the looper is idled so the page change completes.
     */
    static void swipe(View pager, float dx) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 100, 0));
        idle();
    }

    /** Long-presses a row of MB_Contacts and picks an item of its menu (0 edit, 1 delete, 2 block). */
    static void menu(ExpandableListView list, int row, int item) {
        // The long click opens an AlertDialog whose list holds the menu; the item index selects
        // the action.
        list.getChildAt(row).performLongClick();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        idle();
    }

    /**
     * The resource id the row's feedback icon drawable was created from, so icons are compared as
     * R.drawable values.
     */
    static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewFBCont)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Alice sends a bean to four users, three of them answer on the server, and the contacts
     * screen opened from the notification shows each answer, filters and swipes, and takes block,
     * edit and delete from the long-press menu.
     */
    @Test
    public void aliceSeesWhoAnswered() throws Exception {
        long alice = signIn(ALICE, "apwd", "Alice");
        String[] names = {"Bob", "Carol", "Dave", "Erin"};
        long[] ids = new long[4];
        // Each user is also put in the address book under "+" and the number, so the first sync
        // can match them as Alice's contacts.
        for (int k = 0; k < 4; k++) {
            ids[k] = server.addUser(BOB + k, "pwd" + k, names[k], names[k] + "@example.com");
            addressBook.addPerson(names[k], "+" + (BOB + k));
        }
        // After this sync getContactInfoByIdUser finds the four users as local contacts.
        sync();
        HelperDB h = HelperDB.getInstance(app);
        SQLiteDatabase db = Utility.openDataBase(app);
        int account = Utility.getCurrentIdAccount(app);
        List<Contact> to = new ArrayList<>();
        for (long id : ids)
            to.add(h.getContactInfoByIdUser(db, id, account));
        MBean m = new MBean(); // as DetailMBeanActivity fills it
        m.setId_user(alice); m.setId_localContact(Utility.getMyContact(app, h, db).getIdContact());
        m.setTotal(4); m.setTotalYes(0); m.setTotalNo(0); m.setTotalSMS(0); m.setFromData(start); m.setToData(start + 3600000);
        m.setTitle("Party"); m.setLocation("Milano"); m.setNote(""); m.setCalendarId(0); m.setEventId(0); m.setNotifyFeedbackChange(true);
        // confirmSendMBean stores the bean and starts the upload, which runStartedServices
        // performs; afterwards m carries its local id.
        Utility.confirmSendMBean(m, to, true, true, h, db, app);
        runStartedServices();
        int id = m.get_id();
        // The stored INSERT_TIME is what the server calls below use to address the bean.
        long time = h.getMbeanInfobyId(id, db).getTime();
        // Bob yes, Carol no, Dave maybe, Erin silent
        for (int k = 0; k < 3; k++)
            server.call("/update_feedback.php", new JSONObject().put("ID_MBUSER", ids[k]).put("PWD", "pwd" + k)
                    .put("ID_MBUSER_SOURCE", alice).put("INSERT_TIME", time).put("ID_MBUSER_DEST", ids[k])
                    .put("PHONE_DEST", -1).put("FEEDBACK", k).put("NOTE", names[k] + " says " + k));
        // This sync brings the three answers: Bob's 0 adds one yes, Carol's 1 adds one no, and
        // Dave's 2 counts as neither.
        sync();
        m = h.getMbeanInfobyId(id, db);
        // After the answers changed, the local bean reads -2 and a feedback-modified record exists
        // until the answers are opened.
        assertEquals(-2, m.getState());
        assertEquals(1, (int) m.getTotalYes());
        assertEquals(1, (int) m.getTotalNo());
        assertNotNull(h.getFeedbackModifiedInfobyId(id, db));

        // The "answer changed" notification opens the answers and clears the marks
        Activity c = tap(R.string.new_bean_notification_feedback_modified);
        // Opening the answers from the notification moves the state to 4 and clears the
        // feedback-modified record.
        assertEquals(4, h.getMbeanInfobyId(id, db).getState());
        assertNull(h.getFeedbackModifiedInfobyId(id, db));
        ExpandableListView list = c.findViewById(R.id.listViewContatti);
        // Rows follow the order the contacts were sent to.
        assertEquals("Bob\nCarol\nDave\nErin\n", visibleText(list));
        // One icon per answer code 0, 1, 2, and bean_sul_server for Erin, who has not answered.
        int[] icons = {R.drawable.manoup_verde_p, R.drawable.manodown_rosso_p, R.drawable.manomiddle_giallo_p, R.drawable.bean_sul_server};
        for (int k = 0; k < 4; k++)
            assertEquals(icons[k], icon(list.getChildAt(k)));
        // Tapping Bob's icon expands his row, so his note appears right under his name.
        list.getChildAt(0).findViewById(R.id.imageViewFBCont).performClick();
        idle();
        assertEquals("Bob\nBob says 0\nCarol\nDave\nErin\n", visibleText(list));

        // The four filters, then swipes from "all" to "yes" and back
        int[] filters = {R.id.imageButtGreen, R.id.imageButtRed, R.id.imageButtTras, R.id.imageButtAll};
        // Expected rows per filter: yes gives Bob, no gives Carol, the third button gives Dave's
        // maybe together with Erin's missing answer, and the last shows all four.
        String[] shown = {"Bob\n", "Carol\n", "Dave\nErin\n", "Bob\nCarol\nDave\nErin\n"};
        for (int k = 0; k < 4; k++) {
            c.findViewById(filters[k]).performClick();
            idle();
            assertEquals(shown[k], visibleText(list));
        }
        // From the "all" page a 150-pixel left drag lands on "yes", and the right drag back
        // restores all four.
        swipe(c.findViewById(R.id.horizontal_pagerCont), -150);
        assertEquals("Bob\n", visibleText(list));
        swipe(c.findViewById(R.id.horizontal_pagerCont), 150);
        assertEquals(shown[3], visibleText(list));

        // Long press: block Dave (his beans are no longer taken), edit Carol, delete Erin
        menu(list, 2, 2);
        // Blocking row 2 (Dave) is confirmed by the LockedContact toast.
        assertEquals(app.getString(R.string.LockedContact), ShadowToast.getTextOfLatestToast());
        // Dave sends a bean after being blocked; after the sync no local row exists for it, so
        // getIdMbeans gives -1.
        long fromDave = send(ids[2], "pwd2", 0, "From Dave", 0, alice);
        sync();
        assertEquals(-1, h.getIdMbeans(ids[2], fromDave, db));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen's poll takes RefreshPage
        assertFalse(MBeanService.RefreshPage);
        // Item 0 on row 1 (Carol) starts MB_NewContactActivity with her contact as the
        // ContactToModify extra.
        menu(list, 1, 0);
        Intent edit = shadowOf(c).getNextStartedActivity();
        assertEquals(MB_NewContactActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Carol", ((Contact) edit.getSerializableExtra("ContactToModify")).getName());
        Instrumentation device = ShadowInstrumentation.getInstrumentation();
        // The screen is paused while the form runs and resumed after the save, as on a device, and
        // the list is read only after that resume.
        device.callActivityOnPause(c);
        Activity form = Robolectric.buildActivity(MB_NewContactActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.etNicknameNewCont)).setText("Caroline");
        form.findViewById(R.id.ibtnConfimInsertNewCont).performClick();
        device.callActivityOnResume(c);
        idle();
        assertEquals("Bob\nCaroline\nDave\nErin\n", visibleText(list));
        // Item 1 on row 3 (Erin) asks for confirmation first; its positive button removes her row.
        menu(list, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bob\nCaroline\nDave\n", visibleText(list));
    }

    /**
     * Bob's device sees a changed bean and a new one from a single sync, changes his own answer
     * from the detail screen, and is told when Alice deletes a bean.
     */
    @Test
    public void changedAndDeletedBeans() throws Exception {
        long alice = server.addUser(ALICE, "apwd", "Alice", "alice@example.com");
        long bob = signIn(BOB, "bpwd", "Bob");
        long dinner = send(alice, "apwd", 0, "Dinner", 0, bob);
        sync();
        // Bob confirms the first version of the dinner, so the change that follows hits a bean he
        // has already answered.
        answer(tap(R.string.new_bean_notification), R.id.IbBeanrecConferma, "yes");

        // Alice changes the dinner and sends a lunch: one sync, two notifications, each opens its bean
        send(alice, "apwd", dinner, "Dinner at nine", 0, bob);
        // The change and the new lunch reach the device in one sync, which posts two notifications
        // with different titles.
        long lunch = send(alice, "apwd", 0, "Lunch", 0, bob);
        sync();
        Activity changed = tap(R.string.new_bean_notification__modified);
        // The changed bean's screen shows the old and new title joined by an arrow.
        assertTrue(visibleText(changed.getWindow().getDecorView()).contains("Dinner \u2192 Dinner at nine"));
        Activity fresh = tap(R.string.new_bean_notification);
        String shown = visibleText(fresh.getWindow().getDecorView());
        // A new bean's screen has no variations section.
        assertTrue(shown.contains("Lunch") && !shown.contains(app.getString(R.string.variations_in_bean)));
        // Bob has to answer the changed dinner again.
        answer(changed, R.id.IbBeanrecConferma, "still yes");

        // Bob changes his answer later, from the bean's detail
        HelperDB h = HelperDB.getInstance(app);
        SQLiteDatabase db = Utility.openDataBase(app);
        // The local id of Alice's dinner and the detail flag open the bean's detail screen.
        Intent show = new Intent().putExtra("id_mbean", h.getIdMbeans(alice, dinner, db)).putExtra("detail", true);
        Activity detail = Robolectric.buildActivity(DetailMBeanActivity.class, show).setup().get();
        detail.findViewById(R.id.btnModificaBean).performClick();
        // The modify button opens the answer screen with Bob's previous note filled in.
        Activity again = follow(detail, MB_Bean_Received.class);
        assertEquals("still yes", ((EditText) again.findViewById(R.id.etNote)).getText().toString());
        // Refusing sends FEEDBACK 1, which replaces the earlier yes on the server together with
        // the new note.
        answer(again, R.id.IbBeanrecRef, "sorry");
        JSONObject f = serverBeans(alice, "apwd").getJSONObject(0).getJSONArray("FEEDBACK").getJSONObject(0);
        assertEquals(1, f.getInt("FEEDBACK"));
        assertEquals("sorry", f.getString("NOTE"));

        // Alice changes the lunch and deletes it before Bob's next sync: Bob is told of the deletion
        send(alice, "apwd", lunch, "Lunch moved", 3, bob);
        // Lunch was changed and given state 3 in one server call; this sync brings both, and the
        // device posts the deletion notification.
        sync();
        Activity list = tap(R.string.del_bean_notification);
        ListView rows = list.findViewById(R.id.llistViewMbeans);
        TextView title = rows.getChildAt(0).findViewById(R.id.tvTitle);
        assertEquals("Lunch moved", title.getText().toString());
        // Clicking a deleted bean's title asks with the mbeanDeleted text, and the positive button
        // removes the local row, so getIdMbeans then gives -1.
        title.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(visibleText(ask.getWindow().getDecorView()).contains(app.getString(R.string.mbeanDeleted)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(-1, h.getIdMbeans(alice, lunch, db));
    }
}
