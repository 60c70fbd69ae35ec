/*
 * Shows a summary of the pending RS request (road name, status, comments, event type, map snapshot
 * and attached photos) and submits it to the server. onCreate picks the request from the global
 * online request or from the current draft, depending on the application mode, and then fills each
 * view. Submitting posts the core data and stores the returned event id. It then uploads the
 * attachments one at a time through the checkAndSendImages and sendImage loop, where each success
 * marks an attachment submitted and starts the next upload. When no unsubmitted attachment is
 * left, successfullySubmittedHandler updates the draft list and offers to continue with a DF
 * report; a failure goes to errorHandler, which counts the retry and saves the request as a draft.
 */
package com.ixbenix.rsda;

import android.app.AlertDialog;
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
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the shared state in MyApplication (currentMode, currentDraft, draftArrayList,
 * gRSRequest, gDFRequest), so the screen's result depends on the mode that was set before it
 * opened.
 */
public class RSSummaryActivity extends BaseActivity {

    /**
     * The request being summarised. It is shared with MyApplication rather than copied, so the
     * event id, timestamps, retry count and attachment submitted flags written here are visible to
     * the rest of the app.
     */
    private RSRequest rsRequest;

    /**
     * Side length in pixels of each square thumbnail in the photo grid, computed once in onCreate
     * and used by loadImages.
     */
    private int imageWidth;

    /**
     * Event id returned by the save call; it stays null until sendSubmitRSEventRequest succeeds
     * and is then used to link DF requests and fill the success dialog.
     */
    private String RSEventId = null;

    /**
     * Screen metrics used to size the photo grid and the map snapshot to the display width.
     */
    private DisplayMetrics gDm;

