/*
 * Shows the contacts picked so far as a name-sorted list with a selected/total counter, and hands
 * that selection back to the caller. The selection state lives in static fields, so the static
 * leaveFromSelected and resetSelected can change it and redraw the list and counter without an
 * instance. onCreate takes the starting selection from saved state or from the
 * "preselectedContact" extra, and onStart reads the account's contact total from the database and
 * draws the list. The add button round-trips to MB_ContactList_AddtoBean under request code 10,
 * and confirm or back returns the list as "SelectedContact" with RESULT_OK.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.ContactListSimpleAdapterSelectedinBeans;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MB_ContactList_SelectedInBeans extends Activity {

	static ImageButton btnConfirm;
	static Context context;
	static ListView listViewContacts;
	static TextView tvNumSelected;
	private static HelperDB hdb;
	private static SQLiteDatabase db;
	private static ContactListSimpleAdapterSelectedinBeans adapter;
	private static ArrayList<Contact> mSelected;
	// mSelected è la lista di contatti selezionati
	private static Integer numSelected = 0;
	/**
	 * Total contacts of the current account, refreshed in each onStart. Being static, before the
	 * first onStart it still holds 0 or the count left by an earlier instance, and that is the
	 * value the counter shows in onCreate.
	 */
	private static Integer numTotContact = 0;
	ImageButton btAddCont;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb__contact_list__selected_in_beans);
		context = this;
		// Nulled first so resetSelected below allocates a fresh list instead of clearing one an
		// earlier instance left in the static field.
		mSelected = null;
		recoverView();
		setClickOnButton();
		resetSelected();
		Intent intent = getIntent();
		if (savedInstanceState != null) {
			// A recreated screen (e.g. on rotation) keeps the selection as the user left it;
			// onStart shows it.
			mSelected = (ArrayList<Contact>) savedInstanceState.getSerializable("SelectedContact");
		} else if (intent != null) {
			// A caller-supplied selection replaces the empty one. Without the extra the selection
			// stays null, which onStart and both return paths treat as empty.
			if (intent.hasExtra("preselectedContact")) {
				mSelected = (ArrayList<Contact>) intent
						.getSerializableExtra("preselectedContact");
				numSelected = mSelected.size();
				tvNumSelected.setText(numSelected + "/" + numTotContact);
			} else {
				mSelected = null;
				numSelected = 0;
				tvNumSelected.setText(numSelected + "/" + numTotContact);
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("SelectedContact", mSelected);
	}

	/**
	 * Inizializza le View della Activity
	 */
	private void recoverView() {
		btAddCont = (ImageButton) findViewById(R.id.ibselectedinbeans1);
		listViewContacts = (ListView) findViewById(R.id.llistViewSelectedinbeans1);
		tvNumSelected = (TextView) findViewById(R.id.tvSelectedinbeans_Num);
		btnConfirm = (ImageButton) findViewById(R.id.btnConfermaListCont);
	}

	/**
	 * Resetta i contatti selezionati
	 */
	public static void resetSelected() {
		// Reuses the existing list object when there is one, so any holder of that reference sees
		// it emptied. The counter drops to 0 over the last known total.
		if (mSelected == null) {
			mSelected = new ArrayList<Contact>();
		} else {
			mSelected.clear();
		}
		numSelected = 0;
		tvNumSelected.setText(numSelected + "/" + numTotContact);
	}

	/**
	 * Cancella dalla lista dei selezionati un contatto
	 * 
	 * @param c
	 *            Contatto da rimuovere dalla lista dei selezionati
	 */
	public static void leaveFromSelected(Contact c) {
		if (mSelected != null) {
			// Builds a new list without every entry that isUguale reports equal to c, so all
			// duplicates of c go. A c that is not in the list leaves the selection unchanged, but
			// it is still re-sorted and redrawn.
			ArrayList<Contact> mTmp = new ArrayList<Contact>();
			for (int i = 0; i < mSelected.size(); i++) {
				if (!mSelected.get(i).isUguale(c))
					mTmp.add(mSelected.get(i));
			}
			mSelected.clear();
			mSelected = mTmp;
			if (mSelected != null) {
				Collections.sort(mSelected, new Comparator<Contact>() {
					@Override
					public int compare(Contact cont1, Contact cont2) {
						return cont1.getName().compareTo(cont2.getName());
					}
				});
				addListToListView(mSelected);
				numSelected = mSelected.size();
				tvNumSelected.setText(numSelected + "/" + numTotContact);
			}
		}
	}

	private void setClickOnButton() {
		btAddCont.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(),
						MB_ContactList_AddtoBean.class);
				// Only a non-empty selection is passed on, so the add screen starts with those
				// contacts already picked. Its reply arrives in onActivityResult with code 10.
				if (mSelected != null && mSelected.size() > 0)
					intent.putExtra("preselectedContact", mSelected);
				startActivityForResult(intent, 10);
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mSelected è la lista di contatti selezionati
				if (mSelected != null) {
					// The caller gets a new list holding the same contacts rather than the static
					// list itself.
					ArrayList<Contact> result = new ArrayList<Contact>();
					for (int i = 0; i < mSelected.size(); i++) {
						result.add(mSelected.get(i));
					}
					Intent in = new Intent();
					in.putExtra("SelectedContact", result);
					setResult(RESULT_OK, in);
					finish();
				} else {
					// A null selection is returned as an empty list, so the caller always finds
					// the extra.
					ArrayList<Contact> result = new ArrayList<Contact>();
					Intent in = new Intent();
					in.putExtra("SelectedContact", result);
					setResult(RESULT_OK, in);
					finish();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 10:
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The returned list replaces the selection outright rather than merging with
					// it.
					if (data.hasExtra("SelectedContact")) {
						mSelected = (ArrayList<Contact>) data.getExtras().get(
								"SelectedContact");
						numSelected = mSelected.size();
						tvNumSelected.setText(numSelected + "/" + numTotContact);
						addListToListView(mSelected);
						// An empty reply goes through resetSelected, so the counter reads 0 and
						// the list is drawn empty.
						if (mSelected.size() == 0) {
							numSelected = 0;
							resetSelected();
							addListToListView(mSelected);
						}
					}
				}
			} else if (mSelected == null || mSelected.size() == 0) {
				// The add screen was left without confirming and nothing is selected, so this
				// screen closes too. Since no result is set here, the caller receives
				// RESULT_CANCELED.
				finish();
			}
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// recuperare la connessione a db tramite helper e il db
		hdb = HelperDB.getInstance(context);
		db = HelperDB.getDb(context);
		Account current_account = Utility.getCurrentAccount(context, hdb, db);
		// Recounted on every start, so the counter's total follows the database rather than the
		// value shown in onCreate.
		numTotContact = hdb.getNumAllContactsOfSingleAccount(current_account,
				db, true, context);
		// inserimento di tutti i contatti nella listview
		if (mSelected != null) {
			addListToListView(mSelected);
			numSelected = mSelected.size();
			tvNumSelected.setText(numSelected + "/" + numTotContact);
		} else {
			numSelected = 0;
			tvNumSelected.setText(numSelected + "/" + numTotContact);
		}
	}

	/**
	 * Popola la listView con i contatti ordinati per nome
	 * 
	 * @param mList
	 *            Contatti da mostrare nella listView
	 */
	private static void addListToListView(List<Contact> mList) {
		// Sorts the caller's list in place, so mSelected itself ends up ordered and the adapter
		// gets the contacts in the same order as the rows. String.compareTo is case-sensitive, so
		// "Bob" comes before "anna", and a contact with a null name throws here.
		Collections.sort(mList, new Comparator<Contact>() {
			@Override
			public int compare(Contact cont1, Contact cont2) {
				return cont1.getName().compareTo(cont2.getName());
			}
		});
		ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, Object> hmc = new HashMap<String, Object>();
			Contact contact = mList.get(i);
			hmc.put("name", contact.getName());
			// A telephone value of 0 or less shows the unknown-number text instead of the
			// formatted number.
			if (contact.getTelephone() > 0)
				hmc.put("telephone", contact.getTelphoneNumber());
			else
				hmc.put("telephone", context.getString(R.string.unknown_num));
			Bitmap bm = null;
			// images
			if (contact.isGroup()) {
				hmc.put("image", R.drawable.ic_action_group);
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
		// Keys and view ids pair by position: name fills the nickname view, telephone fills the
		// phone view and image fills the picture view.
		String[] hmc_campi = { "name", "telephone", "image" };
		int[] id_Views = { R.id.etNicknameLD_selInBeans,
				R.id.etPhoneLD_selInBeans, R.id.imageViewFBContLD_selInBeans };
		adapter = new ContactListSimpleAdapterSelectedinBeans(context, dati,
				R.layout.contact_list_layout_detail_selectedinbeans, hmc_campi,
				id_Views, (ArrayList<Contact>) mList);
		listViewContacts.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {

		// Back returns the selection exactly as confirm does, so leaving by back never discards
		// it.
		if (mSelected != null) {
			ArrayList<Contact> result = new ArrayList<Contact>();
			for (int i = 0; i < mSelected.size(); i++) {
				result.add(mSelected.get(i));
			}
			Intent in = new Intent();
			in.putExtra("SelectedContact", result);
			setResult(RESULT_OK, in);
			finish();
		} else {
			ArrayList<Contact> result = new ArrayList<Contact>();
			Intent in = new Intent();
			in.putExtra("SelectedContact", result);
			setResult(RESULT_OK, in);
			finish();
		}
		super.onBackPressed();
	}
}
