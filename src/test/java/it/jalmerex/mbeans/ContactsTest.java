/*
 * Robolectric tests for MB_ContactList and the screens it starts: the new-contact and new-group
 * forms, the device contact picker, the address-book import and the refresh against the test
 * server. child builds the activity its parent started last and keeps that intent in started. done
 * replays the child's result into the parent with the same intent, so each done must follow its
 * own child call. Rows are read from the ListView's laid-out children after idling, and dialogs
 * are answered through the latest AlertDialog. MB_ContactList.contactsOrgroups is static, so it is
 * reset before every test.
 */
package it.jalmerex.mbeans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.*;

import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: MB_ContactList's contacts and groups, the address book, and the refresh with the server. */
public class ContactsTest extends AppTestBase {

    /**
     * The intent child last opened; done and the cancelled-result case reuse it as the request.
     */
    private Intent started;

    @Before
    public void clearFlags() {
        // Static mode persists across tests in one JVM, so each test starts on the contacts list.
        MB_ContactList.contactsOrgroups = MB_ContactList.CONTACTS;
    }

    @Test
    public void addedContactGetsItsMarkAndPictureOnRefresh() throws Exception {
        signIn(393330000001L, "pw", "Me");
        long bob = server.addUser(393471234567L, "bobpw", "Bob", "bob@example.com");
        // Bob gets a 4x4 picture on the server; its width is checked on the row after the refresh.
        server.call("/update_user_image.php", new JSONObject().put("ID_MBUSER", bob).put("PWD", "bobpw").put("NAME", "Bob")
                .put("EMAIL", "bob@example.com").put("IMAGE", Utility.getBase64String(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
        MB_ContactList list = open();
        list.findViewById(R.id.imageBtAddContactLC).performClick();
        // Item 1 opens the new-contact form; item 0 opens the device picker, as pick shows.
        dialogItem(1);
        Activity form = child(list, MB_NewContactActivity.class);
        ((EditText) form.findViewById(R.id.etNicknameNewCont)).setText("Bob");
        ((EditText) form.findViewById(R.id.etPhoneNewCont)).setText("+999 1234 5678 901"); // no known country
        ((EditText) form.findViewById(R.id.etPhoneNewCont)).setText("+39.347 1234567");
        ((EditText) form.findViewById(R.id.etPhoneNewCont)).setText("347 1234567");
        // Checking this box also saves the person to the device address book, as
        // getRubricContactsList shows.
        form.findViewById(R.id.cbAddToRubric).performClick();
        done(list, form, R.id.ibtnConfimInsertNewCont);
        assertEquals("Bob\n+393471234567\n", rowText(list, 0));
        // mbeansno before the refresh. Once the server reports Bob as a user, the same row shows
        // mbeanssi.
        assertEquals(R.drawable.mbeansno, imageRes(row(list, 0), R.id.ImageMbeansSinNo));
        List<Contact> book = Utility.getRubricContactsList(app);
        assertEquals("Bob", book.get(0).getName());
        assertEquals(393471234567L, book.get(0).getTelephone());

        shadowOf(list).clickMenuItem(R.id.updateContact);
        runStartedServices();
        // The list is redrawn after a delay on the main looper, so time is advanced before the
        // progress bar and row icons are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, list.findViewById(R.id.pbContact).getVisibility());
        assertEquals(R.drawable.mbeanssi, imageRes(row(list, 0), R.id.ImageMbeansSinNo));
        assertEquals(4, ((BitmapDrawable) ((ImageView) row(list, 0).findViewById(R.id.imageViewFBContLD)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void groupIsMadeEditedAndShown() throws Exception {
        signIn(393330000001L, "pw", "Me");
        for (String n : new String[] {"Ann", "Bea", "Cid"})
            addressBook.addPerson(n, "+39347000000" + n.charAt(0) % 10);
        MB_ContactList list = open();
        importBook(list);
        list.findViewById(R.id.ibAddGroup).performClick();
        // In group mode one selected contact is too few: the confirm button only shows the
        // minimum-members toast.
        row(list, 0).performClick();
        list.findViewById(R.id.IBConfirmSelectionLC).performClick();
        assertEquals(list.getString(R.string.min_contact_to_group), ShadowToast.getTextOfLatestToast());
        row(list, 1).performClick();
        nameGroup(list, "Friends");
        // After naming, the list shows groups, so row 0 is the new group and it is the only row.
        assertEquals("Friends\n", rowText(list, 0));
        assertEquals(1, count(list));

        row(list, 0).performClick();
        list.findViewById(R.id.IBEditLC).performClick();
        // This tap on row 0 while editing is refused with the same minimum-members toast; row 2 is
        // then added, giving three members.
        row(list, 0).performClick();
        assertEquals(list.getString(R.string.min_contact_to_group), ShadowToast.getTextOfLatestToast());
        row(list, 2).performClick();
        nameGroup(list, null);
        row(list, 0).performClick();
        // With a group selected, this button opens ShowGroupDetail; in the contacts list it blocks
        // a contact instead.
        list.findViewById(R.id.IBBlockLC).performClick();
        String shown = visibleText(child(list, ShowGroupDetail.class).getWindow().getDecorView());
        assertTrue(shown, shown.contains("Friends\nAnn\n+393470000005\nBea\n+393470000006\nCid\n+393470000007\n"));

        // Editing again but going back from the name screen, which a device hands back as cancelled
        // (it finishes before setting a result), ends the group editing
        list.findViewById(R.id.IBEditLC).performClick();
        list.findViewById(R.id.IBConfirmSelectionLC).performClick();
        child(list, MB_NewGroupActivity.class).onBackPressed();
        shadowOf(list).receiveResult(started, Activity.RESULT_CANCELED, null);
        row(list, 0).performClick();
        // The call button showing again means a tap selects normally, not as a group member.
        assertEquals(View.VISIBLE, list.findViewById(R.id.IBCallLC).getVisibility());
    }

    @Test
    public void firstRunImportAddsTheAddressBookAndListActionsWork() throws Exception {
        signIn(393330000001L, "pw", "Me");
        server.addUser(393471234567L, "bobpw", "Bob", "bob@example.com");
        addressBook.addPerson("Bob", "+39 347 1234567");
        addressBook.addPerson("Ann", "3470000001");
        addressBook.addPerson("Me", "+393330000001");
        // The new_user extra makes the main page ask about importing the address book; the
        // positive answer queues the import service.
        Robolectric.buildActivity(MB_MainPage.class, new Intent(app, MB_MainPage.class).putExtra("new_user", true)).setup().get();
        positive();
        runStartedServices();
        assertTrue(MBeanService.finshImportRubric);

        MB_ContactList list = open();
        // The signed-in user's own number is not imported, so two rows remain, ordered Ann before
        // Bob. Bob is marked as registered.
        assertEquals("Ann\n+393470000001\n", rowText(list, 0));
        assertEquals("Bob\n+393471234567\n", rowText(list, 1));
        assertEquals(2, count(list));
        assertEquals(R.drawable.mbeanssi, imageRes(row(list, 1), R.id.ImageMbeansSinNo));

        row(list, 0).performClick();
        list.findViewById(R.id.IBBlockLC).performClick();
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageBlockLD).getVisibility());
        ((EditText) list.findViewById(R.id.etSearchLC)).setText("BO");
        list.findViewById(R.id.imageBtSearchLC2).performClick();
        assertEquals("Bob\n+393471234567\n", rowText(list, 0));
        assertEquals(1, count(list));
        list.findViewById(R.id.IBDelSearch).performClick();
        // After clearing the search, row 1 is Bob again; the positive answer confirms his
        // deletion.
        row(list, 1).performClick();
        list.findViewById(R.id.IBDeleteLC).performClick();
        positive();
        assertEquals(1, count(list));
        assertEquals("Ann\n+393470000001\n", rowText(list, 0));
    }

    @Test
    public void pickedNumbersKeepTheirCountry() throws Exception {
        signIn(393330000001L, "pw", "Me");
        // Jo has an Italian and a UK number; choosing item 1 in the number dialog stores the
        // second, 447700900123, with prefix 44.
        long jo = person("Jo", "+39 347 7654321", "+44 7700 900123");
        long kim = person("Kim", "+39 347 7654322", "+44 7700 900124");
        long uk = addressBook.addPerson("Uma", "+44 7700 900456");
        long odd = addressBook.addPerson("Zed", "+99912345");
        long far = addressBook.addPerson("Zoe", "+999 1234 567890");
        MB_ContactList list = open();
        pick(list, R.id.imageBtAddContactLC, jo);
        dialogItem(1);
        pick(list, R.id.imageBtAddContactLC, odd);
        pick(list, R.id.imageBtAddContactLC, far);
        assertEquals("44", stored(447700900123L).getPrefixInt());
        // Numbers whose country is not recognised are stored with prefix -1.
        assertEquals("-1", stored(99912345L).getPrefixInt());
        assertEquals("-1", stored(9991234567890L).getPrefixInt());

        // The edit form shows the number without its 44 prefix; saving it unchanged still keeps
        // 447700900123.
        assertEquals("7700900123", editField(list, 0, true));
        assertEquals(447700900123L, stored(447700900123L).getTelephone());
        // An unknown-country number is shown with 00 in front of its digits.
        assertEquals("0099912345", editField(list, 1, false));

        // The same picker flow from MB_ContactList_AddtoBean also keeps the chosen number's
        // country.
        Activity toBean = Robolectric.buildActivity(MB_ContactList_AddtoBean.class).setup().get();
        pick(toBean, R.id.imageBtAddContactLCADD, uk);
        assertEquals("44", stored(447700900456L).getPrefixInt());
        pick(toBean, R.id.imageBtAddContactLCADD, kim);
        dialogItem(1);
        assertEquals("44", stored(447700900124L).getPrefixInt());
    }

    @Test
    public void refreshMergesTheRowsOfOneUserWithoutTelephone() throws Exception {
        signIn(393330000001L, "pw", "Me");
        long bob = server.addUser(393471234567L, "bobpw", "Bob", "bob@example.com");
        HelperDB h = HelperDB.getInstance(app);
        SQLiteDatabase db = Utility.openDataBase(app);
        int account = Utility.getCurrentAccount(app, h, db).get_id();
        // A group whose two members are separate rows for Bob's server id, both with telephone -1.
        Contact group = new Contact(account, -1, -1, "Friends", "", "", false, true, null, false);
        group.setPrefixInt("-1");
        int g = (int) h.addContact(group, db);
        for (int i = 0; i < 2; i++) {
            Contact dup = new Contact(account, bob, -1, "Bob", "", "", false, false, null, true);
            dup.setPrefixInt("-1");
            h.inserisciRelGroup(db, g, (int) h.addContact(dup, db));
        }
        shadowOf(open()).clickMenuItem(R.id.updateContact);
        runStartedServices();
        String[] args = {String.valueOf(bob)};
        // After the refresh, only one contact row for Bob remains, and only one group relation
        // points to it.
        assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from Contact where Id_user = ?", args));
        assertEquals(1, DatabaseUtils.longForQuery(db, "select count(*) from RelGroup join Contact on Id_contact = Contact._id where Id_user = ?", args));
    }

    /** Opens the edit form of row i and returns its phone field; saves it unchanged if asked. */
    private String editField(MB_ContactList list, int i, boolean save) {
        row(list, i).performClick();
        list.findViewById(R.id.IBEditLC).performClick();
        Activity form = child(list, MB_NewContactActivity.class);
        String phone = ((EditText) form.findViewById(R.id.etPhoneNewCont)).getText().toString();
        if (save)
            done(list, form, R.id.ibtnConfimInsertNewCont);
        return phone;
    }

    private Contact stored(long phone) {
        // Returns the first stored contact with that telephone, or null; getPrefixInt on a missing
        // one throws.
        return Utility.getAllContacts(HelperDB.getInstance(app), Utility.openDataBase(app), app).stream()
                .filter(c -> c.getTelephone() == phone).findFirst().orElse(null);
    }

    /** An address-book person with one or more numbers; returns its contact id. */
    private long person(String name, String... phones) {
        // The first number creates the person; each further number is added as another phone row
        // of the same raw contact.
        long id = addressBook.addPerson(name, phones[0]);
        for (int i = 1; i < phones.length; i++) {
            ContentValues more = new ContentValues();
            more.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            more.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            more.put(Phone.NUMBER, phones[i]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, more);
        }
        return id;
    }

    private void pick(Activity a, int addButton, long person) {
        a.findViewById(addButton).performClick();
        dialogItem(0);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // Stands in for the system picker by returning the person's contact URI as its result.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person)));
        idle();
    }

    /** Confirms the group selection and names the group (null keeps the name offered). */
    private void nameGroup(MB_ContactList list, String name) {
        list.findViewById(R.id.IBConfirmSelectionLC).performClick();
        Activity form = child(list, MB_NewGroupActivity.class);
        if (name != null)
            ((EditText) form.findViewById(R.id.etNicknamenewgroup)).setText(name);
        done(list, form, R.id.ibtnConfimInsertnewgroup);
    }

    private void importBook(MB_ContactList list) {
        list.findViewById(R.id.btnOpzioni).performClick();
        dialogItem(1);
        positive();
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The list as the user finds it; the layout gives the search field the focus (Robolectric keeps none). */
    private MB_ContactList open() {
        MB_ContactList list = Robolectric.buildActivity(MB_ContactList.class).setup().get();
        shadowOf(list).setCurrentFocus(list.findViewById(R.id.etSearchLC));
        return list;
    }

    /**
     * Idles first so pending list updates are laid out. Positions are turned into child indices,
     * since only visible rows exist as children.
     */
    private static View row(Activity a, int position) {
        idle();
        ListView lv = a.findViewById(R.id.listViewContattiLC);
        return lv.getChildAt(position - lv.getFirstVisiblePosition());
    }

    private static String rowText(Activity a, int position) {
        return visibleText(row(a, position));
    }

    private static int count(Activity a) {
        return ((ListView) a.findViewById(R.id.listViewContattiLC)).getAdapter().getCount();
    }

    private static int imageRes(View row, int id) {
        // Returns the resource id the row's drawable was created from, so icons are compared by
        // resource.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void dialogItem(int which) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        idle();
    }

    private static void positive() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the activity the parent started last. */
    private Activity child(Activity parent, Class<? extends Activity> c) {
        started = shadowOf(parent).getNextStartedActivity();
        assertEquals(c.getName(), started.getComponent().getClassName());
        // Builds the child from the started intent so its extras arrive; started is then reused by
        // done.
        return Robolectric.buildActivity(c, started).setup().get();
    }

    /** Confirms the child and hands its result back to the parent. */
    private void done(Activity parent, Activity child, int confirm) {
        child.findViewById(confirm).performClick();
        assertTrue(child.isFinishing());
        // The result goes back under the intent child stored, matching how the parent started it.
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }
}
