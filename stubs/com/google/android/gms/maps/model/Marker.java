// Stand-in for Google Maps' marker (com.google.android.gms.maps.model.Marker): the options it was
// added with.
package com.google.android.gms.maps.model;

/**
 * Keeps a fixed copy of its options and has none of the setters or getSnippet of the Maps Marker.
 */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
