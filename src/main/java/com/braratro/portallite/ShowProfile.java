/*
 * Shows the operative's profile: the id passed in the intent, a stored agent photo or the layout's
 * default image, and the agent name from default shared preferences. onCreate fills the views and
 * registers a local receiver for "recordAutoCompleteSP", whose broadcasts show a maximum-recording
 * dialog through the static context. onStop stops any recording still running in the account
 * screens unless the activity is being left with back or up.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.SystemUtils;

public class ShowProfile extends Activity  implements APIConstants{
	ImageView ivAgent;
	TextView tvOp_id,tvAgentName;
	String operative_id;
	/**
	 * Set in both onCreate and onResume. recordCompleteDialog casts it to Activity, so it must
	 * hold this activity before a broadcast arrives.
	 */
	public static Context context;
	/**
	 * Stays 1 while the profile is shown. onBackPressed sets it to 0 so that leaving by back or up
	 * skips the recording stop in onStop.
	 */
	public int onBackpressFlag;
	public static int maxrecordFlag = 1;
	private SharedPreferences sharedPreferences;
	Bitmap agentImage;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it hears broadcasts for the whole
	 * life of the activity, even while it is stopped.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This is callback method for broadcast message in local
			recordCompleteDialog();
		}
	};
	
	@Override
	protected void onResume() {
		context= ShowProfile.this;
		onBackpressFlag = 1;
		SystemUtils.setRecordStartDialog(context,"recordStartSP");
		// Each resume sets this back to 1.
		maxrecordFlag=1;
		Log.e("Record",SystemUtils.getRecordStartDialog(context));
		super.onResume();
	}
	@Override
	protected void onStop() {
		// On any other exit, such as the home button, a recording that has started and not reached
		// its maximum is stopped. Only the first screen with a non-null record is stopped, checked
		// in the order IR, then NR, then AccountSummaryActivity.
		if (onBackpressFlag == 1) {
			if (AccountSummaryActivity.recordStartFlag == 1 &&
					AccountSummaryActivity.maxrecordreached == 0) {
				if (CustomerAccountIR.record != null) {
					CustomerAccountIR.stopRecord();
				} else if (CustomerAccountNR.record != null) {
					CustomerAccountNR.stopRecord();
				} else if (AccountSummaryActivity.record != null) {
					AccountSummaryActivity.stopVoiceRecording();
				}
			}
		}
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_profile_layout);	
		init();
		/*
		 * Set the action bar title and show the up button
		 */
		getActionBar().setTitle("Profile");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		context= ShowProfile.this;
		onBackpressFlag = 1;
		SystemUtils.setRecordStartDialog(context,"recordStartSP");
		operative_id  = getIntent().getStringExtra("operative_id");
		
		tvOp_id.setText(operative_id);
		
		agentImage = RequestApi.getInstance().readFromInternalMemory(ShowProfile.this);
								
		if(agentImage!=null){
			ivAgent.setImageBitmap(agentImage);
			System.out.println("GOT IMAGE");
		}else{
			// Fallback reuses the layout's default bitmap; the cast needs the ImageView to hold a
			// BitmapDrawable.
			agentImage = ((BitmapDrawable)ivAgent.getDrawable()).getBitmap();
			System.out.println("DEFAULT IMAGE");
			ivAgent.setImageBitmap(agentImage);
		}
		
				
		/*
		 * Set the name corresponding to the Sharedpreferences
		 */
		try{
			
			// An exception here is only logged and the name view keeps its layout text.
			tvAgentName.setText(getNameFromSharedPrefs());
		}catch(Exception ex){
			System.out.println("Agent Name not found");
		}
		
		// Register to receive messages in current thread
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
		      new IntentFilter("recordAutoCompleteSP"));

			
	}
	@Override
	protected void onDestroy() {
	  // Unregister since the activity is not visible
	  LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
	  super.onDestroy();
	}
	
	private void init(){
		tvOp_id = (TextView) findViewById(R.id.operating_number_view);
		ivAgent = (ImageView) findViewById(R.id.imgProfile);
		tvAgentName = (TextView) findViewById(R.id.agent_name);
	}
	
	/*
	 * Bind the back action when pressed on the action bar up button:
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {			
		switch (item.getItemId()) {			
			case android.R.id.home:
				// onBackPressed sets this flag again and also clears onBackpressFlag, so the up
				// button acts like back.
				CustomerAccountIR.cancelTimerFlag = true;
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);			
	}
	/*
	 * Get the Name from SharedPreferences:
	 */
	public String getNameFromSharedPrefs(){
		String name="";
		sharedPreferences = PreferenceManager.
				 								getDefaultSharedPreferences(this);
		// When the key is absent the empty string is returned.
		if(sharedPreferences.contains("agent_name")){
			name = sharedPreferences.getString("agent_name", "");
		}
		return name;
	}
	
	@Override
	public void onBackPressed() {
		onBackpressFlag = 0;
		CustomerAccountIR.cancelTimerFlag = true;
		super.onBackPressed();
	}

	/*
	 * Show the dialog telling that the maximum recording was reached
	 */
	public static void recordCompleteDialog() {
		// The dialog is only built while the activity is not finishing, so no dialog is shown on
		// an activity that is closing.
		if (!((Activity) context).isFinishing()) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.alert)
					.setMessage(R.string.max_reach_record)

					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setCancelable(false).show();
		}
	}
}
