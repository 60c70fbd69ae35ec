/*
 * Drives the damage-feature report screens under Robolectric against the replacement server
 * SERVER, the way a crew member would: logging in, long-pressing road points, picking a feature,
 * assessments and a photo, submitting, and answering the follow-up dialogs. Each test then checks
 * what the server stored, what is kept as a draft, or what the next screen shows. The screens
 * share state through the MyApplication singleton (gDFRequest, drafts, token, currentMode) and
 * through the server's event list. The helpers work as one chain: next() polls for the next
 * started intent of a class, launch() builds it, and press() and submitted() answer whichever
 * dialog is showing.
 */
package com.ixbenix.rsda;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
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
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.EventTuple;
import com.ixbenix.rsda.json.GetErrConfig.DamageFeatures;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.ReplacementServer.StoredEvent;

/** Damage features reported through the screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DamageFeatureReportTest {
    // On roads of stubs/server/data/roads.json: NY 9A in Manhattan, NY 28 past The Glen.
    private static final LatLng CANAL = new LatLng(40.7230, -74.0115), W14 = new LatLng(40.7407, -74.0090);
    /**
     * GLEN1 and GLEN2 are the from and to points of the road status posted by postRoadStatus;
     * GLEN1 alone is also long-pressed as the linked report's location.
     */
    private static final LatLng GLEN1 = new LatLng(43.6055, -73.8765), GLEN2 = new LatLng(43.6325, -73.9075);

    @Before
    public void setUp() throws Exception {
        // Runs before every test, because each test logs in and then reaches SERVER through the
        // app's settings.
        TestSupport.pointAtServer();
    }

    @Test
    public void damageFeatureFromHomeIsStoredWithPhotoAndComesBackOnTheMap() throws Exception {
        // Two points are long-pressed, so the report spans from CANAL to W14; online is true, so
        // the road confirmation dialog is answered, and photo is true, so one album image is
        // attached.
        DFSummaryActivity summary = toSummary(newDamageFeature(launch(logIn())), true, true, CANAL, W14);
        click(summary, R.id.iv_submit);
        StoredEvent df = submitted();
        JsonObject b = df.body();
        assertEquals(14, b.get("TypeId").getAsInt());
        assertEquals("Pavement", b.get("SubType").getAsString());
        // fillDetails picks assessment rows 0 and 2, which are stored as the ids 1 and 3.
        assertEquals("[1,3]", b.get("dfAssessmentIds").toString());
        assertEquals("Winter Storm", b.get("MajorEvent").getAsString());
        assertEquals("rut", b.get("damageAssessmentComment").getAsString());
        // The report was started from Home's new-report button rather than from a road status
        // popup, so there is no linked event to send.
        assertFalse(b.has("LinkedEvents"));
        assertEquals(1, SERVER.attachments(df.id()).size());
        press(BUTTON_NEUTRAL); // follow-up 3: home, where it is drawn with its photo
        // onMap keeps polling the map's event_list source until a feature carries the stored
        // event's id, so the home screen has fetched the event back from the server.
        EventTuple shown = tuple(onMap(map(launch(next(HomeActivity.class))), df.id()));
        assertEquals(14, shown.getTypeId());
        assertEquals(1, shown.getExtensions().getRsda().getAttachment().size());
    }

    @Test
    public void damageFeatureFromRoadStatusPopupIsLinkedAndFollowUpsKeepTheLink() throws Exception {
        // Logging in comes first because postRoadStatus sends the token held by the app.
        Intent start = logIn();
        long rs = postRoadStatus();
        HomeActivity home = launch(start);
        MapboxMap homeMap = map(home);
        Point at = (Point) onMap(homeMap, rs).geometry();
        LatLng point = new LatLng(at.latitude(), at.longitude());
        // Zooms to 18 on the road status's own point, so that the click below lands on the drawn
        // feature and opens its popup, whose site id must match.
        homeMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(point).zoom(18).build()));
        homeMap.fireMapClick(point);
        assertEquals(String.valueOf(rs), ((TextView) home.findViewById(R.id.tv_site_id)).getText().toString());
        click(home, R.id.tv_df_creation_ok);
        // Online with no photo, and only GLEN1 long-pressed, so the new report starts on the
        // linked road status.
        click(toSummary(next(DFReportLocationActivity.class), true, false, GLEN1), R.id.iv_submit);
        JsonObject first = submitted().body();
        assertEquals("[" + rs + "]", first.get("LinkedEvents").toString());
        press(BUTTON_POSITIVE); // follow-up 1: same location, details with no screen behind them
        DFEventDetailsActivity details = launch(next(DFEventDetailsActivity.class));
        click(details, R.id.iv_back);
        // Back on a details screen that has no screen behind it does not close the screen; it
        // shows the no-history toast instead.
        assertFalse(details.isFinishing());
        assertEquals(details.getString(R.string.toast_no_history), ShadowToast.getTextOfLatestToast());
        // fillDetails picks a feature again and goes straight on, because follow-up 1 reuses the
        // location of the first report.
        click(fillDetails(details, false), R.id.iv_submit);
        JsonObject second = submitted().body();
        assertEquals("[" + rs + "]", second.get("LinkedEvents").toString());
        // The follow-up keeps both the link and the start point of the first report.
        assertEquals(first.get("FromPoint"), second.get("FromPoint"));
        press(BUTTON_NEGATIVE); // follow-up 2: same road status, drawn; no point yet
        MapboxMap map = map(launch(next(DFReportLocationActivity.class)));
        // The linked road status is drawn as one line, and no point marker exists yet; the link id
        // stays in gDFRequest for the next submission.
        assertEquals(1, map.getPolylines().size());
        assertEquals(Color.parseColor("#0000ff"), map.getPolylines().get(0).getColor());
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(String.valueOf(rs), app().gDFRequest.getLinkedEventId());
    }

    @Test
    public void featureAndAssessmentMustBeChosenAndAnotherFeatureDropsTheAssessments() throws Exception {
        // startedAfterLogIn resets currentMode and gDFRequest, so the details screen opens with
        // nothing chosen yet.
        DFEventDetailsActivity details = launch(startedAfterLogIn(DFEventDetailsActivity.class));
        click(details, R.id.iv_next);
        assertEquals(details.getString(R.string.df_damage_feature_no_selection_toast), ShadowToast.getTextOfLatestToast());
        // Row 0 is Pavement, as the submitted SubType in the first test shows.
        pick(details, R.id.lv_damage_feature, 0);
        click(details, R.id.iv_next);
        DFAssessmentActivity assessment = launch(next(DFAssessmentActivity.class));
        click(assessment, R.id.iv_next);
        assertEquals(details.getString(R.string.df_damage_assessment_no_selection_toast), ShadowToast.getTextOfLatestToast());
        pick(assessment, R.id.lv_damage_assessment, 1);
        click(assessment, R.id.iv_next);
        next(DFSummaryActivity.class);
        DFRequest request = app().gDFRequest;
        assertEquals("[Undermined]", request.getDfAssessments().toString());
        // The details screen stays in the stack, so choosing another feature there replaces the
        // feature and empties the assessments already chosen for the old one.
        pick(details, R.id.lv_damage_feature, 1);
        click(details, R.id.iv_next);
        assertEquals("Culvert", request.getDfDamageFeature());
        assertTrue(request.getDfAssessments().isEmpty());
        ListView values = ((Activity) launch(next(DFAssessmentActivity.class))).findViewById(R.id.lv_damage_assessment);
        // Culvert offers three assessments, against the list used for Pavement.
        assertEquals(3, values.getAdapter().getCount());
    }

    @Test
    public void damageFeatureScreenIsDeclaredAndItsChoiceLeadsToAssessment() throws Exception {
        Intent intent = startedAfterLogIn(DFDamageFeatureActivity.class);
        // resolveActivity returns null for an activity missing from the manifest, so this proves
        // the screen is declared.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        DFDamageFeatureActivity screen = launch(intent);
        click(screen, R.id.iv_next);
        assertEquals(screen.getString(R.string.df_damage_feature_no_selection_toast), ShadowToast.getTextOfLatestToast());
        // Row 2 is Bridge, whose id from the config is kept with the feature name.
        pick(screen, R.id.lv_damage_feature, 2);
        click(screen, R.id.iv_next);
        next(DFAssessmentActivity.class);
        assertEquals("Bridge", app().gDFRequest.getDfDamageFeature());
        assertEquals(143, app().gDFRequest.getDfDamageFeatureId());
    }

    @Test
    public void failedSubmissionIsKeptAsDraftAndOffersOfflineFollowUps() throws Exception {
        DFSummaryActivity summary = toSummary(newDamageFeature(launch(logIn())), true, false, W14);
        int stored = SERVER.events().size();
        // An expired token makes the submission fail, which is expected to take the offline path.
        app().setToken("expired");
        click(summary, R.id.iv_submit);
        // Two dialogs follow in order: the offline notice, then the confirmation that the report
        // was saved as a draft.
        assertEquals(summary.getString(R.string.you_appear_offline_message), press(BUTTON_POSITIVE));
        assertEquals(summary.getString(R.string.successfully_saved_df_into_draft), press(BUTTON_POSITIVE));
        // The event count taken before the submission shows that the server stored nothing.
        assertEquals(stored, SERVER.events().size());
        DFRequest kept = app().draftArrayList.get(0).getDfRequestArrayList().get(0);
        assertEquals("Pavement", kept.getDfDamageFeature());
        assertTrue(kept.getRetryTimes() >= 1); // the background draft sender may retry it too
        assertTrue(app().getDraftListString().contains("Pavement"));
        press(BUTTON_NEGATIVE); // offline follow-up 2: a new draft, new location
        next(DFReportLocationActivity.class);
        // Follow-up 2 after an offline submission leaves currentMode at 1 and clears the start
        // point and the feature of the current request.
        assertEquals(1, app().currentMode);
        assertNull(app().getCurrentDFRequest().getStartPoint());
        assertNull(app().getCurrentDFRequest().getDfDamageFeature());
    }

    @Test
    public void guestReportGoesIntoTheDraftListWithoutTheServer() throws Exception {
        // The login panel's confirmation leads to the login screen, where the guest option returns
        // to Home without a token.
        click(launch(logIn()), R.id.ll_login_panel);
        press(BUTTON_POSITIVE);
        LoginActivity login = launch(next(LoginActivity.class));
        click(login, R.id.tv_as_guest);
        int stored = SERVER.events().size();
        // online is false, so toSummary presses no road confirmation dialog after the long-press.
        click(toSummary(newDamageFeature(launch(next(HomeActivity.class))), false, false, CANAL), R.id.iv_submit);
        // Three dialogs are answered in turn, the last with the neutral button, which leads back
        // to Home.
        press(BUTTON_POSITIVE);
        press(BUTTON_POSITIVE);
        press(BUTTON_NEUTRAL);
        next(HomeActivity.class);
        assertEquals(stored, SERVER.events().size());
        DFRequest kept = app().draftArrayList.get(0).getDfRequestArrayList().get(0);
        assertEquals(CANAL.getLatitude(), kept.getStartPoint().getLatitude(), 1e-9);
        assertEquals("Pavement", kept.getDfDamageFeature());
        // The guest draft keeps the long-pressed point and the feature, but it holds no location
        // info.
        assertNull(kept.getLocationInfo());
    }

    @Test
    public void nullEntriesOfTheConfigAreLeftOutOfTheFeatureAndAssessmentLists() throws Exception {
        Intent intent = startedAfterLogIn(DFEventDetailsActivity.class);
        List<DamageFeatures> features = app().getErrConfigResponse.getDamageFeatures();
        // A null is put at the head of the feature list, so index 2 below is Culvert, which is row
        // 1 in the unchanged list.
        features.add(0, null);
        features.get(2).getValue().add(1, null); // Culvert: Blocked, -, Collapsed, Scoured Outlet
        // Because Culvert is already chosen, Next works without a pick on the details screen.
        app().gDFRequest.setDfDamageFeature("Culvert"); // chosen before, restored on opening
        DFEventDetailsActivity details = launch(intent);
        // Five entries minus the null give the four rows.
        assertEquals(4, ((ListView) details.findViewById(R.id.lv_damage_feature)).getAdapter().getCount());
        click(details, R.id.iv_next);
        DFAssessmentActivity assessment = launch(next(DFAssessmentActivity.class));
        // Culvert's four values minus the null leave three rows, so row 1 is Collapsed and not the
        // null that sat at index 1.
        assertEquals(3, ((ListView) assessment.findViewById(R.id.lv_damage_assessment)).getAdapter().getCount());
        pick(assessment, R.id.lv_damage_assessment, 1);
        click(assessment, R.id.iv_next);
        next(DFSummaryActivity.class);
        assertEquals("[Collapsed]", app().gDFRequest.getDfAssessments().toString());
    }

    @Test
    public void cameraPhotoIsAttachedAfterTheAssessmentScreenWasRecreatedMeanwhile() throws Exception {
        Intent intent = startedAfterLogIn(DFAssessmentActivity.class);
        app().gDFRequest.setDfDamageFeature("Pavement");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(packages).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // FileProvider keeps its roots in a static map, which survives from one test to the next
        // in the same JVM.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear(); // the provider keeps an earlier test's folders
        // A controller is kept, rather than launch(), so that the screen can be recreated while
        // the camera app is in front.
        ActivityController<DFAssessmentActivity> screen = Robolectric.buildActivity(DFAssessmentActivity.class, intent).setup();
        click(screen.get(), R.id.rl_add_photo);
        // The positive button of the photo dialog picks the camera, whose started intent carries
        // the output URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_multi_buttons_positive).performClick();
        Uri output = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        screen.recreate(); // while the camera app is in front
        // The camera's output file is taken to be the URI's last segment inside the app's external
        // Pictures folder, and a small JPEG is written there to play the camera's part.
        File photo = new File(screen.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // screen.get() is now the recreated instance, and the result brings no data, so the photo
        // path has to survive the recreation for the attachment to be set.
        shadowOf(screen.get()).callOnActivityResult(101, Activity.RESULT_OK, null);
        assertEquals(photo.getAbsolutePath(), app().gDFRequest.getAttachment().get(0).getValue());
    }

    @Test
    public void withApproximateLocationOnlyTheLocationButtonWaitsAndTheSnapshotGivesTheMapBack() throws Exception {
        // Only coarse location is granted, which gives the case of approximate location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        DFReportLocationActivity screen = launch(newDamageFeature(launch(logIn())));
        MapboxMap map = map(screen);
        LatLng before = map.getCameraPosition().target;
        click(screen, R.id.iv_location);
        // The camera target does not move after the location button is pressed.
        assertEquals(before, map.getCameraPosition().target);
        map.fireMapLongClick(CANAL);
        click(screen, R.id.iv_next);
        // After the confirmation the report moves on to details, and the map view's width is
        // checked to be back at MATCH_PARENT.
        press(BUTTON_POSITIVE);
        next(DFEventDetailsActivity.class);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, screen.findViewById(R.id.mapView).getLayoutParams().width);
    }

    @Test
    public void closedLocationScreenStopsItsLocationUpdates() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Intent location = newDamageFeature(launch(logIn()));
        ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        // Counts the listeners Home already holds, so that only the location screen's own
        // listeners are measured.
        int home = locations.getLocationUpdateListeners().size();
        ActivityController<DFReportLocationActivity> screen = Robolectric.buildActivity(DFReportLocationActivity.class, location).setup();
        map(screen.get());
        // Waits until the screen has registered at least one update listener of its own.
        waitFor(() -> locations.getLocationUpdateListeners().size() > home);
        // After destroy, the count must return to Home's, so every listener the screen added has
        // been removed.
        screen.pause().stop().destroy();
        assertEquals(home, locations.getLocationUpdateListeners().size());
    }

    // ---- driving the screens ----

    private static MyApplication app() {
        return MyApplication.getInstance();
    }

    /**
     * Credentials of a crew account known to the replacement server.
     */
    private static Intent logIn() throws Exception {
        return TestSupport.logIn("crew1@example.org", "Crew1-pass");
    }

    private static Intent startedAfterLogIn(Class<?> screen) throws Exception {
        // The intent is built directly, without walking from Home, so mode and request are reset
        // here to start that screen fresh.
        logIn();
        app().currentMode = 0;
        app().gDFRequest.clear();
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static Intent newDamageFeature(HomeActivity home) {
        click(home, R.id.iv_new_df);
        // The new-report button asks first; the positive answer opens the location screen.
        press(BUTTON_POSITIVE);
        return next(DFReportLocationActivity.class);
    }

    /** Long-presses the points, confirms the road if online, fills details and assessment. */
    private static DFSummaryActivity toSummary(Intent location, boolean online, boolean photo, LatLng... points) throws Exception {
        // The location intent has not been launched yet; this helper builds the screen from it.
        DFReportLocationActivity screen = launch(location);
        MapboxMap map = map(screen);
        for (LatLng p : points) {
            map.fireMapLongClick(p);
        }
        click(screen, R.id.iv_next);
        // Only when online does the Next button raise a road confirmation dialog; an offline or
        // guest report goes straight on.
        if (online) {
            press(BUTTON_POSITIVE);
        }
        return fillDetails(launch(next(DFEventDetailsActivity.class)), photo);
    }

    /** Pavement, major event 2, a comment; assessments 1 and 3 (and an album photo); opens the summary. */
    private static DFSummaryActivity fillDetails(DFEventDetailsActivity details, boolean photo) throws Exception {
        pick(details, R.id.lv_damage_feature, 0);
        ((Spinner) details.findViewById(R.id.major_event_spinner)).setSelection(1);
        ((EditText) details.findViewById(R.id.et_comment)).setText("rut");
        click(details, R.id.iv_next);
        DFAssessmentActivity assessment = launch(next(DFAssessmentActivity.class));
        pick(assessment, R.id.lv_damage_assessment, 0);
        pick(assessment, R.id.lv_damage_assessment, 2);
        if (photo) {
            // The image is written to the cache folder and handed back as the result of the album
            // picker, so the album screen itself never runs.
            File jpg = new File(assessment.getCacheDir(), "df.jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            click(assessment, R.id.rl_add_photo);
            // The neutral button of the photo dialog opens the album picker, whose intent is the
            // one the result is delivered for.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_multi_buttons_neutral).performClick();
            shadowOf(assessment).receiveResult(next(AlbumPickerActivity.class), Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("intent_path", new ArrayList<>(List.of(Uri.fromFile(jpg)))));
        }
        click(assessment, R.id.iv_next);
        return launch(next(DFSummaryActivity.class));
    }

    /** The success dialog names the event stored last; OK opens the follow-ups. */
    private static StoredEvent submitted() {
        // A one-element array lets the lambda hand the dialog it finds back out.
        AlertDialog[] d = new AlertDialog[1];
        waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing());
        List<StoredEvent> events = SERVER.events();
        // The success message must name the id of the newest stored event, which is the one this
        // submission created.
        StoredEvent last = events.get(events.size() - 1);
        assertEquals(d[0].getContext().getString(R.string.df_submission_successful, String.valueOf(last.id())),
                press(BUTTON_POSITIVE));
        return last;
    }

    /** Clicks a button of the dialog on screen; answers its message. */
    private static String press(int button) {
        AlertDialog[] d = new AlertDialog[1];
        waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing());
        // String.valueOf turns a dialog that has no message into the text "null" rather than
        // throwing.
        String message = String.valueOf(shadowOf(d[0]).getMessage());
        d[0].getButton(button).performClick();
        waitFor(() -> true);
        return message;
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void pick(Activity screen, int list, int row) {
        ListView view = screen.findViewById(list);
        // getView builds a fresh row and clicks it, so the row's own click handler runs, not the
        // ListView's item listener.
        view.getAdapter().getView(row, null, view).performClick();
    }

    private static Intent next(Class<?> type) {
        Intent[] i = new Intent[1];
        // Each poll takes the next started intent from nextStarted() and goes on waiting until one
        // names the wanted class.
        waitFor(() -> (i[0] = nextStarted()) != null && i[0].getComponent() != null
                && type.getName().equals(i[0].getComponent().getClassName()));
        return i[0];
    }

    private static MapboxMap map(Activity screen) {
        MapboxMap[] m = new MapboxMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(x -> m[0] = x);
        // Also waits for the style, because callers read sources and draw from it.
        waitFor(() -> m[0] != null && m[0].getStyle() != null);
        return m[0];
    }

    /** The feature that Home's map draws for the event. */
    private static Feature onMap(MapboxMap map, long id) {
        Feature[] f = new Feature[1];
        waitFor(() -> {
            GeoJsonSource source = (GeoJsonSource) map.getStyle().getSource("event_list");
            // A source that is not there yet counts as empty, so polling goes on until Home has
            // added and filled it.
            for (Feature feature : source == null ? List.<Feature>of() : source.getFeatureCollection().features()) {
                f[0] = tuple(feature).getId() == id ? feature : f[0];
            }
            return f[0] != null;
        });
        return f[0];
    }

    private static EventTuple tuple(Feature feature) {
        // Each map feature carries its whole event as JSON in the jsonString property.
        return new Gson().fromJson(feature.getStringProperty("jsonString"), EventTuple.class);
    }

    /** A washed-out road on NY 28, stored as another crew's report would be. */
    private static long postRoadStatus() throws Exception {
        // The road status is posted straight to the server, without going through the app's
        // screens.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + "ers/SaveErsEvent").openConnection();
        c.setDoOutput(true);
        // The token comes from the app, so a login must have happened before this call.
        c.setRequestProperty("Authorization", app().getToken());
        String body = String.format("{\"TypeId\":15,\"Type\":\"Road Status\",\"SubType\":\"Washout\","
                + "\"FromPoint\":{\"Latitude\":%s,\"Longitude\":%s},\"ToPoint\":{\"Latitude\":%s,\"Longitude\":%s},"
                + "\"Extensions\":{\"rsda\":{\"roadstatus\":[\"4\"]}}}",
                GLEN1.getLatitude(), GLEN1.getLongitude(), GLEN2.getLatitude(), GLEN2.getLongitude());
        c.getOutputStream().write(body.getBytes("UTF-8"));
        // The response body is the new event's id as plain text; anything that is not a number
        // makes parseLong throw.
        return Long.parseLong(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }
}
