/*
 * Robolectric tests drive AccountListActivity against the stub server that TestHost starts. Each
 * test begins from a fresh process and a named device, logs in through the SplashActivityTest
 * helpers, selects menu items with RoboMenuItem and confirms dialogs through ShadowAlertDialog,
 * idling the main looper so the click handlers run. Work that finishes off the main thread, such
 * as downloads and database writes, is awaited with waitUntil instead. The static helpers logIn,
 * logOut, sync, syncedList and row are also used by the other test classes, so a change to their
 * steps affects those tests too.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.utils.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The account list screen reached from SplashActivity: its menu (profile, log out, sync) and the
 * queued posts it pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

    @Before
    public void setUp() {
        // The process is reset first, so the server and the device ID are set up on clean state
        // for each test.
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("list-device");
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** Registers and logs in as the agent from SplashActivity and opens the account list. */
    static AccountListActivity logIn(String agent, String password, String token) {
        // register returns the splash screen, and waitForActivity gives the intent it started for
        // the list. The list is built from that intent, so any extras the splash screen put in it
        // reach the activity.
        Intent list = SplashActivityTest.waitForActivity(SplashActivityTest.register(agent, password, token),
                AccountListActivity.class);
        return Robolectric.buildActivity(AccountListActivity.class, list).setup().get();
    }

    @Test
    public void profileShowsTheOperativeIdNameAndPhoto() {
        AccountListActivity list = logIn("1001", "Kestrel-1001", "RT-7Q4M-1001");
        // The photo is fetched in the background; waiting for the file means the profile screen
        // finds it when built.
        waitUntil(() -> new File(app().getFilesDir(), "profile.png").exists());

        // Calls the menu handler directly, as a tap on the item would.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Intent intent = shadowOf(list).getNextStartedActivity();
        ShowProfile profile = Robolectric.buildActivity(ShowProfile.class, intent).setup().get();

        assertEquals("1001", ((TextView) profile.findViewById(R.id.operating_number_view)).getText().toString());
        assertEquals("Sarah Whitfield", ((TextView) profile.findViewById(R.id.agent_name)).getText().toString());
        Bitmap photo = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgProfile)).getDrawable()).getBitmap();
        // The width shows that a real bitmap was decoded and set, not just a placeholder.
        assertEquals(48, photo.getWidth());
    }

    /** Logs out through the menu and its confirm dialog; the app's process ends. */
    static void logOut(AccountListActivity list) {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted before the process is replaced.
        shadowOf(Looper.getMainLooper()).idle();
        // Starts a new process, as the helper's comment says, since logging out ends the app's
        // process.
        TestHost.newProcess();
    }

    @Test
    public void logOutTurnsTheAlarmOffAndClearsTheLogin() {
        logOut(logIn("1002", "Harrier-1002", "RT-2K9D-1002"));
        assertFalse(AppPreferences.getInstance(app()).isLoggedIn());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // No alarm may remain, so the location alarm must be cancelled on logout.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /** Confirms the sync dialog the Sync menu item opens. */
    static void sync(AccountListActivity list) {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        // The first idle lets the confirm dialog appear; the second, after the click, runs the
        // sync it starts.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as agent 1001 and syncs today's accounts. */
    static AccountListActivity syncedList() {
        AccountListActivity list = logIn("1001", "Kestrel-1001", "RT-7Q4M-1001");
        sync(list);
        // The accounts and the code lists arrive separately, so the wait needs both: a list with
        // rows but no home owner status codes would not yet be fully synced.
        waitUntil(() -> ((ListView) list.findViewById(R.id.account_list)).getCount() > 0
                && !CodeHelper.getInstance(app()).getHomeOwnerStatusCodes().isEmpty());
        return list;
    }

    static View row(AccountListActivity list, int position) {
        ListView view = (ListView) list.findViewById(R.id.account_list);
        // A null convertView makes the adapter build a fresh row, so the row shows the adapter's
        // current data whether or not the ListView has laid it out.
        return view.getAdapter().getView(position, null, view);
    }

    @Test
    public void syncListsTodaysAccountsAndStoresTheCodeLists() {
        AccountListActivity list = syncedList();

        ListView accounts = (ListView) list.findViewById(R.id.account_list);
        // The stub gives agent 1001 four accounts for today.
        assertEquals(4, accounts.getCount());
        View first = row(list, 0);
        assertEquals("BR100101", ((TextView) first.findViewById(R.id.reference_number)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.name)).getText().toString().isEmpty());
        assertTrue(((TextView) first.findViewById(R.id.address)).getText().toString().contains(","));
        // An account not yet completed shows no overlay.
        assertEquals(View.GONE, first.findViewById(R.id.overlay).getVisibility());
        // All seven code types must be stored and non-empty after one sync.
        for (String type : new String[]{CodeHelper.TYPE_ABORT, CodeHelper.TYPE_INSTRUCTION_TYPE,
                CodeHelper.TYPE_PAYMENT_FREQUENCY, CodeHelper.TYPE_PAYMENT_TYPE, CodeHelper.TYPE_REPORT,
                CodeHelper.TYPE_QUERY, CodeHelper.TYPE_HOME_OWNER_STATUS}) {
            assertFalse(type, new CodeHelper(app()).getCode(type).isEmpty());
        }
    }

    @Test
    public void afterARestartTheListAndCodesComeFromTheDatabase() {
        syncedList();
        AccountHelper.getInstance(app()).markCompleted("BR100102", true, null);
        // markCompleted writes in the background, so the test waits before it restarts the
        // process.
        waitUntil(() -> AccountHelper.getInstance(app()).getAccount("BR100102").isCompleted());
        TestHost.newProcess();

        // Built with no intent after a new process, the list can only come from the database.
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        waitUntil(() -> ((ListView) list.findViewById(R.id.account_list)).getCount() == 4
                && !CodeHelper.getInstance(app()).getQueryCodes().isEmpty());
        ListView accounts = (ListView) list.findViewById(R.id.account_list);
        // With four accounts the completed one is expected in the last position, index 3, after
        // the three still open.
        int completed = 3;
        assertEquals("BR100102", ((TextView) row(list, completed).findViewById(R.id.reference_number)).getText().toString());
        assertEquals(View.VISIBLE, row(list, completed).findViewById(R.id.overlay).getVisibility());
        // The adapter disables a completed row, so it cannot be tapped.
        assertFalse(accounts.getAdapter().isEnabled(completed));
    }

    @Test
    public void offlineSyncShowsTheNoNetworkToastAndRequestsNothing() {
        AccountListActivity list = logIn("1002", "Harrier-1002", "RT-2K9D-1002");
        // Takes the device offline before the sync; the sync must stop at the no-network toast and
        // leave the list empty.
        TestHost.network(-1);
        sync(list);
        assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) list.findViewById(R.id.account_list)).getCount());
    }

    @Test
    public void syncOnADeviceTheServerNoLongerKnowsLeadsBackToTheLoginForm() {
        AccountListActivity list = logIn("1003", "Merlin-1003", "RT-8W3P-1003");
        // getDeviceID reads ANDROID_ID, so the next request reports an ID the server did not
        // register.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "other-device");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The registration answer comes back while the confirm dialog is open; the test waits for
        // it before confirming.
        waitUntil(() -> !SystemUtils.isRegistered(app()));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.error), shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the error dialog must cancel the alarm and start the splash screen, which then
        // shows the login form.
        Intent splash = shadowOf(list).getNextStartedActivity();
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        SplashActivityTest.landsOnTheLoginForm(splash);
    }

    @Test
    public void refusedPostIsReportedByMailAndFlaggedAfterTheNextSync() {
        AccountListActivity list = logIn("1002", "Harrier-1002", "RT-2K9D-1002");
        // The stub refuses this post with 403, as the mail text checked below shows.
        ServerQueryHelper.getInstance(app()).pushQuery(new ServerQuery("api/customers/BR100101", "{\"notes\":\"Not mine\"}", 1), null, false);
        waitUntil(() -> ServerQueryHelper.getInstance(app()).getCount() == 1);

        sync(list);
        waitUntil(() -> {
            // Started services do not run on their own under Robolectric, so each pass of the wait
            // runs the push service the sync started.
            TestHost.runStartedServices();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && app().getString(R.string.pending_post_error).equals(shadowOf(dialog).getMessage().toString());
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        // The mail intent is wrapped in the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("api/customers/BR100101"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Error Code :: 403"));
        // After the refusal is reported the queue ends empty.
        waitUntil(() -> ServerQueryHelper.getInstance(app()).getCount() == 0);

        // Clearing the shadow's dialog record makes the next wait see only a dialog from the
        // second sync, not the error dialog still on record.
        ShadowAlertDialog.reset();
        sync(list);
        waitUntil(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The second sync must report the earlier refused post with the failure message.
            return dialog != null && app().getString(R.string.message_failure).equals(shadowOf(dialog).getMessage().toString());
        });
    }
}
