/*
 * Collects the last two answers of an income and expenditure form after an offer is refused, then
 * posts the whole form to the server. The send button needs at least one of two checkboxes ticked.
 * It records both answers in the form bundle from the launching intent and opens AbortActivity
 * with the customer reference. Only when AbortActivity returns RESULT_OK does postIEForm send the
 * bundle as JSON and this screen finish with RESULT_OK; back and up navigation report
 * RESULT_CANCELED.
 */
package com.braratro.portallite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferRejected extends BaseActivity implements View.OnClickListener,
		APIConstants {
	/**
	 * Set from the intent's ieform extra on each send click; postIEForm reads it, so a send click
	 * must come before any post.
	 */
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_rejected);
		getActionBar().setDisplayHomeAsUpEnabled(true);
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
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send:
			bundle = getIntent().getBundleExtra("ieform");
			CheckBox adviseCheckBox = ((CheckBox) findViewById(R.id.advise));
			CheckBox breathingSpaceCheckBox = ((CheckBox) findViewById(R.id.breathing_space));
			// Neither box ticked: show a prompt and stay on this screen without starting anything.
			if (!adviseCheckBox.isChecked() && !breathingSpaceCheckBox.isChecked()) {
				showAlertDialog(this, getString(R.string.title_select_one),
						getString(R.string.msg_select_one),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}, getString(R.string.ok));
				break;
			} else {
				// Both flags are stored whichever box is ticked, so the posted form carries both
				// keys.
				bundle.putBoolean("advisedofadvice",
						adviseCheckBox.isChecked());
				bundle.putBoolean("advisedofbreathingspace",
						breathingSpaceCheckBox.isChecked());
				Intent intent = new Intent(OfferRejected.this,
						AbortActivity.class);
				intent.putExtra("moorcroftreference",
						bundle.getString("moorcroftreference"));
				startActivityForResult(intent, AppConstants.REQUEST_COMPLETE_ACCOUNT);
			}
			break;
		}
	}

	/**
	 * Builds the request path from the reference, then removes the reference so bundleToJSON
	 * leaves it out of the body, and adds today's date as datecompleted. With isRegistered true, a
	 * successful push sets RESULT_OK and finishes this activity.
	 */
	public void postIEForm(boolean isRegistered) {
		String date = AppUtils.getTodayDate("yyyy-MM-dd");
		String query = String.format("api/customers/%s/ieforms",
				bundle.getString("moorcroftreference"));
		bundle.remove("moorcroftreference");
		JSONObject obj = null;
		try {
			obj = AppUtils.bundleToJSON(bundle);
			obj.put("datecompleted", date);
		} catch (JSONException e) {
		}

		ServerQuery data = new ServerQuery(query, obj.toString(), 1);
		ServerQueryHelper.getInstance(this).pushQuery(data,
				new ServerQueryHelper.OnServerQueryChangeListener() {

					@Override
					public void onPushQuery() {
						if(isRegistered){
							setResult(RESULT_OK);
							finish();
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

				}, isRegistered);

	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==AppConstants.REQUEST_COMPLETE_ACCOUNT){
			if(resultCode==RESULT_OK){
				// Only a successful AbortActivity leads to posting; any other result leaves this
				// screen open for another try.
				postIEForm(true);
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
}
