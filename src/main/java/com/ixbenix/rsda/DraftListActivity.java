/*
 * Lists every draft in the application's shared draft list as a card, filled from the draft's RS
 * request or, when there is none, from its first DF request. Tapping a card opens that draft's
 * location screen in draft mode, but only when the user has a token, the device is online and the
 * draft is still editable. Long-pressing a card shows its status, retry count and last update
 * time, and offers to delete it. The adapter reads the shared list on every count and bind, so
 * deletions here and change events from the offline submission manager both appear after
 * notifyDataSetChanged.
 */
package com.ixbenix.rsda;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.manager.SubmitOfflineDraftManager;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.Utilities;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.wefika.flowlayout.FlowLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DraftListActivity extends BaseActivity {
    private DraftListAdapter draftListAdapter;
    /**
     * Pixel size for each card's snapshot image, computed once in setupLocationImageDimension and
     * applied to every row in getView.
     */
    private int imageHeight;
    private int imageWidth;
    private ListView lvDraftList;
    private Bundle savedInstanceStateBundle;
    /**
     * Index chosen by the most recent long-press; -1 until one happens, and the delete callback
     * reads it later, after the dialog is answered.
     */
    private int itemIndexToBeDeleted = -1;
    private TextView tvNoData;
    private SubmitOfflineDraftManager.SubmitOfflineDraftListener submitOfflineDraftListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox is initialised with the key before the layout is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_api_key));
        setContentView(R.layout.activity_draft_list);

        // Also sets Convert's density, which the dpToPx calls here and the assessment label
        // margins in getView depend on, so it must run before any row is bound.
        setupLocationImageDimension();

        this.savedInstanceStateBundle = savedInstanceState;

        lvDraftList = findViewById(R.id.lv_draft_list);

        draftListAdapter = getDraftListAdapter();
        lvDraftList.setAdapter(draftListAdapter);

        setupHeader();

        tvNoData = findViewById(R.id.tv_no_data);
        // The empty-state label is decided here and again after a delete, not when the submission
        // manager reports a change.
        if (MyApplication.getInstance().draftArrayList.size() > 0) {
            tvNoData.setVisibility(View.GONE);
        } else {
            tvNoData.setVisibility(View.VISIBLE);
        }
        setupOfflineSubmissionListener();
    }

    private void setupOfflineSubmissionListener() {
        // The callback only tells the adapter to refresh; because the adapter re-reads the shared
        // list, updated statuses and counts show on the next redraw.
        submitOfflineDraftListener = new SubmitOfflineDraftManager.SubmitOfflineDraftListener() {
            @Override
            public void submitOfflineDraftChanged() {
                if (draftListAdapter != null) {
                    draftListAdapter.notifyDataSetChanged();
                }
            }
        };
        // Registered here and removed in onDestroy, so the two calls must stay paired.
        SubmitOfflineDraftManager.getInstance().addListener(submitOfflineDraftListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen; its listener would keep the finished screen alive.
        SubmitOfflineDraftManager.getInstance().removeListener(submitOfflineDraftListener);
    }

    private void setupLocationImageDimension() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Convert.dpToPx reads this static density, so it is assigned before dpToPx(16) on the
        // next line.
        Convert.mDensity = getResources().getDisplayMetrics().density;
        int padding = Convert.dpToPx(16);
        // The image spans the screen width minus 16dp on each side and keeps a 4:3 shape; for
        // example, if dpToPx(16) gives 48 on a 1080px-wide screen, the width is 1080 - 96 = 984
        // and the height is 984 * 3 / 4 = 738.
        imageWidth = dm.widthPixels - padding * 2;
        imageHeight = imageWidth * 3 / 4;
    }

    private void setupHeader(){
        ImageView ivHome = findViewById(R.id.iv_home);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePageWithoutConfirm();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes straight to the home page, not the previous screen; returning true consumes
        // the key so the default back handling never runs.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            goBackHomePageWithoutConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Bitmap getImageData(String path) {
        // Decodes at full resolution; BitmapFactory returns null when the file is missing or
        // cannot be decoded, and callers then leave the image empty.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Builds one map per draft, keyed tv_feature for RS drafts and tv_title for DF drafts, and
     * skips null drafts and drafts with neither part. getView and getCount are overridden, so this
     * list is not what the rows display; it exists to satisfy the SimpleAdapter constructor.
     */
    private DraftListAdapter getDraftListAdapter() {
        // Create a new ArrayList
        List<HashMap<String, String>> arrayList = new ArrayList<>();

        ArrayList<Draft> draftArrayList = MyApplication.getInstance().draftArrayList;
        for (int i = 0; i < draftArrayList.size(); i++) {
            Draft draft = draftArrayList.get(i);
            if (draft != null) {
                HashMap<String, String> contentsMap = new HashMap<>();
                if (draft.getRsRequest() != null) {
                    contentsMap.put("tv_feature", draft.getRsRequest().getEventSubtype());
                    arrayList.add(contentsMap);
                } else if (draft.getDfRequestArrayList() != null && draft.getDfRequestArrayList().size() > 0) {
                    contentsMap.put("tv_title", draft.getDfRequestArrayList().get(0).getDfDamageFeature());
                    arrayList.add(contentsMap);
                }
            }
        }

        int resource = R.layout.item_draft_list;

        return new DraftListAdapter(
                DraftListActivity.this,
                arrayList,
                resource,
                new String[]{"tv_title"},
                new int[]{R.id.tv_title});
    }

    /**
     * Returns the index of the first attachment that is not submitted, or the attachment count
     * when none is pending; null entries count as submitted. For example, with [submitted,
     * submitted, pending, submitted] it returns 2, and callers report 4 - 2 = 2 images still to
     * go. The attachment list must be non-null.
     */
    private int getRSProcessedImageNumber(RSRequest rsRequest) {
        int processedImageNumber = rsRequest.getAttachment().size();
        for (int j = 0; j < rsRequest.getAttachment().size(); j++) {
            Attachment attachment = rsRequest.getAttachment().get(j);
            if (attachment != null && !attachment.isSubmitted()) {
                processedImageNumber = j;
                break;
            }
        }
        return processedImageNumber;
    }

    /**
     * Same rule as getRSProcessedImageNumber, applied to a DF request's attachments.
     */
    private int getDFProcessedImageNumber(DFRequest dfRequest) {
        int processedImageNumber = dfRequest.getAttachment().size();
        for (int j = 0; j < dfRequest.getAttachment().size(); j++) {
            Attachment attachment = dfRequest.getAttachment().get(j);
            if (attachment != null && !attachment.isSubmitted()) {
                processedImageNumber = j;
                break;
            }
        }
        return processedImageNumber;
    }

    /**
     * Produces HTML-capable status text, and every caller passes it through Html.fromHtml. The RS
     * request is checked first: no event ID means the whole package is pending, and an event ID
     * with unsent images gives a partial-upload message. DF requests are checked only when the RS
     * request reports nothing. An empty string means nothing is pending.
     */
    private String getDraftStatus(Draft draft) {
        if (draft != null) {
            if (draft.getRsRequest() != null) {
                if (draft.getRsRequest().getEventID() == null) {
                    return getString(R.string.full_package_need_submitted);
                } else if (draft.getRsRequest().getAttachment() != null && draft.getRsRequest().getAttachment().size() > 0) {
                    int processImageCount = getRSProcessedImageNumber(draft.getRsRequest());
                    if (processImageCount != draft.getRsRequest().getAttachment().size()) {
                        // With 5 attachments and the first unsent one at index 3, the message
                        // receives 5 - 3 = 2 and 5.
                        return getString(R.string.partial_images_uploaded, (draft.getRsRequest().getAttachment().size() - processImageCount), draft.getRsRequest().getAttachment().size());
                    }
                }
            }
            if (draft.getDfRequestArrayList().size() > 0) {
                // Scans from the last DF request back to the first and stops at the first one that
                // is pending, so the highest-numbered pending DF is the one reported; i + 1 turns
                // the index into a 1-based number, so with 3 DFs where the third lacks an event
                // ID, the message shows 3.
                for (int i = draft.getDfRequestArrayList().size() - 1; i >=0; i--) {
                    DFRequest dfRequest = draft.getDfRequestArrayList().get(i);
                    if (dfRequest.getEventID() == null) {
                        // A draft with a single DF gets wording without a package number.
                        if (draft.getDfRequestArrayList().size() == 1) {
                            return getString(R.string.full_df_package_need_submitted);
                        } else {
                            return getString(R.string.df_packages_need_submitted_with_number, i + 1);
                        }
                    } else if (dfRequest.getAttachment() != null && dfRequest.getAttachment().size() > 0) {
                        int processImageCount = getDFProcessedImageNumber(dfRequest);
                        if (processImageCount != dfRequest.getAttachment().size()) {
                            if (draft.getDfRequestArrayList().size() == 1) {
                                return getString(R.string.partial_images_uploaded, (dfRequest.getAttachment().size() - processImageCount), dfRequest.getAttachment().size());
                            } else {
                                return getString(R.string.df_packages_need_submitted_with_number_ext, i + 1, (dfRequest.getAttachment().size() - processImageCount), dfRequest.getAttachment().size());
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Sums the retry counts of the RS request and of every DF request, for display in the
     * long-press dialog.
     */
    private int getDraftRetryTimes(Draft draft) {
        int retryTimes = 0;
        if (draft != null) {
            if (draft.getRsRequest() != null) {
                retryTimes += draft.getRsRequest().getRetryTimes();
            }
            if (draft.getDfRequestArrayList().size() > 0) {
                for (DFRequest dfRequest : draft.getDfRequestArrayList()) {
                    retryTimes += dfRequest.getRetryTimes();
                }
            }
        }
        return retryTimes;
    }

    /**
     * The newest DF request's timestamp takes precedence over the RS request's. The value is
     * treated as milliseconds by Date.setTime in the long-press dialog, and 0, returned when
     * neither part exists, shows there as the Unix epoch in the device time zone.
     */
    private long getDraftLastUpdated(Draft draft) {
        if (draft != null) {
            if (draft.getDfRequestArrayList().size() > 0) {
                return draft.getDfRequestArrayList().get(draft.getDfRequestArrayList().size() - 1).getLastUpdateTimestamp();
            } else if (draft.getRsRequest() != null) {
                return draft.getRsRequest().getLastUpdateTimestamp();
            }
        }
        return 0;
    }

    /**
     * Follows the same order as getDraftStatus. An RS request without an event ID makes the draft
     * editable at once, and one with partly uploaded images makes it not editable at once.
     * Otherwise DF requests are scanned from last to first, and whichever of the two conditions
     * appears first decides the result. A draft whose every part has an event ID and no pending
     * images is also not editable.
     */
    private boolean isEditable(Draft draft) {
        if (draft != null) {
            if (draft.getRsRequest() != null) {
                if (draft.getRsRequest().getEventID() == null) {
                    return true;
                } else if (draft.getRsRequest().getAttachment() != null && draft.getRsRequest().getAttachment().size() > 0) {
                    int processImageCount = getRSProcessedImageNumber(draft.getRsRequest());
                    if (processImageCount != draft.getRsRequest().getAttachment().size()) {
                        return false;
                    }
                }
            }
            if (draft.getDfRequestArrayList().size() > 0) {
                for (int i = draft.getDfRequestArrayList().size() - 1; i >=0; i--) {
                    DFRequest dfRequest = draft.getDfRequestArrayList().get(i);
                    if (dfRequest.getEventID() == null) {
                        return true;
                    } else if (dfRequest.getAttachment() != null && dfRequest.getAttachment().size() > 0) {
                        int processImageCount = getDFProcessedImageNumber(dfRequest);
                        if (processImageCount != dfRequest.getAttachment().size()) {
                            return false;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void addRsMarkerToMap(MapboxMap mapboxMap, LatLng latLng) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.setPosition(latLng);
        IconFactory iconFactory = IconFactory.getInstance(this);
        Icon icon = iconFactory.fromResource(R.drawable.mapbox_marker_icon_default);
        markerOptions.icon(icon);
        markerOptions.title("");
        markerOptions.snippet("");
        mapboxMap.addMarker(markerOptions);
    }

    /**
     * Overrides count and row building to read MyApplication's draft list directly, so the map
     * data given to the constructor is not used to draw rows.
     */
    class DraftListAdapter extends SimpleAdapter {
        private LayoutInflater inflater;
        Context mContext;

        public DraftListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount () {
            ArrayList<Draft> draftArrayList = MyApplication.getInstance().draftArrayList;
            // The count is the full shared list size, so positions map one-to-one onto the shared
            // list's indices, unlike the filtered map list built in getDraftListAdapter.
            return draftArrayList.size();
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            View view;
            view = contentView;
            ArrayList<Draft> draftArrayList = MyApplication.getInstance().draftArrayList;
            Draft draft = draftArrayList.get(position);
            // Recycled rows are reused, so the views below are reset per bind where a stale value
            // would otherwise remain.
            if (view == null) {
                view = inflater.inflate(R.layout.item_draft_list, null);
            }

            LinearLayout llTitle = view.findViewById(R.id.ll_title);
            TextView tvTitle = view.findViewById(R.id.tv_title);
            TextView tvDate = view.findViewById(R.id.tv_date);
            TextView tvAssessments = view.findViewById(R.id.tv_assessments);
            TextView tvImageNum = view.findViewById(R.id.tv_image_num);
            TextView tvAssociation = view.findViewById(R.id.tv_association);
            FlowLayout flAssessments = view.findViewById(R.id.fl_assessments);
            ImageView ivLocation = view.findViewById(R.id.iv_location);
            // A recycled row may still show another draft's snapshot.
            ivLocation.setImageDrawable(null);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivLocation.getLayoutParams();
            TextView tvSubmissionStatus = view.findViewById(R.id.tv_submission_status);

            // An empty status string renders as empty text.
            tvSubmissionStatus.setText(Html.fromHtml(getDraftStatus(draft)));

            // Layout params change only when they differ, so a recycled row that already has the
            // target size is not laid out again.
            if (imageWidth != lp.width || imageHeight != lp.height) {
                lp.width = imageWidth;
                lp.height = imageHeight;
                ivLocation.setLayoutParams(lp);
            }

            // When a draft has an RS request, it is shown as an RS card with its DF count as the
            // association, even if it also holds DF requests.
            if (draft.getRsRequest() != null) {
                RSRequest rsRequest = draft.getRsRequest();
                tvAssessments.setVisibility(View.VISIBLE);
                flAssessments.setVisibility(View.GONE);
                // Labels added while this row showed a DF draft are removed here, because this
                // card type hides the flow layout and uses the single text view.
                flAssessments.removeAllViews();

                llTitle.setBackgroundResource(R.drawable.small_corner_top_light_blue_bg);

                if (rsRequest.getMajorEvent() != null) {
                    tvTitle.setText(rsRequest.getMajorEvent().getValue() + "-" + rsRequest.getEventSubtype());
                } else {
                    tvTitle.setText(rsRequest.getEventSubtype());
                }
                if (rsRequest.getCreatedTimestamp() != null) {
                    // The pattern expects milliseconds and a numeric zone offset such as +0000.
                    // The parsed milliseconds are divided by 1000 because Utilities receives
                    // seconds. On a parse failure the date is cleared, but with a null timestamp
                    // the previous text is left untouched.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    Date date;
                    try {
                        date = format.parse(rsRequest.getCreatedTimestamp());
                        long timeC = date.getTime() / 1000;
                        String formattedDate = Utilities.getFormattedDateFromTimestamp(timeC);
                        tvDate.setText(formattedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        tvDate.setText("");
                    }
                }
                tvAssessments.setText(rsRequest.getRoadStatus());
                if (rsRequest != null && rsRequest.getAttachment() != null) {
                    tvImageNum.setText(getString(R.string.image_with_num, rsRequest.getAttachment().size()));
                } else {
                    tvImageNum.setText(getString(R.string.image_with_num, 0));
                }

                if (draft != null && draft.getDfRequestArrayList() != null) {
                    // Shows how many DF requests belong to this draft.
                    tvAssociation.setText(getString(R.string.association_df_with_num, draft.getDfRequestArrayList().size()));
                } else {
                    tvAssociation.setText(getString(R.string.association_df_with_num, 0));
                }

                // The bitmap is decoded on every bind; if decoding fails, the image stays cleared
                // from the reset above.
                if (rsRequest.getSnapshotFilePath() != null && !rsRequest.getSnapshotFilePath().isEmpty()) {
                    Bitmap bitmap = getImageData(rsRequest.getSnapshotFilePath());
                    if (bitmap != null) {
                        ivLocation.setImageBitmap(bitmap);
                    }
                }

            } else if (draft.getDfRequestArrayList() != null && draft.getDfRequestArrayList().size() > 0) {
                // DF-only drafts are described by their first DF request alone.
                DFRequest dfRequest = draft.getDfRequestArrayList().get(0);

                llTitle.setBackgroundResource(R.drawable.small_corner_top_primary_blue_bg);
                tvAssessments.setVisibility(View.GONE);
                flAssessments.setVisibility(View.VISIBLE);
                // Views are cleared before labels are re-added, or each rebind of a recycled row
                // would stack duplicates.
                flAssessments.removeAllViews();

                if (dfRequest.getMajorEvent() != null) {
                    tvTitle.setText(dfRequest.getMajorEvent().getValue() + "-" + dfRequest.getDfDamageFeature());
                } else {
                    tvTitle.setText(dfRequest.getDfDamageFeature());
                }
                if (dfRequest.getCreatedTimestamp() != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    Date date;
                    try {
                        date = format.parse(dfRequest.getCreatedTimestamp());
                        long timeC = date.getTime() / 1000;
                        String formattedDate = Utilities.getFormattedDateFromTimestamp(timeC);
                        tvDate.setText(formattedDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        tvDate.setText("");
                    }
                }

                // for dfAssessments
                if (dfRequest != null && dfRequest.getDfAssessments() != null) {
                    // Adds one bold black label per assessment with a 16dp left and 3dp top
                    // margin; a bullet prefix is used only when there is more than one assessment,
                    // so a single assessment shows bare.
                    int count = dfRequest.getDfAssessments().size();
                    StringBuilder strBuilder = new StringBuilder();
                    for (int i = 0; i < count; i++) {
                        String assessment = dfRequest.getDfAssessments().get(i);
                        TextView tv = new TextView(DraftListActivity.this);
                        tv.setTextColor( getResources().getColor(android.R.color.black) );
                        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
                        if (dfRequest.getDfAssessments().size() == 1) {
                            tv.setText(assessment);
                        } else {
                            tv.setText("\u2022 " + assessment);
                        }

                        FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(
                                FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                        flowLayoutParams.leftMargin = Convert.dpToPx(16);
                        flowLayoutParams.topMargin = Convert.dpToPx(3);
                        flAssessments.addView(tv, flowLayoutParams);
                    }
                }
                if (dfRequest != null && dfRequest.getAttachment() != null) {
                    tvImageNum.setText(getString(R.string.image_with_num, dfRequest.getAttachment().size()));
                } else {
                    tvImageNum.setText(getString(R.string.image_with_num, 0));
                }
                // Shows the linked RS event ID when there is one; otherwise it shows an
                // association count of zero.
                if (dfRequest != null && dfRequest.getLinkedEventId() != null) {
                    tvAssociation.setText(getString(R.string.association_rs_with_rs_id, dfRequest.getLinkedEventId()));
                } else {
                    tvAssociation.setText(getString(R.string.association_rs_with_num, 0));
                }
                if (dfRequest.getSnapshotFilePath() != null && !dfRequest.getSnapshotFilePath().isEmpty()) {
                    Bitmap bitmap = getImageData(dfRequest.getSnapshotFilePath());
                    if (bitmap != null) {
                        ivLocation.setImageBitmap(bitmap);
                    }
                }
            }

            // The position is stored as a tag so the click handlers, rebuilt on every bind, read
            // the index this row currently shows.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer idx = (Integer) v.getTag();

                    // Checks run in order: login token, then connectivity, then an index bound
                    // check in case the list has shrunk since this row was bound. getToken() must
                    // not return null here.
                    if (MyApplication.getInstance().getToken().isEmpty()) {
                        showToastMessage(getString(R.string.login_required));
                    } else if (!Utilities.hasInternetConnectivity()) {
                        showToastMessage(getString(R.string.internet_required));
                    } else if (idx != null && idx < MyApplication.getInstance().draftArrayList.size()) {
                        // The current draft is set before the editability check, so it stays
                        // selected even when the warning dialog is shown instead of navigating.
                        MyApplication.getInstance().currentDraft = MyApplication.getInstance().draftArrayList.get(idx);
                        // check whether all images have been submitted
                        if (!isEditable(MyApplication.getInstance().currentDraft)) {
                            showDialog(R.string.not_editable_warning, R.string.ok, (dialog, id) -> {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // set current mode
                            MyApplication.getInstance().currentMode = Constants.DRAFT_MODE;
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("go_back_to_draft_list", true);

                            // The target screen follows the same RS-first rule the card uses at
                            // the RS and DF branches.
                            if (MyApplication.getInstance().currentDraft.getRsRequest() != null) {
                                gotoActivity(v.getContext(), RSReportLocationActivity.class, bundle);
                            } else {
                                gotoActivity(v.getContext(), DFReportLocationActivity.class, bundle);
                            }
                        }
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ArrayList<Draft> draftArrayList = MyApplication.getInstance().draftArrayList;

                    Integer idx = (Integer) v.getTag();
                    // The tag is unboxed directly, which relies on getView always setting it
                    // before this listener can fire.
                    if (idx < draftArrayList.size()) {
                        // The index is kept in a field because the delete callback runs later,
                        // once the user answers the dialog.
                        itemIndexToBeDeleted = idx;
                        // we have something to delete
                        Draft draft = draftArrayList.get(idx);
                        StringBuffer stringBuffer = new StringBuffer();

                        stringBuffer.append(getString(R.string.draft_status)).append(" ").append(getDraftStatus(draft)).append("<br>");
                        stringBuffer.append(getString(R.string.retry_times)).append(" ").append(getDraftRetryTimes(draft)).append("<br>");
                        stringBuffer.append(getString(R.string.last_updated)).append(": ");
                        long lastUpdate = getDraftLastUpdated(draft);
                        // Locale.UK fixes the digit and pattern rendering, while the time zone is
                        // still the device default.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                        Date date = new Date();
                        date.setTime(lastUpdate);

                        stringBuffer.append(simpleDateFormat.format(date)).append("<br>");
                        stringBuffer.append(getString(R.string.delete_draft_confirmation));
                        showDialog("", Html.fromHtml(stringBuffer.toString()), Html.fromHtml(getString(R.string.delete)) , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ArrayList<Draft> draftArrayList = MyApplication.getInstance().draftArrayList;
                                // The index is checked against the current size again before
                                // removal, since the callback runs well after the long-press.
                                if (itemIndexToBeDeleted != -1 && itemIndexToBeDeleted < draftArrayList.size()) {
                                    // Because itemIndexToBeDeleted is an int,
                                    // ArrayList.remove(int) removes by position. The list is then
                                    // saved, the adapter refreshed, and the empty-state label
                                    // recomputed, in that order.
                                    draftArrayList.remove(itemIndexToBeDeleted);
                                    MyApplication.getInstance().saveDraftList();
                                    draftListAdapter.notifyDataSetChanged();
                                    if (MyApplication.getInstance().draftArrayList.size() > 0) {
                                        tvNoData.setVisibility(View.GONE);
                                    } else {
                                        tvNoData.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }, false);
                        return true;
                    }
                    return false;
                }
            });
            return view;
        }
    }
}
