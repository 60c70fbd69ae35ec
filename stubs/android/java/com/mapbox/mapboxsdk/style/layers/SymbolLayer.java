// Stand-in for the Mapbox Maps SDK's style.layers.SymbolLayer.
package com.mapbox.mapboxsdk.style.layers;

public class SymbolLayer extends Layer {

    public SymbolLayer(String layerId, String sourceId) {
        super(layerId, sourceId);
    }
}
