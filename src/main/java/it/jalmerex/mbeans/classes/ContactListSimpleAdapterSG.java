package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import it.jalmerex.mbeans.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Read-only rows of a group's members: the rows of ContactListSimpleAdapter without selection or
 * click listeners. The contacts must stay index-aligned with the data rows.
 */
public class ContactListSimpleAdapterSG extends SimpleAdapter {

	Context context;
	/**
	 * Held per instance, so the static lists of the screens beneath are left alone.
	 */
	ArrayList<Contact> listContact;

	/**
	 * The contacts list is kept by reference; it must have at least as many entries as data, since
	 * position indexes both.
	 */
	public ContactListSimpleAdapterSG(Context context, List<HashMap<String, Object>> data, int resource,
			String[] from, int[] to, ArrayList<Contact> mListcontacts) {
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
		// A contact list shorter than the data rows throws here.
		Contact currentContact = listContact.get(position);
		ImageView btLock = (ImageView) v.findViewById(R.id.imageBlockLD);
		EditText textViewTelephone = (EditText) v.findViewById(R.id.etPhoneLD);
		ImageView btimgMBeansSiNo = (ImageView) v.findViewById(R.id.ImageMbeansSinNo);

		// Both branches set every view they touch, because a recycled row keeps the visibility of
		// the row it showed before.
		if (currentContact.isGroup()) {
			btLock.setVisibility(View.GONE);
			textViewTelephone.setVisibility(View.GONE);
			btimgMBeansSiNo.setVisibility(View.GONE);
		} else {
			btLock.setVisibility(currentContact.isBlocked() ? View.VISIBLE : View.GONE);
			// The check compares the shown text with the localized unknown_num string, so the
			// colour follows what the row displays.
			if (textViewTelephone.getText().toString().equals(context.getString(R.string.unknown_num)))
				textViewTelephone.setTextColor(context.getResources().getColor(R.color.secondary_text));
			else
				textViewTelephone.setTextColor(context.getResources().getColor(R.color.primary_text));
			textViewTelephone.setVisibility(View.VISIBLE);
			btimgMBeansSiNo.setVisibility(View.VISIBLE);
		}
		// A positive idUser shows the mbeanssi image; 0 or less shows mbeansno.
		btimgMBeansSiNo.setImageResource(currentContact.getIdUser() > 0 ? R.drawable.mbeanssi : R.drawable.mbeansno);
		// Set on every bind, so a recycled row never keeps another background.
		v.findViewById(R.id.llDetailLDPrinc).setBackgroundResource(R.color.back_listbeans_item);
		return v;
	}
}
