/*
 * Shows a bean received from another user and records the user's answer to it. onCreate loads the
 * bean, its sender and any Mbean_Modified copy from the database, fills the views, lists the
 * device calendars in a spinner and picks one of them. A tap on an answer button reaches rispondi
 * through onClickRisposta. rispondi rewrites the feedback, replaces the bean's calendar event,
 * updates the bean and starts a forced alignment when none is running. The fields set in onCreate
 * (m, sender, currentContact, calendars, spinner, cbRemind, etNote, db) are the state rispondi
 * reads, so it can only run after onCreate.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Calendar;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.AligningService;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Screen for answering a bean received from another user: yes (0), maybe (2) or no (1), with a
 * note for the sender. id_mbean_notification is the local Mbean _id; modify_response is set when
 * an earlier answer is being changed.
 */
public class MB_Bean_Received extends Activity {
    public static final String PREFS_NAME = "MyPrefsFile";

    private SQLiteDatabase db;
    private HelperDB hDB;
    private Context context;
    private MBean m;
    private Contact sender;
    private Contact currentContact;
    private boolean modifyResponse;
    private Spinner spinner;
    private List<Calendar> calendars;
    private List<HashMap<String,Object>> spinnerList;
    private CheckBox cbRemind;
    private EditText etNote;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mb__bean__received);
        Intent i = getIntent();
        int id = i.getIntExtra("id_mbean_notification", -1);
        modifyResponse = i.getBooleanExtra("modify_response", false);
        context = getApplicationContext();
        hDB = HelperDB.getInstance(context);
        db = Utility.openDataBase(context);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        // The account is found by the telephone number stored in the preferences, with 0 when none
        // is stored.
        long cod = settings.getLong("TelphoneNumberAccount", 0);
        Account currentAccount = hDB.getAccountInfo(cod, db);
        // This is the user's own contact row, and its idContact is the key of the user's feedback
        // both here and in rispondi.
        currentContact = hDB.getContactInfoByIdUser(db, currentAccount.getId_user(), currentAccount.get_id());
        m = hDB.getMbeanInfobyId(id, db);
        // sender can be null, so it is checked here and again when the calendar event is written.
        sender = hDB.getContactSenderInfobyIdBean(id, db);

        // Every formatter takes the device locale, so month and weekday names follow its language.
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
        SimpleDateFormat sdfDay = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat sdfDayWeek = new SimpleDateFormat("EEEE", Locale.getDefault());
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
        Date fromDate = new Date(m.getFromData());
        Date toDate = new Date(m.getToData());

        if (sender != null) {
            ((TextView) findViewById(R.id.EtContactNamebeanrec)).setText(sender.getName());
            Bitmap bm = null;
            // bm stays null when there is no picture or when decoding gives null; the layout's own
            // image then stays in place.
            if (sender.getPicture() != null)
                bm = Utility.getBase64Bitmap(sender.getPicture());
            if (bm != null)
                ((ImageView) findViewById(R.id.IVContactBeanRec)).setImageBitmap(bm);
        }
        // Mbean_Modified keeps the values the bean had before the sender changed it.
        MBean old = hDB.getMbeanModifiedInfobyId(id, db);
        if (old != null) {
            // The text opens with a heading and adds one "old → new" line for each field that
            // changed. For example, a title changed from "Dinner" to "Lunch" adds "Title: Dinner →
            // Lunch".
            String variazioni = getString(R.string.variations_in_bean);
            if (!old.getTitle().equals(m.getTitle()))
                variazioni += "\n" + getString(R.string.Title) + ": " + old.getTitle() + " \u2192 " + m.getTitle();
            // Dates are compared as millisecond longs, so a change of even one millisecond adds a
            // line.
            if (old.getFromData() != m.getFromData())
                variazioni += "\n" + getString(R.string.from) + ": " + formatData(old.getFromData()) + " \u2192 " + formatData(m.getFromData());
            if (old.getToData() != m.getToData())
                variazioni += "\n" + getString(R.string.to) + ": " + formatData(old.getToData()) + " \u2192 " + formatData(m.getToData());
            if (!old.getLocation().equals(m.getLocation()))
                variazioni += "\n" + getString(R.string.Location) + ": " + old.getLocation() + " \u2192 " + m.getLocation();
            ((TextView) findViewById(R.id.TvModifiedFiled)).setText(variazioni);
            // This section is shown only when a modified copy exists.
            findViewById(R.id.llModifiedField1).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.etTitleBeanRec2)).setText(m.getTitle());
        ((TextView) findViewById(R.id.tvDateWeekFromBeanRec)).setText(sdfDayWeek.format(fromDate));
        ((TextView) findViewById(R.id.tvDayFromBeanRec)).setText(sdfDay.format(fromDate));
        ((TextView) findViewById(R.id.tvMonthFromBeanRec)).setText(sdfMonth.format(fromDate));
        ((TextView) findViewById(R.id.tvTimeFromBeanRec)).setText(sdfTime.format(fromDate));
        ((TextView) findViewById(R.id.tvDateWeekToBeanRec)).setText(sdfDayWeek.format(toDate));
        ((TextView) findViewById(R.id.tvDayToBeanRec)).setText(sdfDay.format(toDate));
        ((TextView) findViewById(R.id.tvMonthToBeanRec)).setText(sdfMonth.format(toDate));
        ((TextView) findViewById(R.id.tvTimeToBeanRec)).setText(sdfTime.format(toDate));
        ((TextView) findViewById(R.id.etLocationBeanRec)).setText(m.getLocation());
        if (m.getNote() != null)
            ((TextView) findViewById(R.id.etNoteBeanRec)).setText(m.getNote());

        etNote = (EditText) findViewById(R.id.etNote);
        cbRemind = (CheckBox) findViewById(R.id.CBRemindBeanRec);
        // Changing an answer keeps the bean's calendar choice; a first answer takes the default.
        if (modifyResponse) {
            // The box starts checked only when the bean already has both a positive event id and a
            // positive calendar id.
            cbRemind.setChecked(m.getEventId() > 0 && m.getCalendarId() > 0);
            etNote.setText(hDB.getFeedbackInfoByIdMbeanIdContact(m.get_id(), currentContact.getIdContact(), db).getNote());
        }
        else
            cbRemind.setChecked(Utility.getFromSharedPrefBool("WriteCalendarDefault", "ON", "ON", context));

        calendars = Utility.getCalendars(this);
        spinner = (Spinner) findViewById(R.id.spinnerCalendarBeanRec);
        // Row i of spinnerList is calendar i, because rispondi uses the spinner position to index
        // calendars.
        spinnerList = new ArrayList();
        initializeCalendarList();
        CustomSpinnerAdapterCalendar adapter = new CustomSpinnerAdapterCalendar(this, spinnerList, R.layout.spinner_calendar_open, new String[] {"Name"}, new int[] {R.id.tvCalendarName});
        spinner.setAdapter(adapter);
        // The flag is read on every getView, so it also applies to rows drawn after this call.
        adapter.setVisualizzaSenzaPadding(true);
        // The bean's calendar, then the default one, then the first one.
        int positionInCalendar = getCalendarPosition(m.getCalendarId());
        // Example: for a bean with no calendar, the default calendar is tried next; if that is not
        // found either, position 0 is used when any calendar exists, and otherwise no selection is
        // set.
        if (positionInCalendar == -1)
            positionInCalendar = getCalendarPosition(Utility.getFromSharedPrefInt("IDCalendarDefault", -1, context));
        if (positionInCalendar == -1 && calendars.size() > 0)
            positionInCalendar = 0;
        if (positionInCalendar != -1)
            spinner.setSelection(positionInCalendar);
        // The spinner is usable only while the reminder box is checked, and the click listener
        // keeps the two in step.
        spinner.setEnabled(cbRemind.isChecked());
        cbRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.setEnabled(cbRemind.isChecked());
            }
        });
    }

    /** Wired in the layout to the three answer buttons. */
    public void onClickRisposta(View v) {
        // Any view other than these two buttons counts as a no (1).
        if (v.getId() == R.id.IbBeanrecConferma)
            rispondi(0);
        else if (v.getId() == R.id.IbBeanrecPost)
            rispondi(2);
        else
            rispondi(1);
    }

    /**
     * Stores my answer as not sent, marks the bean read, moves it between the lists of
     * MbeansActivity, writes it on the calendar unless the answer is no, and starts a forced
     * alignment that uploads the answer.
     */
    private void rispondi(int risposta) {
        // oldFeedback keeps the previous answer so that modifyBeanInList can take the bean out of
        // the list it was in.
        Feedback f = hDB.getFeedbackInfoByIdMbeanIdContact(m.get_id(), currentContact.getIdContact(), db);
        int oldFeedback = f.getFeedbackState();
        f.setFeedbackState(risposta);
        f.setNote(etNote.getText().toString());
        // The answer is marked unsent so that an alignment uploads it.
        f.setSent(false);
        Utility.updateFeedback(f, hDB, db);

        // The bean keeps at most one event: an earlier one is removed before writing again.
        if (m.getEventId() > 0)
            Utility.deleteMbeanFromCalendar(m.getEventId(), context);
        // Both ids are cleared for every answer, so an answer of no leaves the bean without an
        // event.
        m.setEventId(0);
        m.setCalendarId(0);
        // The position is INVALID_POSITION when the spinner is empty, and then no event is
        // written.
        int pos = spinner.getSelectedItemPosition();
        if (risposta != 1 && cbRemind.isChecked() && pos != AdapterView.INVALID_POSITION) {
            int id_cal = 0;
            try {
                // A calendar id that is not a number leaves id_cal at 0.
                id_cal = Integer.parseInt(calendars.get(pos).id);
            } catch (NumberFormatException e) {}
            boolean remind = Utility.getFromSharedPrefBool("ReminderDefault", "ON", "ON", context);
            Utility.writeMBeanOnCalendar(m, sender != null ? sender.getName() : "", id_cal, remind, hDB, db, context, true);
        }
        m.setState(4);
        hDB.updateMBean(m, db);
        // Removing the modified copy means the changes section is not shown the next time the bean
        // is opened.
        hDB.removeMBeanModified(m, db);
        Utility.modifyBeanInList(m, f, oldFeedback);
        MBeanService.RefreshPage = true;

        // A value of 0 means no alignment is running. Setting it to 1 before the start keeps a
        // second tap from starting another one, and while a run is active no new one is started
        // here.
        if (MBeanService.TotRefreshRequest == 0) {
            MBeanService.TotRefreshRequest = 1;
            Intent serviceIntent = new Intent(context, AligningService.class);
            serviceIntent.putExtra("forced", true);
            context.startService(serviceIntent);
        }
        finish();
    }

    private String formatData(long data) {
        // A new formatter is built on each call and gives the weekday, day, month name and 24-hour
        // time, all in the device locale.
        return new SimpleDateFormat("EEEE dd MMMM HH:mm", Locale.getDefault()).format(new Date(data));
    }

    private void initializeCalendarList() {
        for (int i = 0; i < calendars.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Only the name goes in the row map, because the adapter reads nothing but "Name".
            map.put("Name", calendars.get(i).name);
            spinnerList.add(map);
        }
    }

    /**
     * Returns the index of the last calendar with this id, or -1 when none matches.
     */
    private int getCalendarPosition(int cal_id) {
        int index = -1;
        // The scan does not stop at a match, so when ids repeat the last matching index is
        // returned. Each id is compared as an int.
        for (int i = 0; i < calendars.size(); i++) {
            if (Integer.parseInt(calendars.get(i).id) == cal_id)
                index = i;
        }
        return index;
    }
}
