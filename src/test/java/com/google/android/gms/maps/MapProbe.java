/*
 * Lets tests read the state a GoogleMap keeps and fire its long-press and marker-click listeners
 * as a touch would. Each helper reads a field of the map directly, which works because the class
 * sits in the map's own package. The map is found through the SupportMapFragment held under
 * R.id.map.
 */
package com.google.android.gms.maps;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pellavan.mygpsdistance.R;

import java.util.List;

/** Test helper: reads what the stand-in map keeps, and touches the map as a finger would. */
public final class MapProbe {
    public static GoogleMap of(FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    public static int mapType(GoogleMap map) {
        return map.mapType;
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.markers;
    }

    /**
     * Entry 0 of the info-window array is the marker whose window is open, which is where the
     * tests read the distance label.
     */
    public static Marker openInfoWindow(GoogleMap map) {
        return map.infoWindow[0];
    }

    public static int lineCount(GoogleMap map) {
        return map.lines.size();
    }

    public static LatLng cameraTarget(GoogleMap map) {
        return map.cameraTarget;
    }

    public static float cameraZoom(GoogleMap map) {
        return map.cameraZoom;
    }

    /**
     * This calls the registered long-click listener directly with a new LatLng, so the activity
     * must have set that listener first.
     */
    public static void longPress(GoogleMap map, double latitude, double longitude) {
        map.mapLongClickListener.onMapLongClick(new LatLng(latitude, longitude));
    }

    public static boolean click(GoogleMap map, Marker marker) {
        return map.markerClickListener.onMarkerClick(marker);
    }
}
