/*
 * Walks the start and sign-up path: the new-user form and its confirmation dialogs, the SMS code
 * screen, the main page with its import prompt and tutorial, the routing done by the startup
 * screen, and the repeating sync alarm it arms. The helpers type into fields, press OK and answer
 * the latest dialog. Each of them runs idle so that background work and dialogs have settled
 * before the next assertion. The route depends on the preferences file "MyPrefsFile" and on static
 * fields of the app, so each test resets the ones it relies on.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.AligningService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.LoginActivity;
import it.jalmerex.mbeans.views.MBStartup;
import it.jalmerex.mbeans.views.MB_MainPage;
import it.jalmerex.mbeans.views.MB_SMSCodeActivity;
import it.jalmerex.mbeans.views.MB_Tutorial;
import it.jalmerex.mbeans.views.NewUserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: start and register. */
public class RegisterTest extends AppTestBase {

    /**
     * Country code 39 followed by 3331234567. The form is given "333 1234567", and
     * getTelephoneNumber must still equal this value.
     */
    private static final long PHONE = 393331234567L;

    @Test
    public void registerThroughSmsCodeToMainPage() {
        NewUserActivity form = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        fill(form, "Ada", "ada@example.com", "333 1234567");
        // Two dialogs appear in turn: first the number confirmation, then the SMS notice.
        answer(DialogInterface.BUTTON_POSITIVE); // the number is right
        answer(DialogInterface.BUTTON_POSITIVE); // the SMS is on its way

        MB_SMSCodeActivity sms = follow(form, MB_SMSCodeActivity.class);
        // Reads the code the test server issued for this number.
        type(sms, R.id.etSMSCode, String.valueOf(server.smsCode(PHONE)));
        sms.findViewById(R.id.btnOk).performClick();
        idle();

        MB_MainPage main = follow(sms, MB_MainPage.class);
        Account a = Utility.getCurrentAccount(app, HelperDB.getInstance(app), Utility.openDataBase(app));
        assertEquals(PHONE, a.getTelephoneNumber());
        assertEquals("Ada", a.getName());
        assertNotNull(Utility.getMyContact(app, HelperDB.getInstance(app), Utility.openDataBase(app)));
        // Declining the address-book import lets the tutorial start next.
        answer(DialogInterface.BUTTON_NEGATIVE); // no address-book import
        MB_Tutorial tutorial = follow(main, MB_Tutorial.class);
        tutorial.findViewById(R.id.btnSalta).performClick();
        assertTrue(tutorial.isFinishing());
        // A second main page starts nothing, so the tutorial runs only once.
        MB_MainPage again = Robolectric.buildActivity(MB_MainPage.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void startupRoutesAndArmsTheSyncAlarm() throws Exception {
        // With no account and no pending SMS, startup opens the new-user form.
        assertEquals(NewUserActivity.class.getName(), route());
        // A pending code whose ExpiredDate lies 60000 ms ahead routes to the SMS screen. One
        // millisecond in the past routes back to the form.
        prefs().edit().putInt("WaitingSMSCode", 1).putLong("ExpiredDate", System.currentTimeMillis() + 60000).commit();
        assertEquals(MB_SMSCodeActivity.class.getName(), route());
        prefs().edit().putLong("ExpiredDate", System.currentTimeMillis() - 1).commit();
        assertEquals(NewUserActivity.class.getName(), route());
        prefs().edit().putInt("WaitingSMSCode", 0).commit();
        signIn(PHONE, "secret1", "Ada");
        assertEquals(MB_MainPage.class.getName(), route());
        // With setSim(false), a signed-in account still lands on the main page.
        setSim(false);
        assertEquals(MB_MainPage.class.getName(), route());
        Utility.logOut(app);
        assertEquals(LoginActivity.class.getName(), route());

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // route ran six times, and each run built MBStartup, yet only one alarm is scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size()); // six starts, one alarm
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 300000 ms is five minutes.
        assertEquals(300000L, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent must start AligningService, and that sync carries no
        // "forced" extra.
        alarm.operation.send();
        idle();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(AligningService.class.getName(), sync.getComponent().getClassName());
        assertFalse(sync.hasExtra("forced"));
    }

    /** An empty field, a number already registered; on a tablet, passwords that differ or are short. */
    @Test
    public void newUserFormRefusals() throws Exception {
        NewUserActivity form = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        fill(form, "Ada", "", "3331234567");
        // The empty e-mail is refused with a toast before any confirmation dialog appears.
        assertEquals(app.getString(R.string.FieldEmpty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once the number is registered on the server, confirming it gives ErrorDoLogin and sends
        // the user to the login screen.
        server.addUser(PHONE, "secret1", "Ada", "ada@example.com");
        fill(form, "Ada", "ada@example.com", "333 1234567");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.ErrorDoLogin), ShadowToast.getTextOfLatestToast());
        follow(form, LoginActivity.class);

        setSim(false);
        // onPhone is a static field and keeps its value across activity instances, so it is
        // cleared before the second form is built.
        ReflectionHelpers.setStaticField(NewUserActivity.class, "onPhone", false); // a fresh process
        form = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        // Without a SIM the form also takes a password and its confirmation.
        type(form, R.id.etPassword, "secret1");
        type(form, R.id.etConfirmPassword, "secret2");
        fill(form, "Ada", "ada@example.com", "+39 333 1234567");
        assertEquals(app.getString(R.string.PwdNonCorretta), ShadowToast.getTextOfLatestToast());
        // "short" has five characters and is refused, while "secret1" has seven and passes.
        type(form, R.id.etPassword, "short");
        type(form, R.id.etConfirmPassword, "short");
        fill(form, "Ada", "ada@example.com", "+39 333 1234567");
        assertEquals(app.getString(R.string.PwdMinChars), ShadowToast.getTextOfLatestToast());
        type(form, R.id.etPassword, "secret1");
        type(form, R.id.etConfirmPassword, "secret1");
        // A number not yet on the server, so the form goes on to the confirmation dialog.
        fill(form, "Ada", "ada@example.com", "+39 333 7654321");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("secret1", prefs().getString("NewPwd", "")); // the typed password went to the server
    }

    /** A wrong code is refused; "new SMS" sends new codes up to the limit; the last one activates. */
    @Test
    public void smsCodeWrongThenNewCodesUpToTheLimit() {
        // The count of sent SMS is static and would otherwise carry over from earlier tests.
        Utility.numberOfSMSSent = 0; // a fresh process
        NewUserActivity form = Robolectric.buildActivity(NewUserActivity.class).setup().get();
        fill(form, "Ada", "ada@example.com", "333 1234567");
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        MB_SMSCodeActivity sms = follow(form, MB_SMSCodeActivity.class);

        // The issued code plus one is always wrong, so the screen must stay open and create no
        // account.
        type(sms, R.id.etSMSCode, String.valueOf(server.smsCode(PHONE) + 1));
        sms.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(app.getString(R.string.SMSCodeNotCorrect), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sms).getNextStartedActivity());
        assertNull(Utility.getCurrentAccount(app, HelperDB.getInstance(app), Utility.openDataBase(app)));

        View newSms = sms.findViewById(R.id.tvNewSMS);
        // Taps after the registration SMS, in order: one more code is sent with a toast; then a
        // dialog asks about the last allowed SMS; then the limit toast appears.
        newSms.performClick();
        idle();
        assertEquals(app.getString(R.string.SendSMSCode), ShadowToast.getTextOfLatestToast());
        newSms.performClick();
        answer(DialogInterface.BUTTON_POSITIVE); // the last SMS allowed
        newSms.performClick();
        idle();
        assertEquals(app.getString(R.string.NumberOfSmsExceeded), ShadowToast.getTextOfLatestToast());

        // server.smsCode gives the latest code, and that code must activate the account.
        type(sms, R.id.etSMSCode, String.valueOf(server.smsCode(PHONE)));
        sms.findViewById(R.id.btnOk).performClick();
        idle();
        assertEquals(MB_MainPage.class.getName(), shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
    }

    private String route() {
        Activity startup = Robolectric.buildActivity(MBStartup.class).setup().get();
        // The startup screen finishes itself after starting the next screen.
        assertTrue(startup.isFinishing()); // Back from the next screen leaves the app
        return shadowOf(startup).getNextStartedActivity().getComponent().getClassName();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the file name matches the one SettingsTest reads.
        return app.getSharedPreferences("MyPrefsFile", 0);
    }

    private static void fill(Activity form, String name, String mail, String phone) {
        type(form, R.id.etNickname, name);
        type(form, R.id.etmail, mail);
        type(form, R.id.etPhone, phone);
        // OK is pressed only after all three fields are set. idle then lets the check and any
        // dialog finish.
        form.findViewById(R.id.btnOk).performClick();
        idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void answer(int button) {
        // idle before looking makes sure a dialog raised by background work is already showing.
        idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(button).performClick();
        idle();
    }
}
