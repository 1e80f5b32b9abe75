package com.braratro.portallite.services;

/**
 * Callbacks from LocationService. The result is a Google Play services ConnectionResult status
 * code.
 */
public interface LocationServiceListener {
    void onGPSDisabled();
    void onGooglePlayConnectionError(int result);
}
