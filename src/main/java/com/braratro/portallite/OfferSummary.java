/*
 * Shows a customer's offer, either from an income-and-expenditure form bundle passed as the
 * "ieform" extra or from plain payment-plan extras, and on Done routes the user by payment method
 * code. Code T opens DirectDebit and codes C and X open RecordPayment, each for a result. Any
 * other code queues the IE form and/or payment plan through ServerQueryHelper; when the device is
 * not registered but is online, it also shows an error dialog that logs the user out to
 * SplashActivity. A finished push marks the account paid and completed through AccountHelper and
 * can close the screen with RESULT_OK. The static context field and the local broadcast
 * "recordAutoCompleteOS" let recordCompleteDialog alert on the current instance, while
 * onBackpressFlag decides whether onStop stops a voice recording held by other activities.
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
import android.widget.TextView;

import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferSummary extends BaseActivity implements View.OnClickListener, APIConstants {
	/**
	 * IE form data from the "ieform" extra, or null when the screen is opened with plain
	 * payment-plan extras; that null picks the plain path in setText, onClick and the Done routes.
	 */
	private Bundle bundle;
	private String paymentType;
	private double totalIncome;
	private double totalOutgoings;
	private double disposableIncome;
	private String braratroReference;
	private String startdate;
	private String paymentfrequency;
	private Double paymentamount;
	/**
	 * Starts true and is set false only in the unregistered-and-online branch of onClick; it is
	 * passed to each push and decides whether a completed push closes the screen with RESULT_OK.
	 */
	private boolean isRegistered = true;
	/**
	 * Static reference to the latest instance, set in onCreate and onResume, which the static
	 * recordCompleteDialog uses to build its alert.
	 */
	public static Context context;
	public static int maxrecordFlag=1;
	/**
	 * 1 while the screen is left by other means, 0 after back or the new IE form button; onStop
	 * stops the recording only while it is 1.
	 */
	public int onBackpressFlag;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offer_summary);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.view_offer));

		// Read before setText, which uses it to pick between the bundle keys and the plain extras.
		bundle = getIntent().getBundleExtra("ieform");
		setText();
		
		OfferSummary.context = OfferSummary.this;
		
		onBackpressFlag=1;
		SystemUtils.setRecordStartDialog(OfferSummary.this, "recordStartOS");
		
		findViewById(R.id.done).setOnClickListener(this);

		// The new IE form button is offered only when no IE form bundle came in.
		if (bundle == null) {
			findViewById(R.id.new_ie).setVisibility(View.VISIBLE);
			findViewById(R.id.new_ie).setOnClickListener(this);
		} else {
			findViewById(R.id.new_ie).setVisibility(View.GONE);
		}
		String agentId = AppPreferences.getInstance(this).getData("fo.id");

		RequestApi.getInstance().checkDeviceRegistration(
				SystemUtils.getDeviceID(this), this, agentId);

		// Registered here and unregistered in onDestroy, so the max-recording alert can show for
		// the whole life of the screen.
		LocalBroadcastManager.getInstance(this).registerReceiver(
			      mReceiver, new IntentFilter("recordAutoCompleteOS"));

	}

	@Override
	protected void onStop() {
		// Stops the recording of the first of CustomerAccountIR, CustomerAccountNR or
		// AccountSummaryActivity that holds one, but only if the screen was not left by back or
		// the new IE form button, a recording was started, and the maximum was not reached.
		if(onBackpressFlag==1 && AccountSummaryActivity.recordStartFlag==1 && AccountSummaryActivity.maxrecordreached==0)
		{
			if (CustomerAccountIR.record != null) {
				CustomerAccountIR.stopRecord();
			}
			else if (CustomerAccountNR.record != null) {
				CustomerAccountNR.stopRecord();
			}
			else if (AccountSummaryActivity.record != null) {
				AccountSummaryActivity.stopVoiceRecording();
			}
		}
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		// Coming back to this screen resets the flag, so a later onStop can stop the recording
		// again.
		onBackpressFlag=1;
		context = OfferSummary.this;
		SystemUtils.setRecordStartDialog(OfferSummary.this, "recordStartOS");
		Log.e("Record", SystemUtils.getRecordStartDialog(context));
		maxrecordFlag=1;
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	private void setText() {
		TextView tv = (TextView) findViewById(R.id.summary);

		// onCreate sets the title to view_offer before calling this, so the summary shows
		// ie_summary only when that string matches the title text.
		if (getActionBar().getTitle().equals(getString(R.string.ie_summary)))
			tv.setText(getString(R.string.ie_summary));
		else
			tv.setText(getString(R.string.view_offer));

		paymentType = "";
		// The two sources use different keys: the bundle has method and offerfrequency, while the
		// plain extras have paymentmethodcode and paymentfrequencycode.
		if (bundle != null){
			paymentType = bundle.getString("method");

			braratroReference = bundle.getString("moorcroftreference");
			startdate = bundle.getString("startdate");
			paymentfrequency = bundle.getString("offerfrequency");
			// Defaults to 0 when absent; in the bundle path a zero amount leaves the offer block
			// unfilled below.
			paymentamount = bundle.getDouble("offeramount", 0);
		}
		else
		{
			paymentType = getIntent().getStringExtra("paymentmethodcode");
			braratroReference = getIntent().getStringExtra("moorcroftreference");
			startdate = getIntent().getStringExtra("startdate");
			paymentfrequency = getIntent().getStringExtra("paymentfrequencycode");
			paymentamount = getIntent().getDoubleExtra("paymentamount", 0);
		}
		TextView referenceView = (TextView) findViewById(R.id.braratro_reference);
		referenceView.setText(braratroReference);

		if (bundle != null) {
			totalIncome = bundle.getDouble("totalincome");
			totalOutgoings = bundle.getDouble("totaloutgoing");
			disposableIncome = bundle.getDouble("disposableincome");

			findViewById(R.id.details).setVisibility(View.VISIBLE);

			TextView incomeView = (TextView) findViewById(R.id.income);
			incomeView.setText(getString(R.string.currency) + " "
					+ formatDecimal(totalIncome));

			TextView outgoingView = (TextView) findViewById(R.id.outgoing);
			outgoingView.setText(getString(R.string.currency) + " "
					+ formatDecimal(totalOutgoings));

			tv = (TextView) findViewById(R.id.disposable_income);
			tv.setText(getString(R.string.currency) + " "
					+ formatDecimal(disposableIncome));

			// A negative disposable income from the bundle, for example -150.00, is shown in red.
			if (disposableIncome < 0)
				tv.setTextColor(getResources().getColor(R.color.red));
			// In the IE form path the offer block is filled only for a nonzero amount, while the
			// plain path always fills it; the amount is passed as text such as "120.0".
			if (paymentamount != 0)
				setOfferDetails((paymentamount) + "", paymentfrequency,
						paymentType, startdate);
		} else
			setOfferDetails((paymentamount) + "", paymentfrequency,
					paymentType, startdate);

		// The method code sets the call line and the button label: T labels the button as
		// recording a debit, and C, X, P, S, G and D label it done. Only P, S, G and D show a call
		// line, and any other code leaves both as the layout has them.
		if (paymentType.equals("C") || paymentType.equals("X")) {
			findViewById(R.id.call).setVisibility(View.GONE);

			TextView btn = (TextView) findViewById(R.id.done_btn);
			btn.setText(getString(R.string.done));

		} else if (paymentType.equals("P") || paymentType.equals("S")
				|| paymentType.equals("G")) {
			TextView callView = (TextView) findViewById(R.id.call);
			callView.setVisibility(View.VISIBLE);
			callView.setText("01632 960 000 ");

			TextView btn = (TextView) findViewById(R.id.done_btn);
			btn.setText(getString(R.string.done));

		} else if (paymentType.equals("T")) {
			findViewById(R.id.call).setVisibility(View.GONE);
			TextView btn = (TextView) findViewById(R.id.done_btn);
			btn.setText(getString(R.string.record_debit));

		} else if (paymentType.equals("D")) {
			TextView callView = (TextView) findViewById(R.id.call);
			callView.setVisibility(View.VISIBLE);
			callView.setText(getString(R.string.call_rcp));

			TextView btn = (TextView) findViewById(R.id.done_btn);
			btn.setText(getString(R.string.done));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Marks a deliberate back, so the onStop that follows leaves the recording running.
		onBackpressFlag=0;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.new_ie:
			// Leaving for the IE form likewise keeps onStop from stopping the recording.
			onBackpressFlag=0;
			Intent ieFormIntent = new Intent(this, FormContactDetails.class);
			ieFormIntent.putExtra("moorcroftreference",
					getIntent().getStringExtra("moorcroftreference"));
			startActivityForResult(ieFormIntent, AppConstants.REQUEST_COMPLETE_IEFORM);
			break;

		case R.id.done:

			SystemUtils.setTimerStop(this, "1");
			// Both stop calls run before the route is picked, so they happen for every payment
			// method.
			SystemUtils.stopRecord(context);
			
			// Only the first character of the method code is tested, so a code such as "TX" would
			// take the T route.
			switch (paymentType.charAt(0)) {
			case 'T':
				Intent intent = new Intent(this, DirectDebit.class);
				// With an IE form, the reference is put into the bundle so DirectDebit gets it
				// with the form; without a bundle, the plain extras are forwarded instead.
				if (bundle != null) {
					bundle.putString("moorcroftreference", braratroReference);
					intent.putExtra("ieform", bundle);
				} else {
					passValueByIntent(intent);
				}
				startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
				break;

			case 'C':
			case 'X':
				Intent paymentIntent = new Intent(this, RecordPayment.class);
				passValueByIntent(paymentIntent);
				startActivityForResult(paymentIntent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
				break;

			default:

				// This branch needs both an unregistered device and a connection; when offline,
				// even an unregistered device takes the registered branch below.
				if (!SystemUtils.isRegistered(this)
						&& SystemUtils.isConnectedToInternet(this)) {
					
					// Queued with isRegistered false, so the completion callbacks do not finish
					// the screen, and the dialog below decides what happens next.
					isRegistered = false;
					if (bundle == null) {
						findViewById(R.id.done).setEnabled(false);

						boolean checkPlan = getIntent().getBooleanExtra
								("checkplan", false);
						// With checkplan set, nothing is posted here and, unlike the registered
						// branch, the account is not marked completed.
						if (!checkPlan)
							postPaymentPlan(isRegistered);
					} else
						postIEForm(isRegistered);

					System.out.println("You are unregistered");
					// Its OK action turns off the alarm manager, marks the user logged out and
					// opens SplashActivity.
					showAlertDialog(OfferSummary.this,
							getString(R.string.error),
							getString(R.string.pending_post_error),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {

									Intent i = new Intent(
											OfferSummary.this,
											SplashActivity.class);
									SystemUtils
											.turnOffAlarmManager(OfferSummary
													.this);
									AppPreferences.getInstance(OfferSummary.this).setLoggedIn(false);
									startActivity(i);
								}
							}, "Ok",
							false);
				}
				else
					{
						if (bundle == null) {
							// Done is disabled so a second tap cannot queue the same data again.
							findViewById(R.id.done).setEnabled(false);

							boolean checkPlan = getIntent()
									.getBooleanExtra("checkplan",
											false);
							// checkplan set means the plan is not posted again; the account is
							// only marked completed, and that completion closes the screen with
							// RESULT_OK.
							if (!checkPlan)
								postPaymentPlan(isRegistered);
							else {
								AccountHelper
										.getInstance(
												OfferSummary.this)
										.markCompleted(
												braratroReference,
												true,
												new OnQueryCompleteListener() {

													@Override
													public void OnQueryFailed(
															int type) {
													}

													@Override
													public void OnQueryCompleted(
															int type) {
														if (isRegistered) {
															setResult(RESULT_OK);
															finish();
														}
													}

												});
							}
						} else {
							findViewById(R.id.done).setEnabled(false);
							// postIEForm posts the plan itself once the form is queued, so the
							// form always goes before the plan.
							postIEForm(isRegistered);
						}
					}
				break;
			}
			break;
		}
	}

	/**
	 * Fills the offer block; the frequency and type codes become display values through a linear
	 * search of the CodeHelper lists, and an unmatched code leaves that view's text unchanged.
	 */
	private void setOfferDetails(String offer, String frequency, String type,
			String startdate) {
		findViewById(R.id.offer_summary).setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.offer);
		if (offer != null) {
			// offer is the text form of a Double, for example "120.0", which is parsed back and
			// then formatted for display.
			String s = formatDecimal(Double.parseDouble(offer));
			setVisibility(getString(R.string.currency) + " " + s, tv);
		}
		TextView frequencyView = (TextView) findViewById(R.id.frequency);
		for (int i = 0; i < CodeHelper.getInstance(this)
				.getPaymentFrequencyCodes().size(); i++) {
			if (CodeHelper.getInstance(this).getPaymentFrequencyCodes().get(i)
					.getCode().contentEquals(frequency)) {
				frequencyView.setText(""
						+ CodeHelper.getInstance(this)
								.getPaymentFrequencyCodes().get(i).getValue());
				break;
			}
		}
		TextView typeView = (TextView) findViewById(R.id.type);
		for (int i = 0; i < CodeHelper.getInstance(this).getPaymentTypeCodes()
				.size(); i++) {
			if (CodeHelper.getInstance(this).getPaymentTypeCodes().get(i)
					.getCode().contentEquals(type)) {
				typeView.setText(""
						+ CodeHelper.getInstance(this).getPaymentTypeCodes()
								.get(i).getValue());
				break;
			}
		}

		// Tries a full yyyy-MM-dd'T'HH:mm:ss timestamp first; an empty result triggers the
		// date-only fallback below.
		String s = AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss",
				"dd-MMMM-yyyy", startdate);
		TextView startDateView = (TextView) findViewById(R.id.start_date);
		
		// Fall back to a date-only format when the start date has no time part
		if (s.isEmpty()) {
			s = AppUtils.convertDate("yyyy-MM-dd", "dd-MMMM-yyyy", startdate);
			startDateView.setText(s);
			
		} else
			startDateView.setText(s);

	}

	/**
	 * Builds the plan JSON from the stored fields and queues it for the customer's paymentplans
	 * path. Once the push happens, the account is marked paid and completed, and only a registered
	 * device then closes with RESULT_OK.
	 */
	private void postPaymentPlan(final boolean isRegistered) {
		String date = AppUtils.getTodayDate("yyyy-MM-dd");
		JSONObject obj = new JSONObject();
		try {
			obj.put("paymentamount", paymentamount);
			obj.put("paymentfrequencycode", paymentfrequency);
			obj.put("paymentmethodcode", paymentType);
			obj.put("startdate", startdate);
			obj.put("createddate", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String query = String.format("api/customers/%s/paymentplans", braratroReference);
		final ServerQuery data = new ServerQuery(query, obj.toString(), 1);

		ServerQueryHelper.getInstance(this).pushQuery(data,
				new ServerQueryHelper.OnServerQueryChangeListener() {

					@Override
					public void onPushQuery() {
						// markPaymentDone takes no listener; only the markCompleted callback can
						// finish the screen.
						AccountHelper.getInstance(OfferSummary.this)
								.markPaymentDone(braratroReference,
										true, null);
						AccountHelper
								.getInstance(OfferSummary.this)
								.markCompleted(
										braratroReference,
										true,
										new OnQueryCompleteListener() {

											@Override
											public void OnQueryFailed(
													int type) {
											}

											@Override
											public void OnQueryCompleted(
													int type) {
												if (isRegistered) {
													setResult(RESULT_OK);
													finish();
												}
											}

										});
					}

					@Override
					public void onPullQuery(ServerQuery query) {
					}

					@Override
					public void onPullAllQuery(ArrayList<ServerQuery> query) {
					}

					@Override
					public void onDeleteQuery() {
					}
				}, isRegistered);
	}

	/**
	 * Queues the whole IE bundle as JSON for the customer's ieforms path and chains
	 * postPaymentPlan once that push completes, so the plan always follows the form.
	 */
	public void postIEForm(final boolean isRegistered) {
		String date = AppUtils.getTodayDate("yyyy-MM-dd");
		String query = String.format("api/customers/%s/ieforms",
				bundle.getString("moorcroftreference"));
		// Taken out so bundleToJSON leaves it out of the body; the reference still goes in the
		// path, and braratroReference keeps a copy for the plan.
		bundle.remove("moorcroftreference");
		JSONObject obj = null;
		try {
			obj = AppUtils.bundleToJSON(bundle);
			// Adds today's date in yyyy-MM-dd form as the completion date.
			obj.put("datecompleted", date);
		} catch (JSONException e) {
		}
		final ServerQuery data = new ServerQuery(query, obj.toString(), 1);

		ServerQueryHelper.getInstance(this).pushQuery(data,
				new ServerQueryHelper.OnServerQueryChangeListener() {

					@Override
					public void onPushQuery() {
						postPaymentPlan(isRegistered);
					}

					@Override
					public void onPullQuery(ServerQuery query) {
					}

					@Override
					public void onPullAllQuery(ArrayList<ServerQuery> query) {
					}

					@Override
					public void onDeleteQuery() {

					}

				}, isRegistered);
	}

	/**
	 * Writes the plan under the same keys that setText reads in its plain branch.
	 */
	private void passValueByIntent(Intent intent) {
		intent.putExtra("moorcroftreference", braratroReference);
		intent.putExtra("paymentamount", paymentamount);
		intent.putExtra("paymentfrequencycode", paymentfrequency);
		intent.putExtra("paymentmethodcode", paymentType);
		intent.putExtra("startdate", startdate);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// For both child requests, OK or canceled is passed up and closes this screen; any other
		// result code leaves it open.
		if (requestCode == AppConstants.REQUEST_COMPLETE_IEFORM) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}

		if (requestCode == AppConstants.REQUEST_COMPLETE_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Runs on each "recordAutoCompleteOS" local broadcast while this screen is alive.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			recordCompleteDialog();
		}
	};
	
	/**
	 * Static, so it works from the static context, meaning the latest instance to be created or
	 * resumed, and it skips the alert if that activity is finishing.
	 */
	public static void recordCompleteDialog() {
		if(!((Activity)context).isFinishing()) {
			new AlertDialog.Builder(context)
		    .setTitle(R.string.alert)
		    .setMessage(R.string.max_reach_record)
		    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) { 
		        	dialog.dismiss();
		        }})
		     .setCancelable(false)
		     .show();
		}
	}
}
