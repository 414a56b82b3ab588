// Stand-in for the Maps SDK's PolylineOptions (see README): a line's points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<LatLng>();
    float width;
    int color;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
