/*
 * Builds the home screen, whose four panels open DetailMBeanActivity, MbeansActivity,
 * MB_SettingActivity and a web tutorial playlist. On creation it loads shared preferences, opens
 * the database and reads the current account. It then uses an intent extra and two preference
 * flags to decide whether to offer the ImportFromRubricService import and whether to show
 * MB_Tutorial. While the import runs, a progress bar covers a disabled layout, and refresh, an
 * override from MBeansActivityRefresher, removes it once MBeanService.finshImportRubric is true.
 * An expired account also gets a dialog leading to MB_PaymentInfo.
 */
package it.jalmerex.mbeans.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import it.jalmerex.mbeans.R;
import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.MBeansActivityRefresher;
import it.jalmerex.mbeans.db.HelperDB;
import it.jalmerex.mbeans.service.ImportFromRubricService;
import it.jalmerex.mbeans.service.MBeanService;
import it.jalmerex.mbeans.service.Utility;

import java.text.SimpleDateFormat;

public class MB_MainPage extends MBeansActivityRefresher {
    /**
     * Public and static, so they are reachable outside this activity; both stay null until
     * onCreate has run.
     */
    public static HelperDB hdb;
    public static SQLiteDatabase db;
    private static SharedPreferences settings;
    /**
     * Static, so it holds the most recently created instance; the dialog callbacks use it to start
     * activities and the service.
     */
    private static Context context;
    private static Account current_account;
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * These three work together: the import's Yes button shows the bar and image and disables the
     * root layout, and refresh reverses all three.
     */
    ProgressBar progresbarCx;
    ImageView imgPerProgressBar;
    View llRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mb_main_page);
        context = this;
        LinearLayout llCreaMBean = (LinearLayout) findViewById(R.id.llCreaMBean);
        LinearLayout llListaMBean = (LinearLayout) findViewById(R.id.llListaMBeans);
        LinearLayout btnImpostazioni = (LinearLayout) findViewById(R.id.llImpostazioni);
        LinearLayout btnGuida = (LinearLayout) findViewById(R.id.llTutorial);


        llCreaMBean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), DetailMBeanActivity.class);
                i.putExtra("detail", false);
                startActivity(i);
            }
        });

        llListaMBean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), MbeansActivity.class);
                startActivity(i);
            }
        });

        btnImpostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), MB_SettingActivity.class);
                startActivity(i);
            }
        });

        btnGuida.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the playlist in whatever app handles VIEW for web links; with no such app,
                // startActivity throws ActivityNotFoundException.
                Uri uri = Uri.parse("http://www.youtube.com/playlist?list=PL9X4MKNmA9YRu4KKkJiMxDG4fWZ_uFjEf");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        progresbarCx = (ProgressBar) findViewById(R.id.progressbarCx);
        imgPerProgressBar = (ImageView) findViewById(R.id.imgPerProgressBar);
        llRootLayout = findViewById(R.id.llRootLayout);

        String PREFS_NAME = "MyPrefsFile";
        // Mode 0 is MODE_PRIVATE; the same file holds the new_user and login_server flags read
        // below.
        settings = getSharedPreferences(PREFS_NAME, 0);
        settings.getLong("IdUserOnServer", 0);

        hdb = HelperDB.getInstance(MB_MainPage.this);
        // The account lookup below needs both the helper and the open database, so these two calls
        // must come first.
        db = Utility.openDataBase(MB_MainPage.this);
        current_account = Utility.getCurrentAccount(context, hdb, db);

        Intent intent = getIntent();
        // Only the presence of the new_user extra counts, not its value.
        boolean new_user_intent = intent.hasExtra("new_user");
        boolean login_by_server = settings.getBoolean("login_server",false);
        boolean new_user = settings.getBoolean("new_user",false);
        // A new_user flag stored by an earlier launch opens the tutorial on each creation while it
        // stays true.
        if(new_user){
            Intent benvenuto = new Intent(this,MB_Tutorial.class);
            startActivity(benvenuto);
        }
        TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Only login_server is reset here, so a later launch does not offer the import again for
        // the same login; new_user is stored as true for the tutorial checks.
        if (new_user_intent || login_by_server ) {
            SharedPreferences.Editor editor = settings.edit();

            if (new_user_intent)
                editor.putBoolean("new_user", true);

            if (login_by_server)
                editor.putBoolean("login_server", false);

            // commit writes synchronously, so the flags are stored before the dialog or tutorial
            // can read them back.
            editor.commit();
            // The import is offered only when a SIM is present; without one, a newly arrived user
            // goes straight to the tutorial.
            if(tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {

                AskOptionImportRubric().show();
            }
            else{
                if(new_user_intent){
                    Intent benvenuto = new Intent(this,MB_Tutorial.class);
                    startActivity(benvenuto);
                }
            }

        }
        // Both times are epoch milliseconds, and days overdue is the difference divided by
        // 86400000 (ms per day), truncated; for example, 36 hours late gives 129600000 / 86400000
        // = 1.
        if (current_account != null && current_account.getExpiredDate() < System.currentTimeMillis())
            AskOptionExpireService((int) ((System.currentTimeMillis() - current_account.getExpiredDate()) / 86400000L)).show();

    }

    /**
     * Builds the import question without showing it. Yes locks the screen behind the progress bar
     * and starts the service, and No sends a new user to the tutorial.
     */
    private AlertDialog AskOptionImportRubric() {
        String mex = getString(R.string.import_rubric_device_settings_mex);

        AlertDialog myQuittingDialogBox =
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.import_rubric_device))
                        .setMessage(mex)
                        .setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                progresbarCx.setVisibility(View.VISIBLE);
                                imgPerProgressBar.setVisibility(View.VISIBLE);
                                enableDisableView(llRootLayout,false);
                                // Cleared before the service starts, so refresh keeps the overlay
                                // until the flag reads true again.
                                MBeanService.finshImportRubric =false;
                                Intent serviceIntent = new Intent(context,ImportFromRubricService.class);
                                context.startService(serviceIntent);
                            }
                        })
                        .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                boolean new_user = settings.getBoolean("new_user",false);
                                if(new_user){
                                    Intent benvenuto = new Intent(context,MB_Tutorial.class);
                                    startActivity(benvenuto);
                                }
                            }
                        })
                        .create();
        return myQuittingDialogBox;
    }
    /**
     * day is the count of whole days since expiry, inserted into the app_expired text by
     * String.format. Yes opens MB_PaymentInfo and No only closes the dialog.
     */
    private AlertDialog AskOptionExpireService(int day) {
        String mex = String.format(getString(R.string.app_expired),day);

        AlertDialog myQuittingDialogBox =
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.service_expired))
                        .setMessage(mex)
                        .setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(context,MB_PaymentInfo.class);
                                startActivity(intent);
                                dialog.dismiss();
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
     * Sets enabled on the view and on every descendant, depth first, because setEnabled on a
     * ViewGroup does not pass down to its children.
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

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void refresh() {
        if(MBeanService.finshImportRubric) {
            if (progresbarCx.getVisibility() == View.VISIBLE) {
                progresbarCx.setVisibility(View.GONE);
                imgPerProgressBar.setVisibility(View.GONE);
                enableDisableView(llRootLayout, true);

                boolean new_user = settings.getBoolean("new_user",false);
                if(new_user){
                    Intent benvenuto = new Intent(context,MB_Tutorial.class);
                    startActivity(benvenuto);
                }
            }

        }
    }
}
