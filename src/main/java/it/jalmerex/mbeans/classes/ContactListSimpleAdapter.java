/*
 * SimpleAdapter for contact rows. Each row is first bound from the map list through the from/to
 * keys, then decorated from the Contact at the same position in the static listContact. Decoration
 * sets the lock, phone and membership icons, and the row background comes from MB_ContactList's
 * selection state. Unless setNotClickable was called, taps on the row or its children toggle that
 * selection and repaint the background.
 */
package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.views.MB_ContactList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListSimpleAdapter extends SimpleAdapter {

	List<HashMap<String, Object>> map;
	String[] from;
	int[] to;
	Context context;
	/**
	 * Static, so each new adapter replaces it for every instance. Rows read it by the same
	 * position as the map data, so both lists must line up.
	 */
	static ArrayList<Contact> listContact;
	LayoutInflater mInflater;
	private boolean clickable=true;
	int layout;

	public ContactListSimpleAdapter(Context context,
			List<HashMap<String, Object>> data, int resource, String[] from,
			int[] to, ArrayList<Contact> mListcontacts) {
		super(context, data, resource, from, to);

		this.layout = resource;
		this.map = data;
		this.from = from;
		this.to = to;
		this.context = context;
		listContact = mListcontacts;
		clickable = true;

	}

	/**
	 * One-way: afterwards rows get no click listeners and always show the plain background.
	 */
	public void setNotClickable() {
		clickable=false;
	}


	@Override
	public Contact getItem(int position) {
		// Bounds-checked, unlike the lookup in createViewFromResource, so a missing list or a bad
		// position yields null.
		if (listContact != null && position >= 0 && position < listContact.size()) {
			return listContact.get(position) ;
		} else {
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return createViewFromResource(position, convertView, parent, layout);

	}

	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		if (convertView == null) {

			v = mInflater.inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		// Binding must come first, because the phone colour check below reads the text bindView
		// just wrote.
		bindView(position, v);
		
		
		if (listContact!=null) {
			// No range check here, so listContact needs at least as many entries as the map list.
			final Contact currentContact = listContact.get(position);
			final ImageView btLock = (ImageView) v.findViewById(R.id.imageBlockLD);
			final EditText textViewTelephone = (EditText) v.findViewById(R.id.etPhoneLD);
			final ImageView btimg = (ImageView) v.findViewById(R.id.imageViewFBContLD);
			final ImageView btimgMBeansSiNo = (ImageView) v.findViewById(R.id.ImageMbeansSinNo);
			final EditText textViewName = (EditText) v.findViewById(R.id.etNicknameLD);
			final LinearLayout llPrinc= (LinearLayout) v.findViewById(R.id.llDetailLDPrinc);
		
			if (currentContact!=null) {
				// Groups hide the lock, phone and membership icon. Other contacts show the lock
				// only when blocked and grey the phone text when it equals the unknown_num string.
				if (currentContact.isGroup()) {
					btLock.setVisibility(View.GONE);
					textViewTelephone.setVisibility(View.GONE);
					btimgMBeansSiNo.setVisibility(View.GONE);
				}
				else {
					if (currentContact.isBlocked()) {
						btLock.setVisibility(View.VISIBLE);
					}
					else btLock.setVisibility(View.GONE);
					if(textViewTelephone.getText().toString().equals(context.getString(R.string.unknown_num))){
						textViewTelephone.setTextColor(context.getResources().getColor(R.color.secondary_text));
					}
					else{
						textViewTelephone.setTextColor(context.getResources().getColor(R.color.primary_text));
					}
					textViewTelephone.setVisibility(View.VISIBLE);
					btimgMBeansSiNo.setVisibility(View.VISIBLE);
				}
				
				// A positive server user id selects the mbeanssi icon, and 0 or a negative id
				// selects mbeansno.
				if (currentContact.getIdUser()>0) {
					btimgMBeansSiNo.setImageResource(R.drawable.mbeanssi);
				}else {
					btimgMBeansSiNo.setImageResource(R.drawable.mbeansno);
				}
				
				if (clickable){
					if (MB_ContactList.isSelected(currentContact)) {
						llPrinc.setBackgroundResource(R.color.back_selection);
					}
					else {
						llPrinc.setBackgroundResource(R.color.back_listbeans_item);
					}
				}else{
					llPrinc.setBackgroundResource(R.color.back_listbeans_item);
				}
			}
			View.OnClickListener mbeanListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (currentContact!=null) {
						// MB_ContactList toggles the selection. A false result paints the
						// selection colour and true paints the plain one.
						Boolean res = MB_ContactList.setSelected(currentContact);
						if (!res) 
							llPrinc.setBackgroundResource(R.color.back_selection);
						else 
							llPrinc.setBackgroundResource(R.color.back_listbeans_item);
					}
				}

			
			
			}; 

			// The same listener goes on the row and on each child, so a tap anywhere toggles the
			// contact.
			if (clickable){
				btLock.setOnClickListener(mbeanListener);
				btimg.setOnClickListener(mbeanListener);
				textViewName.setOnClickListener(mbeanListener);
				textViewTelephone.setOnClickListener(mbeanListener);
				llPrinc.setOnClickListener(mbeanListener);
			}
		}
			
		return v;
	}

	private void bindView(int position, View view) {
		// A null map entry leaves the child views untouched, so a recycled row keeps the previous
		// row's values.
		final Map dataSet = map.get(position);
		if (dataSet == null) {
			return;
		}

		final ViewBinder binder = super.getViewBinder();
		final int count = to.length;

		// Follows SimpleAdapter's binding. The ViewBinder gets the first chance, then Checkable,
		// TextView and ImageView fallbacks chosen by data type. Any other view type throws
		// IllegalStateException.
		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				// Null data binds as empty text.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);
				}

				if (!bound) {
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else if (v instanceof TextView) {
							// Note: keep the instanceof TextView check at the bottom of these
							// ifs since a lot of views are TextViews (e.g. CheckBoxes).
							setViewText((TextView) v, text);
						} else {
							throw new IllegalStateException(v.getClass().getName() +
									" should be bound to a Boolean, not a " +
									(data == null ? "<unknown type>" : data.getClass()));
						}
					} else if (v instanceof TextView) {
						// Note: keep the instanceof TextView check at the bottom of these
						// ifs since a lot of views are TextViews (e.g. CheckBoxes).
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						// Integer data is taken as a resource id and Bitmap goes to the private
						// overload. Anything else goes to the String overload inherited from
						// SimpleAdapter.
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else if (data instanceof Bitmap) {
							setViewImage((ImageView) v, (Bitmap) data);
						} else {
							setViewImage((ImageView) v, text);
						}
					} else {
						throw new IllegalStateException(v.getClass().getName() +
								" is not a " +
								" view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}

	/**
	 * Overload for Bitmap data, which SimpleAdapter's own setViewImage methods do not accept.
	 */
	private void setViewImage(ImageView v, Bitmap bmp) {
		v.setImageBitmap(bmp);
	}

}
