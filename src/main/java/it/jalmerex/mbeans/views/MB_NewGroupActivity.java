package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Contact;

import java.util.ArrayList;

/**
 * 
 * The MB_NewGroupActivity asks for the name of a new group and returns it
 * as result.
 * 
 * 
 */
public class MB_NewGroupActivity extends Activity {

	Context context;
	public EditText eNickName;
 private static Boolean editGroup;
	private static ArrayList<Contact> groups;
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_newgroup);
		context = getApplicationContext();
		eNickName = (EditText) findViewById(R.id.etNicknamenewgroup);

		final View btnConfirmInsert = findViewById(R.id.ibtnConfimInsertnewgroup);
		
		Intent i = getIntent();
		 if(i!=null){
		   eNickName.setText(i.getStringExtra("Name_group"));
		   // The list is only read when not editing; a missing extra then fails on the first
		   // confirm.
		   groups = (ArrayList<Contact>)i.getSerializableExtra("list_group");
	   editGroup = i.getBooleanExtra("Edit_group",false);
		}
		
		btnConfirmInsert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				 Intent intent  = new Intent();
				 String name = eNickName.getText().toString();
				 // In create mode, a name equal to an existing group's name is rejected and the
				 // screen stays open.
				 if(!editGroup){
				 for(int j =0; j<groups.size();j++){
		  if(groups.get(j).getName().equals(name.compareTo("")==0 ? "New_Group" : name)){
             Toast.makeText(v.getContext(), getString(R.string.name_group_already_exsist),Toast.LENGTH_LONG).show();	 
             return;
	     }
				 } 
				 }
				 // An empty name falls back to "New_Group", which the check above covers too.
				 if(name.compareTo("")==0)
				 {
					 intent.putExtra("Name","New_Group");
				 }
				 else
				 {
					 intent.putExtra("Name",name);
				 }
				 setResult(RESULT_OK,intent);
				 finish();
			     }
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		 // super.onBackPressed() has already finished the screen with RESULT_CANCELED, which the
		 // caller handles as a cancel; the result set below is not delivered.
		 Intent intent  = new Intent();
		 intent.putExtra("Name","New_Group");
		 setResult(RESULT_OK,intent);
	     finish();
	}}
