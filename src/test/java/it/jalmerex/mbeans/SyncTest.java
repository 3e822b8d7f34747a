/*
 * Tests background sync. MBStartup arms a repeating alarm every 300000 ms (five minutes); its
 * broadcast reaches MBeanService, whose started services bring the server's beans into the local
 * Mbean table. The second test runs its steps in order on shared state. The profile is realigned
 * only on the 13th periodic run, and a non-zero static TotRefreshRequest stops a run. With no
 * network, errorAligning is set and the contact list shows a toast. BOOT_COMPLETED arms the alarm
 * again after stopAllarm.
 */
package it.jalmerex.mbeans;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import it.jalmerex.mbeans.classes.Account;

import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.MBStartup;
import it.jalmerex.mbeans.views.MB_ContactList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Background sync: the alarm's broadcast reaches MBeanService, which runs AligningService. */
public class SyncTest extends AppTestBase {

    private static final long ME = 393331112222L, OTHER = 393334445555L;

    /** The other user sends a bean to me on the server. */
    private void beanFromOther(long other, String title) throws Exception {
        long t = System.currentTimeMillis() + 86400000L;
        // A bean from the other user, whose password matches the pw2 that addUser sets, with one
        // recipient: ME.
        JSONObject m = new JSONObject().put("ID_MBUSER_SOURCE", other).put("PWD", "pw2").put("INSERT_TIME", 0)
                .put("TITLE", title).put("FROM_DATE", t).put("TO_DATE", t + 3600000L).put("NOTE", "").put("LOCATION", "")
                .put("DETAIL_CONTACT_VISIBLE", true).put("DETAIL_FEEDBACK_VISIBLE", true).put("TOTAL", 1).put("STATE", 0)
                .put("NOTIFY_FEEDBACK_CHANGE", true).put("CONTACT", new JSONArray().put(new JSONObject().put("PHONE_DEST", ME)));
        // The server must accept the bean with result 0.
        assertEquals(0, server.call("/new_mbean.php", new JSONObject().put("MBEAN", m)).getInt("RESULT"));
    }

    /**
     * Lists every local bean title followed by ';'. It returns "" when the table is empty.
     */
    private String titles() {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = Utility.openDataBase(app).rawQuery("SELECT Title FROM Mbean", null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(';');
        }
        return sb.toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }

    /** The armed alarm goes off once: its broadcast, then the services it started. */
    private void alarmGoesOff() throws Exception {
        // Fires the next alarm's pending intent by hand, once. idle delivers the broadcast, then
        // the services it started run.
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
        runStartedServices();
    }

    private Account me() {
        return Utility.getCurrentAccount(app, HelperDB.getInstance(app), Utility.openDataBase(app));
    }

    @Test
    public void beanArrivesAfterAlarm() throws Exception {
        signIn(ME, "pw1", "Me");
        long other = server.addUser(OTHER, "pw2", "Other", "o@example.com");
        beanFromOther(other, "Pizza");
        Robolectric.buildActivity(MBStartup.class).setup();
        // The alarm repeats every 300000 ms.
        assertEquals(300000L, alarms().peekNextScheduledAlarm().getIntervalMs());
        alarmGoesOff();
        assertEquals("Pizza;", titles());
        // A sync stores a last update time above 0.
        assertTrue(me().getLastUpdate() > 0);
    }

    @Test
    public void runCounterInFlightGuardNetworkAndBoot() throws Exception {
        long id = signIn(ME, "pw1", "Me");
        long other = server.addUser(OTHER, "pw2", "Other", "o@example.com");
        Robolectric.buildActivity(MBStartup.class).setup();
        // My profile changes on the server: only the 13th periodic run realigns it
        server.call("/update_user_image.php", new JSONObject().put("ID_MBUSER", id).put("PWD", "pw1")
                .put("NAME", "Renamed").put("EMAIL", "r@example.com"));
        // Twelve runs leave the old name; the 13th brings the new one.
        for (int run = 1; run <= 12; run++) alarmGoesOff();
        assertEquals("Me", me().getName());
        alarmGoesOff();
        assertEquals("Renamed", me().getName());
        // A run in flight: the alarm's run does not start a second one
        beanFromOther(other, "Pizza");
        // A count of 1 stands for a run in progress, so the alarm's run fetches nothing and the
        // table stays empty.
        MBeanService.TotRefreshRequest = 1;
        alarmGoesOff();
        assertEquals("", titles());
        MBeanService.TotRefreshRequest = 0;
        alarmGoesOff();
        assertEquals("Pizza;", titles());
        // Once the run ends, the counter is back at 0.
        assertEquals(0, MBeanService.TotRefreshRequest);
        // No network: the error reaches the contact list refresh
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MB_ContactList list = Robolectric.buildActivity(MB_ContactList.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.updateContact);
        runStartedServices();
        // The error is left in the static errorAligning.
        assertEquals(Utility.errorNoNetwork, MBeanService.errorAligning);
        // The toast appears only after the main looper moves 3 seconds ahead.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(list.getString(R.string.errorAlignProblemNetwork), ShadowToast.getTextOfLatestToast());
        // BOOT_COMPLETED arms the alarm again
        MBStartup.stopAllarm();
        // After stopAllarm, no alarm is scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
        // The boot broadcast is limited to this app's package.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(300000L, alarms().peekNextScheduledAlarm().getIntervalMs());
    }
}
