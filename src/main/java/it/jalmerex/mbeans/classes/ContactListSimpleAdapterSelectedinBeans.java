package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.views.MB_ContactList_SelectedInBeans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the contacts already chosen for a bean. Tapping a row takes its contact out of the
 * selection. The contacts must stay index-aligned with the data rows.
 */
public class ContactListSimpleAdapterSelectedinBeans extends SimpleAdapter {

	Context context;
	ArrayList<Contact> listContact;

	public ContactListSimpleAdapterSelectedinBeans(Context context, List<HashMap<String, Object>> data,
			int resource, String[] from, int[] to, ArrayList<Contact> mListcontacts) {
		super(context, data, resource, from, to);
		this.context = context;
		this.listContact = mListcontacts;
		// SimpleAdapter binds ImageViews only from resource ids or URIs; Bitmaps are set here.
		setViewBinder(new ViewBinder() {
			public boolean setViewValue(View view, Object data, String text) {
				// Returning false leaves every value that is not a Bitmap to SimpleAdapter's own
				// binding.
				if (data instanceof Bitmap) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Binding runs first so the telephone field is filled before the unknown_num check reads it.
		View v = super.getView(position, convertView, parent);
		// Final so the click listener can capture it. The contacts list must be at least as long
		// as the data rows.
		final Contact currentContact = listContact.get(position);
		ImageView btLock = (ImageView) v.findViewById(R.id.imageBlockLD_selInBeans);
		EditText textViewTelephone = (EditText) v.findViewById(R.id.etPhoneLD_selInBeans);

		// Both branches set both views, because a recycled row keeps the visibility of its
		// previous row.
		if (currentContact.isGroup()) {
			btLock.setVisibility(View.GONE);
			textViewTelephone.setVisibility(View.GONE);
		} else {
			btLock.setVisibility(currentContact.isBlocked() ? View.VISIBLE : View.GONE);
			if (textViewTelephone.getText().toString().equals(context.getString(R.string.unknown_num)))
				textViewTelephone.setTextColor(context.getResources().getColor(R.color.secondary_text));
			else
				textViewTelephone.setTextColor(context.getResources().getColor(R.color.primary_text));
			textViewTelephone.setVisibility(View.VISIBLE);
		}

		// The EditTexts and images take the touch themselves, so each gets the listener.
		View.OnClickListener leaveListener = new View.OnClickListener() {
			public void onClick(View view) {
				MB_ContactList_SelectedInBeans.leaveFromSelected(currentContact);
			}
		};
		btLock.setOnClickListener(leaveListener);
		textViewTelephone.setOnClickListener(leaveListener);
		v.findViewById(R.id.imageViewFBContLD_selInBeans).setOnClickListener(leaveListener);
		v.findViewById(R.id.etNicknameLD_selInBeans).setOnClickListener(leaveListener);
		// The row's own layout also gets the listener, so a tap between the child views removes
		// the contact too.
		v.findViewById(R.id.llDetailLDPrinc_selInBeans).setOnClickListener(leaveListener);
		return v;
	}
}
