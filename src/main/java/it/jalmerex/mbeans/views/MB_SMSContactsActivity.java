/*
 * Shows one event, looked up by the "id_mbean" intent extra, with its local contact's picture,
 * title, location and start date, and lists its feedback entries that still need an SMS as
 * checkable rows. onCreate checks for a SIM and keeps the answer in the static noSIM, which
 * decides whether the confirm button is shown and which flag the adapter gets. confirmClick sends
 * one multipart SMS to each selected contact, saves the feedback and the event with state 4,
 * mirrors that state in MbeansActivity.mbeansListOk, re-sorts that list and finishes. With no SIM,
 * pressing back stores state 4 without sending anything.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.classes.ContactNeedSmsSimpleAdapter;
import it.jalmerex.mbeans.classes.Feedback;
import it.jalmerex.mbeans.classes.MBean;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MB_SMSContactsActivity extends Activity {
	private TextView tvTitle, tvLocation,tvDate,tvMexSMSContact;
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy HH:mm");
	private ListView lv;
	private ImageButton btnConfirm;
	private static int id_mbean;
	/**
	 * Static, like feedback and noSIM, so all instances share them; sendSmsToContacts and
	 * onBackPressed rely on the values set by the latest onCreate.
	 */
	private static MBean mbean;
	private SQLiteDatabase db;
	private HelperDB hDB; 
	private static List <Feedback> feedback;
	private ContactNeedSmsSimpleAdapter adapter ;
	private static boolean noSIM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_smscontacts);
		//controllo sé presente la simm.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Only SIM_STATE_ABSENT counts as no SIM; any other state, such as locked or unknown,
		// leaves noSIM false and the confirm button visible.
		if (tm.getSimState()== TelephonyManager.SIM_STATE_ABSENT)
				noSIM=true;
			else
				noSIM =false;
		
		// Falls back to -1 when the extra is missing.
		id_mbean = getIntent().getIntExtra("id_mbean", -1);
		lv = (ListView) findViewById(R.id.elvContactsForSms);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvLocation = (TextView) findViewById(R.id.tvLocation);
		tvDate = (TextView) findViewById(R.id.tvDate);
		
		hDB = HelperDB.getInstance(this);
		db  = HelperDB.getDb(this);

		mbean = hDB.getMbeanInfobyId(id_mbean, db);
		Contact myContact = hDB.getContactInfoById(db,mbean.getId_localContact() );
		ImageView contactImage = (ImageView) findViewById(R.id.IVContactBeanRec);

		Bitmap bm=null;
		// The picture is stored as Base64 text; the image view keeps its layout default when there
		// is no picture or when decoding returns null.
		if (myContact.getPicture() != null) {
			bm = Utility.getBase64Bitmap(myContact.getPicture());
		}
		if (bm != null)
			contactImage.setImageBitmap(bm);

		// The Date constructor takes getFromData as epoch milliseconds.
		Date from = new Date(mbean.getFromData());

		tvTitle.setText(mbean.getTitle());
		tvLocation.setText(mbean.getLocation());
		tvDate.setText(sdf.format(from));

		// The assignment keeps the list in the static field, so sendSmsToContacts later reads the
		// same list that was handed to the adapter.
		addFeedbackListToListView(feedback = hDB.getAllFeedbackNeedSmsIdMbean(id_mbean, db));
		
		btnConfirm = (ImageButton) findViewById(R.id.ibConfirm);
		
		tvMexSMSContact = (TextView) findViewById(R.id.tvMexSMSContact);
		// Hiding the button is what keeps confirmClick from being reached without a SIM; the
		// message then says the event was not sent.
		if (noSIM)
		{
			btnConfirm.setVisibility(View.GONE);
			tvMexSMSContact.setText(getString(R.string.mbean_not_sent));
		}
		else
		{
			btnConfirm.setVisibility(View.VISIBLE);
			tvMexSMSContact.setText(getString(R.string.mexSendSmsToContact));
		}
	}
	
	/**
	 * Builds one map per feedback with keys "name" and "check", bound by position to tvContactName
	 * and cbSelected in contact_needsms_layout.
	 */
	private void addFeedbackListToListView(List <Feedback> feedbacks)
	{
		ArrayList<HashMap<String, Object>> dati = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> hmc; 
		for (int i=0;i<feedbacks.size();i++) 
		{
			hmc = new HashMap<String, Object>();
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy, HH:mm");
			Feedback f = feedbacks.get(i);
			hmc.put("name", f.getContactName());
			hmc.put("check",f.isSelected());
			dati.add(hmc);
		}

		String [] hmc_campi  = {"name", "check"};
		int[] id_Views = {R.id.tvContactName,R.id.cbSelected};

		// The adapter's last argument is true only when a SIM is present.
		if (noSIM == false)
		 adapter = new ContactNeedSmsSimpleAdapter(this,dati,R.layout.contact_needsms_layout,hmc_campi,id_Views,(ArrayList<Feedback>) feedbacks,true);
		else
			adapter = new ContactNeedSmsSimpleAdapter(this,dati,R.layout.contact_needsms_layout,hmc_campi,id_Views,(ArrayList<Feedback>) feedbacks,false);
		 lv.setAdapter(adapter);
		 
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fetches the helper and database again on every start, e.g. after coming back from
		// another screen.
		hDB = HelperDB.getInstance(this);
		db  = HelperDB.getDb(this);
	}

	@Override
	protected void onStop() {
		super.onStop();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mb__smscontacts, menu);
		return true;
	}

	public void confirmClick (View view) 
	{
		// Repeats the SIM guard, so a click without a SIM does nothing.
		if (noSIM == false)
		{
		sendSmsToContacts();
		// Runs after sendSmsToContacts has saved state 4, so the in-memory list matches the
		// database before it is sorted.
		updateStateBeanInList();
		Utility.sortListMBean(MbeansActivity.mbeansListOk); 
		this.finish();
	   }
	}
	private void updateStateBeanInList ()
	{
		// Matches by get_id using equals; only the first match is updated.
		for (int i=0;i<MbeansActivity.mbeansListOk.size();i++)
		{
			if (MbeansActivity.mbeansListOk.get(i).get_id().equals(mbean.get_id()))
			{
				MbeansActivity.mbeansListOk.get(i).setState(4);
				break;
			}
		}
	}
	@Override
	public void onBackPressed() {
		// Without a SIM, leaving the screen does the same final step as sendSmsToContacts: state
		// 4, saved, refresh flags raised.
		if (noSIM == true)
		{
			mbean.setState(4);
            hDB.updateMBean(mbean, db);
            MBeanService.RefreshPage = true;
            MBeanService.forceLoadListMbeans = true;
		}
		super.onBackPressed();
		
	}
	private void sendSmsToContacts() 
	{
		boolean sendSMS = false;
		String toNumbers ="";
		Date da = new Date(mbean.getFromData());
		Date dt = new Date(mbean.getToData());

		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
		
		String bodySMS = "EVENT: "+mbean.getTitle();
		// Adds the location only if it is non-empty and title + location + 3 (the " - " separator)
		// is at most 105 characters; e.g. 60 + 40 + 3 = 103 adds it, while 60 + 45 + 3 = 108 drops
		// it.
		if ((mbean.getTitle().length()+mbean.getLocation().length()+3) <= 105 && (mbean.getLocation().length() > 0))
			bodySMS += " - "+mbean.getLocation();

		bodySMS += " DATE: "+sdfDate.format(da)+" TIME: "+sdfTime.format(da)+
				" by www.sample-events.example";
		int j;
		// Every feedback, selected or not, has needSms cleared and is saved, so unselected
		// contacts are not offered again either.
		for (j=0;j<feedback.size();j++)
		{
			if (feedback.get(j).isSelected())
			{
				// Joins the numbers with a leading "+" each; e.g. selected "111" and "222" give
				// "+111;+222;".
				toNumbers +="+"+feedback.get(j).getPhoneNumber()+";";
				sendSMS =true;
			}
			feedback.get(j).setNeedSms(false);
			hDB.updateFeedBack(feedback.get(j), db);
		}
	
		if (sendSMS)
		{
			// Drops the trailing ';' so that split(";") yields exactly one recipient per selected
			// contact.
			toNumbers = toNumbers.substring(0, toNumbers.length()-1);
			SmsManager sms = SmsManager.getDefault();
			// The body is split once into SMS-sized parts, and the same parts go to each recipient
			// separately; with no sent or delivery intents passed, the result of sending is not
			// reported back.
			ArrayList<String> parts = sms.divideMessage(bodySMS); 
            for (String to : toNumbers.split(";")) sms.sendMultipartTextMessage(to,null, parts, null, null);
		
            // A second pass gives selected entries feedback state 5 and sent=false, then saves
            // every entry again.
            for (j=0;j<feedback.size();j++)
            {
            	if (feedback.get(j).isSelected())
            	{
            		feedback.get(j).setFeedbackState(5);
            		feedback.get(j).setSent(false);
            	}
            	hDB.updateFeedBack(feedback.get(j), db);
            }
		}
		
		// State 4 and the refresh flags are set even when no contact was selected.
		mbean.setState(4);
		hDB.updateMBean(mbean, db);
		MBeanService.RefreshPage = true;
		MBeanService.forceLoadListMbeans = true;
	}
	
}
