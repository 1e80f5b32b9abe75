/*
 * Lets a user record a cash or cheque payment against a customer reference and queue it for the
 * server. onCreate reads the reference, preselected payment type, start date and frequency from
 * the launching intent, fills a spinner with the matching payment codes and asks RequestApi to
 * check this device's registration. Send validates the amount and asks for confirmation, then
 * postPayment reads the current location, builds a JSON body and hands it to ServerQueryHelper.
 * Once the query is pushed, the account is marked paid and completed, and for a registered device
 * the activity finishes with RESULT_OK; back and home finish with RESULT_CANCELED.
 */
package com.braratro.portallite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordPayment extends BaseActivity implements View.OnClickListener,
AppConstants,APIConstants {

	private double paymentamount;
	/**
	 * paymentType starts as the intent's code and is replaced on every spinner selection;
	 * paymentfrequency must be non-empty or confirming never posts.
	 */
	private String paymentType,braratroReference,paymentfrequency,startdate;
	private Spinner method;
	private SpinnerItemAdapter mAdapter;
	private ArrayList<Code> list;
	private String location;
	private Boolean isInternetOn=false;
	/**
	 * Passed into postPayment; cleared when confirmation finds the device unregistered while
	 * online, so the completion callback then leaves the activity open.
	 */
	private boolean isRegistered=true;
	private NetworkCheck net;

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postpayment);
		LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);

		// The dialog appears when either GPS or network location is off, so both providers must be
		// on to use the screen without it.
		if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)||
				!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{


			// OK opens the system location settings and finishes this activity, so the user has to
			// return after turning location on.
			showAlertDialog(RecordPayment.this, getString(R.string.enable_location), getString(R.string.enable_location_detail),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					dialog.dismiss();
					RecordPayment.this.finish();
				}
			},getString(R.string.ok),true);

		}

		getActionBar().setTitle(R.string.payment_account);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// A missing string extra arrives as null; the amount extra falls back to 0.
		paymentType=getIntent().getStringExtra("paymentmethodcode");
		braratroReference =getIntent().getStringExtra("moorcroftreference");
		startdate=getIntent().getStringExtra("startdate");
		paymentfrequency=getIntent().getStringExtra("paymentfrequencycode");
		paymentamount=getIntent().getDoubleExtra("paymentamount", 0);

		initViews();
		// Passes the device ID and the stored "fo.id" preference.
		RequestApi.getInstance().checkDeviceRegistration(SystemUtils.getDeviceID(RecordPayment.this), RecordPayment.this, AppPreferences.getInstance(RecordPayment.this).getData("fo.id"));

	}
	/**
	 * Keeps the "location" extra of any broadcast it gets; postPayment replaces this value with
	 * its own reading before posting.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			location = intent.getStringExtra("location");
		}
	};

	private void initViews() {

		findViewById(R.id.send).setOnClickListener(this);
		method=(Spinner)findViewById(R.id.payment_type);
		list=new ArrayList<Code>();
		// Keeps only the payment type codes "C" and "X"; each match goes in as a new Code built
		// from the helper's entry.
		for(int i=0;i<CodeHelper.getInstance(this).getPaymentTypeCodes().size();i++)
		{
			if(CodeHelper.getInstance(this).getPaymentTypeCodes().get(i).getCode().equals("C") || CodeHelper.getInstance(this).getPaymentTypeCodes().get(i).getCode().equals("X"))
			{

				list.add(new Code(CodeHelper.getInstance(this).getPaymentTypeCodes().get(i)));

			}
		}
		mAdapter=new SpinnerItemAdapter(RecordPayment.this, list);
		method.setAdapter(mAdapter);
		// Preselects the entry whose code equals the intent's payment type; with no match the
		// spinner stays on its default position.
		for(int i=0;i<list.size();i++)
		{
			if(list.get(i).getCode().equals(paymentType))
			{
				method.setSelection(i);
			}
		}
		method.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Keeps paymentType in step with the spinner, so the confirmation text and the
				// posted code follow the user's choice.
				paymentType=list.get(position).getCode();
			}


			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}

	/**
	 * Builds the payment body from the amount field, today's date, the chosen type and a fresh
	 * location reading, then queues it with ServerQueryHelper under the customer's payments path.
	 */
	private void postPayment(boolean isRegistered) {
		String locationInfo = locationService.locationForServer();
		// Format: location|age|accuracy[|provider]
		String[] locationDataArray = locationInfo.split("\\|");
		// Example: "51.5,-0.1|30.5|20|gps" gives location "51.5,-0.1", age 30.5, accuracy 20 and
		// provider "gps"; with only three fields the provider stays "". Fewer than three fields,
		// or a non-numeric age or accuracy, throws here.
		this.location = locationDataArray[0];

		double locAge = 0.0;
		if (locationDataArray[1] != null)
			locAge = Double.parseDouble(locationDataArray[1]);
		int locAccuracy = 0;
		if (locationDataArray[2] != null)
			locAccuracy = Integer.parseInt(locationDataArray[2]);
		String locProvider = "";
		if (locationDataArray.length >= 4)
			if (locationDataArray[3] != null)
				locProvider = locationDataArray[3];

		System.out.println("Location in record payment: "+this.location);

		String date = AppUtils.getTodayDate("yyyy-MM-dd");

		JSONObject obj = new JSONObject();
		try {
			// The amount goes out as the typed text, unparsed.
			obj.put("paymentamount", ((EditText)findViewById(R.id.amount)).getText().toString());
			obj.put("paymentdate", date);
			obj.put("paymenttypecode", paymentType);

			if(!TextUtils.isEmpty(this.location)){
				Log.d("RecPay location is : ",this.location);
			}

			obj.put("gpslocation", this.location);
			obj.put("LocAccuracy", locAccuracy);
			obj.put("LocAge", locAge);
			obj.put("LocProvider", locProvider);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Example: reference "R100" gives "api/customers/R100/payments".
		String query = String.format("api/customers/%s/payments", braratroReference);
		ServerQuery data = new ServerQuery(query, obj.toString(), 1);
		ServerQueryHelper.getInstance(RecordPayment.this).pushQuery(data,new ServerQueryHelper.OnServerQueryChangeListener() {

			@Override
			public void onPushQuery() {
				// The payment is marked done first; the activity finishes only from
				// markCompleted's completion callback, and only when the flag passed to
				// postPayment is true.
				AccountHelper.getInstance(RecordPayment.this).markPaymentDone(braratroReference, true, null);
				AccountHelper.getInstance(RecordPayment.this).markCompleted(
						braratroReference, true, new OnQueryCompleteListener() {

							@Override
							public void OnQueryFailed(int type) {

							}

							@Override
							public void OnQueryCompleted(int type) {
								if(isRegistered){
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
			public void onPullAllQuery(ArrayList<ServerQuery> queries) {

			}



			@Override
			public void onDeleteQuery() {

			}
		}, isRegistered);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:

			EditText et=(EditText)findViewById(R.id.amount);
			// An empty amount shows an error dialog and nothing is posted.
			if(!TextUtils.isEmpty(et.getText().toString()))
			{

				// "C" shows as "Cash" and "X" as "Cheque"; any other code leaves the label empty.
				String type = "";
				if(paymentType.equals("C"))
					type = "Cash";
				if(paymentType.equals("X"))
					type = "Cheque";

				showAlertDialog(RecordPayment.this, getString(R.string.confirm_data),
						String.format(getString(R.string.confirm_data_message),
								type,((EditText)findViewById(R.id.amount)).getText().toString()),
								new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Disabling send stops a second tap from posting the same payment
							// again.
							findViewById(R.id.send).setEnabled(false);

							// Online but unregistered: the payment is still queued, then the user
							// is shown an error and logged out.
							if(!SystemUtils.isRegistered(RecordPayment.this) && SystemUtils.isConnectedToInternet(RecordPayment.this)){
								System.out.println("You are unregistered");
								isRegistered = false;
								if(!TextUtils.isEmpty(paymentfrequency))
									postPayment(isRegistered);
								showAlertDialog(RecordPayment.this,getString(R.string.error),
										getString(R.string.pending_post_error),
										new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {


										// Stops the alarms, clears the logged-in flag and returns
										// to SplashActivity.
										Intent i=new Intent(RecordPayment.this,SplashActivity.class);
										SystemUtils.turnOffAlarmManager(RecordPayment.this);
										AppPreferences.getInstance(RecordPayment.this).setLoggedIn(false);
										startActivity(i);



									}
								},"Ok", false);
								return;
							}
							// Registered or offline: post normally and let the completion callback
							// close the screen.
							if(!TextUtils.isEmpty(paymentfrequency))
								postPayment(isRegistered);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;

						default:
							break;
						}
					}
				},getString(R.string.ok),getString(R.string.cancel));

			}
			else
			{
				showDialog(RecordPayment.this, R.string.title_select_one, R.string.error_string);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		// The home button also ends here through onBackPressed, so both exits report
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
