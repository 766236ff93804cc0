// Stand-in for the Google Maps marker: its position and title.
package com.google.android.gms.maps.model;

public class Marker {
    private final String title;
    private LatLng position;

    /**
     * The icon is dropped; the real marker shows it.
     */
    public Marker(MarkerOptions options) {
        title = options.getTitle();
        position = options.getPosition();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
