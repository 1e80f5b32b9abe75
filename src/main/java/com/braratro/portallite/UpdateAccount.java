/*
 * Lets the user edit a customer account's address and phone numbers, then save them both as a
 * queued server update and as a local account change. onCreate loads the account named by the
 * "moorcroftreference" extra, fills the form and registers a receiver for the
 * "recordAutoCompleteUA" broadcast. A tap on send goes through onClick, then proceedAhead, which
 * calls pushUpdateQuery before the local update. The static context and the onBackpressFlag field
 * are shared with the lifecycle methods, which use them to decide whether a running voice
 * recording must be stopped when the screen leaves view.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccount extends BaseActivity implements
		android.view.View.OnClickListener, APIConstants, AppConstants {
	/**
	 * Static so the static recordCompleteDialog can reach the current screen; it is reassigned in
	 * onCreate and onResume.
	 */
	public static Context context;
	private AccountDataObject account;
	private String location;
	public static int maxrecordFlag = 1;
	/**
	 * 1 while the screen is simply showing; back, up and send set it to 0 so onStop knows the user
	 * left on purpose.
	 */
	public int onBackpressFlag;
	/**
	 * Starts true and is only ever set to false, so after one unregistered send every later send
	 * is also treated as unregistered.
	 */
	private boolean isRegistered = true;

	/**
	 * Shows the maximum-recording alert when the "recordAutoCompleteUA" local broadcast arrives.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recordCompleteDialog();
		}
	};

	@Override
	protected void onDestroy() {

		// Both receivers are unregistered here so the destroyed activity no longer gets
		// broadcasts.
		LocalBroadcastManager.getInstance(UpdateAccount.this)
				.unregisterReceiver(mReceiver);
		LocalBroadcastManager.getInstance(UpdateAccount.this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		onBackpressFlag = 1;
		context = this;
		// The "recordStartUA" key is stored again on every resume, so the recording logic sees
		// this screen as the current one.
		SystemUtils.setRecordStartDialog(context, "recordStartUA");
		Log.e("Record", SystemUtils.getRecordStartDialog(context));
		maxrecordFlag = 1;
		super.onResume();
	}

	@Override
	protected void onStop() {
		// A recording is stopped only when the screen is left other than by back, up or send, a
		// recording has started, and the maximum has not been reached; at most one recorder is
		// stopped, checked in the order shown.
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
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_account);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.update_account));
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		context = this;
		onBackpressFlag = 1;
		// The prompt appears when either the GPS or the network provider is off; its OK button
		// opens the location settings and closes this screen, but the rest of onCreate still runs
		// first.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showAlertDialog(this,getString(R.string.enable_location), getString(R.string.enable_location_detail),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
							dialog.dismiss();
							finish();
						}
					}, getString(R.string.ok), true);
		}
		SystemUtils.setRecordStartDialog(context, "recordStartUA");
		String braratroReference = getIntent().getStringExtra("moorcroftreference");
		// The account is looked up once here, and initViews, pushUpdateQuery and proceedAhead all
		// read it, so it must be set before initViews.
		account = AccountHelper.getInstance(this).getAccount(braratroReference);
		initViews();

		LocalBroadcastManager.getInstance(UpdateAccount.this)
		.registerReceiver(mReceiver, new IntentFilter("recordAutoCompleteUA"));
		
		// Asks the server whether this device is registered, using the device ID and the stored
		// "fo.id" preference.
		RequestApi.getInstance().checkDeviceRegistration(
				SystemUtils.getDeviceID(this), this,
				AppPreferences.getInstance(this).getData("fo.id"));
	}

	private void initViews() {

		// The layout fields are cast to TextView here and to EditText when saving, so the saved
		// values are whatever the user typed over these initial values.
		TextView addressline1 = (TextView) findViewById(R.id.address_line1);
		addressline1.setText(account.getAddressline1());

		TextView addressline2 = (TextView) findViewById(R.id.address_line2);
		addressline2.setText(account.getAddressline2());

		TextView addressline3 = (TextView) findViewById(R.id.address_line3);
		addressline3.setText(account.getAddressline3());

		TextView addressline4 = (TextView) findViewById(R.id.address_line4);
		addressline4.setText(account.getAddressline4());

		TextView postcode = (TextView) findViewById(R.id.post_code);
		postcode.setText(account.getPostcode());

		TextView phone1 = (TextView) findViewById(R.id.telephone);
		phone1.setText(account.getPhone1());

		TextView phone2 = (TextView) findViewById(R.id.mobile);
		phone2.setText(account.getPhone2());

		TextView reference = (TextView) findViewById(R.id.braratro_reference);
		reference.setText(account.getMoorcroftreference());

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(account.getDebtorsname());

		findViewById(R.id.send).setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both the up button and back set the timer-cancel flag, so either way out stops the timer
		// in CustomerAccountIR.
		case android.R.id.home:
			// app icon in action bar clicked; goto parent activity.
			CustomerAccountIR.cancelTimerFlag = true;
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		onBackpressFlag = 0;
		CustomerAccountIR.cancelTimerFlag = true;
		super.onBackPressed();
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stores the broadcast location, although pushUpdateQuery replaces it with the value
			// from locationService before building a request.
			location = intent.getStringExtra("location");
			System.out.println("Report Location: "+location);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			// When the device is unregistered but online, the change is still saved with
			// isRegistered false, and then a non-cancelable alert offers only a way out: turn off
			// the alarm, log out and open SplashActivity. In every other case the save runs with
			// the current flag.
			if (!SystemUtils.isRegistered(UpdateAccount.this)
					&& SystemUtils.isConnectedToInternet(UpdateAccount.this)) {
				isRegistered = false;
				proceedAhead(isRegistered);
				System.out.println("You are unregistered");
				showAlertDialog(this, getString(R.string.error), getString(R.string.pending_post_error),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(UpdateAccount.this,
										SplashActivity.class);
								SystemUtils.turnOffAlarmManager(UpdateAccount.this);
								AppPreferences.getInstance(UpdateAccount.this).setLoggedIn(false);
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
		// Cleared before saving so that finishing the screen after the save does not make onStop
		// stop the recording.
		onBackpressFlag = 0;
		// The server request is queued from the form values before the local account is changed.
		pushUpdateQuery(isRegistered);
		AccountHelper.getInstance(this).updateAccount(account,
				((EditText) findViewById(R.id.address_line1)).getText()
						.toString(),
				((EditText) findViewById(R.id.address_line2)).getText()
						.toString(),
				((EditText) findViewById(R.id.address_line3)).getText()
						.toString(),
				((EditText) findViewById(R.id.address_line4)).getText()
						.toString(),
				((EditText) findViewById(R.id.post_code)).getText().toString(),
				((EditText) findViewById(R.id.telephone)).getText().toString(),
				((EditText) findViewById(R.id.mobile)).getText().toString(),
				new OnQueryCompleteListener() {

					@Override
					public void OnQueryFailed(int type) {

					}

					@Override
					public void OnQueryCompleted(int type) {
						// Only a registered save closes the screen with RESULT_OK; an unregistered
						// one leaves it open under the alert, and a failed query does nothing.
						if (isRegistered) {
							CustomerAccountIR.cancelTimerFlag = true;
							setResult(RESULT_OK);
							finish();
						}
					}
				});
	}

	private void pushUpdateQuery(boolean isRegistered) {
		// Expects at least three pipe-separated fields: location, age and accuracy, with an
		// optional fourth for the provider. For example "51.5,-0.1|12.0|20|gps" gives location
		// "51.5,-0.1", locAge 12.0, locAccuracy 20 and locProvider "gps"; with only three fields,
		// locProvider stays "".
		String[] locationParts = locationService.locationForServer().split("\\|");
		location = locationParts[0];

		double locAge = 0;
		if (locationParts[1] != null)
			locAge = Double.parseDouble(locationParts[1]);

		int locAccuracy = 0;
		if (locationParts[2] != null)
			locAccuracy = Integer.parseInt(locationParts[2]);

		String locProvider = "";
		if (locationParts.length >= 4) {
			if (locationParts[3] != null)
				locProvider = locationParts[3];
		}

		// A local timestamp with no zone, such as 2020-01-31T14:05:09, records when the change was
		// made.
		String date = AppUtils.getTodayDate("yyyy-MM-dd'T'HH:mm:ss");
		JSONObject obj = new JSONObject();
		try {
			obj.put("addressline1", ((EditText) findViewById(R.id.address_line1)).getText().toString());
			obj.put("addressline2", ((EditText) findViewById(R.id.address_line2)).getText().toString());
			obj.put("addressline3", ((EditText) findViewById(R.id.address_line3)).getText().toString());
			obj.put("addressline4", ((EditText) findViewById(R.id.address_line4)).getText().toString());
			obj.put("postcode", ((EditText) findViewById(R.id.post_code)).getText().toString());
			obj.put("phone1", ((EditText) findViewById(R.id.telephone)).getText().toString());
			obj.put("phone2", ((EditText) findViewById(R.id.mobile)).getText().toString());
			obj.put("datecreated", date);
			if (!TextUtils.isEmpty(location))
				Log.d("Update location is : ", location);
			obj.put("gpslocation", location);
			obj.put("LocAccuracy", locAccuracy);
			obj.put("LocAge", locAge);
			obj.put("LocProvider", locProvider);
			Log.d("Update Record", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The update is addressed to the customer by reference, for example api/customers/ABC123
		// for reference ABC123.
		String query = String.format("api/customers/%s",
				account.getMoorcroftreference());
		ServerQuery serverQuery = new ServerQuery(query, obj.toString(), 1);
		ServerQueryHelper.getInstance(this).pushQuery(serverQuery, null, isRegistered);
	}

	public static void recordCompleteDialog() {
		// Uses the static context, so the alert shows on whichever screen last set it, unless that
		// screen is finishing; the alert can only be dismissed with OK.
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
