/*
 * Collects a new password twice and hands it back to the calling activity. A checkbox switches
 * both fields between masked and plain text together. The confirm button first rejects mismatched
 * entries, then entries shorter than six characters, each with a long toast. Only when both checks
 * pass is the password put in the New_pwd extra, returned with RESULT_OK and the activity
 * finished; other exits set no result, so a caller waiting for a result gets RESULT_CANCELED.
 */
package it.jalmerex.mbeans.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import it.jalmerex.mbeans.R;

public class MB_ModifyPassword extends Activity {


    private EditText etPwd;
    private EditText etConfirmPwd;


    private ImageButton btnModifyPwd;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mb_modify_pwd);
        getIntent();
        // The application context is enough for the toasts below.
        context = getApplicationContext();

        etPwd = (EditText) findViewById(R.id.etPwd);
        etConfirmPwd = (EditText) findViewById(R.id.etConfirmPwd);


        CheckBox mCbShowPwd = (CheckBox) findViewById(R.id.checkBoxShowPwd);
        mCbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // Unchecked masks both fields; checked switches to
                // HideReturnsTransformationMethod, which shows the characters as typed.
                if (!isChecked) {

                    etPwd.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                    etConfirmPwd.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());
                } else {

                    etPwd.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                    etConfirmPwd.setTransformationMethod(HideReturnsTransformationMethod
                            .getInstance());
                }

            }
        });


        btnModifyPwd = (ImageButton) findViewById(R.id.ibtnConfimModifyPwd);
        btnModifyPwd.setOnClickListener(new ImageButton.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Equality is checked first, so a mismatch is reported even when both entries are
                // short: abc and abd gives the mismatch toast, not the length one.
                if(!etPwd.getText().toString().equals(etConfirmPwd.getText().toString())){
                    Toast.makeText(context,R.string.PwdNonCorretta, Toast.LENGTH_LONG).show();
                }
                else{
                    // Past the equality check both lengths match, so this requires at least 6
                    // characters: 5 fails, 6 passes.
                    if(etPwd.getText().toString().length()<6 || etConfirmPwd.getText().toString().length()<6) {
                    Toast.makeText(context, R.string.PwdMinChars, Toast.LENGTH_LONG).show();
                }
                    else{
                        Intent intent = new Intent();
                        // The password travels back under the New_pwd key of the result intent.
                        intent.putExtra("New_pwd", etPwd.getText().toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                }

            }
        });



    }
    @Override
    protected void onStart() {
        super.onStart();


     }
    @Override
    protected void onStop() {
        super.onStop();
    }

}
