// Stand-in for Google Maps' Marker. The Maps SDK lives in Google Play services on a device and
// cannot run here; a marker keeps what it was added with so a test can read it.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /**
     * Nothing is drawn, so there is no window to show.
     */
    public void showInfoWindow() {
    }
}
