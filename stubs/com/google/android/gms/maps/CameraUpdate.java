// Stand-in for the Maps SDK's CameraUpdate (see README): where to move the camera, and the zoom,
// or NaN to keep the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
