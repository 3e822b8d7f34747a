/*
 * Feeds an ExpandableListView of contacts. Each group is a Contact in parentItems, and its
 * children are the Contact list at the same index in childtems, so the two lists stay paired by
 * position. The constructor chooses the mode through feedBeck: -1 gives plain lists that keep
 * unfiltered originals for getFilter, and 1 gives feedback lists that add an image resource and a
 * note per group at the same index. Row layouts also depend on the static
 * MB_Contacts.getUtilizzo() mode. setInflater must run before any row is drawn.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.service.Utility;

import java.util.ArrayList;

public class ContactsAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * The lists currently shown. getFilter's publishResults replaces them as a pair.
     */
    private ArrayList<Contact> parentItems;
    /**
     * Unfiltered lists. Each filter pass starts from copies of these, and checkbox changes are
     * mirrored into them.
     */
    private ArrayList<Contact> parentItemsOriginal;
    /**
     * Set by getChildView before each child row is built, then read by setViewPerContacts.
     */
    private ArrayList<Contact> child;
    /**
     * One entry per group, each an ArrayList<Contact> of that group's children.
     */
    private ArrayList<Object> childtems;
    private ArrayList<Object> childItemsOriginal;
    private Object childItems;

    /**
     * -1 after the two-argument constructor, 1 after the four-argument one. It decides whether
     * feedback images and notes are read.
     */
    public   Integer feedBeck;
    /**
     * Drawable resource ids, one per group, indexed like parentItems.
     */
    private ArrayList<Integer> feedback_Image;
    private ArrayList<String> feedback_Note;
    /**
     * The note of the group being drawn, set in getChildView for the layout helpers.
     */
    private String noteFeedBackSelected;

    /**
     * Group position of the last long-pressed row, kept so callers can read it after the context
     * menu opens.
     */
    private Integer PosizioneSelezionata;

    /**
     * The shown lists are shallow copies. Filtering can swap them without touching the originals,
     * but the Contact objects are shared.
     */
    public   ContactsAdapter(ArrayList<Contact> parents,ArrayList<Object> childern)
    {
        this.parentItemsOriginal=parents;
        this.childItemsOriginal=childern;
        this.setParentItems(new ArrayList<Contact>(this.getParentItemsOriginal()));
        this.childtems=new ArrayList<Object>(this.childItemsOriginal);
        this.feedBeck=-1;
    }

    /**
     * Uses the given lists directly and keeps no originals, so parentItemsOriginal and
     * childItemsOriginal stay null.
     */
    public   ContactsAdapter(ArrayList<Contact> parents,ArrayList<Object> childern, ArrayList<Integer> feed, ArrayList<String> note)
    {
        this.parentItems= parents;
        this.childtems=childern;
        this.feedback_Image=feed;
        this.feedback_Note=note;
        this.feedBeck=1;

    }

    /**
     * Reloads plain-mode data with the same copying as the first constructor. feedBeck is not
     * changed.
     */
    public void updateAdapterList(ArrayList<Contact> parents,ArrayList<Object> childern) {
        this.parentItemsOriginal = parents;
        this.childItemsOriginal = childern;
        this.setParentItems(new ArrayList<Contact>(this.getParentItemsOriginal()));
        this.childtems=new ArrayList<Object>(this.childItemsOriginal);
    }

    /**
     * Reloads feedback-mode data. All four lists are indexed by group position in the row
     * builders.
     */
    public void updateAdapterList(ArrayList<Contact> parents,ArrayList<Object> childern, ArrayList<Integer> feed, ArrayList<String> note) {
        this.parentItems= parents;
        this.childtems=childern;
        this.feedback_Image=feed;
        this.feedback_Note=note;
    }


    /**
     * The activity is used later to look up R.id.listViewContatti for collapsing and toggling
     * groups.
     */
    public void setInflater(LayoutInflater inflater, Activity act) {
        this.inflater = inflater;
        this.activity = act;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // When the list is not found in the activity, the collapse step is skipped.
        ExpandableListView lVContact=(ExpandableListView) activity.findViewById(R.id.listViewContatti);

        if(childtems!=null && lVContact!=null){
            // Collapses groups 0 to childtems.size()-1, so after each data change or filter every
            // group starts closed.
            for (int i = 0; i < childtems.size(); i++) {

                lVContact.collapseGroup(i);
            }
        }


    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {

        // Without notes (the two-argument constructor) a child shows an empty note.
        child = (ArrayList<Contact>) childtems.get(groupPosition);
        noteFeedBackSelected = feedback_Note != null ? feedback_Note.get(groupPosition) : "";


        // Plain mode in MB_Contacts.GRUPPI shows only the note. Every other plain mode, and all of
        // feedback mode, shows the contact detail row.
        if (feedBeck == -1) {

            if (MB_Contacts.getUtilizzo() == MB_Contacts.GRUPPI) {

                return setViewPerGruppi(groupPosition, childPosition, isLastChild, convertView, parent);

            } else {

                return setViewPerContacts(groupPosition, childPosition, isLastChild, convertView, parent);
            }


        } else {


            return setViewPerContacts(groupPosition, childPosition, isLastChild, convertView, parent);

        }
    }


    /**
     * Inflates a new view on each call and ignores convertView. The row shows only the group's
     * note.
     */
    private View setViewPerGruppi(final int groupPosition, final int childPosition, boolean isLastChild,
                                  View convertView, ViewGroup parent) {


        View v = inflater.inflate(R.layout.contact_layout_groupdetail, null);

        TextView textViewNote = (TextView) v.findViewById(R.id.tvNoteFeedback);
        textViewNote.setText(noteFeedBackSelected);

        return v;

    }


    /**
     * Builds a child row with the note or a placeholder, the contact's picture and a call button.
     * A new view is inflated each time.
     */
    private View setViewPerContacts(final int groupPosition, final int childPosition, boolean isLastChild,
                                    View convertView, ViewGroup parent) {


        View v = inflater.inflate(R.layout.contact_layout_contactdetail, null);

        TextView textViewNote = (TextView) v.findViewById(R.id.tvNoteFeedback);

        // An empty note, which is always the case in plain mode, shows the no_nota text in light
        // grey (225, 225, 225).
        if (!noteFeedBackSelected.equals("")) {
            textViewNote.setText(noteFeedBackSelected);
            textViewNote.setTextColor(v.getResources().getColor(R.color.primary_text));
        } else {

            textViewNote.setText(R.string.no_nota);
            textViewNote.setTextColor(Color.rgb(225, 225, 225));
        }

        ImageView imageContact = (ImageView) v.findViewById(R.id.imageViewFBCont);
        Bitmap bm = null;

        // The picture is decoded from Base64 only when present. If decoding yields null, the
        // layout's default image stays.
        if (child.get(childPosition).getPicture() != null) {
            bm = Utility.getBase64Bitmap(child.get(childPosition).getPicture());
        }

        if (bm != null) {
            imageContact.setImageBitmap(bm);

        }

        ImageView bottCallCont = (ImageView) v.findViewById(R.id.imageButtonCallContact);

        // INVISIBLE hides the button but keeps its space in the row.
        if (child.get(childPosition).isHide()) {
            bottCallCont.setVisibility(View.INVISIBLE);
        } else {
            bottCallCont.setVisibility(View.VISIBLE);
        }

        bottCallCont.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // A call is placed only when getTelephone() is positive. ACTION_CALL dials at once
                // and needs the CALL_PHONE permission. Otherwise the no_call toast is shown.
                if (child.get(childPosition).getTelephone() > 0) {

                    Uri number = Uri.parse("tel:" + (child.get(childPosition).getTelphoneNumber()));

                    Intent callIntent = new Intent(Intent.ACTION_CALL, number);

                    v.getContext().startActivity(callIntent);

                } else {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.no_call), Toast.LENGTH_LONG).show();
                }
            }
        });


        if (feedBeck == 1 || MB_Contacts.getUtilizzo() == MB_Contacts.GRUPPI || MB_Contacts.getUtilizzo() == MB_Contacts.CONTATTI) {


        } else {

        }


        return v;
    }


    /**
     * Builds a group row. Outside the two selection modes, tapping the picture or the expand icon
     * toggles the group. In selection modes a checkbox layout is used instead. Feedback mode then
     * overlays the group's image and note icon.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
                             ViewGroup parent) {


        View v;
        if (MB_Contacts.getUtilizzo() != MB_Contacts.CONTATTI_SELEZIONE && MB_Contacts.getUtilizzo() != MB_Contacts.CONTATTI_SELEZIONE_BEAN) {

            v = inflater.inflate(R.layout.contact_layout, null);

            ImageView imgFb = (ImageView) v.findViewById(R.id.imageViewFBCont);
            imgFb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    ExpandableListView lVContact = (ExpandableListView) activity.findViewById(R.id.listViewContatti);

                    // Toggles according to isExpanded as it was when this row was built.
                    if (isExpanded == true) {
                        lVContact.collapseGroup(groupPosition);
                    } else {
                        lVContact.expandGroup(groupPosition);
                    }
                }
            });

            ImageView imgExpandFeedback = (ImageView) v.findViewById(R.id.imgExpandFeedback);

            // The layout may lack imgExpandFeedback, hence the null check.
            if (imgExpandFeedback != null) {
                imgExpandFeedback.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        ExpandableListView lVContact = (ExpandableListView) activity.findViewById(R.id.listViewContatti);

                        if (isExpanded == true) {
                            lVContact.collapseGroup(groupPosition);
                        } else {
                            lVContact.expandGroup(groupPosition);
                        }
                    }
                });
            }

        } else {

            v = inflater.inflate(R.layout.contact_selection_layout, null);

        }

        final Contact currentConact = getParentItems().get(groupPosition);
        TextView textViewNickName = (TextView) v.findViewById(R.id.tvContactName);


        // Hidden contacts get a "~ " prefix. tvContactName is cast to CheckedTextView, so every
        // group layout must use one there.
        if (getParentItems().get(groupPosition).isHide()) {
            ((CheckedTextView) textViewNickName).setText("~ " + getParentItems().get(groupPosition).getName());
        } else {
            ((CheckedTextView) textViewNickName).setText(getParentItems().get(groupPosition).getName());
        }

        if (MB_Contacts.getUtilizzo() == MB_Contacts.CONTATTI_SELEZIONE || MB_Contacts.getUtilizzo() == MB_Contacts.CONTATTI_SELEZIONE_BEAN) {

            CheckBox cbSelContact = (CheckBox) v.findViewById(R.id.checkBox1);
            // The checked state is restored before the listener is attached, so restoring it does
            // not fire the listener.
            cbSelContact.setChecked(currentConact.isSelected());
            cbSelContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    currentConact.setSelected(isChecked);
                    // Updates every original with the same idContact. A selection then survives
                    // the next filter pass, whose copies are rebuilt from the originals.
                    for (int i = 0; i < getParentItemsOriginal().size(); i++) {
                        if (currentConact.getIdContact() == getParentItemsOriginal().get(i).getIdContact()) {
                            getParentItemsOriginal().get(i).setSelected(isChecked);
                        }
                    }

                }
            });

        }


        if (feedBeck != -1) {

            // feedback_Image holds drawable resource ids. That image replaces the picture in the
            // row.
            Drawable img = v.getContext().getResources().getDrawable(feedback_Image.get(groupPosition));

            ImageView imgFb = (ImageView) v.findViewById(R.id.imageViewFBCont);
            imgFb.setImageDrawable(img);
            imgFb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // The note icon appears only for groups whose note is not empty.
            if (!feedback_Note.get(groupPosition).equals(""))
                ((ImageView) v.findViewById(R.id.imgNote)).setVisibility(View.VISIBLE);

        }


        // The position is stored before the menu opens. Registration lasts only for this one
        // opening.
        v.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                setPosizioneSelezionata(groupPosition);

                ((Activity) textViewNickName.getContext()).registerForContextMenu(v);
                ((Activity) textViewNickName.getContext()).openContextMenu(v);
                ((Activity) textViewNickName.getContext()).unregisterForContextMenu(v);

                return true;
            }
        });

        return v;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // If there are no child lists at all, every group reports 0 children. Otherwise the count
        // is the size of the group's list.
        if (childtems.size() > 0) {

            return ((ArrayList<Object>) childtems.get(groupPosition)).size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getParentItems().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return getParentItems().size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows never take selection. Taps go to their call button instead.
        return false;
    }

    /**
     * Builds a new Filter on every call. performFiltering returns a two-element array {parents,
     * children} that publishResults unpacks in that same order.
     */
    public Filter getFilter() {

        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Both lists are swapped here, on the UI thread, so the list never draws them
                // half-filtered.
                setParentItems((ArrayList<Contact>) ((Object[]) results.values)[0]);
                childtems = (ArrayList<Object>) ((Object[]) results.values)[1];

                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                ArrayList<Contact> FilteredArrayParent = new ArrayList<Contact>();
                ArrayList<Object> FilteredArrayChild = new ArrayList<Object>();

                // Each filter pass restarts from copies of the originals, so narrowing and widening
                // the query both work. This runs on a worker thread and leaves the shown lists alone.
                ArrayList<Contact> parents = new ArrayList<Contact>(getParentItemsOriginal());
                ArrayList<Object> children = new ArrayList<Object>(childItemsOriginal);


                // case-insensitive match on the contact name

                if (constraint == null || constraint.length() == 0) {
                    // A null or empty query restores full copies of the originals.
                    results.count = parents.size();
                    results.values = new Object[] {parents, children};
                } else {
                    // Both sides are lowercased, so the query "AN" becomes "an" and matches "Anna"
                    // and "Joan". Each kept parent brings the child list at the same index, so the
                    // pairs stay aligned.
                    CharSequence cs = constraint.toString().toLowerCase();

                    for (int i = 0; i < parents.size(); i++) {
                        Contact dataNames = parents.get(i);
                        if (dataNames.getName().toLowerCase().contains(cs.toString()))

                        {
                            FilteredArrayParent.add(dataNames);
                            FilteredArrayChild.add(children.get(i));
                        }

                    }

                    results.count = FilteredArrayParent.size();
                    results.values = new Object[] {FilteredArrayParent, FilteredArrayChild};
                }
                return results;
            }
        };
        return filter;
    }

    public ArrayList<Contact> getParentItemsOriginal() {
        return parentItemsOriginal;
    }

    public ArrayList<Contact> getParentItems() {
        return parentItems;
    }

    public void setParentItems(ArrayList<Contact> parentItems) {
        this.parentItems = parentItems;
    }

    public Integer getPosizioneSelezionata() {
        return PosizioneSelezionata;
    }

    public void setPosizioneSelezionata(Integer posizioneSelezionata) {
        PosizioneSelezionata = posizioneSelezionata;
    }

}
