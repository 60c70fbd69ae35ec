// Stand-in for the Mapbox Maps SDK's offline.OfflineRegionError.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionError {

    private final String reason;
    private final String message;

    public OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
