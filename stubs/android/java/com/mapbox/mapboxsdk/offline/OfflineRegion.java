// Stand-in for the Mapbox Maps SDK's offline.OfflineRegion: "downloads" its tile pyramid one zoom level per main-thread step.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineRegion {

    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final OfflineRegionDefinition definition;
    private OfflineRegionObserver observer;
    private int downloadState = STATE_INACTIVE;
    private int nextZoom;
    private long completedCount;

    OfflineRegion(OfflineManager manager, OfflineRegionDefinition definition) {
        this.manager = manager;
        this.definition = definition;
        this.nextZoom = (int) Math.floor(definition.getMinZoom());
    }

    public OfflineRegionDefinition getDefinition() {
        return definition;
    }

    public int getDownloadState() {
        return downloadState;
    }

    /** Test hook: reports a download error to the observer, as the SDK does when a resource fails. */
    public void fireError(OfflineRegionError error) {
        if (observer != null) {
            observer.onError(error);
        }
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    /** Activating starts (or resumes) the download on the main thread; deactivating stops it after the current step. */
    public void setDownloadState(int state) {
        if (state == downloadState) {
            return;
        }
        downloadState = state;
        if (state == STATE_ACTIVE) {
            postDownloadStep();
        }
    }

    public void delete(final OfflineRegionDeleteCallback callback) {
        final boolean failing = "delete".equals(manager.failingCall);
        if (!failing) {
            manager.regions.remove(this);
            downloadState = STATE_INACTIVE;
        }
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                if (failing) {
                    callback.onError("Deleting the offline region failed");
                } else {
                    callback.onDelete();
                }
            }
        });
    }

    private void postDownloadStep() {
        manager.handler.post(new Runnable() {
            @Override
            public void run() {
                downloadStep();
            }
        });
    }

    /**
     * Nothing is fetched. Each step adds one zoom level's tile count to the completed count and
     * reports status once, where the SDK counts resources as they arrive.
     */
    private void downloadStep() {
        if (downloadState != STATE_ACTIVE || !manager.regions.contains(this)) {
            return;
        }
        int maxZoom = (int) Math.ceil(definition.getMaxZoom());
        long requiredCount = 0;
        for (int zoom = (int) Math.floor(definition.getMinZoom()); zoom <= maxZoom; zoom++) {
            requiredCount += tileCount(definition.getBounds(), zoom);
        }
        if (requiredCount > manager.tileCountLimit) {
            downloadState = STATE_INACTIVE;
            if (observer != null) {
                observer.mapboxTileCountLimitExceeded(manager.tileCountLimit);
            }
            return;
        }
        if (nextZoom <= maxZoom) {
            completedCount += tileCount(definition.getBounds(), nextZoom);
            nextZoom++;
        }
        if (observer != null) {
            observer.onStatusChanged(new OfflineRegionStatus(downloadState, completedCount, requiredCount));
        }
        if (nextZoom <= maxZoom) {
            postDownloadStep();
        }
    }

    /** Slippy-map tiles covering the bounds at one zoom level. */
    static long tileCount(LatLngBounds bounds, int zoom) {
        int n = 1 << zoom;
        long columns = tileX(bounds.getLonEast(), n) - tileX(bounds.getLonWest(), n) + 1;
        long rows = tileY(bounds.getLatSouth(), n) - tileY(bounds.getLatNorth(), n) + 1;
        return columns * rows;
    }

    private static int tileX(double longitude, int n) {
        return clamp(Math.floor((longitude + 180) / 360 * n), n);
    }

    private static int tileY(double latitude, int n) {
        double radians = Math.toRadians(latitude);
        return clamp(Math.floor((1 - Math.log(Math.tan(radians) + 1 / Math.cos(radians)) / Math.PI) / 2 * n), n);
    }

    private static int clamp(double tile, int n) {
        return (int) Math.max(0, Math.min(n - 1, tile));
    }

    public interface OfflineRegionObserver {

        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionDeleteCallback {

        void onDelete();

        void onError(String error);
    }
}
