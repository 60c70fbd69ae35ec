// Stand-in for the Mapbox Maps SDK's style.layers.Layer: keeps its id, source, properties and filter.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.util.HashMap;
import java.util.Map;

public abstract class Layer {

    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new HashMap<>();
    private Expression filter;

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            this.properties.put(property.name, property.value);
        }
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public PropertyValue<String> getVisibility() {
        Object visibility = properties.get("visibility");
        return new PropertyValue<>("visibility", visibility != null ? (String) visibility : Property.VISIBLE);
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
    }
}
