/*
 * Asks which of three ways could make an unaffordable offer workable, working on the IE form
 * bundle from the "ieform" extra. Send needs at least one ticked checkbox, then writes all three
 * choices and the customer's agreement into the bundle and opens OfferSummary. Abort opens
 * OfferRejected with the same bundle. Results from either screen can be passed up and close this
 * one.
 */
package com.braratro.portallite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.braratro.portallite.utils.AppConstants;

public class OfferUnaffordable extends BaseActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.offer_unaffordable);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.offer_braratro));
		
		findViewById(R.id.send).setOnClickListener(this);
		findViewById(R.id.abort).setOnClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.braratro_reference);
		// The ieform extra must be present, because its reference is read here and again on each
		// click.
		tv.setText( getIntent().getBundleExtra("ieform").
				getString("moorcroftreference"));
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
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Bundle bundle = getIntent().getBundleExtra("ieform");
		
		switch (v.getId()) {
		case R.id.abort:
			Intent rejectedIntent = new Intent(this, OfferRejected.class);
			rejectedIntent.putExtra("moorcroftreference", 
					bundle.getString("moorcroftreference"));
			rejectedIntent.putExtra("ieform", bundle);
			startActivityForResult(rejectedIntent, AppConstants.REQUEST_REJECT_OFFER);
			break;
			
		case R.id.send:
			CheckBox cutBillsCheckBox = (CheckBox) findViewById(R.id.cut_bills);
			CheckBox friendsHelpCheckBox = (CheckBox) findViewById(R.id.friends_help);
			CheckBox extraIncomeCheckBox = (CheckBox) findViewById(R.id.extra_income);
			
			// All three flags are stored, not only the ticked ones; for example, ticking only
			// cut_bills gives cuttingback true and the other two false.
			if(cutBillsCheckBox.isChecked() || friendsHelpCheckBox.isChecked() || extraIncomeCheckBox.isChecked()){
				bundle.putBoolean("cuttingback", cutBillsCheckBox.isChecked());
				bundle.putBoolean("receivinghelp", friendsHelpCheckBox.isChecked());
				bundle.putBoolean("additionalincome", extraIncomeCheckBox.isChecked());
				bundle.putBoolean("customeragreesaffordable", true);
				
				Intent intent = new Intent(this, OfferSummary.class);
				intent.putExtra("ieform", bundle);
				startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
			}else{
				// With nothing ticked, a dialog asks for a choice and nothing is sent.
				showAlertDialog(OfferUnaffordable.this, 
						getString(R.string.title_select_one),
						getString(R.string.msg_select_one),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						},
						getString(R.string.ok));
			}
			break;
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A rejection closes this screen only on RESULT_OK; a canceled rejection keeps it open.
		if(requestCode == AppConstants.REQUEST_REJECT_OFFER && resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		
		// A result from OfferSummary is passed up and closes this screen.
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
		// Going back reports RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
}
