// Stand-in for the Mapbox Maps SDK's location.modes.RenderMode.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {

    public static final int GPS = 0x00000008;
}
