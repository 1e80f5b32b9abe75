/*
 * Drives voice recording through the account screen's options menu. record starts the recorder and
 * the test then writes known bytes into temp.aes, and stopping by menu or at the maximum time
 * leaves one file named after the account. sent waits for the upload on the stub server, an empty
 * audio table and an empty folder, then decrypts the upload with KeyManager's key and the IV from
 * the audionotify record. AccountSummaryActivity.recordStartFlag is static and shared by every
 * account screen: 1 while recording, 0 after.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.stored;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;

import com.braratro.portallite.crypto.KeyManager;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Voice recording from the account screen menu: the encrypted file is announced (audionotify) and
 * uploaded (audiofile), at once on Wi-Fi or later by SendAudioFileQueueOffline, and then deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * After decryption, the uploaded file must equal these bytes exactly.
     */
    private static final byte[] AUDIO = "#!AMR\nvoice of the visit".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("recording-device");
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    static File recordings() {
        // Recordings are kept in Voice_Recordings inside the app's private datashare directory.
        return new File(app().getDir("datashare", Context.MODE_PRIVATE), "Voice_Recordings");
    }

    /** Starts recording from the account screen's menu and speaks into the recorder's file. */
    static Menu record(CustomerAccountNR account) throws Exception {
        // Waits until the maxTime preference exists before recording starts.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains("maxTime"));
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(account).getOptionsMenu();
        // Selects the menu item directly instead of clicking it.
        account.onOptionsItemSelected(menu.findItem(R.id.record));
        assertEquals(1, AccountSummaryActivity.recordStartFlag);
        // Written after recording starts, replacing whatever the recorder has put in temp.aes.
        Files.write(new File(recordings(), "temp.aes").toPath(), AUDIO);
        return menu;
    }

    /** Stops recording through the menu's stop item and its confirm dialog; returns the file's name. */
    static String stop(CustomerAccountNR account, Menu menu) {
        account.onOptionsItemSelected(menu.findItem(R.id.stopRecord));
        // Presses the yes button in the stop dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(0, AccountSummaryActivity.recordStartFlag);
        String[] files = recordings().list();
        // Exactly one file, the finished recording, must be left in the folder.
        assertEquals(1, files.length);
        return files[0];
    }

    static int rows() {
        return new AppDatabaseHelper(app()).checkRecordInAudioTable();
    }

    /**
     * Waits until the server has the file (named by the text) and the app has deleted it; checks
     * that it decrypts to the audio.
     */
    static void sent(String file) throws Exception {
        // All three must hold at once: the upload stored, no row left in the audio table and the
        // folder empty.
        waitUntil(() -> !stored("audiofile", file).isEmpty() && rows() == 0 && recordings().list().length == 0);
        // The notify body names the uploaded file and gives the IV in Base64.
        JsonObject notify = JsonParser.parseString(stored("audionotify", file).get(0)).getAsJsonObject().getAsJsonObject("body");
        String name = notify.get("FileName").getAsString();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypting with this device's KeyManager key and the notified IV must return AUDIO
        // unchanged.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(new KeyManager(app()).getKey(), "AES"),
                new IvParameterSpec(Base64.decode(notify.get("IV").getAsString(), Base64.NO_WRAP)));
        assertArrayEquals(AUDIO, cipher.doFinal(Files.readAllBytes(Paths.get("target", "stub-uploads", name))));
    }

    @Test
    public void recordingIsEncryptedUploadedAndDeleted() throws Exception {
        CustomerAccountNR account = CustomerAccountTest.open(CustomerAccountTest.list().get(), "BR100401");
        Menu menu = record(account);
        assertFalse(menu.findItem(R.id.record).isVisible());
        assertTrue(menu.findItem(R.id.stopRecord).isVisible());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After two seconds, the timer view matches 0 : 5 followed by one digit and a space.
        assertTrue(CustomerAccountNR.displaytimeview.getText().toString().matches("0 : 5\\d "));

        String file = stop(account, menu);
        // The file name starts with the account reference and an underscore.
        assertTrue(file.startsWith("BR100401_"));
        sent(file);
        // Once uploaded, the record item is shown again.
        assertTrue(menu.findItem(R.id.record).isVisible());
    }

    @Test
    public void offlineTheRecordingWaitsAndIsSentAfterTheNextSync() throws Exception {
        AccountListActivity list = CustomerAccountTest.list().get();
        CustomerAccountNR account = CustomerAccountTest.open(list, "BR100401");
        Menu menu = record(account);
        // The network is cut before stopping, so nothing can be sent at stop.
        TestHost.network(-1);
        String file = stop(account, menu);
        shadowOf(Looper.getMainLooper()).idle();
        // One row waits in the audio table, the file is still there, and nothing has been
        // announced.
        assertEquals(1, rows());
        assertTrue(new File(recordings(), file).exists());
        assertTrue(stored("audionotify", file).isEmpty());

        TestHost.network(ConnectivityManager.TYPE_WIFI);
        AccountListActivityTest.sync(list);
        // After a sync on Wi-Fi, the started services are run until the row is gone.
        waitUntil(() -> {
            TestHost.runStartedServices();
            return rows() == 0;
        });
        sent(file);
    }

    @Test
    public void afterAnAutomaticStopRecordIsOfferedAgainAndEachRecordingKeepsItsAccount() throws Exception {
        AccountListActivity list = CustomerAccountTest.list().get();
        CustomerAccountNR first = CustomerAccountTest.open(list, "BR100401");
        record(first);
        // Leaves the first account while it is still recording.
        first.onBackPressed();
        CustomerAccountNR second = CustomerAccountTest.open(list, "BR100402");
        // A minute passes while the second account is open. The first recording must still be sent
        // under the first account's reference.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        sent("BR100401_");

        // Three more seconds of looper time before the second screen's menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Menu menu = shadowOf(second).getOptionsMenu();
        assertTrue(menu.findItem(R.id.record).isVisible() && menu.findItem(R.id.record).isEnabled());
        assertFalse(menu.findItem(R.id.stopRecord).isVisible());
        record(second);
        String file = stop(second, menu);
        // The new recording carries the second account's reference.
        assertTrue(file.startsWith("BR100402_"));
        sent(file);
    }

    /**
     * Installs CustomerAccountTest.PlaceGeocoder as a shadow for this test only.
     */
    @Test
    @Config(shadows = CustomerAccountTest.PlaceGeocoder.class)
    public void recordingStopsAtTheMaximumTimeWithADialogInFrontAndOnTheList() throws Exception {
        ActivityController<AccountListActivity> list = CustomerAccountTest.list();
        CustomerAccountNR account = CustomerAccountTest.open(list.get(), "BR100402");
        record(account);
        // Opens the address and starts the screen it leads to, so another screen is in front when
        // the time runs out.
        account.findViewById(R.id.address).performClick();
        CustomerAccountTest.start(account);

        // A minute passes and the recording stops by itself, showing max_reach_record in a dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(0, AccountSummaryActivity.recordStartFlag);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.max_reach_record), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        sent("BR100402_");

        // Pausing and resuming the list must show the stopped dialog there too, with its yes
        // button.
        list.pause().resume();
        Dialog stopped = ShadowDialog.getLatestDialog();
        assertTrue(stopped.isShowing());
        assertNotNull(stopped.findViewById(R.id.yes));
    }
}
