/*
 * Keeps the app's local SQLite store of accounts, contacts and groups, shared items (Mbean rows)
 * and per-contact feedback, and turns rows into Account, Contact, MBean and Feedback objects and
 * back. One helper and one cached database handle are shared process-wide through getInstance and
 * getDb, and the data methods take that handle as a parameter without opening or closing it.
 * Booleans are stored as "S" or "N" through getStringFromBoolean and getBooleanFromString, so
 * every flag column relies on that pair. The current account is found by reading a phone number
 * from SharedPreferences and looking it up in Account, and several contact lists use it to leave
 * out the owner's own contact row. Group links, feedback and item creators all point at
 * Contact._id, which is why mergeContact repoints them before deleting duplicate contacts.
 */
package it.jalmerex.mbeans.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Groups live in Contact too, as rows with IsGroup "S", so a group's _id is the Id_group of its
 * RelGroup links and most contact queries filter IsGroup = 'N' to leave them out. Methods report a
 * missing row in different ways: null, -1, or a freshly built object with default fields, so each
 * caller must check the convention of the method it calls.
 */
public class HelperDB extends SQLiteOpenHelper {

    /**
     * Name of the SharedPreferences file whose key "TelphoneNumberAccount" (spelled as it stands)
     * holds the phone number of the current account; getActualAccount, getActualAccountInfo and
     * getActualAccountPwd read it and fall back to 0 when it is missing.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * File name and schema version handed to SQLiteOpenHelper; onCreate runs when the file does
     * not exist yet, while a higher version number makes the framework call onUpgrade on the
     * existing file, which as written changes nothing.
     */
    private static String dbName = "Mbeans_db";
    private static int dbVersion = 1;
    /**
     * Single helper for the process, created on the first getInstance call; the Context given then
     * is the one it keeps.
     */
    private static HelperDB mInstance = null;
    /**
     * Cached database handle returned by getDb to every caller, so all code shares one connection;
     * nothing in this class closes it.
     */
    private static SQLiteDatabase mInstanceDB = null;


    /**
     * Private so that getInstance and getDb are the only ways to obtain the helper; null selects
     * the default cursor factory.
     */
    private HelperDB(Context ctx) {
        super(ctx, dbName, null, dbVersion);
    }


