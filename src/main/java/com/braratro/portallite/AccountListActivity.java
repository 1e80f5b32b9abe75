/*
 * Shows the field operative's accounts for today from the local database and lets the user open
 * one, start a manual sync, view the profile or log out. A sync goes through a confirm dialog into
 * SyncHelper, which reports back through the SyncListener callbacks; those callbacks toggle the
 * isRefreshing flag and the action-bar spinner, and the flag blocks list clicks while it is set.
 * The syncResult field is set when a sync starts and is read after it succeeds to decide whether
 * queued offline audio is uploaded. Two local broadcasts ("is_manual" and "SocketTimedOut") raise
 * dialogs; the first can turn the oldest pending server query into a support email.
 */
package com.braratro.portallite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.braratro.portallite.adapters.AccountListAdapter;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.NetworkCheck;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SyncHelper;
import com.braratro.portallite.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * SyncHelper is built with this activity as its listener, so onSyncStart, onSyncSuccessful,
 * onSyncFailed and onSyncAuthFail are driven by it.
 */
public class AccountListActivity extends BaseActivity implements SyncHelper.SyncListener,
	 APIConstants,AppConstants {


	private TextView currentDateView;

	private AccountListAdapter mAdapter;
	private ListView accountListView;


	private MenuItem refreshMenuItem,profileMenuItem;
	/**
	 * True from onSyncStart until a success, failure or final auth outcome; while true, taps on
	 * list rows are ignored.
	 */
	private boolean isRefreshing;
	private SharedPreferences sharedPreferences;
	NetworkCheck net;
	Boolean isInternetPresent=false;
	/**
	 * Limits re-login after an auth failure to one attempt; it is cleared only when that login
	 * succeeds.
	 */
	private boolean isTriedForLogin=false;
	ArrayList<File>fileList=new ArrayList<File>();
	/**
	 * Set back to 1 each time the sync menu item is chosen.
	 */
	public static int backgroundActivityQueueAfterRefresh=1;
	/**
	 * Built by recordStoppedDialog; a list click dismisses it so it does not stay over the next
	 * screen.
	 */
	public Dialog recordDialog;
	/**
	 * Static and reassigned in onCreate and onResume, so recordStoppedDialog builds its dialog on
	 * the most recently created or resumed instance.
	 */
	public static Context context;
    Button okbutton;
    /**
     * Code returned by SyncHelper.sync(): -2 shows a no-network toast, -1 pushes queued server
     * queries, and 0 lets tryAudioFile upload offline audio.
     */
    int syncResult;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountlist);
		net = new NetworkCheck(getApplicationContext());
		context = this;
		isInternetPresent = net.isConnectedToInternet();

         sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the presence of this key is checked, not its value; when it exists the activity
        // finishes and none of the setup below runs.
        if (sharedPreferences.contains("stillRegistered")) {
            System.out.println("You are not registered");
            Toast.makeText(this, "You are no longer registered", Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
		getActionBar().setTitle(getString(R.string.today_account));


		// Both receivers registered here are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("is_manual"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mTimedOutReceiver,
                new IntentFilter("SocketTimedOut"));

		accountListView = (ListView) findViewById(R.id.account_list);
		mAdapter = new AccountListAdapter( this);
		if(mAdapter!=null)
			accountListView.setAdapter(mAdapter);

		// The null_view layout is shown instead of the list whenever the adapter has no rows.
		accountListView.setEmptyView(findViewById(R.id.null_view));  
		accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, 
					final View view, int position, long id) {
				// Ignores taps while a sync is running, so an account is not opened with
				// half-updated data.
				if(!isRefreshing){

					if(recordDialog!=null){
						recordDialog.dismiss();
					}
					RequestApi.getInstance().getRecordingDetails(AccountListActivity.this);

					Intent intent = new Intent(AccountListActivity.this,
							AccountSummaryActivity.class);
					try {
						// The account is read at the clicked position from AccountHelper's list
						// rather than from the adapter; any exception, such as an out-of-range
						// index, is printed and the click does nothing.
						AccountDataObject account = AccountHelper.getInstance(AccountListActivity.this).getAccountList()
										.get(position);
						String moorcroftreference=account.getMoorcroftreference();
						// Accounts without a moorcroftreference cannot be opened, so the tap is
						// dropped.
						if(moorcroftreference==null|| moorcroftreference.length()==0){
							return;
						}
						intent.putExtra("moorcroftreference",
								moorcroftreference);

						// A RESULT_OK from the summary screen is handled in onActivityResult by
						// refreshing the list.
						startActivityForResult(intent, REQUEST_COMPLETE_ACCOUNT);
						overridePendingTransition(R.anim.fade_in,
								android.R.anim.fade_out);
					}
					catch (Throwable t) {
						t.printStackTrace(); 
					}
				}
			}


		});


		currentDateView = (TextView) findViewById(R.id.date);
		currentDateView.setText(AppUtils.getTodayDate(null)+", "+AppUtils.getDay());
		isRefreshing = false;

		// Initial load: recording details, then accounts from the database, then a push of pending
		// server queries with the flag false (manual sync passes true).
		RequestApi.getInstance().getRecordingDetails(context);

		syncFromDB();
		ServerQueryHelper.getInstance(this).tryToPushOnNetwork(false);

		if(sharedPreferences.contains("todays.date"))
			System.out.println(sharedPreferences.getString("todays.date",""));
	}
        
}


	/**
	 * Called when the activity is destroyed
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTimedOutReceiver);
		super.onDestroy();
	}


	/**
	 * Loads accounts asynchronously; on completion the adapter is refreshed before codes are
	 * fetched. On failure nothing is done, so the list keeps whatever it showed.
	 */
	private void syncFromDB() {
		AccountHelper.getInstance(this).updateAccountList(new OnQueryCompleteListener() {

			public void OnQueryFailed(int request) {}

			public void OnQueryCompleted(int request) {
				mAdapter.refreshData();
				CodeHelper.getInstance(AccountListActivity.this).fetchAllCodesAsync(null);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.account_list, menu);
		// Kept so setRefreshing can swap the sync item's action view; until the menu exists this
		// is null and setRefreshing only records the flag.
		refreshMenuItem = menu.findItem(R.id.action_sync);
		profileMenuItem = menu.findItem(R.id.action_profile);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_sync:
			// Both branches end in the sync confirm dialog; the online branch first asks the
			// server about this device's registration.
			backgroundActivityQueueAfterRefresh=1;
           if(SystemUtils.isConnectedToInternet(this))
           {
               System.out.println("Calling API");
               RequestApi.getInstance().checkDeviceRegistration(SystemUtils.getDeviceID(this),this,AppPreferences.getInstance(this).getData("fo.id"));
               syncAccountList();
           } else {
               syncAccountList();
           }

			return true;
      case R.id.action_profile:

            Intent i = new Intent(this, ShowProfile.class);
            String Operative_ID=AppPreferences.getInstance(this).getData("fo.id");

            i.putExtra("operative_id", Operative_ID);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);


            return true;

		case R.id.action_logout:

			// Logout only happens after the user confirms with the positive button.
			showAlertDialog(this,getString(R.string.log_out), getString(R.string.message_log_out),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
						logOut();
						break;
					}

				}
			}, getString(R.string.yes),
			getString(R.string.cancel));

			return true;
		}
		return super.onOptionsItemSelected(item);
	}  


	/**
	 * Shows the sync confirm dialog unless the activity is finishing. On confirm, an online device
	 * that is not registered gets an error whose only button logs out and returns to
	 * SplashActivity; otherwise SyncHelper.sync() runs and its code is acted on.
	 */
	private void syncAccountList() {
		if(!isFinishing()){
			showAlertDialog(this,getString(R.string.sync_data), getString(R.string.message_sync_data),
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
					case DialogInterface.BUTTON_POSITIVE:
                        // An offline device skips the registration check and goes straight to
                        // sync.
                        if(!SystemUtils.isRegistered(AccountListActivity.this) && SystemUtils.isConnectedToInternet(AccountListActivity.this))
                        {
                            System.out.println("You are unregistered");
                            showAlertDialog(AccountListActivity.this,getString(R.string.error),getString(R.string.pending_post_error),
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(AccountListActivity.this, SplashActivity.class);
                                            SystemUtils.turnOffAlarmManager(AccountListActivity.this);
                                            AppPreferences.getInstance(AccountListActivity.this).setLoggedIn(false);
                                            startActivity(i);
                                            finish();
                                        }
                                    }, "Ok", false);
                        }
                        else
                        {
                            try {
                                // Kept in a field because tryAudioFile, reached later through
                                // onSyncSuccessful, reads it.
                                syncResult=new SyncHelper(AccountListActivity.this, AccountListActivity.this).sync();
                                Log.e("code", "" + syncResult);
                                // Codes other than -2 and -1 are not handled here; progress then
                                // arrives through the listener callbacks.
                                if (syncResult == -2)
                                    Toast.makeText(AccountListActivity.this,R.string.no_network,Toast.LENGTH_SHORT).show();
                                else if (syncResult == -1) {
                                    Log.e("in manual sync", "in manual sync");
                                    ServerQueryHelper.getInstance(AccountListActivity.this).tryToPushOnNetwork(true);
                                }

                            } catch (
                                    Exception e)

                            {
                                // Exceptions from the sync are only printed; the dialog is still
                                // dismissed below.
                                e.printStackTrace();
                            }

                        }
						dialog.dismiss();
						break;
					default:
						break;
					}
				}
			}, getString(R.string.yes),
			getString(R.string.cancel));
		}
	}


   //for auto record stop
    public void recordStoppedDialog(){
        // Non-cancelable dialog built on the static context; its one button clears the
        // auto-record-stop flag and closes it.
        recordDialog=new Dialog(context);
        recordDialog.setCancelable(false);
        recordDialog.setTitle(R.string.alert);
        recordDialog.setContentView(R.layout.recordstopdialog);
        okbutton=(Button)recordDialog.findViewById(R.id.yes);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SystemUtils.setAutoRecordStop(context,"0");
                recordDialog.dismiss();
            }
        });
        recordDialog.show();
    }

	private void logOut(){
        // All flags are cleared before killProcess, since nothing after that call runs.
        SystemUtils.turnOffAlarmManager(this);
        AppPreferences.getInstance(this).setLoggedIn(false);
		SystemUtils.setRecordStartonOtherActivity(this, "0");
		SystemUtils.setTimerStop(this,"0");
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**
	 * Shows the spinner and blocks list clicks until a result callback clears the flag.
	 */
	public void onSyncStart() {
		setRefreshing(true);
	   RequestApi.getInstance().getRecordingDetails(this);
	}

	public void onSyncSuccessful() {
		setRefreshing(false);
		tryAudioFile();
        // When the preference is true an alert is shown; the flag is reset only by its Ok button,
        // so if the alert is cancelled with back it appears again after the next successful sync.
        boolean exceededFlag = sharedPreferences.getBoolean("ExceededFlag", false);


        if(exceededFlag){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.alert));
            builder.setMessage(getResources().getString(R.string.message_failure));
            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
            { public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("ExceededFlag", false);
                editor.commit();
                dialog.dismiss(); }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


		// Adapter refresh comes last, after the possible audio upload start and alert.
		mAdapter.refreshData();
	}

	public void tryAudioFile()
	{
		// Uploads only when the last sync returned 0 and SyncHelper's static queue counter is 0;
		// the service starts only if the audio table holds at least one row.
		if( syncResult == 0 && SyncHelper.backgroundActivityQueue==0) {
			AppDatabaseHelper appDB = new AppDatabaseHelper(this);
			int OfflineAudioRecordCount = appDB.checkRecordInAudioTable();
			Log.e("OfflineAudioRecordCount","OfflineAudioRecordCount---- in account list"+OfflineAudioRecordCount);
			final Intent i = new Intent(this, SendAudioFileQueueOffline.class);
		  i.putExtra("is_manual",true);
			if(OfflineAudioRecordCount>0)
				  startService(i);

		}

	}

	public void onSyncFailed() {
		setRefreshing(false);
	}
	/**
	 * On the first auth failure, one login is tried with the stored fo.id; success clears the flag
	 * and reopens the sync dialog. If login fails the flag stays true, so later auth failures in
	 * this instance only stop the spinner.
	 */
	public void onSyncAuthFail() {
		if(!isTriedForLogin){
			isTriedForLogin=true;
			System.out.println("401 request registered");
			AppUtils.tryLogin(this, new AppUtils.LoginListener() {
				@Override
				public void onServerDown() {
					setRefreshing(false);
				}

				@Override
				public void onMinimumAppVersion() {
					setRefreshing(false);
				}

				@Override
				public void onLoginSuccess() {
					System.out.println("Token updated successfully after sync");
					isTriedForLogin=false;
					syncAccountList();
				}

				@Override
				public void onLoginFailed() {
					setRefreshing(false);				
				}
			}, AppPreferences.getInstance(this).getData("fo.id"));
		} else {
			setRefreshing(false);
		}
	}

	/**
	 * Swaps the sync item's action view: a progress layout with no click handler while refreshing,
	 * or the button layout whose click reopens the sync dialog.
	 */
	@SuppressLint("InflateParams") private void setRefreshing(boolean isRefreshing) {
		this.isRefreshing = isRefreshing;

		if(refreshMenuItem != null){
			LayoutInflater inflater = (LayoutInflater) getActionBar()
					.getThemedContext().getSystemService( 
							Context.LAYOUT_INFLATER_SERVICE); 

			View view;
			if(isRefreshing){
				view = inflater.inflate(R.layout.actionbar_refresh_progress, null);
				view.setOnClickListener(null);
			}else{
				view = inflater.inflate(R.layout.actionbar_refresh_button, null);
				inflater.inflate(R.layout.actionbar_profile_button, null);
				view.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
						syncAccountList();
					}
				});
			}

			refreshMenuItem.setActionView(view);
		} 
	} 

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		// Other result codes leave the list as it is.
		if ((requestCode == REQUEST_COMPLETE_ACCOUNT) && (resultCode == Activity.RESULT_OK)) {
			mAdapter.refreshData();
		}
	}

    @Override
    protected void onResume() {

        // Refreshes on every resume, so edits made elsewhere appear when returning.
        mAdapter.refreshData();
        context=this;

        // The flag is reset right after the dialog is shown, so the dialog appears once even if
        // its button is never pressed.
        if ("1".equalsIgnoreCase(SystemUtils.getAutoRecordStop(context))) {
            recordStoppedDialog();
            SystemUtils.setAutoRecordStop(this, "0");
        }
        super.onResume();
    }

	/**
	 * On an "is_manual" broadcast, offers to send a report; "Send Report" builds and sends it
	 * through sendEmail.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showAlertDialog(AccountListActivity.this,
					getString(R.string.error),

					getString(R.string.pending_post_error),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								break;
							case DialogInterface.BUTTON_POSITIVE:
								sendEmail();
								dialog.dismiss();
								break;
							}
						}
					}, "Send Report",
					getString(R.string.cancel));

		}
	};

    /**
     * On a "SocketTimedOut" broadcast shows a time-out alert; Ok writes time_out_flag as false.
     */
    private BroadcastReceiver mTimedOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

          AlertDialog.Builder builder = new AlertDialog.Builder(AccountListActivity.this);
            builder.setTitle(getResources().getString(R.string.alert));
            builder.setMessage(getResources().getString(R.string.time_out));
            builder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
            { public void onClick(DialogInterface dialog, int which)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("time_out_flag", false);
                editor.commit();
                dialog.dismiss(); }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    };

	/**
	 * Pulls one pending server query and builds a report from it. The query is deleted from the
	 * queue before the mail app opens, so it is removed whether or not the mail is sent.
	 */
	private void sendEmail() {
		StringBuilder buffer = new StringBuilder();
		ServerQueryHelper mServerQueryHelper;
		mServerQueryHelper = ServerQueryHelper
				.getInstance(this.getApplicationContext());
		buffer.append("FO ID :: "+ AppPreferences.getInstance(this).getData("fo.id"));
		ServerQuery query = ServerQueryHelper.getInstance(this).pullServerQueryData();

		String dialogBody = query.getQuery() + "  " + query.getDate();
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		buffer.append("ID :: " + query.getId());
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Type :: " + query.getType());
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		buffer.append("Error Code :: " + AppPreferences.getInstance(getApplicationContext()).getData("last.error.code"));
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		buffer.append("date :: " + query.getDate());
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		buffer.append("request :: " + query.getQuery());
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		Uri uri=Uri.parse(query.getQuery());

		// The data field is left out of the report when the request path's last segment is
		// "directdebits".
		if(!uri.getLastPathSegment().contentEquals("directdebits"))
		{
			buffer.append("data :: " + query.getData());
			buffer.append(System.getProperty("line.separator"));
			buffer.append(System.getProperty("line.separator"));
		}

		try {
			// If the package cannot be found the version line is skipped, but the separators below
			// are still added.
			String versionNo = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
			buffer.append("version_no :: " + versionNo);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		buffer.append(System.getProperty("line.separator"));
		buffer.append(System.getProperty("line.separator"));
		mServerQueryHelper.deleteQuery(query.getId());
		Intent i = new Intent(Intent.ACTION_SENDTO);
		// ACTION_SENDTO with a mailto URI offers only apps that handle mailto; the recipient is
		// passed in EXTRA_EMAIL and the subject is the query text plus its date.
		i.setData(Uri.parse("mailto:" + Uri.encode("")));
		i.putExtra(Intent.EXTRA_EMAIL,
				new String[] { "support@helpdesk.example" });

		i.putExtra(Intent.EXTRA_SUBJECT, dialogBody);
		i.putExtra(Intent.EXTRA_TEXT, buffer.toString());
		startActivity(Intent.createChooser(i, "Send mail..."));
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, a new instance of this activity is started.
		super.onBackPressed();
		Intent i= new Intent(this,AccountListActivity.class);
		startActivity(i);

	}

}
