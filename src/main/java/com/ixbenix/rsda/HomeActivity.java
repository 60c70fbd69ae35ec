/*
 * Runs the home map screen. It draws road status and damage feature events, offline mile markers,
 * aerodromes and road condition tiles, and gives the menus for new reports, refreshes and WTA
 * condition edits. On resume a logged-in user gets two background request chains. The ERS chain
 * goes config → road status list → damage feature list → redraw. The WTA chain goes config → WTA
 * list. Each step stores its parsed result on MyApplication and caches the raw JSON for offline
 * use. The map works in stages: onMapReady stores the map, onStyleLoaded stores the style and then
 * adds sources and layers, and location and click handling start only after the offline region
 * step (download, deletion or skip) ends. Popups for event details, status selection and WTA
 * saving share the selectedEventTuple, selectedGroup, statusSelections and roadConditionDetail
 * fields.
 */
package com.ixbenix.rsda;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.api.Resource;
import com.ixbenix.rsda.cache.CurrentServerResponse;
import com.ixbenix.rsda.custom.CountDownWaveView;
import com.ixbenix.rsda.json.Aerodromes;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.ErrorLogReport;
import com.ixbenix.rsda.json.EventTuple;
import com.ixbenix.rsda.json.Extensions;
import com.ixbenix.rsda.json.GPSPoint;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetErrConfig.RoadStatus;
import com.ixbenix.rsda.json.GetWTA.Condition;
import com.ixbenix.rsda.json.GetWTA.WTAArea;
import com.ixbenix.rsda.json.GetWTAConfig.GetWTAConfigResponse;
import com.ixbenix.rsda.json.GetWTAConfig.Status;
import com.ixbenix.rsda.json.GetWTAConfig.StatusGroup;
import com.ixbenix.rsda.json.LegendItem;
import com.ixbenix.rsda.json.RegionBoundaries;
import com.ixbenix.rsda.json.RegionData;
import com.ixbenix.rsda.json.RegionDataFeature;
import com.ixbenix.rsda.json.RoadConditionDetail;
import com.ixbenix.rsda.json.RoadConditionDetailStatus;
import com.ixbenix.rsda.json.RoadConditionStatusItem;
import com.ixbenix.rsda.json.UpdateWTAConditionsRequest;
import com.ixbenix.rsda.manager.AerodromesManager;
import com.ixbenix.rsda.manager.SubmitOfflineDraftManager;
import com.ixbenix.rsda.manager.SubmitOfflineWTAManager;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.Logger;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.expressions.Expression.*;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.*;

