// Stand-in for the device address book: an in-memory ContentProvider for ContactsContract.AUTHORITY
// answering the queries of Utility.getRubricContactsList / getContactFromRubric / alignContacts and
// the inserts of MB_NewContactActivity's applyBatch. Tests register it with
// Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY) and fill
// it with addPerson.
package it.jalmerex.mbeans.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactsStubProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int DATA = 4;

    private static final String[] CONTACT_COLUMNS = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER };
    private static final String[] PHONE_COLUMNS = { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE };

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /** One person of the address book; its raw contact has the same id. */
    private static class Person {
        long id;
        String name;
        List<String> phones = new ArrayList<String>();
    }

    private final List<Person> mPeople = new ArrayList<Person>();

    @Override
    public boolean onCreate() {
        mMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        mMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        mMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        mMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        return true;
    }

    /** For tests: adds a person with one phone number and returns its contact id. */
    public synchronized long addPerson(String name, String phone) {
        Person p = newPerson();
        p.name = name;
        p.phones.add(phone);
        return p.id;
    }

    private Person newPerson() {
        Person p = new Person();
        p.id = mPeople.size() + 1;
        mPeople.add(p);
        return p;
    }

    private Person find(String id) {
        for (Person p : mPeople)
            if (String.valueOf(p.id).equals(id))
                return p;
        return null;
    }

    /**
     * Contacts: all (sorted by name when a sort order is given) or the one whose _ID is the
     * selection argument. Phones: those of the contact whose CONTACT_ID is the selection argument.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        String[] columns = projection != null ? projection : match == CONTACTS ? CONTACT_COLUMNS : PHONE_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        List<Person> people = new ArrayList<Person>(mPeople);
        if (selectionArgs != null) {
            people.clear();
            Person p = find(selectionArgs[0]);
            if (p != null)
                people.add(p);
        }
        if (match == CONTACTS) {
            if (sortOrder != null)
                Collections.sort(people, new Comparator<Person>() {
                    public int compare(Person a, Person b) {
                        return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
                    }
                });
            for (Person p : people) {
                ContentValues row = new ContentValues();
                row.put(Contacts._ID, p.id);
                row.put(Contacts.DISPLAY_NAME, p.name);
                row.put(Contacts.HAS_PHONE_NUMBER, p.phones.isEmpty() ? 0 : 1);
                addRow(cursor, columns, row);
            }
        }
        else if (match == PHONES) {
            for (Person p : people)
                for (String phone : p.phones) {
                    ContentValues row = new ContentValues();
                    row.put(Phone.CONTACT_ID, p.id);
                    row.put(Phone.NUMBER, phone);
                    // Every number reads as mobile; the real provider returns the stored TYPE,
                    // which insert here drops.
                    row.put(Phone.TYPE, Phone.TYPE_MOBILE);
                    addRow(cursor, columns, row);
                }
        }
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String[] columns, ContentValues row) {
        MatrixCursor.RowBuilder builder = cursor.newRow();
        for (String column : columns)
            builder.add(row.get(column));
    }

    /**
     * A raw contact insert makes a new person; a data insert gives the person of RAW_CONTACT_ID its
     * name (StructuredName) or a phone number (Phone).
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (mMatcher.match(uri) == RAW_CONTACTS)
            return ContentUris.withAppendedId(uri, newPerson().id);

        Person p = find(values.getAsString(Data.RAW_CONTACT_ID));
        String mimeType = values.getAsString(Data.MIMETYPE);
        // Only DISPLAY_NAME is kept; the real provider also composes a display name from given and
        // family names.
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType))
            p.name = values.getAsString(StructuredName.DISPLAY_NAME);
        else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType))
            p.phones.add(values.getAsString(Phone.NUMBER));
        return ContentUris.withAppendedId(uri, p.id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates and deletes change nothing and report 0 rows, unlike the real provider.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
