/*
 * Shows the current account's entries from the local SQLite helper as either a contact list or a
 * group list, and lets the user search, select, call, edit, block, delete and group them, or start
 * background alignment and device-address-book import services. LoadListContactsGroup splits the
 * database rows into displayed lists plus unfiltered copies. addListToListView turns the chosen
 * list into row maps and a fresh adapter. setVisibilityMenu switches the toolbars from the shared
 * static state: UTILIZZO, contactsOrgroups and numSelected. Selection lives in static fields
 * changed by setSelected and resetSelected. recoverView must run before any of these, because they
 * write to the static view fields it fills.
 */
package it.jalmerex.mbeans.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.ContactListSimpleAdapter;
import it.jalmerex.mbeans.classes.MBeansActivityRefresher;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.AligningService;
import it.jalmerex.mbeans.service.ImportFromRubricService;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * refresh() from MBeansActivityRefresher is overridden below. Most state is static, so it is
 * shared by every instance of this activity in the process. onCreate resets only part of it;
 * contactsOrgroups, for example, is not reset, so the contacts or groups mode survives
 * re-creation.
 */
public class MB_ContactList extends MBeansActivityRefresher {

	/**
	 * The database handle and its helper are fetched again in onCreate, onStart and onResume, and
	 * in onActivityResult when db is null.
	 */
	private static SQLiteDatabase db;
	private static HelperDB hdb;
	/**
	 * Holds the current selection. Entries are matched with isUguale, not by reference, and
	 * numSelected must always be changed along with this list.
	 */
	private static ArrayList<Contact> mSelected;
	/**
	 * Displayed contact list, which may be a search-filtered subset of originalListContacts.
	 */
	private static ArrayList<Contact> mListContacts;
	/**
	 * Unfiltered copy of the contact rows taken at load time; doSearch and the clear-search button
	 * rebuild the displayed list from it.
	 */
	private static ArrayList<Contact> originalListContacts;
	/**
	 * Unfiltered copy of the group rows, used for group searches the same way.
	 */
	private static ArrayList<Contact> originalListGroup;
	private static ArrayList<Contact> mListGroup;
	/**
	 * Replaced on every addListToListView call; restorePositionWatchingList reads its count to
	 * validate a saved scroll index.
	 */
	private static ContactListSimpleAdapter adapter;
	private static ContactListSimpleAdapter adapterSelected;

	/**
	 * Request code for the system contact picker. The other request codes are literals: 60 edits a
	 * contact, 70 creates a contact, 80 edits a group, 90 creates a group.
	 */
	private static final int CONTACT_PICKER_RESULT = 10;

	/**
	 * Toolbar ids for setVisibilityMenu, whose switch uses the literal cases 0, 1 and 2 matching
	 * these values.
	 */
	private static final Integer MENUPRINCIPALE = 0;
	private static final Integer MENUSELECTION = 1;
	private static final Integer MENUSEARCH = 2;

	/**
	 * Values for contactsOrgroups. Comparisons on these Integer fields use ==, which compares
	 * references; it matches only because autoboxed values between -128 and 127 come from the
	 * Integer cache, so the values must stay in that range.
	 */
	public static final Integer CONTACTS = 0;
	public static final Integer GROUPS = 1;

	/**
	 * Values for UTILIZZO: 0 is no special mode, 1 is editing an existing group's members, 2 is an
	 * ordinary selection, and 3 is choosing members for a new group.
	 */
	private static final Integer NOTHING = 0;
	public static final Integer SELECTION_EDIT_GROUP = 1;
	public static final Integer SELECTION_GENERAL = 2;
	public static final Integer INSERT_GROUP = 3;

	/**
	 * needRefresh returns false whenever this is not NOTHING, so a background reload never wipes
	 * an in-progress selection.
	 */
	public static Integer UTILIZZO = NOTHING;
	public static Integer contactsOrgroups = CONTACTS;
	/**
	 * Counts the entries in mSelected; the selection toolbar and the two-member minimum read this
	 * counter.
	 */
	private static Integer numSelected = 0;

	/**
	 * Id of the group being edited; -1 means a new group. modifyGroup sets it, and the result
	 * handler for request 80 copies it into the saved group.
	 */
	private static Integer actualIdGroup = -1;
	private static String actualNameGroup = "";

	/**
	 * First visible list index and its pixel offset, saved before a list rebuild and reapplied
	 * after it.
	 */
	private static int indexWatchinList = 0;
	private static int topWatchinList = 0;

	/**
	 * Static so the static methods setSelected and resetSelected can show toasts and read strings.
	 */
	static Context context;
	ImageButton btSearchDel,btSwitch,btSearch;
	EditText etSearch;

	/**
	 * Static because the static setVisibilityMenu and setSelected change their visibility and
	 * enabled state.
	 */
	static ImageButton btAddContact, btCall, btConfirm, btModify, btBlockContact,
			btDelete,btAddGroup;
	static LinearLayout menuPrinc, menuSelection, menuSerch;

	ImageView imgPerProgressBar;

	ListView listViewContacts;

	static TextView tvNumSelected;

	private static Account current_account;

	ProgressBar progresbar,progresbarCx;
	
	ImageButton btnOpzioni;
	
