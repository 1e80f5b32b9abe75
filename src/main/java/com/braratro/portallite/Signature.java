/*
 * Collects a customer's signature and submits it with a chain of server queries. Save works only
 * when the terms box is ticked and the pad holds strokes. The signature then becomes JPEG bytes in
 * signatureBytes. The chain depends on the intent. An "ieform" bundle posts the IE form, then the
 * payment plan, then the direct debit. A non-empty paymentfrequencycode extra posts the payment
 * plan, then the direct debit. Otherwise only the direct debit is posted. Each stage starts the
 * next from its ServerQueryHelper onPushQuery callback. The chain shares braratroReference, the
 * payment fields set in onCreate, and signatureBytes.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.ServerQuery;
import com.braratro.portallite.network.requests.APIConstants;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppConstants;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Signature extends BaseActivity implements APIConstants, AppConstants {
    private SignaturePad mSignaturePad;
    private View mClearButton;
    private View mSaveButton;
    /**
     * Customer reference used in every request URL and when marking the account. It comes from the
     * bundle or the intent, under the key "moorcroftreference".
     */
    private String braratroReference;
    /**
     * Set to true here, and the shown code never reassigns it. The parameters named isRegistered
     * shadow it inside the posting methods.
     */
    private boolean isRegistered = true;
    private Bundle bundle;
    private double paymentamt;
    private String startdate;
    private String frequency, method;
    private String location;
    private byte[] signatureBytes;

    //message to receive location
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            location = intent.getStringExtra("location");
        }
    };

    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signature);

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The dialog appears when either the GPS or the network provider is disabled. Its button
        // opens the location settings screen and finishes this activity, so the user must come
        // back after enabling location.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showAlertDialog(this, getString(R.string.enable_location), getString(R.string.enable_location_detail), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                    Signature.this.finish();

                }
            }, getString(R.string.ok), true);
        }

        //check device for registration
        RequestApi.getInstance().checkDeviceRegistration(SystemUtils.getDeviceID(this), this, AppPreferences.getInstance(this).getData("fo.id"));

        // A non-null "ieform" bundle selects the IE form chain in proceedAhead and supplies the
        // payment values and the customer reference instead of the plain intent extras.
        bundle = getIntent().getBundleExtra("ieform");

        // Payment values come from the bundle keys offeramount, offerfrequency and method, or from
        // the intent extras paymentamount, paymentfrequencycode and paymentmethodcode.
        // postPaymentPlan sends these fields. A missing paymentamount extra defaults to 0.
        if (bundle != null) {
            paymentamt = bundle.getDouble("offeramount");
            startdate = bundle.getString("startdate");
            frequency = bundle.getString("offerfrequency");
            method = bundle.getString("method");

        } else {

            paymentamt = getIntent().getDoubleExtra("paymentamount", 0);
            startdate = getIntent().getStringExtra("startdate");
            frequency = getIntent().getStringExtra("paymentfrequencycode");
            method = getIntent().getStringExtra("paymentmethodcode");

        }
        if (bundle == null) {
            braratroReference = getIntent().getStringExtra("moorcroftreference");
        } else {
            braratroReference = bundle.getString("moorcroftreference");
        }

        mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // Save and Clear become usable only once the pad holds strokes, and they are
                // disabled again when it is cleared.
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        // getWidth is 0 until the pad has been laid out, so the resize runs 300 ms later. It gives
        // the pad a 2:1 shape: a width of 1000 gives a height of 500. This matches the 600x300
        // bitmap that proceedAhead produces.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int width = mSignaturePad.getWidth();
                int height = width / 2;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(((int) getResources().getDimension(R.dimen.padding_xxlarge)), 0, ((int) getResources().getDimension(R.dimen.padding_xxlarge)), 0);
                mSignaturePad.setLayoutParams(layoutParams);
            }
        }, 300);

        // These fields are assigned after the pad listener that uses them is installed. That
        // listener fires only on later touches, so both are set by then.
        mClearButton = findViewById(R.id.clear);
        mSaveButton = findViewById(R.id.save);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSignaturePad.clear();
            }
        });
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox=(CheckBox)findViewById(R.id.agree_terms);
                // The checks run in order: terms accepted, then a non-empty pad, then registration
                // state.
                if(checkBox.isChecked()) {

                    if (!mSignaturePad.isEmpty()) {
                        // An unregistered device that is online still pushes the submission, with
                        // registered=false, so the direct-debit callback will not finish this
                        // screen. The dialog then stops the alarm, marks the user logged out and
                        // opens SplashActivity. When the device is registered or offline, the
                        // normal flow runs with the field value true.
                        if (!SystemUtils.isRegistered(Signature.this) && SystemUtils.isConnectedToInternet(Signature.this)) {
                            System.out.println("You are unregistered");
                            proceedAhead(false);
                            showAlertDialog(Signature.this, getString(R.string.error), getString(R.string.pending_post_error), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Signature.this, SplashActivity.class);
                                    SystemUtils.turnOffAlarmManager(Signature.this);
                                    AppPreferences.getInstance(Signature.this).setLoggedIn(false);
                                    startActivity(i);
                                }
                            }, "Ok", false);
                        } else {
                            proceedAhead(isRegistered);
                        }
                    } else {
                        showDialog(Signature.this, R.string.error, R.string.sign);
                    }
                }
                else {
                    showDialog(Signature.this,R.string.title_select_one,R.string.agree_terms);
                }
            }
        });
    }

    /**
     * Disables save first so a second tap cannot queue a duplicate submission. Whatever the pad's
     * size, the signature is always scaled to 600x300 and stored as a JPEG at quality 100. It is
     * held in the signatureBytes field because pushDirectDebit, which may run later in a callback chain,
     * reads it from there.
     */
    private void proceedAhead(boolean isRegistered) {
        mSaveButton.setEnabled(false);
        // location holds whatever the broadcast receiver last delivered, and can be null if
        // nothing has arrived.
        System.out.println("Location in signature: " + location);
        Bitmap bm = Bitmap.createScaledBitmap(mSignaturePad.getSignatureBitmap(), 600, 300, false);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        signatureBytes = stream.toByteArray();

        // The route matches the overview. The chain starts with the IE form when the bundle
        // exists. Without the bundle, it starts with the payment plan when the
        // paymentfrequencycode extra is non-empty, or with the direct debit alone.
        if (bundle == null) {
            if (!TextUtils.isEmpty(getIntent().getStringExtra("paymentfrequencycode"))) {
                postPaymentPlan(isRegistered);

            } else {
                pushDirectDebit(isRegistered);
            }

        } else {
            postIEForm(isRegistered);
        }
    }

    /**
     * Last stage of every chain. It sends the bank details and the signature bytes. Once the query
     * has been pushed, it marks the account as paid and completed.
     */
    private void pushDirectDebit(final boolean registered) {

        Log.d("psuh direct debit", "IN push direct debit");
        // The returned string is split on "|" into location, age, accuracy and an optional
        // provider. For example, "A|12.0|20|gps" gives location "A", locAge 12.0, accuracy 20 and
        // provider "gps". The string needs at least three parts, and the age and accuracy must
        // parse as numbers.
        final String locForServer=locationService.locationForServer();
        String[] arr=locForServer.split("\\|");
        location=arr[0];
        double locAge=0;
        if(arr[1]!=null)
            locAge=Double.parseDouble(arr[1]);
        int accuracy=0;
        if(arr[2]!=null)
            accuracy=Integer.parseInt(arr[2]);
        String locProvider="";
        if(arr.length>=4)
            if(arr[3]!=null)
                locProvider=arr[3];
        String date = AppUtils.getTodayDate("yyyy-MM-dd");
        JSONObject object = new JSONObject();
        String token = AppPreferences.getInstance(this).getData("token");
        try {
            object.put("token", token);
            // Bank details, start date, frequency and amount come from the extras bank,
            // accountname, accountnumber, sortcode, startdate, frequency and amount. These keys
            // differ from those read in onCreate for the payment plan. A missing amount extra is
            // sent as 0.
            object.put("bank", getIntent().getStringExtra("bank"));
            object.put("accountname", getIntent().getStringExtra("accountname"));
            object.put("accountnumber", getIntent().getStringExtra("accountnumber"));
            object.put("sortcode", getIntent().getStringExtra("sortcode"));
            object.put("startdate", getIntent().getStringExtra("startdate"));
            object.put("frequency", getIntent().getStringExtra("frequency"));
            object.put("amount", getIntent().getDoubleExtra("amount", 0));
            object.put("createddate", date);
            if (!TextUtils.isEmpty(location))
                Log.d("Sign location is : ", location);
            object.put("gpslocation", location);
            object.put("LocAccuracy",accuracy);
            object.put("LocAge",locAge);
            object.put("LocProvider",locProvider);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = String.format("api/customers/%s/directdebits", braratroReference);
        // Of the three query types, only this one carries signatureBytes. That is why proceedAhead
        // has to fill the field before any chain starts.
        ServerQuery query = new ServerQuery(url, object.toString(), 1, signatureBytes);
        ServerQueryHelper.getInstance(this).pushQuery(query, new ServerQueryHelper.OnServerQueryChangeListener() {
            @Override
            public void onPushQuery() {
                // Payment is marked done before completion is requested. Only the completion
                // callback returns RESULT_OK and closes the screen, and it does so only for a
                // registered device. An unregistered device stays on this screen, where the logout
                // dialog takes over.
                AccountHelper.getInstance(Signature.this).markPaymentDone(braratroReference, true, null);
                AccountHelper.getInstance(Signature.this).markCompleted(braratroReference, true, new OnQueryCompleteListener() {
                    @Override
                    public void OnQueryCompleted(int type) {
                        Log.d("push direct debit", "IN on query completed of direct debit");
                        if (registered) {
                            Log.d("push direct debit", "Successfully completed direct debit");
                            setResult(Activity.RESULT_OK);
                            finish();
                        }else{
                            Log.d("psuh direct debit", "Unsuccessful direct debit");
                        }
                    }

                    @Override
                    public void OnQueryFailed(int type) {

                    }
                });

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
        }, registered);
    }

    /**
     * Posts the payment amount, frequency code, method code and start date captured in onCreate,
     * stamped with today's date. Once the query has been pushed, it continues to pushDirectDebit
     * with the same registration flag.
     */
    private void postPaymentPlan(final boolean isRegistered) {
        String date = AppUtils.getTodayDate("yyyy-MM-dd");
        JSONObject object = new JSONObject();
        try {
            object.put("paymentamount", paymentamt);
            object.put("paymentfrequencycode", frequency);
            object.put("paymentmethodcode", method);
            object.put("startdate", startdate);
            object.put("createddate", date);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format("api/customers/%s/paymentplans", braratroReference);
        ServerQuery query = new ServerQuery(url, object.toString(), 1);
        ServerQueryHelper.getInstance(this).pushQuery(query, new ServerQueryHelper.OnServerQueryChangeListener() {
            @Override
            public void onPushQuery() {
                pushDirectDebit(isRegistered);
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

    public void postIEForm(final boolean isRegistered) {
        String date = AppUtils.getTodayDate("yyyy-MM-dd");
        String url = null;
        // The reference has to be read for the URL before it is removed from the bundle. The
        // removal keeps it out of the JSON body; the braratroReference field, captured in
        // onCreate, still holds it for the later requests.
        url = String.format("api/customers/%s/ieforms", bundle.getString("moorcroftreference"));

        bundle.remove("moorcroftreference");
        // bundleToJSON turns the bundle's remaining entries into the request body, and the
        // completion date is then added.
        JSONObject object = null;
        try {
            object = AppUtils.bundleToJSON(bundle);
            object.put("datecompleted", date);
        } catch (JSONException e) {
        }
        // Once the IE form query has been pushed, the chain continues with the payment plan and
        // then the direct debit.
        ServerQuery query = new ServerQuery(url, object.toString(), 1);
        ServerQueryHelper.getInstance(Signature.this).pushQuery(query, new ServerQueryHelper.OnServerQueryChangeListener() {
            @Override
            public void onPushQuery() {
                postPaymentPlan(isRegistered);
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
        // Tells the calling activity that nothing was submitted when the user backs out.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
