// Stand-in for Google Maps' GoogleMap. The Maps SDK lives in Google Play services on a device and
// cannot run here; this map draws nothing but keeps its markers and camera position.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0f);
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * A new listener hears the current camera position once, posted to the main looper, as a
     * real map reports its first position after layout. A listener replaced or removed before
     * then hears nothing.
     */
    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        cameraChangeListener = listener;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cameraChangeListener == listener) {
                        listener.onCameraChange(cameraPosition);
                    }
                }
            });
        }
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getPosition();
    }

    /**
     * Read access for tests: the markers currently on the map.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }
}
