/*
 * Shows, for one bean, the contacts that have a feedback row, filtered by feedback state, and lets
 * the user edit, delete, lock or unlock them. onCreate stores the intent extras in fields, then
 * settaFormPerGestioneFeedBack builds the screen. Each filter run reads the bean's feedback rows
 * from HelperDB and keeps those whose contact belongs to the current account. It then rebuilds
 * three parallel lists (contacts, icon ids, notes) and hands them to ContactsAdapter. Filter
 * buttons, horizontal swipes, refresh() and onResume all rerun feedbackFilter with the code kept
 * in the static mfeedbackFilter.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.HorizontalPager;
import it.jalmerex.mbeans.classes.MBeansActivityRefresher;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity holding the feedback list; it overrides refresh() from MBeansActivityRefresher so the
 * list is rebuilt only when the service flags call for it.
 */
public class MB_Contacts extends MBeansActivityRefresher {
    /**
     * The bar coloured after the chosen filter.
     */
    private ImageView colorBar;

    /**
     * Usage modes stored in utilizzo; settaFormPerGestioneFeedBack always sets CONTATTI, and the
     * context menu reads the mode to choose the editor activity and whether the lock item is
     * visible.
     */
    public static Integer CONTATTI = 1;
    public static Integer GRUPPI = 2;
    public static Integer CONTATTI_SELEZIONE = 3;
    public static Integer CONTATTI_SELEZIONE_BEAN = 5;
    /**
     * Static, so the mode is shared by every instance of this activity in the process.
     */
    private static Integer utilizzo = CONTATTI;
    /**
     * Current filter code: 4 all, 0 green, 1 red, 2 every other state; swipes and refresh()
     * dispatch on it, and being static it outlives a single activity instance.
     */
    public static Integer mfeedbackFilter = 4;
    /**
     * Bean id taken from the "ID" extra; while it is -1 every onClick filter handler does nothing.
     */
    private static int IdBeans = -1;
    private static boolean SelezioneAbilitata = false;
    ViewFlipper page;
    HorizontalPager mPager;
    /**
     * The forward in-animation is used by SwipeLeft and the backward one by SwipeRight; the
     * out-animations are loaded but never assigned to the flipper.
     */
    Animation animFlipInForeward;
    Animation animFlipOutForeward;
    Animation animFlipInBackward;
    Animation animFlipOutBackward;
    private Activity context;
    private HelperDB hDB;
    private SQLiteDatabase db;
    /**
     * Contacts from the "preselectedContact" extra, or null when the extra is absent.
     */
    private ArrayList<Contact> preselectedContact;
    /**
     * Starts from the "IdAccount" extra, but settaFormPerGestioneFeedBack replaces it with
     * Utility's current account, and every later filter run compares against that value.
     */
    private int IdAccount;
    /**
     * Holds -10000 when the "ID_GROUP" extra is missing; onCreateContextMenu tests for that value.
     */
    private long IdGroup;
    private ContactsAdapter adapter;
    /**
     * contactItems, fbImageItems and fbNoteItems are parallel: index i of each describes the same
     * contact, and feedbackFilter refills them together so they keep equal lengths.
     */
    private ArrayList<Contact> contactItems = new ArrayList<Contact>();
    /**
     * One single-element list per contact, built by getChildContactItems.
     */
    private ArrayList<Object> childContactItems = new ArrayList<Object>();
    private ArrayList<Contact> groupItems = new ArrayList<Contact>();
    private ArrayList<Object> childGroupItems = new ArrayList<Object>();
    private ArrayList<Integer> fbImageItems = new ArrayList<Integer>();
    private ArrayList<String> fbNoteItems = new ArrayList<String>();
    /**
     * Set from the "feedback_modified" extra; when true, the stored flag is cleared and a toast is
     * shown.
     */
    private boolean feedbackModified;

