/*
 * A SimpleAdapter for a spinner whose data rows are maps with a "Name" text and an "Icon" resource
 * id. getView draws either a full row with name and icon or, when visualizzaSoloBandierina is set,
 * only the icon. Only the closed spinner's view is customized here; dropdown rows use
 * SimpleAdapter's own binding.
 */
package it.jalmerex.mbeans.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.jalmerex.mbeans.R;

import java.util.List;
import java.util.Map;

public class CustomSpinnerAdapter extends SimpleAdapter {


    private boolean visualizzaSoloBandierina = false;
    LayoutInflater mInflater;
    /**
     * The same list given to SimpleAdapter, read by position in getView.
     */
    private List<?extends Map<String,?>> dataRecieved;


    public CustomSpinnerAdapter(Context context, List<?extends Map<String,?>> data,
                                int resource, String[] from, int[] to){
        super(context, data, resource, from, to);

        dataRecieved = data;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Recycled views keep the layout they were inflated with, so one inflated for the other
        // mode (only the full row has tvState) is not reused.
        if(convertView==null || (convertView.findViewById(R.id.tvState)==null)!=visualizzaSoloBandierina){
            if(visualizzaSoloBandierina){
                convertView = mInflater.inflate(R.layout.spinner_item_selected, null);
            }else {
                convertView = mInflater.inflate(R.layout.spinner_state_row, null);
            }
        }


        if(!visualizzaSoloBandierina) {
            TextView tvState = (TextView) convertView.findViewById(R.id.tvState);
            // "Name" must hold a String and "Icon" an Integer resource id, or these casts throw
            // ClassCastException.
            tvState.setText((String) dataRecieved.get(position).get("Name"));
        }
        ImageView imageState = (ImageView) convertView.findViewById(R.id.imgState);
        // The icon is set as the view's background rather than its image.
        imageState.setBackgroundResource((Integer) dataRecieved.get(position).get("Icon"));

        return convertView;
    }

    public boolean isVisualizzaSoloBandierina() {
        return visualizzaSoloBandierina;
    }

    /**
     * The change takes effect on the next getView. Recycled views inflated for the other mode are
     * replaced there.
     */
    public void setVisualizzaSoloBandierina(
            boolean visualizzaSoloBandierina) {
        this.visualizzaSoloBandierina = visualizzaSoloBandierina;
    }


}
