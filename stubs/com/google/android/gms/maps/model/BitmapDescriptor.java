// Stand-in for Google Maps' BitmapDescriptor. The Maps SDK lives in Google Play services on a
// device and cannot run here; nothing is drawn, so the descriptor only holds the resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
