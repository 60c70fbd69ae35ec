/*
 * Robolectric tests of HomeActivity's map, run against the test server SERVER. The class seeds
 * three events on the server once, by posting SaveErsEvent directly with the current token, and
 * keeps their ids in static fields. Home's resume then fetches the events, stores them in the
 * application and draws them as features in the "event_list" GeoJSON source, plus polylines.
 * Helpers find a drawn event by parsing each feature's jsonString property into EventTuple and
 * comparing its id. Server behaviour is varied by repointing base_url_domain through
 * Configurations, and offline paths by clearing the shadowed active network info. Network work
 * runs off the main thread, so assertions poll with waitFor.
 */
package com.ixbenix.rsda;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.ixbenix.rsda.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.android.volley.*;
import com.google.gson.Gson;
import com.ixbenix.rsda.custom.MyProgressDialog;
import com.ixbenix.rsda.json.*;
import com.ixbenix.rsda.json.GetErrConfig.MajorEvent;
import com.ixbenix.rsda.utilities.Utilities;
import com.mapbox.geojson.*;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.*;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.*;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.InputStream;
import java.net.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

/** The Home map: events, refresh, the details popup, a DF from an RS, mile markers, my location, remote configuration and aerodromes, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class HomeMapJobsTest {
    /**
     * Zero means not yet seeded, which is what loggedInHome checks. Keeping the ids across tests
     * relies on SERVER keeping its events between them.
     */
    private static int closedRs, dashRs, df; // put on the server once, by its own SaveErsEvent
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each Home talks to SERVER, even after an earlier test
        // repointed base_url_domain.
        pointAtServer();
        app = MyApplication.getInstance();
    }

    @Test
    public void resumeFetchesStoresAndDrawsEventsAndOfflineDrawsTheStoredOnes() throws Exception {
        MapboxMap map = loggedInMap(loggedInHome());
        // The point layers and the first cluster layer all read the one event_list source.
        for (String layer : new String[]{"unclustered-rs-points", "unclustered-df-points", "cluster-0"}) {
            assertEquals("event_list", map.getStyle().getLayer(layer).getSourceId());
        }
        // The fetched lists are stored as JSON text containing each event's "Id".
        assertTrue(app.getRoadStatusList().contains("\"Id\":" + closedRs) && app.getDamageFeatureList().contains("\"Id\":" + df));
        // The closed road status draws its status colour and then a black centre line, in that
        // order.
        assertLines(map, 41.3, 0xFFC62828, 0xFF000000);
        // The status 3 event is drawn on the dashed layer in its status colour.
        assertEquals(0xFFEF6C00, map.getStyle().getLayer("dash_line_layer").getProperty("line-color"));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clearing the in-memory lists makes the offline Home draw only from the stored strings.
        app.roadStatusList = app.damageFeatureList = null;
        MapboxMap offline = map(guestHome());
        assertNotNull(feature(offline, closedRs));
        assertNotNull(feature(offline, df));
    }

    @Test
    public void refreshRedrawsUnderItsProgressDialogAndReportsErrorsAndA4xxEndsTheSession() throws Exception {
        HomeActivity home = loggedInHome();
        MapboxMap map = loggedInMap(home);
        // The event is added after the first draw, so it can only appear through the refresh.
        int added = save(Utilities.generateRSRequestParams(rs("Landslide", 1, 41.6)));
        home.findViewById(R.id.iv_refresh).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is showing while the refresh requests are pending, and it is
        // dismissed once the new event is drawn.
        assertTrue(progress instanceof MyProgressDialog && progress.isShowing());
        waitFor(() -> feature(map, added) != null);
        assertFalse(progress.isShowing());

        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 503 with a one-byte body must produce the server-busy toast.
        busy.createContext("/", ex -> { ex.sendResponseHeaders(503, 1); ex.getResponseBody().write('!'); ex.close(); });
        busy.start();
        String busyUrl = "http://127.0.0.1:" + busy.getAddress().getPort() + "/api/";
        refresh(home, busyUrl, R.string.server_busy);
        busy.stop(0);
        // Once stopped, the port refuses connections, which produces the no-connection toast
        // instead.
        refresh(home, busyUrl, R.string.no_connection_error);
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections but never answers, so the request hangs. Message 0
            // tells refresh not to wait for a toast.
            refresh(home, "http://127.0.0.1:" + silent.getLocalPort() + "/api/", 0);
            // Volley times out after 500 s of real time: hand the request the error it would end with.
            java.lang.reflect.Field request = HomeActivity.class.getDeclaredField("getErsConfigRequest");
            request.setAccessible(true);
            ((Request<?>) request.get(home)).deliverError(new TimeoutError());
            assertEquals(home.getString(R.string.server_busy), ShadowToast.getTextOfLatestToast());
            app.setToken("stale");
            // With a token the server rejects, the refresh ends in the session-expired dialog.
            refresh(home, SERVER.baseUrl(), 0);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.session_expired_confirm_msg), shadowOf(expired).getMessage().toString());
        // Confirming the dialog starts the login screen.
        expired.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStarted(LoginActivity.class);

        Configurations.setBoolean("EnableGuestLogin", false);
        // With guest login disabled, an invalid token gives a toast instead. The token is cleared
        // to "" and the login screen starts.
        refresh(home, SERVER.baseUrl(), R.string.message_invalid_token_and_logout_message);
        assertEquals("", app.getToken());
        assertStarted(LoginActivity.class);
    }

    @Test
    public void tappingAnEventFillsTheDetailsPopup() throws Exception {
        HomeActivity home = loggedInHome();
        MapboxMap map = loggedInMap(home);
        tap(map, closedRs);
        assertVisible(home, true, R.id.rl_detail_popup, R.id.ll_df_creation_confirm);
        assertVisible(home, false, R.id.tv_df_ok);
        // The expected time is formatted from a fixed millisecond value with the popup's pattern,
        // in the JVM's default zone and locale.
        String time = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(1709651472000L);
        assertEquals(Arrays.asList("Flooding on Shore Rd", "Region 1 Highway Maintenance", "Road Status", "Flooding", "Yes",
                "" + closedRs, "" + df, "Spring Flooding", time), details(home));
        tap(map, df);
        // A damage feature's popup hides the create-DF prompt and shows a plain OK instead.
        assertVisible(home, false, R.id.ll_df_creation_confirm);
        assertVisible(home, true, R.id.tv_df_ok);
        // Indexes 3 to 7 are subtype, image attached, site id, linked site and major event. The DF
        // has no attachment and no major event.
        assertEquals(Arrays.asList("Culvert", "No", "" + df, "" + closedRs, "None"), details(home).subList(3, 8));
    }

    @Test
    public void dfFromARoadStatusPopupIsLinkedToItAndADraftForGuests() throws Exception {
        HomeActivity home = loggedInHome();
        tap(loggedInMap(home), closedRs);
        home.findViewById(R.id.tv_df_creation_ok).performClick();
        assertStarted(DFReportLocationActivity.class);
        // Logged in, the DF is started in mode 0 on app.gDFRequest, linked to the tapped event and
        // placed at its start latitude.
        assertEquals(0, app.currentMode);
        assertEquals("" + closedRs, app.gDFRequest.getLinkedEventId());
        assertEquals(41.3, app.gDFRequest.getAssociateRSFromLatLng().getLatitude(), 1e-9);

        app.setToken("");
        HomeActivity guest = guestHome();
        tap(map(guest), closedRs);
        guest.findViewById(R.id.tv_df_creation_ok).performClick();
        assertStarted(DFReportLocationActivity.class);
        // As a guest the same action uses mode 1, and the link goes into the first DF of a new
        // current draft.
        assertEquals(1, app.currentMode);
        assertEquals("" + closedRs, app.currentDraft.getDfRequestArrayList().get(0).getLinkedEventId());
    }

    @Test
    public void mileMarkersAreTilesOnlineTheRegionAssetOfflineAndToggleOff() throws Exception {
        app.setCurrentRegionIndex(0);
        // Region 0 with its offline map marked downloaded makes the region asset layer available
        // offline.
        app.setOfflineMapDownloaded(true);
        HomeActivity home = guestHome();
        Style style = map(home).getStyle();
        assertMileMarkers(style, "visible", "none");
        // The first mile-marker feature's reference joins its parts with newlines.
        assertEquals("I87\n1101\n1001", features(style, "mm_list").get(0).getStringProperty("reference"));
        home.findViewById(R.id.iv_mile_marker_controller).performClick();
        // The toggle is persisted in Configurations and hides both mile-marker layers.
        assertFalse(Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true));
        assertMileMarkers(style, "none", "none");
        // The second click turns the markers back on before the offline part.
        home.findViewById(R.id.iv_mile_marker_controller).performClick();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The callbacks are iterated over a copy, so a callback that unregisters during onLost
        // cannot break the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        idle();
        // Offline, the tile layer is hidden and the region asset layer is shown.
        assertMileMarkers(style, "none", "visible");
    }

    @Test
    public void theOpenMenuTakesTouchesOnItsIconsAndTheMileMarkerButtonTakesThemWhenItIsClosed() throws Exception {
        // Enabling WTA adds the WTA icon to the menu.
        Configurations.setBoolean("EnableWTA", true);
        HomeActivity home = launch(logIn("crew1@example.org", "Crew1-pass"));
        map(home);
        int[] icons = {R.id.iv_draft_list, R.id.iv_edit_wta, R.id.iv_setting};
        Class<?>[] screens = {DraftListActivity.class, WTAListActivity.class, ChooseMapRegionActivity.class};
        for (int i = 0; i < icons.length; i++) {
            // Drains the intents Home's own start-up opened, so the wait below sees only the
            // screen the touch opens.
            while (nextStarted() != null) {
                // drops what Home's own refresh opened
            }
            home.findViewById(R.id.iv_menu_toggle).performClick();
            // A real touch through the window, not performClick, so the icon must be the view that
            // receives the touch while the menu is open.
            touch(home, icons[i]);
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = nextStarted()) != null);
            assertEquals(screens[i].getName(), next[0].getComponent().getClassName());
        }
        home.findViewById(R.id.iv_menu_close).performClick();
        // With the menu closed, the same spot must reach the mile-marker button, which turns the
        // markers off.
        touch(home, R.id.iv_mile_marker_controller);
        assertFalse(Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true));
    }

    @Test
    public void myLocationExplainsAsksAndThenCentresOnTheFix() throws Exception {
        // A rationale makes Home explain first, with a dialog, before asking for the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        HomeActivity home = guestHome();
        MapboxMap map = map(home);
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.request_fine_location_explanation), shadowOf(why).getMessage().toString());
        why.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK on the explanation requests the permission with request code 9000.
        assertEquals(9000, shadowOf(home).getLastRequestedPermission().requestCode);
        home.findViewById(R.id.iv_location).performClick();
        // Without the permission, the location button leaves the zoom at 9.
        assertEquals(9, map.getCameraPosition().zoom, 0);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.65);
        fix.setLongitude(-73.75);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // 0 is PERMISSION_GRANTED. With the grant and a simulated GPS fix, Home starts using
        // location.
        home.onRequestPermissionsResult(9000, new String[]{ACCESS_FINE_LOCATION}, new int[]{0});
        idle();
        home.findViewById(R.id.iv_location).performClick();
        // Now the button centres on the fix at zoom 15.
        assertEquals(42.65, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(15, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void aClosedHomeLeavesNoLocationUpdatesOrNetworkCallbackBehind() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A baseline count, because earlier tests may leave callbacks registered with the shared
        // shadow.
        int callbacks = shadowOf(network).getNetworkCallbacks().size();
        org.robolectric.android.controller.ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        map(home.get());
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(callbacks + 1, shadowOf(network).getNetworkCallbacks().size());
        // A second grant result must not register a second aerodrome listener; the count stays at
        // 1.
        home.get().onRequestPermissionsResult(9000, new String[]{ACCESS_FINE_LOCATION}, new int[]{0}); // a second engine
        java.lang.reflect.Field aerodromes = com.ixbenix.rsda.manager.AerodromesManager.class.getDeclaredField("aerodromesListeners");
        aerodromes.setAccessible(true);
        List<?> feedListeners = (List<?>) aerodromes.get(com.ixbenix.rsda.manager.AerodromesManager.getInstance());
        assertEquals(1, feedListeners.size());
        home.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(callbacks, shadowOf(network).getNetworkCallbacks().size());
        // The list read by reflection is the manager's live list, so it empties when Home is
        // destroyed.
        assertTrue(feedListeners.isEmpty());
    }

    @Test
    public void resumeStoresServerSettingsSendsTheLogAndShowsAerodromesAndLegend() throws Exception {
        // The root URL without the trailing "/api/".
        String root = SERVER.baseUrl().replaceAll("/api/$", "");
        Utilities.writeLogToFile(app, "crash at step 3");
        Configurations.setString("logging_url", root); // keys the local defaults never seed
        Configurations.setBoolean("enable_aerodrome_feature", true);
        Configurations.setString("ta511_base_url", root + "/feeds/");
        Configurations.setBoolean("EnableWTA", true);
        Configurations.setString("LegendBarItems", "[{\"name\":\"Closed\",\"hexColor\":\"#C62828\",\"isDashBorder\":false},"
                + "{\"name\":\"Emergency\",\"hexColor\":\"#EF6C00\",\"isDashBorder\":true}]");
        HomeActivity home = guestHome();
        MapboxMap map = map(home);
        // The server's settings are stored on resume; its api_key is "stub-key". Keys the server
        // does not send, such as sms_login_url, stay absent.
        waitFor(() -> "stub-key".equals(Configurations.getString("api_key", "")));
        assertFalse(Configurations.getConfigurations().contains("sms_login_url"));
        // The log is posted to SERVER, and the local log file is emptied once the post succeeds.
        waitFor(() -> Utilities.readLogFile(app).isEmpty());
        assertTrue(SERVER.reportLogs().toString().contains("\"report_log\":\"crash at step 3\\n\""));

        // The aerodrome layer is loaded after a delay, so the clock is moved on one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> map.getStyle().getLayer("aerodrome") != null);
        assertEquals(3, features(map.getStyle(), "aerodrome_list").size());

        assertVisible(home, true, R.id.ll_legend);
        LinearLayout row = home.findViewById(R.id.ll_legend_first_row);
        // Each LegendBarItems entry becomes one child of the first legend row.
        assertEquals(2, row.getChildCount());
        assertEquals("Closed", ((TextView) row.getChildAt(0).findViewById(R.id.tv_legend_name)).getText().toString());
    }

    @Test
    public void storedEventsAreSkippedPlacedTypedAndColouredByTheirRules() throws Exception {
        // Status colours come from this ERS config. A road status id that is not listed here falls
        // back to 0xFF0000FF, as the 45.3 event shows.
        app.setErsConfig("{\"roadStatus\":[{\"id\":1,\"value\":\"Open\",\"colour\":\"#2E7D32\"},"
                + "{\"id\":3,\"value\":\"Emergency Access Only\",\"colour\":\"#EF6C00\"},{\"id\":4,\"value\":\"Closed\",\"colour\":\"#C62828\"}]}");
        // Ids 1 to 3 cover one point, no points and an encoded polyline. The event() entries carry
        // their statuses in Extensions.rsda.roadstatus.
        app.setRoadStatusList("[{\"Id\":1,\"FromPoint\":{\"Latitude\":44.1,\"Longitude\":-75.1}},{\"Id\":2,\"TypeId\":15},{\"Id\":3,"
                + "\"FromPoint\":{\"Latitude\":44,\"Longitude\":-75},\"Polyline\":\"_ywlG~n~iM_af@~`f@\"}," + event(15, "\"1\",\"4\"", 45.1)
                + "," + event(15, "\"3\"", 45.2) + "," + event(15, "\"99\"", 45.3) + "]");
        // Damage features (type 14): one with only a ToPoint, one with no status and one with
        // status 1.
        app.setDamageFeatureList("[{\"Id\":4,\"ToPoint\":{\"Latitude\":44.6,\"Longitude\":-75.6}}," + event(14, "", 45.4)
                + "," + event(14, "\"1\"", 45.5) + "]");
        MapboxMap map = map(guestHome());
        assertNull(feature(map, 2)); // no points: skipped
        assertPoint(feature(map, 1), 44.1, -75.1, 15); // one point: there, no line
        assertPoint(feature(map, 3), 44.3, -75.3, 15); // a polyline before FromPoint; of two points the middle
        assertPoint(feature(map, 4), 44.6, -75.6, 14);
        // The polyline event draws one line, in the fallback colour.
        assertLines(map, 44.2, 0xFF0000FF);
        // the first status picks the colour; any closed one adds a black centre, an emergency one the dashed layer
        assertLines(map, 45.1, 0xFF2E7D32, 0xFF000000);
        // The emergency-only event draws no plain line, only a feature in the dashed source.
        assertLines(map, 45.2);
        assertEquals(1, features(map.getStyle(), "dash_line_source").size());
        assertLines(map, 45.3, 0xFF0000FF);
        // A damage feature with no status is drawn in 0xFFFFA500. One with a status uses that
        // status's colour.
        assertLines(map, 45.4, 0xFFFFA500);
        assertLines(map, 45.5, 0xFF2E7D32);
    }

    private HomeActivity loggedInHome() throws Exception {
        Intent intent = logIn("crew1@example.org", "Crew1-pass");
        // Seeds on the first call only, after logging in, because post() sends the current token.
        if (closedRs == 0) {
            closedRs = save(Utilities.generateRSRequestParams(rs("Flooding", 4, 41.3)));
            dashRs = save(Utilities.generateRSRequestParams(rs("Washout", 3, 41.4)));
            DFRequest d = new DFRequest();
            d.setDfDamageFeature("Culvert");
            d.setLinkedEventId("" + closedRs);
            d.setStartPoint(new GPSPoint(41.5, -72.9));
            df = save(Utilities.generateDFRequestParams(d));
            // Attaching a file to the closed road status makes its popup report an image.
            post("ers/AttachFile", "{\"eventId\":" + closedRs + ",\"metaData\":{\"name\":\"a.jpg\"},\"value\":\"AAEC\"}");
        }
        return launch(intent);
    }

    /**
     * Makes no log-in call, so Home runs with whatever token the application currently holds.
     */
    private static HomeActivity guestHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The map once the on-resume chain has drawn this class's events. */
    private static MapboxMap loggedInMap(HomeActivity home) {
        MapboxMap map = map(home);
        // Waits for the events seeded after closedRs, so the fetched events are on the map before
        // the test reads features.
        waitFor(() -> feature(map, df) != null && feature(map, dashRs) != null);
        return map;
    }

    private static MapboxMap map(HomeActivity home) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) home.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Unlike a single idle, this waits until the style has loaded too, because layers and
        // sources are read from the style.
        waitFor(() -> map[0] != null && map[0].getStyle() != null);
        return map[0];
    }

    private static RSRequest rs(String subtype, int status, double lat) {
        RSRequest r = new RSRequest();
        r.setEventSubtype(subtype);
        r.setRoadName("Shore Rd");
        r.setRsRoadStatusId(status);
        r.setStartPoint(new GPSPoint(lat, -72.9));
        // The ToPoint lies 0.02 north of the start, so each event draws a line whose first point
        // has latitude lat.
        r.setToPoint(new GPSPoint(lat + 0.02, -72.92));
        r.setMajorEvent(new Gson().fromJson("{\"id\":1,\"value\":\"Spring Flooding\"}", MajorEvent.class));
        r.setCreatedTimestamp("2024-03-05T10:11:12.123-0500");
        return r;
    }

    private static int save(String body) throws Exception {
        // The server answers SaveErsEvent with the new event's id as plain text.
        return Integer.parseInt(post("ers/SaveErsEvent", body));
    }

    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
        c.setRequestProperty("Authorization", MyApplication.getInstance().getToken());
        // setDoOutput(true) together with getOutputStream makes HttpURLConnection send a POST.
        // getInputStream throws on an error status.
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String event(int type, String statuses, double lat) {
        // statuses is placed inside the roadstatus array as given. For example, "\"1\",\"4\""
        // yields ["1","4"], and "" yields an empty array.
        return "{\"TypeId\":" + type + ",\"FromPoint\":{\"Latitude\":" + lat + ",\"Longitude\":-75},\"ToPoint\":{\"Latitude\":"
                + lat + ",\"Longitude\":-75.1},\"Extensions\":{\"rsda\":{\"roadstatus\":[" + statuses + "]}}}";
    }

    private static void refresh(HomeActivity home, String baseUrl, int message) {
        // The address is changed before the click, so this refresh's requests go to baseUrl.
        Configurations.setString("base_url_domain", baseUrl);
        home.findViewById(R.id.iv_refresh).performClick();
        if (message != 0) {
            waitFor(() -> home.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    private static List<Feature> features(Style style, String source) {
        GeoJsonSource s = (GeoJsonSource) style.getSource(source);
        // A source that is missing gives an empty list rather than null.
        return s == null ? new ArrayList<>() : s.getFeatureCollection().features();
    }

    private static Feature feature(MapboxMap map, int id) {
        for (Feature f : features(map.getStyle(), "event_list")) {
            // Every event_list feature carries its event as JSON in jsonString. This does a linear
            // search and returns null when no feature has the id.
            if (new Gson().fromJson(f.getStringProperty("jsonString"), EventTuple.class).getId() == id) {
                return f;
            }
        }
        return null;
    }

    private static void tap(MapboxMap map, int id) {
        Point p = (Point) feature(map, id).geometry();
        LatLng at = new LatLng(p.latitude(), p.longitude());
        // The camera is moved onto the point at zoom 16 first, so the click's screen position hits
        // the feature's symbol.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(at, 16)));
        map.fireMapClick(at);
    }

    private static List<String> details(HomeActivity home) {
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.tv_detail_title, R.id.tv_agency, R.id.tv_type, R.id.tv_subtype, R.id.tv_image_attached,
                R.id.tv_site_id, R.id.tv_linked_site, R.id.tv_major_event, R.id.tv_timestamp}) {
            texts.add(((TextView) home.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** A finger's tap at the centre of a view: down and up dispatched to the window, after a layout pass. */
    private static void touch(Activity activity, int id) {
        // The short idle lets layout run, so the view has a position and size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre of the view in window coordinates. DOWN and UP share one timestamp, which
        // makes a tap.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
            activity.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Class<?> activity) {
        // Consumes the next started intent, so repeated calls check screens in the order they were
        // started.
        assertEquals(activity.getName(), nextStarted().getComponent().getClassName());
    }

    private static void assertVisible(HomeActivity home, boolean visible, int... ids) {
        for (int id : ids) {
            // Hidden here means GONE, not INVISIBLE.
            assertEquals(visible ? View.VISIBLE : View.GONE, home.findViewById(id).getVisibility());
        }
    }

    /** The colours of the lines drawn from the event that starts at this latitude. */
    private static void assertLines(MapboxMap map, double lat, Integer... colours) {
        List<Integer> drawn = new ArrayList<>();
        for (Polyline line : map.getPolylines()) {
            // Exact equality works because line points keep the input latitudes unchanged. The
            // colours are compared in the order of getPolylines.
            if (line.getPoints().get(0).getLatitude() == lat) {
                drawn.add(line.getColor());
            }
        }
        assertEquals(Arrays.asList(colours), drawn);
    }

    private static void assertPoint(Feature f, double lat, double lng, int typeId) {
        Point p = (Point) f.geometry();
        assertEquals(lat, p.latitude(), 1e-9);
        assertEquals(lng, p.longitude(), 1e-9);
        assertEquals(typeId, f.getNumberProperty("typeId").intValue());
    }

    private static void assertMileMarkers(Style style, String tiles, String asset) {
        // The visibility values of the online tile layer and the region asset layer, in that
        // order.
        assertEquals(Arrays.asList(tiles, asset),
                Arrays.asList(style.getLayer("mile_marker_layer").getVisibility().value, style.getLayer("milemarker").getVisibility().value));
    }
}
