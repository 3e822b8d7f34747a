/*
 * Lets the user pick a time of day and returns it to the caller. An optional "Time" long extra in
 * epoch milliseconds prefills the hour and minute fields, zero-padded. Focusing a field shows its
 * panel of preset buttons and hides the other panel. A preset press writes its value into one
 * field and moves focus to the other field. The confirm button sends back an "HH:mm" string in a
 * "Time" extra with RESULT_OK and closes the activity.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.InputFilterMinMax;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeSelector extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_selector);
		// A stored value of 0 counts as "no time supplied", so a real instant of exactly epoch 0
		// is not used for prefill.
		Long time = 0L;		
		// -1 for hour and minute means nothing to prefill; the checks further down leave the
		// fields empty in that case.
		int hour = -1;
		int minute = -1;
		time = getIntent().getLongExtra("Time", 0L);
		if(time != 0L){
			// The milliseconds are read in the device's default time zone through the Calendar, so
			// HOUR_OF_DAY is 0 to 23 in local time.
			Date data = new Date(time);
			SimpleDateFormat mdformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(data);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
		}
		
		final EditText etHours = (EditText) findViewById(R.id.editTextHours);
		// The hours field gets an InputFilterMinMax built with the bounds "0" and "23".
		etHours.setFilters(new InputFilter[] { new InputFilterMinMax("0", "23") });
		etHours.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// hasFocus is ignored, so this runs both when the hours field gains focus and when it
			// loses it. When focus moves between the two fields, both listeners run, and whichever
			// runs last decides which panel stays visible.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LinearLayout ly = (LinearLayout) findViewById(R.id.llhours);
				ly.setVisibility(View.VISIBLE);
				ly = (LinearLayout) findViewById(R.id.llminutes);
				ly.setVisibility(View.GONE);
			}
		});
		 
					
		// Single digits are left-padded, so hour 7 is shown as "07" and hour 15 as "15".
		if(hour != -1){
			if(hour< 10)
				etHours.setText("0"+String.valueOf(hour));
			else
				etHours.setText(String.valueOf(hour));	
		}
		
		final EditText etMinutes = (EditText) findViewById(R.id.editTextMinutes);		
		// The minutes field gets the same filter class with the bounds "0" and "59".
		etMinutes.setFilters(new InputFilter[] { new InputFilterMinMax("0", "59") });
		etMinutes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			// This mirrors the hours listener: it shows the minutes panel and hides the hours
			// panel on any focus change of this field.
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LinearLayout ly = (LinearLayout) findViewById(R.id.llminutes);
				ly.setVisibility(View.VISIBLE);
				ly = (LinearLayout) findViewById(R.id.llhours);
				ly.setVisibility(View.GONE);
			}
		});
		
		if(minute!= -1){
			if(minute< 10)
				etMinutes.setText("0"+String.valueOf(minute));
			else
				etMinutes.setText(String.valueOf(minute));			
		}			
		
		// This must run after setContentView, because it looks up the preset buttons by id in the
		// inflated layout.
		setBtnMinClick();
		setBtnHoursClick();
				
		ImageButton confirmButtom = (ImageButton) findViewById(R.id.ibtnConfimTime);
		confirmButtom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				String hours = etHours.getText().toString();
				String minutes = etMinutes.getText().toString();
				// An empty hours field becomes "01", not "00", so confirming with nothing typed
				// returns "01:00". Typed values are zero-padded, so "7" is returned as "07".
				if(hours.equals(""))
					hours = "01";
				// An empty minutes field becomes "00", so an hours-only entry such as "9" is
				// returned as "09:00".
				if(minutes.equals(""))
					minutes = "00";
				// Both parts are parsed and reformatted with two digits each, so hours "7" and
				// minutes "5" give "07:05".
				i.putExtra("Time", String.format("%02d:%02d", Integer.parseInt(hours), Integer.parseInt(minutes)));
				// The result Intent carries the time as a String, although the incoming "Time"
				// extra is a long.
				setResult(RESULT_OK, i);
				finish();
				
			}
		});
	}
	                                                                    
	/**
	 * Registers the shared click handler on the twelve minute presets, which cover 0 to 55 in
	 * steps of five.
	 */
	public void setBtnMinClick() {
        setTxtEdit(R.id.Bmin0);
        setTxtEdit(R.id.Bmin5);
        setTxtEdit(R.id.Bmin10);
        setTxtEdit(R.id.Bmin15);
        setTxtEdit(R.id.Bmin20);
        setTxtEdit(R.id.Bmin25);
        setTxtEdit(R.id.Bmin30); 
        setTxtEdit(R.id.Bmin35);
        setTxtEdit(R.id.Bmin40);
        setTxtEdit(R.id.Bmin45);
        setTxtEdit(R.id.Bmin50);
        setTxtEdit(R.id.Bmin55);
	    }
	
	/**
	 * Registers the shared click handler on the twenty-four hour presets; Bhour24 is mapped to
	 * "00" in the handler.
	 */
	public void setBtnHoursClick() {
        setTxtEdit(R.id.Bhour1);
        setTxtEdit(R.id.Bhour2);
        setTxtEdit(R.id.Bhour3);
        setTxtEdit(R.id.Bhour4);
        setTxtEdit(R.id.Bhour5);
        setTxtEdit(R.id.Bhour6);
        setTxtEdit(R.id.Bhour7); 
        setTxtEdit(R.id.Bhour8);
        setTxtEdit(R.id.Bhour9);
        setTxtEdit(R.id.Bhour10);
        setTxtEdit(R.id.Bhour11);
        setTxtEdit(R.id.Bhour12);
        setTxtEdit(R.id.Bhour13);
        setTxtEdit(R.id.Bhour14); 
        setTxtEdit(R.id.Bhour15);
        setTxtEdit(R.id.Bhour16);
        setTxtEdit(R.id.Bhour17);
        setTxtEdit(R.id.Bhour18);
        setTxtEdit(R.id.Bhour19);
        setTxtEdit(R.id.Bhour20);
        setTxtEdit(R.id.Bhour21);
        setTxtEdit(R.id.Bhour22);
        setTxtEdit(R.id.Bhour23);
        setTxtEdit(R.id.Bhour24);
    }
	
	/**
	 * The handler decides what to do from the id of the clicked view, not from mId, so one switch
	 * serves every preset button. It looks up the target field when clicked rather than holding
	 * it.
	 */
	public void setTxtEdit(int mId) {
        View btnHourMin = findViewById(mId);
        btnHourMin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int idSup = v.getId();
                String txtSup = "";
                int idSupTxt = 0;
				// Each case maps a button id to the two-digit text to write and to the id of the
				// field that receives it.
				switch (idSup) {
                    case R.id.Bmin0:
                        txtSup = "00";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin5:
                        txtSup = "05";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin10:
                        txtSup = "10";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin15:
                    	txtSup = "15";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin20:
                        txtSup = "20";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin25:
                    	txtSup = "25";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin30:
                    	txtSup = "30";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin35:
                    	txtSup = "35";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin40:
                    	txtSup = "40";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin45:
                    	txtSup = "45";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin50:
                    	txtSup = "50";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bmin55:
                    	txtSup = "55";
                        idSupTxt = R.id.editTextMinutes;
                      	break;
                    case R.id.Bhour1:
                    	txtSup = "01";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour2:
                    	txtSup = "02";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour3:
                    	txtSup = "03";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour4:
                    	txtSup = "04";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour5:
                    	txtSup = "05";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour6:
                    	txtSup = "06";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour7:
                    	txtSup = "07";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour8:
                    	txtSup = "08";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour9:
                    	txtSup = "09";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour10:
                    	txtSup = "10";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour11:
                    	txtSup = "11";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour12:
                    	txtSup = "12";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour13:
                    	txtSup = "13";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour14:
                    	txtSup = "14";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour15:
                    	txtSup = "15";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour16:
                    	txtSup = "16";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour17:
                    	txtSup = "17";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour18:
                    	txtSup = "18";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour19:
                    	txtSup = "19";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour20:
                    	txtSup = "20";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour21:
                    	txtSup = "21";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour22:
                    	txtSup = "22";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    case R.id.Bhour23:
                    	txtSup = "23";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    // The 24 button writes "00", so picking it shows midnight, the only form the
                    // hours filter range of 0 to 23 allows.
                    case R.id.Bhour24:
                    	txtSup = "00";
                        idSupTxt = R.id.editTextHours;
                      	break;
                    // Any id not listed leaves the text empty, which skips the update below.
                    default:
                    	txtSup = "";
                        idSupTxt = -1;
                      	break;
                }
				// Only a listed button gives non-empty text. The default branch assigns the same
				// "" literal, so this reference comparison skips it.
				if(txtSup != ""){
                   int idSupTxtNewFocus = 0;
				   // Focus goes to the other field: an hour press focuses minutes and a minute
				   // press focuses hours. The default case is never reached here, because idSupTxt
				   // is always one of the two fields at this point.
				   switch (idSupTxt) {
					 case R.id.editTextHours:
						 idSupTxtNewFocus = R.id.editTextMinutes;
						 break;
					 case R.id.editTextMinutes:
						 idSupTxtNewFocus = R.id.editTextHours;
						 break;
					 default:
						 idSupTxtNewFocus = R.id.editTextHours;
						 break;
                   	 }
                
                   // The text is written before focus moves, so the field already shows the new
                   // value when the focus listeners swap the panels.
                   EditText et = (EditText)findViewById(idSupTxt);
				   et.setText(txtSup);	
				   EditText etNewFocus = (EditText)findViewById(idSupTxtNewFocus);
				   // For example, pressing Bhour9 puts "09" in the hours field and focuses the
				   // minutes field, whose listener then shows the minutes panel.
				   etNewFocus.requestFocus();
                }
            }
        });
    }

}
