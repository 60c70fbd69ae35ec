/*
 * Lets the user mark one or two road points by long-pressing a map, then moves the report forward
 * to the event details page or the draft list. Shared report state lives on the MyApplication
 * singleton: the current mode, the current draft, the online request and the last camera position
 * and device fix. Once the map is ready, its style load triggers the location permission and the
 * tile overlays. Next either asks the server to name the location and then asks the user to
 * confirm it, or, when offline, saves the points into a draft. The confirmed or offline path
 * snapshots the map into a JPEG and navigates through checkAndGotoNextPage, which canGotoNextPage
 * gates.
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
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.GPSPoint;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.LocationInformation;
import com.ixbenix.rsda.json.RSRequest;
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

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textAllowOverlap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textFont;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textIgnorePlacement;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility;

/**
 * startPoint and toPoint are the single source for the picked location; markers, polyline, request
 * fields and query strings are all derived from them at the moment they are needed.
 */
public class RSReportLocationActivity extends BaseActivity {
    private MapView mapView;
    /**
     * Null until onMapReady runs; gMapStyle below stays null until the style has loaded, so the
     * overlay and location code is started from the style callback.
     */
    private MapboxMap gMapboxMap;
    private Style gMapStyle;

    /**
     * A long press fills startPoint first and then toPoint; initMapData may restore either one
     * alone from a saved request.
     */
    private LatLng startPoint, toPoint;
    /**
     * Kept so that clearAllAction can remove exactly these annotations from the map.
     */
    private Marker startMarker, toMarker;
    private Polyline polyline;

    /**
     * Created only in activeAndEnableLocation after a location permission is granted, so it stays
     * null when permission was never given.
     */
    private LocationEngine locationEngine;

    private ImageView ivLocation, ivHome, ivNext, ivMileMarkerController;
    private TextView tvClearAll;
    private RelativeLayout rlCover;

    /**
     * Request code that onRequestPermissionsResult matches; results carrying any other code are
     * ignored.
     */
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 9000;
    /**
     * Set once the rationale dialog has been shown; a later refusal with no rationale then sends
     * the user to the app settings instead of asking again.
     */
    private boolean explained = false;

    /**
     * Raw JSON body of the last location lookup, copied into the request when the user confirms
     * the road name.
     */
    private String locationInfo = null;

    /**
     * Navigation gate. The confirm path sets it false before it starts both the config request and
     * the snapshot; whichever finishes first finds it false and only sets it true, so the second
     * one navigates.
     */
    private boolean canGotoNextPage = false;
    /**
     * Chosen by takeScreenshot; when it is true, checkAndGotoNextPage goes to the draft list
     * instead of the event details page.
     */
    private boolean goBackToDraftListPage = false;

    /**
     * Shared error handler for the location lookup, built once in setupErrorListener.
     */
    private Response.ErrorListener errorListener;

