/*
 * Checks that choices made on the settings screens are stored and then used elsewhere. Preference
 * defaults reach a new bean's detail screen, the hide-past-beans switch governs the bean list, a
 * password change reaches the server, and the tone and notification switch shape the notifications
 * raised by a sync. Each test calls openSettings first: it signs in, keeps the returned id in me
 * and builds the settings activity that open and toggleHideEnded then tap. receiveBean creates a
 * new server user for each bean and runs a sync, so beans arrive through the normal download path.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.views.DetailMBeanActivity;
import it.jalmerex.mbeans.views.MB_ModifyPassword;
import it.jalmerex.mbeans.views.MB_Preferences;
import it.jalmerex.mbeans.views.MB_SettingActivity;
import it.jalmerex.mbeans.views.MB_ShowPWD;
import it.jalmerex.mbeans.views.MB_UserNotification;
import it.jalmerex.mbeans.views.Mb_info;
import it.jalmerex.mbeans.views.MbeansActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: the settings screens and what the rest of the app makes of them. */
public class SettingsTest extends AppTestBase {

    static final long PHONE = 393331234567L;
    private MB_SettingActivity settings;
    /**
     * others is incremented before each use, so the first inviting user gets 393340000001, and no
     * inviting user reuses PHONE.
     */
    private long me, others = 393340000000L;

