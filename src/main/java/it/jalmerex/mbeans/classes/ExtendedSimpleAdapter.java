/*
 * Adapts a list of row maps to list rows, binding each map the way SimpleAdapter does and then,
 * when a bean list was given, styling the row's texts by the bean's state and wiring clicks on the
 * row. getView inflates or reuses the row, bindView copies map values into the views named by the
 * to ids, and the state styling and listeners follow. A click saves the list position in
 * MbeansActivity, then acts by state. For state 3 it removes the bean from a static activity list
 * and asks through a dialog how to delete it; other states open an activity. The bean list and
 * user id are static, so the latest constructed adapter sets them for all instances.
 */
package it.jalmerex.mbeans.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.notify.NotifyManager;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;
import it.jalmerex.mbeans.views.DetailMBeanActivity;
import it.jalmerex.mbeans.views.MB_Bean_Received;
import it.jalmerex.mbeans.views.MB_Contacts;
import it.jalmerex.mbeans.views.MB_SMSContactsActivity;
import it.jalmerex.mbeans.views.MbeansActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

 /**
 * This class is an extension of the SimpleAdapter, modified so it allows to apply different styles (bold, normal, color..) to the rows based upon the MBean state
 */

public class ExtendedSimpleAdapter extends SimpleAdapter {
	
	int layout;

	Context context;
	
	/**
	 * Row data; position indexes both this list and listMbeans, so the two must be in the same
	 * order and listMbeans must be at least as long.
	 */
	List<HashMap<String, Object>> rows;
	
	/**
	 * Parallel arrays: from[i] is the map key whose value is bound to the view with id to[i], so
	 * from must be at least as long as to.
	 */
	String[] from;
	int[] to;
	
	/**
	 * Static, so each new adapter replaces the bean list and user id seen by every instance and by
	 * doClick; a null list turns off state styling and click listeners.
	 */
	static ArrayList<MBean> listMbeans;
	
	static long Id_user;
	
	LayoutInflater mInflater;

	public ExtendedSimpleAdapter(Context context,
			List<HashMap<String, Object>> data, int resource, String[] from, int[] to, ArrayList<MBean> mListMbeans, long id_user) {
		super(context, data, resource, from, to);
		
		this.layout = resource;
		this.rows = data;
		this.from = from;
		this.to = to;
		this.context = context;
		listMbeans = mListMbeans;
		Id_user = id_user;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is looked up on every call, before createViewFromResource needs it to
		// inflate new rows.
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return createViewFromResource(position, convertView, parent, layout);
	}
	
	/**
	 * Inflates or reuses the row view, binds its data and styles it according to the MBean state
	 */
	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {
		View v;
		// Recycled rows keep the typeface and colours of their previous row; each state branch
		// below sets both again for all three texts.
		if (convertView == null) {
			v = mInflater.inflate(resource, parent, false);
		} else
			v = convertView;
		// Binding runs before styling, so the state look is applied on top of the texts and images
		// set from the map.
		bindView(position, v);
		
		final ImageView imgcontact=(ImageView)v.findViewById(R.id.imgContact);
		final TextView tvDate=(TextView)v.findViewById(R.id.tvDate);
		final TextView tvNameContact=(TextView)v.findViewById(R.id.tvContactName);
		final TextView tvTitle=(TextView)v.findViewById(R.id.tvTitle);
		
		final LinearLayout layout=(LinearLayout)v.findViewById(R.id.linearLayoutBean);
		final LinearLayout layoutBeanUp=(LinearLayout)v.findViewById(R.id.linearLayoutBeanUp);
		
		if (listMbeans != null) {
			
			// The bean at the same position as the row map; a position past the end of listMbeans
			// throws.
			final MBean currentBean=listMbeans.get(position);
			
			// State 1 is bold red, states 2 and -2 bold black, state 3 bold black with the bin image,
			// and any other state normal weight.
			if (currentBean.getState()==1) {
				tvNameContact.setTypeface(null, Typeface.BOLD);
				tvDate.setTypeface(null,  Typeface.BOLD);

				tvTitle.setTypeface(null,  Typeface.BOLD);
				tvNameContact.setTextColor(Color.RED);
				tvDate.setTextColor(Color.RED);
				tvTitle.setTextColor(Color.RED);
			} else if (currentBean.getState() == 2 || currentBean.getState() == -2) {
				tvNameContact.setTypeface(null, Typeface.BOLD);
				tvDate.setTypeface(null,  Typeface.BOLD);
				tvTitle.setTypeface(null,  Typeface.BOLD);
				tvNameContact.setTextColor(Color.BLACK);
				tvDate.setTextColor(Color.BLACK);
				tvTitle.setTextColor(Color.BLACK);
			} else if (currentBean.getState() == 3) {
				tvNameContact.setTypeface(null, Typeface.BOLD);
				tvDate.setTypeface(null,  Typeface.BOLD);
				tvTitle.setTypeface(null, Typeface.BOLD);
				tvNameContact.setTextColor(Color.BLACK);
				tvDate.setTextColor(Color.BLACK);
				tvTitle.setTextColor(Color.BLACK);
				imgcontact.setImageResource(R.drawable.cestino2);
			} else {
				// This branch covers every other state, e.g. 4, which a click on a state -2 bean
				// sets; the date takes the primary_text colour resource instead of black.
				tvNameContact.setTypeface(null, Typeface.NORMAL);
				tvDate.setTypeface(null,  Typeface.NORMAL);
				tvTitle.setTypeface(null,  Typeface.NORMAL);
				
				tvNameContact.setTextColor(Color.BLACK);
				tvDate.setTextColor(context.getResources().getColor(R.color.primary_text)); 
				tvTitle.setTextColor(Color.BLACK);
			}
			
			//OnClick Listener for mbeans list
			View.OnClickListener mbeanListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					
					doClick(v, currentBean);
							
				}};
							
