package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import it.jalmerex.mbeans.R;

/**
 * Welcome page shown to a new user. Leaving it, by the skip button or by back, clears the
 * "new_user" flag so MB_MainPage does not show it again.
 */
public class MB_Tutorial extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mb_tutorial);

        findViewById(R.id.btnSalta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls the finish override below, so the skip button stores the flag too.
                finish();
            }
        });
    }

    /**
     * Back also ends here, so both ways out store the flag.
     */
    @Override
    public void finish() {
        SharedPreferences.Editor editor = getSharedPreferences(MBStartup.PREFS_NAME, 0).edit();
        editor.putBoolean("new_user", false);
        // commit writes at once, so MB_MainPage already reads false when it resumes.
        editor.commit();
        super.finish();
    }
}
