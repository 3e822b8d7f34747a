package it.jalmerex.mbeans.classes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import it.jalmerex.mbeans.service.MBeanService;

/**
 * Activity base that polls static service flags every two seconds while in the foreground and
 * calls refresh() when any flag is set.
 */
public class MBeansActivityRefresher extends Activity {  

	// Need handler for callbacks to the UI thread
    private Handler mHandler = new Handler();    

    // Create runnable for posting
    private Runnable sendUpdatesToUI = 
    		new Runnable() {
    			public void run() {
    				// Any of the three flags triggers refresh(), but the base refresh() clears
    				// only RefreshPage.
    				if(MBeanService.RefreshPage || MBeanService.finshAlignContacts || MBeanService.finshImportRubric){		//Verify if the activity should be refreshed
				    	refresh();
    				}
				    // Reposts itself on every run, so polling continues until removeCallbacks
				    // stops it.
				    mHandler.postDelayed(this, NOTIFY_INTERVAL);
    			}
    		};
    

    // Delay before the first refresh check
    public static final long NOTIFY_INTERVAL_FIRST = 1000; 

    // Time between refresh checks
    public static final long NOTIFY_INTERVAL = 2000; 
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        }
    
    @Override
    public void onStart() {
        super.onStart();

        // First set up call back process
        mHandler.removeCallbacks(sendUpdatesToUI);
        // Clears any pending run first, so starting again does not leave two polling chains from
        // onStart.
        mHandler.postDelayed(sendUpdatesToUI, NOTIFY_INTERVAL_FIRST); // 1 second
    }

    @Override
    public void onDestroy() {
        // Stop the call backs
        mHandler.removeCallbacks(sendUpdatesToUI);
        super.onDestroy();   //always call it
    }

    @Override
    public void onPause() {
      // Stop the call backs
      mHandler.removeCallbacks(sendUpdatesToUI);
      super.onPause();  //always call it  
    }

    @Override
    protected void onResume() {  
      super.onResume();
      
      mHandler.removeCallbacks(sendUpdatesToUI);
      mHandler.postDelayed(sendUpdatesToUI, NOTIFY_INTERVAL_FIRST); // 1 second

    } 
    

	/**
     * Resets the refresh flag.
     */
    public void refresh()
    {
    	
    	// Clearing the flag stops the next poll from calling refresh() again.
    	MBeanService.RefreshPage = false; 			//Update Finished

   }

    
 }
