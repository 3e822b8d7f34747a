/*
 * Decides, each time it starts, which screen the app opens with, restarts the repeating alarm
 * aimed at MBeanService, and then finishes itself. Routing uses the WaitingSMSCode flag,
 * ExpiredDate and TelphoneNumberAccount from the MyPrefsFile preferences, the first account stored
 * in the database, and whether a SIM is present. The static context is set in onStart before
 * stopAllarm and startAllarm run, and both build their intents from it.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.util.Date;

public class MBStartup extends Activity {
	
	/**
	 * Same file name as the literal read in onStart.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";

	private static Account account;
	private static boolean mBound = false;
	private static Context context;
    private static Intent intent;
    private static MBeanService mService;
    private static HelperDB hDB;
    private static Date dateToday;
    private static SharedPreferences settings;
    /**
     * 0 means no SMS code is awaited; any other value sends routing to the SMS code screen or,
     * once ExpiredDate has passed, to the new user screen.
     */
    private static int waitingsmsCode;
	private static TelephonyManager tm;
    private static SQLiteDatabase db;
	
	/**
	 * The work is done in onStart, so it runs on every start, not just on creation.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		context = this;
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		waitingsmsCode = settings.getInt("WaitingSMSCode", 0);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		hDB = HelperDB.getInstance(this);
		db = Utility.openDataBase(this);
		// Null when no account is stored, which sends routing to the new user screen.
		account = hDB.getFirstAccount(db);
		dateToday = new Date();
		mbStartService();
		chooseActivityToStart();
		// Only routes: Back from the screen it opens leaves the app instead of routing again.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	   
    /**
     * Both SIM branches route alike except for one case: with a stored account, a device with a
     * SIM always goes to the main page, while one without a SIM goes to the login screen unless
     * TelphoneNumberAccount is saved.
     */
    private void chooseActivityToStart() {
		if(tm.getSimState()!=TelephonyManager.SIM_STATE_ABSENT) {
			if(waitingsmsCode==0) {
				if(account==null) {
					intent = new Intent(this, NewUserActivity.class);
					startActivity(intent);
				}
				else {
					intent = new Intent(this, MB_MainPage.class);
					startActivity(intent);
				}
			}
			else {
				// ExpiredDate is in milliseconds like Date.getTime(); when it is missing it reads
				// as 0, which is already past, so the new user screen opens.
				long expdate = settings.getLong("ExpiredDate", 0);
				if(expdate>dateToday.getTime()) {
					intent = new Intent(this, MB_SMSCodeActivity.class);
					startActivity(intent);				
				}
				else {
					intent = new Intent(this, NewUserActivity.class);
					startActivity(intent);
				}
			}
		}
		else {
				if(waitingsmsCode==0) {
					if(account==null) {
						intent = new Intent(this, NewUserActivity.class);
						startActivity(intent);
					}
					else {
						// if no user is connected it start the login activity otherwise it starts the main page
						long telephoneNumCurrentAccount = settings.getLong("TelphoneNumberAccount", 0);
						if(telephoneNumCurrentAccount==0) {
							intent = new Intent(this, LoginActivity.class);
							startActivity(intent);
						}
						else {
							intent = new Intent(this, MB_MainPage.class);
							startActivity(intent);
						}
					}
				}
				else {
					// Same expiry check as in the SIM branch.
					long expdate = settings.getLong("ExpiredDate", 0);
					if(expdate>dateToday.getTime()) {
						intent = new Intent(this, MB_SMSCodeActivity.class);
						startActivity(intent);				
					}
					else {
						intent = new Intent(this, NewUserActivity.class);
						startActivity(intent);
					}
				}
			}
    }
	    
	/**
	 * Cancelling first leaves a single alarm schedule, starting from now.
	 */
	public void mbStartService() {
    	stopAllarm();
    	startAllarm();
	}
	
	public static MBeanService getMBService() {
		return mService;
	}
	
	public static boolean getmBound() {
		return mBound;
	}
	
	public void setmBound(boolean mBound) {
		MBStartup.mBound = mBound;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Uses the same intent and request code as startAllarm, so cancel matches the PendingIntent
	 * that it scheduled.
	 */
	public static void stopAllarm() {
		Intent intent = new Intent(context, MBeanService.class);
		intent.putExtra(MBeanService.ACTION_ALARM,MBeanService.ACTION_ALARM);
		
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 1234567, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarms.cancel(pIntent);
	}
	
	public static void startAllarm() {
		// The first broadcast fires at once and wakes the device; FLAG_UPDATE_CURRENT reuses a
		// PendingIntent with the same request code and replaces its extras.
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, MBeanService.class);
		intent.putExtra(MBeanService.ACTION_ALARM,MBeanService.ACTION_ALARM);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 1234567, intent,PendingIntent. FLAG_UPDATE_CURRENT);
		// Repeat every five minutes
		alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000L, pIntent);
	}
}
