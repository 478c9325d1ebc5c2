// Stand-in for Google Maps' marker image (com.google.android.gms.maps.model.BitmapDescriptor): the
// drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
