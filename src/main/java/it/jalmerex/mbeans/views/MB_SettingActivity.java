/*
 * Settings menu: each image button in activity_mb_settings opens another screen, shares a text
 * through an ACTION_SEND chooser, or logs out. On tablets the logout button is shown and the
 * password button hidden; on phones it is the other way round. Back always starts MB_MainPage
 * instead of finishing.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.service.Utility;

public class MB_SettingActivity extends Activity {
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_settings);
		// All the intents below are built with the application context.
		context = getApplicationContext();

		View btnOpenSettings =  findViewById(R.id.imageBtAccount);
		btnOpenSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,MB_UserPhotoActivity.class);            	
				startActivity(intent);
				

			}
		});
		
		View btnOpenContact =  findViewById(R.id.imageBtApriContatti);
		btnOpenContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static selector is set before startActivity, so the value is already in
				// place when the list screen is created.
				MB_ContactList.contactsOrgroups=MB_ContactList.CONTACTS;
				Intent intent = new Intent(context,MB_ContactList.class);            	
				startActivity(intent);			
			}
		});
		
		View btnInfoVis =  findViewById(R.id.imageBtPrefVis);
		btnInfoVis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,MB_Preferences.class);            	
				startActivity(intent);			
			}
		});
		
		View iBtRingtone =  findViewById(R.id.imageBtRingtoneSelect);
		iBtRingtone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,MB_UserNotification.class);            	
				startActivity(intent);			
			}
		});
		
		View iBtTellTo =  findViewById(R.id.imageBtTelToFriend);
		iBtTellTo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Plain-text share whose body and subject come from string resources, offered
				// through a chooser titled with ShareMode.
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.TellToFriendBody)); 
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.TellToFriendHeader)); 
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.ShareMode))); 
			}
		});
		
		View iBtInfo =  findViewById(R.id.imageBtInfo);
		iBtInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,Mb_info.class);            	
				startActivity(intent);			
			}
		});
		
		View iBtShowPWD =  findViewById(R.id.imageBtShowPWD);
		iBtShowPWD.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context,MB_ShowPWD.class);            	
				startActivity(intent);			
			}
		});
		
		View imgBtnLogout =  findViewById(R.id.imageBtnLogout);
		imgBtnLogout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logs out before opening LoginActivity; this screen is not finished and stays on
				// the back stack.
				Utility.logOut(v.getContext());
				Intent intent = new Intent(context,LoginActivity.class);            	
				startActivity(intent);			

			}
		});
		
		// Exactly one of logout and show-password is visible, depending on whether the device is a
		// tablet.
		if (Utility.isTablet(this)) 
        {
        	imgBtnLogout.setVisibility(View.VISIBLE);
        	iBtShowPWD.setVisibility(View.GONE);

        }
        else
        {
        	imgBtnLogout.setVisibility(View.GONE);
        	iBtShowPWD.setVisibility(View.VISIBLE);
 
        }
	}

	@Override
	public void onBackPressed() {
            // super is not called, so this activity is not finished; a new main page is started on
            // top of it.
            Intent startPage = new Intent(context,MB_MainPage.class);
            startActivity(startPage);

	}
}
