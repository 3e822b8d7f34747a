/*
 * Lets the user build a set of contacts from the current account's stored non-group contacts, and
 * returns it to the caller in the extra "SelectedContact". onStart opens the database, loads the
 * contact list and binds it to the list view. It then replays any contacts passed in as
 * "preselectedContact" through setSelected, so the count label matches them. The selection lives
 * in static fields (mSelected, numSelected, tvNumSelected) reached through the public static
 * setSelected, isSelected and resetSelected, so the label view must be bound before any of them
 * runs. Contacts can also come from the phone's address book, from a new-contact screen, or as
 * every member of groups picked on another screen; onActivityResult handles each of these.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.ContactListSimpleAdapterAddToBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MB_ContactList_AddtoBean extends Activity {

    static LinearLayout menuSelection;
    static LinearLayout menuSerch;
    ImageButton btSearchDel;
    /**
     * Static view references keep pointing at the views of the most recently created instance,
     * because onCreate and recoverView reassign them each time.
     */
    static ImageButton btAddContact;
    static ImageButton btGroup;
    ImageButton btConfirm;
    EditText etSearch;
    ListView listViewContacts;
    /**
     * Shows numSelected; setSelected and resetSelected write to it, so it must be bound before
     * either is called.
     */
    static TextView tvNumSelected;
    ImageButton btSearch;


    /**
     * Counts the entries in mSelected, kept in step by setSelected (plus or minus one) and
     * resetSelected (back to zero), not recomputed from the list size.
     */
    private static Integer numSelected = 0;

    /**
     * Set in onCreate, and used by the static-state helpers and by dialogs and resources inside
     * the listeners.
     */
    static Context context;
    //------------------------------------------------------------------
    private static HelperDB hdb;
    /**
     * Both database handles are static and filled in onStart, and in onActivityResult if db is
     * still null; every database call in this class depends on them.
     */
    private static SQLiteDatabase db;

    /**
     * Request code for the system contact picker; the new-contact screen and the group screen use
     * the literal codes 70 and 80.
     */
    private static final int CONTACT_PICKER_RESULT = 10;

    //----------------------------------------------------------------------------
    private static ArrayList<Contact> mListContacts;
    /**
     * Holds the full filtered contact list; searches filter from it into mListContacts, so it must
     * never be the same object as mListContacts.
     */
    private static ArrayList<Contact> originalListContacts;
    /**
     * Current selection, matched by Contact.isUguale rather than equals; null means nothing has
     * been chosen yet.
     */
    private static ArrayList<Contact> mSelected;

    /**
     * Read by onStart; its id, user id and prefix scope every contact lookup and insert made here.
     */
    private static Account current_account;

    //---------------------------------------------------------------------------
    //Adapters
    private static ContactListSimpleAdapterAddToBean adapter;

    /**
     * The call order matters here: recoverView must bind the views before listeners are attached
     * and before resetSelected writes to tvNumSelected. The preselected list read afterwards
     * replaces mSelected without updating numSelected; onStart makes the count correct later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mb__contact_list__addto_bean);

        context = this;

        // Clears static lists left over from an earlier instance, because static fields outlive
        // the activity.
        mListContacts = null;
        originalListContacts = null;
        mSelected = null;

        recoverView();
        setClickOnButton();
        resetSelected();

        Intent i = getIntent();
        if (i!=null) {
            if (i.hasExtra("preselectedContact")) {
                mSelected = (ArrayList<Contact>) i.getSerializableExtra("preselectedContact");
            } else {
                // Without the extra, mSelected becomes null again, so onStart skips the replay
                // step and confirming returns an empty list.
                mSelected = null;
            }
        }

    }

    /**
     * Looks up every view by id; each listener and the list binding below relies on these fields
     * being set.
     */
    private void recoverView(){
        menuSelection = (LinearLayout)findViewById(R.id.RlContactListTopSelectionADD);
        menuSerch = (LinearLayout)findViewById(R.id.RlContactListTopSearchADD);
        btSearchDel = (ImageButton)findViewById(R.id.IBDelSearchADD);
        btAddContact = (ImageButton)findViewById(R.id.imageBtAddContactLCADD);
        btConfirm = (ImageButton)findViewById(R.id.IBConfirmSelectionLCADD);
        btGroup = (ImageButton)findViewById(R.id.imageBtGroupLCADD);
        etSearch = (EditText)findViewById(R.id.etSearchLCADD);
        listViewContacts = (ListView)findViewById(R.id.listViewContattiLCADD);
        tvNumSelected = (TextView)findViewById(R.id.tvNumSelLCADD);
        btSearch = (ImageButton)findViewById(R.id.imageBtSearchLCADD);
    }

    /**
     * Wires the search, clear-search, add-contact, add-from-group and confirm buttons. Each list
     * change ends in addListToListView, which rebuilds the adapter from mListContacts.
     */
    private void setClickOnButton(){
        btSearchDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                                getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                etSearch.setText("");
                // The list now shown is emptied and replaced by a fresh shallow copy of the full
                // list, so the full list itself is never changed by later searches.
                mListContacts.clear();
                mListContacts = (ArrayList<Contact>) originalListContacts.clone();
                addListToListView(mListContacts);
            }
        });

        btSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH){
                    doSearch();
                }
                // Returns true for every editor action, not only search, so the EditText consumes
                // all of them.
                return true;
            }
        });

        btAddContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder addContact = new AlertDialog.Builder(v.getContext());
                addContact.setTitle(context.getString(R.string.title_new_contact));
                final CharSequence[] opsChars = {context.getString(R.string.menu_item_1_new_contact), context.getString(R.string.menu_item_2_new_contact)};
                addContact.setItems(opsChars, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 opens the system contact picker, answered under
                        // CONTACT_PICKER_RESULT; any other item opens the new-contact screen under
                        // request code 70.
                        if (which == 0){
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
                        } else {
                            Intent intent = new Intent (context, MB_NewContactActivity.class);
                            startActivityForResult(intent, 70);
                        }
                        dialog.dismiss();
                    }
                });
                addContact.show();
            }
        });

        btGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MB_ContactList_add_from_group.class);
                // The chosen groups come back in onActivityResult under request code 80.
                startActivityForResult(intent, 80);
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies the selection into a new list, so the caller gets a list separate from
                // the static mSelected; a null selection becomes an empty list.
                ArrayList<Contact> result = new ArrayList<Contact>();

                if (mSelected==null){
                    mSelected = new ArrayList<Contact>();
                }

                for (int i=0; i<mSelected.size();i++){
                    result.add(mSelected.get(i));
                }

                Intent in = new Intent();
                in.putExtra("SelectedContact",result);
                setResult(Activity.RESULT_OK,in);

                finish();
            }
        });
    }

    /**
     * Handles the three child screens. Picker results insert or update a contact, new-contact
     * results reload the list, and group results add every group member to the selection. Each
     * branch acts only when resultCode is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Opens the handles if onStart has not set them yet, so the database calls below can run.
        if(db==null) {
            hdb = HelperDB.getInstance(this);
            db = HelperDB.getDb(this);
        }

        switch (requestCode) {
            case CONTACT_PICKER_RESULT:
                if (resultCode == Activity.RESULT_OK){
                    Uri result = data.getData();
                    // The last segment of the picked contact URI is used as the address-book id of
                    // that contact.
                    String id = result.getLastPathSegment();
                    // Sets the shared prefix on Utility before getContactFromRubric runs, so the
                    // numbers it builds use the current account's international prefix.
                    Utility.internationalPrefix = current_account.getPrefixInt();
                    final ArrayList<Contact> contactsList = Utility.getContactFromRubric(id, context);
                    if (contactsList.size() > 0){
                        // One number is stored directly; several numbers open a dialog so the user
                        // picks one, and that choice then follows the same insert-or-update steps.
                        if (contactsList.size() == 1){
                            Contact contact = new Contact();
                            contact.setHide(false);
                            contact.setName(contactsList.get(0).getName());
                            contact.setTelephone(contactsList.get(0).getTelephone());
                            contact.setPrefixInt(getPrefix(contact.getTelphoneNumber()));
                            contact.setGroup(false);
                            contact.setBlocked(false);
                            contact.setIdAccount(current_account.get_id());
                            contact.setDownloadPicture(true);
                            contact.setIdUser(-1L);

                            // Looks the number up within this account. If it exists, that record
                            // is updated (renamed, unhidden, unblocked) instead of being added a
                            // second time; if not, the new contact is inserted.
                            Contact c = Utility.checkExistenceContact(contact.getTelephone(), current_account.get_id(), hdb, db);
                            if (c!=null){
                                c.setName(contact.getName());
                                c.setHide(false);
                                c.setPrefixInt(contact.getPrefixInt());
                                c.setGroup(false);
                                c.setBlocked(false);
                                c.setDownloadPicture(true);

                                Utility.updateContact(c, hdb, db);
                            } else {
                                hdb.addContact(contact, db);
                            }
                            // Reloads from the database and rebinds, so the inserted or updated
                            // contact appears in the list.
                            LoadListContactsGroup();
                            addListToListView(mListContacts);
                        } else {
                            AlertDialog.Builder addContact = new AlertDialog.Builder(context);
                            addContact.setTitle(contactsList.get(0).getName()+ ": " + getString(R.string.title_select_number_to_add));
                            final CharSequence[] opsChars = new CharSequence[contactsList.size()];
                            for (int i=0; i<contactsList.size(); i++){
                                // Each dialog item is the number with a leading "+"; the tapped
                                // index `which` picks the matching entry of contactsList.
                                opsChars[i] = "+"+String.valueOf(contactsList.get(i).getTelephone());
                            }
                            addContact.setItems(opsChars, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Contact contact = new Contact();
                                    contact.setHide(false);
                                    contact.setName(contactsList.get(which).getName());
                                    contact.setTelephone(contactsList.get(which).getTelephone());
                                    contact.setPrefixInt(getPrefix(contact.getTelphoneNumber()));
                                    contact.setGroup(false);
                                    contact.setBlocked(false);
                                    contact.setIdAccount(current_account.get_id());
                                    contact.setDownloadPicture(true);
                                    contact.setIdUser(-1L);

                                    Contact c = Utility.checkExistenceContact(contact.getTelephone(), current_account.get_id(), hdb, db);
                                    if (c!=null){
                                        c.setName(contact.getName());
                                        c.setHide(false);
                                        c.setPrefixInt(contact.getPrefixInt());
                                        c.setGroup(false);
                                        c.setBlocked(false);
                                        c.setDownloadPicture(true);

                                        Utility.updateContact(c, hdb, db);
                                    } else {
                                        hdb.addContact(contact, db);
                                    }
                                    LoadListContactsGroup();
                                    addListToListView(mListContacts);
                                    dialog.dismiss();
                                }
                            });
                            addContact.show();
                        }
                    } else {
                        Toast.makeText(context, R.string.error_new_contact_from_rubric, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 70:
                if (resultCode == Activity.RESULT_OK) {
                    LoadListContactsGroup();

                    addListToListView(mListContacts);
                }
                break;

            case 80:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<Contact> tmpList;
                    if (data.hasExtra("SelectedContact")) {
                        tmpList = (ArrayList<Contact>)data.getSerializableExtra("SelectedContact");
                    } else {
                        tmpList = null;
                    }

                    if (tmpList!=null) {
                        for (int i=0;i<tmpList.size();i++) {
                            // Each returned entry carries a group id in its contact-id field;
                            // entries with -1 are skipped.
                            Integer actualIdGroup = tmpList.get(i).getIdContact();

                            if (actualIdGroup!=-1) {
                                ArrayList<Contact> sel = Utility.getAllContactsInGroup(current_account, actualIdGroup, hdb, db);

                                if (sel!=null) {
                                    for (int j=0;j<sel.size();j++) {
                                        // Checks isSelected first because setSelected toggles:
                                        // without this check, a member who was already selected
                                        // would be removed instead of kept.
                                        if (!isSelected(sel.get(j))) {
                                            setSelected(sel.get(j));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Any "+" in the number is replaced with "00" before splitting, so "+39..." is passed on as
     * "0039..."; element 1 of the split result is taken as the prefix.
     */
    private String getPrefix(String numberStr) {
        String prefix;
        if(numberStr.contains("+")){
            String replaceStr = numberStr.replace("+", "00");
            ArrayList<String> number_prefix = Utility.dividePrefixFromPhoneNumber(replaceStr, context);
            prefix = number_prefix.get(1);
        } else {
            ArrayList<String> number_prefix = Utility.dividePrefixFromPhoneNumber(numberStr, context);
            prefix = number_prefix.get(1);
        }
        return prefix;
    }

    /**
     * Rebuilds mListContacts and originalListContacts from the database and leaves out group
     * entries. It needs hdb, db and current_account to be set already, as onStart does.
     */
    public void LoadListContactsGroup() {
        //LOAD DATE
        if (mListContacts != null) {
            mListContacts.clear();
        } else {
            mListContacts = new ArrayList<Contact>();
        }

        if (originalListContacts != null) {
            originalListContacts.clear();
        } else {
            originalListContacts = new ArrayList<Contact>();
        }

        ArrayList<Contact> mostUsedContacts;
        try {
            // If the most-used query throws, it falls back to an empty list, so every contact is
            // then marked as not most used.
            mostUsedContacts = (ArrayList<Contact>) hdb.getMostUsedContacts(current_account.getId_user(), context, current_account.get_id(), db);
        } catch (Exception e){
            mostUsedContacts = new ArrayList<Contact>();
        }


        ArrayList<Contact> items = (ArrayList<Contact>) hdb.getAllContactsOfSingleAccountWithMostUsed(mostUsedContacts, db, current_account.get_id(), current_account.getId_user(), false);

        // This assumes the combined query puts the most-used contacts first. With 3 most used and
        // 10 items, indices 0 to 2 get true and indices 3 to 9 get false, so items must have at
        // least as many entries as mostUsedContacts.
        for (int i=0; i<mostUsedContacts.size(); i++) {
            items.get(i).setMostUsed(true);
        }

        for (int i=mostUsedContacts.size(); i<items.size(); i++) {
            items.get(i).setMostUsed(false);
        }

        for (int i=0; i<items.size();i++){
            if (!items.get(i).isGroup()){
                mListContacts.add(items.get(i));
            }
        }

        // A shallow clone, so later clear or filter calls on mListContacts leave
        // originalListContacts unchanged while both lists share the same Contact objects.
        originalListContacts = (ArrayList<Contact>) mListContacts.clone();
    }

    //-----------------------------------------------------------------------------------------------------------------------------------
    private void addListToListView(List<Contact> mList){
        //----------------------------------------------
        // Mapping
        //----------------------------------------------
        ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();
        // Builds one map per contact under the keys "name", "telephone" and "image", which
        // hmc_campi maps by position onto the three view ids.
        for (int i=0; i<mList.size(); i++) {
            HashMap<String,Object> hmc = new HashMap<String,Object>();

            //*******************************
            // Fill hash map
            Contact contact = mList.get(i);
            Bitmap bm = null;

            hmc.put("name", contact.getName());
            // A telephone value of 0 or less shows the unknown-number string instead of the
            // number.
            if (contact.getTelephone()>0) {
                hmc.put("telephone", contact.getTelphoneNumber());
            } else {
                hmc.put("telephone", context.getString(R.string.unknown_num));
            }
            if (contact.isGroup()){
                hmc.put("image", R.drawable.ic_action_group);
            } else {
                // The image is the group icon for groups; otherwise it is the decoded stored
                // picture, or the default drawable when there is no picture or it fails to decode.
                if (contact.getPicture()!=null)
                    bm = Utility.getBase64Bitmap(contact.getPicture());

                if (bm!=null){
                    hmc.put("image", bm);
                } else {
                    hmc.put("image", R.drawable.nofoto2);
                }
            }

            dati.add(hmc);
        }

        String[] hmc_campi = { "name", "telephone", "image"};	// name e number contatto
        int[] id_Views = { R.id.etNicknameLD, R.id.etPhoneLD, R.id.imageViewFBContLD };	//id item per adapter

        // A new adapter is created on every call and gets both the display maps and the Contact
        // list itself, so the rows and contacts line up by index.
        adapter = new ContactListSimpleAdapterAddToBean(this, dati, R.layout.contact_list_layout_detail, hmc_campi, id_Views, (ArrayList<Contact>)mList);

        listViewContacts.setAdapter(adapter);
    }

    /**
     * Only hands off to the superclass; the static selection and lists keep their values while the
     * activity is paused or stopped.
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Reopens the database and reloads the account and the list each time the activity starts,
     * then rebuilds the selection so the count label matches it.
     */
    @Override
    public void onStart() {
        super.onStart();

        hdb = HelperDB.getInstance(this);
        db = HelperDB.getDb(this);
        current_account = Utility.getCurrentAccount(this, hdb, db);

        LoadListContactsGroup();

        addListToListView(mListContacts);

        if (mSelected!=null){
            // Copies mSelected first because resetSelected clears that same list; without the copy
            // the replay loop would have nothing to add. If a contact appears twice in the copy,
            // the second setSelected call removes it again.
            ArrayList<Contact> listSupp = new ArrayList<Contact>();
            for (int i=0; i<mSelected.size(); i++){
                listSupp.add(mSelected.get(i));
            }

            resetSelected();

            for (int i=0; i<listSupp.size(); i++){
                setSelected(listSupp.get(i));
            }
        }
    }

    /***************************************************************************************
     *
     * FUNZIONI GESTIONE DEI CONTATTI SELEZIONATI
     *
     * ************************************************************************************/

    public static boolean setSelected(Contact c){
        // Toggles c in the selection. If no entry matches by isUguale, c is added and the count
        // goes up; otherwise the matching entry is removed and the count goes down. Returns
        // whether it was present before: with mSelected [A], setSelected(A) removes A, the count
        // goes from 1 to 0, and it returns true.
        if (mSelected==null) {
            mSelected = new ArrayList<Contact>();
        }

        boolean presente = false;
        Contact pos = null;
        for (int i=0; i<mSelected.size(); i++){
            Contact tmp = mSelected.get(i);
            if (tmp.isUguale(c)){
                presente=true;
                pos = mSelected.get(i);
                break;
            }
        }
        if (!presente){
            mSelected.add(c);
            numSelected++;
        } else {
            if (pos!=null){
                mSelected.remove(pos);
                numSelected--;
            }
        }

        tvNumSelected.setText(""+numSelected);

        return presente;
    }

    /**
     * Empties the selection in place (or creates it when null) and sets the count and label to
     * zero, so tvNumSelected must already be bound.
     */
    public static void resetSelected(){
        if (mSelected==null){
            mSelected = new ArrayList<Contact>();
        } else {
            mSelected.clear();
        }

        numSelected = 0;
        tvNumSelected.setText("0");
    }

    /**
     * Null-safe membership test using isUguale; a null selection counts as not selected.
     */
    public static boolean isSelected(Contact c) {
        if (mSelected!=null) {
            boolean presente = false;
            for (int i = 0; i < mSelected.size(); i++) {
                Contact tmp = mSelected.get(i);
                if (tmp.isUguale(c)) {
                    presente = true;
                    break;
                }
            }
            return presente;
        } else {
            return false;
        }
    }

    /**
     * Filters the full list by a case-insensitive substring match on the name and rebinds the
     * view; empty text shows the whole list again.
     */
    private void doSearch(){
        String textSearch = etSearch.getText().toString();

        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                                getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        if (!textSearch.equals("")) {
            mListContacts.clear();

            // Matches "mar" against "Mario" because both the name and the search text are
            // lower-cased first; each contact is tested against originalListContacts, not against
            // earlier results.
            for (int i=0; i<originalListContacts.size();i++){
                if (originalListContacts.get(i).getName().toLowerCase().contains(textSearch.toLowerCase())){
                    mListContacts.add(originalListContacts.get(i));
                }
            }
        } else {
            mListContacts.clear();
            // The empty-text case rebuilds the shown list as a fresh copy, as the clear-search
            // button does.
            mListContacts = (ArrayList<Contact>) originalListContacts.clone();
        }
        addListToListView(mListContacts);
    }

}
