/*
 * Robolectric tests that drive the draft list and the offline-draft sender through the real
 * activities, the shared MyApplication instance and the test HTTP server SERVER. Drafts are seeded
 * by writing them as Gson JSON into the application's draft string and re-running onCreate. They
 * are checked afterwards by parsing that string back. A test moves between screens by taking the
 * next started intent and launching it, answers dialogs through the latest shown AlertDialog, and
 * makes the time-driven sender run by advancing the paused main looper's clock. setUp must point
 * the app at the server before any activity is built, because every screen and the sender read
 * that address.
 */
package com.ixbenix.rsda;

import static com.ixbenix.rsda.TestSupport.SERVER;
import static com.ixbenix.rsda.TestSupport.launch;
import static com.ixbenix.rsda.TestSupport.nextStarted;
import static com.ixbenix.rsda.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.GPSPoint;
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.manager.SubmitOfflineDraftManager;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The draft list, resuming and deleting a draft, queued drafts sent by themselves. */
@RunWith(RobolectricTestRunner.class)
public class DraftJobsTest {
    /**
     * The timestamp every built request carries. Test 218 formats the expected row date from it
     * with the same patterns the rows use, so the check holds in any default time zone.
     */
    private static final String CREATED = "2024-03-05T10:11:12.123-0500";
    /**
     * A location-info value with a named FromPoint and an empty Polyline. Drafts built with it are
     * sent by the background sender, while drafts built with null are left in the list (see the
     * queued-draft test).
     */
    private static final String LOCATION = "{\"FromPoint\":{\"PointName\":\"NY 9A @ Chambers St\"},\"Polyline\":\"\"}";
    /**
     * Short names for the dialog buttons that answer() presses.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE;
    private static final int CANCEL = AlertDialog.BUTTON_NEGATIVE;

    @Before
    public void setUp() throws Exception {
        TestSupport.pointAtServer();
    }

    private static MyApplication app() {
        return MyApplication.getInstance();
    }

    /**
     * Advances the main looper's fake clock, so delayed posts such as the sender's periodic run
     * actually fire; without it the paused looper never reaches them.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * getMapAsync delivers the map through the main looper, so one idle() is needed before the
     * array holds it. The array only carries the value out of the lambda.
     */
    private static MapboxMap map(Activity activity) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Presses a button of the newest dialog once it shows. */
    private static void answer(int button) {
        // The array lets the lambda hand back the dialog it found while waitFor polls.
        AlertDialog[] shown = new AlertDialog[1];
        waitFor(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing());
        shown[0].getButton(button).performClick();
        // Runs whatever the click handler posted, such as the next dialog or an activity start,
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the next screen of this type that the app asked for, passing over other intents. */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        // Intents taken by nextStarted() that are not of the wanted type are consumed and lost.
        // Calls to next() must therefore follow the order in which the app starts screens.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = nextStarted()) != null && intent[0].getComponent() != null
                && intent[0].getComponent().getClassName().equals(type.getName()));
        return launch(intent[0]);
    }

    private static DraftListActivity openList() {
        // setup() runs create, start and resume, so the list has loaded the application's current
        // drafts.
        return Robolectric.buildActivity(DraftListActivity.class).setup().get();
    }

    private static View row(Activity list, int position) {
        // Each call builds a fresh row view (no recycled view) from the adapter's current data.
        // Clicks on it reach the listeners the adapter attached.
        ListView lv = list.findViewById(R.id.lv_draft_list);
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String texts(View view, int... ids) {
        // The texts are joined with '|'. For example, title and assessments give "Spring
        // Flooding-Flooding|Closed". At least one id is required, since substring(1) on an empty
        // builder throws.
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            texts.append('|').append(((TextView) view.findViewById(id)).getText());
        }
        return texts.substring(1);
    }

    /**
     * A road-status draft with road status "Closed" (id 4) at a fixed point. The photos go into a
     * mutable ArrayList so the app can change the list.
     */
    private static Draft rsDraft(String subtype, String locationInfo, Attachment... photos) {
        RSRequest rs = new RSRequest();
        rs.setEventSubtype(subtype);
        rs.setRoadStatus("Closed");
        rs.setRsRoadStatusId(4);
        rs.setEventDetailComment("water over road");
        rs.setAddPhotoComment("");
        rs.setStartPoint(new GPSPoint(40.7128, -74.0147));
        rs.setLocationInfo(locationInfo);
        rs.setCreatedTimestamp(CREATED);
        // Arrays.asList is fixed-size, so it is wrapped in a new ArrayList.
        rs.setAttachment(new ArrayList<>(Arrays.asList(photos)));
        Draft draft = new Draft();
        draft.setRsRequest(rs);
        return draft;
    }

    /**
     * A damage-feature request with its assessments in a mutable list and the shared timestamp.
     */
    private static DFRequest df(String feature, String... assessments) {
        DFRequest df = new DFRequest();
        df.setDfDamageFeature(feature);
        df.setDfAssessments(new ArrayList<>(Arrays.asList(assessments)));
        df.setCreatedTimestamp(CREATED);
        return df;
    }

    /**
     * An attachment whose value is a file path. The submitted flag drives the "x of y images not
     * uploaded" text.
     */
    private static Attachment photo(String path, boolean submitted) {
        Attachment photo = new Attachment();
        photo.setValue(path);
        photo.setSubmitted(submitted);
        return photo;
    }

    /** Stores the drafts where the app keeps them (DraftListString) and restarts the application, which reads them. */
    private static void storeAndRestart(Draft... drafts) {
        // Replaces whatever drafts were stored before, so each test starts from exactly these
        // drafts.
        app().setDraftListString(new Gson().toJson(Arrays.asList(drafts)));
        // Re-running onCreate makes the application reload draftArrayList from the string just
        // written.
        app().onCreate();
    }

    private static List<Draft> stored() {
        // Parses what the application last persisted. It is used to check that list changes
        // reached storage and not only the in-memory list.
        return new Gson().fromJson(app().getDraftListString(), new TypeToken<List<Draft>>() { }.getType());
    }

    @Test
    public void guestDraftIsListedThenResumedAndSubmittedAfterLogIn() throws Exception {
        // A first log-in stores the ERS config; the user logs out and reports a road status as a guest.
        HomeActivity home = launch(TestSupport.logIn("crew1@example.org", "Crew1-pass"));
        // The guest screens later need the ERS config, such as statuses and subtypes, that only
        // this logged-in session stores.
        waitFor(() -> !app().getErsConfig().isEmpty());
        // The log-in panel click asks for confirmation to log out; OK proceeds to the login
        // screen.
        home.findViewById(R.id.ll_login_panel).performClick();
        answer(OK);
        next(LoginActivity.class).findViewById(R.id.tv_as_guest).performClick();
        next(HomeActivity.class).findViewById(R.id.iv_new_rs).performClick();
        RSReportLocationActivity location = next(RSReportLocationActivity.class);
        // Two long clicks put two points on the location map before moving on.
        map(location).fireMapLongClick(new LatLng(40.7128, -74.0147));
        map(location).fireMapLongClick(new LatLng(40.7230, -74.0115));
        location.findViewById(R.id.iv_next).performClick();
        RSEventDetailsActivity details = next(RSEventDetailsActivity.class);
        // Row 3 of road statuses and row 0 of subtypes are chosen. The assertions below show they
        // yield "Closed" and "Flooding".
        for (int id : new int[]{R.id.lv_road_status, R.id.lv_event_subtype}) {
            ListView choices = details.findViewById(id);
            choices.getAdapter().getView(id == R.id.lv_road_status ? 3 : 0, null, choices).performClick();
        }
        details.findViewById(R.id.iv_next).performClick();
        next(RSAddPhotoActivity.class).findViewById(R.id.iv_next).performClick();
        next(RSSummaryActivity.class).findViewById(R.id.iv_submit).performClick();
        // The guest submit shows three dialogs in turn. After this sequence the report is kept as
        // a stored draft instead of being sent.
        answer(OK);
        answer(OK);
        answer(CANCEL);
        assertEquals("Flooding", stored().get(0).getRsRequest().getEventSubtype());

        // Logged in again, the user opens the list from Home and resumes the draft.
        int before = SERVER.events().size();
        home = launch(TestSupport.logIn("crew1@example.org", "Crew1-pass"));
        idleFor(1); // Home's sender looks after 0.5 s and leaves a guest draft (no location) to the user
        home.findViewById(R.id.iv_draft_list).performClick();
        DraftListActivity list = next(DraftListActivity.class);
        View row = row(list, 0);
        // The row title joins the major event and the subtype with '-'.
        assertEquals("Spring Flooding-Flooding|Closed", texts(row, R.id.tv_title, R.id.tv_assessments));
        row.performClick();
        location = next(RSReportLocationActivity.class);
        map(location);
        location.findViewById(R.id.iv_next).performClick();
        answer(OK); // the looked-up location
        next(RSEventDetailsActivity.class).findViewById(R.id.iv_next).performClick();
        next(RSAddPhotoActivity.class).findViewById(R.id.iv_next).performClick();
        next(RSSummaryActivity.class).findViewById(R.id.iv_submit).performClick();
        // Waits for exactly one new event, so a second submission would make the wait fail.
        waitFor(() -> SERVER.events().size() == before + 1);
        JsonObject sent = SERVER.events().get(before).body();
        assertEquals("Flooding", sent.get("SubType").getAsString());
        // The sent event carries location info built when the location was looked up at resume.
        assertEquals("NY 9A", sent.getAsJsonObject("locationInfo").get("RoadwayName").getAsString());
        // Confirming the success dialog returns to the list, which must now be empty both on
        // screen and in storage.
        answer(OK);
        list = next(DraftListActivity.class);
        assertEquals(0, list.<ListView>findViewById(R.id.lv_draft_list).getCount());
        assertEquals(0, stored().size());
    }

    @Test
    public void restartedListShowsEachDraftAndOpensOnlyEditableOnesWhenLoggedInAndOnline() throws Exception {
        // With nothing stored, the empty-state text is visible.
        assertEquals(View.VISIBLE, openList().findViewById(R.id.tv_no_data).getVisibility());
        Draft uploading = rsDraft("Washout", LOCATION, photo("a.jpg", true), photo("b.jpg", false));
        // An EventID marks the road status as already on the server, which makes the row not
        // editable (checked below).
        uploading.getRsRequest().setEventID("1001");
        uploading.getDfRequestArrayList().add(df("Bridge"));
        Draft dfOnly = new Draft();
        dfOnly.getDfRequestArrayList().add(df("Culvert", "Blocked", "Collapsed"));
        // A draft with only a damage feature, linked to the first draft's event id.
        dfOnly.getDfRequestArrayList().get(0).setLinkedEventId("1001");
        storeAndRestart(uploading, dfOnly);

        DraftListActivity list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.tv_no_data).getVisibility());
        // The expected date is computed from CREATED with the display pattern, rather than
        // hard-coded, so the test holds in any default zone.
        String date = new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(CREATED));
        View row = row(list, 0);
        int[] ids = {R.id.tv_title, R.id.tv_date, R.id.tv_image_num, R.id.tv_association, R.id.tv_submission_status};
        // Two photos with one submitted give "2 image(s)" and "1 of 2 images not uploaded". The
        // single DF in the same draft gives "Linked damage features: 1".
        assertEquals("Washout|" + date + "|2 image(s)|Linked damage features: 1|1 of 2 images not uploaded.", texts(row, ids));
        assertEquals("Closed", texts(row, R.id.tv_assessments));
        row = row(list, 1);
        assertEquals("Culvert|" + date + "|0 image(s)|Linked road status: #1001|The damage feature has not been submitted.",
                texts(row, ids));
        // Child 1 of the assessments layout is the second assessment, shown with a bullet prefix.
        assertEquals("\u2022 Collapsed", ((TextView) ((ViewGroup) row.findViewById(R.id.fl_assessments)).getChildAt(1)).getText().toString());

        // No token is set yet, so opening a draft is refused with the login-required toast.
        row(list, 1).performClick();
        assertEquals(list.getString(R.string.login_required), ShadowToast.getTextOfLatestToast());
        app().setToken("token");
        ConnectivityManager cm = list.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network info makes the app see no connection. The saved value is restored
        // three lines below.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(list, 1).performClick();
        assertEquals(list.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The row whose road status has an EventID only warns and starts nothing, as the
        // assertNull shows.
        row(list, 0).performClick();
        assertEquals(list.getString(R.string.not_editable_warning),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(nextStarted());
        row(list, 1).performClick();
        assertEquals(DFReportLocationActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The DF-only draft opens the DF location screen in mode 2, with the list's own Draft
        // object as currentDraft, not a copy.
        assertEquals(2, app().currentMode);
        assertSame(app().draftArrayList.get(1), app().currentDraft);
    }

    @Test
    public void sentResumedRoadStatusTurnsItsDamageFeaturesIntoDraftsLinkedToTheNewEvent() throws Exception {
        TestSupport.logIn("crew1@example.org", "Crew1-pass");
        Draft resumed = rsDraft("Washout", LOCATION);
        resumed.getDfRequestArrayList().add(df("Bridge", "Deck Damage"));
        resumed.getDfRequestArrayList().add(df("Culvert", "Blocked"));
        // The draft at index 1 is resumed, so the split drafts must be inserted after the
        // untouched Flooding draft.
        storeAndRestart(rsDraft("Flooding", LOCATION), resumed);
        row(openList(), 1).performClick();
        assertEquals(RSReportLocationActivity.class.getName(), nextStarted().getComponent().getClassName());

        int before = SERVER.events().size();
        // The summary is built directly; it works from currentDraft, which the row click set.
        Robolectric.buildActivity(RSSummaryActivity.class).setup().get().findViewById(R.id.iv_submit).performClick();
        waitFor(() -> SERVER.events().size() == before + 1);
        // The server's id for the new event, which the split damage features must now link to.
        String id = String.valueOf(SERVER.events().get(before).id());
        answer(OK);
        List<Draft> drafts = stored();
        // One stored draft plus the two damage features, each moved into its own DF-only draft in
        // their original order.
        assertEquals(3, drafts.size());
        assertEquals("Flooding", drafts.get(0).getRsRequest().getEventSubtype());
        assertEquals("Bridge", drafts.get(1).getDfRequestArrayList().get(0).getDfDamageFeature());
        assertEquals("Culvert", drafts.get(2).getDfRequestArrayList().get(0).getDfDamageFeature());
        for (Draft draft : drafts.subList(1, 3)) {
            assertNull(draft.getRsRequest());
            assertEquals(id, draft.getDfRequestArrayList().get(0).getLinkedEventId());
            // Each split DF keeps the road status's start latitude as its associated location.
            assertEquals(40.7128, draft.getDfRequestArrayList().get(0).getAssociateRSFromLatLng().getLatitude(), 1e-9);
        }
        next(DFReportLocationActivity.class);
        // The app continues with the first split draft, which is the same object as list entry 1.
        assertSame(app().draftArrayList.get(1), app().currentDraft);
    }

    @Test
    public void deleteAsksFirstThenDropsTheDraftFromListAndStore() throws Exception {
        Draft draft = rsDraft("Washout", null);
        // The retry count is shown in the delete confirmation message.
        draft.getRsRequest().setRetryTimes(3);
        storeAndRestart(draft);
        DraftListActivity list = openList();

        // A long click asks before deleting. Cancel keeps the draft in storage.
        row(list, 0).performLongClick();
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Retries: 3") && message.contains("Delete this draft?"));
        answer(CANCEL);
        assertEquals(1, stored().size());

        row(list, 0).performLongClick();
        // OK removes the draft from storage and from the adapter, and the empty-state text comes
        // back.
        answer(OK);
        assertEquals(0, stored().size());
        assertEquals(0, list.<ListView>findViewById(R.id.lv_draft_list).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void queuedDraftIsRetriedAfterAFailureThenSentWithItsPhotoByItself() throws Exception {
        // The photo is a real file in the app's files dir, because the sender uploads its bytes by
        // absolute path.
        File file = new File(app().getFilesDir(), "queued.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // Only the first draft has location info. The second one must stay in the list throughout.
        storeAndRestart(rsDraft("Washout", LOCATION, photo(file.getAbsolutePath(), false)), rsDraft("Flooding", null));
        int before = SERVER.events().size();

        // Home starts the sender; without a session the server refuses the event.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The list is opened so it is listening to the sender while the drafts change.
        DraftListActivity list = openList();
        // One second passes the sender's first run, which starts half a second after Home.
        idleFor(1);
        // With no session the save is refused. The sender counts a retry on the draft and stores
        // it, and no event reaches the server.
        waitFor(() -> stored().get(0).getRsRequest().getRetryTimes() == 1);
        assertEquals(before, SERVER.events().size());

        // Logged in, the next period sends the event, then its photo, and the draft leaves the list.
        TestSupport.logIn("crew1@example.org", "Crew1-pass");
        // 120 seconds of fake time are enough to reach the sender's next period.
        idleFor(120);
        waitFor(() -> app().draftArrayList.size() == 1);
        assertEquals(before + 1, SERVER.events().size());
        assertEquals("Washout", SERVER.events().get(before).body().get("SubType").getAsString());
        // The photo is uploaded after the event, against the new event's id, with the file's exact
        // bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, SERVER.attachments(SERVER.events().get(before).id()).get(0).data());
        assertEquals("Flooding", stored().get(0).getRsRequest().getEventSubtype());
        // The sent draft leaves both storage and the open list, while the draft without location
        // stays.
        assertEquals(1, list.<ListView>findViewById(R.id.lv_draft_list).getCount());
    }

    @Test
    public void queuedDraftWhoseSaveGotAnEmptyAnswerIsSentAgainNextPeriod() throws Exception {
        File file = new File(app().getFilesDir(), "empty-answer.jpg");
        Files.write(file.toPath(), new byte[]{4, 5, 6});
        storeAndRestart(rsDraft("Washout", LOCATION, photo(file.getAbsolutePath(), false)));
        TestSupport.logIn("crew1@example.org", "Crew1-pass");
        AtomicInteger saves = new AtomicInteger();
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 200 with no body (-1 means no response body). Only SaveErsEvent calls
        // are counted.
        empty.createContext("/", exchange -> {
            saves.addAndGet(exchange.getRequestURI().getPath().endsWith("SaveErsEvent") ? 1 : 0);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        String root = "http://127.0.0.1:" + empty.getAddress().getPort();
        Configurations.setString("base_url_domain", root + "/api/");
        // Without this, fetching the configuration could reset base_url_domain to the real test
        // server.
        Configurations.setString("configuration_url", root + "/config"); // would point the app back otherwise
        Robolectric.buildActivity(HomeActivity.class).setup(); // starts the sender
        idleFor(1);
        // Waits until at least one save has reached the empty-answer server before it is stopped.
        waitFor(() -> saves.get() > 0);
        empty.stop(0);

        // Restoring the real server lets the next period resend the same draft.
        Configurations.setString("base_url_domain", SERVER.baseUrl());
        int before = SERVER.events().size();
        idleFor(120);
        // The draft is removed only once the resend succeeds. Its photo must then be on the event
        // that follows before.
        waitFor(() -> app().draftArrayList.isEmpty());
        assertArrayEquals(new byte[]{4, 5, 6}, SERVER.attachments(SERVER.events().get(before).id()).get(0).data());
    }

    @Test
    public void rowsShowNoOtherDraftsSnapshotAndAClosedListLeavesTheSender() throws Exception {
        File snapshot = new File(app().getFilesDir(), "snapshot.png");
        try (FileOutputStream out = new FileOutputStream(snapshot)) {
            // A small real PNG is written so the row has a snapshot to decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Draft pictured = rsDraft("Washout", null);
        pictured.getRsRequest().setSnapshotFilePath(snapshot.getAbsolutePath());
        storeAndRestart(pictured, rsDraft("Flooding", null));
        // A baseline count, because listeners left by earlier tests or by Home may already be
        // registered.
        int listening = senderListeners();
        ActivityController<DraftListActivity> list = Robolectric.buildActivity(DraftListActivity.class).setup();
        ListView lv = list.get().findViewById(R.id.lv_draft_list);
        View row = lv.getAdapter().getView(0, null, lv);
        assertNotNull(((ImageView) row.findViewById(R.id.iv_location)).getDrawable());
        // Passing the first row back as convertView makes the adapter reuse it for the Flooding
        // draft.
        assertSame(row, lv.getAdapter().getView(1, row, lv));
        // The reused row must clear the image, since the second draft has no snapshot.
        assertNull(((ImageView) row.findViewById(R.id.iv_location)).getDrawable());
        assertEquals(listening + 1, senderListeners());
        // Destroying the list must unregister its sender listener, which brings the count back to
        // the baseline.
        list.pause().stop().destroy();
        assertEquals(listening, senderListeners());
    }

    private static int senderListeners() throws Exception {
        // The sender's listener list is private, so it is read by reflection. The field name must
        // match the declared name exactly.
        Field listeners = SubmitOfflineDraftManager.class.getDeclaredField("SubmitOfflineDraftListeners");
        listeners.setAccessible(true);
        return ((List<?>) listeners.get(SubmitOfflineDraftManager.getInstance())).size();
    }
}