    /**
     * Creates the helper lazily on the first call and returns the same object afterwards; the
     * Context argument of every later call is ignored.
     */
    public static HelperDB getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new HelperDB(ctx);
        }
        return mInstance;
    }

    /**
     * Returns the shared handle, creating the helper and opening the file on first use.
     */
    public static SQLiteDatabase getDb(Context ctx) {

        if (mInstance == null) {
            mInstance = getInstance(ctx);
        }

        if (mInstanceDB == null) {
            // getReadableDatabase opens or creates the file, running onCreate on first creation,
            // so the tables exist before any query here; caching the handle lets later calls skip
            // the open.
            mInstanceDB = mInstance.getReadableDatabase();
        }
        return mInstanceDB;
    }

    /**
     * Creates all seven tables on the first open of the file; IF NOT EXISTS makes a second run
     * leave existing tables alone. SQLite enforces the FOREIGN KEY clauses only when foreign-key
     * support is switched on for the connection, which this class does not do, so the methods
     * below keep references consistent themselves, for example removeMBean deletes Feedback rows
     * before the Mbean row.
     */
    public void onCreate(SQLiteDatabase db) {
        // Contact holds both people and groups, told apart by IsGroup. Id_user is treated as set
        // only when positive, as the many Id_user > 0 filters show. InternationalPrefix is NOT
        // NULL, so every insert must carry a prefix, which is why inserisciAggiornaGruppo gives
        // new groups the prefix "-1".
        db.execSQL("CREATE TABLE IF NOT EXISTS Contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, Id_user INT8, Telephone INT8, Id_account INTEGER NOT NULL, Name VARCHAR(40), Picture CLOB, Email VARCHAR(80), Blocked CHAR(1), IsGroup CHAR(1), InternationalPrefix VARCHAR(10) NOT NULL, DownloadPicture CHAR(1), Hide CHAR(1))");
        // Mbean rows point at their creator through Id_localContact (a Contact._id) and also keep
        // the creator's Id_user; the pair Id_user and Time is the key getIdMbeans uses to find a
        // local row. State is NOT NULL and its numeric codes are what the list queries below
        // filter on.
        db.execSQL("CREATE TABLE IF NOT EXISTS Mbean (_id INTEGER PRIMARY KEY AUTOINCREMENT,Id_localContact INTEGER NOT NULL,Id_user INT8 NOT NULL,Time INT8 NOT NULL, Title VARCHAR(200), From_data INT8,To_data INT8,Note VARCHAR(500),Location VARCHAR(100),Total INTEGER,Total_yes INTEGER,Total_no INTEGER,Total_sms INTEGER,LastChange NUMERIC,DetailContactsVisible CHAR(1),DetailFeedbackVisible CHAR(1),EventId INTEGER,CalendarId INTEGER,Sent CHAR(1), State INTEGER NOT NULL,NotifyFeedbackChange CHAR(1), FOREIGN KEY(Id_localContact) REFERENCES Contact(_id))");
        // Mbean_Modified reuses the Mbean _id as its own key, without AUTOINCREMENT, so it holds
        // at most one saved copy of title, dates and location per item; inserting a second copy
        // for the same id fails and insert returns -1.
        db.execSQL("CREATE TABLE IF NOT EXISTS Mbean_Modified (_id INTEGER PRIMARY KEY,Title VARCHAR(200), From_data INT8,To_data INT8,Location VARCHAR(100))");
        // Account rows are looked up by TelephoneNumber in getAccountInfo and by _id in the update
        // methods; TelephoneNumber, InternationalPrefix, ExpiredDate and FirstInstallationDate are
        // NOT NULL and must be filled on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS Account (_id INTEGER PRIMARY KEY AUTOINCREMENT, Id_user INT8, TelephoneNumber INT8 NOT NULL, Pwd VARCHAR(10), LastUpdate INT8, LastUpdateContacts INT8, Picture VARCHAR(80), Name VARCHAR(40), NotifySound VARCHAR(80), Calendar1 VARCHAR(40), Calendar2 VARCHAR(40), Calendar3 VARCHAR(40), CalDefault INTEGER, PwdSaved CHAR(1), InternationalPrefix VARCHAR(10) NOT NULL,ExpiredDate INT8 NOT NULL, Email VARCHAR(30),FirstInstallationDate INT8 NOT NULL, FirstSubscriptionDate INT8, OrderId VARCHER(100), PurchaseToken VARCHAR(100), SentInfoPaymentToServer CHAR(1), SubscriptionPrice VARCHAR(10), ProductId VARCHAR(50) )");
        // RelGroup links a group row to a member row, both in Contact; with no unique constraint
        // the same pair can be stored twice unless the caller deletes first.
        db.execSQL("CREATE TABLE IF NOT EXISTS RelGroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, Id_group INTEGER NOT NULL, Id_contact INTEGER NOT NULL, FOREIGN KEY(Id_contact) REFERENCES Contact(_id), FOREIGN KEY(Id_group) REFERENCES Contact(_id))");
        // Feedback links an item to a contact with a numeric answer code in Feedback and the S/N
        // flags Sent and NeedSms; the lookups by Id_mbean and Id_contact read only the first
        // match, so they expect one row per pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS Feedback (_id INTEGER PRIMARY KEY AUTOINCREMENT, Id_mbean INTEGER NOT NULL,Id_contact INTEGER NOT NULL,Feedback INTEGER, Sent CHAR(1), NeedSms CHAR(1), Note VARCHAR(110), FOREIGN KEY(Id_contact) REFERENCES Contact(_id), FOREIGN KEY(Id_mbean) REFERENCES Mbean(_id))");
        // Feedback_Modified records a change of one feedback row as New_feedback and Old_feedback,
        // tagged with Id_mbean so removeFeedbackModified can drop all records of an item at once.
        db.execSQL("CREATE TABLE IF NOT EXISTS Feedback_Modified (_id INTEGER PRIMARY KEY AUTOINCREMENT,Id_feedback INTEGER NOT NULL, Id_mbean INTEGER NOT NULL, New_feedback INTEGER,Old_feedback INTEGER,FOREIGN KEY(Id_feedback) REFERENCES Feedback(_id), FOREIGN KEY(Id_mbean) REFERENCES Mbean(_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //non utilizzato, versione unica al momento.
    }

    /*AGGIUNTA CONTATTO*/
    public long addContact(Contact contact, SQLiteDatabase db) {

        // Copies every Contact column except _id, which SQLite assigns through AUTOINCREMENT; the
        // four flags go through getStringFromBoolean, so each is stored as "S" or "N".
        ContentValues cv = new ContentValues();
        cv.put("Id_account", contact.getIdAccount());
        cv.put("Id_user", contact.getIdUser());
        cv.put("Telephone", contact.getTelephone());
        cv.put("Name", contact.getName());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());
        cv.put("IsGroup", getStringFromBoolean(contact.isGroup()));
        cv.put("Blocked", getStringFromBoolean(contact.isBlocked()));
        cv.put("InternationalPrefix", contact.getPrefixInt());
        cv.put("DownloadPicture", getStringFromBoolean(contact.isDownloadPicture()));
        cv.put("Hide", getStringFromBoolean(contact.isHide()));

        // Returns the new _id, or -1 when the insert fails, for example on a null
        // InternationalPrefix; "Picture" names the column SQLite would fill with NULL if the
        // values were empty, which cannot happen here since eleven keys are put.
        long i = db.insert("Contact", "Picture", cv);
        return i;
    }

    /**
     * Collapses duplicate non-group contacts of one account that share a positive Id_user into one
     * new row. For each such Id_user with two or more rows it folds them into one Contact, inserts
     * it, moves every RelGroup, Feedback and Mbean reference from the old _ids to the new one,
     * then deletes the old rows. Example: rows 7 and 12 with Id_user 500 give a new row, say 31;
     * links, feedback and items that pointed at 7 or 12 now point at 31, and 7 and 12 are gone.
     */
    public void mergeContact(int account_id, SQLiteDatabase db) {
        // Only positive Id_user values are collected, so contacts without such an id are never
        // merged with each other.
        List<Long> idUserList = getDistinctIdUser(account_id, db);

        for (int i = 0; i < idUserList.size(); i++) {
            String[] params = new String[]{String.valueOf(account_id), String.valueOf(idUserList.get(i))};
            // Ordering by _id makes later rows overwrite earlier values in the loop below: for
            // each field, the value from the highest _id that has a usable one wins.
            Cursor cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and Id_account = ? and Id_user = ? order by _id", params);

            // A single matching row needs no merge; only two or more rows trigger the rebuild.
            if (cur != null && cur.getCount() > 1) {
                List<Integer> idContactList = new ArrayList<Integer>();
                // Start values for the fold: Blocked begins false and Hide begins true, so the
                // merged row ends hidden only if every source row is hidden, and blocked only if
                // the last visible source row is blocked.
                Contact mergeContact = new Contact();
                mergeContact.setBlocked(false);
                mergeContact.setHide(true);
                // Name of the last visible row with a non-empty name; applied after the loop, it
                // beats the plain last-non-empty name, so a visible row's name wins over a hidden
                // one's.
                String nameContactNoHide = "";

                while (cur.moveToNext()) {

                    idContactList.add(cur.getInt(cur.getColumnIndex("_id")));
                    // Id_account and Id_user are equal on every row by the query's own filter, so
                    // overwriting them on each pass changes nothing.
                    mergeContact.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                    mergeContact.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                    // Telephone is taken only when positive, so a row holding 0 or a negative
                    // number does not wipe a number found on an earlier row.
                    if (cur.getLong(cur.getColumnIndex("Telephone")) > 0) {
                        mergeContact.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                    }

                    // Any non-empty Name replaces the previous one, so after the loop it holds the
                    // name of the highest _id row that has one.
                    if (cur.getString(cur.getColumnIndex("Name")) != null && !cur.getString(cur.getColumnIndex("Name")).equals("")) {
                        mergeContact.setName(cur.getString(cur.getColumnIndex("Name")));
                    }

                    // Hide must be non-null for this equals call; addContact writes Hide on every
                    // insert. Example: row 7 visible named Alpha, row 12 hidden named Beta: Name
                    // ends as Beta, nameContactNoHide as Alpha, and the merged row is called
                    // Alpha.
                    if (cur.getString(cur.getColumnIndex("Name")) != null && !cur.getString(cur.getColumnIndex("Name")).equals("") && cur.getString(cur.getColumnIndex("Hide")).equals("N")) {
                        nameContactNoHide = cur.getString(cur.getColumnIndex("Name"));
                    }


                    // Picture and Email follow the same rule as Name: the last non-empty value
                    // wins, and NULL or empty strings do not erase an earlier value.
                    if (cur.getString(cur.getColumnIndex("Picture")) != null && !cur.getString(cur.getColumnIndex("Picture")).equals("")) {
                        mergeContact.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                    }

                    if (cur.getString(cur.getColumnIndex("Email")) != null && !cur.getString(cur.getColumnIndex("Email")).equals("")) {
                        mergeContact.setEmail(cur.getString(cur.getColumnIndex("Email")));
                    }

                    // The query already excludes groups, so the merged row is a plain contact.
                    mergeContact.setGroup(false);

                    // Blocked is read only from visible rows and hidden rows leave it alone, so
                    // with no visible row it stays at the false set before the loop.
                    if (cur.getString(cur.getColumnIndex("Hide")).equals("N"))
                        mergeContact.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));

                    // The prefix is taken together with a positive telephone, so the number and
                    // its prefix always come from the same row; until then any row's prefix is
                    // kept, because the column is NOT NULL.
                    if (cur.getLong(cur.getColumnIndex("Telephone")) > 0 || mergeContact.getPrefixInt() == null) {
                        mergeContact.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                    }

                    // This branch runs only when Hide is "N", which decodes to false, so Hide can
                    // only move from true to false: one visible source row makes the merged row
                    // visible.
                    if (cur.getString(cur.getColumnIndex("Hide")).equals("N"))
                        mergeContact.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                }

                // The cursor is released before the writes below change the Contact table it was
                // read from.
                cur.close();

                // Applies the preference for a visible row's name once every row has been seen.
                if (!nameContactNoHide.equals(""))
                    mergeContact.setName(nameContactNoHide);


                // The new row is inserted before any old row is deleted, so there is a target _id
                // for the references; it carries the same Id_user and, being the only row for it
                // afterwards, is left alone by a later call.
                int id_contact_new = (int) addContact(mergeContact, db);


                // For each old _id the order is group links, feedback, items and only then the
                // delete, so no reference is left pointing at a removed row.
                for (int j = 0; j < idContactList.size(); j++) {
                    updateRelGroupIdContact(idContactList.get(j), id_contact_new, db);
                    updateIdContactOfFeedBack(idContactList.get(j), id_contact_new, db);
                    this.updateIdLocalContactMBean(idContactList.get(j), id_contact_new, db);
                    this.removeContact(idContactList.get(j), db);


                }
            } else if (cur != null) {
                // Single-row case: there is nothing to merge and the cursor is just released.
                cur.close();
            }
        }


    }

    /**
     * Returns each distinct positive Id_user among the account's non-group contacts, in whatever
     * order SQLite yields, or an empty list when there are none.
     */
    private List<Long> getDistinctIdUser(int account_id, SQLiteDatabase db) {
        List<Long> idUserList = new ArrayList<Long>();
        String[] params = new String[]{String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select distinct Id_user from Contact where IsGroup = 'N' and Id_account = ? and Id_user > 0", params);
        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                idUserList.add(cur.getLong(cur.getColumnIndex("Id_user")));
            }

            cur.close();
        }

        return idUserList;
    }

    /**
     * Deletes one Contact row by _id and returns the number deleted, 0 or 1. RelGroup, Feedback
     * and Mbean rows that point at it are not touched, which is why mergeContact repoints them
     * first.
     */
    public int removeContact(int id_contact, SQLiteDatabase db) {
        String where = "_id = ?";
        String[] params = {String.valueOf(id_contact)};
        int i = db.delete("Contact", where, params);

        return i;
    }

    /**
     * Deletes every Contact row of the account, groups included, and returns how many went;
     * RelGroup links and Feedback or Mbean rows that point at them are left in place.
     */
    public int removeContactOfAccount(int id_account, SQLiteDatabase db) {
        String where = "Id_account = ?";
        String[] params = {String.valueOf(id_account)};
        int i = db.delete("Contact", where, params);

        return i;
    }

    /**
     * Removes every member link of the group whose _id is the given contact's id; the member
     * contacts stay. inserisciAggiornaGruppo calls it to clear a group before writing the new
     * member set.
     */
    public int removeRelGroup(Contact contact, SQLiteDatabase db) {
        String where = "Id_group = ?";
        String[] params = {String.valueOf(contact.getIdContact())};
        int i = db.delete("RelGroup", where, params);

        return i;
    }

    /**
     * Removes one group-member link; returns 0 when the pair is not linked and more than 1 if the
     * pair was stored twice.
     */
    public int removeIdContactFromGroup(int id_contact, int id_group, SQLiteDatabase db) {
        String where = "Id_group = ? and Id_contact = ? ";
        String[] params = {String.valueOf(id_group), String.valueOf(id_contact)};
        int i = db.delete("RelGroup", where, params);

        return i;
    }

    /*PERMETTE DI AGGIORNARE GLI IDENTIFICATIVI DEI CONTATTI CON GLI IDENTIFICATIVI LOCALI*/
    public void updateRelGroupIdContact(int old_id, int new_id, SQLiteDatabase db) {
        // Moves every group membership of old_id onto new_id. The group ids are read into a list
        // and the cursor closed first, so the deletes and inserts below do not run against an open
        // cursor on the same table. Example: 7 in groups 40 and 41, 31 already in 40: afterwards 7
        // is in no group and 31 is linked once to 40 and once to 41.
        String[] params = {String.valueOf(old_id)};
        Cursor cur = db.rawQuery("Select * from RelGroup where Id_contact = ?", params);
        List<Integer> idGroupList = new ArrayList<Integer>();
        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                idGroupList.add(cur.getInt(cur.getColumnIndex("Id_group")));
            }
            cur.close();
        }

        // A null or empty cursor leaves the list empty and this loop does nothing.
        for (int i = 0; i < idGroupList.size(); i++) {

            removeIdContactFromGroup(old_id, idGroupList.get(i), db);
            // Another merged duplicate may already have linked new_id to this group.
            removeIdContactFromGroup(new_id, idGroupList.get(i), db);
            inserisciRelGroup(db, idGroupList.get(i), new_id);
        }


    }


    /**
     * Overwrites a contact or group from the object and returns the number of rows changed. A
     * plain contact is matched by Id_user within the account, so every row sharing that Id_user is
     * rewritten, duplicates not yet merged included; a group is matched by its own _id.
     * DownloadPicture is not written and keeps its stored value.
     */
    public int updateContact(Contact contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[2];
        if (!contact.isGroup()) {
            where = "Id_user = ? and Id_account = ?";

            params[0] = String.valueOf(contact.getIdUser());
            params[1] = String.valueOf(contact.getIdAccount());


        } else {
            where = "_id = ? and Id_account = ?";
            params[0] = String.valueOf(contact.getIdContact());
            params[1] = String.valueOf(contact.getIdAccount());

        }

        cv.put("Id_account", contact.getIdAccount());
        cv.put("Id_user", contact.getIdUser());
        cv.put("Telephone", contact.getTelephone());
        cv.put("Name", contact.getName());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());
        cv.put("IsGroup", getStringFromBoolean(contact.isGroup()));
        cv.put("Blocked", getStringFromBoolean(contact.isBlocked()));
        cv.put("InternationalPrefix", contact.getPrefixInt());
        cv.put("Hide", getStringFromBoolean(contact.isHide()));


        int i = db.update("Contact", cv, where, params);
        return i;
    }

    /**
     * Same as updateContact except that a plain contact is matched by Telephone within the account
     * instead of by Id_user; groups are still matched by _id and DownloadPicture is again left as
     * stored.
     */
    public int updateContactByTelephoneNumber(Contact contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[2];
        if (!contact.isGroup()) {
            where = "Telephone = ? and Id_account = ?";

            params[0] = String.valueOf(contact.getTelephone());
            params[1] = String.valueOf(contact.getIdAccount());


        } else {
            where = "_id = ? and Id_account = ?";
            params[0] = String.valueOf(contact.getIdContact());
            params[1] = String.valueOf(contact.getIdAccount());

        }

        cv.put("Id_account", contact.getIdAccount());
        cv.put("Id_user", contact.getIdUser());
        cv.put("Telephone", contact.getTelephone());
        cv.put("Name", contact.getName());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());
        cv.put("IsGroup", getStringFromBoolean(contact.isGroup()));
        cv.put("Blocked", getStringFromBoolean(contact.isBlocked()));
        cv.put("InternationalPrefix", contact.getPrefixInt());
        cv.put("Hide", getStringFromBoolean(contact.isHide()));


        int i = db.update("Contact", cv, where, params);
        return i;
    }

    /*AGGIORNAMENTO CONTATTO (no blocked)*/
    public int updateContactWithoutBlocked(Contact contact, SQLiteDatabase db) {
        // Like updateContact, but Blocked is not written, so a stored block stays as it is even
        // when the object carries a different value; DownloadPicture is not written either.
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[2];
        if (!contact.isGroup()) {
            where = "Id_user = ? and Id_account = ?";

            params[0] = String.valueOf(contact.getIdUser());
            params[1] = String.valueOf(contact.getIdAccount());


        } else {
            where = "_id = ? and Id_account = ?";
            params[0] = String.valueOf(contact.getIdContact());
            params[1] = String.valueOf(contact.getIdAccount());
        }

        cv.put("Id_account", contact.getIdAccount());
        cv.put("Id_user", contact.getIdUser());
        cv.put("Telephone", contact.getTelephone());
        cv.put("Name", contact.getName());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());
        cv.put("IsGroup", getStringFromBoolean(contact.isGroup()));
        cv.put("InternationalPrefix", contact.getPrefixInt());
        cv.put("Hide", getStringFromBoolean(contact.isHide()));

        int i = db.update("Contact", cv, where, params);
        return i;
    }

    /*AGGIORNA I CONTATTI PRESENTI SU SERVER*/
    public int updateContactWithServerInfo(Contact contact, SQLiteDatabase db) {
        // Copies only Id_user, Picture and Email onto matching plain contacts of the account,
        // leaving Name, Hide, Blocked and Telephone as stored. A row matches on an equal positive
        // Id_user or an equal positive Telephone; the > 0 guards stop 0 or negative values from
        // matching every contact that lacks an id or number. Example: object Id_user 500,
        // Telephone 12345: a row with Id_user 0 and Telephone 12345 matches and receives Id_user
        // 500.
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[3];
        where = "((Id_user = ? and Id_user > 0) or (Telephone > 0 and Telephone = ?)) and Id_account = ? and IsGroup = 'N'";

        params[0] = String.valueOf(contact.getIdUser());
        params[1] = String.valueOf(contact.getTelephone());
        params[2] = String.valueOf(contact.getIdAccount());


        cv.put("Id_user", contact.getIdUser());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());

        int i = db.update("Contact", cv, where, params);
        return i;


    }

    /**
     * Same match as updateContactWithServerInfo, but it also writes Telephone and Name and forces
     * Hide to "N", so a matched contact becomes visible again; saveContacts uses it for contacts
     * already stored.
     */
    public int updateContactWithServerInfoAndUnhide(Contact contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[3];
        where = "((Id_user = ? and Id_user > 0) or (Telephone > 0 and Telephone = ?)) and Id_account = ? and IsGroup = 'N'";

        params[0] = String.valueOf(contact.getIdUser());
        params[1] = String.valueOf(contact.getTelephone());
        params[2] = String.valueOf(contact.getIdAccount());

        cv.put("Id_user", contact.getIdUser());
        cv.put("Telephone", contact.getTelephone());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());
        cv.put("Name", contact.getName());
        cv.put("Hide", "N");

        int i = db.update("Contact", cv, where, params);
        return i;


    }

    /**
     * Stamps the object's Id_user on every plain contact with the same positive Telephone; with no
     * Id_account filter, matching rows of every account change. Returns the number of rows
     * updated.
     */
    public int updateIdUserContact(Contact contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[1];
        where = "Telephone = ? and Telephone > 0 and IsGroup = 'N' ";

        params[0] = String.valueOf(contact.getTelephone());


        cv.put("Id_user", contact.getIdUser());

        int i = db.update("Contact", cv, where, params);
        return i;


    }


    /**
     * Sets the DownloadPicture flag on every row with the contact's Id_user, across all accounts;
     * for a group nothing is written and 0 is returned.
     */
    public int updateDownloadPictureContact(Contact contact, boolean downloadPicture, SQLiteDatabase db) {
        int i = 0;
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[1];
        if (!contact.isGroup()) {
            where = "Id_user = ?";

            params[0] = String.valueOf(contact.getIdUser());

            cv.put("DownloadPicture", getStringFromBoolean(downloadPicture));
            i = db.update("Contact", cv, where, params);

        }

        return i;
    }

    /**
     * Lists the account's plain contacts with a positive Id_user whose DownloadPicture is "S",
     * sorted by name ignoring case; the current account is read only when there are rows, and the
     * owner's own contact row is dropped by comparing Id_user.
     */
    public List<Contact> getAllContactForDownloadPicture(Context context, int account_id, SQLiteDatabase db) {
        List<Contact> contacts = new ArrayList<Contact>();
        String[] params = new String[]{String.valueOf(account_id)};

        // SQLite column names are case-insensitive, so NAME here is the Name column.
        Cursor cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and DownloadPicture = 'S' and Id_account = ? and Id_user > 0 ORDER BY NAME COLLATE NOCASE", params);

        if (cur != null && cur.getCount() >= 1) {
            Account current_account = getActualAccountInfo(context, db);

            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                /*Compilazione introdotta per non mostare il contatto relativo ad utente anaogafico (iod_user=id_user)*/
                if (c.getIdUser() != current_account.getId_user())
                    contacts.add(c);


            }

            cur.close();
        }

        return contacts;

    }

    /**
     * Returns up to five visible contacts of the account with a positive Id_user, ranked by how
     * many Feedback rows they have on items created by my_id_user, most first; the user's own
     * contact row is excluded by the Id_user <> ? filter.
     */
    public List<Contact> getMostUsedContacts(long my_id_user, Context context, int account_id, SQLiteDatabase db) {
        List<Contact> contacts = new ArrayList<Contact>();
        // Parameters follow the placeholder order: the Id_user to exclude, the account, then the
        // creator Id_user of the items.
        String[] params = new String[]{String.valueOf(my_id_user), String.valueOf(account_id), String.valueOf(my_id_user)};
        // Because the WHERE clause tests columns of Contact and Mbean, rows with no match on
        // either LEFT JOIN fail the filter, so both joins act as inner joins. Grouping by
        // Contact.Id_user folds duplicate rows of one user into one entry whose other Contact
        // columns come from one of those rows, picked by SQLite. Example: user 500 has feedback on
        // three of my items and user 600 on two: 500 comes first with count_uses 3.
        String strSql = "Select count(Contact.Id_user) count_uses, Contact.* from Feedback left join Contact on Feedback.Id_contact = Contact._id left join Mbean on Feedback.Id_mbean = Mbean._id where Contact.Id_user > 0 and Contact.Id_user <> ? and Contact.Id_account = ? and Mbean.Id_user = ? and Contact.Hide = 'N' group by Contact.Id_user order by count_uses desc LIMIT 5";
        Cursor cur = db.rawQuery(strSql, params);

        if (cur != null && cur.getCount() >= 1) {
            Account current_account = getActualAccountInfo(context, db);

            while (cur.moveToNext()) {
                Contact c = new Contact();

                int count = cur.getInt(cur.getColumnIndex("count_uses"));

                if (count > 0) {
                    c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                    c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                    c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                    c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                    c.setName(cur.getString(cur.getColumnIndex("Name")));
                    c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                    c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                    c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                    c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                    c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                    c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                    contacts.add(c);
                }


            }

            cur.close();
        }

        return contacts;

    }

    /**
     * Lists the account's plain contacts that have a positive Telephone but no positive Id_user,
     * sorted by name ignoring case, without the owner's own row.
     */
    public List<Contact> getAllContactWithoutIdUser(Context context, int account_id, SQLiteDatabase db) {
        List<Contact> contacts = new ArrayList<Contact>();

        String[] params = new String[]{String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and Id_account = ? and (Id_user < 0 or Id_user = 0) and Telephone > 0 ORDER BY NAME COLLATE NOCASE", params);

        if (cur != null && cur.getCount() >= 1) {
            Account current_account = getActualAccountInfo(context, db);

            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                /*Compilazione introdotta per non mostare il contatto relativo ad utente anaogafico (iod_user=id_user)*/
                if (c.getIdUser() != current_account.getId_user())
                    contacts.add(c);
            }

            cur.close();
        }

        return contacts;

    }


    /**
     * Overwrites one row chosen by _id alone, group or not, with every column except
     * DownloadPicture; returns 0 when no row has that _id.
     */
    public int updateContactById(Contact contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where;
        String[] params = new String[1];

        where = "_id = ?";
        params[0] = String.valueOf(contact.getIdContact());

        cv.put("Id_account", contact.getIdAccount());
        cv.put("Id_user", contact.getIdUser());
        cv.put("Telephone", contact.getTelephone());
        cv.put("Name", contact.getName());
        cv.put("Picture", contact.getPicture());
        cv.put("Email", contact.getEmail());
        cv.put("IsGroup", getStringFromBoolean(contact.isGroup()));
        cv.put("Blocked", getStringFromBoolean(contact.isBlocked()));
        cv.put("InternationalPrefix", contact.getPrefixInt());
        cv.put("Hide", getStringFromBoolean(contact.isHide()));


        int i = db.update("Contact", cv, where, params);
        return i;
    }

    /*ESTRAE LA LISTA DI TUTTI I CONTATTI (ANCHE I GRUPPI)*/
    public List<Contact> getAllContacts(SQLiteDatabase db, Boolean excludeGroups, Context context) {
        // Contacts of every account are returned, since no Id_account filter is applied;
        // excludeGroups is unboxed and must not be null. The owner's row, found through the
        // current account's Id_user, is dropped after reading.
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cur;
        if (excludeGroups)
            cur = db.rawQuery("Select * from Contact where IsGroup = 'N' ORDER BY NAME COLLATE NOCASE", null);
        else
            cur = db.rawQuery("Select * from Contact ORDER BY NAME COLLATE NOCASE", null);

        if (cur != null && cur.getCount() >= 1) {
            Account current_account = getActualAccountInfo(context, db);

            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                /*Compilazione introdotta per non mostare il contatto relativo ad utente anaogafico (iod_user=id_user)*/
                if (c.getIdUser() != current_account.getId_user())
                    contacts.add(c);
            }

            cur.close();
        }

        return contacts;

    }

    /**
     * Counts what getAllContacts returns for the same arguments: the full objects are built and
     * filtered by the owner's Id_user, and only the list size comes back, 0 when nothing matches.
     */
    public Integer getNumAllContacts(SQLiteDatabase db, Boolean excludeGroups, Context context) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cur;
        if (excludeGroups)
            cur = db.rawQuery("Select * from Contact where IsGroup = 'N' ORDER BY NAME COLLATE NOCASE", null);
        else
            cur = db.rawQuery("Select * from Contact ORDER BY NAME COLLATE NOCASE", null);

        if (cur != null && cur.getCount() >= 1) {
            Account current_account = getActualAccountInfo(context, db);

            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                /*Compilazione introdotta per non mostare il contatto relativo ad utente anaogafico (iod_user=id_user)*/
                if (c.getIdUser() != current_account.getId_user())
                    contacts.add(c);
            }

            cur.close();
        }

        return contacts.size();

    }

    /**
     * Counts one account's contacts other than the owner's row, filtering in SQL; hidden contacts
     * are counted here, unlike in getAllContactsOfSingleAccount.
     */
    public Integer getNumAllContactsOfSingleAccount(Account current_account, SQLiteDatabase db, Boolean excludeGroups, Context context) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cur;
        String[] params = new String[]{String.valueOf(current_account.get_id()), String.valueOf(current_account.getId_user())};
        if (excludeGroups)
            cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and Id_account = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);
        else
            cur = db.rawQuery("Select * from Contact where Id_account = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));
                contacts.add(c);

            }

            cur.close();
        }

        return contacts.size();

    }


    /**
     * Lists one account's visible contacts, and groups unless excludeGroups is true, sorted by
     * name ignoring case; id_user is the owner's Id_user, and its row is filtered out in SQL.
     * Returns an empty list when nothing matches.
     */
    public List<Contact> getAllContactsOfSingleAccount(SQLiteDatabase db, int id_account, long id_user, Boolean excludeGroups) {
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cur;

        String[] params = new String[]{String.valueOf(id_account), String.valueOf(id_user)};
        if (excludeGroups)
            cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and Hide = 'N' and Id_account = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);
        else
            cur = db.rawQuery("Select * from Contact where Hide = 'N' and Id_account = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));
                contacts.add(c);


            }

            cur.close();
        } else return contacts;


        return contacts;

    }

    /**
     * Builds a list with the given most-used contacts first, in their given order, followed by the
     * rest of the account's visible contacts sorted by name, skipping any _id already placed.
     * Example: most used [31, 12] and query order [5, 12, 20, 31] give [31, 12, 5, 20].
     */
    public List<Contact> getAllContactsOfSingleAccountWithMostUsed(List<Contact> mostUsedContacts, SQLiteDatabase db, int id_account, long id_user, Boolean excludeGroups) {
        List<Contact> contacts = new ArrayList<Contact>();
        List<Integer> contactsIdContact = new ArrayList<Integer>();

        // The most-used entries are copied into new Contact objects using only the fields set
        // below, so the returned list does not share objects with the caller's list.
        for (int i = 0; i < mostUsedContacts.size(); i++) {
            Contact c = new Contact();
            c.setIdContact(mostUsedContacts.get(i).getIdContact());
            c.setIdAccount(mostUsedContacts.get(i).getIdAccount());
            c.setIdUser(mostUsedContacts.get(i).getIdUser());
            c.setTelephone(mostUsedContacts.get(i).getTelephone());
            c.setName(mostUsedContacts.get(i).getName());
            c.setPicture(mostUsedContacts.get(i).getPicture());
            c.setEmail(mostUsedContacts.get(i).getEmail());
            c.setGroup(mostUsedContacts.get(i).isGroup());
            c.setBlocked(mostUsedContacts.get(i).isBlocked());
            c.setPrefixInt(mostUsedContacts.get(i).getPrefixInt());
            c.setHide(mostUsedContacts.get(i).isHide());
            contacts.add(c);
            contactsIdContact.add(c.getIdContact());
        }

        Cursor cur;

        String[] params = new String[]{String.valueOf(id_account), String.valueOf(id_user)};
        if (excludeGroups)
            cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and Hide = 'N' and Id_account = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);
        else
            cur = db.rawQuery("Select * from Contact where Hide = 'N' and Id_account = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                // contains compares boxed values, so equal ids match; it scans at most as many
                // entries as mostUsedContacts holds.
                if (!contactsIdContact.contains(c.getIdContact())) {
                    contacts.add(c);
                }


            }

            cur.close();
        } else return contacts;


        return contacts;

    }


    /**
     * Lists the account's plain contacts with Blocked "S", hidden ones included and the owner's
     * row excluded, sorted by name ignoring case.
     */
    public List<Contact> getAllContactsOfSingleAccountBlocked(SQLiteDatabase db, Account account) {
        List<Contact> contacts = new ArrayList<Contact>();
        String blockedStr = "S";
        String[] params = new String[]{String.valueOf(account.get_id()), blockedStr, String.valueOf(account.getId_user())};
        Cursor cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and Id_account = ? and Blocked = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                contacts.add(c);
            }

            cur.close();
        } else return contacts;

        return contacts;


    }

    /**
     * Same filter as getAllContactsOfSingleAccountBlocked but returns only Id_user values, which
     * repeat when duplicate rows share an Id_user.
     */
    public List<Long> getAllIdUserOfContactsOfSingleAccountBlocked(SQLiteDatabase db, Account account) {
        List<Long> IdUsers = new ArrayList<Long>();
        String blockedStr = "S";
        String[] params = new String[]{String.valueOf(account.get_id()), blockedStr, String.valueOf(account.getId_user())};
        Cursor cur = db.rawQuery("Select Id_user from Contact where IsGroup = 'N' and Id_account = ? and Blocked = ? and Id_user <> ? ORDER BY NAME COLLATE NOCASE", params);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                IdUsers.add(cur.getLong(cur.getColumnIndex("Id_user")));
            }

            cur.close();
        } else {
            return IdUsers;
        }

        return IdUsers;


    }

    /**
     * Finds a hidden contact (Hide "S") of the account with the given Telephone and returns the
     * first row as a Contact, or null when there is none; visible contacts with that number are
     * not returned. With excludeGroups false rows are sorted by name before the first is taken;
     * with true no order is set.
     */
    public Contact checkExistanceContact(long tel, SQLiteDatabase db, long IdAccount, Boolean excludeGroups) {
        Contact c = null;

        String[] params = new String[]{String.valueOf(tel), String.valueOf(IdAccount)};
        Cursor cur;
        if (excludeGroups)
            cur = db.rawQuery("Select * from Contact where (IsGroup = 'N') and (Telephone = ?) and (Id_account = ?) and (Hide = 'S')", params);
        else
            cur = db.rawQuery("Select * from Contact where (Telephone = ?) and (Id_account = ?) and (Hide = 'S') ORDER BY NAME COLLATE NOCASE", params);


        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) {
                c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));
            }

            cur.close();
        }

        return c;

    }

    /**
     * Returns one inner list per group of the account, each holding that group's members, and
     * every member carries a Contact for its group through setGroupContact; that group Contact
     * holds only _id, Id_account and name. CONTACT_GROUP is the group's own Contact row, joined
     * through RelGroup to member rows filtered by account. An empty list comes back when there are
     * no links.
     */
    public ArrayList<Object> getAllGrouppedContacts(SQLiteDatabase db, Boolean excludeGroups, int IdAccount) {
        ArrayList<Object> result = new ArrayList<Object>();
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        Contact g = null;
        // AUTOINCREMENT assigns positive ids, so -2 matches no real group and the first row always
        // starts a new group.
        Integer lastGroup = -2;
        String[] params;
        params = new String[]{String.valueOf(IdAccount)};

        // The grouping below relies on the rows of one group being adjacent, which ORDER BY
        // GROUP_NAME gives when group names differ.
        Cursor cur = db.rawQuery("Select CONTACT.*, CONTACT_GROUP._id ID_GROUP,CONTACT_GROUP.NAME GROUP_NAME from CONTACT CONTACT_GROUP JOIN RelGroup on CONTACT_GROUP._id = RELGROUP.ID_GROUP JOIN CONTACT on CONTACT._id = RELGROUP.ID_CONTACT AND CONTACT.ID_ACCOUNT=?" +
                "ORDER BY GROUP_NAME COLLATE NOCASE", params);

        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) {

                do {
                    // A new group id means a new group Contact; the members that follow share this
                    // object until the id changes.
                    if (lastGroup != cur.getInt(cur.getColumnIndex("ID_GROUP"))) {
                        g = new Contact();
                        g.setIdContact(cur.getInt(cur.getColumnIndex("ID_GROUP")));
                        g.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                        g.setName(cur.getString(cur.getColumnIndex("GROUP_NAME")));
                        lastGroup = cur.getInt(cur.getColumnIndex("ID_GROUP"));

                    }

                    Contact c = new Contact();
                    // _id is the member's id; the group's _id was renamed ID_GROUP in the query so
                    // the two do not clash.
                    c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                    c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                    c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                    c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                    c.setName(cur.getString(cur.getColumnIndex("Name")));
                    c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                    c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                    c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                    c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                    c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                    c.setGroupContact(g);
                    c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

                    contacts.add(c);


                    // Advances and checks the next row before the next pass: at the end the
                    // current list is stored and the loop left; when the next row belongs to
                    // another group the current list is stored and a new one started. Example:
                    // rows of groups 40, 40, 41 give [[a, b], [c]].
                    if (!cur.moveToNext()) {
                        result.add(contacts);
                        break;
                    } else {
                        if (lastGroup != cur.getInt(cur.getColumnIndex("ID_GROUP"))) {
                            result.add(contacts);
                            // A fresh list is needed because the previous one is already inside
                            // result.
                            contacts = new ArrayList<Contact>();
                        }
                    }

                } while (true);


            }

            cur.close();
        } else return result;


        return result;

    }

    /**
     * Loads a plain contact by _id, or returns null when there is none or the row is a group.
     */
    public Contact getContactByID(long id_contact, SQLiteDatabase db) {
        String[] params = new String[]{String.valueOf(id_contact)};
        Cursor cur = db.rawQuery("Select * from Contact where IsGroup = 'N' and _id = ?", params);

        Contact c = new Contact();

        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) {

                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

            }

            cur.close();
        } else {
            if (cur != null) cur.close();
            return null;
        }

        return c;

    }


    /**
     * Loads any Contact row, group or not, by _id; when none exists it returns a new Contact with
     * default fields rather than null, so a null test cannot detect a missing row.
     */
    public Contact getContactInfoById(SQLiteDatabase db, int id_contact) {
        Contact c = new Contact();

        String[] params = new String[]{String.valueOf(id_contact)};
        Cursor cur = db.rawQuery("Select * from Contact where _id = ?", params);

        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) {

                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

            }

            cur.close();
        } else return c;

        return c;

    }

    /**
     * Returns the first row of the account with that Id_user, hidden and group rows included, or
     * an empty Contact when there is none; with duplicates, the row picked is whichever SQLite
     * yields first.
     */
    public Contact getContactInfoByIdUser(SQLiteDatabase db, long id_user, int account_id) {
        Contact c = new Contact();

        String[] params = new String[]{String.valueOf(id_user), String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select * from Contact where Id_user = ? and Id_account = ?", params);

        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) {

                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                c.setHide(getBooleanFromString(cur.getString(cur.getColumnIndex("Hide"))));

            }

            cur.close();
        }


        return c;

    }

    /**
     * For each incoming contact, updates and unhides the stored rows that match it, or inserts it
     * when none match. The existence test uses the same positive Id_user or positive Telephone
     * rule as updateContactWithServerInfoAndUnhide, so a row found here is a row that update
     * changes. Example: incoming Id_user 500, Telephone 12345 and a stored row with Telephone
     * 12345 and Id_user 0: that row gets Id_user 500 and becomes visible, and no second row is
     * added.
     */
    public void saveContacts(List<Contact> contacts, SQLiteDatabase db) {

        for (int i = 0; i < contacts.size(); i++) {
            String[] params = new String[]{String.valueOf(contacts.get(i).getIdUser()), String.valueOf(contacts.get(i).getTelephone()), String.valueOf(contacts.get(i).getIdAccount())};
            Cursor cur = db.rawQuery("Select * from Contact where ((Id_user = ? and Id_user > 0) or (Telephone = ? and Telephone > 0)) and Id_account = ?", params);
            if (cur != null && cur.getCount() >= 1) {
                // The caller's object is also marked visible, matching the "N" that the update
                // writes.
                contacts.get(i).setHide(false);
                updateContactWithServerInfoAndUnhide(contacts.get(i), db);
            } else {
                addContact(contacts.get(i), db);

            }

            cur.close();
        }


    }


    /**
     * Inserts an item with every column except _id and returns the new _id or -1. A State of 0 is
     * replaced by 4 on the object itself before storing, so the caller sees the change: an MBean
     * with state 0 is stored with State 4 and getState() afterwards returns 4.
     */
    public long addMBean(MBean mb, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        cv.put("Id_localContact", mb.getId_localContact());
        cv.put("Id_user", mb.getId_user());
        cv.put("Time", mb.getTime());
        cv.put("Title", mb.getTitle());
        cv.put("From_data", mb.getFromData());
        cv.put("To_data", mb.getToData());
        cv.put("Note", mb.getNote());
        cv.put("Location", mb.getLocation());
        cv.put("Total", mb.getTotal());
        cv.put("Total_yes", mb.getTotalYes());
        cv.put("Total_no", mb.getTotalNo());
        cv.put("Total_sms", mb.getTotalSMS());
        cv.put("LastChange", mb.getLastChange());
        cv.put("DetailContactsVisible", getStringFromBoolean(mb.isDetailContactsVisible()));
        cv.put("DetailFeedbackVisible", getStringFromBoolean(mb.isDetailFeedbackVisible()));
        cv.put("EventId", mb.getEventId());
        cv.put("CalendarId", mb.getCalendarId());
        cv.put("Sent", getStringFromBoolean(mb.isSent()));
        cv.put("NotifyFeedbackChange", getStringFromBoolean(mb.isNotifyFeedbackChange()));
        if (mb.getState() == 0)
            mb.setState(4);
        cv.put("State", mb.getState());

        long i = db.insert("Mbean", "Id_user", cv);
        return i;
    }

    /**
     * Deletes the item's Feedback rows first and then the item, returning only the count from the
     * Mbean delete; rows in Mbean_Modified and Feedback_Modified for the item are left to
     * removeMBeanModified and removeFeedbackModified.
     */
    public int removeMBean(MBean mb, SQLiteDatabase db) {
        this.removeFeedBackByIdMBean(mb.get_id(), db);
        String where = "_id = ?";
        String[] params = {String.valueOf(mb.get_id())};
        int i = db.delete("Mbean", where, params);

        return i;
    }

    /**
     * Rewrites every column of the item chosen by _id, with the same 0-to-4 State replacement as
     * addMBean, again applied to the object; returns the number of rows changed.
     */
    public int updateMBean(MBean mb, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = {String.valueOf(mb.get_id())};


        cv.put("Id_localContact", mb.getId_localContact());
        cv.put("Id_user", mb.getId_user());
        cv.put("Time", mb.getTime());
        cv.put("Title", mb.getTitle());
        cv.put("From_data", mb.getFromData());
        cv.put("To_data", mb.getToData());
        cv.put("Note", mb.getNote());
        cv.put("Location", mb.getLocation());
        cv.put("Total", mb.getTotal());
        cv.put("Total_yes", mb.getTotalYes());
        cv.put("Total_no", mb.getTotalNo());
        cv.put("Total_sms", mb.getTotalSMS());
        cv.put("LastChange", mb.getLastChange());
        cv.put("DetailContactsVisible", getStringFromBoolean(mb.isDetailContactsVisible()));
        cv.put("DetailFeedbackVisible", getStringFromBoolean(mb.isDetailFeedbackVisible()));
        cv.put("EventId", mb.getEventId());
        cv.put("CalendarId", mb.getCalendarId());
        cv.put("Sent", getStringFromBoolean(mb.isSent()));
        cv.put("NotifyFeedbackChange", getStringFromBoolean(mb.isNotifyFeedbackChange()));
        if (mb.getState() == 0)
            mb.setState(4);
        cv.put("State", mb.getState());

        int i = db.update("Mbean", cv, where, params);
        return i;
    }

    /**
     * Moves every item whose creator is old_contact onto new_contact; mergeContact runs it when
     * duplicate contacts collapse.
     */
    public int updateIdLocalContactMBean(int old_contact, int new_contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "Id_localContact = ?";
        String[] params = {String.valueOf(old_contact)};


        cv.put("Id_localContact", new_contact);


        int i = db.update("Mbean", cv, where, params);
        return i;
    }

    /**
     * Inserts a feedback row and returns its _id or -1; NeedSms is stored as "N" here whatever the
     * object holds, and only updateFeedBack writes the object's value.
     */
    public long addFeedBack(Feedback fb, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        cv.put("Id_mbean", fb.getId_mbean());
        cv.put("Id_contact", fb.getId_contact());
        cv.put("Feedback", fb.getFeedbackState());
        cv.put("Sent", getStringFromBoolean(fb.isSent()));
        cv.put("NeedSms", "N");
        cv.put("Note", fb.getNote());
        long i = db.insert("Feedback", "Sent", cv);
        return i;
    }


    /**
     * Deletes one feedback row by its _id; returns 0 when it does not exist.
     */
    public int removeFeedBack(Feedback fb, SQLiteDatabase db) {
        String where = "_id = ?";
        String[] params = {String.valueOf(fb.get_id())};
        int i = db.delete("Feedback", where, params);

        return i;
    }

    /**
     * True when at least one feedback row links the item and the contact.
     */
    public boolean findFeedbackByIdMbeanIdContact(int id_mbean, int id_contact, SQLiteDatabase db) {
        boolean existsFeedback;
        String[] params = {String.valueOf(id_mbean), String.valueOf(id_contact)};
        Cursor cur = db.rawQuery("Select * from Feedback where Id_mbean = ? and Id_contact = ?", params);
        if (cur != null && cur.getCount() >= 1) {
            existsFeedback = true;
            cur.close();
        } else {
            existsFeedback = false;
            if (cur != null) cur.close();
        }

        return existsFeedback;
    }

    /**
     * Reads the first feedback row for the item and contact; when none exists a new Feedback with
     * default fields is returned, not null.
     */
    public Feedback getFeedbackInfoByIdMbeanIdContact(int id_mbean, int id_contact, SQLiteDatabase db) {

        String[] params = {String.valueOf(id_mbean), String.valueOf(id_contact)};
        Feedback f = new Feedback();
        Cursor cur = db.rawQuery("Select * from Feedback where Id_mbean = ? and Id_contact = ?", params);

        if (cur != null && cur.getCount() >= 1) {

            if (cur.moveToFirst()) {


                f.set_id(cur.getInt(cur.getColumnIndex("_id")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setId_mbean(cur.getInt(cur.getColumnIndex("Id_mbean")));
                f.setId_contact(cur.getInt(cur.getColumnIndex("Id_contact")));
                f.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                f.setNeedSms(getBooleanFromString(cur.getString(cur.getColumnIndex("NeedSms"))));
                f.setNote(cur.getString(cur.getColumnIndex("Note")));

            }

            cur.close();
        }


        return f;


    }

    /**
     * Deletes every feedback row of the item and returns how many; removeMBean calls it before
     * deleting the item.
     */
    public int removeFeedBackByIdMBean(int id_mbean, SQLiteDatabase db) {
        String where = "Id_mbean = ?";
        String[] params = {String.valueOf(id_mbean)};
        int i = db.delete("Feedback", where, params);

        return i;
    }

    /**
     * Rewrites one feedback row by _id, NeedSms included, which addFeedBack never takes from the
     * object.
     */
    public int updateFeedBack(Feedback fb, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = {String.valueOf(fb.get_id())};


        cv.put("Id_mbean", fb.getId_mbean());
        cv.put("Id_contact", fb.getId_contact());
        cv.put("Feedback", fb.getFeedbackState());
        cv.put("Sent", getStringFromBoolean(fb.isSent()));
        cv.put("NeedSms", getStringFromBoolean(fb.isNeedSms()));
        cv.put("Note", fb.getNote());

        int i = db.update("Feedback", cv, where, params);
        return i;
    }

    /**
     * Points every feedback row of old_id at new_id; mergeContact runs it for each duplicate
     * before deleting that duplicate.
     */
    public int updateIdContactOfFeedBack(int old_id, int new_id, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "Id_contact = ?";
        String[] params = {String.valueOf(old_id)};


        cv.put("Id_contact", new_id);


        int i = db.update("Feedback", cv, where, params);
        return i;
    }

    /**
     * Sets every feedback row of the item except the given contact's to answer code 3 with Sent
     * and NeedSms "N", returning the number changed. Example: an item with rows for contacts 5, 7
     * and 9 and id_contact 5 changes the rows of 7 and 9 and returns 2.
     */
    public int updateFeedbackToNoResponse(int id_mbean, int id_contact, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "Id_mbean = ? and Id_contact <> ?";
        String[] params = {String.valueOf(id_mbean), String.valueOf(id_contact)};

        cv.put("Feedback", 3);
        cv.put("Sent", "N");
        cv.put("NeedSms", "N");


        int i = db.update("Feedback", cv, where, params);
        return i;
    }

    /**
     * Counts the same rows updateFeedbackToNoResponse changes for these arguments. count(*) yields
     * one row even when nothing matches, giving 0 then, so the else branch only covers a null
     * cursor.
     */
    public int getNumberOfFeedbacks(int id_mbean, int id_contact, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_mbean), String.valueOf(id_contact)};
        int number;
        Cursor cur = db.rawQuery("Select count(*) NUMBER from Feedback where Id_mbean = ? and Id_contact <> ?", params);
        if (cur != null && cur.getCount() >= 1) {
            cur.moveToFirst();
            number = cur.getInt(cur.getColumnIndex("NUMBER"));
            cur.close();
        } else {
            number = 0;
        }

        return number;
    }


    /**
     * Maps every Account row to an object column by column; an empty list when the table is empty.
     */
    public List<Account> getAllAccount(SQLiteDatabase db) {
        List<Account> accounts = new ArrayList<Account>();
        Cursor cur = db.rawQuery("Select * from Account", null);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Account account = new Account();
                account.set_id(cur.getInt(cur.getColumnIndex("_id")));
                account.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                account.setTelephoneNumber(cur.getLong(cur.getColumnIndex("TelephoneNumber")));
                account.setPwd(cur.getString(cur.getColumnIndex("Pwd")));
                account.setLastUpdate(cur.getLong(cur.getColumnIndex("LastUpdate")));
                account.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                account.setName(cur.getString(cur.getColumnIndex("Name")));
                account.setNotifySound(cur.getString(cur.getColumnIndex("NotifySound")));
                account.setCalendar1(cur.getString(cur.getColumnIndex("Calendar1")));
                account.setCalendar2(cur.getString(cur.getColumnIndex("Calendar2")));
                account.setCalendar3(cur.getString(cur.getColumnIndex("Calendar3")));
                account.setCalDefault(cur.getInt(cur.getColumnIndex("CalDefault")));
                account.setPwdSaved(getBooleanFromString(cur.getString(cur.getColumnIndex("PwdSaved"))));
                account.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                account.setEmail(cur.getString(cur.getColumnIndex("Email")));
                account.setExpiredDate(cur.getLong(cur.getColumnIndex("ExpiredDate")));
                account.setLastUpdateContacts(cur.getLong(cur.getColumnIndex("LastUpdateContacts")));
                account.setInstallationDate(cur.getLong(cur.getColumnIndex("FirstInstallationDate")));
                account.setFirstSubscriptionDate(cur.getLong(cur.getColumnIndex("FirstSubscriptionDate")));
                account.setOrderId(cur.getString(cur.getColumnIndex("OrderId")));
                account.setPurchaseToken(cur.getString(cur.getColumnIndex("PurchaseToken")));
                account.setSentInfoPaymentToServer(getBooleanFromString(cur.getString(cur.getColumnIndex("SentInfoPaymentToServer"))));
                account.setSubscriptionPrice(cur.getString(cur.getColumnIndex("SubscriptionPrice")));
                account.setProductId(cur.getString(cur.getColumnIndex("ProductId")));

                accounts.add(account);
            }

            cur.close();
        } else return accounts;


        return accounts;

    }

    /**
     * Finds the account with that phone number, the first row if several, and a new Account with
     * default fields when none, so the result is never null. getActualAccount and
     * getActualAccountInfo pass the stored preference here, so a missing preference, read as 0,
     * ends in that empty Account.
     */
    public Account getAccountInfo(long telephoneNumb, SQLiteDatabase db) {
        String[] params = new String[]{String.valueOf(telephoneNumb)};
        Account account = new Account();
        Cursor cur = db.rawQuery("Select * from Account where TelephoneNumber = ?", params);

        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) {

                account.set_id(cur.getInt(cur.getColumnIndex("_id")));
                account.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                account.setTelephoneNumber(cur.getLong(cur.getColumnIndex("TelephoneNumber")));
                account.setPwd(cur.getString(cur.getColumnIndex("Pwd")));
                account.setLastUpdate(cur.getLong(cur.getColumnIndex("LastUpdate")));
                account.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                account.setName(cur.getString(cur.getColumnIndex("Name")));
                account.setNotifySound(cur.getString(cur.getColumnIndex("NotifySound")));
                account.setCalendar1(cur.getString(cur.getColumnIndex("Calendar1")));
                account.setCalendar2(cur.getString(cur.getColumnIndex("Calendar2")));
                account.setCalendar3(cur.getString(cur.getColumnIndex("Calendar3")));
                account.setCalDefault(cur.getInt(cur.getColumnIndex("CalDefault")));
                account.setPwdSaved(getBooleanFromString(cur.getString(cur.getColumnIndex("PwdSaved"))));
                account.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                account.setEmail(cur.getString(cur.getColumnIndex("Email")));
                account.setExpiredDate(cur.getLong(cur.getColumnIndex("ExpiredDate")));
                account.setLastUpdateContacts(cur.getLong(cur.getColumnIndex("LastUpdateContacts")));
                account.setInstallationDate(cur.getLong(cur.getColumnIndex("FirstInstallationDate")));
                account.setFirstSubscriptionDate(cur.getLong(cur.getColumnIndex("FirstSubscriptionDate")));
                account.setOrderId(cur.getString(cur.getColumnIndex("OrderId")));
                account.setPurchaseToken(cur.getString(cur.getColumnIndex("PurchaseToken")));
                account.setSentInfoPaymentToServer(getBooleanFromString(cur.getString(cur.getColumnIndex("SentInfoPaymentToServer"))));
                account.setSubscriptionPrice(cur.getString(cur.getColumnIndex("SubscriptionPrice")));
                account.setProductId(cur.getString(cur.getColumnIndex("ProductId")));

            }

            cur.close();
        }


        return account;

    }

    /**
     * Returns the current account's password, or null when no phone number is stored or anything
     * in the lookup throws; a stored number without an account row yields whatever getPwd returns
     * on an empty Account.
     */
    public String getActualAccountPwd(SQLiteDatabase db, Context context) {
        String pwd = null;
        try {
            // Mode 0 is Context.MODE_PRIVATE, the mode the other preference readers name
            // explicitly.
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            long TelphoneNumberAccount = settings.getLong("TelphoneNumberAccount", 0);

            if (TelphoneNumberAccount != 0) {
                Account a = this.getAccountInfo(TelphoneNumberAccount, db);
                pwd = a.getPwd();
            }
        } catch (Exception e) {
            pwd = null;
        }

        return pwd;
    }

    /**
     * Returns the first Account row in SQLite's default order, as no ORDER BY is given, or null
     * when the table is empty.
     */
    public Account getFirstAccount(SQLiteDatabase db) {
        Account account = null;
        Cursor cur = db.rawQuery("Select * from Account", null);

        if (cur != null && cur.getCount() >= 1) {
            account = new Account();
            if (cur.moveToFirst()) {

                account.set_id(cur.getInt(cur.getColumnIndex("_id")));
                account.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                account.setTelephoneNumber(cur.getLong(cur.getColumnIndex("TelephoneNumber")));
                account.setPwd(cur.getString(cur.getColumnIndex("Pwd")));
                account.setLastUpdate(cur.getLong(cur.getColumnIndex("LastUpdate")));
                account.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                account.setName(cur.getString(cur.getColumnIndex("Name")));
                account.setNotifySound(cur.getString(cur.getColumnIndex("NotifySound")));
                account.setCalendar1(cur.getString(cur.getColumnIndex("Calendar1")));
                account.setCalendar2(cur.getString(cur.getColumnIndex("Calendar2")));
                account.setCalendar3(cur.getString(cur.getColumnIndex("Calendar3")));
                account.setCalDefault(cur.getInt(cur.getColumnIndex("CalDefault")));
                account.setPwdSaved(getBooleanFromString(cur.getString(cur.getColumnIndex("PwdSaved"))));
                account.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                account.setEmail(cur.getString(cur.getColumnIndex("Email")));
                account.setExpiredDate(cur.getLong(cur.getColumnIndex("ExpiredDate")));
                account.setLastUpdateContacts(cur.getLong(cur.getColumnIndex("LastUpdateContacts")));
                account.setInstallationDate(cur.getLong(cur.getColumnIndex("FirstInstallationDate")));
                account.setFirstSubscriptionDate(cur.getLong(cur.getColumnIndex("FirstSubscriptionDate")));
                account.setOrderId(cur.getString(cur.getColumnIndex("OrderId")));
                account.setPurchaseToken(cur.getString(cur.getColumnIndex("PurchaseToken")));
                account.setSentInfoPaymentToServer(getBooleanFromString(cur.getString(cur.getColumnIndex("SentInfoPaymentToServer"))));
                account.setSubscriptionPrice(cur.getString(cur.getColumnIndex("SubscriptionPrice")));
                account.setProductId(cur.getString(cur.getColumnIndex("ProductId")));

            }

            cur.close();
        }


        return account;

    }


    /**
     * Looks up an item's local _id from its creator's Id_user and its Time; -1 when none is found.
     */
    public int getIdMbeans(long id_user, long time, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_user), String.valueOf(time)};
        Cursor cur = db.rawQuery("Select _id from Mbean where Id_user = ? and Time = ?", params);
        int id_mbean;
        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) id_mbean = cur.getInt(cur.getColumnIndex("_id"));
            else id_mbean = -1;

            cur.close();
        } else {
            id_mbean = -1;
        }

        return id_mbean;


    }


    /**
     * Returns the _id of a visible contact of the account with that Id_user, falling back to any
     * row, hidden or group, when no visible one exists, and -1 when there is none. Example: a
     * hidden row 7 and a visible row 12 for the same Id_user give 12; with only row 7 the fallback
     * gives 7.
     */
    public int getIdLocalContactFromIdUser(long id_user, int account_id, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_user), String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select _id from Contact where Id_user = ? and Id_account = ? and Hide = 'N' ", params);
        int id_contact;
        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) id_contact = cur.getInt(cur.getColumnIndex("_id"));
            else id_contact = -1;

            cur.close();
        } else {
            id_contact = -1;
        }

        if (id_contact == -1) {
            // Second query with the same parameters, reached only when the visible-row query found
            // nothing.
            cur = db.rawQuery("Select _id from Contact where Id_user = ? and Id_account = ?", params);
            if (cur != null && cur.getCount() >= 1) {
                if (cur.moveToFirst()) id_contact = cur.getInt(cur.getColumnIndex("_id"));
                else id_contact = -1;

                cur.close();
            } else {
                id_contact = -1;
            }
        }

        return id_contact;


    }


    /**
     * Same visible-first lookup as getIdLocalContactFromIdUser, keyed by Telephone; -1 when no row
     * of the account has that number.
     */
    public int getIdLocalContactFromTelephone(long tel, int account_id, SQLiteDatabase db) {
        String[] params = {String.valueOf(tel), String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select _id from Contact where Telephone = ? and Id_account = ? and Hide = 'N' ", params);
        int id_contact;
        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst())
                id_contact = cur.getInt(cur.getColumnIndex("_id"));
            else id_contact = -1;

            cur.close();
        } else {
            id_contact = -1;
        }

        if (id_contact == -1) {
            cur = db.rawQuery("Select _id from Contact where Telephone = ? and Id_account = ?", params);
            if (cur != null && cur.getCount() >= 1) {
                if (cur.moveToFirst())
                    id_contact = cur.getInt(cur.getColumnIndex("_id"));
                else id_contact = -1;

                cur.close();
            } else {
                id_contact = -1;
            }
        }

        return id_contact;

    }


    /**
     * Finds, among the feedback rows of the item, the contact with that Telephone in the account
     * and returns its _id, or -1; the WHERE clause on Contact makes the LEFT JOIN act as an inner
     * join.
     */
    public int getIdLocalContactOfFeedbackFromTelephone(int id_mbean, long tel, int account_id, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_mbean), String.valueOf(tel), String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select Feedback.Id_contact idc from Feedback left join Contact on Feedback.Id_contact = Contact._id where Feedback.Id_mbean = ? and Contact.Telephone = ? and Contact.Id_account = ?", params);
        int id_contact;
        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst())
                id_contact = cur.getInt(cur.getColumnIndex("idc"));
            else id_contact = -1;

            cur.close();
        } else {
            id_contact = -1;
        }

        return id_contact;

    }

    /**
     * Same as getIdLocalContactOfFeedbackFromTelephone, keyed by Id_user.
     */
    public int getIdLocalContactOfFeedbackFromIdUser(int id_mbean, long id_user, int account_id, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_mbean), String.valueOf(id_user), String.valueOf(account_id)};
        Cursor cur = db.rawQuery("Select Feedback.Id_contact idc from Feedback left join Contact on Feedback.Id_contact = Contact._id where Feedback.Id_mbean = ? and Contact.Id_user = ? and Contact.Id_account = ?", params);
        int id_contact;
        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst())
                id_contact = cur.getInt(cur.getColumnIndex("idc"));
            else id_contact = -1;

            cur.close();
        } else {
            id_contact = -1;
        }

        return id_contact;

    }

    /**
     * Returns the _id of the first row of the account with that Id_user, with no preference for
     * visible rows, or -1.
     */
    public int getIdLocalContactFromIdUserCurrentAccount(long id_user, int id_account, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_user), String.valueOf(id_account)};
        Cursor cur = db.rawQuery("Select _id from Contact where Id_user = ? and Id_account = ?", params);
        int id_contact;
        if (cur != null && cur.getCount() >= 1) {
            if (cur.moveToFirst()) id_contact = cur.getInt(cur.getColumnIndex("_id"));
            else id_contact = -1;

            cur.close();
        } else {
            id_contact = -1;
        }

        return id_contact;
    }


    /**
     * Loads an item by _id into a new MBean; without a match the MBean keeps its default fields
     * rather than being null.
     */
    public MBean getMbeanInfobyId(int id_mbean, SQLiteDatabase db) {
        MBean mbean = new MBean();

        String[] params = {String.valueOf(id_mbean)};
        Cursor cur = db.rawQuery("Select * from Mbean where _id = ?", params);

        if (cur != null && cur.getCount() >= 1) {

            if (cur.moveToFirst()) {

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));

            }

            cur.close();
        }


        return mbean;
    }

    /**
     * Loads an item together with its creator's Picture and Name and the given contact's feedback.
     * Only an exact single-row result is used; zero rows, or several from duplicate feedback,
     * return an MBean with default fields. Feedback._id and Feedback.Note are renamed id_f and
     * FNote so they do not collide with the item's _id and Note.
     */
    public MBean getMbeanInfoCompletebyId(int id_mbean, int id_contact, SQLiteDatabase db) {
        MBean mbean = new MBean();

        String[] params = {String.valueOf(id_mbean), String.valueOf(id_contact)};
        Cursor cur = db.rawQuery("Select Mbean.*, Contact.Picture, Contact.Name, Feedback.Feedback, Feedback.Note FNote, Feedback._id id_f from Mbean, Contact, Feedback where Mbean.Id_localContact = Contact._id and Mbean._id=Feedback.Id_mbean and Mbean._Id = ? and Feedback.Id_contact = ?", params);

        if (cur != null && cur.getCount() == 1) {

            while (cur.moveToNext()) {

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                mbean.setContactName(cur.getString(cur.getColumnIndex("Name")));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));

                // The feedback list holds just this contact's row; Sent true and NeedSms false are
                // set here, not read from the table.
                List<Feedback> feedbackList = new ArrayList<Feedback>();
                Feedback f = new Feedback();
                f.set_id(cur.getInt(cur.getColumnIndex("id_f")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setId_contact(id_contact);
                f.setId_mbean(mbean.get_id());
                f.setNeedSms(false);
                f.setSent(true);
                f.setNote(cur.getString(cur.getColumnIndex("FNote")));

                feedbackList.add(f);
                mbean.setFeedbacks(feedbackList);


            }

            cur.close();
            return mbean;
        }

        if (cur != null) cur.close();
        return mbean;
    }

    /**
     * Returns the creator contact of an item, or null unless the join gives exactly one row; Hide
     * and DownloadPicture are not filled. The _id read below is Contact._id, since the only Mbean
     * column selected is Id_localContact.
     */
    public Contact getContactSenderInfobyIdBean(int id_mbean, SQLiteDatabase db) {
        Contact c = null;

        String[] params = {String.valueOf(id_mbean)};
        Cursor cur = db.rawQuery("Select Mbean.Id_localContact, Contact.* from Mbean, Contact where Mbean.Id_localContact = Contact._id and Mbean._Id = ?", params);

        if (cur != null && cur.getCount() == 1) {
            while (cur.moveToNext()) {
                c = new Contact();
                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));


            }

            cur.close();
            return c;
        }


        return c;
    }

    /**
     * Lists every feedback row of the item; NeedSms is not read and keeps the Feedback default.
     */
    public List<Feedback> getAllFeedbackIdMbean(int id_mbean, SQLiteDatabase db) {
        String[] params = {String.valueOf(id_mbean)};
        List<Feedback> mFBList = new ArrayList<Feedback>();
        Cursor cur = db.rawQuery("Select * from Feedback where Id_mbean = ? ", params);

        if (cur != null && cur.getCount() >= 1) {

            while (cur.moveToNext()) {

                Feedback f = new Feedback();

                f.set_id(cur.getInt(cur.getColumnIndex("_id")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setId_mbean(cur.getInt(cur.getColumnIndex("Id_mbean")));
                f.setId_contact(cur.getInt(cur.getColumnIndex("Id_contact")));
                f.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                f.setNote(cur.getString(cur.getColumnIndex("Note")));


                mFBList.add(f);

            }

            cur.close();
            return mFBList;
        }

        return mFBList;
    }

    /**
     * Lists the contact's unsent feedback (Sent "N") with each item's creator Id_user and Time,
     * the same pair getIdMbeans uses to identify an item; _id is Feedback._id, as the only Mbean
     * columns selected are the renamed Id_user_source and Time.
     */
    public List<Feedback> getAllMyFeedbackNotSent(int id_contact, SQLiteDatabase db) {
        String state = "N";
        String[] params = {state, String.valueOf(id_contact)};
        List<Feedback> mFBList = new ArrayList<Feedback>();
        Cursor cur = db.rawQuery("Select Feedback.*,Mbean.Id_user Id_user_source, Mbean.Time from Feedback, Mbean where Feedback.Id_mbean = Mbean._id and Feedback.Sent = ? and Feedback.Id_contact = ? ", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                Feedback f = new Feedback();
                f.set_id(cur.getInt(cur.getColumnIndex("_id")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setId_mbean(cur.getInt(cur.getColumnIndex("Id_mbean")));
                f.setId_contact(cur.getInt(cur.getColumnIndex("Id_contact")));
                f.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                f.setId_user_source(cur.getLong(cur.getColumnIndex("Id_user_source")));
                f.setTime(cur.getLong(cur.getColumnIndex("Time")));
                f.setNote(cur.getString(cur.getColumnIndex("Note")));


                mFBList.add(f);


            }

            cur.close();
            return mFBList;
        }

        return mFBList;

    }


    /**
     * Lists unsent feedback with answer code 5 on items created by my_id_user, carrying each
     * item's creator Id_user and Time.
     */
    public List<Feedback> getAllSMSFeedbackNotSent(long my_id_user, SQLiteDatabase db) {
        String state = "N";
        String[] params = {state, String.valueOf(my_id_user)};
        List<Feedback> mFBList = new ArrayList<Feedback>();
        Cursor cur = db.rawQuery("Select Feedback.*,Mbean.Id_user Id_user_source, Mbean.Time from Feedback, Mbean where Feedback.Id_mbean = Mbean._id and Feedback.Sent = ? and Mbean.Id_user = ? and Feedback.Feedback = 5 ", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                Feedback f = new Feedback();
                f.set_id(cur.getInt(cur.getColumnIndex("_id")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setId_mbean(cur.getInt(cur.getColumnIndex("Id_mbean")));
                f.setId_contact(cur.getInt(cur.getColumnIndex("Id_contact")));
                f.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                f.setId_user_source(cur.getLong(cur.getColumnIndex("Id_user_source")));
                f.setTime(cur.getLong(cur.getColumnIndex("Time")));
                f.setNote(cur.getString(cur.getColumnIndex("Note")));


                mFBList.add(f);


            }

            cur.close();
            return mFBList;
        }

        return mFBList;

    }


    /**
     * Lists the item's feedback rows flagged NeedSms "S" with the contact's Name and Telephone,
     * and marks each entry selected.
     */
    public List<Feedback> getAllFeedbackNeedSmsIdMbean(int id_mbean, SQLiteDatabase db) {
        String smsNeed = "S";
        String[] params = {String.valueOf(id_mbean), smsNeed};
        List<Feedback> mFBList = new ArrayList<Feedback>();
        Cursor cur = db.rawQuery("Select Feedback.*, Contact.Name, Contact.Telephone from Feedback, Contact where Feedback.Id_contact = Contact._id and Feedback.Id_mbean = ? and Feedback.NeedSms = ?", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                Feedback f = new Feedback();
                f.set_id(cur.getInt(cur.getColumnIndex("_id")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setId_mbean(cur.getInt(cur.getColumnIndex("Id_mbean")));
                f.setId_contact(cur.getInt(cur.getColumnIndex("Id_contact")));
                f.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                f.setNeedSms(getBooleanFromString(cur.getString(cur.getColumnIndex("NeedSms"))));
                f.setContactName(cur.getString(cur.getColumnIndex("Name")));
                f.setSelected(true);
                f.setPhoneNumber(cur.getLong(cur.getColumnIndex("Telephone")));
                f.setNote(cur.getString(cur.getColumnIndex("Note")));


                mFBList.add(f);


            }

            cur.close();
            return mFBList;
        }

        return mFBList;

    }


    /**
     * Returns only Id_user and Telephone of contacts whose feedback on the item is unsent;
     * Id_mbean and Sent are unqualified but resolve to Feedback, the only one of the two tables
     * with those columns.
     */
    public List<Contact> getAllContactsOfFeedbackNotSentByIdMbean(int id_mbean, SQLiteDatabase db) {
        String sent = "N";
        String[] params = {String.valueOf(id_mbean), sent};
        List<Contact> contacts = new ArrayList<Contact>();
        Cursor cur = db.rawQuery("Select Contact.Id_user, Contact.Telephone from Contact, Feedback where Contact._id = Feedback.Id_contact and Id_mbean = ? and Sent = ? ", params);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Contact c = new Contact();
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                contacts.add(c);
            }

            cur.close();
            return contacts;
        }

        return contacts;
    }

    /**
     * Lists every item with its creator's Picture; the inner join leaves out items whose
     * Id_localContact has no Contact row.
     */
    public List<MBean> getAllMbeans(SQLiteDatabase db) {
        List<MBean> mbeansList = new ArrayList<MBean>();
        Cursor cur = db.rawQuery("Select Mbean.*, Contact._id idContact, Contact.Picture  from Mbean, Contact where Mbean.Id_localContact = Contact._id", null);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));

                mbean.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));
                mbeansList.add(mbean);
            }

            cur.close();
        } else return mbeansList;


        return mbeansList;
    }

    /**
     * Lists items with State 3 straight from Mbean, without a join, so Id_localContact and Picture
     * are not filled.
     */
    public List<MBean> getDeleteMbeans(SQLiteDatabase db) {
        List<MBean> mbeansList = new ArrayList<MBean>();
        Cursor cur = db.rawQuery("Select Mbean.* from Mbean where State = 3", null);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));
                mbeansList.add(mbean);
            }

            cur.close();
        } else return mbeansList;


        return mbeansList;
    }

    /**
     * Lists unsent items created by a local account: the join to Account keeps only items whose
     * Id_user equals an account's Id_user.
     */
    public List<MBean> getAllMbeansNotSent(SQLiteDatabase db) {
        List<MBean> mbeansList = new ArrayList<MBean>();
        Cursor cur = db.rawQuery("Select Mbean.*, Contact._id idContact, Contact.Picture  from Mbean, Contact, Account where Mbean.Id_localContact = Contact._id and Mbean.Id_user = Account.Id_user and Mbean.sent='N'", null);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));

                mbean.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));
                mbeansList.add(mbean);
            }

            cur.close();
        } else return mbeansList;


        return mbeansList;
    }


    /**
     * Same as getAllMbeansNotSent, limited to items whose Id_user is the given one and without
     * reading Account.
     */
    public List<MBean> getAllMbeansNotSentOfSingleAccount(SQLiteDatabase db, long id_UserCurrentAccount) {
        List<MBean> mbeansList = new ArrayList<MBean>();
        String sent = "N";
        String[] params = new String[]{sent, String.valueOf(id_UserCurrentAccount)};


        Cursor cur = db.rawQuery("Select Mbean.*, Contact._id idContact, Contact.Picture  from Mbean, Contact where Mbean.Id_localContact = Contact._id and Mbean.Sent = ? and Mbean.Id_user = ?", params);


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));

                mbean.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));
                mbeansList.add(mbean);
            }

            cur.close();
        } else return mbeansList;


        return mbeansList;
    }

    /**
     * Returns one page of items for a contact, appended to mbeansList, or to a new list when it is
     * null, so pages can be gathered in one list. The three flags pick one query when exactly one
     * is true; any other combination, none or several, takes the combined query. Rows are ordered
     * by state then From_data, and LIMIT ?,? takes startLimit as offset and numRowLimit as row
     * count: 20 and 20 give rows 21 to 40.
     */
    public List<MBean> getMbeansReceivedOrSent(SQLiteDatabase db, int id_contact, long id_user, boolean accepted, boolean postponed, boolean refused, boolean hideExpired, int startLimit, int numRowLimit, List<MBean> mbeansList) {


        if (mbeansList == null)
            mbeansList = new ArrayList<MBean>();


        String strOnHideExpired = "";

        if (hideExpired) {
            Date d = new Date();

            // Built with the current time in milliseconds from Date, so To_data must use the same
            // unit. An item is kept when To_data is now or later, or when it has passed and its
            // state is not 4. Example: now 1000 and To_data 900: kept with state 1, dropped with
            // state 4. The trailing "and" joins the rest of each WHERE clause.
            strOnHideExpired = " (((Mbean.To_data > " + d.getTime() + ") OR (Mbean.To_data = " + d.getTime() + ")) or ((Mbean.To_data < " + d.getTime() + ") AND (state <> 4))) and ";


        }

        Cursor cur;

        if (accepted && !postponed && !refused) {
            String[] params = new String[]{String.valueOf(id_contact), String.valueOf(id_contact), String.valueOf(startLimit), String.valueOf(numRowLimit)};
            // Only accepted: items the contact created in states 0, 1, 2, 4 or -2, or items on
            // which the contact's feedback is 0; the outer join keeps the contact's own items that
            // have no such feedback row.
            cur = db.rawQuery("Select Mbean.*,Contact.Picture, Contact.Name, Feedback_miei.Feedback, Feedback_miei.Note FNote  from Contact, Mbean left outer join (select * from Feedback where Feedback.Id_contact = " + id_contact + " and Feedback.Feedback = 0) Feedback_miei on Mbean._id = Feedback_miei.Id_mbean where " + strOnHideExpired + "Mbean.Id_localContact = Contact._id and ((Mbean.Id_localContact = ? and state in (0,1,2,4,-2))or Feedback_miei.Id_contact = ?) order by state asc, From_data asc LIMIT ?,?", params);
        } else if (postponed && !accepted && !refused) {
            String[] params = new String[]{String.valueOf(id_contact), String.valueOf(startLimit), String.valueOf(numRowLimit)};
            // Only postponed: items on which the contact's feedback is 2, 3, 4 or 5.
            cur = db.rawQuery("Select Mbean.*,Contact.Picture, Contact.Name, Feedback.Feedback, Feedback.Note FNote  from Mbean, Feedback, Contact where " + strOnHideExpired + "Mbean.Id_localContact = Contact._id and Mbean._id=Feedback.Id_mbean and Feedback.Id_contact = ? and Feedback.Feedback in (2,3,4,5) order by state asc, From_data asc LIMIT ?,?", params);
        } else if (refused && !postponed && !accepted) {
            String[] params = new String[]{String.valueOf(id_contact), String.valueOf(startLimit), String.valueOf(numRowLimit)};
            // Only refused: items on which the contact's feedback is 1.
            cur = db.rawQuery("Select Mbean.*,Contact.Picture, Contact.Name, Feedback.Feedback, Feedback.Note FNote  from Mbean, Feedback, Contact where " + strOnHideExpired + " Mbean.Id_localContact = Contact._id and Mbean._id=Feedback.Id_mbean and Feedback.Id_contact = ? and Feedback.Feedback = 1 order by state asc, From_data asc LIMIT ?,?", params);
        } else {
            String[] params = new String[]{String.valueOf(id_contact), String.valueOf(id_contact), String.valueOf(startLimit), String.valueOf(numRowLimit)};
            // Any other flag combination: items where the contact has a feedback row, or items the
            // contact created in states 0, 1, 2, 4 or -2 that have at least one feedback row,
            // since Feedback is an inner join here.
            cur = db.rawQuery("Select Mbean.*, Contact.Picture, Contact.Name, Feedback.Feedback, Feedback.Note FNote from Mbean, Contact, Feedback where " + strOnHideExpired + " Mbean.Id_localContact = Contact._id and Mbean._id=Feedback.Id_mbean and (Feedback.Id_contact = ? or (Mbean.Id_localContact = ? and state in (0,1,2,4,-2))) order by state asc, From_data asc LIMIT ?,?", params);
        }


        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                // _id and Id_user are the item's, as the query selects no other columns with those
                // names.
                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                mbean.setContactName(cur.getString(cur.getColumnIndex("Name")));
                mbean.setState(cur.getInt(cur.getColumnIndex("State")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));

                Feedback myFeedback = null;
                // Feedback is attached only to items created by someone else. For the caller's own
                // items myFeedback stays null. Feedback.Note is renamed FNote, so it does not clash
                // with Mbean.Note.
                if (id_user != mbean.getId_user()) {

                    myFeedback = new Feedback();
                    myFeedback.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                    myFeedback.setId_contact(id_contact);
                    myFeedback.setId_mbean(mbean.get_id());
                    myFeedback.setNeedSms(false);
                    myFeedback.setSent(true);
                    myFeedback.setNote(cur.getString(cur.getColumnIndex("FNote")));
                }

                mbean.setMyFeedback(myFeedback);


                mbeansList.add(mbean);
            }

            cur.close();
        } else {

            return mbeansList;
        }


        return mbeansList;


    }

    /**
     * Inserts an account with every column except _id and returns the new _id or -1; the key "pwd"
     * fills the Pwd column because SQLite column names are case-insensitive.
     */
    public long addAccount(Account account, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        cv.put("TelephoneNumber", account.getTelephoneNumber());
        cv.put("Id_user", account.getId_user());
        cv.put("pwd", account.getPwd());
        cv.put("LastUpdate", account.getLastUpdate());
        cv.put("Picture", account.getPicture());
        cv.put("Name", account.getName());
        cv.put("NotifySound", account.getNotifySound());
        cv.put("Calendar1", account.getCalendar1());
        cv.put("Calendar2", account.getCalendar2());
        cv.put("Calendar3", account.getCalendar3());
        cv.put("CalDefault", account.getCalDefault());
        cv.put("PwdSaved", getStringFromBoolean(account.isPwdSaved()));
        cv.put("InternationalPrefix", account.getPrefixInt());
        cv.put("Email", account.getEmail());
        cv.put("ExpiredDate", account.getExpiredDate());
        cv.put("LastUpdateContacts", account.getLastUpdateContacts());
        cv.put("FirstInstallationDate", account.getInstallationDate());
        cv.put("FirstSubscriptionDate", account.getFirstSubscriptionDate());
        cv.put("OrderId", account.getOrderId());
        cv.put("PurchaseToken", account.getPurchaseToken());
        cv.put("SentInfoPaymentToServer", getStringFromBoolean(account.isSentInfoPaymentToServer()));
        cv.put("SubscriptionPrice", account.getSubscriptionPrice());
        cv.put("ProductId", account.getProductId());


        long i = db.insert("Account", "Id_account", cv);
        return i;
    }

    /**
     * Deletes only the Account row; the account's contacts are removed separately through
     * removeContactOfAccount.
     */
    public int removeAccountById(int id_account, SQLiteDatabase db) {
        String where = "_id = ?";
        String[] params = {String.valueOf(id_account)};
        int i = db.delete("Account", where, params);

        return i;
    }


    /**
     * Overwrites every column of the account chosen by _id; the update methods below write fewer
     * columns and leave the others as stored.
     */
    public int updateAccount(Account account, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = new String[1];
        params[0] = String.valueOf(account.get_id());

        cv.put("TelephoneNumber", account.getTelephoneNumber());
        cv.put("Id_user", account.getId_user());
        cv.put("pwd", account.getPwd());
        cv.put("LastUpdate", account.getLastUpdate());
        cv.put("Picture", account.getPicture());
        cv.put("Name", account.getName());
        cv.put("NotifySound", account.getNotifySound());
        cv.put("Calendar1", account.getCalendar1());
        cv.put("Calendar2", account.getCalendar2());
        cv.put("Calendar3", account.getCalendar3());
        cv.put("CalDefault", account.getCalDefault());
        cv.put("PwdSaved", getStringFromBoolean(account.isPwdSaved()));
        cv.put("InternationalPrefix", account.getPrefixInt());
        cv.put("Email", account.getEmail());
        cv.put("ExpiredDate", account.getExpiredDate());
        cv.put("LastUpdateContacts", account.getLastUpdateContacts());
        cv.put("FirstInstallationDate", account.getInstallationDate());
        cv.put("FirstSubscriptionDate", account.getFirstSubscriptionDate());
        cv.put("OrderId", account.getOrderId());
        cv.put("PurchaseToken", account.getPurchaseToken());
        cv.put("SentInfoPaymentToServer", getStringFromBoolean(account.isSentInfoPaymentToServer()));
        cv.put("SubscriptionPrice", account.getSubscriptionPrice());
        cv.put("ProductId", account.getProductId());

        int i = db.update("Account", cv, where, params);
        return i;
    }

    /**
     * Writes only FirstInstallationDate, so other columns keep their stored values even if the
     * object holds older ones.
     */
    public int updateAccountFirstInstallationDate(Account account, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = new String[1];
        params[0] = String.valueOf(account.get_id());

        cv.put("FirstInstallationDate", account.getInstallationDate());

        int i = db.update("Account", cv, where, params);
        return i;


    }

    /**
     * Writes only the subscription columns: expiry, first subscription date, order id, purchase
     * token, the S/N flag SentInfoPaymentToServer, price and product id.
     */
    public int updateAccountPaymentInfo(Account account, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = new String[1];
        params[0] = String.valueOf(account.get_id());

        cv.put("ExpiredDate", account.getExpiredDate());
        cv.put("FirstSubscriptionDate", account.getFirstSubscriptionDate());
        cv.put("OrderId", account.getOrderId());
        cv.put("PurchaseToken", account.getPurchaseToken());
        cv.put("SentInfoPaymentToServer", getStringFromBoolean(account.isSentInfoPaymentToServer()));
        cv.put("SubscriptionPrice", account.getSubscriptionPrice());
        cv.put("ProductId", account.getProductId());

        int i = db.update("Account", cv, where, params);
        return i;


    }

    /**
     * Writes only LastUpdate for the account's _id.
     */
    public int updateAccountLastUpdate(Account account, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = new String[1];
        params[0] = String.valueOf(account.get_id());

        cv.put("LastUpdate", account.getLastUpdate());

        int i = db.update("Account", cv, where, params);
        return i;


    }

    /**
     * Writes only LastUpdateContacts for the account's _id.
     */
    public int updateAccountLastUpdateContacts(Account account, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = new String[1];
        params[0] = String.valueOf(account.get_id());

        cv.put("LastUpdateContacts", account.getLastUpdateContacts());

        int i = db.update("Account", cv, where, params);
        return i;


    }

    /**
     * Encodes a flag as "S" for true and "N" for false; every flag column and every Blocked, Hide
     * or Sent filter in the queries uses these two letters. A null argument throws on unboxing.
     */
    public String getStringFromBoolean(Boolean value) {
        return value ? "S" : "N";
    }

    /**
     * Decodes a flag: exactly "S" gives true and any other string, "N" included, gives false.
     * equals is called on the value, so it must not be null, and a flag column read as NULL throws
     * here.
     */
    public Boolean getBooleanFromString(String value) {
        return value.equals("S") ? true : false;
    }

    /**
     * Lists the members of one group within the account, sorted by member name ignoring case. The
     * inner joins give every row a group row, so selected is true whenever that group's Name is
     * not NULL. Hide and DownloadPicture are not filled.
     */
    public ArrayList<Contact> getAllContactsInGroup(Account account, SQLiteDatabase db, int idGroup) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        String[] params;

        params = new String[]{String.valueOf(account.get_id()), String.valueOf(idGroup)};

        Cursor cur = db.rawQuery("Select CONTACT.*, CONTACT_GROUP._id ID_GROUP,CONTACT_GROUP.NAME GROUP_NAME from CONTACT JOIN RelGroup on CONTACT._id = RELGROUP.ID_CONTACT " +
                " JOIN CONTACT CONTACT_GROUP on CONTACT_GROUP._id = RELGROUP.ID_GROUP " +
                " WHERE CONTACT.ID_ACCOUNT = ? AND (RELGROUP.ID_GROUP = ?)" +
                "ORDER BY CONTACT.NAME COLLATE NOCASE", params);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {
                Contact c = new Contact();

                c.setIdContact(cur.getInt(cur.getColumnIndex("_id")));
                c.setIdAccount(cur.getInt(cur.getColumnIndex("Id_account")));
                c.setIdUser(cur.getLong(cur.getColumnIndex("Id_user")));
                c.setTelephone(cur.getLong(cur.getColumnIndex("Telephone")));
                c.setName(cur.getString(cur.getColumnIndex("Name")));
                c.setPicture(cur.getString(cur.getColumnIndex("Picture")));
                c.setEmail(cur.getString(cur.getColumnIndex("Email")));
                c.setGroup(getBooleanFromString(cur.getString(cur.getColumnIndex("IsGroup"))));
                c.setBlocked(getBooleanFromString(cur.getString(cur.getColumnIndex("Blocked"))));
                c.setSelected(!cur.isNull(cur.getColumnIndex("GROUP_NAME")));
                c.setPrefixInt(cur.getString(cur.getColumnIndex("InternationalPrefix")));
                contacts.add(c);


            }

            cur.close();
        } else return contacts;

        return contacts;
    }

    /**
     * Saves a group and replaces its member set. An id of -1 marks a new group: it gets prefix
     * "-1" for the NOT NULL column and is inserted; otherwise it is updated, and updateContact
     * matches by _id only when isGroup() is true. All links are then removed and one link per
     * selected contact inserted. Example: members [5, 7] with selection [5, 12] end as [5, 12].
     */
    public void inserisciAggiornaGruppo(SQLiteDatabase db, Contact gruppo, ArrayList<Contact> contattiSelez) {
        int idGroup;
        if (gruppo.getIdContact() == -1) {
            gruppo.setPrefixInt("-1");

            // The object's id stays -1 after this insert, so the removal below targets Id_group
            // -1, while the new links go under the returned row id, which has no links yet.
            idGroup = (int) addContact(gruppo, db);

        } else {
            idGroup = gruppo.getIdContact();
            updateContact(gruppo, db);
        }

        // VADO AD AGGIORNARE LE RELAZIONI

        // 1) Cancello tutte le relazioni con il gruppo
        removeRelGroup(gruppo, db);

        // 2) Inserisco nuove relazioni
        for (int i = 0; i < contattiSelez.size(); i++) {
            Contact c = contattiSelez.get(i);
            inserisciRelGroup(db, idGroup, c.getIdContact());
        }

    }

    /**
     * Inserts one link and returns its _id or -1; RELGROUP matches the RelGroup table since SQLite
     * names are case-insensitive. Duplicates are accepted, so callers delete an existing link
     * first when they want one per pair.
     */
    public long inserisciRelGroup(SQLiteDatabase db, int idGroup, int idContact) {
        ContentValues cv = new ContentValues();
        cv.put("Id_group", idGroup);
        cv.put("Id_contact", idContact);

        long i = db.insert("RELGROUP", null, cv);
        return i;
    }

    /**
     * Lists items with State 2 or -2 whose creator contact belongs to the current account, with
     * the creator's Name; State is not copied onto the objects.
     */
    public ArrayList<MBean> getMBeansToRead(SQLiteDatabase db, Context context) {
        ArrayList<MBean> res = new ArrayList<MBean>();
        long id_account = getActualAccount(context, db);

        String[] params = new String[]{String.valueOf(id_account)};
        Cursor cur = db.rawQuery("Select Mbean.*, Contact.Name from Mbean, Contact where Mbean.Id_localContact = Contact._id and ((State = 2) or (State = -2)) and Contact.Id_account = ?", params);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setContactName(cur.getString(cur.getColumnIndex("Name")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));
                res.add(mbean);
            }

            cur.close();
        } else return res;

        return res;
    }

    /**
     * Lists items with State 3 whose creator contact belongs to the current account and is not the
     * owner, so only items made by others.
     */
    public ArrayList<MBean> getMBeansToDelete(SQLiteDatabase db, Context context) {
        ArrayList<MBean> res = new ArrayList<MBean>();
        Account currentAccount = getActualAccountInfo(context, db);

        long id_account = currentAccount.get_id();
        long id_user = currentAccount.getId_user();

        String[] params = new String[]{String.valueOf(id_account), String.valueOf(id_user)};

        Cursor cur = db.rawQuery("Select Mbean.*, Contact.Name from Mbean, Contact where Mbean.Id_localContact = Contact._id and State = 3 and Contact.Id_account = ? and Contact.Id_user <> ?", params);

        if (cur != null && cur.getCount() >= 1) {
            while (cur.moveToNext()) {

                MBean mbean = new MBean();

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));
                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setTotal(cur.getInt(cur.getColumnIndex("Total")));
                mbean.setTotalNo(cur.getInt(cur.getColumnIndex("Total_no")));
                mbean.setTotalYes(cur.getInt(cur.getColumnIndex("Total_yes")));
                mbean.setTotalSMS(cur.getInt(cur.getColumnIndex("Total_sms")));
                mbean.setLastChange(cur.getLong(cur.getColumnIndex("LastChange")));
                mbean.setDetailContactsVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailContactsVisible"))));
                mbean.setDetailFeedbackVisible(getBooleanFromString(cur.getString(cur.getColumnIndex("DetailFeedbackVisible"))));
                mbean.setCalendarId(cur.getInt(cur.getColumnIndex("CalendarId")));
                mbean.setEventId(cur.getInt(cur.getColumnIndex("EventId")));
                mbean.setSent(getBooleanFromString(cur.getString(cur.getColumnIndex("Sent"))));
                mbean.setContactName(cur.getString(cur.getColumnIndex("Name")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));
                res.add(mbean);
            }

            cur.close();
        } else return res;

        return res;
    }

    /**
     * Returns the _id of the current account from the stored phone number; with no preference or
     * no matching row it is the _id of an empty Account.
     */
    public long getActualAccount(Context c, SQLiteDatabase db) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long cod = settings.getLong("TelphoneNumberAccount", 0);
        Account a = this.getAccountInfo(cod, db);
        return a.get_id();
    }

    /**
     * Returns the current account and never null: with no preference or no matching row it is an
     * Account with default fields, and the contact lists that compare against its Id_user then
     * compare against that default.
     */
    public Account getActualAccountInfo(Context c, SQLiteDatabase db) {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long cod = settings.getLong("TelphoneNumberAccount", 0);
        Account a = this.getAccountInfo(cod, db);
        return a;
    }

    /**
     * Saves a copy of an item's title, dates and location under the item's own _id; returns the
     * row id, or -1 when a copy for that id already exists.
     */
    public long addMBeanModified(MBean mb, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        cv.put("_id", mb.get_id());
        cv.put("Title", mb.getTitle());
        cv.put("From_data", mb.getFromData());
        cv.put("To_data", mb.getToData());
        cv.put("Location", mb.getLocation());

        long i = db.insert("Mbean_Modified", "", cv);
        return i;
    }

    /**
     * Records one feedback change with its new and old answer codes; returns the new _id or -1.
     */
    public long addFeedbackModified(int id_bean, int id_feedback, int new_fb, int old_fb, SQLiteDatabase db) {

        ContentValues cv = new ContentValues();
        cv.put("Id_feedback", id_feedback);
        cv.put("Id_mbean", id_bean);
        cv.put("New_feedback", new_fb);
        cv.put("Old_feedback", old_fb);


        long i = db.insert("Feedback_Modified", "", cv);
        return i;
    }

    /**
     * Deletes the saved copy for the item; 0 when there is none.
     */
    public int removeMBeanModified(MBean mb, SQLiteDatabase db) {

        String where = "_id = ?";
        String[] params = {String.valueOf(mb.get_id())};
        int i = db.delete("Mbean_Modified", where, params);

        return i;
    }

    /**
     * Deletes every change record of the item and returns how many.
     */
    public int removeFeedbackModified(int id_bean, SQLiteDatabase db) {

        String where = "Id_mbean = ? ";
        String[] params = {String.valueOf(id_bean)};
        int i = db.delete("Feedback_Modified", where, params);

        return i;
    }

    /**
     * Returns the saved copy of an item's title, dates and location, or null when there is none;
     * other MBean fields keep their defaults.
     */
    public MBean getMbeanModifiedInfobyId(int id_mbean, SQLiteDatabase db) {
        MBean mbean = new MBean();

        String[] params = {String.valueOf(id_mbean)};
        Cursor cur = db.rawQuery("Select * from Mbean_Modified where _id = ?", params);

        if (cur != null && cur.getCount() >= 1) {

            if (cur.moveToFirst()) {

                mbean.set_id(cur.getInt(cur.getColumnIndex("_id")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));


            }

            cur.close();
        } else {
            if (cur != null) cur.close();
            return null;
        }


        return mbean;
    }

    /**
     * Returns the item with one Feedback per change record, or null when there are none. Each
     * Feedback carries the current answer from the Feedback table, not New_feedback or
     * Old_feedback, plus the contact's Name, and the contact _id is stored through
     * setId_user_dest. The item fields are reassigned on every row with the same values.
     */
    public MBean getFeedbackModifiedInfobyId(int id_mbean, SQLiteDatabase db) {
        MBean mbean = new MBean();

        ArrayList<Feedback> listFeedback = new ArrayList<Feedback>();
        String[] params = {String.valueOf(id_mbean)};
        String query = "Select Feedback_Modified.Id_feedback, Mbean.*, Feedback.Feedback, Feedback.Id_contact, Contact.Name from Feedback_Modified, Mbean, Feedback, Contact where Feedback_Modified.Id_feedback = Feedback._id and Feedback_Modified.Id_mbean = Mbean._id and Feedback.Id_contact = Contact._id and Feedback_Modified.Id_mbean = ?";
        Cursor cur = db.rawQuery(query, params);

        if (cur != null && cur.getCount() >= 1) {

            while (cur.moveToNext()) {

                mbean.set_id(id_mbean);
                mbean.setId_user(cur.getLong(cur.getColumnIndex("Id_user")));
                mbean.setTime(cur.getLong(cur.getColumnIndex("Time")));

                mbean.setId_localContact(cur.getInt(cur.getColumnIndex("Id_localContact")));
                mbean.setTitle(cur.getString(cur.getColumnIndex("Title")));
                mbean.setFromData(cur.getLong(cur.getColumnIndex("From_data")));
                mbean.setToData(cur.getLong(cur.getColumnIndex("To_data")));
                mbean.setNote(cur.getString(cur.getColumnIndex("Note")));
                mbean.setLocation(cur.getString(cur.getColumnIndex("Location")));
                mbean.setNotifyFeedbackChange(getBooleanFromString(cur.getString(cur.getColumnIndex("NotifyFeedbackChange"))));

                Feedback f = new Feedback();
                f.set_id(cur.getInt(cur.getColumnIndex("Id_feedback")));
                f.setFeedbackState(cur.getInt(cur.getColumnIndex("Feedback")));
                f.setContactName(cur.getString(cur.getColumnIndex("Name")));
                f.setId_user_dest(cur.getInt(cur.getColumnIndex("Id_contact")));
                f.setId_mbean(id_mbean);
                listFeedback.add(f);

            }

            cur.close();
            mbean.setFeedbacks(listFeedback);
            return mbean;
        } else return null;


    }

    /**
     * Sets only State and returns the number of rows changed; unlike updateMBean, a 0 is stored as
     * given.
     */
    public int updateMBeanState(int id_mbean, int state, SQLiteDatabase db) {
        ContentValues cv = new ContentValues();
        String where = "_id = ?";
        String[] params = {String.valueOf(id_mbean)};

        cv.put("State", state);


        int i = db.update("Mbean", cv, where, params);
        return i;
    }


}
