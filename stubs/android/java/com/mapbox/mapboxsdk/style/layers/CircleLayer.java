// Stand-in for the Mapbox Maps SDK's style.layers.CircleLayer.
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
