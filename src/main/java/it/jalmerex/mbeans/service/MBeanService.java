package it.jalmerex.mbeans.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating alarm set by MBStartup and BootReceiver and starts a periodic
 * (unforced) AligningService run. Its static fields are the state the screens and the services
 * share about the alignments.
 */
public class MBeanService extends BroadcastReceiver {

    /**
     * Name and value of the extra that marks the alarm intent.
     */
    public static final String ACTION_ALARM = "ACTION_ALARM";

    /**
     * Set when the open screen must reload its data.
     */
    public static boolean RefreshPage;
    public static boolean forceLoadListMbeans;
    public static boolean doAlignContactsInfo;
    public static boolean finshAlignContacts;
    public static boolean finshImportRubric;
    public static boolean startImportRubric;

    /**
     * 0 while no alignment is running.
     */
    public static int TotRefreshRequest = 0;
    public static int countAligning;
    public static int errorAligning;
    public static int errorAligningContacts;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the presence of the extra is checked; its value is never read. Intents without it
        // start nothing.
        if (intent.hasExtra(ACTION_ALARM)) {
            // No "forced" extra: this is the periodic run AligningService counts.
            context.startService(new Intent(context, AligningService.class));
        }
    }
}
