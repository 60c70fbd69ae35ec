/*
 * Reviews the current DFRequest held by MyApplication and submits it. onCreate copies the request
 * into a field once, then fills the road name, comments, attachment thumbnails, header buttons,
 * saved map snapshot, assessment list and major event. Submitting posts the core request and
 * stores the response body as the event ID. It then uploads the attachments that are not yet
 * submitted, one at a time, with each success starting the next lookup until none remain. Any
 * failure goes through errorHandler, which counts the retry, turns an online submission into an
 * offline draft in the shared draft list and saves that list. Both success and failure end in
 * dialog chains that reset the shared request or draft state and restart the task at another
 * screen.
 */
package com.ixbenix.rsda;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.custom.CustomNetworkImageView;
import com.ixbenix.rsda.json.AttachFileMetaData;
import com.ixbenix.rsda.json.AttachFileRequest;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.GPSPoint;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.services.api.staticimage.v1.MapboxStaticImage;
import com.mapbox.services.api.staticimage.v1.models.StaticMarkerAnnotation;
import com.mapbox.services.api.staticimage.v1.models.StaticPolylineAnnotation;
import com.mapbox.services.commons.models.Position;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Relies on MyApplication's shared currentMode, current request, currentDraft and draftArrayList.
 * The dialog flows here change those shared fields before starting another activity with a cleared
 * task.
 */
public class DFSummaryActivity extends BaseActivity {

