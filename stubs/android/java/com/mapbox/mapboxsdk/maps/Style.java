// Stand-in for the Mapbox Maps SDK's maps.Style: keeps sources, layers and images by id.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Style {

    private final String styleUri;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    boolean fullyLoaded;

    Style(String styleUri) {
        this.styleUri = styleUri;
    }

    public String getUri() {
        return styleUri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    /**
     * An id that is already present replaces the old source here, where the SDK throws
     * CannotAddSourceException.
     */
    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    public boolean removeSource(String sourceId) {
        return sources.remove(sourceId) != null;
    }

    /**
     * A duplicate layer id likewise overwrites here, where the SDK throws CannotAddLayerException.
     */
    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    public Layer getLayer(String id) {
        return layers.get(id);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers.values());
    }

    public boolean removeLayer(String layerId) {
        return layers.remove(layerId) != null;
    }

    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public Bitmap getImage(String id) {
        return images.get(id);
    }

    public interface OnStyleLoaded {

        void onStyleLoaded(Style style);
    }
}
