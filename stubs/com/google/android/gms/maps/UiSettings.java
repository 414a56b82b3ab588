// Stand-in for the Maps SDK's UiSettings (see README): it keeps the map's control settings.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled, compassEnabled, rotateGesturesEnabled, zoomControlsEnabled;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
