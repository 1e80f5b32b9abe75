// Stand-in for Google Play services' fused location API, which lives on a device and cannot run
// here; it hands on to android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    /**
     * Registers on every enabled provider. A listener that is already registered is replaced, as
     * the real API does.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = locationManager(client);
        Forwarder forwarder = new Forwarder(manager, listener, request.getNumUpdates());
        forwarders.put(listener, forwarder);
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder,
                        Looper.getMainLooper());
            }
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            forwarder.manager.removeUpdates(forwarder);
        }
    }

    /**
     * Returns the newer of the GPS and network last known fixes, or null when there is none or no
     * client.
     */
    public Location getLastLocation(GoogleApiClient client) {
        if (client == null) {
            return null;
        }
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Passes the fixes of both providers to one fused listener and stops after the requested
     * number of updates.
     */
    private final class Forwarder implements android.location.LocationListener {

        private final LocationManager manager;
        private final LocationListener listener;
        private final int numUpdates;
        private int delivered;

        Forwarder(LocationManager manager, LocationListener listener, int numUpdates) {
            this.manager = manager;
            this.listener = listener;
            this.numUpdates = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (FusedLocationProviderApi.this) {
                if (forwarders.get(listener) != this) {
                    return;
                }
                delivered++;
                if (delivered >= numUpdates) {
                    forwarders.remove(listener);
                    manager.removeUpdates(this);
                }
            }
            listener.onLocationChanged(location);
        }
    }
}
