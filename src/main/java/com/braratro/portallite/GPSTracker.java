/*
 * Gets a single location fix from the fused location provider and either posts it to the server
 * or, when offline, stores it in the local database. The calls run in order: createLocationRequest
 * stores the context and the post flag, builds a one-update high-accuracy request and connects the
 * client. onConnected then requests updates and one second later calls displayLocation, while
 * onLocationChanged stores the fix and removes the updates. displayLocation falls back to the last
 * known location when no update has arrived, and posts at most once while isPostLocation is true.
 * The AppRequest callbacks are empty, so server responses are ignored.
 */
package com.braratro.portallite;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.network.AppRequest;
import com.braratro.portallite.network.BaseTask;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

public class GPSTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        AppRequest{

    protected static final String TAG = "location-updates-sample";
    /**
     * Set once in the static block: 10000 ms between updates, and no faster than 1000 ms apart.
     */
    private static int UPDATE_INTERVAL, FASTEST_INTERVAL;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private Context mContext;

    // Location updates intervals in milliseconds
    static {
        UPDATE_INTERVAL = 10000; // 10 sec
        FASTEST_INTERVAL = 1000; // 1 sec
    }


    /**
     * Last location received
     */
    private Location mLastLocation;
    /**
     * Cleared after the first send, so later displayLocation calls only return the string and do
     * not post again.
     */
    private boolean isPostLocation = true;

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient(Context context) {
        // connect() returns at once. The outcome arrives later in onConnected or
        // onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        mGoogleApiClient.connect();

    }

    public void createLocationRequest(Context context, boolean postLocation) {
        isPostLocation = postLocation;
        mContext = context;
        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // The request ends after one update. onLocationChanged also removes it explicitly.
        mLocationRequest.setNumUpdates(1);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The client is built last because onConnected uses mLocationRequest, which must already
        // exist.
        buildGoogleApiClient(context);
    }

