/*
 * Starts a multi-screen income and expenditure form: it reads a reference from its intent, creates
 * the shared "ieform" bundle with the phone numbers and email entered, and opens
 * FormHouseHoldInfo. Decline skips the form and opens OfferSelection with just the reference.
 * Whichever screen it started reports back OK or CANCELED, and this screen then finishes with the
 * same code.
 */
package com.braratro.portallite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.braratro.portallite.utils.AppConstants;

public class FormContactDetails extends BaseActivity implements View.OnClickListener{

	private String braratroReference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_contact_details);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.ie_form));
		
		braratroReference = getIntent().getStringExtra("moorcroftreference");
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
		switch (v.getId()) {
		case R.id.send:
			// No field is validated here, so blank phones or email go into the bundle as empty
			// strings.
			String phone1 = ((EditText) findViewById(R.id.phone1)).getText().toString();
			String phone2 = ((EditText) findViewById(R.id.phone2)).getText().toString();
			String email = ((EditText) findViewById(R.id.email)).getText().toString();
			
				// The new bundle holds moorcroftreference and the contact details; each later
				// screen adds its own fields before passing it on.
				Bundle b = new Bundle();
				
				b.putString("moorcroftreference", braratroReference);
				b.putString(AppConstants.PHONE1, phone1);
				b.putString(AppConstants.PHONE2, phone2);
				b.putString(AppConstants.EMAIL, email);
				
				Intent intent = new Intent(this, FormHouseHoldInfo.class);
				intent.putExtra("ieform", b);
				startActivityForResult(intent,AppConstants.REQUEST_COMPLETE_IEFORM);	
			
			break;
		
		case R.id.decline:
			// OfferSelection receives the reference alone, without any bundle.
			Intent offerIntent = new Intent(this, OfferSelection.class);
			offerIntent.putExtra("moorcroftreference", braratroReference);
			startActivityForResult(offerIntent,AppConstants.REQUEST_COMPLETE_ACCOUNT);	
			
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both request codes are handled alike: OK or CANCELED is copied to this screen's result
		// and it finishes, so a completed or abandoned later step also closes this one.
		if (requestCode == AppConstants.REQUEST_COMPLETE_IEFORM) {
			if (resultCode == RESULT_OK) {
				setResult(resultCode);
				finish();
			}
			if (resultCode == RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		}
		if (requestCode==AppConstants.REQUEST_COMPLETE_ACCOUNT) {
			if (resultCode == RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
			if (resultCode == RESULT_OK) {
				setResult(resultCode);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// CANCELED is set before leaving so the screen that started this one sees the form as
		// abandoned.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

}