				View textViewNickName=v.findViewById(R.id.tvContactName);
				textViewNickName.setOnClickListener(mbeanListener);
				
				
				View textViewTitle=v.findViewById(R.id.tvTitle);
				textViewTitle.setOnClickListener(mbeanListener);
				
				View textViewDate=v.findViewById(R.id.tvDate);
				textViewDate.setOnClickListener(mbeanListener);
				
				View imgContact=v.findViewById(R.id.imgContact);
				imgContact.setOnClickListener(mbeanListener);
				imgcontact.setBackgroundResource(R.drawable.button_background_white);
				
				View layoutBean=v.findViewById(R.id.linearLayoutBean);
				layoutBean.setOnClickListener(mbeanListener);
				layoutBean.setBackgroundResource(R.drawable.button_background_white);

				
		}
		
		
		return v;
	}
	
	
	/**
	 * Saves the list position first, then acts by state. getId_user returns a Long that is unboxed
	 * for the comparison with the long Id_user, so the ids compare by value; e.g. a state 2 bean
	 * with id_user 7 while Id_user is 7 skips the received view and falls through to the detail
	 * view.
	 */
	private void doClick(View v, MBean currentBean) {
		MbeansActivity.savePositionWatchingList();
		
		if (currentBean.getState()==1) {
			NotifyManager notifica = new NotifyManager(v.getContext());
			
			notifica.cancelNotificationSMS();
		
			Intent i = new Intent(v.getContext(),MB_SMSContactsActivity.class);
			i.putExtra("id_mbean",currentBean.get_id());
			v.getContext().startActivity(i);
		}
		else if (currentBean.getState()==2 && currentBean.getId_user() != Id_user) {
			
			//Cancello una eventuale notifica per un mbean nuovo
			NotifyManager notifica = new NotifyManager(v.getContext());
			notifica.cancelNotificationNew();
			notifica.cancelNotificationEdit();
			
			Intent i = new Intent(v.getContext(),MB_Bean_Received.class);
			i.putExtra("id_mbean_notification",currentBean.get_id());
			v.getContext().startActivity(i);
		}
		else if (currentBean.getState()==-2 ) {
			//Setto lo stato di lettura = 4 
			currentBean.setState(4);
			
			//cancello la notifica di NEW_STATE_NEW_FEEDBACK_EDIT
			NotifyManager notifica = new NotifyManager(v.getContext());
			notifica.cancelNotificationFeedbackEdit();
				
			//go to ID
			//Visualizzo i contatti di quell evento 
			Intent intent = new Intent(context, MB_Contacts.class);
			intent.putExtra("ID", currentBean.get_id());  
			intent.putExtra("feedback_modified", true);
			// The static filter is set before the activity starts; the bean's state was changed to
			// 4 above on the shared object, so a redraw of this row uses the normal-weight style.
			MB_Contacts.mfeedbackFilter = 4;
			v.getContext().startActivity(intent);
		}
		else if (currentBean.getState()==3) {
			
			// Removes the bean from the static MbeansActivity list matching selectedButton: 1
			// postponed, 2 ok, 3 no, and any other value the postponed list; removal matches by
			// the list's equals.
			switch (MbeansActivity.selectedButton) {
			case 1 :
				MbeansActivity.mbeansListPostponed.indexOf(currentBean);
				MbeansActivity.mbeansListPostponed.remove(currentBean);
				break;

			case 2 :
				MbeansActivity.mbeansListOk.indexOf(currentBean);
				MbeansActivity.mbeansListOk.remove(currentBean);
				break;

			case 3 :
				MbeansActivity.mbeansListNo.indexOf(currentBean);
				MbeansActivity.mbeansListNo.remove(currentBean);
				break;

			default:
				
				MbeansActivity.mbeansListPostponed.indexOf(currentBean);
				MbeansActivity.mbeansListPostponed.remove(currentBean);
				break;
				
		}
		
		//cancello una eventuale notifica di mbean da lasciare/riprendere
		
		NotifyManager notifica = new NotifyManager(v.getContext());
		notifica.cancelNotificationDel();
		
		// The dialog is shown without waiting; both of its buttons delete the bean from the
		// database, so the choice only decides whether the calendar event is deleted too.
		AlertDialog deleteDialog = AskOption(v.getContext(),currentBean);
			
		deleteDialog.show();
			
		} else {
			// Remaining cases, including state 2 for the user's own beans, open the detail view
			// with the detail flag set.
			Intent i = new Intent(v.getContext(),DetailMBeanActivity.class);
			i.putExtra("id_mbean",currentBean.get_id());
			i.putExtra("detail", true);
			
			v.getContext().startActivity(i);
		}
	}
	
	
	/**
	 * Binds the row data to the views, the same way SimpleAdapter does
	 */
	private void bindView(int position, View view) {
        // A null map for this position leaves the row's views as they were.
        final Map dataSet = rows.get(position);
        if (dataSet == null) {
            return;
        }

        final ViewBinder binder = super.getViewBinder();
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(to[i]);
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // A null value binds as an empty string, e.g. a map without the key named in from
                // shows a blank text.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }

                boolean bound = false;
                // A ViewBinder set on the adapter gets the first chance; returning true skips the
                // default binding for that view.
                if (binder != null) {
                    bound = binder.setViewValue(v, data, text);

                }

                if (!bound) {
                    // Checkable views take a Boolean value; other values fall back to text when
                    // the view is also a TextView, and throw otherwise.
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
                        // The image setter is chosen by value type: an Integer is a resource id, a
                        // Bitmap goes to the private overload below, and anything else goes to
                        // SimpleAdapter's string form.
                        if (data instanceof Integer) {
                            setViewImage((ImageView) v, (Integer) data);
                        } else if (data instanceof Bitmap) {
                    		setViewImage((ImageView) v, (Bitmap) data);
                    	} else {
                            setViewImage((ImageView) v, text);
                        }
                    } else {
                        // A view that is not Checkable, TextView or ImageView cannot be bound, and
                        // the row fails with an exception.
                        throw new IllegalStateException(v.getClass().getName() + " is not a " +
                                " view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * Builds the delete dialog for a state 3 bean without showing it; the caller shows it.
     */
    @SuppressWarnings({ "deprecation" })
	private AlertDialog AskOption(final Context context, final MBean mbeanSelected)
    {
        final Context thisContext=context;
		final MBean mbean=mbeanSelected;
		AlertDialog myQuittingDialogBox =new AlertDialog.Builder(context)
        //set message and title
        .setTitle(context.getString(R.string.attention))
        .setMessage(context.getString(R.string.mbeanDeleted) + "\n" + context.getString(R.string.mbeanDeleted_Cal))
        
        .setPositiveButton(context.getString(R.string.Ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) { 
            	// The database handles are static fields of MbeansActivity and are opened here
            	// only when db is still null.
            	if (MbeansActivity.db == null) {
					MbeansActivity.hdb = HelperDB.getInstance(thisContext);
					MbeansActivity.db = HelperDB.getDb(thisContext);
				}
            	// The bean is removed from the database first; the RefreshPage flag set afterwards
            	// is what MBeansActivityRefresher polls, clearing it in refresh.
            	Utility.removeMbeanFromDb(mbean, MbeansActivity.hdb, MbeansActivity.db, thisContext);
            	
            	// Only a positive event id is deleted from the calendar.
            	if (mbean.getEventId() > 0)
            		Utility.deleteMbeanFromCalendar(mbean.getEventId(), thisContext);
            	
            	// Riscrive tutti i mbean
            	MBeanService.RefreshPage = true;
            			
            	dialog.dismiss();
            }   

        })



        .setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            	// The negative button deletes the bean from the database the same way but leaves
            	// the calendar event in place.
            	if(MbeansActivity.db == null)
        		{
            		MbeansActivity.hdb = HelperDB.getInstance(thisContext);
    				MbeansActivity.db = HelperDB.getDb(thisContext);
        		}
            	Utility.removeMbeanFromDb(mbean, MbeansActivity.hdb, MbeansActivity.db, thisContext);
            	// Riscrive tutti i mbean
            	MBeanService.RefreshPage = true;
            	dialog.dismiss();
           }   
      })
      .create();
		return myQuittingDialogBox;
    }
	
	/**
	 * Sets a bitmap on the image view
	 */
	private void setViewImage(ImageView v, Bitmap bmp) {
    	// Bitmap overload used by bindView beside SimpleAdapter's resource id and string forms.
    	v.setImageBitmap(bmp);
    }
}
