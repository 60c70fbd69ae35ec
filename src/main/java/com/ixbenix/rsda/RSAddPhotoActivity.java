/*
 * Lets the user attach photos and a comment to the current request held in MyApplication:
 * gRSRequest in online mode, otherwise the request of currentDraft, looked up afresh by each
 * method that needs it. Photos come from the camera (written to a file whose path survives
 * recreation in gTmpPhotoPath), from the FishBun picker or from a system picker result. Each one
 * passes through setRSImage, which shrinks large images, carries the EXIF date and location
 * across, appends an Attachment and adds a thumbnail. Thumbnails mirror the attachment list by
 * index, which is stored in each view's tag, so deleting one removes the attachment and rebuilds
 * the whole grid from the list. The add button is disabled once the list reaches
 * Constants.MAX_IMAGE_NUM, the next button saves the comment and opens the summary, and onCreate
 * asks for camera permission and then, once granted, storage permission.
 */
package com.ixbenix.rsda;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.custom.CustomNetworkImageView;
import com.ixbenix.rsda.custom.MultiButtonsPopupDialog;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.RSRequest;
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
import java.util.Date;
import java.util.Locale;

/**
 * Uses helpers inherited through BaseActivity (showDialog, gotoActivity, gotoActivityForResult,
 * showToastMessage, goBackHomePage and the progress dialog calls).
 */
public class RSAddPhotoActivity extends BaseActivity {
    private RelativeLayout rlAddPhoto;
    /**
     * A new dialog is built on each tap of the add area, so this only refers to the latest
     * photo-source dialog.
     */
    private MultiButtonsPopupDialog gMultiButtonsPopupDialog = null;

    private ScrollView svDamageAssessment = null;
    private EditText etComment = null;
    private LinearLayout llImageList = null;

    private DisplayMetrics gDm = new DisplayMetrics();//用来获取屏幕的宽高

    //拍照
    private final static int MY_PERMISSIONS_REQUEST_CAMERA = 9001;
    /**
     * Request codes for the two permission prompts; onRequestPermissionsResult tells the answers
     * apart by them.
     */
    private final static int MY_PERMISSIONS_REQUEST_STORAGE = 9002;
    /**
     * Set once this instance has shown the rationale dialog; after that, a missing permission with
     * no rationale due sends the user to the app settings instead of asking again.
     */
    private boolean explainedCamera = false;
    private boolean explainedStorage = false;
    /**
     * gTmpPhotoPath holds the file handed to the camera until its result arrives, and is nulled
     * once used; gCurrentPhotoPath is the last path taken from the camera or the system picker.
     */
    private String gCurrentPhotoPath = "";
    private String gTmpPhotoPath = "";

    /**
     * Side length in pixels of each square thumbnail, computed once in onCreate.
     */
    private int imageWidth;

    /**
     * Replaced by the URI list of each picker result and read only inside that result branch.
     */
    private ArrayList<Uri> path = new ArrayList<>();

    /**
     * Attachment index chosen by a long press or by opening the viewer; -1 means none has been
     * chosen yet.
     */
    private int itemIndexToBeDeleted = -1;

    /**
     * Created lazily by the first addImageToLayout call and shared by every thumbnail; they read
     * the position from the view tag rather than a captured index, so one pair serves all views.
     */
    private OnLongClickListener imageLongClickListener = null;
    private OnClickListener imageOnClickListener = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera result carries no path, so the file it writes to is kept with the state.
        outState.putString("gTmpPhotoPath", gTmpPhotoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs_add_photo);
        // A screen recreated while the camera app was open gets its pending photo path back.
        if (savedInstanceState != null) {
            gTmpPhotoPath = savedInstanceState.getString("gTmpPhotoPath", "");
        }

        // Screen metrics supply the full width in pixels for the thumbnail size below.
        gDm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(gDm);
        // Density is stored on Convert before the first dpToPx call in this screen.
        Convert.mDensity = getResources().getDisplayMetrics().density;
        int margin = Convert.dpToPx(49);

