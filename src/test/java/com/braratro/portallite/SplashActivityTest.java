/*
 * Drives SplashActivity under Robolectric against the stub server that TestHost starts. Each test
 * begins from cleared process-wide state on a Wi-Fi device with both location providers on. The
 * tests then check the location prompt, registration, login by operative number, offline login and
 * the start after a process restart. The helpers build the activity and idle the paused main
 * looper so its posted work runs; register fills the form and clicks, and waitForActivity polls
 * the started-activity queue until the wanted screen appears. Results are read from
 * AppPreferences, the server's log through TestHost.stored, and the shadow AlarmManager.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braratro.portallite.data.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, device registration and login, from SplashActivity against the stub server.
 * `mvn -B test -Dtest=SplashActivityTest` starts the app in its host this way.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * The order matters: newProcess first stops the previous test's request queue and drops
     * singletons holding the old Application, before the server check and the device setup. The
     * device setup also empties the services map and binds a fresh LocationService.
     */
    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("splash-device");
    }

    /**
     * Waits for the IntentServices and RequestPoolManager workers, so late answers from this test
     * never reach the next one.
     */
    @After
    public void tearDown() {
        TestHost.settle();
    }

    /**
     * setup() runs the create, start and resume callbacks; idling the main looper then runs what
     * they posted, so dialogs or redirects made on start are already visible when this returns.
     */
    static SplashActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return splash;
    }

    /** Registers the device for the agent through the form and waits for the login that follows. */
    static SplashActivity register(String agent, String password, String token) {
        // Returns right after the click without waiting for the network answer; callers wait with
        // waitForActivity or waitUntil.
        SplashActivity splash = start();
        ((EditText) splash.findViewById(R.id.operating_number_view)).setText(agent);
        ((EditText) splash.findViewById(R.id.password_view)).setText(password);
        ((EditText) splash.findViewById(R.id.token_view)).setText(token);
        ((Button) splash.findViewById(R.id.register_button)).performClick();
        return splash;
    }

    static Intent waitForActivity(android.app.Activity activity, Class<?> started) {
        // A one-element array because the lambda may only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitUntil(() -> {
            // getNextStartedActivity removes the intent it returns, so intents for other classes
            // are consumed and dropped while polling; once a match is stored it stays, and the
            // condition holds from then on.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && started.getName().equals(intent.getComponent().getClassName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        return next[0];
    }

    /** Opens the started SplashActivity and checks that the agent lands on the login form. */
    static void landsOnTheLoginForm(Intent started) {
        // The started intent must be non-null; a null one fails here with an exception rather than
        // an assertion message.
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The new activity is built with the started intent so its extras reach the screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, started).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A sign-in button and no further started activity mean the screen stayed on the form
        // instead of forwarding the agent.
        assertNotNull(splash.findViewById(R.id.sign_in_button));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startWithALocationProviderOffAsksToEnableLocation() {
        // Providers are turned off before start, so the location check made on start sees them
        // off.
        TestHost.locationProviders(false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app().getString(R.string.enable_location), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void registerLogsInAndOpensTheAccountList() {
        // register is given an operative number, a password and a registration token for the
        // agent.
        SplashActivity splash = register("1001", "Kestrel-1001", "RT-7Q4M-1001");
        waitForActivity(splash, AccountListActivity.class);

        assertEquals("1001", AppPreferences.getInstance(app()).getData("fo.id"));
        assertEquals("Kestrel-1001", AppPreferences.getInstance(app()).getData("password"));
        assertFalse(AppPreferences.getInstance(app()).getData("token").isEmpty());
        assertTrue(AppPreferences.getInstance(app()).isLoggedIn());
        // stored reads the server log lines for kind "device" that contain this device's id, so a
        // non-empty list means registration reached the server.
        assertFalse(TestHost.stored("device", "splash-device").isEmpty());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // A scheduled alarm shows that tracking was set up after the login.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void registrationRefusedOrIncompleteShowsTheErrorToast() {
        // The server refuses this password, so the answer is the error_data toast and no operative
        // number is saved.
        SplashActivity splash = register("1002", "wrong", "RT-2K9D-1002");
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.error_data), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPreferences.getInstance(app()).getData("fo.id"));

        // Reset so the next assertion cannot pass on the toast from the refused registration.
        ShadowToast.reset();
        ((EditText) splash.findViewById(R.id.password_view)).setText("");
        ((Button) splash.findViewById(R.id.register_button)).performClick();
        // Read right after the click with no wait, so an empty password must be rejected on the
        // device before any request.
        assertEquals(app().getString(R.string.error_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeredDeviceLogsInWithItsOperativeNumber() {
        // logIn followed by logOut leaves the device registered for agent 1002 with a stored token
        // but logged out.
        AccountListActivityTest.logOut(AccountListActivityTest.logIn("1002", "Harrier-1002", "RT-2K9D-1002"));
        String token = AppPreferences.getInstance(app()).getData("token");

        SplashActivity splash = start();
        EditText operative = (EditText) splash.findViewById(R.id.operating_number_view);
        operative.setText("9999");
        splash.findViewById(R.id.sign_in_button).performClick();
        // An unknown operative number is refused at once, with no wait for the network.
        assertEquals(app().getString(R.string.invalid_id), ShadowToast.getTextOfLatestToast());

        operative.setText("1002");
        splash.findViewById(R.id.sign_in_button).performClick();
        waitForActivity(splash, AccountListActivity.class);
        // A token different from the stored one shows that the login went to the server.
        assertNotEquals(token, AppPreferences.getInstance(app()).getData("token"));
        assertTrue(AppPreferences.getInstance(app()).isLoggedIn());
    }

    @Test
    public void offlineLoginOpensTheAccountListFromTheStoredLoginAndStartsTracking() throws Exception {
        AccountListActivityTest.logOut(AccountListActivityTest.logIn("1003", "Merlin-1003", "RT-8W3P-1003"));
        // -1 clears the active network info, so the device is offline.
        TestHost.network(-1);

        SplashActivity splash = start();
        ((EditText) splash.findViewById(R.id.operating_number_view)).setText("1003");
        splash.findViewById(R.id.sign_in_button).performClick();
        // Checked with no wait, so the offline login must open the list from the stored login
        // alone.
        assertEquals(AccountListActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Firing the alarm's PendingIntent runs the tracking step. getNextScheduledAlarm removes
        // that alarm, so the alarm found afterwards by peek was scheduled again by the step.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void loggedInUserStartsStraightInTheAccountListAndTrackingResumesAfterARestart() throws Exception {
        waitForActivity(register("1001", "Kestrel-1001", "RT-7Q4M-1001"), AccountListActivity.class);
        // A new pid and cleared singletons stand for a restarted process; stored preferences and
        // scheduled alarms remain.
        ShadowProcess.setPid(android.os.Process.myPid() + 1);
        TestHost.newProcess();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // In the restarted process, firing the old alarm leaves nothing scheduled, so tracking
        // does not resume from the alarm alone.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // A logged-in user goes straight to the list and the splash finishes. Starting it also
        // schedules an alarm, and firing that alarm schedules the next one.
        SplashActivity splash = start();
        assertEquals(AccountListActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
