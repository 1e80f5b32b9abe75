/*
 * Adds up the income and outgoing amounts held in the "ieform" bundle, shows total income, total
 * outgoings and the difference, and keeps those three totals in fields. Send stamps the bundle
 * with today's date and the totals and opens offer selection with it. Abort opens the abort screen
 * with only the account reference. Both children use the same request code, and an OK or CANCELED
 * result from either is copied to this screen's caller before it finishes. Back and up report
 * CANCELED.
 */
package com.braratro.portallite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;

public class FormMonthlySummary extends BaseActivity implements View
		.OnClickListener, APIConstants{

	/**
	 * These fields are set by showTotals during onCreate and read by the send click, so they
	 * always hold this bundle's totals before any button can be pressed.
	 */
	private double totalIncome, totalOutgoings, disposableIncome;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_monthly_summary);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.ie_form));
		
		showTotals(getIntent().getBundleExtra("ieform"));
		initViews();
	}

	/**
	 * Initializing views and assigning click listener
	 */
	private void initViews(){
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.abort).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Action bar click events
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case android.R.id.home:onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handling click events
	 * @param v {@link View}
	 */
	@Override
	public void onClick(View v) {
		
		Bundle bundle;
		switch (v.getId()){
			case R.id.abort:
				Intent intent = new Intent(this, AbortActivity.class);
				// The reference is read from the launch bundle each time, so abort does not depend
				// on the totals.
				intent.putExtra("moorcroftreference", getIntent().getBundleExtra("ieform").getString("moorcroftreference"));
				startActivityForResult(intent,AppConstants.REQUEST_COMPLETE_ACCOUNT);
				break;
				
			case R.id.send:
							// Removing the dashes from the yyyy-MM-dd form gives an eight-digit
							// yyyyMMdd string.
							String date  = AppUtils.getTodayDate
									("yyyy-MM-dd").replace("-", "");
					
							bundle =  getIntent().getBundleExtra("ieform");
							bundle.putString("datecompleted", date);
							bundle.putDouble("totalincome", totalIncome);
							bundle.putDouble("totaloutgoing", totalOutgoings);
							bundle.putDouble("disposableincome", disposableIncome);
							Intent offerIntent = new Intent(this, OfferSelection.class);
							offerIntent.putExtra("ieform", bundle);
							startActivityForResult(offerIntent,AppConstants.REQUEST_COMPLETE_ACCOUNT);
				break;
		}
	}

	/**
	 * Getting disposable income as difference of income and outgoings
	 * @param bundle
	 */
	public void showTotals(Bundle bundle){
		// Bundle.getDouble returns 0.0 for an absent key, so a missing amount simply adds nothing.
		// Salary 1200 and benefits 300 give total income 1500.
		totalIncome = bundle.getDouble("salary")+ bundle.getDouble("benefits")
				+ bundle.getDouble("pension") + bundle.getDouble
				("otherincome");
		
		// Eleven outgoing keys are added. With outgoings of 1700 against income of 1500,
		// disposableIncome is -200.
		totalOutgoings = bundle.getDouble("mortgagerent")+bundle.getDouble
				("counciltax")+bundle.getDouble("power")+bundle.getDouble
				("tvlicense")+bundle
				.getDouble("securedcredit")+bundle.getDouble("childcost")+
				bundle.getDouble("water")+bundle.getDouble("housekeeping")+
				bundle.getDouble("telephonetv") +bundle.getDouble("travel")+
				bundle.getDouble("othercredit");
		
		disposableIncome = totalIncome - totalOutgoings;
		
		TextView income = (TextView) findViewById(R.id.income);
		income.setText(getString(R.string.currency)+" "+formatDecimal(totalIncome));
		TextView outgoing = (TextView) findViewById(R.id.outgoing);
		outgoing.setText(getString(R.string.currency)+" "+formatDecimal
				(totalOutgoings));
		TextView disposableIncomeView = (TextView) findViewById(R.id
				.disposable_income);
		disposableIncomeView.setText(getString(R.string.currency)+" "+
				formatDecimal(disposableIncome));
		// Only a value below zero turns red; zero keeps the default colour. The colour is never
		// reset, which holds because showTotals runs once per screen.
		if(disposableIncome<0)
			disposableIncomeView.setTextColor(getResources()
					.getColor(R.color.red));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		// Abort and send both start their child with this request code, so both share this
		// handling.
		if(requestCode == AppConstants.REQUEST_COMPLETE_ACCOUNT){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
			if(resultCode == RESULT_CANCELED){
				setResult(RESULT_CANCELED);
				finish();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
