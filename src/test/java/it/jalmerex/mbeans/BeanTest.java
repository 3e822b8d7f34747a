/*
 * Robolectric tests that drive the bean screens end to end and then ask the test server what
 * arrived. Each screen (DetailMBeanActivity, the contact pickers, CalendarView, TimeSelector) is
 * built from the intent its parent started, filled in and confirmed. Its result is then replayed
 * into the parent. open takes the parent's next started intent and back hands a finished child's
 * result back, so every open is paired with a back on the same two activities. Queued services run
 * only inside runStartedServices, so assertions on server data come after it. Static app state
 * such as MbeansActivity.mbeansListOk and CalendarAdapter.lastPosPrec is set or read directly.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalmerex.mbeans.classes.CalendarAdapter;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.CalendarView;
import it.jalmerex.mbeans.views.DetailMBeanActivity;
import it.jalmerex.mbeans.views.MB_ContactList_AddtoBean;
import it.jalmerex.mbeans.views.MB_ContactList_SelectedInBeans;
import it.jalmerex.mbeans.views.MB_ContactList_add_from_group;
import it.jalmerex.mbeans.views.MB_MainPage;
import it.jalmerex.mbeans.views.MbeansActivity;
import it.jalmerex.mbeans.views.ShowGroupDetail;
import it.jalmerex.mbeans.views.TimeSelector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: a bean is made on DetailMBeanActivity and sent; edit, copy and delete reach the server. */
public class BeanTest extends AppTestBase {

    /**
     * Phone numbers with the 39 prefix. DAN is never registered on the server, so the test expects
     * him to be invited by phone (PHONE_DEST) while BOB is matched by his server user id.
     */
    static final long ALICE = 393331000001L, BOB = 393331000002L, CARL = 393331000003L, DAN = 393331000004L;

