/*
 * Static helpers give device facts (Android ID, manufacturer and model, SDK level, package
 * version), check connectivity through NetworkCheck, cancel the location alarm and keep string
 * flags about recording. The flags sit in the default SharedPreferences: setters go through save,
 * and getters read the same key, returning an empty string when it was never written. stopRecord
 * reads static fields of AccountSummaryActivity and CustomerAccountNR, so the result depends on
 * which of those screens holds the recording.
 */
package com.braratro.portallite.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.braratro.portallite.AccountSummaryActivity;
import com.braratro.portallite.CustomerAccountNR;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.receivers.LocationAlarmReceiver;

/**
 * Device facts, the location alarm and the recording state flags shared by the screens. The flags
 * live in the default preferences.
 */
public class SystemUtils {

    /**
     * These strings are the preference keys, so renaming one loses any value already stored under
     * the old key.
     */
    private static final String RECORD_START_DIALOG = "recordStartDialog";
    private static final String RECORD_START_ON_OTHER_ACTIVITY = "recordStartonOtherActivity";
    private static final String TIMER_STOP = "timerStop";
    private static final String MANUAL_RECORD_STOP = "manualRecordStop";
    private static final String AUTO_RECORD_STOP = "autoRecordStop";

    public static boolean isConnectedToInternet(Context context) {
        return new NetworkCheck(context).isConnectedToInternet();
    }

    /**
     * Cancels the location alarm that SplashActivity, RequestApi and LocationAlarmReceiver set
     * under request code 1234.
     */
    public static void turnOffAlarmManager(Context context) {
        Intent intent = new Intent(context, LocationAlarmReceiver.class);
        // Cancel only matches a PendingIntent with the same request code and an equal intent (same
        // target receiver), so both must stay as they are where the alarm is set; the flag does
        // not take part in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1234, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * The server's last answer to the registration check; a device never checked counts as
     * registered.
     */
    public static boolean isRegistered(Context context) {
        // Defaults to true, so a missing key reads as registered.
        return preferences(context).getBoolean("registered", true);
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The second argument is not used; the result is the same as getDeviceID.
     */
    public static String getDeviceId(Context context, String operativeId) {
        return getDeviceID(context);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The argument is not used; the result is the same as getDeviceName().
     */
    public static String getDeviceName(String operativeId) {
        return getDeviceName();
    }

    public static String getDeviceApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // Gives 0 when the package lookup fails.
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // Gives an empty string when the package lookup fails.
        return info == null ? "" : info.versionName;
    }

    public static void setRecordStartDialog(Context context, String tag) {
        save(context, RECORD_START_DIALOG, tag);
    }

    public static String getRecordStartDialog(Context context) {
        return preferences(context).getString(RECORD_START_DIALOG, "");
    }

    public static void setRecordStartonOtherActivity(Context context, String state) {
        save(context, RECORD_START_ON_OTHER_ACTIVITY, state);
    }

    public static String getRecordStartonOtherActivity(Context context) {
        return preferences(context).getString(RECORD_START_ON_OTHER_ACTIVITY, "");
    }

    public static void setTimerStop(Context context, String state) {
        save(context, TIMER_STOP, state);
    }

    public static void setManualRecordStopFlag(Context context, String state) {
        save(context, MANUAL_RECORD_STOP, state);
    }

    public static void setAutoRecordStop(Context context, String state) {
        save(context, AUTO_RECORD_STOP, state);
    }

    public static String getAutoRecordStop(Context context) {
        return preferences(context).getString(AUTO_RECORD_STOP, "");
    }

    /**
     * Stops a running recording when a job is done, through the account screen when it holds the
     * record menu, otherwise directly.
     */
    public static void stopRecord(Context context) {
        // Does nothing unless the flag equals exactly 1; then it stops through CustomerAccountNR
        // when its static record is set, else through AccountSummaryActivity.
        if (AccountSummaryActivity.recordStartFlag == 1) {
            if (CustomerAccountNR.record != null) {
                CustomerAccountNR.stopRecord();
            } else {
                AccountSummaryActivity.stopVoiceRecording();
            }
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flags 0 ask for no extra package data; versionCode and versionName come back without
            // them.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void save(Context context, String key, String value) {
        // commit writes to disk before it returns, so a flag set just before the process ends is
        // kept; its boolean result is not checked.
        preferences(context).edit().putString(key, value).commit();
    }
}
