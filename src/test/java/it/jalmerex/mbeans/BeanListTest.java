/*
 * Tests the bean list screen, MbeansActivity, over beans that reach the local database in two
 * ways: fromAnna posts them as Anna on the server and can answer them there as me, and send goes
 * through Utility.confirmSendMBean as the app's own send does. sync calls
 * Utility.alignDBInwithDBServer directly instead of going through the alarm. open builds the
 * screen with the static flags a first sync leaves and picks a tab. Rows are found by their
 * visible title, and taps on parts of a row are checked by the activity intent they start.
 */
package it.jalmerex.mbeans;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.*;
import it.jalmerex.mbeans.views.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The bean list (MbeansActivity) over beans stored by the sync and by the app's send path. */
public class BeanListTest extends AppTestBase {

    private static final long DAY = 86400000L;
    private final long from = System.currentTimeMillis() + DAY;
    private long me, anna;
    private HelperDB hdb;
    private SQLiteDatabase db;

    /**
     * Each test starts with "Me" signed in on the device and Anna known only to the server; hdb
     * and db are shared by all helpers.
     */
    @Before
    public void users() throws Exception {
        me = signIn(393330000001L, "pm", "Me");
        anna = server.addUser(393330000002L, "pa", "Anna", "anna@example.com");
        hdb = HelperDB.getInstance(app);
        db = Utility.openDataBase(app);
    }

    /** Anna sends me a bean (state 3 with its time: deletes it) on the server; I answer it (-1: not). */
    private long fromAnna(String title, long time, int state, int answer) throws Exception {
        // Addressed to me alone, so TOTAL is 1 and CONTACT has a single entry.
        JSONObject m = new JSONObject().put("ID_MBUSER_SOURCE", anna).put("PWD", "pa").put("INSERT_TIME", time)
                .put("TITLE", title).put("FROM_DATE", from).put("TO_DATE", from + 3600000).put("NOTE", "")
                .put("LOCATION", "Roma").put("DETAIL_CONTACT_VISIBLE", true).put("DETAIL_FEEDBACK_VISIBLE", true)
                .put("TOTAL", 1).put("STATE", state).put("NOTIFY_FEEDBACK_CHANGE", false)
                .put("CONTACT", new JSONArray().put(new JSONObject().put("ID_MBUSER_DEST", me)));
        time = server.call("/new_mbean.php", new JSONObject().put("MBEAN", m)).getLong("INSERT_TIME");
        // The answer is posted on the server as me; the device only learns of it at the next sync.
        if (answer >= 0)
            answer(me, "pm", anna, time, me, answer);
        return time;
    }

    /**
     * who posts, creator and time name the bean, and dest is whose answer it is;
     * aRowOpensTheScreenForItsState has Anna answer my bean with who and dest both Anna.
     */
    private void answer(long who, String pwd, long creator, long time, long dest, int answer) throws Exception {
        server.call("/update_feedback.php", new JSONObject().put("ID_MBUSER", who).put("PWD", pwd)
                .put("ID_MBUSER_SOURCE", creator).put("INSERT_TIME", time).put("ID_MBUSER_DEST", dest)
                .put("FEEDBACK", answer).put("NOTE", ""));
    }

    /** I send a bean as DetailMBeanActivity does, then its forced sync runs; returns the stored bean. */
    private MBean send(String title, Contact to) {
        MBean m = new MBean();
        m.setId_user(me);
        m.setId_localContact(Utility.getMyContact(app, hdb, db).getIdContact());
        m.setTotal(1);
        m.setTitle(title);
        m.setFromData(from + DAY);
        m.setToData(from + DAY + 3600000);
        m.setLocation("Milano");
        m.setNote("");
        m.setNotifyFeedbackChange(true);
        // The call starts the upload, which runStartedServices performs; the bean is then read
        // back from the database so that its stored time and state are returned.
        Utility.confirmSendMBean(m, Collections.singletonList(to), true, true, hdb, db, app);
        runStartedServices();
        return hdb.getMbeanInfobyId(m.get_id(), db);
    }

    private Contact annaContact() {
        // Anna as a contact of the current account, available once a sync has loaded her.
        return hdb.getContactInfoByIdUser(db, anna, Utility.getCurrentIdAccount(app));
    }

    private void sync() {
        // The sync must report success, or the test fails here.
        assertTrue(Utility.alignDBInwithDBServer(app, hdb, db));
    }

    /** Opens the list with the flags a first sync leaves once another screen's poll has run. */
    private MbeansActivity open(int tab) {
        // open needs a sync to have run before it; RefreshPage is cleared so the screen starts
        // with no refresh pending.
        assertTrue(MBeanService.finshAlignContacts);
        MBeanService.RefreshPage = false;
        MbeansActivity a = Robolectric.buildActivity(MbeansActivity.class).setup().get();
        a.findViewById(tab).performClick();
        idle();
        return a;
    }

