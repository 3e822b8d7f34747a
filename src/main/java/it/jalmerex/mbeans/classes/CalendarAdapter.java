/*
 * Grid adapter for a month view of 42 cells, six rows of seven starting on Monday. The constructor
 * clones the given calendar into selectedDate, moves the original to day 1, then calls
 * refreshDays. refreshDays fills days with trailing previous-month numbers, the month's own days
 * and leading next-month numbers, and it records the in-month bounds in lastPosPrec and
 * firstPosSuc. getView reads days and those bounds to choose the background of each cell and
 * colours the weekend columns. days and the bounds change only when refreshDays runs.
 */
package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.jalmerex.mbeans.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CalendarAdapter extends BaseAdapter {

	/**
	 * Grid positions of the Saturday column (index 5 of each Monday-first row), used for the
	 * Saturday text colour. sunw1 holds the Sunday column.
	 */
	Integer []satw1 = {5, 12, 19, 26, 33, 40};
	ArrayList<Integer> satw1ls = new ArrayList<Integer>(Arrays.asList(satw1));
	
	Integer []sunw1 = {6, 13, 20, 27, 34, 41};
	ArrayList<Integer> sunw1ls = new ArrayList<Integer>(Arrays.asList(sunw1));

	Integer []sunw0 = {0, 7, 14, 21, 28, 35};
	ArrayList<Integer> sunw0ls = new ArrayList<Integer>(Arrays.asList(sunw0));
	
	Integer []satw0 = {6, 13, 20, 27, 34, 41};
	ArrayList<Integer> satw0ls = new ArrayList<Integer>(Arrays.asList(satw0));
	
	static final int FIRST_DAY_OF_WEEK = 1;
	
	
	private java.util.Calendar month;
	private java.util.Calendar monthSuc;
	private java.util.Calendar monthPrec;
	public java.util.Calendar selectedDate;

	
	/**
	 * Static, so every adapter reads the bounds written by the latest refreshDays. lastPosPrec
	 * stays -1 when the month starts on a Monday.
	 */
	public static int lastPosPrec;
	public static int firstPosSuc;
	private Context mContext;

	private ArrayList<String> items;

	public String[] days;
	
	public CalendarAdapter(Context c, java.util.Calendar monthCalendar) {
		this.month = monthCalendar;
		// Cloned before month is moved to day 1, so selectedDate keeps the original day. month is
		// the caller's own object and is changed in place.
		selectedDate = (java.util.Calendar) monthCalendar.clone();
		mContext = c;
		month.set(java.util.Calendar.DAY_OF_MONTH, 1);
		this.items = new ArrayList<String>();
		refreshDays();
	}

	public void setItems(ArrayList<String> items) {
		// Pads single-character entries in the caller's list, for example "7" becomes "07". It
		// then keeps that same list, which refreshDays later clears.
		for (int i = 0; i != items.size(); i++) {
			if (items.get(i).length() == 1) {
				items.set(i, "0" + items.get(i));
			}
		}
		this.items = items;
	}


	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		return null;
	}


	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.calendar_item, null);
		TextView dayView = (TextView) v.findViewById(R.id.date);
		
		//set background for border
		if (position > lastPosPrec && position < firstPosSuc) {
			if (month.get(java.util.Calendar.YEAR) == selectedDate
					.get(java.util.Calendar.YEAR)
					&& month.get(java.util.Calendar.MONTH) == selectedDate
					.get(java.util.Calendar.MONTH)
					&& days[position].equals("" + selectedDate.get(java.util.Calendar.DAY_OF_MONTH))) {
				v.setBackgroundResource(R.drawable.item_background_focused);
			} else {
				v.setBackgroundResource(R.drawable.item_background);
			}
		} else {
			v.setBackgroundResource(R.drawable.item_background_precsuc);
		}
		dayView.setText(days[position]);		
		
		// weekend text colors
		if (satw1ls.contains(position)) {
			dayView.setTextColor(v.getResources().getColor(R.color.saturday_text_color));
		}else if (sunw1ls.contains(position)) {
			dayView.setTextColor(v.getResources().getColor(R.color.sunday_text_color));
		} else {
			dayView.setTextColor(v.getResources().getColor(R.color.primary_text));
		}

		// create date string for comparison
		String date = days[position];

		if (date.length() == 1) {
			date = "0" + date;
		}
		String monthStr = "" + (month.get(java.util.Calendar.MONTH) + 1);
		if (monthStr.length() == 1) {
			monthStr = "0" + monthStr;
		}

		return v;
	}

	public void refreshDays() {
		// clear items
		items.clear();
		
		int lastDay = month.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
		int firstDay = month.get(java.util.Calendar.DAY_OF_WEEK);

		// compute next and previous month
		if (monthSuc==null) {
			monthSuc = java.util.Calendar.getInstance();			
		}
		if (monthPrec==null) {
			monthPrec = java.util.Calendar.getInstance();			
		}
		
		// December rolls over to January of the next year, and January falls back to December of
		// the previous year.
		if (month.get(java.util.Calendar.MONTH) == month
				.getActualMaximum(java.util.Calendar.MONTH)) {
			monthSuc.set((month.get(java.util.Calendar.YEAR) + 1), month
					.getActualMinimum(java.util.Calendar.MONTH), 1);
		} else {
			monthSuc
					.set(month.get(java.util.Calendar.YEAR), month.get(java.util.Calendar.MONTH) + 1, 1);
		}

		if (month.get(java.util.Calendar.MONTH) == month
				.getActualMinimum(java.util.Calendar.MONTH)) {
			monthPrec
					.set((month.get(java.util.Calendar.YEAR) - 1), month
							.getActualMaximum(java.util.Calendar.MONTH), 1);
		} else {
			monthPrec
					.set(month.get(java.util.Calendar.YEAR), month.get(java.util.Calendar.MONTH) - 1, 1);
		}

		int lastDayPrec = monthPrec.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);

		days = new String[42];
		int i = FIRST_DAY_OF_WEEK - 1;
		// On a Sunday start, day 1 goes in the last column. With a 30-day previous month,
		// positions 0-5 get 25-30 and filling starts at position 6.
		if (firstDay == 1) {
			for (i = 0; i < 7 - 1; i++) {
				days[i] = "" + (lastDayPrec - (7 - 2) + i);
			}
			i = 7;
		} else {
			// A Tuesday to Saturday start gets firstDay-2 trailing days. For example, firstDay 4
			// with a 31-day previous month puts 30 and 31 first, then day 1 at position 2. A
			// Monday start fills from position 0.
			if (firstDay <= 7 && firstDay > 2) {
				for (i = 0; i < firstDay - 2; i++) {
					days[i] = "" + (lastDayPrec - (firstDay - 3) + i);
				}
				i = firstDay - 1;
			} else {
				i = FIRST_DAY_OF_WEEK;
			}
		}

		lastPosPrec = -1;
		firstPosSuc = -1;
		// fill in days
		int dayMonth = lastDay;
		int dayNumber = 1;
		for (int pos = (i - 1); pos < days.length; pos++) {
			days[pos] = dayNumber + "";
			
			// After the month's last day the counter restarts at 1, and the next position becomes
			// firstPosSuc.
			if (dayNumber == dayMonth) {
				dayNumber = 1;
				firstPosSuc = pos+1;
			} else {
				dayNumber++;				
			}
		}
		
		// i-2 is the last trailing previous-month position, so i of 7 gives 5.
		if (i>1) {
			lastPosPrec = i-2;				
		}
	}


}
