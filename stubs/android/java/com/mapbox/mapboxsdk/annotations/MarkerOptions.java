// Stand-in for the Mapbox Maps SDK's annotations.MarkerOptions.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {

    LatLng position;
    String snippet;

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Icon and title are ignored here, unlike the SDK, which keeps both.
     */
    public MarkerOptions icon(Icon icon) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public Marker getMarker() {
        return new Marker(this);
    }
}
