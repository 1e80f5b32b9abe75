// Stand-in for Google Play services' fused LocationListener. Play services live on a device and
// cannot run here; FusedLocationProviderApi calls it with the fixes of android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
