/*
 * Displays a list of contacts as rows, with highlighting for selected and most-used contacts.
 * getView inflates or reuses a row, bindView fills it from the data maps, and the Contact at the
 * same position then sets the lock icon, phone text colour, status icon and background. Selection
 * is kept outside the adapter and is read and toggled through the static isSelected/setSelected of
 * MB_ContactList_AddtoBean. The data list and listContact share positions and must stay parallel.
 * setNotClickable only affects rows built after it is called.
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
import it.jalmerex.mbeans.views.MB_ContactList_AddtoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListSimpleAdapterAddToBean extends SimpleAdapter{
	Context context;
	List<HashMap<String, Object>> map;
	int layout;
	String[] from;
	int[] to;
	/**
	 * Instance field, so each adapter keeps its own contact list.
	 */
	ArrayList<Contact> listContact ;
	LayoutInflater mInflater;
	private boolean clickable=true;
	public ContactListSimpleAdapterAddToBean(Context context, List<HashMap<String, Object>> data,int resource, String[] from, int[] to,ArrayList<Contact> mListcontacts) {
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
	 * Returns the Contact at the position, or null when there is no list or the index is outside
	 * 0..size-1.
	 */
	public Contact getItem(int position) {   
		if ((listContact != null) && (position >= 0) && (position < listContact.size()))
			return listContact.get(position);
		else
			return null;
	}
	public View getView(int position, View convertView, ViewGroup parent) {   
		// mInflater is set only here, and row inflation needs it.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return createViewFromResource(position, convertView, parent, layout);
	}

	private View createViewFromResource(int position, View convertView,ViewGroup parent, int resource) {

		View v;
		// Reused rows keep earlier settings, so each visibility, colour and image below is set
		// again in both branches.
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);
		} else {
			v = convertView;
		}
		// Runs before the contact tweaks, so the phone text checked below is the value just bound
		// from the map.
		bindView(position, v);
		// A non-null list must have at least as many entries as the data list, or get(position)
		// throws.
		if(listContact!=null){
			final Contact currentContact = listContact.get(position);

			final ImageView btLock 			 = (ImageView) v.findViewById(R.id.imageBlockLD);
			final EditText textViewTelephone = (EditText) v.findViewById(R.id.etPhoneLD);
			final ImageView btimg 			 = (ImageView) v.findViewById(R.id.imageViewFBContLD);  
			final EditText textViewName		 = (EditText) v.findViewById(R.id.etNicknameLD);
			final LinearLayout llPrinc 		 = (LinearLayout) v.findViewById(R.id.llDetailLDPrinc);
			final ImageView btimgMBeansSiNo  = (ImageView) v.findViewById(R.id.ImageMbeansSinNo); 
			if (currentContact != null) {
				// Groups hide the lock, the phone field and the status icon.
				if (currentContact.isGroup()) {
					btLock.setVisibility(View.GONE);
					textViewTelephone.setVisibility(View.GONE);
					btimgMBeansSiNo.setVisibility(View.GONE);
				} else {
					if (currentContact.isBlocked() ) {
						btLock.setVisibility(View.VISIBLE);
					} else
						btLock.setVisibility(View.GONE);

					// The unknown-number text is not written here. It is recognised only when the
					// bound data already holds the unknown_num string, which then gets the
					// secondary colour.
					if (textViewTelephone.getText().toString().equals(context.getString(R.string.unknown_num)))
					{
						textViewTelephone.setTextColor(context.getResources().getColor(R.color.secondary_text));
					}
					else 
						textViewTelephone.setTextColor(context.getResources().getColor(R.color.primary_text));
					
					textViewTelephone.setVisibility(View.VISIBLE);
					btimgMBeansSiNo.setVisibility(View.VISIBLE);
				}
				// Runs for groups as well, where the icon is already hidden. An id of 1 or more
				// picks mbeanssi, while 0 or a negative id picks mbeansno.
				if(currentContact.getIdUser() > 0) btimgMBeansSiNo.setImageResource(R.drawable.mbeanssi);
				else btimgMBeansSiNo.setImageResource(R.drawable.mbeansno);

				// Priority order is selection colour, then most-used colour, then the default. A
				// row that is not clickable always gets the default.
				if(clickable){
					if(MB_ContactList_AddtoBean.isSelected(currentContact)) 
						llPrinc.setBackgroundResource(R.color.back_selection); 		
					else if(currentContact.isMostUsed()) llPrinc.setBackgroundResource(R.color.most_used_contact_background);
					else 
						llPrinc.setBackgroundResource(R.color.back_listbeans_item);
						
				}else llPrinc.setBackgroundResource(R.color.back_listbeans_item);
		}
			
			
			// Shared by five views of the row. A false result from setSelected paints the
			// selection colour. A true result restores the background the row would have
			// unselected, so a most-used contact returns to its own colour.
			View.OnClickListener mbeanListener = new View.OnClickListener() {
				public void onClick(View v) {
					if(currentContact != null){
						Boolean res = MB_ContactList_AddtoBean.setSelected(currentContact) ; 
						if(!res) {// setta lo selected 
							llPrinc.setBackgroundResource(R.color.back_selection); 		
						}else {			// TOGLIE il selected
							if(currentContact.isMostUsed()) llPrinc.setBackgroundResource(R.color.most_used_contact_background);
							else llPrinc.setBackgroundResource(R.color.back_listbeans_item);

								
						}
						}
					}
			};
			
			// Listeners are attached only while clickable.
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

	/**
	 * Binds the specified view to the data at the specified position.
	 *
	 * @param position Position of the view to bind
	 * @param view View to bind the data to
	 */
	private void bindView(int position, View view) {
		// Same binding as SimpleAdapter, plus Bitmap support for ImageViews. A null map for the
		// position leaves the row's views untouched.
		final Map<String, Object> dataSet = map.get(position);
		if (dataSet == null) {
			return;
		}

		// A custom ViewBinder that returns true takes over the view entirely.
		final ViewBinder binder = super.getViewBinder();
		final int[] to = this.to;
		final int count = to.length;
		final String[] from = this.from;

		for (int i = 0; i < count; i++) {
			final View v = view.findViewById(to[i]);
			if (v != null) {
				final Object data = dataSet.get(from[i]);
				// A null value becomes an empty string.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				boolean bound = false;
				if (binder != null) {
					bound = binder.setViewValue(v, data, text);

				}

				if (!bound) {
					// A Checkable view needs a Boolean. Otherwise it is treated as text if it is a
					// TextView, and any other case throws.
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
						// Integer values are drawable ids and Bitmaps are set directly. Other
						// values go through SimpleAdapter's String form, which tries a resource id
						// and then a URI.
						if (data instanceof Integer) {
							setViewImage((ImageView) v, (Integer) data);
						} else {
							//Se è un DrawableImage o un ResourceImage
							if(data instanceof Bitmap) setViewImage((ImageView) v, (Bitmap) data);
							else setViewImage((ImageView) v, text);
						}
					} else {
						// Any other view type aborts binding with an exception.
						throw new IllegalStateException(v.getClass().getName() + " is not a " +
								" view that can be bounds by this SimpleAdapter");
					}
				}
			}
		}
	}
	/**
	 * Adds the Bitmap case that SimpleAdapter's int and String overloads do not cover.
	 */
	private void setViewImage(ImageView v, Bitmap bmp) {
		v.setImageBitmap(bmp);
	}
}
