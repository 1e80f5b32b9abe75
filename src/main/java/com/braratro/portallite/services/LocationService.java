package com.braratro.portallite.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.braratro.portallite.data.database.AppDatabaseHelper;
import com.braratro.portallite.network.requests.RequestApi;
import com.braratro.portallite.utils.AppUtils;
import com.braratro.portallite.utils.SystemUtils;

/**
 * Bound service that delivers fused location fixes. When started with KEY_FROM_ALARM it switches
 * to the short interval until one fix is good enough to report, then restores the previous
 * interval.
 */
public class LocationService extends Service implements LocationListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "LocationService";

    public static final String KEY_FROM_ALARM = "from_alarm";

    private GoogleApiClient googleApiClient;
    private Location location;
    private LocationServiceBinder binder;
    /**
     * Held in milliseconds: 10 s becomes 10000 ms.
     */
    private long currentLocationInterval = LocationConfig.DEFAULT_UPDATE_LONG_INTERVAL * 1000;
    private long savedLocationInterval;
    private LocationRequest locationRequest;
    private LocationServiceListener locationListener;
    private boolean startedFromAlarm = false;
    private boolean locationUpdateStopped = false;
    private int requestCount = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate" + this);
        binder = new LocationServiceBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy" + this);
        stopLocationUpdate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            startedFromAlarm = intent.getBooleanExtra(KEY_FROM_ALARM, false);
            Log.d(TAG, "onStartCommand startedFromAlarm: " + startedFromAlarm + " " + this);
            if (startedFromAlarm) {
                // Saved so handleLocationChangedFromAlarm can restore it. A second alarm start
                // before the first one reports saves the short interval (1000 ms) instead.
                savedLocationInterval = currentLocationInterval;
                setLocationUpdateInterval(LocationConfig.DEFAULT_UPDATE_SHORT_INTERVAL);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Builds the client at most once; the outcome arrives through onConnected or
     * onConnectionFailed. Without Play services the listener gets onGPSDisabled plus the status
     * code, and the client stays null, so a later setListener tries again.
     */
    private void initLocationClientIfNeeded() {
        if (googleApiClient == null) {
            int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (playServicesStatus == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                googleApiClient.connect();
            } else {
                handleLocationDisabled();
                if (locationListener != null)
                    locationListener.onGooglePlayConnectionError(playServicesStatus);
            }
        }
    }

    public void setListener(LocationServiceListener locationListener) {
        this.locationListener = locationListener;
        initLocationClientIfNeeded();
    }

    public void requestLocationUpdates() {
        Log.d(TAG, "requestLocationUpdates");

        // If both providers are off, only onGPSDisabled is sent and nothing is registered.
        LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        boolean isEnableGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isEnableNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if(!isEnableGPS && !isEnableNetwork){
            handleLocationDisabled();
        } else {
            // Connects and returns; onConnected rebuilds the request and calls back into this
            // method.
            if (googleApiClient != null && !googleApiClient.isConnected()) {
                googleApiClient.connect();
                return;
            }
            requestCount = 0;
            // An alarm run must not clear a stop requested earlier; handleLocationChangedFromAlarm
            // reads this flag to stop again after it reports.
            if (!startedFromAlarm) locationUpdateStopped = false;
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    public void stopLocationUpdate() {
        Log.d(TAG, "stopLocationUpdate");
        // Set even when there is no client, so a pending alarm run still stops after it reports.
        locationUpdateStopped = true;
        if (googleApiClient != null) {
            removeLocationRequest();
            googleApiClient.disconnect();
        }
    }
    /**
     * Takes seconds and stores milliseconds, so 1 becomes 1000. Re-registration happens only once
     * a request exists, which means after the first onConnected. Before that, the value is picked
     * up when onConnected builds the request.
     */
    public void setLocationUpdateInterval(long seconds) {
        Log.d(TAG, "seconds: " + seconds);
        currentLocationInterval = seconds * 1000;
        if (googleApiClient != null && locationRequest != null) {
            removeLocationRequest();
            initLocationRequest();
            requestLocationUpdates();
        }
    }

    private void initLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(currentLocationInterval);
        // Fixes may arrive every 1000 ms whatever the requested interval.
        locationRequest.setFastestInterval(LocationConfig.FASTEST_INTERVAL);
    }

    private void removeLocationRequest() {
        // Any re-registration restarts the alarm fix count.
        requestCount = 0;
        if (googleApiClient != null && googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
    }

    private void handleLocationDisabled() {
        if (locationListener != null)
            locationListener.onGPSDisabled();
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        Log.d(TAG, "newLocation: " + newLocation + " " + this);
        if (newLocation != null) {
            this.location = newLocation;
            if (startedFromAlarm) {
                handleLocationChangedFromAlarm();
            }
        }
    }

    /**
     * Reports once a fix is under 300 m or on the fifth fix, whichever comes first. For example,
     * fixes of 500, 450, 320, 310 and 900 m are sent on the fifth with 900 m accuracy.
     */
    private void handleLocationChangedFromAlarm() {
        requestCount++;
        if (location.getAccuracy() < LocationConfig.ALARM_ACCURACY || requestCount >= LocationConfig.ALARM_REQUEST_COUNT) {
            // Must run while startedFromAlarm is still true, because sendLocation is only called
            // in that state.
            locationForServer();
            // Re-registers at the saved interval while still in the alarm state, so that
            // requestLocationUpdates keeps a stop requested earlier.
            setLocationUpdateInterval(savedLocationInterval / 1000);
            startedFromAlarm = false;
            requestCount = 0;
            if (locationUpdateStopped)
                stopLocationUpdate();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Every connect or reconnect rebuilds the request from currentLocationInterval.
        removeLocationRequest();
        initLocationRequest();
        requestLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (locationListener != null)
            locationListener.onGooglePlayConnectionError(connectionResult.getErrorCode());
    }
    /**
     * Returns "lat, lng|ageSeconds|accuracyMeters|provider", or "|0.0|0|" when no fix exists at
     * all. Without a cached fix it falls back to the last known location. The fix is posted only
     * during an alarm run.
     */
    public String locationForServer() {
        String location_fix = "";
        double locationAge =0.0;
        int  locationAccuracy=0;
        String	locationSource="";

        if(location==null) {

            location=LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        }
        if (location != null) {
            location_fix=location.getLatitude()+", "+ location.getLongitude();
            locationAge=getLocationAge(location);
            locationAccuracy=(int) location.getAccuracy();
            locationSource=location.getProvider();

            if(startedFromAlarm)
                sendLocation(getBaseContext(),location_fix,locationAge,locationAccuracy,locationSource);

        }
        return (location_fix + "|" + locationAge + "|" + locationAccuracy + "|" + locationSource);
    }
    /**
     * Age in seconds. On API 17+ it uses the elapsed-realtime clock, which wall-clock changes do
     * not affect; for example, a gap of 2500000000 ns gives 2.5 s. Older versions compare
     * wall-clock milliseconds.
     */
    private static double getLocationAge(Location loc) {
        long locationAge;
        double locationAgeInSeconds;
        Log.d(TAG, "LOCATION: " + loc.getLatitude() + ", " + loc.getLongitude());
        if (Build.VERSION.SDK_INT >= 17) {
            Log.d(TAG, "Current time in millis: " + System.currentTimeMillis());
            Log.d(TAG, "Elapsed real time in nanos: " + SystemClock.elapsedRealtimeNanos());
            Log.d(TAG, "Location time in millis: " + loc.getTime());
            Log.d(TAG, "Location time in nanos: " + loc.getElapsedRealtimeNanos());
            locationAge = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos());
            locationAgeInSeconds = locationAge / 1000000000.0;
        } else {
            Log.d(TAG, "Current time in millis: " + System.currentTimeMillis());
            Log.d(TAG, "Location time in millis: " + loc.getTime());
            locationAge = (System.currentTimeMillis() - loc.getTime());
            locationAgeInSeconds = locationAge / 1000.0;
        }

        return locationAgeInSeconds;
    }

    /**
     * Posts immediately when online, otherwise stores the fix locally with the same timestamp
     * format.
     */
    private void sendLocation(Context context, String latLon, double locationAge, double locationAccuracy, String locationSource) {
        String date;
        if (SystemUtils.isConnectedToInternet(context)) {
            date = AppUtils.getTodayDate("yyyy-MM-dd HH:mm:ss");
            RequestApi.getInstance().postLocation(latLon, locationAge, locationAccuracy, locationSource, date, new VoidRequestListener(), context);
            Log.d(TAG, "Post location " + latLon + " request sent by service process id: " + android.os.Process.myPid());
        } else {
            AppDatabaseHelper databaseHelper = new AppDatabaseHelper(context);
            long id = databaseHelper.insertLocations(latLon, locationAge, locationAccuracy, locationSource, AppUtils.getTodayDate("yyyy-MM-dd HH:mm:ss"), context);
            if (id >= 1)
                Log.d(TAG, "Inserted successfully");
        }
    }
    /**
     * Hands bound clients the service instance so they can call setListener and the interval
     * methods directly.
     */
    public class LocationServiceBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }
}
