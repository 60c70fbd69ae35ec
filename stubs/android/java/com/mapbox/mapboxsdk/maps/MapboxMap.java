// Stand-in for the Mapbox Maps SDK's maps.MapboxMap: keeps camera, style, annotations and listeners; renders nothing.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MapboxMap {

    /** A rendered point counts as hit within this many dp of the queried screen point. */
    private static final float HIT_RADIUS_DP = 16;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    /** Runs the task later on the main thread, as the SDK's asynchronous callbacks do, unless the view is destroyed. */
    void post(final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mapView.destroyed) {
                    task.run();
                }
            }
        });
    }

    float tileSize() {
        return 512 * mapView.getResources().getDisplayMetrics().density;
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        // Nothing is fetched for the uri, where the SDK downloads and parses the style; the style
        // only counts as fully loaded on a later main-thread turn, or never if the view is
        // destroyed first.
        final Style loading = new Style(uri);
        post(new Runnable() {
            @Override
            public void run() {
                style = loading;
                loading.fullyLoaded = true;
                if (callback != null) {
                    callback.onStyleLoaded(loading);
                }
            }
        });
    }

    /** The loaded style, or null before setStyle has called back. */
    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getCameraPosition(this);
    }

    public void moveCamera(CameraUpdate update, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /**
     * The duration is ignored and the camera jumps at once, where the SDK animates over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /** The camera jumps at once; the callback finishes on the main thread afterwards. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update, callback);
    }

    /** Centres the bounds and takes the largest zoom at which they fit inside the padded view. */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double width = Math.max(getWidth() - padding[0] - padding[2], 1);
        double height = Math.max(getHeight() - padding[1] - padding[3], 1);
        double scale = Math.min(width / ((east - west) * tileSize()), height / ((south - north) * tileSize()));
        double zoom = Math.max(0, Math.min(25.5, Math.log(scale) / Math.log(2)));
        LatLng target = new LatLng(Projection.latitudeOf((north + south) / 2), (west + east) / 2 * 360 - 180);
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        Polyline polyline = polylineOptions.getPolyline();
        polylines.add(polyline);
        return polyline;
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Delivers a tap at the point to the click listeners until one consumes it. */
    public boolean fireMapClick(LatLng point) {
        // The SDK's MapboxMap has no fire methods; these three let callers drive the listeners
        // that the SDK calls only from touch input.
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a long press at the point to the long-click listeners until one consumes it. */
    public boolean fireMapLongClick(LatLng point) {
        for (OnMapLongClickListener listener : new ArrayList<>(mapLongClickListeners)) {
            if (listener.onMapLongClick(point)) {
                return true;
            }
        }
        return false;
    }

    /** Delivers a tap on the marker to the marker click listener. */
    public boolean fireMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /**
     * The point features of the GeoJSON sources behind the visible layers (only the given layers, if any)
     * whose projected position lies within the hit radius of the screen point.
     */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        // Only point geometries from GeoJSON sources are tested, by distance to their projected
        // spot, where the SDK hit-tests every rendered feature of any source and geometry against
        // its drawn shape.
        List<Feature> result = new ArrayList<>();
        if (style == null) {
            return result;
        }
        Set<String> sourceIds = new LinkedHashSet<>();
        for (Layer layer : style.getLayers()) {
            if ((layerIds.length == 0 || Arrays.asList(layerIds).contains(layer.getId()))
                    && !Property.NONE.equals(layer.getVisibility().value)) {
                sourceIds.add(layer.getSourceId());
            }
        }
        float radius = HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        for (String sourceId : sourceIds) {
            Source source = style.getSource(sourceId);
            if (!(source instanceof GeoJsonSource) || ((GeoJsonSource) source).getFeatureCollection() == null
                    || ((GeoJsonSource) source).getFeatureCollection().features() == null) {
                continue;
            }
            for (Feature feature : ((GeoJsonSource) source).getFeatureCollection().features()) {
                if (feature.geometry() instanceof Point) {
                    Point point = (Point) feature.geometry();
                    PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                    if (Math.hypot(screen.x - coordinates.x, screen.y - coordinates.y) <= radius) {
                        result.add(feature);
                    }
                }
            }
        }
        return result;
    }

    /** Hands back a blank bitmap of the view's size (at least 1x1). */
    public void snapshot(final SnapshotReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(Bitmap.createBitmap(Math.max(mapView.getWidth(), 1),
                        Math.max(mapView.getHeight(), 1), Bitmap.Config.ARGB_8888));
            }
        });
    }

    public interface OnMapClickListener {

        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {

        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {

        void onCancel();

        void onFinish();
    }

    public interface SnapshotReadyCallback {

        void onSnapshotReady(Bitmap snapshot);
    }
}
