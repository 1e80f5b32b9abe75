// Stand-in for Google Maps' LatLng. The Maps SDK lives in Google Play services on a device and
// cannot run here; this is the plain coordinate pair.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
