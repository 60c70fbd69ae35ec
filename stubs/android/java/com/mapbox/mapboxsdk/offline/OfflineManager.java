// Stand-in for the Mapbox Maps SDK's offline.OfflineManager: keeps the regions of this process in memory.
package com.mapbox.mapboxsdk.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class OfflineManager {

    private static OfflineManager instance;

    final Handler handler = new Handler(Looper.getMainLooper());
    final List<OfflineRegion> regions = new ArrayList<>();
    long tileCountLimit = 6000;
    /** Test hook: the call of this name ("list", "create" or "delete") reports an error instead of its work. */
    public String failingCall;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineManager();
        }
        return instance;
    }

    public void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    /**
     * The size is ignored and onSuccess always follows, where the SDK resizes its ambient cache
     * and can report onError.
     */
    public void setMaximumAmbientCacheSize(long size, final FileSourceCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public void listOfflineRegions(final ListOfflineRegionsCallback callback) {
        final OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ("list".equals(failingCall)) {
                    callback.onError("Listing the offline regions failed");
                } else {
                    callback.onList(list);
                }
            }
        });
    }

    /**
     * The metadata is dropped here, unlike the SDK, which stores it with the region.
     */
    public void createOfflineRegion(OfflineRegionDefinition definition, byte[] metadata, final CreateOfflineRegionCallback callback) {
        final OfflineRegion region = new OfflineRegion(this, definition);
        final boolean failing = "create".equals(failingCall);
        if (!failing) {
            regions.add(region);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (failing) {
                    callback.onError("Creating the offline region failed");
                } else {
                    callback.onCreate(region);
                }
            }
        });
    }

    public interface FileSourceCallback {

        void onSuccess();

        void onError(String message);
    }

    public interface ListOfflineRegionsCallback {

        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {

        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
