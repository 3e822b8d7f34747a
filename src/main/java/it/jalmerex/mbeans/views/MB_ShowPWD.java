/*
 * Shows the stored account password in a read-only field, masked unless the checkbox is ticked.
 * The change button shows a progress indicator, disables the checkbox and starts MB_ModifyPassword
 * with request code 60. onActivityResult takes the returned "New_pwd" and, if it differs from the
 * shown password, calls Utility.modifyPwd; only on success are the local account and the field
 * updated. Every result hides the indicator and re-enables the checkbox. onStart fetches the
 * helper and database and reloads the password each time the screen becomes visible.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

public class MB_ShowPWD extends Activity  {
	public TextView etextPWD;
	private Context context;
	private HelperDB hDB;
	private SQLiteDatabase db;
	public CheckBox  mCbShowPwd;
	private static ProgressBar pb;
	private static ImageView img;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mb__show_pwd);
        
        context = getApplicationContext();
        
        etextPWD = (TextView) findViewById(R.id.tvShowPwd);
        // A null key listener makes the field uneditable, so the password changes only through the
        // activity result.
        etextPWD.setKeyListener(null);
        pb = (ProgressBar) findViewById(R.id.pbModifyPwd);
        img =(ImageView) findViewById(R.id.imgModifyPwd);
		// Masked from the start; only ticking the checkbox reveals it.
		etextPWD.setTransformationMethod(PasswordTransformationMethod.getInstance());
        
        
        mCbShowPwd = (CheckBox) findViewById(R.id.checkBoxShowPwd);
        mCbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    if (!isChecked) {
			    	etextPWD.setTransformationMethod(PasswordTransformationMethod.getInstance());
			      } else {
			    	  // HideReturnsTransformationMethod shows the characters as typed.
			    	  etextPWD.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			      }		
			}
		});
        
        ImageButton btnBack = (ImageButton) findViewById(R.id.ivBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
    			ImageButton btnIconApp = (ImageButton) findViewById(R.id.ibIconApp);
    			btnIconApp.setOnClickListener(new View.OnClickListener() {					
    				public void onClick(View v) {
    					finish();
    					
    				}
    			});
    	

    	ImageButton btnModifyPwd = (ImageButton) findViewById(R.id.btnChangePwd);
    	btnModifyPwd.setOnClickListener(new View.OnClickListener() {					
    		public void onClick(View v) {
     			// These busy-state changes are undone in onActivityResult, whatever the result.
     			pb.setVisibility(View.VISIBLE);
    			img.setVisibility(View.VISIBLE);
    			mCbShowPwd.setEnabled(false);
    			Intent intentModifyPwd = new Intent(context, MB_ModifyPassword.class);
    		    // Request code 60 must match the check in onActivityResult.
    		    startActivityForResult(intentModifyPwd,60);

    		}
    	});
    	
    
       
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // A cancelled result or any other request code goes straight to restoring the idle UI.
	    if (requestCode == 60 && resultCode == RESULT_OK)
	    {
	    	String new_pwd= data.getExtras().getString("New_pwd");
	    	// The old password is read from the field that onStart filled from the database.
	    	String old_pwd =  etextPWD.getText().toString();
	    	// The same password makes no server call.
	    	if (!new_pwd.equals(old_pwd))
	    	{
	    		Account account = Utility.getCurrentAccount(this, hDB, db);	            	
	            	// Account and helper come from the fields set in onStart.
	            	int result = Utility.modifyPwd(account.getId_user(), old_pwd, new_pwd, context);
	            	// Only Utility.ok updates the stored account and the field, so the local copy
	            	// changes only after the server has accepted it; errorNoNetwork shows the
	            	// no-connection toast, and any other code shows the server-alignment toast.
	            	if (result == Utility.ok)
	            	{
	            		account.setPwd(new_pwd);
		            	hDB.updateAccount(account, db);
		            	etextPWD.setText(new_pwd);
	            	}
	            	else
	            	{
	            		// -11: no internet connection
	            		if (result == Utility.errorNoNetwork)
	            		{
	            			Toast.makeText(context, R.string.errorNoConnection, Toast.LENGTH_LONG).show();
	            			
	            		}
	            		else
	            			Toast.makeText(context, R.string.errorAlignProblemServer, Toast.LENGTH_LONG).show();

	            	}
	    		
	    	}
	    }
	    // Runs for every result, including cancelled ones.
	    pb.setVisibility(View.GONE);
		img.setVisibility(View.GONE);
		mCbShowPwd.setEnabled(true);
	}
    
    @Override
	protected void onStop() {
	    super.onStop();
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Done on every start, not only once in onCreate.
		hDB = HelperDB.getInstance(context);
        db = HelperDB.getDb(context);
		
        // A null password leaves the field empty.
        String pwd = hDB.getActualAccountPwd(db,context);
        if (pwd !=null)
        	etextPWD.setText(pwd);
        else
        	etextPWD.setText("");
		
	}


}
