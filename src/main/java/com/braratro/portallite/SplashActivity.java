/*
 * Entry screen that decides how the app starts. Each launch records the build's version code and
 * the process ID in default shared preferences. If both the GPS and network location providers are
 * enabled, doTask runs. Otherwise a dialog sends the user to the location settings and finishes
 * this activity. A user who is already logged in starts the location alarm and goes straight to
 * AccountListActivity. Anyone else sees the login or register fragment slide in under the fading
 * logo. Login and registration callbacks from those fragments lead to a server login through
 * AppUtils, or to a direct start when offline. The AppUtils.LoginListener callbacks dismiss the
 * progress dialog, then either start the app, show a toast, or clear preferences and relaunch this
 * screen.
 */
package com.braratro.portallite;

import android.animation.Animator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.fragments.LoginFragment;
import com.braratro.portallite.fragments.RegisterFragment;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.receivers.LocationAlarmReceiver;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

public class SplashActivity extends BaseActivity implements RegisterFragment.OnRegisterListener, LoginFragment.OnLoginListener, AppUtils.LoginListener, AppConstants {

    private ProgressDialog progressDialog;
    SharedPreferences prefs;
    private TextView logoView;
    private ScrollView container;
    SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // storeVersionCode assigns sharedPreferences itself, so calling it before the assignment
        // below does not depend on the field.
        storeVersionCode(SplashActivity.this);
        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && manager.isProviderEnabled((LocationManager.NETWORK_PROVIDER))) {
            doTask();
        } else {
            showAlertDialog(SplashActivity.this, getString(R.string.enable_location), getString(R.string.enable_location_detail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                    SplashActivity.this.finish();

                }
            }, getString(R.string.ok), false);
        }
        // Overwritten on every launch, so the stored value names the current process.
        prefs=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor=prefs.edit();
        editor.putInt("APP_PROCESS_ID", android.os.Process.myPid());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void doTask() {
        logoView = (TextView) findViewById(R.id.logo_visible);
        container = (ScrollView) findViewById(R.id.container);
        // The logged-in flag skips the fragments entirely. Otherwise the stored registration flag
        // chooses between the login and register fragments.
        if (AppPreferences.getInstance(this).isLoggedIn()) {
            startLocationAlarm();
            startApp();
        } else
            setLayout(AppPreferences.getInstance(this).isRegistered());
        // Built here so tryLogin and the login callbacks can show and dismiss it. It cannot be
        // cancelled, so it stays up until one of the result callbacks dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.signing_in));
        progressDialog.setCancelable(false);
        startOnScreenAnimation();
    }

    private void setLayout(boolean isRegistered) {
        if (isRegistered) {
            LoginFragment frag = new LoginFragment();
            frag.setOnLoginListener(this);
            getFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
        } else {
            RegisterFragment frag = new RegisterFragment();
            frag.setOnRegisterListener(this);
            getFragmentManager().beginTransaction().replace(R.id.container, frag).commit();
        }
    }

    /**
     * Runs in two phases. First the logo fades in over 2 s. When the fade ends, the logo moves up
     * to the top of its parent and shrinks to 85%. At the same time the container is placed just
     * below its laid-out bottom and slides up by its own height.
     */
    private void startOnScreenAnimation() {
        logoView.setAlpha(0);
        logoView.setVisibility(View.VISIBLE);
        logoView.animate().alpha(1).setDuration(2000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Translating by minus the view's top moves the logo to the parent's top edge. A
                // top of 400 gives a move of -400.
                float logoTranslateY = -logoView.getTop();
                float containerAnimationY = container.getHeight();
                int startingY = container.getBottom();

                // Take a container with top 600, height 1200 and bottom 1800. setY(1800) sets its
                // translation to +1200, and translationYBy(-1200) then brings the translation back
                // to 0. The container therefore ends exactly at its laid-out position.
                container.setY(startingY);
                container.setVisibility(View.VISIBLE);
                logoView.animate()
                        .setStartDelay(300)
                        .translationYBy(logoTranslateY)
                        .scaleX(0.85f).scaleY(0.85f)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .setDuration(500)
                        .setListener(null)
                        .start();
                container.animate()
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .translationYBy(-containerAnimationY)
                        .setDuration(800)
                        .start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Marks the user logged in, requests the recording details, then replaces this screen with the
     * account list.
     */
    private void startApp() {
        AppPreferences.getInstance(this).setLoggedIn(true);
        Log.e("Device API", SystemUtils.getDeviceApiLevel());
        Log.e("Device Name", SystemUtils.getDeviceName());
        RequestApi.getInstance().getRecordingDetails(this);
        startActivity(new Intent(this, AccountListActivity.class));
        finish();
    }

    @Override
    public void onSuccessfulRegister() {
        tryLogin();
    }

    @Override
    public void onLoginSuccessful(String operativeID) {
        // Online, a fragment login is confirmed with the server through tryLogin. Offline, the app
        // starts without that check.
        if (SystemUtils.isConnectedToInternet(this))
            tryLogin();
        else {
            startLocationAlarm();
            startApp();
        }
    }

    /**
     * The existing alarm is turned off first. A one-shot wake-up alarm set for the current time
     * then fires LocationAlarmReceiver immediately. Request code 1234 identifies the
     * PendingIntent.
     */
    private void startLocationAlarm() {
        Intent intent = new Intent(this, LocationAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1234, intent, PendingIntent.FLAG_ONE_SHOT);
        SystemUtils.turnOffAlarmManager(this);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
    }

    /**
     * Results arrive through the AppUtils.LoginListener methods below, and each of them dismisses
     * this dialog.
     */
    private void tryLogin() {
        progressDialog.show();
        AppUtils.tryLogin(this, this, AppPreferences.getInstance(this).getData("fo.id"));
    }

    @Override
    public void onLoginSuccess() {
        progressDialog.dismiss();
        startApp();
    }

    @Override
    public void onServerDown() {
        progressDialog.dismiss();
        Toast.makeText(getBaseContext(), "Oops! Can not contact server. Please try after some time.", Toast.LENGTH_LONG).show();
    }
    @Override
    public void onMinimumAppVersion() {
        progressDialog.dismiss();
        Toast.makeText(getBaseContext(), "This App version is too old. Please update and try again", Toast.LENGTH_LONG).show();

    }

    /**
     * Clears the logged-in flag and the stored preferences, then relaunches this activity so the
     * user starts again from the stored state.
     */
    @Override
    public void onLoginFailed() {
        progressDialog.dismiss();
        Toast.makeText(getBaseContext(), "Sorry! You are unregistered from the portal", Toast.LENGTH_LONG).show();
        AppPreferences.getInstance(SplashActivity.this).setLoggedIn(false);
        LoginFragment loginFragment = new LoginFragment();
        getFragmentManager().beginTransaction().remove(loginFragment).commit();
        AppPreferences.getInstance(SplashActivity.this).removeSharedPreference();
        Intent i = new Intent(SplashActivity.this, SplashActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, not a held repeat, opens the home screen in a new cleared task
        // instead of closing the splash. Returning true consumes the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the package's numeric versionCode as a string under the key "versionName". If the
     * package is not found, the stack trace is printed and nothing is stored.
     */
    public void storeVersionCode(Context context) {

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            String versionCode = pInfo.versionCode + "";
            System.out.println(" Version Name:---- " + versionCode);
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences
                    .edit();
            editor.putString("versionName", versionCode);
            editor.apply();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        }

}
