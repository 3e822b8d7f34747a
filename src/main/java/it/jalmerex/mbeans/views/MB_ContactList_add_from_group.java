/*
 * Lists only the group contacts of the current account, lets the user narrow them by name and
 * toggle a selection, and returns that selection to the caller as "SelectedContact" with
 * RESULT_OK. Each onStart reloads the groups from the database into originalListGroup, the full
 * list, and into mListContacts, the list on screen. Searches always filter mListContacts from the
 * full list. Selection lives in static fields so the static setSelected, isSelected and
 * resetSelected work without an instance, keeping the count label and the group-detail button in
 * step with it.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.ContactListSimpleAdapterAddFromGroup;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MB_ContactList_add_from_group extends Activity {
	
	ListView listViewContacts;
	static EditText etSearch;
	static TextView tvNumSelected;
	
	ImageButton btSearchDel;
	ImageButton btSearch;
	static ImageButton btGroup;
	static ImageButton btConfirm;
	
	private static HelperDB hdb;
	private static SQLiteDatabase db;
	static Context context;
	
	private static ArrayList<Contact> mListContacts;
	private static ArrayList<Contact> originalListGroup;
	
	private static ContactListSimpleAdapterAddFromGroup adapter;
	
	private static ArrayList<Contact> mSelected; //mSelected è la lista di contatti selezionati
	private static Integer numSelected = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb__contact_list_add_from_group);
		
		context=this;
		// The static lists may still hold data from an earlier instance, and nulling them makes
		// LoadListContactsGroup and resetSelected allocate fresh ones.
		mListContacts=null;
		originalListGroup=null;
		mSelected=null;
		
		recoverView();
		setClickOnButton();
		resetSelected();
		// resetSelected does not touch this button, so it is hidden here. setSelected shows it
		// only while exactly one item is selected.
		btGroup.setVisibility(View.INVISIBLE);
	}

	private void recoverView() {

		this.btSearchDel=(ImageButton) findViewById(R.id.IBDelSearchADDFG);
		btConfirm=(ImageButton) findViewById(R.id.IBConfirmSelectionLCADDFG);
		btGroup=(ImageButton) findViewById(R.id.imageBtGroupLCADDFG);
		etSearch=(EditText) findViewById(R.id.etSearchLCADDFG);
		this.listViewContacts=(ListView) findViewById(R.id.listViewContattiLCADDFG);
		tvNumSelected=(TextView) findViewById(R.id.tvNumSelLCADDFG);
		this.btSearch=(ImageButton) findViewById(R.id.imageBtSearchLCADDFG);
		
	}

	private void setClickOnButton() {
		
		this.btSearchDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				InputMethodManager inputManager = 
					    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				etSearch.setText("");
				
				// Restores the full list as a new shallow copy, so later filtering never empties
				// originalListGroup itself.
				mListContacts.clear();
				mListContacts=(ArrayList<Contact>) originalListGroup.clone();
				addListToListView(mListContacts);
			}
		});
		
		this.btSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
		
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    if (actionId == EditorInfo.IME_ACTION_SEARCH)
			    	doSearch();
			    
			    // Returns true for every editor action, so the field consumes them all, though
			    // only the search action runs a search.
			    return true;
			}
		});
		
		btGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The detail screen shows a single group, so the click does nothing unless exactly
				// one is selected. It passes that contact's id under "ID".
				if(mSelected.size()==1){
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					Intent i = new Intent(context, ShowGroupDetail.class);
					i.putExtra("ID", mSelected.get(0).getIdContact());
					startActivity(i);
				}
			}
		});
		
		btConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The result is a new list holding the selected contacts, not the static list.
				// mSelected is never null here because onCreate's resetSelected allocates it.
				ArrayList<Contact> result = new ArrayList<Contact>();
				
				for (int i = 0; i < mSelected.size(); i++) {
					result.add(mSelected.get(i));
				}
				Intent in = new Intent();
				in.putExtra("SelectedContact", result);
				setResult(RESULT_OK, in);
				finish();
			}
		});
	}
	
	/**
	 * Fills mListContacts with the account's contacts for which isGroup is true, in query order,
	 * then stores a shallow copy as originalListGroup for searches to filter from. It needs hdb
	 * and db set, which onStart does just before calling it.
	 */
	public void LoadListContactsGroup() {
		if(mListContacts!=null)
			mListContacts.clear();
		else
			mListContacts=new ArrayList<Contact>();
		
		if(originalListGroup!=null)
			originalListGroup.clear();
		else
			originalListGroup=new ArrayList<Contact>();

		Account current_account = Utility.getCurrentAccount(context, hdb, db);

		ArrayList<Contact> items = (ArrayList<Contact>) hdb
				.getAllContactsOfSingleAccount(db,
						current_account.get_id(),
						current_account.getId_user(),
						false);
		
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isGroup())
				mListContacts.add(items.get(i));
		}
		originalListGroup = (ArrayList<Contact>) mListContacts.clone();		
	}

		/**
		 * Unlike the selected-contacts screen, rows keep the list order unsorted and always show
		 * getTelphoneNumber with no check on the telephone value. Name, telephone and image fill
		 * the three view ids by position.
		 */
		private void addListToListView(List<Contact> mList) {
		ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, Object> hmc=new HashMap<String, Object>();
			Contact contact=mList.get(i);
			hmc.put("name", contact.getName());
			hmc.put("telephone", contact.getTelphoneNumber());
			
			Bitmap bm = null;
			
			//images
			if (contact.isGroup()) {
				hmc.put("image", R.drawable.ic_action_group2);
			} else {
				if (contact.getPicture() != null)
					bm = Utility.getBase64Bitmap(contact.getPicture());
				if (bm != null) {
					hmc.put("image", bm);
				} else {
					hmc.put("image", R.drawable.account1_foto);
				}
			}
			dati.add(hmc);
		}
		String[] hmc_campi = { "name", "telephone", "image" };
		int[] id_Views = { R.id.etNicknameLD, R.id.etPhoneLD, R.id.imageViewFBContLD};
		adapter = new ContactListSimpleAdapterAddFromGroup(MB_ContactList_add_from_group.this, dati,
				R.layout.contact_list_layout_detail, hmc_campi, id_Views, (ArrayList<Contact>) mList);

		listViewContacts.setAdapter(adapter);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart(){
		super.onStart();
		
		//recuperare la connessione a db tramite helper e il db
		hdb = HelperDB.getInstance(this);
		db = HelperDB.getDb(this);

		LoadListContactsGroup();
		addListToListView(mListContacts);
	}
	
	/**
	 * Toggles c: adds it when no entry isUguale to it, otherwise removes the first equal entry,
	 * and returns whether it was present before, so true means it was just removed. Example:
	 * selecting A then B gives count 2 and hides the group button; deselecting A gives count 1 and
	 * shows the button, which then opens B.
	 */
	public static boolean setSelected(Contact c) {
		if (mSelected == null) {
			mSelected = new ArrayList<Contact>();
		}
		boolean presente = false;

		Contact pos = null;
		for (int i = 0; i < mSelected.size(); i++) {
			if (mSelected.get(i).isUguale(c)) {
				pos = mSelected.get(i);
				presente = true;
				break;
			}
		}
		if (!presente) {
			mSelected.add(c);
			numSelected++;
		} else {
			if (pos != null) {
				mSelected.remove(pos);
				numSelected--;
			}
		}
		// The label shows only the count, not count over total as the selected-contacts screen
		// does.
		tvNumSelected.setText(""+numSelected);
		
        if(numSelected==1){
        	btGroup.setVisibility(View.VISIBLE);
        } else {
        	btGroup.setVisibility(View.INVISIBLE);
		}
		
		return presente;
	}

	public static void resetSelected() {
		if (mSelected == null) {
			mSelected = new ArrayList<Contact>();
		} else {
			mSelected.clear();
		}
		numSelected = 0;
		tvNumSelected.setText("0");
	}

	/**
	 * Linear scan with isUguale, where a null selection counts as nothing selected.
	 */
	public static boolean isSelected(Contact c) {
		if (mSelected != null) {
			boolean presente = false;
			for (int i = 0; i < mSelected.size(); i++) {
				if (mSelected.get(i).isUguale(c)) {
					presente = true;
					break;
				}
			}
			return presente;
		}
		return false;
	}

	private void doSearch() {
		String textSearch = etSearch.getText().toString();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// An empty query restores every group. Otherwise it is a case-insensitive substring match
		// on the name, so "fam" finds both "Family" and "MY FAMILY".
		if (textSearch.equals("")) {
			mListContacts.clear();
			mListContacts = (ArrayList<Contact>) originalListGroup.clone();
		} else {
			mListContacts.clear();
			for (int i = 0; i < originalListGroup.size(); i++) {
				if (originalListGroup.get(i).getName().toLowerCase().contains(textSearch.toLowerCase())) {
					mListContacts.add(originalListGroup.get(i));
				}
			}
		}
		addListToListView(mListContacts);
	}

}
