/*
 * Shows one account's details for a reconnection visit and lets the agent start and stop a voice
 * recording while viewing it. onCreate loads the account by the reference in the launching intent,
 * fills the screen in setData and builds a countdown timer if a recording is already running;
 * onCreateOptionsMenu then starts that timer and shows either the record item or the stop item.
 * Taps on options, notes and address open other activities, and a successful report, query, offer,
 * abort or form result finishes this screen with RESULT_OK. Recording state lives in static fields
 * here and in AccountSummaryActivity and in SystemUtils preference strings, so startRecording and
 * stopRecord rely on onCreate and onCreateOptionsMenu having already set context and the menu
 * items.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.fragments.OnOptionsItemClickListener;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.util.concurrent.TimeUnit;

public class CustomerAccountNR extends BaseActivity implements View.OnClickListener,AppConstants
{

	/**
	 * Runs when the "recordAutoCompleteNR" local broadcast arrives, which is registered in
	 * onCreate and unregistered in onDestroy, and shows the maximum-length alert.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent)
		{
			recordCompleteDialog();
		}
	};

	private AccountDataObject account;
	/**
	 * These static views, dialogs, timer and menu items are shared with the static recording
	 * methods below, so each belongs to whichever instance last ran onCreate, onCreateOptionsMenu
	 * or recordingAlertDialogBox.
	 */
	public static TextView yesButton, noButton;
	public static Dialog recordDialogNR, profileDialogFromNR;
	public static TextView displaytimeview;
	public static Handler handlerForEnableStopRecord = new Handler();
	/**
	 * Holds the delayed task that re-enables the record or stop item; each start or stop replaces
	 * it.
	 */
	public static Runnable runnableForEnableStopRecord = null;
	public static MyCounter myTimer = null;
	public static int maxrecordFlag = 1;
	/**
	 * Reassigned in onCreate and onResume so the static methods work against the screen currently
	 * in front.
	 */
	public static Context context;
	public static MenuItem record, stopRecordItem;
	/**
	 * True when the user is leaving through in-app navigation or back; onStop only stops an active
	 * recording while this is false. onResume resets it to false, and the record and stop menu
	 * actions keep it false.
	 */
	public boolean onbackFlag;

	public static boolean cancelTimerFlagForNR;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_account_nr);
		context = this;

		// Marks this screen as the one currently owning the recording-start dialog; onResume sets
		// the same marker again when the screen returns.
		SystemUtils.setRecordStartDialog(context, "recordStartNR");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String braratroReference = getIntent().getStringExtra("moorcroftreference");
		// Registered before the account is loaded so an automatic stop during setup still reaches
		// recordCompleteDialog.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("recordAutoCompleteNR"));
		cancelTimerFlagForNR = false;
		account = AccountHelper.getInstance(this).getAccount(braratroReference);

		// The title is the name of the reconnection type taken from the account's instruction
		// rules.
		getActionBar().setTitle(reconnectionTypeName(account.getInstructionrules().getReconnectiontype()));
		onbackFlag =true;
		
		Log.e("Record", SystemUtils.getRecordStartDialog(context));

		initViews();
		setData();
		// When a recording is already running, the timer resumes from the remaining time saved by
		// the previous screen's onTick, minus 500 ms; for example 60000 becomes 59500. It is only
		// created here and is started in onCreateOptionsMenu.
		if (AccountSummaryActivity.recordStartFlag == 1) {
			myTimer = new MyCounter(AccountSummaryActivity.timer_data - 500, 1000);

		}


	}

	@Override
	protected void onDestroy()
	{
		// Unregistering the receiver and cancelling the timer keep the broadcast and later ticks
		// from touching this screen after it is destroyed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		cancelTimer();

		if (profileDialogFromNR != null)
			profileDialogFromNR.dismiss();

		super.onDestroy();
	}

	/**
	 * Fills every detail field from the account and is called again after a successful edit, so it
	 * must not assume the fields start empty.
	 */
	private void setData()
	{
		TextView messageToAgentView = (TextView) findViewById(R.id.messagetoagent);
		setVisibility(account.getInstructionrules().getMessagetoagent(), messageToAgentView);

		TextView messageToAgentBodyView = (TextView) findViewById(R.id.messagetoagentbody);
		setVisibility(account.getInstructionrules().getMessagetoagentbody(), messageToAgentBodyView);

		TextView braratroReferenceView = (TextView) findViewById(R.id.braratro_reference);
		setVisibility(account.getMoorcroftreference(), braratroReferenceView);

		TextView debtorsNameView = (TextView) findViewById(R.id.debtors_name);
		setVisibility(account.getDebtorsname(), debtorsNameView);

		TextView addressView = (TextView) findViewById(R.id.address);
		setVisibility(buildAddress(account), addressView);

		TextView balanceOutstandingView = (TextView) findViewById(R.id.balance_outstanding);
		// A balance with no value is skipped, so the view keeps whatever the layout gave it;
		// otherwise the view shows the currency string and the formatted amount joined by a space.
		if (account.getBalance() != null) 
		{
			String bal = formatDecimal(account.getBalance());
			setVisibility(getString(R.string.currency) + " " + bal, balanceOutstandingView);
		}

		TextView clientNameView = (TextView) findViewById(R.id.client_name);
		setVisibility(clientNameView, account.getClient());

		TextView clientReferenceView = (TextView) findViewById(R.id.client_reference);
		setVisibility(clientReferenceView, account.getClientreference());

		TextView detailView = (TextView) findViewById(R.id.detail);
		setVisibility(account.getReferenceline1(), detailView);
		// Appends the second reference line after a newline to the text that setVisibility left in
		// the view, so both lines end up in one view.
		detailView.setText(detailView.getText() + "\n" + account.getReferenceline2());

		TextView lastPaymentDateView = (TextView) findViewById(R.id.last_payment_date);
		setVisibility(lastPaymentDateView, account.getLastpaymentdate());
		// The date is converted from the "yyyy-MM-dd'T'HH:mm:ss" pattern to a day, full month name
		// and year; an empty value keeps what setVisibility set.
		if (!TextUtils.isEmpty(account.getLastpaymentdate())) 
		{
			lastPaymentDateView.setText(AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss", "dd-MMMM-yyyy", account.getLastpaymentdate()));
		}

		TextView lastPaymentAmtView = (TextView) findViewById(R.id.last_payment_amt);
		if (account.getLastpaymentamount() != null) 
		{
			String amt = formatDecimal(account.getLastpaymentamount());
			setVisibility(getString(R.string.currency) + " " + amt, lastPaymentAmtView);
		}

		TextView lastVisitDateView = (TextView) findViewById(R.id.last_visit_date);
		setVisibility(lastVisitDateView, account.getDateoflastvisit());
		if (!TextUtils.isEmpty(account.getDateoflastvisit())) {
			lastVisitDateView.setText(AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss", "dd-MMMM-yyyy", account.getDateoflastvisit()));
		}

		TextView totalVisitsView = (TextView) findViewById(R.id.total_visits);
		setVisibility(totalVisitsView, account.getTotalpreviousvisits().toString());
	}

	/**
	 * Only these three views react to taps, and all three go through onClick.
	 */
	private void initViews() 
	{
		findViewById(R.id.view_notes).setOnClickListener(this);
		findViewById(R.id.options).setOnClickListener(this);
		findViewById(R.id.address).setOnClickListener(this);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		// The home, options, notes, address and profile paths set onbackFlag to true so that
		// onStop leaves a running recording alone when another screen opens.
		case android.R.id.home:
			onbackFlag = true;
			onBackPressed();
			break;
		// Stopping needs confirmation in recordingAlertDialogBox and does not stop anything
		// directly.
		case R.id.stopRecord:
		{
			onbackFlag=false;
			recordingAlertDialogBox();
		}
		break;

		case R.id.record:
		{
			// Fetches the recording details, sets the manual stop flag to "0" and then starts
			// recording at once.
			RequestApi.getInstance().getRecordingDetails(context);
			onbackFlag=false;
			SystemUtils.setManualRecordStopFlag(context, "0");
			startRecording();
		}
		break;

		case R.id.action_profile:
			onbackFlag=true;
			Intent profileIntent = new Intent(this, ShowProfile.class);
			String Operative_ID = AppPreferences.getInstance(this).getData("fo.id");
			profileIntent.putExtra("operative_id", Operative_ID);
			startActivity(profileIntent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		case R.id.options:
		{
			onbackFlag=true;
			// Turns on all five entries of the options dialog and passes the account reference
			// along with them.
			final Bundle bundle = new Bundle();
			bundle.putBoolean("report", true);
			bundle.putBoolean("abort", true);
			bundle.putBoolean("query", true);
			bundle.putBoolean("edit", true);
			bundle.putBoolean("payment",true);
			bundle.putString("moorcroftreference", account.getMoorcroftreference());

			showOptionsDialog(bundle, account.getMoorcroftreference(), new OnOptionsItemClickListener() 
			{
				@Override
				public void onReport() {

					Intent intent = new Intent(CustomerAccountNR.this, ReportActivity.class);
					intent.putExtra(REQUEST, REQUEST_AFTER_DATA_PROTECTION);
					intent.putExtra("moorcroftreference", account.getMoorcroftreference());
					startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
				}

				@Override public void onQuery()
				{
					Intent intent = new Intent(CustomerAccountNR.this, QueryActivity.class);
					intent.putExtra("moorcroftreference", account.getMoorcroftreference());
					startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
				}

				@Override public void onPayment()
				{
					// With no payment plan, a required I&E form takes priority; an account that is
					// not yet updated goes to offer selection, and any other case gets an error
					// alert. An existing plan opens its summary with "checkplan" set.
					if (account.getPaymentplan() == null)
					{
						if (account.getInstructionrules().getIeformrequired())
						{
							Intent intent = new Intent(CustomerAccountNR.this, FormContactDetails.class);
							intent.putExtra("moorcroftreference", account.getMoorcroftreference());
							// Uses the I&E request code, which onActivityResult also treats as
							// completing the account.
							startActivityForResult(intent, REQUEST_COMPLETE_IEFORM);
						} else if (!account.isUpdated())
						{
							Intent intent = new Intent(CustomerAccountNR.this, OfferSelection.class);
							intent.putExtra("moorcroftreference", account.getMoorcroftreference());
							startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
						} else {
							showAlertDialog(CustomerAccountNR.this, getString(R.string.error_string), getString(R.string.payment_unavailable), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}, getString(R.string.ok));
						}
					} else 
					{
						Intent intent = new Intent(CustomerAccountNR.this, OfferSummary.class);
						intent.putExtra("paymentmethodcode", account.getPaymentplan().getPaymenttype());
						intent.putExtra("paymentplanid", account.getPaymentplan().getPaymentplanid());
						intent.putExtra("paymentfrequencycode", account.getPaymentplan().getPaymentfrequency());
						intent.putExtra("paymentamount", account.getPaymentplan().getOfferamount());
						intent.putExtra("moorcroftreference", account.getMoorcroftreference());
						intent.putExtra("startdate", account.getPaymentplan().getCreateddate());
						intent.putExtra("checkplan", true);
						startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
					}
				}

				@Override public void onEdit()
				{
					Intent intent = new Intent(CustomerAccountNR.this, UpdateAccount.class);
					intent.putExtra("moorcroftreference", account.getMoorcroftreference());
					startActivityForResult(intent, REQUEST_UPDATE_ACCOUNT);
				}

				@Override public void onAbort()
				{
					Intent intent = new Intent(CustomerAccountNR.this, AbortActivity.class);
					intent.putExtra("moorcroftreference", account.getMoorcroftreference());
					startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
				}
			});
		}
		break;

		case R.id.address:
			onbackFlag = true;
			startActivity(new Intent(this, MapActivity.class).putExtra("braratroReferenceNumber", account.getMoorcroftreference()));
			break;

		case R.id.view_notes:
		{
			onbackFlag = true;
			Intent intent = new Intent(this, ViewNote.class);
			intent.putExtra("moorcroftreference", account.getMoorcroftreference());
			startActivity(intent);
		}
		break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 100 covers report, query, offer and abort, and 200 the I&E form chain. A
		// successful result finishes this screen and passes RESULT_OK back up the chain.
		if ((requestCode == REQUEST_COMPLETE_ACCOUNT || requestCode == REQUEST_COMPLETE_IEFORM) && resultCode == RESULT_OK) 
		{
			setResult(RESULT_OK);
			finish();
		}

		// Only an account edit (300) reloads the displayed fields.
		if (requestCode == REQUEST_UPDATE_ACCOUNT && resultCode == RESULT_OK)
		{
			setData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.account_list, menu);
		menu.findItem(R.id.action_sync).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_logout).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_profile).setEnabled(true).setVisible(true);
		record = menu.findItem(R.id.record).setEnabled(true).setVisible(false);
		stopRecordItem = menu.findItem(R.id.stopRecord).setEnabled(true).setVisible(false);
		// The timer text view is built again each time the menu is created, so the timer and the
		// static methods always write into the current action bar.
		displaytimeview = new TextView(this);
		displaytimeview.setOnClickListener(this);
		displaytimeview.setPadding(5, 0, 5, 0);
		displaytimeview.setTypeface(null, Typeface.BOLD);
		displaytimeview.setTextSize(14);

		// Adds the timer as an action view with item id 1 and order 1, always shown in the action
		// bar.
		menu.add(0, 1, 1, "Timer").setActionView(displaytimeview).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (AccountSummaryActivity.recordStartFlag == 1) {
			if (displaytimeview != null) {

				displaytimeview.setVisibility(View.VISIBLE);
				displaytimeview.setText("");
			}
			// Starts the timer built in onCreate; when recordStartFlag is 1, onCreate has already
			// set myTimer.
			myTimer.start();

		} else {
			displaytimeview.setText("");
		}

		// Only one of the record and stop items is shown, depending on whether a recording is
		// running.
		if (AccountSummaryActivity.recordStartFlag == 0) {
			record.setVisible(true);
		} else {
			stopRecordItem.setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}


	/**
	 * Does nothing unless a recording is running; it then marks the state "3", cancels the timer,
	 * hides the timer text and stops the voice recording.
	 */
	public static void stopRecord() {

		if (AccountSummaryActivity.recordStartFlag == 1) {

			SystemUtils.setRecordStartonOtherActivity(context, "3");
			cancelTimer();
			if (displaytimeview != null) {
				displaytimeview.setVisibility(View.GONE);
				displaytimeview.setText("");
			}
			AccountSummaryActivity.activityFlag = false;
			AccountSummaryActivity.handlerFlag = false;

			AccountSummaryActivity.stopVoiceRecording();

			stopRecordItem.setEnabled(false).setVisible(false);
			// The record item comes back disabled and is enabled 2500 ms later through the shared
			// handler, which keeps a new recording from starting straight after a stop.
			record.setVisible(true).setEnabled(false);
			// Re-enable the record item after a short delay
			runnableForEnableStopRecord = new Runnable() {
				public void run() {
					try {

						record.setVisible(true).setEnabled(true);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			handlerForEnableStopRecord.postDelayed(runnableForEnableStopRecord, 2500);
		}
	}

	/**
	 * Marks the state "1", starts the timer if a maximum time is stored, starts the voice
	 * recording and swaps the menu items.
	 */
	public static void startRecording() {


		AccountSummaryActivity.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SystemUtils.setRecordStartonOtherActivity(context, "1");
		if (AccountSummaryActivity.prefs.contains("maxTime")) {
			// The stored maxTime is in minutes; for example 5 becomes 5 × 60 × 1000 = 300000 ms
			// for the countdown.
			long time = (AccountSummaryActivity.prefs.getInt("maxTime", 0)) * 60 * 1000;
			if (displaytimeview != null) {
				displaytimeview.setText("");
				displaytimeview.setVisibility(View.VISIBLE);
			}
			myTimer = new MyCounter(time, 1000);
			myTimer.start();

		}

		AccountSummaryActivity.activityFlag = false;
		AccountSummaryActivity.handlerFlag = false;
		AccountSummaryActivity.startVoiceRecording();
		record.setEnabled(false).setVisible(false);
		// The stop item is shown disabled and enabled 1500 ms later through the shared handler.
		stopRecordItem.setVisible(true).setEnabled(false);
		// Re-enable the stop item after a short delay
		runnableForEnableStopRecord = new Runnable() {
			@Override
			public void run() {

				try {
					stopRecordItem.setEnabled(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		handlerForEnableStopRecord.postDelayed(runnableForEnableStopRecord, 1500);
	}


	/**
	 * Any error while dismissing the dialog or stopping the recording is ignored, so super.onStop
	 * still runs.
	 */
	protected void onStop() {

		try
		{
			if (profileDialogFromNR != null)
				profileDialogFromNR.dismiss();

			// A recording is stopped only when the screen is left by a path other than the ones
			// that set onbackFlag.
			if (!onbackFlag) {
				if (AccountSummaryActivity.recordStartFlag == 1) {
					stopRecord();
				}
			}
		} catch (Throwable e)
		{}
		super.onStop();
	}




	protected void onResume() {
		context = this;

		SystemUtils.setRecordStartDialog(context, "recordStartNR");
		Log.e("Record", SystemUtils.getRecordStartDialog(context));
		// Clears the timer text once AccountSummaryActivity reports that the maximum recording
		// length was reached.
		if (AccountSummaryActivity.maxrecordreached == 1 && displaytimeview != null) {
			displaytimeview.setText("");
		}
		onbackFlag =false;
		super.onResume();
	}

	public void onBackPressed() {
		onbackFlag =true;

		// Cancelling only stops the countdown here; the recording state string is updated below
		// for the previous screen to read.
		cancelTimer();

		// "1" (started) and "3" (stopped) here reset to "0", anything else becomes "2"
		if (!"1".equalsIgnoreCase(SystemUtils.getRecordStartonOtherActivity(context))
				&& !"3".equalsIgnoreCase(SystemUtils.getRecordStartonOtherActivity(context))) {
			SystemUtils.setRecordStartonOtherActivity(context, "2");

		} else {
			SystemUtils.setRecordStartonOtherActivity(context, "0");
		}


		super.onBackPressed();
	}

	/**
	 * Builds a new confirmation dialog on each call; Yes sets the manual stop flag to "1" before
	 * stopRecord, and No only closes the dialog.
	 */
	public void recordingAlertDialogBox() {


		// A finishing activity cannot show a dialog, so the request is dropped.
		if (!isFinishing()) {

			recordDialogNR = new Dialog(this);
			recordDialogNR.setCancelable(false);
			recordDialogNR.setTitle(R.string.alert);
			recordDialogNR.setContentView(R.layout.alert_dialog);

			yesButton = (TextView) recordDialogNR.findViewById(R.id.yes);
			noButton = (TextView) recordDialogNR.findViewById(R.id.no);



			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SystemUtils.setManualRecordStopFlag(context, "1");
					stopRecord();
					recordDialogNR.dismiss();

				}
			});

			noButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					recordDialogNR.dismiss();
				}
			});

			recordDialogNR.show();
		}
	}

	/**
	 * Casts the shared context to an Activity, which holds because onCreate and onResume assign
	 * the activity itself.
	 */
	public static void recordCompleteDialog() {

		if (!((Activity) context).isFinishing()) {

			displaytimeview.setText("");
			new AlertDialog.Builder(context)
			.setTitle(R.string.alert)
			.setMessage(R.string.max_reach_record)
			.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setCancelable(false).show();

		}
	}

	/**
	 * Counts down once a second, showing the remaining time and saving it in
	 * AccountSummaryActivity.timer_data so the next screen can carry on from the same point.
	 */
	public static class MyCounter extends CountDownTimer
	{
		public MyCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override public void onFinish() {

			// When the countdown ends it only cancels itself; it does not stop the recording.
			cancelTimer();
		}

		@Override public void onTick(long millisUntilFinished) {
			// Shows whole minutes and leftover seconds as two digits; for example 125000 ms gives
			// 2 minutes and 125 − 120 = 5 seconds, shown as "2 : 05 ".
			displaytimeview.setText(String.format("%d : %02d ", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
			AccountSummaryActivity.timer_data = millisUntilFinished;
		}
	}

	/**
	 * Safe to call before any timer exists, because a null timer is skipped.
	 */
	public static void cancelTimer() {
		if (myTimer != null) {
			myTimer.cancel();
		}
	}

}
