// Stand-in for the Maps SDK's Marker (see README): a marker on the map, one of whose info windows
// is open at a time.
package com.google.android.gms.maps.model;

public final class Marker {
    final MarkerOptions options;
    private final Marker[] openInfoWindow;

    /** Made by GoogleMap.addMarker, which shares with its markers the slot of the open window. */
    public Marker(MarkerOptions options, Marker[] openInfoWindow) {
        this.options = options;
        this.openInfoWindow = openInfoWindow;
    }

    public void showInfoWindow() {
        openInfoWindow[0] = this;
    }
}
