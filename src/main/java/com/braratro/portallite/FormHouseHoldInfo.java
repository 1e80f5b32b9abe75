/*
 * Collects household size, car count and home-owner status into the "ieform" bundle and opens
 * FormMonthlyHouseHoldInfo. The status spinner lists the codes from CodeHelper, and the selected
 * item's code is stored as the status. Decline opens OfferSelection with the bundle's reference;
 * OK or CANCELED from either started screen is relayed as this screen's result before it finishes.
 */
package com.braratro.portallite;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.utils.AppConstants;

public class FormHouseHoldInfo extends BaseActivity implements View.OnClickListener{
	
	private Spinner owner_status;
	private SpinnerItemAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_household_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.ie_form));
		
		initViews();
	}
	
	private void initViews() {
		
		owner_status = (Spinner) findViewById(R.id.home_owner_status);
		// The selected item is later cast to Code, so the home-owner status list needs at least
		// one entry for send to work.
		mAdapter = new SpinnerItemAdapter(this,CodeHelper.getInstance(this).getHomeOwnerStatusCodes());
		owner_status.setAdapter(mAdapter);
		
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
		
		// Read on each click without a null check, so the starting intent must carry the ieform
		// bundle.
		Bundle b = getIntent().getBundleExtra("ieform");
		
		switch (v.getId()) {
		
		case R.id.send:
			String adults = ((EditText) findViewById(R.id.adults)).getText().toString();
			String children = ((EditText) findViewById(R.id.children)).getText().toString();
			String cars = ((EditText) findViewById(R.id.cars)).getText().toString();
			String ownerstatus = ((Code)owner_status.getSelectedItem()).getCode();
			
			// The dialog appears only when all four values are empty; since the status comes from
			// the spinner, a non-empty selected code is enough to pass.
			if (TextUtils.isEmpty(adults) && TextUtils.isEmpty(children) && TextUtils.isEmpty(cars) && TextUtils.isEmpty(ownerstatus)) {
				showDialog(this, R.string.invalid_details, R.string.fill_details);
			} else {
				// Counts are stored as ints and a blank field becomes 0: adults "2" with children
				// and cars blank gives noadults 2, nochildren 0 and nocars 0.
				b.putInt("noadults", !TextUtils.isEmpty(adults) ? Integer.parseInt(adults) : 0);
				b.putInt("nochildren", !TextUtils.isEmpty(children) ? Integer.parseInt(children) : 0);
				b.putInt("nocars", !TextUtils.isEmpty(cars) ? Integer.parseInt(cars) : 0);
				b.putString("homeownerstatus", ownerstatus);
				
				Intent intent = new Intent(this, FormMonthlyHouseHoldInfo.class);
				intent.putExtra("ieform", b);
				startActivityForResult(intent,AppConstants.REQUEST_COMPLETE_IEFORM);
			}
			break;
			
		case R.id.decline:
			
			Intent intent=new Intent(FormHouseHoldInfo.this, OfferSelection.class);
			intent.putExtra("moorcroftreference", b.getString("moorcroftreference"));
			startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
			
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// OK or CANCELED from either started screen is copied to this screen's result before it
		// finishes, passing the outcome back to FormContactDetails.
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
		if (requestCode==AppConstants.REQUEST_COMPLETE_ACCOUNT) {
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
		// CANCELED is set before leaving so FormContactDetails also finishes as abandoned.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
}
