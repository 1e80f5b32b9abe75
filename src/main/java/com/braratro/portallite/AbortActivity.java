/*
 * Screen where the user records an abort for one account. The user picks an abort reason from a
 * spinner, may add third-party details and notes, and confirms. On confirmation the screen builds
 * a JSON body with the code, date, reason, notes and location fields and queues it through
 * ServerQueryHelper to api/customers/<reference>/aborts. It then either marks the account
 * completed or logs the user out. The static context, onBackpressFlag and the
 * AccountSummaryActivity recording flags tie this screen to voice recording started on other
 * screens; a local broadcast triggers the max-record dialog.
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
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.braratro.portallite.adapters.SpinnerItemAdapter;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SyncHelper;
import com.braratro.portallite.utils.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AbortActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener, APIConstants, SyncHelper.SyncListener {

    /**
     * Looked up in onCreate from the intent's reference and read by setData and pushQuery without
     * a null check, so a reference with no stored account fails there.
     */
    private AccountDataObject account;

    private Spinner abort;
    private EditText notes;
    private SpinnerItemAdapter mAdapter;
    private String location;

    // 3rd party info
    private EditText thirdPartyName;
    private EditText referenceNumber;
    /**
     * Set to 1 by onItemSelected only while the third-party reason is selected; it decides whether
     * validation runs and which notes format pushQuery sends.
     */
    int flagThirdParty = 0;
    String thirdPartyNameValue = "";
    String referenceNumberValue = "";
    LinearLayout thirdPartyLayout;
    /**
     * Reset to 1 on every onResume.
     */
    public static int maxrecordFlag = 1;
    /**
     * Static so recordCompleteDialog can build a dialog without an instance; it is reassigned in
     * onCreate and onResume, so it holds the most recently shown instance and must be an Activity
     * for the cast there.
     */
    public static Context context;
    TextView tvThirdParty;
    /**
     * 1 while the screen is in use; onBackPressed sets it to 0 so onStop does not stop a running
     * recording when the user leaves by back, cancel or Up.
     */
    public int onBackpressFlag;

    boolean r = false;
    private SharedPreferences prefs;

    /**
     * Copies a "location" extra into the location field; pushQuery later overwrites that field
     * with the value from locationForServer.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            location = intent.getStringExtra("location");
            System.out.println("Location:-"+location);
        }
    };
    /**
     * Registered in onCreate for the "recordAutoCompleteAB" action; each broadcast shows the
     * static max-record dialog on the current context.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recordCompleteDialog();

        }
    };

    @Override
    protected void onDestroy() {
        // Both receivers go through LocalBroadcastManager so the activity is not kept alive by the
        // manager after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        context = this;
        onBackpressFlag = 1;
        // Stores the tag "recordStartAB" through SystemUtils on every resume, not just on create,
        // and logs the stored value back.
        SystemUtils.setRecordStartDialog(context,"recordStartAB");
        Log.e("Record", SystemUtils.getRecordStartDialog(context));
        maxrecordFlag = 1;
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.abort);
        setThirdPartyLabel();

        thirdPartyLayout = (LinearLayout)findViewById(R.id.linearLayout2);
        thirdPartyLayout.setVisibility(View.GONE);

        context = this;
        onBackpressFlag = 1;
        SystemUtils.setRecordStartDialog(context,"recordStartAB");



        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The alert appears when either provider is off, so both GPS and network location must be
        // enabled. Its OK button opens location settings and also finishes this screen, so the
        // user has to reopen it afterwards.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {

            showAlertDialog(
                    AbortActivity.this,
                    getString(R.string.enable_location),
                    getString(R.string.enable_location_detail),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);

                            dialog.dismiss();
                            finish();
                        }
                    }, getString(R.string.ok), true);

        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.abort_account));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("recordAutoCompleteAB"));
        final Intent intent = getIntent();

        // The account key arrives as the "moorcroftreference" extra.
        final String braratroReference = intent.getStringExtra("moorcroftreference");
        account = AccountHelper.getInstance(this).getAccount(braratroReference);

        initViews();
        setData();

        // Sends the device ID and the stored "fo.id" value, passing this activity as the callback
        // argument.
        RequestApi.getInstance().checkDeviceRegistration(SystemUtils.getDeviceID(this), this, AppPreferences.getInstance(this).getData("fo.id"));
    }
    public void setThirdPartyLabel()
    {

        tvThirdParty = (TextView)findViewById(R.id.tvThirdParty);

        // Builds the label text followed by a red asterisk: "3rd Party Name" has 14 characters, so
        // the span covers 14 to 15, and EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to
        // text inserted at either edge.
        String star = "*";
        String labelName = "3rd Party Name";

        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append(labelName);

        int starStart =  builder.length();

        builder.append(star);

        int starEnd = builder.length();

        builder.setSpan(new ForegroundColorSpan(Color.RED), starStart, starEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvThirdParty.setText(builder);

    }

    private void setData() {

        TextView customerInfo = (TextView) findViewById(R.id.customer_name);
        setVisibility(customerInfo, account.getDebtorsname());

        customerInfo = (TextView) findViewById(R.id.braratro_reference);
        setVisibility(customerInfo, account.getMoorcroftreference());

        customerInfo = (TextView) findViewById(R.id.balance_outstanding);

        // The balance row is filled only for a non-null balance, formatted by formatDecimal and
        // prefixed with the currency string and a space.
        if (account.getBalance() != null) {

            final String bal = formatDecimal(account.getBalance());
            setVisibility(this.getString(R.string.currency) + " " + bal, customerInfo);
        }

        customerInfo = (TextView) findViewById(R.id.last_payment_date);

        setVisibility(customerInfo, account.getLastpaymentdate());

        // setVisibility first applies the raw value; a non-empty date is then rewritten from the
        // server's yyyy-MM-dd'T'HH:mm:ss form to day, full month name and year.
        if (!TextUtils.isEmpty(account.getLastpaymentdate())) {

            customerInfo.setText(AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss", "dd-MMMM-yyyy", account.getLastpaymentdate()));
        }
    }

    private void initViews() {

        abort = (Spinner) findViewById(R.id.abort_reason);
        notes = (EditText) findViewById(R.id.write_notes);
        // The spinner items are the abort Code objects from CodeHelper; pushQuery casts the
        // selected item back to Code.
        mAdapter = new SpinnerItemAdapter(this, CodeHelper.getInstance(this).getAbortCodes());
        abort.setAdapter(mAdapter);
        abort.setOnItemSelectedListener(this);

        findViewById(R.id.abort).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        thirdPartyName = (EditText)findViewById(R.id.third_party);
        referenceNumber = (EditText)findViewById(R.id.reference_no);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Matches on the item's toString text exactly, so only that one reason shows the
        // third-party fields; any other selection hides them and clears the flag.
        if(abort.getItemAtPosition(position).toString().equals("DEBT MANAGEMENT/3RD PARTY DEALING")){
            thirdPartyLayout.setVisibility(View.VISIBLE);
            flagThirdParty = 1;
        }else
        {
            thirdPartyLayout.setVisibility(View.GONE);
            flagThirdParty = 0;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.abort:
                // Validation runs before the confirmation dialog, so an empty third-party name
                // stops the flow with an error and no query is built.
                if( validateThirdPartyInformation()) {

                    showAlertDialog(this,getString(R.string.abort_account),getString(R.string.abort_message), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                        // Disabling the button first stops repeated taps from
                                        // queuing the abort more than once.
                                        findViewById(R.id.abort).setEnabled(false);
                                        // Registered or offline: the query is queued with status
                                        // true and the account is marked completed. Online but
                                        // unregistered: it is queued with status false, and the OK
                                        // button of the error dialog turns off the alarm manager,
                                        // clears the logged-in flag and returns to SplashActivity.
                                        if(SystemUtils.isRegistered(AbortActivity.this) || !SystemUtils.isConnectedToInternet(AbortActivity.this)){
                                            pushQuery(true);
                                            markComplete();

                                        }else {
                                            pushQuery(false);
                                            System.out.println("You are unregistered");
                                            showAlertDialog(AbortActivity.this, getString(R.string.error), getString(R.string.pending_post_error), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Intent mainActivity = new Intent(AbortActivity.this, SplashActivity.class);

                                                    SystemUtils.turnOffAlarmManager(AbortActivity.this);
                                                    AppPreferences.getInstance(AbortActivity.this).setLoggedIn(false);

                                                    startActivity(mainActivity);

                                                    finish();
                                                }
                                            }, "Ok", false);
                                        }


                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:

                                    // Choosing cancel in the dialog leaves the screen as if back
                                    // were pressed, which also clears onBackpressFlag.
                                    onBackPressed();

                                    break;
                            }
                        }
                    }, this.getString(R.string.yes), this.getString(R.string.cancel));
                }

                break;

            case R.id.cancel:

                onBackPressed();

                break;
        }
    }
    /**
     * Reads the "registered" flag from default shared preferences and removes it after reading, so
     * a second call returns true until it is stored again; a missing key also gives true.
     */
    public boolean  isRegistered(){

        boolean isRegistered = true;
        prefs=PreferenceManager.getDefaultSharedPreferences(this);

        // the stored flag is read once and then removed
        if(prefs.contains("registered")){
            if(prefs.getBoolean("registered",true)){
                System.out.println("In true");
                isRegistered = true;

                prefs.edit().remove("registered").apply();

            }else { isRegistered = false;
                prefs.edit().remove("registered").apply();

            }

        }

        return isRegistered;
    }

    private boolean validateThirdPartyInformation()
    {
        boolean valid = true;

        if(flagThirdParty == 1)
        {
            // Only the name is required; the reference number is taken as entered, even when
            // empty.
            if(thirdPartyName.getText().toString().equalsIgnoreCase(""))
            {
                showDialog(this,R.string.error_string,R.string.third_party_name_not_empty);
                thirdPartyName.setFocusable(true);
                valid = false;
            }else
            {
                thirdPartyNameValue = thirdPartyName.getText().toString();
                referenceNumberValue = referenceNumber.getText().toString();
            }

        }else
        {
            // Clearing both values when no third party is chosen keeps stale input out of a later
            // submission.
            thirdPartyNameValue = "";
            referenceNumberValue = "";
        }

        return valid;

    }

    private void pushQuery(boolean status) {
        // The timer and the recording are stopped before the abort is built, so the recording ends
        // at submission.
        SystemUtils.setTimerStop(this,"1");
        SystemUtils.stopRecord(context);

        // location|age|accuracy[|provider]
        String locationInfo = locationService.locationForServer();
        // The pipe is escaped because split takes a regex. For example, "51.5,-0.1|12.0|25|gps"
        // gives location "51.5,-0.1", age 12.0, accuracy 25 and provider "gps"; with only three
        // parts the provider stays "". The first three parts must parse as text, double and int.
        String[] locationParts = locationInfo.split("\\|");
        location = locationParts[0];
        double locAge = 0.0;
        if(locationParts[1] != null)
            locAge = Double.parseDouble(locationParts[1]);
        int locAccuracy = 0;
        if(locationParts[2] != null)
            locAccuracy = Integer.parseInt(locationParts[2]);
        String locProvider = "";
        if(locationParts.length >= 4)
        {
            if(locationParts[3] != null)
                locProvider = locationParts[3];
        }

        System.out.println("Location in abort activity: "+location);
        System.out.println("ACCURACY IS :"+locAccuracy);
        System.out.println("AGE IS :"+locAge);
        System.out.println("PROVIDER IS :"+locProvider);

        final String date = AppUtils.getTodayDate("yyyy-MM-dd HH:mm:ss");
        final JSONObject obj = new JSONObject();
        // The selected item supplies both the code and its display value, sent as "abortcode" and
        // "abortreason".
        Code code=(Code) abort.getSelectedItem();
        int pos = abort.getSelectedItemPosition();
        String abortReason = code.getValue();
        System.out.println(abortReason);
        System.out.println("position is :"+pos);
        try {
            obj.put("abortcode", code.getCode());
            obj.put("abortdate", date);
            obj.put("abortreason", abortReason);


            if(flagThirdParty==1){

                // With third-party name ABC and reference 42 the notes become "3rdPartyName:ABC:",
                // newline, "Reference:42:", newline, then the typed notes.
                obj.put("notes", "3rdPartyName:"+thirdPartyNameValue+":" +"\n" + "Reference:"+referenceNumberValue+":" +"\n" + notes.getText().toString());
            }

            else {

                obj.put("notes", notes.getText().toString());
            }

            if(!TextUtils.isEmpty(location)) {

                Log.d("Abort location is : ", location);

            }

            // The location string is sent even when empty; the logging just above is the only step
            // that depends on it being non-empty.
            obj.put("gpslocation", location);
            obj.put("LocAccuracy", locAccuracy);
            obj.put("LocAge", locAge);
            obj.put("LocProvider", locProvider);

            System.out.println("Abort activity response sent: "+obj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The account reference is the path segment, so each abort posts to that customer's aborts
        // endpoint.
        final String query = String.format("api/customers/%s/aborts", account.getMoorcroftreference());
        final ServerQuery serverQuery = new ServerQuery(query, obj.toString(), 1);

        ServerQueryHelper.getInstance(this).pushQuery(serverQuery, null, status);

    }

    @Override
    protected void onStop() {
        // Stops at most one recorder, checking CustomerAccountIR, then CustomerAccountNR, then
        // AccountSummaryActivity, and only when the screen is left other than by back, a recording
        // was started and the maximum was not reached.
        if(onBackpressFlag == 1 && AccountSummaryActivity.recordStartFlag == 1 && AccountSummaryActivity.maxrecordreached==0){
        if (CustomerAccountIR.record != null)
            CustomerAccountIR.stopRecord();
        else if (CustomerAccountNR.record != null)
            CustomerAccountNR.stopRecord();
        else if(AccountSummaryActivity.record!=null)
            AccountSummaryActivity.stopVoiceRecording();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();

                break;
        }

        // The home case falls through to the superclass after calling onBackPressed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The flag is cleared before super so that the onStop triggered by finishing skips
        // stopping the recording.
        onBackpressFlag = 0;
        super.onBackPressed();
    }

    private void markComplete() {

        // Only a completed update sets RESULT_OK and closes the screen; on failure nothing happens
        // and the screen stays open with the abort button disabled.
        AccountHelper.getInstance(this).markCompleted(account.getMoorcroftreference(), true, new OnQueryCompleteListener() {

            @Override
            public void OnQueryFailed(int type) {}

            @Override
            public void OnQueryCompleted(int type) {

                setResult(RESULT_OK);

                finish();
            }
        });
    }

    /**
     * The sync callbacks are required by SyncListener and do nothing here.
     */
    @Override
    public void onSyncStart() {}

    @Override
    public void onSyncSuccessful() {}

    @Override
    public void onSyncFailed() {}

    @Override
    public void onSyncAuthFail() {}

    public static void recordCompleteDialog() {

        // Skips the dialog when the activity held in context is finishing, since showing a window
        // for it would fail. The dialog cannot be cancelled and closes only through its OK button.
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
