/*
 * Lets the user pick one or two road points on a map for a report, resolve them to a road name,
 * and capture a map snapshot before moving on to the event details or draft list screen. Long
 * presses place up to two markers. In offline mode the next button stores the points straight into
 * the current draft. In other modes it asks the server to describe the location, shows the name
 * for confirmation, and then fetches the event configuration while the snapshot is taken. The two
 * asynchronous branches meet through the canGotoNextPage flag, so navigation happens only after
 * the last one finishes. Road condition and mile marker layers, the device location puck and the
 * camera are set up once the map and its style load, and the camera view and device location are
 * kept on the application singleton across screens.
 */
package com.ixbenix.rsda;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.GPSPoint;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.LocationInformation;
import com.ixbenix.rsda.json.LocationPoint;
import com.ixbenix.rsda.json.RegionData;
import com.ixbenix.rsda.json.RegionDataFeature;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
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
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.TileSet;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DFReportLocationActivity extends BaseActivity {
    /**
     * Request code sent with the fine-location request and matched in onRequestPermissionsResult;
     * results with any other code are ignored there.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 9000;

    private MapView mapView;

    /**
     * Set in onMapReady and null until then; some methods guard on it, others assume the map is
     * already ready.
     */
    private MapboxMap gMapboxMap;
    /**
     * Set in onStyleLoaded; adding sources, layers and images and activating the location
     * component all need it.
     */
    private Style gMapStyle;

    private ImageView ivHome;
    private ImageView ivNext;
    private TextView tvClearAll;

    /**
     * First point placed by long press, or restored from the current request by loadAssociateRS,
     * which can also restore toPoint without it.
     */
    private LatLng startPoint;
    private LatLng toPoint;
    /**
     * Markers and red line are kept so clearAllAction can remove exactly these annotations and
     * nothing else.
     */
    private Marker startMarker;
    private Marker toMarker;
    private Polyline polyline;

    private ImageView ivMileMarkerController;

    /**
     * Set once the rationale dialog has been shown; if the system later stops offering a
     * rationale, the user is pointed to app settings instead of getting a new request.
     */
    private boolean explained = false;

    private LocationEngine locationEngine;
    /**
     * One instance per activity; the same object is registered for updates and later removed in
     * onDestroy.
     */
    private DFReportLocationActivityLocationCallback callback = new DFReportLocationActivityLocationCallback(this);

    /**
     * Raw JSON of the last location lookup response, copied onto the request when the road name is
     * confirmed.
     */
    private String locationInfo = null;

    /**
     * Overlay shown while a snapshot is in progress and hidden again in onCreate and onResume.
     */
    private RelativeLayout rlCover;

    /**
     * Meeting flag for two asynchronous steps: the first to finish only sets it, and the second
     * sees it set and navigates. Paths where the snapshot is the only step set it beforehand.
     */
    private boolean canGotoNextPage = false;
    /**
     * Shared failure handler for the location lookup request, built in setupErrorListener.
     */
    private Response.ErrorListener errorListener;

    /**
     * Chosen by each takeScreenshot call; decides in checkAndGotoNextPage between the draft list
     * and event details.
     */
    private boolean goBackToDraftListPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Mapbox instance must be set up with the access token before the layout holding the
        // MapView is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));

        setContentView(R.layout.activity_df_report_location);

        rlCover = (RelativeLayout) findViewById(R.id.rl_cover);
        // The cover starts hidden; takeScreenshot shows it.
        rlCover.setVisibility(View.GONE);

        setupHeader();
        setupMileMarkerTile();

        // Map setup is asynchronous, so gMapboxMap and gMapStyle stay null until its callbacks
        // run.
        setupMap(savedInstanceState);

        ImageView ivLocation = (ImageView) findViewById(R.id.iv_location);
        ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either fine or coarse permission is enough to recenter the map, once the component
                // is activated (activation asks for fine location). Without a last known location,
                // the button does nothing.
                if ((ActivityCompat.checkSelfPermission(DFReportLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(DFReportLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && gMapboxMap.getLocationComponent().isLocationComponentActivated()) {
                    Location location = gMapboxMap.getLocationComponent().getLastKnownLocation();
                    if (location != null) {
                        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(target)
                                .zoom(15.0)
                                .build();

                        // Pans to the device location at zoom 15 over five seconds.
                        gMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 5000);
                    }
                }
            }
        });

        // Builds errorListener here, before the next button can send a lookup request.
        setupErrorListener();
    }

    /**
     * Adds a raster layer of road condition tiles above the style when its config flag allows,
     * defaulting to on. The URL template is the configured base URL plus a path whose {x}/{y}/{z}
     * placeholders the map fills per tile; 256 is the tile size in pixels and "2.1.0" the TileJSON
     * version.
     */
    private void addRoadConditionTile() {
        if (Configurations.getConfigurations().getBoolean("enable_road_condition_tile", true)) {
            String baseUrl = Configurations.getConfigurations().getString("base_url_domain", "https://api.roadreports.example/api/");
            String urlTemplate = baseUrl + "map/mapWta/{x}/{y}/{z}";
            RasterSource rasterSource = new RasterSource("road_condition_source", new TileSet("2.1.0", urlTemplate),
                    256);
            RasterLayer rasterLayer = new RasterLayer("road_condition_layer", "road_condition_source");
            // The source must be added before the layer that names it.
            gMapStyle.addSource(rasterSource);
            gMapStyle.addLayer(rasterLayer);
        }
    }

    /**
     * Builds one point feature per mile marker from the bundled region asset of the current
     * region, for display when tiles cannot be fetched. Region index 0 maps to "regions/1.json",
     * and a negative index yields an empty collection. Each feature carries a "reference" text
     * split over three lines for the label.
     */
    private FeatureCollection generateMileMarkersFeatureData() {
        List<Feature> featureList = new ArrayList<>();
        int currentRegionIndex = MyApplication.getInstance().getCurrentRegionIndex();
        if (currentRegionIndex >= 0) {
            try {
                Gson gson = new Gson();
                String json = Utilities.loadDataFromAsset(this, "regions/" + String.valueOf(currentRegionIndex+1) + ".json");
                RegionData data = gson.fromJson(json, RegionData.class);
                if (data != null) {
                    for (RegionDataFeature feature : data.getFeatures()) {
                        if (feature != null) {
                            Feature latLngFeature = Feature.fromGeometry(Point.fromLngLat(feature.getLng(), feature.getLat()));
                            String ref = feature.getReference();
                            if (ref != null) {
                                // With a space, the text before it becomes the first line and the
                                // next two groups of four characters the other lines, e.g. "AB
                                // 12345678" gives "AB\n1234\n5678". A shorter remainder throws,
                                // which is caught below.
                                int index = ref.indexOf(" ");
                                if (index != -1) {
                                    String stateAbbreviation = ref.substring(0, index);
                                    String county = ref.substring(index+1, index+5);
                                    String theRef = ref.substring(index+5, index+9);

                                    String refText = stateAbbreviation + "\n" + county + "\n" + theRef;
                                    latLngFeature.addStringProperty("reference", refText);
                                }
                                else {
                                    // Without a space, the last eight characters become two
                                    // four-character lines and the rest the first line, e.g.
                                    // "AB12345678" gives "AB\n1234\n5678". References of eight
                                    // characters or fewer are shown unchanged.
                                    int length = ref.length();
                                    if (length > 8) {
                                        String stateAbbreviation = ref.substring(0, length-8);
                                        String county = ref.substring(length-8, length-4);
                                        String theRef = ref.substring(length-4, length);

                                        String refText = stateAbbreviation + "\n" + county + "\n" + theRef;
                                        latLngFeature.addStringProperty("reference", refText);
                                    }
                                    else
                                        latLngFeature.addStringProperty("reference", ref);
                                }
                            }

                            // Features with no reference are still added and draw as icons without
                            // a label.
                            featureList.add(latLngFeature);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure while loading or parsing stops the loop; the features gathered up to
                // then are still returned.
                e.printStackTrace();
            }
        }

        return FeatureCollection.fromFeatures(featureList);
    }

    /**
     * Replaces the point-based mile marker layer. The old layer and source are removed first so
     * re-adding the same ids does not clash, the layer before the source since it references the
     * source.
     */
    private void addMileMarkersSource() {
        if (gMapboxMap == null)
            return;

        gMapStyle.removeLayer("milemarker");
        gMapStyle.removeSource("mm_list");

        // Registers the icon under the id the symbol layer uses below.
        gMapStyle.addImage("mm-icon-id", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.rsda_mile_marker)));
        FeatureCollection featureCollection = generateMileMarkersFeatureData();
        GeoJsonSource source = new GeoJsonSource("mm_list", featureCollection,
                new GeoJsonOptions().withCluster(false));
        gMapStyle.addSource(source);
        SymbolLayer symbolLayer = new SymbolLayer("milemarker", "mm_list");
        // Labels come from each feature's "reference" property; ignore-placement and both
        // allow-overlap options let every icon and label draw even when they collide.
        symbolLayer.setProperties(
                PropertyFactory.textField(Expression.toString(Expression.get("reference"))),
                PropertyFactory.textSize(12f),
                PropertyFactory.textColor(Color.WHITE),
                PropertyFactory.textIgnorePlacement(true),
                PropertyFactory.textFont(new String[]{"DIN Offc Pro Medium", "Arial Unicode MS Regular"}),
                PropertyFactory.iconImage("mm-icon-id"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.textAllowOverlap(true)
        );

        gMapStyle.addLayer(symbolLayer);
    }

    /**
     * Runs only when a mile marker tile URL is configured: adds the online raster tile layer, then
     * the offline point layer, then sets which one is visible.
     */
    private void addMileMarkerTile() {
        String mileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
        if (!mileMarkerUrl.isEmpty()) {

            RasterSource rasterSource = new RasterSource("mile_marker_source", new TileSet("2.1.0", mileMarkerUrl),
                    256);
            RasterLayer rasterLayer = new RasterLayer("mile_marker_layer", "mile_marker_source");

            gMapStyle.addSource(rasterSource);
            gMapStyle.addLayer(rasterLayer);

            addMileMarkersSource();

            // Both layers exist at this point, so the toggle can pick one of them.
            toggleMileMarkerLayer();
        }
    }

    /**
     * Shows at most one mile marker layer. With the persisted toggle on, the tile layer is shown
     * when the device has internet and the point layer otherwise; with it off, neither is.
     * Connectivity is read only when this runs, and layers not yet added are skipped.
     */
    private void toggleMileMarkerLayer() {
        if (gMapStyle != null) {

            boolean toggle = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);

            Layer mileMarkerTileLayer = gMapStyle.getLayer("mile_marker_layer");
            Layer mileMarkerPointLayer = gMapStyle.getLayer("milemarker");

            if (toggle) {
                if (Utilities.hasInternetConnectivity()) {
                    if (mileMarkerTileLayer != null)
                        mileMarkerTileLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
                    if (mileMarkerPointLayer != null)
                        mileMarkerPointLayer.setProperties(PropertyFactory.visibility(Property.NONE));
                }
                else {
                    // no internet
                    if (mileMarkerPointLayer != null)
                        mileMarkerPointLayer.setProperties(PropertyFactory.visibility(Property.VISIBLE));
                    if (mileMarkerTileLayer != null)
                        mileMarkerTileLayer.setProperties(PropertyFactory.visibility(Property.NONE));
                }
            }
            else {

                if (mileMarkerTileLayer != null)
                    mileMarkerTileLayer.setProperties(PropertyFactory.visibility(Property.NONE));
                if (mileMarkerPointLayer != null)
                    mileMarkerPointLayer.setProperties(PropertyFactory.visibility(Property.NONE));
            }
        }
    }

    /**
     * Shows the mile marker button only when a tile URL is configured, with its icon matching the
     * persisted toggle, which defaults to on.
     */
    private void setupMileMarkerTile() {
        ivMileMarkerController = (ImageView) findViewById(R.id.iv_mile_marker_controller);
        String mileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
        if (!mileMarkerUrl.isEmpty()) {
            ivMileMarkerController.setVisibility(View.VISIBLE);

            boolean toggle = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
            if (toggle)
                ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_on);
            else
                ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_off);
        }
        else {
            ivMileMarkerController.setVisibility(View.GONE);
        }

        ivMileMarkerController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips and persists the toggle, then updates the icon and the layers; before the
                // style loads only the setting and icon change.
                boolean toggle = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
                toggle = !toggle;

                Configurations.setBoolean("toggle_mile_marker_on", toggle);
                if (toggle)
                    ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_on);
                else
                    ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_off);

                toggleMileMarkerLayer();
            }
        });
    }

    private void gotoEventDetailPage() {
        // REORDER_TO_FRONT brings an existing event details screen forward instead of stacking a
        // new one.
        Intent intent = new Intent(DFReportLocationActivity.this, DFEventDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void goBackToDraftListPage() {
        // go back draft list
        Intent intent = new Intent(getApplicationContext(), DraftListActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so the draft list becomes the only
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Navigates only when canGotoNextPage is already set, meaning the other asynchronous step has
     * finished; callers set the flag right after calling this. The progress dialog is closed only
     * when navigating.
     */
    private void checkAndGotoNextPage() {
        if (canGotoNextPage) {
            if (goBackToDraftListPage)
                goBackToDraftListPage();
            else
                gotoEventDetailPage();

            closeProgressDialog();
        }
    }

    /**
     * Fetches the event configuration. On success it stores the result on the application, sorts
     * its major events and saves it as JSON; an empty or unparsable response is skipped, and the
     * flow still moves on.
     */
    private void sendGetErsConfigRequest(String url) {
        ServerDelegate.getStringRequest(url, "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                Log.d("configure", "response:" + response);

                                // serializeNulls keeps null fields when the config is written back
                                // out as JSON.
                                Gson gson = new GsonBuilder().serializeNulls().create();
                                GetErrConfigResponse getErsConfigResponse = gson.fromJson(response, GetErrConfigResponse.class);

                                if (getErsConfigResponse != null) {
                                    MyApplication.getInstance().getErrConfigResponse = getErsConfigResponse;
                                    Utilities.sortMajorEvent();
                                    MyApplication.getInstance().setErsConfig(gson.toJson(MyApplication.getInstance().getErrConfigResponse));
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Check first and set afterwards, so only the second of the two finishers
                        // navigates.
                        checkAndGotoNextPage();

                        canGotoNextPage = true;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request still counts as finished, so the snapshot branch is not
                        // left waiting.
                        checkAndGotoNextPage();

                        canGotoNextPage = true;
                    }
                });
    }

    /**
     * Takes a map snapshot framed on the chosen points and attaches its file path to the current
     * request. With both points the camera centres on their midpoint at a zoom derived from their
     * distance, e.g. (10, 20) and (12, 24) give centre (11, 22). With one point it centres there
     * at zoom 15, and with none it skips the snapshot and goes straight to the meeting check.
     */
    private void takeScreenshot(boolean goBackDraft) {
        goBackToDraftListPage = goBackDraft;

        // get screenshot
        LatLng target = null;
        double zoom = 15.0;
        // find center point
        if (startPoint != null && toPoint != null) {
            // The midpoint is the plain average of latitudes and of longitudes.
            target = new LatLng((startPoint.getLatitude() + toPoint.getLatitude()) / 2, (startPoint.getLongitude() + toPoint.getLongitude()) / 2);

            double distance = Utilities.getDistance(startPoint, toPoint);
            zoom = Utilities.getZoomLevelByDistance(distance);

            Log.i("DF summary", "map distance:" + distance + ", zoomLevel:" + zoom);
        }
        else if (startPoint != null){
            target = startPoint;
        }
        else if (toPoint != null) {
            target = toPoint;
        }

        if (target != null) {
            // The cover and progress dialog hide the resized map until navigation.
            rlCover.setVisibility(View.VISIBLE);
            showProgressDialog();

            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Density is set before dpToPx is used on the next line.
            Convert.mDensity = getResources().getDisplayMetrics().density;
            int dim16 = Convert.dpToPx(16);
            final ViewGroup.LayoutParams params = mapView.getLayoutParams();
            // The map is sized to the screen width less 16 dp on each side, with a 4:3 frame; e.g.
            // a 1080 px screen with 42 px margins gives 996 by 747, using integer division.
            params.width = dm.widthPixels - dim16 * 2;
            params.height = params.width * 3 / 4;

            Log.i("DF summary", "map width:" + params.width + ", height:" + params.height);

            mapView.setLayoutParams(params);

            // Compass and location puck are hidden so they stay out of the image; both are turned
            // back on after the capture.
            gMapboxMap.getUiSettings().setCompassEnabled(false);

            LocationComponent locationComponent = gMapboxMap.getLocationComponent();
            if (locationComponent.isLocationComponentEnabled()) {
                locationComponent.setLocationComponentEnabled(false);
            }

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .zoom(zoom)
                    .build();

            // The snapshot is taken only when the two-second camera animation finishes, so the
            // image shows the final framing.
            gMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),
                    2000, new MapboxMap.CancelableCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onFinish() {
                    gMapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap snapshot) {
                            try {
                                // Any failure from here on, including writing the file, is caught
                                // below and skips the rest of this block, but the meeting check
                                // still runs.
                                DFRequest currentDFRequest = MyApplication.getInstance().getCurrentDFRequest();

                                Date currentDate = new Date();
                                CharSequence s = DateFormat.format("yyyy-MM-dd_hh:mm:ss", currentDate);

                                // The image goes to the app's own pictures folder on external
                                // storage, named from the date's string form.
                                File imgFile = new  File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), currentDate + ".jpg");

                                FileOutputStream fos = new FileOutputStream(imgFile);
                                // Written as JPEG at quality 100.
                                snapshot.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();

                                // Later screens get the image through this absolute path on the
                                // request.
                                currentDFRequest.setSnapshotFilePath(imgFile.getAbsolutePath());

                                gMapboxMap.getUiSettings().setCompassEnabled(true);
                                LocationComponent locationComponent = gMapboxMap.getLocationComponent();
                                // Without a location permission the component was never
                                // activated, and enabling it would throw before the map is
                                // restored.
                                if (locationComponent.isLocationComponentActivated()) {
                                    // Turned back on only when activation happened, which needs a
                                    // granted location permission.
                                    locationComponent.setLocationComponentEnabled(true);
                                }

                                // The map returns to full size once the image is saved.
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;

                                mapView.setLayoutParams(params);
                            }
                            catch (Throwable exception) {
                                exception.printStackTrace();
                            }

                            // Same check-then-set order as in sendGetErsConfigRequest.
                            checkAndGotoNextPage();
                            canGotoNextPage = true;
                        }
                    });
                }
            });
        }
        else {
            // With nothing to capture, this branch counts as finished at once.
            checkAndGotoNextPage();
            canGotoNextPage = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key leaves for the draft list in draft mode and for home otherwise, clearing
        // the task so back cannot return here; other keys keep the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent intent;
            if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE)
                intent = new Intent(getApplicationContext(), DraftListActivity.class);
            else
                intent = new Intent(getApplicationContext(), HomeActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Redraws the current request on a freshly loaded map. The associated road is drawn as a blue
     * line, and the saved start and end as markers joined by a red line; then the camera is framed
     * on all of them. Road points come from the encoded polyline, or, if that is missing or
     * decodes to nothing, from the stored from/to coordinates.
     */
    private void loadAssociateRS() {
        DFRequest currentDFRequest = MyApplication.getInstance().getCurrentDFRequest();
        if (currentDFRequest != null) {
            List<LatLng> latLngs = null;
            if (currentDFRequest.getAssociateRSPolyline() != null)
                latLngs = Utilities.decodePolyline(currentDFRequest.getAssociateRSPolyline());
            if (latLngs == null || latLngs.size() == 0) {
                latLngs = new ArrayList<>();
                if (currentDFRequest.getAssociateRSFromLatLng() != null)
                    latLngs.add(new LatLng(currentDFRequest.getAssociateRSFromLatLng().getLatitude(), currentDFRequest.getAssociateRSFromLatLng().getLongitude()));
                if (currentDFRequest.getAssociateRSToLatLng() != null)
                    latLngs.add(new LatLng(currentDFRequest.getAssociateRSToLatLng().getLatitude(), currentDFRequest.getAssociateRSToLatLng().getLongitude()));
            }

            // A single road point is paired with a copy shifted 0.0001 degrees east, so a line can
            // still be drawn and bounds built.
            if (latLngs.size() == 1) {
                LatLng first = latLngs.get(0);
                latLngs.add(new LatLng(first.getLatitude(), first.getLongitude() + 0.0001));
            }
            if (latLngs.size() >= 2) {
                gMapboxMap.addPolyline(new PolylineOptions().addAll(latLngs).color(Color.parseColor("#0000ff")).width(5));
            }

            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            // The bounds builder needs at least two points; a lone marker is handled by the
            // zoom-15 branch below instead.
            if (latLngs.size() >= 2)
                latLngBounds.includes(latLngs);

            if (currentDFRequest.getStartPoint() != null)
                startPoint = new LatLng(currentDFRequest.getStartPoint().getLatitude(),
                        currentDFRequest.getStartPoint().getLongitude());
            else
                startPoint = null;
            if (currentDFRequest.getToPoint() != null)
                toPoint = new LatLng(currentDFRequest.getToPoint().getLatitude(),
                        currentDFRequest.getToPoint().getLongitude());
            else
                toPoint = null;

            List<LatLng> locationPoints = new ArrayList<>();
            if (startPoint != null) {
                locationPoints.add(startPoint);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.setPosition(startPoint);
                markerOptions.icon(IconFactory.getInstance(this).fromResource(R.drawable.mapbox_marker_icon_default));
                markerOptions.title("");
                markerOptions.snippet("");
                startMarker = gMapboxMap.addMarker(markerOptions);

                latLngBounds.include(startPoint);
            }
            if (toPoint != null) {
                locationPoints.add(toPoint);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.setPosition(toPoint);
                markerOptions.icon(IconFactory.getInstance(this).fromResource(R.drawable.mapbox_marker_icon_default));
                markerOptions.title("");
                markerOptions.snippet("");
                toMarker = gMapboxMap.addMarker(markerOptions);

                latLngBounds.include(toPoint);
            }

            // Restored points make the next button available, just as placing them by hand would.
            if ((startPoint != null || toPoint != null) && ivNext.getVisibility() != View.VISIBLE) {
                ivNext.setVisibility(View.VISIBLE);
            }

            if (locationPoints.size() == 2)
                polyline = gMapboxMap.addPolyline(new PolylineOptions().addAll(locationPoints).color(Color.parseColor("#ff0000")).width(5));

            if (latLngs.size() > 0 || locationPoints.size() > 0) {
                // Two or more points in total fit the camera to their bounds with 116 px padding;
                // a lone point is centred at zoom 15.
                if (latLngs.size() + locationPoints.size() > 1)
                    gMapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 116), null);
                else {
                    LatLng target;
                    if (latLngs.size() > 0)
                        target = latLngs.get(0);
                    else
                        target = locationPoints.get(0);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(target)
                            .zoom(15.0)
                            .build();

                    gMapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
                }

                // The framing is saved on the application so the next map setup can restore it.
                MyApplication.getInstance().currentMapTarget = gMapboxMap.getCameraPosition().target;
                MyApplication.getInstance().currentMapZoom = gMapboxMap.getCameraPosition().zoom;
            }
        }
    }

    /**
     * Falls back to offline handling when the server cannot be reached or the user continues as
     * guest. Draft mode saves the points into the current request and returns to the draft list
     * after the snapshot. Online mode switches to offline mode and starts a new draft holding one
     * new request, with the points and associated road data copied from the online request, then
     * moves to event details. In any other mode only the flag is set.
     */
    private void enteringOfflineAction() {
        // Set first so the snapshot completion navigates on its own, since no config request runs
        // here.
        canGotoNextPage = true;
        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE) {
            DFRequest currentDFRequest = MyApplication.getInstance().getCurrentDFRequest();
            if (currentDFRequest != null) {
                if (startPoint != null)
                    currentDFRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
                else
                    currentDFRequest.setStartPoint(null);
                if (toPoint != null)
                    currentDFRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
                else
                    currentDFRequest.setToPoint(null);
            }

            takeScreenshot(true);
        }
        else if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            DFRequest newRequest = MyApplication.getInstance().gDFRequest;

            MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;
            // The new Draft replaces whatever draft was current.
            MyApplication.getInstance().currentDraft = new Draft();

            DFRequest saveRequest = new DFRequest();
            if (startPoint != null)
                saveRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
            else
                saveRequest.setStartPoint(null);
            if (toPoint != null)
                saveRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
            else
                saveRequest.setToPoint(null);
            saveRequest.setAssociateRSPolyline(newRequest.getAssociateRSPolyline());
            saveRequest.setLinkedEventId(newRequest.getLinkedEventId());
            saveRequest.setAssociateRSFromLatLng(newRequest.getAssociateRSFromLatLng());
            saveRequest.setAssociateRSToLatLng(newRequest.getAssociateRSToLatLng());

            if (MyApplication.getInstance().currentDraft.getDfRequestArrayList() == null)
                MyApplication.getInstance().currentDraft.setDfRequestArrayList(new ArrayList<DFRequest>());
            MyApplication.getInstance().currentDraft.getDfRequestArrayList().add(saveRequest);

            takeScreenshot(false);
        }
    }

    /**
     * Builds the handler for failed location lookups, choosing the reaction by error kind; the
     * progress dialog is closed first in every case.
     */
    private void setupErrorListener() {
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                // A missing connection switches to the offline flow.
                if (error != null && error instanceof NoConnectionError) {
                    enteringOfflineAction();
                }
                else if (error != null && error.networkResponse != null) {
                    // Status 400 to 406 is treated as an expired session. The user can log in
                    // again, which clears the task, or continue as guest through the offline flow.
                    if (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 406) {
                        showDialog("",
                                getString(R.string.session_expired_confirm_msg),
                                getString(R.string.log_in), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        gotoActivity(DFReportLocationActivity.this, LoginActivity.class,
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    }
                                }, getString(R.string.as_guest), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        enteringOfflineAction();
                                    }
                                }, false);
                    }
                    else if (error.networkResponse.statusCode == 500) {
                        // A 500 shows the server's error text followed by a hint, or a generic
                        // message when no text can be parsed.
                        String errorMessage = Utilities.parsingErrorMessage(error);
                        if (errorMessage != null)
                            errorMessage = errorMessage + " " + getString(R.string.parse_location_error_hint);
                        else
                            errorMessage = getString(R.string.parse_location_error_generic);
                        showDialog("",
                                errorMessage,
                                getString(R.string.ok), null, false);
                    }
                    else {
                        // Any other status is shown with its code.
                        showDialog("",
                                getString(R.string.response_code) + error.networkResponse.statusCode,
                                getString(R.string.ok), null, false);
                    }
                }
                else {
                    // Errors that carry no HTTP response get a generic server message.
                    showDialog("",
                            getString(R.string.server_error_msg),
                            getString(R.string.ok), null, false);
                }

            }
        };
    }

    /**
     * Clears the user's points and hides the next button. The blue associated-road line is not
     * tracked here and stays; with no map yet, only the button changes.
     */
    private void clearAllAction() {
        ivNext.setVisibility(View.GONE);
        if (gMapboxMap != null) {
            if (startMarker != null) {
                gMapboxMap.removeMarker(startMarker);
                startMarker = null;
            }

            if (toMarker != null) {
                gMapboxMap.removeMarker(toMarker);
                toMarker = null;
            }

            if (polyline != null) {
                gMapboxMap.removePolyline(polyline);
                polyline = null;
            }

            startPoint = null;
            toPoint = null;
        }
    }

    private void setupHeader() {
        ivHome = (ImageView) findViewById(R.id.iv_home);
        ivNext = (ImageView) findViewById(R.id.iv_next);
        tvClearAll = (TextView) findViewById(R.id.tv_clear_all);

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackHomePage();
            }
        });

        tvClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearAllAction();
            }
        });

        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In offline mode no server lookup is made. The points go into the last request of
                // the current draft, creating the draft, list or request if missing, and the
                // snapshot leads to event details. Other modes resolve the location on the server
                // first.
                if (MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
                    DFRequest currentDFRequest = null;
                    if (MyApplication.getInstance().currentDraft != null && MyApplication.getInstance().currentDraft.getDfRequestArrayList() != null && MyApplication.getInstance().currentDraft.getDfRequestArrayList().size() > 0) {
                        currentDFRequest = MyApplication.getInstance().currentDraft.getDfRequestArrayList().get(MyApplication.getInstance().currentDraft.getDfRequestArrayList().size() - 1);
                    }
                    else {
                        if (MyApplication.getInstance().currentDraft == null)
                            MyApplication.getInstance().currentDraft = new Draft();
                        if (MyApplication.getInstance().currentDraft.getDfRequestArrayList() == null)
                            MyApplication.getInstance().currentDraft.setDfRequestArrayList(new ArrayList<DFRequest>());
                        currentDFRequest = new DFRequest();
                        MyApplication.getInstance().currentDraft.getDfRequestArrayList().add(currentDFRequest);
                    }
                    if (currentDFRequest != null) {
                        if (startPoint != null)
                            currentDFRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
                        else
                            currentDFRequest.setStartPoint(null);
                        if (toPoint != null)
                            currentDFRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
                        else
                            currentDFRequest.setToPoint(null);
                    }

                    // Set before the snapshot because this path runs no config request.
                    canGotoNextPage = true;
                    takeScreenshot(false);
                }
                else
                    parsingLocationAction();
            }
        });
    }

    /**
     * Sends the chosen points to the location information endpoint; the progress dialog stays open
     * until a response or error arrives.
     */
    private void parsingLocationAction() {
        showProgressDialog();

        String params = "";
        // Both points use lat1/lng1/lat2/lng2, and a start point alone uses lat/lng; with only
        // toPoint set, or neither, the query string is empty.
        if (startPoint != null && toPoint != null) {
            params = "?lat1=" + String.valueOf(startPoint.getLatitude()) +
                    "&lng1=" + String.valueOf(startPoint.getLongitude()) +
                    "&lat2=" + String.valueOf(toPoint.getLatitude()) +
                    "&lng2=" + String.valueOf(toPoint.getLongitude());
        }
        else if (startPoint != null) {
            params = "?lat=" + String.valueOf(startPoint.getLatitude()) +
                    "&lng=" + String.valueOf(startPoint.getLongitude());
        }

        String baseUrlDomain = Configurations.getConfigurations().getString("base_url_domain", "https://api.roadreports.example/api/");
        String url = baseUrlDomain + "ers/GetLocationInformation";
        sendParsingLocationRequest(url, params);
    }

    /**
     * Asks the user to confirm the resolved road name in a non-cancelable dialog, so one of the
     * two buttons must be chosen. A null name shows nothing.
     */
    private void showUpRoadNameConfirmation(final String roadName) {
        if (roadName == null)
            return;

        final AlertDialog.Builder builder = new AlertDialog.Builder(DFReportLocationActivity.this);

        builder.setTitle(roadName);

        builder.setMessage(getString(R.string.road_name_confirmation))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Cleared because two asynchronous steps follow, the config request and
                        // the snapshot, and navigation must wait for both.
                        canGotoNextPage = false;

                        String baseUrlDomain = Configurations.getConfigurations().getString("base_url_domain", "https://api.roadreports.example/api/");
                        String url = baseUrlDomain + "ers/GetErsConfig";
                        sendGetErsConfigRequest(url);

                        DFRequest currentDFRequest = null;

                        // Draft and offline modes write to the last request of the current draft,
                        // creating it if missing; online mode writes to the shared online request.
                        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE || MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
                            if (MyApplication.getInstance().currentDraft != null && MyApplication.getInstance().currentDraft.getDfRequestArrayList() != null && MyApplication.getInstance().currentDraft.getDfRequestArrayList().size() > 0) {
                                currentDFRequest = MyApplication.getInstance().currentDraft.getDfRequestArrayList().get(MyApplication.getInstance().currentDraft.getDfRequestArrayList().size() - 1);
                            }
                            else {
                                if (MyApplication.getInstance().currentDraft == null)
                                    MyApplication.getInstance().currentDraft = new Draft();
                                if (MyApplication.getInstance().currentDraft.getDfRequestArrayList() == null)
                                    MyApplication.getInstance().currentDraft.setDfRequestArrayList(new ArrayList<DFRequest>());
                                currentDFRequest = new DFRequest();
                                MyApplication.getInstance().currentDraft.getDfRequestArrayList().add(currentDFRequest);
                            }
                        }
                        else
                            currentDFRequest = MyApplication.getInstance().gDFRequest;
                        if (currentDFRequest != null) {
                            currentDFRequest.setRoadName(roadName);
                            currentDFRequest.setLocationInfo(locationInfo);
                            if (startPoint != null)
                                currentDFRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
                            else
                                currentDFRequest.setStartPoint(null);
                            if (toPoint != null)
                                currentDFRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
                            else
                                currentDFRequest.setToPoint(null);
                        }

                        takeScreenshot(false);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel discards the points so the user can place new ones.
                        clearAllAction();

                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Handles the lookup response. It closes the progress dialog, keeps the raw JSON in
     * locationInfo and builds a display name from the from and to points and their offsets; e.g.
     * from "A" with offset "B" and to "C" without one gives "A/B\n→ C". A non-empty name opens the
     * confirmation; an empty name, missing body or parse failure shows a toast.
     */
    private void sendParsingLocationRequest(String url, String params) {
        ServerDelegate.getStringRequest(url, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        closeProgressDialog();

                        boolean found = false;

                        try {
                            if (response != null) {

                                Log.d("map", "response:" + response);

                                Gson gson = new GsonBuilder().serializeNulls().create();
                                LocationInformation location = gson.fromJson(response, LocationInformation.class);
                                // Stored before the result is checked, so it holds the last
                                // response even when no name is found.
                                locationInfo = response;

                                if (location != null) {
                                    StringBuilder roadName = new StringBuilder();

                                    // This local shadows the startPoint field inside the listener.
                                    LocationPoint startPoint = location.getFromPoint();
                                    String fromPoint = null;
                                    String fromOffset = null;
                                    if (startPoint != null) {
                                        fromPoint = location.getFromPoint().getPointName();
                                        if (location.getFromPoint().getOffset() != null && location.getFromPoint().getOffset().getPointName() != null)
                                            fromOffset = location.getFromPoint().getOffset().getPointName();

                                        if (fromPoint != null)
                                            roadName.append(fromPoint);
                                        if (fromOffset != null) {
                                            if (fromPoint != null)
                                                roadName.append("/");
                                            roadName.append(fromOffset);
                                        }
                                    }

                                    if (location.getToPoint() != null) {
                                        String toPoint = location.getToPoint().getPointName();
                                        String toOffset = null;

                                        // The arrow is appended whenever a to point exists, even
                                        // if its names are null, which alone makes the name
                                        // non-empty.
                                        roadName.append("\n→ ");

                                        if (location.getToPoint().getOffset() != null && location.getToPoint().getOffset().getPointName() != null)
                                            toOffset = location.getToPoint().getOffset().getPointName();

                                        if (toPoint != null)
                                            roadName.append(toPoint);
                                        if (toOffset != null) {
                                            if (toPoint != null)
                                                roadName.append("/");
                                            roadName.append(toOffset);
                                        }
                                    }

                                    if (!roadName.toString().isEmpty()){
                                        found = true;
                                        showUpRoadNameConfirmation(roadName.toString());
                                    }
                                }
                            }

                            if (!found) {
                                showToastMessage(getString(R.string.can_not_find_location_toast));
                            }
                        } catch (Exception e) {
                            showToastMessage(getString(R.string.can_not_find_location_toast));
                        }
                    }
                },
                errorListener);
    }

    /**
     * Forwards onCreate to the MapView. When the map is ready it hides logo and attribution,
     * places the compass, loads the street style, adds the long-press handler and restores the
     * current request's points.
     */
    private void setupMap(Bundle savedInstanceState) {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                gMapboxMap = mapboxMap;
                gMapboxMap.getUiSettings().setLogoEnabled(false);
                gMapboxMap.getUiSettings().setAttributionEnabled(false);

                // With the EnableWTA flag the compass sits 100 dp from the top instead of 25 dp;
                // the right margin is the map width less 64 dp.
                if (Configurations.getConfigurations().getBoolean("EnableWTA", false)) {
                    gMapboxMap.getUiSettings()
                            .setCompassMargins(0,
                                    Convert.dpToPx(100),
                                    (int) (gMapboxMap.getWidth() - Convert.dpToPx(64)), 0);
                }
                else {
                    gMapboxMap.getUiSettings()
                            .setCompassMargins(0,
                                    Convert.dpToPx(25),
                                    (int) (gMapboxMap.getWidth() - Convert.dpToPx(64)), 0);
                }

                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Location and the extra layers need the style, so they start only here.
                        gMapStyle = style;
                        // enable location access
                        requestLocationPermission();

                        // Outer check on either feature; each helper then checks its own setting
                        // again.
                        if (Configurations.getConfigurations().getBoolean("EnableRoadConditionTiles", true) || !Configurations.getConfigurations().getString("android_mile_marker_url", "").isEmpty()) {
                            addRoadConditionTile();

                            addMileMarkerTile();
                        }
                    }
                });

                gMapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
                    @Override
                    public boolean onMapLongClick(@NonNull LatLng point) {
                        // The next button becomes available even when this press is then rejected.
                        if (ivNext.getVisibility() != View.VISIBLE) {
                            ivNext.setVisibility(View.VISIBLE);
                        }

                        // Only two points are allowed; a third press only shows a toast.
                        if (startPoint != null && toPoint != null) {
                            showToastMessage(getString(R.string.more_than_two_points_error));
                            return true;
                        }

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.setPosition(point);
                        markerOptions.icon(IconFactory.getInstance(DFReportLocationActivity.this).fromResource(R.drawable.mapbox_marker_icon_default));
                        markerOptions.title("");
                        markerOptions.snippet("");
                        Marker marker = gMapboxMap.addMarker(markerOptions);

                        // The first press sets the start point and the second the end point.
                        if (startPoint == null) {
                            startPoint = point;
                            startMarker = marker;
                        }
                        else if (toPoint == null) {
                            toPoint = point;
                            toMarker = marker;
                        }

                        // The red line is drawn once, when the second point is placed.
                        if (startPoint != null && toPoint != null) {
                            polyline = gMapboxMap.addPolyline(new PolylineOptions()
                                    .add(startPoint)
                                    .add(toPoint)
                                    .color(Color.parseColor("#ff0000"))
                                    .width(5));
                        }

                        return true;
                    }
                });

                // Runs right after setStyle is requested, without waiting for the style; it uses
                // annotations rather than style layers.
                loadAssociateRS();
            }
        });
    }

    /**
     * Turns on the location puck and live fixes when either location permission is granted, and
     * places the camera for a report with no linked event. Needs both the map and its style.
     */
    private void activeAndEnableLocation() {
        if (gMapboxMap == null)
            return;

        // Get an instance of the component
        LocationComponent locationComponent = gMapboxMap.getLocationComponent();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The component's own engine is off; fixes are pushed in by the callback through
            // forceLocationUpdate.
            LocationComponentActivationOptions locationComponentActivationOptions =
                    LocationComponentActivationOptions.builder(this, gMapStyle)
                            .useDefaultLocationEngine(false)
                            .build();

            // Activate with a built LocationComponentActivationOptions object
            locationComponent.activateLocationComponent(locationComponentActivationOptions);

            // Enable to make component visible
            locationComponent.setRenderMode(RenderMode.GPS);
            locationComponent.setLocationComponentEnabled(true);

            locationEngine = LocationEngineProvider.getBestLocationEngine(this);
            LocationEngineRequest request =
                    new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                            .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                            .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME).build();

            // Updates arrive on the main thread at the configured interval, and getLastLocation
            // delivers an immediate fix if the engine has one.
            locationEngine.requestLocationUpdates(request, callback, getMainLooper());
            locationEngine.getLastLocation(callback);

            // With a linked event the camera keeps the framing from loadAssociateRS. Otherwise it
            // returns to the last saved view, or animates to the cached device location at zoom 15
            // over three seconds.
            if (MyApplication.getInstance().gDFRequest.getLinkedEventId() == null) {
                if (MyApplication.getInstance().currentMapTarget != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(MyApplication.getInstance().currentMapTarget)
                            .zoom(MyApplication.getInstance().currentMapZoom)
                            .build();

                    gMapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                else {
                    Location location = MyApplication.getInstance().currentLocation;
                    if (location != null) {
                        LatLng target = new LatLng(location.getLatitude(), location.getLongitude());

                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(target)
                                .zoom(15.0)
                                .build();

                        gMapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 3000);
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since only fine location is requested; a denial or a
        // cancelled request leaves the map without location.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activeAndEnableLocation();
                }
                return;
        }
    }

    /**
     * Opens this app's system settings page, where the user can grant the permission by hand.
     */
    private void gotoAppPermissionSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Asks for fine location, explaining first when the system suggests it. If the explanation was
     * shown earlier and the system no longer suggests one, a dialog points to app settings instead
     * of repeating the request.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(DFReportLocationActivity.this);
                builder.setMessage(getString(R.string.request_fine_location_explanation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(DFReportLocationActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();

                explained = true;
            } else {
                if (!explained) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DFReportLocationActivity.this);

                    builder.setMessage(getString(R.string.request_fine_location_confirmation))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gotoAppPermissionSetting();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
        else {
            // Permission already granted, so location is activated at once.
            activeAndEnableLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each MapView lifecycle call is forwarded from the matching activity callback.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        // Hides the snapshot cover when the user comes back to this screen.
        rlCover.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (gMapboxMap != null) {
            // Saves the view so activeAndEnableLocation can restore it on the next map setup.
            MyApplication.getInstance().currentMapTarget = gMapboxMap.getCameraPosition().target;
            MyApplication.getInstance().currentMapZoom = gMapboxMap.getCameraPosition().zoom;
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine keeps requesting fixes until its updates are removed.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the map restore its state after the activity is recreated.
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Passes engine fixes to the map's location component and to the application singleton. It
     * holds the activity weakly, so a pending engine callback does not keep a finished activity
     * alive; once the activity is gone, results are dropped.
     */
    private static class DFReportLocationActivityLocationCallback
            implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<DFReportLocationActivity> activityWeakReference;

        DFReportLocationActivityLocationCallback(DFReportLocationActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            DFReportLocationActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();
                // A result without a fix is ignored.
                if (location == null) {
                    return;
                }

                // Pass the new location to the Maps SDK's LocationComponent
                if (activity.gMapboxMap != null && result.getLastLocation() != null) {
                    activity.gMapboxMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());

                    // Cached so activeAndEnableLocation can centre a later map on it.
                    MyApplication.getInstance().currentLocation = location;
                }
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            DFReportLocationActivity activity = activityWeakReference.get();
            // A failure shows the exception's message as a short toast while the activity still
            // exists.
            if (activity != null) {
                Toast.makeText(activity, exception.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
}
