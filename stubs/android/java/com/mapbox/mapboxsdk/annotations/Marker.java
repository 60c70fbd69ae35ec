// Stand-in for the Mapbox Maps SDK's annotations.Marker.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {

    private final LatLng position;
    private final String snippet;

    Marker(MarkerOptions options) {
        this.position = options.position;
        this.snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }
}
