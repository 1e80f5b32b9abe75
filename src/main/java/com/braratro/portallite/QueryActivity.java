/*
 * Presents a form for raising a query on one customer account. The chosen query code in the
 * spinner decides which input fields are visible. On Query the fields for that code are checked, a
 * JSON body is built and queued through ServerQueryHelper for the account's queries path, and
 * AccountHelper is asked to mark the account completed. Lifecycle hooks share static flags with
 * the account screens, so leaving this screen other than by back stops whichever voice recording
 * those screens started. A local broadcast brings up a notice that the recording limit was
 * reached.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.util.Calendar;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryActivity extends BaseActivity implements
		AdapterView.OnItemSelectedListener, View.OnClickListener, APIConstants {
	public static int maxrecordFlag = 1;
	/**
	 * 1 means leaving the screen should stop a running recording. onBackPressed sets it to 0 so
	 * onStop skips the stop, and onCreate and onResume set it back to 1.
	 */
	public int onBackpressFlag;
	/**
	 * Static so the static recordCompleteDialog can reach a window; it holds whichever instance
	 * last ran onCreate or onResume.
	 */
	public static Context context;
	private AccountDataObject account;
	private SpinnerItemAdapter mAdapter;

	private Spinner queryReasonSpinner;
	private EditText notes;
	private TextView date;

	/**
	 * Last payment date sent for the claims codes. It starts as today in setUpCalendar and is
	 * replaced by pickerListener; month is zero-based as in Calendar.MONTH.
	 */
	private int year;
	private int month;
	private int day;

	private DatePickerDialog dialog;
	private Calendar calendar;

	private NetworkCheck net;

	/**
	 * Written by mMessageReceiver, but createJSON overwrites it with the first part of
	 * locationForServer before it is sent.
	 */
	private String location;
	private Boolean isInternetOn = false;

	/**
	 * Starts true and is set to false once Query is pressed while the device is unregistered and
	 * online. Nothing here sets it back, so later submits in this instance pass false too.
	 */
	private boolean isRegistered = true;

	@Override
	protected void onResume() {
		// Re-taken on every resume so the static dialog helper targets the screen now in front.
		context = this;
		onBackpressFlag = 1;
		// Stores the same key as onCreate, each time this screen comes to the front.
		SystemUtils.setRecordStartDialog(context, "recordStartQA");
		maxrecordFlag = 1;
		Log.e("Record", SystemUtils.getRecordStartDialog(context));
		super.onResume();
	}

	@Override
	protected void onStop() {
		// The stop runs only when three things hold: the screen is left other than by back, cancel
		// or home-up; a recording was started; and the recording limit has not been reached.
		if (onBackpressFlag == 1) {
			if (AccountSummaryActivity.recordStartFlag == 1) {
				if (AccountSummaryActivity.maxrecordreached == 0) {
					// Stop whichever recording is currently running
					if (CustomerAccountIR.record != null) {

						// Only the first non-null recorder in this order is stopped:
						// CustomerAccountIR, then CustomerAccountNR, then AccountSummaryActivity.
						CustomerAccountIR.stopRecord();

					} else if (CustomerAccountNR.record != null) {

						CustomerAccountNR.stopRecord();

					} else if (AccountSummaryActivity.record != null) {

						AccountSummaryActivity.stopVoiceRecording();

					}
				}
			}
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// LocalBroadcastManager keeps references to its receivers, so both are released here
		// before the activity goes away.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query);
		onBackpressFlag = 1;
		context = this;

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The prompt appears if either the GPS or the network provider is off. Its button opens
		// the location settings and finishes this screen, so the user has to open the query form
		// again afterwards.
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showAlertDialog(QueryActivity.this,
					getString(R.string.enable_location),
					getString(R.string.enable_location_detail),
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

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.query));

		SystemUtils.setRecordStartDialog(context, "recordStartQA");

		// The account reference passed by the caller selects the account. pushQuery and
		// markComplete later read that account's reference.
		String braratroReference = getIntent().getStringExtra(
				"moorcroftreference");

		account = AccountHelper.getInstance(this).getAccount(
				braratroReference);

		// initViews must run first, because setUpCalendar writes into the date label it finds.
		initViews();
		setUpCalendar();

		// Asks the server whether this device id is registered for the id stored under "fo.id".
		RequestApi.getInstance().checkDeviceRegistration(
				SystemUtils.getDeviceID(this), this,
				AppPreferences.getInstance(this).getData("fo.id"));

		// Local Broadcast reciever

		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("recordAutoCompleteQA"));
	}

	private void initViews() {
		queryReasonSpinner = (Spinner) findViewById(R.id.query_reason);
		notes = (EditText) findViewById(R.id.write_notes);
		date = (TextView) findViewById(R.id.selected_date);
		// Spinner rows come from the query codes. A row position indexes mAdapter.getCode both
		// here and in createJSON.
		mAdapter = new SpinnerItemAdapter(this, CodeHelper.getInstance(this)
				.getQueryCodes());
		queryReasonSpinner.setAdapter(mAdapter);
		queryReasonSpinner.setOnItemSelectedListener(this);

		findViewById(R.id.query).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.date).setOnClickListener(this);
	}

	private void setUpCalendar() {
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		dialog = new DatePickerDialog(this, pickerListener, year, month, day);

		// The label starts with today through AppUtils.getDate. After a pick, pickerListener
		// formats the label itself.
		date.setText(AppUtils.getDate(calendar.getTimeInMillis()));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		TextView reason = (TextView) findViewById(R.id.txt_reason);
		// Every branch sets all eleven optional fields to VISIBLE or GONE, so switching codes
		// never leaves fields from the previous code showing. The single amount field is shared:
		// it is labelled as balance for balance disputes and as last payment amount for the two
		// claims codes.
		if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_DISPUTES_DEBT)) {
			reason.setText(getString(R.string.state_reason));
			findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
			findViewById(R.id.reason).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_reason).setVisibility(View.VISIBLE);
			findViewById(R.id.date).setVisibility(View.GONE);
			findViewById(R.id.last_payment_amount).setVisibility(View.GONE);
			findViewById(R.id.txt_last_payment_amount).setVisibility(View.GONE);
			findViewById(R.id.txt_date).setVisibility(View.GONE);
			findViewById(R.id.txt_agency_name).setVisibility(View.GONE);
			findViewById(R.id.agency_name).setVisibility(View.GONE);
			findViewById(R.id.txt_reference_no).setVisibility(View.GONE);
			findViewById(R.id.reference_no).setVisibility(View.GONE);

		} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_DISPUTES_BAL)) {
			reason.setText(getString(R.string.reason_for_difference));
			findViewById(R.id.checkbox).setVisibility(View.GONE);
			findViewById(R.id.txt_reason).setVisibility(View.VISIBLE);
			findViewById(R.id.reason).setVisibility(View.VISIBLE);
			findViewById(R.id.date).setVisibility(View.GONE);
			findViewById(R.id.last_payment_amount).setVisibility(View.VISIBLE);
			((EditText) findViewById(R.id.last_payment_amount))
					.setHint(R.string.balance);
			findViewById(R.id.txt_last_payment_amount).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_last_payment_amount))
					.setText(R.string.balance);
			findViewById(R.id.txt_date).setVisibility(View.GONE);
			findViewById(R.id.txt_agency_name).setVisibility(View.GONE);
			findViewById(R.id.agency_name).setVisibility(View.GONE);
			findViewById(R.id.txt_reference_no).setVisibility(View.GONE);
			findViewById(R.id.reference_no).setVisibility(View.GONE);

		} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_CLAIMS_CLIENT) || mAdapter.getCode(position).contentEquals(AppConstants.QUERY_CLAIMS_BRARATRO)) {
			reason.setText(getString(R.string.reason_for_difference));
			findViewById(R.id.txt_reason).setVisibility(View.GONE);
			findViewById(R.id.checkbox).setVisibility(View.GONE);
			findViewById(R.id.reason).setVisibility(View.GONE);
			findViewById(R.id.date).setVisibility(View.VISIBLE);
			findViewById(R.id.last_payment_amount).setVisibility(View.VISIBLE);
			((EditText) findViewById(R.id.last_payment_amount))
					.setHint(R.string.last_payment_amt);
			findViewById(R.id.txt_last_payment_amount).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txt_last_payment_amount))
					.setText(R.string.last_payment_amt);
			findViewById(R.id.txt_date).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_agency_name).setVisibility(View.GONE);
			findViewById(R.id.agency_name).setVisibility(View.GONE);
			findViewById(R.id.txt_reference_no).setVisibility(View.GONE);
			findViewById(R.id.reference_no).setVisibility(View.GONE);

		} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_ANOTHER_AGENCY)) {
			findViewById(R.id.txt_reason).setVisibility(View.GONE);
			findViewById(R.id.checkbox).setVisibility(View.GONE);
			findViewById(R.id.reason).setVisibility(View.GONE);
			findViewById(R.id.date).setVisibility(View.GONE);
			findViewById(R.id.txt_agency_name).setVisibility(View.VISIBLE);
			findViewById(R.id.agency_name).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_reference_no).setVisibility(View.VISIBLE);
			findViewById(R.id.reference_no).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_date).setVisibility(View.GONE);
			findViewById(R.id.last_payment_amount).setVisibility(View.GONE);
			((EditText) findViewById(R.id.last_payment_amount))
					.setHint(R.string.balance);
			findViewById(R.id.txt_last_payment_amount).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txt_last_payment_amount))
					.setText(R.string.balance);

		} else {
			findViewById(R.id.txt_reference_no).setVisibility(View.GONE);
			findViewById(R.id.reference_no).setVisibility(View.GONE);
			findViewById(R.id.txt_agency_name).setVisibility(View.GONE);
			findViewById(R.id.agency_name).setVisibility(View.GONE);
			findViewById(R.id.txt_reason).setVisibility(View.GONE);
			findViewById(R.id.checkbox).setVisibility(View.GONE);
			findViewById(R.id.reason).setVisibility(View.GONE);
			findViewById(R.id.date).setVisibility(View.GONE);
			findViewById(R.id.last_payment_amount).setVisibility(View.GONE);
			findViewById(R.id.txt_last_payment_amount).setVisibility(View.GONE);
			findViewById(R.id.txt_date).setVisibility(View.GONE);
		}
	}

	/**
	 * Listens for the "recordAutoCompleteQA" action registered in onCreate and shows the
	 * recording-limit notice.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			recordCompleteDialog();
		}
	};
	
	/**
	 * Stores the "location" extra of a received broadcast in location.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			location = intent.getStringExtra("location");
		}
	};
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.query:
			// If the device is unregistered and online, the query is still queued with
			// isRegistered false, so markComplete will not close the screen. An error dialog then
			// appears whose button turns off the alarm, logs out and opens the splash screen. In
			// every other case the query goes ahead with the current isRegistered value.
			if (!SystemUtils.isRegistered(QueryActivity.this)) {
				if (SystemUtils.isConnectedToInternet(QueryActivity.this)) {

					isRegistered = false;

					proceedAhead(isRegistered);
					System.out.println("You are unregistered");

					showAlertDialog(QueryActivity.this,
							getString(R.string.error),
							getString(R.string.pending_post_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent splashIntent = new Intent(
											QueryActivity.this,
											SplashActivity.class);

									SystemUtils.turnOffAlarmManager(QueryActivity.this);
									AppPreferences.getInstance(QueryActivity.this).setLoggedIn(false);

									startActivity(splashIntent);

								}
							}, "Ok", false);

				} else {

					proceedAhead(isRegistered);

				}

			} else {

				proceedAhead(isRegistered);

			}
			break;

		case R.id.cancel:
			onBackPressed();
			break;

		case R.id.date:
			// Opens the picker built in setUpCalendar. It can only be tapped while the claims
			// codes show the date row.
			dialog.show();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the flag so onStop leaves the recording running. Cancel and home-up also come
		// through here.
		onBackpressFlag = 0;
		super.onBackPressed();
	}

	/**
	 * Each code has its own required fields. Disputes-debt needs a reason. Disputes-balance needs
	 * a reason plus an amount that passes isEmptyOrNumber. Both claims codes need such an amount.
	 * Another-agency needs only the agency name, and "other" needs nothing. On success Query is
	 * disabled to block a second submit, then the query is queued before the account is marked
	 * complete. On failure a dialog appears and the button stays enabled. A code outside these
	 * does nothing.
	 */
	private void proceedAhead(boolean isRegistered) {
		Code item = (Code) queryReasonSpinner.getSelectedItem();
		String code = item.getCode();
		if (code.contentEquals(AppConstants.QUERY_DISPUTES_DEBT)) {
			TextView reason = (TextView) findViewById(R.id.reason);
			if (TextUtils.isEmpty(reason.getText())) {
				showDialog(QueryActivity.this, R.string.invalid_details,
						R.string.fill_details);
			} else {
				findViewById(R.id.query).setEnabled(false);
				pushQuery(isRegistered);
				markComplete(isRegistered);
			}
		} else if (code.contentEquals(AppConstants.QUERY_DISPUTES_BAL)) {
			TextView reason = (TextView) findViewById(R.id.reason);
			TextView amount = (TextView) findViewById(R.id.last_payment_amount);
			if ((TextUtils.isEmpty(reason.getText()))
					|| (TextUtils.isEmpty(amount.getText())) || !isEmptyOrNumber(amount.getText().toString())) {
				showDialog(QueryActivity.this, R.string.invalid_details,
						R.string.fill_details);
			} else {
				findViewById(R.id.query).setEnabled(false);
				pushQuery(isRegistered);
				markComplete(isRegistered);
			}
		}  else if (code.contentEquals(AppConstants.QUERY_CLAIMS_CLIENT) || code.contentEquals(AppConstants.QUERY_CLAIMS_BRARATRO)) {
			TextView last_payment_amount = (TextView) findViewById(R.id.last_payment_amount);
			if ((TextUtils.isEmpty(last_payment_amount.getText())) || !isEmptyOrNumber(last_payment_amount.getText().toString())) {
				showDialog(QueryActivity.this, R.string.invalid_details,
						R.string.fill_details);
			} else {
				findViewById(R.id.query).setEnabled(false);
				pushQuery(isRegistered);
				markComplete(isRegistered);
			}
		} else if (code.contentEquals(AppConstants.QUERY_ANOTHER_AGENCY)) {
			TextView agency_name = (TextView) findViewById(R.id.agency_name);
			if ((TextUtils.isEmpty(agency_name.getText()))) {
				showDialog(QueryActivity.this, R.string.invalid_details,
						R.string.fill_details);
			} else {
				findViewById(R.id.query).setEnabled(false);
				pushQuery(isRegistered);
				markComplete(isRegistered);
			}
		} else if (code.contentEquals(AppConstants.QUERY_OTHER)) {
			findViewById(R.id.query).setEnabled(false);
			pushQuery(isRegistered);
			markComplete(isRegistered);
		}
	}

	private void pushQuery(boolean isRegistered) {
		// The timer flag is set and any recording is stopped before the request is queued.
		SystemUtils.setTimerStop(this, "1");
		SystemUtils.stopRecord(context);
		// With an account reference of AB123 this gives "api/customers/AB123/queries".
		String path = String.format("api/customers/%s/queries",
				account.getMoorcroftreference());
		ServerQuery serverQuery = new ServerQuery(path, createJSON(queryReasonSpinner
				.getSelectedItemPosition()).toString(), 1);
		// The listener is null, so this screen gets no callback about the send itself.
		ServerQueryHelper.getInstance(this).pushQuery(serverQuery,
				null, isRegistered);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home-up goes through onBackPressed so it clears onBackpressFlag just like the back key.
		case android.R.id.home:	
			onBackPressed();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The activity closes with RESULT_OK only when completion succeeds and the device was
	 * registered. In the unregistered case it stays open behind the error dialog. A failure
	 * callback does nothing, so the screen stays open with Query still disabled.
	 */
	private void markComplete(final boolean isRegistered) {
		AccountHelper.getInstance(this).markCompleted(
				account.getMoorcroftreference(), true,
				new OnQueryCompleteListener() {

					@Override
					public void OnQueryFailed(int type) {
					}

					@Override
					public void OnQueryCompleted(int type) {
						if(isRegistered) {
						setResult(Activity.RESULT_OK);
						finish();
						}

					}

				});
	}

	public JSONObject createJSON(int position) {
		
		// Location string is "location|age|accuracy[|provider]"
		String locationInfo = locationService.locationForServer();
		// The pipe is escaped because split takes a regex. "L|12.5|30|gps" gives location L, age
		// 12.5, accuracy 30 and provider gps. With only three parts the provider stays empty.
		String locationParts[] = locationInfo.split("\\|");
		location = locationParts[0];
		
		double age = 0.0;
		if(locationParts[1]!=null)
		age = Double.parseDouble(locationParts[1]);
		
		int accuracy = 0;
		if(locationParts[2]!=null)
		accuracy = Integer.parseInt(locationParts[2]);
		
		String provider = "";
		if(locationParts.length>=4)
		if(locationParts[3]!=null)
		provider = locationParts[3];

		// The month is zero-based, so it gets +1 and both month and day are zero-padded. Month
		// index 2 and day 5 give Y-03-05 for year Y.
		String lastPayDate = year + "-"
				+ (((month + 1) < 10) ? ("0" + (month + 1)) : (month + 1))
				+ "-" + ((day < 10) ? ("0" + day) : (day));

		// Date Format
		String querydate = AppUtils.getTodayDate("yyyy-MM-dd");
		JSONObject json = new JSONObject();
		try {
			// querycode comes from the selected item, while the branches below look up the code by
			// position. Both read the same spinner.
			Code item = (Code) queryReasonSpinner.getSelectedItem();
			json.put("querycode", item.getCode());
			json.put("querydate", querydate);

			if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_DISPUTES_DEBT)) {
				
				json.put("statedreason",
						((EditText) findViewById(R.id.reason)).getText()
								.toString());
				// Always sent as a boolean that mirrors the checkbox, including when it is
				// unticked.
				if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
					json.put("copyrequired", true);
				} else {
					json.put("copyrequired", false);
				}
			
			} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_DISPUTES_BAL)) {
				json.put("statedreason",
						((EditText) findViewById(R.id.reason)).getText()
								.toString());
				String balanceString = ((EditText) findViewById(R.id.last_payment_amount))
								.getText().toString();
				Double balance = Double.parseDouble(balanceString);
				// Two decimals with a dot, so an entry of 12.5 is sent as "12.50". proceedAhead
				// has already refused an entry that parseDouble cannot read.
				balanceString = formatDecimal(balance);
				json.put("balance", balanceString);
			} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_CLAIMS_CLIENT) || mAdapter.getCode(position).contentEquals(AppConstants.QUERY_CLAIMS_BRARATRO)) {

				String lastPaymentAmountString = ((EditText) findViewById(R.id.last_payment_amount))
						.getText().toString();
				Double lastPaymentAmount = Double.parseDouble(lastPaymentAmountString);
				// Formatted the same way as the balance above.
				lastPaymentAmountString = formatDecimal(lastPaymentAmount);
				json.put("pastpaymentamount", lastPaymentAmountString);

				// Uses the picked date, or today if the picker was never used.
				json.put("pastpaymentdate", lastPayDate);
				
			} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_ANOTHER_AGENCY)) {

				json.put("agencyname",
						((EditText) findViewById(R.id.agency_name)).getText()
								.toString());
				// The reference number is not required by proceedAhead, so it may be an empty
				// string.
				json.put("referencenumber",
						((EditText) findViewById(R.id.reference_no)).getText()
								.toString());
			} else if (mAdapter.getCode(position).contentEquals(AppConstants.QUERY_OTHER)) {
				// Nothing to send to server.
			}
			// Notes are sent for every code, even when empty.
			json.put("notes", notes.getText().toString());
			
			if(!TextUtils.isEmpty(location)){
			Log.d("Query location is : ", location);	
			}
			
			json.put("gpslocation", location);
			
			// Accuracy, age and provider stay 0, 0.0 and "" unless the location string carried
			// them.
			json.put("LocAccuracy", accuracy);
			json.put("LocAge", age);
			json.put("LocProvider", provider);

			System.out.println("JSON OBJCT: " + json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On a JSONException the stack trace is printed and the object built up to that point is
		// returned.
		return json;
	}

	/**
	 * Saves the chosen date into the fields that createJSON reads. The calendar is set first so
	 * that getMonthName sees the new month. The label is the day padded to two digits, then the
	 * month name, then the year, joined by dashes.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			calendar.set(selectedYear, selectedMonth, selectedDay);
			date.setText(new StringBuilder().append(day < 10 ? "0" + day : day)
					.append("-").append(getMonthName(calendar)).append("-")
					.append(year).toString());
		}
	};

	/**
	 * Uses the static context, the instance that last ran onCreate or onResume, and does nothing
	 * if that activity is finishing. The dialog cannot be cancelled, so only its OK button closes
	 * it.
	 */
	public static void recordCompleteDialog() {
		if (!((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.alert)
					.setMessage(R.string.max_reach_record)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setCancelable(false).show();
		}

	}
}
