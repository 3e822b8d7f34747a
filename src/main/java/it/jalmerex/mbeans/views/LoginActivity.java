/*
 * Runs the sign-in screen, where the user picks a country from a flag spinner, types a phone
 * number and password, and either logs in or asks for a forgotten password. Both actions turn the
 * typed text into one long with getLongPhoneNumber, store it in the static numberLong, and start
 * an AsyncTask. The task disables the form, calls Utility with the database handles opened in
 * onStart, and in onPostExecute re-enables the form and shows a toast, a dialog or the next
 * screen. Typing a number that starts with + or 00 moves the spinner to the matching country.
 * Leaving or entering the phone field fills in a saved password.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Countrys;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class LoginActivity extends Activity {
	EditText phoneEditText;
	EditText passwordEditText;
	TextView  requestPwdTextView;	
	private CustomSpinnerAdapter adapter;
	CheckBox savePasswordCheckbox;
	/**
	 * Hands the number from okButtonClick or requestPwdClick to the background tasks; each click
	 * handler sets it before it starts a task.
	 */
	private static Long numberLong;
	private Countrys countrys;
	/**
	 * These views and handles are static so the nested task classes can reach them as
	 * LoginActivity.pb, LoginActivity.context and so on; each onCreate sets them again.
	 */
	private static TelephonyManager tm;
	private static ProgressBar pb;
	private static Context context;
	private static Activity thisActivity;
	/**
	 * Opened in onStart and shared with both tasks and the focus listener.
	 */
	private static HelperDB hdb;
	private static SQLiteDatabase db;
	private static LinearLayout ll;
	private static ImageView img;
	Spinner spin;
	/**
	 * Country prefixes as integers for the text watcher; a matching index j is used directly as a
	 * spinner position, so this list must be in the same order as spinnerList.
	 */
	List<Integer> prefixQuickSearch;
	private List<HashMap<String, Object>> spinnerList; //This list is used to connect images and description to the spinner.


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
			
		context = thisActivity = this;
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		pb = (ProgressBar) findViewById(R.id.pbLogin);
		img = (ImageView) findViewById(R.id.imgLogin);
		ll = (LinearLayout) findViewById(R.id.llLoginDati);
		// The form starts enabled and the busy image hidden; the tasks switch both while they run.
		enableDisableView(ll, true);
		img.setVisibility(View.GONE);
		requestPwdTextView = (TextView) findViewById(R.id.tvRequestPwd);
		// The underline over the whole text makes the label look like a link, and a tap on it runs
		// requestPwdClick.
		SpannableString content = new SpannableString(getText(R.string.RequestPassword));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		requestPwdTextView.setText(content);
		requestPwdTextView.setTextColor(Color.rgb(98, 204, 255)); 
		requestPwdTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPwdClick(v);
			}
		});
		
		savePasswordCheckbox = (CheckBox) findViewById(R.id.checkBox1);
		spinnerList = new ArrayList<HashMap<String,Object>>();
		spin = (Spinner) findViewById(R.id.spState);
		countrys = new Countrys(this);
		// Fills spinnerList before the adapter is built and the initial selection is set, so
		// getInitialState's index points at an existing row.
		initializeImageList();
		
		adapter = new CustomSpinnerAdapter(this, spinnerList ,R.layout.spinner_state_row,
				new String[] { "Icon", "Name", "Prefix" }, new int[] { R.id.imgState, R.id.tvState, R.id.tvPrefix });

		spin.setAdapter(adapter);
		adapter.setVisualizzaSoloBandierina(true);
		spin.setSelection(getInitialState());
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				adapter.setVisualizzaSoloBandierina(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
	    });
		
		
		prefixQuickSearch = countrys.getCountryPrefixQuickSearch();
		phoneEditText = (EditText) findViewById(R.id.etPhone);
		phoneEditText.setText("");
		passwordEditText = (EditText) findViewById(R.id.etPassword);
		passwordEditText.setText("");
		// Runs on both gaining and losing focus and looks up the account for whatever number is
		// typed; a NumberFormatException from an empty or non-numeric field is ignored and nothing
		// is filled in.
		phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			    long telNumber;
				Account a;
				String numberStr = phoneEditText.getText().toString();
				try {
				    telNumber = getLongPhoneNumber(numberStr);
				    // If db is null, handles are opened only for this lookup and the fields are
				    // cleared again afterwards.
				    if (db == null) {
						  hdb = HelperDB.getInstance(thisActivity);
						  db = HelperDB.getDb(thisActivity);
						  a = Utility.getAccountInfoByTelephone(telNumber, hdb, db);
						  db = null;
						  hdb = null;
				    }
				    else {
				    	a = Utility.getAccountInfoByTelephone(telNumber, hdb, db);
				    }					    
				    // Only an account marked as having a saved password fills the field and ticks
				    // the checkbox; otherwise both are left as they are.
				    if (a.isPwdSaved()) {
				    	passwordEditText.setText(a.getPwd());
			    		savePasswordCheckbox.setChecked(true);
				    }
				} catch (NumberFormatException e) {
				}

			}
		});
		
		 
		phoneEditText.addTextChangedListener(new TextWatcher() {

	         @Override
	         public void afterTextChanged(Editable s) {
	        	 // Any exception, such as parseInt failing on a non-digit or on a digit run too
	        	 // long for an int, ends the search without touching the spinner.
	        	 try {
		        	     String number = phoneEditText.getText().toString();
		        	     int resultPrec = 0;
		        	     int indexPrefisso = 0;
		        	     
			 	    	 // Only numbers starting with + (more than one character) or 00 (more than
			 	    	 // two) are searched; any other number leaves the chosen country alone.
			 	    	 if ((number.length() > 1 && number.substring(0,1).equals("+")) || (number.length() > 2 && number.substring(0,2).equals("00"))) {
				        	 // + becomes 00 and separators are dropped, so "+39 (333)" and
				        	 // "0039333" give the same digits.
				        	 number = number.replace("+", "00");					        	 
				        	 number = number.replace(" ", "");
				        	 number = number.replace("-", "");
				        	 number = number.replace("(", "");
				        	 number = number.replace(")", "");
					        	  					        	 
				        	 // The first candidate is "00" plus one digit; parseInt drops the
				        	 // leading zeros, so "0039" is compared as 39.
				        	 int i = 3;
					         int result = 0;
					         // Lengthen the candidate prefix until it no longer matches any known country prefix
					         while (i <= number.length()) {
					        	 resultPrec = result;
					        	 result = 0;
					        	 int prefisso = Integer.parseInt(number.substring(0, i));
					        	 int j = 0;
					        	 while (j < prefixQuickSearch.size()) {
					        		 // The Integer from the list is unboxed here, so values are
					        		 // compared, not references.
					        		 if (prefixQuickSearch.get(j) == prefisso ) {
					        			 result += 1;
					        			 // Only the first matching entry's index is kept for each
					        			 // length.
					        			 if (result == 1) {
					        				 indexPrefisso = j;
					        			 }
					        		 }
					        		 // Two entries with the same prefix are enough to know the
					        		 // match is ambiguous, so the scan of the list stops.
					        		 if (result > 1)
					        			 break;
					        		 j++;
					        	 } //Inner While
					        	  
					        	  // Example: if the list holds 39 but neither 3 nor 393, then
					        	  // "003" gives no match, "0039" matches once, and "00393" gives
					        	  // none, so the loop stops here with indexPrefisso at the entry
					        	  // for 39.
					        	  if (result == 0 && resultPrec > 0) {
					        		  break;
					        	  }
					        	  i++;
					         } //while
					         // Selects when the last or the previous length matched, which covers
					         // both stopping here and running out of digits.
					         if (result > 0 || resultPrec > 0) {
									spin.setSelection(indexPrefisso);
					         }
			 	    	 }
	        		} catch(Exception e) {
	        		}
	         
	        	 
	         } //afterTextChanged

	         @Override
	         public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	         }

	         @Override
	         public void onTextChanged(CharSequence s, int start, int before, int count) {
	         }
	 	});	
		
		// While the box is checked the password is shown as plain text; otherwise it is masked.
		CheckBox mCbShowPwd = (CheckBox)findViewById(R.id.checkBoxShowPwd);
		mCbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // If it is checked then show password else hide password
                if (!isChecked) {
                	passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                	passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
			
		});
	}
	
	/**
	 * Recurses through every descendant, because setting enabled on a ViewGroup does not change
	 * its children.
	 */
	private void enableDisableView(View view, boolean enabled) {
	    view.setEnabled(enabled);

	    if ( view instanceof ViewGroup ) {
	        ViewGroup group = (ViewGroup)view;
	        
	        for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	}
	
	/**
	 * Builds one map per country, with keys matching the adapter's "Icon", "Name" and "Prefix"
	 * columns; the icon is the drawable whose name is the lowercased image name, and getIdentifier
	 * gives 0 when none exists.
	 */
	private void initializeImageList() {
		// A fixed locale makes the lowercasing of image names the same on every device, whatever
		// its language.
		Locale italy = new Locale("it", "IT");
		for (int i = 0; i < countrys.getCountryImageName().size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();							
			int id_res = getResources().getIdentifier(countrys.getCountryImageName().get(i).toLowerCase(italy),"drawable", getPackageName());
			map.put("Name", countrys.getCountryNames().get(i)); 
			map.put("Icon", id_res);
			// A stored prefix "39" is shown as " +39".
			map.put("Prefix", " +" + countrys.getCountryPrefix().get(i));
			spinnerList.add(map);
		}
		
	}
	
	/**
	 * Opens the home screen instead of calling super, so Back does not finish this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	public void addNewUserClick(View view) {
		Intent i = new Intent(this, NewUserActivity.class);
		startActivity(i);
	}

	public void okButtonClick(View view) {
		// Reset to 0 so a number that fails to parse never sends an earlier number; the task
		// starts only when parsing gave a positive value.
		numberLong = (long) 0;
		String numberStr = phoneEditText.getText().toString();
		if (numberStr.equals("")||(passwordEditText.getText().toString().equals(""))) {
			Toast.makeText(view.getContext(), R.string.FieldEmpty, Toast.LENGTH_LONG).show();
		} else {
			// execute does not wait, so the button is enabled again as soon as the task is queued,
			// while onPreExecute disables the form.
			view.setEnabled(false);

			try {				
				numberLong = getLongPhoneNumber(numberStr);
			} catch (NumberFormatException e) {
				Toast.makeText(view.getContext(), R.string.errorPhoneNumberNotCorrect, Toast.LENGTH_LONG).show();
			}
			if (numberLong > 0)
				new longOperationTask().execute();
			view.setEnabled(true);
		}
	}

	/**
	 * Opens the handles each time the screen becomes visible, before any click or focus event can
	 * use them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		hdb = HelperDB.getInstance(thisActivity);
		db = HelperDB.getDb(thisActivity);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Example with "39" selected: "333-123 4" becomes "3331234" and then 393331234; "+39 333"
	 * becomes "0039333" and then 39333, since leading zeros are lost in the long. Throws
	 * NumberFormatException when the result is empty or not all digits, which callers catch.
	 */
	private long getLongPhoneNumber(String numberStr)  {
            numberStr = numberStr.replace(" ", "");
            numberStr = numberStr.replace("-", "");
            numberStr = numberStr.replace("(", "");
            numberStr = numberStr.replace(")", "");
            String s;
            long numberLong;

            // A + anywhere in the text is replaced, not only one at the start.
            if (numberStr.contains("+")) {
            	s =  numberStr.replace("+", "00");
            } else if (numberStr.length() > 1 && numberStr.substring(0,2).equals("00")) {
                	s = numberStr;
            } else {
            	int index = spin.getSelectedItemPosition();
            	s = countrys.getCountryPrefix().get(index) + numberStr;
            }
            numberLong = Long.parseLong(s);
            return numberLong;
	}

	public void requestPwdClick(View v) {
		if (phoneEditText.getText().toString().equals("")) {
			Toast.makeText(v.getContext(), R.string.InsertTelephoneNumber, Toast.LENGTH_LONG).show();
		} else {
			try {
				// The task is started only after parsing succeeds, so a bad number shows a toast
				// and no request is sent.
				numberLong = getLongPhoneNumber(phoneEditText.getText().toString());
		    	new longOperationTaskRequestPwd().execute();
				
			} catch (NumberFormatException e) {
					Toast.makeText(v.getContext(), R.string.errorPhoneNumberNotCorrect, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	/**
	 * Gives 0, the first spinner row, on tablets or when the SIM country is not in the list; ISO
	 * codes are compared ignoring case.
	 */
	public int getInitialState() {
		int index = 0;

		if (!Utility.isTablet(this)) {
			List<String> isoList = countrys.getCountryIso();
			String currentIso = tm.getSimCountryIso();
			for (int j=0; j<isoList.size();j++) { 
				if (isoList.get(j).equalsIgnoreCase(currentIso)) {
					index = j;
					break;
				}
			}
		}

    	return index;
	}

    /**
     * Builds a dialog whose message ends with Utility.email in quotes; its only button just closes
     * it.
     */
    private AlertDialog AskOptionPwd() {
        String mex = getString(R.string.SendPwdBySMS) + " \"" + Utility.email + "\" .";
        AlertDialog myQuittingDialogBox = new AlertDialog.Builder(this)
            .setTitle("Password")
            .setMessage(mex)
            .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	dialog.dismiss();
                }
            })
            .create();
        return myQuittingDialogBox;
    }
    
    /**
     * Logs in on a background thread; msgToDisplay stays -1 when the login succeeds and no message
     * is needed.
     */
    public class longOperationTask extends AsyncTask<String, Void, Void> {
        int msgToDisplay = -1;
    	
    @Override
    protected void onPreExecute() {
           super.onPreExecute();

           pb.setVisibility(View.VISIBLE);  
           enableDisableView(ll, false);
           img.setVisibility(View.VISIBLE);
    }

    @Override
    protected Void doInBackground(String... params) {            
			int index = spin.getSelectedItemPosition();
			String prefix = countrys.getCountryPrefix().get(index);
			// The prefix of the selected row is sent along with the full number and the
			// save-password choice.
			int result = Utility.logIn(numberLong, passwordEditText.getText().toString(), savePasswordCheckbox.isChecked(), prefix, hdb, db, context);
			// A successful login opens the main page; each known error code picks its own message,
			// and any other code gives the payment problem message.
			if (result == Utility.ok) {
				Intent i = new Intent(context, MB_MainPage.class);
				startActivity(i);
			} else if  (result == -9) {
				msgToDisplay = R.string.errorAppExpired;
			} else if (result == Utility.errorAccountNoActive) {
				msgToDisplay = R.string.ErrorDoActivation2;
			} else if (result == Utility.errorPwdOrUsedIdNotCorrect) {
				msgToDisplay = R.string.errorPwdOrUserIdNotCorrect;
			} else if (result == Utility.errorNoNetwork){
				msgToDisplay = R.string.errorNoConnection;	
			}else {
				msgToDisplay = R.string.problem_with_payment;	
			}

          return null;
    }


    @Override
    protected void onPostExecute(Void result) {
          super.onPostExecute(result);
          enableDisableView(ll, true);
          img.setVisibility(View.GONE);
          
          if (msgToDisplay!=-1)
        	  Toast.makeText(LoginActivity.context, msgToDisplay, Toast.LENGTH_LONG).show();
          
		  // After the toast, an expired app opens the payment info screen and an inactive account
		  // opens the SMS code screen.
		  if (msgToDisplay==R.string.errorAppExpired) {
			  Intent i = new Intent(LoginActivity.context, MB_PaymentInfo.class);
			  startActivity(i);
          } else if (msgToDisplay==R.string.ErrorDoActivation2) {
	        	Intent i = new Intent(LoginActivity.context, MB_SMSCodeActivity.class);
	        	startActivity(i);
          }
      	
      	if (LoginActivity.pb!= null && LoginActivity.pb.isShown()) {
  			LoginActivity.pb.setVisibility(View.GONE);
      	}

          
    	}
    }
    	
    public class longOperationTaskRequestPwd extends AsyncTask<String, Void, Void> {
    	int msgToDisplay = -1;
    	
        @Override
        protected void onPreExecute() {
              super.onPreExecute();

               pb.setVisibility(View.VISIBLE);  
              
              enableDisableView(ll, false);
              img.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {            
              
        	// Reset before each run. If an exception is caught below, the value stays the generic
        	// request problem, which is shown.
        	msgToDisplay = R.string.genericProblemInRequestPwd;

        	try {
    			int index = spin.getSelectedItemPosition();
    			String prefix = countrys.getCountryPrefix().get(index);
    			int result = Utility.sendEmailForgottenPassword(numberLong, prefix, hdb, db, context);
    			// Success is shown as a dialog; every other result, including a caught exception,
    			// becomes a toast.
    			if (result==Utility.ok) {
    				msgToDisplay = R.string.SendPwdBySMS;
    			}
    			else if (result==Utility.errorUserNotRegistred) {
    				msgToDisplay = R.string.userNotRegistred;
    			}
    			else if (result==Utility.errorAccountNoActive) {
    				msgToDisplay = R.string.ErrorDoActivation2;
    			}
    			else{
    				msgToDisplay = R.string.genericProblemInRequestPwd;
    	        }
    		} catch (Resources.NotFoundException e) {
    			e.printStackTrace();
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
              if (LoginActivity.pb!= null && LoginActivity.pb.isShown()) {
      			LoginActivity.pb.setVisibility(View.GONE);
              }
              
              if (msgToDisplay!=-1) {
                  // An inactive account gets a toast and then the SMS code screen.
                  if (msgToDisplay==R.string.SendPwdBySMS) {
        	          AlertDialog alertPwd = AskOptionPwd();
        	          alertPwd.show();
                  } else {
      	        	  Toast.makeText(LoginActivity.context, msgToDisplay, Toast.LENGTH_LONG).show();
      	        	  if (msgToDisplay==R.string.ErrorDoActivation2) {
      		        	Intent i = new Intent(LoginActivity.context, MB_SMSCodeActivity.class);
      		        	startActivity(i);
      	        	  }
                  }
           	}
        }
        	
    } 
    
    
}
