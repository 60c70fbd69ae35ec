/*
 * Drives the road-status report flow end to end under Robolectric, tapping views the way a user
 * would and checking dialogs, toasts, the app's draft state and what the shared server stored.
 * Robolectric records the activities the app starts instead of opening them, so each step takes
 * the next started intent of the expected class and launches it itself, and the previous step must
 * run first. State carries between screens through MyApplication (gRSRequest, currentDraft,
 * draftArrayList, currentMode). The server keeps its events across tests, so expected ids are
 * worked out from its event count rather than fixed. Photos are JPEG files the test writes into
 * the cache directory.
 */
package com.ixbenix.rsda;

import static com.ixbenix.rsda.TestSupport.SERVER;
import static com.ixbenix.rsda.TestSupport.launch;
import static com.ixbenix.rsda.TestSupport.nextStarted;
import static com.ixbenix.rsda.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.google.gson.JsonObject;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.RSRequest;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.sangcomz.fishbun.AlbumPickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A road status reported through the screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RoadStatusReportTest {
    /** Chambers St and Canal St on NY 9A (stubs/server/data/roads.json). */
    private static final LatLng FROM = new LatLng(40.7128, -74.0147), TO = new LatLng(40.7230, -74.0115);
    /**
     * Short names for the dialog button constants that click() presses.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE, CANCEL = AlertDialog.BUTTON_NEGATIVE;
    /**
     * Static so the static helpers can reach it. Reassigned in every setUp because each test runs
     * against a newly created application.
     */
    private static MyApplication app;
    /**
     * Numbers the JPEG files within one test so each gets its own name. JUnit makes a new instance
     * per test, so numbering restarts at zero each time.
     */
    private int photos;

    @Before
    public void setUp() throws Exception {
        // Must run before any screen starts, so the app builds its settings with the test server's
        // addresses.
        TestSupport.pointAtServer();
        app = MyApplication.getInstance();
    }

    @Test
    public void reportWithPhotosIsStoredByServerAndShownOnHome() throws Exception {
        // Logs in, places FROM and TO, chooses status row 3 and subtype row 0, and lands on the
        // photo screen.
        RSAddPhotoActivity add = details(locate(newReport(false)));
        album(add, jpeg(300, 200), jpeg(200, 300));
        tap(summary(add), R.id.iv_submit);

        AlertDialog done = dialog();
        // The count is read after the submission, so the newest event is the one just stored. The
        // test expects the server to number events from 1001 by position: with three events, id is
        // 1003 and the body sits at index 1003 - 1001 = 2.
        long id = SERVER.events().size() + 1000;
        // click() returns the same dialog, so its message can still be read after OK dismisses it.
        assertEquals(str(R.string.rs_submission_successful, "" + id), text(click(done, OK)));
        JsonObject body = SERVER.events().get((int) id - 1001).body();
        assertEquals("Flooding", body.get("SubType").getAsString());
        // Status row 3 on the details screen is the one stored with id 4 (see
        // locationAndDetailsChecks).
        assertEquals("[\"4\"]", body.getAsJsonObject("Extensions").getAsJsonObject("rsda").get("roadstatus").toString());
        assertTrue(body.getAsJsonObject("locationInfo").toString().contains("NY 9A @ Canal St"));
        assertEquals(2, SERVER.attachments(id).size());

        // A second dialog follows the success message. Cancelling it lets the test go on to Home.
        assertEquals(str(R.string.create_df_with_rs_confirmation_on_online_rs_submission, "" + id), text(dialog()));
        click(dialog(), CANCEL);
        // The feature JSON holds its properties as an escaped string, hence the escaped quotes.
        // The trailing comma keeps id 1003 from matching 10031.
        MapboxMap map = map(launch(started(HomeActivity.class)));
        waitFor(() -> map.getStyle() != null && map.getStyle().getSource("event_list") != null
                && ((GeoJsonSource) map.getStyle().getSource("event_list")).getFeatureCollection().toJson().contains("\\\"Id\\\":" + id + ","));
    }

    @Test
    public void guestReportLandsInDraftList() throws Exception {
        HomeActivity home = launch(TestSupport.logIn("crew1@example.org", "Crew1-pass"));
        // Waits for the ERS config to load before using the login panel.
        waitFor(() -> !app.getErsConfig().isEmpty());
        // The login panel's dialog, answered OK, starts the login screen, where the guest option
        // is taken.
        tap(home, R.id.ll_login_panel);
        click(dialog(), OK);
        tap(launch(started(LoginActivity.class)), R.id.tv_as_guest);
        // With guest set, newReport launches the Home that the guest tap just started instead of
        // logging in again.
        RSAddPhotoActivity add = details(locate(newReport(true)));
        album(add, jpeg(300, 200));
        // Counted before the submission, so the last assertion shows that the guest's report never
        // reached the server.
        int stored = SERVER.events().size();
        tap(summary(add), R.id.iv_submit);

        // A guest submission gets the offline message first, then the saved-to-draft confirmation.
        assertEquals(str(R.string.you_appear_offline_message), text(click(dialog(), OK)));
        assertEquals(str(R.string.successfully_saved_rs_into_draft), text(click(dialog(), OK)));
        click(dialog(), CANCEL);
        tap(launch(started(HomeActivity.class)), R.id.iv_draft_list);
        // The draft list opens from Home's draft button and should hold exactly the one report,
        // with its single photo.
        ListView drafts = launch(started(DraftListActivity.class)).findViewById(R.id.lv_draft_list);
        assertEquals(1, drafts.getAdapter().getCount());
        assertEquals(1, app.draftArrayList.get(0).getRsRequest().getAttachment().size());
        assertEquals(stored, SERVER.events().size());
    }

    @Test
    public void photoIsViewedFullScreenAndDeletedThere() throws Exception {
        RSAddPhotoActivity add = details(locate(newReport(false)));
        album(add, jpeg(300, 200), jpeg(200, 300));
        // The path of the second photo is kept so the test can check that it is the one that
        // survives the delete.
        String second = attachments().get(1).getValue();

        thumb(add, 0).performClick();
        Intent view = started(ImageViewerActivity.class);
        ImageViewerActivity viewer = launch(view);
        assertNotNull(((ImageView) viewer.findViewById(R.id.iv_image)).getDrawable());
        tap(viewer, R.id.iv_delete);
        // Robolectric does not pass results back on its own. This hands the viewer's result code
        // and intent to the photo screen as its activity result.
        shadowOf(add).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());

        assertEquals(1, attachments().size());
        assertEquals(second, attachments().get(0).getValue());
        // The thumbnail strip is redrawn from the list, so one child remains.
        assertEquals(1, ((ViewGroup) add.findViewById(R.id.ll_image_list)).getChildCount());
    }

    @Test
    public void locationAndDetailsChecks() throws Exception {
        RSReportLocationActivity location = newReport(false);
        // The first two points are far from any road; the third is refused with a toast, so only
        // two markers are left. Next then sends the two off-road points to the server.
        next(location, new LatLng(41.5, -75.5), new LatLng(41.6, -75.5), FROM);
        assertEquals(str(R.string.more_than_two_points_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, map(location).getMarkers().size());
        // Off every road: the server's 500 message and the hint.
        assertEquals("The selected location is not on a known road " + str(R.string.parse_location_error_hint),
                text(click(dialog(), OK)));

        // After clearing, a single point followed by Next brings up a dialog. Cancelling it clears
        // the map and hides Next.
        tap(location, R.id.tv_clear_all);
        next(location, FROM);
        click(dialog(), CANCEL);
        assertEquals(View.GONE, location.findViewById(R.id.iv_next).getVisibility());
        assertTrue(map(location).getMarkers().isEmpty());

        // The server refuses this token, so Next ends in the session-expired dialog, and OK starts
        // the login screen, which started() consumes.
        app.setToken("expired");
        next(location, FROM, TO);
        assertEquals(str(R.string.session_expired_confirm_msg), text(click(dialog(), OK)));
        started(LoginActivity.class);

        // No answer can come from this address, so Next falls back to mode 1. A draft is saved
        // with both points and no road description.
        Configurations.setString("base_url_domain", "http://127.0.0.1:9/api/");
        tap(location, R.id.iv_next);
        RSEventDetailsActivity details = launch(started(RSEventDetailsActivity.class));
        RSRequest draft = app.currentDraft.getRsRequest();
        assertEquals(1, app.currentMode);
        assertEquals(TO.getLatitude(), draft.getToPoint().getLatitude(), 1e-9);
        assertNull(draft.getLocationInfo());

        // Each Next with a list still unchosen only shows a toast. Row 3 of the statuses and row 1
        // of the subtypes then give the values checked below, and the major event is filled in
        // without any tap.
        tap(details, R.id.iv_next);
        assertEquals(str(R.string.rs_road_status_no_selection_toast), ShadowToast.getTextOfLatestToast());
        row(details, R.id.lv_road_status, 3);
        tap(details, R.id.iv_next);
        assertEquals(str(R.string.rs_event_subtype_no_selection_toast), ShadowToast.getTextOfLatestToast());
        row(details, R.id.lv_event_subtype, 1);
        tap(details, R.id.iv_next);
        started(RSAddPhotoActivity.class);
        assertEquals("Washout", draft.getEventSubtype());
        assertEquals(4, draft.getRsRoadStatusId());
        assertEquals("Spring Flooding", draft.getMajorEvent().getValue());
    }

    @Test
    public void photosKeepExifAreScaledComeFromCameraAndStopAtTen() throws Exception {
        RSAddPhotoActivity add = details(locate(newReport(false)));
        // A wide 2400x1200 image tagged as rotated 90 degrees. The attachment should come out
        // taller than wide and under 2400 high, which shows it was rotated and scaled down.
        File big = jpeg(2400, 1200);
        ExifInterface exif = new ExifInterface(big.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2021:06:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        album(add, big);
        Attachment scaled = attachments().get(0);
        // The capture time is copied into the attachment with dashes in the date, and it is also
        // written into the scaled file's EXIF.
        assertEquals("2021-06-01 10:20:30", scaled.getDate());
        assertEquals("2021:06:01 10:20:30", new ExifInterface(scaled.getValue()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(scaled.getValue(), size);
        assertTrue(size.outHeight > size.outWidth && size.outHeight < 2400);

        // The device needs the camera feature and an activity that answers ACTION_IMAGE_CAPTURE,
        // or the camera option finds nothing to start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The popup's positive button is the camera option. It starts the capture intent for a
        // result.
        popup(add, R.id.tv_multi_buttons_positive);
        Intent capture = shadowOf(add).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".provider", output.getAuthority());
        // The camera writes the shared file: the provider's "pictures" root is getExternalFilesDir(PICTURES).
        assertEquals("pictures", output.getPathSegments().get(0));
        // Stands in for the camera by writing a 300x200 JPEG where the provider URI points.
        write(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 300, 200);
        // RESULT_OK with no data intent. The app has to read the file it named itself.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(2, attachments().size());

        // A long press on the second thumbnail asks for a delete, and OK removes that attachment.
        thumb(add, 1).performLongClick();
        click(dialog(), OK);
        assertEquals(1, attachments().size());

        // Nine more photos on top of the one left reach exactly ten, and at ten the add-photo
        // button is disabled.
        File[] nine = new File[9];
        for (int i = 0; i < 9; i++) {
            nine[i] = jpeg(100, 100);
        }
        album(add, nine);
        assertEquals(10, attachments().size());
        assertFalse(add.findViewById(R.id.rl_add_photo).isEnabled());
    }

    @Test
    public void failedPhotoUploadSavesTheReportAsDraftWithItsMessages() throws Exception {
        RSAddPhotoActivity add = details(locate(newReport(false)));
        album(add, jpeg(300, 200));
        RSSummaryActivity summary = summary(add);
        // The event is still created, but with its file gone the photo upload has to fail.
        assertTrue(new File(attachments().get(0).getValue()).delete());
        // The queued-draft sender makes its first check 500 ms after Home started: let it pass first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(summary, R.id.iv_submit);

        AlertDialog failed = dialog();
        // Read after the submission, so it is the id of the event stored without its photo
        // (numbering as in the first test).
        long id = SERVER.events().size() + 1000;
        assertEquals(str(R.string.submission_not_successful), shadowOf(failed).getTitle().toString());
        // The offline message is formatted with two counts, both 1 here, and the event id.
        assertEquals(str(R.string.you_appear_offline_message_with_image_number, 1, 1, "" + id), text(click(failed, OK)));
        assertEquals(str(R.string.successfully_saved_rs_into_draft), text(click(dialog(), OK)));
        assertEquals(0, SERVER.attachments(id).size());
        RSRequest draft = app.draftArrayList.get(0).getRsRequest();
        // The draft keeps the server's event id, one retry counted and the photo marked unsent, so
        // a later send can upload just the photo.
        assertEquals("" + id, draft.getEventID());
        assertEquals(1, draft.getRetryTimes());
        assertFalse(draft.getAttachment().get(0).isSubmitted());
    }

    @Test
    public void withApproximateLocationOnlyTheLocationButtonWaitsForTheComponent() throws Exception {
        // Only coarse location is granted. The camera target must not move when the location
        // button is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        RSReportLocationActivity location = newReport(false);
        MapboxMap map = map(location);
        LatLng before = map.getCameraPosition().target;
        tap(location, R.id.iv_location);
        assertEquals(before, map.getCameraPosition().target);
    }

    @Test
    public void closedLocationScreenStopsItsLocationUpdates() throws Exception {
        // Fine location is granted, so Home and the location screen both register for updates.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        tap(launch(TestSupport.logIn("crew1@example.org", "Crew1-pass")), R.id.iv_new_rs);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // Home's listeners, which must be the only ones left once the location screen is
        // destroyed.
        int home = locations.getLocationUpdateListeners().size();
        // Built through a controller rather than launch(), because the test needs to pause, stop
        // and destroy the screen.
        ActivityController<RSReportLocationActivity> screen =
                Robolectric.buildActivity(RSReportLocationActivity.class, started(RSReportLocationActivity.class)).setup();
        map(screen.get());
        waitFor(() -> locations.getLocationUpdateListeners().size() > home);
        screen.pause().stop().destroy();
        assertEquals(home, locations.getLocationUpdateListeners().size());
    }

    // ---- the steps, as a user takes them ----

    /** Home's iv_new_rs, logged in (or as the guest whose Home was just started) -> the location screen. */
    private RSReportLocationActivity newReport(boolean guest) throws Exception {
        // A guest was just sent to Home by the login screen, and that started intent is launched
        // here. Otherwise a full login runs.
        HomeActivity home = launch(guest ? started(HomeActivity.class) : TestSupport.logIn("crew1@example.org", "Crew1-pass"));
        tap(home, R.id.iv_new_rs);
        return launch(started(RSReportLocationActivity.class));
    }

    /** Long-presses the points on the map, then Next. */
    private static void next(RSReportLocationActivity location, LatLng... points) {
        // Each point gets a long press in the given order, then Next is tapped once.
        MapboxMap map = map(location);
        for (LatLng point : points) {
            map.fireMapLongClick(point);
        }
        tap(location, R.id.iv_next);
    }

    /** FROM and TO, Next and (online) the road name confirmed. */
    private static Intent locate(RSReportLocationActivity location) {
        next(location, FROM, TO);
        // Mode 1, the one the unreachable-server case enters in locationAndDetailsChecks, shows no
        // road-name confirmation. Only the online path is answered here.
        if (app.currentMode != 1) {
            AlertDialog confirm = dialog();
            // The title starts with the road name the server gives for FROM.
            assertTrue(shadowOf(confirm).getTitle().toString().startsWith("NY 9A @ Chambers St"));
            assertEquals(str(R.string.road_name_confirmation), text(click(confirm, OK)));
        }
        return started(RSEventDetailsActivity.class);
    }

    private RSAddPhotoActivity details(Intent intent) throws Exception {
        RSEventDetailsActivity details = launch(intent);
        // Status row 3 (shown as "Closed" on the summary, id 4) and subtype row 0 ("Flooding" in
        // the stored event).
        row(details, R.id.lv_road_status, 3);
        row(details, R.id.lv_event_subtype, 0);
        tap(details, R.id.iv_next);
        return launch(started(RSAddPhotoActivity.class));
    }

    private RSSummaryActivity summary(RSAddPhotoActivity add) throws Exception {
        tap(add, R.id.iv_next);
        RSSummaryActivity summary = launch(started(RSSummaryActivity.class));
        // The summary must show the status chosen in details().
        assertEquals("Closed", ((TextView) summary.findViewById(R.id.tv_road_status)).getText().toString());
        return summary;
    }

    /** "Choose from Library"; the album answers request 27 with the files under "intent_path". */
    private static void album(RSAddPhotoActivity add, File... files) {
        // The popup's neutral button opens the album picker.
        popup(add, R.id.tv_multi_buttons_neutral);
        Intent picker = started(AlbumPickerActivity.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        // Stands in for the album: the file URIs go under "intent_path" as an OK result to the
        // picker intent that was started.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", uris));
    }

    private static void popup(RSAddPhotoActivity add, int button) {
        // Opens the add-photo popup. The latest dialog is that popup, and the chosen button is
        // clicked inside it.
        tap(add, R.id.rl_add_photo);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private File jpeg(int width, int height) throws Exception {
        // Each call writes a new cache file, photo0.jpg, photo1.jpg and so on.
        return write(new File(app.getCacheDir(), "photo" + photos++ + ".jpg"), width, height);
    }

    private static File write(File file, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap of the given size compressed as JPEG at quality 90. Any existing
            // file is overwritten.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    // ---- reading the screens ----

    private static List<Attachment> attachments() {
        // The app's live attachment list for the report in progress. Callers read it again after
        // each action instead of keeping it.
        return app.gRSRequest.getAttachment();
    }

    private static View thumb(RSAddPhotoActivity add, int index) {
        // Each entry in the image strip is a container whose first child is the thumbnail that
        // takes clicks.
        return ((ViewGroup) ((ViewGroup) add.findViewById(R.id.ll_image_list)).getChildAt(index)).getChildAt(0);
    }

    /** Taps a row of a choice list (the row view the list's adapter makes). */
    private static void row(Activity activity, int list, int index) {
        ListView listView = activity.findViewById(list);
        // getView with no view to reuse builds a new row that is not attached to the list. Its
        // click reaches only listeners the adapter set on the row, not the list's item listener.
        listView.getAdapter().getView(index, null, listView).performClick();
    }

    private static MapboxMap map(Activity activity) {
        // A one-slot array lets the callback store the map, since the lambda cannot assign a
        // local. waitFor idles the looper so the callback runs.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The next started activity of that class (others are passed over). */
    private static Intent started(Class<?> type) {
        Intent[] intent = new Intent[1];
        // Every intent polled here is removed from Robolectric's queue, so intents for other
        // classes are dropped. Fails after 30 s if none matches.
        waitFor(() -> (intent[0] = nextStarted()) != null && intent[0].getComponent() != null
                && intent[0].getComponent().getClassName().equals(type.getName()));
        return intent[0];
    }

    /** The alert dialog showing now (waits for it). */
    private static AlertDialog dialog() {
        // Takes the most recent alert dialog. A dialog still showing from an earlier step would be
        // returned at once, so callers dismiss each dialog before waiting for the next.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // With a condition that is already true, waitFor only idles the main looper once, which
        // runs the work the click posted.
        waitFor(() -> true);
        return dialog;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static String str(int id, Object... args) {
        // With no args, this is just the plain string resource.
        return app.getString(id, args);
    }

    private static String text(AlertDialog dialog) {
        // The dialog's message as the shadow recorded it, which can still be read after the dialog
        // is dismissed.
        return shadowOf(dialog).getMessage().toString();
    }
}
