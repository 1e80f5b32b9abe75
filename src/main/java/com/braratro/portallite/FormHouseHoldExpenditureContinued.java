/*
 * Adds four more monthly expense amounts to the "ieform" bundle and passes it on to
 * FormMonthlySummary. Decline opens OfferSelection with the reference from the bundle. OK or
 * CANCELED from either started screen becomes this screen's result and closes it, and a back press
 * reports CANCELED.
 */
package com.braratro.portallite;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.braratro.portallite.utils.AppConstants;

public class FormHouseHoldExpenditureContinued extends BaseActivity implements View.OnClickListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_household_expanditure_continued);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.ie_form));
		
		initViews();
	}
	
	private void initViews() {
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.decline).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Read on each click without a null check, so this screen must be started with the ieform
		// bundle for either button to work.
		Bundle b = getIntent().getBundleExtra("ieform");
		
		switch (v.getId()) {
		
		case R.id.send:
			String housekeeping = ((EditText)findViewById(R.id.housekeeping)).getText().toString();
			String telephonetv = ((EditText)findViewById(R.id.telephone_tv)).getText().toString();
			String car = ((EditText)findViewById(R.id.car)).getText().toString();
			String other = ((EditText)findViewById(R.id.other)).getText().toString();
			
			// At least one field must be filled, each with a number. Blank fields are stored as 0.
			if ((TextUtils.isEmpty(housekeeping) && TextUtils.isEmpty(telephonetv) && TextUtils.isEmpty(car) && TextUtils.isEmpty(other))
					|| !isEmptyOrNumber(housekeeping, telephonetv, car, other)) {
				// The dialog keeps the user here with the entered values untouched.
				showDialog(this, R.string.invalid_details, R.string.fill_details);
			} else {
				// The car field is stored under travel and other under othercredit. For example,
				// housekeeping "200" and car "35.5" with the rest blank give housekeeping 200.0,
				// travel 35.5, telephonetv 0.0 and othercredit 0.0.
				b.putDouble("housekeeping", !TextUtils.isEmpty(housekeeping) ? Double.parseDouble(housekeeping) : 0);
				b.putDouble("telephonetv", !TextUtils.isEmpty(telephonetv) ? Double.parseDouble(telephonetv) : 0);
				b.putDouble("travel", !TextUtils.isEmpty(car) ? Double.parseDouble(car) : 0);
				b.putDouble("othercredit", !TextUtils.isEmpty(other) ? Double.parseDouble(other) : 0);
				
				Intent intent = new Intent(this, FormMonthlySummary.class);
				intent.putExtra("ieform", b);
				startActivityForResult(intent,AppConstants.REQUEST_COMPLETE_IEFORM);
			}
			break;
			
		case R.id.decline:
			
			Intent intent=new Intent(FormHouseHoldExpenditureContinued.this, OfferSelection.class);
			intent.putExtra("moorcroftreference", b.getString("moorcroftreference"));
			startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
			
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes relay OK or CANCELED as this screen's result and finish, so the
		// outcome unwinds back through the earlier steps.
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

	@Override
	public void onBackPressed() {
		// CANCELED is set before leaving so the previous step treats the form as abandoned.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