    private static ListView list(MbeansActivity a) {
        return a.findViewById(R.id.llistViewMbeans);
    }

    private static int rows(MbeansActivity a) {
        // The footer is not a bean row, and it is only there while more pages may be loaded.
        return list(a).getCount() - list(a).getFooterViewsCount();
    }

    private static View row(MbeansActivity a, String title) {
        // Only the rows that are currently laid out are searched, and the match includes the line
        // end, so "Bean 1" does not match the row "Bean 10".
        for (int i = 0; i < list(a).getChildCount(); i++)
            if (visibleText(list(a).getChildAt(i)).contains(title + "\n"))
                return list(a).getChildAt(i);
        throw new AssertionError(title + " not in the list:\n" + visibleText(list(a)));
    }

    /** Taps a part of a bean's row; returns the screen it started (null: none), checking its class. */
    private static Intent tap(MbeansActivity a, String title, int part, Class<?> screen) {
        row(a, title).findViewById(part).performClick();
        idle();
        return started(a, screen);
    }

    private static Intent started(MbeansActivity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Compares class names; a null screen means no activity may have been started.
        assertEquals(screen == null ? null : screen.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    private static void later(int seconds) {
        // Moves the main looper's clock forward, so delayed posts and polls due in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void touch(View v, int action, float x, float y, long at) {
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0));
    }

    /** A finger's long press on a row's title; returns the context menu it opened. */
    private static Menu longPress(MbeansActivity a, String title) {
        // The touch lands 5 pixels inside the title's window position; down and up are one second
        // apart, with the looper advanced in between, so the press counts as long.
        int[] at = new int[2];
        row(a, title).findViewById(R.id.tvTitle).getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        touch(a.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, t);
        later(1);
        touch(a.getWindow().getDecorView(), MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, t + 1000);
        // The screen keeps the opened menu in a static field, and its header must name the pressed
        // bean.
        Menu menu = ReflectionHelpers.getStaticField(MbeansActivity.class, "contextMenu");
        assertEquals(title, ReflectionHelpers.callInstanceMethod(menu, "getHeaderTitle").toString());
        return menu;
    }

    /**
     * Answered beans are placed by their answer: the maybe in the postponed tab, the yes and my
     * own bean in the confirmed tab, and the no on the page to the left; the refresh item then
     * brings a new bean.
     */
    @Test
    public void storedBeansLandInTheirListsAndTabsSwitch() throws Exception {
        fromAnna("Yes bean", 0, 0, 0);
        fromAnna("No bean", 0, 0, 1);
        fromAnna("Maybe bean", 0, 0, 2);
        sync();
        send("Sent bean", annaContact());

        // Anna's bean answered 2 is the only one of the three in the postponed tab.
        MbeansActivity a = open(R.id.btnBeanInSospeso);
        String maybe = visibleText(list(a));
        assertTrue(maybe, maybe.contains("Maybe bean") && !maybe.contains("Yes bean") && !maybe.contains("No bean"));
        a.findViewById(R.id.btnBeanConfermati).performClick();
        idle();
        String yes = visibleText(list(a));
        // My own bean sits with the yes answers and shows a pie-chart image.
        assertTrue(yes, yes.contains("Yes bean") && yes.contains("Sent bean") && !yes.contains("Maybe bean"));
        assertNotNull(((ImageView) row(a, "Sent bean").findViewById(R.id.imgPieChart)).getDrawable());

        // a swipe to the left goes from the yes list to the no list
        View pager = a.findViewById(R.id.horizontal_pager);
        long t = SystemClock.uptimeMillis();
        // The finger moves from x 300 to 60 with little vertical drift, a left swipe.
        touch(pager, MotionEvent.ACTION_DOWN, 300, 200, t);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 205, t + 20);
        touch(pager, MotionEvent.ACTION_UP, 60, 205, t + 40);
        idle();
        String no = visibleText(list(a));
        assertTrue(no, no.contains("No bean") && !no.contains("Yes bean"));

