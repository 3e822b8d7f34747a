/*
 * Static helpers that keep a local SQLite store of scheduled items (title, start and end times,
 * location, note), their per-contact feedback rows and the contact list in step with a remote JSON
 * service, and that mirror items into the device calendar. Nearly every network method builds a
 * JSONObject, POSTs it to SERVER plus a script path, reads the body through convertStreamToString,
 * and then reads either a RESULT field or an ERROR array. Login, registration and activation write
 * keys into the MyPrefsFile preferences, and getCurrentAccount, getMyContact and
 * getCurrentIdAccount read those keys back later. alignDBInwithDBServer runs one sync pass in a
 * fixed order: uploads, contact alignment, sending unsent items and feedback, then downloading
 * changes. Static fields carry state from one call to the next, such as the last login reply, the
 * SMS counter and the log timers.
 */
package it.jalmerex.mbeans.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Calendar;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Countrys;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.classes.Subscription;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.notify.NotifyManager;
import it.jalmerex.mbeans.views.MB_UserPhotoActivity;
import it.jalmerex.mbeans.views.MbeansActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no per-instance state. Callers pass in the HelperDB,
 * the open SQLiteDatabase and a Context on each call, and the database work goes through those
 * objects.
 */
public class Utility {


    /**
     * Name of the single SharedPreferences file used throughout. It holds the current-login keys
     * (TelphoneNumberAccount, IdUserOnServer, IdAccount), the pending-registration keys prefixed
     * with New, WaitingSMSCode, and string flags such as HideExpiredBeans and FIRSTUPDATE_CONTACT.
     */
    public  static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Result codes returned as plain ints. ok is 0 and the error codes run from -1 to -21, one
     * value each. Positive values 1 to 4 below are kept for calendar outcomes, so a caller can
     * test the sign to tell an error from a calendar success.
     */
    public static final int ok = 0;
    public static final int errorJSONObjNull = -1;
    public static final int errorNumberNotValid = -2;
    public static final int errorPwdOrUsedIdNotCorrect = -3;
    public static final int errorAddMbeanToDb = -4;
    public static final int errorAddFeedbacksToDb = -5;
    public static final int errorUpdateMbeanInDb = -6;
    public static final int errorUpdateFeedbackInDb = -7;
    public static final int errorEventNotWrite = -8;
    public static final int errorAccountExpired = -9;
    public static final int errorInLogin = -10;
    public static final int errorNoNetwork = -11;
    public static final int errorNumberExisting= -12;
    public static final int errorGenericRequestPwd = -13;
    public static final int errorUserNotRegistred= -14;
    public static final int errorAligningGeneric= -15;
    public static final int errorAligningProblemWithServer= -16;
    public static final int errorAligningProblemWithJsonFormat= -17;
    public static final int errorAccountNoActive= -18;
    public static final int errorGenericSendSms= -19;
    public static final int errorNoProductAvailable= -20;
    public static final int errorGenericDeleteAccount = -21;

    /**
     * Calendar outcomes returned by the write, update and delete helpers. The update helpers
     * return 0, not one of these, when the provider reports no changed row.
     */
    public static final int writingEventPerformed = 1;
    public static final int updatingEventPerformed = 2;
    public static final int deleteEventPerformed = 3;
    public static final int warningEventNotPresentOnCalendar = 4;

    /**
     * notifyNeedSMS is reset by alignSendBean, set by sendMbean when a recipient's RESULT is 2,
     * and checked once after all items are sent. numberOfSMSSent takes the RESULT of the last
     * send_sms request and is checked by testNewSMSCode.
     */
    public static boolean notifyNeedSMS = false;
    public static int numberOfSMSSent = 0;

    /**
     * Requests for the next alignDBInwithDBServer pass to upload payment info or the account
     * image. That pass clears each flag right after the matching upload call returns.
     */
    public static boolean updateImageAccount = false;
    public static boolean updateInfoPaymentAccount = false;

    /**
     * out is reopened in append mode by createFileOnDevice on every writeToFileLog call and closed
     * again at the end of that call. daLog and aLog time one step (codes 1 and 2), and daLogTot
     * and aLogTot time a whole run (codes 3 and 4).
     */
    public static BufferedWriter out;
    public static Date daLog;
    public static Date aLog;
    public static Date daLogTot;
    public static Date aLogTot;

    /**
     * Computed once, when the class loads, from the external storage directory. The log file lives
     * in a Log subfolder beneath it.
     */
    public static final String mbeansFolderName = Environment.getExternalStorageDirectory() +File.separator+"MBeans";

    /**
     * Filled by logInByServer from a successful login reply and read straight afterwards by logIn
     * to build the local Account. They hold only the values from the most recent reply.
     */
    public static long 		idAccountOnServer;
    public static String	nameAccount;
    public static long 		expiredAccount;
    public static long 		installationAccount;
    public static long 		firstSubscriptionAccount;
    public static String 	orderId;
    public static String 	purchaseToken;

    /**
     * email is also overwritten by sendEmailForgottenPassword. internationalPrefix is what the
     * one-argument getInternationalPhoneNumber prepends to a number that has neither a plus sign
     * nor a leading 00; alignContacts and importRubricFromDevice set it from the account before
     * they normalise numbers.
     */
    public static String email;
    public static String picture;
    public static String internationalPrefix = "";


    /**
     * Page sizes used by getMbeansList: 10 rows when isTablet is false and 20 when it is true.
     */
    public  static final int maxNumBeanToVisPhone = 10;
    public  static final int maxNumBeanToVisTablet = 20;
    /**
     * SERVER is the base URL, and each request appends a script path to it. When IP_STATICO is
     * non-zero, most requests use a hard-coded host instead, but modifyPwd and logInByServer
     * always use SERVER. ErrToShow starts at -1 and is set to a string resource id by
     * activateUser.
     */
    public static String SERVER = "https://www.service.example";
    public static int IP_STATICO = 0;
    public static int ErrToShow = -1;

    /**
     * Values sent as VERSIONE_PROTOCOLLO in the request body. The activation request and get_mbean
     * send the value 2 held in the _ATTIVAZIONE field, update_feedback sends the value 2 held in
     * the _UPDATE_FEEDBACK field, and every other request sends 1.
     */
    private static int VERSIONE_PROTOCOLLO_COMUNICAZIONE = 1;
    private static int VERSIONE_PROTOCOLLO_COMUNICAZIONE_ATTIVAZIONE = 2;
    private static int VERSIONE_PROTOCOLLO_COMUNICAZIONE_UPDATE_FEEDBACK = 2;

    /**
     * Replaced with a new Subscription object each time getSubscriptionProduct gets a reply that
     * parses as JSON.
     */
    public static Subscription productForSale;


    /**
     * Shared formatter used only by writeToFileLog code 3 to stamp the start of a total timing.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat ( "dd/MM/yyyy HH:mm:ss") ;


    /**
     * Loads one page of items for the logged-in account. It reads TelphoneNumberAccount from
     * preferences, loads that Account and the account's own local contact id, works out an offset
     * and a row count, and lets HelperDB run the filtered query. The caller's list and the limits
     * are passed to HelperDB together.
     */
    public static List<MBean> getMbeansList(boolean accepted, boolean postoned, boolean refused, boolean forVisualization, HelperDB hDB, SQLiteDatabase db, Context c, List<MBean> mbeansList,boolean refresh)
    {
        List<MBean> mbeans_result;
        int startLimit;
        int numRowLimit;

        // With nobody logged in the stored number defaults to 0. The code then uses the returned
        // Account directly, so a logged-in account is a precondition.
        SharedPreferences settings = c.getSharedPreferences(Utility.PREFS_NAME, 0);
        long cod = settings.getLong("TelphoneNumberAccount", 0);
        Account account = hDB.getAccountInfo(cod, db);
        int id_contact=hDB.getIdLocalContactFromIdUser(account.getId_user(), account.get_id(), db);

        // The page size depends on isTablet, which returns true for any device without a SIM. A
        // phone with no SIM therefore also gets 20-row pages.
        int numMaxVis = maxNumBeanToVisPhone;
        boolean isTablet = isTablet(c);

        if (isTablet)
            numMaxVis = maxNumBeanToVisTablet;
        // On refresh reload at least the rows already shown, rounded up to a full page
        if(refresh)
        {
            // Worked example with pages of 10: a list of 4 gives 10 rows; a list of 23 gives 23 %
            // 10 = 3, so (23 / 10) * 10 + 10 = 30 rows; a list of 20 gives exactly 20 rows. The
            // rows read always cover at least what is already shown.
            if(mbeansList!=null)
            {
                if(mbeansList.size()<numMaxVis)
                    numRowLimit=numMaxVis;
                else if((mbeansList.size()%numMaxVis)!=0)
                    numRowLimit=(((mbeansList.size()/numMaxVis)*numMaxVis)+numMaxVis);
                else
                    numRowLimit=mbeansList.size();
            }
            else
                numRowLimit=numMaxVis;
            if(numRowLimit==0)
                numRowLimit=numMaxVis;
            // A refresh always reads from offset 0. It also empties the caller's list first, so
            // rows already shown are replaced rather than duplicated.
            startLimit=0;
            if(mbeansList!=null)
                mbeansList.clear();
        }
        else
        {
            // Without a refresh, the next page starts after the rows the caller already holds. For
            // example, holding 10 rows gives offset 10 and a limit of one more page.
            if(mbeansList!=null)
                startLimit=mbeansList.size();
            else
                startLimit=0;
            numRowLimit=numMaxVis;
        }

        // Only display calls read the HideExpiredBeans preference. It is stored as a string and
        // defaults to "ON", so the hide flag is true unless the preference was saved with another
        // value. Calls not made for display always pass false.
        if(forVisualization){
            boolean hideExpired = getFromSharedPrefBool("HideExpiredBeans", "ON", "ON", c);

            if(hideExpired)
                mbeans_result=hDB.getMbeansReceivedOrSent(db, id_contact,account.getId_user(),accepted,postoned,refused,true,startLimit,numRowLimit, mbeansList);
            else
                mbeans_result=hDB.getMbeansReceivedOrSent(db, id_contact,account.getId_user(),accepted,postoned,refused,false,startLimit,numRowLimit, mbeansList);
        }
        else
            mbeans_result=hDB.getMbeansReceivedOrSent(db, id_contact,account.getId_user(),accepted,postoned,refused,false,startLimit,numRowLimit, mbeansList);

        return mbeans_result;

    }

    /**
     * Marks an account as the current login by storing five keys. commit() writes them
     * synchronously, so a read made right after this call already sees them. logOut writes zeros
     * into the same keys.
     */
    public static void setAccount(long telephone, long id_user, int id_acc, Context c, long expiredDate, long firstInstallationDate)
    {
        SharedPreferences settings = c.getSharedPreferences(Utility.PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("TelphoneNumberAccount", telephone);
        editor.putLong("IdUserOnServer", id_user);
        editor.putInt("IdAccount", id_acc);
        editor.putLong("ExpiredDate", expiredDate);
        editor.putLong("FirstInstallationDate", firstInstallationDate);
        editor.commit();
    }

    /**
     * Thin pass-through to HelperDB; the list order is whatever HelperDB returns.
     */
    public static List<Feedback> getContactFeedbackList(int id_bean,HelperDB hDB,SQLiteDatabase db)
    {
        List<Feedback> mContactFBList = hDB.getAllFeedbackIdMbean(id_bean,db);

        return mContactFBList;
    }

    public static Contact getContactByID(long id_contact ,HelperDB hDB,SQLiteDatabase db)
    {
        return hDB.getContactByID(id_contact, db);
    }

    /**
     * Builds one contact per feedback row of the item, in feedback order, with one HelperDB lookup
     * for each row. An item with no feedback gives an empty list.
     */
    public static ArrayList<Contact> getContactListMBean(int id_bean,HelperDB hDB,SQLiteDatabase db)
    {
        List<Feedback> mFBList = hDB.getAllFeedbackIdMbean(id_bean,db);
        ArrayList<Contact> mContactList  = new ArrayList<Contact>();

        for(int i=0;i<mFBList.size();i++)
        {
            Feedback fb = mFBList.get(i);
            Contact contact = hDB.getContactByID(fb.getId_contact(), db);
            mContactList.add(contact);
        }

        return mContactList;
    }

    /**
     * Lists the device calendars as (display name, id) pairs. The column and provider names depend
     * on the API level, and the result is an empty list when the query returns no cursor or no
     * rows.
     */
    public static List<Calendar> getCalendars(Context c)
    {
        String calName;
        String calId;
        Uri uriCalendars;

        List<Calendar> arrCalendarsAvailable = new ArrayList<Calendar>();
        String projection[];

        // Above API 13 the display-name column is calendar_displayName; older providers call it
        // displayName. The id column is _id in both cases.
        if (Build.VERSION.SDK_INT > 13)
            projection = new String[] { "_id", "calendar_displayName" };
        else
            projection = new String[]{ "_id", "displayName" };

        // From API 8 the provider authority is com.android.calendar; before that it is calendar.
        // The same choice is repeated for the events and time URIs further down.
        if(Build.VERSION.SDK_INT>=8)
            uriCalendars= Uri.parse("content://com.android.calendar/calendars");
        else
            uriCalendars= Uri.parse("content://calendar/calendars");

        ContentResolver cr = c.getContentResolver();
        Cursor managedCursor = cr.query(uriCalendars, projection,null,null,null);

        // Column indexes are looked up once from the projection names and then reused for every
        // row in the do/while loop.
        if (managedCursor != null  && managedCursor.getCount() >= 1)
        {
            if (managedCursor.moveToFirst())
            {
                int nameCol = managedCursor.getColumnIndex(projection[1]);
                int idCol = managedCursor.getColumnIndex(projection[0]);

                do {
                    calName = managedCursor.getString(nameCol);
                    calId = managedCursor.getString(idCol);
                    Calendar calendar = new Calendar(calName,calId);
                    arrCalendarsAvailable.add(calendar);

                } while (managedCursor.moveToNext());
            }
        }
        // The cursor is closed whether or not it had rows. Only a null cursor skips the close.
        if (managedCursor != null)
            managedCursor.close();
        return arrCalendarsAvailable;
    }

    /**
     * API 14 is where CalendarContract becomes available, so older devices go through the helper
     * that uses literal URIs. Both helpers return the same codes.
     */
    public static int deleteMbeanFromCalendar(int event_id, Context c)
    {
        int result;

        if(Build.VERSION.SDK_INT < 14)
            result = deleteMbeanFromCalendarL14(event_id, c);
        else
            result = deleteMbeanFromCalendarGE14( event_id,c);

        return result;
    }

    /**
     * Deletes the event row whose id is appended to the events URI. When nothing was deleted, for
     * example because the user already removed the event, it returns the warning code instead of
     * an error.
     */
    public static int deleteMbeanFromCalendarL14(int event_id, Context c)
    {
        Uri l_eventUri;
        int result;

        if(Build.VERSION.SDK_INT>=8)
            l_eventUri= Uri.parse("content://com.android.calendar/events");
        else
            l_eventUri= Uri.parse("content://calendar/events");

        // withAppendedId adds the id as the last path segment, for example .../events/57.
        Uri updateUri = ContentUris.withAppendedId(l_eventUri, event_id);

        int rowDeleted= c.getContentResolver().delete(updateUri, null, null);

        // Any positive count of deleted rows counts as success; 0 maps to
        // warningEventNotPresentOnCalendar.
        if(rowDeleted>0)
            result = deleteEventPerformed;
        else
            result = warningEventNotPresentOnCalendar;

        return result;
    }

    /**
     * Same deletion through CalendarContract.Events.CONTENT_URI. The int id is widened to long
     * because withAppendedId takes a long.
     */
    public static int deleteMbeanFromCalendarGE14( int event_id,Context c)
    {
        int result;

        long eventId = event_id;

        ContentResolver cr = c.getContentResolver();

        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

        int rowDeleted = cr.delete(deleteUri, null, null);

        if(rowDeleted>0)
            result = deleteEventPerformed;
        else
            result = warningEventNotPresentOnCalendar;

        return result;
    }

    /**
     * Rewrites an existing calendar event from the item. It picks the helper by API level, and
     * both helpers return updatingEventPerformed or 0.
     */
    public static int updateMbeanOnCalendar(MBean mbean, String contactName, int calendar_id, boolean allarm, Context c,boolean writeSender)
    {
        int result;

        if(Build.VERSION.SDK_INT < 14)
            result = updateMbeanOnCalendarL14(mbean,contactName,calendar_id,allarm,c,writeSender);
        else
            result = updateMbeanOnCalendarGE14(mbean,contactName, calendar_id, allarm, c,writeSender);

        return result;
    }

    /**
     * Builds the event values with raw column names for providers older than API 14 and updates
     * the row at mbean.getEventId().
     */
    public static int updateMbeanOnCalendarL14(MBean mbean, String contactName, int calendar_id,boolean allarm,Context c,boolean writeSender)
    {
        int result;
        ContentValues l_event = new ContentValues();

        l_event.put("calendar_id", calendar_id);

        // The title always carries the "MB@: " prefix; the write helpers add the same prefix.
        l_event.put("title", "MB@: "+mbean.getTitle());

        // With writeSender set, the sender's name goes into the description: "Ann" alone when the
        // note is empty, or "Bring cake\nAnn" when the note is "Bring cake". The note must not be
        // null because equals is called on it.
        if(writeSender)
            if(mbean.getNote().equals(""))
                l_event.put("description", contactName );
            else
                l_event.put("description", mbean.getNote()+"\n"+contactName );
        else
            l_event.put("description", mbean.getNote());

        l_event.put("eventLocation", mbean.getLocation());

        // Start and end are the item's stored long values and are written unchanged as dtstart and
        // dtend.
        l_event.put("dtstart", mbean.getFromData());
        l_event.put("dtend", mbean.getToData());
        // The event is always written as a timed event (allDay 0) with fixed status, visibility
        // and transparency values.
        l_event.put("allDay", 0);
        l_event.put("eventStatus", 1);
        l_event.put("visibility", 0);
        l_event.put("transparency", 0);

        // hasAlarm only marks the event; no reminder rows are inserted here.
        if(allarm)
            l_event.put("hasAlarm", 1);
        else
            l_event.put("hasAlarm", 0);

        Uri l_eventUri;

        if(Build.VERSION.SDK_INT>=8)

            l_eventUri= Uri.parse("content://com.android.calendar/events");
        else
            l_eventUri= Uri.parse("content://calendar/events");


        // The event id must be the one that writeMBeanOnCalendar stored on the item; otherwise no
        // row matches and the method returns 0.
        Uri updateUri = ContentUris.withAppendedId(l_eventUri, (mbean.getEventId()));
        int rowModified= c.getContentResolver().update(updateUri, l_event, null, null);

        // 0 is returned rather than an error code, so callers tell success apart by comparing with
        // updatingEventPerformed.
        if(rowModified> 0)
            result= updatingEventPerformed;

        else
            result= 0;

        return result;
    }

    /**
     * API 14+ version of the update. It uses CalendarContract column names and also sets
     * EVENT_TIMEZONE, and it has the same title and description rules and return values as the
     * older helper.
     */
    public static int updateMbeanOnCalendarGE14(MBean mbean, String contactName, int calendar_id, boolean allarm,Context c,boolean writeSender)
    {
        int result;
        ContentResolver cr = c.getContentResolver();
        ContentValues values = new ContentValues();

        long eventTime = mbean.getFromData();
        long endEventTime = mbean.getToData();

        // DTSTART and DTEND are the item's long values taken as epoch milliseconds, which is the
        // unit CalendarContract uses.
        values.put(CalendarContract.Events.DTSTART, eventTime);
        values.put(CalendarContract.Events.DTEND, endEventTime);
        values.put(CalendarContract.Events.TITLE, "MB@: "+mbean.getTitle());

        if(writeSender)
            if(mbean.getNote().equals(""))
                values.put(CalendarContract.Events.DESCRIPTION, contactName );
            else
                values.put(CalendarContract.Events.DESCRIPTION, mbean.getNote()+"\n"+contactName );
        else
            values.put(CalendarContract.Events.DESCRIPTION, mbean.getNote());

        values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
        // The provider needs EVENT_TIMEZONE on events; the device's default zone id is used, so
        // the same instant appears at local wall-clock time.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.EVENT_LOCATION, mbean.getLocation());

        values.put(CalendarContract.Events.ALL_DAY, 0);
        values.put(CalendarContract.Events.AVAILABILITY, 0);

        if(allarm)
            values.put(CalendarContract.Events.HAS_ALARM, 1);
        else
            values.put(CalendarContract.Events.HAS_ALARM, 0);

        values.put(CalendarContract.Events.ACCESS_LEVEL, 0);
        values.put(CalendarContract.Events.STATUS, 1);

        // Targets the event row stored on the item; if that row is gone, the update count is 0 and
        // so is the result.
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, (mbean.getEventId()));
        int rowModified= cr.update(updateUri, values, null, null);

        if(rowModified> 0)
            result= updatingEventPerformed;

        else
            result= 0;

        return result;
    }

