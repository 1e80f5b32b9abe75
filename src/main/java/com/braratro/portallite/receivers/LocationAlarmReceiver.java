/*
 * Drives periodic location capture with a chain of one-shot alarms. On each alarm it starts
 * LocationService with from_alarm set, then sets the next alarm at the stored interval in minutes.
 * The alarm work runs only when the stored process id matches the running process.
 */
package com.braratro.portallite.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.braratro.portallite.services.LocationService;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.SystemUtils;

public class LocationAlarmReceiver extends BroadcastReceiver implements AppConstants {

    SharedPreferences preferences;
    int locationInterval;

    @Override
    public void onReceive(Context context, Intent intent) {

        int pid = 0;

        try {

            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to 0 when the key is absent or the read fails.
            pid = preferences.getInt("APP_PROCESS_ID", 0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs before the pid check, so it happens even when no next alarm is set.
        SystemUtils.turnOffAlarmManager(context);
        // Only reschedule when the alarm belongs to the current app process
        if (pid == android.os.Process.myPid()) {
            Log.v("LocationAlarmReceiver","onReceive");
            Intent locationTracking = new Intent(context, LocationService.class);
            locationTracking.putExtra("from_alarm", true);
            context.startService(locationTracking);

            preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String interval = preferences.getString("interval", "");

            // An empty or missing "interval" falls back to 10 minutes; a value must otherwise be a
            // whole number of minutes for parseInt.
            if (interval.equalsIgnoreCase("")) {
                locationInterval = 10;
            } else {
                locationInterval = Integer.parseInt(interval);
            }


            Intent alarmIntent = new Intent(context, LocationAlarmReceiver.class);
            // FLAG_ONE_SHOT makes the intent usable once, so each delivery has to set the
            // following alarm itself, keeping the chain going.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1234, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP matches the wall-clock base. For example, interval "15"
            // gives 60000 × 15 = 900000 ms, 15 minutes ahead.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60000 * locationInterval), pendingIntent);

        }

    }
}