        // Example: on a 1080 px wide screen where 49 dp comes to 147 px, each side is (1080 - 147)
        // * 2 / 5 = 373 px after integer division.
        imageWidth = (gDm.widthPixels - margin) * 2 / 5;

        llImageList = findViewById(R.id.ll_image_list);
        etComment = findViewById(R.id.et_comment);

        ImageView ivAddPhoto = findViewById(R.id.iv_add_photo);
        ivAddPhoto.setColorFilter(getResources().getColor(android.R.color.white));


        rlAddPhoto=findViewById(R.id.rl_add_photo);
        // Each tap opens the camera-or-library chooser; disableAddPhoto stops taps at the limit.
        rlAddPhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showUpSelectPhotoDialog();
            }
        });

        svDamageAssessment=findViewById(R.id.sv_damage_assessment);
        setupHeader();
        loadRoadName();
        // Starts the camera-then-storage permission chain each time the screen is created, before
        // any photo is taken.
        requestCameraPermission();

        // Runs after llImageList, etComment and rlAddPhoto are found above, because it uses all
        // three.
        initImages();
    }

    /**
     * Re-adds one thumbnail per attachment in list order, passing each position as its index, so
     * tags match the list again after a removal. It expects llImageList to be empty, as
     * removeImage leaves it, because addImageToLayout places views by the layout's child count.
     * Unlike initImages it leaves the add button state and the comment alone.
     */
    private void resortImageList(){
        RSRequest rsRequest = null;

        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            rsRequest = MyApplication.getInstance().gRSRequest;
        } else {
            rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
        }
        if (rsRequest != null) {
            ArrayList<Attachment> attachments = rsRequest.getAttachment();
            if (attachments != null && attachments.size() > 0) {
                for(int i=0;i<attachments.size();i++){
                    Attachment item = attachments.get(i);
                    addImageToLayout(item.getValue(),i);
                }
            }
        }
    }

    /**
     * Deletes the attachment at index and rebuilds every thumbnail, since views after it would
     * otherwise keep tags one too high; an index at or past the end of the list changes nothing.
     * The add button is re-enabled as one item has just been removed.
     */
    private void removeImage(int index){
        RSRequest rsRequest = null;

        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            rsRequest = MyApplication.getInstance().gRSRequest;
        } else {
            rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
        }

        ArrayList<Attachment> attachments=rsRequest.getAttachment();
        if(attachments==null)return;

        if(index<attachments.size()){
            attachments.remove(index);

            llImageList.removeAllViews();
            enableAddPhoto();
            resortImageList();
        }
    }

    /**
     * Builds a square, center-cropped thumbnail for imagePath, tags it with its attachment index
     * and places it in the grid; null or empty paths add nothing.
     */
    private void addImageToLayout(String imagePath,int index){
        if(imagePath==null || imagePath.isEmpty())return;

        CustomNetworkImageView img = new CustomNetworkImageView(this);
        img.setLayoutParams(new LinearLayout.LayoutParams(imageWidth,imageWidth));
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);

        setImageDataByPath(img, imagePath);
        // The tag is the only link from a view back to its attachment, and both listeners read it.
        img.setTag(index);

        if(imageLongClickListener==null) {
            imageLongClickListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Integer tag = (Integer) v.getTag();
                    if (tag != null) {
                        // Kept in a field because the dialog callback runs later and removes
                        // whatever index is stored at that moment.
                        itemIndexToBeDeleted = tag;

                        // Deletion happens only on the confirm button; cancel just closes the
                        // dialog.
                        showDialog("", getString(R.string.delete_photo_confirmation), Html.fromHtml(getString(R.string.delete)), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                removeImage(itemIndexToBeDeleted);
                            }
                        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, false);

                        // Returning true consumes the long press, so the click listener does not
                        // fire as well.
                        return true;
                    }

                    return false;
                }
            };
        }

        if(imageOnClickListener==null){
            imageOnClickListener=new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer tag = (Integer) view.getTag();
                    if (tag != null) {
                        RSRequest rsRequest = null;

                        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
                            rsRequest = MyApplication.getInstance().gRSRequest;
                        } else {
                            rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
                        }

                        // The index is checked against the current list before use, so an
                        // out-of-range tag does nothing.
                        if (rsRequest.getAttachment() != null) {
                            if (tag < rsRequest.getAttachment().size()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("file_path", rsRequest.getAttachment().get(tag).getValue());

                                // Remembered so that a RESULT_OK from the viewer, handled in
                                // onActivityResult, removes this same attachment.
                                itemIndexToBeDeleted = tag;

                                gotoActivityForResult(RSAddPhotoActivity.this, ImageViewerActivity.class, bundle, Constants.IMAGE_VIEWER_REQUEST_CODE);
                            }
                        }
                    }
                }
            };
        }

        img.setOnLongClickListener(imageLongClickListener);
        img.setOnClickListener(imageOnClickListener);
        img.setBackgroundResource(R.drawable.round_transparent_bg);

        // Outline clipping needs API 21, so older devices skip it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            img.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    // The outline is computed from the view's current size each time, giving a 16
                    // dp corner radius whatever size the view ends up.
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), Convert.dpToPx(16));
                }
            });
            img.setClipToOutline(true);
        }

        //add image to linearlayout
        if(llImageList.getChildCount()<5){
            // The first five thumbnails each start their own vertical column in llImageList; this
            // only lines up index and position when thumbnails are added in index order to an
            // empty list.
            LinearLayout ll_row = new LinearLayout(this);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.topMargin = Convert.dpToPx(16);

            // Only columns after the first get a 16 dp left gap, so the row starts flush.
            if (llImageList.getChildCount() > 0) {
                params.leftMargin = Convert.dpToPx(16);
            }
            ll_row.setLayoutParams(params);
            ll_row.setOrientation(LinearLayout.VERTICAL);

            ll_row.addView(img);

            llImageList.addView(ll_row);
        }else{
            // A thumbnail at index 5 or higher goes under column index - 5, e.g. index 7 under the
            // third column; from index 10 getChildAt returns null and the thumbnail is not shown.
            LinearLayout ll_row = (LinearLayout) llImageList.getChildAt(index - 5);
            if (ll_row != null) {
                // The image keeps its square size from above; only a top gap is added so it sits
                // below the thumbnail already in that column.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
                params.topMargin = Convert.dpToPx(16);
                img.setLayoutParams(params);
                ll_row.addView(img);
            }
        }
    }

    /**
     * Fills the grid from the attachments and restores the saved comment on creation. The add
     * button is toggled only when at least one attachment exists; with none it keeps its state
     * from the layout.
     */
    private void initImages(){
        RSRequest rsRequest = null;

        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            rsRequest = MyApplication.getInstance().gRSRequest;
        } else {
            rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
        }

        if (rsRequest != null) {
            ArrayList<Attachment> attachments = rsRequest.getAttachment();
            if (attachments != null && attachments.size() > 0) {
                for(int i=0;i<attachments.size();i++){
                    Attachment item = attachments.get(i);
                    addImageToLayout(item.getValue(),i);
                }

                // At the limit the add button is greyed out and stops taking taps.
                if(attachments.size()>=Constants.MAX_IMAGE_NUM){
                    disableAddPhoto();
                }else{
                    enableAddPhoto();
                }
            }

            if(rsRequest.getAddPhotoComment()!=null){
                etComment.setText(rsRequest.getAddPhotoComment());
            }
        }
    }

    /**
     * The drawable swap is the visual cue, while setEnabled and setClickable stop the tap listener
     * from firing.
     */
    private void enableAddPhoto(){
        rlAddPhoto.setEnabled(true);
        rlAddPhoto.setClickable(true);
        rlAddPhoto.setBackgroundResource(R.drawable.round_primary_blue_bg);
    }

    private void disableAddPhoto(){
        rlAddPhoto.setEnabled(false);
        rlAddPhoto.setClickable(false);
        rlAddPhoto.setBackgroundResource(R.drawable.round_light_grey_bg);
    }

    private void setupHeader(){
        (findViewById(R.id.iv_back)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        (findViewById(R.id.iv_next)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //save comment
                RSRequest rsRequest = null;

                // The comment is copied into the request only here, so leaving by the back or home
                // button does not store an edited comment.
                if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
                    rsRequest = MyApplication.getInstance().gRSRequest;
                } else {
                    rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
                }

                if(rsRequest!=null) {
                    rsRequest.setAddPhotoComment(etComment.getText().toString());
                }

                gotoActivity(v.getContext(), RSSummaryActivity.class);
            }
        });

        (findViewById(R.id.iv_home)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePage();
            }
        });
    }

    /**
     * Unlike the other lookups, a mode other than online, draft or offline shows the
     * unconfirmed-address text directly, and a null or empty name falls back to the same text.
     */
    private void loadRoadName(){
        TextView tvRoadName=findViewById(R.id.tv_road_name);
        String roadName=null;
        if(MyApplication.getInstance().currentMode==Constants.ONLINE_MODE){
            roadName=MyApplication.getInstance().gRSRequest.getRoadName();
        }else if(MyApplication.getInstance().currentMode==Constants.DRAFT_MODE ||
                MyApplication.getInstance().currentMode==Constants.OFFLINE_MODE) {
            roadName = MyApplication.getInstance().currentDraft.getRsRequest().getRoadName();
        }else{
            roadName=getString(R.string.unconfirmed_address);
        }

        tvRoadName.setText((roadName==null || roadName.isEmpty()) ? getString(R.string.unconfirmed_address):roadName);
    }

    /**
     * Builds a new popup on each call: the library button is always shown, take-photo only when
     * the device has a camera, plus cancel; title, content and extra button are hidden.
     */
    void showUpSelectPhotoDialog(){
        gMultiButtonsPopupDialog=new MultiButtonsPopupDialog(this,R.style.CustomProgressDialog);
        gMultiButtonsPopupDialog.createDialog(this);
        gMultiButtonsPopupDialog.CutomizeTitle(View.GONE,"");
        gMultiButtonsPopupDialog.CutomizeContent(View.GONE,null);
        gMultiButtonsPopupDialog.CutomizeExtraButton(View.GONE,0,"",Color.RED,null);
        gMultiButtonsPopupDialog.CutomizeNeutralButton(View.VISIBLE,0,getString(R.string.choose_from_library),new OnClickListener() {
            @Override
            public void onClick(View view) {
                RSRequest rsRequest = null;

                if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
                    rsRequest = MyApplication.getInstance().gRSRequest;
                } else {
                    rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
                }

                // Slots left for the picker are the limit when there is no request or no list,
                // otherwise the limit minus the current count, floored at 0; e.g. with a limit of
                // 10 and 3 attached, up to 7 can be picked.
                int maxCount=Constants.MAX_IMAGE_NUM;
                if(rsRequest!=null){
                    ArrayList<Attachment> attachments = rsRequest.getAttachment();
                    if(attachments!=null){
                        if(attachments.size()<Constants.MAX_IMAGE_NUM) {
                            maxCount = Constants.MAX_IMAGE_NUM - attachments.size();
                        }else {
                            maxCount=0;
                        }
                    }
                }

                // At zero no picker opens and a toast explains why; picked images come back
                // through onActivityResult.
                if(maxCount>0) {
                    FishBun.with(RSAddPhotoActivity.this)
                            .setImageAdapter(new GlideAdapter())
                            .setIsUseDetailView(false)
                            .setMaxCount(maxCount)
                            .setMinCount(1)
                            .setPickerSpanCount(3)
                            .setAllViewTitle("All")
                            .setActionBarTitle("Image Library")
                            .textOnImagesSelectionLimitReached("Limit Reached!")
                            .textOnNothingSelected("Nothing Selected")
                            .startAlbum();
                }else{
                    showToastMessage(getString(R.string.max_image_num_reached));
                }
            }
        });
        if(Utilities.isDeviceSupportCamera(getApplicationContext())) {
            gMultiButtonsPopupDialog.CutomizePositiveButton(View.VISIBLE, 0, getString(R.string.take_photo), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                        // The output file is created and its path stored before launch, because
                        // the camera result is not read for a path.
                        File photoFile = null;
                        try {
                            photoFile = Utilities.createImageFile();
                            gTmpPhotoPath = photoFile.getAbsolutePath();
                        } catch (IOException ex) {
                            // If no file can be made, photoFile stays null and the camera is not
                            // started.
                            ex.printStackTrace();
                        }

                        if (photoFile != null) {
                            // Before Android N a file Uri is passed directly; from N on, handing a
                            // file Uri to another app throws, so a FileProvider content Uri is
                            // used, whose authority (package name plus ".provider") has to match
                            // the app's declared provider.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            } else {
                                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photoFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                            }

                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            startActivityForResult(intent, Constants.REQUEST_IMAGE_CAPTURE_REQUEST_CODE);
                        }
                    }
                }
            });
        }else{
            // Without a camera the take-photo button is hidden.
            gMultiButtonsPopupDialog.CutomizePositiveButton(View.GONE, 0, "", null);
        }
        gMultiButtonsPopupDialog.CutomizeNegativeButton(0,0,getString(R.string.cancel_lowercase),null);
        gMultiButtonsPopupDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case Constants.IMAGE_VIEWER_REQUEST_CODE:{
                if(resultCode==Activity.RESULT_OK){
                    // A RESULT_OK from the viewer means delete the image it showed, whose index
                    // was stored when it was opened.
                    if(itemIndexToBeDeleted!=-1){
                        removeImage(itemIndexToBeDeleted);
                    }
                }

                break;
            }
            case 27: {
                if (resultCode == Activity.RESULT_OK) {
                    // Each picked URI is resolved to a file path and attached in pick order, so
                    // the new indexes follow that order.
                    path = intent.getParcelableArrayListExtra("intent_path");
                    if (path != null) {
                        for (int index = 0; index < path.size(); index++) {
                            Uri uri = path.get(index);
                            if(uri!=null) {
                                String realPath = FileCommonFunc.getRealPathFromURI(this, uri);
                                Log.d("onActivityResult", "select a picture:" + realPath);
                                setRSImage(realPath);
                            }
                        }
                        // Posted so the scroll runs after the new thumbnails are laid out,
                        // bringing the last ones into view.
                        svDamageAssessment.post(new Runnable() {
                            @Override public void run() {
                                svDamageAssessment.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                }
                break;
            }
            case Constants.REQUEST_IMAGE_CAPTURE_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK) {
                    if (gTmpPhotoPath != null && !gTmpPhotoPath.isEmpty()) {
                        Log.d("onActivityResult", "Take a picture:" + gTmpPhotoPath);
                        // The pending path is moved over and cleared, so a repeated delivery finds
                        // no file to add.
                        gCurrentPhotoPath = gTmpPhotoPath;
                        gTmpPhotoPath = null;
                        setRSImage(gCurrentPhotoPath);
                    }
                }
                break;
            }
            case Constants.SELECT_PHOTO_REQUEST_CODE: {
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    // A single pick arrives as getData; a multi-pick arrives as ClipData with one
                    // item per image.
                    if(intent.getData()!=null){
                        gCurrentPhotoPath = FileCommonFunc.getRealPathFromURI(this, intent.getData());
                        Log.d("onActivityResult", "select a picture:" + gCurrentPhotoPath);
                        setRSImage(gCurrentPhotoPath);
                    }else{
                        ClipData clipData = intent.getClipData();
                        if(clipData!=null && clipData.getItemCount()>0){
                            // The progress dialog brackets the loop, which decodes and saves each
                            // image in turn on the main thread.
                            showProgressDialog();
                            for(int index=0;index<clipData.getItemCount();index++) {
                                ClipData.Item item = clipData.getItemAt(index);
                                if(item.getUri()!=null) {
                                    gCurrentPhotoPath = FileCommonFunc.getRealPathFromURI(this, item.getUri());
                                    Log.d("onActivityResult", "select a picture:" + gCurrentPhotoPath);
                                    setRSImage(gCurrentPhotoPath);
                                }
                            }

                            closeProgressDialog();
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Decodes the whole file at full resolution (sample size 1) and hands the bitmap to the view;
     * a file that fails to decode leaves the view without an image.
     */
    private void setImageDataByPath(CustomNetworkImageView img, String path) {
        if(img==null || path==null)return;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(path, opts);
        if (source != null) {
            img.setLocalImageBitmap(source);
        }
    }

    /**
     * Turns one file path into an attachment: reads its size and EXIF date and location, writes a
     * scaled copy when the image exceeds MAX_UPLOAD_IMAGE_RESOLUTION, writes date and location
     * onto the file to be attached, then adds its thumbnail and appends the Attachment. With no
     * request nothing happens; with an empty path only a null attachment list is replaced by an
     * empty one.
     */
    private void setRSImage(String currentPhotoPath) {
        RSRequest rsRequest = null;

        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            rsRequest = MyApplication.getInstance().gRSRequest;
        } else {
            rsRequest = MyApplication.getInstance().currentDraft.getRsRequest();
        }

        if(rsRequest!=null) {
            ArrayList<Attachment> attachments=rsRequest.getAttachment();
            if(attachments==null){
                attachments=new ArrayList<>();
                rsRequest.setAttachment(attachments);
            }
            if (currentPhotoPath != null && !currentPhotoPath.isEmpty()) {

                //Get the dimensions of the bitmap
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels, so
                // the bitmap returned here is null.
                bmOptions.inJustDecodeBounds = true;

                Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);

                //EXIF information
                Long datetimeOfPic = null;
                double[] lat_lng = null;
                try {
                    ExifInterface exif = new ExifInterface(currentPhotoPath);
                    String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    if (datetime != null) {
                        Date cameraDate = null;
                        try {
                            // The first layout is the EXIF date layout, parsed in the device
                            // locale.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                            cameraDate = sdf.parse(datetime);
                            if (cameraDate != null) {
                                datetimeOfPic = cameraDate.getTime();
                            }
                        }catch(ParseException pc){
                            // Second attempt, used only when the EXIF layout fails to parse, for
                            // timestamps with a T separator, milliseconds and a zone offset.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());
                            // Null when neither form fits, so getLatLong below still runs.
                            cameraDate = sdf.parse(datetime, new ParsePosition(0));
                            if (cameraDate != null) {
                                datetimeOfPic = cameraDate.getTime();
                            }
                        }
                    }

                    // getLatLong returns null when the file holds no GPS position; any failure
                    // opening or reading EXIF leaves both date and position unset.
                    lat_lng = exif.getLatLong();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Without a usable EXIF date the file's modification time is used, which
                // File.lastModified reports as 0 for a file it cannot read.
                if (datetimeOfPic == null) {
                    datetimeOfPic = new File(currentPhotoPath).lastModified();
                }

                //Determine how much to scale down the image
                int scaleFactor = Math.max(bmOptions.outWidth / Constants.MAX_UPLOAD_IMAGE_RESOLUTION, bmOptions.outHeight / Constants.MAX_UPLOAD_IMAGE_RESOLUTION);
                // Example: with a limit of 1280 and a 4000 x 3000 photo, max(4000/1280, 3000/1280)
                // = max(3, 2) = 3, plus one gives 4, decoded as 1000 x 750. An image within the
                // limit on both sides gives 0 + 1 = 1, meaning no scaling; BitmapFactory rounds
                // other sample sizes down to a power of two, so 3 decodes at half size.
                scaleFactor++;
                // Keeps the sample size at least 1, the smallest value BitmapFactory treats as no
                // scaling.
                if (scaleFactor < 1) {
                    scaleFactor = 1;
                }

                //Decode the image file into a scaled-down Bitmap
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inJustDecodeBounds = false;
                // The second decode produces the pixels at the reduced size; it yields null if the
                // file cannot be decoded.
                bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);

                try {
                    // The returned bitmap replaces the decoded one; if the call throws, the
                    // decoded bitmap is kept.
                    bitmap = Utilities.modifyOrientation(bitmap, currentPhotoPath);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // A new file is written only when the image was reduced; at scale 1 the source
                // file itself is attached and the bitmap goes unused.
                if(bitmap!=null && scaleFactor>1) {
                    int index = currentPhotoPath.lastIndexOf("/");
                    File f = null;
                    // The source file name is reused when the path has a slash followed by at
                    // least one character, e.g. "/dir/a.jpg" gives "a.jpg", while a path ending in
                    // "/" uses the other overload.
                    if (index != -1 && index < currentPhotoPath.length() - 1) {
                        String oldFileName = currentPhotoPath.substring(index + 1);
                        Log.i("rs_photo", "imagePath:" + currentPhotoPath + ",fileName:" + oldFileName);
                        f = Utilities.saveTheScaledImage(bitmap, oldFileName);
                    } else {
                        f = Utilities.saveTheScaledImage(bitmap);
                    }

                    // If saving fails, the attachment keeps pointing at the source file.
                    if (f != null) {
                        currentPhotoPath = f.getAbsolutePath();
                    }
                }

                try {
                    // Date and position go onto whichever file will be attached, so when no scaled
                    // copy was made this edits the source file itself.
                    ExifInterface exif = new ExifInterface(currentPhotoPath);

                    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, Utilities.getStandardExifTime(datetimeOfPic));

                    // Only a full latitude and longitude pair is written.
                    if (lat_lng != null && lat_lng.length == 2) {
                        exif.setLatLong(lat_lng[0], lat_lng[1]);
                    }
                    exif.saveAttributes();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Called before the append, so attachments.size() is the index the new item will
                // have.
                addImageToLayout(currentPhotoPath,attachments.size());

                Attachment attachment=new Attachment();
                attachment.setValue(currentPhotoPath);
                // The attachment's date comes from Utilities.getWatermarkTime on the same
                // timestamp written to EXIF.
                attachment.setDate(Utilities.getWatermarkTime(datetimeOfPic));
                attachment.setName("");

                attachments.add(attachment);

                // Reaching the limit greys out the add button; removeImage turns it back on.
                if(attachments.size()>=Constants.MAX_IMAGE_NUM){
                    disableAddPhoto();
                }
            }
        }
    }

    /** Handles the results of the camera and storage permission requests. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Camera and storage are asked for one after another: a granted camera prompt leads
        // straight to the storage prompt, while a refused one ends the chain without asking for
        // storage.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestStoragePermission();
                }

                break;
            }
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }

                break;
            }
        }
    }

    /**
     * Opens this app's system details page, found by a package Uri, where permissions can be
     * changed by hand.
     */
    private void gotoAppPermissionSetting(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * When camera permission is missing there are three outcomes: with a rationale due, an
     * explanation dialog whose OK asks again; with none due and no explanation yet shown by this
     * instance, a plain request; otherwise a dialog offering the app settings. When it is already
     * granted, the storage step follows at once.
     */
    private void requestCameraPermission(){
        // Should we show an explanation?
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_camera_explanation)).setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(RSAddPhotoActivity.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                // Marks that the rationale was shown, so a later call with no rationale due goes
                // to the settings dialog.
                explainedCamera = true;
            } else {
                // No explanation needed, we can request the permission.
                if (!explainedCamera) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.request_camera_confirmation)).setCancelable(false)
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    gotoAppPermissionSetting();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }else {
            requestStoragePermission();
        }
    }

    /**
     * Same three-way logic as requestCameraPermission, for write access to external storage and
     * with its own explainedStorage flag; nothing follows it in the chain.
     */
    private void requestStoragePermission(){
        // Should we show an explanation?
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.request_storage_explanation)).setCancelable(false)
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat.requestPermissions(RSAddPhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                explainedStorage = true;
            } else {
                // No explanation needed, we can request the permission.
                if (!explainedStorage) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.request_storage_confirmation)).setCancelable(false)
                            .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    gotoAppPermissionSetting();
                                }
                            }).setNegativeButton(getString(R.string.cancel), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }
    }
}