    /**
     * Combined comment text built by loadEventDetails; it stays empty when both source comments
     * are empty.
     */
    private String comment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs_summary);
        // Online mode reads the global request, and every other mode reads the request of the
        // current draft, which must already be set.
        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            rsRequest = MyApplication.getInstance().gRSRequest;
        } else {
            rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
        }

        gDm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(gDm);

        // Stores the screen density in Convert before the dp conversions below are made.
        Convert.mDensity = getResources().getDisplayMetrics().density;
        // Example: on a 1080 px wide screen at density 3, the 49 dp gap is 147 px, so each
        // thumbnail is (1080 - 147) * 2 / 5 = 373 px.
        int gapsWidth = Convert.dpToPx(49);
        // image size for the auto-wrapping image list
        imageWidth = (gDm.widthPixels - gapsWidth) * 2 / 5;

        // loadImages must run after imageWidth is set above, because it sizes every thumbnail with
        // it.
        loadRoadName();
        loadEventDetails();
        loadImages();
        setupHeader();
        loadStaticMap();
        loadMajorEvent();
    }

    /**
     * Shows "event and subtype" through a two-argument string resource when a major event value
     * exists, and otherwise shows the subtype alone.
     */
    private void loadMajorEvent() {
        TextView tvMajorEvent = (TextView) findViewById(R.id.tv_major_event);
        if(rsRequest.getMajorEvent() != null && rsRequest.getMajorEvent().getValue() != null) {
            String fullEvent = getString(R.string.event_and_type, rsRequest.getMajorEvent().getValue(), rsRequest.getEventSubtype());
            tvMajorEvent.setText(fullEvent);
        } else {
            tvMajorEvent.setText(rsRequest.getEventSubtype());
        }
    }

    /**
     * Sizes the map image to the screen width minus a 16 dp margin on each side, with a 4:3 aspect
     * ratio, rounds its corners, and shows the saved snapshot file if there is one.
     */
    private void loadStaticMap() {
        CustomNetworkImageView imageView = (CustomNetworkImageView) findViewById(R.id.iv_rs_location);
        int gapsWidth = Convert.dpToPx(16);
        LinearLayout.LayoutParams parentLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // Example: a 1080 px screen at density 3 gives 1080 - 2 * 48 = 984 px wide and 984 * 3 / 4
        // = 738 px high.
        parentLayoutParams.width = gDm.widthPixels - gapsWidth * 2;
        parentLayoutParams.height = parentLayoutParams.width * 3 / 4;
        Log.i("RS summary", "map width:" + parentLayoutParams.width + ", height:" + parentLayoutParams.height);
        imageView.setLayoutParams(parentLayoutParams);

        // Outline clipping exists only from Lollipop on, so older devices show square corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Convert.dpToPx(16));
                }
            });
            imageView.setClipToOutline(true);
        }

        if (rsRequest.getSnapshotFilePath() != null && !rsRequest.getSnapshotFilePath().isEmpty()) {
            Log.i("RS summary", "map file path:" + rsRequest.getSnapshotFilePath());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image dimensions into options, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(rsRequest.getSnapshotFilePath(), options);
            // Picks a power-of-two-style shrink factor from the larger side measured against 1024
            // px. Example: a 3000x2000 file gives max(2, 1) + 1 = 3, and an 800x600 file gives 0 +
            // 1 = 1. The + 1 means a file exactly 1024 wide already gets 2.
            options.inSampleSize = Math.max(options.outWidth / 1024, options.outHeight / 1024) + 1;
            // Keeps the sample size at 1 or more, because BitmapFactory treats values below 1 as 1
            // anyway.
            options.inSampleSize = options.inSampleSize >= 1 ? options.inSampleSize : 1;
            options.inJustDecodeBounds = false;
            Bitmap bitMap = BitmapFactory.decodeFile(rsRequest.getSnapshotFilePath(), options);
            // If the file cannot be decoded, the image view keeps whatever it showed before.
            if (bitMap != null) {
                imageView.setLocalImageBitmap(bitMap);
            }
        }
    }

    /**
     * Shows the road status and merges the event detail comment with the photo comment. Both
     * getters must return non-null strings, because isEmpty is called on each.
     */
    private void loadEventDetails() {
        TextView tvRoadStatus = (TextView) findViewById(R.id.tv_road_status);
        TextView tvDetailComment = (TextView) findViewById(R.id.tv_event_detail_comment);
        tvRoadStatus.setText(rsRequest.getRoadStatus());
        String eventDetailComment = rsRequest.getEventDetailComment();
        String addPhotoComment = rsRequest.getAddPhotoComment();
        // Example: "Tree down" and "See photo 2" become "Tree down\n\nSee photo 2"; if only one of
        // them is non-empty, it is used alone, and with both empty the comment view is hidden.
        if (!eventDetailComment.isEmpty() && !addPhotoComment.isEmpty()) {
            comment = eventDetailComment + "\n\n" + addPhotoComment;
        } else if (!eventDetailComment.isEmpty()) {
            comment = eventDetailComment;
        } else if (!addPhotoComment.isEmpty()) {
            comment = addPhotoComment;
        }
        if(!comment.isEmpty()) {
            tvDetailComment.setText(comment);
            tvDetailComment.setVisibility(View.VISIBLE);
        } else {
            tvDetailComment.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the photo grid: each attachment with a non-empty path becomes a square,
     * center-cropped, round-cornered thumbnail loaded from its local file.
     */
    private void loadImages() {
        if (rsRequest != null) {
            ArrayList<Attachment> imageUrlList = rsRequest.getAttachment();
            if (imageUrlList != null && imageUrlList.size() > 0) {
                LinearLayout llImageList = (LinearLayout) findViewById(R.id.ll_image_list);
                for (int i = 0; i < imageUrlList.size(); i++) {
                    Attachment image = imageUrlList.get(i);
                    String imagePath = image.getValue();

                    // Attachments with a null or empty path are skipped, but the loop index i
                    // still advances past them, so later column positions are counted over all
                    // attachments.
                    if (imagePath != null && !imagePath.isEmpty()) {
                        CustomNetworkImageView item = new CustomNetworkImageView(this);
                        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                        item.setLayoutParams(imageParams);
                        item.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        setImageDataByPath(item, imagePath);
                        item.setBackgroundResource(R.drawable.round_transparent_bg);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            item.setOutlineProvider(new ViewOutlineProvider() {
                                @Override
                                public void getOutline(View view, Outline outline) {
                                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), Convert.dpToPx(16));
                                }
                            });
                            item.setClipToOutline(true);
                        }

                        // Up to five columns; further images stack under the earlier columns
                        if (llImageList.getChildCount() < 5) {
                            // A new vertical column is created for each of the first five images,
                            // with a 16 dp top margin.
                            LinearLayout llImageEntity = new LinearLayout(this);

                            LinearLayout.LayoutParams entityLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            entityLp.topMargin = Convert.dpToPx(16);
                            // Only columns after the first get a 16 dp left margin, so the row
                            // starts flush with the parent.
                            if (llImageList.getChildCount() > 0) {
                                entityLp.leftMargin = Convert.dpToPx(16);
                            }
                            llImageEntity.setLayoutParams(entityLp);
                            llImageEntity.setOrientation(LinearLayout.VERTICAL);
                            llImageEntity.addView(item);
                            llImageList.addView(llImageEntity);
                        } else {
                            // Example: with seven images, image 5 goes under column 0 and image 6
                            // under column 1. When i - 5 is past the last column, getChildAt
                            // returns null and that image is not added.
                            LinearLayout llImageEntity = (LinearLayout) llImageList.getChildAt(i - 5);
                            if (llImageEntity != null) {
                                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
                                layoutParams.topMargin = Convert.dpToPx(16);
                                item.setLayoutParams(layoutParams);

                                llImageEntity.addView(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the position of the current draft in the global list by equals, returning 0 when it is
     * not found.
     */
    private int getCurrentDraftIndex() {
        ArrayList<Draft> draftList = MyApplication.getInstance().draftArrayList;
        Draft curDraft = MyApplication.getInstance().currentDraft;

        for (int i = 0; i < draftList.size(); i++) {
            if (draftList.get(i).equals(curDraft)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Uploads one attachment as a Base64 JPEG tied to the saved event id. On success it marks the
     * attachment submitted and calls checkAndSendImages for the next upload; on failure it closes
     * the progress dialog and runs errorHandler.
     */
    private void sendImage(final Attachment attachment) {
        String eventId = rsRequest.getEventID();
        // Without an event id from the save call there is nothing to attach the file to, so this
        // counts as a failed submission.
        if (eventId == null || eventId.isEmpty() || attachment == null) {
            closeProgressDialog();
            errorHandler();
            return;
        }

        String imagePath = attachment.getValue();
        // The raw bytes come from Utilities; a null result, like a failed encoding, ends in
        // errorHandler.
        byte[] imageRaw = Utilities.getImageRawDataByPath(this, attachment);
        String imageString = null;
        if (imageRaw != null) {
            imageString = Base64.encodeToString(imageRaw, Base64.DEFAULT);
        }

        if (imageString == null) {
            closeProgressDialog();
            errorHandler();
            return;
        }

        // Keeps only the file name for the metadata. Example: "/sdcard/rsda/photo1.jpg" becomes
        // "photo1.jpg", and a path ending in "/" is kept whole.
        int index = imagePath.lastIndexOf("/");
        if (index != -1 && index < (imagePath.length() - 1)) {
            imagePath = imagePath.substring(index + 1);
        }

        AttachFileRequest imageRequest = new AttachFileRequest();
        imageRequest.setExtension("rsda");
        // The event id is the string the save call returned, parsed here as a long.
        imageRequest.setEventId(Long.parseLong(eventId));
        imageRequest.setValue(imageString);

        AttachFileMetaData metaData = new AttachFileMetaData();
        metaData.setContentType("image/jpeg");
        metaData.setDate(attachment.getDate());
        metaData.setName(imagePath);

        imageRequest.setMetaData(metaData);

        Gson gson = new Gson();
        String params = gson.toJson(imageRequest);
        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Marking the attachment before checkAndSendImages is what makes the next search
                // skip it, so each file is sent only once per successful chain.
                attachment.setSubmitted(true);
                rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                checkAndSendImages();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed upload leaves the earlier attachments marked submitted, so errorHandler
                // can report how many remain.
                closeProgressDialog();
                errorHandler();
            }
        };
        // The endpoint path is appended to the configured base URL, which falls back to the
        // default shown when no value is set.
        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "ers/AttachFile";
        ServerDelegate.imageSubmissionRequest(url, params, responseListener, errorListener);
    }

    /**
     * Finds the first attachment that is non-null and not yet submitted and uploads it, which
     * makes the uploads strictly sequential. When none is left, it closes the progress dialog and
     * reports success.
     */
    private void checkAndSendImages() {
        String eventId = rsRequest.getEventID();
        if (eventId == null || eventId.isEmpty()) {
            // Without a saved event id, no upload is started.
            return;
        }

        Attachment image = null;
        int i = 0;
        for (; i < rsRequest.getAttachment().size(); i++) {
            Attachment candidate = rsRequest.getAttachment().get(i);
            if (candidate != null && !candidate.isSubmitted()) {
                image = candidate;
                break;
            }
        }

        if (image != null) {
            // i is the index of the pending image, which equals the number already processed.
            // Example: with 3 of 5 sent, the dialog shows 3 and 5.
            showProgressDialog(getString(R.string.processed_images_number, i, rsRequest.getAttachment().size()));
            sendImage(image);
        } else {
            closeProgressDialog();
            successfullySubmittedHandler();
        }
    }

    /**
     * Handles a completed submission: in online mode it offers to start a linked DF report, and in
     * draft or offline mode it removes the draft from the list, turning any of its DF requests
     * into separate drafts first.
     */
    private void successfullySubmittedHandler() {
        final String rsNoString = rsRequest.getEventID();
        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            showDialog("", getString(R.string.rs_submission_successful, rsNoString), getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The second dialog needs RSEventId, which sendSubmitRSEventRequest has set by
                    // the time this runs.
                    showDialog("", getString(R.string.create_df_with_rs_confirmation_on_online_rs_submission, RSEventId), getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DFRequest dfRequest = MyApplication.getInstance().gDFRequest;
                            // This local variable reads the global online request, and its start
                            // and end points become the DF's associated road section.
                            RSRequest rsRequest = MyApplication.getInstance().gRSRequest;
                            // The global DF request is cleared before it is filled, so nothing
                            // from an earlier report carries over.
                            dfRequest.clear();

                            dfRequest.setLinkedEventId(RSEventId);
                            dfRequest.setAssociateRSPolyline(null);
                            if (rsRequest != null && rsRequest.getStartPoint() != null) {
                                dfRequest.setAssociateRSFromLatLng(rsRequest.getStartPoint());
                            } else {
                                dfRequest.setAssociateRSFromLatLng(null);
                            }

                            if (rsRequest != null && rsRequest.getToPoint() != null) {
                                dfRequest.setAssociateRSToLatLng(rsRequest.getToPoint());
                            } else {
                                dfRequest.setAssociateRSToLatLng(null);
                            }

                            Intent intent = new Intent(getApplicationContext(), DFReportLocationActivity.class);
                            // Clearing the task means the summary and earlier screens are not left
                            // on the back stack behind the DF screen.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("go_back_to_home", true);
                            startActivity(intent);
                            finish();
                        }
                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goBackHomePageWithoutConfirm();
                        }
                    }, false);
                }
            }, false);
        } else {
            // Draft or offline branch: the submitted draft leaves the list, and any DF requests it
            // held are kept as drafts of their own.
            final ArrayList<Draft> draftList = MyApplication.getInstance().draftArrayList;
            Draft curDraft = MyApplication.getInstance().currentDraft;
            // The index is read before any insertion, so the new drafts take the old draft's
            // position.
            final int curIndex = getCurrentDraftIndex();

            if (curDraft.getDfRequestArrayList() != null && curDraft.getDfRequestArrayList().size() > 0) {
                ArrayList<DFRequest> dfRequestList = curDraft.getDfRequestArrayList();
                RSRequest draftRSRequest = curDraft.getRsRequest();
                // Each damage feature of the submitted draft becomes its own draft at the old position
                int insertIndex = curIndex;
                for (DFRequest dfRequest : dfRequestList) {
                    // Each DF is linked to the new server event id and to the draft's start and
                    // end points, so it can later be submitted against the saved event.
                    dfRequest.setLinkedEventId(RSEventId);
                    dfRequest.setAssociateRSPolyline(null);
                    dfRequest.setAssociateRSFromLatLng(draftRSRequest.getStartPoint());
                    dfRequest.setAssociateRSToLatLng(draftRSRequest.getToPoint());
                    Draft newDraft = new Draft();
                    newDraft.getDfRequestArrayList().add(dfRequest);
                    draftList.add(insertIndex, newDraft);
                    insertIndex++;
                }

                // The draft's RS request is cleared before the draft is removed from the list and
                // the list is saved.
                curDraft.setRsRequest(null);

                draftList.remove(curDraft);
                MyApplication.getInstance().saveDraftList();

                showDialog("", getString(R.string.rs_submission_successful, rsNoString), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After the removal, curIndex holds the first of the new DF drafts, which
                        // becomes the current draft for the DF screen.
                        MyApplication.getInstance().currentDraft = draftList.get(curIndex);

                        Intent intent = new Intent(getApplicationContext(), DFReportLocationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("go_back_to_draft_list", true);
                        startActivity(intent);
                        finish();
                    }
                }, false);
            } else {
                // With no DF requests, the draft is simply removed and saved, and OK returns to
                // the draft list.
                MyApplication.getInstance().draftArrayList.remove(MyApplication.getInstance().currentDraft);
                MyApplication.getInstance().saveDraftList();
                showDialog("", getString(R.string.rs_submission_successful, rsNoString), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), DraftListActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }, false);
            }
        }
    }

    /**
     * Posts the core RS data. The response body is taken as the new event id; then the attachments
     * are uploaded, or success is reported straight away when there are none.
     */
    private void sendSubmitRSEventRequest(String requestURL, String params) {
        ServerDelegate.postStringRequest(requestURL, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (null != response) {
                            try {
                                Log.d("rsSummary", "response:" + response);

                                // The id is kept in RSEventId and in the request itself, because
                                // sendImage reads it from the request and the dialogs read the
                                // field.
                                RSEventId = response;
                                rsRequest.setEventID(response);
                                rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                                if (rsRequest.getAttachment() != null && rsRequest.getAttachment().size() > 0) {
                                    checkAndSendImages();
                                } else {
                                    closeProgressDialog();
                                    successfullySubmittedHandler();
                                }
                            } catch (Exception e) {
                                closeProgressDialog();
                                showToastMessage(getString(R.string.network_error_retry));
                            }
                        }
                    }
                }
                , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error on the core save goes to errorHandler, which
                        // saves the request as a draft.
                        closeProgressDialog();
                        errorHandler();
                    }
                });
    }

    /**
     * Records a failed submission by incrementing the retry count and stamping the time. It then
     * stores the request in the draft list, saves the list, and shows a two-step dialog that ends
     * in the draft list or in the offline DF prompt.
     */
    private void errorHandler() {
        rsRequest.setRetryTimes(rsRequest.getRetryTimes() + 1);
        rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
        // The created timestamp is filled only once, in a format with milliseconds and a numeric
        // zone offset, such as +0000.
        if (rsRequest.getCreatedTimestamp() == null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.CANADA);
            String date = format.format(new Date());
            rsRequest.setCreatedTimestamp(date);
        }

        // An online failure switches the app to offline mode and wraps a copy of the request in a
        // new current draft.
        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            MyApplication.getInstance().currentMode = Constants.OFFLINE_MODE;

            MyApplication.getInstance().currentDraft = new Draft();
            RSRequest newRSRequest = new RSRequest();
            newRSRequest.copyFromOtherRS(rsRequest);
            MyApplication.getInstance().currentDraft.setRsRequest(newRSRequest);
        }

        // Offline drafts are inserted at the front of the list. In draft mode the draft is already
        // listed, so nothing is added.
        if (MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
            MyApplication.getInstance().draftArrayList.add(0, MyApplication.getInstance().currentDraft);
        }

        MyApplication.getInstance().saveDraftList();

        String errorMessage = "";
        // Once the core data was saved, the message counts the attachments still unsent. Example:
        // with 4 attachments and the first 2 sent, n is 2, so it reports 2 of 4 together with the
        // event id.
        if (rsRequest.getEventID() != null && rsRequest.getAttachment() != null && rsRequest.getAttachment().size() != 0) {
            int n = 0;
            for (n = 0; n < rsRequest.getAttachment().size(); n++) {
                Attachment attachment = rsRequest.getAttachment().get(n);
                if (attachment != null && !attachment.isSubmitted()) {
                    break;
                }
            }

            errorMessage = getString(R.string.you_appear_offline_message_with_image_number, rsRequest.getAttachment().size() - n, rsRequest.getAttachment().size(), rsRequest.getEventID());
        } else {
            errorMessage = getString(R.string.you_appear_offline_message);
        }

        showDialog(getString(R.string.submission_not_successful), errorMessage, getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDialog("", getString(R.string.successfully_saved_rs_into_draft), getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Draft mode returns to the draft list, and the other modes offer to start
                        // a DF for the saved request.
                        if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE) {
                            Intent intent = new Intent(getApplicationContext(), DraftListActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            showUpOfflineNewRSPopUp();
                        }
                    }
                }, false);
            }
        }, false);
    }

    /**
     * Shows a progress dialog and posts the serialised request to the save endpoint; the dialog is
     * closed by the handlers of the response.
     */
    private void submitRSEvent() {
        showProgressDialog(getString(R.string.submitting_core_data));

        String params = Utilities.generateRSRequestParams(rsRequest);
        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "ers/SaveErsEvent";
        sendSubmitRSEventRequest(url, params);
    }

    /**
     * Adds an empty DF request to the current draft, tied to the draft RS request's start and end
     * points, creating the DF list first if the draft has none.
     */
    private void createNewDFForOffline() {
        Draft curDraft = MyApplication.getInstance().currentDraft;
        ArrayList<DFRequest> dfRequestList = curDraft.getDfRequestArrayList();
        RSRequest rsRequest = curDraft.getRsRequest();
        DFRequest dfRequest = new DFRequest();
        if (dfRequestList == null) {
            curDraft.setDfRequestArrayList(new ArrayList<DFRequest>());
            dfRequestList = curDraft.getDfRequestArrayList();
        }

        // Offline there is no server event id yet, so the link stays null.
        dfRequest.setLinkedEventId(null);
        dfRequest.setAssociateRSPolyline(null);
        if (rsRequest != null) {
            dfRequest.setAssociateRSFromLatLng(rsRequest.getStartPoint());
            dfRequest.setAssociateRSToLatLng(rsRequest.getToPoint());
        }
        dfRequestList.add(dfRequest);
    }

    /**
     * Wires the header buttons: back closes the screen, submit either sends the request or saves
     * it as a draft, and home goes to the home page.
     */
    private void setupHeader() {
        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView ivSubmit = (ImageView) findViewById(R.id.iv_submit);
        ivSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In offline mode no network call is made; errorHandler saves the request as a
                // draft straight away.
                if (MyApplication.getInstance().currentMode != Constants.OFFLINE_MODE) {
                    submitRSEvent();
                } else {
                    errorHandler();
                }
            }
        });

        ImageView ivHome = (ImageView) findViewById(R.id.iv_home);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePage();
            }
        });
    }

    private void setUpStaticMapByLocations() {

    }

    /**
     * Offers to create a DF for the saved offline request. OK adds an empty DF to the current
     * draft and opens the DF screen on a cleared task, and cancel returns home.
     */
    private void showUpOfflineNewRSPopUp() {
        showDialog(getString(R.string.damage_feature), getString(R.string.create_df_with_rs_confirmation_on_offline_rs_submission), getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createNewDFForOffline();
                Intent intent = new Intent(getApplicationContext(), DFReportLocationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("go_back_to_home", true);
                startActivity(intent);
                finish();
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goBackHomePageWithoutConfirm();
            }
        }, false);

    }

    /**
     * Takes the road name from the request for the current mode. Any other mode, or a missing or
     * empty name, hides the location label and shows the "unconfirmed address" text.
     */
    private void loadRoadName() {
        TextView tvRoadName = (TextView) findViewById(R.id.tv_road_name);
        TextView tvLocation = (TextView) findViewById(R.id.tv_location);
        String roadName = "";

        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            roadName = MyApplication.getInstance().gRSRequest.getRoadName();
        } else if (MyApplication.getInstance().currentMode == Constants.DRAFT_MODE
                || MyApplication.getInstance().currentMode == Constants.OFFLINE_MODE) {
            roadName = MyApplication.getInstance().currentDraft.getRsRequest().getRoadName();
        } else {
            tvLocation.setVisibility(View.GONE);
            roadName = getString(R.string.unconfirmed_address);
        }
        if (roadName == null || roadName.isEmpty()) {
            tvLocation.setVisibility(View.GONE);
            roadName = getString(R.string.unconfirmed_address);
        }
        tvRoadName.setText(roadName);
    }


    /**
     * Builds a non-cancelable retry dialog: "Try again" closes it and shows the same dialog again,
     * and cancel only closes it.
     */
    private void showUpRetryConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention));

        builder.setMessage(getString(R.string.network_fail_retry)).setCancelable(false)
                .setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        showUpRetryConfirmation();
                    }
                }).setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Decodes a local image file and shows it in the thumbnail; a null view, a null path or an
     * undecodable file leaves the view unchanged.
     */
    private void setImageDataByPath(CustomNetworkImageView imageItem, String imageUrl) {
        if (imageItem == null || imageUrl == null) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The sample size of 1 decodes the file at full resolution, unlike the reduced map
        // snapshot decode.
        options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        Bitmap originalBmp = BitmapFactory.decodeFile(imageUrl, options);
        if (originalBmp == null) {
            return;
        }
        imageItem.setLocalImageBitmap(originalBmp);
    }
}
