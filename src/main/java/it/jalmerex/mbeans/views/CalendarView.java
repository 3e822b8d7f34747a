package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.CalendarAdapter;

import java.util.Calendar;

/**
 * Month grid to pick a day. The extra "date" is "year-month-day" with a zero-based month; a tap
 * on a day of the shown month returns RESULT_OK with the day in ms as the long extra "date".
 */
public class CalendarView extends Activity {

    /**
     * Shared with the adapter, which keeps it on day 1 of the shown month.
     */
    private Calendar month;
    private CalendarAdapter adapter;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar);

        // The "date" extra must be present and split into three int parts, or onCreate throws. A
        // month part of 0 means January, as in Calendar.
        String[] date = getIntent().getStringExtra("date").split("-");
        month = Calendar.getInstance();
        // Hour, minute and second stay those of now, so the ms returned for a picked day carry
        // that time of day.
        month.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
        adapter = new CalendarAdapter(this, month);

        // The grid starts on Monday
        String[] dayNames = { getString(R.string.Lun), getString(R.string.Mar), getString(R.string.Mer),
                getString(R.string.Gio), getString(R.string.Ven), getString(R.string.Sab), getString(R.string.Dom) };
        GridView gvDayNames = (GridView) findViewById(R.id.GridViewDays);
        gvDayNames.setAdapter(new ArrayAdapter<String>(this, R.layout.calendar_name_item, R.id.dateName, dayNames));

        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Cells of the previous and next month are ignored.
                if (position > CalendarAdapter.lastPosPrec && position < CalendarAdapter.firstPosSuc) {
                    // Cloned so the pick does not move the month the adapter shares.
                    Calendar day = (Calendar) month.clone();
                    // Each cell's text is its day number, parsed back here.
                    day.set(Calendar.DAY_OF_MONTH, Integer.parseInt(adapter.days[position]));
                    Intent i = new Intent();
                    i.putExtra("date", day.getTimeInMillis());
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        });

        title = (TextView) findViewById(R.id.title);
        title.setText(DateFormat.format("MMMM yyyy", month));
        findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
    }

    /**
     * Moves the shown month by amount and redraws the grid.
     */
    private void changeMonth(int amount) {
        // Calendar.add carries across years: December plus 1 gives January of the next year. Day 1
        // exists in every month.
        month.add(Calendar.MONTH, amount);
        // Days are rebuilt before the notify, so the grid redraws from the new month.
        adapter.refreshDays();
        adapter.notifyDataSetChanged();
        title.setText(DateFormat.format("MMMM yyyy", month));
    }
}
