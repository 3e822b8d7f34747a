/*
 * Imports the device's address-book contacts into the local database for the current account, then
 * asks for a forced alignment. Progress is published through the static MBeanService flags
 * startImportRubric and finshImportRubric. After the import, contact info is marked for
 * realignment and AligningService is started only if no alignment is running.
 */
package it.jalmerex.mbeans.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import it.jalmerex.mbeans.classes.Account;
import it.jalmerex.mbeans.classes.Contact;
import it.jalmerex.mbeans.db.HelperDB;

public class ImportFromRubricService extends IntentService {


    public ImportFromRubricService() {
        super("ImportFromRubricService");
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

        if(db != null) {

            MBeanService.startImportRubric = true;
            MBeanService.finshImportRubric = false;

            Account account = Utility.getCurrentAccount(context, hDB, db);
            // The user's own contact record is loaded first and passed to the import along with
            // the account.
            Contact myContact = hDB.getContactInfoByIdUser(db, account.getId_user(), account.get_id());

            Utility.writeToFileLog("ImportContactsRubricDevice", 3);
            Utility.importRubricFromDevice(account, myContact, context, hDB, db);
            // The flags flip only after importRubricFromDevice returns, so readers see the import
            // as running for its whole duration.
            MBeanService.finshImportRubric = true;
            MBeanService.startImportRubric = false;
            Utility.writeToFileLog("ImportContactsRubricDevice", 4);

            // The next alignment also realigns contact info, whatever the state of
            // AligningService's counter.
            MBeanService.doAlignContactsInfo = true;

            // TotRefreshRequest is set to 1 here, before the service starts. The forced extra lets
            // AligningService accept that value instead of treating it as busy.
            if(MBeanService.TotRefreshRequest == 0) {
                MBeanService.TotRefreshRequest = 1;
                Intent i = new Intent(context,AligningService.class);
                i.putExtra("forced", true );
                context.startService(i);
            }

        }
        this.stopSelf();

    }
}
