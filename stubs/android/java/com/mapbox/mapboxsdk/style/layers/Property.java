// Stand-in for the Mapbox Maps SDK's style.layers.Property constants.
package com.mapbox.mapboxsdk.style.layers;

public final class Property {

    public static final String VISIBLE = "visible";
    public static final String NONE = "none";
}