    /**
     * Opens the calendar app at the given time by appending the millisecond value to the
     * provider's time URI, for example .../time/1700000000000. A null date throws when it is
     * unboxed.
     */
    public static void viewCalendar(Context context, Long date)
    {
        Uri l_eventUri;

        if(Build.VERSION.SDK_INT>=8)
            l_eventUri= Uri.parse("content://com.android.calendar/time");
        else
            l_eventUri= Uri.parse("content://calendar/time");

        // The Long is unboxed here, so a null argument throws a NullPointerException before any
        // intent is built.
        Uri uri = ContentUris.withAppendedId(l_eventUri, date);

        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);

        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity start the calendar. The
        // other flags keep the calendar screen out of the back stack and reuse an existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        context.startActivity(intent);
    }

    /**
     * Opens the calendar app on an existing event, picked by API level. Older devices get
     * ACTION_VIEW with legacy extra names; 14 and later get ACTION_EDIT with CalendarContract
     * extras.
     */
    public static void openCalendarInEdit(MBean mbean, int calendarId,int eventId,Context context)
    {
        if(Build.VERSION.SDK_INT < 14)
            openCalendarInEditL14(mbean,calendarId,eventId,context);
        else
            openCalendarInEditGE14(mbean,calendarId, eventId,context);
    }

    /**
     * Legacy variant: it views the event row at the given id and passes title, times, note and
     * location as extras named like the old provider's columns.
     */
    public static void  openCalendarInEditL14(MBean mbean, int calendarId,int eventId,Context context)
    {
        Uri l_eventUri;

        if(Build.VERSION.SDK_INT >= 8)
            l_eventUri = Uri.parse("content://com.android.calendar/events");
        else
            l_eventUri = Uri.parse("content://calendar/events");

        Uri uri = ContentUris.withAppendedId(l_eventUri, (eventId));

        // Unlike the write helpers, the title here has no "MB@: " prefix.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri)
                .putExtra("title", mbean.getTitle())
                .putExtra("beginTime", mbean.getFromData())
                .putExtra("endTime", mbean.getToData() )
                .putExtra("description", mbean.getNote())
                .putExtra("eventLocation", mbean.getLocation()) ;

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);
    }

    /**
     * API 14+ variant. It uses ACTION_EDIT on the event's CONTENT_URI row and fills begin and end
     * times through CalendarContract.EXTRA_EVENT_BEGIN_TIME and EXTRA_EVENT_END_TIME.
     */
    public static void  openCalendarInEditGE14(MBean mbean, int calendarId,int eventId,Context context)
    {
        long eventID = eventId;

        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);

        // ACTION_EDIT opens the event in an editor rather than a read-only view.
        Intent intent = new Intent(Intent.ACTION_EDIT);

        intent.setData(uri)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, mbean.getFromData())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, mbean.getToData())
                .putExtra(CalendarContract.Events.TITLE, mbean.getTitle())
                .putExtra(CalendarContract.Events.DESCRIPTION, mbean.getNote())
                .putExtra(CalendarContract.Events.EVENT_LOCATION, mbean.getLocation());


        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        context.startActivity(intent);
    }

    /**
     * Inserts a new calendar event for the item and, on success, stores the new event id and
     * calendar id on the item object. It does not save them to the database, so the caller has to
     * persist the item afterwards.
     */
    public static int writeMBeanOnCalendar(MBean mbean, String contactName, int calendar_id,boolean allarm,HelperDB hDB,SQLiteDatabase db,Context c,boolean writeSender)
    {

        int result;

        if(Build.VERSION.SDK_INT < 14)
            result = writeMBeanOnCalendarL14(mbean,contactName, calendar_id,allarm,hDB,db,c,writeSender);
        else
            result = writeMBeanOnCalendarGE14(mbean,contactName, calendar_id,allarm,hDB,db,c,writeSender);

        return result;
    }

    /**
     * API 14+ insert through CalendarContract. The fields and rules are the same as in
     * updateMbeanOnCalendarGE14, but the row is inserted rather than updated.
     */
    public static int writeMBeanOnCalendarGE14(MBean mbean, String contactName, int calendar_id,boolean allarm,HelperDB hDB,SQLiteDatabase db,Context c,boolean writeSender)
    {
        int value;
        ContentResolver cr = c.getContentResolver();
        ContentValues values = new ContentValues();

        long eventTime = mbean.getFromData();
        long endEventTime = mbean.getToData();

        values.put(CalendarContract.Events.DTSTART, eventTime);
        values.put(CalendarContract.Events.DTEND, endEventTime);
        // The description follows the same writeSender rule as the update helpers, so an item
        // keeps the same text whether it is written or rewritten.
        values.put(CalendarContract.Events.TITLE, "MB@: "+mbean.getTitle());

        if(writeSender)
            if(mbean.getNote().equals(""))
                values.put(CalendarContract.Events.DESCRIPTION, contactName );
            else
                values.put(CalendarContract.Events.DESCRIPTION, mbean.getNote()+"\n"+contactName );
        else
            values.put(CalendarContract.Events.DESCRIPTION, mbean.getNote());

        values.put(CalendarContract.Events.CALENDAR_ID, calendar_id);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.EVENT_LOCATION, mbean.getLocation());

        values.put(CalendarContract.Events.ALL_DAY, 0);
        values.put(CalendarContract.Events.AVAILABILITY, 0);

        if(allarm)
            values.put(CalendarContract.Events.HAS_ALARM, 1);
        else
            values.put(CalendarContract.Events.HAS_ALARM, 0);

        values.put(CalendarContract.Events.ACCESS_LEVEL, 0);
        values.put(CalendarContract.Events.STATUS, 1);

        // The provider returns the URI of the new row, whose last path segment is the new event
        // id.
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        try
        {
            // The id is parsed as a long and then narrowed to int for the item. A segment that is
            // not numeric gives errorEventNotWrite and leaves the item unchanged.
            long last_id= Long.parseLong(uri.getLastPathSegment());
            mbean.setEventId((int)last_id);
            mbean.setCalendarId(calendar_id);
            value=writingEventPerformed;
        }
        catch(NumberFormatException ne)
        {	value=errorEventNotWrite;
        }
        return value;
    }

    /**
     * Legacy insert with raw column names; it has the same fields and return codes as the API 14+
     * version.
     */
    public static int writeMBeanOnCalendarL14(MBean mbean, String contactName,int calendar_id,boolean allarm,HelperDB hDB,SQLiteDatabase db,Context c,boolean writeSender)
    {
        int value;
        ContentValues l_event = new ContentValues();

        l_event.put("calendar_id", calendar_id);

        l_event.put("title","MB@: "+mbean.getTitle());

        if(writeSender)
            if(mbean.getNote().equals(""))
                l_event.put("description", contactName );
            else
                l_event.put("description", mbean.getNote()+"\n"+contactName );
        else
            l_event.put("description", mbean.getNote());

        l_event.put("eventLocation", mbean.getLocation());
        l_event.put("dtstart", mbean.getFromData());
        l_event.put("dtend", mbean.getToData());
        l_event.put("allDay", 0);
        l_event.put("eventStatus", 1);
        l_event.put("visibility", 0);
        l_event.put("transparency", 0);

        if(allarm)
            l_event.put("hasAlarm", 1);
        else
            l_event.put("hasAlarm", 0);

        Uri l_eventUri;

        if(Build.VERSION.SDK_INT>=8)

            l_eventUri= Uri.parse("content://com.android.calendar/events");
        else
            l_eventUri= Uri.parse("content://calendar/events");

        // The insert goes to the events URI picked by API level above; the id comes back as the
        // last segment of the returned URI.
        Uri l_uri=c.getContentResolver().insert(l_eventUri, l_event);

        try
        {
            // The id is parsed straight to int; a NumberFormatException gives errorEventNotWrite
            // and leaves the calendar id unset.
            mbean.setEventId(Integer.parseInt(l_uri.getLastPathSegment()));
            mbean.setCalendarId(calendar_id);
            value=writingEventPerformed;
        }
        catch(NumberFormatException ne)
        {	value=errorEventNotWrite;
        }

        return value;
    }

    /**
     * Starts a registration. It checks the number, posts it to new_user, and on success stores the
     * server's pending user id and the entered details under the New* keys with WaitingSMSCode set
     * to 1, so activateUser can finish the process after the SMS code arrives. Errors come back as
     * the int codes above.
     */
    public static final int newUser(long telephone, String pwd,String userName, String prefix,String email,Context c) throws Resources.NotFoundException, ClientProtocolException, JSONException, URISyntaxException, IOException
    {
        int result;
        // The number is turned into a decimal string before the check, so a leading zero or a plus
        // sign cannot be part of it.
        if(!PhoneNumberUtils.isGlobalPhoneNumber(String.valueOf(telephone)))
            result= errorNumberNotValid;
        else
        {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

            // Whenever the SIM state is anything but absent, the password sent and stored is
            // replaced by "-1".
            if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT)
                pwd = "-1";

            // getJsonFromNewUser throws instead of returning null when the body is not JSON, so in
            // practice the else branch below is reached only if it returns null.
            JSONObject jsonObject = getJsonFromNewUser(telephone,pwd,userName,email);

            if (jsonObject != null)
            {
                try
                {
                    // The happy path needs both ID_MBUSER and EXPIRE_DATE in the reply. If either
                    // is missing, the JSONException jumps to the error branch before commit(), so
                    // none of the queued puts are saved.
                    SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("NewIdUserOnServer", jsonObject.getLong("ID_MBUSER"));
                    editor.putLong("NewTelphoneNumberAccount", telephone);
                    editor.putString("NewInternationalPrefix", prefix);
                    editor.putString("NewPwd", pwd);
                    editor.putString("NewName", userName);
                    editor.putString("NewEmail", email);
                    // ExpiredDate is written into the same key that setAccount and logOut use,
                    // before any account is active.
                    editor.putLong("ExpiredDate", jsonObject.getLong("EXPIRE_DATE"));
                    editor.putInt("WaitingSMSCode", 1);
                    editor.commit();
                    result= ok;
                }
                catch (JSONException e)
                {
                    // Runs when the reply lacked the success fields. Only the first ERROR entry's
                    // CODE decides the result, and an empty ERROR array gives ok.
                    try
                    {
                        JSONArray error = jsonObject.getJSONArray("ERROR");

                        // Mapping of the first code: 8 gives errorNumberNotValid, 9 gives
                        // errorGenericSendSms, 2 gives errorNumberExisting, 7 stores a blank
                        // pending registration and gives errorAccountNoActive, and anything else
                        // gives errorGenericSendSms.
                        if (error.length()>0)
                        {
                            int code= error.getJSONObject(0).getInt("CODE");
                            if (code==8)
                                result= errorNumberNotValid;
                            else if (code==9)
                                result= errorGenericSendSms;
                            else if (code==2)
                                result = errorNumberExisting;
                            else if (code==7)
                            {
                                // Code 7 still stores the server id, phone and prefix with a blank
                                // password, name and email, and sets WaitingSMSCode to 1, so the
                                // activation screen can resume for this number.
                                SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putLong("NewIdUserOnServer", jsonObject.getLong("ID_MBUSER"));
                                editor.putLong("NewTelphoneNumberAccount", telephone);
                                editor.putString("NewInternationalPrefix", prefix);
                                editor.putString("NewPwd", "");
                                editor.putString("NewName", "");
                                editor.putString("NewEmail", "");
                                editor.putLong("ExpiredDate", 0);
                                editor.putInt("WaitingSMSCode", 1);
                                editor.commit();
                                result = errorAccountNoActive;
                            }
                            else
                                result= errorGenericSendSms;
                        }
                        else
                            result= ok;
                    }
                    catch(JSONException ex)
                    {
                        result=errorGenericSendSms;
                    }
                }
            }
            else
                result=errorNumberNotValid;
        }

        return result;
    }

    /**
     * Sends the registration request to new_user and returns the parsed reply. An empty or
     * non-JSON body makes the JSONObject constructor throw JSONException to the caller.
     */
    private static JSONObject getJsonFromNewUser(long tel,String pwd,String userName,String email) throws Resources.NotFoundException, ClientProtocolException, JSONException, URISyntaxException, IOException
    {
        JSONObject jo = new JSONObject();
        jo.put("PHONE",tel);
        jo.put("PWD",pwd);
        jo.put("EMAIL",email);
        jo.put("NAME",userName);
        // The phone is sent as a JSON number, not a string.
        jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;
        // Every request method repeats this switch: SERVER plus the script path, or the same path
        // on a hard-coded host when IP_STATICO is non-zero.
        if(IP_STATICO==0)
            url = new URL(SERVER + "/new_user.php");
        else
            url = new URL("https://203.0.113.42/new_user.php");


        // A new DefaultHttpClient is created for every request, and the JSON body is sent as UTF-8
        // with JSON content headers.
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        // execute blocks until the response arrives, so this has to run off the main thread; on
        // Android a network call on the main thread fails with NetworkOnMainThreadException.
        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();
        String res = "";
        // Without an entity the body stays "", which the JSONObject constructor rejects with a
        // JSONException.
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();

        }

        // The reply is returned as is; newUser decides between the success fields and the ERROR
        // array.
        JSONObject obj = new JSONObject(res);

        return obj;
    }

    /**
     * Uploads the account's payment fields to update_payment_info and returns the server's RESULT.
     * When RESULT is 0, the account is flagged as sent and saved. A caught network or JSON
     * exception returns 0 and leaves the account untouched.
     */
    public static int updatePaymentInfoOnSever(Account account, Context context,HelperDB hDB, SQLiteDatabase db)
    {
        int result = 0;
        JSONObject jo = new JSONObject();
        JSONObject jobj;

        try
        {
            jo.put("ID_MBUSER",account.getId_user());
            jo.put("PWD",account.getPwd());
            jo.put("EXPIRE_DATE",account.getExpiredDate());
            jo.put("FIRST_INSTALLATION_DATE",account.getInstallationDate());
            jo.put("FIRST_SUBSCRIPTION_DATE",account.getFirstSubscriptionDate());
            jo.put("ORDER_ID",account.getOrderId());
            jo.put("PURCHASE_TOKEN",account.getPurchaseToken());
            jo.put("SUBSCRIPTION_PRICE",account.getSubscriptionPrice());
            jo.put("PRODUCT_ID",account.getProductId());
            jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

            URL url;

            // This request has no network check of its own; alignDBInwithDBServer checks
            // connectivity before calling it.
            if(IP_STATICO==0)
                url = new URL(SERVER + "/update_payment_info.php");
            else
                url = new URL("https://203.0.113.42/update_payment_info.php");

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url.toURI());
            httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept-Encoding", "application/json");
            httpPost.setHeader("Accept-Language", "en-US");

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String res = "";
            if (entity != null)
            {
                InputStream in = entity.getContent();
                res = convertStreamToString(in);
                in.close();
            }

            // RESULT is read before anything is changed locally, so a reply without RESULT leaves
            // the account untouched.
            jobj = new JSONObject(res);
            result=jobj.getInt("RESULT");
            // Only RESULT 0 sets the sent flag; any other RESULT is returned unchanged to the
            // caller.
            if(result==0)
            {
                account.setSentInfoPaymentToServer(true);
                hDB.updateAccount(account, db);
            }
        }
        catch (ClientProtocolException e) {}
        catch (JSONException e) {}
        catch (URISyntaxException e) {}
        catch (IOException e) {}

        // The four empty catch blocks return the initial 0, without the local update.
        return result;
    }

    /**
     * Returns false for every input; the arguments are not read.
     */
    public static boolean isAppExpired(Account account, Context context,HelperDB hDB, SQLiteDatabase db)
    {
        return false;
    }

    /**
     * Finishes a registration with the SMS code. On RESULT 0 it builds a local Account from the
     * reply, inserts it together with the user's own contact, clears the pending New* keys, and
     * makes the account current through setAccount. It returns true only on that path; otherwise
     * ErrToShow may be set and false is returned.
     */
    public static boolean activateUser (String smsCode, long IdMbUser, Context context,HelperDB hDB,SQLiteDatabase db) throws Resources.NotFoundException, ClientProtocolException, JSONException, URISyntaxException, IOException
    {
        Boolean resultV = false;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        // The prefix saved by newUser; "-1" is used when no registration is pending.
        String prefix = settings.getString("NewInternationalPrefix", "-1");

        // Non-numeric codes throw NumberFormatException from sendRequestActivateUser, and an
        // unreadable reply throws JSONException; both reach the caller.
        JSONObject obj = sendRequestActivateUser(smsCode, IdMbUser);

        try
        {
            // A reply without RESULT jumps to the ERROR handling below.
            int result=obj.getInt("RESULT");
            if (result==0)
            {
                long expireDate = obj.getLong("EXPIRE_DATE");
                long firstInstallation = obj.getLong("FIRST_INSTALLATION_DATE");
                long id_mbuser = obj.getLong("ID_MBUSER");
                long tel = obj.getLong("PHONE");
                String name = obj.getString("NAME");
                String email = obj.getString("EMAIL");
                // PWD is optional in the reply; when it is missing, the password saved by newUser
                // under NewPwd is used.
                String pwd ="";
                try
                {
                    pwd = obj.getString("PWD");
                }
                catch(JSONException j)
                {
                    pwd = settings.getString("NewPwd", "");
                }

                // The new account starts with a zero first-subscription date, empty order id and
                // purchase token, the price string "0,00" and an empty product id, following the
                // argument order used in logIn.
                Account account = new Account(tel,id_mbuser,pwd,name,false, prefix,email,expireDate,firstInstallation,0,"","","0,00", "");
                // Marked as already sent, so alignDBInwithDBServer does not upload payment info
                // for a brand-new account.
                account.setSentInfoPaymentToServer(true);
                // addAccount returns the new local row id, or -1 on failure; that id becomes
                // IdAccount in preferences.
                long id = hDB.addAccount(account,db);

                // The user's own contact is created only if the account row was inserted. It
                // carries the local account id and server user id that getMyContact later uses for
                // its lookup.
                if(id!=-1)
                {
                    Contact c = new Contact((int)id,account.getId_user(),account.getTelephoneNumber(),account.getName(),account.getPicture(),account.getEmail(),false,false,null,false);
                    c.setPrefixInt(prefix);
                    c.setHide(false);
                    hDB.addContact(c, db);
                }

                // Resets every pending-registration key, including WaitingSMSCode set to 0, so the
                // app no longer waits for an SMS code.
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("NewIdUserOnServer", 0);
                editor.putLong("NewTelphoneNumberAccount", 0);
                editor.putString("NewInternationalPrefix", "-1");
                editor.putString("NewPwd", "");
                editor.putString("NewName", "");
                editor.putInt("WaitingSMSCode", 0);
                editor.putLong("ExpiredDate", 0);
                editor.putString("NewEmail", "");
                editor.commit();

                // The server user id stored here is the IdMbUser argument, not the ID_MBUSER field
                // from the reply.
                setAccount(tel,IdMbUser,(int)id, context,expireDate,firstInstallation);

                resultV = true;
            }

        }
        catch (JSONException e)
        {
            // If the reply has neither RESULT nor ERROR, this getJSONArray call throws a
            // JSONException out of the method.
            JSONArray error = obj.getJSONArray("ERROR");
            // Only the first error code is checked
            if (error.length() > 0 && error.getJSONObject(0).getInt("CODE") == 1013)
            {
                // ErrToShow keeps its previous value for any other error code; the caller reads it
                // to choose the message to show.
                ErrToShow = R.string.SMSCodeNotCorrect;
            }
            resultV = false;
        }
        return resultV;
    }

    /**
     * Posts the user id and SMS code to the activation script and returns the parsed reply.
     */
    private static JSONObject sendRequestActivateUser(String smsCode, long idUser) throws Resources.NotFoundException, ClientProtocolException, JSONException, URISyntaxException, IOException
    {
        JSONObject jo = new JSONObject();
        jo.put("ID_MBUSER",idUser);
        // The code is sent as a number, so leading zeros are lost ("0123" becomes 123) and
        // non-digits throw NumberFormatException.
        jo.put("SMS_CODE",Integer.parseInt(smsCode));
        // Activation uses protocol version 2, where most requests send 1.
        jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE_ATTIVAZIONE);

        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/service/auth_user.php");
        else
            url = new URL("https://203.0.113.42/service/auth_user.php");
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());
        httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();

        }

        JSONObject obj = new JSONObject(res);

        return obj;
    }


    /**
     * Asks the server to email a forgotten password for a phone number. It returns RESULT when
     * present and keeps the reply's EMAIL in the static email field, or "" when EMAIL is missing.
     * Error replies become codes, and code 7 also stores a pending activation.
     */
    public static int sendEmailForgottenPassword(long phoneNumber, String prefix,HelperDB hDB, SQLiteDatabase db, Context context) throws JSONException, URISyntaxException, ClientProtocolException, IOException
    {
        // -1 is only a starting value; every path below replaces it with RESULT or one of the
        // error codes.
        int result = -1;
        JSONObject jobj = new JSONObject();
        jobj.put("PHONE",phoneNumber);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/send_forgotten_pwd.php");
        else
            url = new URL("https://203.0.113.42/send_forgotten_pwd.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());
        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();

        }

        JSONObject obj = new JSONObject(res);

        // A RESULT field means the request was accepted, whatever its value; only a missing RESULT
        // leads to the ERROR scan.
        try
        {
            result = obj.getInt("RESULT");

            // The email is optional in the reply, and a missing one is stored as "".
            try
            {
                email = obj.getString("EMAIL");
            }
            catch(JSONException e)
            {
                email = "";
            }
        }
        catch (JSONException e)
        {
            try
            {
                // Unlike newUser, the whole ERROR array is scanned. For example,
                // [{CODE:5},{CODE:7}] skips 5 and stops at 7, giving errorAccountNoActive; the
                // first entry with code 1 or 7 wins.
                JSONArray error = obj.getJSONArray("ERROR");
                boolean resultFound = false;
                // Each entry must contain CODE, because a missing key throws into the outer catch
                // and gives errorGenericRequestPwd.
                for (int i = 0; i < error.length(); i++)
                {
                    if(error.getJSONObject(i).getInt("CODE") == 1 )
                    {
                        result = errorUserNotRegistred;
                        resultFound = true;
                        break;
                    }

                    if(error.getJSONObject(i).getInt("CODE") == 7)
                    {
                        // Same pending-activation record as in newUser, with WaitingSMSCode set to
                        // 1, so the user can then enter the SMS code.
                        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("NewIdUserOnServer", obj.getLong("ID_MBUSER"));
                        editor.putLong("NewTelphoneNumberAccount", phoneNumber);
                        editor.putString("NewInternationalPrefix", prefix);
                        editor.putString("NewPwd", "");
                        editor.putString("NewName", "");
                        editor.putString("NewEmail", "");
                        editor.putLong("ExpiredDate", 0);
                        editor.putInt("WaitingSMSCode", 1);
                        editor.commit();
                        result = errorAccountNoActive;
                        resultFound = true;
                        break;
                    }
                }

                // An empty ERROR array, or codes other than 1 and 7, give errorGenericRequestPwd.
                if(!resultFound)
                    result = errorGenericRequestPwd;
            }
            catch (JSONException e1)
            {
                result = errorGenericRequestPwd;
            }

        }
        return result;
    }

    /**
     * Asks the server to delete the account identified by server id and password and returns
     * RESULT, or an error code. Nothing in the local database or preferences is changed here.
     */
    public static int requestDeleteAccount(long id_mbuser,String password, HelperDB hDB, SQLiteDatabase db, Context context) throws JSONException, URISyntaxException, ClientProtocolException, IOException
    {
        int result = -1;
        JSONObject jobj = new JSONObject();
        jobj.put("ID_MBUSER",id_mbuser);
        jobj.put("PWD",password);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/service/delete_account.php");
        else
            url = new URL("https://203.0.113.42/service/delete_account.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());
        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();

        }

        // As elsewhere, an empty or non-JSON body throws JSONException to the caller before any
        // RESULT handling.
        JSONObject obj = new JSONObject(res);

        try
        {
            result = obj.getInt("RESULT");
        }
        catch (JSONException e)
        {
            // The ERROR scan looks only for code 1 (errorUserNotRegistred); any other content
            // gives errorGenericDeleteAccount.
            try
            {
                JSONArray error = obj.getJSONArray("ERROR");
                boolean resultFound = false;
                for (int i = 0; i < error.length(); i++)
                {
                    if(error.getJSONObject(i).getInt("CODE") == 1 )
                    {
                        result = errorUserNotRegistred;
                        resultFound = true;
                        break;
                    }

                }

                // Reached when the array is empty or no entry has code 1.
                if(!resultFound)
                    result = errorGenericDeleteAccount;
            }
            catch (JSONException e1)
            {
                result = errorGenericDeleteAccount;
            }

        }
        return result;
    }




    /**
     * Requests another SMS code for the pending registration. It returns a string resource id, not
     * one of the int codes above, and returns -1 when no registration is pending or the ERROR
     * array is empty.
     */
    private static int sendNewSMSCode(Context c) throws URISyntaxException, ClientProtocolException, IOException , JSONException
    {
        int result = -1;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        // newUser, logInByServer and sendEmailForgottenPassword store the pending server id under
        // this key; activateUser resets it to 0.
        long cod = settings.getLong("NewIdUserOnServer", 0);

        // Without a pending id no request is sent and -1 is returned.
        if(cod!=0)
        {

            JSONObject jobj = new JSONObject();
            jobj.put("ID_MBUSER",cod);
            jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

            URL url;
            if(IP_STATICO==0)
                url = new URL(SERVER + "/send_sms.php");
            else
                url = new URL("https://203.0.113.42/send_sms.php");

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url.toURI());
            httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept-Encoding", "application/json");
            httpPost.setHeader("Accept-Language", "en-US");

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();

            String res = "";
            if (entity != null)
            {
                InputStream in = entity.getContent();
                res = convertStreamToString(in);
                in.close();

            }

            // Success is a reply with RESULT, whose value is stored in numberOfSMSSent for
            // testNewSMSCode.
            try
            {
                JSONObject obj = new JSONObject(res);
                // The reply is parsed again in the catch block, because the first parse is local
                // to the try block.
                numberOfSMSSent = obj.getInt("RESULT");
                result = R.string.SendSMSCode;
            }
            catch (JSONException e)
            {
                try
                {
                    JSONObject obj = new JSONObject(res);
                    JSONArray error = obj.getJSONArray("ERROR");

                    // First-code mapping: 1014 gives NumberOfSmsExceeded, 8 gives
                    // errorPhoneNumberNotCorrect, and everything else gives
                    // error_generic_send_sms.
                    if (error.length()>0)
                    {
                        int code= error.getJSONObject(0).getInt("CODE");
                        if(code==1014)
                            result = R.string.NumberOfSmsExceeded;
                        else if(code==8)
                            result = R.string.errorPhoneNumberNotCorrect;
                        else if(code==9)
                            result = R.string.error_generic_send_sms;
                        else
                            result = R.string.error_generic_send_sms;
                    }
                }
                catch(JSONException ex)
                {
                    result = R.string.error_generic_send_sms;
                }
            }
        }

        return result;
    }

    /**
     * Public entry point; it passes the result and exceptions of sendNewSMSCode through unchanged.
     */
    public static int requestNewSMSCode(Context c) throws JSONException, URISyntaxException, ClientProtocolException, IOException
    {
        return sendNewSMSCode(c);
    }

    /**
     * Decides from numberOfSMSSent whether another code may be requested. 2 and 3 give false, and
     * 3 also shows the over-limit toast; any other value, including the initial 0, gives true.
     */
    public static boolean testNewSMSCode(Context c)
    {
        boolean result = true;
        if(numberOfSMSSent==2)
            result = false;
        else if(numberOfSMSSent==3)
        {
            Toast.makeText(c, R.string.NumberOfSmsExceeded, Toast.LENGTH_LONG).show();
            result = false;
        }


        return result;
    }

    /**
     * Reads the whole stream line by line and appends "\n" after each line, so "a\r\nb" becomes
     * "a\nb\n". It uses the platform default charset. A read error is printed and the text read so
     * far is returned.
     */
    private static String convertStreamToString(InputStream in)
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try
        {
            // readLine strips the terminator, which is why one "\n" is added back per line,
            // including after the last line.
            while ((line = reader.readLine()) != null)
                sb.append(line + "\n");
        }

        catch (IOException e)
        {e.printStackTrace();}
        finally
        {
            // The stream is closed here in every case; callers also call close() afterwards.
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                Log.e("REST_CLIENT", "ConvertStreamToString: " + e.getMessage());
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Logs in, first against the local database and then, if the phone is unknown locally, against
     * the server. A server success (RESULT 0 or errorAccountExpired) creates the local account and
     * own contact, makes them current and sets login_server. It returns ok or an error code; a
     * local password mismatch never reaches the network.
     */
    public static int logIn(long tel,String pwd,boolean pwdSaved,String prefix,HelperDB hDB, SQLiteDatabase db,Context c)
    {
        int id;
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // HelperDB is expected to return an Account object even when no row matches; a number that
        // does not match tel is what sends the call to the server path.
        Account a = getAccountInfoByTelephone(tel,hDB,db);
        int result;

        // A local account with this phone is authenticated only by comparing the stored password,
        // without contacting the server.
        if(a.getTelephoneNumber()==tel)
        {
            // String equality is exact and case-sensitive; pwd must not be needed non-null here
            // since equals is called on the stored value.
            if(a.getPwd().equals(pwd))
            {
                result = ok;
                // Saves whether the user chose to keep the password, then makes this account
                // current through setAccount.
                a.setPwdSaved(pwdSaved);
                hDB.updateAccount(a, db);
                setAccount(a.getTelephoneNumber(), a.getId_user(), a.get_id(), c,a.getExpiredDate(),a.getInstallationDate());
            }
            else
                result = errorPwdOrUsedIdNotCorrect;
        }
        else
        {
            // With no active network, or a network that is not connected, the result is
            // errorNoNetwork and nothing is stored.
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null)
            {
                if (info.isConnected())
                {
                    try
                    {
                        // On success logInByServer has filled the static idAccountOnServer,
                        // nameAccount, email and similar fields that are read just below.
                        result = logInByServer(tel,pwd,c,prefix);
                        // -9 equals errorAccountExpired, so an expired account is still stored and
                        // made current; the -9 is still returned for the caller to handle.
                        if(result == 0 || result == -9)
                        {
                            Account newAccount = new Account(tel, idAccountOnServer, pwd, nameAccount, pwdSaved, prefix, email,expiredAccount,installationAccount,firstSubscriptionAccount,orderId,purchaseToken,"0,00","");
                            newAccount.setSentInfoPaymentToServer(true);
                            newAccount.setPicture(picture);
                            // The local row id is narrowed to int; -1 means the insert failed.
                            id = (int)hDB.addAccount(newAccount,db);

                            // Without a local account row no own contact is created, yet
                            // setAccount below still runs with the id -1.
                            if(id != -1)
                            {
                                Contact newContact = new Contact(id, newAccount.getId_user(), newAccount.getTelephoneNumber(), newAccount.getName(), newAccount.getPicture(), newAccount.getEmail(), false, false, null,false);
                                newContact.setPrefixInt(prefix);
                                newContact.setHide(false);
                                hDB.addContact(newContact, db);
                            }

                            // The expiry and installation dates come from the newly built Account,
                            // which carries the server's values.
                            setAccount(tel, idAccountOnServer, id, c,newAccount.getExpiredDate(),newAccount.getInstallationDate());



                            // A photo cached under this local account id is deleted so the picture
                            // from the server is used in its place.
                            String FILENAME = MB_UserPhotoActivity.mbeansFolderName + File.separator + String.valueOf(id)+ ".png";
                            File f = new File(FILENAME);

                            if(f.exists())
                                f.delete();

                            // Records that this login came from the server.
                            editor.putBoolean("login_server", true);
                            editor.commit();
                        }


                    }
                    catch (ClientProtocolException e)
                    {
                        result = errorInLogin;
                    }
                    catch (JSONException e)
                    {
                        result = errorInLogin;
                    }
                    catch (URISyntaxException e)
                    {
                        result = errorInLogin;
                    }
                    catch (IOException e)
                    {
                        result = errorInLogin;
                    }
                }
                else
                    result = errorNoNetwork;
            }
            else
                result = errorNoNetwork;
        }

        return result;
    }

    /**
     * Changes the password on the server and returns RESULT or an error code. The locally stored
     * password is not changed here. Exceptions map to codes: JSON problems give
     * errorAligningProblemWithJsonFormat, I/O problems give errorAligningProblemWithServer, and
     * the rest give errorAligningGeneric.
     */
    public static int modifyPwd(long idUser,String old_pwd,String new_pwd,Context c)
    {
        JSONObject jobj;
        int result;
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // Connectivity is checked first; without it no request is built and errorNoNetwork is
        // returned.
        if (info != null)
        {
            if (info.isConnected())
            {
                try
                {
                    JSONObject jo = new JSONObject();
                    jo.put("ID_MBUSER",idUser);
                    jo.put("PWD",old_pwd);
                    jo.put("NEW_PWD",new_pwd);
                    jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

                    // This request always goes to SERVER and ignores IP_STATICO.
                    URL url = new URL(SERVER + "/modify_pwd.php");
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url.toURI());
                    httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
                    httpPost.setHeader("Content-Type", "application/json");
                    httpPost.setHeader("Accept-Encoding", "application/json");
                    httpPost.setHeader("Accept-Language", "en-US");

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();

                    String res = "";
                    if (entity != null)
                    {
                        InputStream in = entity.getContent();
                        res = convertStreamToString(in);
                        in.close();
                    }

                    jobj = new JSONObject(res);
                    // A reply without RESULT throws JSONException, which maps to
                    // errorAligningProblemWithJsonFormat.
                    result=jobj.getInt("RESULT");
                }
                catch (ClientProtocolException e)
                {
                    result = errorAligningGeneric;
                }
                catch (JSONException e)
                {
                    result = errorAligningProblemWithJsonFormat;
                }
                catch (URISyntaxException e)
                {
                    result = errorAligningGeneric;
                }
                catch (IOException e)
                {
                    result = errorAligningProblemWithServer;
                }
            }
            else
                result = errorNoNetwork;
        }
        else
            result = errorNoNetwork;

        return result;
    }

    /**
     * Sends the phone and password to login.php and returns RESULT, or an error code, after
     * filling the static account fields from the reply. logIn reads those fields right after this
     * returns.
     */
    private static int logInByServer(long tel,String pwd,Context c, String prefix) throws URISyntaxException, ClientProtocolException, IOException, JSONException
    {
        int result;
        JSONObject jobj = new JSONObject();
        jobj.put("PHONE",tel);
        jobj.put("PWD",pwd);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        // Like modifyPwd, login always uses SERVER regardless of IP_STATICO.
        URL url = new URL(SERVER + "/login.php");
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        // All ten fields must be present. If RESULT parses but, say, PURCHASE_TOKEN is missing,
        // the catch block replaces the result and some static fields may already have been
        // overwritten.
        try
        {
            JSONObject obj = new JSONObject(res);
            result=obj.getInt("RESULT");
            // These static fields are overwritten field by field, so a reply that fails part-way
            // leaves a mix of new and old values.
            idAccountOnServer = obj.getLong("ID_MBUSER");
            nameAccount = obj.getString("NAME");
            expiredAccount = obj.getLong("EXPIRE_DATE");
            email = obj.getString("EMAIL");
            picture = obj.getString("PICTURE");
            installationAccount = obj.getLong("FIRST_INSTALLATION_DATE");
            firstSubscriptionAccount = obj.getLong("FIRST_SUBSCRIPTION_DATE");
            orderId = obj.getString("ORDER_ID");
            purchaseToken = obj.getString("PURCHASE_TOKEN");
        }
        catch (JSONException e)
        {
            // The body is parsed again so that ERROR can be read. A body that is not JSON fails
            // again and gives errorInLogin.
            try
            {
                JSONObject obj = new JSONObject(res);
                JSONArray arr = obj.getJSONArray("ERROR");
                if (arr.length()>0)
                {
                    JSONObject error= arr.getJSONObject(0);
                    result=error.getInt("CODE");
                    // Code 1 gives errorPwdOrUsedIdNotCorrect, 7 stores a pending activation and
                    // gives errorAccountNoActive, and any other code or an empty array gives
                    // errorInLogin.
                    if (result==1)
                        result=errorPwdOrUsedIdNotCorrect;
                    else if (result==7)
                    {
                        // Same pending-activation record written by newUser, with WaitingSMSCode
                        // 1, so the caller can send the user to SMS activation.
                        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putLong("NewIdUserOnServer", obj.getLong("ID_MBUSER"));
                        editor.putLong("NewTelphoneNumberAccount", tel);
                        editor.putString("NewInternationalPrefix", prefix);
                        editor.putString("NewPwd", "");
                        editor.putString("NewName", "");
                        editor.putString("NewEmail", "");
                        editor.putLong("ExpiredDate", 0);
                        editor.putInt("WaitingSMSCode", 1);
                        editor.commit();
                        result = errorAccountNoActive;
                    }
                    else
                        result=errorInLogin;
                }
                else
                    result=errorInLogin;
            }
            catch(JSONException ex)
            {
                result=errorInLogin;
            }

        }
        return result;
    }

    /**
     * Clears the current-login keys by writing zeros, after which getCurrentAccount and
     * getMyContact return null. The local account, contacts and items stay in the database.
     */
    public static void logOut(Context c)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("TelphoneNumberAccount", 0);
        editor.putLong("IdUserOnServer", 0);
        editor.putInt("IdAccount", 0);
        editor.putLong("ExpiredDate", 0);
        editor.putLong("FirstInstallationDate", 0);
        // new_user and login_server are reset along with the account keys.
        editor.putBoolean("new_user", false);
        editor.putBoolean("login_server", false);

        editor.commit();
    }

    /**
     * Treats a device as a tablet when it has no SIM or no phone radio. A phone without a SIM
     * therefore also counts as a tablet.
     */
    public static boolean isTablet(Context c)
    {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT ||
                tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? true : false;
    }

    public static MBean getMbeanInfoById(int id_mbean,HelperDB hDB, SQLiteDatabase db)
    {
        MBean m = hDB.getMbeanInfobyId(id_mbean, db);
        return m;
    }

    public static Contact getContactInfoById(int id_contact,HelperDB hDB, SQLiteDatabase db)
    {
        Contact c = hDB.getContactInfoById(db,id_contact);
        return c;
    }

    public static Account getAccountInfoByTelephone(long tel,HelperDB hDB, SQLiteDatabase db)
    {
        Account a = hDB.getAccountInfo(tel,db);
        return a;
    }

    public static Feedback getFeedbackInfoById(int id_mbean,int id_contact,HelperDB hDB, SQLiteDatabase db)
    {
        Feedback f = hDB.getFeedbackInfoByIdMbeanIdContact(id_mbean, id_contact, db);
        return f;
    }


    public static ArrayList<Contact> getAllContactsInGroup(Account current_account,int idGroup, HelperDB hDB,SQLiteDatabase db){
        return hDB.getAllContactsInGroup( current_account,db,idGroup);
    }
    /**
     * The HelperDB result is cast to ArrayList, so a different List type from HelperDB would throw
     * ClassCastException.
     */
    public static ArrayList<Contact> getAllContacts(HelperDB hDB, SQLiteDatabase db,Context context){
        return (ArrayList<Contact>)hDB.getAllContacts(db,true, context);
    }

    public static void inserisciAggiornaGruppo(Contact gruppo, ArrayList<Contact> contattiSelez, HelperDB hDB,SQLiteDatabase db)
    {
        hDB.inserisciAggiornaGruppo(db, gruppo, contattiSelez);
    }

    public static void updateAccount(Account a,HelperDB hDB, SQLiteDatabase db)
    {
        hDB.updateAccount(a, db);
    }

    /**
     * Delegates to PhoneNumberUtils.formatNumber, which returns a display-formatted string, not
     * the digits-only form produced by getInternationalPhoneNumber.
     */
    private static String getNumberInInternationalFormat(String number)
    {
        return PhoneNumberUtils.formatNumber(number);

    }
    public static void deleteContact(Contact selContact,HelperDB hDB, SQLiteDatabase db)
    {
        hDB.removeContact(selContact.getIdContact(),db);
    }

    public static int updateContact(Contact selContact,HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.updateContactById(selContact,db);
    }

    public static long addContact(Contact contact,HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.addContact(contact,db);
    }
    /**
     * Looks a contact up by phone within one local account; the final true is passed to HelperDB
     * unchanged.
     */
    public static Contact checkExistenceContact(long tel,int id_account,HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.checkExistanceContact(tel, db, id_account,true);
    }

    public static int updateMbean(MBean m,HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.updateMBean(m, db);
    }

    public static ArrayList<MBean> getMBeansToRead(Context c,HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.getMBeansToRead(db, c);
    }

    public static ArrayList<MBean> getMBeansToDelete(Context c,HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.getMBeansToDelete(db, c);
    }

    public static int getIdContactByIdUser(long idUser,int account_id, HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.getIdLocalContactFromIdUser( idUser, account_id, db);
    }

    public static int getIdContactByTelephone(long tel,int account_id, HelperDB hDB, SQLiteDatabase db)
    {
        return hDB.getIdLocalContactFromTelephone( tel, account_id, db);
    }

    /**
     * Deletes an item locally: state 3 and not sent are saved so a later alignSendBean pass
     * reports the deletion, and the calendar event is removed. When the caller's user id differs
     * from the item's creator, the row is also deleted at once. It returns 0 in every case.
     */
    public static int deleteMbean(MBean m,HelperDB hDB, SQLiteDatabase db,Context c,Long id_user)
    {
        int row_modified = 0;
        // State 3 is what sendMbean checks to delete the row after the server accepts it, and what
        // getMbeansAndFeedBacks applies when the server reports it.
        m.setState(3);
        m.setSent(false);
        hDB.updateMBean(m, db);
        // The calendar result is not checked, so an event that is already gone does not stop the
        // deletion.
        deleteMbeanFromCalendar(m.getEventId(),c);
        // id_user is a Long compared with compareTo, so a null argument throws before the row is
        // removed. For the creator's own items, the row stays until the server confirms.
        if(id_user.compareTo(m.getId_user())!=0)
            hDB.removeMBean(m, db);
        // row_modified is never reassigned, so the return value is always 0.
        return row_modified;
    }

    /**
     * Deletes the row at once without marking it for the server, and returns the HelperDB count.
     */
    public static int removeMbeanFromDb(MBean m,HelperDB hDB, SQLiteDatabase db,Context c)
    {
        int row_modified = hDB.removeMBean(m, db);
        return row_modified;
    }

    /**
     * Returns the Account for the stored TelphoneNumberAccount, or null when nobody is logged in
     * (key 0).
     */
    public static Account getCurrentAccount(Context c,HelperDB hDB, SQLiteDatabase db)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        long cod = settings.getLong("TelphoneNumberAccount", 0);
        Account a = null;
        // The database is queried only for a non-zero number.
        if(cod != 0)
            a = hDB.getAccountInfo(cod, db);

        return a;
    }

    /**
     * Finds the user's own contact from the stored server user id and local account id; it returns
     * null when the user id is 0.
     */
    public static Contact getMyContact(Context c,HelperDB hDB, SQLiteDatabase db)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        long cod = settings.getLong("IdUserOnServer", 0);
        int id = settings.getInt("IdAccount", 0);
        Contact contact = null;

        // The lookup needs both keys, and setAccount writes them together.
        if(cod != 0)
        {
            contact = hDB.getContactInfoByIdUser(db, cod,id);
        }

        return contact;
    }

    /**
     * Returns the stored local account id, or 0 after logOut or before any login.
     */
    public static int getCurrentIdAccount(Context c)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
        int id = settings.getInt("IdAccount", 0);
        return id;
    }


    /**
     * Runs one sync pass for the current account and returns false on any failure. Status goes
     * into MBeanService.errorAligning and errorAligningContacts for the service to read. The steps
     * run in order and must stay in order: pending uploads, contact alignment, sending local items
     * and feedback, downloading changes, forced picture refresh, and finally saving the new
     * LAST_UPDATE.
     */
    public static boolean alignDBInwithDBServer(Context c,HelperDB hDB, SQLiteDatabase db)
    {
        boolean result = true;
        // Both status fields are reset at the start of each pass; contacts stay at -1 until the
        // first-run contact import finishes.
        MBeanService.errorAligning = 0;
        MBeanService.errorAligningContacts = -1;

        try
        {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            // Without a connected network no step runs, and the result is false with
            // errorNoNetwork.
            if (info != null && info.isConnected())
            {
                Account account = getCurrentAccount(c,hDB,db);
                // No account, a non-positive phone, or an address-book import in progress all skip
                // the pass and still return true.
                if (account != null && account.getTelephoneNumber()>0 && !MBeanService.startImportRubric)
                {
                    try
                    {
                        Contact myContact = hDB.getContactInfoByIdUser(db, account.getId_user(), account.get_id());

                        // The payment upload runs first and its RESULT is ignored; the flag is
                        // cleared regardless of what the server answered.
                        if(updateInfoPaymentAccount)
                        {
                            writeToFileLog("UpdateInfoPaymentOnServer",1);
                            updatePaymentInfoOnSever(account, c, hDB, db);
                            writeToFileLog("UpdateInfoPaymentOnServer",2);
                            // Cleared only when the upload returns, so an exception thrown earlier
                            // in the pass leaves the flag set for the next pass.
                            updateInfoPaymentAccount = false;
                        }

                        // The first-run import is gated by the FIRSTUPDATE_CONTACT string
                        // preference (default "ON") and switched off only after all three steps
                        // succeed. An exception part-way therefore repeats the whole import on the
                        // next pass.
                        if(Utility.getFromSharedPrefBool("FIRSTUPDATE_CONTACT", "ON","ON",c) && !MBeanService.startImportRubric)
                        {
                            writeToFileLog("alignContacts",1);
                            alignContacts(account,myContact,c,hDB,db);
                            writeToFileLog("alignContacts",2);
                            writeToFileLog("alignContactsInfo",1);
                            alignContactsInfo(account,myContact,c,hDB,db);
                            writeToFileLog("alignContactsInfo",2);
                            // The service's contact-alignment status is marked finished and
                            // successful before the id-user lookup, which can still throw.
                            MBeanService.finshAlignContacts = true;
                            MBeanService.errorAligningContacts = 0;
                            writeToFileLog("align_contact_id_mbuser",1);
                            getIdUserOfContacts(account,myContact,c,hDB,db);
                            writeToFileLog("align_contact_id_mbuser",2);
                            // Writing "OFF" stops getFromSharedPrefBool from matching "ON", so the
                            // import does not run again.
                            setOnSharedPrefStr("FIRSTUPDATE_CONTACT","OFF",c);
                            MBeanService.doAlignContactsInfo = false;
                        }

                        // Uploads the name, picture and email of the user's own contact; the
                        // server reply is not checked, and the flag is cleared afterwards.
                        if(updateImageAccount)
                        {
                            writeToFileLog("UpdateImageOnServer",1);
                            UpdateImageOnServer(hDB,db,c,account,myContact);
                            writeToFileLog("UpdateImageOnServer",2);
                            updateImageAccount = false;
                        }

                        // doAlignContactsInfo is a request flag from MBeanService. It refreshes
                        // contact info without the full address-book import and is cleared once
                        // done.
                        if(MBeanService.doAlignContactsInfo)
                        {
                            // The account's own profile is refreshed from the server only when no
                            // local payment or image change is still waiting to be uploaded.
                            if(!updateInfoPaymentAccount && !updateImageAccount)
                            {
                                writeToFileLog("alignAccountInfo",1);
                                alignAccountInfo(account,myContact,c,hDB,db);
                                writeToFileLog("alignAccountInfo",2);
                            }
                            writeToFileLog("alignContactsInfo",1);
                            alignContactsInfo(account,myContact,c,hDB,db);
                            writeToFileLog("alignContactsInfo",2);
                            writeToFileLog("align_contact_id_mbuser",1);
                            getIdUserOfContacts(account,myContact,c,hDB,db);
                            writeToFileLog("align_contact_id_mbuser",2);
                            MBeanService.doAlignContactsInfo = false;
                        }

                        // Local unsent items and feedback go up before the download, so rows this
                        // pass has just marked sent are handled by the getMbeansAndFeedBacks rules
                        // for sent items.
                        writeToFileLog("alignSendBean",1);
                        alignSendBean(account, myContact, c, hDB, db);
                        writeToFileLog("alignSendBean",2);
                        writeToFileLog("alignSendFeedback",1);
                        alignSendFeedback(account, myContact, c, hDB, db);
                        writeToFileLog("alignSendFeedback",2);
                        writeToFileLog("getMbeansAndFeedBacks",1);
                        // The server's new LAST_UPDATE is kept in a local variable and saved only
                        // at the very end.
                        long last_update = getMbeansAndFeedBacks(account, myContact, c, hDB, db);
                        writeToFileLog("getMbeansAndFeedBacks",2);
                        writeToFileLog("align_contact_picture_forced",1);
                        // Refreshes pictures for contacts flagged for download, including contacts
                        // that getFeedbacks created or updated during the download just above.
                        alignContactsInfoForced(account, myContact, c, hDB, db);
                        writeToFileLog("align_contact_picture_forced",2);
                        // Saving last_update only after every step succeeded means a failed pass
                        // asks again from the previous LAST_UPDATE next time.
                        account.setLastUpdate(last_update);
                        hDB.updateAccountLastUpdate(account, db);
                    }
                    catch (ClientProtocolException e)
                    {
                        writeToFileLog("Except "+e.toString(),0);
                        MBeanService.finshAlignContacts = true;
                        MBeanService.errorAligning = errorAligningGeneric;
                        result = false;
                    }
                    catch (JSONException e)
                    {
                        writeToFileLog("Except "+e.toString(),0);
                        MBeanService.errorAligning = errorAligningProblemWithJsonFormat;
                        result = false;
                        MBeanService.finshAlignContacts = true;
                    }
                    catch (URISyntaxException e)
                    {
                        writeToFileLog("Except "+e.toString(),0);
                        MBeanService.finshAlignContacts = true;
                        MBeanService.errorAligning = errorAligningGeneric;
                        result = false;
                    }
                    catch (IOException e)
                    {
                        writeToFileLog("Except "+e.toString(),0);
                        MBeanService.finshAlignContacts = true;
                        MBeanService.errorAligning = errorAligningProblemWithServer;
                        result = false;
                    }
                }
            }
            else
            {
                // No network also counts as a finished contact alignment, so anything waiting on
                // finshAlignContacts is not left waiting.
                MBeanService.finshAlignContacts = true;
                MBeanService.errorAligning = errorNoNetwork;
                result = false;
            }
        } catch(Exception e) {
            writeToFileLog("General Excaption: Except "+e.toString(),0);
            result = false;
        }

        return result;
    }

    /**
     * Sends every unsent item created by this account, one request each. When any recipient needs
     * an SMS, it flags a page refresh, waits a second, and posts one completion notification.
     */
    public static void  alignSendBean(Account account, Contact mycontact, Context context,HelperDB hDB, SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        // The list comes from HelperDB by server user id; items marked deleted (state 3) and not
        // yet sent are included and sent as deletions.
        List<MBean> mbeansList = hDB.getAllMbeansNotSentOfSingleAccount(db,account.getId_user());
        notifyNeedSMS = false;

        for(int i = 0; i < mbeansList.size(); i++)
        {
            MBean mBean = mbeansList.get(i);
            sendMbean(mBean, mycontact, hDB, db,account,context);

        }

        // notifyNeedSMS is set by sendMbean during the loop above and reset here after the
        // notification.
        if(notifyNeedSMS)
        {
            MBeanService.RefreshPage = true;
            try
            {
                // The one-second sleep blocks the calling thread; an interrupt just shortens it.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {}
            NotifyManager notifica = new NotifyManager(context);
            notifica.sendNotificationCompleteSMS();
            notifyNeedSMS = false;
        }
    }

    /**
     * Uploads unsent feedback in two passes: first the user's own feedback by local contact id,
     * then SMS feedback by server user id. Entries without a timestamp or a source user are
     * skipped and stay unsent.
     */
    public static void alignSendFeedback(Account a , Contact myContact, Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        int i;
        List<Feedback> feedbackList = hDB.getAllMyFeedbackNotSent(myContact.getIdContact(),db);

        for(i=0;i<feedbackList.size();i++)
        {
            // Both conditions must be positive: a time of 0 or a source user id of 0 or less
            // leaves the entry for a later pass.
            if(feedbackList.get(i).getTime()>0 && feedbackList.get(i).getId_user_source()>0)
                sendUpdatedFeedback(feedbackList.get(i),a,hDB,db);
        }

        feedbackList.clear();
        // The second list is keyed by the own contact's server user id, not by its local id like
        // the first list.
        feedbackList=hDB.getAllSMSFeedbackNotSent(myContact.getIdUser(),db);

        for(i=0;i<feedbackList.size();i++)
        {
            if(feedbackList.get(i).getTime()>0 && feedbackList.get(i).getId_user_source()>0)
                sendUpdatedFeedback(feedbackList.get(i),a,hDB,db);
        }
    }

    /**
     * Sends the phones of contacts that have no server user id to get_id_mbuser_contact. For each
     * active entry in the reply, the first contact with that phone and a different id gets the
     * server id, and HelperDB then merges contacts for the account.
     */
    public static void getIdUserOfContacts(Account account,Contact myContact,Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        int i,j;
        JSONArray jsonArray;
        // Only contacts without a server user id are sent, so each pass sends just the ones still
        // unresolved.
        List<Contact> contacts = hDB.getAllContactWithoutIdUser(c,account.get_id(),db);
        List<Long> phones = getTelephoneList(contacts);
        jsonArray = forceDownloadIdUser(phones,account,c,hDB,db,false);

        for (i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String s = jsonObject.getString("ACTIVE");

            // Only entries with ACTIVE "S" are applied; any other value is ignored.
            if (s.equals("S"))
            {
                for (j = 0; j < contacts.size(); j++)
                {
                    // Matching is by phone. Example: reply {PHONE:12345, ID_MBUSER:77} sets 77 on
                    // the first contact with phone 12345 whose id is not already 77, then stops.
                    if (jsonObject.getLong("PHONE")==contacts.get(j).getTelephone()
                            && jsonObject.getLong("ID_MBUSER")!=contacts.get(j).getIdUser())
                    {
                        contacts.get(j).setIdUser(jsonObject.getLong("ID_MBUSER"));
                        hDB.updateIdUserContact(contacts.get(j), db);
                        break;
                    }
                }
            }
        }
        // mergeContact runs even when the reply is empty.
        hDB.mergeContact( account.get_id(),db);
    }

    /**
     * Refreshes pictures for the contacts HelperDB flags for download. Active reply entries are
     * matched by server user id. Every flagged contact is then saved and unflagged, including
     * those the reply did not cover.
     */
    public static void alignContactsInfoForced(Account account,Contact myContact,Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        List<Contact> mbeansContacts = hDB.getAllContactForDownloadPicture(c,account.get_id(),db);
        List<Long> idUserList = getIdUserList(mbeansContacts);
        int i,j;

        // The final true/false argument of the forced-download helpers is not part of the request.
        JSONArray jsonArray = forceDownloadContactPicture(idUserList,account,c,hDB,db,false);

        for (i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String s = jsonObject.getString("ACTIVE");

            if (s.equals("S"))
            {
                for (j = 0; j < mbeansContacts.size(); j++)
                {
                    if (jsonObject.getLong("ID_MBUSER")==mbeansContacts.get(j).getIdUser())
                    {
                        mbeansContacts.get(j).setPicture(jsonObject.getString("PICTURE"));
                        break;
                    }
                }
            }
        }

        // This loop covers every contact in the list, not only those matched above, so a contact
        // the server did not return also loses its download flag.
        for(i=0;i<mbeansContacts.size();i++)
        {
            hDB.updateContact(mbeansContacts.get(i),db);
            hDB.updateDownloadPictureContact(mbeansContacts.get(i),false,db);
        }
    }

    /**
     * Pulls the account's own profile from align_account_info: name, email, expiry and
     * first-subscription date always, the picture only when non-empty. It saves them on the
     * account and on the own contact. A missing key throws JSONException to alignDBInwithDBServer.
     */
    public static void alignAccountInfo(Account account,Contact myContact,Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        JSONObject jo = new JSONObject();
        jo.put("ID_MBUSER",account.getId_user());
        jo.put("PWD",account.getPwd());
        // LAST_CHANGE sends the contacts timestamp kept by getJsonFromIdUserList.
        jo.put("LAST_CHANGE",account.getLastUpdateContacts());
        jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/align_account_info.php");
        else
            url = new URL("https://203.0.113.42/align_account_info.php");


        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();
        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();

        }

        JSONObject obj = new JSONObject(res);

        // These four fields are overwritten whatever their local values; an empty server picture
        // keeps the local one.
        account.setName(obj.getString("NAME"));
        account.setEmail(obj.getString("EMAIL"));
        account.setExpiredDate(obj.getLong("EXPIRE_DATE"));
        // getString is called twice on the same key; the comparison only decides whether to copy
        // it.
        if(!obj.getString("PICTURE").equals(""))
            account.setPicture(obj.getString("PICTURE"));
        account.setFirstSubscriptionDate(obj.getLong("FIRST_SUBSCRIPTION_DATE"));

        hDB.updateAccount(account, db);

        // The own contact mirrors the account's name, email and picture, so the contact lists show
        // the same values.
        myContact.setName(account.getName());
        myContact.setEmail(account.getEmail());
        if(!account.getPicture().equals(""))
            myContact.setPicture(account.getPicture());

        hDB.updateContact(myContact, db);

        // When the server sent a picture, the cached PNG named after the local account id is
        // deleted, so the new picture is used instead.
        if(!obj.getString("PICTURE").equals(""))
        {
            String FILENAME = MB_UserPhotoActivity.mbeansFolderName + File.separator + String.valueOf(account.get_id())+ ".png";
            File f = new File(FILENAME);

            if(f.exists())
                f.delete();
        }
    }

    /**
     * Refreshes the picture and email of the account's contacts from align_contact. Each active
     * reply entry is matched to a local contact first by server user id and then by phone; matched
     * contacts are saved with updateContactWithServerInfo.
     */
    public static void alignContactsInfo(Account account,Contact myContact,Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        List<Contact> mbeansContacts = new ArrayList<Contact>();
        List<Contact> mbeansContactsToUpdate = new ArrayList<Contact>();
        // The list may contain contacts without a server id (-1); for those the phone is sent
        // instead of the id.
        mbeansContacts =  hDB.getAllContactsOfSingleAccount(db, account.get_id(),account.getId_user(),true);
        List<Long> idUserList = getIdUserList(mbeansContacts);
        List<Long> telephoneList = getTelephoneList(mbeansContacts);
        int i,j;

        // This call also saves the reply's LAST_CHANGE on the account, so the next request asks
        // only for later changes.
        JSONArray jsonArray = getJsonFromIdUserList(idUserList,telephoneList,account,c,hDB,db);

        for (i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String s = jsonObject.getString("ACTIVE");

            if (s.equals("S"))
            {
                for (j = 0; j < mbeansContacts.size(); j++)
                {
                    // The first contact that matches either way wins. Example: entry {ID_MBUSER:5,
                    // PHONE:12345} matches contact j with id 5 directly, or else the first contact
                    // before it in the list whose phone is 12345.
                    if (jsonObject.getLong("ID_MBUSER")==mbeansContacts.get(j).getIdUser())
                    {
                        mbeansContacts.get(j).setPicture(jsonObject.getString("PICTURE"));
                        mbeansContacts.get(j).setEmail(jsonObject.getString("EMAIL"));
                        mbeansContactsToUpdate.add(mbeansContacts.get(j));
                        break;
                    }
                    else if (jsonObject.getLong("PHONE")>0 && (jsonObject.getLong("PHONE")==mbeansContacts.get(j).getTelephone()) )
                    {
                        // A phone match also gives the contact its server user id, so later passes
                        // can match it by id.
                        mbeansContacts.get(j).setIdUser(jsonObject.getLong("ID_MBUSER"));
                        mbeansContacts.get(j).setPicture(jsonObject.getString("PICTURE"));
                        mbeansContacts.get(j).setEmail(jsonObject.getString("EMAIL"));
                        mbeansContactsToUpdate.add(mbeansContacts.get(j));
                        break;
                    }
                }
            }
        }

        // Only the matched contacts are written back, each once per matching reply entry.
        for(i=0;i<mbeansContactsToUpdate.size();i++)
        {
            hDB.updateContactWithServerInfo(mbeansContactsToUpdate.get(i),db);
        }
    }

    /**
     * Builds contacts from the device address book for numbers the server reports as registered
     * users. The name becomes the address-book display name when the phone matches, except for the
     * user's own number, and the country prefix is worked out before HelperDB saves the list.
     */
    public static void alignContacts(Account a ,Contact myContact, Context c,HelperDB hDB,SQLiteDatabase db) throws JSONException, ClientProtocolException, URISyntaxException, IOException
    {
        // Sets the static prefix used by getInternationalPhoneNumber before getRubricContactsList
        // normalises the address-book numbers.
        internationalPrefix=a.getPrefixInt();
        List<Contact> mbeansContacts = new ArrayList<Contact>();
        List<Contact> rubricContacts = getRubricContactsList(c);
        List<Long> telephoneList = getTelephoneList(rubricContacts);

        // The phones are sent with LAST_CHANGE 0, so the server answers for the full list.
        JSONArray jsonArray = getJsonFromTelephoneList(telephoneList,a,c,hDB,db);

        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String s = jsonObject.getString("ACTIVE");
            // Only ACTIVE "S" entries become contacts; their name, picture and email come from the
            // server.
            if (s.equals("S"))
            {
                Contact contact = new Contact();
                contact.setIdUser(jsonObject.getLong("ID_MBUSER"));
                contact.setTelephone(jsonObject.getLong("PHONE"));
                contact.setName(jsonObject.getString("NAME"));
                contact.setPicture(jsonObject.getString("PICTURE"));
                contact.setEmail(jsonObject.getString("EMAIL"));
                contact.setIdAccount(a.get_id());
                contact.setHide(false);
                mbeansContacts.add(contact);
            }
        }

        // For a matching phone, the address-book display name replaces the server name; the user's
        // own number keeps the server name.
        for(int i = 0;i < mbeansContacts.size();i++)
            if(mbeansContacts.get(i).getTelephone() != a.getTelephoneNumber())
                for (int j = 0;j < rubricContacts.size(); j++)
                    if (mbeansContacts.get(i).getTelephone() == rubricContacts.get(j).getTelephone())
                    {
                        // A one-row query on the address-book contact id, closed after reading,
                        // before the loop breaks at the first matching phone.
                        String mSelectContacts = ContactsContract.Contacts._ID + " = ?";
                        String[] mSelectionArgs = new String[] { String.valueOf(rubricContacts.get(j).getIdContact())};
                        String[] mProjection = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
                        };
                        Cursor mCursor = c.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                mProjection, mSelectContacts, mSelectionArgs, null);

                        if (mCursor != null && mCursor.getCount() >= 1)
                        {
                            if (mCursor.moveToFirst())
                            {
                                int indexDisplayName = mCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                                String realName = mCursor.getString(indexDisplayName);
                                mbeansContacts.get(i).setName(realName);
                            }
                        }
                        if (mCursor != null)
                            mCursor.close();
                        break;
                    }


        // The prefix comes from the normalised number with "00" in front.
        // getInternationalPhoneNumber strips that 00 again without adding internationalPrefix. For
        // example, 39123456 becomes 0039123456 and then 39123456, and then the table is matched
        // against the leading digits; index 1 of the result is the prefix.
        for (int i = 0; i < mbeansContacts.size(); i++)
        {
            mbeansContacts.get(i).setPrefixInt("-1");
            ArrayList<String> numberAndPrefix = dividePrefixFromPhoneNumber("00"+getInternationalPhoneNumber(mbeansContacts.get(i).getTelphoneNumber()),c);
            mbeansContacts.get(i).setPrefixInt(numberAndPrefix.get(1));
        }

        hDB.saveContacts(mbeansContacts, db);
    }

    /**
     * Adds every address-book number the account does not already have as a new contact with no
     * server id (-1), skipping the user's own number and numbers already added in this run. Names
     * come from the address book; picture and email stay empty.
     */
    public static void importRubricFromDevice(Account a ,Contact myContact, Context context,HelperDB hDB,SQLiteDatabase db)
    {
        List<Contact> rubricContacts = new ArrayList<Contact>();
        List<Contact> mbeansRubric = new ArrayList<Contact>();
        List<Long> contactsAdd = new ArrayList<Long>();

        // Sets the static prefix that getInternationalPhoneNumber uses while getRubricContactsList
        // normalises numbers.
        internationalPrefix=a.getPrefixInt();
        mbeansRubric =  hDB.getAllContactsOfSingleAccount(db, a.get_id(),a.getId_user(),true);
        rubricContacts = Utility.getRubricContactsList(context);

        List<Long> telephoneListMBeans = Utility.getTelephoneList(mbeansRubric);

        // Numbers that failed to parse are stored as 0 and skipped here, and so is any number
        // already in the account's contacts.
        for(int i = 0; i<rubricContacts.size();i++)
            if(rubricContacts.get(i).getTelephone()>0)
                if(!telephoneListMBeans.contains(rubricContacts.get(i).getTelephone()))
                {
                    // contactsAdd prevents duplicates within this run even though
                    // getRubricContactsList already removes repeated normalised numbers.
                    if(!contactsAdd.contains(rubricContacts.get(i).getTelephone()))
                    {
                        if(rubricContacts.get(i).getTelephone() != a.getTelephoneNumber())
                        {
                            Contact contact = new Contact();
                            contact.setIdAccount(a.get_id());
                            // -1 marks a contact with no server user id; getIdUserOfContacts later
                            // fills it in by phone.
                            contact.setIdUser(-1);
                            contact.setBlocked(false);
                            contact.setDownloadPicture(false);
                            contact.setEmail("");
                            contact.setGroup(false);
                            contact.setHide(false);
                            contact.setName(rubricContacts.get(i).getName());
                            contact.setPicture("");
                            ArrayList<String> numberAndPrefix = dividePrefixFromPhoneNumber("00"+getInternationalPhoneNumber(rubricContacts.get(i).getTelphoneNumber()),context);
                            contact.setPrefixInt(numberAndPrefix.get(1));
                            contact.setTelephone(rubricContacts.get(i).getTelephone());
                            hDB.addContact(contact, db);
                            contactsAdd.add(contact.getTelephone());
                        }
                    }
                }
    }

    /**
     * Uploads one feedback row to update_feedback and marks it sent when RESULT is 0. A row whose
     * destination contact no longer exists is marked sent without a request, so it is not retried.
     */
    public static void sendUpdatedFeedback(Feedback feedback,Account a,HelperDB hDB,SQLiteDatabase db) throws JSONException, URISyntaxException, ClientProtocolException, IOException
    {

        Contact dest_contact=hDB.getContactByID(feedback.getId_contact(),db);

        // Marking a row sent whose contact is missing stops alignSendFeedback from picking it up
        // again on every pass.
        if(dest_contact==null)
        {
            feedback.setSent(true);
            hDB.updateFeedBack(feedback, db);
            return;
        }

        JSONObject jo = new JSONObject();
        jo.put("ID_MBUSER",a.getId_user());
        jo.put("PWD",a.getPwd());
        jo.put("ID_MBUSER_SOURCE",feedback.getId_user_source());
        jo.put("INSERT_TIME",feedback.getTime());
        jo.put("ID_MBUSER_DEST",dest_contact.getIdUser());

        // The destination is identified either by server user id, with PHONE_DEST -1, or, when it
        // has no id, by phone number.
        if(dest_contact.getIdUser()>0)
            jo.put("PHONE_DEST",-1);
        else
            jo.put("PHONE_DEST",dest_contact.getTelephone());

        jo.put("FEEDBACK",feedback.getFeedbackState());
        jo.put("NOTE",feedback.getNote());
        // This request is the one that sends protocol version 2 for feedback updates.
        jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE_UPDATE_FEEDBACK);

        URL url;

        if(IP_STATICO==0)
            url = new URL(SERVER + "/update_feedback.php");
        else
            url = new URL("https://203.0.113.42/update_feedback.php");


        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();
        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        // An unreadable body throws JSONException out of the method and stops the alignment pass.
        JSONObject feedbackResponse  = new JSONObject(res);

        try
        {
            int result = feedbackResponse.getInt("RESULT");
            // Any other RESULT, or a missing one, leaves the row unsent for the next pass.
            if(result == 0)
            {
                feedback.setSent(true);
                hDB.updateFeedBack(feedback, db);
            }
        }
        catch (JSONException e) {}
    }

    public static void sendFeedback(MBean mbean, int id_contact, int res,HelperDB hDB, SQLiteDatabase db)
    {
        if (hDB.findFeedbackByIdMbeanIdContact(mbean.get_id(), id_contact, db))
        {
            Feedback f = hDB.getFeedbackInfoByIdMbeanIdContact(mbean.get_id(), id_contact, db);

            switch (res)
            {
                case 0:
                    break;
            }
            hDB.updateFeedBack(f, db);
        }
    }


    /**
     * Adds a copy of the item to the accepted list held in MbeansActivity, if that list exists,
     * using the own contact's picture and name. The list is sorted by confirmSendMBean afterwards.
     */
    private static void addNewBeanToListOk(MBean m,Contact myContact)
    {
        if(MbeansActivity.mbeansListOk != null)
        {
            MBean mbean = new MBean();
            mbean.set_id(m.get_id());
            mbean.setId_user(m.getId_user());
            mbean.setTime(m.getTime());
            mbean.setId_localContact(m.getId_localContact());
            mbean.setTitle(m.getTitle());
            mbean.setFromData(m.getFromData());
            mbean.setToData(m.getToData());
            mbean.setNote(m.getNote());
            mbean.setLocation(m.getLocation());
            mbean.setTotal(m.getTotal());
            mbean.setTotalNo(m.getTotalNo());
            mbean.setTotalYes(m.getTotalYes());
            mbean.setTotalSMS(m.getTotalSMS());
            mbean.setLastChange(m.getLastChange());
            mbean.setDetailContactsVisible(m.isDetailContactsVisible());
            mbean.setDetailFeedbackVisible(m.isDetailFeedbackVisible());
            mbean.setCalendarId(m.getCalendarId());
            mbean.setEventId(m.getEventId());
            mbean.setSent(m.isSent());
            mbean.setPicture(myContact.getPicture());
            mbean.setContactName(myContact.getName());

            // State 0 is stored as 4 in the list copy; other states are copied as they are.
            if(m.getState()==0)
                mbean.setState(4);
            else
                mbean.setState(m.getState());
            // The copy carries no feedback object.
            mbean.setMyFeedback(null);

            MbeansActivity.mbeansListOk.add(mbean);
        }
    }

    /**
     * Updates the list entry whose id equals the item's id in place, with the same field rules as
     * addNewBeanToListOk. Nothing happens when the list is null or has no such entry.
     */
    private static void modifyBeanInListOk(MBean m,Contact myContact)
    {
        if(MbeansActivity.mbeansListOk != null)
        {
            for(int i=0;i<MbeansActivity.mbeansListOk.size();i++)
            {
                // get_id() is compared with equals, which compares the values, not the references.
                if(MbeansActivity.mbeansListOk.get(i).get_id().equals(m.get_id()))
                {
                    MbeansActivity.mbeansListOk.get(i).setTime(m.getTime());
                    MbeansActivity.mbeansListOk.get(i).setTitle(m.getTitle());
                    MbeansActivity.mbeansListOk.get(i).setFromData(m.getFromData());
                    MbeansActivity.mbeansListOk.get(i).setToData(m.getToData());
                    MbeansActivity.mbeansListOk.get(i).setNote(m.getNote());
                    MbeansActivity.mbeansListOk.get(i).setLocation(m.getLocation());
                    MbeansActivity.mbeansListOk.get(i).setTotal(m.getTotal());
                    MbeansActivity.mbeansListOk.get(i).setTotalNo(m.getTotalNo());
                    MbeansActivity.mbeansListOk.get(i).setTotalYes(m.getTotalYes());
                    MbeansActivity.mbeansListOk.get(i).setTotalSMS(m.getTotalSMS());
                    MbeansActivity.mbeansListOk.get(i).setLastChange(m.getLastChange());
                    MbeansActivity.mbeansListOk.get(i).setDetailContactsVisible(m.isDetailContactsVisible());
                    MbeansActivity.mbeansListOk.get(i).setDetailFeedbackVisible(m.isDetailFeedbackVisible());
                    MbeansActivity.mbeansListOk.get(i).setCalendarId(m.getCalendarId());
                    MbeansActivity.mbeansListOk.get(i).setEventId(m.getEventId());
                    MbeansActivity.mbeansListOk.get(i).setSent(m.isSent());
                    MbeansActivity.mbeansListOk.get(i).setPicture(myContact.getPicture());
                    MbeansActivity.mbeansListOk.get(i).setContactName(myContact.getName());

                    if(m.getState()==0)
                        MbeansActivity.mbeansListOk.get(i).setState(4);
                    else
                        MbeansActivity.mbeansListOk.get(i).setState(m.getState());
                    MbeansActivity.mbeansListOk.get(i).setMyFeedback(null);

                    break;
                }
            }
        }
    }

    /**
     * Moves an item between the three MbeansActivity lists when its feedback state changes: 0
     * selects mbeansListOk, 1 mbeansListNo and anything else mbeansListPostponed. For example, old
     * 0 and new 1 removes the item from Ok and appends a fresh copy to No.
     */
    public static void modifyBeanInList(MBean m,Feedback f, int oldFeedback)
    {
        if(f.getFeedbackState()!= oldFeedback)
        {
            if(MbeansActivity.mbeansListOk != null || MbeansActivity.mbeansListNo != null || MbeansActivity.mbeansListPostponed != null)
            {
                List<MBean> listaMbeanOld;
                List<MBean> listaMbeanNew;
                int i;

                // The old state selects the list to search, so the passed oldFeedback must be the
                // state the item was filed under.
                switch(oldFeedback)
                {
                    case 0:
                        listaMbeanOld = MbeansActivity.mbeansListOk;
                        break;

                    case 1:
                        listaMbeanOld = MbeansActivity.mbeansListNo;
                        break;

                    default:
                        listaMbeanOld = MbeansActivity.mbeansListPostponed;
                        break;
                }

                // The new state selects the target list; 2 to 5 all fall into mbeansListPostponed.
                switch(f.getFeedbackState())
                {
                    case 0:
                        listaMbeanNew = MbeansActivity.mbeansListOk;
                        break;

                    case 1:
                        listaMbeanNew = MbeansActivity.mbeansListNo;
                        break;

                    default:
                        listaMbeanNew = MbeansActivity.mbeansListPostponed;
                        break;
                }

                int index = -1;

                // Looks up the old entry only to take over its picture and contact name and to
                // know what to remove.
                for(i=0;i<listaMbeanOld.size();i++)
                {
                    if(listaMbeanOld.get(i).get_id().equals(m.get_id()))
                    {
                        index = i;
                        break;
                    }
                }

                MBean mbean = new MBean();
                mbean.set_id(m.get_id());
                mbean.setId_user(m.getId_user());
                mbean.setTime(m.getTime());
                mbean.setId_localContact(m.getId_localContact());
                mbean.setTitle(m.getTitle());
                mbean.setFromData(m.getFromData());
                mbean.setToData(m.getToData());
                mbean.setNote(m.getNote());
                mbean.setLocation(m.getLocation());
                mbean.setTotal(m.getTotal());
                mbean.setTotalNo(m.getTotalNo());
                mbean.setTotalYes(m.getTotalYes());
                mbean.setTotalSMS(m.getTotalSMS());
                mbean.setLastChange(m.getLastChange());
                mbean.setDetailContactsVisible(m.isDetailContactsVisible());
                mbean.setDetailFeedbackVisible(m.isDetailFeedbackVisible());
                mbean.setCalendarId(m.getCalendarId());
                mbean.setEventId(m.getEventId());
                mbean.setSent(m.isSent());

                // When the item was not found in the old list, the copy has no picture or contact
                // name.
                if(index!=-1)
                {
                    mbean.setPicture(listaMbeanOld.get(index).getPicture());
                    mbean.setContactName(listaMbeanOld.get(index).getContactName());
                }

                // Same state rule as the other list helpers: 0 becomes 4.
                if(m.getState()==0)
                    mbean.setState(4);
                else
                    mbean.setState(m.getState());
                mbean.setMyFeedback(f);

                // The new copy is appended before the old entry is removed, and the list is not
                // re-sorted here.
                listaMbeanNew.add(mbean);

                if(index!=-1)
                    listaMbeanOld.remove(index);
            }
        }
    }

    /**
     * Sorts by start time in ascending order. Collections.sort is stable, so items with the same
     * start keep their relative order.
     */
    public static void sortListMBean(List<MBean> list)
    {
        Collections.sort(list, new Comparator<MBean>()
        {
            @Override
            public int compare(MBean m1, MBean m2)
            {
                // Compares with < and > rather than subtraction, so very different long values
                // cannot overflow into the wrong sign.
                if(m1.getFromData()>m2.getFromData())
                    return 1;
                else if (m1.getFromData()<m2.getFromData())
                    return -1;
                else
                    return 0;
            }
        });
    }

    /**
     * Saves an item the user created or edited, with its recipient feedback rows, updates the
     * accepted list and may start AligningService to push it to the server. It returns an error
     * code at the first database failure, without rolling back earlier writes, and returns ok
     * otherwise.
     */
    public static int confirmSendMBean(MBean mbean, List<Contact> contacts, Boolean newBean, Boolean sendToServer,HelperDB hDB,SQLiteDatabase db,Context context)
    {
        Contact mycontact = getMyContact(context,hDB,db);
        int id_mbean;
        // Clearing the sent flag is what makes alignSendBean pick the item up on the next pass.
        mbean.setSent(false);

        if(newBean)
        {
            // The new local id is narrowed to int; -1 stops the method with errorAddMbeanToDb.
            id_mbean = (int)hDB.addMBean(mbean, db);
            if(id_mbean == -1)
                return errorAddMbeanToDb;

            mbean.set_id(id_mbean);

            for(int i = 0;i < contacts.size(); i++)
            {
                Feedback f = new Feedback();

                // The author's own row starts at state 0 and every other recipient at 3, the same
                // rule sendMbean and setToNoResponseNewContacts use.
                if(contacts.get(i).getIdContact()==mycontact.getIdContact())
                    f.setFeedbackState(0);
                else
                    f.setFeedbackState(3);

                f.setId_mbean(mbean.get_id());
                f.setId_contact(contacts.get(i).getIdContact());
                f.setSent(false);
                f.setNote("");

                // A failed insert returns at once; the item and the feedback rows already written
                // stay in the database.
                if(hDB.addFeedBack(f, db)==-1)
                    return errorAddFeedbacksToDb;
            }

            // Only new items are added to the in-memory list; edits update the existing entry
            // below.
            addNewBeanToListOk(mbean,mycontact);
        }
        else
        {
            // Loads the stored version to compare the fields that matter against the edited ones.
            MBean mbeanOld = hDB.getMbeanInfobyId(mbean.get_id(),db);

            // A change of title, start, end or location resets the yes/no/SMS totals and sends the
            // recipients' feedback back to no-response; a note change alone keeps them.
            if(!mbean.getTitle().equals(mbeanOld.getTitle()) || mbean.getFromData()!=mbeanOld.getFromData()
                    || mbean.getToData()!=mbeanOld.getToData() || !mbean.getLocation().equals(mbeanOld.getLocation()))
            {
                mbean.setTotalYes(0);
                mbean.setTotalNo(0);
                mbean.setTotalSMS(0);
                // Recipients must answer again after such a change; the own contact id is passed
                // to HelperDB for this reset.
                hDB.updateFeedbackToNoResponse(mbean.get_id(), mycontact.getIdContact(), db);
            }

            if(hDB.updateMBean(mbean, db)<=0)
                return errorUpdateMbeanInDb;

            // Recipients added during the edit get feedback rows; existing rows are left alone.
            setToNoResponseNewContacts(mbean,contacts,mycontact,hDB,db,context);

            // The total is recounted from the feedback rows, and the item is written again only
            // when the count differs.
            int total = hDB.getNumberOfFeedbacks(mbean.get_id(), mycontact.getIdContact(), db);

            if(mbean.getTotal()!=total)
            {
                mbean.setTotal(total);
                hDB.updateMBean(mbean,db);
            }

            modifyBeanInListOk(mbean,mycontact);
        }
        // The accepted list is re-sorted by start time after the add or the update.
        if(MbeansActivity.mbeansListOk != null)
            sortListMBean(MbeansActivity.mbeansListOk);

        // The service is started only when no refresh request is pending. The call then sleeps
        // about three seconds on the calling thread, so it must not run on the UI thread.
        if(MBeanService.TotRefreshRequest==0)
            try
            {
                MBeanService.TotRefreshRequest=1;
                Intent serviceIntent = new Intent(context,AligningService.class);
                serviceIntent.putExtra("forced", true);
                context.startService(serviceIntent);
                Thread.sleep(3000);
                Thread.sleep(10);
            }
            catch (InterruptedException e) {}


        return ok;
    }

    /**
     * Adds a feedback row for each given contact that has none for this item, with state 0 for the
     * author and 3 for everyone else, marked unsent so alignSendBean uploads it.
     */
    private static void setToNoResponseNewContacts(MBean mbean,List<Contact> contacts,Contact mycontact,HelperDB hDB,SQLiteDatabase db,Context context)
    {
        for(int i = 0;i < contacts.size(); i++)
        {
            if(!hDB.findFeedbackByIdMbeanIdContact(mbean.get_id(), contacts.get(i).getIdContact(), db))
            {
                Feedback f = new Feedback();

                if(contacts.get(i).getIdContact()==mycontact.getIdContact())
                    f.setFeedbackState(0);
                else
                    f.setFeedbackState(3);

                f.setId_mbean(mbean.get_id());
                f.setId_contact(contacts.get(i).getIdContact());
                f.setSent(false);

                hDB.addFeedBack(f, db);
            }
        }
    }

    /**
     * Uploads one unsent item to new_mbean with the recipients whose feedback is not yet sent. On
     * RESULT 0 it either deletes a state-3 item or stores the server's INSERT_TIME and
     * LAST_CHANGE, and matches each returned recipient to a local contact and feedback row. It
     * returns ok in every case that does not throw.
     */
    private static int sendMbean(MBean mbean, Contact mycontact,HelperDB hDB,SQLiteDatabase db,Account account,Context c) throws JSONException, URISyntaxException, ClientProtocolException, IOException
    {
        boolean needSMS = false;

        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArrayContacts = new JSONArray();
        JSONObject joMbean = new JSONObject();

        joMbean.put("ID_MBUSER_SOURCE",account.getId_user());
        joMbean.put("PWD",account.getPwd());
        joMbean.put("INSERT_TIME",mbean.getTime());
        joMbean.put("TITLE",mbean.getTitle());
        joMbean.put("FROM_DATE",mbean.getFromData());
        joMbean.put("TO_DATE",mbean.getToData());
        joMbean.put("NOTE",mbean.getNote());
        joMbean.put("LOCATION",mbean.getLocation());
        joMbean.put("DETAIL_CONTACT_VISIBLE",mbean.isDetailContactsVisible());
        joMbean.put("DETAIL_FEEDBACK_VISIBLE",mbean.isDetailFeedbackVisible());
        joMbean.put("TOTAL",mbean.getTotal());
        joMbean.put("STATE",mbean.getState());
        joMbean.put("NOTIFY_FEEDBACK_CHANGE",mbean.isNotifyFeedbackChange());

        // Only recipients with unsent feedback are listed, so an edit that added one contact sends
        // just that contact.
        List<Contact> contacts = hDB.getAllContactsOfFeedbackNotSentByIdMbean(mbean.get_id(), db);

        for(int i = 0; i < contacts.size(); i++)
        {
            JSONObject joContact = new JSONObject();

            // A recipient without a server id is sent by phone with ID_MBUSER_DEST -1; otherwise
            // by id with PHONE_DEST -1.
            if(contacts.get(i).getIdUser()<=0)
            {
                joContact.put("ID_MBUSER_DEST",-1L);
                joContact.put("PHONE_DEST",contacts.get(i).getTelephone());
            }
            else
            {
                joContact.put("ID_MBUSER_DEST",contacts.get(i).getIdUser());
                joContact.put("PHONE_DEST",-1L);

            }

            jsonArrayContacts.put(joContact);
        }

        joMbean.put("CONTACT",jsonArrayContacts);

        jsonObject.put("MBEAN",joMbean);

        // The protocol version sits next to MBEAN at the top level, not inside it.
        jsonObject.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;

        if(IP_STATICO==0)
            url = new URL(SERVER + "/new_mbean.php");
        else
            url = new URL("https://203.0.113.42/new_mbean.php");


        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        JSONObject jsonMbeanObj = new JSONObject(res);

        // A reply without RESULT throws JSONException and stops the whole alignment pass.
        int result=jsonMbeanObj.getInt("RESULT");

        if(result==0)
        {
            // A confirmed deletion removes the local row; the item is not marked sent, because the
            // block at the end skips state 3.
            if(mbean.getState()==3)
                hDB.removeMBean(mbean, db);
            else
            {
                // The server's INSERT_TIME replaces the local one; together with the creator id it
                // is the key getMbeansAndFeedBacks uses to find this item later.
                mbean.setTime(jsonMbeanObj.getLong("INSERT_TIME"));
                mbean.setLastChange(jsonMbeanObj.getLong("LAST_CHANGE"));
                long resultUpdate = hDB.updateMBean(mbean, db);

                if(resultUpdate>0)
                {
                    JSONArray jsonContactsArray = jsonMbeanObj.getJSONArray("CONTACT");

                    for(int i = 0;i < jsonContactsArray.length(); i++)
                    {
                        JSONObject objContact = jsonContactsArray.getJSONObject(i);

                        int id_contact = -1;
                        // Recipient lookup, step one: among this item's feedback rows, match by
                        // server id and then by phone, or by phone alone when the reply has no id.
                        if(objContact.getLong("ID_MBUSER_DEST")>0)
                        {
                            id_contact = hDB.getIdLocalContactOfFeedbackFromIdUser(mbean.get_id(),objContact.getLong("ID_MBUSER_DEST"),account.get_id(),db);

                            if(id_contact==-1 && objContact.getLong("PHONE_DEST")>0)
                            {
                                id_contact = hDB.getIdLocalContactOfFeedbackFromTelephone(mbean.get_id(),objContact.getLong("PHONE_DEST"),account.get_id(),db);
                            }
                        }
                        else if(objContact.getLong("PHONE_DEST")>0)
                        {
                            id_contact = hDB.getIdLocalContactOfFeedbackFromTelephone(mbean.get_id(),objContact.getLong("PHONE_DEST"),account.get_id(),db);
                        }

                        // A contact found by phone that still has no server id gets the one from
                        // the reply.
                        if(id_contact!=-1)
                        {
                            Contact dest_contact = hDB.getContactInfoById(db,id_contact);

                            if(dest_contact!=null)
                            {
                                if(dest_contact.getIdUser()<=0 && objContact.getLong("ID_MBUSER_DEST")>0)
                                {
                                    dest_contact.setIdUser(objContact.getLong("ID_MBUSER_DEST"));
                                    hDB.updateContactByTelephoneNumber(dest_contact, db);
                                }
                            }
                        }

                        // Step two, when the item has no feedback row for the recipient: search
                        // all contacts of the account by id, then by phone, and create an
                        // "unknown" contact when both fail.
                        if(id_contact==-1)
                        {
                            if(objContact.getLong("ID_MBUSER_DEST")>0)
                            {
                                id_contact = hDB.getIdLocalContactFromIdUser(objContact.getLong("ID_MBUSER_DEST"),account.get_id(),db);

                                if(id_contact<0)
                                {
                                    if(objContact.getLong("PHONE_DEST")>0)
                                    {
                                        id_contact = hDB.getIdLocalContactFromTelephone(objContact.getLong("PHONE_DEST"),account.get_id(),db);
                                        if(id_contact>0)
                                        {
                                            Contact dest_contact = hDB.getContactInfoById(db,id_contact);
                                            dest_contact.setIdUser(objContact.getLong("ID_MBUSER_DEST"));
                                            hDB.updateContactByTelephoneNumber(dest_contact, db);
                                        }
                                        else
                                        {
                                            // The new contact carries the reply's id and phone,
                                            // plus the unknown-name string from resources.
                                            Contact dest_contact = new Contact(account.get_id(), objContact.getLong("ID_MBUSER_DEST"),objContact.getLong("PHONE_DEST"), c.getString(R.string.unknown), "", "",false,false,null,true);
                                            id_contact = (int)hDB.addContact(dest_contact,db);
                                        }
                                    }
                                    else
                                    {
                                        Contact dest_contact = new Contact(account.get_id(), objContact.getLong("ID_MBUSER_DEST"),-1, c.getString(R.string.unknown), "", "",false,false,null,true);
                                        id_contact = (int)hDB.addContact(dest_contact,db);
                                    }
                                }
                            }
                            else
                            {
                                id_contact = hDB.getIdLocalContactFromTelephone(objContact.getLong("PHONE_DEST"),account.get_id(),db);


                                if(id_contact<0)
                                {
                                    Contact dest_contact = new Contact(account.get_id(),-1, objContact.getLong("PHONE_DEST"), c.getString(R.string.unknown), "", "",false,false,null,true);
                                    id_contact = (int)hDB.addContact(dest_contact,db);
                                }
                            }
                        }

                        // get_id() null means HelperDB found no row; a new row is then created
                        // with the usual author 0 / others 3 states.
                        Feedback f = hDB.getFeedbackInfoByIdMbeanIdContact(mbean.get_id(), id_contact, db);

                        if(f.get_id()==null)
                        {
                            f = new Feedback();

                            if(id_contact==mycontact.getIdContact())
                                f.setFeedbackState(0);
                            else
                                f.setFeedbackState(3);

                            f.setId_mbean(mbean.get_id());
                            f.setId_contact(id_contact);
                            f.setSent(false);
                            f.setNote("");
                            hDB.addFeedBack(f, db);
                        }

                        // Every returned recipient is marked sent, and its state is reset to 0 for
                        // the author and 3 for others, even when a row existed already.
                        f.setSent(true);

                        if(id_contact!=mycontact.getIdContact())
                            f.setFeedbackState(3);
                        else
                            f.setFeedbackState(0);

                        // A per-recipient RESULT of 2 flags the row as needing an SMS, and the
                        // item too.
                        if(objContact.getInt("RESULT")==2 && f.get_id()>0)
                        {
                            f.setNeedSms(true);
                            needSMS = true;
                        }

                        hDB.updateFeedBack(f, db);

                    }

                }
            }
        }

        // This block runs for any non-deleted item once RESULT has been read, whatever its value,
        // so the item is marked sent either way.
        if(mbean.getState()!=3)
        {
            mbean.setSent(true);

          // When SMS is needed, the item is saved with state 1 and notifyNeedSMS is raised for
          // alignSendBean.
          if(needSMS)
            {
                mbean.setState(1);
                notifyNeedSMS = true;
            }

            hDB.updateMBean(mbean, db);
        }

        return ok;
    }

    /**
     * Downloads items and feedback changed since the account's LAST_UPDATE and merges them into
     * the database, skipping items from blocked contacts. Items are matched locally by creator id
     * and INSERT_TIME. At most one notification is posted at the end. It returns the server's
     * LAST_UPDATE, which the caller saves.
     */
    public static long getMbeansAndFeedBacks(Account account, Contact myContact,Context cont  ,HelperDB hDB, SQLiteDatabase db) throws JSONException, URISyntaxException, ClientProtocolException, IOException
    {
        boolean needNotify = false;
        int id_mbean;
        Date today = new Date();
        // Blocked contacts' server ids are loaded once; their items are skipped entirely, with no
        // row written.
        List<Long> idUsersBlocked = hDB.getAllIdUserOfContactsOfSingleAccountBlocked(db,account);
        JSONObject jo = new JSONObject();
        jo.put("LAST_UPDATE",account.getLastUpdate());
        jo.put("ID_MBUSER",account.getId_user());
        jo.put("PWD",account.getPwd());
        // get_mbean uses protocol version 2.
        jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE_ATTIVAZIONE);

        URL url;

        if(IP_STATICO==0)
            url = new URL(SERVER + "/service/get_mbean.php");
        else
            url = new URL("https://203.0.113.42/service/get_mbean.php");


        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());
        httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();
        String res = "";
        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        JSONObject obj = new JSONObject(res);
        JSONObject jsonObject;
        // LAST_UPDATE and MBEAN are required; if either is missing the call throws before anything
        // is merged.
        long lastUpdate = obj.getLong("LAST_UPDATE");
        JSONArray jsonArray = obj.getJSONArray("MBEAN");

        for (int i = 0; i < jsonArray.length(); i++)
        {
            jsonObject = jsonArray.getJSONObject(i);

            // The creator's server id and the INSERT_TIME set by sendMbean together identify the
            // local row.
            if(!idUsersBlocked.contains(jsonObject.getLong("ID_MBUSER")))
            {
                // An id above 0 means a local row exists; anything else is treated as a new item.
                id_mbean = hDB.getIdMbeans(jsonObject.getLong("ID_MBUSER"),jsonObject.getLong("INSERT_TIME"),db);

                if (id_mbean > 0)
                {
                    MBean m = hDB.getMbeanInfobyId(id_mbean, db);
                    // For the user's own item that still has local unsent edits, only the server
                    // counters are taken, so the local title, dates and note are kept until the
                    // next upload.
                    if (m.getId_user() == account.getId_user() && !m.isSent())
                    {
                        m.setTotal(jsonObject.getInt("TOTAL"));
                        m.setTotalYes(jsonObject.getInt("TOTAL_YES"));
                        m.setTotalNo(jsonObject.getInt("TOTAL_NO"));
                        m.setTotalSMS(jsonObject.getInt("TOTAL_SMS"));
                        m.setLastChange(jsonObject.getLong("LAST_CHANGE"));

                        if (hDB.updateMBean(m, db) > 0)
                        {
                            // Feedback is merged only when the key fields still agree; otherwise
                            // the local edit is pending and the feedback waits.
                            if (jsonObject.getLong("FROM_DATE") == m.getFromData()
                                    && jsonObject.getLong("TO_DATE") == m.getToData()
                                    && jsonObject.getString("TITLE").equals(m.getTitle())
                                    && jsonObject.getString("LOCATION").equals(m.getLocation()))
                            {
                                int resultFeedbackUpdate = Utility.getFeedbacks(jsonObject, id_mbean, m, account, hDB, db,cont);

                                if(resultFeedbackUpdate==0)
                                {
                                }
                                else if(resultFeedbackUpdate<0)
                                {
                                }
                                else
                                {
                                    needNotify = true;
                                    // State -2 is stored whenever getFeedbacks reports a change to
                                    // notify.
                                    m.setState(-2);
                                    hDB.updateMBean(m, db);
                                }
                            }
                        }
                    }
                    else
                    {
                        // Item from someone else, or own and already sent: with unchanged title,
                        // dates and location, only the note, counters and flags are refreshed.
                        if (jsonObject.getLong("FROM_DATE") == m.getFromData()
                                && jsonObject.getLong("TO_DATE") == m.getToData()
                                && jsonObject.getString("TITLE").equals(m.getTitle())
                                && jsonObject.getString("LOCATION").equals(m.getLocation()))
                        {
                            m.setNote(jsonObject.getString("NOTE"));
                            m.setTotal(jsonObject.getInt("TOTAL"));
                            m.setTotalYes(jsonObject.getInt("TOTAL_YES"));
                            m.setTotalNo(jsonObject.getInt("TOTAL_NO"));
                            m.setTotalSMS(jsonObject.getInt("TOTAL_SMS"));
                            m.setLastChange(jsonObject.getLong("LAST_CHANGE"));
                            m.setDetailContactsVisible(hDB.getBooleanFromString(jsonObject.getString("DETAIL_CONTACT_VISIBLE")));
                            m.setDetailFeedbackVisible(hDB.getBooleanFromString(jsonObject.getString("DETAIL_FEEDBACK_VISIBLE")));
                            m.setNotifyFeedbackChange(hDB.getBooleanFromString(jsonObject.getString("NOTIFY_FEEDBACK_CHANGE")));
                            m.setSent(true);

                            // A server state of 3 is copied and always notifies; other server
                            // states leave the local state alone in this branch.
                            if(jsonObject.getInt("STATE")==3)
                            {
                                m.setState(3);
                                needNotify = true;
                            }

                            if(hDB.updateMBean(m, db)>0)
                            {
                                int resultFeedbackUpdate = Utility.getFeedbacks(jsonObject, id_mbean, m, account, hDB, db,cont);

                                if(resultFeedbackUpdate==0)
                                {
                                }
                                else if(resultFeedbackUpdate<0)
                                {
                                }
                                else if(m.getState() != 3)
                                {
                                    // A notified feedback change sets state -2, except on an item
                                    // that was just set to 3.
                                    needNotify = true;
                                    m.setState(-2);
                                    hDB.updateMBean(m, db);
                                }
                            }
                        }
                        else
                        {
                            // Changed key fields: the old calendar event is deleted, and the
                            // previous title, dates and location are stored as a modified snapshot
                            // (at most one per item id) before the new values are applied.
                            Utility.deleteMbeanFromCalendar(m.getEventId(), cont);

                            MBean oldMbean = new MBean();
                            oldMbean.setTitle(m.getTitle());
                            oldMbean.setFromData(m.getFromData());
                            oldMbean.setToData(m.getToData());
                            oldMbean.setLocation(m.getLocation());
                            oldMbean.set_id(id_mbean);

                            // Any earlier snapshot for this id is removed first, so only the
                            // latest previous version is kept.
                            if (hDB.getMbeanModifiedInfobyId(id_mbean, db) != null)
                            {
                                hDB.removeMBeanModified(oldMbean, db);
                            }

                            hDB.addMBeanModified(oldMbean, db);

                            // The server's values overwrite all descriptive fields and counters.
                            m.setTitle(jsonObject.getString("TITLE"));
                            m.setFromData(jsonObject.getLong("FROM_DATE"));
                            m.setToData(jsonObject.getLong("TO_DATE"));
                            m.setNote(jsonObject.getString("NOTE"));
                            m.setLocation(jsonObject.getString("LOCATION"));
                            m.setTotal(jsonObject.getInt("TOTAL"));
                            m.setTotalYes(jsonObject.getInt("TOTAL_YES"));
                            m.setTotalNo(jsonObject.getInt("TOTAL_NO"));
                            m.setTotalSMS(jsonObject.getInt("TOTAL_SMS"));
                            m.setLastChange(jsonObject.getLong("LAST_CHANGE"));
                            m.setDetailContactsVisible(hDB.getBooleanFromString(jsonObject.getString("DETAIL_CONTACT_VISIBLE")));
                            m.setDetailFeedbackVisible(hDB.getBooleanFromString(jsonObject.getString("DETAIL_FEEDBACK_VISIBLE")));
                            m.setNotifyFeedbackChange(hDB.getBooleanFromString(jsonObject.getString("NOTIFY_FEEDBACK_CHANGE")));

                            // State choice: 3 when the server says 3; otherwise 4 if the start is
                            // already past or the item is the user's own, else 2. For example,
                            // another user's item starting tomorrow gets 2.
                            if(jsonObject.getInt("STATE")==3)
                                m.setState(3);

                            else if(today.getTime()>m.getFromData())
                                m.setState(4);
                            else if(m.getId_user()==account.getId_user())
                                m.setState(4);
                            else
                                m.setState(2);
                            m.setSent(true);

                            hDB.updateMBean(m, db);
                            int resultFeedbackUpdate = Utility.getFeedbacks(jsonObject, id_mbean, m, account, hDB, db,cont);

                            if(resultFeedbackUpdate==0)
                            {

                            }
                            else if(resultFeedbackUpdate<0)
                            {
                            }
                            else if(m.getState() != 3)
                            {
                                m.setState(-2);
                                hDB.updateMBean(m, db);
                            }

                            // Any change of key fields always notifies.
                            needNotify = true;
                        }
                    }
                }
                else
                {
                    // Unknown items that the server already reports as state 3 are not created
                    // locally.
                    if(jsonObject.getInt("STATE")!=3)
                    {
                        int id_contact = hDB.getIdLocalContactFromIdUser(jsonObject.getLong("ID_MBUSER"), account.get_id(), db);
                        MBean mbean = new MBean();

                        // An unknown creator is added as a contact with the server id and NAME
                        // from the reply and no phone (-1).
                        if (id_contact == -1)
                        {
                            Contact c = new Contact(account.get_id(), jsonObject.getLong("ID_MBUSER"), -1, jsonObject.getString("NAME"), null, "", false,false,null,true);
                            ArrayList<String> number_prefix = dividePrefixFromPhoneNumber("00" + c.getTelphoneNumber(),cont);
                            c.setPrefixInt(number_prefix.get(1));
                            c.setHide(false);
                            id_contact = (int)hDB.addContact(c, db);
                        }

                        mbean.setId_user(jsonObject.getLong("ID_MBUSER"));
                        mbean.setTitle(jsonObject.getString("TITLE"));
                        mbean.setTime(jsonObject.getLong("INSERT_TIME"));
                        mbean.setFromData(jsonObject.getLong("FROM_DATE"));
                        mbean.setToData(jsonObject.getLong("TO_DATE"));
                        mbean.setNote(jsonObject.getString("NOTE"));
                        mbean.setLocation(jsonObject.getString("LOCATION"));
                        mbean.setTotal(jsonObject.getInt("TOTAL"));
                        mbean.setTotalYes(jsonObject.getInt("TOTAL_YES"));
                        mbean.setTotalNo(jsonObject.getInt("TOTAL_NO"));
                        mbean.setTotalSMS(jsonObject.getInt("TOTAL_SMS"));
                        mbean.setLastChange(jsonObject.getLong("LAST_CHANGE"));
                        mbean.setDetailContactsVisible(hDB.getBooleanFromString(jsonObject.getString("DETAIL_CONTACT_VISIBLE")));
                        mbean.setDetailFeedbackVisible(hDB.getBooleanFromString(jsonObject.getString("DETAIL_FEEDBACK_VISIBLE")));
                        mbean.setNotifyFeedbackChange(hDB.getBooleanFromString(jsonObject.getString("NOTIFY_FEEDBACK_CHANGE")));
                        mbean.setId_localContact(id_contact);

                        // Same state rule as above: someone else's future item gets 2, one already
                        // started gets 4, and the user's own items get 4.
                        if(mbean.getId_user()!=account.getId_user())
                        {
                            if(today.getTime()>mbean.getFromData())
                                mbean.setState(4);
                            else
                                mbean.setState(2);
                        }
                        else
                            mbean.setState(4);

                        mbean.setSent(true);
                        // The new local id is narrowed to int, and the feedback is stored under it
                        // only when the insert succeeded.
                        long _id = hDB.addMBean(mbean, db);
                        mbean.set_id((int)_id);

                        if (_id != -1)
                        {
                            int resultAddFeedback = Utility.getFeedbacks(jsonObject, (int)_id, mbean, account, hDB, db,cont);

                            if(resultAddFeedback==0)
                            {

                            }
                            else if(resultAddFeedback<0)
                            {
                            }
                            else
                            {
                                mbean.setState(-2);
                                hDB.updateMBean(mbean, db);
                            }

                            needNotify = true;
                        }
                    }
                }
            }
        }

        // A single notification covers every item merged in this call.
        if(needNotify)
        {
            NotifyManager notifica = new NotifyManager(cont.getApplicationContext());
            notifica.sendNotification();
        }

        // The server value is returned even when nothing was merged, so the caller moves its sync
        // marker forward.
        return lastUpdate;
    }

    // Returns 1 when a change must be notified, -1 on a storage error, 0 otherwise
    private static int getFeedbacks(JSONObject obj,int id_mbean,MBean mbean,Account account,HelperDB hDB, SQLiteDatabase db,Context context) throws JSONException
    {
        // result only moves from 0 to 1 or -1; a later storage error can overwrite an earlier 1.
        int result = 0;
        int id_contact_dest = -1;

        JSONArray jsonArray;

        try
        {
            // An item without a FEEDBACK array returns 0 and changes nothing.
            jsonArray = obj.getJSONArray("FEEDBACK");
        }
        catch (JSONException e)
        {
            return result;
        }

        JSONObject jsonObject;
        Date now = new Date();
        Feedback feedback;

        for (int i = 0; i < jsonArray.length(); i++)
        {
            jsonObject = jsonArray.getJSONObject(i);

            // A non-positive item id makes every entry count as a storage error (-1).
            if (id_mbean>0)
            {
                // An entry is applied only when the user is its source or destination, or when the
                // item makes contact details visible.
                if (account.getId_user() == jsonObject.getLong("ID_MBUSER_SOURCE")
                        || account.getId_user() == jsonObject.getLong("ID_MBUSER_DEST")
                        || mbean.isDetailContactsVisible())
                {

                    // Destination lookup: first among this item's feedback rows by server id, then
                    // by phone. A phone match upgrades the contact with the server id and name and
                    // flags its picture for download.
                    if(jsonObject.getLong("ID_MBUSER_DEST")>0)
                    {
                        id_contact_dest = hDB.getIdLocalContactOfFeedbackFromIdUser(id_mbean,jsonObject.getLong("ID_MBUSER_DEST"),account.get_id(),db);

                        // The phone is tried only after the id lookup failed and only when the
                        // reply carries a positive phone.
                        if(id_contact_dest==-1 && jsonObject.getLong("PHONE_DEST")>0)
                        {
                            id_contact_dest = hDB.getIdLocalContactOfFeedbackFromTelephone(id_mbean,jsonObject.getLong("PHONE_DEST"),account.get_id(),db);

                            if(id_contact_dest!=-1)
                            {
                                Contact c = hDB.getContactByID(id_contact_dest, db);
                                c.setIdUser(jsonObject.getLong("ID_MBUSER_DEST"));
                                c.setName(jsonObject.getString("NAME"));
                                c.setDownloadPicture(true);
                                updateContact(c,hDB,db);
                                hDB.updateDownloadPictureContact(c, true, db);
                            }
                        }
                    }
                    else if(jsonObject.getLong("PHONE_DEST")>0)
                        id_contact_dest = hDB.getIdLocalContactOfFeedbackFromTelephone(id_mbean,jsonObject.getLong("PHONE_DEST"),account.get_id(),db);

                    // Then the account's whole contact list is searched, by id and then by phone,
                    // applying the same upgrade on a phone match.
                    if(id_contact_dest==-1)
                    {
                        if(jsonObject.getLong("ID_MBUSER_DEST")>0)
                        {
                            id_contact_dest = hDB.getIdLocalContactFromIdUser(jsonObject.getLong("ID_MBUSER_DEST"), account.get_id(), db);

                            if(id_contact_dest==-1)
                            {
                                id_contact_dest = hDB.getIdLocalContactFromTelephone(jsonObject.getLong("PHONE_DEST"), account.get_id(),db);

                                if(id_contact_dest!=-1)
                                {
                                    Contact c = hDB.getContactByID(id_contact_dest, db);
                                    c.setIdUser(jsonObject.getLong("ID_MBUSER_DEST"));
                                    c.setName(jsonObject.getString("NAME"));
                                    c.setDownloadPicture(true);
                                    updateContact(c,hDB,db);
                                    hDB.updateDownloadPictureContact(c, true, db);
                                }
                            }
                        }
                        else
                            id_contact_dest = hDB.getIdLocalContactFromTelephone(jsonObject.getLong("PHONE_DEST"), account.get_id(),db);
                    }
                    // A feedback row is looked for only when a contact id is known; a newly
                    // created contact never has one.
                    boolean existsFeedback = false;
                    if(id_contact_dest!=-1)
                        existsFeedback = hDB.findFeedbackByIdMbeanIdContact(id_mbean, id_contact_dest, db);

                    if (id_contact_dest == -1)
                    {
                        Contact c;

                        // No contact found: create one. A phoneless contact gets the NAME from the
                        // reply, and a phone-only one gets the unknown-name string.
                        if (jsonObject.getLong("ID_MBUSER_DEST")<=0)
                            c = new Contact(account.get_id(), -1, jsonObject.getLong("PHONE_DEST"), context.getString(R.string.unknown), "", "",  false,false,null,true);
                        else
                            c = new Contact(account.get_id(), jsonObject.getLong("ID_MBUSER_DEST"), -1, jsonObject.getString("NAME"), "", "",  false,false,null,true);

                        // The prefix is taken from the phone with "00" in front, following the
                        // same round trip as in alignContacts; a contact without a phone keeps
                        // "-1".
                        if (c.getTelephone()>0)
                        {
                            ArrayList<String> number_prefix = dividePrefixFromPhoneNumber("00"+String.valueOf(c.getTelephone()),context);
                            c.setPrefixInt(number_prefix.get(1));
                        }
                        else
                            c.setPrefixInt("-1");

                        // Contacts known only through someone else's feedback are hidden and
                        // flagged for picture download.
                        if(account.getId_user()!=jsonObject.getLong("ID_MBUSER_SOURCE") && account.getId_user()!=jsonObject.getLong("ID_MBUSER_DEST"))
                        {
                            c.setHide(true);
                            c.setDownloadPicture(true);
                        }

                        id_contact_dest = (int) hDB.addContact(c, db);
                    }

                    // Existing row: it is updated from the server except in the case handled just
                    // below.
                    if (existsFeedback)
                    {
                        Feedback storedFeedback = hDB.getFeedbackInfoByIdMbeanIdContact(id_mbean, id_contact_dest, db);

                        // A row the user sent that is still unsent locally with state 5 is left as
                        // it is, so the local pending change is not overwritten.
                        if(account.getId_user()==jsonObject.getLong("ID_MBUSER_SOURCE")
                                && !storedFeedback.isSent()
                                && storedFeedback.getFeedbackState()==5)
                        {
                        }
                        else
                        {
                            // Feedback the user gave to their own item is always stored as state
                            // 0.
                            if(account.getId_user()==jsonObject.getLong("ID_MBUSER_DEST") && account.getId_user()==jsonObject.getLong("ID_MBUSER_SOURCE"))
                            {
                                storedFeedback.setFeedbackState(0);
                            }
                            else
                            {
                                // A change is recorded for notification only when the item asks
                                // for notifications, the new state differs and is neither 3 nor 4,
                                // the user is the source but not the destination, and the item has
                                // not started yet.
                                if(mbean.isNotifyFeedbackChange())
                                {
                                    if(storedFeedback.getFeedbackState()!=jsonObject.getInt("FEEDBACK"))
                                    {
                                        if(jsonObject.getInt("FEEDBACK")!=3 && jsonObject.getInt("FEEDBACK")!= 4)
                                            if(account.getId_user()!=jsonObject.getLong("ID_MBUSER_DEST") && account.getId_user()==jsonObject.getLong("ID_MBUSER_SOURCE"))
                                                if(now.getTime()<=mbean.getFromData())
                                                {
                                                    hDB.addFeedbackModified(id_mbean, storedFeedback.get_id(), jsonObject.getInt("FEEDBACK"), storedFeedback.getFeedbackState(), db);
                                                    result = 1;
                                                }
                                    }
                                }

                                // The server state is stored whether or not a notification was
                                // recorded.
                                storedFeedback.setFeedbackState(jsonObject.getInt("FEEDBACK"));
                            }

                            storedFeedback.setSent(true);

                            // A note equal to the literal string "null" is stored as an empty
                            // note.
                            if(jsonObject.getString("NOTE").equals("null"))
                                storedFeedback.setNote("");
                            else
                                storedFeedback.setNote(jsonObject.getString("NOTE"));

                            int resultUpdateFeedback = hDB.updateFeedBack(storedFeedback, db);

                            // A failed update (0 rows or fewer) marks the result as -1.
                            if(resultUpdateFeedback<=0)
                                result = -1;
                        }
                    }
                    else
                    {
                        // No existing row: a new sent feedback row is created with the same state
                        // and note rules as above.
                        feedback = new Feedback();
                        feedback.setId_mbean(id_mbean);

                        // Self-addressed feedback is stored as state 0 here too.
                        if(account.getId_user()==jsonObject.getLong("ID_MBUSER_DEST") && account.getId_user()==jsonObject.getLong("ID_MBUSER_SOURCE"))
                        {
                            feedback.setFeedbackState(0);
                        }
                        else
                            feedback.setFeedbackState(jsonObject.getInt("FEEDBACK"));

                        feedback.setId_contact(id_contact_dest);
                        feedback.setSent(true);

                        if(jsonObject.getString("NOTE").equals("null"))
                            feedback.setNote("");
                        else
                            feedback.setNote(jsonObject.getString("NOTE"));

                        long id = hDB.addFeedBack(feedback, db);

                        if(id==-1)
                            result = -1;
                        else
                        {
                            // For a new row, the modification is recorded with 4 as the previous
                            // state, under the same conditions as for an existing row.
                            if(mbean.isNotifyFeedbackChange())
                                if(jsonObject.getInt("FEEDBACK")!=3 && jsonObject.getInt("FEEDBACK")!= 4)
                                    if(account.getId_user()!=jsonObject.getLong("ID_MBUSER_DEST") && account.getId_user()==jsonObject.getLong("ID_MBUSER_SOURCE"))
                                        if(now.getTime()<=mbean.getFromData())
                                        {
                                            hDB.addFeedbackModified(id_mbean, (int)id, jsonObject.getInt("FEEDBACK"), 4, db);
                                            result = 1;
                                        }

                        }

                        // When the user is the destination and answers with a state of 2 or less
                        // on an item in state 2, the item moves to state 4.
                        if(account.getId_user()==jsonObject.getLong("ID_MBUSER_DEST"))
                        {
                            if(jsonObject.getInt("FEEDBACK")<=2 && mbean.getState()==2)
                            {
                                mbean.setState(4);
                                hDB.updateMBean(mbean,db);
                            }
                        }
                    }
                }
            }
            else
                result = -1;
        }

        // Either 0, 1 or -1, as the caller's checks expect.
        return result;

    }

    // Strips '+' or a leading "00", or prepends internationalPrefix; "-1" when the number is not numeric
    public static String getInternationalPhoneNumber(String phoneNumb)
    {
        String intPhoneNum;
        // Spaces, dashes and parentheses are removed first, so "+39 (333) 12-34" becomes
        // "+393331234" and then "393331234".
        String s = phoneNumb.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

        // A plus sign anywhere counts; all plus signs are removed and nothing is prepended.
        if(s.contains("+"))
            intPhoneNum = s.replace("+", "");
        else
        {
            // A leading "00" is dropped: "0039123" becomes "39123". The string must be longer than
            // 2 characters, so "00" alone goes through the numeric branch.
            if(s.length()>2 && s.substring(0, 2).equals("00"))
                intPhoneNum = s.substring(0, 2).replace("00", "")+s.substring(2);
            else
            {
                // Local numbers: "3331234" becomes internationalPrefix + "3331234"; a string that
                // is not all digits, such as "12a", gives "-1".
                intPhoneNum = "-1";
                try
                {
                    Long.parseLong(s);
                    intPhoneNum = internationalPrefix+s;
                }
                catch(NumberFormatException e){}

            }
        }

        return intPhoneNum;
    }

    /**
     * Same rules as the one-argument version, with the prefix passed in explicitly and without
     * removing parentheses.
     */
    private static String getInternationalPhoneNumber(String phoneNumb, String prefix)
    {
        String intPhoneNum;
        String s = phoneNumb.replace(" ", "").replace("-", "");

        if(s.contains("+"))
            intPhoneNum = s.replace("+", "");
        else
        {
            if(s.length()>2 && s.substring(0, 2).equals("00"))
                intPhoneNum = s.substring(0, 2).replace("00", "")+s.substring(2);
            else
            {
                intPhoneNum = "-1";
                try
                {
                    Long.parseLong(s);
                    intPhoneNum = prefix+s;
                }
                catch(NumberFormatException e){}

            }
        }

        return intPhoneNum;
    }


    // Result: [index of the country prefix, prefix, number without prefix]
    public static ArrayList<String> dividePrefixFromPhoneNumber(String number,Context c)
    {
        // Splits a number into [index in the prefix table, prefix, remaining digits], using the
        // table from Countrys. When no prefix matches, it returns ["-1", "-1", number], with the
        // number exactly as it was passed in.
        ArrayList<String> resultArray = new ArrayList<String>();
        // A new Countrys object is built from the Context on every call.
        Countrys countrys = new Countrys(c);
        List<Integer> prefixQuickSearch = countrys.getCountryPrefixQuickSearch();
        int i;
        int j = 0;
        int result = 0;
        int result_prec = 0;
        long prefisso;
        String intPhoneNum;
        int indexPrefisso = 0;

        // The input is expected to start with "00"; getInternationalPhoneNumber strips it, so the
        // leading digits are the country code and internationalPrefix is not added.
        intPhoneNum = getInternationalPhoneNumber(number);

        // Extends the leading digits until they stop matching a known country prefix
        for(i = 1;i<=intPhoneNum.length();i++)
        {
            result_prec = result;
            result = 0;
            // Each pass parses one more leading digit; the string must be all digits, since
            // parseLong throws on anything else.
            prefisso = Long.parseLong(intPhoneNum.substring(0, i));

            for(j = 0;j<prefixQuickSearch.size();j++)
            {
                // The table holds Integer values that are unboxed for the comparison, so this
                // compares numbers, not references; counting stops after a second match.
                if(prefixQuickSearch.get(j) == prefisso)
                    if(++result==1)
                        indexPrefisso = j;

                if(result>1)
                    break;
            }

            // Stops at the first length with no match after a shorter length matched. For example,
            // with only 39 in the table, "391234" matches at "39", fails at "391", and stops.
            if(result==0 && result_prec>0)
                break;
        }

        // Nothing matched at the last length tried and nothing before it either, so no prefix
        // applies.
        if(result<=0 && result_prec<=0)
        {
            resultArray.add(0, "-1");
            resultArray.add(1, "-1");
            resultArray.add(2, number);
        }
        else
        {
            // indexPrefisso is the first table position that matched at the longest matching
            // length reached.
            String prefix = String.valueOf(prefixQuickSearch.get(indexPrefisso));
            resultArray.add(0, String.valueOf(indexPrefisso));
            resultArray.add(1, prefix);
            String numberWithoutPrefix;
            // The first prefix.length() characters are the prefix itself, so this is "" followed
            // by the remaining digits: "391234" with prefix "39" gives "1234".
            numberWithoutPrefix = intPhoneNum.substring(0, prefix.length()).replace(prefix, "");
            numberWithoutPrefix = numberWithoutPrefix+intPhoneNum.substring(prefix.length());
            resultArray.add(2, numberWithoutPrefix);
        }

        return resultArray;
    }

    /**
     * Reads the device address book, sorted by display name, and returns one contact per distinct
     * normalised phone number with the contact's name and id, server id -1 and hide off. Numbers
     * that cannot be normalised are left out, and the first contact holding a number keeps it.
     */
    public static List<Contact> getRubricContactsList(Context cont)
    {
        List<Contact> rubricContacts = new ArrayList<Contact>();
        List<String> telNumbers = new ArrayList<String>();
        String intPhoneNum;

        ContentResolver cr = cont.getContentResolver();
        // Sorting by display name decides which contact keeps a number that more than one contact
        // share.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, ContactsContract.Contacts.DISPLAY_NAME);

        if (cur.getCount() > 0)
        {
            while (cur.moveToNext())
            {
                int id = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // HAS_PHONE_NUMBER is read as a string and parsed; only contacts with phone
                // numbers get the second query.
                if (Integer.parseInt(cur.getString(
                        cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
                {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ String.valueOf(id)}, null);

                    while (pCur.moveToNext())
                    {

                        Contact c = new Contact();

                        c.setName(name);
                        c.setIdContact(id);
                        c.setHide(false);


                        String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Normalised with the static internationalPrefix, which callers set before
                        // calling this.
                        intPhoneNum = getInternationalPhoneNumber(phoneNumber);

                        // "-1" from normalisation means the number had letters or symbols left in
                        // it, and it is skipped.
                        if(!intPhoneNum.equals("-1"))
                        {
                            try
                            {
                                c.setTelephone(Long.parseLong(intPhoneNum));
                            }
                            catch(NumberFormatException ne)
                            {c.setTelephone(0);}

                            c.setIdUser(-1);

                            // Duplicates are detected by the normalised string, so "+39 333" and
                            // "0039333" count as the same number.
                            if(!telNumbers.contains(intPhoneNum))
                            {
                                rubricContacts.add(c);
                                telNumbers.add(intPhoneNum);
                            }
                        }

                    }

                    pCur.close();
                }
            }
        }
        else
        {
            // The early return closes the cursor too; both paths close it before returning.
            cur.close();
            return rubricContacts;
        }

        cur.close();
        return rubricContacts;
    }

    /**
     * Returns one contact per phone number of a single address-book contact, normalised and all
     * given that contact's display name. Numbers that fail to normalise or parse to 0 are left
     * out, and repeated numbers are kept.
     */
    public static ArrayList<Contact> getContactFromRubric(String id_contact,Context context)
    {
        ArrayList<Contact> contactsList=new ArrayList<Contact>();
        Contact c;
        Cursor cursor;
        String intPhoneNum;

        cursor = context.getContentResolver().query( ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[] { id_contact }, null);

        if (cursor != null && cursor.getCount() >= 1)
        {
            while (cursor.moveToNext())
            {

                int indexNum = cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = cursor.getString(indexNum);

                // Normalised with the static internationalPrefix, as in getRubricContactsList.
                intPhoneNum = getInternationalPhoneNumber(phoneNumber);

                if(!intPhoneNum.equals("-1"))
                {
                    c = new Contact();
                    c.setHide(false);
                    try
                    {
                        c.setTelephone(Long.parseLong(intPhoneNum));
                    }
                    catch(NumberFormatException ne)
                    {c.setTelephone(0);}

                    c.setIdUser(-1);

                    // A value that fails the long parse becomes 0 and is dropped here.
                    if(c.getTelephone()!=0)
                        contactsList.add(c);
                }
            }
        }

        if (cursor != null)
            cursor.close();



        // A second query fetches the display name for the same contact id and copies it onto every
        // number found above.
        String   mSelect        = ContactsContract.Contacts._ID + " = ?";
        String[] mArgs          = new String[] { id_contact };
        String[] mProjection    = new String[] {ContactsContract.Contacts.DISPLAY_NAME, };
        cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,mProjection, mSelect, mArgs, null);

        if (cursor != null && cursor.getCount() >= 1)
        {
            if (cursor.moveToFirst())
            {
                int indexDisplayName = cursor.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME);
                String name = cursor.getString(
                        indexDisplayName);

                // When the name query finds nothing, the contacts are returned without names.
                for(int i = 0; i<contactsList.size(); i++)
                    contactsList.get(i).setName(name);
            }

            cursor.close();
        }
        return contactsList;
    }

    /**
     * Posts the contacts to align_contact, sending each by server id or, for id -1, by phone, and
     * returns the reply's CONTACT array. The reply's LAST_CHANGE is saved on the account, so the
     * next call asks only for later changes. Both lists must have the same length and order.
     */
    public static JSONArray getJsonFromIdUserList(List<Long> idUserList,List<Long> telephoneList, Account account, Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException,URISyntaxException, ClientProtocolException, IOException
    {
        JSONObject jobj = new JSONObject();
        jobj.put("ID_MBUSER_SOURCE",account.getId_user());
        jobj.put("PWD",account.getPwd());
        jobj.put("LAST_CHANGE",account.getLastUpdateContacts());

        JSONArray ar = new JSONArray();

        // The lists are index-aligned, as getIdUserList and getTelephoneList build them from the
        // same contact list.
        for(int i = 0;i < idUserList.size(); i++)
        {
            JSONObject jo = new JSONObject();
            jo.put("ID_MBUSER",idUserList.get(i));

            // Only an id of exactly -1 sends the phone; any other id, including 0, sends PHONE -1.
            if(idUserList.get(i)== -1)
                jo.put("PHONE",telephoneList.get(i));
            else
                jo.put("PHONE",-1);

            ar.put(jo);
        }

        jobj.put("CONTACT",ar);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/align_contact.php");
        else
            url = new URL("https://203.0.113.42/align_contact.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));

        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";

        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        JSONObject obj = new JSONObject(res);
        JSONArray jsonArray = obj.getJSONArray("CONTACT");
        // The new contacts timestamp is saved right away, before the caller has applied the reply.
        account.setLastUpdateContacts(obj.getLong("LAST_CHANGE"));
        hDB.updateAccountLastUpdateContacts(account,db);

        return jsonArray;
    }

    /**
     * Posts address-book phone numbers to align_contact and returns the reply's CONTACT array. The
     * stored contacts timestamp is neither sent nor updated.
     */
    public static JSONArray getJsonFromTelephoneList(List<Long> telephoneList, Account account, Context c,HelperDB hDB, SQLiteDatabase db) throws JSONException,URISyntaxException, ClientProtocolException, IOException
    {
        JSONObject jobj = new JSONObject();
        jobj.put("ID_MBUSER_SOURCE",account.getId_user());
        jobj.put("PWD",account.getPwd());
        // LAST_CHANGE 0 asks for an answer covering the whole list.
        jobj.put("LAST_CHANGE",0);
        JSONArray ar = new JSONArray();

        // Non-positive phones, such as numbers that failed to parse, are not sent.
        for(int i = 0;i < telephoneList.size(); i++)
            if(telephoneList.get(i)>0)
            {
                JSONObject jo = new JSONObject();
                jo.put("PHONE",telephoneList.get(i));
                ar.put(jo);
            }

        jobj.put("CONTACT",ar);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/align_contact.php");
        else
            url = new URL("https://203.0.113.42/align_contact.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));

        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";

        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        JSONObject obj = new JSONObject(res);
        JSONArray jsonArray = obj.getJSONArray("CONTACT");
        return jsonArray;
    }


    /**
     * Posts phone numbers to get_id_mbuser_contact and returns the reply's CONTACT array; the
     * final flag and the database arguments are not part of the request.
     */
    public static JSONArray forceDownloadIdUser(List<Long> phoneList, Account account, Context c,HelperDB hDB, SQLiteDatabase db,Boolean complete) throws JSONException,URISyntaxException, ClientProtocolException, IOException
    {
        JSONObject jobj = new JSONObject();
        jobj.put("ID_MBUSER_SOURCE",account.getId_user());
        jobj.put("PWD",account.getPwd());

        JSONArray ar = new JSONArray();

        for(int i = 0;i < phoneList.size(); i++)
        {
            JSONObject jo = new JSONObject();
            jo.put("PHONE",phoneList.get(i));
            ar.put(jo);
        }

        jobj.put("CONTACT",ar);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);
        URL url;
        if(IP_STATICO==0)
            url = new URL(SERVER + "/get_id_mbuser_contact.php");
        else
            url = new URL("https://203.0.113.42/get_id_mbuser_contact.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));

        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";

        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        JSONObject obj = new JSONObject(res);
        JSONArray jsonArray = obj.getJSONArray("CONTACT");

        return jsonArray;
    }

    /**
     * Posts server user ids to align_contact_picture_forced and returns the reply's CONTACT array,
     * which carries the pictures applied by alignContactsInfoForced.
     */
    public static JSONArray forceDownloadContactPicture(List<Long> idUserList, Account account, Context c,HelperDB hDB, SQLiteDatabase db,Boolean complete) throws JSONException,URISyntaxException, ClientProtocolException, IOException
    {
        JSONObject jobj = new JSONObject();
        jobj.put("ID_MBUSER_SOURCE",account.getId_user());
        jobj.put("PWD",account.getPwd());

        JSONArray ar = new JSONArray();

        for(int i = 0;i < idUserList.size(); i++)
        {
            JSONObject jo = new JSONObject();
            jo.put("ID_MBUSER",idUserList.get(i));
            ar.put(jo);
        }

        jobj.put("CONTACT",ar);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;

        if(IP_STATICO==0)
            url = new URL(SERVER + "/align_contact_picture_forced.php");
        else
            url = new URL("https://203.0.113.42/align_contact_picture_forced.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));

        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        String res = "";

        if (entity != null)
        {
            InputStream in = entity.getContent();
            res = convertStreamToString(in);
            in.close();
        }

        JSONObject obj = new JSONObject(res);
        JSONArray jsonArray = obj.getJSONArray("CONTACT");

        return jsonArray;
    }

    /**
     * Server ids in list order, so index i matches contact i.
     */
    private static List<Long> getIdUserList(List<Contact> contacts)
    {
        List<Long> idUserList = new ArrayList<Long>();

        for(int i = 0;i<contacts.size();i++)
            idUserList.add(contacts.get(i).getIdUser());

        return idUserList;
    }

    /**
     * Phones in list order, aligned with getIdUserList for the same contacts.
     */
    private static List<Long> getTelephoneList(List<Contact> contacts)
    {
        List<Long> telList = new ArrayList<Long>();

        for(int i = 0; i < contacts.size(); i++)
            telList.add(contacts.get(i).getTelephone());

        return telList;
    }

    public static void updateFeedback(Feedback f, HelperDB hDB, SQLiteDatabase db)
    {
        hDB.updateFeedBack(f, db);
    }



    /**
     * Uploads the own contact's picture, name and email to update_user_image. The reply is read
     * and discarded, so a rejection is not detected; exceptions reach alignDBInwithDBServer.
     */
    private static void UpdateImageOnServer(HelperDB hDB, SQLiteDatabase db,Context c,Account account, Contact myContact) throws Resources.NotFoundException, ClientProtocolException, JSONException, URISyntaxException, IOException
    {
        String picture = myContact.getPicture();
        String name = myContact.getName();
        String mail = myContact.getEmail();
        JSONObject jobj = new JSONObject();
        jobj.put("ID_MBUSER",account.getId_user());
        jobj.put("PWD",account.getPwd());
        jobj.put("IMAGE",picture);
        jobj.put("NAME",name);
        jobj.put("EMAIL",mail);
        jobj.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

        URL url;

        if(IP_STATICO==0)
            url = new URL(SERVER + "/update_user_image.php");
        else
            url = new URL("https://203.0.113.42/update_user_image.php");

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url.toURI());

        httpPost.setEntity(new StringEntity(jobj.toString(), "UTF-8"));
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setHeader("Accept-Encoding", "application/json");
        httpPost.setHeader("Accept-Language", "en-US");

        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        // The body is still read and closed even though its content is not used.
        if (entity != null)
        {
            InputStream in = entity.getContent();
            convertStreamToString(in);
            in.close();
        }
    }

    /**
     * Encodes the bitmap as PNG and then as Base64; PNG is lossless, so the quality value 100 has
     * no effect. Base64.DEFAULT adds line breaks to the text.
     */
    public static String getBase64String(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitmapByte = stream.toByteArray();
        return Base64.encodeToString(bitmapByte, Base64.DEFAULT);
    }

    /**
     * Decodes Base64 text into a bitmap. It returns null when the text is not valid Base64 (the
     * exception is caught) or when BitmapFactory cannot decode the bytes.
     */
    public static Bitmap getBase64Bitmap(String string)
    {
        byte[] decodedBase64Array ;
        Bitmap bitmap=null;

        try
        {
            decodedBase64Array = Base64.decode(string, Base64.DEFAULT);
            bitmap=BitmapFactory.decodeByteArray(decodedBase64Array, 0, decodedBase64Array.length);
        }
        catch(Exception e)
        {}

        return bitmap;
    }

    public static String getRingtoneNotificationPath(boolean onlyName, Context c)
    {
        String songsel;

        try
        {
            SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
            songsel = settings.getString("Notification", "");

            // An empty preference is returned unchanged, whatever onlyName says.
            if(!onlyName || songsel.equals(""))
                return songsel;

            try
            {
                // The URI string is passed to File only to use getName, which takes the part after
                // the last separator.
                Uri u = Uri.parse(songsel);
                File f = new File(""+u);
                songsel =f.getName();
            }
            catch(Exception e)
            {
                songsel =  "";
            }
        }
        catch(Exception e)
        {
            songsel = "";
        }

        return songsel;
    }

    /**
     * Returns a file URI for the stored notification path when that file exists, otherwise the
     * system default notification sound. Any exception returns null.
     */
    public static Uri getUriRingtone(Context c)
    {
        Uri noti = null;

        try
        {
            SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
            File f = new File(settings.getString("Notification", ""));

            // An empty preference gives File(""), which does not exist, so the default
            // notification sound is used.
            if(f.exists())
                noti=Uri.fromFile(f);
            else
                noti=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        }
        catch(Exception e) {}

        return noti;
    }

    /**
     * Boolean flags are stored as strings and compared with val_control. For example, a missing
     * HideExpiredBeans read with default "ON" against "ON" gives true. A value stored under
     * another type makes getString throw, which gives false.
     */
    public static boolean getFromSharedPrefBool(String field, String val_default, String val_control, Context c)
    {
        Boolean res = false;

        try
        {
            SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
            // The comparison is exact and case-sensitive, so "on" does not match "ON".
            res = settings.getString(field, val_default).equals(val_control);
        }
        catch(Exception e)
        {
            res = false;
        }

        return res;
    }

    /**
     * Reads an int preference; any exception, such as the key holding another type, returns the
     * default.
     */
    public static int getFromSharedPrefInt(String field, int val_default,Context c)
    {
        int res = -1;

        try
        {
            SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
            res = settings.getInt(field, val_default);
        }
        catch(Exception e)
        {
            res = val_default;
        }

        return res;
    }

    /**
     * Stores a string preference with commit(), which writes synchronously; failures are ignored.
     */
    public static void setOnSharedPrefStr(String field, String mOnOff,Context c)
    {
        try
        {
            SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(field,mOnOff);
            editor.commit();
        }
        catch(Exception e){}
    }

    /**
     * Stores an int preference the same way; failures are ignored.
     */
    public static void setOnSharedPrefInt(String field, int val,Context c)
    {
        try
        {
            SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(field,val);
            editor.commit();
        }
        catch(Exception e){}
    }

    /**
     * Opens MbeansLog.txt in the Log folder for writing, appending when asked, and keeps the
     * writer in out. When the folder is not writable, out is left as it was.
     */
    public static void createFileOnDevice(Boolean append) throws IOException
    {
        File mbeansFolder = new File(mbeansFolderName+File.separator+"Log");

        // canWrite is false when the folder does not exist, so no log is written until the folder
        // is created.
        if (mbeansFolder.canWrite())
        {
            File LogFile = new File(mbeansFolder, "MbeansLog.txt");
            FileWriter LogWriter = new FileWriter(LogFile,append);
            out =  new BufferedWriter(LogWriter);
        }
    }

    /**
     * Writes one line to the writer opened by createFileOnDevice. out must already be open, which
     * writeToFileLog ensures before calling it.
     */
    public static void writeToFile(String message)
    {
        try
        {
            out.write(message+"\n");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    // infin: 0 plain message, 1/2 start/end of a timed step, 3/4 start/end of the total timing
    public static void writeToFileLog(String message,Integer infin)
    {
        // Every call checks the folder, opens the file, writes and closes again, so log calls do
        // not share an open file.
        File mbeansFolder = new File(mbeansFolderName+File.separator+"Log");

        // Without a writable Log folder the call does nothing at all, including the timer updates.
        if(mbeansFolder.canWrite())
        {
            try
            {
                // Appending keeps earlier log lines across calls.
                createFileOnDevice(true);
                switch(infin)
                {
                    case 0:
                        writeToFile(message);
                        break;
                    case 1:
                        daLog = new Date();
                        break;
                    case 2:
                        aLog = new Date();
                        // Code 2 needs a code 1 call before it to set daLog; the static timers
                        // also mean that two threads timing steps at once would mix their values.
                        writeToFile("- "+getDateDiffInMsec(daLog, aLog)+" "+message);
                        break;
                    case 3:
                        daLogTot = new Date();
                        writeToFile(message + " " +sdf.format(daLogTot));
                        break;
                    case 4:
                        aLogTot = new Date();
                        writeToFile(message + " " +getDateDiffInMsec(daLogTot, aLogTot));
                        break;
                    default:
                        writeToFile(message);
                        break;
                }
                // Closed after each message so the line is on disk before the next step.
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delegates to HelperDB.getDb with the given Context.
     */
    public static SQLiteDatabase openDataBase(Context c)
    {
        return HelperDB.getDb(c);
    }

    /**
     * Formats a millisecond count as minutes:seconds:milliseconds through a Date, so hours are
     * dropped. For example, 61,500 ms gives "01:01:500" in a time zone whose offset is a whole
     * number of hours.
     */
    public static String friendlyTimeDiff(long timeDifferenceMilliseconds)
    {

        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss:SSS") ;
        return formatter.format(new Date(timeDifferenceMilliseconds));
    }

    /**
     * Subtracts the first time from the second, so the first argument must be the earlier one.
     */
    public static String getDateDiffInMsec(Date da, Date db)
    {
        long diff = db.getTime() - da.getTime();
        return friendlyTimeDiff(diff);
    }

    /**
     * Asks get_subscription_available for the product on sale and stores it in productForSale. It
     * returns ok, errorNoNetwork, errorNoProductAvailable for error code 10, or
     * errorAligningGeneric for any other failure.
     */
    public static int getSubscriptionProduct(Account current_account,Context context,HelperDB hDB,SQLiteDatabase db)
    {
        int result = ok;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if(info!=null)
        {
            if(info.isConnected())
            {
                try
                {
                    JSONObject jo = new JSONObject();
                    jo.put("ID_MBUSER_SOURCE",current_account.getId_user());
                    jo.put("PWD",current_account.getPwd());
                    jo.put("FIRST_INSTALLATION_DATE",current_account.getInstallationDate());
                    jo.put("VERSIONE_PROTOCOLLO",VERSIONE_PROTOCOLLO_COMUNICAZIONE);

                    URL url;

                    if(IP_STATICO==0)
                        url = new URL(SERVER + "/get_subscription_available.php");
                    else
                        url = new URL("https://203.0.113.42/get_subscription_available.php");

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url.toURI());
                    httpPost.setEntity(new StringEntity(jo.toString(), "UTF-8"));
                    httpPost.setHeader("Content-Type", "application/json");
                    httpPost.setHeader("Accept-Encoding", "application/json");
                    httpPost.setHeader("Accept-Language", "en-US");

                    HttpResponse response = httpClient.execute(httpPost);
                    HttpEntity entity = response.getEntity();
                    String res = "";

                    if (entity != null)
                    {
                        InputStream in = entity.getContent();
                        res = convertStreamToString(in);
                        in.close();
                    }

                    JSONObject obj;
                    // An unreadable body throws JSONException, which the outer catch turns into
                    // errorAligningGeneric.
                    obj = new JSONObject(res);

                    try
                    {
                        // productForSale is replaced before the fields are read, so a reply
                        // without them leaves a new, partly filled object.
                        productForSale = new Subscription();
                        productForSale.setName(obj.getString("NAME"));
                        productForSale.setFullPrice(obj.getDouble("FULL_PRICE"));
                        productForSale.setDiscountPrice(obj.getDouble("DISCOUNT_PRICE"));
                        productForSale.setValidityMonths(obj.getInt("VALIDITY_MONTHS"));
                    }
                    catch (JSONException e)
                    {
                        // Only the first ERROR code is checked. A missing ERROR array is caught by
                        // the outer catch (errorAligningGeneric), and an empty one leaves ok.
                        JSONArray error = obj.getJSONArray("ERROR");

                        if (error.length()>0)
                        {
                            int code= error.getJSONObject(0).getInt("CODE");
                            if (code==10)
                                result = errorNoProductAvailable;
                            else
                                result = errorAligningGeneric;
                        }
                    }
                }
                catch (ClientProtocolException e)
                {
                    result = errorAligningGeneric;
                }
                catch (JSONException e)
                {
                    result = errorAligningGeneric;
                }
                catch (URISyntaxException e)
                {
                    result = errorAligningGeneric;
                }
                catch (IOException e)
                {
                    result = errorAligningGeneric;
                }
            }
            else
                result = errorNoNetwork;
        }
        else
            result = errorNoNetwork;

        return result;
    }
}