    /**
     * LISTENER
     */
    private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {
        @Override
        public void onScreenSwitched(final int screen) {
            // A screen value of -1 means a swipe to the right; any other value is handled as a
            // swipe to the left.
            if (screen == -1) {
                SwipeRight();
            } else {
                SwipeLeft();
            }
        }

    };
    private TextWatcher filterTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The typed text is lowercased before it reaches the adapter's filter.
            adapter.getFilter().filter(s.toString().toLowerCase());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Defaults used when the intent is null or an extra is missing: -1 for ids, -10000 for the
        // group.
        int mID = -1;
        long mIdGroup = -1;
        int mIdAccount = -1;
        feedbackModified = false;
        if (intent != null) {
            mID = intent.getIntExtra("ID", -1);
            mIdGroup = intent.getLongExtra("ID_GROUP", -10000);
            mIdAccount = intent.getIntExtra("IdAccount", -1);
            feedbackModified = intent.getBooleanExtra("feedback_modified", false);
            if (intent.hasExtra("preselectedContact")) {
                preselectedContact = (ArrayList<Contact>) intent.getSerializableExtra("preselectedContact");
            } else {
                preselectedContact = null;
            }
        }
        // Written to the static IdBeans, so the filter handlers of any instance use the bean
        // opened last.
        IdBeans = mID;
        IdGroup = mIdGroup;
        IdAccount = mIdAccount;
        context = this;
        // hDB and db must be set before settaFormPerGestioneFeedBack, which queries them right
        // away.
        hDB = HelperDB.getInstance(this);
        db = HelperDB.getDb(this);

        // Only the stored flag is cleared here; the field stays true, so
        // settaFormPerGestioneFeedBack still updates the bean state and shows the toast.
        if (feedbackModified)
            hDB.removeFeedbackModified(IdBeans, db);

