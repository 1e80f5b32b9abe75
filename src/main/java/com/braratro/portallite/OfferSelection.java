/*
 * Lets the customer enter an offer amount, payment frequency, payment method and start date, then
 * routes the offer onward. It is launched either with an ieform bundle or with just a reference.
 * The bundle's presence decides which payment methods are listed, whether disposable income is
 * shown, and how the offer is passed on. With a bundle, an offer whose monthly equivalent exceeds
 * disposable income goes to OfferUnaffordable; otherwise both modes go to OfferSummary. An OK or
 * cancelled result from either child screen is passed back and finishes this one.
 */
package com.braratro.portallite;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class OfferSelection extends BaseActivity implements View.OnClickListener,
		AppConstants, APIConstants {

	/**
	 * getMonthlyOffer picks these by the frequency spinner's position (0 to 3), not by code, so
	 * reordering the frequency codes changes which one applies. For example, 25 at position 0
	 * gives 100.
	 */
	private static final double PER_WEEK = 4;
	private static final double TWO_WEEK = 2;
	private static final double FOUR_WEEK = 1;
	private static final double MONTHLY = 1;

	private Spinner frequencySpinner, methodSpinner;
	private String frequencyCode, methodCode;
	private double offer;
	private TextView date;
	private String braratroReference;
	private SpinnerItemAdapter mAdapter;
	private Bundle bundle;
	private DatePickerDialog dialog;
	private Calendar c;
	/**
	 * Fields of the chosen start date, set from today and then by the picker; month is zero-based
	 * as in Calendar, so onClick adds one when formatting.
	 */
	private int day, month, year;
	private String startdate;
	private AccountDataObject account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_selection);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.offer_braratro));
		// initViews filters the payment methods by whether an ieform is present
		bundle = getIntent().getBundleExtra("ieform");
		initViews();
		if (bundle == null) {
			braratroReference = getIntent()
					.getStringExtra("moorcroftreference");
		} else {
			braratroReference = bundle.getString("moorcroftreference");
		}
		// Runs after initViews because it writes to the date TextView assigned there.
		setUpCalendar();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores the pick and shows it as a two-digit day, month name and year separated by dashes; c
	 * is updated first because getMonthName reads the month from it.
	 */
	private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			c.set(selectedYear, selectedMonth, selectedDay);
			date.setText(new StringBuilder()
					.append(day < 10 ? "0" + day : day).append("-")
					.append(getMonthName(c)).append("-").append(year)
					.toString());
		}
	};

	@SuppressWarnings("deprecation")
	private void setUpCalendar() {
		c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		dialog = new DatePickerDialog(this, pickerListener, year, month, day);
		// Limits picks to between today and two years ahead; c is moved forward for the maximum
		// and back again so it still holds today when the label is set.
		dialog.getDatePicker().setMinDate(c.getTimeInMillis());
		c.add(Calendar.YEAR, 2);
		dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
		c.add(Calendar.YEAR, -2);
		date.setText(AppUtils.getDate(c.getTimeInMillis()));
	}

	private void initViews() {
		frequencySpinner = (Spinner) findViewById(R.id.per);
		methodSpinner = (Spinner) findViewById(R.id.method);
		date = (TextView) findViewById(R.id.selected_date);
		ArrayList<Code> list = new ArrayList<Code>();
		for (int i = 0; i < CodeHelper.getInstance(this).getPaymentTypeCodes()
				.size(); i++) {
			// Without an ieform, payment type codes C and X are left out of the method list; with
			// one, every payment type code is offered.
			if (bundle == null) {
				if ((CodeHelper.getInstance(this).getPaymentTypeCodes().get(i)
						.getCode().equals("C"))
						|| (CodeHelper.getInstance(this)
								.getPaymentTypeCodes().get(i).getCode()
								.equals("X"))) {

				}
				else{
					list.add(new Code(CodeHelper.getInstance(this)
							.getPaymentTypeCodes().get(i)));
				}
			} else {
				list.add(new Code(CodeHelper.getInstance(this)
						.getPaymentTypeCodes().get(i)));
			}
		}
		mAdapter = new SpinnerItemAdapter(this, list);
		methodSpinner.setAdapter(mAdapter);
		mAdapter = new SpinnerItemAdapter(this,
				CodeHelper.getInstance(this).getPaymentFrequencyCodes());
		frequencySpinner.setAdapter(mAdapter);
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.date).setOnClickListener(this);
		TextView tv = (TextView) findViewById(R.id.income);
		// A disposable income of zero leaves the income label as laid out; with no ieform the
		// whole disposable income row is hidden.
		if (getIntent().getBundleExtra("ieform") != null) {
			if (getIntent().getBundleExtra("ieform").getDouble("disposableincome") == 0) {

			} else {
				String bal = formatDecimal(getIntent()
						.getBundleExtra("ieform").getDouble("disposableincome"));
				setVisibility(getString(R.string.currency) + " " + bal, tv);
			}
		} else {
			findViewById(R.id.disposable_income)
					.setVisibility(View.GONE);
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.date:
			dialog.show();
			break;
		case R.id.send:
			// Builds the start date as year-MM-dd with zero padding; for example month index 2 and
			// day 5 give the suffix -03-05.
			startdate = new StringBuilder().append(year).append("-")
					.append(month + 1 < 10 ? "0" + (month + 1) : month + 1)
					.append("-").append(day < 10 ? "0" + day : day).toString();
			String et = ((EditText) findViewById(R.id.offer)).getText()
					.toString();
			if (!TextUtils.isEmpty(et) && isEmptyOrNumber(et)) {
				offer = Double.parseDouble(et);
				// Rounds to two decimal places: 12.3456 becomes 1234.56, rounds to 1235, then
				// 12.35.
				offer = Math.round(offer * 100.0) / 100.0;
				frequencyCode = ((Code) frequencySpinner.getSelectedItem()).getCode();
				methodCode = ((Code) methodSpinner.getSelectedItem()).getCode();
				// Affordability is checked only in ieform mode; reference-only offers go straight
				// to the summary.
				if (bundle != null) {
					if (!isOfferAffordable()) {
						Intent intent = new Intent(OfferSelection.this,
								OfferUnaffordable.class);
						bundle.putDouble("offeramount", offer);
						bundle.putString("offerfrequency", frequencyCode);
						bundle.putString("method", methodCode);
						bundle.putString("startdate", startdate);
						intent.putExtra("ieform", bundle);
						startActivityForResult(intent, REQUEST_REJECT_OFFER);

						// Leaves the switch so the summary below is not also started.
						break;
					}
				}
				Intent intent = new Intent(this, OfferSummary.class);
				// The two modes pass the same values under different keys: separate extras here,
				// or offeramount, offerfrequency, method and startdate inside the ieform bundle.
				if (bundle == null) {
					intent.putExtra("moorcroftreference", braratroReference);
					intent.putExtra("paymentamount", offer);
					intent.putExtra("paymentfrequencycode", frequencyCode);
					intent.putExtra("paymentmethodcode", methodCode);
					intent.putExtra("startdate", startdate);
					intent.putExtra("checkplan", false);
				} else {
					bundle.putDouble("offeramount", offer);
					bundle.putString("offerfrequency", frequencyCode);
					bundle.putString("method", methodCode);
					bundle.putString("startdate", startdate);
					intent.putExtra("ieform", bundle);
				}
				startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
			} else {
				showDialog(this, R.string.invalid_details,
						R.string.fill_details);
				break;
			}
		}
	}

	/**
	 * Reads disposable income from the launching intent, so it applies only when an ieform was
	 * given. For example, 30 at frequency position 1 gives 60; with disposable income 50 the offer
	 * is unaffordable.
	 */
	private boolean isOfferAffordable() {
		double disposableInc = getIntent().getBundleExtra("ieform")
				.getDouble("disposableincome");
		return disposableInc >= getMonthlyOffer();
	}

	/**
	 * Positions beyond 3 fall through to the plain offer amount.
	 */
	private double getMonthlyOffer() {
		return frequencySpinner.getSelectedItemPosition() == 0 ? offer * PER_WEEK : frequencySpinner
				.getSelectedItemPosition() == 1 ? offer * TWO_WEEK : frequencySpinner
				.getSelectedItemPosition() == 2 ? offer * FOUR_WEEK
				: frequencySpinner.getSelectedItemPosition() == 3 ? offer * MONTHLY
						: offer;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes leave this screen open so the offer can be changed.
		if (requestCode == REQUEST_COMPLETE_ACCOUNT) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		if (requestCode == REQUEST_REJECT_OFFER) {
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
		// Reports cancellation so the caller sees a cancelled result.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

}
