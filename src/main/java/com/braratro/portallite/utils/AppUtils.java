/*
 * Static helpers for date formatting and conversion with US-locale SimpleDateFormat, a login call
 * whose callbacks are passed on to a LoginListener, Bundle-to-JSON conversion, a running-service
 * check and a Play Services availability check. Each date method builds its own formatter, so no
 * formatter state is shared between calls.
 */
package com.braratro.portallite.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.BaseTask;
import com.braratro.portallite.network.requests.RequestApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils implements AppConstants {
    public final static String POSITION = "position";

    public static final String DATE_FORMAT = "MM/dd/yyyy";
    public static final String SQL_DATE_FORMAT = "yyyy-MM-dd";
    public static final String SQL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Both default patterns are identical: two-digit day, full English month name and four-digit
     * year, separated by hyphens.
     */
    public final static String DEFAULT_DATE_FORMAT = "dd-MMMM-yyyy";
    public final static String DEFAULT_DAY_FORMAT = "dd-MMMM-yyyy";
    /**
     * The quoted 'T' is a literal character between the date and the time, not a pattern letter.
     */
    public final static String NETWORK_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";


    /**
     * An invalid pattern makes the constructor throw IllegalArgumentException and a null pattern
     * throws NullPointerException; both are caught, and the result falls back to
     * DEFAULT_DAY_FORMAT instead of failing.
     */
    public static final String getTodayDate(String dateFormat) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df;
        try {
            df = new SimpleDateFormat(dateFormat, Locale.US);
        } catch(Exception ex) {
            df = new SimpleDateFormat(DEFAULT_DAY_FORMAT, Locale.US);
        }
        return df.format(c.getTime());
    }

    /**
     * Formats the current time with the pattern and parses it back, which drops every field the
     * pattern lacks; with "yyyy-MM-dd" the result is midnight today in the default time zone. It
     * returns null if the pattern is invalid.
     */
    public static Date getDateTime(String pattern) {
        Calendar c = Calendar.getInstance();
        Date dt = null;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
            String date = simpleDateFormat.format(c.getTime());
            dt = simpleDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dt;
    }

    public static final String getDate(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMMM-yyyy", Locale.US);
        // The long is boxed and passed to format(Object), which accepts a Number of epoch
        // milliseconds.
        return simpleDateFormat.format(millis);
    }

    public static final String getDay() {
        Calendar c = Calendar.getInstance();
        // Unlike the other helpers, this uses the device default locale, so the day name is
        // localised.
        String dayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        return dayOfWeek;
    }

    /**
     * Bad patterns fall back to the default pattern, but a date that cannot be parsed returns the
     * empty string. For example, converting from SQL_DATE_FORMAT to DATE_FORMAT reorders
     * year-month-day into month/day/year.
     */
    public static final String convertDate(String inputPattern, String outputPattern, String date) {
        SimpleDateFormat inputFormat;
        try {
            inputFormat = new SimpleDateFormat(inputPattern, Locale.US);
        } catch(Exception ex) {
            inputFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT, Locale.US);
        }
        Date myDate = new Date();
        try {
            myDate = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        SimpleDateFormat outputFormat;
        try {
            outputFormat = new SimpleDateFormat(outputPattern, Locale.US);
        } catch(Exception ex) {
            outputFormat = new SimpleDateFormat(DEFAULT_DAY_FORMAT, Locale.US);
        }
        return outputFormat.format(myDate);
    }

    /**
     * Sends a login with the stored "fo.id", the app version name and code, and a device id
     * obtained with operativeId. Only the server-down, login-completed, login-failed and
     * minimum-version callbacks reach the listener, each behind a null check; the generic request
     * callbacks do nothing.
     */
    public static void tryLogin(Context context, final LoginListener loginListener, String operativeId) {
        RequestApi.getInstance().login(AppPreferences.getInstance(context).getData("fo.id"),
                SystemUtils.getVersionName(context), SystemUtils.getVersionCode(context),
                SystemUtils.getDeviceId(context, operativeId), new AppRequest() {
                    @Override
                    public <T> void onRequestStarted(BaseTask<T> task) {

                    }

                    @Override
                    public <T> void onRequestCompleted(BaseTask<T> task) {

                    }

                    @Override
                    public <T> void onRequestFailed(BaseTask<T> task) {

                    }

                    @Override
                    public void onServerDown() {
                        if(loginListener != null) {
                            loginListener.onServerDown();
                        }
                    }

                    @Override
                    public void onLoginStarted() {

                    }

                    @Override
                    public void onLoginCompleted() {
                        if(loginListener != null) {
                            loginListener.onLoginSuccess();
                        }
                        System.out.println("Login successful");
                    }

                    @Override
                    public void onLoginFailed() {
                        if(loginListener != null) {
                            loginListener.onLoginFailed();
                        }
                    }

                    @Override
                    public void onMinimumAppVersion() {
                        if(loginListener != null) {
                            loginListener.onMinimumAppVersion();
                        }
                    }
                }, context);
    }

    public interface LoginListener {
        public void onLoginSuccess();
        public void onLoginFailed();
        public void onServerDown();
        public void onMinimumAppVersion();
    }

    /**
     * Copies each Bundle entry except the BRARATRO_REFERENCE_NO key. Values that JSONObject.put
     * rejects, such as NaN or infinite doubles, are skipped instead of aborting the copy.
     */
    public static JSONObject bundleToJSON(Bundle bundle) {
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for(String key : keys) {
            try {
                if(key.contentEquals(BRARATRO_REFERENCE_NO)) { continue; }
                json.put(key, bundle.get(key));
            } catch(JSONException ex) {
                //nothing to do
                continue;
            }
        }
        return json;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports, and a match needs
        // the fully qualified class name to be equal.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. Otherwise the user sees either a
     * recovery dialog tagged with request code 1000 or a toast, and false is returned.
     */
    public static boolean checkPlayServices(Activity activity) {
        int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }
}
