/*
 * Lets the user switch reminder notifications on or off and choose a custom notification tone,
 * keeping both choices through Utility's shared-preference helpers. onCreate restores the saved
 * on/off state, tone path and tone name into the icon, label and checkbox, then wires the
 * listeners. The tone button opens the system ringtone picker. onActivityResult turns the picked
 * URI into a file path through MediaStore, shows its file name, and saves it only while the
 * custom-tone checkbox is ticked. The field PathSongSelected is shared by the checkbox listener
 * and onActivityResult, so whichever of them runs last decides the stored path.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.service.Utility;

import java.io.File;

/**
 * This class shows notification settings view - customization of reminder's
 * notification and tone
 */
public class MB_UserNotification extends Activity {
	Intent Mringtone ;
	RingtoneManager mRingtoneManager;
	Cursor mcursor;
	String title;
	/**
	 * An empty string means no custom tone, and both onCreate and onActivityResult test for the
	 * empty string rather than null.
	 */
	public String PathSongSelected="";
	public String NameSongSelected = "";
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_notification);
		mRingtoneManager= new RingtoneManager(this);
		mcursor=mRingtoneManager.getCursor();
		title=RingtoneManager.EXTRA_RINGTONE_TITLE;

		//get the notification icon on/off
		context = getApplicationContext();
		// This value only sets the starting icon; the click listener below reads the same key
		// again on each tap.
		Boolean NotificationOnOff = Utility.getFromSharedPrefBool("NotificationONOFF",
				"ON", "ON", context);
		if(NotificationOnOff){
			((ImageButton) findViewById(R.id.imageBtNotifiche)).setImageResource(R.drawable.on);
		} else {
			((ImageButton) findViewById(R.id.imageBtNotifiche)).setImageResource(R.drawable.off);
		}

		//get the ringtone path
		PathSongSelected = Utility.getRingtoneNotificationPath(false, context);
		NameSongSelected = Utility.getRingtoneNotificationPath(true, context);
		final TextView tvSong = (TextView) findViewById(R.id.tvSelectedRingtone);

		if (NameSongSelected.equals(""))
		{
			tvSong.setText(R.string.no_tone_selecetd);
			tvSong.setTextColor(getResources().getColor(R.color.secondary_text));
		}
		else
		{
			tvSong.setText(NameSongSelected);
			tvSong.setTextColor(getResources().getColor(R.color.primary_text));
		}

		//getting the layout that show the text of the current selected reminder tone
		final LinearLayout llSelectToneTitle = (LinearLayout) findViewById(R.id.llSelectToneTitle);
		final LinearLayout llSelectToneBody = (LinearLayout) findViewById(R.id.llSelectToneBody);

		//setting the state of personalized reminder tone checkbox
		final CheckBox CBPers = (CheckBox) findViewById(R.id.CBRingPersonalized);

		// An empty saved path means custom tone off, so the checkbox starts unticked and both tone
		// rows are hidden.
		if(PathSongSelected.equals(""))
		{
			CBPers.setChecked(false);
			llSelectToneBody.setVisibility(View.GONE);
			llSelectToneTitle.setVisibility(View.GONE);
		}
		else
		{
			CBPers.setChecked(true);
			llSelectToneBody.setVisibility(View.VISIBLE);
			llSelectToneTitle.setVisibility(View.VISIBLE);
		}

        //checkbox on/off management listener
		CBPers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
				{
					// Stores whatever PathSongSelected holds now, which may be a tone picked
					// earlier while the box was unticked, because onActivityResult updates the
					// field either way.
					Utility.setOnSharedPrefStr("Notification",PathSongSelected, context);
					llSelectToneBody.setVisibility(View.VISIBLE);
					llSelectToneTitle.setVisibility(View.VISIBLE);
					// Puts the placeholder text in an empty label so the rows just made visible
					// never appear blank.
					if(tvSong.getText().equals(""))
					{
						tvSong.setText(R.string.no_tone_selecetd);
						tvSong.setTextColor(getResources().getColor(R.color.secondary_text));
					}
				}
				else
				{
					// Unticking clears only the stored preference and keeps PathSongSelected, so
					// ticking the box again restores the same tone.
					Utility.setOnSharedPrefStr("Notification","", context);
					llSelectToneBody.setVisibility(View.GONE);
					llSelectToneTitle.setVisibility(View.GONE);
				}
			}
		});

		//tone selector button listener
	    View btnRTone = findViewById(R.id.imageBtRingtoneSelection);
		btnRTone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses request code 0; onActivityResult ignores the request code and checks only
				// the result code.
				Mringtone= new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
				Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification2));
				Mringtone.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_INCLUDE_DRM, true);
                //the picker always starts with no existing tone selected
				final boolean StartWithNull = false;
				if(StartWithNull)
					Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(PathSongSelected));
				else
					Mringtone.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				startActivityForResult(Mringtone,0);
			}
		});


		/** Notifications Icon on/off listener
		 * */
		View iBtNotifiche = findViewById(R.id.imageBtNotifiche);
		iBtNotifiche.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Read fresh on every click instead of reusing the onCreate value, so repeated
				// taps alternate OFF, ON, OFF.
				Boolean NotificationOnOff = Utility.getFromSharedPrefBool("NotificationONOFF",
						"ON", "ON", context);

				if(NotificationOnOff){
					//we are turning the notification off
					Utility.setOnSharedPrefStr("NotificationONOFF","OFF", context);
					((ImageButton) findViewById(R.id.imageBtNotifiche)).setImageResource(R.drawable.off);
					Toast.makeText(v.getContext(), getString(R.string.NotifyOff), Toast.LENGTH_SHORT).show();
				} else {
					//we are turning the notification on
					Utility.setOnSharedPrefStr("NotificationONOFF","ON", context);
					((ImageButton) findViewById(R.id.imageBtNotifiche)).setImageResource(R.drawable.on);
					Toast.makeText(v.getContext(), getString(R.string.NotifyOn), Toast.LENGTH_SHORT).show();
				}



			}
		});


