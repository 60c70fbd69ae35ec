// Stand-in for the Mapbox Maps SDK's location.LocationComponentActivationOptions.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    public static Builder builder(Context context, Style style) {
        // Drops the context and style, which the SDK keeps and checks.
        return new Builder();
    }

    public static class Builder {

        public Builder useDefaultLocationEngine(boolean useDefaultLocationEngine) {
            return this;
        }

        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions();
        }
    }
}
