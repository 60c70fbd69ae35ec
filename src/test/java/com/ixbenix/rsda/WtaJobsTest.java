/*
 * Tests WTA condition updates. An update is opened from the WTA list or by a long press on Home's
 * map, edited in a popup of status groups, and either stored by the shared server or queued in
 * MyApplication.offlineWTAList for SubmitOfflineWTAManager to send later. The tests steer traffic
 * by rewriting base_url_domain in Configurations, toward the test server, a closed port, a socket
 * that never answers or a local lookup server. They move time forward with looper idleFor. Updates
 * the server stored are read by an index counted before each save, because the server keeps them
 * across tests.
 */
package com.ixbenix.rsda;

import static com.ixbenix.rsda.TestSupport.SERVER;
import static com.ixbenix.rsda.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixbenix.rsda.manager.SubmitOfflineWTAManager;
import com.ixbenix.rsda.utilities.ServerDelegate;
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

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** WTA updates from the WTA list and the Home map, the satellite-phone report, the queue. */
@RunWith(RobolectricTestRunner.class)
public class WtaJobsTest {
    @Before
    public void setUp() throws Exception {
        // Every test begins with cleared singletons and settings that point at the server.
        TestSupport.pointAtServer();
    }

    @Test
    public void editWtaFromHomeStoresTheUpdateAndReloads() throws Exception {
        // Area 1, condition row 1, then the status groups are cleared so only the picks below are
        // sent.
        WTAListActivity list = wtaList();
        area(list, 1);
        tap(list, R.id.lv_conditions, 1); // I-87, Exit 14 to Exit 23
        assertEquals("Capital Region - I-87", text(list, R.id.tv_setting_group_name));
        click(list, R.id.tv_setting_clear);
        pick(list, 0, 2); // Overall Status: Difficult
        pick(list, 1, 1); // Surface: Wet
        comment(list).setText("Slush at Exit 18");
        JsonObject sent = save(list);
        // Update 202 with the two picks as status ids 3 and 12 (see ids()).
        assertEquals("[202] [3,12]", ids(sent));
        assertEquals("Slush at Exit 18", sent.get("comments").getAsString());
        waitFor(() -> text(list, R.id.tv_submit_status).equals(list.getString(R.string.submit_wta_successfully)));
        // Gives the reload that follows a successful save time to run before checking the reloaded
        // comment.
        idle(3);
        waitFor(() -> "Slush at Exit 18".equals(MyApplication.getInstance().getWTAResponse.get(1).getConditions().get(1).getComments()));
    }

    @Test
    public void saveChecksRequiredGroupSingleChoiceWholeAreaAndReporting() throws Exception {
        WTAListActivity list = wtaList();
        int before = SERVER.wtaUpdates().size();
        // The whole area with nothing chosen is refused with the empty warning, and nothing is
        // sent.
        click(list, R.id.tv_default); // the whole Adirondacks area, nothing chosen
        click(list, R.id.tv_setting_save);
        assertEquals(list.getString(R.string.submit_wta_empty_warning), text(list, R.id.tv_submit_status));
        // The first group keeps only its last pick, while the second keeps both: statuses 2, 11
        // and 12 across both of the area's WTAs.
        pick(list, 0, 0, 1); // Good, then Fair: one choice only
        pick(list, 1, 0, 1); // Dry and Wet
        assertEquals("[101,102] [2,11,12]", ids(save(list)));

        // Area 2, row 0 is a road that reports nothing. Saving shows a warning dialog, so the
        // server gains only the first update.
        area(list, 2);
        tap(list, R.id.lv_conditions, 0); // NY 9A, not reporting
        pick(list, 0, 0);
        click(list, R.id.tv_setting_save);
        assertEquals(list.getString(R.string.no_active_reporting_warning), dialogMessage());
        assertEquals(before + 1, SERVER.wtaUpdates().size());
    }

