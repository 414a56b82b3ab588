// Stand-in for the Maps SDK's GoogleMap (see README): it draws nothing and keeps what the app
// hands it, the map type, the markers, the lines, the camera and the listeners.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores what the app hands it and draws nothing, unlike the Maps SDK's map; animateCamera sets
 * the camera at once, without animating, and keeps the old zoom when the update's zoom is NaN.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    int mapType = MAP_TYPE_NORMAL;
    boolean myLocationEnabled;
    final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<Marker>();
    /** The one marker whose info window is open, if any. */
    final Marker[] infoWindow = new Marker[1];
    final List<PolylineOptions> lines = new ArrayList<PolylineOptions>();
    LatLng cameraTarget;
    float cameraZoom;
    OnMapLongClickListener mapLongClickListener;
    OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, infoWindow);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns nothing here, unlike the SDK, which returns the added Polyline.
     */
    public void addPolyline(PolylineOptions options) {
        lines.add(options);
    }

    public void clear() {
        markers.clear();
        lines.clear();
        infoWindow[0] = null;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }
}
