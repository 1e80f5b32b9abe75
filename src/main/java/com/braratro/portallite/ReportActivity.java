/*
 * Screen that files a report against one account or, when the account's instruction rules do not
 * allow reports, only books a revisit date. onCreate loads the account named by the intent extra,
 * starts an asynchronous fetch of blocked dates, and builds the reason spinner and the revisit
 * checkbox. Save runs proceedAhead, which either queues a report (and possibly a reschedule) or
 * runs the revisit checks: visit count, Sunday, holidays, blocked dates. Success ends in
 * markComplete. The fields c, day, month and year, the date text, code and isReportPushed are
 * shared state that these steps read in turn.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SyncHelper;
import com.braratro.portallite.utils.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, APIConstants,SyncHelper.SyncListener, AppConstants {

	/**
	 * Holds the visit date being offered. checkIfSunday reads it;
	 * setDateAccordingToInstructionRules replaces it and the picker listener overwrites its day.
	 */
	private Calendar c;
	/**
	 * Calendar-style parts of the chosen visit date, with month zero-based. They are set when the
	 * picker dialog is built and again when a date is picked, and pushRescheduleQuery formats
	 * them.
	 */
	private int day,month,year;
	private Spinner report;
	private EditText notes;
	private SpinnerItemAdapter mAdapter;
	/**
	 * Currently selected spinner entry. Its code "-1" is the hint placeholder that proceedAhead
	 * refuses.
	 */
	private Code code;
	private CheckBox ck;
	private DatePickerDialog datePickerDialog;
	private TextView date;
	/**
	 * True only when the intent's REQUEST extra equals REQUEST_AFTER_DATA_PROTECTION. It selects
	 * the report code set and hides the address and client views.
	 */
	private boolean isDataProtectionCompleted;
	private AccountDataObject account;
	/**
	 * Null or FALSE in the rules both give false here, so only an explicit TRUE enables report
	 * mode.
	 */
	private Boolean allowReports;
	/**
	 * Filled asynchronously by getBlockDates. Until the response arrives, or if it fails, the list
	 * is empty and isDateBlocked finds no match.
	 */
	private ArrayList<String> blockedDatesList = new ArrayList<String>();
	/**
	 * Starts true and is set to false by a save made while unregistered and online. markComplete
	 * then does not finish the screen.
	 */
	private boolean isRegistered = true;
	/**
	 * Set once the report query has been queued, so later saves rerun the revisit checks without
	 * queuing the report a second time.
	 */
	private boolean isReportPushed;
	/**
	 * Written by mMessageReceiver and by pushReportQuery from the location service string.
	 */
	private String location;

	private static final String REVISIT_CODE = "2";

	// For record 
	public static int maxrecordFlag = 1;
	/**
	 * 1 while the screen is shown or resumed, 0 once the user leaves with back. onStop stops
	 * recording only while it is 1.
	 */
	public int onBackpressFlag;
	/**
	 * Last created or resumed instance. The static recordCompleteDialog shows its dialog on it.
	 */
	public static Context context;


	@Override
	protected void onDestroy() {
		//Unregister Broadcast
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		// mMessageReceiver is unregistered here alongside mReceiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_account); 
		// Must be set before setRecordStartDialog and before any broadcast can reach
		// recordCompleteDialog.
		context = ReportActivity.this;

		onBackpressFlag = 1;
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		SystemUtils.setRecordStartDialog(context,"recordStartRA");

		// Make the dialog of the gps on
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Shown when either the GPS or the network provider is off. OK opens the location
			// settings and closes this screen, so the report must be started again.
			showAlertDialog(this,getString(R.string.enable_location),getString(R.string.enable_location_detail),new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
					dialog.dismiss();
					finish();
				}
			},getString(R.string.ok),true);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String braratroReference = getIntent().getStringExtra("moorcroftreference");
		// Missing extra defaults to 0, which counts as not completed.
		isDataProtectionCompleted = getIntent().getIntExtra(REQUEST, 0) == REQUEST_AFTER_DATA_PROTECTION;
		account = AccountHelper.getInstance(this).getAccount(braratroReference);
		// Boolean.TRUE.equals guards against a null allowreports value. getInstructionrules itself
		// is dereferenced without a check.
		allowReports = Boolean.TRUE.equals(account.getInstructionrules().getAllowreports());
		if (allowReports)
		getActionBar().setTitle(getString(R.string.report_account));
		else
		getActionBar().setTitle(getString(R.string.revisit));
		// Started before the views exist because the response only appends to blockedDatesList and
		// does not touch the UI.
		getBlockDates();

		// initViews must run first: it creates the spinner and checkbox that the rest of the
		// screen relies on.
		initViews();
		setData();


		//Broadcast
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("recordAutoCompleteRA"));

        // Registration state checked here is what SystemUtils.isRegistered later reports when Save
        // is pressed.
        RequestApi.getInstance().checkDeviceRegistration(SystemUtils.getDeviceID(this),this, AppPreferences.getInstance(this).getData("fo.id"));

	}

	private void getBlockDates(){
		// A fresh Volley queue is created for this single request.
		RequestQueue requestQueue = Volley.newRequestQueue(this);

		String url = "https://api.example/api/Blockdate";
		JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
			@Override
			public void onResponse(JSONArray response) {
				System.out.println("Response: "+response);
				if(response != null){
					for(int i=0;i<response.length();i++) {
						try {
							// Each element is stored as its string form. isDateBlocked compares
							// these strings with a yyyy-MM-dd'T'HH:mm:ss timestamp, so only
							// entries in exactly that form can match.
							blockedDatesList.add(response.get(i).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					System.out.println("Size of Response: "+blockedDatesList.size());
					System.out.println("New block list: "+blockedDatesList);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failure is only printed; the screen carries on with no dates blocked.
				System.out.println("Volley Error: "+error);
			}
		}
		);
		requestQueue.add(jsonArrayRequest);
	}

	/**
	 * Fills the account details into the views
	 */
	private void setData() {
		TextView customerNameView = (TextView) findViewById(R.id.customer_name);
		setVisibility(customerNameView,account.getDebtorsname());

		TextView referenceView = (TextView) findViewById(R.id.braratro_reference);
		setVisibility(referenceView,account.getMoorcroftreference());

		TextView balanceView = (TextView) findViewById(R.id.balance_outstanding);
		// Balance and last payment amount are formatted and shown only when present; otherwise the
		// view is left untouched.
		if (account.getBalance() != null) {
			String bal = formatDecimal(account.getBalance());
			setVisibility(getString(R.string.currency)+" "+bal,balanceView);
		}
		
		TextView lastPaymentDateView = (TextView) findViewById(R.id.last_payment_date);
		setVisibility(lastPaymentDateView,account.getLastpaymentdate());
        // Converts the stored timestamp to the day-month-name-year form used elsewhere on this
        // screen. An empty date keeps whatever setVisibility left.
        if (!TextUtils.isEmpty(account.getLastpaymentdate()))
		lastPaymentDateView.setText(AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss","dd-MMMM-yyyy",account.getLastpaymentdate()));
		
		TextView lastPaymentAmountView = (TextView) findViewById(R.id.last_payment_amount);
		if (account.getLastpaymentamount() != null) {
			String bal = formatDecimal(account.getLastpaymentamount());
			setVisibility(getString(R.string.currency)+" "+bal,lastPaymentAmountView);
		}
	}

	/**
	 * Initializes all views from the layout file
	 */
	private void initViews() {
		report = (Spinner) findViewById(R.id.report_reason);
		notes = (EditText) findViewById(R.id.write_notes);
		date = (TextView) findViewById(R.id.selected_date);
		// Today, used for the initial date text until the instruction rules move it.
		c = Calendar.getInstance();
		ArrayList<Code> list = (ArrayList<Code>) CodeHelper.getInstance(this).getReportCodesCopy(isDataProtectionCompleted);
		// Placeholder at index 0 makes the spinner open on the hint. Its code "-1" is what
		// proceedAhead rejects as no reason chosen.
		list.add(0,new Code("-1",getString(R.string.hint_spinner)));
		mAdapter = new SpinnerItemAdapter(this, list);
		report.setAdapter(mAdapter);
		report.setOnItemSelectedListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.date).setOnClickListener(this);
		// Before data protection is completed the address lines and client name are shown;
		// afterwards they are hidden.
		if (!isDataProtectionCompleted) {
			findViewById(R.id.add1).setVisibility(View.VISIBLE);
			findViewById(R.id.add2).setVisibility(View.VISIBLE);
			findViewById(R.id.client_name).setVisibility(View.VISIBLE);

			TextView addressLine1View = (TextView) findViewById(R.id.add1);
			addressLine1View.setText(account.getAddressline1());

			TextView addressLine2View = (TextView) findViewById(R.id.add2);
			addressLine2View.setText(account.getAddressline2());

			TextView clientNameView = (TextView) findViewById(R.id.client_name);
			clientNameView.setText(account.getClient());
		}
		else {
			findViewById(R.id.add1).setVisibility(View.GONE);
			findViewById(R.id.add2).setVisibility(View.GONE);
			findViewById(R.id.clientnametxt).setVisibility(View.GONE);
		}
		ck = (CheckBox) findViewById(R.id.checkbox);
		// Checked means no date is being chosen. In report mode, checking greys out and clears the
		// date. Unchecking re-enables it only while isVisitAllowed holds, and otherwise re-checks
		// the box and warns. In revisit-only mode, checking recomputes the allowed date range and
		// unchecking does nothing.
		ck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TextView tvDate = (TextView) findViewById(R.id.txt_date);
				if (isChecked) {
					if (!allowReports) {
						setDateAccordingToInstructionRules();
					}
					else {
						tvDate.setEnabled(false);
                        findViewById(R.id.date).setEnabled(false);
                        tvDate.setTextColor(getResources().getColor(R.color.gray));
                        date.setTextColor(getResources().getColor(R.color.gray));
                        date.setText("");
                    }
                } else {
                    if (allowReports) {
                        if(isVisitAllowed()) {
                            // Rebuilds the picker with a fresh range, so a date picked earlier is
                            // replaced by the earliest allowed one.
                            setDateAccordingToInstructionRules();
                            tvDate.setEnabled(true);
                            findViewById(R.id.date).setEnabled(true);
                            tvDate.setTextColor(getResources().getColor(R.color.black));
                            date.setTextColor(getResources().getColor(R.color.black));
                        }
                        else {
                            // Re-checking fires this listener again with isChecked true, which
                            // greys out and clears the date field.
                            ck.setChecked(true);
                            showVisitsExceededDialog();
                        }
                    }
                }
            }
        });
		if(allowReports) {
			notes.setVisibility(View.VISIBLE);
			findViewById(R.id.txt_reason).setVisibility(View.VISIBLE);
			findViewById(R.id.txt_notes).setVisibility(View.VISIBLE);
			findViewById(R.id.reason).setVisibility(View.VISIBLE);
		}
		else {
			// The listener is already attached, so this runs setDateAccordingToInstructionRules
			// and builds datePickerDialog for revisit-only mode.
			ck.setChecked(true);
			findViewById(R.id.txt_date).setVisibility(View.VISIBLE);
			findViewById(R.id.reason).setVisibility(View.GONE);
            notes.setVisibility(View.GONE);
            findViewById(R.id.txt_reason).setVisibility(View.GONE);
            findViewById(R.id.txt_notes).setVisibility(View.GONE);
        }
        // If the rules ran above, c already holds the earliest allowed date, so the text matches
        // the picker's minimum.
        date.setText(AppUtils.getDate(c.getTimeInMillis()));
    }

    /**
     * Earliest date is tomorrow plus the rule's minimum delay; latest is today plus the rule's
     * maximum, or 240 days when that maximum is 0. The first-visit delays apply when there are no
     * previous visits, otherwise the next-visit delays. For example, a min delay of 2 and a max of
     * 0 give a range of today+3 to today+240 days.
     */
    private void setDateAccordingToInstructionRules() {
        int minDay = 1;
        int maxDay = 0;
        if (account.getInstructionrules() != null) {
            if (account.getTotalpreviousvisits() == 0) {
                minDay += account.getInstructionrules().getMindelayuntilfirstvisit();
                maxDay = (account.getInstructionrules().getMaxdelayuntilfirstvisit() != 0) ? account.getInstructionrules().getMaxdelayuntilfirstvisit() : 240;
            }
            else {
                minDay += account.getInstructionrules().getMindelayuntilnextvisits();
                maxDay = (account.getInstructionrules().getMaxdelayuntilnextvisits() != 0) ? account.getInstructionrules().getMaxdelayuntilnextvisits() : 240;
            }
        }
        // A fresh Calendar discards any previously picked date.
        c = Calendar.getInstance();
        c.add(Calendar.DATE, minDay);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // year, month and day are stored here, so a reschedule uses the earliest allowed date when
        // the user never opens the picker.
        datePickerDialog = new DatePickerDialog(this, pickerListener,year, month, day);
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());

        Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.DATE, maxDay);
        datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());

        date.setText(AppUtils.getDate(c.getTimeInMillis()));
    }

    /**
	 * Listener for date picker
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int dayOfMonth) {
			// Updates both the parts used by pushRescheduleQuery and c, which checkIfSunday reads.
			month = monthOfYear;
			day = dayOfMonth;
			year = selectedYear;
			c.set(year, month, day);

			// The day is zero-padded because isDateBlocked parses this text as dd-MMMM-yyyy and
			// checkIfChristmasOrFirstJan looks for "01-January" in it.
			String finalDay = (day < 10) ? "0"+day : day+"";
			date.setText( finalDay + "-" + getMonthName(c) + "-" + year);
		}
	};

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Runs on every selection, including the initial placeholder.
		code = mAdapter.getItem(position);
		// Unchecking first makes the later setChecked(true) a real change, so the listener runs
		// both branches. For the revisit code it ends checked, with the date greyed out until the
		// user unchecks it.
		ck.setChecked(false);
		if (code.getCode().equals(REVISIT_CODE)) {
			findViewById(R.id.txt_date).setVisibility(View.VISIBLE);
			findViewById(R.id.date).setVisibility(View.VISIBLE);
			findViewById(R.id.instruction).setVisibility(View.VISIBLE);
			findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
			ck.setChecked(true);
		} else {
			ck.setChecked(false);
			findViewById(R.id.txt_date).setVisibility(View.GONE);
			findViewById(R.id.date).setVisibility(View.GONE);
			findViewById(R.id.instruction).setVisibility(View.GONE);
			findViewById(R.id.checkbox).setVisibility(View.GONE);
		}
		// Code "3" shows the instruction view even though its date controls stay hidden.
		if (code.getCode().equals("3")) { 
			findViewById(R.id.instruction).setVisibility(View.VISIBLE);
		} 
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.save:
			// Unregistered but online: the report is still pushed with isRegistered false, so
			// markComplete will not finish the screen. The dialog then logs the user out and opens
			// SplashActivity.
			if(!SystemUtils.isRegistered(this) && SystemUtils.isConnectedToInternet(this)){
				System.out.println("You are unregistered");

				isRegistered=false;
				proceedAhead(isRegistered);

				showAlertDialog(ReportActivity.this, getString(R.string.error), getString(R.string.pending_post_error), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent i = new Intent(ReportActivity.this,SplashActivity.class);
						SystemUtils.turnOffAlarmManager(ReportActivity.this);
						AppPreferences.getInstance(ReportActivity.this).setLoggedIn(false);
						startActivity(i);
					}
				}, "Ok", false);

				break;
			}
			// Normal path uses the current isRegistered value, which stays false after an earlier
			// unregistered save.
			proceedAhead(isRegistered);
			break;
		case R.id.cancel:
			onBackPressed();
			break;
		case R.id.date:
			// The dialog exists only after setDateAccordingToInstructionRules has run.
			datePickerDialog.show();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Assign the back press flag is zero
		onBackpressFlag = 0;
		super.onBackPressed();
	}

	/**
	 * Method call from the onClick of save button to Proceed further.
	 */
	private void proceedAhead(boolean isRegistered) {
		// In report mode a chosen reason pushes the report; the revisit checks happen in its
		// callback.
		System.out.println("Location in Report activity: "+location);
		if (allowReports) {
			if (!code.getCode().equals("-1")) {			
				pushReportQuery(isRegistered);
			}else
				showDialog(this, R.string.error_string, R.string.hint_spinner);


		} else {
			// Revisit-only mode: the checks run in order (visit count, Sunday, holidays, blocked
			// list). The first failure shows its dialog and nothing is pushed. isRevisitRequested
			// is always true here because allowReports is false.
			if (isRevisitRequested()) {
				if (isVisitAllowed()) {
					if (!checkIfSunday()) {
						if (!checkIfChristmasOrFirstJan()) {
							if (isDateBlocked(date.getText().toString())) {
								showDialog(ReportActivity.this,
										R.string.title_select_one,
										R.string.block_date);
							} else {
								pushRescheduleQuery(isRegistered);
							}
						} else {
							showDialog(ReportActivity.this,
									R.string.title_select_one,
									R.string.public_holiday);
						}
					} else {
						showDialog(ReportActivity.this,
								R.string.title_select_one,R.string.sunday);
					}
				}
				else {
					showVisitsExceededDialog();
				}
			}
		}
	}

	/**
	 * Checks if the date is valid or not
	 * @param date - String date on which visit is required
	 * @return - True if date is blocked, false otherwise
	 */
	private boolean isDateBlocked(String date) {
		if(blockedDatesList!=null){
			System.out.println("No of dates blocked: "+blockedDatesList);
		} else {
			return false;
		}
		// Both formats use the default locale, so month names must parse in that locale. The
		// displayed date becomes a midnight timestamp such as dd-MMMM-yyyy → yyyy-MM-ddT00:00:00.
		SimpleDateFormat displayFormat = new SimpleDateFormat("dd-MMMM-yyyy");
		Date d=null;
		SimpleDateFormat networkFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String strOutputDate="";
		try {
			// On a parse failure strOutputDate stays empty and the loop compares that against the
			// list.
			d=displayFormat.parse(date);
			strOutputDate=networkFormat.format(d);
			System.out.println("Date format: "+strOutputDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		for(int j=0;j<blockedDatesList.size();j++){
			// Match is exact apart from case, so blocked entries with a non-midnight time never
			// match.
			if(strOutputDate.equalsIgnoreCase(blockedDatesList.get(j))){
				System.out.println("String Matched"+blockedDatesList.get(j));
				return true;
			}
		}
		return false;
	}

	/**
	 * Push request to the server using Query helper for updating visit
	 */
	private void pushRescheduleQuery(boolean isRegistered) {
		
		// month is zero-based, so 1 is added. For example, month 2 and day 5 give "-03-05".
		String date = year + "-" + ((month+1 < 10)? "0"+(month+1) : (month+1)) + "-" + ((day < 10) ? "0"+day : day);
		JSONObject obj = new JSONObject();
		try {
			obj.put("moorcroftreference", account.getMoorcroftreference());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The path carries the stored fo.id preference and the date; the body carries only the
		// account reference.
		String query = String.format("api/agents/%s/schedules/%s", AppPreferences.getInstance(this).getData("fo.id"),date);
		ServerQuery data = new ServerQuery(query, obj.toString(), 1);
		ServerQueryHelper.getInstance(this).pushQuery(data,new ServerQueryHelper.OnServerQueryChangeListener() {

			@Override
			public void onPushQuery() {
				// Completion waits for the queue to accept the reschedule.
				markComplete(isRegistered);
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
	 * Submit the reports acc. to code and notes
	 */
	private void pushReportQuery(boolean isRegistered) {

		// Expects at least three '|'-separated fields (location, age, accuracy) with numeric age
		// and accuracy, plus an optional provider. String.split never yields null elements, so a
		// missing or non-numeric field throws rather than defaulting.
		String[] values = locationService.locationForServer().split("\\|");

		location = values[0];
		double locAge = 0;
		if (values[1] !=null){
			locAge = Double.parseDouble(values[1]);
		}
		int locAccuracy = 0;
		if (values[2] !=null){
			locAccuracy = Integer.parseInt(values[2]);
		}
		String locProvider = "";
		if (values.length >=4 ){
			if(values[3] !=null)
				locProvider = values[3];
		}
		// Timestamp of submission, not the chosen visit date.
		String todayDate = AppUtils.getTodayDate("yyyy-MM-dd'T'HH:mm:ss");
		JSONObject obj = new JSONObject();
		try {
			obj.put("reportcode", code.getCode());
			obj.put("reportdate", todayDate);
			obj.put("notes", notes.getText().toString());
			// gpslocation is sent only when non-empty; the accuracy, age and provider fields are
			// always sent.
			if(!TextUtils.isEmpty(location)){
				Log.d("Reoprt location is : ", location);
				obj.put("gpslocation", location);
			}
			obj.put("LocAccuracy", locAccuracy);
			obj.put("LocAge", locAge);
			obj.put("LocProvider", locProvider);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Report goes to the account's reports path. The date, if any, goes separately through
		// pushRescheduleQuery.
		String query = String.format("api/customers/%s/reports", account.getMoorcroftreference());
		ServerQuery data = new ServerQuery(query, obj.toString(), 1);
		ServerQueryHelper.OnServerQueryChangeListener listener = new ServerQueryHelper.OnServerQueryChangeListener() {

			@Override
			public void onPushQuery() {
				// The report is saved first, once: a save after a refused revisit date only runs
				// these checks again. A reschedule follows only for the revisit code with the box
				// unchecked, and markComplete then runs from the reschedule's own callback. Any
				// other case completes straight away.
				isReportPushed = true;
				if (code.getCode().equals(REVISIT_CODE) && !ck.isChecked()) {
					if (isRevisitRequested()) {
						if (isVisitAllowed()) {
							if (!checkIfSunday()) {
								if (!checkIfChristmasOrFirstJan()) {
									if (isDateBlocked(date.getText().toString())) {
										showDialog(ReportActivity.this,R.string.title_select_one,R.string.block_date);
									} else {
										pushRescheduleQuery(isRegistered);
									}
								} else {
									showDialog(ReportActivity.this,R.string.title_select_one,R.string.public_holiday);
								}
							} else {
								showDialog(ReportActivity.this,R.string.title_select_one,R.string.sunday);
							}
						} else {
							showVisitsExceededDialog();
						}
					}
				} else {
					markComplete(isRegistered);
				}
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
		};
		// After the first successful push, a save calls the callback directly, so a refused
		// revisit date can be corrected and resubmitted without duplicating the report.
		if (isReportPushed) {
			listener.onPushQuery();
		} else {
			ServerQueryHelper.getInstance(this).pushQuery(data, listener, isRegistered);
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		switch (mi.getItemId()) {
		// Up arrow behaves like back, so it also clears onBackpressFlag.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(mi);
	}

	/**
	 * Show dialog if maximum visit exceeded for the account
	 */
	private void showVisitsExceededDialog() {
		// Only dismisses; the checkbox state set by the caller is kept.
		showAlertDialog(this,getString(R.string.title_visit_exceeded), getString(R.string.message_visit_exceeded), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, getString(R.string.ok));
	}

	/**
	 * If select revisit acc. to the instruction rules
	 * @return - True if allow, false otherwise
	 */
	private boolean isVisitAllowed() {
		// Allowed when one more visit stays within the maximum. For example, 2 previous visits
		// with a max of 3 gives 3 <= 3, true; 3 previous visits gives false. A max of 0 never
		// allows a visit.
		int max = account.getInstructionrules().getMaxvisitsallowed();
		return ((account.getTotalpreviousvisits()+1) <= max);
		
	}
	
	/**
	 * Checks if the revisit is required acc. to the selected report
	 * @return - True if revisit required, false otherwise
	 */
	private boolean isRevisitRequested() {
		// Reads the spinner's current selection directly instead of the code field.
		Code code = (Code) report.getSelectedItem();
		return (code.getCode().equals(REVISIT_CODE) || !allowReports);
	}

	/**
	 * Update the completion status of the account
	 */
	private void markComplete(final boolean isRegistered) {
		//Stop record
		SystemUtils.stopRecord(context);

		// Recording and the timer are stopped before the account is marked completed.
		SystemUtils.setTimerStop(this,"1");
		AccountHelper.getInstance(this).markCompleted(account.getMoorcroftreference(), true, new OnQueryCompleteListener() {
			
			@Override
			public void OnQueryFailed(int type) {

			}
			
			@Override
			public void OnQueryCompleted(int type) {
				
				// Unregistered saves leave the screen open for the logout dialog. A failed mark
				// does nothing, so the screen also stays open.
				if (isRegistered){
					setResult(RESULT_OK);
					finish();
				}				
			}
		});
	}

	/**
	 * Check if the visit is allocated on sunday
	 * @return - True if Sunday, false otherwise
	 */
	private boolean checkIfSunday() {
		// c follows the picked date or the earliest allowed one.
		return (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
	}

	/**
	 * Check if the visit is allocated on public holiday
	 * @return - True if holiday, false otherwise
	 */
	private boolean checkIfChristmasOrFirstJan() {
		// Checks the displayed text, so it relies on the zero-padded day and English month names
		// written by onDateSet and AppUtils.getDate.
		return (date.getText().toString().contains("25-December") || date.getText().toString().contains("26-December") || date.getText().toString().contains("01-January"));
	}

	protected void onStop() {
		// Leaving by back skips this. Otherwise, if recording is running and under its limit,
		// whichever screen's recorder is non-null is stopped, checked in this order.
		if (onBackpressFlag==1){
			//Stop audio recording
			if(AccountSummaryActivity.recordStartFlag == 1 && AccountSummaryActivity.maxrecordreached == 0){

				if(CustomerAccountIR.record != null)
					CustomerAccountIR.stopRecord();
				else if(CustomerAccountNR.record != null)
					CustomerAccountNR.stopRecord();
				else if(AccountSummaryActivity.record != null)
					AccountSummaryActivity.stopVoiceRecording();
			}
		}

		super.onStop();
	}

	protected void onResume() {
		// Restores the static context and flags for this instance after returning from another
		// screen.
		context = ReportActivity.this;
		onBackpressFlag = 1;

		SystemUtils.setRecordStartDialog(context,"recordStartRA");
		Log.e("Record", SystemUtils.getRecordStartDialog(context));
		// Resets the recording limit flag each time the screen resumes.
		maxrecordFlag = 1;
		super.onResume();
	}

	public static void recordCompleteDialog(){

		// Uses the static context, so the dialog appears on the last created or resumed instance
		// and is skipped once that instance is finishing.
		if(!((Activity)context).isFinishing()){

			new AlertDialog.Builder(context)
					.setTitle(R.string.alert)
					.setMessage(R.string.max_reach_record)
					.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setCancelable(false)
					.show();
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Triggered by the "recordAutoCompleteRA" broadcast registered in onCreate.
			recordCompleteDialog();
		}
	};

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Replaces the cached location; pushReportQuery overwrites it again from the location
			// service.
			location = intent.getStringExtra("location");
		}
	};

	/**
	 * Sync callbacks are required by SyncHelper.SyncListener, and all four do nothing here.
	 */
	@Override
	public void onSyncStart() {
	}

	@Override
	public void onSyncSuccessful() {
	}


	@Override
	public void onSyncFailed() {
	}

	@Override
	public void onSyncAuthFail() {
	}
}
