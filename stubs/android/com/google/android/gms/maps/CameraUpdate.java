// Stand-in for the Google Maps SDK's CameraUpdate: a camera move made by CameraUpdateFactory and applied by
// GoogleMap.moveCamera / animateCamera. Either a bounds to fit (in the map view, or in a box of width x height),
// or a new target and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng target;     // null: keep the target
    final float zoom;        // NaN: keep the zoom
    final LatLngBounds bounds;
    final int width;         // 0: the map view's size
    final int height;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