/**
 * Dialog, toast, progress and navigation helpers such as showDialog, showProgressDialog and
 * gotoActivity are not declared here and come from BaseActivity or its ancestors.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Metadata key and charset for the offline region that downloadOfflineMap creates; the
     * metadata is a one-field JSON object encoded with JSON_CHARSET.
     */
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    public static final String JSON_CHARSET = "UTF-8";

    private static final String TAG = "HomeActivity";
    /**
     * Request code that ties each requestPermissions call to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 9000;

    /**
     * Stays null until onMapReady, so every click handler and helper that touches the map checks
     * it first or runs only from map callbacks.
     */
    private MapboxMap gMapboxMap;
    /**
     * Set only in onStyleLoaded, so any source or layer work must run after the style loads.
     * toggleMileMarkerLayer and addAerodromeSource check this themselves before touching it.
     */
    private Style gMapStyle;
    /**
     * The region most recently created by downloadOfflineMap. The observer's error and tile-limit
     * handlers set it inactive so the download stops.
     */
    private OfflineRegion gOfflineRegion = null;
    private DisplayMetrics gDm;
    /**
     * Null until addClusteredGeoJsonSource first runs. After that it tells the next redraw that an
     * "event_list" source exists and must be removed before a new one with the same id is added.
     */
    private GeoJsonSource eventListSource = null;

    private MapView mapView;
    private OfflineManager offlineManager;
    private OfflineManager.CreateOfflineRegionCallback createOfflineRegionCallback;
    private LinearLayout llMenu, llLoginPanel, llSettingStatuses, llDFCreationConfirm, llDFCreationButtons, llLegend;
    private FrameLayout flSettingPopup;
    private RelativeLayout rlMenuToggle, rlRSAndDFDetailPopup, rlOffline, rlSubmitStatusPopup;
    private ImageView ivRefresh, ivDraftList, ivNewRS, ivNewDF, ivLogin, ivSubmitStatus, ivMenuToggle, ivMenuClose, ivEditWTA, ivMileMarkerController;
    private TextView tvUserName, tvLogIn, tvDetailTitle, tvAgency, tvSiteID, tvTimestamp, tvType, tvSubtype, tvLinkedSite, tvMajorEvent, tvDFCreationCancel, tvDFCreationOK, tvDFOK, tvSubmitStatus, tvImageAttached;
    /**
     * Set once the permission rationale dialog has been shown. A later denial without rationale
     * then leads to the settings dialog instead of a fresh system request.
     */
    private boolean explained = false;
    private boolean isEndNotified; // flag to indicate that the end of download has been notified
    private CountDownWaveView progressBar;
    private LocationEngine locationEngine;
    /**
     * The callback holds this activity only through a weak reference, so the location engine's
     * hold on the callback does not by itself keep the activity reachable.
     */
    private HomeActivityLocationCallback callback = new HomeActivityLocationCallback(this);
    /**
     * Set by a map or marker tap from the event JSON stored on the feature or marker. The detail
     * popup reads it, and newDFAssociateWithRS reads it to link a new damage feature.
     */
    private EventTuple selectedEventTuple = null;
    private SymbolLayer mileMarkersLayer;
    private SymbolLayer aerodromeLayer;

    /**
     * Each request field keeps the request now in flight, so starting the same step again can
     * cancel the old request before its listener fires. Listeners clear or replace these fields.
     */
    private StringRequest getRoadStatusListRequest = null;
    private StringRequest getDamageFeatureListRequest = null;
    private StringRequest getErsConfigRequest = null;
    private StringRequest getWTARequest = null;
    private StringRequest getWTAConfigRequest = null;

    /**
     * When true, errors and results are handled without dialogs or navigation. The ERS chain
     * clears it when it ends.
     */
    private boolean backgroundRefresh = false;

    /**
     * The same for the WTA chain, which runs beside the ERS chain on resume and may end after it.
     */
    private boolean backgroundWTARefresh = false;

    /** Registered in setupNetworkListener, unregistered in onDestroy. */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Rebuilt on every redraw. generateFeatureData clears it, getCenterPositionAndDrawPolyline
     * adds a LineString for each event that carries the dash status id, and
     * addClusteredGeoJsonSource turns the list into "dash_line_source".
     */
    private List<Feature> dashLineFeatureList = new ArrayList<>();
    /**
     * Used for the dash line layer until parseEmergencyRS finds a road status whose value contains
     * "emergency" and copies its colour here.
     */
    private int dashPolylineColor = 0xA54438;
    /**
     * Road status ids that getCenterPositionAndDrawPolyline compares, as strings, against each
     * event's roadstatus list. parseEmergencyRS overwrites both from the ERS config.
     */
    private int dashPolylineID = 7;
    private int closedOrImpassableID = 5;
    /**
     * Holds the log upload in flight so a second upload cancels the first. Both listeners reset it
     * to null.
     */
    private JsonObjectRequest errorLogSubmissionRequest = null;

    /**
     * Starts as whatever the application has in memory. loadDataAndSort in onCreate replaces it
     * with the parsed and sorted stored config before the setting popup is built from it.
     */
    private GetWTAConfigResponse getWTAConfigResponse = MyApplication.getInstance().getWTAConfigResponse;

    private ListView lvStatusSelection;
    private StatusSelectionListAdapter statusSelectionListAdapter = null;
    private LinearLayout llSelectedSettingStatusName = null;
    private TextView tvSettingGroupName, tvSettingGroupDescription;
    private LinearLayout llStatusSelections;
    /**
     * One request object is reused for every save. saveSettingLayout clears its id lists each
     * time, and a failed send stores a separate parsed copy in the offline queue.
     */
    private UpdateWTAConditionsRequest updateWTAConditionsRequest = new UpdateWTAConditionsRequest();
    /**
     * Working copy of the checked state for selectedGroup's statuses, index-aligned with
     * getStatuses(). Row taps change only this list; the Done button copies it into the Status
     * objects and Cancel discards it.
     */
    private ArrayList<Boolean> statusSelections = new ArrayList<>();
    /**
     * The group whose status list is open. It is taken from the tag of the tapped setting row, and
     * the adapter reads it to size and fill its rows.
     */
    private StatusGroup selectedGroup = null;
    /**
     * Detail returned by the long-press lookup. It supplies the WTA id for saves and the statuses
     * and comments shown in the setting popup.
     */
    private RoadConditionDetail roadConditionDetail = null;

    /**
     * Created on the first addViewToSettingPopup call and shared by every group row. The row's tag
     * tells it which group was tapped.
     */
    private View.OnClickListener settingStatusNameOnClickListener = null;

    /**
     * Both runnables hide the submit status popup. They are posted with a 3000 ms delay after a
     * save result or a validation warning.
     */
    private Runnable submitStatusRunnable;
    private Runnable submitStatusTokenExpiredRunnable;

    /**
     * Filled only when the setting rows come from the "RoadConditionStatusItem" config instead of
     * the backend group list.
     */
    private ArrayList<RoadConditionStatusItem> roadConditionStatusItems;

    /**
     * Built in setupFeatureListener, which onCreate calls before registering it with
     * AerodromesManager, and removed in onDestroy.
     */
    private AerodromesManager.AerodromesListener aerodromesListener;

    /**
     * Uploads the stored error log with a hashed device id. The log file is cleared only after the
     * server replies, so a failed upload leaves the text in place for the next
     * checkErrorLogAndSubmit run on resume.
     */
    private void sendErrorLogFile(final String report) {
        // A null or empty report sends nothing and leaves any earlier upload running.
        if (report == null || report.isEmpty()) {
            return;
        }

        // Only one upload at a time: the earlier request is cancelled so its listener no longer
        // fires.
        if (errorLogSubmissionRequest != null) {
            errorLogSubmissionRequest.cancel();
            errorLogSubmissionRequest = null;
        }

        String url = Configurations.getConfigurations().getString("logging_url", "https://logging.example");
        if (url.endsWith("/") && url.length() > 1) {
            url = url.substring(0, url.length() - 1);
        }

        Gson gson = new Gson();
        // The body is the Gson form of ErrorLogReport: the hashed device id plus the full log
        // text.
        ErrorLogReport errorLogReport = new ErrorLogReport();
        errorLogReport.setDeviceId(Utilities.getHashedDeviceID(MyApplication.getInstance().getApplicationContext()));
        errorLogReport.setReportLog(report);
        String data = gson.toJson(errorLogReport);

        // The final URL has the shape base + "/ext_api/" + app_identifier +
        // "/mobile_report_log/submit?api_key=" + api_key. Both values come from configuration,
        // with empty defaults.
        url += "/ext_api/" + Configurations.getConfigurations().getString("app_identifier", "");
        url += "/mobile_report_log/submit?api_key=" + Configurations.getConfigurations().getString("api_key", "");

        errorLogSubmissionRequest = ServerDelegate.volleyJsonObjectRequest(Request.Method.POST, url, data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseString) {
                // The field is reset first, so a later call sees no request in flight.
                errorLogSubmissionRequest = null;
                Logger.d("exception report", "mobile_report_log response="+responseString.toString());
                // The log is cleared only here, on a reply, so its content is not lost when the
                // request fails.
                Utilities.clearLogFile(MyApplication.getInstance().getApplicationContext());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the log file is kept for the next upload attempt.
                errorLogSubmissionRequest = null;
                Logger.d("exception report", "mobile_report_log error="+error.toString());
            }
        });
    }

    /**
     * Called from onResume only when the device is online. Anything in the log file is sent; an
     * empty log file sends nothing.
     */
    private void checkErrorLogAndSubmit() {
        String report = Utilities.readLogFile(HomeActivity.this);
        if (report != null && !report.isEmpty()) {
            sendErrorLogFile(report);
        }
    }

    private void setupNetworkListener() {
        // Network callbacks arrive off the main thread. Map layer changes are therefore posted
        // with runOnUiThread, while the offline submission managers are started directly from the
        // callback thread.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                Log.d("network", "onAvailable");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reapplies mile marker visibility: raster tiles when online, the local
                        // symbol list when offline.
                        toggleMileMarkerLayer();
                    }
                });

                // When a network comes back, the queued WTA submissions saved by failed saves are
                // retried, if WTA is enabled.
                if (Configurations.getConfigurations().getBoolean("EnableWTA", true)) {
                    SubmitOfflineWTAManager.getInstance().start();
                }

                // Draft resubmission starts only when drafts are enabled and at least one of road
                // status or damage feature reporting is enabled. setupMenuControl uses the same
                // rule.
                if (Configurations.getConfigurations().getBoolean("EnableDraft", true) && (Configurations.getConfigurations().getBoolean("EnableRS", true) || Configurations.getConfigurations().getBoolean("EnableDF", true))) {
                    SubmitOfflineDraftManager.getInstance().start();
                }
            }

            @Override
            public void onLost(@NonNull Network network) {
                Log.d("network", "onLost");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the network is lost, the same visibility switch shows the offline
                        // mile marker list instead of the tiles.
                        toggleMileMarkerLayer();
                    }
                });
            }
        };
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            // From API 24 the callback follows the default network. Older versions register for
            // any network with internet capability, so onAvailable and onLost can fire once per
            // such network.
            if (Build.VERSION.SDK_INT >= 24) {
                cm.registerDefaultNetworkCallback(networkCallback);
            } else {
                cm.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), networkCallback);
            }
        }
    }

    /**
     * Setup order matters here. setupFeatureListener must build aerodromesListener before it is
     * registered. loadDataAndSort must parse and sort the WTA config before setupSettingPopup
     * builds rows from it. setupMap only starts the asynchronous map load, so map-dependent work
     * happens later in its callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox access token is configured here. This needs to be called either in your application
        // object or in the same activity which contains the mapview.
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));
        // The layout contains the MapView, so it is inflated only after the Mapbox instance is
        // created on the line above.
        setContentView(R.layout.activity_home);

        setupHeader();
        // Returns at once. gMapboxMap and gMapStyle stay null until the map and style callbacks
        // run.
        setupMap(savedInstanceState);

        // Registered here and unregistered in onDestroy.
        setupNetworkListener();

        ImageView ivLocation = findViewById(R.id.iv_location);
        ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either location permission is enough to read the last known location, once the
                // component is activated (activation asks for fine location). Without a known
                // location the tap does nothing.
                if ((ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && gMapboxMap.getLocationComponent().isLocationComponentActivated()) {
                    // The last known location is also stored on MyApplication, where other screens
                    // can read it.
                    MyApplication.getInstance().currentLocation = gMapboxMap.getLocationComponent().getLastKnownLocation();
                    if (MyApplication.getInstance().currentLocation != null) {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(MyApplication.getInstance().currentLocation.getLatitude(), MyApplication.getInstance().currentLocation.getLongitude())) // Sets the new camera position
                                .zoom(15) // Sets the zoom
                                .build(); // Creates a CameraPosition from the builder

                        // The camera flies to zoom 15 over 5000 ms.
                        gMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 5000); // Animation duration in ms
                    }
                }
            }
        });

        // Besides wiring the menu buttons, this call starts the offline draft and WTA submission
        // managers when their features are enabled.
        setupMenuControl();
        setupErrorListener();
        setupFeatureListener();
        setupLegendLayout();

        // Must run before setupSettingPopup, because initRoadConditionSettingPopup builds its rows
        // from the sorted getWTAConfigResponse set here.
        loadDataAndSort();
        setupSettingPopup();
        setupStatusSelection();
        setupSubmitStatusPopup();
        setupRSAndDFDetailPopup();

        // The listener is not null here because setupFeatureListener ran above. onDestroy removes
        // it.
        AerodromesManager.getInstance().addListener(aerodromesListener);

        // Starts the aerodrome feed only when the aerodrome feature is enabled. The listener
        // registered above redraws the aerodrome layer whenever the feed changes.
        startManagers();
    }

    /**
     * Builds the colour legend from the "LegendBarItems" JSON config. The legend shows only when
     * WTA is enabled and that config is not empty. More than five items are split over two rows,
     * with (n + 1) / 2 in the first row: 7 items give 4 + 3 and 6 items give 3 + 3. Each column is
     * the screen width minus 32dp, divided by the first row's count and capped at 66dp, so both
     * rows share one width.
     */
    private void setupLegendLayout() {
        llLegend = (LinearLayout) findViewById(R.id.ll_legend);
        LinearLayout llFirstRow = (LinearLayout) findViewById(R.id.ll_legend_first_row);
        LinearLayout llSecondRow = (LinearLayout) findViewById(R.id.ll_legend_second_row);
        String legendBarItems = Configurations.getConfigurations().getString("LegendBarItems", "");
        if (Configurations.getConfigurations().getBoolean("EnableWTA", true) == true && !legendBarItems.isEmpty()) {
            try {

                Gson gson = new GsonBuilder().serializeNulls().create();
                List<LegendItem> legendItems = gson.fromJson(legendBarItems, new TypeToken<List<LegendItem>>() {
                }.getType());
                gDm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(gDm);
                // Sets the shared density before the dpToPx calls below use Convert.
                Convert.mDensity = getResources().getDisplayMetrics().density;
                if (legendItems != null && legendItems.size() > 0) {
                    int firstRowCount = legendItems.size();
                    if (legendItems.size() > 5) {
                        firstRowCount = (legendItems.size() + 1) / 2;
                        llSecondRow.setVisibility(View.VISIBLE);
                    } else {
                        llSecondRow.setVisibility(View.GONE);
                    }

                    int columnWidth = (gDm.widthPixels - Convert.dpToPx(32)) / firstRowCount;
                    if (columnWidth > Convert.dpToPx(66)) {
                        columnWidth = Convert.dpToPx(66);
                    }

                    for (int i = 0; i < legendItems.size(); i++) {
                        LegendItem legendItem = legendItems.get(i);
                        // Null entries from the parsed JSON are skipped. They still count toward
                        // firstRowCount and the row split.
                        if (legendItem != null) {
                            View v = LayoutInflater.from(this).inflate(R.layout.item_legend, null);
                            ImageView ivLegendColor = (ImageView) v.findViewById(R.id.iv_legend_color);
                            TextView tvLegendName = (TextView) v.findViewById(R.id.tv_legend_name);
                            if (legendItem.getName() != null) {
                                tvLegendName.setText(legendItem.getName());
                            }

                            if (legendItem.isDashBorder()) {
                                // The first item of each row gets a left-rounded shape and the
                                // last item of each row a right-rounded shape. Index firstRowCount
                                // is the first item of row two, firstRowCount - 1 ends row one,
                                // and size - 1 ends row two. With a single row both end tests
                                // point at the same index.
                                if (i == 0 || i == firstRowCount) {
                                    ivLegendColor.setImageResource(R.drawable.left_round_dash_line_bg);
                                } else {
                                    if (i == legendItems.size() - 1 || i == firstRowCount - 1) {
                                        ivLegendColor.setImageResource(R.drawable.right_round_dash_line_bg);
                                    } else {
                                        ivLegendColor.setImageResource(R.drawable.dash_line_bg);
                                    }
                                }
                                // Color.parseColor throws on a malformed hex string. The outer
                                // catch then stops adding the rest of the items, but the legend is
                                // still made visible below.
                                if (legendItem.getHexColor() != null) {
                                    ivLegendColor.setColorFilter(Color.parseColor(legendItem.getHexColor()));
                                }
                            } else {
                                if (legendItem.getHexColor() != null) {
                                    if (i == 0 || i == firstRowCount) {
                                        ivLegendColor.setImageResource(R.drawable.left_round_grey_bg);
                                        ivLegendColor.setColorFilter(Color.parseColor(legendItem.getHexColor()));
                                    } else {
                                        if (i == legendItems.size() - 1 || i == firstRowCount - 1) {
                                            ivLegendColor.setImageResource(R.drawable.right_round_black_bg);
                                            ivLegendColor.setColorFilter(Color.parseColor(legendItem.getHexColor()));
                                        } else {
                                            // Middle items with a solid colour fill the view
                                            // background instead of tinting a rounded drawable.
                                            ivLegendColor.setBackgroundColor(Color.parseColor(legendItem.getHexColor()));
                                        }
                                    }
                                }
                            }

                            if (i < firstRowCount) {
                                llFirstRow.addView(v);
                            } else {
                                llSecondRow.addView(v);
                            }

                            // The view was inflated with no parent, so it has no layout params
                            // until addView above gives it LinearLayout defaults. Reading the
                            // params before addView would return null.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                            params.width = columnWidth;
                            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            v.setLayoutParams(params);


                            // The colour bar and the label are set to the column width as well, so
                            // they line up across both rows.
                            LinearLayout.LayoutParams colorParams = (LinearLayout.LayoutParams) ivLegendColor.getLayoutParams();
                            colorParams.width = columnWidth;
                            ivLegendColor.setLayoutParams(colorParams);

                            LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) tvLegendName.getLayoutParams();
                            nameParams.width = columnWidth;
                            nameParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            tvLegendName.setLayoutParams(nameParams);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The legend is shown even when parsing failed part way, keeping whatever rows were
            // added.
            llLegend.setVisibility(View.VISIBLE);
        } else {
            llLegend.setVisibility(View.GONE);
        }
    }

    private void setupFeatureListener() {
        // Runs whenever AerodromesManager reports new data. Drawing is skipped unless the
        // aerodrome feature flag is on.
        aerodromesListener = new AerodromesManager.AerodromesListener() {
            @Override
            public void aerodromesChanged() {
                if (Configurations.getConfigurations().getBoolean("enable_aerodrome_feature", false)) {
                    addAerodromeSource();
                }
            }
        };
    }

    private void setupErrorListener() {
        // Shared error handler for the ERS config and road status list requests, also called from
        // the damage feature list's own error handler. During a background refresh it only closes
        // the progress dialog. Otherwise it maps the error to a message: a timeout or a status of
        // 500 and up shows "server busy", no connection shows its own text, and a status of
        // 400–499 starts the session-expired flow. Any other status shows the raw response body as
        // text, and an error with no response shows its message or a generic retry text.
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                if (!backgroundRefresh) {
                    if (error != null) {
                        if (error instanceof TimeoutError) {
                            showToastMessage(getString(R.string.server_busy));
                        } else if (error instanceof NoConnectionError) {
                            showToastMessage(getString(R.string.no_connection_error));
                        } else if (error instanceof VolleyError) {
                            if (error.networkResponse != null) {
                                try {
                                    if (error.networkResponse.statusCode >= 500) {
                                        showToastMessage(getString(R.string.server_busy));
                                    } else if (error.networkResponse.statusCode >= 400) {
                                        // With guest login allowed, the user chooses between
                                        // logging in again and staying as a guest. Without it, the
                                        // stored credentials are wiped and the login screen
                                        // replaces the task.
                                        if (Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)) {
                                            showDialog("", getString(R.string.session_expired_confirm_msg), getString(R.string.log_in), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    gotoActivity(HomeActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                }
                                            }, getString(R.string.as_guest), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, false);
                                        } else {
                                            showToastMessage(getString(R.string.message_invalid_token_and_logout_message));
                                            MyApplication.getInstance().setToken("");
                                            MyApplication.getInstance().setUserName("");
                                            MyApplication.getInstance().setId(0);
                                            MyApplication.getInstance().setExpiresTime(0);
                                            gotoActivity(HomeActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        }
                                    } else {
                                        // Responses below 400 that still count as errors show
                                        // their body, decoded as UTF-8, as the toast text.
                                        String data = new String(error.networkResponse.data, "utf-8");
                                        showToastMessage(data);
                                    }
                                } catch (UnsupportedEncodingException e) {
                                }
                            } else {
                                if (error.getMessage() != null) {
                                    showToastMessage(error.getMessage());
                                } else {
                                    showToastMessage(getString(R.string.network_error_retry));
                                }
                            }
                        }
                    } else {
                        showToastMessage(getString(R.string.network_error_retry));
                    }
                }
                // Always ends the background mode, whatever the error, so the next failure of a
                // user-started request shows its message.
                backgroundRefresh = false;
            }
        };
    }

    /**
     * After a new region is chosen, the local mile marker list is rebuilt from that region's asset
     * first. The offline region is then replaced (old one deleted, new one downloaded), and layer
     * visibility is reapplied last so it covers the new "milemarker" layer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result of choosing a map region
        if (requestCode == Constants.REQUEST_CHOOSE_MAP_REGION && resultCode == RESULT_OK) {
            String androidMileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
            if (!androidMileMarkerUrl.isEmpty()) {
                addMileMarkersSource();
            }

            offlineMapManager();

            if (!androidMileMarkerUrl.isEmpty()) {
                toggleMileMarkerLayer();
            }
        }
    }

    /**
     * Switches between two mile marker layers: "mile_marker_layer" holds raster tiles from the
     * configured URL and "milemarker" holds symbols from the local region file. With the toggle
     * on, online shows the tiles and offline shows the list. With it off both are hidden. Nothing
     * happens before the style is fully loaded, which is why addMileMarkerTile calls this again
     * after adding both layers.
     */
    private void toggleMileMarkerLayer() {
        if (gMapStyle != null && gMapStyle.isFullyLoaded()) {
            boolean isMileMarkerOn = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
            Layer mileMarkerLayer = gMapStyle.getLayer("mile_marker_layer");
            Layer mileMarkerListLayer = gMapStyle.getLayer("milemarker");
            if (isMileMarkerOn) {
                if (Utilities.hasInternetConnectivity()) {
                    if (mileMarkerLayer != null) {
                        mileMarkerLayer.setProperties(visibility(Property.VISIBLE));
                    }
                    if (mileMarkerListLayer != null) {
                        mileMarkerListLayer.setProperties(visibility(Property.NONE));
                    }
                } else {
                    if (mileMarkerListLayer != null) {
                        mileMarkerListLayer.setProperties(visibility(Property.VISIBLE));
                    }
                    if (mileMarkerLayer != null) {
                        mileMarkerLayer.setProperties(visibility(Property.NONE));
                    }
                }
            } else {
                if (mileMarkerLayer != null) {
                    mileMarkerLayer.setProperties(visibility(Property.NONE));
                }
                if (mileMarkerListLayer != null) {
                    mileMarkerListLayer.setProperties(visibility(Property.NONE));
                }
            }
        }
    }

    private void setupMenuControl() {
        llMenu = (LinearLayout) findViewById(R.id.ll_menu);
        ivMenuToggle = (ImageView) findViewById(R.id.iv_menu_toggle);
        rlMenuToggle = (RelativeLayout) findViewById(R.id.rl_menu_toggle);
        ivMenuClose = (ImageView) findViewById(R.id.iv_menu_close);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        ivDraftList = (ImageView) findViewById(R.id.iv_draft_list);
        ivNewDF = (ImageView) findViewById(R.id.iv_new_df);
        ivNewRS = (ImageView) findViewById(R.id.iv_new_rs);
        ivLogin = (ImageView) findViewById(R.id.iv_login);
        ivEditWTA = (ImageView) findViewById(R.id.iv_edit_wta);
        ivMileMarkerController = (ImageView) findViewById(R.id.iv_mile_marker_controller);

        ImageView ivSetting = (ImageView) findViewById(R.id.iv_setting);

        // The on/off button appears only when a mile marker tile URL is configured. Its icon shows
        // the stored toggle state.
        String androidMileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
        if (!androidMileMarkerUrl.isEmpty()) {
            ivMileMarkerController.setVisibility(View.VISIBLE);
            boolean isMileMarkerOn = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
            if (isMileMarkerOn) {
                ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_on);
            } else {
                ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_off);
            }
        } else {
            ivMileMarkerController.setVisibility(View.GONE);
        }

        ivMileMarkerController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the stored toggle, updates the icon, then reapplies the layer visibility.
                boolean isMileMarkerOn = !Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
                Configurations.setBoolean("toggle_mile_marker_on", isMileMarkerOn);
                if (isMileMarkerOn) {
                    ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_on);
                } else {
                    ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_off);
                }
                toggleMileMarkerLayer();
            }
        });

        // The draft list button follows "EnableDraft". The draft submission manager also starts
        // here, with the same RS-or-DF rule as the network callback.
        if (Configurations.getConfigurations().getBoolean("EnableDraft", true)) {
            ivDraftList.setVisibility(View.VISIBLE);
            if (Configurations.getConfigurations().getBoolean("EnableRS", true) || Configurations.getConfigurations().getBoolean("EnableDF", true)) {
                SubmitOfflineDraftManager.getInstance().start();
            }
        } else {
            ivDraftList.setVisibility(View.GONE);
        }

        if (Configurations.getConfigurations().getBoolean("EnableRS", true)) {
            ivNewRS.setVisibility(View.VISIBLE);
        } else {
            ivNewRS.setVisibility(View.GONE);
        }

        if (Configurations.getConfigurations().getBoolean("EnableDF", true)) {
            ivNewDF.setVisibility(View.VISIBLE);
        } else {
            ivNewDF.setVisibility(View.GONE);
        }

        if (Configurations.getConfigurations().getBoolean("EnableMapRegionSetting", true)) {
            ivSetting.setVisibility(View.VISIBLE);
        } else {
            ivSetting.setVisibility(View.GONE);
        }

        if (Configurations.getConfigurations().getBoolean("EnableWTA", true)) {
            ivEditWTA.setVisibility(View.VISIBLE);
            ivEditWTA.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Cancels any WTA chain still running, including a background one from
                    // onResume. It then clears the background flag, so this user-started chain
                    // shows progress and ends by opening the WTA list screen, even when a step
                    // fails.
                    if (getWTARequest != null) {
                        getWTARequest.cancel();
                        getWTARequest = null;
                    }

                    if (getWTAConfigRequest != null) {
                        getWTAConfigRequest.cancel();
                        getWTAConfigRequest = null;
                    }
                    backgroundWTARefresh = false;
                    getWTAConfigAction();

                    llMenu.setVisibility(View.GONE);
                    rlMenuToggle.setVisibility(View.VISIBLE);
                }
            });

            // Starts resubmission of queued WTA updates at screen setup, not only when a network
            // returns.
            SubmitOfflineWTAManager.getInstance().start();
        } else {
            ivEditWTA.setVisibility(View.GONE);
        }

        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The region result comes back through onActivityResult with
                // Constants.REQUEST_CHOOSE_MAP_REGION.
                gotoActivityForResult(HomeActivity.this, ChooseMapRegionActivity.class, Constants.REQUEST_CHOOSE_MAP_REGION);
                llMenu.setVisibility(View.GONE);
                rlMenuToggle.setVisibility(View.VISIBLE);
            }
        });

        ivMenuToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llMenu.setVisibility(View.VISIBLE);
                rlMenuToggle.setVisibility(View.GONE);
            }
        });

        ivMenuClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llMenu.setVisibility(View.GONE);
                rlMenuToggle.setVisibility(View.VISIBLE);
            }
        });

        ivDraftList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, DraftListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh needs a token. Clearing the background flag makes the chain show its
                // progress dialog and error messages.
                if (!MyApplication.getInstance().getToken().isEmpty()) {
                    backgroundRefresh = false;
                    getErsConfigAction();
                }
            }
        });

        // The refresh button is hidden when neither road status nor damage feature reporting is
        // enabled, or when no user is logged in.
        if (!(Configurations.getConfigurations().getBoolean("EnableRS", true) || Configurations.getConfigurations().getBoolean("EnableDF", true)) || MyApplication.getInstance().getToken().isEmpty()) {
            ivRefresh.setVisibility(View.GONE);
        } else {
            ivRefresh.setVisibility(View.VISIBLE);
        }

        ivNewRS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a new road status report resets the shared location and draft. The mode
                // is picked from whether a token exists, and the location and camera are captured
                // so the report screen can start from the same view.
                MyApplication.getInstance().currentLocation = null;
                MyApplication.getInstance().currentDraft = null;
                // 1: guest mode, 0: logged-in mode
                if (MyApplication.getInstance().getToken().isEmpty()) {
                    MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;
                } else {
                    MyApplication.getInstance().currentMode = Constants.ONLINE_MODE;
                }
                // Clears the shared road status request so data from an earlier report does not
                // carry into the new one.
                MyApplication.getInstance().gRSRequest.clearData();
                if (gMapboxMap != null) {
                    // The location is read only when a location permission is granted and the
                    // component has been activated; otherwise currentLocation stays null.
                    if ((ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && gMapboxMap.getLocationComponent().isLocationComponentActivated()) {
                        MyApplication.getInstance().currentLocation = gMapboxMap.getLocationComponent().getLastKnownLocation();
                    }

                    // setupMap reads this saved target and zoom to restore the camera when the
                    // home screen is created again.
                    MyApplication.getInstance().currentMapTarget = gMapboxMap.getCameraPosition().target;
                    MyApplication.getInstance().currentMapZoom = gMapboxMap.getCameraPosition().zoom;
                }
                Intent intent = new Intent(HomeActivity.this, RSReportLocationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // The new task and clear-task flags plus finish() replace this screen entirely, so
                // returning creates a fresh HomeActivity.
                finish();
            }
        });

        ivNewDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A damage feature started from the menu has no linked road status, so the user
                // confirms first. Cancel only closes the dialog.
                showDialog("", getString(R.string.create_new_df_without_rs_confirmation), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DFRequest gDFRequest = MyApplication.getInstance().gDFRequest;
                        MyApplication.getInstance().currentDraft = null;
                        if (MyApplication.getInstance().getToken().isEmpty()) {
                            MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;
                        } else {
                            MyApplication.getInstance().currentMode = Constants.ONLINE_MODE;
                        }
                        // Clears the shared damage feature request so no earlier link or location
                        // data remains.
                        gDFRequest.clear();
                        MyApplication.getInstance().currentLocation = null;
                        if (gMapboxMap != null) {
                            if ((ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && gMapboxMap.getLocationComponent().isLocationComponentActivated()) {
                                MyApplication.getInstance().currentLocation = gMapboxMap.getLocationComponent().getLastKnownLocation();
                            }

                            MyApplication.getInstance().currentMapTarget = gMapboxMap.getCameraPosition().target;
                            MyApplication.getInstance().currentMapZoom = gMapboxMap.getCameraPosition().zoom;
                        }
                        Intent intent = new Intent(HomeActivity.this, DFReportLocationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Tells the damage feature flow that it was started from the home screen.
                        intent.putExtra("go_back_to_home", true);
                        startActivity(intent);
                        finish();
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, false);
            }
        });
    }

    private void startManagers() {
        // Only the aerodrome feed is started, and only when its feature flag is on.
        if (Configurations.getConfigurations().getBoolean("enable_aerodrome_feature", false)) {
            AerodromesManager.getInstance().start();
        }
    }

    private void setupHeader() {
        // The header shows only the part of the user name before "@", so "user@host" is shown as
        // "user".
        String shortName = MyApplication.getInstance().getUserName();
        if (shortName.contains("@")) {
            shortName = shortName.substring(0, shortName.indexOf("@"));
        }

        ImageView ivLogin = (ImageView) findViewById(R.id.iv_login);
        LinearLayout logoutButton = (LinearLayout) findViewById(R.id.ll_logout);
        llLoginPanel = (LinearLayout) findViewById(R.id.ll_login_panel);
        tvLogIn = (TextView) findViewById(R.id.tv_log_in);
        tvUserName = (TextView) findViewById(R.id.tv_user_name);

        // With no token the panel shows the guest label and a login action; with a token it shows
        // the short name and a logout action.
        if (MyApplication.getInstance().getToken().isEmpty()) {
            logoutButton.setVisibility(View.GONE);
            tvLogIn.setVisibility(View.VISIBLE);
            tvUserName.setText(getString(R.string.offine_guest));
            ivLogin.setImageResource(R.drawable.btn_login);
        } else {
            logoutButton.setVisibility(View.VISIBLE);
            tvLogIn.setVisibility(View.GONE);
            tvUserName.setText(shortName);
            ivLogin.setImageResource(R.drawable.btn_logout);
        }

        llLoginPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user must confirm logout. A guest goes straight to the login screen.
                if (!MyApplication.getInstance().getToken().isEmpty()) {
                    showDialog("", getString(R.string.logout_confirmation), getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoLoginPageAction();
                        }
                    }, getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false);
                } else {
                    gotoLoginPageAction();
                }
            }
        });
    }

    private void gotoLoginPageAction() {
        // Credentials and the guest flag are cleared only for a logged-in user. A guest keeps the
        // stored state and just moves to the login screen.
        if (!MyApplication.getInstance().getToken().isEmpty()) {
            MyApplication.getInstance().setUserName("");
            MyApplication.getInstance().setToken("");
            MyApplication.getInstance().setId(0);
            MyApplication.getInstance().setExpiresTime(0);
            MyApplication.getInstance().setAsGuest(false);
        }
        Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void drawRoadStatus(EventTuple eventTuple) {
        // Draws one event as a classic marker annotation. The marker sits at the from point, or
        // else at the to point. When the decoded polyline (or the from/to fallback) has two or
        // more points, the marker moves to a random vertex and a 2 px blue line is drawn along the
        // path. The event JSON is stored as the marker snippet, which onMarkerClick parses back.
        if (gMapboxMap != null && eventTuple != null) {
            LatLng positionLatLng = null;
            Gson gson = new Gson();
            if (eventTuple.getFromPoint() != null) {
                positionLatLng = new LatLng(eventTuple.getFromPoint().getLatitude(), eventTuple.getFromPoint().getLongitude());
            } else if (eventTuple.getToPoint() != null) {
                positionLatLng = new LatLng(eventTuple.getToPoint().getLatitude(), eventTuple.getToPoint().getLongitude());
            }

            List<LatLng> markerPoints = null;

            if (eventTuple.getPolyline() != null) {
                markerPoints = Utilities.decodePolyline(eventTuple.getPolyline());
            }

            // A missing or empty polyline falls back to the one or two endpoints, so a single
            // point draws a marker but no line.
            if (markerPoints == null || markerPoints.size() == 0) {
                markerPoints = new ArrayList<>();
                if (eventTuple.getFromPoint() != null) {
                    markerPoints.add(new LatLng(eventTuple.getFromPoint().getLatitude(), eventTuple.getFromPoint().getLongitude()));
                }
                if (eventTuple.getToPoint() != null) {
                    markerPoints.add(new LatLng(eventTuple.getToPoint().getLatitude(), eventTuple.getToPoint().getLongitude()));
                }
            }

            if (markerPoints.size() > 1) {
                // Math.random() lies in [0, 1), so rand lies in 0..size-1. For example 0.99 × 4
                // gives 3. The clamp below only guards the upper end.
                int rand = (int) (Math.random() * markerPoints.size());
                if (rand >= markerPoints.size()) {
                    rand = markerPoints.size() - 1;
                }

                positionLatLng = markerPoints.get(rand);

                // Add marker polyline to the map
                gMapboxMap.addPolyline(new PolylineOptions()
                        .addAll(markerPoints)
                        .color(Color.parseColor("#0000ff"))
                        .width(2));

            }

            if (positionLatLng != null) {
                // Marker options
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.setPosition(positionLatLng);
                markerOptions.icon(IconFactory.getInstance(HomeActivity.this).fromResource(R.drawable.ic_road_status));
                markerOptions.title("");
                markerOptions.snippet(gson.toJson(eventTuple));

                // Add marker to map
                gMapboxMap.addMarker(markerOptions);
            }
        }
    }

    /**
     * Restores the road status list from the JSON cached by the last successful fetch. An empty
     * cache leaves the in-memory list as it was.
     */
    private void loadRoadStatusListFromLocal() {
        String roadStatusList = MyApplication.getInstance().getRoadStatusList();
        if (!roadStatusList.isEmpty()) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            MyApplication.getInstance().roadStatusList = gson.fromJson(roadStatusList, new TypeToken<List<EventTuple>>() {
            }.getType());
        }
    }

    /**
     * Same as loadRoadStatusListFromLocal, for the damage feature cache.
     */
    private void loadDamageFeatureListFromLocal() {
        String damageFeatureList = MyApplication.getInstance().getDamageFeatureList();
        if (!damageFeatureList.isEmpty()) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            MyApplication.getInstance().damageFeatureList = gson.fromJson(damageFeatureList, new TypeToken<List<EventTuple>>() {
            }.getType());
        }
    }

    /**
     * Returns the point where the event's symbol goes and, as a side effect, draws its path. The
     * position starts at the from point, or else the to point. With two path points it becomes
     * their midpoint: (10, 20) and (12, 24) give (11, 22). With more than two it becomes a random
     * vertex. A single point or none draws nothing, and a null event returns null.
     */
    private LatLng getCenterPositionAndDrawPolyline(EventTuple eventTuple, int color) {
        LatLng result = null;
        Gson gson = new Gson();
        List<LatLng> markerPoints = null;
        if (eventTuple != null) {

            if (eventTuple.getFromPoint() != null) {
                result = new LatLng(eventTuple.getFromPoint().getLatitude(), eventTuple.getFromPoint().getLongitude());
            } else if (eventTuple.getToPoint() != null) {
                result = new LatLng(eventTuple.getToPoint().getLatitude(), eventTuple.getToPoint().getLongitude());
            }

            if (eventTuple.getPolyline() != null) {
                markerPoints = Utilities.decodePolyline(eventTuple.getPolyline());
            }

            if (markerPoints == null || markerPoints.size() == 0) {
                markerPoints = new ArrayList<>();
                if (eventTuple.getFromPoint() != null) {
                    markerPoints.add(new LatLng(eventTuple.getFromPoint().getLatitude(), eventTuple.getFromPoint().getLongitude()));
                }
                if (eventTuple.getToPoint() != null) {
                    markerPoints.add(new LatLng(eventTuple.getToPoint().getLatitude(), eventTuple.getToPoint().getLongitude()));
                }
            }

            // Lines need at least two points. A lone endpoint only positions the symbol.
            if (markerPoints.size() > 1) {
                int rand = (int) (Math.random() * markerPoints.size());
                if (rand >= markerPoints.size()) {
                    rand = markerPoints.size() - 1;
                }

                if (markerPoints.size() > 2) {
                    // choose a random point in all markerPoints
                    result = markerPoints.get(rand);
                } else {
                    // choose a center point of two points
                    result = new LatLng((markerPoints.get(0).getLatitude() + markerPoints.get(1).getLatitude()) / 2.0, (markerPoints.get(0).getLongitude() + markerPoints.get(1).getLongitude()) / 2.0);
                }

                boolean hasDash = false;
                boolean isClosed = false;
                if (eventTuple.getExtensions() != null && eventTuple.getExtensions().getRsda() != null && eventTuple.getExtensions().getRsda().getRoadstatus() != null) {
                    ArrayList<String> status = eventTuple.getExtensions().getRsda().getRoadstatus();
                    // Road status ids are kept as strings in the event, so the ids are compared in
                    // string form: with dashPolylineID 7 the list must contain "7".
                    hasDash = status.contains(String.valueOf(dashPolylineID));
                    isClosed = status.contains(String.valueOf(closedOrImpassableID));
                }

                // Dash-status paths are not drawn as annotations. They are gathered for the dashed
                // line layer that addClusteredGeoJsonSource adds.
                if (hasDash) {
                    List<Point> coordinatesList = new ArrayList<>();

                    for (LatLng latLng : markerPoints) {
                        coordinatesList.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
                    }

                    Feature polylineFeature = Feature.fromGeometry(LineString.fromLngLats(coordinatesList));
                    dashLineFeatureList.add(polylineFeature);
                } else {
                    // A closed path is drawn as a 6 px coloured line with a 2 px black line on
                    // top. Any other path gets just the 6 px coloured line.
                    if (isClosed) {
                        // Add marker polyline to the map
                        gMapboxMap.addPolyline(new PolylineOptions()
                                .addAll(markerPoints)
                                .color(color)
                                .width(6));

                        gMapboxMap.addPolyline(new PolylineOptions()
                                .addAll(markerPoints)
                                .color(Color.parseColor("#000000"))
                                .width(2));

                    } else {
                        // Add marker polyline to the map
                        gMapboxMap.addPolyline(new PolylineOptions()
                                .addAll(markerPoints)
                                .color(color)
                                .width(6));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts from orange for damage feature types and blue for everything else. Only the first
     * entry of the event's roadstatus list is looked at: with ["5", "7"] only "5" is matched. It
     * is compared, ignoring case, against each configured status id, and the first match with a
     * non-empty colour wins.
     */
    private String getPolylineColor(EventTuple eventTuple) {
        String colorHex = eventTuple.getTypeId() == Resource.ID_DAMAGE_FEATURE ? "#FFA500" : "#0000FF";
        if (eventTuple.getExtensions() != null) {
            Extensions extensions = eventTuple.getExtensions();
            if (extensions.getRsda() != null && extensions.getRsda().getRoadstatus() != null && extensions.getRsda().getRoadstatus().size() > 0) {
                String roadStatus = extensions.getRsda().getRoadstatus().get(0);
                if (roadStatus != null && !roadStatus.isEmpty()) {
                    // The ERS config is parsed from its stored JSON the first time it is needed
                    // while the in-memory copy is still null.
                    if (MyApplication.getInstance().getErrConfigResponse == null && !MyApplication.getInstance().getErsConfig().isEmpty()) {
                        Gson gson = new Gson();
                        MyApplication.getInstance().getErrConfigResponse = gson.fromJson(MyApplication.getInstance().getErsConfig(), GetErrConfigResponse.class);
                    }
                    GetErrConfigResponse getErrConfigResponse = MyApplication.getInstance().getErrConfigResponse;
                    if (getErrConfigResponse != null && getErrConfigResponse.getRoadStatus() != null && getErrConfigResponse.getRoadStatus().size() > 0) {
                        for (RoadStatus statusObj : getErrConfigResponse.getRoadStatus()) {
                            if (statusObj != null && roadStatus.equalsIgnoreCase(String.valueOf(statusObj.getId())) && statusObj.getColour() != null && !statusObj.getColour().isEmpty()) {
                                colorHex = statusObj.getColour();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return colorHex;
    }

    /**
     * Builds one point feature per event for the clustered source. Each feature carries a "typeId"
     * property and the event's JSON in "jsonString", which the map tap handler parses back into an
     * EventTuple. Each call also draws polylines as annotations, so the caller must clear the map
     * first, as loadEventListOnMap does. Events with no position are logged and skipped.
     */
    private FeatureCollection generateFeatureData() {
        Gson gson = new Gson();
        ArrayList<Feature> featureList = new ArrayList<>();
        // The dash list is rebuilt from scratch on each pass, together with the features.
        dashLineFeatureList.clear();

        ArrayList<EventTuple> roadStatusList = MyApplication.getInstance().roadStatusList;
        if (roadStatusList != null && roadStatusList.size() > 0) {
            for (EventTuple eventTuple : roadStatusList) {
                LatLng positionLatLng = getCenterPositionAndDrawPolyline(eventTuple, Color.parseColor(getPolylineColor(eventTuple)));
                if (positionLatLng != null) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(positionLatLng.getLongitude(), positionLatLng.getLatitude()));
                    // 15: road status type id
                    if (eventTuple.getTypeId() == 0) {
                        // A type id of 0 is replaced by the road status id so the unclustered road
                        // status layer's filter still matches.
                        feature.addNumberProperty("typeId", Resource.ID_ROAD_STATUS);
                    } else {
                        feature.addNumberProperty("typeId", eventTuple.getTypeId());
                    }
                    // The full event travels with the feature so a tap can open its detail without
                    // another lookup.
                    feature.addStringProperty("jsonString", gson.toJson(eventTuple));
                    featureList.add(feature);
                } else {
                    Log.e("home", String.format("Road status %d failed to load", eventTuple.getId()));
                }
            }
        }

        ArrayList<EventTuple> damageFeatureList = MyApplication.getInstance().damageFeatureList;
        if (damageFeatureList != null && damageFeatureList.size() > 0) {
            for (EventTuple eventTuple : damageFeatureList) {
                LatLng positionLatLng = getCenterPositionAndDrawPolyline(eventTuple, Color.parseColor(getPolylineColor(eventTuple)));
                if (positionLatLng != null) {
                    Feature feature = Feature.fromGeometry(Point.fromLngLat(positionLatLng.getLongitude(), positionLatLng.getLatitude()));
                    // 14: damage feature type id
                    if (eventTuple.getTypeId() == 0) {
                        // The same default, using the damage feature id, for items from the damage
                        // feature list.
                        feature.addNumberProperty("typeId", Resource.ID_DAMAGE_FEATURE);
                    } else {
                        feature.addNumberProperty("typeId", eventTuple.getTypeId());
                    }

                    feature.addStringProperty("jsonString", gson.toJson(eventTuple));
                    featureList.add(feature);
                } else {
                    Log.e("home", String.format("Road status %d failed to load", eventTuple.getId()));
                }
            }
        }

        return FeatureCollection.fromFeatures(featureList);
    }

    /**
     * One bare point per aerodrome from the cached server response. The features have no
     * properties, so tapping them opens nothing.
     */
    private FeatureCollection generateAerodromeFeatureData() {
        ArrayList<Feature> featureList = new ArrayList<>();
        ArrayList<Aerodromes> aerodromesList = CurrentServerResponse.getInstance().getAerodromes();
        if (aerodromesList != null && aerodromesList.size() > 0) {
            for (Aerodromes aerodromes : aerodromesList) {
                Feature feature = Feature.fromGeometry(Point.fromLngLat(aerodromes.getLongitude(), aerodromes.getLatitude()));
                featureList.add(feature);
            }
        }

        return FeatureCollection.fromFeatures(featureList);
    }

    /**
     * Loads the current region's mile markers from the asset "regions/<index + 1>.json", so index
     * 0 reads "regions/1.json". A negative index yields an empty collection. Each reference is
     * split into three lines for the label. "XX 12345678" becomes "XX\n1234\n5678". Without a
     * space, a reference longer than 8 keeps its last 8 characters as two groups of 4, so
     * "AB12345678" becomes "AB\n1234\n5678". A reference of 8 characters or fewer is shown
     * unchanged.
     */
    private FeatureCollection generateMileMarkersFeatureData() {
        ArrayList<Feature> featureList = new ArrayList<>();
        int currentRegionIndex = MyApplication.getInstance().getCurrentRegionIndex();
        if (currentRegionIndex >= 0) {
            try {
                Gson gson = new Gson();
                RegionData regionData = gson.fromJson(Utilities.loadDataFromAsset(HomeActivity.this, "regions/" + String.valueOf(currentRegionIndex + 1) + ".json"), RegionData.class); // Loads region data into Gson's RegionData class
                if (regionData != null) {
                    for (RegionDataFeature regionDataFeature : regionData.getFeatures()) {
                        if (regionDataFeature != null) {
                            Feature feature = Feature.fromGeometry(Point.fromLngLat(regionDataFeature.getLng(), regionDataFeature.getLat()));
                            String reference = regionDataFeature.getReference();
                            if (reference != null) {
                                int firstSpaceIndex = reference.indexOf(" ");
                                if (firstSpaceIndex != -1) {
                                    String stateAbbreviation = reference.substring(0, firstSpaceIndex);
                                    // A reference too short after its first space throws here. The
                                    // catch below then ends the pass, and only the features added
                                    // so far are returned.
                                    String county = reference.substring(firstSpaceIndex + 1, firstSpaceIndex + 5);
                                    String theRef = reference.substring(firstSpaceIndex + 5, firstSpaceIndex + 9);
                                    String newReference = stateAbbreviation + "\n" + county + "\n" + theRef;
                                    feature.addStringProperty("reference", newReference);
                                } else {
                                    int length = reference.length();
                                    if (length > 8) {
                                        String stateAbbreviation = reference.substring(0, length - 8);
                                        String county = reference.substring(length - 8, length - 4);
                                        String theRef = reference.substring(length - 4, length);
                                        String newReference = stateAbbreviation + "\n" + county + "\n" + theRef;
                                        feature.addStringProperty("reference", newReference);
                                    } else {
                                        feature.addStringProperty("reference", reference);
                                    }
                                }
                            }
                            // Markers without a reference are still added, as icons with no label.
                            featureList.add(feature);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return FeatureCollection.fromFeatures(featureList);
    }

    private void addMileMarkersSource() {
        if (gMapboxMap == null) {
            return;
        }

        // The layer is removed before its source because the style will not remove a source that a
        // layer still uses. Removing both first lets this run again after a region change without
        // duplicate ids.
        gMapStyle.removeLayer("milemarker");

        gMapStyle.removeSource("mm_list");

        // Re-adding the image under the same id replaces it, so repeated calls are harmless.
        gMapStyle.addImage("mm-icon-id", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.rsda_mile_marker)));

        FeatureCollection mileMarkersData = generateMileMarkersFeatureData();

        GeoJsonSource mileMarkersSource = new GeoJsonSource(
                "mm_list",
                mileMarkersData,
                new GeoJsonOptions().withCluster(false)

        );

        gMapStyle.addSource(mileMarkersSource);
        //add marker layer to map
        mileMarkersLayer = new SymbolLayer("milemarker", "mm_list");
        // The label shows the three-line reference over the marker icon. Overlap is allowed so
        // every marker stays visible.
        mileMarkersLayer.setProperties(
                textField(Expression.toString(Expression.get("reference"))),
                textSize(12f),
                textColor(Color.WHITE),
                textIgnorePlacement(true),
                textFont(new String[]{"DIN Offc Pro Medium", "Arial Unicode MS Regular"}),
                iconImage("mm-icon-id"),
                textAllowOverlap(true)
        );
        gMapStyle.addLayer(mileMarkersLayer);

    }

    /**
     * Can be called at any time by the aerodrome feed, so it also checks that the style is fully
     * loaded. When it is not, nothing is drawn until the feed's next change notification.
     */
    private void addAerodromeSource() {
        if (gMapboxMap == null) {
            return;
        }

        if (gMapStyle == null || !gMapStyle.isFullyLoaded()) {
            return;
        }

        // Layer before source, for the same reason as in addMileMarkersSource.
        gMapStyle.removeLayer("aerodrome");

        gMapStyle.removeSource("aerodrome_list");

        gMapStyle.addImage("aerodrome-icon-id", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_layer_aerodrome)));

        FeatureCollection aerodromeData = generateAerodromeFeatureData();

        GeoJsonSource aerodromeSource = new GeoJsonSource(
                "aerodrome_list",
                aerodromeData,
                new GeoJsonOptions().withCluster(false)

        );

        gMapStyle.addSource(aerodromeSource);
        //add marker layer to map
        aerodromeLayer = new SymbolLayer("aerodrome", "aerodrome_list");
        aerodromeLayer.setProperties(
                iconImage("aerodrome-icon-id")
        );
        gMapStyle.addLayer(aerodromeLayer);

    }

    /**
     * Rebuilds every event layer in order. parseEmergencyRS first updates the dash and closed ids
     * so generateFeatureData classifies events with current values. Old layers are removed before
     * the source they use. Then the source, the road status and damage feature symbol layers, four
     * cluster circle bands, the count labels and the dashed line layer are added.
     */
    private void addClusteredGeoJsonSource() {
        // The style callback draws the events again once the style has loaded.
        if (gMapboxMap == null || gMapStyle == null) {
            return;
        }
        // Must run before generateFeatureData, which reads dashPolylineID and closedOrImpassableID
        // while drawing.
        parseEmergencyRS();
        gMapStyle.addImage("rs-icon-id", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_road_status)));
        gMapStyle.addImage("df-icon-id", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ic_damage_feature)));

        FeatureCollection eventListData = generateFeatureData();

        // Each row is {lowest cluster size, circle colour}, ordered from the largest threshold
        // down to 1.
        int[][] layers = new int[][]{
                new int[]{100, ContextCompat.getColor(HomeActivity.this, android.R.color.holo_purple)},
                new int[]{50, ContextCompat.getColor(HomeActivity.this, android.R.color.holo_red_dark)},
                new int[]{20, ContextCompat.getColor(HomeActivity.this, com.mapbox.mapboxsdk.R.color.mapbox_blue)},
                new int[]{1, ContextCompat.getColor(HomeActivity.this, R.color.colorGray)}
        };

        // Layer ids must be unique in a style, so each layer from an earlier redraw is removed
        // before it is added again.
        gMapStyle.removeLayer("unclustered-rs-points"); //remove road status layer
        gMapStyle.removeLayer("unclustered-df-points"); //remove damage feature layer
        gMapStyle.removeLayer("count");
        for (int i = 0; i < layers.length; i++) {
            //Remove clusters' circles
            gMapStyle.removeLayer("cluster-" + i);
        }

        // On the first run there is no source yet, so nothing is removed.
        if (eventListSource != null) {
            gMapStyle.removeSource("event_list");
        }

        // Points closer than 50 px are merged into clusters up to zoom 14. Above that zoom every
        // event is drawn on its own.
        eventListSource = new GeoJsonSource(
                "event_list",
                eventListData,
                new GeoJsonOptions()
                        .withCluster(true)
                        .withClusterMaxZoom(14)
                        .withClusterRadius(50)
        );

        gMapStyle.addSource(eventListSource);

        //add road status marker layer to map
        SymbolLayer unclusteredRSEventListLayer = new SymbolLayer("unclustered-rs-points", "event_list");
        unclusteredRSEventListLayer.setProperties(
                iconImage("rs-icon-id")
        );

        // Only road status features that are not clusters get the road status icon. A feature
        // whose typeId matches neither constant appears only inside clusters.
        unclusteredRSEventListLayer.setFilter(
                all(
                        eq(
                                get("typeId"), Resource.ID_ROAD_STATUS
                        ),
                        not(has("cluster")))
        );
        gMapStyle.addLayer(unclusteredRSEventListLayer);

        //add damage feature marker layer to map
        SymbolLayer unclusteredDFEventListLayer = new SymbolLayer("unclustered-df-points", "event_list");
        unclusteredDFEventListLayer.setProperties(
                iconImage("df-icon-id")
        );

        unclusteredDFEventListLayer.setFilter(
                all(
                        eq(
                                get("typeId"), Resource.ID_DAMAGE_FEATURE
                        ),
                        not(has("cluster")))
        );
        gMapStyle.addLayer(unclusteredDFEventListLayer);


        for (int i = 0; i < layers.length; i++) {
            //Add clusters' circles
            gMapStyle.removeLayer("cluster-" + i);
            // One circle layer per band, named "cluster-0" to "cluster-3", each filtered to its
            // own range of point_count.
            CircleLayer circles = new CircleLayer("cluster-" + i, "event_list");
            circles.setProperties(
                    circleColor(layers[i][1]),
                    circleRadius(18f)
            );

            // Clusters get one circle colour per count band from the table above. Index 0 takes
            // counts of 100 and up. Every later index keeps counts from its own threshold up to
            // below the previous one. For example, i = 1 takes 50..99, i = 2 takes 20..49 and
            // i = 3 takes 1..19.
            Expression pointCount = toNumber(get("point_count"));

            // Add a filter to the cluster layer that hides the circles based on "point_count"
            circles.setFilter(
                    i == 0
                            ? all(has("point_count"),
                            gte(pointCount, literal(layers[i][0]))
                    ) : all(has("point_count"),
                            gte(pointCount, literal(layers[i][0])),
                            lt(pointCount, literal((layers[i - 1][0])))
                    )
            );
            // Layers are added in order, so each band's circles sit above the symbol layers added
            // earlier.
            gMapStyle.addLayer(circles);
        }

        //Add the count labels
        SymbolLayer count = new SymbolLayer("count", "event_list");
        // The cluster size is drawn as white text on top of the circles.
        count.setProperties(
                textField(Expression.toString(get("point_count"))),
                textSize(12f),
                textColor(Color.WHITE),
                textIgnorePlacement(true),
                textFont(new String[]{"DIN Offc Pro Medium", "Arial Unicode MS Regular"}),
                textAllowOverlap(true)
        );
        gMapStyle.addLayer(count);

        // The dashed line source is rebuilt from dashLineFeatureList, which generateFeatureData
        // filled just above.
        GeoJsonSource source = new GeoJsonSource("dash_line_source",
                FeatureCollection.fromFeatures(dashLineFeatureList));
        // The dash pattern is measured in line widths: 2.2 on and 1.1 off at width 6 gives 13.2 px
        // dashes and 6.6 px gaps. The line is shifted 4 px down the screen.
        LineLayer lineLayer = new LineLayer("dash_line_layer", "dash_line_source")
                .withProperties(
                        lineWidth(6f),
                        lineColor(dashPolylineColor),
                        lineTranslate(new Float[]{0f, 4f}),
                        lineDasharray(new Float[]{2.2f, 1.1f})
                );

        // Removed and re-added each redraw, layer first, so the ids stay unique.
        gMapStyle.removeLayer("dash_line_layer");
        gMapStyle.removeSource("dash_line_source");
        gMapStyle.addSource(source);
        gMapStyle.addLayer(lineLayer);

    }

    /**
     * Redraws every event. An empty in-memory list falls back to the cached JSON. All annotations
     * are cleared first because feature generation draws the polylines anew. Cluster layers are
     * rebuilt only when at least one event exists. The isFinishing check drops late responses that
     * arrive after the screen has been left for a report screen.
     */
    private void loadEventListOnMap() {
        if (isFinishing()) {
            return;
        }
        ArrayList<EventTuple> roadStatusList = MyApplication.getInstance().roadStatusList;
        ArrayList<EventTuple> damageFeatureList = MyApplication.getInstance().damageFeatureList;
        if (roadStatusList == null || roadStatusList.size() == 0) {
            loadRoadStatusListFromLocal();
            roadStatusList = MyApplication.getInstance().roadStatusList;
        }
        if (damageFeatureList == null || damageFeatureList.size() == 0) {
            loadDamageFeatureListFromLocal();
            damageFeatureList = MyApplication.getInstance().damageFeatureList;
        }
        if (gMapboxMap != null) {
            gMapboxMap.clear();
        }
        if ((roadStatusList != null && roadStatusList.size() > 0) || (damageFeatureList != null && damageFeatureList.size() > 0)) {
            // Returns early inside when the style is not loaded yet. onStyleLoaded calls
            // loadEventListOnMap again once it is.
            addClusteredGeoJsonSource();
        }
    }

    private void setOnMarkerClickListener() {
        // Called from afterDownloadOfflineMapAction, so tap handling starts only after the offline
        // region step ends.
        if (gMapboxMap != null) {
            gMapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                @Override
                public boolean onMapClick(@NonNull LatLng point) {
                    PointF pixel = gMapboxMap.getProjection().toScreenLocation(point);
                    // Takes all rendered features under the tap. Cluster features carry no
                    // "typeId" property, so they are passed over and open nothing.
                    List<Feature> features = gMapboxMap.queryRenderedFeatures(pixel);
                    if (features.size() > 0) {
                        for (Feature f : features) {
                            if (f.properties() != null && f.properties().entrySet() != null) {
                                for (Map.Entry<String, JsonElement> entry : f.properties().entrySet()) {
                                    Log.d("test", String.format("%s = %s", entry.getKey(), entry.getValue()));
                                    // Only the "typeId" entry decides the popup. A value equal to
                                    // the road status id opens the road status popup, which offers
                                    // to create a linked damage feature.
                                    if (entry.getKey().equals("typeId")) {
                                        // A road status, otherwise a damage feature
                                        if(Math.abs(f.getNumberProperty(entry.getKey()).doubleValue() - Resource.ID_ROAD_STATUS) < 0.01) {
                                            // Number properties come back as doubles, which is why
                                            // the test above compares with a tolerance.
                                            // Any other value opens the damage feature popup.
                                            String jsonString = f.getStringProperty("jsonString");
                                            if (jsonString != null) {
                                                Gson gson = new Gson();
                                                try {
                                                    selectedEventTuple = gson.fromJson(jsonString, EventTuple.class);
                                                    if (selectedEventTuple != null) {
                                                        showUpRSPopup();
                                                        return true;
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        } else {
                                            String jsonString = f.getStringProperty("jsonString");
                                            if (jsonString != null) {
                                                Gson gson = new Gson();
                                                try {
                                                    selectedEventTuple = gson.fromJson(jsonString, EventTuple.class);
                                                    if (selectedEventTuple != null) {
                                                        showUpDFPopup();
                                                        return true;
                                                    }
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                        // Once typeId has been handled, the remaining properties
                                        // of this feature are skipped. If no popup opened, the
                                        // loop moves on to the next feature.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Returning false lets the map handle a tap that hit no event.
                    return false;
                }
            });
            // Handles the classic markers added by drawRoadStatus. Their snippet holds the event
            // JSON, and any marker opens the road status popup. Returning true stops the default
            // info window from showing.
            gMapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    String snippet = marker.getSnippet();
                    if(snippet != null){
                        Gson gson = new Gson();
                        try {
                            selectedEventTuple = gson.fromJson(snippet, EventTuple.class);
                            if (selectedEventTuple != null) {
                                showUpRSPopup();
                            }
                        } catch (Exception ex) {

                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * One popup serves both event kinds. For a road status, OK hides it and starts a damage
     * feature linked to selectedEventTuple and cancel just hides it. For a damage feature, only
     * the single OK button shows, and it hides the popup.
     */
    private void setupRSAndDFDetailPopup() {
        tvDetailTitle = (TextView)findViewById(R.id.tv_detail_title);
        tvAgency = (TextView)findViewById(R.id.tv_agency);
        tvType = (TextView)findViewById(R.id.tv_type);
        tvSubtype = (TextView)findViewById(R.id.tv_subtype);
        tvImageAttached = (TextView)findViewById(R.id.tv_image_attached);
        tvLinkedSite = (TextView)findViewById(R.id.tv_linked_site);
        tvSiteID = (TextView)findViewById(R.id.tv_site_id);
        tvMajorEvent = (TextView)findViewById(R.id.tv_major_event);
        tvTimestamp = (TextView)findViewById(R.id.tv_timestamp);
        tvDFCreationCancel = (TextView)findViewById(R.id.tv_df_creation_cancel);
        tvDFCreationOK = (TextView)findViewById(R.id.tv_df_creation_ok);
        tvDFOK = (TextView)findViewById(R.id.tv_df_ok);
        rlRSAndDFDetailPopup = (RelativeLayout)findViewById(R.id.rl_detail_popup);
        llDFCreationConfirm = (LinearLayout)findViewById(R.id.ll_df_creation_confirm);
        llDFCreationButtons = (LinearLayout)findViewById(R.id.ll_df_creation_buttons);

        tvDFCreationCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rlRSAndDFDetailPopup != null) {
                    rlRSAndDFDetailPopup.setVisibility(View.GONE);
                }
            }
        });

        tvDFCreationOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rlRSAndDFDetailPopup != null) {
                    rlRSAndDFDetailPopup.setVisibility(View.GONE);
                }
                newDFAssociateWithRS();
            }
        });

        tvDFOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(rlRSAndDFDetailPopup != null) {
                    rlRSAndDFDetailPopup.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Fills the detail popup from selectedEventTuple. The title is "<subtype> on <roadway>", so
     * "Flooding" and "Main St" give "Flooding on Main St"; with only a roadway it reads " on Main
     * St". The title, type and subtype keep their earlier text when the new event lacks them.
     */
    private void populateDetail() {
        if (selectedEventTuple != null) {
            if(selectedEventTuple.getSubType() != null || selectedEventTuple.getRoadwayName() != null){
                StringBuilder stringBuilder = new StringBuilder();
                if(selectedEventTuple.getSubType() != null){
                    stringBuilder.append(selectedEventTuple.getSubType());
                }

                if(selectedEventTuple.getRoadwayName() != null){
                    stringBuilder.append(" on ");
                    stringBuilder.append(selectedEventTuple.getRoadwayName());
                }
                tvDetailTitle.setText(stringBuilder.toString());
            }

            if (selectedEventTuple.getCreatorAgency() != null && !selectedEventTuple.getCreatorAgency().isEmpty()) {
                tvAgency.setText(selectedEventTuple.getCreatorAgency());
            } else {
                // Events with no creator agency show the configured "data_source" name.
                tvAgency.setText(Configurations.getConfigurations().getString("data_source","Example Agency"));
            }

            if (selectedEventTuple.getType() != null) {
                tvType.setText(selectedEventTuple.getType());
            }

            if (selectedEventTuple.getSubType() != null) {
                tvSubtype.setText(selectedEventTuple.getSubType());
            }

            // "Yes" only when the event has at least one RSDA attachment.
            if (selectedEventTuple.getExtensions() != null && selectedEventTuple.getExtensions().getRsda() != null && selectedEventTuple.getExtensions().getRsda().getAttachment() != null && selectedEventTuple.getExtensions().getRsda().getAttachment().size() > 0) {
                tvImageAttached.setText(getString(R.string.yes));
            } else {
                tvImageAttached.setText(getString(R.string.no));
            }

            tvSiteID.setText(String.valueOf(selectedEventTuple.getId()));

            if (selectedEventTuple.getLinkedEvents() != null && selectedEventTuple.getLinkedEvents().size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                // Null ids are skipped and the rest are joined with ", ", so [3, null, 8] shows as
                // "3, 8". No linked ids shows the "n/a" string.
                for (Integer eventId : selectedEventTuple.getLinkedEvents()) {
                    if (eventId != null) {
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append(", ");
                            stringBuilder.append(eventId);
                        } else {
                            stringBuilder.append(eventId);
                        }
                    }
                }
                tvLinkedSite.setText(stringBuilder.toString());
            } else {
                tvLinkedSite.setText(getString(R.string.na));
            }

            if (selectedEventTuple.getMajorEvent() != null && !selectedEventTuple.getMajorEvent().isEmpty()) {
                tvMajorEvent.setText(selectedEventTuple.getMajorEvent());
            } else {
                tvMajorEvent.setText(getString(R.string.none));
            }

            // The start date is in seconds. It is multiplied by 1000 to get milliseconds and
            // formatted as a 12-hour time in the device locale.
            String date = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.getDefault()).format(selectedEventTuple.getStartDate() * 1000L);
            tvTimestamp.setText(date);
        }
    }

    /**
     * Road status variant: shows the prompt to create a linked damage feature and its buttons, and
     * hides the plain OK.
     */
    private void showUpRSPopup() {
        if (selectedEventTuple != null) {
            rlRSAndDFDetailPopup.setVisibility(View.VISIBLE);
            llDFCreationConfirm.setVisibility(View.VISIBLE);
            llDFCreationButtons.setVisibility(View.VISIBLE);
            tvDFOK.setVisibility(View.GONE);
            populateDetail();
        }
    }

    /**
     * Damage feature variant: hides the creation prompt and shows only the plain OK.
     */
    private void showUpDFPopup(){
        if (selectedEventTuple != null) {
            rlRSAndDFDetailPopup.setVisibility(View.VISIBLE);
            llDFCreationConfirm.setVisibility(View.GONE);
            llDFCreationButtons.setVisibility(View.GONE);
            tvDFOK.setVisibility(View.VISIBLE);
            populateDetail();
        }
    }

    /**
     * Forwards creation to the MapView, then waits for the map. onMapReady stores the map, sets
     * the compass offset, restores the camera and adds the long-press handler. The nested
     * onStyleLoaded then sets up the cache, offline region, tile layers and events in that order.
     */
    private void setupMap(Bundle savedInstanceState) {
        Convert.mDensity = getResources().getDisplayMetrics().density;
        // This contains the MapView in XML and needs to be called after the access token is configured.
        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                gMapboxMap = mapboxMap;
                gMapboxMap.getUiSettings().setLogoEnabled(false);
                gMapboxMap.getUiSettings().setAttributionEnabled(false);
                // The compass sits lower, at 100dp from the top, when WTA is enabled, and at 25dp
                // otherwise.
                if (Configurations.getConfigurations().getBoolean("EnableWTA", false)) {
                    gMapboxMap.getUiSettings().setCompassMargins(0, Convert.dpToPx(100), (int) (gMapboxMap.getWidth() - Convert.dpToPx(64)), 0);
                } else {
                    gMapboxMap.getUiSettings().setCompassMargins(0, Convert.dpToPx(25), (int) (gMapboxMap.getWidth() - Convert.dpToPx(64)), 0);
                }

                // Create map styles
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // From here on gMapStyle is set, and the source and layer helpers below
                        // can run.
                        gMapStyle = style;
                        // The ambient cache limit of 200,000,000 bytes is set once. The stored
                        // flag is switched off first, so the setting is not repeated on later
                        // starts.
                        if (Configurations.getConfigurations().getBoolean("set_maximum_cache_size", true)) {
                            Configurations.setBoolean("set_maximum_cache_size", false);
                            if (offlineManager == null) {
                                offlineManager = OfflineManager.getInstance(HomeActivity.this);
                            }
                            offlineManager.setMaximumAmbientCacheSize(200000000L, new OfflineManager.FileSourceCallback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError(@NonNull String message) {

                                }
                            });
                        }
                        // A download happens only when offline maps are enabled, a region has been
                        // chosen and its tiles are not yet stored. Otherwise location and tap
                        // handling start at once. On the download path they start when the
                        // deletion or download ends or fails.
                        if (Configurations.getConfigurations().getBoolean("EnableOffline", true) && MyApplication.getInstance().getCurrentRegionIndex() != -1 && !MyApplication.getInstance().isOfflineMapDownloaded()) {
                            offlineMapManager();
                        } else {
                            afterDownloadOfflineMapAction();
                        }

                        // Each tile helper also checks its own setting, so entering this block
                        // does not mean both layers are added.
                        if(Configurations.getConfigurations().getBoolean("EnableRoadConditionTiles", true) || !Configurations.getConfigurations().getString("android_mile_marker_url", "").isEmpty()) {
                            addRoadConditionTile();
                            addMileMarkerTile();
                        }

                        // Runs after the style exists so addClusteredGeoJsonSource can add its
                        // layers. Earlier calls returned early.
                        loadEventListOnMap();
                    }
                });

                // Returns to the camera saved by onPause or by the report buttons. Otherwise the
                // configured default centre and zoom are used.
                if (MyApplication.getInstance().currentMapTarget != null) {
                    // Create a new CameraPosition
                    CameraPosition position = new CameraPosition.Builder()
                            .target(MyApplication.getInstance().currentMapTarget) // Sets the new camera position
                            .zoom(MyApplication.getInstance().currentMapZoom) // Sets the zoom
                            .build(); // Creates a CameraPosition from the builder
                    gMapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                    Log.d("map", "moveCamera to currentMapTarget");
                } else {
                    // Create a new CameraPosition
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(Configurations.LATITUDE_DEFAULT, Configurations.LONGITUDE_DEFAULT)) // Sets the new camera position
                            .zoom(Configurations.ZOOM_DEFAULT) // Sets the zoom
                            .build(); // Creates a CameraPosition from the builder
                    gMapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                    Log.d("map", "moveCamera to DEFAULT");
                }
                gMapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
                    @Override
                    public boolean onMapLongClick(@NonNull LatLng point) {
                        // A long press looks up the road condition at that point only when the
                        // popup feature is enabled. Returning true consumes the press.
                        if (Configurations.getConfigurations().getBoolean("EnableFeatureRoadConditionPopUp", false) && mapView != null) {
                            double latitude = point.getLatitude();
                            double longitude = point.getLongitude();
                            double zoom = gMapboxMap.getCameraPosition().zoom;
                            checkRoadConditionAndShowPopUp(latitude, longitude, zoom);

                            return true;
                        }
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Adds server-rendered road condition tiles as a 256 px raster layer. The {x}, {y} and {z}
     * placeholders are filled by the map for each tile. "2.1.0" is the TileJSON version string the
     * TileSet requires. Called once per style load, so the fixed ids are not reused.
     */
    private void addRoadConditionTile() {
        if(Configurations.getConfigurations().getBoolean("enable_road_condition_tile", true)) {
            String apiUrl = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/");
            String currentRoadConditionUrl = apiUrl + "map/mapWta/{x}/{y}/{z}";
            // Create new TileSet
            TileSet tileSet = new TileSet("2.1.0", currentRoadConditionUrl);
            // Create new RasterSource
            RasterSource rasterSource = new RasterSource("road_condition_source", tileSet, 256);
            // Create new RasterLayer
            RasterLayer rasterLayer = new RasterLayer("road_condition_layer", "road_condition_source");
            gMapStyle.addSource(rasterSource);
            gMapStyle.addLayer(rasterLayer);
        }
    }

    /**
     * Adds the online mile marker tiles, then the offline symbol list, then applies visibility.
     * This order ensures toggleMileMarkerLayer finds both layers.
     */
    private void addMileMarkerTile() {
        String androidMileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
        if (!androidMileMarkerUrl.isEmpty()) {
            TileSet tileSet = new TileSet("2.1.0", androidMileMarkerUrl);
            // Create new RasterSource
            RasterSource rasterSource = new RasterSource("mile_marker_source", tileSet, 256);
            // Create new RasterLayer
            RasterLayer rasterLayer = new RasterLayer("mile_marker_layer", "mile_marker_source");

            gMapStyle.addSource(rasterSource);
            gMapStyle.addLayer(rasterLayer);

            addMileMarkersSource();
            toggleMileMarkerLayer();
        }
    }

    private void setupSubmitStatusPopup() {
        rlSubmitStatusPopup = (RelativeLayout) findViewById(R.id.rl_submit_status_popup);
        ivSubmitStatus = (ImageView)findViewById(R.id.iv_submit_status);
        tvSubmitStatus = (TextView)findViewById(R.id.tv_submit_status);
        // Hides the save result popup after its delay.
        submitStatusRunnable = new Runnable() {
            public void run() {
                // action after 3 seconds
                rlSubmitStatusPopup.setVisibility(View.GONE);
            }
        };
        // Used after a 4xx save failure. It hides the popup, then offers login or guest, or, when
        // guest login is disabled, wipes the stored credentials and opens the login screen,
        // matching the shared error listener.
        submitStatusTokenExpiredRunnable =  new Runnable() {
            public void run() {
                // action after 3 seconds
                rlSubmitStatusPopup.setVisibility(View.GONE);
                if(Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)) {
                    showDialog("", getString(R.string.session_expired_confirm_msg), getString(R.string.log_in), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoActivity(HomeActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }, getString(R.string.as_guest), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, false);
                } else {
                    showToastMessage(getString(R.string.message_invalid_token_and_logout_message));
                    MyApplication.getInstance().setToken("");
                    MyApplication.getInstance().setUserName("");
                    MyApplication.getInstance().setId(0);
                    MyApplication.getInstance().setExpiresTime(0);
                    gotoActivity(HomeActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        };
    }

    /**
     * Builds the adapter for the open group. Rows are drawn from selectedGroup by the adapter's
     * own getCount and getView, so the name map list here only meets SimpleAdapter's constructor.
     * Returns null when no group is selected.
     */
    private StatusSelectionListAdapter getStatusSelectionMenuAdapter() {
        if (selectedGroup != null && selectedGroup.getStatuses() != null) {
            List<Map<String, String>> adapterList = new ArrayList<Map<String, String>>();

            for (int i = 0; i < selectedGroup.getStatuses().size(); i++) {
                Status status = selectedGroup.getStatuses().get(i);
                if (status != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("tv_area_selection_name", status.getStatusName());
                    adapterList.add(map);
                }
            }

            return new StatusSelectionListAdapter(HomeActivity.this, adapterList, R.layout.item_area_selection_menu, new String[]{"tv_area_selection_name"}, new int[]{R.id.tv_area_selection_name});
        }

        return null;
    }

    /**
     * Parses the stored WTA config and sorts it in place on the shared MyApplication object, so
     * every reader sees the same order. Groups are ordered by their group's sortOrder and statuses
     * inside each group by their own sortOrder: sort orders 3, 1, 2 become 1, 2, 3. Missing data
     * compares as equal, and because Collections.sort is stable those items keep their relative
     * order.
     */
    private void loadDataAndSort() {
        String jsonString = MyApplication.getInstance().getWTAConfig();
        Gson gson = new GsonBuilder().serializeNulls().create();
        MyApplication.getInstance().getWTAConfigResponse = gson.fromJson(jsonString, GetWTAConfigResponse.class);

        // When the stored text parses to null, the field becomes null and no setting rows are
        // built from it.
        getWTAConfigResponse = MyApplication.getInstance().getWTAConfigResponse;

        if (getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null) {
            Comparator<StatusGroup> groupComparator = new Comparator<StatusGroup>() {
                @Override
                public int compare(StatusGroup areaGroup1, StatusGroup areaGroup2) {
                    try {
                        if (areaGroup1 != null && areaGroup2 != null && areaGroup1.getGroup() != null && areaGroup2.getGroup() != null) {
                            return areaGroup1.getGroup().getSortOrder() - areaGroup2.getGroup().getSortOrder();
                        }
                    } catch (Exception e) {
                    }
                    return 0;
                }
            };
            Collections.sort(getWTAConfigResponse.getStatusGroups(), groupComparator);

            Comparator<Status> statusComparator = new Comparator<Status>() {
                @Override
                public int compare(Status status1, Status status2) {
                    try {
                        if (status1 != null && status2 != null && status1.getSortOrder() != null && status2.getSortOrder() != null) {
                            // The difference of the sortOrders gives ascending order.
                            return status1.getSortOrder() - status2.getSortOrder();
                        }
                    } catch (Exception e) {
                    }
                    return 0;
                }
            };

            for (StatusGroup statusGroup : getWTAConfigResponse.getStatusGroups()) {
                if (statusGroup != null && statusGroup.getStatuses() != null) {
                    Collections.sort(statusGroup.getStatuses(), statusComparator);
                }
            }
        }
    }

    /**
     * Adds one setting row for a group and tags both the row and its clickable part with the
     * group. The row shows the placeholder until statuses are chosen. A null group adds no row at
     * all.
     */
    private void addViewToSettingPopup(StatusGroup statusGroup, String placeholder) {
        if (statusGroup != null) {
            View view = LayoutInflater.from(this).inflate(R.layout.item_setting_status, null);
            TextView tvGroupName = (TextView) view.findViewById(R.id.tv_setting_group_name);
            TextView tvStatusName = (TextView) view.findViewById(R.id.tv_setting_status_name);
            LinearLayout llStatusName = (LinearLayout) view.findViewById(R.id.ll_setting_status_name);
            if (statusGroup.getGroup() != null) {
                tvGroupName.setText(statusGroup.getGroup().getName());
            }
            if (placeholder != null) {
                tvStatusName.setHint(placeholder);
            }
            view.setTag(statusGroup);
            llStatusName.setTag(statusGroup);

            if (settingStatusNameOnClickListener == null) {
                settingStatusNameOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is set only on the status-name part of each row, so v is
                        // that LinearLayout. Its tag is the group.
                        llSelectedSettingStatusName = (LinearLayout) v;
                        selectedGroup = (StatusGroup) v.getTag();
                        int selectedIndex = -1;
                        // The working copy is rebuilt from the Status objects, so each open starts
                        // from the last committed choice. The first selected index is kept for
                        // scrolling.
                        statusSelections.clear();
                        if (selectedGroup != null && selectedGroup.getStatuses() != null) {
                            for (int i = 0; i < selectedGroup.getStatuses().size(); i++) {
                                Status status = selectedGroup.getStatuses().get(i);
                                statusSelections.add(status.isSelected());
                                if (status.isSelected() && selectedIndex == -1) {
                                    selectedIndex = i;
                                }
                            }
                        }

                        setupStatusSelectionList();

                        // Scrolls the list so the first already-selected status is in view.
                        if (selectedIndex != -1 && lvStatusSelection != null) {
                            lvStatusSelection.setSelection(selectedIndex);
                        }

                        llStatusSelections.setVisibility(View.VISIBLE);
                    }
                };
            }
            llStatusName.setOnClickListener(settingStatusNameOnClickListener);
            llSettingStatuses.addView(view);
        }
    }

    /**
     * Rebuilds the setting rows. The child order is fixed: group rows first, then the comment
     * view, then an invisible "extra" row. Every loop that runs to getChildCount() - 2, and every
     * getChildAt(count - 2) comment lookup, relies on this layout. Nothing is built when the WTA
     * config is missing.
     */
    private void initRoadConditionSettingPopup() {
        String jsonString = Configurations.getConfigurations().getString("RoadConditionStatusItem", "[]");
        Gson gson = new GsonBuilder().serializeNulls().create();

        if (getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null) {
            llSettingStatuses.removeAllViews();
            // Backend mode lists every configured group in config order. The group named "Overall
            // Status", matched ignoring case, gets the "no report" placeholder and the rest get
            // "none selected".
            if (Configurations.getConfigurations().getBoolean("RoadConditionStatusItemFromBackend", true)) {
                for (StatusGroup statusGroup : getWTAConfigResponse.getStatusGroups()) {
                    if (statusGroup.getGroup() != null && statusGroup.getGroup().getName().equalsIgnoreCase("Overall Status")) {
                        addViewToSettingPopup(statusGroup, getString(R.string.no_report));
                    } else {
                        addViewToSettingPopup(statusGroup, getString(R.string.none_selected));
                    }
                }
            } else {
                // Config mode follows the order of the "RoadConditionStatusItem" list and matches
                // each item to a group by name, ignoring case. An item with no matching group adds
                // no row.
                roadConditionStatusItems = gson.fromJson(jsonString, new TypeToken<List<RoadConditionStatusItem>>() {
                }.getType());
                if (roadConditionStatusItems != null) {
                    for (RoadConditionStatusItem roadConditionStatusItem : roadConditionStatusItems) {
                        String groupName = roadConditionStatusItem.getGroupName();
                        StatusGroup curGroup = null;
                        for (StatusGroup statusGroup : getWTAConfigResponse.getStatusGroups()) {
                            if (statusGroup.getGroup() != null && statusGroup.getGroup().getName().equalsIgnoreCase(groupName)) {
                                curGroup = statusGroup;
                                break;
                            }
                        }
                        addViewToSettingPopup(curGroup, roadConditionStatusItem.getPlaceholder());
                    }
                }
            }

            // The comment view is always added, even when hidden, so the "- 2" positions hold.
            View commentView = LayoutInflater.from(this).inflate(R.layout.item_setting_comment, null);
            llSettingStatuses.addView(commentView);

            if (Configurations.getConfigurations().getBoolean("EnableWTACommentsField", true) == true) {
                commentView.setVisibility(View.VISIBLE);
            } else {
                commentView.setVisibility(View.GONE);
            }

            // The invisible last row keeps the child layout the "- 2" loops expect.
            View extraView = LayoutInflater.from(this).inflate(R.layout.item_setting_status, null);
            TextView tvGroupName = (TextView) extraView.findViewById(R.id.tv_setting_group_name);
            tvGroupName.setText("extra");
            extraView.setVisibility(View.INVISIBLE);
            llSettingStatuses.addView(extraView);
        }
    }

    /**
     * Wires the setting popup. Back hides it, Clear resets every row and the comment, and Save
     * validates and then submits.
     */
    private void setupSettingPopup() {
        tvSettingGroupName = (TextView) findViewById(R.id.tv_setting_group_name);
        tvSettingGroupDescription = (TextView) findViewById(R.id.tv_setting_group_description);
        flSettingPopup = (FrameLayout) findViewById(R.id.fl_setting_popup);
        llSettingStatuses = (LinearLayout) findViewById(R.id.ll_setting_statuses);

        ImageView ivSettingBack = (ImageView) findViewById(R.id.iv_setting_back);
        ivSettingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flSettingPopup.setVisibility(View.GONE);
            }
        });

        initRoadConditionSettingPopup();

        TextView tvSettingClear = (TextView) findViewById(R.id.tv_setting_clear);
        TextView tvSettingSave = (TextView) findViewById(R.id.tv_setting_save);

        tvSettingClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSettingLayout();
            }
        });

        tvSettingSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean emptyWarning = false;
                // Save is blocked when a group with minSelectedItems above 0 still has empty
                // summary text. The warning popup shows for 3 s.
                for (int i = 0; i < llSettingStatuses.getChildCount() - 2; i++) {
                    View v = llSettingStatuses.getChildAt(i);
                    StatusGroup statusGroup = (StatusGroup)v.getTag();
                    TextView tvStatusName = (TextView)v.findViewById(R.id.tv_setting_status_name);
                    if (statusGroup != null && statusGroup.getGroup() != null && statusGroup.getGroup().getMinSelectedItems() > 0 && tvStatusName.getText().toString().isEmpty()) {
                        emptyWarning = true;
                        break;
                    }
                }

                if (emptyWarning) {
                    ivSubmitStatus.setImageResource(R.drawable.ic_failed);
                    tvSubmitStatus.setText(R.string.submit_wta_empty_warning);
                    rlSubmitStatusPopup.setVisibility(View.VISIBLE);
                    rlSubmitStatusPopup.getHandler().postDelayed(submitStatusRunnable, 3000);
                } else {
                    saveSettingLayout();
                }
            }
        });
    }

    /**
     * A new adapter is made each time a group opens, so it reflects selectedGroup and the fresh
     * statusSelections copy.
     */
    private void setupStatusSelectionList() {
        lvStatusSelection = (ListView) findViewById(R.id.lv_status_selection);
        statusSelectionListAdapter = getStatusSelectionMenuAdapter();
        lvStatusSelection.setAdapter(statusSelectionListAdapter);
    }

    /**
     * Cancel closes the list and drops the working copy. Done copies it into the group's Status
     * objects and writes the row summary: up to three names joined with ", ", such as "Icy, Snow";
     * four or more show the count string instead.
     */
    private void setupStatusSelection() {
        llStatusSelections = (LinearLayout) findViewById(R.id.ll_status_selections);
        TextView tvStatusSelectionCancel = (TextView) findViewById(R.id.tv_status_selection_cancel);
        TextView tvStatusSelectionDone = (TextView) findViewById(R.id.tv_status_selection_done);

        tvStatusSelectionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llStatusSelections.setVisibility(View.GONE);
            }
        });

        tvStatusSelectionDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGroup != null) {
                    if (selectedGroup.getStatuses() != null) {
                        for (int i = 0; i < selectedGroup.getStatuses().size(); i++) {
                            Status status = selectedGroup.getStatuses().get(i);
                            // The index guard keeps a shorter working copy from going out of
                            // range. Statuses past its end keep their earlier state.
                            if (i < statusSelections.size()) {
                                status.setSelected(statusSelections.get(i));
                            }
                        }
                    }

                    if (llSelectedSettingStatusName != null) {
                        TextView tvSettingStatusName = (TextView) llSelectedSettingStatusName.findViewById(R.id.tv_setting_status_name);
                        StringBuilder stringBuilder = new StringBuilder();
                        int count = 0;
                        for (Status status : selectedGroup.getStatuses()) {
                            if (status.isSelected()) {
                                if (!stringBuilder.toString().isEmpty()) {
                                    stringBuilder.append(", ");
                                }
                                stringBuilder.append(status.getStatusName());
                                count++;
                            }
                        }

                        // With more than three selected, for example 4, the summary uses the
                        // items_with_count text with 4 instead of the list of names.
                        if (count > 3) {
                            tvSettingStatusName.setText(getString(R.string.items_with_count, count));
                        } else {
                            tvSettingStatusName.setText(stringBuilder.toString());
                        }
                    }
                }
                llStatusSelections.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears the summary text and every selected flag in all group rows, then empties the comment
     * box two children from the end.
     */
    private void clearSettingLayout() {
        for(int i = 0; i < llSettingStatuses.getChildCount() - 2; i++) {
            View v = llSettingStatuses.getChildAt(i);
            StatusGroup statusGroup = (StatusGroup)v.getTag();
            TextView tvStatusName = (TextView)v.findViewById(R.id.tv_setting_status_name);
            tvStatusName.setText("");
            if (statusGroup != null && statusGroup.getStatuses() != null) {
                for (Status status : statusGroup.getStatuses()) {
                    status.setSelected(false);
                }
            }
        }

        if (llSettingStatuses.getChildCount() >= 2) {
            View v = llSettingStatuses.getChildAt(llSettingStatuses.getChildCount() - 2);
            EditText etComment = (EditText) v.findViewById(R.id.et_comment);
            if (etComment != null) {
                etComment.setText("");
            }
        }
    }

    /**
     * Collects the selected status ids from every group row, the WTA id from the long-press
     * detail, the time in seconds, the user name and the comment, then posts them. The row texts
     * are blanked while the ids are collected, whatever the send result.
     */
    private void saveSettingLayout() {
        if (updateWTAConditionsRequest == null) {
            updateWTAConditionsRequest = new UpdateWTAConditionsRequest();
        }

        // The reused request is emptied first so ids from an earlier save do not carry over.
        updateWTAConditionsRequest.getStatusIds().clear();
        updateWTAConditionsRequest.getWtaIds().clear();

        for(int i = 0; i < llSettingStatuses.getChildCount() - 2; i++) {
            View v = llSettingStatuses.getChildAt(i);
            StatusGroup statusGroup = (StatusGroup)v.getTag();
            TextView tvStatusName = (TextView)v.findViewById(R.id.tv_setting_status_name);
            tvStatusName.setText("");
            if (statusGroup != null && statusGroup.getStatuses() != null) {
                for (Status status : statusGroup.getStatuses()) {
                    if (status.isSelected()) {
                        updateWTAConditionsRequest.getStatusIds().add(status.getId());
                    }
                }
            }
        }

        if (roadConditionDetail != null) {
            updateWTAConditionsRequest.getWtaIds().add(roadConditionDetail.getWtaId());
        }
        // Milliseconds divided by 1000 give Unix seconds, for example 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        updateWTAConditionsRequest.setTimestamp(System.currentTimeMillis() / 1000L);
        updateWTAConditionsRequest.setUserIdentity(MyApplication.getInstance().getUserName());

        if (llSettingStatuses.getChildCount() >= 2) {
            View v = llSettingStatuses.getChildAt(llSettingStatuses.getChildCount() - 2);
            EditText etComment = (EditText) v.findViewById(R.id.et_comment);
            if (etComment != null) {
                updateWTAConditionsRequest.setComments(etComment.getText().toString());
            } else {
                updateWTAConditionsRequest.setComments("");
            }
        }

        // Both listeners in sendSubmitWTAConditionsRequest close this dialog.
        showProgressDialog();
        Gson gson = new GsonBuilder().serializeNulls().create();
        String data = gson.toJson(updateWTAConditionsRequest);

        String apiUrl = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/");
        String url = apiUrl + "api/wta/UpdateWTAConditions";

        sendSubmitWTAConditionsRequest(url, data);
    }

    /**
     * Writes the saved comment into the cached WTA list and saves the whole list again. The first
     * area holding a condition with the given WTA id is updated, and the search stops there. A
     * null comment changes nothing.
     */
    private void setCommentsByWtaId(long wtaId, String comments) {
        if (comments == null) {
            return;
        }
        ArrayList<WTAArea> wtaResponse = MyApplication.getInstance().getWTAResponse;
        if (wtaResponse != null) {
            for (WTAArea wtaArea : wtaResponse) {
                if (wtaArea == null) {
                    continue;
                }
                boolean found = false;
                List<Condition> conditionList = wtaArea.getConditions();
                if (conditionList != null) {
                    for (Condition condition : conditionList) {
                        if (condition != null && condition.getWta() != null) {
                            if (wtaId == condition.getWta().getId()) {
                                condition.setComments(comments);
                                found = true;
                                break;
                            }
                        }
                    }
                }

                if (found) {
                    Gson gson = new GsonBuilder().serializeNulls().create();
                    MyApplication.getInstance().setWTA(gson.toJson(wtaResponse));
                    break;
                }
            }
        }
    }

    /**
     * Posts the WTA update. On success the comment is mirrored into the cached list and a saved
     * popup shows for 3 s. On any failure the request is queued for resubmission. A 4xx reply then
     * leads to the session-expired flow, and any other failure to the plain failure popup.
     */
    private void sendSubmitWTAConditionsRequest(String url, String requestString) {
        // Request a string response from the provided URL.
        ServerDelegate.postStringRequest(url, requestString, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                closeProgressDialog();
                // roadConditionDetail was set by the long press that opened this popup. Its WTA id
                // keys the cached comment update.
                setCommentsByWtaId(roadConditionDetail.getWtaId(), updateWTAConditionsRequest.getComments());
                flSettingPopup.setVisibility(View.GONE);
                ivSubmitStatus.setImageResource(R.drawable.ic_saved);
                tvSubmitStatus.setText(R.string.submit_wta_successfully);
                rlSubmitStatusPopup.setVisibility(View.VISIBLE);
                rlSubmitStatusPopup.getHandler().postDelayed(submitStatusRunnable, 3000);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                flSettingPopup.setVisibility(View.GONE);
                ivSubmitStatus.setImageResource(R.drawable.ic_failed);
                rlSubmitStatusPopup.setVisibility(View.VISIBLE);
                // A failed submission is added to offlineWTAList and saved, whatever the error, as an
                // entry of its own: updateWTAConditionsRequest is reused and its lists are cleared on the next save.
                ArrayList list = MyApplication.getInstance().offlineWTAList;
                // The queued item is parsed from the exact JSON that was sent, so it is separate
                // from the reused request object.
                if (list != null) {
                    list.add(new Gson().fromJson(requestString, UpdateWTAConditionsRequest.class));
                    MyApplication.getInstance().saveOfflineWTAList();
                }
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
                    tvSubmitStatus.setText(R.string.submit_wta_failed_for_token);
                    rlSubmitStatusPopup.getHandler().postDelayed(submitStatusTokenExpiredRunnable, 3000);
                } else {
                    tvSubmitStatus.setText(R.string.submit_wta_failed);
                    rlSubmitStatusPopup.getHandler().postDelayed(submitStatusRunnable, 3000);
                }
            }
        });
    }

    /**
     * Marks each status selected when the detail lists the same group and status names, both
     * compared ignoring case, and writes the row summary with the three-name rule. The comment box
     * takes the detail's comment, or the cached comment for the same WTA id when the detail has
     * none. A detail without statuses, or no detail, clears the layout.
     */
    private void populateSettingLayout() {
        if (roadConditionDetail != null) {
            int statusGroupCount = llSettingStatuses.getChildCount() - 2;// exclude comment layout and extra layout
            List<RoadConditionDetailStatus> detailStatuses = roadConditionDetail.getStatuses();
            if (detailStatuses != null) {
                for (int i = 0; i < statusGroupCount; i++) {
                    View childView = llSettingStatuses.getChildAt(i);
                    StatusGroup statusGroup = (StatusGroup) childView.getTag();
                    if (statusGroup == null || statusGroup.getStatuses() == null) {
                        continue;
                    }
                    TextView tvSettingStatusName = (TextView) childView.findViewById(R.id.tv_setting_status_name);
                    StringBuilder stringBuilder = new StringBuilder();
                    int count = 0;
                    for (Status status : statusGroup.getStatuses()) {
                        String statusName = status.getStatusName();
                        boolean found = false;
                        for (RoadConditionDetailStatus detailStatus : detailStatuses) {
                            if (detailStatus.getGroupName() != null && detailStatus.getGroupName().equalsIgnoreCase(statusGroup.getGroup().getName()) && detailStatus.getStatusName() != null && detailStatus.getStatusName().equalsIgnoreCase(statusName)) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            status.setSelected(true);
                            if (!stringBuilder.toString().isEmpty()) {
                                stringBuilder.append(", ");
                            }
                            stringBuilder.append(status.getStatusName());
                            count++;
                        } else {
                            status.setSelected(false);
                        }
                    }

                    if (count > 3) {
                        tvSettingStatusName.setText(getString(R.string.items_with_count, count));
                    } else {
                        tvSettingStatusName.setText(stringBuilder.toString());
                    }
                }
            } else {
                clearSettingLayout();
            }

            // Index statusGroupCount is the comment view, since the group rows come first.
            if (statusGroupCount >= 0) {
                View childView = llSettingStatuses.getChildAt(statusGroupCount);
                EditText etComment = (EditText)childView.findViewById(R.id.et_comment);
                String comments = roadConditionDetail.getComments();
                if (comments == null) {
                    comments = getCommentsByWtaId(roadConditionDetail.getWtaId());
                }

                if (comments != null && etComment != null) {
                    etComment.setText(comments);
                }

            }
        } else {
            clearSettingLayout();
        }
    }

    /**
     * Looks up the comment cached for a WTA id. It returns an empty string when no WTA list is
     * cached and null when no condition has the id; otherwise it returns the condition's comment,
     * which may itself be null.
     */
    private String getCommentsByWtaId(long wtaId) {
        ArrayList<WTAArea> wtaResponse = MyApplication.getInstance().getWTAResponse;
        if (wtaResponse != null) {
            for (WTAArea wtaArea : wtaResponse) {
                if (wtaArea == null) {
                    continue;
                }
                boolean found = false;
                String comments = null;
                List<Condition> conditionList = wtaArea.getConditions();
                if (conditionList != null) {
                    for (Condition condition : conditionList) {
                        if (condition != null && condition.getWta() != null) {
                            if (wtaId == condition.getWta().getId()) {
                                comments = condition.getComments();
                                found = true;
                                break;
                            }
                        }
                    }
                }

                if (found) {
                    return comments;
                }
            }
            return null;
        }

        return "";
    }

    /**
     * Fetches the road condition near a long-pressed point. A reply with no statuses shows a "no
     * active reporting" dialog. Otherwise the roadway and description fill the header,
     * populateSettingLayout marks the current statuses, and the popup opens. Request errors and
     * parse failures are dropped silently.
     */
    private void checkRoadConditionAndShowPopUp(double latitude, double longitude, double zoom) {
        // Request a string response from the provided URL.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        Gson gson = new Gson();
                        // The parsed detail replaces the previous one even when the popup does not
                        // open, and later saves use its WTA id.
                        roadConditionDetail = gson.fromJson(response, RoadConditionDetail.class);
                        if (roadConditionDetail != null) {
                            if (roadConditionDetail.getStatuses() == null || roadConditionDetail.getStatuses().size() == 0) {
                                showDialog(getString(R.string.attention), getString(R.string.no_active_reporting_warning), getString(R.string.ok), null, false);
                            } else {
                                if (roadConditionDetail.getRoadway() != null) {
                                    tvSettingGroupName.setText(roadConditionDetail.getRoadway());
                                }

                                if (roadConditionDetail.getDescription() != null) {
                                    tvSettingGroupDescription.setText(roadConditionDetail.getDescription());
                                }
                                populateSettingLayout();
                                tvSettingGroupDescription.setVisibility(View.VISIBLE);
                                flSettingPopup.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Optional Listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        try {
            getRoadConditionDetailResponse(latitude, longitude, zoom, responseListener, errorListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void getRoadConditionDetailResponse(double latitude, double longitude, double zoom,
                                                final Response.Listener<String> responseListener,
                                                Response.ErrorListener errorListener) throws Exception {

        String apiUrl = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/");
        // The distance is fixed at 10, and the key comes from configuration.
        String url = apiUrl + "GetWinterRoadConditionByLatLng?format=json&lat=%f&lng=%f&distance=10&z=%d&key=%s";
        String androidRoadConditionDetailUrlKey = Configurations.getConfigurations().getString("android_road_condition_detail_url_key", "");
        // Locale.ENGLISH keeps a dot as the decimal mark. %f prints six decimals, so 45.5 becomes
        // "45.500000", and the zoom is cut to an integer, so 12.8 becomes 12.
        url = String.format(Locale.ENGLISH, url, latitude, longitude, (int) zoom , androidRoadConditionDetailUrlKey);

        // Request a string response from the provided URL.
        ServerDelegate.getStringRequest(url, "", responseListener, errorListener);
    }

    /**
     * The common end of every offline map path. It asks for location permission, then installs the
     * tap handlers.
     */
    private void afterDownloadOfflineMapAction() {
        requestLocationPermission();
        setOnMarkerClickListener();
    }

    private void startProgress() {
        // start showing the progress UI
        isEndNotified = false;
        progressBar.setProgress(0);
        rlOffline.setVisibility(View.VISIBLE);
    }

    // Show current progress, update percentage number
    private void setPercentage(final int percentage) {
        // The percentage is in 0..100, as computed by the observer.
        progressBar.setProgress(percentage);
    }

    private void endProgress(final String message) {
        // Don't notify more than once
        if (isEndNotified) {
            return;
        }
        MyApplication.getInstance().setOfflineMapDownloaded(true);
        isEndNotified = true;
        // hide the progress UI
        rlOffline.setVisibility(View.GONE);
        // show a toast
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Replaces the stored offline region. While the deleted flag is not set, the last region is
     * deleted first and the download follows. Otherwise the download starts directly.
     */
    private void offlineMapManager() {

        // Set up the OfflineManager
        if (offlineManager == null) {
            offlineManager = OfflineManager.getInstance(HomeActivity.this);
        }

        if(!MyApplication.getInstance().isOfflineMapDeleted()){
            deleteOfflineMap();
        } else {
            downloadOfflineMap();
        }
    }

    /**
     * Deletes only the last region in the listed order. An empty list counts as a successful
     * deletion. Either success sets the deleted flag and moves on to the download. A failed
     * deletion or a failed listing skips the download and starts location and tap handling.
     */
    private void deleteOfflineMap(){
        if (offlineManager != null) {
            showProgressDialog();
            showToastMessage(getString(R.string.deleting_offline_map));
            offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                @Override
                public void onList(OfflineRegion[] offlineRegions) {
                    if (offlineRegions.length > 0) {
                        offlineRegions[offlineRegions.length - 1].delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                            @Override
                            public void onDelete() {
                                // Once the region is deleted
                                Toast.makeText(HomeActivity.this, getString(R.string.delete_offline_map_successfully), Toast.LENGTH_SHORT).show();
                                closeProgressDialog();
                                MyApplication.getInstance().setOfflineMapDeleted(true);
                                downloadOfflineMap();
                            }

                            @Override
                            public void onError(String error) {
                                Log.e(TAG, "On Delete error: " + error);
                                closeProgressDialog();
                                showToastMessage(getString(R.string.delete_offline_map_error));
                                afterDownloadOfflineMapAction();
                            }
                        });
                    } else {
                        // nothing to delete
                        Toast.makeText(HomeActivity.this, getString(R.string.delete_offline_map_successfully), Toast.LENGTH_SHORT).show();
                        closeProgressDialog();
                        MyApplication.getInstance().setOfflineMapDeleted(true);
                        downloadOfflineMap();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "onListError: " + error);
                    // Location and map clicks still start, as after any other download failure.
                    closeProgressDialog();
                    afterDownloadOfflineMapAction();
                }
            });
        }
    }

    /**
     * Builds the region box from the "regions/regions_boundaries.json" asset, using the entry at
     * the current region index and its south-west and north-east corners. Only when that asset is
     * empty or missing do the fixed corners for indexes 0 to 3 apply. An index outside the list
     * adds no point to the builder.
     */
    private LatLngBounds getOfflineRegionBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int regionIndex = MyApplication.getInstance().getCurrentRegionIndex();
        RegionBoundaries regionBoundaries;
        String data = Utilities.loadDataFromAsset(HomeActivity.this, "regions/regions_boundaries.json");
        if (data != null && !data.isEmpty()) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            ArrayList<RegionBoundaries> regionBoundariesList = gson.fromJson(data, new TypeToken<List<RegionBoundaries>>() {
            }.getType());
            if (regionBoundariesList != null && regionIndex < regionBoundariesList.size() && regionIndex >= 0) {
                regionBoundaries = regionBoundariesList.get(regionIndex);
                builder.include(new LatLng(regionBoundaries.getSw().getLat(), regionBoundaries.getSw().getLng()));
                builder.include(new LatLng(regionBoundaries.getNe().getLat(), regionBoundaries.getNe().getLng()));
            }
        } else {
            regionIndex = MyApplication.getInstance().getCurrentRegionIndex();
            switch (regionIndex) {
                case 0:
                    builder.include(new LatLng(Configurations.OfflineRegion1_NE_Latitude, Configurations.OfflineRegion1_NE_Longitude)); // Northeast
                    builder.include(new LatLng(Configurations.OfflineRegion1_SW_Latitude, Configurations.OfflineRegion1_SW_Longitude)); // Southwest
                    break;
                case 1:
                    builder.include(new LatLng(Configurations.OfflineRegion2_NE_Latitude, Configurations.OfflineRegion2_NE_Longitude)); // Northeast
                    builder.include(new LatLng(Configurations.OfflineRegion2_SW_Latitude, Configurations.OfflineRegion2_SW_Longitude)); // Southwest
                    break;
                case 2:
                    builder.include(new LatLng(Configurations.OfflineRegion3_NE_Latitude, Configurations.OfflineRegion3_NE_Longitude)); // Northeast
                    builder.include(new LatLng(Configurations.OfflineRegion3_SW_Latitude, Configurations.OfflineRegion3_SW_Longitude)); // Southwest
                    break;
                case 3:
                    builder.include(new LatLng(Configurations.OfflineRegion4_NE_Latitude, Configurations.OfflineRegion4_NE_Longitude)); // Northeast
                    builder.include(new LatLng(Configurations.OfflineRegion4_SW_Latitude, Configurations.OfflineRegion4_SW_Longitude)); // Southwest
                    break;
                default:
                    break;
            }
        }

        return builder.build();
    }

    /**
     * Downloads the current region's tiles when they are not yet stored. Without internet it shows
     * a message and goes straight to location and tap handling. The region covers the box from
     * getOfflineRegionBounds, between the configured minimum and maximum zoom, at the screen
     * density.
     */
    private void downloadOfflineMap() {
        if (!MyApplication.getInstance().isOfflineMapDownloaded()) {
            if(!Utilities.hasInternetConnectivity()) {
                showToastMessage(getString(R.string.download_new_offline_region_no_internet_message));
                afterDownloadOfflineMapAction();
                return;
            }

            if (offlineManager == null) {
                offlineManager = OfflineManager.getInstance(HomeActivity.this);
            }

            LatLngBounds latLngBounds = getOfflineRegionBounds();

            OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                    gMapStyle.getUri(),
                    latLngBounds,
                    Configurations.OFFLINE_MAP_MIN_ZOOM,
                    Configurations.OFFLINE_MAP_MAX_ZOOM,
                    getResources().getDisplayMetrics().density);

            // Create metadata
            byte[] metadata;
            try {
                // The metadata is {"FIELD_REGION_NAME": "RSDA region"} in UTF-8. If encoding
                // fails, null metadata is passed on.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(JSON_FIELD_REGION_NAME, "RSDA region");
                String json = jsonObject.toString();
                metadata = json.getBytes(JSON_CHARSET);
            } catch (Exception e) {
                Log.e(TAG, "Failed to encode metadata: " + e.getMessage());
                metadata = null;
            }

            // Create offline region, passing definition and metadata
            createOfflineRegionCallback = new OfflineManager.CreateOfflineRegionCallback() {
                @Override
                public void onCreate(OfflineRegion offlineRegion) {
                    gOfflineRegion = offlineRegion;
                    // Make sure the region is active before starting the download
                    offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);

                    // The progress views are looked up only once a region exists, since only this
                    // path uses them.
                    rlOffline = (RelativeLayout) findViewById(R.id.rl_offline);
                    progressBar = (CountDownWaveView) findViewById(R.id.iv_progress);
                    startProgress();

                    // Monitor the download progress using setObserver
                    offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                        @Override
                        public void onStatusChanged(OfflineRegionStatus status) {
                            // Calculate the download percentage and update the progress bar
                            double percentage = status.getRequiredResourceCount() >= 0
                                    ? (100.0 * status.getCompletedResourceCount()
                                    / status.getRequiredResourceCount()) :
                                    0.0;

                            if (status.isComplete()) {
                                // Download complete
                                endProgress(getString(R.string.offline_end_progress_success));
                                afterDownloadOfflineMapAction();
                            } else if (status.isRequiredResourceCountPrecise()) {
                                // Shown only when the required count is exact: 250 of 1000
                                // resources gives 25.0, shown as 25.
                                setPercentage((int) Math.round(percentage));
                            }
                        }

                        @Override
                        public void onError(OfflineRegionError error) {
                            // If an error occurs, print to logcat
                            Log.e(TAG, "onError reason: " + error.getReason());
                            Log.e(TAG, "onError message: " + error.getMessage());

                            // Server timeouts are ignored and the download goes on. Any other
                            // error stops the region, hides the progress and continues with
                            // location setup without marking the map as downloaded.
                            if (!canBeIgnore(error)) {
                                if (gOfflineRegion != null) {
                                    gOfflineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                                }
                                showToastMessage("Download offline map error, the reason is " + error.getReason());
                                isEndNotified = true;
                                rlOffline.setVisibility(View.GONE);
                                afterDownloadOfflineMapAction();
                            }
                        }

                        @Override
                        public void mapboxTileCountLimitExceeded(long limit) {
                            // Hitting the tile limit stops the download like an error. The limit
                            // set below is 2 × 20000 = 40000 tiles.
                            if (gOfflineRegion != null) {
                                gOfflineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                            }
                            showToastMessage("Mapbox tile count limit exceeded: " + limit);
                            isEndNotified = true;
                            rlOffline.setVisibility(View.GONE);
                            afterDownloadOfflineMapAction();
                        }
                    });
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Error: " + error);
                    afterDownloadOfflineMapAction();
                }
            };
            // Set the tile count limit
            offlineManager.setOfflineMapboxTileCountLimit(2 * 20000);
            // The callback above receives the new region or the creation error.
            offlineManager.createOfflineRegion(definition, metadata, createOfflineRegionCallback);
        }
    }

    /**
     * True only for a server-reason error whose message, in lower case, contains "timeout", "timed
     * out" or "time out". For example "Connection timed out" returns true.
     */
    private boolean canBeIgnore(OfflineRegionError error){
        if (error != null && error.getReason().equalsIgnoreCase("REASON_SERVER")) {
            String message = error.getMessage().toLowerCase();
            if (message.contains("timeout") || message.contains("timed out") || message.contains("time out")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a damage feature linked to the selected road status. A guest gets a new Draft holding
     * a fresh DFRequest, while a logged-in user reuses the cleared shared request. The road status
     * id, polyline and endpoints are copied into the request, and a missing endpoint is stored as
     * null.
     */
    private void newDFAssociateWithRS() {
        if (selectedEventTuple != null) {
            MyApplication.getInstance().currentDraft = null;
            DFRequest dfRequest;
            // 1: guest mode, 0: logged-in mode
            if (MyApplication.getInstance().getToken().isEmpty()) {
                MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;
                MyApplication.getInstance().currentDraft = new Draft();
                dfRequest = new DFRequest();
                if (MyApplication.getInstance().currentDraft.getDfRequestArrayList() == null) {
                    MyApplication.getInstance().currentDraft.setDfRequestArrayList(new ArrayList<DFRequest>());
                }
                MyApplication.getInstance().currentDraft.getDfRequestArrayList().add(dfRequest);
            } else {
                MyApplication.getInstance().currentMode = Constants.ONLINE_MODE;
                dfRequest = MyApplication.getInstance().gDFRequest;
                dfRequest.clear();
            }
            dfRequest.setLinkedEventId(String.valueOf(selectedEventTuple.getId()));

            dfRequest.setAssociateRSPolyline(selectedEventTuple.getPolyline());
            if (selectedEventTuple.getFromPoint() != null) {
                dfRequest.setAssociateRSFromLatLng(new GPSPoint(selectedEventTuple.getFromPoint().getLatitude(), selectedEventTuple.getFromPoint().getLongitude()));
            } else {
                dfRequest.setAssociateRSFromLatLng(null);
            }
            if (selectedEventTuple.getToPoint() != null) {
                dfRequest.setAssociateRSToLatLng(new GPSPoint(selectedEventTuple.getToPoint().getLatitude(), selectedEventTuple.getToPoint().getLongitude()));
            } else {
                dfRequest.setAssociateRSToLatLng(null);
            }

            Intent intent = new Intent(getApplicationContext(), DFReportLocationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("go_back_to_home", true);
            startActivity(intent);
            // The new task and clear-task flags plus finish() replace this screen, as with the
            // other report buttons.
            finish();
        }
    }

    // Class definition for Location listener
    private static class HomeActivityLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * Weak, so the engine's hold on this callback does not keep a finished activity alive.
         * Callbacks after collection do nothing.
         */
        private final WeakReference<HomeActivity> activityWeakReference;
        /**
         * The camera jumps to the device at most once per callback instance, which means once per
         * home screen.
         */
        private boolean movedMapToCurrentLocation = false;

        HomeActivityLocationCallback(HomeActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            // The location component was activated without its default engine, so it learns each
            // fix only through forceLocationUpdate here. When "EnableDefaultCurrentLocation" is
            // on, the first fix also moves the camera there at zoom 9.
            HomeActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }
                // Pass the new location to the Maps SDK's LocationComponent

                if (activity.gMapboxMap != null && result.getLastLocation() != null) {
                    activity.gMapboxMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                    MyApplication.getInstance().currentLocation = location;
                    if (Configurations.getConfigurations().getBoolean("EnableDefaultCurrentLocation", false) && !movedMapToCurrentLocation) {
                        movedMapToCurrentLocation = true;
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(MyApplication.getInstance().currentLocation.getLatitude(), MyApplication.getInstance().currentLocation.getLongitude())) // Sets the new camera position
                                .zoom(9.00) // Sets the zoom
                                .build(); // Creates a CameraPosition from the builder
                        activity.gMapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
                        Log.d("map", "Move to current location");
                    }
                }
            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can't be captured
         *
         * @param exception the exception message
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            HomeActivity activity = activityWeakReference.get();
            if (activity != null) {
                // Shows the engine's failure message when the activity still exists.
                Toast.makeText(activity, exception.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Activates the location component on the loaded style with a separate engine. Any earlier
     * engine is detached first, because the offline map paths can call this more than once.
     * Updates use the configured interval and maximum wait at high accuracy, and getLastLocation
     * asks for an immediate fix through the same callback.
     */
    private void activeAndEnableLocation() {
        LocationComponent locationComponent = gMapboxMap.getLocationComponent();
        //enable location component if the permissions are ok
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("map", "activeAndEnableLocation");
            locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(this, gMapStyle).useDefaultLocationEngine(false).build());
            locationComponent.setRenderMode(RenderMode.GPS);
            locationComponent.setLocationComponentEnabled(true);

            // This runs again after an offline download step; the earlier engine stops first.
            if (locationEngine != null) {
                locationEngine.removeLocationUpdates(callback);
            }
            locationEngine = LocationEngineProvider.getBestLocationEngine(HomeActivity.this);

            LocationEngineRequest request = new LocationEngineRequest
                    .Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                    .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                    .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME).build();

            locationEngine.requestLocationUpdates(request, callback, getMainLooper());
            // The last known location, if any, goes through onSuccess right away instead of
            // waiting for the first interval.
            locationEngine.getLastLocation(callback);
        }
    }

    // Notify user about the implications of granting location access
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted fine location request activates location. A denial leaves it off until
        // the next permission check.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                Log.d("map", "Granted location permission");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    activeAndEnableLocation();
                }
            }
        }
    }

    /**
     * Opens this app's system details page, addressed by the URI "package:<package name>", where
     * the user can grant the permission by hand.
     */
    private void gotoAppPermissionSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    // Show the user why the app needs permission and handle permission requests
    private void requestLocationPermission() {
        // We need to request the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Flow when fine location is missing. If the system wants a rationale, a dialog
            // explains it and then requests. If no rationale was shown yet, it requests directly.
            // After an explanation, when the system no longer offers a rationale, a dialog offers
            // the settings page. With the permission already granted, location is activated at
            // once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setMessage(getString(R.string.request_fine_location_explanation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                                ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                // Remembers, for this activity instance, that the rationale was shown.
                explained = true;

            } else {
                // The permission has not been granted.
                if (!explained) {
                    // first time asked, need to show UI
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                } else {
                    // Already asked, need to explain and direct to settings if necessary
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setMessage(getString(R.string.request_fine_location_confirmation))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // open the app's settings page
                                    gotoAppPermissionSetting();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null);
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } else {
            activeAndEnableLocation();
        }
    }

    // Lifecycle events
    @Override
    public void onStart() {
        // The MapView must receive each lifecycle call; these overrides forward them.
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        // On each return, when online and logged in, both refresh chains run in background mode:
        // no progress dialog, no error messages, no navigation. The configuration fetch and the
        // log upload run whenever the device is online, even for guests.
        super.onResume();
        mapView.onResume();
        showVersion();
        if (Utilities.hasInternetConnectivity()) {
            if (!MyApplication.getInstance().getToken().isEmpty()) {
                // While these flags are set, failures are silent and no screen opens. The ERS chain
                // clears its own when it ends.
                backgroundRefresh = true;
                // The WTA flag is only cleared when the user taps the WTA edit button.
                backgroundWTARefresh = true;
                if (Configurations.getConfigurations().getBoolean("EnableRS", true) || Configurations.getConfigurations().getBoolean("EnableDF", true)) {
                    getErsConfigAction();
                }
                if (Configurations.getConfigurations().getBoolean("EnableWTA", true)) {
                    getWTAConfigAction();
                }
            }
            ServerDelegate.getConfigurationsRequest();
            checkErrorLogAndSubmit();
        }
    }

    /**
     * Second WTA step, called after the config is stored. The raw reply is cached when it parses
     * to a list, and the WTA list screen opens unless the chain is running in the background.
     * Failures still open the list screen, which then has only cached data.
     */
    private void getWTA() {
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeProgressDialog();
                if (response != null) {
                    try {
                        Log.d("map", "response:" + response);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MyApplication.getInstance().getWTAResponse = gson.fromJson(response, new TypeToken<List<WTAArea>>() {
                        }.getType());
                        if (MyApplication.getInstance().getWTAResponse != null) {
                            MyApplication.getInstance().setWTA(response);
                            if (!backgroundWTARefresh) {
                                gotoActivity(HomeActivity.this, WTAListActivity.class);
                            }
                        }
                    } catch (Exception e) {
                        closeProgressDialog();
                        if (!backgroundWTARefresh) {
                            gotoActivity(HomeActivity.this, WTAListActivity.class);
                        }
                    }
                }
                // Runs for every reply, even a null one. It re-parses and re-sorts the config
                // stored by getWTAConfigAction, so this screen's rows use the same order.
                loadDataAndSort();
            }
        };
        // Optional Listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                if (!backgroundWTARefresh) {
                    gotoActivity(HomeActivity.this, WTAListActivity.class);
                }
            }
        };

        // Any earlier GetWTA request is cancelled, so only the newest reply is used.
        if (getWTARequest != null) {
            getWTARequest.cancel();
            getWTARequest = null;
        }

        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "api/wta/GetWTA";

        // Request a string response from the provided URL.
        getWTARequest = ServerDelegate.getStringRequest(url, "", responseListener, errorListener);
    }

    /**
     * First WTA step. It shows progress only when user-started. A parsed reply is sorted by the
     * app's own group order, stored, and then the WTA list request follows. A failed parse or
     * empty reply ends the chain by opening the list screen when not in the background.
     */
    private void getWTAConfigAction() {
        if (!backgroundWTARefresh) {
            showProgressDialog();
        }
        // Request a string response from the provided URL.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean success = false;
                try {
                    if (response != null) {
                        Log.d("map", "response:" + response);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MyApplication.getInstance().getWTAConfigResponse = gson.fromJson(response, GetWTAConfigResponse.class);
                        if (MyApplication.getInstance().getWTAConfigResponse != null) {
                            getWTAConfigResponse = MyApplication.getInstance().getWTAConfigResponse;
                            Utilities.sortGroupByOurConfig();
                            MyApplication.getInstance().setWTAConfig(gson.toJson(getWTAConfigResponse));
                            success = true;
                            getWTA();
                        }
                    }
                    if (!success) {
                        closeProgressDialog();
                        if (!backgroundWTARefresh) {
                            gotoActivity(HomeActivity.this, WTAListActivity.class);
                        }
                    }
                } catch (Exception e) {
                    closeProgressDialog();
                    if (!backgroundWTARefresh) {
                        gotoActivity(HomeActivity.this, WTAListActivity.class);
                    }
                }
            }
        };
        // Optional Listener for error response
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                // A 4xx reply starts the session-expired flow even during a background refresh.
                // Choosing "as guest" opens the WTA list only when the refresh was user-started.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode < 500) {
                    if (Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)) {
                        showDialog("", getString(R.string.session_expired_confirm_msg), getString(R.string.log_in), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoActivity(HomeActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                        }, getString(R.string.as_guest), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (!backgroundWTARefresh) {
                                    gotoActivity(HomeActivity.this, WTAListActivity.class);
                                }
                            }
                        }, false);
                    } else {
                        showToastMessage(getString(R.string.message_invalid_token_and_logout_message));
                        MyApplication.getInstance().setToken("");
                        MyApplication.getInstance().setUserName("");
                        MyApplication.getInstance().setId(0);
                        MyApplication.getInstance().setExpiresTime(0);
                        gotoActivity(HomeActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                } else {
                    if (!backgroundWTARefresh) {
                        gotoActivity(HomeActivity.this, WTAListActivity.class);
                    }
                }
            }
        };

        // A new config request replaces one still in flight.
        if (getWTAConfigRequest != null) {
            getWTAConfigRequest.cancel();
            getWTAConfigRequest = null;
        }

        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "wta/GetWTAConfig";

        getWTAConfigRequest = ServerDelegate.getStringRequest(url, "", responseListener, errorListener);
    }

    /**
     * The camera saved here restores the view when setupMap runs again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(gMapboxMap != null){
            MyApplication.getInstance().currentMapTarget = gMapboxMap.getCameraPosition().target; // Saves the camera position
            MyApplication.getInstance().currentMapZoom = gMapboxMap.getCameraPosition().zoom; // Saves the zoom
        }
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Each listener registered in onCreate or by the location setup is detached here, and the map
     * is destroyed last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Neither the engine, the connectivity service nor the aerodrome feed may keep calling a
        // destroyed screen.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        AerodromesManager.getInstance().removeListener(aerodromesListener);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null && networkCallback != null) {
            cm.unregisterNetworkCallback(networkCallback);
        }
        mapView.onDestroy();
    }

    /**
     * Lets the MapView save its own state into the bundle that onCreate passes back to it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Starts the ERS chain: config, then road status list, then damage feature list, then a
     * redraw. All three requests still in flight are cancelled, so a newer refresh fully replaces
     * an older one.
     */
    private void getErsConfigAction() {
        if (!backgroundRefresh) {
            showProgressDialog();
        }
        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "ers/GetErsConfig";

        if (getErsConfigRequest != null) {
            getErsConfigRequest.cancel();
            getErsConfigRequest = null;
        }

        if (getRoadStatusListRequest != null) {
            getRoadStatusListRequest.cancel();
            getRoadStatusListRequest = null;
        }

        if (getDamageFeatureListRequest != null) {
            getDamageFeatureListRequest.cancel();
            getDamageFeatureListRequest = null;
        }

        sendGetErsConfigRequest(url);
    }

    /**
     * Scans the ERS road statuses. A value containing "emergency" in any case sets the dash colour
     * and id. A value containing "closed" sets the closed id. When several match, the last one
     * wins. The stored config is parsed first if only the JSON is held.
     */
    private void parseEmergencyRS(){
        if (MyApplication.getInstance().getErrConfigResponse == null && !MyApplication.getInstance().getErsConfig().isEmpty()) {
            Gson gson = new Gson();
            MyApplication.getInstance().getErrConfigResponse = gson.fromJson(MyApplication.getInstance().getErsConfig(), GetErrConfigResponse.class);
        }
        GetErrConfigResponse errConfig = MyApplication.getInstance().getErrConfigResponse;
        if (errConfig != null && errConfig.getRoadStatus() != null && errConfig.getRoadStatus().size() > 0) {
            for (RoadStatus roadStatus : errConfig.getRoadStatus()) {
                if (roadStatus != null && roadStatus.getValue() != null) {
                    if (roadStatus.getValue().toLowerCase().contains("emergency")) {
                        dashPolylineColor = Color.parseColor(roadStatus.getColour());
                        dashPolylineID = roadStatus.getId();
                    }
                    if(roadStatus.getValue().toLowerCase().contains("closed")) {
                        closedOrImpassableID = roadStatus.getId();
                    }
                }
            }
        }
    }

    /**
     * On a parsed config it updates the dash and closed ids, sorts the major events, stores the
     * config, marks that a login has succeeded before and requests the road status list. Any
     * failure ends the chain: it closes the progress dialog, clears the background flag and shows
     * a retry toast, even in background mode.
     */
    private void sendGetErsConfigRequest(String url) {
        // Request a string response from the provided URL.
        getErsConfigRequest = ServerDelegate.getStringRequest(url, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean success = true;
                try {
                    if (response != null) {
                        Log.d("map", "response:" + response);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MyApplication.getInstance().getErrConfigResponse = gson.fromJson(response, GetErrConfigResponse.class);
                        if (MyApplication.getInstance().getErrConfigResponse != null) {
                            parseEmergencyRS();
                            Utilities.sortMajorEvent();
                            MyApplication.getInstance().setErsConfig(gson.toJson(MyApplication.getInstance().getErrConfigResponse));
                            MyApplication.getInstance().setLoggedinBefore(true);
                            sendGetRoadStatusListRequest(Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "ers/GetEventsByType" + "?typeId=" + Resource.ID_ROAD_STATUS);
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                    if (!success) {
                        closeProgressDialog();
                        backgroundRefresh = false;
                        showToastMessage(getString(R.string.network_error_retry));
                    }
                } catch (Exception e) {
                    closeProgressDialog();
                    backgroundRefresh = false;
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        }, errorListener);
    }

    // Optional Listener for error response
    private Response.ErrorListener errorListener;

    // Requests the road status list
    private void sendGetRoadStatusListRequest(String url) {
        // Second ERS step. A parsed list is cached as raw JSON and the damage feature request
        // follows. A parse failure ends the chain without redrawing, and a request error goes to
        // the shared error listener.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                boolean success = false;
                try {
                    if (response != null) {
                        Log.d("map", "response:" + response);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MyApplication.getInstance().roadStatusList = gson.fromJson(response, new TypeToken<List<EventTuple>>() {
                        }.getType());
                        if (MyApplication.getInstance().roadStatusList != null) {
                            MyApplication.getInstance().setRoadStatusList(response);
                            success = true;
                            sendGetDamageFeatureListRequest(Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "ers/GetEventsByType" + "?typeId=" + Resource.ID_DAMAGE_FEATURE);
                        }
                    }
                    if (!success) {
                        closeProgressDialog();
                        backgroundRefresh = false;
                        showToastMessage(getString(R.string.network_error_retry));
                    }
                } catch (Exception e) {
                    closeProgressDialog();
                    backgroundRefresh = false;
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        };

        // A new road status request replaces one still in flight.
        if (getRoadStatusListRequest != null) {
            getRoadStatusListRequest.cancel();
            getRoadStatusListRequest = null;
        }

        // Request a string response from the provided URL.
        getRoadStatusListRequest = ServerDelegate.getStringRequest(url, "", responseListener, errorListener);
    }

    // Requests the damage feature list
    private void sendGetDamageFeatureListRequest(String url) {
        // Last ERS step. It clears the background flag and closes progress first, so messages
        // after this point are shown. Every outcome redraws the map: on failure the lists keep
        // their earlier values or fall back to the cache.
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                backgroundRefresh = false;
                closeProgressDialog();
                boolean success = false;
                try {
                    if (response != null) {
                        Log.d("map", "response:" + response);
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MyApplication.getInstance().damageFeatureList = gson.fromJson(response, new TypeToken<List<EventTuple>>() {
                        }.getType());
                        if (MyApplication.getInstance().damageFeatureList != null) {
                            MyApplication.getInstance().setDamageFeatureList(response);
                            success = true;
                            loadEventListOnMap();
                        }
                    }
                    if (!success) {
                        showToastMessage(getString(R.string.network_error_retry));
                        loadEventListOnMap();
                    }
                } catch (Exception e) {
                    showToastMessage(getString(R.string.network_error_retry));
                    loadEventListOnMap();
                }
            }
        };
        if (getDamageFeatureListRequest != null) {
            getDamageFeatureListRequest.cancel();
            getDamageFeatureListRequest = null;
        }
        // Request errors go through the shared listener, which also clears the background flag,
        // and the map is still redrawn from what is held.
        getDamageFeatureListRequest = ServerDelegate.getStringRequest(url, "", responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
                loadEventListOnMap();
            }
        });
    }

    /**
     * Shows "v<versionName>b<versionCode>", for example "v2.3b41". When the server URL differs
     * from the built-in default, it is prefixed with "T", as in "Tv2.3b41".
     */
    private void showVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int version = pInfo.versionCode;
            String versionString = "v" + pInfo.versionName + "b" + version;
            String serverURL = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/");
            boolean isProduct = true;
            if (!serverURL.equals("https://rsda.example/api/")) {
                isProduct = false;
            }
            if (!isProduct) {
                versionString = "T" + versionString;
            }

            TextView tvVersion = (TextView)findViewById(R.id.tv_version);
            if (tvVersion != null) {
                tvVersion.setText(versionString);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inner adapter that reads the activity's selectedGroup and statusSelections directly.
     * getCount and getView ignore the data list passed to the constructor. Taps change only the
     * working copy, which the Done button later commits.
     */
    class StatusSelectionListAdapter extends SimpleAdapter {
        Context mContext;
        private LayoutInflater inflater;

        public StatusSelectionListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mContext = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The row count follows the open group's status list, or 0 when no group is open.
            if (selectedGroup != null && selectedGroup.getStatuses() != null) {
                return selectedGroup.getStatuses().size();
            }

            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when offered. A separator line shows above the first row and
            // below the last. The check mark follows the working copy, and a position beyond its
            // end shows unchecked.
            Status status = selectedGroup.getStatuses().get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_area_selection_menu, null);
            }

            TextView tvAreaSelectionName = (TextView) convertView.findViewById(R.id.tv_area_selection_name);
            ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);
            RelativeLayout rlUpperLine = (RelativeLayout) convertView.findViewById(R.id.rl_upper_line);
            RelativeLayout rlBottomLine = (RelativeLayout) convertView.findViewById(R.id.rl_bottom_line);
            tvAreaSelectionName.setText(status.getStatusName());

            if(position == 0) {
                rlUpperLine.setVisibility(View.VISIBLE);
            } else {
                rlUpperLine.setVisibility(View.GONE);
            }

            if (position == selectedGroup.getStatuses().size() - 1) {
                rlBottomLine.setVisibility(View.VISIBLE);
            } else {
                rlBottomLine.setVisibility(View.GONE);
            }
            if (statusSelections != null && position < statusSelections.size() && statusSelections.get(position)) {
                ivCheck.setVisibility(View.VISIBLE);
            } else {
                ivCheck.setVisibility(View.INVISIBLE);
            }
            // The position is stored on the view because reused views would otherwise keep an
            // older row's index for the click handler.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer itemId = (Integer) v.getTag();
                    if (itemId != null && itemId < statusSelections.size()) {
                        // A tap toggles the row. When the group allows at most one selection,
                        // turning a row on turns all others off: [true, false, false] with index 2
                        // tapped becomes [false, false, true]. Tapping the selected row again
                        // leaves none selected.
                        boolean selected = !statusSelections.get(itemId);
                        statusSelections.set(itemId, selected);

                        if (selected && selectedGroup.getGroup().getMaxSelectedItems() == 1) {
                            for (int i = 0; i < statusSelections.size(); i++) {
                                if (i != itemId) {
                                    statusSelections.set(i, false);
                                }
                            }
                        }

                        // Redraws the rows so the check marks show the new working copy.
                        if (statusSelectionListAdapter != null) {
                            statusSelectionListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
            return convertView;
        }
    }
}