    /**
     * The callback reaches the activity through a weak reference, so the location engine does not
     * keep a finished activity alive.
     */
    private RSReportLocationActivityLocationCallback callback = new RSReportLocationActivityLocationCallback(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox must be initialised with the access token before the layout containing the
        // MapView is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));

        setContentView(R.layout.activity_rs_report_location);

        // setupHeader binds ivNext, which the map-ready callback and the long-press handler use
        // later.
        setupHeader();

        setupMileMarkerTile();

        setupMap(savedInstanceState);

        rlCover = (RelativeLayout) findViewById(R.id.rl_cover);
        // The cover is shown only while takeScreenshot resizes and snapshots the map.
        rlCover.setVisibility(View.GONE);

        ivLocation = (ImageView) findViewById(R.id.iv_location);
        ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either location permission is enough to move to the last known position, at zoom
                // 15 over 5 s, once the component is activated (activation asks for fine location).
                if ((ActivityCompat.checkSelfPermission(RSReportLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(RSReportLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) && gMapboxMap.getLocationComponent().isLocationComponentActivated()) {
                    // Stays null until the component has received its first fix; in that case the
                    // tap does nothing.
                    Location lastLocation = gMapboxMap.getLocationComponent().getLastKnownLocation();
                    if (lastLocation != null) {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) // Sets the new camera position
                                .zoom(15.0) // Sets the zoom
                                .build(); // Creates a CameraPosition from the builder

                        gMapboxMap.animateCamera(CameraUpdateFactory
                                        .newCameraPosition(position), 5000);
                    }
                }
            }
        });

        // Built after the views exist; it is only used when Next starts a location lookup.
        setupErrorListener();
    }


    /**
     * Adds the server's road condition raster tiles above the base style unless the
     * enable_road_condition_tile setting is false, which it defaults to.
     */
    private void addRoadConditionTile() {
        if (!Configurations.getConfigurations().getBoolean("enable_road_condition_tile", true)) {
            return;
        }
        // The {x}/{y}/{z} placeholders are filled in by the raster source for each 256-pixel tile
        // it fetches.
        String tileUrl = Configurations.getConfigurations().getString("base_url_domain", "https://reports.example/api/") + "map/mapWta/{x}/{y}/{z}";
        RasterSource rasterSource =
                new RasterSource("road_condition_source", new TileSet("2.1.0", tileUrl), 256);
        RasterLayer rasLayer = new RasterLayer("road_condition_layer", "road_condition_source");
        // The source goes in before the layer, because the layer looks up its data by the source
        // id.
        gMapStyle.addSource(rasterSource);
        gMapStyle.addLayer(rasLayer);
    }

    /**
     * Builds point features for the current region's mile markers from the bundled asset
     * regions/N.json, where N is the region index plus one, so index 0 reads regions/1.json. A
     * negative index returns an empty collection.
     */
    private FeatureCollection generateMileMarkersFeatureData() {
        ArrayList<Feature> markers = new ArrayList<>();
        int regionSettingIndex = MyApplication.getInstance().getCurrentRegionIndex();
        if (regionSettingIndex < 0) {
            return FeatureCollection.fromFeatures(markers);
        }
        try {
            Gson gson = new Gson();
            String regionData = Utilities.loadDataFromAsset(RSReportLocationActivity.this, "regions/" + (regionSettingIndex + 1) + ".json");
            RegionData markerCollection = gson.fromJson(regionData, RegionData.class);
            if (markerCollection != null) {
                // Null features are skipped, and a feature whose reference is null is added
                // without a reference property, so it draws with an icon and no label.
                for (RegionDataFeature feature : markerCollection.getFeatures()) {
                    if (feature != null) {
                        Feature marker = Feature.fromGeometry(Point.fromLngLat(feature.getLng(), feature.getLat()));
                        String reference = feature.getReference();
                        // The reference is split into three label lines. With a space, "AB
                        // 12345678" gives index 2, "AB", substring(3,7) "1234" and substring(7,11)
                        // "5678". Without one, "AB12345678" (length 10) gives "AB", "1234" and
                        // "5678" counted from the end. References of 8 characters or fewer stay
                        // unchanged.
                        if (reference != null) {
                            int index = reference.indexOf(" ");
                            if (index != -1) {
                                String stateAbbreviation = reference.substring(0, index);
                                String county = reference.substring(index + 1, index + 5);
                                String theRef = reference.substring(index + 5, index + 9);
                                String newReference = stateAbbreviation + "\n" + county + "\n" + theRef;
                                marker.addStringProperty("reference", newReference);
                            } else {
                                int length = reference.length();
                                if (length > 8) {
                                    String stateAbbreviation = reference.substring(0, length - 8);
                                    String county = reference.substring(length - 8, length - 4);
                                    String theRef = reference.substring(length - 4, length);
                                    String newReference = stateAbbreviation + "\n" + county + "\n" + theRef;
                                    marker.addStringProperty("reference", newReference);
                                } else {
                                    marker.addStringProperty("reference", reference);
                                }
                            }
                        }
                        markers.add(marker);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return FeatureCollection.fromFeatures(markers);
    }

    /**
     * Replaces the offline mile marker symbol layer and its GeoJSON source with fresh data from
     * the region asset.
     */
    private void addMileMarkersSource() {
        if (gMapboxMap == null) {
            return;
        }
        // The layer is removed before its source, because a source cannot be removed while a layer
        // still uses it.
        gMapStyle.removeLayer("milemarker");
        gMapStyle.removeSource("mm_list");

        // Registers the icon under the id that the symbol layer's iconImage refers to.
        gMapStyle.addImage("mm-icon-id", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.rsda_mile_marker)));

        FeatureCollection featureCollection = generateMileMarkersFeatureData();
        // Clustering is off, so every marker is drawn as its own point.
        GeoJsonSource geoJsonSource = new GeoJsonSource("mm_list", featureCollection, new GeoJsonOptions().withCluster(false));
        gMapStyle.addSource(geoJsonSource);


        SymbolLayer layer = new SymbolLayer("milemarker", "mm_list");
        // The label is taken from each feature's "reference" property, the three-line text built
        // above. The overlap flags keep markers and labels from being hidden when they collide.
        layer.setProperties(
                textField(Expression.toString(Expression.get("reference"))),
                textSize(12f),
                textColor(Color.WHITE),
                textIgnorePlacement(true),
                textFont(new String[]{"DIN Offc Pro Medium", "Arial Unicode MS Regular"}),
                iconImage("mm-icon-id"),
                iconAllowOverlap(true),
                textAllowOverlap(true)

        );
        gMapStyle.addLayer(layer);
    }

    /**
     * Runs only when a mile marker tile URL is configured: it adds the online raster tiles, then
     * the offline point layer, then lets toggleMileMarkerLayer decide which of the two is visible.
     */
    private void addMileMarkerTile() {
        String mileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
        if (mileMarkerUrl.isEmpty() == false) {
            RasterSource rasterSource =
                    new RasterSource("mile_marker_source", new TileSet("2.1.0", mileMarkerUrl), 256);
            RasterLayer rasLayer = new RasterLayer("mile_marker_layer", "mile_marker_source");
            gMapStyle.addSource(rasterSource);
            gMapStyle.addLayer(rasLayer);

            addMileMarkersSource();

            toggleMileMarkerLayer();
        }
    }

    /**
     * Shows at most one mile marker layer. With the setting on and internet available, the raster
     * tiles are visible and the points hidden. On without internet, the points are visible and the
     * tiles hidden. With the setting off, both are hidden.
     */
    private void toggleMileMarkerLayer() {
        if (gMapStyle == null) {
            return;
        }

        boolean toggleMileMarkerOn = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
        // Either lookup returns null when addMileMarkerTile never ran, for example with no URL
        // configured, so every call below is null-checked.
        Layer mileMarkerTileLayer = gMapStyle.getLayer("mile_marker_layer");
        Layer mileMarkerPointLayer = gMapStyle.getLayer("milemarker");
        if (toggleMileMarkerOn) {
            if (Utilities.hasInternetConnectivity()) {
                if (mileMarkerTileLayer != null) {
                    mileMarkerTileLayer.setProperties(visibility(Property.VISIBLE));
                }
                if (mileMarkerPointLayer != null) {
                    mileMarkerPointLayer.setProperties(visibility(Property.NONE));
                }
            } else {
                if (mileMarkerPointLayer != null) {
                    mileMarkerPointLayer.setProperties(visibility(Property.VISIBLE));
                }
                if (mileMarkerTileLayer != null) {
                    mileMarkerTileLayer.setProperties(visibility(Property.NONE));
                }

            }
        } else {
            if (mileMarkerTileLayer != null) {
                mileMarkerTileLayer.setProperties(visibility(Property.NONE));
            }
            if (mileMarkerPointLayer != null) {
                mileMarkerPointLayer.setProperties(visibility(Property.NONE));
            }
        }
    }

    /**
     * The toggle button is shown only when a mile marker URL is configured, with its icon matching
     * the stored setting.
     */
    private void setupMileMarkerTile() {
        ivMileMarkerController = (ImageView) findViewById(R.id.iv_mile_marker_controller);
        String mileMarkerUrl = Configurations.getConfigurations().getString("android_mile_marker_url", "");
        if (mileMarkerUrl.isEmpty()) {
            ivMileMarkerController.setVisibility(View.GONE);
        } else {
            ivMileMarkerController.setVisibility(View.VISIBLE);
            boolean toggleMileMarkerOn = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
            if (toggleMileMarkerOn) {
                ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_on);
            } else {
                ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_off);
            }
        }

        // A tap flips the persisted setting, so the choice carries over to later screens and
        // launches, then updates the icon and layer visibility to match.
        ivMileMarkerController.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean toggleMileMarkerOn = Configurations.getConfigurations().getBoolean("toggle_mile_marker_on", true);
                toggleMileMarkerOn = !toggleMileMarkerOn;
                Configurations.setBoolean("toggle_mile_marker_on", toggleMileMarkerOn);
                if (toggleMileMarkerOn) {
                    ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_on);
                } else {
                    ivMileMarkerController.setImageResource(R.drawable.ic_mile_marker_off);
                }
                toggleMileMarkerLayer();
            }
        });
    }

    /**
     * Back does not return to the previous activity. It starts the draft list in draft mode and
     * the home page otherwise, and clears the task; returning true consumes the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = null;
            if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE) {
                intent = new Intent(getApplicationContext(), DraftListActivity.class);
            } else {
                intent = new Intent(getApplicationContext(), HomeActivity.class);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Draws markers for the restored points, joins two points with a 5-pixel line, then moves the
     * camera instantly so that every point fits inside the view.
     */
    private void moveMapToRelatedPosition() {
        ArrayList<LatLng> locationPoints = new ArrayList<LatLng>();
        if (startPoint != null) {
            locationPoints.add(startPoint);
            MarkerOptions options = new MarkerOptions();
            options.setPosition(startPoint);
            options.icon(IconFactory.getInstance(RSReportLocationActivity.this).fromResource(R.drawable.mapbox_marker_icon_default));
            options.title("");
            options.snippet("");
            startMarker = gMapboxMap.addMarker(options);

        }
        if (toPoint != null) {
            locationPoints.add(toPoint);
            MarkerOptions options = new MarkerOptions();
            options.setPosition(toPoint);
            options.icon(IconFactory.getInstance(RSReportLocationActivity.this).fromResource(R.drawable.mapbox_marker_icon_default));
            options.title("");
            options.snippet("");
            toMarker = gMapboxMap.addMarker(options);
        }
        if (locationPoints.size() == 2) {
            polyline = gMapboxMap.addPolyline(new PolylineOptions()
                    .addAll(locationPoints)
                    .color(Color.parseColor("#0000ff"))
                    .width(5));
        }

        // A bounding box needs two distinct points. A lone point such as (47.0, -122.0) gets a
        // companion at (47.0, -121.9999), which gives the bounds a non-zero width around it.
        if (locationPoints.size() == 1) {
            LatLng point = locationPoints.get(0);
            LatLng secondPoint = new LatLng(point.getLatitude(), point.getLongitude() + 0.0001);
            locationPoints.add(secondPoint);
        }

        if (locationPoints.size() > 0) {
            LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .includes(locationPoints)
                    .build();

            // Pixels kept clear on every side of the bounds, so markers do not sit on the screen
            // edges.
            int padding = 216;
            gMapboxMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, padding), null);
        }
    }


    /**
     * Restores previously picked points from the active request. Draft and offline modes read the
     * current draft; any other mode reads the online request.
     */
    private void initMapData() {
        RSRequest rsRequest = null;
        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE
                || MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
            if (MyApplication.getInstance().currentDraft != null) {
                rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
            }
        } else {
            rsRequest = MyApplication.getInstance().gRSRequest;
        }
        if (rsRequest != null) {
            if (rsRequest.getStartPoint() != null) {
                startPoint = new LatLng(rsRequest.getStartPoint().getLatitude(), rsRequest.getStartPoint().getLongitude());
            } else {
                startPoint = null;
            }
            if (rsRequest.getToPoint() != null) {
                toPoint = new LatLng(rsRequest.getToPoint().getLatitude(), rsRequest.getToPoint().getLongitude());
            } else {
                toPoint = null;
            }

            if (startPoint != null || toPoint != null) {
                if (ivNext.getVisibility() != View.VISIBLE) {
                    ivNext.setVisibility(View.VISIBLE);
                }
                moveMapToRelatedPosition();
                // Saving the fitted camera makes activeAndEnableLocation restore this view instead
                // of moving to the device's last location.
                MyApplication.getInstance().currentMapTarget = gMapboxMap.getCameraPosition().target;
                MyApplication.getInstance().currentMapZoom = gMapboxMap.getCameraPosition().zoom;
            }
        }
    }

    /**
     * Fallback used when the lookup has no connection, or when the user chooses to continue as a
     * guest. In draft mode the points are written into the existing draft and the flow returns to
     * the draft list. In online mode the app switches to offline mode with a new draft holding the
     * points and continues to event details. In offline mode only the gate is set.
     */
    private void enteringOfflineAction() {
        // Set before the snapshot starts, so the navigation at the end of takeScreenshot actually
        // happens.
        canGotoNextPage = true;
        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE) {
            if (MyApplication.getInstance().currentDraft != null && MyApplication.getInstance().currentDraft.getRsRequest() != null) {
                RSRequest rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
                if (startPoint != null) {
                    rsRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
                } else {
                    rsRequest.setStartPoint(null);
                }
                if (toPoint != null) {
                    rsRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
                } else {
                    rsRequest.setToPoint(null);
                }
            }
            takeScreenshot(true);
        } else if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;
            MyApplication.getInstance().currentDraft = new Draft();
            RSRequest rsRequest = new RSRequest();
            if (startPoint != null) {
                rsRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
            } else {
                rsRequest.setStartPoint(null);
            }
            if (toPoint != null) {
                rsRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
            } else {
                rsRequest.setToPoint(null);
            }
            MyApplication.getInstance().currentDraft.setRsRequest(rsRequest);
            takeScreenshot(false);
        }
    }

    /**
     * Builds the error handler for the location lookup. It first dismisses the progress dialog
     * opened by parsingLocationAction, then branches on the kind of failure.
     */
    private void setupErrorListener() {
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                if (error != null && error instanceof NoConnectionError) {
                    enteringOfflineAction();
                } else if (error != null && error.networkResponse != null) {
                    // Any status from 400 to 406, for example 401 or 404, is treated as an expired
                    // session. The dialog cannot be dismissed: Log in clears the task and opens
                    // the login page, and Guest continues offline.
                    if (error.networkResponse.statusCode >= 400 && error.networkResponse.statusCode <= 406) {
                        showDialog("", getString(R.string.session_expired_confirm_msg), getString(R.string.log_in), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                gotoActivity(RSReportLocationActivity.this, LoginActivity.class,
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                        }, getString(R.string.as_guest), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                enteringOfflineAction();
                            }
                        }, false);
                    } else if (error.networkResponse.statusCode == 500) {
                        // For a 500 the server's own message, when one can be parsed, is shown
                        // followed by a hint; otherwise a generic lookup error is shown.
                        String errorMsg = Utilities.parsingErrorMessage(error);
                        String errorMessage = "";
                        if (errorMsg != null) {
                            errorMessage = errorMsg + " " + getString(R.string.parse_location_error_hint);
                        } else {
                            errorMessage = getString(R.string.parse_location_error_generic);
                        }
                        showDialog("", errorMessage, getString(R.string.ok), null, false);
                    } else {
                        showDialog("", getString(R.string.response_code) + error.networkResponse.statusCode, getString(R.string.ok), null, false);
                    }
                } else {
                    // Reached when there is no network response at all, other than the
                    // no-connection case above.
                    showDialog("", getString(R.string.server_error_msg), getString(R.string.ok), null, false);
                }

            }
        };
    }

    /**
     * Hides Next even when the map is not ready yet. It then removes the annotations and nulls
     * both points, so the next long press fills startPoint again.
     */
    private void clearAllAction() {
        ivNext.setVisibility(View.GONE);
        if (gMapboxMap == null) {
            return;
        }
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

    /**
     * Binds the header buttons. Home and Clear All delegate directly; Next depends on the current
     * mode.
     */
    private void setupHeader() {
        ivHome = (ImageView) findViewById(R.id.iv_home);
        ivNext = (ImageView) findViewById(R.id.iv_next);
        tvClearAll = (TextView) findViewById(R.id.tv_clear_all);

        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePage();
            }
        });
        tvClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllAction();
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Offline mode skips the server lookup: the points are written into the current
                // draft, which is created with an empty request if missing, and the map is
                // snapshotted straight away. A draft that exists but has no request is left
                // untouched.
                if (MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
                    RSRequest rsRequest = null;
                    if (MyApplication.getInstance().currentDraft == null) {
                        MyApplication.getInstance().currentDraft = new Draft();
                        rsRequest = new RSRequest();
                        MyApplication.getInstance().currentDraft.setRsRequest(rsRequest);
                    } else {
                        rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
                    }
                    if (rsRequest != null) {
                        if (startPoint != null) {
                            rsRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
                        } else {
                            rsRequest.setStartPoint(null);
                        }
                        if (toPoint != null) {
                            rsRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
                        } else {
                            rsRequest.setToPoint(null);
                        }
                    }
                    canGotoNextPage = true;
                    takeScreenshot(false);
                } else {
                    // In any other mode the server is asked to resolve the points, and the flow
                    // continues through the confirmation dialog or the error listener.
                    parsingLocationAction();
                }

            }
        });
    }

    private void gotoEventDetailPage() {
        Intent intent = new Intent(this, RSEventDetailsActivity.class);
        // Brings an existing event details activity to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void goBackToDraftListPage() {
        Intent intent = new Intent(getApplicationContext(), DraftListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Frames the picked points, snapshots the map into a JPEG, stores its path on the active
     * request, and then navigates through checkAndGotoNextPage. With no points it navigates
     * immediately.
     */
    private void takeScreenshot(boolean isBackToDraftList) {
        goBackToDraftListPage = isBackToDraftList;
        LatLng centerPoint = null;
        double zoomLevel = 15;
        // With two points, the camera centres on their midpoint, so (47.0,-122.0) and
        // (47.2,-122.4) give (47.1,-122.2), and the zoom comes from their distance. A single point
        // keeps zoom 15.
        if (startPoint != null && toPoint != null) {
            double lat = (startPoint.getLatitude() + toPoint.getLatitude()) / 2;
            double lng = (startPoint.getLongitude() + toPoint.getLongitude()) / 2;
            centerPoint = new LatLng(lat, lng);

            //calculate zoom level;
            double distance = Utilities.getDistance(startPoint, toPoint);
            zoomLevel = Utilities.getZoomLevelByDistance(distance);
            Log.i("RS summary", "map distance:" + distance + ", zoomLevel:" + zoomLevel);
        } else if (startPoint != null) {
            centerPoint = startPoint;
        } else if (toPoint != null) {
            centerPoint = toPoint;
        }

        if (centerPoint != null) {
            // The cover and progress dialog stay up until navigation; onResume hides the cover
            // again.
            rlCover.setVisibility(View.VISIBLE);
            showProgressDialog();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            Convert.mDensity = getResources().getDisplayMetrics().density;

            int padding = Convert.dpToPx(16); //map view's padding
            ViewGroup.LayoutParams params = mapView.getLayoutParams();
            // The map is resized to the screen width minus 16 dp on each side, with a 4:3 shape. A
            // 1080-pixel screen at density 3 gives 48-pixel padding, a width of 984 and a height
            // of 738.
            params.width = displaymetrics.widthPixels - padding * 2;
            params.height = 3 * (params.width) / 4;
            Log.i("RS summary", "map width:" + params.width + ", height:" + params.height);
            mapView.setLayoutParams(params);

            // The compass and location indicator are hidden so they do not appear in the snapshot;
            // both are restored once it is taken.
            gMapboxMap.getUiSettings().setCompassEnabled(false);
            LocationComponent locationComponent = gMapboxMap.getLocationComponent();
            if (locationComponent.isLocationComponentEnabled()) {
                locationComponent.setLocationComponentEnabled(false);
            }

            CameraPosition position = new CameraPosition.Builder()
                    .target(centerPoint) // Sets the new camera position
                    .zoom(zoomLevel) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder

            gMapboxMap.animateCamera(CameraUpdateFactory
                    .newCameraPosition(position), 2000, new MapboxMap.CancelableCallback() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onFinish() {
                    // The snapshot is taken only after the 2-second camera animation reports it
                    // has finished, so the image shows the final framing.
                    gMapboxMap.snapshot(new MapboxMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            try {
                                // The image is attached to the online request in online mode and
                                // to the current draft's request in any other mode.
                                RSRequest rsRequest = MyApplication.getInstance().currentMode == Constants.ONLINE_MODE ?
                                        MyApplication.getInstance().gRSRequest : MyApplication.getInstance().currentDraft.getRsRequest();
                                Date date = new Date();
                                DateFormat.format("yyyy-MM-dd_hh:mm:ss", date);

                                // The file goes in the app's external pictures directory and is
                                // named from the Date's toString value.
                                File output = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), date + ".jpg");
                                FileOutputStream fos = new FileOutputStream(output);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                                rsRequest.setSnapshotFilePath(output.getAbsolutePath());

                                gMapboxMap.getUiSettings().setCompassEnabled(true);
                                LocationComponent locationComponent = gMapboxMap.getLocationComponent();
                                // Without a location permission the component was never
                                // activated, and enabling it would throw before the map is
                                // restored.
                                if (locationComponent.isLocationComponentActivated()) {
                                    locationComponent.setLocationComponentEnabled(true);
                                }
                                // Restores the full-screen layout that the resize above replaced.
                                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                mapView.setLayoutParams(params);
                            } catch (Throwable tr) {

                                tr.printStackTrace();
                            }

                            // Checking before setting the gate makes navigation wait for the
                            // second of two completions on the confirm path. Paths that set the
                            // gate before calling takeScreenshot navigate here directly.
                            checkAndGotoNextPage();
                            canGotoNextPage = true;
                        }
                    });
                }
            });
        } else {
            checkAndGotoNextPage();
            canGotoNextPage = true;
        }
    }

    /**
     * Shows the progress dialog and asks the server to describe the picked points.
     */
    private void parsingLocationAction() {
        showProgressDialog();

        String url = Configurations.getConfigurations().getString("base_url_domain", "https://reports.example/api/") + "ers/GetLocationInformation";
        String params = "";
        // Two points send lat1/lng1/lat2/lng2, for example
        // ?lat1=47.0&lng1=-122.0&lat2=47.2&lng2=-122.4. A start point alone sends lat/lng. A lone
        // toPoint, or no point, sends no parameters.
        if (startPoint != null && toPoint != null) {
            params = "?lat1=" + String.valueOf(startPoint.getLatitude())
                    + "&lng1=" + String.valueOf(startPoint.getLongitude())
                    + "&lat2=" + String.valueOf(toPoint.getLatitude())
                    + "&lng2=" + String.valueOf(toPoint.getLongitude());
        } else if (startPoint != null) {
            params = "?lat=" + String.valueOf(startPoint.getLatitude())
                    + "&lng=" + String.valueOf(startPoint.getLongitude());
        }
        sendParsingLocationRequest(url, params);
    }

    /**
     * Asks the user to confirm the resolved location text, which is shown as the dialog title. The
     * dialog cannot be dismissed without choosing a button.
     */
    private void showUpRoadNameConfirmation(String roadName) {
        if (roadName == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(roadName);
        builder.setMessage(getString(R.string.road_name_confirmation))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.confirm_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Both the config request and the snapshot below finish asynchronously;
                        // clearing the gate first makes the later of the two perform the
                        // navigation.
                        canGotoNextPage = false;

                        String url = Configurations.getConfigurations().getString("base_url_domain", "https://reports.example/api/") + "ers/GetErsConfig";
                        sendGetErsConfigRequest(url);

                        // The active request is chosen by mode the same way as in initMapData,
                        // then receives the road name, the raw lookup JSON and both points.
                        RSRequest rsRequest = null;
                        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE
                                || MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
                            if (MyApplication.getInstance().currentDraft != null) {
                                rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
                            }
                        } else {
                            rsRequest = MyApplication.getInstance().gRSRequest;
                        }

                        if (rsRequest != null) {
                            rsRequest.setRoadName(roadName);
                            rsRequest.setLocationInfo(locationInfo);
                            if (startPoint != null) {
                                rsRequest.setStartPoint(new GPSPoint(startPoint.getLatitude(), startPoint.getLongitude()));
                            } else {
                                rsRequest.setStartPoint(null);
                            }
                            if (toPoint != null) {
                                rsRequest.setToPoint(new GPSPoint(toPoint.getLatitude(), toPoint.getLongitude()));
                            } else {
                                rsRequest.setToPoint(null);
                            }
                        }

                        takeScreenshot(false);
                    }
                })
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling discards both points, so the user picks the location again.
                        clearAllAction();
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Navigates only when the gate is open, and closes the progress dialog only in that case.
     */
    private void checkAndGotoNextPage() {
        if (canGotoNextPage) {
            if (goBackToDraftListPage) {
                goBackToDraftListPage();
            } else {
                gotoEventDetailPage();
            }
            closeProgressDialog();
        }
    }

    /**
     * Fetches the event configuration. On success it stores the parsed object on the application,
     * sorts its major events, and persists it as JSON.
     */
    private void sendGetErsConfigRequest(String url) {
        Response.Listener<String> rsponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        Log.d("configure", "response:" + response);

                        // Creating Gson instance.
                        Gson gson = new GsonBuilder().serializeNulls().create();

                        // Parsing response String to JSON object with serialize null values.
                        GetErrConfigResponse getErrConfigResponse = gson.fromJson(response, GetErrConfigResponse.class);
                        if (getErrConfigResponse != null) {

                            MyApplication.getInstance().getErrConfigResponse = getErrConfigResponse;
                            Utilities.sortMajorEvent();

                            MyApplication.getInstance().setErsConfig(gson.toJson(MyApplication.getInstance().getErrConfigResponse));
                        }
                    } catch (Exception exception) {
                        // Parse failures are only logged; navigation below still runs.
                        exception.printStackTrace();
                    }

                }

                // The success and error paths both end with the same check-then-set pair, so a
                // failed config fetch does not stop navigation.
                checkAndGotoNextPage();
                canGotoNextPage = true;
            }
        };

        Response.ErrorListener errorLinstener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkAndGotoNextPage();
                canGotoNextPage = true;
            }
        };

        ServerDelegate.getStringRequest(url, "", rsponseListener, errorLinstener);
    }

    /**
     * Sends the location lookup and turns the response into confirmation text of the form
     * "From/FromOffset", a new line, an arrow and "To/ToOffset". For example, from "A" with offset
     * "B" and to "C" with no offset gives "A/B", then "→ C".
     */
    private void sendParsingLocationRequest(String url, String params) {
        Response.Listener<String> rsponseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                closeProgressDialog();

                boolean showConfirmPage = false;
                try {
                    if (response != null) {
                        Log.d("map", "response:" + response);


                        // Creating Gson instance.
                        Gson gson = new GsonBuilder().serializeNulls().create();

                        // Parsing response String to JSON object with serialize null values.
                        LocationInformation locationInformation = gson.fromJson(response, LocationInformation.class);
                        // Kept raw so that the confirmation step can store the server's full
                        // answer on the request.
                        locationInfo = response;
                        if (locationInformation != null) {
                            StringBuilder locationBuilder = new StringBuilder();

                            if (locationInformation.getFromPoint() != null) {
                                String startPointName = locationInformation.getFromPoint().getPointName();
                                String startPointOffsetName = null;
                                if (locationInformation.getFromPoint().getOffset() != null
                                        && locationInformation.getFromPoint().getOffset().getPointName() != null) {
                                    startPointOffsetName = locationInformation.getFromPoint().getOffset().getPointName();
                                }
                                if (startPointName != null) {
                                    locationBuilder.append(startPointName);
                                }
                                if (startPointOffsetName != null) {
                                    if (startPointName != null) {
                                        locationBuilder.append("/");
                                    }
                                    locationBuilder.append(startPointOffsetName);
                                }
                            }

                            if (locationInformation.getToPoint() != null) {
                                String toPointName = locationInformation.getToPoint().getPointName();
                                String toPointOffsetName = null;
                                // The arrow line is added whenever a to point object is present,
                                // even when neither of its names is set, which still makes the
                                // text non-empty.
                                locationBuilder.append("\n" + "\u2192" +  " ");
                                if (locationInformation.getToPoint().getOffset() != null
                                        && locationInformation.getToPoint().getOffset().getPointName() != null) {
                                    toPointOffsetName = locationInformation.getToPoint().getOffset().getPointName();
                                }
                                if (toPointName != null) {
                                    locationBuilder.append(toPointName);
                                }
                                if (toPointOffsetName != null) {
                                    if (toPointName != null) {
                                        locationBuilder.append("/");
                                    }
                                    locationBuilder.append(toPointOffsetName);
                                }
                            }


                            // An empty text, a null response or any parse exception leaves
                            // showConfirmPage false and shows the not-found toast instead.
                            if (locationBuilder.toString().isEmpty() == false) {
                                showConfirmPage = true;
                                showUpRoadNameConfirmation(locationBuilder.toString());
                            }


                        }
                    }
                } catch (Exception exception) {
                    showConfirmPage = false;
                }

                if (!showConfirmPage) {
                    showToastMessage(getString(R.string.can_not_find_location_toast));
                }
            }
        };
        // Failures go to the shared errorListener, which may switch the report to offline mode.
        ServerDelegate.getStringRequest(url, params, rsponseListener, errorListener);
    }

    /**
     * Forwards creation to the MapView and configures the map once it is ready. Every other
     * lifecycle callback of this activity is also forwarded to the MapView.
     */
    private void setupMap(Bundle saveInstanceBundle) {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(saveInstanceBundle);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                gMapboxMap = mapboxMap;

                // Hide the ornaments
                gMapboxMap.getUiSettings().setLogoEnabled(false);
                gMapboxMap.getUiSettings().setAttributionEnabled(false);

                // The compass sits 100 dp from the top when EnableWTA is set and 25 dp otherwise,
                // with a left margin of the map width minus 64 dp.
                boolean isWtaEnabled = Configurations.getConfigurations().getBoolean("EnableWTA", false);
                if (isWtaEnabled) {
                    gMapboxMap.getUiSettings()
                            .setCompassMargins(0, Convert.dpToPx(100), (int) (gMapboxMap.getWidth() - Convert.dpToPx(64)), 0);
                } else {
                    gMapboxMap.getUiSettings()
                            .setCompassMargins(0, Convert.dpToPx(25), (int) (gMapboxMap.getWidth() - Convert.dpToPx(64)), 0);
                }

                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        gMapStyle = style;
                        // Location setup and overlays wait for the loaded style, because
                        // activating the location component and adding sources both need it.
                        requestLocationPermission();
                        // Overlays are added if road condition tiles are enabled or a mile marker
                        // URL exists; each add method then checks its own setting.
                        if (Configurations.getConfigurations().getBoolean("EnableRoadConditionTiles", true) || !Configurations.getConfigurations().getString("android_mile_marker_url", "").isEmpty()) {
                            addRoadConditionTile();
                            addMileMarkerTile();
                        }
                    }
                });


                // A long press adds a point: the first fills startPoint, the second fills toPoint
                // and draws a 2-pixel line, and a third is refused with a toast. Returning true
                // consumes the gesture.
                gMapboxMap.addOnMapLongClickListener(new MapboxMap.OnMapLongClickListener() {
                    @Override
                    public boolean onMapLongClick(@NonNull LatLng point) {
                        if (ivNext.getVisibility() != View.VISIBLE) {
                            ivNext.setVisibility(View.VISIBLE);
                        }
                        if (startPoint != null && toPoint != null) {
                            showToastMessage(getString(R.string.more_than_two_points_error));
                        } else {
                            MarkerOptions options = new MarkerOptions();
                            options.setPosition(point);
                            options.icon(IconFactory.getInstance(RSReportLocationActivity.this).fromResource(R.drawable.mapbox_marker_icon_default));
                            options.title("");
                            options.snippet("");
                            Marker marker = gMapboxMap.addMarker(options);
                            if (startPoint == null) {
                                startPoint = point;
                                startMarker = marker;
                            } else if (toPoint == null) {
                                toPoint = point;
                                toMarker = marker;
                            }
                            if (startPoint != null && toPoint != null) {
                                polyline = gMapboxMap.addPolyline(new PolylineOptions()
                                        .add(startPoint)
                                        .add(toPoint)
                                        .color(Color.parseColor("#0000ff"))
                                        .width(2));
                            }
                        }
                        return true;
                    }
                });

                // Restores any points the active request already holds.
                initMapData();
            }
        });
    }

    /**
     * Turns on the location indicator and starts device location updates. It does nothing when the
     * map is not ready or neither location permission is granted. It needs gMapStyle, which is set
     * before both of its callers run.
     */
    private void activeAndEnableLocation() {

        if (gMapboxMap == null) {
            return;
        }
        LocationComponent locationComponent = gMapboxMap.getLocationComponent();
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        // The component is activated without its default engine; fixes come from the engine
        // created below, which pushes them in through the callback.
        locationComponent.activateLocationComponent(
                LocationComponentActivationOptions.builder(this, gMapStyle)
                        .useDefaultLocationEngine(false)
                        .build());


        locationComponent.setRenderMode(RenderMode.GPS);
        locationComponent.setLocationComponentEnabled(true);

        locationEngine = LocationEngineProvider.getBestLocationEngine(this);

        LocationEngineRequest request = new LocationEngineRequest.Builder(Constants.DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(Constants.DEFAULT_MAX_WAIT_TIME).build();
        locationEngine.requestLocationUpdates(request, callback, getMainLooper());
        // Asks for the last known fix straight away, so the indicator can appear before the first
        // scheduled update.
        locationEngine.getLastLocation(callback);

        // A saved camera from onPause or initMapData is restored instantly. Otherwise the map
        // flies over 3 seconds to the last stored device location at zoom 15.
        if (MyApplication.getInstance().currentMapTarget != null) {
            gMapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(MyApplication.getInstance().currentMapTarget)
                            .zoom(MyApplication.getInstance().currentMapZoom)
                            .build()));
        } else {
            Location lastLocation = MyApplication.getInstance().currentLocation;
            if (lastLocation != null) {
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) // Sets the new camera position
                        .zoom(15.0) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                gMapboxMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(position), 3000);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled, and a denial does nothing, so
            // location stays off in both cases.
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    activeAndEnableLocation();
                }
                return;
            }
        }
    }

    /**
     * Opens this app's system settings page, where the user can grant a permission the system no
     * longer offers to request.
     */
    private void gotoAppPermissionSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Granted already means location is enabled at once. With a rationale, an explanation dialog
     * comes first and its OK starts the request. Without a rationale, the first attempt requests
     * directly. Once an explanation has been shown, a later attempt that no longer gets a
     * rationale offers the settings page instead.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_fine_location_explanation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(RSReportLocationActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                explained = true;

            } else {
                if (explained == false) {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            MY_PERMISSIONS_REQUEST_FINE_LOCATION);

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.request_fine_location_confirmation))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    //goto App Permission Setting
                                    gotoAppPermissionSetting();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }
        } else {
            activeAndEnableLocation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Hides the cover that takeScreenshot showed, in case the user comes back to this screen.
        rlCover.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gMapboxMap != null) {
            // Saving the camera lets activeAndEnableLocation restore the same view when this
            // screen is created again.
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
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Static, so it holds no implicit reference to the activity; the activity is reached only
     * through the weak reference.
     */
    private static class RSReportLocationActivityLocationCallback
            implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<RSReportLocationActivity> activityWeakReference;

        RSReportLocationActivityLocationCallback(RSReportLocationActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            // A null activity means it has already been collected, and the fix is dropped.
            RSReportLocationActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }

                // The fix is pushed into the component by hand, because activation switched off
                // its default engine. It is also stored on the application for the initial camera
                // in activeAndEnableLocation.
                if (activity.gMapboxMap != null && result.getLastLocation() != null) {
                    activity.gMapboxMap.getLocationComponent().forceLocationUpdate(result.getLastLocation());
                    MyApplication.getInstance().currentLocation = location;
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
            // Failures only show a short toast with the exception's message when the activity
            // still exists.
            RSReportLocationActivity activity = activityWeakReference.get();
            if (activity != null) {
                Toast.makeText(activity, exception.getLocalizedMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        }

    }
}