        settaFormPerGestioneFeedBack();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches the database handle again each time the activity becomes visible.
        db = HelperDB.getDb(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Marks each contact in contactItems whose id matches any preselected contact; the others are
     * left unchanged, and a null list leaves everything as it is.
     */
    private void checkPreselectedContact() {
        if (preselectedContact != null) {
            for (int i = 0; i < contactItems.size(); i++) {
                for (int j = 0; j < preselectedContact.size(); j++) {
                    if (contactItems.get(i).getIdContact() == preselectedContact.get(j).getIdContact()) {
                        contactItems.get(i).setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * Inflates the feedback layout, builds the first lists and the adapter, wires the pager, and
     * finally applies the "all" filter.
     */
    private void settaFormPerGestioneFeedBack() {
        this.setContentView(R.layout.activity_mb_contacts_feedback);
        setUtilizzo(CONTATTI);
        colorBar = (ImageView) findViewById(R.id.ivColorBar);

        ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.listViewContatti);
        expandableList.setGroupIndicator(null);
        expandableList.setClickable(true);

        ArrayList<Integer> fbImageId = new ArrayList<Integer>();
        ArrayList<String> fbNote = new ArrayList<String>();

        List<Feedback> feedbackList = hDB.getAllFeedbackIdMbean(IdBeans, db);
        Feedback fb;
        Contact cont = null;
        // contact per i quali c'è feedback
        ArrayList<Contact> items = new ArrayList<Contact>();
        long id_cont = -1;
        // loop per trovare i contatti ai quali è stato assegnato un MBeans
        for (int i = 0; i < feedbackList.size(); i++) {
            fb = feedbackList.get(i);
            id_cont = fb.getId_contact();
            // Feedback rows with contact id -1, or whose contact belongs to another account, are
            // skipped and add nothing to any list.
            if (id_cont != -1) {
                cont = hDB.getContactByID(id_cont, db);
            } else {
                cont = null;
            }
            if (cont != null && cont.getIdAccount() == IdAccount) {
                items.add(cont);
                // A null note, or the literal text "null", is replaced with "" and written back,
                // so later runs find an empty string.
                if (fb.getNote() == null || fb.getNote().equals("null")) {
                    fb.setNote("");
                    hDB.updateFeedBack(fb, db);
                }
                fbNote.add(fb.getNote());
                // Icon by state: 0 thumb up, 1 thumb down, 3 sent or waiting depending on
                // isSent(), 4 received, anything else the yellow hand.
                switch (fb.getFeedbackState()) {
                    case 0:
                        fbImageId.add(R.drawable.manoup_verde_p);
                        break;
                    case 1:
                        fbImageId.add(R.drawable.manodown_rosso_p);
                        break;

                    case 3:
                        if (fb.isSent()) {
                            fbImageId.add(R.drawable.bean_sul_server);
                        } else {
                            fbImageId.add(R.drawable.time_invio);
                        }
                        break;
                    case 4:
                        fbImageId.add(R.drawable.bean_ricevuto);
                        break;
                    default:
                        fbImageId.add(R.drawable.manomiddle_giallo_p);
                }

            }
        }
        Contact contGroup = null;
        // items, fbImageId and fbNote were filled together, so index i matches across them; groups
        // go to groupItems and add no icon or note entry.
        for (int i = 0; i < items.size(); i++) {
            contGroup = items.get(i);
            if (contGroup.isGroup()) {
                groupItems.add(items.get(i));
            } else {
                contactItems.add(items.get(i));
                fbImageItems.add(fbImageId.get(i));
                fbNoteItems.add(fbNote.get(i));
            }
        }

        // Overwrites the intent's account id; the loop above already ran with the intent value.
        IdAccount = Utility.getCurrentIdAccount(this);
        childContactItems = getChildContactItems(contactItems);
        childGroupItems = hDB.getAllGrouppedContacts(db, true, IdAccount);

        // The adapter receives the four lists that feedbackFilter later refills.
        adapter = new ContactsAdapter(contactItems, childContactItems, fbImageItems, fbNoteItems);
        adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
        expandableList.setAdapter(adapter);

        page = (ViewFlipper) findViewById(R.id.flipperCont);

        animFlipInForeward = AnimationUtils.loadAnimation(this, R.anim.flipin);
        animFlipOutForeward = AnimationUtils.loadAnimation(this, R.anim.flipout);
        animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
        animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
        mPager = (HorizontalPager) findViewById(R.id.horizontal_pagerCont);
        mPager.setOnScreenSwitchListener(onScreenSwitchListener);
        mPager.setModalityEasy(true);

        // State 4 is written for the bean when the opening intent reported modified feedback.
        if (feedbackModified) {
            hDB.updateMBeanState(IdBeans, 4, db);

            Toast.makeText(this, getString(R.string.feedback_changed), Toast.LENGTH_LONG).show();
        }

        // Applies the "all" filter, which rebuilds the lists from the database and replaces what
        // the loops above produced.
        onClickAll(context.findViewById(R.id.imageButtAll));
    }

    /**
     * Steps the filter backward: from all (4) to yellow (2), then red (1), then green (0), then
     * back to all; it is the reverse of SwipeLeft.
     */
    public void SwipeRight() {
        switch (mfeedbackFilter) {
            case 0:
                onClickAll(context.findViewById(R.id.imageButtAll));
                break;
            case 1:
                onClickGreen(context.findViewById(R.id.imageButtGreen));
                break;
            case 2:
                onClickRed(context.findViewById(R.id.imageButtRed));
                break;
            case 4:
                onClickTras(context.findViewById(R.id.imageButtTras));
                break;
            default:
                break;
        }

        // Only the in-animation is changed before the flipper moves back one page.
        page.setInAnimation(animFlipInBackward);
        page.showPrevious();
    }

    /**
     * Steps the filter forward: for example, all (4) goes to green (0), then red (1), then yellow
     * (2), then back to all.
     */
    public void SwipeLeft() {
        switch (mfeedbackFilter) {
            case 0:
                onClickRed(context.findViewById(R.id.imageButtRed));
                break;
            case 1:
                onClickTras(context.findViewById(R.id.imageButtTras));
                break;
            case 2:
                onClickAll(context.findViewById(R.id.imageButtAll));
                break;
            case 4:
                onClickGreen(context.findViewById(R.id.imageButtGreen));
                break;

            default:
                break;
        }

        page.setInAnimation(animFlipInForeward);
        page.showNext();
    }

    // Method to construct the data model for the children
    private ArrayList<Object> getChildContactItems(ArrayList<Contact> contactList) {
        ArrayList<Object> result = new ArrayList<Object>();
        for (int i = 0; i < contactList.size(); i++) {
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            contacts.add(contactList.get(i));
            result.add(contacts);
        }
        return result;
    }

    public static Integer getUtilizzo() {
        return utilizzo;
    }

    public static void setUtilizzo(int mUtilizzo) {
        utilizzo = mUtilizzo;
    }

    /**
     * Each of the four button handlers stores its code in mfeedbackFilter, rebuilds the list and
     * recolours the bar; colorBar must already be found, so these run only after
     * settaFormPerGestioneFeedBack.
     */
    public void onClickAll(View v) {
        if (IdBeans != -1) {
            mfeedbackFilter = 4;
            feedbackFilter(4);
            colorBar.setBackgroundResource(R.color.solid_white);
        }
    }

    public void onClickGreen(View v) {
        if (IdBeans != -1) {
            mfeedbackFilter = 0;
            feedbackFilter(0);
            colorBar.setBackgroundResource(R.color.green_bar);
        }
    }

    public void onClickRed(View v) {
        if (IdBeans != -1) {
            mfeedbackFilter = 1;
            feedbackFilter(1);
            colorBar.setBackgroundResource(R.color.red_bar);
        }
    }

    public void onClickTras(View v) {
        if (IdBeans != -1) {
            mfeedbackFilter = 2;
            feedbackFilter(2);
            colorBar.setBackgroundResource(R.color.yellow_bar);
        }
    }

    /**
     * Reloads the bean's feedback from the database on every call, so the list shows current
     * states rather than cached ones.
     */
    public void feedbackFilter(int mfbFilter) {
        adapter.notifyDataSetChanged();

        ArrayList<Integer> fbImageId = new ArrayList<Integer>();
        ArrayList<String> fbNote = new ArrayList<String>();

        List<Feedback> feedbackList = hDB.getAllFeedbackIdMbean(IdBeans, db);
        Feedback fb;
        Contact cont = null;
        // lista per i contatti per i quali l'utente ha effettuato il feedback
        ArrayList<Contact> items = new ArrayList<Contact>();
        long id_cont = -1;
        // questo loop serve per trovare i contatti ai quali è stato assegnato un MBeans
        for (int i = 0; i < feedbackList.size(); i++) {
            fb = feedbackList.get(i);

            // && binds tighter than ||, so each "mfbFilter == 2 && state == X" pair is one test:
            // filter 2 accepts states 2, 3, 4 and 5; filter 4 accepts every state; 0 and 1 accept
            // only their own state.
            if (mfbFilter == 4 || mfbFilter == fb.getFeedbackState() ||
                    mfbFilter == 2 &&
                            fb.getFeedbackState() == 3 ||
                    mfbFilter == 2 &&
                            fb.getFeedbackState() == 4 ||
                    mfbFilter == 2 &&
                            fb.getFeedbackState() == 5) {
                id_cont = fb.getId_contact();
                if (id_cont != -1) {
                    cont = hDB.getContactByID(id_cont, db);
                } else {
                    cont = null;
                }
                if (cont != null && cont.getIdAccount() == IdAccount) {
                    items.add(cont);
                    if (fb.getNote() == null || fb.getNote().equals("null")) {
                        fb.setNote("");
                        hDB.updateFeedBack(fb, db);
                    }
                    fbNote.add(fb.getNote());
                    // Unlike the first build, state 5 has its own icon here.
                    switch (fb.getFeedbackState()) {
                        case 0:
                            fbImageId.add(R.drawable.manoup_verde_p);
                            break;
                        case 1:
                            fbImageId.add(R.drawable.manodown_rosso_p);
                            break;
                        case 3:
                            if (fb.isSent()) {
                                fbImageId.add(R.drawable.bean_sul_server);
                            } else {
                                fbImageId.add(R.drawable.time_invio);
                            }
                            break;
                        case 4:
                            fbImageId.add(R.drawable.bean_ricevuto);
                            break;
                        case 5:
                            fbImageId.add(R.drawable.sms_inviato4);
                            break;

                        default:
                            fbImageId.add(R.drawable.manomiddle_giallo_p);
                    }

                }

            }

        }

        // The lists are cleared and refilled in place; items, fbImageId and fbNote have equal
        // lengths, so the copy loop keeps the three lists aligned.
        contactItems.clear();
        fbImageItems.clear();
        fbNoteItems.clear();

        for (int i = 0; i < items.size(); i++) {
            contactItems.add(items.get(i));
            fbImageItems.add(fbImageId.get(i));
            fbNoteItems.add(fbNote.get(i));
        }

        childContactItems = getChildContactItems(contactItems);

        adapter.updateAdapterList(contactItems, childContactItems, fbImageItems, fbNoteItems);
    }

    // FINE FILTRO FEEDBACK

    @Override
    public void refresh() {
        // Rebuilds the list only when RefreshPage is set or contact alignment has not finished;
        // without a bean id it skips straight to the parent refresh.
        if (MBeanService.RefreshPage || !MBeanService.finshAlignContacts) {
            if (IdBeans != -1) {
                switch (mfeedbackFilter) {
                    case 0:
                        onClickGreen(this.findViewById(R.id.imageButtGreen));
                        break;
                    case 1:
                        onClickRed(this.findViewById(R.id.imageButtRed));
                        break;
                    case 2:
                        onClickTras(this.findViewById(R.id.imageButtTras));
                        break;

                    default:
                        // The default branch covers filter 4 and any unknown code, reapplying
                        // "all".
                        onClickAll(this.findViewById(R.id.imageButtAll));
                        break;
                }
            }
            super.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a contact edited meanwhile shows as it is now.
        MBeanService.RefreshPage = true;
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * ------------------------------------------------------------------------------------- *
     * -------------------------------------MENU CONTESTUALE-------------------------------
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No menu is built when the group is still the -10000 default, the account id is -1 and a
        // bean is set.
        if (IdGroup == -10000 && IdAccount == -1 && IdBeans != -1) {
            return;
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getMenuInflater();
            // The adapter's selected position indexes its parent items, giving the contact the
            // menu acts on.
            Integer pos = adapter.getPosizioneSelezionata();
            Contact locContact = adapter.getParentItems().get(pos);
            inflater.inflate(R.menu.mb_contact_menu, menu);


            MenuItem modifyItem = menu.findItem(R.id.modifyContactItem);
            MenuItem deleteItem = menu.findItem(R.id.deleteContactItem);
            MenuItem lockUnlockItem = menu.findItem(R.id.lockContactItem);

            // The lock entry shows only in CONTATTI mode, titled "Sblocca" for a blocked contact
            // and "Blocca" otherwise.
            if (MB_Contacts.getUtilizzo() == MB_Contacts.CONTATTI) {
                lockUnlockItem.setVisible(true);
                if (locContact.isBlocked()) {
                    lockUnlockItem.setTitle("Sblocca");
                } else {
                    lockUnlockItem.setTitle("Blocca");

                }
            } else {
                lockUnlockItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same adapter position as the menu builder to find the target contact.
        Integer pos = adapter.getPosizioneSelezionata();
        final Contact locContact = adapter.getParentItems().get(pos);

        // Reopens the helper and database if the handle was cleared.
        if (db == null) {
            hDB = HelperDB.getInstance(this);
            db = HelperDB.getDb(this);
        }
        switch (item.getItemId()) {
            case R.id.modifyContactItem:
                // GRUPPI mode opens the group editor, every other mode the contact editor; both
                // receive the contact as "ContactToModify".
                if (MB_Contacts.getUtilizzo() == MB_Contacts.GRUPPI) {
                    Intent i = new Intent(context, MB_NewGroupActivity.class);
                    i.putExtra("ContactToModify", locContact);
                    context.startActivity(i);
                } else {
                    Intent i = new Intent(context, MB_NewContactActivity.class);
                    i.putExtra("ContactToModify", locContact);
                    context.startActivity(i);
                }
                break;
            case R.id.deleteContactItem:
                // Nothing is deleted here; deletion happens only when the dialog's positive button
                // is pressed.
                AlertDialog alertMex = AskOption(context, locContact);
                alertMex.show();
                break;
            case R.id.lockContactItem:
                // Flips the blocked flag, saves it through Utility.updateContact, and shows a
                // toast only when the returned count is above 0.
                if (locContact.isBlocked()) {
                    locContact.setBlocked(!locContact.isBlocked());
                    int result = Utility.updateContact(locContact, hDB, db);
                    if (result > 0) {
                        Toast.makeText(context, context.getString(R.string.UnLockedContact), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    locContact.setBlocked(!locContact.isBlocked());
                    Utility.updateContact(locContact, hDB, db);
                    int result = Utility.updateContact(locContact, hDB, db);
                    if (result > 0) {
                        Toast.makeText(context, context.getString(R.string.LockedContact), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Items not handled here go to the superclass and return its result; handled items
                // return true.
                return super.onContextItemSelected(item);
        }
        return true;

    }

    /**
     * Builds the delete confirmation without showing it; the caller calls show().
     */
    private AlertDialog AskOption(final Context c, final Contact locContact) {
        final Context context = c;
        String mex = context.getString(R.string.DeleteMex);

        AlertDialog myQuittingDialogBox =
            new AlertDialog.Builder(context)
                // set title and message
                .setTitle(context.getString(R.string.Delete))
                .setMessage(mex)
                .setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {

                    // c is cast to MB_Contacts, so this dialog must be created with this activity
                    // as its context.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // RefreshPage makes refresh() reload the list after the delete.
                        Utility.deleteContact(locContact, hDB, db);
                        MBeanService.RefreshPage = true;
                        ((MB_Contacts) c).refresh();
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                    // Cancelling only closes the dialog and leaves the contact in place.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        return myQuittingDialogBox;

    }
}
