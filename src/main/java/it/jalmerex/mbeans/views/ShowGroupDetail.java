/*
 * Shows the members of a contact group whose id arrives in the intent extra "ID". onCreate reads
 * the current account, the group's contacts and the group's own contact row through Utility, using
 * the shared HelperDB instance and database. It fills the list and the nickname field only when
 * both lookups return non-null. onStart gets the helper and database again each time the activity
 * becomes visible.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.ContactListSimpleAdapterSG;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowGroupDetail extends Activity {

	private SQLiteDatabase db;
	private HelperDB hdb;
	static Context context;
	private ListView LvCont;
	private EditText etNick;
	private ArrayList<Contact> mListContacts;
	private ContactListSimpleAdapterSG adapter;
	/**
	 * -1 means no id was passed, and the screen then stays empty.
	 */
	public Integer idGroup = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_group_detail);

		context = this;
		Intent intent = getIntent();

		if (intent != null) {
			idGroup = intent.getIntExtra("ID", -1);
			etNick = (EditText) findViewById(R.id.etNicknameShowgroup);
			LvCont = (ListView) findViewById(R.id.lvShowGroup);

			if (idGroup != -1) {
				hdb = HelperDB.getInstance(this);
				db = HelperDB.getDb(this);
				Account current_account = Utility.getCurrentAccount(ShowGroupDetail.this, hdb, db);
				mListContacts = Utility.getAllContactsInGroup(current_account, idGroup, hdb, db);
				// The group id is also looked up as a contact, and its name fills the nickname
				// field.
				Contact c = Utility.getContactInfoById(idGroup, hdb, db);
				if (mListContacts != null && c != null) {
					addListToListView(mListContacts);
					etNick.setText(c.getName());
				}
			}
		}
	}

	/**
	 * Builds one row map per contact with the keys name, telephone and image, matching the three
	 * view ids given to the adapter in that order. A telephone of 0 or less shows the unknown_num
	 * string. Groups get the group icon; other contacts get their decoded Base64 picture, or
	 * nofoto2 when there is no picture or decoding yields null.
	 */
	private void addListToListView(List<Contact> mList) {
		ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();

		for (int i = 0; i < mList.size(); i++) {
			//Prendo l'oggetto contact presente nella lista
			HashMap<String, Object> hmc = new HashMap<String, Object>();
			Contact contact = mList.get(i);

			hmc.put("name", contact.getName());

			if (contact.getTelephone() > 0) {
				hmc.put("telephone", contact.getTelphoneNumber());
			} else {
				hmc.put("telephone", context.getString(R.string.unknown_num));
			}

			Bitmap bm = null;

			//Setto il file di immagine quando faccio la lista
			if (contact.isGroup()) {
				hmc.put("image", R.drawable.ic_action_group);
			} else {
				if (contact.getPicture() != null) {
					bm = Utility.getBase64Bitmap(contact.getPicture());
				}
				if (bm != null) {
					hmc.put("image", bm);
				} else {
					hmc.put("image", R.drawable.nofoto2);
				}
			}

			dati.add(hmc);
		}

		String[] hmc_campi = {"name", "telephone", "image"};
		int[] id_Views = {R.id.etNicknameLD, R.id.etPhoneLD, R.id.imageViewFBContLD};
		adapter = new ContactListSimpleAdapterSG(this, dati, R.layout.contact_list_layout_detail, hmc_campi, id_Views, (ArrayList<Contact>) mList);
		LvCont.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	public void onStart()
	{
		super.onStart();
		hdb = HelperDB.getInstance(this);
		db = HelperDB.getDb(this);
	}
}