    /** Android's clock (android.text.format.Time) starts in 1970 on this host; the app's Date reads the real one. */
    @Test
    public void createAndSend() throws Exception {
        // The id signIn returns is what beans later sends as ID_MBUSER, so it names ALICE on the
        // server.
        long alice = signIn(ALICE, "pa", "Alice");
        long bob = server.addUser(BOB, "pb", "Bob", "bob@example.com");
        server.addUser(CARL, "pc", "Carl", "carl@example.com");
        Contact b = contact("Bob", BOB), c = contact("Carl", CARL);
        contact("Dan", DAN);
        // A group contact whose id is set to -1 is stored through inserisciAggiornaGruppo with Bob
        // and Carl as members. Dan stays a plain contact and must be picked on his own.
        Contact group = new Contact(Utility.getCurrentIdAccount(app), -1L, 0, "Friends", null, "", false, true, null, false);
        group.setIdContact(-1);
        Utility.inserisciAggiornaGruppo(group, new ArrayList<>(Arrays.asList(b, c)), HelperDB.getInstance(app), Utility.openDataBase(app));
        // A device calendar exists, so the stored bean can get an event; the final assertion
        // counts that event's row.
        calendar.addCalendar("Work");

        ActivityController<MB_MainPage> main = Robolectric.buildActivity(MB_MainPage.class).setup();
        click(main, R.id.llCreaMBean);
        ActivityController<DetailMBeanActivity> d = open(main.get(), DetailMBeanActivity.class);
        ((EditText) d.get().findViewById(R.id.etTitleDetailBean)).setText("Dinner");
        // One month forward, day 10. Only the start is picked: the end date and time are left to
        // follow it.
        pickDay(d, R.id.llFromDate, 1, 10);
        // Start at 20:30. The end is later asserted as 21:30, one hour after, with no end time
        // picked.
        pickTime(d, R.id.llFromTime, "20", "30");

        // Invitees: the group Friends and Dan, then Carl is taken off again
        click(d, R.id.llContact);
        ActivityController<MB_ContactList_AddtoBean> add = open(d.get(), MB_ContactList_AddtoBean.class);
        click(add, R.id.imageBtGroupLCADD);
        ActivityController<MB_ContactList_add_from_group> grp = open(add.get(), MB_ContactList_add_from_group.class);
        // Selecting the group row here is what later counts Bob and Carl among the invitees.
        tap(grp.get().findViewById(R.id.listViewContattiLCADDFG), "Friends");
        click(grp, R.id.imageBtGroupLCADDFG); // nothing has the focus here
        // The group button opens ShowGroupDetail instead of acting on a selection; the intent is
        // consumed here so the next open sees the confirm result.
        assertEquals(ShowGroupDetail.class.getName(), shadowOf(grp.get()).getNextStartedActivity().getComponent().getClassName());
        click(grp, R.id.IBConfirmSelectionLCADDFG);
        back(add, grp.get());
        tap(add.get().findViewById(R.id.listViewContattiLCADD), "Dan");
        click(add, R.id.IBConfirmSelectionLCADD);
        back(d, add.get());
        click(d, R.id.llContact);
        ActivityController<MB_ContactList_SelectedInBeans> sel = open(d.get(), MB_ContactList_SelectedInBeans.class);
        // 3/3 is Bob and Carl from the group plus Dan. Tapping Carl removes him, and recreate
        // checks that the 2/3 selection outlives a configuration change.
        assertEquals("3/3", ((TextView) sel.get().findViewById(R.id.tvSelectedinbeans_Num)).getText().toString());
        tap(sel.get().findViewById(R.id.llistViewSelectedinbeans1), "Carl");
        sel.recreate(); // the phone is turned
        assertEquals("2/3", ((TextView) sel.get().findViewById(R.id.tvSelectedinbeans_Num)).getText().toString());
        click(sel, R.id.btnConfermaListCont);
        back(d, sel.get());
        // Two spaces separate the count from the word, exactly as the label is built.
        assertEquals("2  " + app.getString(R.string.contacts), text(d, R.id.tvNumContact));

        click(d, R.id.btnConfermaBean);
        // Nothing reaches the server until the service queued by the confirm button runs here.
        runStartedServices();

        JSONObject bean = beans(alice, "pa").getJSONObject(0);
        assertEquals("Dinner", bean.getString("TITLE"));
        SimpleDateFormat f = new SimpleDateFormat("dd HH:mm");
        // The format has no month, so only day and time are compared, in the host's default time
        // zone: 20:30 start and 21:30 default end.
        assertEquals("10 20:30", f.format(new Date(bean.getLong("FROM_DATE"))));
        assertEquals("10 21:30", f.format(new Date(bean.getLong("TO_DATE"))));
        JSONArray invitees = bean.getJSONArray("FEEDBACK");
        // Carl was removed, so only Bob (registered, by user id) and Dan (unregistered, by phone)
        // are invitees, in that order.
        assertEquals(2, invitees.length());
        assertEquals(bob, invitees.getJSONObject(0).getLong("ID_MBUSER_DEST"));
        assertEquals(DAN, invitees.getJSONObject(1).getLong("PHONE_DEST"));

        HelperDB h = HelperDB.getInstance(app);
        // The first bean stored in the fresh database has local id 1.
        MBean m = h.getMbeanInfobyId(1, Utility.openDataBase(app));
        // The local copy keeps the server's INSERT_TIME. It and Bob's feedback row are both marked
        // sent after the service ran.
        assertEquals(bean.getLong("INSERT_TIME"), m.getTime());
        assertTrue(m.isSent());
        assertTrue(h.getFeedbackInfoByIdMbeanIdContact(1, b.getIdContact(), Utility.openDataBase(app)).isSent());
        // The bean's event id must resolve to exactly one row in the device calendar.
        assertEquals(1, app.getContentResolver().query(ContentUris.withAppendedId(
                CalendarContract.Events.CONTENT_URI, m.getEventId()), null, null, null, null).getCount());
    }

