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
import android.widget.ImageView;
import android.widget.TextView;

import com.braratro.portallite.data.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The account list screen reached from SplashActivity: its menu (profile, log out, sync) and the
 * queued posts it pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("list-device");
    }

    /** Registers and logs in as the agent from SplashActivity and opens the account list. */
    static AccountListActivity logIn(String agent, String password, String token) {
        Intent list = SplashActivityTest.waitForActivity(SplashActivityTest.register(agent, password, token),
                AccountListActivity.class);
        return Robolectric.buildActivity(AccountListActivity.class, list).setup().get();
    }

    @Test
    public void profileShowsTheOperativeIdNameAndPhoto() {
        AccountListActivity list = logIn("1001", "Kestrel-1001", "RT-7Q4M-1001");
        waitUntil(() -> new File(app().getFilesDir(), "profile.png").exists());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
        Intent intent = shadowOf(list).getNextStartedActivity();
        ShowProfile profile = Robolectric.buildActivity(ShowProfile.class, intent).setup().get();

        assertEquals("1001", ((TextView) profile.findViewById(R.id.operating_number_view)).getText().toString());
        assertEquals("Sarah Whitfield", ((TextView) profile.findViewById(R.id.agent_name)).getText().toString());
        Bitmap photo = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgProfile)).getDrawable()).getBitmap();
        assertEquals(48, photo.getWidth());
    }

    @Test
    public void logOutTurnsTheAlarmOffAndClearsTheLogin() {
        AccountListActivity list = logIn("1002", "Harrier-1002", "RT-2K9D-1002");
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AppPreferences.getInstance(app()).isLoggedIn());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }
}
