/*
 * Collects four monthly income amounts, checks them and adds them to the "ieform" bundle that the
 * launching screen passed in, then opens the household expenditure form with that bundle. Decline
 * skips the form and opens offer selection with only the account reference. Either child's OK or
 * CANCELED result is copied to this screen's caller and this screen finishes, so finishing or
 * cancelling further down closes the whole chain of forms. Leaving by back or the up button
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

public class FormMonthlyHouseHoldInfo extends BaseActivity implements View
		.OnClickListener{
	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_monthly_household_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.ie_form));
		
		initViews();
	}
	
	/**
	 * Initializing views and assigning click listener
	 */
	private void initViews(){
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.decline).setOnClickListener(this);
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
			// The up button goes through onBackPressed, so it also sets RESULT_CANCELED before
			// closing.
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
		
		// The same bundle is read for both buttons: send adds the income keys to it and forwards
		// it whole, so keys set earlier, such as "moorcroftreference", travel on with it.
		Bundle bundle =  getIntent().getBundleExtra("ieform");
		
		switch (v.getId()){
			case R.id.send:
						String salary  = ((EditText)findViewById(R.id.salary))
								.getText().toString();
						String benefits  = ((EditText)findViewById(R.id.benefits))
								.getText().toString();
						String pension  = ((EditText)findViewById(R.id.pension))
								.getText().toString();
						String others  = ((EditText)findViewById(R.id.others))
								.getText().toString();
						
						// At least one income field must be filled, and each filled one with a
						// number. Any single value, even 0, lets the form continue.
						if ((TextUtils.isEmpty(salary) && TextUtils.isEmpty(benefits) 
								&& TextUtils.isEmpty(pension) && TextUtils.isEmpty(others))
								|| !isEmptyOrNumber(salary, benefits, pension, others)){
							
							showDialog(this, R.string.invalid_details, R
									.string.fill_details);
							return;
						}
						
						// Blank fields are stored as 0 so the summary can add all four keys
						// without checks.
						bundle.putDouble("salary", !TextUtils.isEmpty(salary) ? Double
								.parseDouble(salary) : 0);
						
						// For salary "1200" and a blank benefits field, the bundle gets salary
						// 1200.0 and benefits 0.0.
						bundle.putDouble("benefits", !TextUtils.isEmpty(benefits) ? Double
								.parseDouble(benefits) : 0);
						
						bundle.putDouble("pension", !TextUtils.isEmpty(pension) ? Double
								.parseDouble(pension) : 0);
						
						// The key is "otherincome", not "others"; the summary screen adds it to
						// total income under that name.
						bundle.putDouble("otherincome", !TextUtils.isEmpty(others) ? Double
								.parseDouble(others) : 0);
						
						Intent intent = new Intent(this, FormHouseHoldExpenditure.class);
						intent.putExtra("ieform", bundle);
						// The request code lets onActivityResult tell this child apart from offer
						// selection, though both are handled the same way.
						startActivityForResult(intent,AppConstants.REQUEST_COMPLETE_IEFORM);
				break;
				
			case R.id.decline:
				Intent offerIntent = new Intent(this, OfferSelection.class);
				// Only the reference is forwarded here; income entered on this screen is not
				// passed on.
				offerIntent.putExtra("moorcroftreference", bundle.getString("moorcroftreference") );
				startActivityForResult(offerIntent,AppConstants.REQUEST_COMPLETE_ACCOUNT);
				break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes other than OK or CANCELED leave this screen open.
		if(requestCode == AppConstants.REQUEST_COMPLETE_IEFORM){
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
			if(resultCode == RESULT_CANCELED){
				setResult(RESULT_CANCELED);
				finish();
			}
		}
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
		// The result is set before super closes the screen, so the caller receives CANCELED.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
