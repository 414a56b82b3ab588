/*
 * Reads a marker's title, snippet, position and icon resource id straight from the options it was
 * built with, so tests can check what each marker shows.
 */
package com.google.android.gms.maps.model;

/** Test helper: reads what a stand-in marker shows. */
public final class MarkerProbe {
    public static String title(Marker marker) {
        return marker.options.title;
    }

    public static String snippet(Marker marker) {
        return marker.options.snippet;
    }

    public static int icon(Marker marker) {
        return marker.options.icon.resourceId;
    }

    public static LatLng position(Marker marker) {
        return marker.options.position;
    }
}
