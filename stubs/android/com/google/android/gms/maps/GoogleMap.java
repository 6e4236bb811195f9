// Stand-in for the Google Maps SDK's GoogleMap: nothing is rendered. It keeps what it is given (markers, polylines,
// polygons, map type, listeners) and a camera (target + zoom) on a Web-Mercator plane of 256 dp tiles, sized by the
// MapFragment's view (400 x 400 px until it is laid out), so the visible region and bounds fits follow the camera.
// Camera moves take effect at once; onCameraIdle is posted to the main looper after them (one call for the moves
// made in one go). onMapLoaded fires once the map has loaded; a callback set after that fires (posted) too.
// For tests: getMarkers(), getPolylines(), getPolygons(), getMapType() and clickInfoWindow(Marker).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int UNLAID_SIZE = 400; // px, while the map view has no size yet

    private final MapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private int markerCount;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;

    private boolean loaded;
    private boolean idlePending;
    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markerCount++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options);
        polygons.add(polygon);
        return polygon;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (loaded && callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        } else {
            mapLoadedCallback = callback;
        }
    }

    void loaded() {
        loaded = true;
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /**
     * For tests: the user opens the marker's info window (the adapter is asked for it) and taps it.
     * Returns the adapter's view, or null for the default window.
     */
    public View clickInfoWindow(Marker marker) {
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
        return window;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        double scale = worldSize(zoom);
        double cx = x(target.longitude);
        double cy = y(target.latitude);
        double halfW = viewWidth() / 2.0 / scale;
        double halfH = viewHeight() / 2.0 / scale;
        LatLng southwest = new LatLng(latitude(cy + halfH), longitude(cx - halfW));
        LatLng northeast = new LatLng(latitude(cy - halfH), longitude(cx + halfW));
        return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
        cameraMoved();
    }

    /**
     * No animation: the camera is at its end at once.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
        cameraMoved();
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            int width = update.width > 0 ? update.width : viewWidth();
            int height = update.height > 0 ? update.height : viewHeight();
            double spanX = (x(b.northeast.longitude) - x(b.southwest.longitude)) * worldSize(0);
            double spanY = (y(b.southwest.latitude) - y(b.northeast.latitude)) * worldSize(0);
            double fitX = Math.max(1, width - 2 * update.padding) / spanX;
            double fitY = Math.max(1, height - 2 * update.padding) / spanY;
            zoom = clampZoom((float) (Math.log(Math.min(fitX, fitY)) / Math.log(2)));
            target = new LatLng(latitude((y(b.southwest.latitude) + y(b.northeast.latitude)) / 2),
                    (b.southwest.longitude + b.northeast.longitude) / 2);
            return;
        }
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = clampZoom(update.zoom);
        }
    }

    private void cameraMoved() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    private static float clampZoom(float z) {
        // a single point (zero span) gives an infinite zoom: the closest one
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private int viewWidth() {
        View view = fragment.getView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : UNLAID_SIZE;
    }

    private int viewHeight() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : UNLAID_SIZE;
    }

    /**
     * Pixels across the whole world at this zoom.
     */
    private static double worldSize(float zoom) {
        return 256 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    // Web-Mercator plane, 0..1 from west to east and from north to south

    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double y(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double longitude(double x) {
        return x * 360 - 180;
    }

    private static double latitude(double y) {
        double clamped = Math.max(0, Math.min(1, y));
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - clamped) * 2 * Math.PI)) - Math.PI / 2);
    }
}
