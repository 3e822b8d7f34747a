/*
 * Builds the Android screen that creates, edits, copies or only displays an MBean: title, note,
 * location, start and end, invited contacts, a device calendar choice and three
 * visibility/notification flags. onCreate picks the mode from the launching Intent: an existing id
 * (editable, or read-only when "detail" is true), a copy source id, or neither (a new bean
 * starting at the next full hour). It fills the form and wires listeners that launch date, time
 * and contact pickers, whose answers return through onActivityResult. Most state lives in static
 * fields, so an instance stacked on top for editing or copying rebinds the views, dates and bean
 * of the one beneath, which refresh later rebinds and reloads. salvaBean copies the form into the
 * bean, may write it to the calendar, passes it to Utility.confirmSendMBean and finishes.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Calendar;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DetailMBeanActivity extends Activity implements OnItemSelectedListener {
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult; MODIFY_BEAN is
	 * sent by modificaBean but has no case there, so that result is ignored.
	 */
	static final int SET_FROM_DATE=0;
	static final int SET_TO_DATE=1;
	static final int SET_FROM_TIME=2;
	static final int SET_TO_TIME=3;
	static final int SELECT_CONTACTS=4;
	static final int MODIFY_BEAN=5;
	/**
	 * SharedPreferences file from which onCreate reads the current account key under
	 * "TelphoneNumberAccount".
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Id of the bean being edited or shown, -1 for a new or copy form; modificaBean, CopiaBean,
	 * EliminaBean and the feedback button move idBeanForCopy into it when it is -1.
	 */
	private static int id=-1;
	/**
	 * Id of the bean whose fields seed a copy form, -1 otherwise; onBackPressed also uses it to
	 * restore the source bean's owner and calendar fields.
	 */
	private static int idBeanForCopy=-1;
	
	/**
	 * All view references are static: each onCreate points them at the newest instance's layout,
	 * and refresh points them back at the instance that restarts.
	 */
	private static ImageButton btnContacts,btnNewBean,btnFeedbacks,btnModificaBean,btnEliminaBean,btnCopiaBean;
	private static TextView tvMonthFrom,tvMonthTo,tvTimeFrom,tvTimeTo;
	private static TextView tvDayFrom,tvDayTo;
	private static TextView tvDayWeekFrom,tvDayWeekTo;
	private static TextView tvNoCalendar;
	private static EditText etTitle,etNote,etLocation;
	private static TextView tvContactName,tvNumContacts;
	private static LinearLayout llfromDate,llfromTime,lltoDate,lltoTime,llContactsParent;
	private static CheckBox cbWriteCal,cbRemind,cbVisFeedback,cbNotifyFeedbackChange,cbVisInvitati;
	private static TextView tvVisFeedback,tvNotifyFeedbackChange, tvVisInvitati;
	private static TextView apriCalendario;
	private static TextView tvSend;

	private ArrayList<Contact> contacts;
	private SQLiteDatabase db;
	private HelperDB hDB;
	/**
	 * Working start and end of the bean; pickers change them in place and they are only replaced
	 * in onCreate; the Save pair is a snapshot taken in onPause and restored after contact
	 * selection.
	 */
	private static Date fromDate,toDate;
	private static Date fromDateSave,toDateSave;
	private static SimpleDateFormat sdfMonth;
	private static SimpleDateFormat sdfDay;
	private static SimpleDateFormat sdfDayWeek;
	private static SimpleDateFormat sdfTime;
	private static Drawable originalBack;
	private static Context context;
	private static Spinner spinner;
	private static List<Calendar> calendars;
	/**
	 * Calendar currently chosen in the spinner, or null when the list is empty or the lookup at
	 * the selected position failed; salvaBean writes to the calendar only when this is set.
	 */
	private static Calendar calendar;
	private List<HashMap<String,Object>> spinnerList;
	private static Account currentAccount;
	private static Contact currentContact;
	private static boolean isConfirmed;
	/**
	 * Guard against saving twice: 0 when idle, 1 while a save attempt is running; it goes back
	 * down on an empty title or when the no-contacts dialog is answered "Si" or cancelled.
	 */
	private static int counter=0;
	private static ProgressBar pb;
	private static ImageView imgBackgroundProgressBar;
	private static boolean copia=false;
	private static boolean modifica=false;
	/**
	 * Set just before the preselected-contacts picker opens, so that a following refresh only
	 * updates the contact count and reloads m instead of rewriting the form; refresh clears it
	 * again.
	 */
	private boolean noRefresh;
	private static ImageView imgContact;
	/**
	 * True for the read-only display; it decides which widgets are shown, the backgrounds, and
	 * whether the send button just closes the screen.
	 */
	private boolean detail=false;
	/**
	 * The bean being shown, edited or copied; null on a new form until salvaBean creates it, and
	 * shared with any stacked instance because it is static.
	 */
	private static MBean m=null;
	private static int interval_from_to_hours=1;
	private static int interval_from_to_minutes=0;
	/**
	 * Length of the event in milliseconds, kept so that moving the start moves the end by the same
	 * amount; the default 1000*60*60 = 3,600,000 ms is one hour. Example: 10:00 to 11:30 stores
	 * 5,400,000, and moving the start to 14:00 puts the end at 15:30.
	 */
	private static long interval_from_to_date=1000*60*60;
	/**
	 * Account key read from preferences, 0 when none is stored; currentAccount is looked up with
	 * it.
	 */
	private long cod=-1;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_mbean);
		// Extras: "id_mbean" and "id_mbean_to_copy" default to -1 and "detail" to false, so a
		// plain launch opens an empty new-bean form.
		Intent i = getIntent();
		// Reset on every creation because counter and isConfirmed are static and may still be
		// set by an earlier instance that finished after saving.
		counter=0;
		isConfirmed=false;
		id =i.getIntExtra("id_mbean", -1);
		idBeanForCopy =i.getIntExtra("id_mbean_to_copy", -1);
		detail=i.getBooleanExtra("detail", false);
		etTitle=(EditText) findViewById(R.id.etTitleDetailBean);
		etNote=(EditText) findViewById(R.id.etNoteBeanDetail);
		etLocation=(EditText) findViewById(R.id.etLocationBeanDetail);
		tvMonthFrom=(TextView) findViewById(R.id.tvMonthFrom);
		tvDayFrom=(TextView) findViewById(R.id.tvDayFrom);
		tvTimeFrom=(TextView) findViewById(R.id.tvTimeFrom);
		tvDayWeekFrom=(TextView) findViewById(R.id.tvDateWeekFrom);
		tvMonthTo=(TextView) findViewById(R.id.tvMonthTo);
		tvDayTo=(TextView) findViewById(R.id.tvDayTo);
		tvTimeTo=(TextView) findViewById(R.id.tvTimeTo);
		tvDayWeekTo=(TextView) findViewById(R.id.tvDateWeekTo);
		tvContactName=(TextView) findViewById(R.id.tvContactName);
		btnContacts=(ImageButton) findViewById(R.id.ibContacts);
		btnFeedbacks=(ImageButton) findViewById(R.id.btnFeedbackBean);
		btnNewBean=(ImageButton) findViewById(R.id.btnConfermaBean);
		tvSend=(TextView) findViewById(R.id.tvSend);
		btnModificaBean=(ImageButton) findViewById(R.id.btnModificaBean);
		btnCopiaBean=(ImageButton) findViewById(R.id.BtnCopiaBean);
		btnEliminaBean=(ImageButton) findViewById(R.id.btnEliminaBean);
		imgContact=(ImageView) findViewById(R.id.imgContactPicture);
		llfromDate=(LinearLayout) findViewById(R.id.llFromDate);
		llfromTime=(LinearLayout) findViewById(R.id.llFromTime);
		lltoDate=(LinearLayout) findViewById(R.id.llToDate);
		lltoTime=(LinearLayout) findViewById(R.id.llToTime);
		llContactsParent=(LinearLayout) findViewById(R.id.llContact);
		cbWriteCal=(CheckBox) findViewById(R.id.cbWriteCalendar);
		cbRemind=(CheckBox) findViewById(R.id.cbRemind);
		tvNoCalendar=(TextView) findViewById(R.id.tvNoCalendar);
		tvNumContacts=(TextView) findViewById(R.id.tvNumContact);
		cbVisFeedback=(CheckBox) findViewById(R.id.cbDetailFeedbackVisible);
		tvVisFeedback=(TextView) findViewById(R.id.tvDetailFeedback);
		cbNotifyFeedbackChange=(CheckBox) findViewById(R.id.cbRiceviNotificheCambiamentoFeedback);
		tvNotifyFeedbackChange=(TextView) findViewById(R.id.tvRiceviNotificheCambiamentoFeedback);
		cbVisInvitati=(CheckBox) findViewById(R.id.cbMostraInvitati);
		tvVisInvitati=(TextView) findViewById(R.id.tvMostraInvitati);
		pb=(ProgressBar) findViewById(R.id.pbDetailMbean);
		imgBackgroundProgressBar= (ImageView) findViewById(R.id.imgDetailMbeans);
		apriCalendario = (TextView)findViewById(R.id.tvControllaImpegni);
		originalBack=etTitle.getBackground();
		fromDate=new Date();
		toDate=new Date();
		// Formatters use the device locale: "MMMM" gives the full month name, "dd" a two-digit
		// day, "EEEE" the full weekday name and "HH:mm" a 24-hour time.
		sdfMonth=new SimpleDateFormat("MMMM",Locale.getDefault());
		sdfDay=new SimpleDateFormat("dd",Locale.getDefault());
		sdfDayWeek=new SimpleDateFormat("EEEE",Locale.getDefault());
		sdfTime=new SimpleDateFormat("HH:mm",Locale.getDefault());
		context = getApplicationContext();
		// Database helper and handle come from shared helpers; onStart and onRestart fetch them
		// again.
		hDB = HelperDB.getInstance(context);	
		db=Utility.openDataBase(context);

		tvNoCalendar.setText(getString(R.string.NoCalendarChoose));
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		cod=settings.getLong("TelphoneNumberAccount", 0);
		// currentAccount and currentContact are the user's own account and contact record;
		// comparing m.getId_user() with currentAccount.getId_user() decides throughout whether the
		// user owns the bean.
		currentAccount=hDB.getAccountInfo(cod, db);
		currentContact=hDB.getContactInfoByIdUser(db, currentAccount.getId_user(), currentAccount.get_id());
		// User defaults seed the checkboxes; for an existing bean, and for a copy of one's own
		// bean, the bean's own flags overwrite them below, while the reminder box keeps its
		// default.
		boolean remindPredef=Utility.getFromSharedPrefBool("ReminderDefault", "ON","ON", context);
		boolean writeCalPredef=Utility.getFromSharedPrefBool("WriteCalendarDefault", "ON","ON", context);
		boolean visFeedback=Utility.getFromSharedPrefBool("ShowDetailFeedback", "ON","ON", context);
		boolean notifyFeedbackChange=Utility.getFromSharedPrefBool("NotifyFeedbackChange", "OFF","ON", context);
		boolean showGuests=Utility.getFromSharedPrefBool("ShowGuests", "OFF","ON", context);
		cbRemind.setChecked(remindPredef);
		cbWriteCal.setChecked(writeCalPredef);
		// The reminder can only be changed while calendar writing is on, the same rule the
		// cbWriteCal listener keeps later.
		cbRemind.setEnabled(writeCalPredef);
		cbVisFeedback.setChecked(visFeedback);
		cbNotifyFeedbackChange.setChecked(notifyFeedbackChange);
		cbVisInvitati.setChecked(showGuests);
		// These two listeners keep one rule: showing guests implies showing feedback detail, so
		// checking guests checks feedback and unchecking feedback unchecks guests.
		cbVisInvitati.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(cbVisInvitati.isChecked())
					cbVisFeedback.setChecked(true);
			}
		});
		cbVisFeedback.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(!cbVisFeedback.isChecked())
							cbVisInvitati.setChecked(false);
					}
				});
		// Id of the default calendar from preferences, -1 when none is stored; used as the
		// fallback spinner selection.
		int default_calendar=Utility.getFromSharedPrefInt("IDCalendarDefault", -1, context);

		etTitle.requestFocus();
		changeBackgroundTextEdit();
		// Three modes: an id means edit or view, otherwise a copy id means a copy form, otherwise
		// a new bean.
		if(id!=-1){
			// Modifica o Visualizzazione
			btnModificaBean.setVisibility(View.GONE);
			// Read-only mode disables the inputs, swaps each checkbox for its text label, hides
			// the contact selector and send button, and shows the modify, delete and copy buttons;
			// in editable mode the modify button stays hidden.
			if (detail) {
				llfromDate.setEnabled(false);
				llfromTime.setEnabled(false);
				lltoDate.setEnabled(false);
				lltoTime.setEnabled(false);
				etTitle.setEnabled(false);
				etNote.setEnabled(false);
				etLocation.setEnabled(false);
				btnNewBean.setVisibility(View.GONE);
				tvSend.setText("");
				cbRemind.setVisibility(View.GONE);
				cbWriteCal.setVisibility(View.GONE);
				cbVisFeedback.setVisibility(View.GONE);
				tvVisFeedback.setVisibility(View.VISIBLE);
				llContactsParent.setVisibility(View.GONE);
				cbNotifyFeedbackChange.setVisibility(View.GONE);
				tvNotifyFeedbackChange.setVisibility(View.VISIBLE);
				cbVisInvitati.setVisibility(View.GONE);
				tvVisInvitati.setVisibility(View.VISIBLE);
				btnModificaBean.setVisibility(View.VISIBLE);
				btnEliminaBean.setVisibility(View.VISIBLE);
				btnCopiaBean.setVisibility(View.VISIBLE);
			}
			m=hDB.getMbeanInfobyId(id, db);
			// The calendar box is checked only when the bean already has both a calendar event id
			// and a calendar id greater than 0.
			if(m.getEventId()>0&&m.getCalendarId()>0)
				cbWriteCal.setChecked(true);
			else
				cbWriteCal.setChecked(false);

			if(m.isDetailFeedbackVisible()){
				tvVisFeedback.setText(R.string.showDetailFeedback3);
				cbVisFeedback.setChecked(true);
			}
			else{
				tvVisFeedback.setText(R.string.showDetailFeedback4);
				cbVisFeedback.setChecked(false);
			}
			if(m.isNotifyFeedbackChange()){
				cbNotifyFeedbackChange.setChecked(true);
				tvNotifyFeedbackChange.setText(R.string.notify_feedback_change_enable);
			}
			else{
				cbNotifyFeedbackChange.setChecked(false);
				tvNotifyFeedbackChange.setText(R.string.notify_feedback_change_disable);
			}
			if(m.isDetailContactsVisible()){
				cbVisInvitati.setChecked(true);
				tvVisInvitati.setText(R.string.show_contacts_of_mbean_enable);
			}
			else{
				cbVisInvitati.setChecked(false);
				tvVisInvitati.setText(R.string.show_contacts_of_mbean_disable);
			}
			
			etTitle.setText(m.getTitle());
			if(m.getNote()!=null)
				etNote.setText(m.getNote());
			etLocation.setText(m.getLocation());
			fromDate.setTime(m.getFromData());
			toDate.setTime(m.getToData());
			// Duration taken from the stored bean, so date and time edits keep its length.
			interval_from_to_date=(toDate.getTime()-fromDate.getTime());
			hDB.getContactInfoById(db, m.getId_localContact());
			contacts= Utility.getContactListMBean(id, hDB,db);
			tvNumContacts.setText(String.valueOf(contacts.size())+"  "+getString(R.string.contacts));
			// Bean owned by someone else: the contact selector and the owner-only labels are
			// hidden, and the feedback button appears only if the owner made the contacts visible.
			if(m.getId_user()!=currentAccount.getId_user()){
				if(m.isDetailContactsVisible())
					btnFeedbacks.setVisibility(View.VISIBLE);
				else
					btnFeedbacks.setVisibility(View.GONE);
				llContactsParent.setVisibility(View.GONE);
				tvNotifyFeedbackChange.setVisibility(View.GONE);
				tvVisInvitati.setVisibility(View.GONE);
			}
			// A bean in state 2 is changed to state 4 and stored as soon as this screen opens it.
			if(m.getState()==2){
				m.setState(4);
				hDB.updateMBean(m, db);
			}
		}
		// se ho un duplica o copia
		else
			if(idBeanForCopy!=-1){
				m=hDB.getMbeanInfobyId(idBeanForCopy, db);

				etTitle.setText(m.getTitle());
				if(m.getNote()!=null)
					etNote.setText(m.getNote());
				etLocation.setText(m.getLocation());
				fromDate.setTime(m.getFromData());
				toDate.setTime(m.getToData());
				interval_from_to_date=(toDate.getTime()-fromDate.getTime());
				hDB.getContactInfoById(db, m.getId_localContact());
				// Copying one's own bean keeps its contacts, flags and calendar state; copying
				// another user's bean makes the copy the user's own, with no contacts, the user's
				// defaults, the default calendar (or 0) and event id 0.
				if(m.getId_user()==currentAccount.getId_user()){
					contacts= Utility.getContactListMBean(idBeanForCopy, hDB,db);
					if(m.isNotifyFeedbackChange())
						cbNotifyFeedbackChange.setChecked(true);
					else
						cbNotifyFeedbackChange.setChecked(false);
					if(m.isDetailFeedbackVisible())
						cbVisFeedback.setChecked(true);
					else
						cbVisFeedback.setChecked(false);
					if(m.isDetailContactsVisible())
						cbVisInvitati.setChecked(true);
					else
						cbVisInvitati.setChecked(false);
					if(m.getEventId()>0&&m.getCalendarId()>0)
						cbWriteCal.setChecked(true);
					else
						cbWriteCal.setChecked(false);
				}
				else{
					contacts = new ArrayList();
					m.setId_user(currentAccount.getId_user());
					m.setId_localContact(currentContact.getIdContact());
					cbNotifyFeedbackChange.setChecked(notifyFeedbackChange);
					cbVisInvitati.setChecked(showGuests);
					cbVisFeedback.setChecked(visFeedback);
					cbWriteCal.setChecked(writeCalPredef);
					int calId=Utility.getFromSharedPrefInt("IDCalendarDefault", -1, context);
					if(calId!=-1)
						m.setCalendarId(calId);
					else
						m.setCalendarId(0);
					m.setEventId(0);
				}
				// A copy form is not yet saved, so the feedback, modify, delete and copy buttons
				// are hidden.
				tvNumContacts.setText(String.valueOf(contacts.size())+"  "+getString(R.string.contacts));
				btnFeedbacks.setVisibility(View.GONE);
				btnModificaBean.setVisibility(View.GONE);
				btnEliminaBean.setVisibility(View.GONE);
				btnCopiaBean.setVisibility(View.GONE);
			}
			else{
				btnFeedbacks.setVisibility(View.GONE);
				// New bean: the start is the next full hour when the current minute is below 30,
				// otherwise the hour after. Example: 09:20 gives 10:00 and 09:45 gives 11:00;
				// Date.setHours rolls 24 over into 00:00 of the next day. The end is one hour
				// later.
				Time time = new Time();
				time.setToNow();
				fromDate.setTime(time.toMillis(true));
				if(fromDate.getMinutes()<30)
				fromDate.setHours(fromDate.getHours()+1);
				else
				fromDate.setHours(fromDate.getHours()+2);
				fromDate.setMinutes(0);
				toDate.setTime(fromDate.getTime());
				toDate.setHours(fromDate.getHours()+1);
				interval_from_to_date=(toDate.getTime()-fromDate.getTime());
				btnFeedbacks.setVisibility(View.GONE);
				btnModificaBean.setVisibility(View.GONE);
				btnEliminaBean.setVisibility(View.GONE);
				btnCopiaBean.setVisibility(View.GONE);
				contacts = new ArrayList();
				m=null;
			}
		// Each end is shown as month, day, weekday and time in separate views.
		tvMonthFrom.setText(sdfMonth.format(fromDate));
		tvMonthTo.setText(sdfMonth.format(toDate));
		tvDayFrom.setText(sdfDay.format(fromDate));
		tvDayTo.setText(sdfDay.format(toDate));
		tvDayWeekFrom.setText(sdfDayWeek.format(fromDate));
		tvDayWeekTo.setText(sdfDayWeek.format(toDate));
		tvTimeFrom.setText(sdfTime.format(fromDate));
		tvTimeTo.setText(sdfTime.format(toDate));
		// spinnerList gets one entry per calendar in the same order, so a spinner position is also
		// an index into calendars.
		calendars = Utility.getCalendars(this);
		spinner = (Spinner) findViewById(R.id.spinnerCalendar1); 
		spinnerList = new ArrayList();
		initializeCalendarList();
		CustomSpinnerAdapterCalendar adapter = new CustomSpinnerAdapterCalendar(this,spinnerList,R.layout.spinner_calendar_open,new String[] {"Name"},new int[] {R.id.tvCalendarName});
		spinner.setAdapter(adapter);
		adapter.setVisualizzaSenzaPadding(true);
		// Each spinner selection sets calendar to the entry at the same index; any exception
		// leaves calendar null.
		spinner.setOnItemSelectedListener( new OnItemSelectedListener(){            
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				try{
					calendar=calendars.get(pos);
					adapter.setVisualizzaSenzaPadding(true);
				}catch(Exception e){
					calendar=null;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Read-only mode shows the bean's calendar name as text, or the "no calendar" text when
		// its id is 0 or not in the list. Editable modes select the bean's calendar, else the
		// default calendar, else the first entry, else leave calendar null.
		if(m!=null){
			if(detail){
				if(m.getCalendarId()==0){
					tvNoCalendar.setText(R.string.NoCalendarChoose);
					tvNoCalendar.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);
				}
				else{
					tvNoCalendar.setVisibility(View.VISIBLE);
					int positionInCalendar=getCalendarPosition(m.getCalendarId());
					if(positionInCalendar!=-1)
						tvNoCalendar.setText(calendars.get(positionInCalendar).name);
					else
						tvNoCalendar.setText(R.string.NoCalendarChoose);
					spinner.setVisibility(View.GONE);
				}
			}
			else{
				// A bean without a calendar (id 0) falls back straight to the default calendar.
				if(m.getCalendarId()==0){
					int positionInCalendar=getCalendarPosition(default_calendar);
					if(positionInCalendar==-1){
						if(calendars.size()>0){
							spinner.setSelection(0);
						}
						else{
							calendar=null;
						}
					}
					else{
						spinner.setSelection(positionInCalendar);
					}
				}
				else{
					int positionInCalendar=getCalendarPosition(m.getCalendarId());
					if(positionInCalendar==-1){
						positionInCalendar=getCalendarPosition(default_calendar);
						if(positionInCalendar==-1){
							if(calendars.size()>0){
								spinner.setSelection(0);
							}
							else{
								calendar=null;
							}
						}
						else{
							spinner.setSelection(positionInCalendar);
						}	
					}
					else{
						spinner.setSelection(positionInCalendar);
					}
				}
			}
		}
		else{
			int positionInCalendar=getCalendarPosition(default_calendar);
			if(positionInCalendar==-1){
				if(calendars.size()>0){
					spinner.setSelection(0);
				}
				else{
					calendar=null;
				}
			}
			else{
				spinner.setSelection(positionInCalendar);
			}
		}
		// The spinner is usable only while calendar writing is checked.
		spinner.setEnabled(cbWriteCal.isChecked());

		llfromDate.setBackgroundResource(R.drawable.button_background_blue_top_left);
		llfromDate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(v.getContext(),CalendarView.class);
				// The picker gets "year-month-day" built from Date getters: year is getYear()+1900
				// and month is getMonth(), counted from 0, so a date in March is sent with month
				// 2.
				intent.putExtra("date", String.valueOf(fromDate.getYear()+1900)+"-"+String.valueOf(fromDate.getMonth())+"-"+String.valueOf(fromDate.getDate()));
				startActivityForResult(intent, SET_FROM_DATE);
			}
		});
		llfromTime.setBackgroundResource(R.drawable.button_background_blue_bottom_left);
		llfromTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(v.getContext(),TimeSelector.class);
				// The time picker gets the current start in milliseconds and answers with an
				// "HH:mm" string under "Time", which onActivityResult splits.
				intent.putExtra("Time", fromDate.getTime());
				startActivityForResult(intent, SET_FROM_TIME);
			}
		});
		lltoDate.setBackgroundResource(R.drawable.button_background_blue_top_right);
		lltoDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent=new Intent(v.getContext(),CalendarView.class);
				intent.putExtra("date", String.valueOf(toDate.getYear()+1900)+"-"+String.valueOf(toDate.getMonth())+"-"+String.valueOf(toDate.getDate()));
				startActivityForResult(intent, SET_TO_DATE);
			}
		});
		lltoTime.setBackgroundResource(R.drawable.button_background_blue_bottom_right);
		lltoTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(v.getContext(),TimeSelector.class);
				intent.putExtra("Time", toDate.getTime());
				startActivityForResult(intent, SET_TO_TIME);
			}
		});
		SpannableString content = new SpannableString(getText(R.string.apri_calendario));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0); 
		apriCalendario.setText(content); 
		apriCalendario.setTextColor(Color.BLUE);
		apriCalendario.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the device calendar at the current start, so other appointments at that
				// time can be checked.
				Utility.viewCalendar(v.getContext(), fromDate.getTime());
			}
		});
		cbWriteCal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning calendar writing off also unchecks the reminder and disables it and the
				// spinner.
				if(!cbWriteCal.isChecked())
					cbRemind.setChecked(false);
				cbRemind.setEnabled(cbWriteCal.isChecked());
				spinner.setEnabled(cbWriteCal.isChecked());
			}
		});
		btnNewBean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Buttons are disabled at once; every path that does not end the screen enables
				// them again.
				btnNewBean.setEnabled(false);
				tvSend.setEnabled(false);
				// In read-only mode this button only closes the screen.
				if(detail){
					btnNewBean.setEnabled(true);
					tvSend.setEnabled(true);
					finish();
				}
				else{
				// With counter already at 1 a second tap does nothing and the buttons stay
				// disabled until the running attempt resolves.
				if(counter==0){
					counter++;
					pb.setVisibility(View.VISIBLE);
					imgBackgroundProgressBar.setVisibility(View.VISIBLE);
					// An empty or blank title turns the field red, hides the progress views,
					// enables the buttons again and releases counter.
					if(etTitle.getText().toString().trim().length()==0){
						etTitle.setBackgroundColor(Color.RED);
						etTitle.requestFocus();
						pb.setVisibility(View.GONE);
						imgBackgroundProgressBar.setVisibility(View.GONE);
						btnNewBean.setEnabled(true);
						tvSend.setEnabled(true);
						counter--;
					}
					else{
						if(contacts==null)
							contacts=new ArrayList<Contact>();
						// With no contacts, the dialog asks whether to pick some first; otherwise
						// the bean is saved at once.
						if(contacts.size()==0){
							AlertDialog alertMexContacts = AskOptionContact();
							alertMexContacts.show();
						}
						else{
							salvaBean();
							pb.setVisibility(View.GONE);
							imgBackgroundProgressBar.setVisibility(View.GONE);
						}
					}
				}
			}
			}
		});
		tvSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text label next to the send button triggers the same handler.
				btnNewBean.performClick();
			}
		});
		llContactsParent.setBackgroundResource(R.drawable.button_background_white);
		llContactsParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty list opens the add-contacts picker; otherwise the picker gets the
				// current list as "preselectedContact" and noRefresh is set.
				if(contacts==null||contacts.size()<=0){
					Intent intent=new Intent(v.getContext(),MB_ContactList_AddtoBean.class);
					startActivityForResult(intent, SELECT_CONTACTS);
				}
				else{
					Intent intent=new Intent(v.getContext(),MB_ContactList_SelectedInBeans.class);
					if(contacts!=null&&contacts.size()>0)
						intent.putExtra("preselectedContact", contacts);
					noRefresh=true;
					startActivityForResult(intent, SELECT_CONTACTS);
				}
			}
		});
		btnFeedbacks.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent= new Intent(v.getContext(),MB_Contacts.class);
				// On a copy form id is -1, so the copy source takes its place and the copy id is
				// cleared before the feedback screen opens.
				if(id==-1){
					id=idBeanForCopy;
					idBeanForCopy=-1;
				}
				intent.putExtra("ID", id);
				intent.putExtra("ID_GROUP", -1);
				startActivity(intent);
			}
		});
		btnModificaBean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date now= new Date();
				// A bean whose start is already past cannot be modified; only an information
				// dialog appears.
				if(m.getFromData()<now.getTime()){
					AlertDialog myQuittingDialogBox =new AlertDialog.Builder(v.getContext())
					.setTitle(getString(R.string.Modify))
					.setMessage(getString(R.string.noPossibleModifyBean))
					.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					})
					.create();
					myQuittingDialogBox.show();
				}
				else
					modificaBean();
			}
		});
		btnEliminaBean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date currentDate=new Date();
				// For another user's bean that has not ended yet, deletion is allowed only when
				// the user's feedback state for it is 1; own beans and ended beans go straight to
				// the confirmation dialog.
				if(m.getId_user()!=currentAccount.getId_user()&&m.getToData()>currentDate.getTime()){
					Feedback f = hDB.getFeedbackInfoByIdMbeanIdContact(m.get_id(), currentContact.getIdContact(), db);
					if(f.getFeedbackState()!=1){
						AlertDialog myQuittingDialogBox =new AlertDialog.Builder(v.getContext())
						.setTitle(getString(R.string.Delete))
						.setMessage(getString(R.string.noPossibleDeleteBean))
						.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						})
						.create();
						myQuittingDialogBox.show();
					}
					else
						EliminaBean();
				}
				else
					EliminaBean();
			}
		});
		btnCopiaBean.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CopiaBean();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs after onCreate and on every return to the screen; it fetches the database
		// again and refreshes the contact count.
		hDB= HelperDB.getInstance(context);	
		db=Utility.openDataBase(context);
		if(contacts!=null)
			tvNumContacts.setText(String.valueOf(contacts.size())+"  "+getString(R.string.contacts));
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case SET_FROM_DATE:
			// New start day keeps the current start time with seconds cleared; if that is before
			// now the toast appears and nothing changes.
			if(resultCode== RESULT_OK){
				Date d=new Date(data.getLongExtra("date", -1));
				d.setHours(fromDate.getHours());
				d.setMinutes(fromDate.getMinutes());
				d.setSeconds(0);
				Date now = new Date();
				now.setSeconds(0);
				if(now.after(d)&&!now.equals(d)){
					Toast.makeText(context, R.string.mexSelectDateAfterNow, Toast.LENGTH_SHORT).show();
					break;
				}
				// The end then moves to start plus the stored duration. Example: 10:00 to 11:30
				// stores 5,400,000 ms, so a new start day at 10:00 ends that day at 11:30.
				fromDate.setTime(d.getTime());
				tvDayWeekFrom.setText(sdfDayWeek.format(fromDate));
				tvDayFrom.setText(sdfDay.format(fromDate));
				tvMonthFrom.setText(sdfMonth.format(fromDate));
				fromDate.setSeconds(0);
				toDate.setSeconds(0);
				toDate.setTime(fromDate.getTime()+interval_from_to_date);
				// Only a negative stored duration can put the end before the start; then the end
				// is set to one hour after the start.
				if(fromDate.after(toDate)&&!fromDate.equals(toDate)){
					toDate.setTime(fromDate.getTime());
					toDate.setHours(toDate.getHours()+1);
				}
				tvTimeTo.setText(sdfTime.format(toDate));
				tvDayWeekTo.setText(sdfDayWeek.format(toDate));
				tvDayTo.setText(sdfDay.format(toDate));
				tvMonthTo.setText(sdfMonth.format(toDate));
			}
			break;
		case SET_TO_DATE:
			if(resultCode== RESULT_OK){
				fromDate.setSeconds(0);
				// New end day keeps the end time; the end must not be before the start, and
				// the stored duration is updated to match.
				Date d=new Date(data.getLongExtra("date", -1));
				d.setHours(toDate.getHours());
				d.setMinutes(toDate.getMinutes());
				d.setSeconds(0);
				if(!d.after(fromDate)&&!d.equals(fromDate)){
					Toast.makeText(context, R.string.mexSelectDateAfterStart, Toast.LENGTH_SHORT).show();
					break;
				}
				toDate.setTime(d.getTime());
				tvDayWeekTo.setText(sdfDayWeek.format(toDate));
				tvDayTo.setText(sdfDay.format(toDate));
				tvMonthTo.setText(sdfMonth.format(toDate));
				// Stored duration follows the new end, so a later change of start keeps this
				// length.
				interval_from_to_date=(toDate.getTime()-fromDate.getTime());
			}
			break;
		case SET_FROM_TIME:
			if(resultCode== RESULT_OK){
				// Old start kept so a rejected time can be put back.
				long oldValue=fromDate.getTime();
				tvTimeFrom.setText(data.getStringExtra("Time"));
				// "Time" is split on ":" so "14:30" gives hours 14 and minutes 30, set on the
				// existing start day.
				String [] dateArr=data.getStringExtra("Time").split(":");
				fromDate.setHours(Integer.parseInt(dateArr[0]));
				fromDate.setMinutes(Integer.parseInt(dateArr[1]));
				Date now = new Date();
				now.setSeconds(0);
				if(now.after(fromDate)&&!now.equals(fromDate)){
					fromDate.setTime(oldValue);
					tvTimeFrom.setText(sdfTime.format(fromDate));
					Toast.makeText(context, R.string.mexSelectDateAfterNow, Toast.LENGTH_SHORT).show();
					break;
				}
				// End moves by the stored duration, as with a new start day.
				toDate.setTime(fromDate.getTime()+interval_from_to_date);
				fromDate.setSeconds(0);
				toDate.setSeconds(0);
				tvTimeTo.setText(sdfTime.format(toDate));
				tvDayWeekTo.setText(sdfDayWeek.format(toDate));
				tvDayTo.setText(sdfDay.format(toDate));
				tvMonthTo.setText(sdfMonth.format(toDate));
				// If the end still falls before the start, it is set to one hour after the chosen
				// hour with the same minutes, e.g. 14:30 gives 15:30.
				if(fromDate.after(toDate)&&!fromDate.equals(toDate)){
					toDate.setHours(Integer.parseInt(dateArr[0])+1);
					toDate.setMinutes(Integer.parseInt(dateArr[1]));
				}
			}
			break;
		case SET_TO_TIME:
			if(resultCode== RESULT_OK){
				fromDate.setSeconds(0);
				String [] dateArr=data.getStringExtra("Time").split(":");

				// Candidate built on a copy of the end, so a rejected time leaves toDate
				// untouched.
				Date d=new Date(toDate.getTime());
				d.setHours(Integer.parseInt(dateArr[0]));
				d.setMinutes(Integer.parseInt(dateArr[1]));
				d.setSeconds(0);
				// The new end time, on the end's current day, must not be before the start;
				// otherwise nothing changes.
				if(!d.after(fromDate)&&!d.equals(fromDate)){
					Toast.makeText(context, R.string.mexSelectDateAfterStart, Toast.LENGTH_SHORT).show();
					break;
				}
				tvTimeTo.setText(data.getStringExtra("Time"));
				toDate.setHours(Integer.parseInt(dateArr[0]));
				toDate.setMinutes(Integer.parseInt(dateArr[1]));
				tvDayWeekTo.setText(sdfDayWeek.format(toDate));
				tvDayTo.setText(sdfDay.format(toDate));
				tvMonthTo.setText(sdfMonth.format(toDate));
				// Duration recomputed so that later start changes keep the new length.
				interval_from_to_date=(toDate.getTime()-fromDate.getTime());
			}
			break;
		case SELECT_CONTACTS:
			if ((resultCode == RESULT_OK) && (data != null)
					&& (data.hasExtra("SelectedContact"))) {	
				// The picker's list replaces contacts; then start and end are restored from the
				// snapshot taken in onPause when the picker opened, and all date views are
				// redrawn.
				contacts = (ArrayList<Contact>) data.getExtras().get("SelectedContact");
				if(contacts!=null)
					tvNumContacts.setText(String.valueOf(contacts.size())+"  "+getString(R.string.contacts));
				fromDate.setTime(fromDateSave.getTime());
				toDate.setTime(toDateSave.getTime());
				tvMonthFrom.setText(sdfMonth.format(fromDate));
				tvMonthTo.setText(sdfMonth.format(toDate));
				tvDayFrom.setText(sdfDay.format(fromDate));
				tvDayTo.setText(sdfDay.format(toDate));
				tvDayWeekFrom.setText(sdfDayWeek.format(fromDate));
				tvDayWeekTo.setText(sdfDayWeek.format(toDate));
				tvTimeFrom.setText(sdfTime.format(fromDate));
				tvTimeTo.setText(sdfTime.format(toDate));
			}
			break;
		}
	}

	/**
	 * Required by the class declaration; the spinner uses the anonymous listener set in onCreate,
	 * so these stay empty.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	public void modificaBean(){
		// On a copy form id is -1, so the copy source becomes the id used below.
		if(id==-1){
			id=idBeanForCopy;
			idBeanForCopy=-1;
		}
		// Another user's bean opens MB_Bean_Received to change the response; one's own bean opens
		// a new editable instance of this activity, which rebinds the static state until it
		// closes.
		if(m.getId_user()!=currentAccount.getId_user()){
			Intent i= new Intent(this,MB_Bean_Received.class);
			i.putExtra("id_mbean_notification", id);
			i.putExtra("modify_response", true);
			startActivity(i);
		}
		else{
			Intent i= new Intent(this,DetailMBeanActivity.class);
			i.putExtra("id_mbean", id);
			startActivityForResult(i,MODIFY_BEAN);
		}
	}
	public void CopiaBean(){
		// Opens a new instance of this activity as a copy form seeded from the current bean.
		if(id==-1){
			id=idBeanForCopy;
			idBeanForCopy=-1;
		}
		Intent i= new Intent(this,DetailMBeanActivity.class);
		i.putExtra("id_mbean_to_copy", id);
		startActivity(i);
	}
	public void EliminaBean(){
		if(id==-1){
			id=idBeanForCopy;
			idBeanForCopy=-1;
		}
		// Only a positive id gets the confirmation dialog; otherwise nothing happens.
		if(id>0){
			AlertDialog alertMex = AskOption();
			alertMex.show();
		}
	}

	/**
	 * Builds the delete confirmation, with a different message for another user's bean; OK deletes
	 * m through Utility.deleteMbean and closes the screen, Cancel only dismisses.
	 */
	private  AlertDialog AskOption() 
    {

		String mex="";
		if(m.getId_user()!=currentAccount.getId_user()){
			mex=getString(R.string.DeleteMexBeanScaduti);
		}
		else{
			mex=getString(R.string.DeleteMex);
			
		}
		AlertDialog myQuittingDialogBox =
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.Delete))
        .setMessage(mex)
        .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) 
             {               
            	 Utility.deleteMbean(m, hDB, db, context,currentAccount.getId_user());
            	 dialog.dismiss();
            	 DetailMBeanActivity.this.finish();
             }           
         })
        .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				  dialog.dismiss();
				
			}
		})
        .create();
        return myQuittingDialogBox;
	} 
	/**
	 * Builds the dialog shown when saving with no contacts: "Si" cancels the save, enables the
	 * buttons, releases counter and opens the contact picker; "No" saves the bean without
	 * contacts.
	 */
	private  AlertDialog AskOptionContact() 
    {

		String mex=getString(R.string.new_bean_senza_contatti);
		AlertDialog myQuittingDialogBox =
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.sending_mbean))
        .setMessage(mex)
        .setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) 
             {               
            	 dialog.dismiss();
            	 btnNewBean.setEnabled(true);
				 tvSend.setEnabled(true);
				 pb.setVisibility(View.GONE);
				 imgBackgroundProgressBar.setVisibility(View.GONE);
				 if(counter>0)
					counter--;
            	 llContactsParent.performClick();
             }           
         })
        .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				salvaBean();
				pb.setVisibility(View.GONE);
				imgBackgroundProgressBar.setVisibility(View.GONE);
			}
		})
        .setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Dismissed with Back or a tap outside: the save is cancelled as with "Si", but
				// the contact picker is not opened.
				btnNewBean.setEnabled(true);
				tvSend.setEnabled(true);
				pb.setVisibility(View.GONE);
				imgBackgroundProgressBar.setVisibility(View.GONE);
				if(counter>0)
					counter--;
			}
		})
        .create();
        return myQuittingDialogBox;
	} 
	@Override
	protected void onRestart() {
		super.onRestart();
		// db is fetched again only if it was never set.
		if(db==null){
			hDB = HelperDB.getInstance(this);	
			db =Utility.openDataBase(this);
		}
		// isConfirmed is set when a form sends its bean (salvaBean) and cleared when a form is
		// created, so only the detail screen beneath a sent edit form is reloaded.
		if (isConfirmed) {
			refresh();
			isConfirmed=false;
		} 
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	/**
	 * Rebinds the static views to this instance's layout, since a form opened on top pointed them
	 * at its own, then reloads the bean from the database and shows it. With noRefresh set it only
	 * updates the contact count and reloads m.
	 */
	private void refresh(){
		pb=(ProgressBar) findViewById(R.id.pbDetailMbean);
		imgBackgroundProgressBar=(ImageView)findViewById(R.id.imgDetailMbeans);
		if(!noRefresh){
			// A read-only screen that still holds only a copy id takes it as its id before
			// reloading.
			if((id==-1)&&(idBeanForCopy!=-1)&&detail){
				id=idBeanForCopy;
				idBeanForCopy=-1;
			}
			etTitle=(EditText) findViewById(R.id.etTitleDetailBean);
			etNote=(EditText) findViewById(R.id.etNoteBeanDetail);
			etLocation=(EditText) findViewById(R.id.etLocationBeanDetail);
			tvMonthFrom=(TextView) findViewById(R.id.tvMonthFrom);
			tvDayFrom=(TextView) findViewById(R.id.tvDayFrom);
			tvTimeFrom=(TextView) findViewById(R.id.tvTimeFrom);
			tvDayWeekFrom=(TextView) findViewById(R.id.tvDateWeekFrom);
			tvMonthTo=(TextView) findViewById(R.id.tvMonthTo);
			tvDayTo=(TextView) findViewById(R.id.tvDayTo);
			tvTimeTo=(TextView) findViewById(R.id.tvTimeTo);
			tvDayWeekTo=(TextView) findViewById(R.id.tvDateWeekTo);
			btnContacts=(ImageButton) findViewById(R.id.ibContacts);
			btnFeedbacks=(ImageButton) findViewById(R.id.btnFeedbackBean);
			btnNewBean=(ImageButton) findViewById(R.id.btnConfermaBean);
			tvSend=(TextView) findViewById(R.id.tvSend);
			btnModificaBean=(ImageButton) findViewById(R.id.btnModificaBean);
			btnCopiaBean=(ImageButton) findViewById(R.id.BtnCopiaBean);
			btnEliminaBean=(ImageButton) findViewById(R.id.btnEliminaBean);
			llfromDate=(LinearLayout) findViewById(R.id.llFromDate);
			llfromTime=(LinearLayout) findViewById(R.id.llFromTime);
			lltoDate=(LinearLayout) findViewById(R.id.llToDate);
			lltoTime=(LinearLayout) findViewById(R.id.llToTime);
			llContactsParent=(LinearLayout) findViewById(R.id.llContact);
			cbWriteCal=(CheckBox) findViewById(R.id.cbWriteCalendar);
			cbRemind=(CheckBox) findViewById(R.id.cbRemind);
			tvNoCalendar=(TextView) findViewById(R.id.tvNoCalendar);
			tvNumContacts=(TextView) findViewById(R.id.tvNumContact);
			tvVisFeedback=(TextView) findViewById(R.id.tvDetailFeedback);
			cbVisFeedback=(CheckBox) findViewById(R.id.cbDetailFeedbackVisible);
			tvNotifyFeedbackChange=(TextView) findViewById(R.id.tvRiceviNotificheCambiamentoFeedback);
			cbNotifyFeedbackChange=(CheckBox) findViewById(R.id.cbRiceviNotificheCambiamentoFeedback);
			tvVisInvitati=(TextView) findViewById(R.id.tvMostraInvitati);
			cbVisInvitati=(CheckBox) findViewById(R.id.cbMostraInvitati);
			apriCalendario = (TextView)findViewById(R.id.tvControllaImpegni);
			if(id!=-1){
				m=hDB.getMbeanInfobyId(id, db);

				etTitle.setText(m.getTitle());
				if(m.getNote()!=null)
					etNote.setText(m.getNote());
				etLocation.setText(m.getLocation());
				fromDate.setTime(m.getFromData());
				toDate.setTime(m.getToData());
				tvMonthFrom.setText(sdfMonth.format(fromDate));
				tvMonthTo.setText(sdfMonth.format(toDate));
				tvDayFrom.setText(sdfDay.format(fromDate));
				tvDayTo.setText(sdfDay.format(toDate));
				tvDayWeekFrom.setText(sdfDayWeek.format(fromDate));
				tvDayWeekTo.setText(sdfDayWeek.format(toDate));
				tvTimeFrom.setText(sdfTime.format(fromDate));
				tvTimeTo.setText(sdfTime.format(toDate));
				// contacts is an instance field and is not reloaded, so the count shows this
				// instance's own list.
				tvNumContacts.setText(String.valueOf(contacts.size())+"  "+getString(R.string.contacts));
			}
			// In read-only mode each flag is shown as a text label; the notify and guests labels
			// are shown only to the bean's owner.
			if(detail){
				if(m.getCalendarId()==0){
					tvNoCalendar.setVisibility(View.VISIBLE);
					tvNoCalendar.setText(getString(R.string.NoCalendarChoose));
					spinner.setVisibility(View.GONE);
				}
				else{
					tvNoCalendar.setVisibility(View.VISIBLE);
					int positionInCalendar=getCalendarPosition(m.getCalendarId());
					if(positionInCalendar!=-1)
						tvNoCalendar.setText(calendars.get(positionInCalendar).name);
					else
						tvNoCalendar.setText(R.string.NoCalendarChoose);
					spinner.setVisibility(View.GONE);
				}
				if(m.isDetailFeedbackVisible()){
					tvVisFeedback.setVisibility(View.VISIBLE);
					tvVisFeedback.setText(R.string.showDetailFeedback3);
					cbVisFeedback.setVisibility(View.GONE);
				}
				else{
					tvVisFeedback.setVisibility(View.VISIBLE);
					tvVisFeedback.setText(R.string.showDetailFeedback4);
					cbVisFeedback.setVisibility(View.GONE);
				}
				if(m.isNotifyFeedbackChange()){
					if(m.getId_user()==currentAccount.getId_user())
					tvNotifyFeedbackChange.setVisibility(View.VISIBLE);
					else
					tvNotifyFeedbackChange.setVisibility(View.GONE);
					tvNotifyFeedbackChange.setText(R.string.notify_feedback_change_enable);
					cbNotifyFeedbackChange.setVisibility(View.GONE);
				}
				else{
					if(m.getId_user()==currentAccount.getId_user())
						tvNotifyFeedbackChange.setVisibility(View.VISIBLE);
					else
						tvNotifyFeedbackChange.setVisibility(View.GONE);
					tvNotifyFeedbackChange.setText(R.string.notify_feedback_change_disable);
					cbNotifyFeedbackChange.setVisibility(View.GONE);
				}
				if(m.isDetailContactsVisible()){
					if(m.getId_user()==currentAccount.getId_user())
						tvVisInvitati.setVisibility(View.VISIBLE);
					else
					tvVisInvitati.setVisibility(View.GONE);
					tvVisInvitati.setText(R.string.show_contacts_of_mbean_enable);
					cbVisInvitati.setVisibility(View.GONE);
				}
				else{
					if(m.getId_user()==currentAccount.getId_user())
						tvVisInvitati.setVisibility(View.VISIBLE);
					else
						tvVisInvitati.setVisibility(View.GONE);
					tvVisInvitati.setText(R.string.show_contacts_of_mbean_disable);
					cbVisInvitati.setVisibility(View.GONE);
				}
				
			}
			else{
				// Editable form: spinner and checkboxes shown, their text labels hidden.
				tvNoCalendar.setVisibility(View.GONE);
				spinner.setVisibility(View.VISIBLE);
				tvVisFeedback.setVisibility(View.GONE);
				cbVisFeedback.setVisibility(View.VISIBLE);
				tvNotifyFeedbackChange.setVisibility(View.GONE);
				cbNotifyFeedbackChange.setVisibility(View.VISIBLE);
				tvVisInvitati.setVisibility(View.GONE);
				cbVisInvitati.setVisibility(View.VISIBLE);
			}
			changeBackgroundTextEdit();
		}
		else{

			// noRefresh is used once and cleared here.
			noRefresh=false;
			tvNumContacts.setText(String.valueOf(contacts.size())+"  "+getString(R.string.contacts));
			btnFeedbacks=(ImageButton) findViewById(R.id.btnFeedbackBean);
			if(id!=-1)
				m=hDB.getMbeanInfobyId(id, db);
			else
				if(idBeanForCopy!=-1)
					m=hDB.getMbeanInfobyId(idBeanForCopy, db);	
		}
	}
	@Override
	protected void onPause() {
		// New Date objects are used so the snapshot is not changed by later edits of fromDate and
		// toDate; SELECT_CONTACTS restores from it.
		fromDateSave=new Date();
		toDateSave=new Date();
		fromDateSave.setTime(fromDate.getTime());
		toDateSave.setTime(toDate.getTime());
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Read-only mode gives the date blocks and text fields plain backgrounds and hides the
	 * calendar link; editable modes use the button backgrounds and show it.
	 */
	private void changeBackgroundTextEdit(){
		if(detail){
			llfromDate.setBackgroundResource(R.drawable.sfondo_blu_top_left);
			llfromTime.setBackgroundResource(R.drawable.sfondo_blu_bottom_left);
			lltoDate.setBackgroundResource(R.drawable.sfondo_blu_top_right);
			lltoTime.setBackgroundResource(R.drawable.sfondo_blu_bottom_right);
			etTitle.setBackgroundResource(R.color.background_textedit2);
			etNote.setBackgroundResource(R.color.background_textedit2);
			etLocation.setBackgroundResource(R.color.background_textedit2);
			apriCalendario.setVisibility(View.GONE);
		}
		else{
			llfromDate.setBackgroundResource(R.drawable.button_background_blue_top_left);
			llfromTime.setBackgroundResource(R.drawable.button_background_blue_bottom_left);
			lltoDate.setBackgroundResource(R.drawable.button_background_blue_top_right);
			lltoTime.setBackgroundResource(R.drawable.button_background_blue_bottom_right);
			etTitle.setBackgroundResource(R.drawable.sfondo_text_edit2);
			etNote.setBackgroundResource(R.drawable.sfondo_text_edit2);
			etLocation.setBackgroundResource(R.drawable.sfondo_text_edit2);
			apriCalendario.setVisibility(View.VISIBLE);
		}
	}
	private void salvaBean(){
		// Setting isConfirmed makes the screen beneath refresh in onRestart once this one
		// finishes.
		isConfirmed=true;
		if(id!=-1){
			m.setTotal(contacts.size());
			m.setFromData(fromDate.getTime());
			m.setToData(toDate.getTime());
			m.setLocation(etLocation.getText().toString());
			m.setTitle(etTitle.getText().toString());
			m.setNote(etNote.getText().toString());
			// When the bean is written to a calendar, its existing event is removed first; the
			// reminder box then opens the written event in the calendar editor.
			if(cbWriteCal.isChecked()&&calendar!=null){
				if(m.getEventId()>0)
					Utility.deleteMbeanFromCalendar(m.getEventId(),context);
				m.setCalendarId(Integer.valueOf(calendar.id));
				int id_cal=0;
				try{
					id_cal=Integer.parseInt(calendar.id);
				}catch (NumberFormatException e){}
				Utility.writeMBeanOnCalendar(m, currentAccount.getName(), id_cal, false, hDB, db, context,false);
				if(cbRemind.isChecked())
					Utility.openCalendarInEdit(m, id_cal, m.getEventId(), context);
			}
			else{
				// Without calendar writing the existing event is removed and both calendar and
				// event ids are set to 0.
				m.setCalendarId(0);
				if(id!=-1)
					if(m.getEventId()>0)
						Utility.deleteMbeanFromCalendar(m.getEventId(),context);
				m.setEventId(0);
			}
			m.setDetailFeedbackVisible(cbVisFeedback.isChecked());
			m.setNotifyFeedbackChange(cbNotifyFeedbackChange.isChecked());
			m.setDetailContactsVisible(cbVisInvitati.isChecked());
		}
		else
			if(idBeanForCopy!=-1){
				// A copy starts with its counters and time set to 0; its ids and owner were
				// prepared in onCreate.
				m.setTotal(contacts.size());
				m.setTotalNo(0);
				m.setTotalYes(0);
				m.setTotalSMS(0);
				m.setFromData(fromDate.getTime());
				m.setToData(toDate.getTime());
				m.setLocation(etLocation.getText().toString());
				m.setTitle(etTitle.getText().toString());
				m.setNote(etNote.getText().toString());
				m.setTime(0);
				if(cbWriteCal.isChecked()&&calendar!=null){
					m.setCalendarId(Integer.valueOf(calendar.id));
					int id_cal=0;
					try{
					id_cal=Integer.parseInt(calendar.id);
					}catch (NumberFormatException e){}
					Utility.writeMBeanOnCalendar(m, currentAccount.getName(), id_cal, false, hDB, db, context,false);
					if(cbRemind.isChecked())
						Utility.openCalendarInEdit(m, id_cal, m.getEventId(), context);
				}
				else{
					m.setCalendarId(0);
					m.setEventId(0);
				}
				m.setDetailFeedbackVisible(cbVisFeedback.isChecked());
				m.setNotifyFeedbackChange(cbNotifyFeedbackChange.isChecked());
				m.setDetailContactsVisible(cbVisInvitati.isChecked());
			}
		else{
			// A new bean is owned by the current account and its own contact, with counters at 0.
			m=new MBean();
			m.setId_user(currentAccount.getId_user());
			m.setId_localContact(currentContact.getIdContact());
			m.setTotal(contacts.size());
			m.setTotalNo(0);
			m.setTotalSMS(0);
			m.setTotalYes(0);
			m.setFromData(fromDate.getTime());
			m.setToData(toDate.getTime());
			m.setLocation(etLocation.getText().toString());
			m.setTitle(etTitle.getText().toString());
			m.setNote(etNote.getText().toString());
			if(cbWriteCal.isChecked()&&calendar!=null){
				m.setCalendarId(Integer.valueOf(calendar.id));
				int id_cal=0;
				try{
					id_cal=Integer.parseInt(calendar.id);
				}catch (NumberFormatException e){}
				Utility.writeMBeanOnCalendar(m, currentAccount.getName(), id_cal, false, hDB, db, context,false);
				if(cbRemind.isChecked())
					Utility.openCalendarInEdit(m, id_cal, m.getEventId(), context);
			}
			else{
				m.setCalendarId(0);
				m.setEventId(0);
			}
			m.setDetailFeedbackVisible(cbVisFeedback.isChecked());
			m.setNotifyFeedbackChange(cbNotifyFeedbackChange.isChecked());
			if(cbVisInvitati.isChecked())
				m.setDetailContactsVisible(true);
			else
				m.setDetailContactsVisible(false);
		}
		// Both flags are true for new and copy forms (id -1) and false for edits.
		boolean newMbean=(id==-1)?true:false;
		Utility.confirmSendMBean(m, contacts, (id==-1)?true:false,newMbean, hDB, db, context);
		Toast.makeText(context, R.string.mbean_sent, Toast.LENGTH_LONG).show();
		// finish() does not stop this method, so the buttons below are still enabled again.
		finish();	
		btnNewBean.setEnabled(true);
		tvSend.setEnabled(true);
	}
	/**
	 * One map per calendar with its name under "Name", the key the spinner adapter displays, in
	 * the same order as calendars.
	 */
	private void initializeCalendarList() {
		for (int i = 0; i < calendars.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("Name", calendars.get(i).name);

			spinnerList.add(map);
		}	
	}
	/**
	 * Scans every calendar and returns the index of the last one whose id parses to cal_id, or -1
	 * when none matches or the list is empty. Example: ids "1", "3", "7" and cal_id 3 give 1.
	 */
	private static int getCalendarPosition(int cal_id){
		int index=-1;
		for(int i=0;i<calendars.size();i++){
			if(Integer.parseInt(calendars.get(i).id)==cal_id)
				index=i;
		}
		return index;		
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving a copy form puts the source bean's owner, contact, event and calendar ids back
		// into the shared m, undoing what onCreate set when copying another user's bean.
		if(idBeanForCopy!=-1){
			MBean m_copy=hDB.getMbeanInfobyId(idBeanForCopy, db);
			m.setId_user(m_copy.getId_user());
			m.setId_localContact(m_copy.getId_localContact());
			m.setEventId(m_copy.getEventId());
			m.setCalendarId(m_copy.getCalendarId());
		}
	}
}
