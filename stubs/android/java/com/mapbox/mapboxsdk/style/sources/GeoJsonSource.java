// Stand-in for the Mapbox Maps SDK's style.sources.GeoJsonSource: keeps its FeatureCollection.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.FeatureCollection;

public class GeoJsonSource extends Source {

    private final FeatureCollection features;

    public GeoJsonSource(String id, FeatureCollection features) {
        this(id, features, new GeoJsonOptions());
    }

    /**
     * Ignores the options, which Mapbox applies to the source.
     */
    public GeoJsonSource(String id, FeatureCollection features, GeoJsonOptions options) {
        super(id);
        this.features = features;
    }

    public FeatureCollection getFeatureCollection() {
        return features;
    }
}
