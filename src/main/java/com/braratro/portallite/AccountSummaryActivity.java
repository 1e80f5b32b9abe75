/*
 * Sends the user on to one of two account screens, chosen by the account's reconnection type, and
 * hands that screen's result code back to its own caller. It also keeps the voice recording's
 * state in static fields that the account screens share through static calls. onCreate must have
 * run at least once before startVoiceRecording, because recording reads appContext and reference.
 * A recording runs from startVoiceRecording to stopVoiceRecording, or to autoStop when a maxTime
 * limit ends it first. Stopping encrypts the working file into a per-recording file, stores a row
 * for it and hands the file to RequestApi.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;

import com.braratro.portallite.crypto.KeyManager;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the account screen for the account's reconnection type and passes its result back to the
 * list. It also holds the voice recording that the account screens start and stop: the recorder
 * writes to datashare/Voice_Recordings/temp.aes, and on stop the audio is encrypted with AES and a
 * fresh IV into its own file, stored in the recording table and announced to the server.
 */
public class AccountSummaryActivity extends Activity {

    private static final String TAG = "AccountSummary";
    /**
     * Every recording writes to this one working file, so a new start overwrites any audio left
     * there by a recording that was never stopped.
     */
    private static final String WORKING_FILE = "temp.aes";

    /**
     * Set to 1 only after the recorder has really started, and back to 0 on stop; autoStop acts
     * only while it is 1.
     */
    public static int recordStartFlag = 0;
    /**
     * Set to 1 only when autoStop ends the recording, and cleared to 0 by each successful start.
     */
    public static int maxrecordreached = 0;
    public static MenuItem record;
    public static long timer_data;
    public static SharedPreferences prefs;
    public static boolean activityFlag;
    /**
     * Set true when a maxTime timer is scheduled; autoStop runs its body only while this is true.
     */
    public static boolean handlerFlag;

    private static Context appContext;
    /**
     * The reference of the account opened last; each onCreate replaces it.
     */
    private static String reference;
    /**
     * A copy of reference taken at start, so that opening another account mid-recording doesn't
     * change the file name or row of the running recording.
     */
    private static String recordingReference;
    private static MediaRecorder recorder;
    /**
     * The start time in SQL datetime format, written to the recording row as its start.
     */
    private static String startTime;
    /**
     * Bound to the main looper, so autoStop always runs on the main thread, whatever thread posted
     * it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            if (handlerFlag && recordStartFlag == 1) {
                maxrecordreached = 1;
                SystemUtils.setAutoRecordStop(appContext, "1");
                SystemUtils.stopRecord(appContext);
                String screen = SystemUtils.getRecordStartDialog(appContext).replace("recordStart", "");
                // The action is built from the stored dialog name with "recordStart" removed, so a
                // stored "recordStartIR" broadcasts "recordAutoCompleteIR".
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("recordAutoComplete" + screen));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        reference = getIntent().getStringExtra(AppConstants.BRARATRO_REFERENCE_NO);
        AccountDataObject account = AccountHelper.getInstance(this).getAccount(reference);
        // Only the IR code opens CustomerAccountIR; any other reconnection type opens
        // CustomerAccountNR.
        Class<?> screen = AppConstants.IR.equals(account.getInstructionrules().getReconnectiontype())
                ? CustomerAccountIR.class : CustomerAccountNR.class;
        Intent intent = new Intent(this, screen);
        intent.putExtra(AppConstants.BRARATRO_REFERENCE_NO, reference);
        startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes on only the result code, whatever the request code; the result Intent is not
        // forwarded.
        setResult(resultCode);
        finish();
    }

    /**
     * Starts recording for the account opened last, which it keeps until it stops. With a maxTime
     * preference (minutes) the recording stops by itself when it runs out.
     */
    public static void startVoiceRecording() {
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(new File(recordingDir(), WORKING_FILE).getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Recording could not start", e);
            // Cleared so that stopVoiceRecording takes its early path; the flags and the saved
            // reference stay as they were.
            recorder = null;
            return;
        }
        recordStartFlag = 1;
        recordingReference = reference;
        maxrecordreached = 0;
        startTime = AppUtils.getTodayDate(AppUtils.SQL_DATETIME_FORMAT);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (preferences.contains("maxTime")) {
            handlerFlag = true;
            // The preference is in minutes, so 5 gives 5 * 60 * 1000L = 300000 ms; a stored 0
            // posts autoStop with no delay.
            handler.postDelayed(autoStop, preferences.getInt("maxTime", 0) * 60 * 1000L);
        }
    }

    /**
     * Stops the recorder, encrypts the audio into its own file and stores it for upload; online,
     * the server is notified at once and the file follows.
     */
    public static void stopVoiceRecording() {
        // Removed first, so a pending timer can't fire after a manual stop.
        handler.removeCallbacks(autoStop);
        if (recorder == null) {
            recordStartFlag = 0;
            return;
        }
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; it is
            // caught here so release still runs.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "Recorder stopped without audio", e);
        }
        recorder.release();
        recorder = null;
        recordStartFlag = 0;
        try {
            File working = new File(recordingDir(), WORKING_FILE);
            // Named as reference, underscore, a yyyyMMddHHmmss timestamp, then ".aes", so each
            // stop gets its own file.
            String fileName = recordingReference + "_" + AppUtils.getTodayDate("yyyyMMddHHmmss") + ".aes";
            File encrypted = new File(recordingDir(), fileName);
            byte[] iv = new byte[16];
            // A fresh 16-byte IV, one AES block, for each recording. The key is the shared stored
            // one, so this IV, kept as Base64 in the row, is what tells recordings apart when they
            // are decrypted.
            new SecureRandom().nextBytes(iv);
            encrypt(working, encrypted, iv);
            // Reached only when encrypt returned; if it threw, the catch below logs it and the
            // plain working file stays until the next start overwrites it.
            working.delete();
            String ivText = Base64.encodeToString(iv, Base64.NO_WRAP);
            String versionName = PreferenceManager.getDefaultSharedPreferences(appContext).getString("versionName", "");
            // The row holds the file name, the start and end times, the reference, the Base64 IV
            // and the version name.
            new AppDatabaseHelper(appContext).insertRecordingDetails(fileName, startTime,
                    AppUtils.getTodayDate(AppUtils.SQL_DATETIME_FORMAT), recordingReference, ivText, "", "0", "", versionName);
            RequestApi.getInstance().sendAudioFileNotification(appContext, ivText, fileName, versionName, encrypted, recordingReference);
        } catch (Exception e) {
            Log.e(TAG, "Recording could not be saved", e);
        }
    }

    private static File recordingDir() {
        File dir = new File(appContext.getDir("datashare", Context.MODE_PRIVATE), "Voice_Recordings");
        // mkdirs does nothing when the folder already exists, and its result is not checked.
        dir.mkdirs();
        return dir;
    }

    private static void encrypt(File source, File target, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Uses the stored key, the same one Crypto uses, but with the IV passed in rather than the
        // stored one.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new KeyManager(appContext).getKey(), "AES"), new IvParameterSpec(iv));
        FileInputStream in = new FileInputStream(source);
        CipherOutputStream out = new CipherOutputStream(new FileOutputStream(target), cipher);
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks, so the whole recording is never held in memory.
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        in.close();
        // Closing the CipherOutputStream runs doFinal and writes the last padded block; the file
        // is incomplete until this call.
        out.close();
    }
}
