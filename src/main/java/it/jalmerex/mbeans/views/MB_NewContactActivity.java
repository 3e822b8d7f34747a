/*
 * Shows a form for creating a contact, or for editing a Contact passed in the intent, with a
 * country spinner and fields for name, phone and email. onCreate fills the spinner from the
 * Countrys lists, fills the form in edit mode, and attaches a confirm handler and a phone text
 * watcher. The watcher moves the spinner to the country whose prefix is being typed. On confirm,
 * getLongPhoneNumber joins the selected country's prefix and the typed digits into one long, and
 * Utility then saves the contact through the database handles that onStart opens. The static
 * fields carry state between onCreate, the click handler and getLongPhoneNumber.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.Countrys;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MB_NewContactActivity extends Activity {

	Context context;
	private List<HashMap<String, Object>> spinnerList;
	private Countrys countrys;
	/**
	 * Static, so this is shared by every instance of the screen; it is set in onStart and read
	 * when the confirm button saves.
	 */
	private static HelperDB hdb;
	private static Account current_account;
	Contact locContact = null;
	private static SQLiteDatabase db;
	private static TelephonyManager tm;
	/**
	 * Set inside getLongPhoneNumber to the selected country's prefix, and read right after by the
	 * length check in the confirm handler.
	 */
	private static String prefix="";
	private static long telNum = 0;
	private static Intent intent;
	private CheckBox cbAddtoRubric;

	/**
	 * Set once in onCreate to OPERAZ_INSERT or OPERAZ_MODIFY, and read by the confirm handler to
	 * choose between creating and updating.
	 */
	private int OPERAZ;
	private int OPERAZ_INSERT = 1;
	private int OPERAZ_MODIFY = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_newcontact);
		// Kept in a static field because the click handler later checks it for the "Visibility"
		// extra.
		intent  = getIntent();
		
		LinearLayout llPhoneCountry = (LinearLayout)findViewById(R.id.LlTelSpinNewCont);
		llPhoneCountry.setVisibility(View.VISIBLE);
		//************ + CREAZIONE SPINNER + ********************
		context = getApplicationContext();
		tm =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		spinnerList = new ArrayList<HashMap<String, Object>>();
		Spinner spin = (Spinner) findViewById(R.id.spStateNewCont);
        countrys = new Countrys(this);
		// This must run before the adapter is built, because the adapter takes spinnerList and the
		// list is still empty until this call.
		initializeImageList();
		final CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, spinnerList, R.layout.spinner_state_row, new String[] { "Icon", "Name" }, new int[] { R.id.imgState, R.id.tvState });
		spin.setAdapter(adapter); 
		adapter.setVisualizzaSoloBandierina(true);
		
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				
					adapter.setVisualizzaSoloBandierina(true);
				

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		cbAddtoRubric = (CheckBox)findViewById(R.id.cbAddToRubric);
		// A serialized Contact under "ContactToModify" switches the screen to edit mode; without
		// it the screen creates a new contact.
		if(intent!=null && intent.hasExtra("ContactToModify"))
		{
			
			OPERAZ = OPERAZ_MODIFY;
			locContact  = (Contact)intent.getSerializableExtra("ContactToModify");
			((EditText)findViewById(R.id.etNicknameNewCont)).setText(locContact.getName());
			// A prefix of "-1" marks a contact stored with no country prefix.
			if(!locContact.getPrefixInt().equals("-1"))
			{
				String num = Utility.getInternationalPhoneNumber(locContact.getTelphoneNumber());
				// The leading characters, as many as the prefix has, are dropped when they equal
				// the prefix; for prefix "39" and "391234567", pre is "" and the field shows
				// "1234567".
				String pre = num.substring(0,locContact.getPrefixInt().length()).replace(locContact.getPrefixInt(), "");
				num = pre+ num.substring(locContact.getPrefixInt().length());
				((EditText)findViewById(R.id.etPhoneNewCont)).setText(num);
				int index = countrys.getCountryPrefix().indexOf(locContact.getPrefixInt()) ;
				spin.setSelection( index);
			}
			else
			{
				// With no prefix, a positive number is shown with a leading "00" and the country
				// falls back to the SIM one; zero or less shows an empty field.
				if(locContact.getTelephone()>0)
				{
			((EditText)findViewById(R.id.etPhoneNewCont)).setText("00"+String.valueOf(locContact.getTelephone()));
					spin.setSelection(getInitialState());
					}
				else
				{
					((EditText)findViewById(R.id.etPhoneNewCont)).setText("");
					spin.setSelection(getInitialState());
				}
			}
			// A stored email of "0" is treated the same as no email.
			if(locContact.getEmail()==null||(locContact.getEmail()!=null && locContact.getEmail().compareTo("0")==0))
			{
				((EditText)findViewById(R.id.etMailNC)).setText("");	
			}
			else
			{
				((EditText)findViewById(R.id.etMailNC)).setText(locContact.getEmail());
			}
		
			// The "Visibility" extra hides the phone and country row and shows the email field; in
			// every edit case the phone-book checkbox is hidden.
			if(intent.hasExtra("Visibility"))
			{
				llPhoneCountry.setVisibility(View.GONE);
				((EditText)findViewById(R.id.etMailNC)).setVisibility(View.VISIBLE);
				cbAddtoRubric.setVisibility(View.GONE);
			}
			else
			{
				((EditText)findViewById(R.id.etMailNC)).setVisibility(View.GONE);
				cbAddtoRubric.setVisibility(View.GONE);
			}
		}
		else
		{
			OPERAZ = OPERAZ_INSERT;
			((EditText)findViewById(R.id.etMailNC)).setVisibility(View.GONE);
			spin.setSelection(getInitialState());
		}

		
	 // Integer list used by the watcher below. Its entries are compared with == against a long, so
	 // each one is unboxed.
	 final	 List<Integer> prefixQuickSearch = countrys.getCountryPrefixQuickSearch();
		
		final View btnConfimInsert = findViewById(R.id.ibtnConfimInsertNewCont);

		
		btnConfimInsert.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				prefix = "";
				telNum = 0; 
				EditText eNickName = (EditText) findViewById(R.id.etNicknameNewCont);
				EditText ePhone = (EditText) findViewById(R.id.etPhoneNewCont);
				
				 // When the email field is visible it is required; spaces are removed before the
				 // emptiness test, so an all-blank entry is rejected.
				 if(((EditText)findViewById(R.id.etMailNC)).getVisibility() == View.VISIBLE
						 &&((EditText)findViewById(R.id.etMailNC)).getText().toString().replace(" ","").length()==0)
				 	 {
						 Toast.makeText(v.getContext(),R.string.FieldEmpty,Toast.LENGTH_LONG).show(); 
		         	}
				 else if (eNickName.getText().toString().length() == 0 || (ePhone.getText().toString().length() == 0 && intent.hasExtra("Visibility"))) {

					Toast.makeText(v.getContext(),
							R.string.FieldEmpty,
							Toast.LENGTH_LONG).show();

				} else {

					
					
				
					try {
						telNum = getLongPhoneNumber(((EditText) findViewById(R.id.etPhoneNewCont)).getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(
								v.getContext(),
								R.string.errorPhoneNumberNotCorrect,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The prefix digits are left out of the minimum length; prefix "39" with
					// "123456" gives 39123456, and 8 - 2 = 6 < 7, so it is rejected.
					if (String.valueOf(telNum).length()- prefix.length()< 7) {
						Toast.makeText(
								v.getContext(),
								R.string.errorPhoneNumberNotCorrect,
								Toast.LENGTH_LONG).show();
					} else {
						// The spinner position is used as an index into getCountryPrefix, so that
						// list must be in the same order as the names loaded by
						// initializeImageList.
						final int index = spin.getSelectedItemPosition();
						current_account = Utility.getCurrentAccount(context,
								hdb, db);
						

						if (OPERAZ == OPERAZ_INSERT) {
							Contact contact = new Contact();
							contact.setHide(false);
							contact.setName(((EditText) findViewById(R.id.etNicknameNewCont)).getText().toString());
							contact.setTelephone(telNum);
							contact.setIdUser(-1);
							contact.setPrefixInt(countrys.getCountryPrefix().get(index));
							contact.setGroup(false);
							contact.setBlocked(false);
							contact.setIdAccount(current_account.get_id());
							contact.setDownloadPicture(true);
							
							// aggiunge il contatto alla rubrica del telefono
							
							if(cbAddtoRubric.isChecked())
						    {
								 ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>
								 ();        
					   
								 
								 ops.add(ContentProviderOperation.newInsert(
										 ContactsContract.RawContacts.CONTENT_URI)
										 .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,null)
										 .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
										 .build());

								 // The back reference 0 takes the id of the raw contact inserted
								 // by the first operation in this batch.
								 ops.add(ContentProviderOperation.
										 newInsert(ContactsContract.Data.CONTENT_URI)
										 .withValueBackReference(
		                             ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		                             .withValue(ContactsContract.Data.MIMETYPE,
		                             ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		                             .withValue(ContactsContract.CommonDataKinds.StructuredName.
		                             DISPLAY_NAME, contact.getName()).build());
								 
								 ops.add(ContentProviderOperation.
										 newInsert(ContactsContract.Data.CONTENT_URI)
										 .withValueBackReference(
		                             ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
		                             .withValue(ContactsContract.Data.MIMETYPE, 
		                             ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		                             .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, "+"+String.valueOf(contact.getTelephone()))
		                             .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
		                             ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
		                             
								 
								 
								 
							     try {
									getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
								} catch (Exception e) {
									
									e.printStackTrace();
									Toast.makeText(context, R.string.error_add_contact_to_rubric, Toast.LENGTH_LONG).show();
									
								}
						    }
							
							
							// If this account already has a contact with the same number, that
							// record is updated and shown again instead of a duplicate being
							// added.
							Contact c = Utility.checkExistenceContact(
									contact.getTelephone(),
									current_account.get_id(), hdb, db);
							if (c != null) {
								c.setName(contact.getName());
								c.setHide(false);
								c.setPrefixInt(contact.getPrefixInt());
								c.setGroup(false);
								c.setBlocked(false);
								c.setDownloadPicture(true);
								Utility.updateContact(c,hdb, db);
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
								
								
							} else {
								// A return of -1 keeps the screen open with an error; any other
								// value closes it with RESULT_OK.
								if (Utility.addContact(contact, hdb, db) == -1) {
                                     Toast.makeText(context, "Errore nell' inserimento del contatto", Toast.LENGTH_SHORT).show();
								     }
								else
								{
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									finish();
								}
						}} else {
							locContact.setName(((EditText) findViewById(R.id.etNicknameNewCont)).getText().toString());
							locContact.setTelephone(telNum);
							locContact.setPrefixInt(countrys.getCountryPrefix().get(index));
							// The email is saved only when its field was shown; otherwise the user
							// id is reset to -1 and the stored email is left unchanged.
							if(((EditText)findViewById(R.id.etMailNC)).getVisibility() == View.VISIBLE)
							{
								String email = ((EditText)findViewById(R.id.etMailNC)).getText().toString().replace(" ","");
								locContact.setEmail(email);
							}
							else
							{
							locContact.setIdUser(-1);
							}
							int res = Utility.updateContact(locContact, hdb, db);
							if (res == -1) {
								Toast.makeText(context, "Errore nell'aggiornamento del contatto", Toast.LENGTH_SHORT).show();
							}
							else
							{
								Intent intent = new Intent();
								setResult(RESULT_OK, intent);
								finish();
							}
						}}
				}

			}
		});
		
		EditText ePhone = (EditText) findViewById(R.id.etPhoneNewCont);
		
		// selects the country in the spinner that matches the international prefix being typed
		TextWatcher textWatcher = new TextWatcher() {
			
			
			@Override
			public void afterTextChanged(Editable s) {
				
		
				
				
				String number = ePhone.getText().toString();
				int result=0;
				int resultPrec=0;
				int indexPrefisso=0;
				// The prefix search runs only for a leading "+" followed by at least one more
				// character, or a leading "00" followed by at least one more character.
				if ((number.length() > 1 && number.substring(0, 1).equals("+"))
						|| (number.length() > 2 && number.substring(0, 2).equals("00"))) {
					// Turning "+" into "00" makes both ways of typing an international number
					// parse the same way; parseLong drops the leading zeros, so "0039" becomes 39.
					number = number.replace("+", "00");
					number = number.replace(" ", "");
					number = number.replace("-", "");
					number = number.replace("(", "");
					number = number.replace(")", "");
					// Tries longer and longer leading substrings, starting from 3 characters (so
					// "00" plus at least one digit). The first entry that matches is remembered,
					// and the search stops once a longer substring no longer matches after a
					// shorter one did, or at the first character other than a digit.
					for (int i = 3; i <= number.length(); i++) {
						// Example: if the list holds 39 but not 3 or 391, then for "003912" the
						// pass with i=3 finds nothing, i=4 finds 39 and records its index, and i=5
						// finds nothing after a match, so the loop stops and 39 is selected.
						resultPrec = result;
						result=0;
						long prefisso;
						try {
							prefisso = Long.parseLong(number
								.substring(0, i));
						} catch (NumberFormatException e) {
							break;
						}
						for(int j = 0; j<prefixQuickSearch.size(); j++)
						{
							// result counts the matches for this length, and the scan stops after
							// a second one; indexPrefisso keeps the first match from the latest
							// length that had any.
							if (prefixQuickSearch.get(j) == prefisso) {
								result+=1;
								if(result==1)
									indexPrefisso = j;
							 }
							if(result>1)
								break;
						}
						
				
						if (result == 0 && resultPrec > 0) {
							break;
						}
					}
					// A selection is made when the current or the previous length matched, so a
					// prefix still counts after the user types digits past it.
					if (result >0 || resultPrec >0) {
						spin.setSelection(indexPrefisso);
					}
				}
	
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			
				
			}
		};
		
		ePhone.addTextChangedListener(textWatcher);
		if(ePhone.getText().toString()!="")
		{
			// afterTextChanged reads the field itself and never uses its argument, so it is called
			// with null to sync the spinner with the number filled in during edit mode.
			textWatcher.afterTextChanged(null);
		}
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds one spinner row per country from the image-name and name lists, which are read by the
	 * same index; getIdentifier returns 0 when no drawable has the lowercased name.
	 */
	private void initializeImageList() {

		for (int i = 0; i < countrys.getCountryImageName().size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			int id_res = 0;
			id_res = getResources().getIdentifier(
				countrys.getCountryImageName().get(i).toLowerCase(), "drawable",
					getPackageName());
			map.put("Name", countrys.getCountryNames().get(i));
			map.put("Icon", id_res);
			spinnerList.add(map);

		}

	}

	/**
	 * 
	 * @param numberStr
	 *            the phone number as typed by the user
	 * @return the prefix of the selected country followed by the number
	 */
	private long getLongPhoneNumber(String numberStr) {

		// Separators are removed first; whichever way the number is written, the prefix is taken
		// from the spinner selection, not from the typed digits.
		long numberLong;
		String numberWithPrefix="";
		Spinner spin = (Spinner) findViewById(R.id.spStateNewCont);
		
		numberStr = numberStr.replace(" ", "");
		numberStr = numberStr.replace("-", "");
		numberStr = numberStr.replace("(", "");
		numberStr = numberStr.replace(")", "");
		
		// For "+" or "00" input, only element 2 of the list from dividePrefixFromPhoneNumber is
		// appended after the selected prefix.
		if (numberStr.contains("+")) {
			String s = numberStr.replace("+", "00");
			ArrayList<String> number_prefix = Utility.dividePrefixFromPhoneNumber(s, context);
			int index = spin.getSelectedItemPosition();
			prefix = countrys.getCountryPrefix().get(index);
			numberWithPrefix = prefix + number_prefix.get(2);
			
		} else if (numberStr.length() > 1
				&& numberStr.substring(0, 2).equals("00")) {
			ArrayList<String> number_prefix = Utility.dividePrefixFromPhoneNumber(numberStr, context);
			int index = spin.getSelectedItemPosition();
			prefix = countrys.getCountryPrefix().get(index);
			numberWithPrefix = prefix + number_prefix.get(2);
			
		} else {
			int index = spin.getSelectedItemPosition();
			prefix = countrys.getCountryPrefix().get(index);
			
			numberWithPrefix = prefix + numberStr;

		}
		
		// This throws NumberFormatException for non-digit input or a value too large for a long;
		// the confirm handler catches it and shows an error toast.
		numberLong = Long.parseLong(numberWithPrefix);
		return numberLong;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The database handles are fetched again on every start, before the user can press
		// confirm.
		hdb = HelperDB.getInstance(this);
		db = HelperDB.getDb(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns the spinner position of the SIM's country, compared by ISO code without regard to
	 * case, or 0 when no entry matches.
	 */
	public int getInitialState(){
		List<String> isoList = countrys.getCountryIso();
		String currentIso = tm.getSimCountryIso();
		int index=0;
		for (int j = 0; j < isoList.size(); j++) {
			if(isoList.get(j).equalsIgnoreCase(currentIso))
			{
				index = j;
				break;
			}
		}
		
		return index;
	}
}
