// Stand-in for the device calendar: an in-memory ContentProvider for CalendarContract.AUTHORITY
// holding calendars (query) and events (query, insert, update, delete by id) as Utility's calendar
// methods use them. Tests register it with
// Robolectric.setupContentProvider(CalendarStubProvider.class, CalendarContract.AUTHORITY) and add
// calendars with addCalendar.
package it.jalmerex.mbeans.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.LinkedHashMap;
import java.util.Map;

public class CalendarStubProvider extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;

    private static final String[] CALENDAR_COLUMNS = { Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME };
    private static final String[] EVENT_COLUMNS = { Events._ID, Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION,
            Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.HAS_ALARM };

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private final Map<Long, ContentValues> mCalendars = new LinkedHashMap<Long, ContentValues>();
    private final Map<Long, ContentValues> mEvents = new LinkedHashMap<Long, ContentValues>();
    private long mLastEventId = 0;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        mMatcher.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        mMatcher.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        return true;
    }

    /** For tests: adds a calendar with the given display name and returns its id. */
    public synchronized long addCalendar(String displayName) {
        long id = mCalendars.size() + 1;
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
        mCalendars.put(id, values);
        return id;
    }

    /** Calendars: all. Events: all, or the one whose id ends the uri; selections are not read. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        // A uri matching none of the three reads the events; the real Calendar provider throws
        // IllegalArgumentException for unknown uris.
        Map<Long, ContentValues> table = match == CALENDARS ? mCalendars : mEvents;
        String[] columns = projection != null ? projection : match == CALENDARS ? CALENDAR_COLUMNS : EVENT_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map.Entry<Long, ContentValues> entry : table.entrySet()) {
            if (match == EVENT_ID && entry.getKey() != ContentUris.parseId(uri))
                continue;
            ContentValues row = new ContentValues(entry.getValue());
            row.put(CalendarContract.Events._ID, entry.getKey());
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns)
                builder.add(row.get(column));
        }
        return cursor;
    }

    /** Stores a new event and returns its uri, ending with the new id. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Stores any values under any uri; the real provider throws IllegalArgumentException
        // without a calendar id, start time or time zone.
        long id = ++mLastEventId;
        mEvents.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    /** Changes the given values of the event whose id ends the uri; returns 1, or 0 if it is not there. */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues event = mEvents.get(ContentUris.parseId(uri));
        if (event == null)
            return 0;
        event.putAll(values);
        return 1;
    }

    /** Removes the event whose id ends the uri; returns 1, or 0 if it is not there. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return mEvents.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
