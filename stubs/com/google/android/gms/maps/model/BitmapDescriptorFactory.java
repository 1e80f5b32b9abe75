// Stand-in for Google Maps' BitmapDescriptorFactory. The Maps SDK lives in Google Play services
// on a device and cannot run here; the descriptor only remembers which resource was named.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
