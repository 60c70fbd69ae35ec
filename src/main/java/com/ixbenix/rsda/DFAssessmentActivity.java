/*
 * Screen for choosing damage assessments for the current request's damage feature, attaching
 * photos up to a set maximum, and adding a comment before moving on to the summary screen. The
 * request object from the application singleton holds the shared state. Attachments are written
 * into it as soon as photos are added or removed, while the chosen assessments and the comment go
 * back to it only when the next button is tapped. Photos come from the camera or from the FishBun
 * album picker, and each one passes through setDamageImage, which downsamples it, copies its EXIF
 * date and location, and then adds a thumbnail and an attachment. The assessment adapter has to be
 * built before loadCachedData runs, because the cached selections are restored only when they
 * match the values the adapter loaded.
 */
package com.ixbenix.rsda;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.custom.CustomNetworkImageView;
import com.ixbenix.rsda.custom.MultiButtonsPopupDialog;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.GetErrConfig.DamageFeatures;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetErrConfig.Value;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.FileCommonFunc;
import com.ixbenix.rsda.utilities.Utilities;
import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Camera and storage permissions are requested in a chain when the screen is created: storage is
 * asked for once camera is granted.
 */
public class DFAssessmentActivity extends BaseActivity {

    private ListView lvDamageAssessment;
    private DamageAssessmentListAdapter damageAssessmentListAdapter;
    private MultiButtonsPopupDialog gMultiButtonsPopupDialog;
    /**
     * Set once the system rationale dialog has been shown. A later request that gets no rationale
     * then sends the user to the app settings instead of asking again. These flags are plain
     * fields and are not saved with the instance state.
     */
    private boolean explainedCamera = false, explainedStorage = false;
    /**
     * Replaced and refilled in onCreate; its pixel width sizes the thumbnails and the assessment
     * list.
     */
    private DisplayMetrics gDm = new DisplayMetrics();
    /**
     * Path most recently passed to setDamageImage from the single-pick or camera results.
     */
    private String gCurrentPhotoPath="";
    /**
     * File the camera app writes into. It is set before the camera is launched and set to null
     * once its result has been handled, so that one capture is added once.
     */
    private String gTmpPhotoPath="";
    /**
     * Side length in pixels of each square thumbnail, computed in onCreate from the screen width.
     */
    private int imageWidth;
    private int currImageIndex = 0;
    private EditText etComment;
    private ScrollView svDamageAssessment;
    /**
     * Values for the request's damage feature, with null entries removed. Each list row position
     * indexes into this list. It stays null until getDamageAssessmentMenuAdapter finds a matching
     * feature.
     */
    private ArrayList<Value> metaDatas;
    /**
     * Texts of the chosen assessments, kept in step with dfAssessmentIds below: row clicks add or
     * remove one entry in each list.
     */
    private ArrayList<String> dfAssessments = new ArrayList<>();
    private ArrayList<Integer> dfAssessmentIds = new ArrayList<>();
    /**
     * Read once, when the activity object is constructed, from the application singleton.
     */
    private GetErrConfigResponse getErrConfigResponse = MyApplication.getInstance().getErrConfigResponse;
    /**
     * The request being edited. Its attachment list is changed in place by this screen.
     */
    private DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
    private RelativeLayout rlAddPhoto;
    private LinearLayout llImageList;
    /**
     * Last URI list returned by the album picker.
     */
    private ArrayList<Uri> path = new ArrayList<>();
    /**
     * Attachment index of the thumbnail last long-pressed or opened in the viewer. It stays -1
     * until then, and the viewer result reads it to know which image to delete.
     */
    private int itemIndexToBeDeleted = -1;
    /**
     * Built once and shared by every thumbnail. The listeners read the attachment index from each
     * view's tag, not from a captured variable.
     */
    private View.OnLongClickListener imageLongClickListener = null;
    private View.OnClickListener imageOnClickListener = null;

