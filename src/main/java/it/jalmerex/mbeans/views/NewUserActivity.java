/*
 * Registration screen that collects a nickname, phone number and e-mail, plus a password when no
 * SIM is present, then registers the user through Utility.newUser on a background task. onCreate
 * wires the views, fills a country spinner from Countrys and keeps the spinner in step with any
 * international prefix typed into the phone field. okButtonClick checks the inputs, turns the
 * phone into a long with getLongPhoneNumber and asks the user to confirm it in AskOption.
 * Confirming starts longOperationTask, whose result either opens the SMS code dialog or shows an
 * error and may move to login or activation. The static fields telNumber, countrys, tm and onPhone
 * carry state between these steps.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Countrys;
import it.jalmerex.mbeans.service.Utility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class NewUserActivity extends Activity {

	private Context context;
	private EditText nicknameEditText, phoneEditText, pwdEditText, confirmPwdEditText, emailEditText;
	private Spinner spin;
	/**
	 * Static, and rebuilt in onCreate with one map per country in the same order as the Countrys
	 * lists, so a spinner position indexes those lists directly.
	 */
	private static List<HashMap<String, Object>> spinnerList;
	private CustomSpinnerAdapter adapter;
	Button btLog;
	private ProgressBar pb;
	private ImageView img;
	private LinearLayout ll;
	private static TelephonyManager tm;
	private static Countrys countrys;
	/**
	 * The full number as digits, country prefix first and leading zeros dropped. okButtonClick
	 * sets it and AskOption and the background task read it; -1 marks a failed parse.
	 */
	private static long telNumber;
	private View activity_view;
	/**
	 * Static, and only ever set to true here, when a SIM is present; the password fields are then
	 * hidden and skipped in validation.
	 */
	private static boolean onPhone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);

		pb = (ProgressBar)findViewById(R.id.pbNewUser);
		ll = (LinearLayout)findViewById(R.id.lldatiNewUser);
		img = (ImageView) findViewById(R.id.imgNewUser);
		btLog = (Button) findViewById(R.id.btnLogin);
		//Abilito tutti i componenti della view
		enableDisableView(ll,true);
		img.setVisibility(View.GONE);

		context = this;
		nicknameEditText = (EditText) findViewById(R.id.etNickname);
		phoneEditText = (EditText) findViewById(R.id.etPhone);
		pwdEditText = (EditText) findViewById(R.id.etPassword);
		confirmPwdEditText = (EditText) findViewById(R.id.etConfirmPassword);
		emailEditText = (EditText) findViewById(R.id.etmail);
		//mobile phone
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		//check if is on tablet
		if (tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
			pwdEditText.setVisibility(View.GONE);
			confirmPwdEditText.setVisibility(View.GONE);
			onPhone = true;
		}
		else{
			phoneEditText = (EditText) findViewById(R.id.etPhone);
			phoneEditText.setNextFocusDownId(R.id.etPassword);
			phoneEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
		btLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Effettuo il passaggio alla Login
				Intent i = new Intent(v.getContext(), LoginActivity.class);
				startActivity(i);

			}
		});


		// Custom adapter for spin

		spinnerList = new ArrayList<HashMap<String, Object>>();
		spin = (Spinner) findViewById(R.id.spState);
		countrys = new Countrys(this);
		//Inizializza la lista con tutte le bandiere
		initializeImageList();
		// The key order Icon, Name, Prefix matches the row views imgState, tvState, tvPrefix, and
		// these are the keys initializeImageList puts in each map.
		adapter = new CustomSpinnerAdapter(this,
				spinnerList, R.layout.spinner_state_row,
				new String[] { "Icon", "Name", "Prefix" }, new int[] {
					R.id.imgState, R.id.tvState, R.id.tvPrefix });
		spin.setAdapter(adapter);
		adapter.setVisualizzaSoloBandierina(true);
		// Preselects the country matching the SIM, or position 0.
		int i = getInitialState();
		spin.setSelection(i);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each selection sets the adapter's setVisualizzaSoloBandierina flag to true
				// again, as after setAdapter.
				adapter.setVisualizzaSoloBandierina(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		List<Integer> prefixQuickSearch = countrys.getCountryPrefixQuickSearch();

		phoneEditText = (EditText) findViewById(R.id.etPhone);

		phoneEditText
		.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				try {
					String number = phoneEditText.getText().toString();

					// Only numbers written in international form (leading "+" or "00") drive the
					// spinner; local numbers leave the chosen country as it is.
					if ((number.length() > 1 && number.substring(0, 1).equals("+"))
							|| (number.length() > 2 && number.substring(0, 2).equals("00")))
					{
						number = number.replace("+", "00");
						number = number.replace(" ", "");
						number = number.replace("-", "");
						number = number.replace("(", "");
						number = number.replace(")", "");
						int result = 0;
						int resultPrec = 0;
						int indexPrefisso = 0;
						// Grows the candidate prefix one digit at a time from length 3, parsed as
						// an int so leading zeros drop out, and counts its matches in the
						// quick-search list, stopping the inner scan at two. The outer loop stops
						// at the first length with no match after one that matched. Example: "+39
						// 333..." becomes "0039333...". If the list held 39 once and neither 3 nor
						// 393, length 3 gives 3 (no match), length 4 gives 39 (one match, index
						// kept) and length 5 gives 393 (no match), so the loop stops.
						for (int i = 3; i <= number.length(); i++) {
							resultPrec = result;
							result = 0;
							// Non-digit characters, or a substring beyond int range, throw here;
							// the catch below ignores them, so that keystroke changes nothing.
							int prefisso = Integer.parseInt(number.substring(0, i));
							for(int j=0; j<prefixQuickSearch.size();j++)
							{
								if(prefixQuickSearch.get(j) == prefisso) {
									result++;
									if (result == 1)
										indexPrefisso = j;
								}
								if (result > 1)
									break;
							}
							if (result == 0 && resultPrec > 0) //NON ho trovato piu prefissi con length piu lungo
								break;
						}
						if (result > 0 || resultPrec > 0) {
							// indexPrefisso is the list position of the first match at the longest
							// matching length. It is used as a spinner position, so the
							// quick-search list must follow the same order as spinnerList.
							spin.setSelection(indexPrefisso);
						}
					}
				} catch (Exception e) {

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
	}

	private void initializeImageList() {
		for (int i = 0; i < countrys.getCountryImageName().size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();

			// getIdentifier yields 0 when no drawable has the lower-cased image name, so that row
			// gets resource id 0 as its icon.
			int id_res = getResources().getIdentifier(countrys.getCountryImageName().get(i).toLowerCase(), "drawable", getPackageName());
			map.put("Name", countrys.getCountryNames().get(i));
			map.put("Icon", id_res);

			String prefissTel = countrys.getCountryPrefix().get(i);
			// Stored for display as " +" followed by the digits, e.g. " +39"; the bare digits stay
			// in Countrys and are what the other methods use.
			prefissTel = " +" + prefissTel;
			map.put("Prefix", prefissTel);
			spinnerList.add(map);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns the number as a long with the country prefix first. Spaces, dashes and brackets are
	 * removed, a "+" anywhere becomes "00", and a number with neither "+" nor a leading "00" gets
	 * the selected country's prefix prepended. Parsing drops leading zeros, so "+39 333-1234567",
	 * "00393331234567" and "333 1234567" with prefix 39 selected all give 393331234567. Non-digit
	 * input makes Long.parseLong throw NumberFormatException, which the caller handles.
	 */
	private long getLongPhoneNumber(String numberStr) {

		// strip " ", "-" and "(...)" from number
		numberStr = numberStr.replace(" ", "");
		numberStr = numberStr.replace("-", "");
		numberStr = numberStr.replace("(", "");
		numberStr = numberStr.replace(")", "");

		//check if phone number contains '+' or starts with '00'
		//convert '+' in '00'
		String number = null;
		if (numberStr.contains("+")) {
			number = numberStr.replace("+", "00");
		} else {
			//check if string starts with 00
			if (numberStr.length() > 1 && numberStr.substring(0, 2).equals("00")) {
				number = numberStr;
			} else { //prefisso bandiera
				int index = spin.getSelectedItemPosition();
				String prefix = countrys.getCountryPrefix().get(index);
				number = prefix + numberStr;
			}
		}
		long numberLong = Long.parseLong(number);

		return numberLong;

	}

	/**
	 * Checks the form, then asks the user to confirm the number. Empty fields stop with
	 * FieldEmpty, and the password fields count only when there is no SIM. The equality check also
	 * runs with a SIM, where both hidden fields are empty and therefore equal. Without a network,
	 * nothing is parsed or shown.
	 */
	public void okButtonClick(View view) {
		String email = emailEditText.getText().toString().replace(" ", "");
		emailEditText.setText(email);
		activity_view = view;
		if (onPhone) { //mobile phone
			if (nicknameEditText.getText().toString().equals("") ||
					phoneEditText.getText().toString().equals("") || email.equals(""))
			{
				Toast.makeText(view.getContext(), R.string.FieldEmpty, Toast.LENGTH_LONG).show();
				return;
			}
		} else if (nicknameEditText.getText().toString().equals("") ||
				phoneEditText.getText().toString().equals("") ||
				pwdEditText.getText().toString().equals("") ||
				confirmPwdEditText.getText().toString().equals("") || email.equals(""))
		{
			Toast.makeText(view.getContext(), R.string.FieldEmpty, Toast.LENGTH_LONG).show();
			return;
		}
		//Check password match
		if (!pwdEditText.getText().toString().equals(confirmPwdEditText.getText().toString())) {
			Toast.makeText(view.getContext(), R.string.PwdNonCorretta, Toast.LENGTH_LONG).show();
		}
		//check min characters password
		else if (!onPhone &&
				(pwdEditText.getText().toString().length() < 6 || confirmPwdEditText.getText().toString().length() < 6))
		{
			Toast.makeText(view.getContext(), R.string.PwdMinChars, Toast.LENGTH_LONG).show();
		} else {
			view.setEnabled(false);
			//Tutto OK, chiedo conferma del numero prima di comunicare al server i dati dell'utente
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected())
			{
				try {
					telNumber = getLongPhoneNumber(phoneEditText.getText().toString());
					//check prefix length
					//min length of phone number without prefix is 7
					int lengthPrefix = countrys.getCountryPrefix().get(spin.getSelectedItemPosition()).length();
					if (((String.valueOf(telNumber)).length() - lengthPrefix) < 7) {
						Toast.makeText(view.getContext(), R.string.errorPhoneNumberNotCorrect, Toast.LENGTH_LONG).show();
						view.setEnabled(true);
						return;
					}
				} catch (NumberFormatException e) {
					Toast.makeText(view.getContext(), R.string.errorPhoneNumberNotCorrect, Toast.LENGTH_LONG).show();
					// Keeps the confirmation dialog below from opening for a number that could not
					// be parsed.
					telNumber = -1;
				}
				if (telNumber > 0) {
					// Show the pop up dialog
					AlertDialog alertMex = AskOption();
					alertMex.show();
				}
			} else {
				Toast.makeText(this, R.string.errorNoConnection, Toast.LENGTH_LONG).show();
			}
			view.setEnabled(true);
		}
	}

	//abilito/disabilito ricorsivamente i componenti della view
	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);
		if ( view instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup)view;

			for(int idx = 0; idx < group.getChildCount() ; idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the user to the home screen instead of closing this activity.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}


	/**
	 * Returns the first spinner position whose ISO code matches the SIM's country ISO, ignoring
	 * case. Tablets, and SIM countries missing from the list, give 0.
	 */
	public int getInitialState() {
		if(!Utility.isTablet(this)) {
			List<String> isoList = countrys.getCountryIso();
			String currentIso = tm.getSimCountryIso();
			int j = 0;
			for (int i = 0; i < isoList.size(); i++) {
				if (isoList.get(i).equalsIgnoreCase(currentIso)) {
					j = i;
					break;
				}
			}
			return j;
		}
		else return 0;
	}

	private AlertDialog AskOption()
	{
		//Get the prefix and the phone number
		String prefix = countrys.getCountryPrefix().get(spin.getSelectedItemPosition());
		// Splits the stored digits by the length of the selected prefix, so prefix 39 and
		// 393331234567 show as "(+39) 3331234567"; this expects telNumber to start with that
		// prefix.
		String number = String.valueOf(telNumber);
		String numberNoPrefix = number.substring(prefix.length(), number.length());
		String number_complete = "(+"+prefix+") " + numberNoPrefix;

		String mex = String.format(getString(R.string.mexConfermaNum1),number_complete) + " "+
				getString(R.string.mexConfermaNum2);
		AlertDialog myQuittingDialogBox =
				new AlertDialog.Builder(this)
		.setTitle(getString(R.string.confirm))
				.setMessage(mex) //Da file di string con i suoi \n
				.setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Registration starts only after the user confirms; No just closes the
						// dialog.
						new longOperationTask().execute(new String[0]);
					}
				})
				.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		return myQuittingDialogBox;
	}

	/**
	 * Builds the dialog shown after a successful registration; its single button opens
	 * MB_SMSCodeActivity.
	 */
	private AlertDialog AskOptionSms()
	{
		String mex = getString(R.string.SendSMSCode);
		AlertDialog myQuittingDialogBox =
				new AlertDialog.Builder(this)
		//set message and title
		.setTitle(getString(R.string.confirm))
				.setMessage(mex) //Da file di string con i suoi \n
				.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent i = new Intent(context, MB_SMSCodeActivity.class);
						startActivity(i);
					}
				})
				.create();
		return myQuittingDialogBox;
	}

	/**
	 * Runs the registration request off the UI thread. msgToDisplay carries the outcome from
	 * doInBackground to onPostExecute as a string resource id, with -1 meaning nothing to show.
	 */
	public class longOperationTask extends AsyncTask<String, Void, Void> {
		int msgToDisplay = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
			//Disabilito tutti i componenti della view per impedirgli l'accesso
			enableDisableView(ll,false);
			img.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				int index = spin.getSelectedItemPosition();
				String prefix = countrys.getCountryPrefix().get(index);
				int result = Utility.newUser(telNumber, pwdEditText.getText().toString(), nicknameEditText.getText().toString(),
						prefix, emailEditText.getText().toString(), context);
				// Each known Utility error code maps to its own message; any other result counts
				// as success and leads to the SMS code dialog.
				if (result == Utility.errorNumberNotValid)
					msgToDisplay = R.string.errorPhoneNumberNotCorrect;
				else if (result == Utility.errorJSONObjNull)
					msgToDisplay = R.string.error_server_incomplete_risp;
				else if (result == Utility.errorGenericSendSms)
					msgToDisplay = R.string.error_creation_user; //Errore nella creazione utente
				else if (result == Utility.errorNumberExisting)
					msgToDisplay = R.string.ErrorDoLogin;
				else if (result == Utility.errorAccountNoActive)
					msgToDisplay = R.string.ErrorDoActivation; //Errore nella attivazione account
				else // altri valori => SendSMSCode
					msgToDisplay = R.string.SendSMSCode;
			} catch (NumberFormatException e) {
				// Every checked failure of the request ends with the same generic message.
				msgToDisplay = R.string.error_generic_send_sms;
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				msgToDisplay = R.string.error_generic_send_sms;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msgToDisplay = R.string.error_generic_send_sms;
				e.printStackTrace();
			} catch (JSONException e) {
				msgToDisplay = R.string.error_generic_send_sms;
				e.printStackTrace();
			} catch (URISyntaxException e) {
				msgToDisplay = R.string.error_generic_send_sms;
				e.printStackTrace();
			} catch (IOException e) {
				msgToDisplay = R.string.error_generic_send_sms;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			enableDisableView(ll, true);
			img.setVisibility(View.GONE);
			if (pb != null && pb.isShown()) {
				pb.setVisibility(View.GONE);
			}

			// Success shows the SMS dialog. Otherwise a toast is shown, followed by the login
			// screen for an existing number or the SMS code screen for an inactive account.
			if (msgToDisplay == R.string.SendSMSCode) {
				AlertDialog alertMexSms = AskOptionSms();
				alertMexSms.show();
			} else {

				if (msgToDisplay != -1)
					Toast.makeText(context, msgToDisplay, Toast.LENGTH_LONG).show();
				if (msgToDisplay == R.string.ErrorDoActivation) {
					Intent i = new Intent(context, MB_SMSCodeActivity.class);
					startActivity(i);
				} else if (msgToDisplay == R.string.ErrorDoLogin) {
					Intent i = new Intent(context, LoginActivity.class);
					startActivity(i);
				}
			}
		}
	}
}
