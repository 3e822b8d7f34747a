/*
 * Shows the app's options screen: each check box and the default calendar are loaded from shared
 * preferences, and every change is written back as soon as the user makes it. Check boxes store
 * "ON" or "OFF" under the same keys onCreate reads them from. The calendar spinner stores the
 * chosen calendar's numeric id in preferences and on the current account in the database. The
 * hide-expired value seen at start is kept so onStop can compare it with the stored one, then
 * either flag the bean list for a reload or prune the lists held by MbeansActivity.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Calendar;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MB_Preferences extends Activity {
	
	private static Context context;
	/**
	 * Value of the hide-expired option when the screen opened; onStop compares it with the stored
	 * value to see whether the user changed it.
	 */
	private static boolean hideExpired;
	private static boolean notifyFeedbackChange;
	private static boolean showGuests;

	private Calendar calendar;
	/**
	 * Calendars in spinner order: a spinner position indexes this list directly, because
	 * spinnerList is built from it in the same order.
	 */
	private static List<Calendar> calendars;
	private List<HashMap<String, Object>> spinnerList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb__preferences);
		
		context = getApplicationContext();
		hideExpired = Utility.getFromSharedPrefBool("HideExpiredBeans", "ON", "ON", context);
		notifyFeedbackChange = Utility.getFromSharedPrefBool("NotifyFeedbackChange", "OFF", "ON", context);
		boolean visFeedback = Utility.getFromSharedPrefBool("ShowDetailFeedback", "ON", "ON", context);
		showGuests = Utility.getFromSharedPrefBool("ShowGuests", "OFF", "ON", context);
		
		final CheckBox CBHideExp = (CheckBox) findViewById(R.id.cbVisExpiredBean);
		final CheckBox CBVisFeedback = (CheckBox) findViewById(R.id.cbVisDetailFeedback);
		CheckBox CBNotificaModificaFeedback = (CheckBox) findViewById(R.id.cbNotificaModificaFeedback);
		final CheckBox CBMostraInvitati = (CheckBox) findViewById(R.id.cbMostraInvitati);
		
		// The initial state is set before the listener is attached, so loading the screen does not
		// write the preferences back.
		if (hideExpired)
			CBHideExp.setChecked(true);
		else
			CBHideExp.setChecked(false);
		CBHideExp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					Utility.setOnSharedPrefStr("HideExpiredBeans", "ON", context);
				else
					Utility.setOnSharedPrefStr("HideExpiredBeans", "OFF", context);
			}
		});
		
		if (visFeedback)
			CBVisFeedback.setChecked(true);
		else
			CBVisFeedback.setChecked(false);
		CBVisFeedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					Utility.setOnSharedPrefStr("ShowDetailFeedback", "ON", context);
				else {
					// Guests can only be shown with feedback details: unchecking details also
					// unchecks guests, and that box's listener then stores ShowGuests as OFF.
					if (CBMostraInvitati.isChecked())
						CBMostraInvitati.setChecked(false);
					Utility.setOnSharedPrefStr("ShowDetailFeedback", "OFF", context);
				}
			}
		});
		if (notifyFeedbackChange)
			CBNotificaModificaFeedback.setChecked(true);
		else
			CBNotificaModificaFeedback.setChecked(false);
		CBNotificaModificaFeedback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					Utility.setOnSharedPrefStr("NotifyFeedbackChange", "ON", context);
				else
					Utility.setOnSharedPrefStr("NotifyFeedbackChange", "OFF", context);
			}
		});
		
		if(showGuests){
			CBMostraInvitati.setChecked(true);
		}else{
			CBMostraInvitati.setChecked(false);
		}
		
		CBMostraInvitati.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					// The reverse link: showing guests turns on feedback details, and that box's
					// listener stores ShowDetailFeedback as ON. Neither listener sets the other
					// box in the direction that would call it back, so the pair cannot loop.
					if(!CBVisFeedback.isChecked())
						CBVisFeedback.setChecked(true);
					Utility.setOnSharedPrefStr("ShowGuests", "ON", context);
					
				}else{
					Utility.setOnSharedPrefStr("ShowGuests", "OFF", context);
				}	
			}
			
		});
				
		Boolean promemoria = Utility.getFromSharedPrefBool("ReminderDefault", "ON", "ON", context);
		Boolean scrivi = Utility.getFromSharedPrefBool("WriteCalendarDefault", "ON", "ON", context);
		// -1 when no default calendar was stored; getCalendarPosition then finds no match and the
		// first calendar is selected.
		int calendarId = Utility.getFromSharedPrefInt("IDCalendarDefault", -1, context);
		
		CheckBox CBPromemoria = (CheckBox) findViewById(R.id.cbPromemoria);
		CheckBox CBScrivi = (CheckBox) findViewById(R.id.cbScriviSuCal);
		final Spinner spinner = (Spinner) findViewById(R.id.spinnerCalendarDefault);
		
		if (promemoria)
			CBPromemoria.setChecked(true);
		else
			CBPromemoria.setChecked(false);
		
		if (scrivi)
			CBScrivi.setChecked(true);
		else
			CBScrivi.setChecked(false);
		
		CBPromemoria.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					Utility.setOnSharedPrefStr("ReminderDefault", "ON", context);
				else
					Utility.setOnSharedPrefStr("ReminderDefault", "OFF", context);
			}
		});
		CBScrivi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					Utility.setOnSharedPrefStr("WriteCalendarDefault", "ON", context);
				else
					Utility.setOnSharedPrefStr("WriteCalendarDefault", "OFF", context);
			}
		});
		
		calendars = Utility.getCalendars(this);
		spinnerList = new ArrayList<HashMap<String,Object>>();
		initializeCalendarList();
		final CustomSpinnerAdapterCalendar adapter = new CustomSpinnerAdapterCalendar(this, spinnerList, R.layout.spinner_calendar_open, 
				new String[] { "Name" }, new int[] { R.id.tvCalendarName } );
		spinner.setAdapter(adapter);
		// With no calendars the spinner stays empty and no selection is made; a stored id that
		// matches no calendar falls back to position 0.
		if (calendars.size() > 0) {
			int positionInCalendar = getCalendarPosition(calendarId);
			if (positionInCalendar != -1)
				spinner.setSelection(positionInCalendar);
			else if (calendars.size() > 0)
				spinner.setSelection(0);
		}
		adapter.setVisualizzaSenzaPadding(true);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				if (pos < calendars.size() && pos >= 0) {
					calendar = calendars.get(pos);
					
					// A calendar id that is not a number is stored as 0.
					int id_cal = 0;
					try {
						id_cal = Integer.parseInt(calendar.id);
					} catch (NumberFormatException e) {
						id_cal = 0;
					}
					
					// The choice is saved twice: in preferences, which onCreate reads back, and as
					// the current account's default calendar in the database.
					Utility.setOnSharedPrefInt("IDCalendarDefault", id_cal, context);
					HelperDB hDB = HelperDB.getInstance(context);
					SQLiteDatabase db = Utility.openDataBase(context);
					Account currentAccount = Utility.getCurrentAccount(view.getContext(), hDB, db);
					currentAccount.setCalDefault(id_cal);
					hDB.updateAccount(currentAccount, db);
					
					adapter.setVisualizzaSenzaPadding(true);
				} else {
					Utility.setOnSharedPrefInt("IDCalendarDefault", -1, context);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		ImageButton btnBack = (ImageButton) findViewById(R.id.ivBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton btnIconApp = (ImageButton) findViewById(R.id.ibIconApp);
		btnIconApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		updateMbeansList();
	}


	private void updateMbeansList() {
		// Acts only if the option changed while this screen was open. Turning it off means expired
		// beans must come back, which needs a full reload flagged through MBeanService; turning it
		// on only removes expired beans from the three lists already loaded, if they exist.
		if (hideExpired != Utility.getFromSharedPrefBool("HideExpiredBeans", "ON", "ON", context))
			if (!Utility.getFromSharedPrefBool("HideExpiredBeans", "ON", "ON", context))
				MBeanService.forceLoadListMbeans = true;
			else if (MbeansActivity.mbeansListOk != null) {
				deleteExpiredMbeansFromList(MbeansActivity.mbeansListOk);
				deleteExpiredMbeansFromList(MbeansActivity.mbeansListNo);
				deleteExpiredMbeansFromList(MbeansActivity.mbeansListPostponed);			
			}
	}

	private void deleteExpiredMbeansFromList(List<MBean> list) {
		Date now = new Date();
		// The index advances only when nothing is removed, because removal shifts the next bean
		// into position i. For [expired, expired, future], i stays 0 through two removals, then
		// the future bean is kept and i becomes 1, ending the loop.
		for(int i=0; i<list.size(); ) {
			// A bean counts as expired when its end value is below the current time in
			// milliseconds.
			if (list.get(i).getToData() < now.getTime()) {
				list.remove(i);
			}
			else 
				i++;
		}
	}
	
	private void initializeCalendarList() {
		for (int i=0; i<calendars.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();		
			map.put("Name", calendars.get(i).name);		
			spinnerList.add(map);
		}
	}
	
	/**
	 * Returns the index of the last calendar whose id parses to cal_id, or -1 if none does.
	 */
	private static int getCalendarPosition(int cal_id) {
		int index = -1;
		for (int i=0; i<calendars.size(); i++) {
			if (Integer.parseInt(calendars.get(i).id) == cal_id)
				index = i;
		}
		return index;
	}

}