    /**
     * Request codes that tell the two permission results apart in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 9001;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 9002;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera result carries no path, so the file it writes to is kept with the state.
        outState.putString("gTmpPhotoPath", gTmpPhotoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_df_assessment);
        // A screen recreated while the camera app was open gets its pending photo path back.
        if (savedInstanceState != null) {
            gTmpPhotoPath = savedInstanceState.getString("gTmpPhotoPath", "");
        }
        gDm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(gDm);

        // The density must be set before any dpToPx call below, because those conversions depend
        // on it.
        Convert.mDensity = getResources().getDisplayMetrics().density;

        int paddingWidth = Convert.dpToPx(49);
        // Two fifths of the width left after padding. For example, a 1080 px wide screen at
        // density 3 gives 49 dp = 147 px, and (1080 - 147) * 2 / 5 = 373 px per thumbnail after
        // integer division.
        imageWidth = (gDm.widthPixels-paddingWidth)*2/5;

        llImageList = findViewById(R.id.ll_image_list);

        TextView tvDamageFeature = findViewById(R.id.tv_damage_feature);
        if( dfRequest != null && dfRequest.getDfDamageFeature() != null) {
            tvDamageFeature.setText(dfRequest.getDfDamageFeature());
        }

        // Damage Assessment List
        lvDamageAssessment = findViewById(R.id.lv_damage_assessment);
        // Also fills metaDatas, which loadCachedData needs further down. It returns null when no
        // damage feature matches the request, and the list then has no adapter.
        damageAssessmentListAdapter = getDamageAssessmentMenuAdapter();
        lvDamageAssessment.setAdapter(damageAssessmentListAdapter);
        // Selection is handled by the click listener that getView puts on each row view, not here.
        lvDamageAssessment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Resize the list view so that all of its rows are shown
        getWindowManager().getDefaultDisplay().getMetrics(gDm);
        Utilities.setListViewTotalHeight(lvDamageAssessment, gDm.widthPixels);

        ImageView ivAddPhoto = findViewById(R.id.iv_add_photo);
        // Tints the add-photo icon white over the button background.
        ivAddPhoto.setColorFilter(getResources().getColor(android.R.color.white));
        rlAddPhoto = findViewById(R.id.rl_add_photo);
        // Popup for taking or choosing a photo
        rlAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showUpSelectPhotoDialog();
            }
        });
        etComment = findViewById(R.id.et_comment);
        svDamageAssessment = findViewById(R.id.sv_damage_assessment);

        // Order matters here. The header and road name come first, then the camera permission
        // request, which chains to the storage request. Last, loadCachedData rebuilds the
        // thumbnails and restores selections, using the metaDatas filled above.
        setupHeader();
        loadRoadName();
        requestCameraPermission();
        loadCachedData();

        // Posting delays the scroll until the views added above have been laid out, so the screen
        // opens at its top.
        svDamageAssessment.post(new Runnable() {
            @Override
            public void run() {
                svDamageAssessment.scrollTo(0, 0);
            }
        });
    }

    /**
     * Rebuilds every thumbnail from the request's attachments so that each view's tag equals its
     * current position. It does not touch the add-photo button state.
     */
    private void resortImageList () {
        if(dfRequest != null) {
            ArrayList<Attachment> attachments = dfRequest.getAttachment();
            if(attachments != null && attachments.size() > 0) {
                for (int i = 0; i < attachments.size(); i++) {
                    addImageToLayout(attachments.get(i).getValue(), i);
                }
            }
        }
    }

    /**
     * Used once the attachment count drops below the maximum again.
     */
    private void enableAddPhoto() {
        rlAddPhoto.setEnabled(true);
        rlAddPhoto.setClickable(true);
        rlAddPhoto.setBackgroundResource(R.drawable.round_primary_blue_bg);
    }

    /**
     * Used when the attachment count reaches Constants.MAX_IMAGE_NUM, so no further photos can be
     * added.
     */
    private void disableAddPhoto() {
        rlAddPhoto.setEnabled(false);
        rlAddPhoto.setClickable(false);
        rlAddPhoto.setBackgroundResource(R.drawable.round_light_grey_bg);
    }

    /**
     * Removes the attachment at the index, then clears all thumbnails and rebuilds them so the
     * tags match the shifted positions. For example, removing index 1 of three moves the old index
     * 2 to tag 1. An index past the end changes nothing.
     */
    private void removeImage(int index) {
        if(dfRequest.getAttachment() != null && index < dfRequest.getAttachment().size()) {
            dfRequest.getAttachment().remove(index);
            llImageList.removeAllViews();
            // After a removal the count is below the maximum, so adding photos is allowed again.
            enableAddPhoto();
            resortImageList();
        }
    }

