// Stand-in for the Mapbox Maps SDK's maps.UiSettings: nothing is drawn, so only the compass switch is kept.
package com.mapbox.mapboxsdk.maps;

public final class UiSettings {

    private boolean compassEnabled = true;

    /**
     * Ignored here, where the SDK shows or hides the logo.
     */
    public void setLogoEnabled(boolean enabled) {
    }

    public void setAttributionEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
    }
}
