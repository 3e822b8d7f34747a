package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.AligningService;
import it.jalmerex.mbeans.service.ImportFromRubricService;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.stubs.CalendarStubProvider;
import it.jalmerex.mbeans.stubs.ContactsStubProvider;
import it.jalmerex.mbeans.stubs.StubServer;
import it.jalmerex.mbeans.views.MbeansActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host the tests run the app on: a fresh process (the app's static state cleared), the stub
 * server the app is pointed at, the address book and calendar stand-ins, a phone with a SIM.
 * AsyncTasks run where they are started, so a click finishes its work before the test goes on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected ContactsStubProvider addressBook;
    protected CalendarStubProvider calendar;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // HelperDB's singletons are cleared, so each test starts with a new instance and database
        // handle.
        ReflectionHelpers.setStaticField(HelperDB.class, "mInstance", null);
        ReflectionHelpers.setStaticField(HelperDB.class, "mInstanceDB", null);
        // These statics outlive a test in the same process, so each one is reset before every
        // test.
        MBeanService.TotRefreshRequest = 0;
        MBeanService.countAligning = 0;
        MBeanService.RefreshPage = MBeanService.finshAlignContacts = MBeanService.forceLoadListMbeans = false;
        MBeanService.finshImportRubric = MBeanService.startImportRubric = MBeanService.doAlignContactsInfo = false;
        MbeansActivity.selectedButton = 0;
        // Android's clock reads today, as the app's own new Date() does
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // A new stub server for each test, stopped in stopHost. Utility.SERVER can only be set
        // once its url is known.
        server = StubServer.start();
        Utility.SERVER = server.url();
        // Registered under the platform authorities, so the app's ContactsContract and
        // CalendarContract queries reach the stubs.
        addressBook = Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        calendar = Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY);
        setSim(true);
        // AsyncTasks run on the calling thread, before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** A phone with an Italian SIM, or a device without SIM. */
    protected void setSim(boolean present) {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        // Without a SIM, the country iso is empty as well.
        tm.setSimState(present ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        tm.setSimCountryIso(present ? "it" : "");
    }

    /**
     * A user registered on the server (phone: 39 and the number) who logs in on this device
     * through Utility.logIn, as LoginActivity does; returns the user's server id.
     */
    protected long signIn(long phone, String pwd, String name) throws Exception {
        long id = server.addUser(phone, pwd, name, name.toLowerCase() + "@example.com");
        // Login must return 0; "39" is the country prefix the phone is joined to.
        assertEquals(0, Utility.logIn(phone, pwd, true, "39", HelperDB.getInstance(app), Utility.openDataBase(app), app));
        return id;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started services as the device would, in order, until none is left. */
    protected void runStartedServices() {
        Intent i;
        // The queue is drained, so services started by a handled service also run. Services other
        // than these two are taken off without running.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            String c = i.getComponent().getClassName();
            if (c.equals(AligningService.class.getName())) {
                Robolectric.buildIntentService(AligningService.class, i).create().handleIntent();
            } else if (c.equals(ImportFromRubricService.class.getName())) {
                Robolectric.buildIntentService(ImportFromRubricService.class, i).create().handleIntent();
            }
            // Main-thread work they post settles before the next service.
            idle();
        }
    }

    /** Opens the activity the given one started last, as the device would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        // Takes the intent off the queue, so a second call sees the next one.
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The visible text of a view tree, one line a view. */
    protected static String visibleText(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden or gone view and all its children add nothing.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line; a text holding newlines adds several.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
