/*
 * Runs one alignment of the local database with the server for each intent, skipping it when
 * another is in progress. It works through static fields in MBeanService: unforced runs advance
 * countAligning and raise doAlignContactsInfo when it wraps, and TotRefreshRequest works as a busy
 * counter that is set to 1 before alignment and brought back down after. The "forced" extra lets a
 * caller that already set TotRefreshRequest to 1 still get its alignment. The result of the
 * alignment is stored in MBeanService.RefreshPage.
 */
package it.jalmerex.mbeans.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import it.jalmerex.mbeans.db.HelperDB;

import java.util.List;

public class AligningService extends IntentService {


    public AligningService() {
        super("AligningService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Context context = this.getApplicationContext();

        HelperDB hDB = HelperDB.getInstance(context);


        SQLiteDatabase db = Utility.openDataBase(context);

        if (db != null) {

            // A missing extra counts as unforced.
            boolean forced = intent.getBooleanExtra("forced", false);
            // contact info is realigned once every countMax + 1 unforced runs
            int countMax = 12;

            if (forced == false) {

                // The counter runs 0..12 and wraps: at 12 it goes back to 0, and that run sets the
                // contact-info flag. Forced runs leave the cycle untouched.
                if (MBeanService.countAligning == countMax) {
                    MBeanService.countAligning = 0;
                } else {
                    MBeanService.countAligning++;
                }
                if (MBeanService.countAligning == 0) {
                    MBeanService.doAlignContactsInfo = true;
                }
            }

            // A forced run accepts 1 because ImportFromRubricService sets TotRefreshRequest to 1
            // before starting this service.
            if (MBeanService.TotRefreshRequest == 0 || (MBeanService.TotRefreshRequest == 1 && forced)) {
                // On SDK levels below GINGERBREAD_MR1, unforced runs align only while the app is
                // not in the foreground. Forced runs and newer devices always align.
                if (forced == false && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {


                    if (!isAppInForeground(context)) {
                        MBeanService.TotRefreshRequest = 1;

                        Utility.writeToFileLog("***", 3);
                        MBeanService.RefreshPage = Utility.alignDBInwithDBServer(context, hDB, db);
                        Utility.writeToFileLog("***", 4);

                        // Brings the counter back toward 0 so the next run is not seen as busy,
                        // and never lets it go negative.
                        if (MBeanService.TotRefreshRequest > 0) {
                            MBeanService.TotRefreshRequest = MBeanService.TotRefreshRequest - 1;
                        }
                    }


                } else {


                    MBeanService.TotRefreshRequest = 1;

                    Utility.writeToFileLog("***", 3);
                    MBeanService.RefreshPage = Utility.alignDBInwithDBServer(context, hDB, db);
                    Utility.writeToFileLog("***", 4);

                    if (MBeanService.TotRefreshRequest > 0) {
                        MBeanService.TotRefreshRequest = MBeanService.TotRefreshRequest - 1;
                    }

                }
            }


        }

        this.stopSelf();

    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package,
     * ignoring case. It returns false when no task is reported.
     */
    public static boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningTaskInfo> task = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1);
        if (task.isEmpty()) {
            return false;
        }
        return task
                .get(0)
                .topActivity
                .getPackageName()
                .equalsIgnoreCase(
                        context.getPackageName());
    }
}
