/*
 * Shows an account's notes in an editable field and, on save, queues a server update holding the
 * new notes and also writes them to the local account. onCreate loads the account named by the
 * "moorcroftreference" extra, fills the notes and registers for the "recordAutoCompleteVN"
 * broadcast, which shows the maximum-recording alert. A tap on save goes through onClick to
 * proceedAhead, which queues the server request before the local update. onBackpressFlag and the
 * static context tell the lifecycle methods whether leaving the screen should stop a running voice
 * recording.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewNote extends BaseActivity implements View.OnClickListener, APIConstants {

	/**
	 * Static so recordCompleteDialog can show its alert on the current screen; set in onCreate and
	 * onResume.
	 */
	public static Context context;
	private AccountDataObject account;
	public static int maxrecordFlag = 1;
	public int onBackpressFlag;
	/**
	 * Once set false by an unregistered save, it stays false for every later save on this screen.
	 */
	private boolean isRegistered=true;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recordCompleteDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_note);
		getActionBar().setTitle(getString(R.string.view_notes));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		context = this;
		onBackpressFlag = 1;
		// Records "recordStartVN" as the current screen for the recording logic; onResume does
		// this again.
		SystemUtils.setRecordStartDialog(context, "recordStartVN");
		String braratroReference = getIntent().getStringExtra(
				 "moorcroftreference");
		account = AccountHelper.getInstance(this).getAccount(
				braratroReference);
		initViews();
		setData();
		LocalBroadcastManager.getInstance(ViewNote.this).registerReceiver(
				mReceiver, new IntentFilter("recordAutoCompleteVN"));
	}

	@Override
	protected void onDestroy() {

		LocalBroadcastManager.getInstance(ViewNote.this).unregisterReceiver(
				mReceiver);
		super.onDestroy();
	}

	private void initViews() {
		findViewById(R.id.save).setOnClickListener(this);
	}

	private void setData() {
		EditText notes = (EditText) findViewById(R.id.notes);
		notes.setText(account.getNotes());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			CustomerAccountIR.cancelTimerFlag = true;
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// An unregistered but online device still saves the notes, then a non-cancelable alert
			// logs the user out, turns off the alarm and opens SplashActivity; in every other case
			// the save runs normally.
			if (!SystemUtils.isRegistered(ViewNote.this)
					&& SystemUtils.isConnectedToInternet(ViewNote.this)) {
				isRegistered = false;
				proceedAhead(isRegistered);
				System.out.println("You are unregistered");
				showAlertDialog(this, getString(R.string.error), getString(R.string.pending_post_error),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(ViewNote.this,
										SplashActivity.class);
								SystemUtils.turnOffAlarmManager(ViewNote.this);
								AppPreferences.getInstance(ViewNote.this).setLoggedIn(false);
								startActivity(i);
							}
						}, "Ok", false);
			} else {
				proceedAhead(isRegistered);
			}
			break;
		}
	}

	private void proceedAhead(boolean isRegistered) {
		// Cleared first so the finish that follows the save does not trigger the stop-recording
		// branch in onStop.
		onBackpressFlag = 0;
		pushQuery(isRegistered);
		AccountHelper.getInstance(this).setNote(
				account,
				((EditText) findViewById(R.id.notes)).getText().toString(),
				new OnQueryCompleteListener() {

					@Override
					public void OnQueryFailed(int type) {

					}

					@Override
					public void OnQueryCompleted(int type) {
						// The screen closes only after a registered save completes; a failed query
						// leaves it open.
						if (isRegistered) {
							CustomerAccountIR.cancelTimerFlag = true;
							finish();
						}
					}
				});
	}

	private void pushQuery(boolean isRegistered) {
		JSONObject obj = new JSONObject();
		try {
			// The JSON body carries only the notes field, for example {"notes":"Called, no
			// answer"}.
			obj.put("notes", ((EditText) findViewById(R.id.notes)).getText()
					.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String query = String.format("api/customers/%s",
				account.getMoorcroftreference());
		ServerQuery serverQuery = new ServerQuery(query,
				obj.toString(), 1);
		ServerQueryHelper.getInstance(this).pushQuery(serverQuery, null, isRegistered);
	}

	@Override
	protected void onStop() {
		// The recorder is stopped only when the screen is hidden without back, up or save, while a
		// recording is running below its maximum.
		if (onBackpressFlag == 1
				&& AccountSummaryActivity.recordStartFlag == 1
				&& AccountSummaryActivity.maxrecordreached == 0) {
			if (CustomerAccountIR.record != null) {
				CustomerAccountIR.stopRecord();
			}

			else if (CustomerAccountNR.record != null) {
				CustomerAccountNR.stopRecord();
			} else if (AccountSummaryActivity.record != null) {
				AccountSummaryActivity.stopVoiceRecording();
			}
		}
		// Unlike onResume, which sets it back to 1, every stop clears maxrecordFlag, whatever the
		// branch above did.
		maxrecordFlag = 0;
		super.onStop();
	}

	@Override
	protected void onResume() {
		context = this;
		onBackpressFlag = 1;
		SystemUtils.setRecordStartDialog(context, "recordStartVN");
		Log.e("Record", SystemUtils.getRecordStartDialog(context));
		maxrecordFlag = 1;
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		onBackpressFlag = 0;
		CustomerAccountIR.cancelTimerFlag = true;
		super.onBackPressed();
	}

	public static void recordCompleteDialog() {
		// Skips the alert when the screen held in context is already finishing; otherwise the
		// alert cannot be cancelled without pressing OK.
		if (!((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context).setTitle(R.string.alert)
					.setMessage(R.string.max_reach_record)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setCancelable(false).show();
		}
	}
}
