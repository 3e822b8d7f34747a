/*
 * Schedules the repeating wake-up alarm that targets MBeanService with the ACTION_ALARM extra.
 */
package it.jalmerex.mbeans.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    /**
     * 1000 * 60 * 5 = 300000 ms, which is five minutes.
     */
    public static final int FREQUENCY_UPDATE = (1000 * 60 * 5);

    public static final int FREQUENCY_UPDATE_CONTACT = (1000 * 60 * 60);

    @Override
    public void onReceive(Context context, Intent intent) {


        AlarmManager alarms;
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MBeanService.class);

        alarmIntent.putExtra(MBeanService.ACTION_ALARM, MBeanService.ACTION_ALARM);

        // FLAG_UPDATE_CURRENT keeps one pending intent for this request code and refreshes its
        // extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 1234567, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The first alarm fires at once, then every five minutes. RTC_WAKEUP wakes the device.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), FREQUENCY_UPDATE, pIntent);
    }


}
