package it.jalmerex.mbeans.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import it.jalmerex.mbeans.R;

import java.util.HashMap;
import java.util.List;

/**
 * Calendar spinner adapter: each row reads "Name" (String) from its data map. The open list uses
 * the layout passed in; the closed spinner uses spinner_calendar_close.
 */
public class CustomSpinnerAdapterCalendar extends SimpleAdapter {


    /**
     * When true, the closed view is shown without padding.
     */
    private boolean visualizzaSenzaPadding = false;
    LayoutInflater mInflater;
    private List<HashMap<String, Object>> dataRecieved;


    public CustomSpinnerAdapterCalendar(Context context, List<HashMap<String, Object>> data,
                                        int resource, String[] from, int[] to){
        super(context, data, resource, from, to);

        // Kept so getView can read the rows itself. The closed view is filled by hand, not by
        // SimpleAdapter's binding.
        dataRecieved = data;
        mInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only the closed spinner comes here. The open list uses SimpleAdapter's drop-down view
        // with the resource passed in.
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.spinner_calendar_close, null);
        }
        if(visualizzaSenzaPadding){
            // Padding is only cleared here, never restored, so the flag should be set before rows
            // are drawn.
            convertView.setPadding(0, 0, 0, 0);
        }

        TextView tvCalendarName = (TextView) convertView.findViewById(R.id.tvCalendarName);
        // "Name" must hold a String or null; any other type throws ClassCastException.
        tvCalendarName.setText((String) dataRecieved.get(position).get("Name"));

        return convertView;
    }

    public void setVisualizzaSenzaPadding(boolean visualizzaSenzaPadding) {
        this.visualizzaSenzaPadding = visualizzaSenzaPadding;
    }


}
