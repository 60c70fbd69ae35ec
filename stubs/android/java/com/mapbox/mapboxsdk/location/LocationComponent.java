// Stand-in for the Mapbox Maps SDK's location.LocationComponent: keeps its state and the last forced location.
// As in the SDK, using it before activateLocationComponent throws.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

public final class LocationComponent {

    private boolean activated;
    private boolean enabled;
    private int renderMode;
    private Location lastLocation;

    /**
     * Ignores the options, where the SDK reads them and throws if their style is not fully loaded.
     */
    public void activateLocationComponent(LocationComponentActivationOptions options) {
        activated = true;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        checkActivated();
        enabled = isEnabled;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public void forceLocationUpdate(Location location) {
        checkActivated();
        lastLocation = location;
    }

    public Location getLastKnownLocation() {
        checkActivated();
        return lastLocation;
    }

    private void checkActivated() {
        if (!activated) {
            throw new IllegalStateException("The location component has not been activated");
        }
    }
}
