/*
 * Displays a list of contacts as rows, with each row's look set by the contact and by whether it
 * is selected. getView inflates or reuses a row, bindView fills it from the data maps the same way
 * SimpleAdapter does, and then the Contact at the same position adjusts icons, phone field and
 * background. Selection state is not held here: it is read and toggled through the static
 * isSelected/setSelected of MB_ContactList_add_from_group. The data list and listContact are
 * indexed by the same position, so they must stay parallel. setNotClickable only affects rows
 * built after it is called.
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
import it.jalmerex.mbeans.views.MB_ContactList_add_from_group;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListSimpleAdapterAddFromGroup extends SimpleAdapter{
	Context context;
	List<HashMap<String, Object>> map;
	int layout;
	String[] from;
	int[] to;
	/**
	 * Static, so every instance shares one list, and each new adapter's constructor replaces the
	 * list seen by all existing ones.
	 */
	static ArrayList<Contact> listContact ;
	LayoutInflater mInflater;
	private boolean clickable=true;
	
	public ContactListSimpleAdapterAddFromGroup(Context context, List<HashMap<String, Object>> data,int resource, String[] from, int[] to,ArrayList<Contact> mListcontacts) {
		super(context, data, resource, from, to);
		this.layout = resource;
		this.map = data;
		this.from = from;
		this.to = to;
		this.context = context;
		this.listContact=mListcontacts;
		this.clickable=true;
	}
	public void setNotClickable(){
		clickable=false;
	}
	/**
	 * Returns the Contact, not the data map SimpleAdapter would return, and gives null when there
	 * is no list or the position is outside 0..size-1.
	 */
	public Contact getItem(int position) {   
		if ((listContact != null) && (position >= 0) && (position < listContact.size()))
			return listContact.get(position);
		else
			return null;
	}
	public View getView(int position, View convertView, ViewGroup parent) {   
		// mInflater is only assigned here, and createViewFromResource depends on it being set
		// before it inflates.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return createViewFromResource(position, convertView, parent, layout);
	}

	private View createViewFromResource(int position, View convertView,ViewGroup parent, int resource) {

		View v;
		// A recycled row is reused as is, so every visibility and background set below must be set
		// again on each call, in both branches.
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);
		} else {
			v = convertView;
		}

		// Binding runs first, so the contact-specific changes below override whatever the maps put
		// into the same views.
		bindView(position, v);

		// When a list is present it must have at least as many entries as the data list, or
		// get(position) throws.
		if(listContact!=null){
			final Contact currentContact = listContact.get(position);

			final ImageView btLock 			 = (ImageView) v.findViewById(R.id.imageBlockLD);
			final EditText textViewTelephone = (EditText) v.findViewById(R.id.etPhoneLD);
			final ImageView btimg 			 = (ImageView) v.findViewById(R.id.imageViewFBContLD);  
			final EditText textViewName		 = (EditText) v.findViewById(R.id.etNicknameLD);
			final LinearLayout llPrinc 		 = (LinearLayout) v.findViewById(R.id.llDetailLDPrinc);
			final ImageView btimgMBeansSiNo  = (ImageView) v.findViewById(R.id.ImageMbeansSinNo);
			
			if (currentContact != null) {
				// Group rows have no lock icon, phone field or status icon.
				if (currentContact.isGroup()) {
					btLock.setVisibility(View.GONE);
					textViewTelephone.setVisibility(View.GONE);
					btimgMBeansSiNo.setVisibility(View.GONE);
				} else {
					if (currentContact.isBlocked()) {
						btLock.setVisibility(View.VISIBLE);
					} else
						btLock.setVisibility(View.GONE);
					btimgMBeansSiNo.setVisibility(View.VISIBLE);

					// A number of zero or less, for example 0 or -1, is shown as the unknown_num
					// string instead.
					if (currentContact.getTelephone() <= 0 ) 
					{
						textViewTelephone.setText(context.getString(R.string.unknown_num));
						textViewTelephone.setVisibility(View.VISIBLE);
					}
					else 
						textViewTelephone.setVisibility(View.VISIBLE);
				}
					// When rows are not clickable, the default background is always used, even for
					// contacts that are selected.
					if(clickable){
					if(MB_ContactList_add_from_group.isSelected(currentContact)) 
						llPrinc.setBackgroundResource(R.color.back_selection); 		
					else 
						llPrinc.setBackgroundResource(R.color.back_listbeans_item);
				}else llPrinc.setBackgroundResource(R.color.back_listbeans_item);
			}
			
			// One listener is shared by the row's views. It toggles the contact, then uses the
			// selection colour when the result is false and the default colour when it is true.
			View.OnClickListener mbeanListener = new View.OnClickListener() {
				public void onClick(View v) {
					if(currentContact != null){
						Boolean res = MB_ContactList_add_from_group.setSelected(currentContact) ; 
						if(!res) {// setta lo selected 
							llPrinc.setBackgroundResource(R.color.back_selection); 		
						}else {			// TOGLIE il selected
							llPrinc.setBackgroundResource(R.color.back_listbeans_item);
						}
					}
				}
			};

			// No listeners are attached when clickable is false, so taps do nothing on rows built
			// after setNotClickable.
			if(clickable){
			
				btLock.setOnClickListener(mbeanListener);
				btimg.setOnClickListener(mbeanListener);
				textViewName.setOnClickListener(mbeanListener);
				textViewTelephone.setOnClickListener(mbeanListener);
				llPrinc.setOnClickListener(mbeanListener);
			}
		}

		return v;
	}

	/**
	 * Binds the specified view to the data at the specified position.
	 *
	 * @param position Position of the view to bind
	 * @param view View to bind the data to
	 */
	private void bindView(int position, View view) {
		// A copy of SimpleAdapter's binding, extended so that a Bitmap value can fill an
		// ImageView. A null map for this position leaves the views as they were.
		final Map<String, Object> dataSet = map.get(position);
		if (dataSet == null) {
			return;
		}

		// A ViewBinder set on the adapter gets the first chance at each view, and the default
		// handling below runs only when it returns false.
		final ViewBinder binder = super.getViewBinder();
		final int[] to = this.to;
		final int count = to.length;
		final String[] from = this.from;

		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				// A null value is bound as an empty string.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);

				}

				if (!bound) {
					// A Checkable view takes a Boolean. Without one it falls back to text if it is
					// also a TextView, and otherwise it throws.
					if (v instanceof Checkable) {
						if (data instanceof Boolean) {
							((Checkable) v).setChecked((Boolean) data);
						} else if (v instanceof TextView) {
							setViewText((TextView) v, text);
						} else {
							throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " +
									(data == null ? "<unknown type>" : data.getClass()));
						}
					} else if (v instanceof TextView) {
						setViewText((TextView) v, text);
					} else if (v instanceof ImageView) {
						// An Integer is used as a drawable resource id and a Bitmap is set
						// directly. Anything else goes through SimpleAdapter's String form, which
						// tries the text as a resource id and then as a URI.
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else {
							//Se è un DrawableImage o un ResourceImage
							if(data instanceof Bitmap) setViewImage((ImageView) v, (Bitmap) data);
							else setViewImage((ImageView) v, text);
						}
					} else {
						// Views that are not Checkable, TextView or ImageView cannot be bound, and
						// they stop the whole row with an exception.
						throw new IllegalStateException(v.getClass().getName() + " is not a " +
								" view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}
	/**
	 * Bitmap overload, because SimpleAdapter only provides int and String forms of setViewImage.
	 */
	private void setViewImage(ImageView v, Bitmap bmp) {
		v.setImageBitmap(bmp);
	}
	
			
}
