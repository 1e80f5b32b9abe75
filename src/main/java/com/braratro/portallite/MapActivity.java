/*
 * Shows the account named by the "braratroReferenceNumber" extra on a Google map, using markers
 * placed by geocoding its postcode, with a debtor info panel that slides in and out. The screen
 * also takes part in a voice recording flow run by other screens through static fields. It marks
 * itself with "recordStartMAp" on create and resume. A local broadcast tells it to show a
 * maximum-length dialog. When the screen stops for any reason other than back, it stops whichever
 * recording is active. The static context field lets the static dialog method reach the current
 * instance.
 */
package com.braratro.portallite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

import java.io.IOException;
import java.util.List;

public class MapActivity extends FragmentActivity implements View
        .OnClickListener {
    
    private GoogleMap mMap;
    private AccountDataObject account;
    private LatLng latLng;
    /**
     * Created with new, not started as a screen; it is used here only to call its setVisibility
     * and buildAddress helpers.
     */
    BaseActivity baseActivity;
    /**
     * Static, and set in onCreate and onResume, so recordCompleteDialog shows its dialog on the
     * MapActivity that was most recently created or resumed.
     */
    public static Context context;
    /**
     * Set back to 1 on every resume.
     */
    public static int maxrecordFlag = 1;

    //Initialed On Back Press  Flag
    public int onBackpressFlag;

    /**
     * Receiver to receive broadcast when maximum record for particular mode is reached
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires for the "recordAutoCompleteMAp" action registered in onCreate.
            recordCompleteDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_map);
        getActionBar().setTitle(getString(R.string.map_view));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        baseActivity = new BaseActivity();

        context = this;
        onBackpressFlag = 1;
        SystemUtils.setRecordStartDialog(context,"recordStartMAp");
        // The account must be loaded before setUpMapIfNeeded and setData, because both read it.
        String accountId = getIntent().getStringExtra("braratroReferenceNumber");
        account = AccountHelper.getInstance(this).getAccount(accountId);

        // setUpMapIfNeeded runs only here, so the markers are built once per screen.
        setUpMapIfNeeded();
        initViews();
        setData();

        // The receiver is registered in onCreate and unregistered in onDestroy, so the broadcast
        // is handled while the screen is stopped as well as while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("recordAutoCompleteMAp"));
    }

    /**
     * Initializing views
     */
    private void initViews(){
        findViewById(R.id.info).setOnClickListener(this);
        findViewById(R.id.close_info).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Setting debtors info
     */
    private void setData(){
        TextView reference = (TextView) findViewById(R.id.braratro_reference);
        baseActivity.setVisibility(account.getMoorcroftreference(),
                reference);

        TextView name = (TextView) findViewById(R.id.name);
        baseActivity.setVisibility(account.getDebtorsname(), name);

        TextView address = (TextView) findViewById(R.id.address);
        baseActivity.setVisibility(baseActivity.buildAddress
                (account), address);

        TextView dob = (TextView) findViewById(R.id.dob);
        baseActivity.setVisibility(account.getDateofbirth(), dob);

        // The stored date of birth is in yyyy-MM-dd'T'HH:mm:ss form and is shown as day, full
        // month name and year.
        if(!TextUtils.isEmpty(account.getDateofbirth()))
            dob.setText(AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss",
                    "dd-MMMM-yyyy", account.getDateofbirth()));
    }

    /**
     * Obtaining the map once, or clearing it if already obtained
     */
    private void setUpMapIfNeeded() {
        // getMap can return null when the map is not ready. The map is then left empty, with no
        // markers and no camera move.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }else{
            //remove the pre-existing marker.
            mMap.clear();
        }
    }

    /**
     * Adds markers for the account's postcode, resolved with a Geocoder,
     * and zooms the camera to the last one.
     */
    private void setUpMap() {
        mMap.clear();
        Geocoder geocoder= new Geocoder(this);
        List<Address> addresses;
        try {
            // Up to five matches are asked for, and each gets a marker. latLng ends up at the last
            // match. If no match is found, latLng stays null and the camera is never moved.
            addresses = geocoder.getFromLocationName(account.getPostcode(),
                    5);
            for (Address address : addresses) {
                double longitude = address.getLongitude();
                double latitude = address.getLatitude();

                /**
                 * Creating marker
                 */
                latLng = new LatLng(latitude, longitude);
                // Markers are titled with the first address line, or "No address" when it is
                // empty. The postcode is the snippet.
                String title = "No address";
                if(!TextUtils.isEmpty(account.getAddressline1()))
                    title = account.getAddressline1();

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .snippet(account.getPostcode())
                        .title(title)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                        .infoWindowAnchor(0.5f, 0.5f);
                Marker marker = mMap.addMarker(markerOptions);
                // A Google map shows one info window at a time, so with several markers the last
                // one's window stays open.
                marker.showInfoWindow();

            }
        }catch (IOException e){
            // On a geocoder error the map has no markers, but the camera listener below is still
            // set.
            e.printStackTrace();
        }
        // Method called repeatedly by Google Maps
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The first camera change moves to zoom 15 on the last marker, then removes the
                // listener. This stops the move from firing the listener again and keeps later
                // panning from snapping back.
                if(latLng != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
                            15));
                    mMap.setOnCameraChangeListener(null);
                }
            }
        });
    }

    /**
     * Handling clicks events
     */
    @Override
    public void onClick(View v) {
        final View info = findViewById(R.id.debtors_info);
        switch (v.getId()){
            case R.id.info :
                Animation anim = AnimationUtils.loadAnimation(this,R.anim
                        .push_top_in);
                // The panel is disabled when either animation starts and is not enabled again.
                info.setAnimation(anim);
                info.startAnimation(anim);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        info.setEnabled(false);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel becomes visible only after the slide-in ends.
                        info.setVisibility(View.VISIBLE);
                    }
                });
                break;

            case R.id.close_info :
                Animation animation = AnimationUtils.loadAnimation(this,R
                        .anim.push_top_out);
                info.setAnimation(animation);
                info.startAnimation(animation);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        info.setEnabled(false);
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The panel stays visible while it slides out and is removed from the
                        // layout once the animation ends.
                        info.setVisibility(View.GONE);
                    }
                });
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home : onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Zero tells onStop that the screen is closing by back or up, so a recording in progress
        // is left running.
        onBackpressFlag = 0;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        context = this;
        // The flag is reset to 1 on each resume, so a later stop caused by leaving some other way
        // stops the recording.
        onBackpressFlag = 1;
        SystemUtils.setRecordStartDialog(context,"recordStartMAp");
        Log.e("Record",SystemUtils.getRecordStartDialog(context));
        maxrecordFlag = 1;
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Recording is stopped only when a recording has started and the maximum has not been
        // reached. The three holders are checked in turn and only the first non-null one is
        // stopped.
        if(onBackpressFlag == 1) {
            if (AccountSummaryActivity.recordStartFlag == 1 &&
                    AccountSummaryActivity.maxrecordreached == 0) {
                if (CustomerAccountIR.record != null)
                {
                    CustomerAccountIR.stopRecord();
                }
                else if (CustomerAccountNR.record != null)
                {
                    CustomerAccountNR.stopRecord();
                }
                else if (AccountSummaryActivity.record != null)
                {
                    AccountSummaryActivity.stopVoiceRecording();
                }
            }
        }
        super.onStop();
    }
    public static void recordCompleteDialog(){
        // The static context is cast to an Activity so the dialog is skipped when that screen is
        // finishing.
        if (!((Activity)context).isFinishing())
        {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.alert)
                    .setMessage(R.string.max_reach_record)
                    .setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }
}