    @Test
    public void datesAndTimes() throws Exception {
        signIn(ALICE, "pa", "Alice");
        ActivityController<DetailMBeanActivity> d = Robolectric.buildActivity(DetailMBeanActivity.class).setup();
        // Kept to prove that a refused date leaves the shown day unchanged.
        String today = text(d, R.id.tvDayFrom);
        // One month back, day 1, is before now: the pick is refused with a toast.
        pickDay(d, R.id.llFromDate, -1, 1);
        assertEquals(app.getString(R.string.mexSelectDateAfterNow), ShadowToast.getTextOfLatestToast());
        assertEquals(today, text(d, R.id.tvDayFrom));

        pickDay(d, R.id.llFromDate, 1, 10);
        // Hours and minutes are zero-padded (9 and 5 become 09:05), and the end time moves to one
        // hour after the new start.
        pickTime(d, R.id.llFromTime, "9", "5");
        assertEquals("09:05", text(d, R.id.tvTimeFrom));
        assertEquals("10:05", text(d, R.id.tvTimeTo));
        // The end time can then be set on its own, to 09:07.
        pickTime(d, R.id.llToTime, "9", "7");
        assertEquals("09:07", text(d, R.id.tvTimeTo));
        // Reset so the count below covers only the two refused end picks.
        ShadowToast.reset();
        // Day 9 is before the start day 10, and 08:00 is before the start time. Each pick shows a
        // toast and neither changes the end, which stays day 10 at 09:07.
        pickDay(d, R.id.llToDate, 0, 9);
        pickTime(d, R.id.llToTime, "8", "0");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.mexSelectDateAfterStart), ShadowToast.getTextOfLatestToast());
        assertEquals("10", text(d, R.id.tvDayTo));
        assertEquals("09:07", text(d, R.id.tvTimeTo));
        // Day 11 is after the start, so it is accepted.
        pickDay(d, R.id.llToDate, 0, 11);
        assertEquals("11", text(d, R.id.tvDayTo));

        // No title: nothing is stored or sent
        click(d, R.id.btnConfermaBean);
        // Without a title the confirm button starts no service, so nothing is stored or sent.
        assertNull(shadowOf(app).getNextStartedService());

        // No contacts: the question left with Back, then asked again and sent without contacts
        ((EditText) d.get().findViewById(R.id.etTitleDetailBean)).setText("Solo");
        click(d, R.id.btnConfermaBean);
        // With a title but no invitees a question dialog appears; cancel acts like Back and leaves
        // the screen open.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        click(d, R.id.btnConfermaBean);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The negative button is the one that goes on without contacts; the activity finishing
        // shows it proceeded.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(d.get().isFinishing());
    }

    /** March 2028 opens with the last days of that year's February, which has 29. */
    @Test
    public void calendarLeadsWithThePreviousMonthsLastDays() {
        // The month in the date extra is read zero-based. 2 shows March, and the assertion proves
        // it, since a February grid would lead with January's 30 and 31.
        CalendarView cal = Robolectric.buildActivity(CalendarView.class,
                new Intent(app, CalendarView.class).putExtra("date", "2028-2-15")).setup().get();
        GridView g = cal.findViewById(R.id.gridview);
        String lead = "";
        // Cells are built straight from the adapter, so no layout is needed. 1 March 2028 is a
        // Wednesday, so two leading cells (Mon 28, Tue 29) put day 1 in cell 2.
        for (int pos = 0; pos < 3; pos++)
            lead += visibleText(g.getAdapter().getView(pos, null, g));
        assertEquals("28\n29\n1\n", lead);
    }

    @Test
    public void editCopyAndDeleteReachTheServer() throws Exception {
        long alice = signIn(ALICE, "pa", "Alice");
        long bob = server.addUser(BOB, "pb", "Bob", "bob@example.com");
        contact("Bob", BOB);
        // Local ids past 127, and the bean list loaded
        Utility.openDataBase(app).execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('Mbean', 200)");
        // A non-null list here lets the edit update it in place; the assertion on its first entry
        // depends on it.
        MbeansActivity.mbeansListOk = new ArrayList<>();
        ActivityController<DetailMBeanActivity> d = Robolectric.buildActivity(DetailMBeanActivity.class).setup();
        ((EditText) d.get().findViewById(R.id.etTitleDetailBean)).setText("Lunch");
        pickDay(d, R.id.llFromDate, 1, 10);
        click(d, R.id.llContact);
        ActivityController<MB_ContactList_AddtoBean> add = open(d.get(), MB_ContactList_AddtoBean.class);
        tap(add.get().findViewById(R.id.listViewContattiLCADD), "Bob");
        click(add, R.id.IBConfirmSelectionLCADD);
        back(d, add.get());
        click(d, R.id.btnConfermaBean);
        runStartedServices();
        // Kept to prove that editing the bean does not change its server INSERT_TIME.
        long insertTime = beans(alice, "pa").getJSONObject(0).getLong("INSERT_TIME");

        // Opens bean 201 read-only; the modify and copy buttons each start a new
        // DetailMBeanActivity from this view.
        Intent i = new Intent(app, DetailMBeanActivity.class).putExtra("id_mbean", 201).putExtra("detail", true);
        ActivityController<DetailMBeanActivity> v = Robolectric.buildActivity(DetailMBeanActivity.class, i).setup();
        click(v, R.id.btnModificaBean);
        ActivityController<DetailMBeanActivity> e = open(v.get(), DetailMBeanActivity.class);
        // what is typed survives a refused Send and a picker, though a bean was sent before
        ((EditText) e.get().findViewById(R.id.etTitleDetailBean)).setText("");
        // An empty title is refused. The fields typed next must still be there after the calendar
        // picker returns.
        click(e, R.id.btnConfermaBean);
        ((EditText) e.get().findViewById(R.id.etTitleDetailBean)).setText("Brunch");
        pickDay(e, R.id.llFromDate, 1, 12);
        assertEquals("Brunch", text(e, R.id.etTitleDetailBean));
        click(e, R.id.btnConfermaBean);
        runStartedServices();
        // Handing the edit's result back refreshes the read-only view with the new title and day
        // 12.
        back(v, e.get());
        assertEquals("Brunch", text(v, R.id.etTitleDetailBean));
        assertEquals("12", text(v, R.id.tvDayFrom));
        // Bob sees the edit as the same server bean (same INSERT_TIME), not a new one.
        JSONObject bean = beans(bob, "pb").getJSONObject(0);
        assertEquals("Brunch", bean.getString("TITLE"));
        assertEquals(insertTime, bean.getLong("INSERT_TIME"));
        // The edit also replaced the entry in the static bean list.
        assertEquals("Brunch", MbeansActivity.mbeansListOk.get(0).getTitle());

        click(v, R.id.BtnCopiaBean);
        ActivityController<DetailMBeanActivity> cp = open(v.get(), DetailMBeanActivity.class);
        ((EditText) cp.get().findViewById(R.id.etTitleDetailBean)).setText("Tea");
        click(cp, R.id.btnConfermaBean);
        runStartedServices();
        back(v, cp.get());
        // The copy is sent as a second bean, so Alice now has two on the server.
        assertEquals(2, beans(alice, "pa").length());

        click(v, R.id.btnEliminaBean);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the delete is confirmed, the bean is only marked locally with state 3; the server
        // hears of it at the next sync.
        assertEquals(3, (int) HelperDB.getInstance(app).getMbeanInfobyId(201, Utility.openDataBase(app)).getState());
        // Delivering ACTION_ALARM to the receiver queues the sync service, which then runs in
        // runStartedServices.
        new MBeanService().onReceive(app, new Intent().putExtra(MBeanService.ACTION_ALARM, MBeanService.ACTION_ALARM));
        runStartedServices();
        JSONArray all = beans(bob, "pb");
        // On the server the deleted bean keeps its row with STATE 3, while the copy Tea keeps
        // STATE 0.
        assertEquals(3, all.getJSONObject(0).getInt("STATE"));
        assertEquals("Tea", all.getJSONObject(1).getString("TITLE"));
        assertEquals(0, all.getJSONObject(1).getInt("STATE"));
        // After syncing, id 201 no longer loads: the returned object has a null id.
        assertNull(HelperDB.getInstance(app).getMbeanInfobyId(201, Utility.openDataBase(app)).get_id());
    }

    /** A contact saved as MB_NewContactActivity saves one. */
    private Contact contact(String name, long phone) {
        // Stored with prefix 39. The id Utility.addContact returns is written back, since groups
        // and feedback lookups use it.
        Contact c = new Contact(Utility.getCurrentIdAccount(app), -1L, phone, name, null, "", false, false, null, true);
        c.setPrefixInt("39");
        c.setIdContact((int) Utility.addContact(c, HelperDB.getInstance(app), Utility.openDataBase(app)));
        return c;
    }

    /**
     * Reads every bean the server holds for a user by asking with LAST_UPDATE 0. A server error or
     * a missing MBEAN array makes the test throw.
     */
    private JSONArray beans(long id, String pwd) throws Exception {
        return server.call("/service/get_mbean.php", new JSONObject().put("LAST_UPDATE", 0).put("ID_MBUSER", id)
                .put("PWD", pwd)).getJSONArray("MBEAN");
    }

    private static void click(ActivityController<?> a, int id) {
        a.get().findViewById(id).performClick();
    }

    private static String text(ActivityController<?> a, int id) {
        return ((TextView) a.get().findViewById(id)).getText().toString();
    }

    /**
     * Consumes the parent's next started intent, checks it targets c, and builds c from that very
     * intent so its extras arrive.
     */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup();
    }

    /** The finished activity's result goes back to the one below it, which comes to the front again. */
    private static void back(ActivityController<?> caller, Activity done) {
        assertTrue(done.isFinishing());
        caller.pause().stop().restart();
        shadowOf(caller.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        caller.resume();
    }

    /** Opens CalendarView from the view, moves it by some months and taps a day of the month shown. */
    private void pickDay(ActivityController<?> d, int view, int months, int day) {
        d.get().findViewById(view).performClick();
        CalendarView cal = open(d.get(), CalendarView.class).get();
        // Steps toward zero by the sign of months. 0 clicks nothing, -1 clicks previous once, 1
        // clicks next once.
        for (int i = 0; i != months; i += Integer.signum(months))
            cal.findViewById(months > 0 ? R.id.next : R.id.previous).performClick();
        GridView g = cal.findViewById(R.id.gridview);
        // The tapped cell is lastPosPrec + day, so day 1 falls just after the position
        // CalendarAdapter leaves in lastPosPrec for the shown month.
        int pos = CalendarAdapter.lastPosPrec + day;
        g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
        back(d, cal);
    }

    /** Types hours and minutes into TimeSelector and confirms. */
    private void pickTime(ActivityController<?> d, int view, String h, String m) {
        d.get().findViewById(view).performClick();
        TimeSelector t = open(d.get(), TimeSelector.class).get();
        ((EditText) t.findViewById(R.id.editTextHours)).setText(h);
        ((EditText) t.findViewById(R.id.editTextMinutes)).setText(m);
        t.findViewById(R.id.ibtnConfimTime).performClick();
        back(d, t);
    }

    /**
     * A row matches when its visible text starts with the name and a line break, so Dan does not
     * match a row reading Danny. Fails the test if no row matches.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (visibleText(row).startsWith(name + "\n")) {
                row.performClick();
                return;
            }
        }
        fail(name + " not listed");
    }
}