        // the refresh item starts a forced sync; the list then shows what it brought
        fromAnna("Late bean", 0, 0, 1);
        // The refresh item must start AligningService with forced set; after it runs, two seconds
        // let the screen's poll reload the list.
        shadowOf(a).clickMenuItem(R.id.refreshMb);
        Intent sync = shadowOf(app).peekNextStartedService();
        assertTrue(sync.getComponent().getClassName().endsWith("AligningService") && sync.getBooleanExtra("forced", false));
        runStartedServices();
        later(2);
        assertTrue(visibleText(list(a)).contains("Late bean"));
    }

    @Test
    public void scrollingToTheEndLoadsMoreUntilNoneAreLeft() throws Exception {
        // Thirteen beans answered yes, more than a phone's first page.
        for (int i = 0; i < 13; i++)
            fromAnna("Bean " + i, 0, 0, 0);
        sync();
        MbeansActivity a = open(R.id.btnBeanConfermati);
        // With a SIM the first page holds 10 rows.
        assertEquals(10, rows(a));

        // Selecting the last row loads the next page; the title set proves that all 13 rows are
        // distinct, and the footer stays until a load comes back empty.
        list(a).setSelection(rows(a) - 1);
        later(1);
        Set<Object> titles = new HashSet<>();
        for (int i = 0; i < rows(a); i++)
            titles.add(((Map<?, ?>) list(a).getItemAtPosition(i)).get("title"));
        assertEquals(13, titles.size());
        assertEquals(1, list(a).getFooterViewsCount());

        // The second load finds nothing: the rows stay at 13, the noMoreBean toast shows and the
        // footer goes away.
        list(a).setSelection(rows(a) - 1);
        later(1);
        assertEquals(13, rows(a));
        assertEquals(a.getString(R.string.noMoreBean), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(a).getFooterViewsCount());

        // a device without a phone is a tablet: 20 a page
        setSim(false);
        // Without a SIM all 13 fit in the first page.
        assertEquals(13, rows(open(R.id.btnBeanConfermati)));
    }

    @Test
    public void aRowOpensTheScreenForItsState() throws Exception {
        // Bruno has no server account; after the import below he is the contact found by
        // getAllContactWithoutIdUser.
        addressBook.addPerson("Bruno", "3339999999"); // no user: invited by SMS
        long deleted = fromAnna("Deleted bean", 0, 0, 0);
        fromAnna("Invite", 0, 0, -1);
        app.startService(new Intent(app, ImportFromRubricService.class));
        runStartedServices();
        MBean sms = send("Sms bean", hdb.getAllContactWithoutIdUser(app, Utility.getCurrentIdAccount(app), db).get(0));
        MBean answered = send("Answered bean", annaContact());
        MBean mine = send("My bean", annaContact());
        // Posting state 3 with the first bean's time deletes that bean.
        fromAnna("Deleted bean", deleted, 3, -1);
        // Anna answers yes to my bean, so the next sync marks its feedback as changed.
        answer(anna, "pa", me, answered.getTime(), anna, 0);
        sync();

        MbeansActivity a = open(R.id.btnBeanConfermati);
        // Which part of which row is tapped decides the screen: the date of the SMS bean, the
        // contact name of the answered bean, the contact image and the pie chart of my bean.
        assertEquals((int) sms.get_id(), tap(a, "Sms bean", R.id.tvDate, MB_SMSContactsActivity.class).getIntExtra("id_mbean", -1));
        assertTrue(tap(a, "Answered bean", R.id.tvContactName, MB_Contacts.class).getBooleanExtra("feedback_modified", false));
        Intent i = tap(a, "My bean", R.id.imgContact, DetailMBeanActivity.class);
        assertTrue(i.getBooleanExtra("detail", false));
        assertEquals((int) mine.get_id(), i.getIntExtra("id_mbean", -1));
        assertEquals((int) mine.get_id(), tap(a, "My bean", R.id.imgPieChart, MB_Contacts.class).getIntExtra("ID", -1));
        a = open(R.id.btnBeanInSospeso);
        // The unanswered invite is in the postponed tab and opens the answer screen.
        tap(a, "Invite", R.id.tvTitle, MB_Bean_Received.class);

        // a bean its sender deleted: a dialog says so and takes it out of the list
        tap(a, "Deleted bean", R.id.tvTitle, null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().startsWith(a.getString(R.string.mbeanDeleted)));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds let the list reload after the dialog is confirmed.
        later(2);
        assertFalse(visibleText(list(a)).contains("Deleted bean"));
    }

    @Test
    public void longPressMenuModifiesCopiesAndDeletes() throws Exception {
        fromAnna("Yes bean", 0, 0, 0);
        sync();
        MBean mine = send("My bean", annaContact());
        MbeansActivity a = open(R.id.btnBeanConfermati);

        Menu menu = longPress(a, "My bean");
        // My own bean's menu has three items: modify, copy and delete.
        assertEquals(3, menu.size());
        menu.performIdentifierAction(R.id.modifyItem, 0);
        assertEquals((int) mine.get_id(), started(a, DetailMBeanActivity.class).getIntExtra("id_mbean", -1));
        longPress(a, "My bean").performIdentifierAction(R.id.copyItem, 0);
        assertEquals((int) mine.get_id(), started(a, DetailMBeanActivity.class).getIntExtra("id_mbean_to_copy", -1));
        // On a received bean, modify opens the answer screen with modify_response set.
        longPress(a, "Yes bean").performIdentifierAction(R.id.modifyItem, 0);
        assertTrue(started(a, MB_Bean_Received.class).getBooleanExtra("modify_response", false));

        longPress(a, "My bean").performIdentifierAction(R.id.deleteItem, 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.DeleteMex), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(visibleText(list(a)).contains("My bean"));
        // Deleting takes the bean out of the list, but its local row stays with state 3.
        assertEquals(3, hdb.getMbeanInfobyId(mine.get_id(), db).getState());
    }
}
