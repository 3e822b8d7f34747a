/*
 * Shows the about screen and makes links in the tutorial text clickable.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import it.jalmerex.mbeans.R;

/**
 * This class shows the info about mbeans in about application menu
 * 
 */
public class Mb_info extends Activity {

	 protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_mb_info);
	        TextView tutorial = (TextView)findViewById(R.id.tvTutorial); 
	        // Without LinkMovementMethod, links in the text would still be drawn but would not
	        // respond to taps.
	        tutorial.setMovementMethod(LinkMovementMethod.getInstance());
	        
	 }
}
