/*
 * Shows the current account's name, email and picture, and lets the user edit the contact, rotate,
 * replace or delete the picture, or have the server delete the account. The picture is kept both
 * as Base64 in the account's contact row and as <accountId>.png in the MBeans folder, and onCreate
 * brings the file in line with the row. Camera and gallery images are turned upright by EXIF,
 * scaled to 300 px high and written to that PNG. They are then cropped from the file by an
 * installed crop app or the bundled CropImage, scaled to 120x120, written back and stored in the
 * contact. The static database handles are refetched in onStart and before each write.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.janmuller.android.simplecropimage.CropImage;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class MB_UserPhotoActivity extends Activity {

	/**
	 * Static, so every instance shares these handles; onStart and each handler that writes to the
	 * database reassign them from HelperDB before use.
	 */
	private static HelperDB hdb;
	private Context context;
	private static SQLiteDatabase db;
	private static String PREFS_NAME = "MyPrefsFile";
	/**
	 * Path of the account PNG last built by onCreate or a rotate handler; the camera branch of
	 * onActivityResult passes it to resizeImage, so the EXIF orientation there is read from that
	 * file.
	 */
	String FILENAME = "";
    /**
     * Request codes for startActivityForResult; onActivityResult tells results apart by them,
     * together with 60 for the contact editor, so all of them must stay distinct.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int CAMERA_REQUEST = 1888; 
    private static int CROP_FROM_CAMERA = 2;
    private static int REQUEST_CODE_CROP_IMAGE_MORE_4_2 = 3;
    private ProgressBar pb;
	private ImageView img;
	/**
	 * Evaluated once when the class loads; each account's picture is <folder>/<id>.png, so account
	 * 7 uses MBeans/7.png.
	 */
	public static final String mbeansFolderName = Environment.getExternalStorageDirectory() + File.separator + "MBeans"; 
	public Contact me = null;
	private LinearLayout ll;
	/**
	 * Loaded in onCreate and used later by longOperationTask and NotifyDeleteAccount for the user
	 * id, password and account id.
	 */
	public Account account;
 	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mb_photo);
		
		// The application context is kept for toasts, strings, system services and the intents
		// started from listeners.
		context = getApplicationContext();
		// create MBeans folder for account images
    	File mbeansFolder = new File(mbeansFolderName);
    	if (!mbeansFolder.exists()){
    		// mkdir creates only the last folder level, so this relies on the external storage
    		// root already existing; its result is not checked.
    		mbeansFolder.mkdir();
    	}
    	
		pb = (ProgressBar)findViewById(R.id.pbModifyPwd);
	    img = (ImageView)findViewById(R.id.imgModifyPwd);
	    ll=(LinearLayout)findViewById(R.id.llPrinc);

		// Stays -1 if the account lookup throws, so the paths built below then point at -1.png.
		int IdAccount=-1;
		TextView tvaccount= (TextView)findViewById(R.id.tvAccountName);
		TextView tvaccountMail= (TextView)findViewById(R.id.tvAccountMail);
    	me = null;
    	try{
    		// get current user contact	
    		hdb = HelperDB.getInstance(this);
    		db=HelperDB.getDb(this);
    		
    		// The account's _id names the PNG, and its id_user together with _id selects the
    		// contact row.
    		account = Utility.getCurrentAccount(this,hdb,db);
    		IdAccount=account.get_id();
    		me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());	
    	}catch(Resources.NotFoundException e){
		}

    	if(me != null){
    		tvaccount.setText(me.getName());
    		// Null, "0" and the empty string all show the e_mail placeholder instead of an
    		// address.
    		if(me.getEmail() == null){
    			tvaccountMail.setText(R.string.e_mail);
    		}else if(me.getEmail() != null && (me.getEmail().compareTo("0") == 0 || me.getEmail().compareTo("") == 0)){
    			tvaccountMail.setText(R.string.e_mail);
    		}else{
    			tvaccountMail.setText(me.getEmail());
    		}
    		// A contact with no picture must not keep an old PNG, so the file is removed.
    		if(me.getPicture() == null){
		    	// delete image from SDCard
    			FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
				File f=new File(FILENAME);	
	    		if(f.exists()){
		    		f.delete();
		    	}    		
			}else if(me.getPicture() != null && Utility.updateImageAccount == false){
				// get file image from SDCard
				FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
				File f=new File(FILENAME);		    		
		    	if(!f.exists()){
		    		// no image on SDCard, save it
		    		Bitmap photo = Utility.getBase64Bitmap(me.getPicture());
					if (photo != null)						
						this.savePhotoWithCorrectSize(photo, false); // crete image on sdcard		    			
			    }else{
			    	Bitmap imgSaved = BitmapFactory.decodeFile(FILENAME);
			    	Bitmap photo = Utility.getBase64Bitmap(me.getPicture());
			    	// sameAs compares dimensions, config and pixel data, so an identical picture
			    	// is not written again.
			    	if(photo != null && (imgSaved == null || !imgSaved.sameAs(photo)))
			    		// update image on sdCard when it is unreadable or differs from the picture
			    		this.savePhotoWithCorrectSize(photo, false); 
			    }
			}
	    }
	    	
	    // event for edit name button
	    ImageButton btEddit = (ImageButton) findViewById(R.id.bteditAccountName2);
	    // Opens MB_NewContactActivity on the current contact with request code 60; the RESULT_OK
	    // branch of onActivityResult then reloads the name and email.
	    btEddit.setOnClickListener(new View.OnClickListener() {
			
	    	public void onClick(final View v) {
	    		if(me != null){
	    			// open new contact activity
		    		Intent i = new Intent(context, MB_NewContactActivity.class);
		    		i.putExtra("ContactToModify", me);
		    		i.putExtra("Visibility", false);
		    		startActivityForResult(i, 60);
		    		
	    		}
			}
		});    		
    		
    	// get file image from SDCard
    	FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
		File f=new File(FILENAME);
	    if(f.exists()){
	    	ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
	    	imageView.setImageBitmap(BitmapFactory.decodeFile(FILENAME));
	    	}
	    
    	// event for rotate left button
    	ImageButton btRotateLeft = (ImageButton) findViewById(R.id.IBRotateLeft);
    	// Decodes the account PNG, turns it 90 degrees counter-clockwise with rotatePhoto, which
    	// also overwrites the PNG, then shows it and stores the new Base64 in the contact.
    	btRotateLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(final View v) {
				
				// get user image from SDCard
				int IdAccount = Utility.getCurrentIdAccount(v.getContext());	
				FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
				File f=new File(FILENAME);
				if(f.exists()){
					// rotate the photo
					Bitmap photo = BitmapFactory.decodeFile(FILENAME);
					if (photo != null){						
						Bitmap photoServer = rotatePhoto(photo, true);		
						ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
						imageView.setImageBitmap(photoServer);			
					    
				    	try{
							//  save rotated photo into contact
							hdb = HelperDB.getInstance(v.getContext());
				    		db=HelperDB.getDb(v.getContext());
				    		
				    		Account account = Utility.getCurrentAccount(context,hdb,db);
			    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
		    				me.setPicture(Utility.getBase64String(photoServer));
		    				hdb.updateContact(me, db);
							// Marks the picture as changed so a later onCreate does not rewrite
							// the PNG from the database.
							Utility.updateImageAccount = true;
		    		    }catch(Resources.NotFoundException e){
				    	}
						
					}
				}				
			}
		});    		
    	
    	// event for rotate right button
    	ImageButton btRotateRight = (ImageButton) findViewById(R.id.IBRotateRight);
    	// Same steps as the left button, but rotatePhoto turns the picture 90 degrees clockwise.
    	btRotateRight.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(final View v) {
				
				// get user image from SDCard
				int IdAccount = Utility.getCurrentIdAccount(v.getContext());
				FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
				File f=new File(FILENAME);
				if(f.exists()){
					// rotate the photo
					Bitmap photo = BitmapFactory.decodeFile(FILENAME);
					if (photo != null){						
						Bitmap photoServer = rotatePhoto(photo, false);		
						ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
						imageView.setImageBitmap(photoServer);			
					    
				    	try{
							//  save rotated photo into contact
							hdb = HelperDB.getInstance(v.getContext());
				    		db=HelperDB.getDb(v.getContext());
				    		
				    		Account account = Utility.getCurrentAccount(context,hdb,db);
			    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
		    				me.setPicture(Utility.getBase64String(photoServer));
		    				hdb.updateContact(me, db);
							Utility.updateImageAccount = true;
		    		    }catch(Resources.NotFoundException e){
				    	}
						
					}
				}				
			}
		});    		
    	
    	// event for user image button
    	ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
			    
		// Offers camera, gallery or delete; the index which follows the order of opsChars, so
		// reordering the array must be matched in the branches.
		imageView.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View v) {
				
				final AlertDialog.Builder getImageFrom = new AlertDialog.Builder(v.getContext());
	    	    getImageFrom.setTitle(context.getString(R.string.Foto_profile));
	    	    final CharSequence[] opsChars = {context.getString(R.string.Camera), context.getString(R.string.Gallery), context.getString(R.string.Delete_foto)};
	    	    
	    	    getImageFrom.setItems(opsChars, new DialogInterface.OnClickListener() {
	    	        @Override
					public void onClick(DialogInterface dialog, int which) {
	    	        	// if option = Camera
	    	        	if(which == 0){
	    	        		// request intent image capture	    	        		
	    	        		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	        		// Without EXTRA_OUTPUT the camera returns only a small bitmap in the
	    	        		// "data" extra, which the CAMERA_REQUEST branch reads.
	    	        		startActivityForResult(cameraIntent, CAMERA_REQUEST);    					
	    	        		
	    	        	// if option = Gallery
	    	        	}else if(which == 1){
	    		    		// request intent gallery image 	    		    		
	    	    		    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	    		    startActivityForResult(i, RESULT_LOAD_IMAGE);

	    		    	// if option = deleteFoto
	    	        	}else{	    	        		
	    	        		// delete user image and show default icon
	    	        		ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
    						// A null photo makes savePhotoWithCorrectSize delete the account PNG
    						// and write nothing.
    						savePhotoWithCorrectSize(null, false);
	    	        		imageView.setImageResource(R.drawable.icon_blu);	    	        	
		    	        	
			    	    	try{
			    				//  save change photo into contact
								hdb = HelperDB.getInstance(context);
					    		db=HelperDB.getDb(context);
					    		
					    		Account account = Utility.getCurrentAccount(context,hdb,db);
				    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
			    				// The picture becomes an empty string rather than null, so the
			    				// onCreate branch that deletes the PNG for a null picture does not
			    				// apply to it.
			    				me.setPicture("");
			    				hdb.updateContact(me, db);
								Utility.updateImageAccount = true;
			    		    }catch(Resources.NotFoundException e){
					    	}
	    	        	}
	    	        	dialog.dismiss();
	    	        }
	    	    });
	    	    getImageFrom.show();
			}
		});
			    
	    // event for back button
	    ImageButton btnBack = (ImageButton) findViewById(R.id.ivBack);
	    // The back button and the app icon both only close this screen.
	    btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
			    
	    // event for app icon button
	    ImageButton btnIconApp = (ImageButton) findViewById(R.id.ibIconApp);
	    btnIconApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});    		
		
	    // The label is underlined over its full length and opens the confirmation built by
	    // AskOptionDeleteAccount.
	    TextView requestDeleteAccountTextView = (TextView) findViewById(R.id.tvEliminaAccount);
        SpannableString content = new SpannableString(getText(R.string.delete_account_label));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        requestDeleteAccountTextView.setText(content);
        requestDeleteAccountTextView.setTextColor(context.getResources().getColor(R.color.primary_text));
	    
	    requestDeleteAccountTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = AskOptionDeleteAccount();
			    dialog.show();
			}
		});
	}

	/**
	 * Builds the yes/no confirmation; Yes starts longOperationTask only when a connected network
	 * is reported, otherwise it shows errorNoConnection, and No just closes the dialog.
	 */
	private AlertDialog AskOptionDeleteAccount()
	{
	    String mex=getString(R.string.delete_account_body);
	    AlertDialog myQuittingDialogBox =new AlertDialog.Builder(this)
	          .setTitle(getString(R.string.delete_account_title))
	          .setMessage(mex)
	          .setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {   
	              public void onClick(DialogInterface dialog, int whichButton){
	            	  dialog.dismiss();
	            	  ConnectivityManager cm =
	            		        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	            		// getActiveNetworkInfo returns null when there is no default network,
	            		// hence the null check before isConnected.
	            		NetworkInfo info = cm.getActiveNetworkInfo();
	            		if(info != null && info.isConnected()){
	            			// if is online call delete account
	            			new longOperationTask().execute();	                    			
	            		}else{
	                    	Toast.makeText(context, R.string.errorNoConnection, Toast.LENGTH_LONG).show(); 								                   
		              	}
	              }
	          })
	          .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	              }
	          })
	      .create();
	    return myQuittingDialogBox;
	}
	
    /**
     * Dispatches on requestCode: the gallery and camera branches write the image and start a crop,
     * and the two crop branches finish it by scaling to 120x120, updating the view and saving the
     * contact.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == 60) {
            if (resultCode == RESULT_OK) {
            	// update name and mail textViews
            	me = null;
            	try{
            		// get current account 	            		  
            		hdb = HelperDB.getInstance(this);
            		db=HelperDB.getDb(this);
            		
					Account account = Utility.getCurrentAccount(context,hdb,db);
            		me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());	
					// Set even though only the name or email changed, so the next onCreate also
					// skips the PNG sync.
					Utility.updateImageAccount = true;
            	}catch(Resources.NotFoundException e){
        		}
            	
            	TextView tvaccount= (TextView)findViewById(R.id.tvAccountName);
            	TextView tvaccountMail= (TextView)findViewById(R.id.tvAccountMail);
            	if(me != null){
            		tvaccount.setText(me.getName());
            		// As on creation, a null email, "0" or an empty string shows the placeholder.
            		if(me.getEmail() == null || me.getEmail().compareTo("0") == 0 || me.getEmail().compareTo("") == 0)
            			tvaccountMail.setText(R.string.e_mail);
            		else
            			tvaccountMail.setText(me.getEmail());
            	}
            }
    	// request load image from gallery
        }else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            // MediaStore.Images.Media.DATA yields the file path, needed both to decode the image
            // and to read its EXIF orientation.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // A photo no longer in the media store gives no row and no path; loading it then
            // fails below with the load error.
            boolean found = cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = found ? cursor.getString(columnIndex) : null;
            cursor.close();
            
            // decodeFile gives null for a null or unreadable path; resizeImage then fails and the
            // catch below shows the load error.
            Bitmap photo = BitmapFactory.decodeFile(picturePath);

        	try {
        		// rotate and resize image to a height of 300 px
            	photo = resizeImage(photo, picturePath);
			} catch (Exception e) {
	            Toast.makeText(context, R.string.error_load_photo, Toast.LENGTH_LONG).show();
				return;
			}

        	// The upright, 300-px-high image is written unscaled so that doCrop or startCropImage
        	// can crop it from the account PNG.
        	this.savePhotoWithCorrectSize(photo, false);
        	
        	try {
    			// crop image with an installed crop app
        		this.doCrop();      			    			
        	}catch(ActivityNotFoundException e) {	    			
        		
        		try{
        			// fall back to the bundled crop activity
        			this.startCropImage();
        		}catch (Exception e1) {
        			// set scaled photo on user image view
		    		Bitmap photoServer = savePhotoWithCorrectSize(photo, true);
		    		ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
		    		imageView.setImageBitmap(photoServer);			
		    	    
			    	try{
						// save image on DB
			    		hdb = HelperDB.getInstance(context);
			    		db=HelperDB.getDb(context);
						
			    		Account account = Utility.getCurrentAccount(context,hdb,db);

		    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
	    				me.setPicture(Utility.getBase64String(photoServer));
	    				hdb.updateContact(me, db);
						Utility.updateImageAccount = true;
	    		    }catch(Resources.NotFoundException e2){
			    	}		    		
        		}
        	}
		// request load image from camera
        }else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
        	// The camera's small bitmap from the "data" extra; no file path comes with it.
        	Bitmap photo = (Bitmap) data.getExtras().get("data"); 
            // For example a 160x120 bitmap with no EXIF rotation on the FILENAME file becomes
            // 400x300, since 160*300/120 = 400.
            photo = this.resizeImage(photo, FILENAME);     			
		    
        	this.savePhotoWithCorrectSize(photo, false);
        	
        	try {
        		// crop image with an installed crop app
        		this.doCrop();	
        		
        	}catch(ActivityNotFoundException e) {	
        		try{
        			// fall back to the bundled crop activity
        			this.startCropImage();
	    			
        		}catch (Exception e1) {
        			// set scaled photo on user image view		    			
		    		Bitmap photoServer = savePhotoWithCorrectSize(photo, true);
		    		ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
		    		imageView.setImageBitmap(photoServer);			
		    	    
			    	try{
						// save image on DB
			    		hdb = HelperDB.getInstance(context);
			    		db=HelperDB.getDb(context);
			    		
			    		Account account = Utility.getCurrentAccount(context,hdb,db);
			    		
		    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
	    				me.setPicture(Utility.getBase64String(photoServer));
	    				hdb.updateContact(me, db);
	    				Utility.updateImageAccount = true;
	    		    }catch(Resources.NotFoundException e2){
			    	}
        		}
        	}
        // result of the installed crop app
        }else if (requestCode == CROP_FROM_CAMERA && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
     
            if (extras != null) {
                // With return-data set, the crop app returns the cropped bitmap in the "data"
                // extra; it is then scaled to 120x120 whatever size the app produced.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
	    		// save cropped photo into contact
    			Bitmap photoServer = savePhotoWithCorrectSize(photo, true);		
    		    ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
    		    imageView.setImageBitmap(photoServer);
    		    
    	    	try{
					// save cropped photo into contact
		    		hdb = HelperDB.getInstance(context);
		    		db=HelperDB.getDb(context);
		    		
					Account account = Utility.getCurrentAccount(context,hdb,db);
			    			
	    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
    				me.setPicture(Utility.getBase64String(photoServer));
    				hdb.updateContact(me, db);
					Utility.updateImageAccount = true;
    		    }catch(Resources.NotFoundException e){
		    	}
            }
        // result of the bundled crop activity
        }else if(requestCode == REQUEST_CODE_CROP_IMAGE_MORE_4_2 && resultCode == RESULT_OK){
        	// Only checked for null; the cropped image itself is read from the account PNG, the
        	// path handed to CropImage in startCropImage.
        	String path = data.getStringExtra(CropImage.IMAGE_PATH);
    	    if (path == null) {			
    	        return;
    	    }else{
    	    	// set cropped photo on user image view
    	    	int IdAccount = Utility.getCurrentIdAccount(this);
	        	// This local FILENAME shadows the field, so the field keeps its earlier path.
	        	String FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";

	        	Bitmap photo = BitmapFactory.decodeFile(FILENAME);
	    		// save cropped photo into contact
    			Bitmap photoServer = savePhotoWithCorrectSize(photo, true);		
    		    ImageView imageView = (ImageView)findViewById(R.id.imageContatto);
    		    imageView.setImageBitmap(photoServer);
    		    
    	    	try{
					// save cropped photo into contact
		    		hdb = HelperDB.getInstance(context);
		    		db=HelperDB.getDb(context);
		    		
					Account account = Utility.getCurrentAccount(context,hdb,db);
			    			
	    			me = hdb.getContactInfoByIdUser(db, account.getId_user(), account.get_id());
    				me.setPicture(Utility.getBase64String(photoServer));
    				hdb.updateContact(me, db);
					Utility.updateImageAccount = true;
    		    }catch(Resources.NotFoundException e){
		    	}
    	    }
        	
        }
    }
    
    /**
     * Writes photo to the account PNG and returns the bitmap written: scaled to 120x120 when
     * ridimensionaImg is true, unchanged otherwise. A null photo deletes the file and returns
     * null. Write errors are only logged and the bitmap is still returned, so callers store it in
     * the contact even when the file was not written.
     */
    private Bitmap savePhotoWithCorrectSize(Bitmap photo, Boolean ridimensionaImg){

    	Bitmap bMapScaled = null;
    	int IdAccount = Utility.getCurrentIdAccount(this);
    	String FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
    	
    	if(photo == null){
    		// delete old icon
    		File f=new File(FILENAME); 	    	
	    	f.delete();
    	}else{
	    	int ww = 120;
	        int hh = 120;
	        if(ridimensionaImg){
                
	        	// Both sides are fixed at 120, so a 225x300 picture is stretched to 120x120, not
	        	// cropped.
	        	bMapScaled = Bitmap.createScaledBitmap(photo, ww, hh, true);    
	        }else{
	        	bMapScaled = photo;
	        }                	       
	        
	        // The PNG is encoded fully into memory first and written in one call; the quality
	        // argument 100 is ignored for PNG, which is lossless.
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream(); 	     
	
   	        try {   	        	
   	            File f = new File(FILENAME);
   	            // createNewFile returns false for an existing file, which does not matter because
   	            // FileOutputStream truncates it.
   	            f.createNewFile();
   	             
   	            FileOutputStream fos = new FileOutputStream(f);
   	            try {
   	            	// compress image & write frile on SDCard
   	            	if(!bMapScaled.compress(Bitmap.CompressFormat.PNG,100, bytes)){
   	            		Toast.makeText(this, "Photo not saved!", Toast.LENGTH_LONG).show();
   	            	}
   	            	fos.write(bytes.toByteArray());
   	            } finally {
   	            	// Closing in finally releases the file even when compress or write throws; the
   	            	// outer catch then logs the error.
   	            	fos.close();
   	            }
   	        }	   	     
   	        catch( Exception e ) { 
   	            e.printStackTrace();   	            
   	        }   	        
    	}
    	return bMapScaled;
    }
    
    /**
     * Returns the EXIF orientation tag, ORIENTATION_NORMAL when the tag is missing, or 0 when the
     * file cannot be read; getBitmapRotation treats both as no rotation.
     */
    private int getExifOrientation(String mImagePath) {

        int orientation = 0;

        try {
            final ExifInterface exif = new ExifInterface(mImagePath);
            orientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return orientation;
    }
    
    /**
     * Maps the EXIF orientation to clockwise degrees, e.g. ORIENTATION_ROTATE_90 gives 90;
     * mirrored and all other values give 0.
     */
    private int getBitmapRotation(String mImagePath){
        int rotation = 0;
        int orientation = getExifOrientation(mImagePath);
        switch(orientation){
        	case ExifInterface.ORIENTATION_ROTATE_90:
            	rotation = 90;
            	break;        	
        	case ExifInterface.ORIENTATION_ROTATE_180:
            	rotation = 180;
            	break;
        	case ExifInterface.ORIENTATION_ROTATE_270:
            	rotation = 270;
            	break;
        }
    	return rotation;
    }
    
    /**
     * Turns the image upright by the EXIF rotation of fileName, then scales it to 300 px high
     * keeping the aspect ratio. Width is width*300/height with integer division: 4000x3000 gives
     * 400x300, and the same photo tagged ROTATE_90 becomes 3000x4000 first and then 225x300.
     */
    private Bitmap resizeImage(Bitmap photo, String fileName){
	    // rotate photo if it is necessary 
    	Matrix matrix = new Matrix();
        // Rotate the Bitmap
        matrix.postRotate(getBitmapRotation(fileName));

        // Recreate the Bitmap
        Bitmap bitmap = Bitmap.createBitmap(photo, 
                    0, 0, photo.getWidth(),
                    photo.getHeight(), matrix, true);        
    	
        int hh = 300;
        int ww = bitmap.getWidth() * 300 / bitmap.getHeight();
    	Bitmap bMapScaled = Bitmap.createScaledBitmap(bitmap, ww, hh, true);
    	return bMapScaled;
    }
    
    // entro quando clicco indico immagine
    private void doCrop() {
    	// photo max size is 200x200
    	int IdAccount = Utility.getCurrentIdAccount(this);
    	// The crop source is the account PNG just written by savePhotoWithCorrectSize, so that
    	// write must happen before this call; the result arrives as CROP_FROM_CAMERA.
    	String FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
    	final Uri mImageCaptureUri = Uri.fromFile(new File(FILENAME));

        // get the crop intent if we have the Crop Utility.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        // Check if there is image cropper app installed.
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
        // queryIntentActivities lists every activity that can handle the crop action, and the
        // count chooses the branch below.
        int size = list.size();
        // No matching crop app: the throw sends onActivityResult to its CropImage fallback.
        if (size == 0) {
            throw new ActivityNotFoundException("Can not find image crop app");
            // else proceed to image cropping
        } else {
            // set image source Uri and type
            intent.setData(mImageCaptureUri);
            // set fixed size of final image
            intent.putExtra("outputX", 200);
            intent.putExtra("outputY", 200);
            // allow to crop rectangular image in square keep aspect ratio
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            // allow image scaling
            intent.putExtra("scale", true);
            // return image bitmap
            intent.putExtra("return-data", true);

            // With one match the copy is pinned to that app's component; with several the implicit
            // intent is started and the system lets the user pick.
            if (size == 1) {
                Intent i   = new Intent(intent);
                ResolveInfo res  = list.get(0);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                startActivityForResult(i, CROP_FROM_CAMERA);
            } else {
                startActivityForResult(intent, CROP_FROM_CAMERA);
            }
        }
    }
    
    /**
     * Rotates the whole photo by 90 degrees, negative for left, and overwrites the account PNG
     * with the result. A null photo deletes the account PNG instead.
     */
    private Bitmap rotatePhoto(Bitmap photo, Boolean left){
    	
    	Bitmap bMapScaled = null;
    	int IdAccount = Utility.getCurrentIdAccount(this);
    	String FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";

    	if(photo == null){
    		// delete old icon
    		File f=new File(FILENAME);
	    	f.delete();
    	}else{
	    	// The full source size is passed, so the whole image turns, and createBitmap swaps the
	    	// sides: 300x225 becomes 225x300.
	    	int ww = photo.getWidth();
	        int hh = photo.getHeight();
	        if(left){
	        	// rotate left
	        	Matrix matrix = new Matrix();
	        	matrix.postRotate(-90);

		        // Recreate the Bitmap
		        bMapScaled = Bitmap.createBitmap(photo, 
		                    0, 0, ww,
		        		    hh, matrix, true);  
                
	        }else{
	        	// rotate right
	        	Matrix matrix = new Matrix();
	        	matrix.postRotate(90);

		        // Recreate the Bitmap
		        bMapScaled = Bitmap.createBitmap(photo, 
		                    0, 0, ww,
		        		    hh, matrix, true); 
	        }
		        
	        // Encoded and written the same way as in savePhotoWithCorrectSize; failures are only
	        // logged and the rotated bitmap is still returned.
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();         	     
	
		            try {   	        	
		                File f = new File(FILENAME);
		                f.createNewFile();
		                 
		                FileOutputStream fos = new FileOutputStream(f);
		                try {
		                	// compress image & write frile on SDCard
		                	if(!bMapScaled.compress(Bitmap.CompressFormat.PNG,100, bytes)){
		                		Toast.makeText(this, "Photo not saved!", Toast.LENGTH_LONG).show();
		                	}
		                	fos.write(bytes.toByteArray());
		                } finally {
		                	fos.close();
		                }
		            }	   	     
		            catch( Exception e ) { 
		                e.printStackTrace();   	            
		            } 
    	}
    	return bMapScaled;
    }
    
/**
 * Opens the bundled CropImage on the account PNG for a square 200x200 crop with request code
 * REQUEST_CODE_CROP_IMAGE_MORE_4_2; onActivityResult then reloads the PNG from the same path.
 */
private void startCropImage() {
	int IdAccount = Utility.getCurrentIdAccount(this);
	String FILENAME = mbeansFolderName + File.separator + String.valueOf(IdAccount) + ".png";
	
	Intent intent = new Intent(this, CropImage.class);
    intent.putExtra(CropImage.IMAGE_PATH, FILENAME);
    intent.putExtra(CropImage.SCALE, true);

    intent.putExtra(CropImage.ASPECT_X, 1);
    intent.putExtra(CropImage.ASPECT_Y, 1);
    // set fixed size of final image 200x200
    intent.putExtra(CropImage.OUTPUT_X, 200);
    intent.putExtra(CropImage.OUTPUT_Y, 200);
    intent.putExtra(CropImage.SCALE, true);
    
    startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE_MORE_4_2);
}
	
	/**
	 * Refetches the shared static handles each time the activity becomes visible.
	 */
	@Override
	protected void onStart() {		
		super.onStart();
		hdb = HelperDB.getInstance(this);
		db=HelperDB.getDb(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Single-button dialog showing the given text under the delete-account title;
	 * longOperationTask uses it for every failure message.
	 */
	private AlertDialog NotifyError(String mex_to_display)
	{
	    String mex=mex_to_display;
	    AlertDialog myQuittingDialogBox =new AlertDialog.Builder(this)
	          .setTitle(getString(R.string.delete_account_title))
	          .setMessage(mex)
	          .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {   
	              public void onClick(DialogInterface dialog, int whichButton){
	            	  dialog.dismiss();
	            	  	                    			
	              }
	          })
	      .create();
	    return myQuittingDialogBox;
	}
	
	/**
	 * Confirms a completed deletion; OK logs out, removes the account and its contacts from the
	 * local database and starts LoginActivity.
	 */
	private AlertDialog NotifyDeleteAccount()
	{
	    String mex= getString(R.string.delete_account_confirm);
	    AlertDialog myQuittingDialogBox =new AlertDialog.Builder(this)
	          .setTitle(getString(R.string.delete_account_title))
	          .setMessage(mex)
	          .setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {   
	              public void onClick(DialogInterface dialog, int whichButton){
	            	  dialog.dismiss();                    		                       
	                    
	            	// The id comes from the account field loaded in onCreate and is read before
	            	// logOut runs.
	            	int id_account = account.get_id();
	   		 	    // remove account to shared preferences						
	   		 	    Utility.logOut(context);
	   		 	    // remove all account from db
	   		 	    hdb.removeAccountById(id_account, db);
	   		 	    // remove all contacts of account from db
	   		 	    hdb.removeContactOfAccount(id_account, db);
			 	    
			 	    // Start a new activity
			 	    Intent intent = new Intent(context, LoginActivity.class);
			 	    startActivity(intent);
	              }  
	          })
	      .create();
	    return myQuittingDialogBox;
	}
	
	/**
	 * Runs the server deletion off the main thread: onPreExecute shows the progress overlay and
	 * disables the main layout, doInBackground picks a message id, and onPostExecute restores the
	 * layout and shows the matching dialog.
	 */
	public class longOperationTask extends AsyncTask<String, Void, Void>
    {
		
		/**
		 * String resource id for onPostExecute; every path through doInBackground that returns
		 * sets it, so the -1 start value never reaches getString.
		 */
		int msgToDisplay=-1;
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    	pb.setVisibility(ProgressBar.VISIBLE);        
	    	// Disables ll and everything in it so no control can be used while the request runs.
	    	enableDisableView(ll, false);
	    	img.setVisibility(ImageView.VISIBLE);
	    }
		
		@Override
		
	    protected Void doInBackground(String... params) {
			
			try {				
				int result = Utility.requestDeleteAccount(account.getId_user(), account.getPwd(), hdb,db,context);	
				
				// A negative result is an error code; zero or a positive value counts as success.
				if(result < 0){
					// -14: user not registered
					if(result==Utility.errorUserNotRegistred)
						msgToDisplay = R.string.userNotRegistred;
					else
						msgToDisplay = R.string.problem_with_payment;
				}
				else{
					msgToDisplay = R.string.delete_account_confirm;
				}
						
				
			} catch (NumberFormatException e) {
				msgToDisplay = R.string.problem_with_payment;
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				msgToDisplay = R.string.problem_with_payment;
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				msgToDisplay = R.string.problem_with_payment;
				e.printStackTrace();
			} catch (JSONException e) {
				msgToDisplay = R.string.problem_with_payment;
				e.printStackTrace();
			} catch (URISyntaxException e) {
				msgToDisplay = R.string.problem_with_payment;
				e.printStackTrace();
			} catch (IOException e) {
				msgToDisplay = R.string.problem_with_payment;
				e.printStackTrace();
			}   
			
			return null;
	    }
		
		@Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        enableDisableView(ll, true);
	        img.setVisibility(ImageView.GONE);
	        // isShown is true only while the bar and all its ancestors are visible, so the bar is
	        // hidden only in that case.
	        if(pb != null && pb.isShown())
	        	pb.setVisibility(ProgressBar.GONE);
	        
	        // Any message other than the confirmation, userNotRegistred included, goes to the
	        // error dialog.
	        if(msgToDisplay != R.string.delete_account_confirm){        	
        	 	AlertDialog mexError;
        	 	mexError = NotifyError(getString(msgToDisplay));
				mexError.show();
			}else{			
		    	AlertDialog mexDeleteCompleted;
		    	mexDeleteCompleted = NotifyDeleteAccount();
				mexDeleteCompleted.show();
			} 
	    }
    }
	
	/**
	 * Recurses depth first, setting the flag on the view itself and on every descendant.
	 */
	private void enableDisableView(View view, boolean enabled) {
	    view.setEnabled(enabled);
	    if ( view instanceof ViewGroup ) {
	        ViewGroup group = (ViewGroup)view;
	    
	        for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	  }
}