    private void addImageToLayout(String filePath, int index) {
        // A null or empty path adds no view. Later indices still follow the attachment positions.
        if( filePath == null || filePath.isEmpty() ) {
            return;
        }

        CustomNetworkImageView image = new CustomNetworkImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Decodes the whole file at full size for the thumbnail, and scales it down with
        // CENTER_CROP.
        setImageDataByPath(image, filePath);
        // The tag is the attachment index that both listeners below read.
        image.setTag(index);
        if(imageLongClickListener == null) {
            imageLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Integer indexObj = (Integer) v.getTag();
                    if(indexObj != null ) {
                        // Kept in a field because the confirmation callback runs later, after
                        // other thumbnails may have been touched.
                        itemIndexToBeDeleted = indexObj;
                        showDialog("", getString(R.string.delete_photo_confirmation), Html.fromHtml(getString(R.string.delete)),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeImage(itemIndexToBeDeleted);
                                    }
                                },
                                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, false);
                        return true;
                    }
                    return false;
                }
            };
        }

        if(imageOnClickListener == null) {
            imageOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer indexObj = (Integer) v.getTag();
                    if(indexObj != null && dfRequest != null
                            && dfRequest.getAttachment() != null && indexObj < dfRequest.getAttachment().size() ) {
                        Bundle params = new Bundle();
                        params.putString("file_path", dfRequest.getAttachment().get(indexObj).getValue());
                        // Remembered so that a RESULT_OK from the viewer deletes this image in
                        // onActivityResult.
                        itemIndexToBeDeleted = indexObj;
                        gotoActivityForResult(DFAssessmentActivity.this, ImageViewerActivity.class, params, Constants.IMAGE_VIEWER_REQUEST_CODE);
                    }
                }
            };
        }

        image.setOnLongClickListener(imageLongClickListener);
        image.setOnClickListener(imageOnClickListener);
        image.setBackgroundResource(R.drawable.round_transparent_bg);
        // Clips the thumbnail to a rectangle with 16 dp rounded corners. Outline clipping exists
        // only from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){ // the method was added in API level 21
            image.setOutlineProvider(new ViewOutlineProvider(){
                @Override
                public void getOutline(View view, Outline outline) {
                    int curveRadius = Convert.dpToPx(16);
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), curveRadius);
                }
            });
            image.setClipToOutline(true);
        }

        // The first five images each start their own vertical column. From then on, image index i
        // goes under column i - 5, so index 7 sits below index 2. An index whose column does not
        // exist gets a null column and adds nothing.
        if(llImageList.getChildCount() < 5) {
            LinearLayout ll = new LinearLayout(this);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.topMargin = Convert.dpToPx(16);

            // Columns after the first get a left gap, so the first one lines up with the
            // container's edge.
            if (llImageList.getChildCount() > 0) {
                linearLayoutParams.leftMargin = Convert.dpToPx(16);
            }
            ll.setLayoutParams(linearLayoutParams);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.addView(image);
            llImageList.addView(ll);
        } else {
            LinearLayout ll = (LinearLayout) llImageList.getChildAt(index - 5);
            if(ll != null){
                // Reuses the image's own square layout params, adding the same top gap used
                // between rows.
                LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)image.getLayoutParams();
                linearLayoutParams.topMargin = Convert.dpToPx(16);
                image.setLayoutParams(linearLayoutParams);
                ll.addView(image);
            }
        }
    }

    /**
     * Restores the screen from the request. It rebuilds the thumbnails, sets the add-photo button
     * from the attachment count, and restores the selections and the comment. With no attachments,
     * the button keeps the state it has in the layout.
     */
    private void loadCachedData() {
        if(dfRequest != null) {
            ArrayList<Attachment> attachments = dfRequest.getAttachment();

            if(attachments != null && attachments.size() > 0) {
                for (int i = 0; i < attachments.size(); i++) {
                    addImageToLayout(attachments.get(i).getValue(), i);
                }

                if (attachments.size() >= Constants.MAX_IMAGE_NUM) {
                    disableAddPhoto();
                }  else {
                    enableAddPhoto();
                }
            }

            // Cleared first so that a screen without matching cached data starts with no
            // selection.
            dfAssessments.clear();
            dfAssessmentIds.clear();
            // Only load the cached data if it's the same dataset
            boolean isDataSetChanged = dataSetChanged(dfRequest.getDfAssessments());
            if(dfRequest.getDfAssessments() != null && dfRequest.getDfAssessments().size() > 0 && !isDataSetChanged) {
                dfAssessments.addAll(dfRequest.getDfAssessments());
            }

            if(dfRequest.getDfAssessmentIds() != null && dfRequest.getDfAssessmentIds().size() > 0 && !isDataSetChanged) {
                dfAssessmentIds.addAll(dfRequest.getDfAssessmentIds());
            }

            if(dfRequest.getSecondComment() != null) {
                etComment.setText(dfRequest.getSecondComment());
            }
        }
    }

    /**
     * Returns false only when the first cached text equals the text of some value in metaDatas. A
     * null metaDatas, or a null or empty cached list, gives true. Only the first cached entry is
     * checked.
     */
    private boolean dataSetChanged (ArrayList<String> oriDataSet) {
        if(metaDatas != null && oriDataSet != null && oriDataSet.size() > 0) {
            String firstCachedAssessment = oriDataSet.get(0);
            for (int i = 0; i < metaDatas.size(); i++) {
                Value metaData = metaDatas.get(i);
                if(metaData != null && metaData.getValue() != null && metaData.getValue().equals(firstCachedAssessment)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void setupHeader() {

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without writing selections or the comment back. Attachments are already
                // stored in the request.
                finish();
            }
        });

        ImageView ivNext = findViewById(R.id.iv_next);
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // At least one assessment must be chosen before going on.
                if(dfAssessments.size() == 0){
                    showToastMessage(getString(R.string.df_damage_assessment_no_selection_toast));
                } else {
                    // Fetched again from the application singleton rather than using the field, so
                    // the values go to whichever request is current now.
                    DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
                    if(dfRequest != null) {
                        dfRequest.setDfAssessments(dfAssessments);
                        dfRequest.setDfAssessmentIds(dfAssessmentIds);
                        dfRequest.setSecondComment(etComment.getText().toString());
                    }
                    gotoActivity(v.getContext(), DFSummaryActivity.class);
                }
            }
        });

        ImageView ivHome = findViewById(R.id.iv_home);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePage();
            }
        });
    }

    /**
     * Shows the request's road name. When there is no request, or the name is null or empty, it
     * falls back to the unconfirmed-address string.
     */
    private void loadRoadName() {
        TextView tvRoadName = findViewById(R.id.tv_road_name);
        String roadName = null;
        DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
        if(dfRequest != null) {
            roadName = dfRequest.getRoadName();
        }else {
            roadName = getString(R.string.unconfirmed_address);
        }

        if(roadName == null || roadName.isEmpty()) {
            roadName = getString(R.string.unconfirmed_address);
        }
        tvRoadName.setText(roadName);
    }
    /*===========================================================================
        Methods For Image upload
    ============================================================================*/
    void showUpSelectPhotoDialog() {
        // A new dialog is built on each call. Library and cancel are always shown, and the camera
        // button only on devices that report a camera.
        gMultiButtonsPopupDialog = new MultiButtonsPopupDialog(this, R.style.CustomProgressDialog);
        gMultiButtonsPopupDialog.createDialog(this);
        gMultiButtonsPopupDialog.CutomizeTitle(View.GONE, "");
        gMultiButtonsPopupDialog.CutomizeContent(View.GONE, null);
        gMultiButtonsPopupDialog.CutomizeExtraButton(View.GONE, 0, "", Color.RED, null);
        gMultiButtonsPopupDialog.CutomizeNeutralButton(View.VISIBLE, 0, getString(R.string.choose_from_library), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                int canAddCount = Constants.MAX_IMAGE_NUM;
                if(dfRequest != null) {
                    ArrayList<Attachment> attachments = dfRequest.getAttachment();
                    if(attachments != null) {
                        // Room left under the maximum, never negative. For example, with a limit
                        // of 10 and 3 photos attached the picker allows 7. With no request the
                        // full maximum is allowed.
                        canAddCount = attachments.size() < Constants.MAX_IMAGE_NUM ? Constants.MAX_IMAGE_NUM - attachments.size() : 0;
                    }
                }

                if(canAddCount > 0) {
                    // The album result comes back to onActivityResult in the case 27 branch as a
                    // list of URIs.
                    FishBun.with(DFAssessmentActivity.this)
                            .setImageAdapter(new GlideAdapter())
                            .setIsUseDetailView(false)
                            .setMaxCount(canAddCount)
                            .setMinCount(1)
                            .setPickerSpanCount(3)
                            .setAllViewTitle("All")
                            .setActionBarTitle("Image Library")
                            .textOnImagesSelectionLimitReached("Limit Reached!")
                            .textOnNothingSelected("Nothing Selected")
                            .startAlbum();
                } else {
                    showToastMessage(getString(R.string.max_image_num_reached));
                }
            }
        });

        if(Utilities.isDeviceSupportCamera(getApplicationContext())) {
            gMultiButtonsPopupDialog.CutomizePositiveButton(View.VISIBLE, 0, getString(R.string.take_photo), new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Ensure that there's a camera activity to handle the intent
                    if (cameraIntent.resolveActivity(v.getContext().getPackageManager()) != null) {
                        // Create the File where the photo should go
                        File photoFile = null;
                        try {
                            photoFile = Utilities.createImageFile();
                            // Stored before the camera is launched, because the capture result
                            // carries no path. onSaveInstanceState also keeps it in case the
                            // screen is recreated.
                            gTmpPhotoPath = photoFile.getAbsolutePath();
                        } catch (IOException ex) {
                            // On failure photoFile stays null and the camera is not launched, but
                            // gTmpPhotoPath keeps its earlier value.
                            ex.printStackTrace();
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            Uri photoURI = null;
                            // From Android N, file URIs cannot be handed to another app, so a
                            // FileProvider content URI under the package name plus ".provider" is
                            // used instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                photoURI = Uri.fromFile(photoFile);
                            }else
                                photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                        getApplicationContext().getPackageName() + ".provider",
                                        photoFile);

                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(cameraIntent, Constants.REQUEST_IMAGE_CAPTURE_REQUEST_CODE);
                        }
                    }
                }
            });
        }else
            gMultiButtonsPopupDialog.CutomizePositiveButton(View.GONE, 0, "", null);

        gMultiButtonsPopupDialog.CutomizeNegativeButton(View.VISIBLE, 0, getString(R.string.cancel_lowercase), null);
        gMultiButtonsPopupDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Image viewer: the shown image is to be deleted
            case Constants.IMAGE_VIEWER_REQUEST_CODE:
                // RESULT_OK from the viewer means the shown image should be deleted.
                if (resultCode == RESULT_OK ) {
                    if(itemIndexToBeDeleted != -1){
                        removeImage(itemIndexToBeDeleted);
                    }
                }
                break;
            // Single picture picked
            case Constants.SELECT_PHOTO_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {

                    Uri picUri = data.getData();
                    // Resolves the content URI to a file path, because setDamageImage works on
                    // file paths.
                    gCurrentPhotoPath = FileCommonFunc.getRealPathFromURI(this, picUri);
                    Log.d("onActivityResult", "select a picture:" + gCurrentPhotoPath);
                    setDamageImage(gCurrentPhotoPath);
                }
                break;

            // Photo taken with the camera
            case Constants.REQUEST_IMAGE_CAPTURE_REQUEST_CODE:
                if (resultCode == RESULT_OK) {

                    if(gTmpPhotoPath != null && !gTmpPhotoPath.isEmpty() ) {
                        Log.d("onActivityResult", "Take a picture:" + gTmpPhotoPath);
                        gCurrentPhotoPath = gTmpPhotoPath;
                        // Set to null so the same capture cannot be added again.
                        gTmpPhotoPath = null;

                        setDamageImage(gCurrentPhotoPath);
                    }
                }
                break;

            // Pictures picked from the FishBun album
            case 27:
                if (resultCode == RESULT_OK ) {

                    // Each URI is resolved and added in the order the picker returns, so
                    // attachment order follows picker order.
                    path = data.getParcelableArrayListExtra("intent_path");
                    if(path != null) {
                        for (int i = 0; i < path.size(); i++) {
                            Uri picUri = path.get(i);
                            if (picUri != null) {
                                String filePath = FileCommonFunc.getRealPathFromURI(this, picUri);
                                Log.d("onActivityResult", "select a picture:" + filePath);
                                setDamageImage(filePath);
                            }
                        }

                        // Scroll to the last image
                        svDamageAssessment.post(new Runnable() {
                            @Override
                            public void run() {
                                svDamageAssessment.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Decodes at full size (sample size 1). A failed decode leaves the view unchanged.
     */
    private void setImageDataByPath(CustomNetworkImageView customNetworkImageView, String path) {
        if (customNetworkImageView != null && path != null) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 1;
            bmOptions.inJustDecodeBounds = false;

            Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
            if (bitmap != null) {
                customNetworkImageView.setLocalImageBitmap(bitmap);
            }

        }
    }

    /**
     * Turns a chosen file into an attachment. It reads the EXIF date and GPS from the source and
     * probes its size. It then decodes a downsampled copy, fixes its orientation, and saves it to
     * a new file if it was shrunk. Finally it writes the date and GPS into the file that will be
     * attached, and adds the thumbnail and the attachment.
     */
    private void setDamageImage(String filePath) {

        ArrayList<Attachment> attachments = dfRequest.getAttachment();
        // The attachment list is created on the request even when the path then turns out to be
        // empty.
        if(attachments == null) {
            attachments = new ArrayList<>();
            dfRequest.setAttachment(attachments);
        }

        if(filePath == null || filePath.isEmpty()) {
            return;
        }

        //Check the size of the image to load the appropriate sample size and configuration
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        // The first decode only fills in outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen.
        bmOptions.inJustDecodeBounds = true;
        Long dateTakenLong = null;

        double[] latLong = null;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            String dateTaken = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTaken != null) {
                try {
                    // EXIF date-time format, parsed in the device's default locale and time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                    Date date = sdf.parse(dateTaken);

                    if (date != null) {
                        dateTakenLong = date.getTime();
                    }

                } catch (ParseException e) {

                    // Second format tried only when the EXIF form fails. If this parse also
                    // fails, it gives null, so the file time is used and getLatLong still runs.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                    Date date = sdf.parse(dateTaken, new ParsePosition(0));
                    if (date != null) {
                        dateTakenLong = date.getTime();
                    }

                }
            }

            // Null when the file holds no GPS tags. Any exception while reading EXIF leaves the
            // date and location unset.
            latLong = exifInterface.getLatLong();
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(dateTakenLong == null) {
            File file = new File(filePath);
            // Falls back to the file's modification time. File.lastModified returns 0 for a file
            // that cannot be read.
            dateTakenLong = file.lastModified();
        }

        BitmapFactory.decodeFile(filePath, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        // Whole multiples of the limit plus one. With a limit of 1024, a 4000 x 3000 photo gives
        // max(3, 2) + 1 = 4, which decodes to 1000 x 750. A photo under the limit in both sides
        // gives 1, so it is not shrunk. The decoder rounds other values down to a power of two.
        int maxScale = Math.max( photoW / Constants.MAX_UPLOAD_IMAGE_RESOLUTION, photoH / Constants.MAX_UPLOAD_IMAGE_RESOLUTION) + 1;

        if(maxScale < 1) {
            maxScale = 1;
        }

        bmOptions.inSampleSize = maxScale;
        bmOptions.inJustDecodeBounds = false;

        Bitmap resizedBitmap = BitmapFactory.decodeFile(filePath, bmOptions);
        try {
            // Its result replaces the bitmap unless it throws an IOException, in which case the
            // unrotated decode is kept.
            resizedBitmap = Utilities.modifyOrientation(resizedBitmap, filePath);
        } catch(IOException e) {
            e.printStackTrace();
        }

        // Only a shrunk bitmap is written to a new file. When the path has a last segment after
        // "/", that file name is reused. If saving returns null, the original path is attached.
        if(resizedBitmap != null && maxScale > 1) {
            File f = null;
            int imagePathLastIndexOf = filePath.lastIndexOf("/");
            if(imagePathLastIndexOf != -1 && imagePathLastIndexOf < filePath.length()-1) {
                String fileName = filePath.substring(imagePathLastIndexOf+1);
                Log.i("assessment", "imagePath:" + filePath + ",fileName:" + fileName);
                f = Utilities.saveTheScaledImage(resizedBitmap, fileName);
            } else {
                f = Utilities.saveTheScaledImage(resizedBitmap);
            }
            if(f != null) {
                filePath = f.getAbsolutePath();
            }
        }

        try {
            // Writes into whichever file is being attached. When no scaled copy was made, that is
            // the chosen source file itself. Failures here are ignored, and the image is still
            // attached.
            ExifInterface exifInterface = new ExifInterface(filePath);
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, Utilities.getStandardExifTime(dateTakenLong));
            if(latLong != null && latLong.length ==2) {
                exifInterface.setLatLong(latLong[0], latLong[1]);
            }
            exifInterface.saveAttributes();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called before the attachment is added, so the index passed equals the position the new
        // attachment is about to take.
        addImageToLayout(filePath, attachments.size());

        Attachment attachment = new Attachment();
        attachment.setValue(filePath);
        // The stored date is the EXIF or file time formatted by getWatermarkTime.
        attachment.setDate(Utilities.getWatermarkTime(dateTakenLong));
        attachment.setName("");

        attachments.add(attachment);

        // Reaching the maximum disables further adding until an image is removed.
        if(attachments.size() >= Constants.MAX_IMAGE_NUM) {
            disableAddPhoto();
        }

        // Scroll to the last image
        svDamageAssessment.post(new Runnable() {
            @Override
            public void run() {
                svDamageAssessment.fullScroll(View.FOCUS_DOWN);
            }
        });

    }

    /*
    * Create Damage Assessment list
    * */
    private DamageAssessmentListAdapter getDamageAssessmentMenuAdapter() {
        if(getErrConfigResponse != null) {
            if( getErrConfigResponse.getDamageFeatures() != null && dfRequest != null ) {
                ArrayList<DamageFeatures> damageFeatures = getErrConfigResponse.getDamageFeatures();

                DamageFeatures damageFeature = null;
                //Get damageFeatures
                for(int i=0; i<damageFeatures.size(); i++){
                    DamageFeatures candidate = damageFeatures.get(i);
                    if(candidate != null && candidate.getSubtype().equalsIgnoreCase(dfRequest.getDfDamageFeature())){
                        damageFeature = candidate;
                        break;
                    }
                }

                if(damageFeature == null || damageFeature.getValue() == null) {
                    return null;
                }

                //Add metaDatas
                metaDatas = damageFeature.getValue();
                // Null values are dropped, so every row position is a non-null value.
                metaDatas.removeAll(Collections.singleton(null));
                List<Map<String,String>> listData = new ArrayList<>();
                for(int i=0; i<metaDatas.size(); i++){
                    Value val = metaDatas.get(i);
                    Map<String, String> row = new HashMap<String, String>();
                    // The key matches the row's text view id for SimpleAdapter binding, though
                    // getView below sets the text itself.
                    row.put("tv_damage_feature", val.getValue());
                    listData.add(row);
                }

                return new DamageAssessmentListAdapter(this, listData, R.layout.item_damage_feature_menu,
                        new String[] {"tv_damage_feature"},
                        new int[] {R.id.tv_damage_feature });
            }

        }
        return null;
    }

    /***************************************************************************************
     **
     **                           Damage Assessment List Adapter
     **
     **************************************************************************************/
    class DamageAssessmentListAdapter extends SimpleAdapter {
        private LayoutInflater l_Inflater;
        Context mContext;


        public DamageAssessmentListAdapter(Context con, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(con, data, resource, from, to);
            mContext = con;
            l_Inflater = LayoutInflater.from(con);
        }

        /**
         * The count comes from metaDatas, so every row position is also an index into metaDatas,
         * which holds no null values.
         */
        public int getCount() {
            return metaDatas.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Value val = metaDatas.get(position);
            if (convertView == null) {
                // Recycled views are reused. Both branches below reset the check icon, text colour
                // and background, so no stale selection shows.
                convertView = l_Inflater.inflate(R.layout.item_damage_feature_menu, null);
            }

            TextView tvDamageFeature = convertView.findViewById(R.id.tv_damage_feature);
            ImageView ivCheck = convertView.findViewById(R.id.iv_check);

            // Show text
            tvDamageFeature.setText(val.getValue());
            // Selected rows get a blue background: rounded at the top for the first row, rounded
            // at the bottom for the last, square in between. In a one-row list the top-rounded one
            // is used.
            if( metaDatas != null && metaDatas.get(position) != null && dfAssessmentIds.contains(metaDatas.get(position).getId()) ) {
                ivCheck.setImageResource(R.drawable.btn_checkbox_actived);
                tvDamageFeature.setTextColor(getResources().getColor(R.color.white));
                if (position == 0) {
                    convertView.setBackgroundResource(R.drawable.small_corner_top_primary_blue_bg);
                } else if (position == metaDatas.size() - 1) {
                    convertView.setBackgroundResource(R.drawable.small_corner_bottom_primary_blue_bg);
                } else {
                    convertView.setBackgroundResource(R.drawable.solid_primary_blue_bg);
                }
            } else {
                ivCheck.setImageResource(R.drawable.btn_checkbox_default);
                tvDamageFeature.setTextColor(getResources().getColor(R.color.colorPrimaryBlue));
                convertView.setBackgroundResource(0);
            }

            // Each bind sets the current position as the tag and attaches a new listener, so a
            // recycled view toggles the row it now shows.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer indexObj = (Integer)v.getTag();
                    if(indexObj != null ) {
                        Value val = metaDatas.get(indexObj);
                        TextView tvDamageFeature = v.findViewById(R.id.tv_damage_feature);
                        ImageView ivCheck = v.findViewById(R.id.iv_check);

                        // Toggles the row. Selecting appends the value's text and id to the two
                        // lists. Deselecting removes the first matching text and the first
                        // matching id, so both lists shrink by one.
                        if(!dfAssessmentIds.contains(val.getId())) {
                            ivCheck.setImageResource(R.drawable.btn_checkbox_actived);
                            tvDamageFeature.setTextColor(getResources().getColor(R.color.white));
                            if (indexObj == 0) {
                                v.setBackgroundResource(R.drawable.small_corner_top_primary_blue_bg);
                            } else if (indexObj == metaDatas.size() - 1) {
                                v.setBackgroundResource(R.drawable.small_corner_bottom_primary_blue_bg);
                            } else {
                                v.setBackgroundResource(R.drawable.solid_primary_blue_bg);
                            }

                            dfAssessments.add(val.getValue());
                            dfAssessmentIds.add(val.getId());

                        } else {
                            ivCheck.setImageResource(R.drawable.btn_checkbox_default);
                            tvDamageFeature.setTextColor(getResources().getColor(R.color.colorPrimaryBlue));
                            v.setBackgroundResource(0);

                            if(dfAssessments.size() > 0) {
                                // ArrayList.remove with an object removes the first equal string.
                                dfAssessments.remove(val.getValue());
                            }

                            if(dfAssessmentIds.size() > 0) {
                                int searchId = val.getId();
                                // The position is found by a loop because remove with an int
                                // argument would treat the id as a position.
                                for(int i = 0; i< dfAssessmentIds.size(); i++){
                                    if(searchId == dfAssessmentIds.get(i)) {
                                        dfAssessmentIds.remove(i);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /******************************************************************************************
     **
     ** Request camera Permission
     **
     *****************************************************************************************/


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            requestStoragePermission();
                        }
                        return;
                    }
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
        }
    }

    // Go to permission settings on the device
    private void gotoAppPermissionSetting() {
        // Opens this app's system details page, where the user can grant permissions the system
        // will no longer ask for.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Asks for the camera permission in one of three ways. If the system wants a rationale, a
     * dialog explains and then asks. If no rationale has been shown yet, it asks directly. If a
     * rationale was shown earlier and none is wanted now, it offers the settings page. An existing
     * grant moves straight to storage.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_camera_explanation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(DFAssessmentActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        MY_PERMISSIONS_REQUEST_CAMERA);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Marks that the rationale was shown, so a later call without a rationale takes
                // the settings branch.
                explainedCamera = true;
            } else if(!explainedCamera){
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_camera_confirmation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gotoAppPermissionSetting();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            // Storage is asked for here only when camera is already granted; otherwise it waits
            // for the camera result.
            requestStoragePermission();
        }
    }

    /**
     * Same three-way flow as the camera request, for WRITE_EXTERNAL_STORAGE. Nothing follows a
     * granted result.
     */
    private void requestStoragePermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_storage_explanation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(DFAssessmentActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_STORAGE);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Marks that the rationale was shown, so a later call without a rationale offers
                // the settings page instead.
                explainedStorage = true;
            } else if(!explainedStorage){
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_STORAGE);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_storage_confirmation))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                gotoAppPermissionSetting();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
