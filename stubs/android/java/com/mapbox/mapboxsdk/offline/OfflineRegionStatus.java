// Stand-in for the Mapbox Maps SDK's offline.OfflineRegionStatus: download state and resource counts.
package com.mapbox.mapboxsdk.offline;

public class OfflineRegionStatus {

    private final int downloadState;
    private final long completedResourceCount;
    private final long requiredResourceCount;

    OfflineRegionStatus(int downloadState, long completedResourceCount, long requiredResourceCount) {
        this.downloadState = downloadState;
        this.completedResourceCount = completedResourceCount;
        this.requiredResourceCount = requiredResourceCount;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public long getCompletedResourceCount() {
        return completedResourceCount;
    }

    public long getRequiredResourceCount() {
        return requiredResourceCount;
    }

    /** The stand-in counts the tiles up front, so the required count is always precise. */
    public boolean isRequiredResourceCountPrecise() {
        return true;
    }

    public boolean isComplete() {
        return completedResourceCount >= requiredResourceCount;
    }
}
