// Stand-in for the Maps SDK's BitmapDescriptorFactory (see README).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
