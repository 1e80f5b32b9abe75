/*
 * Collects bank details for a direct debit, pre-filled from payment terms passed in either as an
 * "ieform" bundle or as plain intent extras, and forwards everything to the Signature screen.
 * onCreate reads the terms into fields, initViews fills the form and selects the matching
 * frequency, and setCalendar builds the start-date picker. The picker listener and setCalendar
 * share year, month, day and c, which the send handler turns into the start date. A result from
 * Signature, or a back press, is reported to the caller as OK or CANCELED and closes this screen.
 */
package com.braratro.portallite;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.util.TextUtils;

public class DirectDebit extends BaseActivity implements View.OnClickListener, AppConstants, APIConstants{
	private EditText bank, accountname, sortcode, accountno, amount;
	private TextView date;
	private DatePickerDialog datePickerDialog;
	private Calendar c;
	/**
	 * Zero-based month, as Calendar and DatePicker use it; set by setCalendar and by the picker
	 * listener, and read when sending.
	 */
	private int year, month, day;
	private String braratroReference;
	private Spinner frequencySpinner;
	private SpinnerAdapter mAdapter;
	private Bundle bundle;

	/**
	 * Terms as received from the caller; they are forwarded unchanged to Signature alongside the
	 * values the user edited.
	 */
	private double paymentamt;
	private String startdate, frequency, method;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.direct_debit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.direct_debit));

		// A non-null ieform bundle takes precedence. Its keys differ from the plain extras
		// (offeramount and offerfrequency versus paymentamount and paymentfrequencycode), and
		// paymentamount defaults to 0 when absent.
		bundle = getIntent().getBundleExtra("ieform");
		braratroReference = getIntent().getStringExtra("moorcroftreference");

		if (bundle != null) {
			paymentamt = bundle.getDouble("offeramount");
			startdate = bundle.getString("startdate");
			frequency = bundle.getString("offerfrequency");
			method = bundle.getString("method");
		}else {
			paymentamt = getIntent().getDoubleExtra("paymentamount", 0);
			startdate = getIntent().getStringExtra("startdate");
			frequency = getIntent().getStringExtra("paymentfrequencycode");
			method = getIntent().getStringExtra("paymentmethodcode");
		}

		// initViews must run first, because setCalendar writes into the date view it looks up and
		// replaces the text initViews set there.
		initViews();
		setCalendar();
		RequestApi.getInstance().checkDeviceRegistration(SystemUtils.getDeviceID(this), this, AppPreferences.getInstance(this).getData("fo.id"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initViews() {
		
		frequencySpinner = (Spinner) findViewById(R.id.frequency);
		mAdapter = new SpinnerItemAdapter(this, CodeHelper.getInstance(this).getPaymentFrequencyCodes());
		frequencySpinner.setAdapter(mAdapter);
		bank = (EditText) findViewById(R.id.bank);
		accountname = (EditText) findViewById(R.id.account_name);
		accountno = (EditText) findViewById(R.id.account_no);
		sortcode = (EditText) findViewById(R.id.sort_code);
		amount = (EditText) findViewById(R.id.amount);
		date = (TextView) findViewById(R.id.selected_date);
		
		amount.setText(formatDecimal(paymentamt));
		date.setText(AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss", "dd-MMMM-yyyy", startdate));
		
		// Selects the frequency whose code equals the one passed in; if several match the last one
		// wins, and with no match the spinner keeps its default position.
		for (int i = 0; i < CodeHelper.getInstance(this).getPaymentFrequencyCodes().size(); i++) {
			if (CodeHelper.getInstance(this).getPaymentFrequencyCodes().get(i).getCode().equals(frequency)) {
				frequencySpinner.setSelection(i);
			}
		}

		findViewById(R.id.date).setOnClickListener(this);
		findViewById(R.id.send).setOnClickListener(this);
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
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.date:
			datePickerDialog.show();
			break;

		case R.id.send:
			// The unregistered dialog shows only when online, so an unregistered device that is
			// offline goes on to validation. Confirming the dialog stops the alarm, marks the user
			// logged out and opens SplashActivity.
			if(!SystemUtils.isRegistered(this) && SystemUtils.isConnectedToInternet(this)){
				System.out.println("You are unregistered");
				showAlertDialog(this, getString(R.string.error), getString(R.string.pending_post_error), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(DirectDebit.this,SplashActivity.class);
						SystemUtils.turnOffAlarmManager(DirectDebit.this);
						AppPreferences.getInstance(DirectDebit.this).setLoggedIn(false);
						startActivity(i);
					}
				}, "Ok",false);		
				break;
			}
			
			else if (isValidDetail()) {
				
				// Month is zero-based, hence the +1, and month and day are zero-padded: month 2
				// and day 7 give the middle parts "03-07".
				String date = ""+year+"-"+((month+1) <10 ? ("0"+(month+1)):(month+1))+"-"+(day<10 ? ("0"+day):day);
				
				Intent intent = new Intent(DirectDebit.this, Signature.class);
				intent.putExtra("moorcroftreference", braratroReference);
				intent.putExtra("bank", bank.getText().toString());
				intent.putExtra("accountname", accountname.getText().toString());
				intent.putExtra("accountnumber", accountno.getText().toString());
				intent.putExtra("sortcode", sortcode.getText().toString());
				intent.putExtra("startdate",date);
				// The frequency sent here is the one now selected, while paymentfrequencycode
				// keeps the code originally passed in.
				intent.putExtra("frequency", ((Code)frequencySpinner.getSelectedItem()).getCode());
				// isValidDetail has already required a non-empty amount that passes
				// isEmptyOrNumber before this parse.
				intent.putExtra("amount", Double.parseDouble(amount.getText().toString()));
				intent.putExtra("paymentamount",paymentamt);
				intent.putExtra("paymentfrequencycode",frequency);
				intent.putExtra("paymentmethodcode",method);
				// Signature receives the same bundle this screen was started with, but only when
				// one was present.
				if (bundle!= null) {
					intent.putExtra("ieform",bundle);
				}
				startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
			} else {
				showAlertDialog(this, getString(R.string.invalid_details), getString(R.string.fill_details), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, getString(R.string.ok));	
			}
			break;
		}
	}
	
	
	/**
	 * Reads startdate first as a timestamp with a time part, then as a plain date. The parsed day,
	 * or today when startdate is missing or neither form reads it, becomes both the picker's
	 * initial value and its lower bound.
	 */
	private void setCalendar() {
		
		c = Calendar.getInstance();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		Date startDate = null;
		try {
			startDate = startdate == null ? null : formatter.parse(startdate);
		} catch (ParseException e) {
			e.printStackTrace();
			try {
				startDate = dateFormatter.parse(startdate);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
		if (startDate != null) {
			c.setTimeInMillis(startDate.getTime());
		}

		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		c.set(year, month, day);

		datePickerDialog = new DatePickerDialog(this, pickerListener, year, month, day);
		
		// Limit the picker to the start date and the following two years
		try {
			datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
			c.add(Calendar.YEAR, 2);
			datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
			// Moving c back to the start date keeps the text set below based on it rather than on
			// the two-year maximum.
			c.add(Calendar.YEAR, -2);
		} catch (IllegalArgumentException e) {
		}

		// Replaces the text initViews derived from startdate, so the shown date matches the
		// picker's starting value, including the fallback to today.
		date.setText(AppUtils.getDate(c.getTimeInMillis()));
	}
	
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			// c is updated before formatting so getMonthName reads the newly chosen month.
			c.set(selectedYear, selectedMonth, selectedDay);
			// Day is zero-padded (7 becomes "07"), followed by the month name and year, separated
			// by dashes.
			date.setText(new StringBuilder().append(day < 10 ? ("0" + day) :  day).append("-").append(getMonthName(c)).append("-").append(year));
		}
	};
	
	private boolean isValidDetail(){
		// Sort code and account number are checked by length alone, exactly 6 and 8 characters;
		// bank, name and amount must be non-empty, and the amount must also pass isEmptyOrNumber.
		return sortcode.getText().toString().length() ==6 &&
				accountno.getText().toString().length() ==8 &&
				!TextUtils.isEmpty(bank.getText().toString()) &&
				!TextUtils.isEmpty(accountno.getText().toString()) &&
				!TextUtils.isEmpty(accountname.getText().toString()) &&
				!TextUtils.isEmpty(amount.getText().toString()) &&
				isEmptyOrNumber(amount.getText().toString());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK and CANCELED from Signature are both passed up to the caller and close this screen,
		// so the chain of screens unwinds; any other code leaves it open.
		if (requestCode==REQUEST_COMPLETE_ACCOUNT) {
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

	@Override
	public void onBackPressed() {
		// Setting CANCELED before leaving lets the caller's onActivityResult see the cancellation
		// and finish as well.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
