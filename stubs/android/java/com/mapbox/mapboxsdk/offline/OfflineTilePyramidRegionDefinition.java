// Stand-in for the Mapbox Maps SDK's offline.OfflineTilePyramidRegionDefinition.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {

    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    /**
     * The style URL and pixel ratio are dropped here, where the SDK keeps both and has getters for
     * them.
     */
    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public double getMinZoom() {
        return minZoom;
    }

    @Override
    public double getMaxZoom() {
        return maxZoom;
    }
}