    /**
     * Taken from MyApplication in onCreate. The success and error paths update its event ID,
     * timestamps, retry count and the submitted flags of its attachments in place.
     */
    private DFRequest dfRequest;
    /**
     * Side length in pixels of each square thumbnail: two fifths of the screen width minus 49dp.
     * On a 1080 px wide screen at density 3 the padding is 147 px, so the width is 2*(1080-147)/5
     * = 373 px after integer division.
     */
    private int imageWidth;
    private static final int smallWidth = 720;
    private static final int smallHeight = 480;
    /**
     * Pixel size requested from the static map service in getStaticMapUrl.
     */
    private static final int largeWidth = 1200;
    private static final int largeHeight = 800;
    /**
     * Taken from the request in onCreate. The list adapter reads this list directly for both its
     * row count and its row text.
     */
    private ArrayList<String> damageAssessments;
    private ListView lvDamageAssessment;
    private DamageAssessmentListAdapter damageAssessmentListAdapter;
    /**
     * Joined text built by loadEventDetails; it stays empty when both source comments are empty.
     */
    private String comment = "";
    private DisplayMetrics mDisplayMetrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_df_summary);
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // Convert.dpToPx reads this shared density, so it is set before the padding below is
        // converted.
        Convert.mDensity = getResources().getDisplayMetrics().density;
        int padding = Convert.dpToPx(49);
        // The 49dp padding is subtracted before the width is split into fifths, so the padding
        // itself is not scaled.
        imageWidth = (2 * (mDisplayMetrics.widthPixels - padding)) / 5;
        // Must be assigned before the loaders below run, because they read this field.
        // loadRoadName reads the same request again from MyApplication.
        dfRequest = MyApplication.getInstance().getCurrentDFRequest();
        damageAssessments = dfRequest.getDfAssessments();
        // The loaders only fill views. loadImages needs imageWidth and setupAssessmentList needs
        // damageAssessments, and both are set above.
        loadRoadName();
        loadEventDetails();
        loadImages();
        setupHeader();
        loadStaticMap();
        setupAssessmentList();
        loadMajorEvent();
    }

    /**
     * Shows the major event text only when both the major event object and its value are non-null.
     * Otherwise the view is hidden and its text cleared.
     */
    private void loadMajorEvent() {
        TextView tvMajorEvent = (TextView) findViewById(R.id.tv_major_event);
        if (dfRequest.getMajorEvent() != null && dfRequest.getMajorEvent().getValue() != null) {
            tvMajorEvent.setVisibility(View.VISIBLE);
            tvMajorEvent.setText(dfRequest.getMajorEvent().getValue());
        } else {
            tvMajorEvent.setVisibility(View.GONE);
            tvMajorEvent.setText("");
        }
    }

    /**
     * Attaches the adapter only when the request has an assessment list.
     */
    private void setupAssessmentList() {
        lvDamageAssessment = (ListView) findViewById(R.id.lv_damage_assessment);
        if (damageAssessments != null) {
            damageAssessmentListAdapter = getDamageAssessmentMenuAdapter();
            lvDamageAssessment.setAdapter(damageAssessmentListAdapter);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Resizes the ListView through Utilities with the screen width; this runs even when no
        // adapter was attached.
        Utilities.setListViewTotalHeight(lvDamageAssessment, displayMetrics.widthPixels);
    }

    /**
     * Sizes the map view to the screen width minus 16dp on each side, at a 4:3 ratio, and rounds
     * its corners where supported. It then shows the snapshot file saved on the request, if there
     * is one. On a 1080 px screen at density 3 the edges become 48 px, so the view is 984 x 738
     * px.
     */
    private void loadStaticMap() {
        int edges = 16;
        CustomNetworkImageView ivDFLocation = (CustomNetworkImageView) findViewById(R.id.iv_df_location);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Convert.mDensity = getResources().getDisplayMetrics().density;
        edges = Convert.dpToPx(edges);
        FrameLayout.LayoutParams ivParam = (FrameLayout.LayoutParams) ivDFLocation.getLayoutParams();
        ivParam.width = displayMetrics.widthPixels - edges * 2;
        // The height is three quarters of the width, and integer division drops any remainder.
        ivParam.height = (ivParam.width * 3) / 4;
        Log.i("DF summary", "map width:" + ivParam.width + ", height:" + ivParam.height);
        ivDFLocation.setLayoutParams(ivParam);

        // Outline clipping exists only from API 21; on earlier versions the corners stay square.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ivDFLocation.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                        Convert.dpToPx(16));
                }
            });
            ivDFLocation.setClipToOutline(true);
        }

        // With no snapshot path the view keeps whatever image it already has.
        if (dfRequest.getSnapshotFilePath() != null && !dfRequest.getSnapshotFilePath().isEmpty()) {
            Log.i("DF summary", "map file path:" + dfRequest.getSnapshotFilePath());

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions into options, so no pixel memory is
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(dfRequest.getSnapshotFilePath(), options);

            final int maxSize = 1024;
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            // Each side is divided by maxSize and one is added, so a file under 1024 on both sides
            // gives 1 (full size). A 2048 x 1536 file gives max(2, 1) + 1 = 3. BitmapFactory
            // rounds a sample size that is not a power of two down to one, so that file decodes at
            // half size.
            int inSampleSize = Math.max(outWidth / maxSize, outHeight / maxSize) + 1;

            options.inSampleSize = inSampleSize >= 1 ? inSampleSize : 1;

            // The second pass decodes the pixels with the sample size just set; a null result
            // leaves the view unchanged.
            options.inJustDecodeBounds = false;
            Bitmap image = BitmapFactory.decodeFile(dfRequest.getSnapshotFilePath(), options);

            if (image != null) {
                ivDFLocation.setLocalImageBitmap(image);
            }
        }
    }

    /**
     * Builds a Mapbox Static Images URL at largeWidth x largeHeight with auto fit. It adds a
     * marker for each start or end point that exists, a line between them when both exist, and a
     * line for the associated RS. Returns null only when the builder returns null.
     */
    private String getStaticMapUrl() {
        GPSPoint startPoint = dfRequest.getStartPoint();
        GPSPoint toPoint = dfRequest.getToPoint();

        // Both markers use the same style; either one stays null when its point is missing.
        StaticMarkerAnnotation fromMark = null;
        if (startPoint != null) {
            fromMark = new StaticMarkerAnnotation.Builder()
                .setName("pin-m")
                .setColor("e55e5e")
                .setPosition(
                    Position.fromCoordinates(startPoint.getLongitude(),
                        startPoint.getLatitude())).build();
        }

        StaticMarkerAnnotation toMark = null;
        if (toPoint != null) {
            toMark = new StaticMarkerAnnotation.Builder()
                .setName("pin-m")
                .setColor("e55e5e")
                .setPosition(
                    Position.fromCoordinates(toPoint.getLongitude(),
                        toPoint.getLatitude())).build();
        }

        // The start-to-end line needs both points, and an empty encoded string leaves it null.
        StaticPolylineAnnotation fromToPolyline = null;
        if (startPoint != null && toPoint != null) {
            ArrayList<LatLng> points = new ArrayList<>();
            // LatLng takes latitude first, while Position.fromCoordinates above takes longitude
            // first.
            points.add(new LatLng(startPoint.getLatitude(), startPoint.getLongitude()));
            points.add(new LatLng(toPoint.getLatitude(), toPoint.getLongitude()));
            String encodedPolyline = Utilities.encodeGPSPointsForOverviewPolyline(points);
            if (!encodedPolyline.isEmpty()) {
                fromToPolyline = new StaticPolylineAnnotation.Builder()
                    .setPolyline(encodedPolyline)
                    .setStrokeColor(
                        "ff87be")
                    .setStrokeOpacity(1f)
                    .setStrokeWidth(5)
                    .build();
            }
        }

        // A stored encoded RS polyline is used when present. Otherwise a straight two-point line
        // is encoded from the RS from and to coordinates. With neither, the RS line stays null.
        StaticPolylineAnnotation rsPolyline = null;
        if (dfRequest.getAssociateRSPolyline() != null && !dfRequest.getAssociateRSPolyline()
            .isEmpty()) {
            rsPolyline = new StaticPolylineAnnotation.Builder()
                .setPolyline(dfRequest.getAssociateRSPolyline())
                .setStrokeColor("3887be")
                .setStrokeOpacity(1f).setStrokeWidth(5)
                .build();
        } else {
            if (dfRequest.getAssociateRSFromLatLng() != null
                && dfRequest.getAssociateRSToLatLng() != null) {
                ArrayList<LatLng> rsFromToPoints = new ArrayList<>();
                rsFromToPoints.add(new LatLng(dfRequest.getAssociateRSFromLatLng().getLatitude(),
                    dfRequest.getAssociateRSFromLatLng().getLongitude()));
                rsFromToPoints
                    .add(new LatLng(dfRequest.getAssociateRSToLatLng().getLatitude(),
                        dfRequest.getAssociateRSToLatLng().getLongitude()));
                String encodedPolyline = Utilities
                    .encodeGPSPointsForOverviewPolyline(rsFromToPoints);
                if (!encodedPolyline.isEmpty()) {
                    rsPolyline = new StaticPolylineAnnotation.Builder()
                        .setPolyline(encodedPolyline)
                        .setStrokeColor("3887be")
                        .setStrokeOpacity(1f).setStrokeWidth(5)
                        .build();
                }
            }
        }

        // The access token comes from the mapbox_api_key string resource.
        MapboxStaticImage.Builder staticImage = new MapboxStaticImage.Builder()
            .setAccessToken(getString(R.string.mapbox_api_key))
            .setWidth(largeWidth)
            .setHeight(largeHeight)
            .setStyleId("streets-v10")
            .setAuto(true);

        // Only non-null annotations are passed, so each combination of present lines is handled
        // separately. When both lines exist, the RS line is listed first.
        if (fromToPolyline != null && rsPolyline != null) {
            staticImage.setStaticPolylineAnnotations(rsPolyline, fromToPolyline);
        } else {
            if (fromToPolyline != null) {
                staticImage.setStaticPolylineAnnotations(fromToPolyline);
            } else {
                if (rsPolyline != null) {
                    staticImage.setStaticPolylineAnnotations(rsPolyline);
                }
            }
        }

        // Markers follow the same pattern: when both exist, start comes before end.
        if (fromMark != null && toMark != null) {
            staticImage.setStaticMarkerAnnotations(fromMark, toMark);
        } else {
            if (fromMark != null) {
                staticImage.setStaticMarkerAnnotations(fromMark);
            } else {
                if (toMark != null) {
                    staticImage.setStaticMarkerAnnotations(toMark);
                }
            }
        }

        MapboxStaticImage staticMap = staticImage.build();
        if (staticMap != null) {
            return staticMap.getUrl().toString();
        } else {
            return null;
        }
    }

    /**
     * Shows the subtype and merges the two comments. Both getters must return non-null strings,
     * because isEmpty is called on them directly.
     */
    private void loadEventDetails() {
        TextView tvSubtype = (TextView) findViewById(R.id.tv_subtype);
        TextView tvComment = (TextView) findViewById(R.id.tv_comment);
        tvSubtype.setText(dfRequest.getDfDamageFeature());
        String damageComment = dfRequest.getDamageAssessmentComment();
        String secondComment = dfRequest.getSecondComment();
        // "Crack" and "Near curb" become "Crack\n\nNear curb". When only one is non-empty it is
        // used alone, and when both are empty the field keeps its initial empty string.
        if (!damageComment.isEmpty() && !secondComment.isEmpty()) {
            comment = damageComment + "\n\n" + secondComment;
        } else {
            if (!damageComment.isEmpty()) {
                comment = damageComment;
            } else {
                if (!secondComment.isEmpty()) {
                    comment = secondComment;
                }
            }
        }

        // The comment view is hidden rather than left blank when there is no text.
        if (!comment.isEmpty()) {
            tvComment.setText(comment);
            tvComment.setVisibility(View.VISIBLE);
        } else {
            tvComment.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one square, rounded, center-cropped thumbnail for each attachment with a non-empty
     * path, laid out in up to five vertical columns inside ll_image_list.
     */
    private void loadImages() {
        if (dfRequest != null) {
            ArrayList<Attachment> attachments = dfRequest.getAttachment();
            if (attachments != null && attachments.size() > 0) {
                LinearLayout llIVList = (LinearLayout) findViewById(R.id.ll_image_list);
                for (int i = 0; i < attachments.size(); i++) {
                    String path = attachments.get(i).getValue();
                    // Attachments with a null or empty path get no view, but they still advance i.
                    if (path != null && !path.isEmpty()) {
                        CustomNetworkImageView image = new CustomNetworkImageView(this);
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(imageWidth,
                            imageWidth);
                        image.setLayoutParams(params);
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // The bitmap is decoded at full size before the view is placed into a
                        // column.
                        setImageDataByPath(image, path);
                        image.setBackgroundResource(R.drawable.round_transparent_bg);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            image.setOutlineProvider(new ViewOutlineProvider() {
                                @Override
                                public void getOutline(View view, Outline outline) {
                                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                                        Convert.dpToPx(16));
                                }
                            });
                            image.setClipToOutline(true);
                        }
                        // Each of the first five thumbnails added starts its own column. Every
                        // column after the first gets a 16dp left margin to space it from its
                        // neighbour.
                        if (llIVList.getChildCount() < 5) {
                            LinearLayout llPerImage = new LinearLayout(this);
                            LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                            llParam.topMargin = Convert.dpToPx(16);
                            if (llIVList.getChildCount() > 0) {
                                llParam.leftMargin = Convert.dpToPx(16);
                            }
                            llPerImage.setLayoutParams(llParam);
                            llPerImage.setOrientation(LinearLayout.VERTICAL);
                            llPerImage.addView(image);
                            llIVList.addView(llPerImage);
                        } else {
                            // Later thumbnails go into the column at attachment index minus five.
                            // With every path present, attachment 5 joins column 0, attachment 6
                            // joins column 1, and so on. getChildAt returns null when no column
                            // exists at that index, and the image is then not added.
                            LinearLayout lastSubView = (LinearLayout) llIVList
                                .getChildAt(i - 5);
                            if (lastSubView != null) {
                                // The params were created as LinearLayout.LayoutParams above, so
                                // this cast holds. The top margin separates the image from the
                                // thumbnail above it.
                                LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) image
                                    .getLayoutParams();
                                params1.topMargin = Convert.dpToPx(16);
                                image.setLayoutParams(params1);
                                lastSubView.addView(image);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once the core request and every attachment have been sent. Online mode chains a success
     * dialog to a three-way choice; every other mode takes the draft branch below.
     */
    private void successfullySubmittedHandler() {
        String eventID = dfRequest.getEventID();

        // currentMode can still be online here, because errorHandler switches it to offline only
        // on failure.
        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            showDialog("", getString(R.string.df_submission_successful, eventID),
                getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Option one reopens event details with go_back_to_home, option two
                        // reopens location selection, and option three goes home. Options one and
                        // two start the next screen with NEW_TASK | CLEAR_TASK, so the back stack
                        // holding this screen is dropped.
                        showDialog(getString(R.string.df_review_submission),
                            getString(R.string.df_review_submission_confirmation_content),
                            getString(R.string.df_review_submission_option_1),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resets MyApplication's gDFRequest before the next screen
                                    // starts and reads it.
                                    MyApplication.getInstance().gDFRequest
                                        .clearExceptRSAssociationAndLocation();
                                    Intent i = new Intent(getApplicationContext(),
                                        DFEventDetailsActivity.class);
                                    i.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.putExtra("go_back_to_home", true);
                                    startActivity(i);
                                    finish();
                                }
                            },
                            getString(R.string.df_review_submission_option_2),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyApplication.getInstance().gDFRequest
                                        .clearExceptRSAssociation();
                                    Intent i = new Intent(getApplicationContext(),
                                        DFReportLocationActivity.class);
                                    i.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                }
                            },
                            getString(R.string.df_review_submission_option_3),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goBackHomePageWithoutConfirm();
                                }
                            }, false);
                    }
                }, false);
        } else {
            // draft mode
            if (hasSameAssociationRS()) {
                // When another draft shares this draft's linked event, the submitted draft is
                // dropped and that other draft becomes current. The user then continues from
                // location selection.
                showDialog("", getString(R.string.df_submission_successful, eventID),
                    getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Draft currentDraft = MyApplication.getInstance().currentDraft;
                            // Only the first request of each draft is compared, as in
                            // hasSameAssociationRS.
                            ArrayList<Draft> draftList = MyApplication.getInstance().draftArrayList;

                            if (currentDraft != null && currentDraft.getDfRequestArrayList() != null
                                && currentDraft.getDfRequestArrayList().size() > 0) {
                                DFRequest dfRequest = currentDraft.getDfRequestArrayList().get(0);
                                if (dfRequest.getLinkedEventId() != null) {
                                    for (Draft draft : draftList) {
                                        if (!draft.equals(currentDraft) && draft.getDfRequestArrayList() != null &&
                                            draft.getDfRequestArrayList().size() > 0) {
                                            DFRequest draftDFRequest = draft.getDfRequestArrayList()
                                                .get(0);
                                            if (draftDFRequest.getLinkedEventId() != null &&
                                                draftDFRequest.getLinkedEventId()
                                                    .equals(dfRequest.getLinkedEventId())) {
                                                // The loop iterates this same list. The break right
                                                // after the removal ends the iteration before the
                                                // changed list is read again.
                                                MyApplication.getInstance().draftArrayList
                                                    .remove(currentDraft);
                                                MyApplication.getInstance()
                                                    .saveDraftList();
                                                // The matching draft replaces currentDraft, so the
                                                // next screen works on it.
                                                MyApplication.getInstance().currentDraft = draft;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            Intent i = new Intent(getApplicationContext(),
                                DFReportLocationActivity.class);
                            i.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        }
                    }, false);
            } else {
                // No other draft shares the linked event. After two confirmations the current
                // draft is removed from the saved list, currentDraft is cleared and the draft list
                // opens in a new task.
                showDialog("", getString(R.string.df_submission_successful, eventID),
                    getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDialog("",
                                getString(R.string.draft_df_submission_successful_no_other_df),
                                getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The list is saved right after the removal, so the
                                        // submitted draft does not reappear on the next load.
                                        MyApplication.getInstance().draftArrayList
                                            .remove(MyApplication.getInstance().currentDraft);
                                        MyApplication.getInstance().saveDraftList();
                                        MyApplication.getInstance().currentDraft = null;
                                        Intent i = new Intent(getApplicationContext(),
                                            DraftListActivity.class);
                                        i.setFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                }, false);
                        }
                    }, false);
            }
        }
    }

    /**
     * Uploads one attachment as Base64 JSON to the AttachFile endpoint. A missing event ID, a null
     * attachment or unreadable image data closes the progress dialog and goes to errorHandler. On
     * success the attachment is marked submitted and checkAndSendImages picks the next one, so
     * uploads run strictly one after another.
     */
    private void sendImage(final Attachment image) {
        String eventID = dfRequest.getEventID();

        if (eventID == null || eventID.isEmpty() || image == null) {
            closeProgressDialog();
            errorHandler();
            return;
        }
        String path = image.getValue();
        // The raw bytes come from Utilities, which is given the whole attachment and not only its
        // path.
        byte[] raw = Utilities.getImageRawDataByPath(this, image);
        String rawStr = null;
        if (raw != null) {
            rawStr = Base64.encodeToString(raw, Base64.DEFAULT);
        }
        if (rawStr != null) {
            // Keeps only the file name after the last slash, so "/storage/DCIM/img_01.jpg" becomes
            // "img_01.jpg". A path with no slash, or one ending in a slash, is sent unchanged.
            int indexOfFileName = path.lastIndexOf("/");
            if (indexOfFileName != -1 && indexOfFileName < (path.length() - 1)) {
                path = path.substring(indexOfFileName + 1);
            }
            AttachFileRequest attachFileRequest = new AttachFileRequest();
            attachFileRequest.setExtension("rsda");
            // The event ID is the text the server returned for the core request, and it must parse
            // as a long.
            attachFileRequest.setEventId(Long.parseLong(eventID));
            attachFileRequest.setValue(rawStr);
            AttachFileMetaData attachFileMetaData = new AttachFileMetaData();
            attachFileMetaData.setContentType("image/jpeg");
            attachFileMetaData.setDate(image.getDate());
            attachFileMetaData.setName(path);
            attachFileRequest.setMetaData(attachFileMetaData);
            Gson gson = new Gson();
            // Gson serializes the whole request, including the Base64 payload and the metadata
            // with the trimmed file name.
            String params = gson.toJson(attachFileRequest);
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Marking the attachment submitted before calling checkAndSendImages is what
                    // moves the search on to the next one; without it the same image would be sent
                    // again.
                    image.setSubmitted(true);
                    dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                    checkAndSendImages();
                }
            };
            // A failed upload leaves the earlier attachments marked submitted, and errorHandler
            // uses those flags to count how many remain.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    errorHandler();
                }
            };
            ServerDelegate.imageSubmissionRequest(Configurations.getConfigurations()
                .getString("base_url_domain", "https://damage-reports.example/api/")
                + "ers/AttachFile", params, responseListener, errorListener);
        } else {
            closeProgressDialog();
            errorHandler();
            return;
        }
    }

    /**
     * Finds the first attachment not yet submitted and sends it, or runs the success flow when
     * none are left. Without an event ID it returns and does nothing.
     */
    private void checkAndSendImages() {
        String eventID = dfRequest.getEventID();
        if (eventID == null || eventID.isEmpty()) {
            return;
        }

        // find the first attachment that has not been submitted yet
        int index = 0;
        Attachment attachment = null;
        // getAttachment() is read without a null check. Both paths that reach here come after the
        // list was found non-empty.
        for (int i = 0; i < dfRequest.getAttachment().size(); i++) {
            Attachment candidate = dfRequest.getAttachment().get(i);
            if (candidate != null && !candidate.isSubmitted()) {
                index = i;
                attachment = candidate;
                break;
            }
        }

        if (attachment != null) {
            // The progress text gets the zero-based index of the next image and the total. With 3
            // attachments and the first already sent, it shows 1 and 3.
            showProgressDialog(
                getString(R.string.processed_images_number, index, dfRequest.getAttachment().size()));
            sendImage(attachment);
        } else {
            closeProgressDialog();
            successfullySubmittedHandler();
        }
    }

    /**
     * Posts the core request. A non-null response body is stored as the event ID. Attachments are
     * then uploaded if there are any; otherwise the success flow runs directly.
     */
    private void sendSubmitDFEventRequest(String url, String params) {
        ServerDelegate
            .postStringRequest(url, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        // The first image upload starts inside this try. An exception thrown while
                        // preparing it, such as an event ID that does not parse as a long, ends
                        // here with a retry toast instead of going to errorHandler.
                        try {
                            Log.d("dfSummary", "response:" + response);
                            dfRequest.setEventID(response);
                            dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());

                            // The timestamp is updated before any upload starts, so a later
                            // failure still sees the ID and time from this response.
                            if (dfRequest.getAttachment() != null
                                && dfRequest.getAttachment().size() > 0) {
                                checkAndSendImages();
                            } else {
                                // no images
                                closeProgressDialog();
                                successfullySubmittedHandler();
                            }
                        } catch (Exception e) {
                            closeProgressDialog();
                            showToastMessage(getString(R.string.network_error_retry));
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    closeProgressDialog();
                    errorHandler();
                }
            });
    }

    /**
     * Records a failed or offline submission. It increments the retry count, stamps the update
     * time and, if missing, a creation time, then makes sure the request sits in a saved draft
     * before telling the user.
     */
    private void errorHandler() {
        dfRequest.setRetryTimes(dfRequest.getRetryTimes() + 1);
        dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());
        // default created timestamp if none is set
        if (dfRequest.getCreatedTimestamp() == null) {
            // The creation time is the current local time with milliseconds and a numeric zone
            // offset, formatted in the Canada locale.
            String createdTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                Locale.CANADA).format(
                new Date());
            dfRequest.setCreatedTimestamp(createdTimestamp);
        }

        // An online failure switches the app to offline mode and wraps a copy of the request in a
        // new draft with no RS request. The dfRequest declared inside this block hides the field
        // only here; the code after the block reads the field again.
        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            // move the failed online submission into a new draft
            MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;
            MyApplication.getInstance().currentDraft = new Draft();
            DFRequest dfRequest = new DFRequest();
            ArrayList<DFRequest> dfRequestArrayList = new ArrayList<>();
            dfRequest.copyFromOtherDF(this.dfRequest);
            dfRequestArrayList.add(dfRequest);
            MyApplication.getInstance().currentDraft.setDfRequestArrayList(dfRequestArrayList);
            MyApplication.getInstance().currentDraft.setRsRequest(null);
        }

        // The draft is inserted at the front of the list only if the list does not already contain
        // it, so repeated failures of the same draft add no duplicates.
        if (MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE &&
            !MyApplication.getInstance().draftArrayList
                .contains(MyApplication.getInstance().currentDraft)) {
            MyApplication.getInstance().draftArrayList.add(0, MyApplication.getInstance().currentDraft);
        }
        // The list is saved whether or not a draft was just added.
        MyApplication.getInstance().saveDraftList();
        String message;
        // With an event ID and attachments, the message reports how many images remain, counting
        // the index of the first unsubmitted image as the number sent. With 4 attachments and the
        // first two submitted, the arguments are 2, 4 and the event ID. If every image was
        // submitted, the remaining count is 0.
        if (dfRequest.getEventID() != null && dfRequest.getAttachment() != null
            && dfRequest.getAttachment().size() != 0) {
            int sentImageNumber = dfRequest.getAttachment().size();
            for (int i = 0; i < dfRequest.getAttachment().size(); i++) {
                Attachment image = dfRequest.getAttachment().get(i);
                if (image != null && !image.isSubmitted()) {
                    sentImageNumber = i;
                    break;
                }
            }
            message = getString(R.string.you_appear_offline_message_with_image_number,
                dfRequest.getAttachment().size() - sentImageNumber, dfRequest.getAttachment().size(),
                dfRequest.getEventID());
        } else {
            message = getString(R.string.you_appear_offline_message);
        }

        // A draft with an RS request gets only the saved-to-draft dialog; otherwise the failure
        // message comes first. In draft mode both paths then open the draft list; in any other
        // mode they open the offline follow-up choice.
        if (MyApplication.getInstance().currentDraft != null &&
            MyApplication.getInstance().currentDraft.getRsRequest() != null) {
            showDialog("", getString(R.string.successfully_saved_df_into_draft),
                getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE) {
                            Intent i = new Intent(getApplicationContext(), DraftListActivity.class);
                            i.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        } else {
                            showUpOfflineNewDFPopUp();
                        }
                    }
                }, false);
        } else {
            showDialog(getString(R.string.submission_not_successful), message,
                getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog("", getString(R.string.successfully_saved_df_into_draft),
                            getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE) {
                                        Intent i = new Intent(getApplicationContext(),
                                            DraftListActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        showUpOfflineNewDFPopUp();
                                    }
                                }
                            }, false);
                    }
                }, false);
        }
    }

    /**
     * Offers the same three follow-ups as the online success dialog, for offline work. Options one
     * and two copy the current request into a new one, clear it down and attach it to a draft
     * before restarting the task. currentDraft must be non-null here, because getRsRequest is
     * called on it.
     */
    private void showUpOfflineNewDFPopUp() {
        showDialog(getString(R.string.offline),
            getString(R.string.df_review_submission_confirmation_content),
            getString(R.string.df_review_submission_option_1),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Draft currentDraft = MyApplication.getInstance().currentDraft;
                    // The copy is taken from MyApplication's current request rather than the
                    // field, then cleared, so the original stays intact in its draft.
                    DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
                    DFRequest newDfRequest = new DFRequest();
                    newDfRequest.copyFromOtherDF(dfRequest);
                    newDfRequest.clearExceptRSAssociationAndLocation();

                    // A draft with an RS request collects further requests in its list, which is
                    // created here if missing. Otherwise currentDraft is replaced by a new draft
                    // holding only the new request; that draft is not added to draftArrayList at
                    // this point.
                    if (currentDraft.getRsRequest() != null) {
                        ArrayList<DFRequest> dfRequestArrayList = currentDraft
                            .getDfRequestArrayList();
                        if (dfRequestArrayList == null) {
                            dfRequestArrayList = new ArrayList<>();
                            currentDraft.setDfRequestArrayList(dfRequestArrayList);
                        }
                        dfRequestArrayList.add(newDfRequest);

                    } else {
                        MyApplication.getInstance().currentDraft = new Draft();
                        ArrayList<DFRequest> dfRequestArrayList = new ArrayList<>();
                        dfRequestArrayList.add(newDfRequest);
                        MyApplication.getInstance().currentDraft
                            .setDfRequestArrayList(dfRequestArrayList);
                        MyApplication.getInstance().currentDraft.setRsRequest(null);
                    }
                    Intent i = new Intent(getApplicationContext(), DFEventDetailsActivity.class);
                    i.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("go_back_to_home", true);
                    startActivity(i);
                    finish();
                }
            }, getString(R.string.df_review_submission_option_2),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
                    DFRequest newDfRequest = new DFRequest();
                    newDfRequest.copyFromOtherDF(dfRequest);
                    // Differs from option one in the clear method it calls and in opening
                    // DFReportLocationActivity without the go_back_to_home extra.
                    newDfRequest.clearExceptRSAssociation();

                    Draft currentDraft = MyApplication.getInstance().currentDraft;
                    if (currentDraft.getRsRequest() != null) {
                        ArrayList<DFRequest> dfRequestArrayList = currentDraft
                            .getDfRequestArrayList();
                        if (dfRequestArrayList == null) {
                            dfRequestArrayList = new ArrayList<>();
                            currentDraft.setDfRequestArrayList(dfRequestArrayList);
                        }
                        dfRequestArrayList.add(newDfRequest);
                    } else {
                        MyApplication.getInstance().currentDraft = new Draft();
                        ArrayList<DFRequest> dfRequestArrayList = new ArrayList<>();
                        dfRequestArrayList.add(newDfRequest);
                        MyApplication.getInstance().currentDraft
                            .setDfRequestArrayList(dfRequestArrayList);
                        MyApplication.getInstance().currentDraft.setRsRequest(null);
                    }
                    Intent i = new Intent(getApplicationContext(), DFReportLocationActivity.class);
                    i.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }, getString(R.string.df_review_submission_option_3), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackHomePageWithoutConfirm();
                }
            }, false);
    }

    /**
     * Returns true when some other draft's first request has the same non-null linked event ID as
     * the current draft's first request. Returns false when there is no current draft, when it has
     * no requests, or when its first request has no linked event ID.
     */
    private boolean hasSameAssociationRS() {
        Draft currentDraft = MyApplication.getInstance().currentDraft;
        ArrayList<Draft> draftList = MyApplication.getInstance().draftArrayList;
        if (currentDraft != null && currentDraft.getDfRequestArrayList() != null
            && currentDraft.getDfRequestArrayList().size() > 0) {
            DFRequest dfr = currentDraft.getDfRequestArrayList().get(0);
            if (dfr.getLinkedEventId() != null) {
                for (Draft draft : draftList) {
                    if (!draft.equals(currentDraft) && draft.getDfRequestArrayList() != null &&
                        draft.getDfRequestArrayList().size() > 0) {
                        DFRequest draftDFR = draft.getDfRequestArrayList().get(0);
                        if (draftDFR.getLinkedEventId() != null &&
                            draftDFR.getLinkedEventId().equals(dfr.getLinkedEventId())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts the online submit: shows a progress dialog, serializes the request with
     * Utilities.generateDFRequestParams and posts it to SaveErsEvent under the configured base
     * URL, which falls back to the default given here.
     */
    private void submitDFEvent() {
        showProgressDialog(getString(R.string.submitting_core_data));
        String params = Utilities.generateDFRequestParams(dfRequest);
        sendSubmitDFEventRequest(
            Configurations.getConfigurations()
                .getString("base_url_domain", "https://damage-reports.example/api/")
                + "ers/SaveErsEvent", params);
    }


    /**
     * Back only finishes this screen, and home defers to goBackHomePage.
     */
    private void setupHeader() {
        ImageView ivBack, ivSubmit, ivHome;
        ivBack = findViewById(R.id.iv_back);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivSubmit = findViewById(R.id.iv_submit);
        ivSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In offline mode nothing is sent. The draft list is saved and errorHandler runs,
                // so the request ends up in a draft through the same dialogs as a failed
                // submission.
                if (MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
                    MyApplication.getInstance().saveDraftList();
                    errorHandler();
                } else {
                    submitDFEvent();
                }
            }
        });

        ivHome = findViewById(R.id.iv_home);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePage();
            }
        });
    }

    /**
     * Falls back to the unconfirmed-address text and hides the location label when there is no
     * current request, or when its road name is null or empty.
     */
    private void loadRoadName() {
        DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
        TextView tvRoadName = (TextView) findViewById(R.id.tv_road_name);
        String roadName;
        if (dfRequest != null) {
            roadName = dfRequest.getRoadName();
        } else {
            TextView tvLocation = (TextView) findViewById(R.id.tv_location);
            tvLocation.setVisibility(View.GONE);
            roadName = getString(R.string.unconfirmed_address);
        }

        if (roadName == null || roadName.isEmpty()) {
            TextView tvLocation = (TextView) findViewById(R.id.tv_location);
            tvLocation.setVisibility(View.GONE);
            roadName = getString(R.string.unconfirmed_address);
        }

        tvRoadName.setText(roadName);
    }

    /**
     * Try again only cancels this dialog and shows it again; cancel just closes it.
     * setCancelable(false) keeps the back key from dismissing it.
     */
    private void showUpRetryConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));
        builder.setMessage(getString(R.string.network_fail_retry))
            .setCancelable(false)
            .setPositiveButton(getString(R.string.try_again),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        showUpRetryConfirmation();
                    }
                })
            .setNegativeButton(getString(R.string.cancel_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Decodes the file at full size without sampling, unlike loadStaticMap. A null view or path
     * returns early, and a file that fails to decode leaves the view unchanged.
     */
    private void setImageDataByPath(CustomNetworkImageView civView, String path) {
        if (civView == null || path == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;// full size
        options.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeFile(path, options);
        if (image != null) {
            civView.setLocalImageBitmap(image);
        }
    }

    /**
     * Builds one map per non-null assessment, keyed by tv_assessment, for SimpleAdapter. getView
     * below does not use these maps and reads damageAssessments directly.
     */
    private DamageAssessmentListAdapter getDamageAssessmentMenuAdapter() {
        ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
        for (int i = 0; i < damageAssessments.size(); i++) {
            String s = damageAssessments.get(i);
            if (s != null) {
                Map<String, String> tmp_item = new HashMap<String, String>();
                tmp_item.put("tv_assessment", s);
                itemList.add(tmp_item);
            }
        }

        return new DamageAssessmentListAdapter(this, itemList,
            R.layout.item_damage_assessment_menu, new String[]{"tv_assessment"},
            new int[]{R.id.tv_assessment});
    }

    private void setUpStaticMapByLocations() {
    }

    /**
     * Row adapter for the assessment list, driven by the enclosing activity's damageAssessments
     * field.
     */
    class DamageAssessmentListAdapter extends SimpleAdapter {
        Context mContext;
        private LayoutInflater l_Inflater;

        public DamageAssessmentListAdapter(Context c, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) {
            super(c, data, resource, from, to);
            this.mContext = c;
            l_Inflater = LayoutInflater.from(mContext);
        }

        /**
         * Counts from damageAssessments itself, not from the filtered map list passed to the
         * constructor.
         */
        public int getCount() {
            return damageAssessments.size();
        }

        /**
         * Reuses convertView when one is given; otherwise it inflates the row with no parent. Both
         * text views receive the item, so either visibility branch can show it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = damageAssessments.get(position);
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.item_damage_assessment_menu, null);
            }

            TextView tvItemContent = convertView.findViewById(R.id.tv_assessment);
            TextView tvItemContentOneItem = convertView.findViewById(R.id.tv_assessment_one_item);
            ImageView ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);
            tvItemContent.setText(item);
            tvItemContentOneItem.setText(item);
            // A single assessment shows only the one-item text view, without the dot. Two or more
            // show the dot and the regular text view, and the one-item view is hidden.
            if (damageAssessments.size() == 1) {
                ivDot.setVisibility(View.GONE);
                tvItemContent.setVisibility(View.GONE);
                tvItemContentOneItem.setVisibility(View.VISIBLE);
            } else {
                ivDot.setVisibility(View.VISIBLE);
                tvItemContent.setVisibility(View.VISIBLE);
                tvItemContentOneItem.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