	/**
	 * Root of the list area. It is disabled recursively while a service runs, and re-enabled in
	 * refresh once the service reports it has finished.
	 */
	View llContactsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mb__contact_list);
		// Set before anything else, because the static helpers and the dialogs read this field.
		context = this;

		// Must come before resetSelected and setVisibilityMenu, which write to the views found
		// here.
		recoverView();

		// Nulling the lists makes LoadListContactsGroup allocate new ones instead of clearing
		// lists that may be shared from an earlier instance.
		mListGroup = null;
		mListContacts = null;
		indexWatchinList = 0;
		topWatchinList = 0;
		UTILIZZO = NOTHING;
		hdb = HelperDB.getInstance(context);
		db = HelperDB.getDb(context);
		// LoadListContactsGroup and needRefresh read the account id and user id from this.
		current_account = Utility.getCurrentAccount(this, hdb, db);

		resetSelected();

		setVisibilityMenu(MENUPRINCIPALE);

		// The switch button shows the icon of the mode it will change to, not the current mode.
		if (contactsOrgroups == CONTACTS) {
			btSwitch.setImageResource(R.drawable.switch_to_group);
		} else
			btSwitch.setImageResource(R.drawable.switch_to_contact);

		setClickOnButton();

		LoadListContactsGroup();
		
		if(contactsOrgroups==CONTACTS)
			addListToListView(mListContacts);
		else
			addListToListView(mListGroup);
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		hdb = HelperDB.getInstance(context);
		db = HelperDB.getDb(context);
		
		// Handles any finished-service flags and reloads the list if the database no longer
		// matches what is shown.
		refresh();
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.update_optionsmenu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resp=true;
		if (item.getItemId() == R.id.updateContact) {
			// A refresh starts only when no request is pending; setting the counter to 1 makes
			// further taps do nothing until it is reset elsewhere.
			if (MBeanService.TotRefreshRequest == 0) {
				MB_ContactList.setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
				// Cleared so that refresh() waits for AligningService to set it again before
				// hiding the progress views.
				MBeanService.finshAlignContacts = false;
				MBeanService.TotRefreshRequest = 1;
				Utility.setOnSharedPrefStr("FIRSTUPDATE_CONTACT", "ON", context);
				Intent serviceIntent = new Intent(getApplicationContext(),
						AligningService.class);
				serviceIntent.putExtra("forced", true);
				getApplicationContext().startService(serviceIntent);
				progresbarCx.setVisibility(View.VISIBLE);
				imgPerProgressBar.setVisibility(View.VISIBLE);
				// The list stays disabled until refresh() sees the finished flag.
				enableDisableView(llContactsList, false);
			}
		} else
			resp=super.onOptionsItemSelected(item);
		return resp;
	}

	private void addListToListView(List<Contact> mList) {
		// Builds one map per row, with the keys name, telephone and image, in the same order as
		// mList, so adapter positions match list indexes.
		ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, Object> hmc = new HashMap<String, Object>();
			Contact contact = mList.get(i);

			// A name that is null, empty or the literal text "null" is shown as the unknown label.
			if (contact.getName() != null && !contact.getName().equals("")
					&& !contact.getName().equals("null")) {
				hmc.put("name", contact.getName());
			} else {
				hmc.put("name", getString(R.string.unknown));
			}

			// A telephone value of zero or less counts as having no number.
			if (contact.getTelephone() > 0) {
				hmc.put("telephone", contact.getTelphoneNumber());
			} else {
				hmc.put("telephone", context.getString(R.string.unknown_num));
			}

			Bitmap bm = null;

			// Groups always get the group icon. A contact's stored Base64 picture is decoded, and
			// nofoto2 is used when there is no picture or decoding returns null.
			if (contact.isGroup()) {
				hmc.put("image", R.drawable.ic_action_group2);
			} else {
				if (contact.getPicture() != null)
					bm = Utility.getBase64Bitmap(contact.getPicture());
				if (bm != null) {
					hmc.put("image", bm);
				} else {
					hmc.put("image", R.drawable.nofoto2);
				}
			}

			dati.add(hmc);
		}
		// The keys map by position to the row view ids: name to the nickname field, telephone to
		// the phone field, image to the picture.
		String[] hmc_campi = { "name", "telephone", "image" };
		int[] id_Views = { R.id.etNicknameLD, R.id.etPhoneLD,
				R.id.imageViewFBContLD };

		// The adapter also receives the Contact list itself. The cast needs an ArrayList, and
		// every caller passes one. Replacing the adapter resets the list position, which is why
		// callers save and restore the scroll position around reloads.
		adapter = new ContactListSimpleAdapter(this, dati,
				R.layout.contact_list_layout_detail, hmc_campi, id_Views,
				(ArrayList<Contact>) mList);

		listViewContacts.setAdapter(adapter);

	}

	public void LoadListContactsGroup() {
		
		// Existing list objects are cleared in place, and new ones are created only on the first
		// call or after onCreate nulls them.
		if (mListContacts != null)
			mListContacts.clear();
		else 
			mListContacts = new ArrayList<Contact>();
		if (originalListContacts != null)
			originalListContacts.clear();
		else
			originalListContacts = new ArrayList<Contact>();
		
		if (originalListGroup != null)
			originalListGroup.clear();
		else
			originalListGroup = new ArrayList<Contact>();
		
		if (mListGroup != null)
			mListGroup.clear();
		else
			mListGroup = new ArrayList<Contact>();

		// Fetches every row of the current account once. Groups and contacts come back in one list
		// and are told apart by isGroup.
		ArrayList<Contact> items = (ArrayList<Contact>) hdb
				.getAllContactsOfSingleAccount(db, current_account.get_id(),
						current_account.getId_user(), false);

		// The partition keeps database order, which needRefresh relies on when it compares element
		// by element. Example: 5 rows with 2 groups give mListGroup 2 entries and mListContacts 3.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isGroup()) {
				mListGroup.add(items.get(i));
			} else {
				mListContacts.add(items.get(i));
			}
		}
		// ArrayList.clone is shallow: the copies are separate lists, but they share the same
		// Contact objects with the displayed lists.
		originalListContacts = (ArrayList<Contact>) mListContacts.clone();
		originalListGroup = (ArrayList<Contact>) mListGroup.clone();

	}

	private void recoverView() {

		menuPrinc = (LinearLayout) findViewById(R.id.RlContactListTop);
		menuSelection = (LinearLayout) findViewById(R.id.RlContactListTopSelection);
		menuSerch = (LinearLayout) findViewById(R.id.RlContactListTopSearch);

		btSearchDel = (ImageButton) findViewById(R.id.IBDelSearch);
		btAddContact = (ImageButton) findViewById(R.id.imageBtAddContactLC);
		btAddGroup = (ImageButton) findViewById(R.id.ibAddGroup);
		btSwitch = (ImageButton) findViewById(R.id.imageBtSwitchLC);
		btDelete = (ImageButton) findViewById(R.id.IBDeleteLC);
		btModify = (ImageButton) findViewById(R.id.IBEditLC);
		btCall = (ImageButton) findViewById(R.id.IBCallLC);
		btConfirm = (ImageButton) findViewById(R.id.IBConfirmSelectionLC);
		btBlockContact = (ImageButton) findViewById(R.id.IBBlockLC);

		etSearch = (EditText) findViewById(R.id.etSearchLC);

		listViewContacts = (ListView) findViewById(R.id.listViewContattiLC);

		tvNumSelected = (TextView) findViewById(R.id.tvNumSelLC);
		progresbar = (ProgressBar) findViewById(R.id.progressbarLC);
		progresbarCx = (ProgressBar) findViewById(R.id.pbContact);
		
		imgPerProgressBar = (ImageView) findViewById(R.id.imgPerProgressBar);
		btSearch = (ImageButton) findViewById(R.id.imageBtSearchLC2);

		btnOpzioni =  (ImageButton) findViewById(R.id.btnOpzioni);
		
		llContactsList = findViewById(R.id.llContactList);
		
	}

	private static void setVisibilityMenu(Integer numMenu) {

		// The Integer argument is unboxed for the switch, so cases 0, 1 and 2 are MENUPRINCIPALE,
		// MENUSELECTION and MENUSEARCH.
		switch (numMenu) {
		case 0:
			menuPrinc.setVisibility(View.VISIBLE);
			menuSelection.setVisibility(View.GONE);
			
			// In group mode the add-contact and add-group buttons are hidden and disabled,
			// matching what the switch button's listener does.
			if(contactsOrgroups==GROUPS)
			{
				btAddContact.setEnabled(false);
				btAddContact.setVisibility(View.INVISIBLE);
				btAddGroup.setEnabled(false);
				btAddGroup.setVisibility(View.INVISIBLE);
			}
			else
			{
				btAddContact.setEnabled(true);
				btAddContact.setVisibility(View.VISIBLE);
				btAddGroup.setEnabled(true);
				btAddGroup.setVisibility(View.VISIBLE);
			}
			break;
		case 1:

			menuPrinc.setVisibility(View.GONE);
			menuSelection.setVisibility(View.VISIBLE);

			// While building or editing a group, only selection toggling and Confirm apply, so the
			// other actions are hidden; setSelected controls Confirm's visibility.
			if (UTILIZZO == SELECTION_EDIT_GROUP
					|| UTILIZZO == INSERT_GROUP) {
				btCall.setEnabled(false);
				btModify.setEnabled(false);
				btBlockContact.setEnabled(false);
				btDelete.setEnabled(false);
	
				btBlockContact.setVisibility(View.INVISIBLE);
				btCall.setVisibility(View.INVISIBLE);
				btModify.setVisibility(View.INVISIBLE);
				btDelete.setVisibility(View.INVISIBLE);
				btBlockContact.setImageResource(R.drawable.blocca);
			}
			else
			{
				btDelete.setEnabled(true);
				btDelete.setVisibility(View.VISIBLE);
				
				btBlockContact.setImageResource(R.drawable.blocca);
				
				// One contact shows call, edit and block. One group shows edit, and the block
				// button becomes a group icon that opens the group detail. Several groups show
				// only delete. Several contacts turn the edit button into add-group, which the
				// btModify listener handles when more than one is selected.
				if (numSelected == 1 && contactsOrgroups == CONTACTS) {
					btCall.setEnabled(true);
					btModify.setEnabled(true);
					
					btBlockContact.setEnabled(true);
					btBlockContact.setVisibility(View.VISIBLE);
					btCall.setVisibility(View.VISIBLE);
					btModify.setVisibility(View.VISIBLE);
					
					btModify.setImageResource(R.drawable.penna);
				} else if (numSelected == 1 && contactsOrgroups == GROUPS) {
					btCall.setEnabled(false);
					btBlockContact.setEnabled(true);
					btModify.setEnabled(true);

					btCall.setVisibility(View.INVISIBLE);
					btModify.setVisibility(View.VISIBLE);
					btBlockContact.setVisibility(View.VISIBLE);

					
					btBlockContact.setImageResource(R.drawable.ic_action_group);
					btModify.setImageResource(R.drawable.penna);
				} 
				else if  (contactsOrgroups == GROUPS) {
					btCall.setEnabled(false);
					btModify.setEnabled(false);
					
					btCall.setVisibility(View.INVISIBLE);
					btModify.setVisibility(View.INVISIBLE);
					
					btBlockContact.setEnabled(false);
					btBlockContact.setVisibility(View.INVISIBLE);
					btModify.setImageResource(R.drawable.penna);
				} 
				else
				{
					btCall.setEnabled(false);
					btCall.setVisibility(View.INVISIBLE);
					btModify.setVisibility(View.VISIBLE);
					btModify.setEnabled(true);
					btModify.setImageResource(R.drawable.ic_action_add_group);
				}
				
		
			}
			break;
		// The search menu id hides both the main and selection toolbars.
		case 2:
			menuPrinc.setVisibility(View.GONE);
			menuSelection.setVisibility(View.GONE);
			break;

		default:
			menuPrinc.setVisibility(View.VISIBLE);
			menuSelection.setVisibility(View.GONE);
			break;
		}

	}

	private void setClickOnButton() {
		// Hides the keyboard, empties the search text and puts back the unfiltered copy for the
		// current mode. Setting the text does not run doSearch, which only the search action
		// triggers.
		btSearchDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(view
						.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				etSearch.setText("");
				if (contactsOrgroups == CONTACTS) {
					mListContacts.clear();
					// The clear affects the old list object, and the field then points to a new
					// clone of the unfiltered copy.
					mListContacts = (ArrayList<Contact>) originalListContacts
							.clone();
					addListToListView(mListContacts);
				} else {
					mListGroup.clear();
					mListGroup = (ArrayList<Contact>) originalListGroup.clone();
					addListToListView(mListGroup);
				}
			}
		});
		
		btSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
							
			}});
		
		// Only the keyboard's search action runs doSearch, but returning true consumes every
		// editor action.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {        
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					
				}
				return true;
			}
		});
		
		// Option 0 opens the system contact picker, whose result arrives as CONTACT_PICKER_RESULT.
		// Option 1 opens MB_NewContactActivity with request 70. Both options act only in contacts
		// mode.
		btAddContact.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				AlertDialog.Builder addContact = new AlertDialog.Builder(view
						.getContext());
				addContact.setTitle(context
						.getString(R.string.title_new_contact));

				CharSequence[] opsChars = {
						context.getString(R.string.menu_item_1_new_contact),
						context.getString(R.string.menu_item_2_new_contact) };

				addContact.setItems(opsChars,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								if (which == 0) {
									if (contactsOrgroups == CONTACTS) {
										Intent contactPickerIntent = new Intent(
												Intent.ACTION_PICK,
												ContactsContract.Contacts.CONTENT_URI);
										startActivityForResult(
												contactPickerIntent,
												CONTACT_PICKER_RESULT);
									}
								} else {
									if (contactsOrgroups == CONTACTS) {
										Intent intent = new Intent(context,
												MB_NewContactActivity.class);
										startActivityForResult(intent, 70);
									}
								}
								dialog.dismiss();
							}
						});

				addContact.show();

			}
		});

		// Starts choosing members for a new group: -1 marks a new group, the selection is emptied,
		// and Confirm will require at least two members.
		btAddGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePositionWatchingList();
				actualIdGroup = -1;
				actualNameGroup = "";
				resetSelected();
				UTILIZZO = INSERT_GROUP;
				setVisibilityMenu(MENUSELECTION);
				Toast.makeText(
						v.getContext(),
						getString(R.string.select_contatct_for_group), 
						Toast.LENGTH_LONG).show();
				
			}
		});
		
		btnOpzioni.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				AlertDialog.Builder options = new AlertDialog.Builder(view
						.getContext());
				options.setTitle(context
						.getString(R.string.options));

				// With a SIM present the dialog offers refresh and address-book import; with the
				// SIM absent it offers refresh only.
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm.getSimState()!= TelephonyManager.SIM_STATE_ABSENT){
					CharSequence[] opsChars = {
						context.getString(R.string.menu_refresh),
						context.getString(R.string.import_rubric_device_settings) };
				options.setItems(opsChars,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// Same start sequence as the options menu item: it is guarded by
								// the pending-request counter and disables the list until the
								// service reports it has finished.
								if (which == 0) {
									if (MBeanService.TotRefreshRequest == 0) {
										MB_ContactList.setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
										MBeanService.finshAlignContacts = false;
										MBeanService.TotRefreshRequest = 1;
										Utility.setOnSharedPrefStr(
												"FIRSTUPDATE_CONTACT", "ON",
												context);
										Intent serviceIntent = new Intent(
												getApplicationContext(),
												AligningService.class);
										serviceIntent.putExtra("forced", true);
										getApplicationContext().startService(
												serviceIntent);
										progresbarCx.setVisibility(View.VISIBLE);
										imgPerProgressBar.setVisibility(View.VISIBLE);
										enableDisableView(llContactsList, false);
									}
								} else if (which == 1) {
									dialog.dismiss();
									AlertDialog dialogYesNo = AskOptionImport(
											context);
									dialogYesNo.show();
								}
								
							}
						});
				}
				else {
					CharSequence[] opsChars = {
							context.getString(R.string.menu_refresh)};
					options.setItems(opsChars,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										if (MBeanService.TotRefreshRequest == 0) {
											MB_ContactList.setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
											MBeanService.finshAlignContacts = false;
											MBeanService.TotRefreshRequest = 1;
											Utility.setOnSharedPrefStr(
													"FIRSTUPDATE_CONTACT", "ON",
													context);
											Intent serviceIntent = new Intent(
													getApplicationContext(),
													AligningService.class);
											serviceIntent.putExtra("forced", true);
											getApplicationContext().startService(
													serviceIntent);
											progresbarCx.setVisibility(View.VISIBLE);
											imgPerProgressBar.setVisibility(View.VISIBLE);
											enableDisableView(llContactsList, false);
										}
									}
									
								}
							});
				}

				options.show();

			}
		});

		// Toggles between contacts and groups, updates the buttons and search hint, and reloads
		// from the database, so any search filter is discarded.
		btSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				etSearch.setText("");
				if (contactsOrgroups == CONTACTS) {
					contactsOrgroups = GROUPS;
					btSwitch.setImageResource(R.drawable.switch_to_contact);
					btAddContact.setEnabled(false);
					btAddContact.setVisibility(View.INVISIBLE);
					btAddGroup.setEnabled(false);
					btAddGroup.setVisibility(View.INVISIBLE);
					etSearch.setHint(R.string.search_in_group);
				} else {
					contactsOrgroups = CONTACTS;
					btSwitch.setImageResource(R.drawable.switch_to_group);
					btAddContact.setEnabled(true);
					btAddContact.setVisibility(View.VISIBLE);
					btAddGroup.setEnabled(true);
					btAddGroup.setVisibility(View.VISIBLE);
					etSearch.setHint(R.string.search_in_contact);
				}

				LoadListContactsGroup();

				if (contactsOrgroups == CONTACTS)
					addListToListView(mListContacts);
				else
					addListToListView(mListGroup);

				// SELECTION_EDIT_GROUP is kept on purpose: modifyGroup clicks this button to move
				// from groups to contacts while its member selection stays in place, because the
				// selection is not reset here.
				if (UTILIZZO != SELECTION_EDIT_GROUP)
					UTILIZZO = NOTHING;

			}
		});

		btConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Editing an existing group opens MB_NewGroupActivity with the current name and
				// Edit_group true, and its result arrives as request 80.
				if (UTILIZZO == SELECTION_EDIT_GROUP) {

					Intent intent = new Intent(context,
							MB_NewGroupActivity.class);
					intent.putExtra("Name_group", actualNameGroup);
					// An ArrayList extra goes through the Serializable overload of putExtra, so
					// the Contact elements must serialize when the intent is sent.
					intent.putExtra("list_group", mListGroup);
					intent.putExtra("Edit_group", true);
					startActivityForResult(intent, 80);
				} else if (UTILIZZO == INSERT_GROUP) {
					// A new group needs at least two selected contacts before MB_NewGroupActivity
					// opens with request 90.
					if (mSelected.size() < 2) {
						Toast.makeText(
								context,
								context.getString(R.string.min_contact_to_group),
								Toast.LENGTH_SHORT).show();

					} else {

						Intent intent = new Intent(context, MB_NewGroupActivity.class);
						intent.putExtra("Name_group", "");
						intent.putExtra("list_group", mListGroup);
						intent.putExtra("Edit_group", false);
						startActivityForResult(intent, 90);
					}
				} else {
					// In any other mode, Confirm just clears the selection and redraws the current
					// list.
					resetSelected();
					LoadListContactsGroup();

					if (contactsOrgroups == CONTACTS)
						addListToListView(mListContacts);
					else
						addListToListView(mListGroup);
					
					setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
					if (UTILIZZO != SELECTION_EDIT_GROUP)
						UTILIZZO = NOTHING;

				}


			}
		});

		btCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				
				// Calls only when exactly one entry is selected and it has a positive number.
				// ACTION_CALL requires the CALL_PHONE permission.
				if (mSelected != null && mSelected.size() == 1) {
					if (mSelected.get(0).getTelephone() > 0) {
						Uri uri = Uri.parse("tel:"
								+ mSelected.get(0).getTelphoneNumber());
						Intent intent = new Intent(Intent.ACTION_CALL, uri);
						view.getContext().startActivity(intent);
					} else {
						Toast.makeText(context, getString(R.string.no_call),
								Toast.LENGTH_LONG).show();

					}
				}
			}
		});

		btModify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				

				// With one entry selected, a contact opens the editor with request 60, and a group
				// goes to modifyGroup. The scroll position is saved first so that request 60's
				// result can restore it.
				if (mSelected != null && mSelected.size() == 1) {
					savePositionWatchingList();

					if (contactsOrgroups == CONTACTS) {
						Intent i = new Intent(context,
								MB_NewContactActivity.class);

						i.putExtra("ContactToModify", mSelected.get(0));
						startActivityForResult(i, 60);
					} else {
						// Modifica del gruppo
						modifyGroup();
					}
				} else if (mSelected != null && mSelected.size() > 1) {

					// Several selected contacts go straight to new-group creation with request 90.
					if (contactsOrgroups == CONTACTS) {
						Intent intent = new Intent(context,
								MB_NewGroupActivity.class);
						intent.putExtra("list_group", mListGroup);
						intent.putExtra("Edit_group", false);
						startActivityForResult(intent, 90);
					}
				}
			}
		});

		btBlockContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if (mSelected != null && mSelected.size() > 0) {
					
					// A single selected group opens ShowGroupDetail with its id instead of
					// changing a block state.
					if (mSelected.size() == 1 && contactsOrgroups == GROUPS) {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(view
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						
						Intent i = new Intent(context,ShowGroupDetail.class);
						i.putExtra("ID", mSelected.get(0).getIdContact());
						startActivity(i);
					}
					else {
						// Flips each contact's blocked flag and adds a "name: state" line for each
						// update that reports a positive result. Example: with A blocked and B
						// unblocked, the result is "A: unlocked line, newline, B: locked line".
						String res = "";
						for (int i = 0; i < mSelected.size(); i++) {

							if (mSelected.get(i).isBlocked()) {
								mSelected.get(i).setBlocked(!mSelected.get(i).isBlocked());
								if (Utility.updateContact(mSelected.get(i), hdb, db) > 0) {
									res += mSelected.get(i).getName()
											+ ": "
											+ context
													.getString(R.string.UnLockedContact);
									if (i < mSelected.size() - 1)
										res += "\n";
								}
							} else {
								mSelected.get(i).setBlocked(!mSelected.get(i).isBlocked());
								Utility.updateContact(mSelected.get(i), hdb, db);
								if (Utility.updateContact(mSelected.get(i), hdb, db)  > 0) {
									res += mSelected.get(i).getName()
											+ ": "
											+ context
													.getString(R.string.LockedContact);
									if (i < mSelected.size() - 1)
										res += "\n";
								}
							}
						}
						Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
						// The scroll position is saved before the reload replaces the adapter, and
						// restored after it.
						savePositionWatchingList();
							
						resetSelected();
						LoadListContactsGroup();
						
						if (contactsOrgroups == CONTACTS)
							addListToListView(mListContacts);
						else
							addListToListView(mListGroup);
						
						setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
						restorePositionWatchingList();
						UTILIZZO = NOTHING;
					}
					
				}
			}
		});

		btDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Deletion always goes through a confirmation dialog.
				if (mSelected != null && mSelected.size() > 0) {

					AlertDialog dialogYesNo = MB_ContactList.this.AskOption(context);
					dialogYesNo.show();
				}

			}
		});



	}

	@Override
	public void onBackPressed() {
		// With a selection active, Back clears it and returns to the main toolbar instead of
		// leaving the activity. onCreate's resetSelected call ensures mSelected is not null here.
		if (mSelected.size() > 0) {
			resetSelected();

			LoadListContactsGroup();

			if (contactsOrgroups == CONTACTS)
				addListToListView(mListContacts);
			else
				addListToListView(mListGroup);
			setVisibilityMenu(MENUPRINCIPALE);
			UTILIZZO = NOTHING;

		} else {
			super.onBackPressed();
		}

	}

	private void modifyGroup() {

		// The group's id and name are read before resetSelected empties mSelected.
		actualIdGroup = mSelected.get(0).getIdContact();
		actualNameGroup = mSelected.get(0).getName();
		resetSelected();
		setVisibilityMenu(MENUPRINCIPALE);
		// If the member lookup returns null, the screen stays on the main toolbar with nothing
		// selected.
		ArrayList<Contact> sel = Utility.getAllContactsInGroup(
				current_account, actualIdGroup, hdb, db);
		if (sel != null) {
			// The mode is set before the members are selected, so setSelected applies the group
			// rules and shows Confirm.
			UTILIZZO = SELECTION_EDIT_GROUP;
			for (int i = 0; i < sel.size(); i++) {
				setSelected(sel.get(i));
			}
			// The switch's listener moves the view to contacts and keeps SELECTION_EDIT_GROUP and
			// the preselected members, so the user can change membership and then confirm.
			btSwitch.performClick();

		}

	}

	private AlertDialog AskOption(Context c) {

		Context context = c;

		String mex = context.getString(R.string.mex_delete_contact);

		// On OK, every selected entry is deleted through Utility.deleteContact. The selection is
		// then cleared and the current list is reloaded.
		AlertDialog myQuittingDialogBox = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.Delete))
				.setMessage(mex)
				.setPositiveButton(context.getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {


								if (mSelected != null) {
									for (int i = 0; i < mSelected.size(); i++) {
										Utility.deleteContact(mSelected.get(i),
												hdb, db);

									}
								}

								dialog.dismiss();


								resetSelected();
								LoadListContactsGroup();

								if (contactsOrgroups == CONTACTS)
									addListToListView(mListContacts);
								else
									addListToListView(mListGroup);

								
								setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
								
								if (UTILIZZO != SELECTION_EDIT_GROUP)
									UTILIZZO = NOTHING;
								
							}

						})
				.setNegativeButton(context.getString(R.string.Cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		return myQuittingDialogBox;
	}

	
	private AlertDialog AskOptionImport(Context c) {

		// Declared final so the inner listener can use it to start the service.
		final Context context = c;

		String mex = context.getString(R.string.import_rubric_device_settings_mex);

		AlertDialog myQuittingDialogBox = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.import_rubric_device))
				.setMessage(mex)
				.setPositiveButton(context.getString(R.string.Si),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								dialog.dismiss();
								
								// The progress views are shown and the list disabled before the
								// service starts; refresh() undoes this once the flag below is set
								// again.
								progresbarCx.setVisibility(View.VISIBLE);
								imgPerProgressBar.setVisibility(View.VISIBLE);
								enableDisableView(llContactsList, false);
								
								// Cleared so that refresh() acts only on the import service's
								// completion.
								MBeanService.finshImportRubric=false;
								Intent serviceIntent = new Intent(context,
										ImportFromRubricService.class);
							
								context.startService(serviceIntent);
								
							}

						})
				.setNegativeButton(context.getString(R.string.No),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		return myQuittingDialogBox;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Static fields can be null when this runs after the process was re-created, so the
		// database is reopened before use.
		if (db == null) {
			hdb = HelperDB.getInstance(this);
			db = Utility.openDataBase(this);
		}

		switch (requestCode) {
		case MB_ContactList.CONTACT_PICKER_RESULT:

			if (resultCode == RESULT_OK) {
				UTILIZZO = NOTHING;
				resetSelected();
				// Assumes the picker returns data on RESULT_OK. The last path segment of the
				// returned URI is the picked contact's id.
				Uri result = data.getData();
				String id = result.getLastPathSegment();

				// Set before reading the address book, so the numbers read there use the account's
				// international prefix.
				Utility.internationalPrefix = current_account.getPrefixInt();
				
				ArrayList<Contact> contactsList = Utility.getContactFromRubric(
						id, context);

				// An empty result shows an error, a single number is saved at once, and several
				// numbers open a dialog to choose one.
				if (contactsList.size() > 0) {

					if (contactsList.size() == 1) {

						// New local contacts get user id -1L, are visible, are not a group, are
						// unblocked and are marked to download a picture.
						Contact contact = new Contact();

						contact.setHide(false);
						contact.setName(contactsList.get(0).getName());
						contact.setTelephone(contactsList.get(0)
								.getTelephone());
						contact.setIdUser(-1L);
						contact.setPrefixInt(getPrefix(String.valueOf(contact
								.getTelphoneNumber())));
						contact.setGroup(false);
						contact.setBlocked(false);
						contact.setIdAccount(current_account.get_id());
						contact.setDownloadPicture(true);

						// Looks up the number within the account. An existing row is updated and
						// made visible and unblocked rather than duplicated.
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
							Utility.updateContact(c, hdb, db);
						} else
							hdb.addContact(contact, db);

						LoadListContactsGroup();
						// Always redraws the contact list, since the picker can only be opened in
						// contacts mode.
						addListToListView(mListContacts);
						setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
					} else {
						AlertDialog.Builder addContact = new AlertDialog.Builder(
								context);

						addContact.setTitle(contactsList.get(0).getName()
								+ ": "
								+ getString(R.string.title_select_number_to_add));

						CharSequence[] opsChars = new CharSequence[contactsList
								.size()];

						for (int i = 0; i < contactsList.size(); i++) {

							// Each choice label is a "+" followed by that entry's telephone value.
							opsChars[i] = "+"
									+ String.valueOf(contactsList.get(i)
											.getTelephone());
						}

						addContact.setItems(opsChars,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {

										// The contacts-mode check is repeated because the choice
										// dialog can answer after the mode changes.
										if (contactsOrgroups == CONTACTS) {
											Contact contact = new Contact();

											contact.setHide(false);
											contact.setName(contactsList.get(
													which).getName());
											contact.setTelephone(contactsList
													.get(which).getTelephone());
											contact.setIdUser(-1L);
											contact.setPrefixInt(getPrefix(String
													.valueOf(contact
															.getTelphoneNumber())));
											contact.setGroup(false);
											contact.setBlocked(false);
											contact.setIdAccount(current_account
													.get_id());
											contact.setDownloadPicture(true);

											Contact c = Utility
													.checkExistenceContact(
															contact
																	.getTelephone(),
															current_account
																	.get_id(),
															hdb, db);

											if (c != null) {
												c.setName(contact.getName());
												c.setHide(false);
												c.setPrefixInt(contact
														.getPrefixInt());
												c.setGroup(false);
												c.setBlocked(false);
												c.setDownloadPicture(true);
												Utility.updateContact(c, hdb,
														db);
											} else
												hdb.addContact(contact, db);

											LoadListContactsGroup();
											addListToListView(mListContacts);
											setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);

										}

										dialog.dismiss();
									}
								});

						addContact.show();

					}

				} else
					Toast.makeText(context,
							R.string.error_new_contact_from_rubric,
							Toast.LENGTH_LONG).show();

			}

			break;

		// After editing a contact, the reload returns to the scroll position saved before the
		// editor opened.
		case 60:
			if (resultCode == RESULT_OK) {
				UTILIZZO = NOTHING;
				resetSelected();
				LoadListContactsGroup();
				if (contactsOrgroups == CONTACTS)
					addListToListView(mListContacts);
				else
					addListToListView(mListGroup);
				setVisibilityMenu(MENUPRINCIPALE);
				restorePositionWatchingList();
			}
			break;

		// After a new contact, the list is reloaded without restoring the old scroll position.
		case 70:
			if (resultCode == RESULT_OK) {
				UTILIZZO = NOTHING;
				resetSelected();
				LoadListContactsGroup();
				if (contactsOrgroups == CONTACTS)
					addListToListView(mListContacts);
				else
					addListToListView(mListGroup);
				setVisibilityMenu(MENUPRINCIPALE);
			}
			break;

		case 80:
			if (resultCode == RESULT_OK) {


				// The group name comes from the "Name" extra, and actualIdGroup carries the id of
				// the group being edited.
				String result = data.getExtras().getString("Name");

				Contact group = new Contact();

				group.setHide(false);
				group.setPrefixInt("-1");
				group.setBlocked(false);
				group.setGroup(true);
				group.setIdAccount(Utility.getCurrentIdAccount(context));
				group.setName(result);
				group.setIdContact(actualIdGroup);
				group.setIdUser(-1L);

				// Saves the group record together with the selected members through
				// Utility.inserisciAggiornaGruppo.
				Utility.inserisciAggiornaGruppo(group, mSelected, hdb, db);
				// UTILIZZO is reset before the click so the switch's listener does not keep edit
				// mode, and the click returns the view from contacts to groups.
				UTILIZZO = MB_ContactList.NOTHING;
				resetSelected();
				btSwitch.performClick();
				setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
				restorePositionWatchingList();
			} else if (resultCode == RESULT_CANCELED) {
				if (mSelected.size() > 0) {
					resetSelected();

					LoadListContactsGroup();

					if (contactsOrgroups == CONTACTS)
						addListToListView(mListContacts);
					else
						addListToListView(mListGroup);
					setVisibilityMenu(MENUPRINCIPALE);

					UTILIZZO = NOTHING;

				}
			}
			break;

		case 90:
			if (resultCode == RESULT_OK) {


				// Same as request 80, but the group id is -1. A cancel leaves the selection and
				// mode untouched, so the user can keep choosing members.
				String result = data.getExtras().getString("Name");

				Contact group = new Contact();

				group.setHide(false);
				group.setBlocked(false);
				group.setPrefixInt("-1");
				group.setGroup(true);
				group.setIdAccount(Utility.getCurrentIdAccount(context));
				group.setName(result);
				group.setIdContact(-1);
				group.setIdUser(-1L);

				Utility.inserisciAggiornaGruppo(group, mSelected, hdb, db);

				UTILIZZO = MB_ContactList.NOTHING;
				resetSelected();
				btSwitch.performClick();
				setVisibilityMenu(MB_ContactList.MENUPRINCIPALE);
			}
			break;
		}

	}

	public static boolean setSelected(Contact c) {

		// Confirm is visible only while a group is being built or edited.
		if (UTILIZZO == SELECTION_EDIT_GROUP || UTILIZZO == INSERT_GROUP)
			btConfirm.setVisibility(View.VISIBLE);
		else
			btConfirm.setVisibility(View.GONE);

		if (mSelected == null)
			mSelected = new ArrayList<Contact>();

		boolean presente = false;
		Contact pos = null;
		// Toggles c: it is added if no entry matches it with isUguale, and the matching entry is
		// removed otherwise.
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
		} else if (pos != null) {

			// In the group modes, deselecting is refused when exactly two are selected. Example:
			// with 3 selected, one deselect leaves 2, and the next attempt only shows a toast and
			// returns false. The check is only for 2, so a single selection can still drop to 0.
			if (UTILIZZO == SELECTION_EDIT_GROUP || UTILIZZO == INSERT_GROUP) {

				// a group must keep at least two contacts
				if (numSelected == 2) {
					Toast.makeText(context,
							context.getString(R.string.min_contact_to_group),
							Toast.LENGTH_SHORT).show();
					return false;
				}

				mSelected.remove(pos);
				numSelected--;
			} else {

				mSelected.remove(pos);
				numSelected--;
			}

		}

		// A count above zero updates the counter label and moves to SELECTION_GENERAL unless a
		// group mode is active. Zero returns to the main toolbar.
		setVisibilityMenu(MENUSELECTION);
		if (numSelected > 0) {
			tvNumSelected.setText("" + numSelected);
			if (UTILIZZO != SELECTION_EDIT_GROUP && UTILIZZO != INSERT_GROUP)
				UTILIZZO = SELECTION_GENERAL;
		} else {
			resetSelected();
			setVisibilityMenu(MENUPRINCIPALE);
			if (UTILIZZO != SELECTION_EDIT_GROUP && UTILIZZO != INSERT_GROUP)
				UTILIZZO = NOTHING;
		}

		// Returns true only when an existing entry was removed. It returns false both when c was
		// added and when its removal was refused.
		return presente;
	}

	public static void resetSelected() {

		if (mSelected == null)
			mSelected = new ArrayList<Contact>();
		else
			mSelected.clear();
		numSelected = 0;
		// Uses the static text view, so recoverView must have run first.
		tvNumSelected.setText("");
	}

	public static boolean isSelected(Contact c) {
		// Linear scan using isUguale. A null selection list means nothing is selected.
		if (mSelected != null) {

			for (int i = 0; i < mSelected.size(); i++) {
				if (mSelected.get(i).isUguale(c)) {
					return true;
				}

			}

		}
		return false;
	}

	@Override
	public void refresh() {

		// Acts on three service flags before the usual database comparison.
		if (MBeanService.RefreshPage || MBeanService.finshAlignContacts || MBeanService.finshImportRubric) {

			if (MBeanService.finshAlignContacts) {

				// The result toast is shown only if this screen started the alignment, which it
				// detects from the visible progress bar.
				if (progresbarCx.getVisibility() == View.VISIBLE) {
					progresbarCx.setVisibility(View.GONE);
					imgPerProgressBar.setVisibility(View.GONE);
					enableDisableView(llContactsList, true);
					
					// When errorAligning is not ok, a specific message is chosen only when
					// errorAligningContacts is -1. Any other value is still reported as an updated
					// list.
					if (MBeanService.errorAligning == Utility.ok)
						Toast.makeText(context,
								context.getString(R.string.updateListContactDone), 
								Toast.LENGTH_SHORT).show();
					else {

						if (MBeanService.errorAligningContacts == -1) {
							if (MBeanService.errorAligning == Utility.errorNoNetwork)
								Toast.makeText(
										context,
										context.getString(R.string.errorAlignProblemNetwork),
										Toast.LENGTH_SHORT).show();
							else if (MBeanService.errorAligning == Utility.errorAligningProblemWithServer)
								Toast.makeText(
										context,
										context.getString(R.string.errorAlignProblemServer),
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(
										context,
										context.getString(R.string.errorAlignGeneric),
										Toast.LENGTH_SHORT).show();
						} else
							Toast.makeText(context,
									context.getString(R.string.updateListContactDone), 
									Toast.LENGTH_SHORT).show();

						
					}
				

				}
				
				// Cleared so that the result is handled only once.
				MBeanService.finshAlignContacts = false;

				// After a failed contact alignment, the method returns early and skips both the
				// reload and super.refresh().
				if (MBeanService.errorAligningContacts == -1) {
					return;
				}
			}
			
			
			
			// Import completion only hides the progress views; any changed rows are picked up by
			// needRefresh below.
			if (MBeanService.finshImportRubric) {
				
				MBeanService.finshImportRubric=false;
				progresbarCx.setVisibility(View.GONE);
				imgPerProgressBar.setVisibility(View.GONE);
				enableDisableView(llContactsList, true);
				
			}
			 
		}

		// Reloads only when the database no longer matches the displayed list, and keeps the
		// scroll position.
		if (needRefresh()) {
			savePositionWatchingList();
			resetSelected();
			LoadListContactsGroup();

			if (contactsOrgroups == CONTACTS)
				addListToListView(mListContacts);
			else
				addListToListView(mListGroup);
			setVisibilityMenu(MENUPRINCIPALE);
			restorePositionWatchingList();
		}

		super.refresh();

	}
	
	private void enableDisableView(View view, boolean enabled) {
	    // Sets the state on the view and then on every descendant, depth first, so nested children
	    // are covered too.
	    view.setEnabled(enabled);
	    if ( view instanceof ViewGroup ) {
	        ViewGroup group = (ViewGroup)view;
	        for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) 
	            enableDisableView(group.getChildAt(idx), enabled); 
	    }        
	}

	public boolean needRefresh() {

		boolean result = false;

		// Any selection or group mode returns false, so reloads never discard the user's
		// selection.
		if (UTILIZZO != NOTHING)
			return result;

		// Missing lists always need a load.
		if (mListContacts == null || mListGroup == null)
			return true;

		ArrayList<Contact> listTemp = new ArrayList<Contact>();

		// Reads the whole account again and compares only the list for the current mode.
		ArrayList<Contact> items = (ArrayList<Contact>) hdb
				.getAllContactsOfSingleAccount(db, current_account.get_id(),
						current_account.getId_user(), false);

		if (contactsOrgroups == CONTACTS) {

			// a filtered list is not compared with the database
			if (etSearch.getText().toString().equals("")) {

				for (int i = 0; i < items.size(); i++) {
					if (!items.get(i).isGroup()) {
						listTemp.add(items.get(i));
					}

				}

				if (listTemp.size() != mListContacts.size())
					return true;

				// The comparison depends on order: the same rows in a different order count as a
				// change. Example: 4 contacts in the database against 3 shown returns true at the
				// size check.
				for (int i = 0; i < listTemp.size(); i++) {
					if (!listTemp.get(i).isUguale((mListContacts.get(i))))
						return true;
				}

			}
		} else if (etSearch.getText().toString().equals("")) {
			// nor is a filtered group list
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isGroup()) {
					listTemp.add(items.get(i));
				}

			}

			if (listTemp.size() != mListGroup.size())
				return true;

			for (int i = 0; i < listTemp.size(); i++) {
				if (!listTemp.get(i).isUguale((mListGroup.get(i))))
					return true;
			}
		}

		return result;
	}

	public void savePositionWatchingList() {
		// get first visible element index and store it
		indexWatchinList = listViewContacts.getFirstVisiblePosition();
		// this is the top edge of first visible element
		View v = listViewContacts.getChildAt(0);
		// The pixel offset of the first visible row; an empty list has no child, so 0 is stored.
		topWatchinList = (v == null) ? 0 : v.getTop();

	}

	public void restorePositionWatchingList() {
		// set selection to saved one.
		if (indexWatchinList >= 0 && indexWatchinList < adapter.getCount()) {
			listViewContacts.setSelectionFromTop(indexWatchinList,
					topWatchinList);
		} else {
			listViewContacts.setSelectionFromTop(0, 0);
			indexWatchinList = 0;
			topWatchinList = 0;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onResume runs after this and reassigns db from HelperDB.getDb, so that handle is the one
		// in use afterwards.
		hdb = HelperDB.getInstance(this);
		db = Utility.openDataBase(this);
	}

	private void doSearch() {
		// Matching is a case-insensitive substring test on the name over the unfiltered copy.
		// Example: "mar" matches "Maria" and "Omar". Rows with a null name never match, and empty
		// text restores the full copy.
		String textSearch = etSearch.getText().toString();
		
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(etSearch
				.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
		
		if (contactsOrgroups == CONTACTS) {
			if (textSearch.equals("")) {
				// Clearing empties the old list object before the field points to a new clone.
				mListContacts.clear();
				mListContacts = (ArrayList<Contact>) originalListContacts
						.clone();
			} else {
				mListContacts.clear();
				for (int i = 0; i < originalListContacts.size(); i++)
					if (originalListContacts.get(i).getName() != null
							&& originalListContacts.get(i)
							.getName()
							.toLowerCase()
							.contains(
									textSearch
											.toLowerCase()))
						mListContacts.add(originalListContacts
								.get(i));
			}
			addListToListView(mListContacts);
		} else {
			if (textSearch.equals("")) {
				mListGroup.clear();
				mListGroup = (ArrayList<Contact>) originalListGroup
						.clone();
			}

			else {
				mListGroup.clear();
				for (int i = 0; i < originalListGroup.size(); i++)
					if (originalListGroup.get(i).getName() != null
							&& originalListGroup.get(i)
							.getName()
							.toLowerCase()
							.contains(
									textSearch
											.toLowerCase()))
						mListGroup.add(originalListGroup.get(i));

			}
			addListToListView(mListGroup);
		}
	
	}

	private String getPrefix(String numberStr) {
		String prefix = "";
		// A leading "+" becomes "00" before splitting, so "+44123" is passed as "0044123". The
		// prefix is element 1 of the returned list.
		if (numberStr.contains("+")) {

			ArrayList<String> number_prefix = Utility
					.dividePrefixFromPhoneNumber(numberStr.replace("+", "00"),
							context);
			prefix = number_prefix.get(1);
		} else {
			ArrayList<String> number_prefix = Utility
					.dividePrefixFromPhoneNumber(numberStr, context);
			prefix = number_prefix.get(1);
		} 
		

		return prefix;
	}

}
