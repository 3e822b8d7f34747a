package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import it.jalmerex.mbeans.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the contacts a bean must reach by SMS, each with a checkbox that selects its Feedback.
 * The feedbacks must stay index-aligned with the data rows.
 */
public class ContactNeedSmsSimpleAdapter extends SimpleAdapter {

	ArrayList<HashMap<String, Object>> map;
	ArrayList<Feedback> feedbacks;
	/**
	 * False when there is no SIM: the checkboxes then only show the state.
	 */
	boolean enabled;

	public ContactNeedSmsSimpleAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to, ArrayList<Feedback> feedbacks, boolean enabled) {
		super(context, data, resource, from, to);
		this.map = data;
		this.feedbacks = feedbacks;
		this.enabled = enabled;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled checkbox drops its old row's listener before binding sets its state.
		if (convertView != null)
			((CheckBox) convertView.findViewById(R.id.cbSelected)).setOnCheckedChangeListener(null);
		View v = super.getView(position, convertView, parent);
		CheckBox cbSelected = (CheckBox) v.findViewById(R.id.cbSelected);
		cbSelected.setEnabled(enabled);
		// position is captured per bind. Every change goes to both the Feedback and the "check"
		// value of the same row, so a rebind shows the state the user last chose.
		cbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// feedbacks must have at least as many entries as the data rows.
				feedbacks.get(position).setSelected(isChecked);
				map.get(position).put("check", isChecked);
			}
		});
		return v;
	}
}