    @Test
    public void saveRefusedForTheSessionIsQueuedThenAsksToLogIn() throws Exception {
        WTAListActivity list = wtaList();
        // The server refuses this token, so the save lands in the offline queue, the title shows a
        // count of 1, and after 3 s the session-expired dialog appears.
        MyApplication.getInstance().setToken("expired-token");
        tap(list, R.id.lv_conditions, 0);
        click(list, R.id.tv_setting_clear);
        pick(list, 0, 3);
        click(list, R.id.tv_setting_save);
        waitFor(() -> MyApplication.getInstance().offlineWTAList.size() == 1);
        assertEquals(list.getString(R.string.submit_wta_failed_for_token), text(list, R.id.tv_submit_status));
        assertEquals(list.getString(R.string.wta_list_with_number, 1), text(list, R.id.tv_title));
        idle(3);
        assertEquals(list.getString(R.string.session_expired_confirm_msg), dialogMessage());
    }

    @Test
    public void satPhoneReportIsCopiedAndQueuedOnlyWhenNotSent() throws Exception {
        // The satellite flow is turned on and the SMS login info is fetched from the test server,
        // which sets the user id to 1001.
        Configurations.setBoolean("EnableSATFlow", true);
        Configurations.setString("sms_login_url", root() + "/ext_api/rsda/sms/login_info?api_key=stub-key");
        WTAListActivity list = wtaList();
        waitFor(() -> MyApplication.getInstance().getId() == 1001); // from the SMS login info
        setOffline();
        // Runs with the answer "not sent" and then "sent". The queue holds one entry after both
        // passes, so only "not sent" queues an update.
        for (boolean sent : new boolean[]{false, true}) {
            tap(list, R.id.lv_conditions, 0); // NY 28, Warrensburg to North Creek (101)
            // With no network, tapping a condition shows the no-network options instead of the
            // editor.
            assertEquals(View.VISIBLE, list.findViewById(R.id.ll_no_network_options_popup).getVisibility());
            click(list, R.id.tv_use_sat_phone);
            // The comment field is disabled in the satellite flow.
            assertFalse(comment(list).isEnabled());
            click(list, R.id.tv_setting_clear);
            pick(list, 1, 3); // Surface: Icy (14)
            pick(list, 0, 3); // Overall Status: Impassable (4)
            click(list, R.id.tv_setting_save);
            ClipboardManager clipboard = (ClipboardManager) list.getSystemService(Context.CLIPBOARD_SERVICE);
            // The exact message the app copied to the clipboard for the satellite phone.
            assertEquals("1001%204.e%202t", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            click(list, R.id.tv_sat_flow_instructions_ok);
            assertEquals(View.VISIBLE, list.findViewById(R.id.ll_sat_submitted_popup).getVisibility());
            click(list, sent ? R.id.tv_sat_subnitted_yes : R.id.tv_sat_subnitted_no);
            assertEquals(list.getString(sent ? R.string.submit_wta_successfully : R.string.submit_wta_failed),
                    text(list, R.id.tv_submit_status));
            assertEquals(1, MyApplication.getInstance().offlineWTAList.size());
        }
        // Stored in group order, overall status before surface, even though surface was picked
        // first.
        assertEquals("[4, 14]", MyApplication.getInstance().offlineWTAList.get(0).getStatusIds().toString());
    }

    @Test
    public void offlineQueueSurvivesRestartAndIsSentInOrder() throws Exception {
        Configurations.setBoolean("EnableSATFlow", true);
        // Failed sends are reported to logging_url, and failedSends() counts those reports.
        Configurations.setString("logging_url", root());
        WTAListActivity list = wtaList();
        // Opening a socket on port 0 and closing it yields a port that is probably unused, so
        // sends to it are refused straight away.
        ServerSocket free = new ServerSocket(0);
        free.close();
        String unreachable = SERVER.baseUrl().replaceFirst(":\\d+/", ":" + free.getLocalPort() + "/");
        Configurations.setString("base_url_domain", unreachable);
        setOffline();
        // Each row is queued through the no-network popup with status position 0 for the first row
        // and 1 for the second, which become ids 1 and 2.
        for (int row = 0; row < 2; row++) { // 101, then 102
            tap(list, R.id.lv_conditions, row);
            click(list, R.id.tv_put_in_queue);
            click(list, R.id.tv_setting_clear);
            pick(list, 0, row);
            click(list, R.id.tv_setting_save);
            int queued = row + 1;
            waitFor(() -> MyApplication.getInstance().offlineWTAList.size() == queued);
        }
        assertEquals(list.getString(R.string.wta_list_with_number, 2), text(list, R.id.tv_title));
        // Each save first tries to send and fails. One more second lets the queue manager retry
        // the first entry, and both entries stay queued.
        waitFor(() -> failedSends(unreachable) == 2);
        idle(1); // the queue manager tries the first
        waitFor(() -> failedSends(unreachable) >= 3);
        assertEquals(2, MyApplication.getInstance().offlineWTAList.size());

        // A new process: the application starts again and reads the queue back.
        MyApplication restarted = new MyApplication();
        restarted.attachBaseContext(MyApplication.getInstance().getBaseContext());
        restarted.onCreate();
        TestSupport.resetStatic(SubmitOfflineWTAManager.class, "instance");
        assertEquals(2, MyApplication.getInstance().offlineWTAList.size());
        Configurations.setString("base_url_domain", SERVER.baseUrl());
        int before = SERVER.wtaUpdates().size();
        // Opening the WTA list and idling one second lets the manager send the queue in order, 101
        // and then 102, to the server, which is reachable again.
        WTAListActivity again = Robolectric.buildActivity(WTAListActivity.class).setup().get();
        idle(1);
        waitFor(() -> SERVER.wtaUpdates().size() == before + 2);
        assertEquals("[101] [1]", ids(SERVER.wtaUpdates().get(before)));
        assertEquals("[102] [2]", ids(SERVER.wtaUpdates().get(before + 1)));
        waitFor(() -> MyApplication.getInstance().offlineWTAList.isEmpty());
        // The stored copy of the queue is emptied as well, and the title loses its count.
        assertEquals("[]", MyApplication.getInstance().getOfflineWTAListString());
        assertEquals(again.getString(R.string.wta_list), text(again, R.id.tv_title));
    }

    @Test
    public void homeLongPressShowsNearestRoadwayConditionAndSavesIt() throws Exception {
        // Long presses open the road-condition popup only when this setting is on.
        Configurations.setBoolean("EnableFeatureRoadConditionPopUp", true);
        HomeActivity home = home();
        MapboxMap map = map(home);
        // The nearest condition returned for this point is I-87, Exit 1 to Exit 14, update 201.
        map.fireMapLongClick(new LatLng(42.86, -73.778)); // on I-87 at Exit 9
        waitFor(() -> home.findViewById(R.id.fl_setting_popup).getVisibility() == View.VISIBLE);
        assertEquals("I-87", text(home, R.id.tv_setting_group_name));
        assertEquals("Exit 1 to Exit 14", text(home, R.id.tv_setting_group_description));
        click(home, R.id.tv_setting_clear);
        pick(home, 0, 1); // Fair
        assertEquals("[201] [2]", ids(save(home)));
        waitFor(() -> text(home, R.id.tv_submit_status).equals(home.getString(R.string.submit_wta_successfully)));

        // A long press on a road that reports nothing ends in the warning dialog instead of the
        // popup.
        map.fireMapLongClick(new LatLng(40.7407, -74.009)); // on NY 9A, which reports nothing
        waitFor(() -> home.getString(R.string.no_active_reporting_warning).equals(dialogMessage()));
    }

    @Test
    public void failedSavesFromHomeQueueAnEntryEachThatIsSentLater() throws Exception {
        Configurations.setBoolean("EnableFeatureRoadConditionPopUp", true);
        HomeActivity home = home();
        MapboxMap map = map(home);
        ServerSocket free = new ServerSocket(0);
        free.close();
        String unreachable = SERVER.baseUrl().replaceFirst(":\\d+/", ":" + free.getLocalPort() + "/");
        // Each lookup runs against the server, and each save against the closed port. Hiding the
        // popup first means the wait notices it open again.
        LatLng[] roads = {new LatLng(43.6325, -73.9075), new LatLng(42.86, -73.778)}; // NY 28 (101), I-87 (201)
        // Positions in the status list. They are stored as ids 2 and 4.
        int[] statuses = {1, 3}; // Fair, Impassable
        for (int i = 0; i < 2; i++) {
            Configurations.setString("base_url_domain", SERVER.baseUrl());
            home.findViewById(R.id.fl_setting_popup).setVisibility(View.GONE);
            map.fireMapLongClick(roads[i]);
            waitFor(() -> home.findViewById(R.id.fl_setting_popup).getVisibility() == View.VISIBLE);
            Configurations.setString("base_url_domain", unreachable);
            click(home, R.id.tv_setting_clear);
            pick(home, 0, statuses[i]);
            click(home, R.id.tv_setting_save);
            int queued = i + 1;
            waitFor(() -> MyApplication.getInstance().offlineWTAList.size() == queued);
        }
        Configurations.setString("base_url_domain", SERVER.baseUrl());
        int before = SERVER.wtaUpdates().size();
        // Moves the clock two minutes so the queue manager's next round sends both entries in the
        // order they were queued.
        idle(120); // the queue manager's next round
        waitFor(() -> SERVER.wtaUpdates().size() == before + 2);
        assertEquals("[101] [2]", ids(SERVER.wtaUpdates().get(before)));
        assertEquals("[201] [4]", ids(SERVER.wtaUpdates().get(before + 1)));
    }

    @Test
    public void conditionsWithoutWtaOrStatusesAndAreasWithoutConditionsAreShown() throws Exception {
        home().findViewById(R.id.iv_edit_wta).performClick();
        Intent[] next = new Intent[1];
        // Holds on to the intent Home fired, then changes the stored WTA data before the list
        // screen is built from it.
        waitFor(() -> (next[0] = TestSupport.nextStarted()) != null);
        JsonArray areas = JsonParser.parseString(MyApplication.getInstance().getWTA()).getAsJsonArray();
        JsonArray conditions = areas.get(0).getAsJsonObject().getAsJsonArray("conditions");
        // Adds a condition with only a timestamp and an empty area. The screen must draw both
        // without failing.
        conditions.add(JsonParser.parseString("{\"lastUpdated\":1700000000}"));
        areas.add(new JsonObject());
        MyApplication.getInstance().setWTA(areas.toString());
        ActivityController<WTAListActivity> screen = Robolectric.buildActivity(WTAListActivity.class, next[0]).setup();
        WTAListActivity list = screen.get();
        tap(list, R.id.lv_conditions, conditions.size() - 1); // drawn in the primary group's default colour
        area(list, areas.size() - 1);
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_conditions)).getAdapter().getCount());

        // The manager's listener list is read by reflection. The live screen is its one listener,
        // and destroying the screen must remove it.
        Field listeners = SubmitOfflineWTAManager.class.getDeclaredField("submitOfflineWTAListeners");
        listeners.setAccessible(true);
        List<?> listening = (List<?>) listeners.get(SubmitOfflineWTAManager.getInstance());
        assertEquals(1, listening.size());
        screen.pause().stop().destroy();
        assertEquals(0, listening.size());
    }

    @Test
    public void backgroundRefreshOpensNoWtaListWhenTheErsChainEndsFirst() throws Exception {
        ServerDelegate.getConfigurationsRequest();
        waitFor(() -> Configurations.getConfigurations().getBoolean("EnableWTA", false));
        // Built through a controller so the test can pause and resume Home later.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                TestSupport.logIn("crew1@example.org", "Crew1-pass")).setup();
        waitFor(() -> !MyApplication.getInstance().getWTA().isEmpty() && !MyApplication.getInstance().getDamageFeatureList().isEmpty());
        // Empties the started-intent queue so the final assertion sees only what happens after the
        // timeouts.
        while (TestSupport.nextStarted() != null) {
            // drops what the first refresh may have opened
        }
        // The socket is never accepted from, so requests stay pending until the test ends them
        // with timeouts.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Configurations.setString("base_url_domain", "http://127.0.0.1:" + silent.getLocalPort() + "/api/");
            home.pause().resume(); // both chains wait for the server
            // The ERS chain fails first, then the WTA chain. No WTA list may open after that.
            request(home.get(), "getErsConfigRequest").deliverError(new TimeoutError());
            request(home.get(), "getWTAConfigRequest").deliverError(new TimeoutError());
            idle(1);
            assertNull(TestSupport.nextStarted());
        }
    }

    @Test
    public void longPressAsksForTheRoadConditionAtTheMapZoomWithTheConfiguredKey() throws Exception {
        Configurations.setBoolean("EnableFeatureRoadConditionPopUp", true);
        Configurations.setString("android_road_condition_detail_url_key", "detail-key");
        MapboxMap map = map(home());
        AtomicReference<String> query = new AtomicReference<>();
        // A local server records the query of the road-condition request and answers 404.
        HttpServer lookup = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lookup.createContext("/", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        lookup.start();
        Configurations.setString("base_url_domain", "http://127.0.0.1:" + lookup.getAddress().getPort() + "/api/");
        map.fireMapLongClick(new LatLng(42.86, -73.778));
        waitFor(() -> query.get() != null);
        lookup.stop(0);
        // The query must end with the map's zoom truncated to an int and the configured key.
        assertTrue(query.get(), query.get().endsWith("&z=" + (int) map.getCameraPosition().zoom + "&key=detail-key"));
    }

    private static Request<?> request(HomeActivity home, String field) throws Exception {
        // Home keeps its pending Volley requests in these private fields, read here by reflection.
        Field pending = HomeActivity.class.getDeclaredField(field);
        pending.setAccessible(true);
        return (Request<?>) pending.get(home);
    }

    /** Fetches the remote settings (they turn EnableWTA on) as Home's onResume does, logs in and opens Home. */
    private static HomeActivity home() throws Exception {
        ServerDelegate.getConfigurationsRequest();
        // EnableWTA comes only from the remote settings, and Home's WTA button depends on it.
        waitFor(() -> Configurations.getConfigurations().getBoolean("EnableWTA", false));
        HomeActivity home = TestSupport.launch(TestSupport.logIn("crew1@example.org", "Crew1-pass"));
        waitFor(() -> !MyApplication.getInstance().getWTA().isEmpty()); // Home's own WTA refresh is over
        while (TestSupport.nextStarted() != null) {
            // drops what that refresh may have opened
        }
        return home;
    }

    private static MapboxMap map(HomeActivity home) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) home.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Home's WTA button: loads the WTA config and list, then opens the WTA list. */
    private static WTAListActivity wtaList() throws Exception {
        // Takes whatever Home starts next, without checking its class, and launches it.
        home().findViewById(R.id.iv_edit_wta).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = TestSupport.nextStarted()) != null);
        return TestSupport.launch(next[0]);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static void area(WTAListActivity list, int position) {
        // Opens the area chooser, taps the row and confirms with Done.
        click(list, R.id.ll_area_selection);
        tap(list, R.id.lv_area_selection, position);
        click(list, R.id.tv_area_selection_done);
    }

    private static void tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** Opens a status group of the setting popup, taps statuses by position and presses Done. */
    private static void pick(Activity activity, int group, int... positions) {
        // Each child of ll_setting_statuses is one status group. Positions are tapped in the order
        // given, so in a single-choice group the last one is kept.
        LinearLayout rows = activity.findViewById(R.id.ll_setting_statuses);
        rows.getChildAt(group).findViewById(R.id.ll_setting_status_name).performClick();
        for (int position : positions) {
            tap(activity, R.id.lv_status_selection, position);
        }
        click(activity, R.id.tv_status_selection_done);
    }

    private static EditText comment(Activity activity) {
        LinearLayout rows = activity.findViewById(R.id.ll_setting_statuses);
        // The comment field sits in the second-to-last row of the popup.
        return rows.getChildAt(rows.getChildCount() - 2).findViewById(R.id.et_comment);
    }

    /** Presses Save and answers the update the server stored. */
    private static JsonObject save(Activity activity) {
        // The size before the click is the index of the first update this save adds.
        int before = SERVER.wtaUpdates().size();
        click(activity, R.id.tv_setting_save);
        waitFor(() -> SERVER.wtaUpdates().size() > before);
        return SERVER.wtaUpdates().get(before);
    }

    private static void idle(int seconds) {
        // Advances Robolectric's clock and runs the delayed tasks that come due, unlike the
        // real-time wait in waitFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        // Null when no alert dialog has been shown yet.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String ids(JsonObject update) {
        // Both arrays in their JSON form, for example "[202] [3,12]".
        return update.get("wtaIds") + " " + update.get("statusIds");
    }

    private static String root() {
        // The server's address without the /api/ path.
        return SERVER.baseUrl().replace("/api/", "");
    }

    private static long failedSends(String url) {
        // Counts the exception reports whose action begins with the given base URL, meaning sends
        // that failed against it.
        return SERVER.exceptionReports().stream().filter(r -> r.get("action").getAsString().startsWith(url)).count();
    }

    private static void setOffline() {
        // No active network, so the app treats itself as offline.
        shadowOf((ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}