    /**
     * Reads the last location, sends it once if requested and returns it
     * as "location|age|accuracy|source"
     */
    public String displayLocation() {
        // These defaults are what is returned when no location is known at all: the result is then
        // "|0.0|0|".
        String loc = "";
        double age = 0;
        int accuracy = 0;
        String locationSource = "";
        if (mLastLocation != null) {
            System.out.println("Called Location changed");
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            System.out.println("Age of las location: " + getLocationAge(mLastLocation));
            loc = latitude + ", " + longitude;
            age = getLocationAge(mLastLocation);
            // Accuracy in metres is cut to a whole number, so 12.7 becomes 12.
            accuracy = (int) (mLastLocation.getAccuracy());
            locationSource = mLastLocation.getProvider();
            System.out.println("LOCATION: " + loc);
            if (isPostLocation) {
                sendLocation(mContext, loc, age, accuracy, locationSource);
                isPostLocation = false;
            }

        } else {
            System.out.println("NOt called OnLocationChanged");
            // Used when no update arrived before the delayed call. The result is cached in
            // mLastLocation, so later calls take the first branch.
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                double latitude = mLastLocation.getLatitude();
                double longitude = mLastLocation.getLongitude();
                System.out.println("Age of las location: " + getLocationAge(mLastLocation));
                loc = latitude + ", " + longitude;
                age = getLocationAge(mLastLocation);
                accuracy = (int) (mLastLocation.getAccuracy());
                locationSource = mLastLocation.getProvider();
                System.out.println("LOCATION: " + loc);
                if (isPostLocation) {
                    sendLocation(mContext, loc, age, accuracy, locationSource);
                    isPostLocation = false;
                }
            }else {
                Log.d("Location", "");
            }
        }
        // Fields are joined by "|", for example "10.0, 20.0|4.5|12|gps": coordinates, age in
        // seconds, accuracy in metres, provider.
        return loc+"|"+age+"|"+accuracy+"|"+locationSource;
    }

    private double getLocationAge(Location loc) {
        double locationAge = 0.0;
        // From API 17 the age is measured on the elapsed-realtime clock, which keeps running
        // steadily when the wall clock is changed. A difference of 2,500,000,000 ns gives 2.5 s.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            long currentTimeInMilli = System.currentTimeMillis();
            locationAge = (SystemClock.elapsedRealtimeNanos() -
                    loc.getElapsedRealtimeNanos()) / 1000000000.0;
            //Print no. of seconds ago the location was recieved
            System.out.println("Current time in millis: "+currentTimeInMilli);
            System.out.println("Elapsed real time in nanos: "+ SystemClock.elapsedRealtimeNanos());
            System.out.println("Location time in millis: "+loc.getTime());
            System.out.println("Location time in nanos: "+loc.getElapsedRealtimeNanos());
        } else {
            //SystemClock.elapsedRealtimeNanos() is not available
            //Calculates age of location using System.currentTimeMillis()
            long currentTimeInMilli = System.currentTimeMillis();
            long locationTimeInMilli = loc.getTime();
            // Older devices use wall-clock time instead: a location stamped 4500 ms ago is 4.5 s
            // old. A change to the device clock shifts this value.
            locationAge = (currentTimeInMilli - locationTimeInMilli) / (1000.0);
            //Print no. of seconds ago the location was recieved
            System.out.println("Current time in millis: "+currentTimeInMilli);
            System.out.println("Location time in millis: "+loc.getTime());
        }
        return locationAge;

    }

    private void sendLocation(Context context, String loc, double locationAge, double locationAccuracy, String locationSource){
        // When there is a connection the fix goes straight to the server; otherwise it is queued
        // in the database with the same timestamp format. The int accuracy is widened to double
        // here.
        if (SystemUtils.isConnectedToInternet(context)) {
            String date = AppUtils.getTodayDate("yyyy-MM-dd HH:mm:ss");
            System.out.println("Date time is: " + date);
            // This object is passed as the callback, but its callbacks do nothing, so a failed
            // post is neither retried nor stored.
            RequestApi.getInstance().postLocation(loc, locationAge, locationAccuracy, locationSource, date, this, context);
            Log.d(TAG, "Post location "+loc+" request sent by service process id: "+android.os.Process.myPid());
        } else {
            AppDatabaseHelper helper = new AppDatabaseHelper(context);
            long locId = helper.insertLocations(loc, locationAge, locationAccuracy, locationSource, AppUtils.getTodayDate("yyyy-MM-dd HH:mm:ss"), context);
            // The insert result is only logged; nothing further happens if it fails.
            if (locId >= 1) {
                System.out.println("Inserted successfully");
            }
        }
    }

    /**
     * These AppRequest and login callbacks are required by the interface and left empty.
     */
    @Override
    public <T> void onRequestStarted(BaseTask<T> task) {

    }

    @Override
    public <T> void onRequestCompleted(BaseTask<T> task) {
    }

    @Override
    public <T> void onRequestFailed(BaseTask<T> task) {

    }

    @Override
    public void onLoginStarted() {

    }

    @Override
    public void onLoginCompleted() {

    }

    @Override
    public void onLoginFailed() {

    }

    @Override
    public void onMinimumAppVersion() {

    }

    @Override
    public void onServerDown() {

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Once connected with google api, get the location
        LocationServices.FusedLocationApi.requestLocationUpdates
                (mGoogleApiClient, mLocationRequest, this);
        // Updates are requested before the read. The read waits a second, without blocking the
        // main thread, so onLocationChanged has a chance to set mLastLocation first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper one second after updates are requested. If no fix has
                // arrived by then, the last known location is used.
                displayLocation();
            }
        }, 1000);
    }

    /**
     * Suspension is ignored, so no new request is made if the connection drops.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        mLastLocation = location;
        // Updates are removed after the first fix, so mLastLocation is not replaced afterwards.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * On failure nothing is read or sent, and the caller gets no signal.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
