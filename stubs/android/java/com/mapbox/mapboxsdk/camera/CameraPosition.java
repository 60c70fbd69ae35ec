// Stand-in for the Mapbox Maps SDK's camera.CameraPosition (target and zoom only).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {

    public final LatLng target;
    public final double zoom;

    /**
     * Keeps no tilt or bearing, which the SDK's constructor also takes.
     */
    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {

        private LatLng target;
        private double zoom = -1;

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        /** An unset target is null and an unset zoom is -1; a camera update keeps the current value for either. */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
