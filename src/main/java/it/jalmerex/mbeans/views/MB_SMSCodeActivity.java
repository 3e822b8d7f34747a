/*
 * Screen where a new user enters the SMS code that activates the account. The user id and phone
 * number come from the MyPrefsFile preferences, and the views and database handles sit in static
 * fields that the two inner AsyncTasks read from their callbacks. longOperationTaskLogin checks
 * the code with the server and opens the main page on success; longOperationTaskSMS asks for a new
 * code. Each task locks the whole form and shows a progress bar and image while it runs, then
 * unlocks them and reports a string resource as a toast.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MB_SMSCodeActivity extends Activity {

	/**
	 * Preferences file holding the new account's server id and phone number; both keys default to
	 * 0 when missing.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	private static Context context;
	private static EditText etSmsCode;
	private static TextView messaggio;
	private static ProgressBar pb;
	private static LinearLayout ll;
	private static ImageView img;
	private static long userId;
	private static HelperDB hdb;
	private static SQLiteDatabase db;
	private static long phone;
	private static TextView tvNewSms;

	/**
	 * The new-SMS link view last clicked, kept so the SMS task can disable it during the request
	 * and enable it afterwards.
	 */
	View actualView = null;
	
	@Override
	protected void onStart() {
		super.onStart();
		// The handles are taken here rather than in onCreate, and the login task passes them to
		// Utility.activateUser.
		hdb = HelperDB.getInstance(this);
		db = HelperDB.getDb(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}
	
	@Override
	public void onBackPressed() {
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb__smscode);
		context = this;
		
		etSmsCode = (EditText) findViewById(R.id.etSMSCode);
		messaggio = (TextView) findViewById(R.id.tvMexSmsCode);
		
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        userId = settings.getLong("NewIdUserOnServer", 0);
        phone = settings.getLong("NewTelphoneNumberAccount", 0);
        // The stored number is a long with no plus sign, so one is prepended for display.
        String number_str = "+" + String.valueOf(phone);
        messaggio.setText( String.format(getString(R.string.InsertSmsCodeLongMessage), number_str) );
		pb = (ProgressBar) findViewById(R.id.pbSMSCode);
		ll = (LinearLayout) findViewById(R.id.llSMSCode);
		img = (ImageView) findViewById(R.id.imgSMSCode);		
		enableDisableView(ll, true);
		img.setVisibility(View.GONE);
		
		tvNewSms = (TextView) findViewById(R.id.tvNewSMS);
		// The new-SMS text is underlined over its whole length and coloured blue so it reads as a
		// link.
		SpannableString content = new SpannableString(getText(R.string.NewSMS));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tvNewSms.setText(content);	
		tvNewSms.setTextColor(Color.BLUE);
		tvNewSms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actualView = v;
				// When Utility allows another SMS the request starts at once. Otherwise a
				// confirmation dialog appears only when numberOfSMSSent is exactly 2; at any other
				// count the click does nothing.
				if (Utility.testNewSMSCode(context)) {					
					longOperationTaskSMS lOp = new longOperationTaskSMS();
					lOp.execute();
				}
				else {
					if (Utility.numberOfSMSSent == 2) {
						AlertDialog ad = AskOption(context);
				        ad.show();   
					}	
				}
			}
			
		});
	}

	
	/**
	 * Builds the confirmation dialog: Yes closes it and starts a new SMS task, No only closes it.
	 */
	private AlertDialog AskOption(final Context context)
    {
		String mex = context.getString(R.string.LastSmsPossibility);
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(context)   
        .setTitle(context.getString(R.string.SMSCode))                    
        .setMessage(mex)                     
        .setPositiveButton(context.getString(R.string.Si), new DialogInterface.OnClickListener() {         
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                longOperationTaskSMS lOp = new longOperationTaskSMS();
    			lOp.execute();
            }   
        })
        .setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();    
            }
        })
        .create();
        return myQuittingDialogBox;
    }
	
	
	public void btnConfirmClick(View v) {
		// An empty code is rejected locally with a toast and red text, without contacting the
		// server.
		if (etSmsCode.getText().toString().length() == 0) {
			Toast.makeText(v.getContext(), R.string.SMSCodeNotCorrect, Toast.LENGTH_SHORT).show();
			etSmsCode.setTextColor(Color.RED);
		}
		else {
			// A started task keeps the layout, this button included, disabled until it ends;
			// without a connection the button is enabled again at once.
			v.setEnabled(false);
			ConnectivityManager cm =
		  	(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    // getActiveNetworkInfo returns null when there is no active network, so both checks
		    // are needed before starting the task.
		    NetworkInfo info = cm.getActiveNetworkInfo();
		    if (info != null) {						
		        if (info.isConnected()) {
					longOperationTaskLogin lOp = new longOperationTaskLogin();
					lOp.execute();    	        
					return;
		        }
		    }
			v.setEnabled(true);
		}
	}
	
	
	public void loginClick(View v) {
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
	}
	
	
	public void btnNewUserClick(View v) {
		Intent i = new Intent(this, NewUserActivity.class);
		startActivity(i);
	}
	
	
	/**
	 * Sets enabled on the view and, recursively, on every descendant when it is a ViewGroup, so
	 * one call locks or unlocks a whole layout.
	 */
	private void enableDisableView(View view, boolean enabled) {
	    view.setEnabled(enabled);
	    if (view instanceof ViewGroup) {
	        ViewGroup group = (ViewGroup)view;
	        for (int idx = 0; idx < group.getChildCount(); idx++) {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	}
	
	
	public class longOperationTaskLogin extends AsyncTask<String, Void, Void> {
		
		/**
		 * -1 means no message chosen yet; doInBackground relies on it to tell an exception apart
		 * from a refused code.
		 */
		int msgToDisplay = -1;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			img.setVisibility(View.VISIBLE);
			pb.setVisibility(View.VISIBLE);
			enableDisableView(ll, false);
		}
		
		@Override
		protected Void doInBackground(String... params) {
			boolean result = false;
			
			// A network or parse failure leaves result false with the server problem message;
			// only a refused code gives the "code not correct" message.
			try {
				result = Utility.activateUser(etSmsCode.getText().toString(), userId, context, hdb, db);
			} catch (Resources.NotFoundException e) {
				msgToDisplay = R.string.errorAlignProblemServer;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msgToDisplay = R.string.errorAlignProblemServer;
				e.printStackTrace();
			} catch (JSONException e) {
				msgToDisplay = R.string.errorAlignProblemServer;
				e.printStackTrace();
			} catch (URISyntaxException e) {
				msgToDisplay = R.string.errorAlignProblemServer;
				e.printStackTrace();
			} catch (IOException e) {
				msgToDisplay = R.string.errorAlignProblemServer;
				e.printStackTrace();
			}
			// On success the main page is started with new_user set to true, and onPostExecute
			// still shows the success message.
			if (result) {
				msgToDisplay = R.string.AuthenticationPerformed;
				Intent i = new Intent(context, MB_MainPage.class); 
				i.putExtra("new_user", true);
				startActivity(i);
			}
			else if (msgToDisplay == -1)
				msgToDisplay = R.string.SMSCodeNotCorrect;
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			enableDisableView(ll, true);
			
			if (msgToDisplay != -1) {
				Toast.makeText(context, msgToDisplay, Toast.LENGTH_LONG).show();
				// Only a refused code turns the entered text red; server problems leave it
				// unchanged.
				if (msgToDisplay == R.string.SMSCodeNotCorrect)
					etSmsCode.setTextColor(Color.RED);
			}
			// Whatever the outcome, the image and progress bar are hidden and the form is unlocked
			// so the user can try again.
			if (img != null)
				img.setVisibility(View.GONE);
			if (ll != null) {
				enableDisableView(ll, true);
			}
			if (pb != null && pb.isShown()) {
				pb.setVisibility(View.GONE);
			}
		}		
	}
	
	
	/**
	 * Asks the server to send a new SMS code. The result is a string resource id to show, the SMS
	 * error if an exception stopped it.
	 */
	public class longOperationTaskSMS extends AsyncTask<String, Void, Void> {
		
		int msgToDisplay = -1;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// actualView stays null until the new-SMS link has been clicked once.
			if (actualView != null)
				actualView.setEnabled(false);
			pb.setVisibility(View.VISIBLE);		
			enableDisableView(ll, false);
			img.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(String... params) {
				// Stays the SMS error when an exception stops the request.
				msgToDisplay = R.string.error_generic_send_sms;
				try {
					msgToDisplay = Utility.requestNewSMSCode(context);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			enableDisableView(ll, true);
			img.setVisibility(View.GONE);
			if (actualView != null)
				actualView.setEnabled(true);
			// A -1 result shows no toast; any other value is used as a string resource id.
			if (msgToDisplay != -1)
				Toast.makeText(context, msgToDisplay, Toast.LENGTH_LONG).show();
			
			if (pb != null && pb.isShown()) {
				pb.setVisibility(View.GONE);
			}
		}
		
	}
	

}
