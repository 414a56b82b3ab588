// Stand-in for the Maps SDK's BitmapDescriptor (see README): a marker icon, by its drawable.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
