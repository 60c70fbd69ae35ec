/*
 * Drives choosing a map region from Home through ChooseMapRegionActivity and checks which offline
 * region the OfflineManager ends up storing. Tests log in through TestSupport, open the chooser
 * with Home's setting icon, confirm its dialogs and hand the chooser's result back to Home with
 * receiveResult. Robolectric does not deliver results between activities by itself. They then
 * advance the main looper to run the download, either in full or one task at a time. The chosen
 * index and the downloaded flag persist in MyApplication between screens and Home launches. The
 * offline manager is reset before each test so stored regions do not carry over.
 */
package com.ixbenix.rsda;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixbenix.rsda.custom.CountDownWaveView;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Choosing a map region from Home and keep it for offline use. */
@RunWith(RobolectricTestRunner.class)
public class MapRegionJobTest {
    /**
     * Application context used for the connectivity service and for OfflineManager.getInstance.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAtServer();
        // Clears the OfflineManager's static "instance", so the next getInstance call builds a
        // manager that has no stored regions.
        TestSupport.resetStatic(OfflineManager.class, "instance");
    }

    @Test
    public void chosenRegionIsDownloadedForOfflineUse() throws Exception {
        HomeActivity home = startHome();
        shadowOf(getMainLooper()).idle();
        // No region is stored before the user picks one.
        assertNull(onlyRegion());
        home.findViewById(R.id.iv_setting).performClick();
        Intent request = TestSupport.nextStarted();
        ChooseMapRegionActivity chooser = TestSupport.launch(request);
        ViewPager pager = chooser.findViewById(R.id.pager);
        // Four regions: the pager and the status grid each hold one entry per region.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((GridView) chooser.findViewById(R.id.gv_selected_status)).getAdapter().getCount());
        // The status line stays hidden while no region has been chosen.
        assertEquals(View.GONE, chooser.findViewById(R.id.tv_map_tiles_download_status).getVisibility());
        pager.setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        // Pages are tagged with their index and only exist once the pager has laid them out, hence
        // the idle above.
        View page = pager.findViewWithTag(1);
        assertEquals("Region 2 - East Central", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        page.performClick();
        // Confirming starts nothing here; the chooser finishes with RESULT_OK and saves the index.
        confirm(chooser.getString(R.string.download_new_offline_region_confirmation));
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Indexes are zero-based: index 1 is "Region 2 - East Central".
        assertEquals(1, MyApplication.getInstance().getCurrentRegionIndex());

        // The chooser's result is handed to Home by hand, under the request code Home started it
        // with.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The mile markers on the map switch to the chosen region as soon as Home receives the
        // result.
        assertEquals(42.65250, firstMileMarker(home).latitude(), 1e-6);
        View rlOffline = home.findViewById(R.id.rl_offline);
        CountDownWaveView progress = home.findViewById(R.id.iv_progress);
        // Stepping one task at a time catches the progress overlay while the download is running,
        // before a full idle would finish it.
        runUntil(() -> rlOffline.getVisibility() == View.VISIBLE);
        runUntil(() -> !"0%".equals(progress.getText()));
        assertEquals(View.VISIBLE, rlOffline.getVisibility());
        // The downloaded flag is only set once the download ends.
        assertFalse(MyApplication.getInstance().isOfflineMapDownloaded());

        // Running all remaining tasks completes the download: success toast, overlay hidden, flag
        // set.
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.offline_end_progress_success)));
        assertEquals(View.GONE, rlOffline.getVisibility());
        assertTrue(MyApplication.getInstance().isOfflineMapDownloaded());
        OfflineRegionDefinition definition = onlyRegion().getDefinition();
        // The stored region covers region 2's bounds at zoom levels 2 to 13.
        assertBounds(definition, 41.99167, -76.57122, 43.65932, -73.2477);
        assertEquals(2, definition.getMinZoom(), 0);
        assertEquals(13, definition.getMaxZoom(), 0);
    }

    @Test
    public void downloadedRegionIsKeptUntilAnotherIsChosen() throws Exception {
        HomeActivity home = startHome();
        shadowOf(getMainLooper()).idle();
        choose(home, 1);
        shadowOf(getMainLooper()).idle();

        home.findViewById(R.id.iv_setting).performClick();
        Intent request = TestSupport.nextStarted();
        ChooseMapRegionActivity chooser = TestSupport.launch(request);
        // Once a region is downloaded, the status line names it.
        assertEquals(chooser.getString(R.string.selected_map_tiles_hint, "Region 2 - East Central"),
                ((TextView) chooser.findViewById(R.id.tv_map_tiles_download_status)).getText().toString());
        ViewPager pager = chooser.findViewById(R.id.pager);
        pager.findViewWithTag(1).performClick();
        // Picking the region that is already downloaded gives an information dialog, and the
        // chooser stays open.
        confirm(chooser.getString(R.string.already_downloaded_msg));
        assertFalse(chooser.isFinishing());

        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        pager.findViewWithTag(2).performClick();
        confirm(chooser.getString(R.string.download_new_offline_region_confirmation));
        // Picking another region replaces the stored one: the old region is deleted before the new
        // one is created.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        shadowOf(getMainLooper()).idle();
        // Region 2 was deleted: region 3 is the only one left.
        assertBounds(onlyRegion().getDefinition(), 43.61406, -76.44406, 45.00582, -72.98992);
        assertTrue(MyApplication.getInstance().isOfflineMapDownloaded());
    }

    @Test
    public void withoutConnectionNothingIsDownloadedUntilTheNextStartOnline() throws Exception {
        // Region 3 was chosen on an earlier run and its download did not finish.
        MyApplication.getInstance().setCurrentRegionIndex(2);
        Intent homeIntent = TestSupport.logIn("crew1@example.org", "Crew1-pass");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = TestSupport.launch(homeIntent);
        shadowOf(getMainLooper()).idle();
        String noInternet = home.getString(R.string.download_new_offline_region_no_internet_message);
        assertTrue(ShadowToast.showedToast(noInternet));
        // Home started offline shows the no-internet toast and stores no region.
        assertNull(onlyRegion());

        home.findViewById(R.id.iv_setting).performClick();
        ChooseMapRegionActivity chooser = TestSupport.launch(TestSupport.nextStarted());
        // The hint names the chosen region that was never downloaded.
        assertEquals(chooser.getString(R.string.selected_not_download_hint, "Region 3 - North"),
                ((TextView) chooser.findViewById(R.id.tv_map_tiles_download_status)).getText().toString());
        ViewPager pager = chooser.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        // Both another region and the already chosen one are refused offline; resetting toasts
        // before each click makes each check see only its own toast.
        for (int index = 1; index <= 2; index++) {
            ShadowToast.reset();
            pager.findViewWithTag(index).performClick();
            assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
        }
        assertFalse(chooser.isFinishing());
        // The chosen index is unchanged because no pick went through.
        assertEquals(2, MyApplication.getInstance().getCurrentRegionIndex());

        // Back online, the next Home start downloads the chosen region by itself.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The same intent starts a new Home, which downloads index 2 without the chooser.
        TestSupport.launch(homeIntent);
        shadowOf(getMainLooper()).idle();
        assertBounds(onlyRegion().getDefinition(), 43.61406, -76.44406, 45.00582, -72.98992);
        assertTrue(MyApplication.getInstance().isOfflineMapDownloaded());
    }

    @Test
    public void tileLimitExceededStopsTheDownload() throws Exception {
        HomeActivity home = startHome();
        choose(home, 0);
        View rlOffline = home.findViewById(R.id.rl_offline);
        runUntil(() -> rlOffline.getVisibility() == View.VISIBLE);
        // Region 1 needs 5359 tiles: a smaller limit than that.
        OfflineManager.getInstance(app).setOfflineMapboxTileCountLimit(1000);
        shadowOf(getMainLooper()).idle();
        // The toast reports the limit that was exceeded.
        assertTrue(ShadowToast.showedToast("Mapbox tile count limit exceeded: 1000"));
        assertEquals(View.GONE, rlOffline.getVisibility());
        assertFalse(MyApplication.getInstance().isOfflineMapDownloaded());
    }

    @Test
    public void downloadErrorStopsItUnlessTheServerTimedOut() throws Exception {
        HomeActivity home = startHome();
        choose(home, 0);
        View rlOffline = home.findViewById(R.id.rl_offline);
        runUntil(() -> rlOffline.getVisibility() == View.VISIBLE);
        OfflineRegion region = onlyRegion();
        region.fireError(new OfflineRegionError("REASON_SERVER", "Connection Timed Out"));
        // A server timeout is ignored: the overlay stays and the region remains active.
        assertEquals(View.VISIBLE, rlOffline.getVisibility());
        assertEquals(OfflineRegion.STATE_ACTIVE, region.getDownloadState());

        region.fireError(new OfflineRegionError("REASON_CONNECTION", "Unable to resolve host"));
        // Any other error stops the download, and the toast names the error's reason.
        assertTrue(ShadowToast.showedToast("Download offline map error, the reason is REASON_CONNECTION"));
        assertEquals(View.GONE, rlOffline.getVisibility());
        shadowOf(getMainLooper()).idle();
        // Idling afterwards must not produce a success toast from the stopped download.
        assertFalse(ShadowToast.showedToast(home.getString(R.string.offline_end_progress_success)));
        assertFalse(MyApplication.getInstance().isOfflineMapDownloaded());
    }

    @Test
    public void locationStartsWhenListingDeletingOrCreatingTheRegionFails() throws Exception {
        // Fine location is granted so the map's location component can be activated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        MyApplication.getInstance().setCurrentRegionIndex(1);
        Intent homeIntent = TestSupport.logIn("crew1@example.org", "Crew1-pass");
        TestSupport.launch(homeIntent); // an earlier run downloaded region 2: there is a region to delete
        shadowOf(getMainLooper()).idle();
        for (String call : new String[]{"list", "delete", "create"}) {
            // Each pass starts not downloaded; only the create case starts with the old region
            // marked deleted, so the other cases still try to delete it.
            MyApplication.getInstance().setOfflineMapDownloaded(false);
            MyApplication.getInstance().setOfflineMapDeleted(call.equals("create"));
            // Makes the named OfflineManager call fail on this pass.
            OfflineManager.getInstance(app).failingCall = call;
            HomeActivity home = TestSupport.launch(homeIntent);
            shadowOf(getMainLooper()).idle();
            // The call name is the assertion message, so a failure shows which case broke; no
            // dialog may be left showing after the error.
            assertFalse(call, ShadowDialog.getLatestDialog().isShowing());
            MapboxMap[] map = new MapboxMap[1];
            ((MapView) home.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
            runUntil(() -> map[0] != null);
            // Even when the region work fails, Home still activates location on the map.
            assertTrue(call, map[0].getLocationComponent().isLocationComponentActivated());
        }
    }

    private static HomeActivity startHome() throws Exception {
        // Each call logs in again and launches a new Home.
        return TestSupport.launch(TestSupport.logIn("crew1@example.org", "Crew1-pass"));
    }

    /** Picks a region in the chooser opened from Home and hands its result back to Home. */
    private static void choose(HomeActivity home, int index) throws Exception {
        home.findViewById(R.id.iv_setting).performClick();
        Intent request = TestSupport.nextStarted();
        ChooseMapRegionActivity chooser = TestSupport.launch(request);
        ViewPager pager = chooser.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        shadowOf(getMainLooper()).idle();
        pager.findViewWithTag(index).performClick();
        // Unlike confirm, presses the positive button without checking the dialog text.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    /** Runs the main looper's tasks one by one, so a download can be seen while it runs. */
    private static void runUntil(BooleanSupplier condition) {
        // Capped at 1000 tasks, so a condition that never holds ends in a failed assertion instead
        // of a hang.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The single stored offline region, or null when there is none. */
    private OfflineRegion onlyRegion() {
        // One-element holder, because the anonymous callback can only write to an effectively
        // final variable.
        OfflineRegion[][] list = new OfflineRegion[1][];
        OfflineManager.getInstance(app).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                list[0] = offlineRegions;
            }

            @Override
            public void onError(String error) {
            }
        });
        runUntil(() -> list[0] != null);
        // Tests expect at most one stored region, since choosing a new one deletes the old.
        assertTrue(list[0].length <= 1);
        return list[0].length == 0 ? null : list[0][0];
    }

    private static void assertBounds(OfflineRegionDefinition definition, double south, double west, double north, double east) {
        LatLngBounds bounds = definition.getBounds();
        // Coordinates are compared to within 1e-6 degrees.
        assertEquals(south, bounds.getLatSouth(), 1e-6);
        assertEquals(west, bounds.getLonWest(), 1e-6);
        assertEquals(north, bounds.getLatNorth(), 1e-6);
        assertEquals(east, bounds.getLonEast(), 1e-6);
    }

    private static void confirm(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the dialog text before pressing positive, then idles so the confirmed action
        // runs.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static Point firstMileMarker(HomeActivity home) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) home.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        runUntil(() -> map[0] != null);
        // Reads the map's "mm_list" source and returns the geometry of its first feature as a
        // Point.
        GeoJsonSource source = (GeoJsonSource) map[0].getStyle().getSource("mm_list");
        return (Point) source.getFeatureCollection().features().get(0).geometry();
    }
}
