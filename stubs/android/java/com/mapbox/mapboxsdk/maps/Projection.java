// Stand-in for the Mapbox Maps SDK's maps.Projection: web-mercator around the camera target at the view centre.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Projection {

    private final MapboxMap mapboxMap;

    Projection(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    /** Web-mercator x of a longitude, 0..1 west to east. */
    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web-mercator y of a latitude, 0..1 north to south. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    /** Pixels across the whole world at the camera's zoom (512 dp tiles). */
    private double worldSize() {
        return mapboxMap.tileSize() * Math.pow(2, mapboxMap.getCameraPosition().zoom);
    }

    /**
     * Ignores the camera's bearing and tilt, which the SDK's projection takes into account; only
     * the target and zoom place a point here.
     */
    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize();
        double x = (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * size;
        double y = (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * size;
        return new PointF((float) (x + mapboxMap.getWidth() / 2), (float) (y + mapboxMap.getHeight() / 2));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double size = worldSize();
        double x = mercatorX(camera.target.getLongitude()) + (point.x - mapboxMap.getWidth() / 2) / size;
        double y = mercatorY(camera.target.getLatitude()) + (point.y - mapboxMap.getHeight() / 2) / size;
        return new LatLng(latitudeOf(y), x * 360 - 180);
    }
}
