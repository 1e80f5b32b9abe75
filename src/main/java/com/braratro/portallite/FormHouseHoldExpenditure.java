/*
 * Adds seven monthly expense amounts to the "ieform" bundle this screen was started with and
 * passes it on to FormHouseHoldExpenditureContinued. Decline instead opens OfferSelection with the
 * reference kept in that bundle. OK or CANCELED from either started screen becomes this screen's
 * result and finishes it, and a back press reports CANCELED.
 */
package com.braratro.portallite;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.braratro.portallite.utils.AppConstants;

public class FormHouseHoldExpenditure extends BaseActivity implements View.OnClickListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_household_expanditure);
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

		// Fetched on each click; both branches write to or read from it without a null check, so
		// the starting intent must carry the ieform bundle.
		Bundle b = getIntent().getBundleExtra("ieform");
		
		switch (v.getId()) {

		
		case R.id.send:
			String rent = ((EditText)findViewById(R.id.rent)).getText().toString();
			String tax = ((EditText)findViewById(R.id.tax)).getText().toString();
			String electricity = ((EditText)findViewById(R.id.electricity)).getText().toString();
			String water = ((EditText)findViewById(R.id.water)).getText().toString();
			String tvlicense = ((EditText)findViewById(R.id.tv_license)).getText().toString();
			String securedloans = ((EditText)findViewById(R.id.secured_loans)).getText().toString();
			String childcost = ((EditText)findViewById(R.id.child_cost)).getText().toString();
			
			// At least one field must be filled, each with a number. Blank fields are stored as 0.
			if ((TextUtils.isEmpty(rent) && TextUtils.isEmpty(tax) && TextUtils.isEmpty(electricity) && TextUtils.isEmpty(water)
					&& TextUtils.isEmpty(tvlicense) && TextUtils.isEmpty(securedloans) && TextUtils.isEmpty(childcost))
					|| !isEmptyOrNumber(rent, tax, electricity, water, tvlicense, securedloans, childcost)) {
				// The dialog leaves the user on this screen with the entered values still in
				// place.
				showDialog(this, R.string.invalid_details, R.string.fill_details);
			} else {
				// Some keys differ from the field names: electricity is stored as power and
				// secured loans as securedcredit. With only a rent of 450 entered, mortgagerent
				// becomes 450.0 and every other key 0.0.
				b.putDouble("mortgagerent", !TextUtils.isEmpty(rent) ? Double.parseDouble(rent) : 0);
				b.putDouble("counciltax", !TextUtils.isEmpty(tax) ? Double.parseDouble(tax) : 0);
				b.putDouble("power", !TextUtils.isEmpty(electricity) ? Double.parseDouble(electricity) : 0);
				b.putDouble("water", !TextUtils.isEmpty(water) ? Double.parseDouble(water) : 0);
				b.putDouble("tvlicense", !TextUtils.isEmpty(tvlicense) ? Double.parseDouble(tvlicense) : 0);
				b.putDouble("securedcredit", !TextUtils.isEmpty(securedloans) ? Double.parseDouble(securedloans) : 0);
				b.putDouble("childcost", !TextUtils.isEmpty(childcost) ? Double.parseDouble(childcost) : 0);
				
				Intent intent = new Intent(this, FormHouseHoldExpenditureContinued.class);
				intent.putExtra("ieform", b);
				startActivityForResult(intent,AppConstants.REQUEST_COMPLETE_IEFORM);
			}
			break;
			
		case R.id.decline:
			
			Intent intent=new Intent(FormHouseHoldExpenditure.this, OfferSelection.class);
			// Only the reference is taken from the bundle; the amounts gathered so far are not
			// passed to OfferSelection.
			intent.putExtra("moorcroftreference", b.getString("moorcroftreference"));
			startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
			
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK or CANCELED from either started screen is copied to this screen's result before it
		// finishes, so the outcome travels back through the earlier form steps.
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
		// CANCELED is set before leaving so the previous step also treats the form as abandoned.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

}