    @After
    public void fakeSpinner() {
        // Restores Robolectric's default spinner behaviour for later tests.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Signs in and opens the settings screen; the list screen has not been opened in this process. */
    private void openSettings() throws Exception {
        // the spinner tells its listener of a selection with the row's view, as a device does
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // These lists are static and survive between tests. Clearing them makes the list screen
        // behave as if it had never been opened.
        MbeansActivity.mbeansListOk = MbeansActivity.mbeansListNo = MbeansActivity.mbeansListPostponed = null;
        me = signIn(PHONE, "secret1", "Mario");
        settings = Robolectric.buildActivity(MB_SettingActivity.class).setup().get();
    }

    /** Taps a settings button and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> open(int button, Class<T> screen) {
        settings.findViewById(button).performClick();
        // The started intent is used to build the screen, and setup carries it through create,
        // start and resume.
        return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup();
    }

    /** Another user's bean inviting me, brought in by a sync as the alarm starts it. */
    private void receiveBean(String title, long to) throws Exception {
        // Each call registers a fresh phone number, so repeated beans never collide on users.
        long other = server.addUser(++others, "other1", "Anna", "");
        // FROM_DATE lies 3600000 ms (one hour) before TO_DATE. The contact entry addresses me by
        // both id and phone.
        server.call("/new_mbean.php", new JSONObject().put("MBEAN", new JSONObject().put("ID_MBUSER_SOURCE", other)
                .put("PWD", "other1").put("INSERT_TIME", 0).put("TITLE", title).put("FROM_DATE", to - 3600000)
                .put("TO_DATE", to).put("DETAIL_CONTACT_VISIBLE", true).put("DETAIL_FEEDBACK_VISIBLE", true)
                .put("TOTAL", 1).put("STATE", 0).put("NOTIFY_FEEDBACK_CHANGE", false)
                .put("CONTACT", new JSONArray().put(new JSONObject().put("ID_MBUSER_DEST", me).put("PHONE_DEST", PHONE)))));
        new MBeanService().onReceive(app, new Intent().putExtra(MBeanService.ACTION_ALARM, MBeanService.ACTION_ALARM));
        runStartedServices();
    }

    @Test
    public void changedDefaultReachesNewBean() throws Exception {
        openSettings();
        calendar.addCalendar("Personal");
        // Work is added second, so spinner position 1 selects it, and IDCalendarDefault must then
        // equal its id.
        long work = calendar.addCalendar("Work");
        ActivityController<MB_Preferences> prefs = open(R.id.imageBtPrefVis, MB_Preferences.class);
        // Each tap toggles one box: reminders go from on to OFF, and feedback-change notices go
        // from off to ON.
        prefs.get().findViewById(R.id.cbPromemoria).performClick();
        prefs.get().findViewById(R.id.cbNotificaModificaFeedback).performClick();
        ((Spinner) prefs.get().findViewById(R.id.spinnerCalendarDefault)).setSelection(1);
        // The spinner reports its selection through a posted callback, which runs only while the
        // looper advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        prefs.get().findViewById(R.id.ivBack).performClick();
        // The preferences are read only after the screen has been left and torn down.
        prefs.pause().stop().destroy();
        SharedPreferences stored = app.getSharedPreferences("MyPrefsFile", 0);
        assertEquals("OFF", stored.getString("ReminderDefault", null));
        assertEquals("ON", stored.getString("NotifyFeedbackChange", null));
        assertEquals(work, stored.getInt("IDCalendarDefault", -1));

        DetailMBeanActivity bean = Robolectric.buildActivity(DetailMBeanActivity.class,
                new Intent(app, DetailMBeanActivity.class).putExtra("detail", false)).setup().get();
        assertFalse(((CheckBox) bean.findViewById(R.id.cbRemind)).isChecked());
        assertTrue(((CheckBox) bean.findViewById(R.id.cbWriteCalendar)).isChecked());
        assertTrue(((CheckBox) bean.findViewById(R.id.cbRiceviNotificheCambiamentoFeedback)).isChecked());
        // Only the default calendar's row is shown in the bean's spinner.
        assertEquals("Work\n", visibleText(bean.findViewById(R.id.spinnerCalendar1)));

        // the information's link opens its page; tell a friend offers the share chooser
        Mb_info info = open(R.id.imageBtInfo, Mb_info.class).get();
        TextView tutorial = info.findViewById(R.id.tvTutorial);
        URLSpan[] link = ((Spanned) tutorial.getText()).getSpans(0, tutorial.length(), URLSpan.class);
        // The link found in the tutorial text is clicked directly, and the started VIEW intent
        // must carry its exact URL.
        link[0].onClick(tutorial);
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link[0].getURL(), view.getDataString());
        settings.findViewById(R.id.imageBtTelToFriend).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    /** Opens the preferences from the settings, taps "hide past beans" and leaves. */
    private void toggleHideEnded() {
        ActivityController<MB_Preferences> prefs = open(R.id.imageBtPrefVis, MB_Preferences.class);
        // Each call flips the setting once, so two calls restore the earlier value.
        prefs.get().findViewById(R.id.cbVisExpiredBean).performClick();
        prefs.pause().stop().destroy();
    }

    private String shownAfterResume(ActivityController<MbeansActivity> list) {
        // The list is restarted from its stopped state, so it must pick up a setting changed while
        // it was in the background.
        list.restart().resume();
        idle();
        String shown = visibleText(list.get().findViewById(R.id.llistViewMbeans));
        list.pause().stop();
        return shown;
    }

    @Test
    public void endedBeansFollowTheHideSetting() throws Exception {
        openSettings();
        // 86400000 ms is one day, so one bean has ended and the other is still ahead.
        receiveBean("Ended", System.currentTimeMillis() - 86400000L);
        receiveBean("Coming", System.currentTimeMillis() + 86400000L);
        // show, then hide again before the list screen was ever opened
        toggleHideEnded();
        toggleHideEnded();

        ActivityController<MbeansActivity> list = Robolectric.buildActivity(MbeansActivity.class).setup();
        idle();
        String shown = visibleText(list.get().findViewById(R.id.llistViewMbeans));
        assertTrue(shown.contains("Coming"));
        assertFalse(shown.contains("Ended"));
        list.pause().stop();
        toggleHideEnded();
        assertTrue(shownAfterResume(list).contains("Ended"));
        toggleHideEnded();
        shown = shownAfterResume(list);
        assertTrue(shown.contains("Coming"));
        assertFalse(shown.contains("Ended"));
    }

    @Test
    public void passwordChangeAndNotifications() throws Exception {
        openSettings();
        MB_ShowPWD show = open(R.id.imageBtShowPWD, MB_ShowPWD.class).get();
        TextView pwd = show.findViewById(R.id.tvShowPwd);
        // The laid-out text is read because password masking is applied at layout, while getText
        // still returns the plain password.
        assertFalse(pwd.getLayout().getText().toString().contains("secret1"));
        show.findViewById(R.id.checkBoxShowPwd).performClick();
        assertEquals("secret1", pwd.getLayout().getText().toString());

        // too short, then mismatched: refused; then accepted and changed on the server
        show.findViewById(R.id.btnChangePwd).performClick();
        Intent modify = shadowOf(show).getNextStartedActivity();
        MB_ModifyPassword mod = Robolectric.buildActivity(MB_ModifyPassword.class, modify).setup().get();
        EditText pwd1 = mod.findViewById(R.id.etPwd);
        EditText pwd2 = mod.findViewById(R.id.etConfirmPwd);
        // "abc" is refused as too short before the two fields are compared for a match.
        pwd1.setText("abc");
        pwd2.setText("abc");
        mod.findViewById(R.id.ibtnConfimModifyPwd).performClick();
        assertEquals(app.getString(R.string.PwdMinChars), ShadowToast.getTextOfLatestToast());
        pwd1.setText("newpass1");
        pwd2.setText("newpass2");
        mod.findViewById(R.id.ibtnConfimModifyPwd).performClick();
        assertEquals(app.getString(R.string.PwdNonCorretta), ShadowToast.getTextOfLatestToast());
        assertFalse(mod.isFinishing());
        pwd2.setText("newpass1");
        mod.findViewById(R.id.ibtnConfimModifyPwd).performClick();
        // Delivering the editor's result updates the shown password.
        shadowOf(show).receiveResult(modify, shadowOf(mod).getResultCode(), shadowOf(mod).getResultIntent());
        assertEquals("newpass1", pwd.getText().toString());
        // A login with the new password now returns RESULT 0 on the server.
        assertEquals(0, server.call("/login.php", new JSONObject().put("PHONE", PHONE).put("PWD", "newpass1")).getInt("RESULT"));

        // a personal tone from the picker; a later silent choice leaves it as it was
        MB_UserNotification notif = open(R.id.imageBtRingtoneSelect, MB_UserNotification.class).get();
        File tone = new File(app.getCacheDir(), "ding.ogg");
        // An empty file is enough, since only its path and name are checked.
        assertTrue(tone.createNewFile());
        ProfileTest.Media.path = tone.getPath();
        Robolectric.setupContentProvider(ProfileTest.Media.class, "media");
        // The personalized-tone box is ticked before the picker is opened.
        notif.findViewById(R.id.CBRingPersonalized).performClick();
        notif.findViewById(R.id.imageBtRingtoneSelection).performClick();
        Intent picker = shadowOf(notif).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(notif).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/5")));
        ShadowToast.reset();
        // A null picked URI means silent. It raises no toast and keeps ding.ogg.
        shadowOf(notif).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        assertNull(ShadowToast.getLatestToast());
        // The picked URI uses an authority served by NoRows, so no file path is found and the
        // error toast appears.
        Robolectric.setupContentProvider(ProfileTest.NoRows.class, "gone");
        shadowOf(notif).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://gone/audio/media/6")));
        assertEquals(app.getString(R.string.error_load_tone), ShadowToast.getTextOfLatestToast());
        assertEquals("ding.ogg", ((TextView) notif.findViewById(R.id.tvSelectedRingtone)).getText().toString());

        // NotifyManager rings the tone while notifications are on, and stays silent when off
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        receiveBean("Party", System.currentTimeMillis() + 86400000L);
        // The sync's notification sounds the picked file as a file URI.
        assertEquals(Uri.fromFile(tone), shadowOf(nm).getAllNotifications().get(0).sound);
        notif.findViewById(R.id.imageBtNotifiche).performClick();
        assertEquals(app.getString(R.string.NotifyOff), ShadowToast.getTextOfLatestToast());
        // Cleared so that the next count covers only the Dinner bean. It is still posted, but with
        // no sound.
        nm.cancelAll();
        receiveBean("Dinner", System.currentTimeMillis() + 86400000L);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNull(shadowOf(nm).getAllNotifications().get(0).sound);
    }
}