//move back to previous activity
		ImageButton btnBack = (ImageButton) findViewById(R.id.ivBack);
		// The back arrow and the app icon both just finish the activity. Each listener has already
		// saved its change, so nothing is written on exit.
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//move back to previous activity
		ImageButton btnIconApp = (ImageButton) findViewById(R.id.ibIconApp);
		btnIconApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

    //called to manage tone selector events
	@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // Only RESULT_OK is handled; any other result code falls out of the switch and leaves
	        // all state unchanged.
	        switch(resultCode){ 
	            case RESULT_OK:
	                Uri tr = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	                 // A null picked URI skips everything, so the current tone and label stay as
	                 // they were.
	                 if(tr != null)
	                 {

		                    ContentResolver cr = getContentResolver();
		                    // The projection has a single column, so column index 0 below is this
		                    // DATA file path.
		                    String[] projection = {MediaStore.Audio.Media.DATA};
		                    Cursor cur = cr.query(tr, projection, null, null, null);

		                    if (cur != null && cur.moveToFirst()){
		                       PathSongSelected = cur.getString(0);
		                       // The cursor is closed here on success and in the else branch when
		                       // it has no row.
		                       cur.close();

		                       final TextView tvSong = (TextView) findViewById(R.id.tvSelectedRingtone);

		                       if (!PathSongSelected.equals("")) {
		                    	   try
		                    	   {
		                    	   Uri u=  Uri.parse(PathSongSelected);
		                    	   // File.getName keeps the part after the last slash; for
		                    	   // example, the path /sdcard/tones/bell.ogg is shown as
		                    	   // bell.ogg.
		                    	   File f = new File(u+"");
		                    	   tvSong.setText(f.getName());
		                    	   tvSong.setTextColor(getResources().getColor(R.color.primary_text));
		                    	   }
		                    	   catch(Exception x)
		                    	   { 
		                    		   tvSong.setText(R.string.no_tone_selecetd);
		                    		   tvSong.setTextColor(getResources().getColor(R.color.secondary_text));
		                    	   }
		                       } else {
		                           tvSong.setText(R.string.no_tone_selecetd);
		                           tvSong.setTextColor(getResources().getColor(R.color.secondary_text));
		                       }

		                       //setting shared preference only if personalized tone is checked
			                   CheckBox CBPers=(CheckBox) findViewById(R.id.CBRingPersonalized);
				                // The picked path is stored only while the box is ticked;
				                // otherwise the preference is cleared and the path waits in
				                // PathSongSelected for the checkbox listener.
				                if(CBPers.isChecked()){
										Utility.setOnSharedPrefStr("Notification",PathSongSelected, context);
				                	}
				               else
				                {
										Utility.setOnSharedPrefStr("Notification","", context);
				                }
		                }
		                else
		                {
					    	    // Reached when the query returns no cursor or no row, not when the
					    	    // user cancels; a cancel gives a non-OK result and is ignored.
					    	    if (cur != null)
					    	    	cur.close();
					    	    // Uses the application context captured in onCreate.
					    	    Toast.makeText(context, R.string.error_load_tone,  Toast.LENGTH_LONG).show();
		            	}
		                 }
		                
		                break;
	        }
	    }
}
