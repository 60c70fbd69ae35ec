/*
 * Shows the per-area lists of road conditions held in the application singleton, and lets the user
 * set statuses and a comment for one condition or for a whole area, then submit them. onCreate
 * parses the stored config and condition JSON and sorts it. It then builds the views. The adapters
 * read the activity's fields (getWTAResponse, selectedWTAArea, selectedGroup, statusSelections)
 * directly, so changing those fields and calling notifyDataSetChanged is how the lists refresh. A
 * save reads the isSelected flags on the config's Status objects into updateWTAConditionsRequest.
 * It then either copies an encoded id string to the clipboard (SAT flow) or posts JSON. A failed
 * post queues a copy in offlineWTAList. A success reloads the lists through getWTA.
 */
package com.ixbenix.rsda;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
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

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.rsda.json.GetWTA.Condition;
import com.ixbenix.rsda.json.GetWTA.WTAArea;
import com.ixbenix.rsda.json.GetWTAConfig.Area;
import com.ixbenix.rsda.json.GetWTAConfig.GetWTAConfigResponse;
import com.ixbenix.rsda.json.GetWTAConfig.Status;
import com.ixbenix.rsda.json.GetWTAConfig.StatusGroup;
import com.ixbenix.rsda.json.LegendItem;
import com.ixbenix.rsda.json.RoadConditionStatusItem;
import com.ixbenix.rsda.json.UpdateWTAConditionsRequest;
import com.ixbenix.rsda.manager.SubmitOfflineWTAManager;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Screen for viewing and reporting condition statuses; showProgressDialog, showDialog,
 * gotoActivity and showToastMessage come from BaseActivity.
 */
public class WTAListActivity extends BaseActivity{
    private TextView tvTitle;
    private RelativeLayout rlSubmitStatusPopup;
    private RelativeLayout rlSatInstructionsPopup;
    private ImageView ivSubmitStatus;
    private TextView tvSubmitStatus;
    private TextView tvSatInstrutionsText;
    private TextView tvSatInstructionsOk;

    /**
     * Both initializers read the singleton when the activity is constructed; loadDataAndSort
     * reassigns them from freshly parsed JSON before any view uses them.
     */
    private GetWTAConfigResponse getWTAConfigResponse = MyApplication.getInstance().getWTAConfigResponse;
    private ArrayList<WTAArea> getWTAResponse = MyApplication.getInstance().getWTAResponse;

    private TextView tvAreaName;
    private LinearLayout llAreaSelections;
    private LinearLayout llAreaSelection;
    private ListView lvAreaSelection;
    /**
     * Stays null until initialAreaSelectionMenu runs; the getter it calls returns null when
     * getWTAResponse is null.
     */
    private AreaSelectionListAdapter areaSelectionListAdapter = null;
    private ConditionsListAdapter conditionsListAdapter = null;

    private ListView lvConditions;
    /**
     * Rebuilt each time a status row in the setting popup is tapped, because its rows come from
     * whichever selectedGroup was tapped.
     */
    private StatusSelectionListAdapter statusSelectionListAdapter = null;

    /**
     * Scrolls lvConditions back to its first row; it is posted, not run directly, so it takes
     * effect after the list has laid out the new area's rows.
     */
    private Runnable conditionRunnable = null;

    private LinearLayout llStatusSelections;
    private ListView lvStatusSelection;
    private TextView tvDefault;

    /**
     * The status row in the setting popup that opened the status picker; Done writes the summary
     * of chosen statuses into this row's text view.
     */
    private LinearLayout llSelectedSettingStatusName = null;

    /**
     * Tentative index while the area picker is open, copied from selectedAreaIndex when the picker
     * opens, and -1 before the first opening. Done commits it only if it differs, e.g. selected 0,
     * tapped 2, Done makes selectedAreaIndex 2.
     */
    private int selectingAreaIndex = -1;
    private int selectedAreaIndex = 0;

    /**
     * One flag per condition of selectedWTAArea, in the same order; selectWTAArea resets every
     * flag to false whenever the area changes.
     */
    private ArrayList<Boolean> conditionExpandStatus = new ArrayList<>();
    private WTAArea selectedWTAArea;
    /**
     * Null means the whole area is being set via the Default button; saveSettingLayout then sends
     * the wta id of every condition in the area instead of one.
     */
    private Condition selectedCondition = null;

    private FrameLayout flSettingPopup;
    private TextView tvSettingGroupName;
    private TextView tvSettingGroupDescription;
    /**
     * One request object reused for every save; saveSettingLayout clears its id lists first, which
     * is why queued copies get their own lists.
     */
    private UpdateWTAConditionsRequest updateWTAConditionsRequest = new UpdateWTAConditionsRequest();
    private LinearLayout llSettingStatuses;

    /**
     * Kept in a field so onDestroy can remove the same instance that was added.
     */
    private SubmitOfflineWTAManager.SubmitOfflineWTAListener submitOfflineWTAListener;


    /**
     * Working copy of the isSelected flags of selectedGroup's statuses while the status picker is
     * open; Done writes it back to the Status objects, Cancel drops it.
     */
    private ArrayList<Boolean> statusSelections = new ArrayList<>();
    /**
     * Created once by the first addViewToSettingPopup call and shared by every status row; each
     * row's tag tells it which group was tapped.
     */
    private View.OnClickListener settingStatusNameOnClickListener = null;

    /**
     * Group whose statuses the status picker is showing; both the picker adapter and the Done
     * handler read it.
     */
    private StatusGroup selectedGroup = null;


    /**
     * Only filled when the rows come from the RoadConditionStatusItem config entry instead of from
     * every backend status group.
     */
    private ArrayList<RoadConditionStatusItem> roadConditionStatusItems;
    /**
     * All three runnables are posted with a 3000 ms delay to hide the submit status banner; only
     * the success one also reloads data.
     */
    private Runnable submitStatusErrorRunnable;
    private Runnable submitStatusRunnable;
    private Runnable submitStatusTokenExpiredRunnable;

    /**
     * Offered only when the EnableSATFlow config is on and there is no connectivity; its choice
     * sets userSelectedSatFlow before the user presses Save.
     */
    private LinearLayout llNoNetworkOptionsPopup;
    private TextView tvUseSatPhone;
    private TextView tvPutinQueue;
    private TextView tvCancelNoNetworkOptionsPopup;

    /**
     * Asks, after the SAT instructions, whether the report went through; Yes counts it as sent and
     * No queues it offline.
     */
    private TextView tvSatReportSubmittedYes;
    private TextView tvSatReportSubmittedNo;
    private TextView tvSatReportSubmittedCancel;
    private LinearLayout llSatReportSubmittedPopup;


    /**
     * Order matters: data is parsed and sorted first because every setup reads it.
     * setupAreaSelection must precede setupConditionListView, since it sets selectedWTAArea, which
     * the conditions adapter is built from. refreshTitle needs tvTitle from setupHeader. The
     * listener is registered before the offline manager starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wta_list);
        loadDataAndSort();
        setupHeader();
        setupStatusSelection();
        setupAreaSelection();
        setupConditionListView();
        setupSettingPopup();
        setupDefault();
        setupNoNetworkOptionsPopup();
        setupSubmitStatusPopup();
        setupOfflineSubmissionListener();
        setupSatInstructionPopup();
        setupSatReportSubmittedPopup();
        refreshTitle();
        SubmitOfflineWTAManager.getInstance().start();
    }

    /**
     * Title shows the queued count when requests wait offline, e.g. 2 queued gives
     * wta_list_with_number filled with 2, and the plain wta_list title when the list is null or
     * empty.
     */
    private void refreshTitle(){
        if(tvTitle != null){
            ArrayList<UpdateWTAConditionsRequest> offlineWTAList = MyApplication.getInstance().offlineWTAList;
            if(offlineWTAList != null && offlineWTAList.size() > 0)
                tvTitle.setText(getString(R.string.wta_list_with_number, offlineWTAList.size()));
            else
                tvTitle.setText(getString(R.string.wta_list));
        }
    }

    /**
     * Every change the offline manager reports only re-reads the queue size into the title.
     */
    private void setupOfflineSubmissionListener() {
        submitOfflineWTAListener = new SubmitOfflineWTAManager.SubmitOfflineWTAListener() {
            @Override
            public void submitOfflineWTAChanged() {
                refreshTitle();
            }
        };

        SubmitOfflineWTAManager.getInstance().addListener(submitOfflineWTAListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager outlives this screen; its listener would keep the finished screen alive.
        SubmitOfflineWTAManager.getInstance().removeListener(submitOfflineWTAListener);
    }

    /**
     * Reloads the condition lists from the server and replaces the cached copy, keeping the
     * current area index. A 4xx error is treated as an expired session. Other errors, or no
     * response, only close the progress dialog.
     */
    private void getWTA()
    {
        showProgressDialog();

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A null body ends the call with the old data kept.
                closeProgressDialog();
                if (response == null) {
                    return;
                }

                try {
                    Log.d("wta", "response:" + response);
                    final Gson gson =  new GsonBuilder().serializeNulls().create();

                    // If fromJson throws, the singleton keeps its old list; the raw string is
                    // stored with setWTA only after a non-null parse, so loadDataAndSort can parse
                    // it again later.
                    MyApplication.getInstance().getWTAResponse = gson.fromJson(response, new TypeToken<List<WTAArea>>() {}.getType());

                    if(MyApplication.getInstance().getWTAResponse != null){
                        MyApplication.getInstance().setWTA(response);
                        getWTAResponse = MyApplication.getInstance().getWTAResponse;

                        // selectWTAArea ignores an index past the end of the new list, so the
                        // previous area object then stays selected.
                        selectWTAArea(selectedAreaIndex);

                        // Notifying is enough because the conditions adapter reads selectedWTAArea
                        // on every getCount and getView.
                        if(conditionsListAdapter != null)
                            conditionsListAdapter.notifyDataSetChanged();
                        else
                            initialAreaSelectionMenu();

                        lvConditions.getHandler().post(conditionRunnable);
                    }
                } catch (Exception e) {
                    closeProgressDialog();
                }
            }
        };

        // GET to the configured base_url_domain plus the api/wta/GetWTA path, with an empty second
        // argument.
        ServerDelegate.getStringRequest(Configurations.getConfigurations().getString("base_url_domain", "https://api.example/api/") + "api/wta/GetWTA", "", responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // Any 4xx status counts as an invalid session. With EnableGuestLogin (default
                    // true) the user may log in or dismiss and stay as guest. Otherwise the stored
                    // token, user name, id and expiry are reset and login opens.
                    if (statusCode >= 400 && statusCode < 500) {
                        if (Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)) {
                            showDialog("", getString(R.string.session_expired_confirm_msg),
                                    getString(R.string.log_in),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // NEW_TASK with CLEAR_TASK starts login on a fresh
                                            // task and removes this screen and the rest of the
                                            // back stack.
                                            gotoActivity(WTAListActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        }
                                    }, getString(R.string.as_guest),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, false);
                        } else{
                            showToastMessage(getString(R.string.message_invalid_token_and_logout_message));
                            MyApplication.getInstance().setToken("");
                            MyApplication.getInstance().setUserName("");
                            MyApplication.getInstance().setId(0);
                            MyApplication.getInstance().setExpiresTime(0L);
                            gotoActivity(WTAListActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }
                }
            }
        });
    }

    /**
     * Binds the transient banner that reports a save's result, and builds the runnables that hide
     * it later.
     */
    private void setupSubmitStatusPopup() {
        rlSubmitStatusPopup = (RelativeLayout)findViewById(R.id.rl_submit_status_popup);
        ivSubmitStatus = (ImageView)findViewById(R.id.iv_submit_status);
        tvSubmitStatus = (TextView)findViewById(R.id.tv_submit_status);

        // After a successful submit the banner hides and getWTA reloads, so the list shows the
        // server's updated statuses.
        submitStatusRunnable = new Runnable() {
            @Override
            public void run() {
                rlSubmitStatusPopup.setVisibility(View.GONE);
                getWTA();
            }
        };

        submitStatusErrorRunnable = new Runnable() {
            @Override
            public void run() {
                rlSubmitStatusPopup.setVisibility(View.GONE);
            }
        };

        // Same session handling as the 4xx branch of getWTA, run after the failure banner has been
        // shown for 3 seconds.
        submitStatusTokenExpiredRunnable = new Runnable() {
            @Override
            public void run() {
                rlSubmitStatusPopup.setVisibility(View.GONE);
                if (Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)) {
                    showDialog("", getString(R.string.session_expired_confirm_msg),
                            getString(R.string.log_in),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gotoActivity(WTAListActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                            }, getString(R.string.as_guest),
                            new DialogInterface.OnClickListener() {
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
                    MyApplication.getInstance().setExpiresTime(0L);
                    gotoActivity(WTAListActivity.this, LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        };
    }

    /**
     * Parses the stored config and condition strings into the singleton, then points the fields at
     * them. Status groups are sorted by their group's sort order, and each group's statuses by
     * their own. That order drives the setting popup rows, the picker rows, the detail text and
     * which primary group getColorByStatus finds first.
     */
    private void loadDataAndSort() {
        String WTA = MyApplication.getInstance().getWTA();
        String WTAConfig = MyApplication.getInstance().getWTAConfig();
        Gson gson = new GsonBuilder().serializeNulls().create();
        MyApplication.getInstance().getWTAConfigResponse = gson.fromJson(WTAConfig, GetWTAConfigResponse.class);

        MyApplication.getInstance().getWTAResponse = gson.fromJson(WTA, new TypeToken<List<WTAArea>>() {}.getType());

        getWTAConfigResponse = MyApplication.getInstance().getWTAConfigResponse;
        getWTAResponse = MyApplication.getInstance().getWTAResponse;

        // With no config or no status groups nothing is sorted and the lists keep their parsed
        // order.
        if (getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null) {
            // Null groups, null group info or an exception compare as equal; Collections.sort is
            // stable, so such entries keep their relative order, e.g. sort orders 3,1,2 become
            // 1,2,3.
            Comparator comp = new Comparator<StatusGroup>() {
                @Override
                public int compare(StatusGroup info1,
                                   StatusGroup info2) {
                    try {
                        if(info1!=null && info2!=null && info1.getGroup()!=null && info2.getGroup()!=null){
                            return info1.getGroup().getSortOrder()-info2.getGroup().getSortOrder();
                        }
                    } catch (Exception e) {
                    }
                    return 0;
                }
            };
            //sort statusGroups
            Collections.sort(getWTAConfigResponse.getStatusGroups(), comp);

            // Same rule for statuses: a missing sort order on either side compares as equal
            // instead of throwing.
            Comparator statuscomp = new Comparator<Status>() {
                @Override
                public int compare(Status info1,
                                   Status info2) {
                    try {
                        if(info1!=null && info2!=null && info1.getSortOrder()!=null && info2.getSortOrder()!=null)
                            return info1.getSortOrder() - info2.getSortOrder();
                    } catch (Exception e) {
                    }
                    return 0;
                }
            };

            //sort statuses
            for (StatusGroup statusGroup: getWTAConfigResponse.getStatusGroups()) {
                // Groups with no statuses list are skipped so the sort call never gets null.
                if(statusGroup != null && statusGroup.getStatuses() != null)
                    Collections.sort(statusGroup.getStatuses(), statuscomp);
            }
        }
    }

    /**
     * Default opens the setting popup for the whole area rather than one condition.
     */
    private void setupDefault() {
        tvDefault = (TextView)findViewById(R.id.tv_default);
        tvDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing selectedCondition makes populateSettingLayout clear every row and makes
                // saveSettingLayout send every condition's wta id.
                selectedCondition = null;
                tvSettingGroupName.setText(tvAreaName.getText());
                tvSettingGroupDescription.setVisibility(View.GONE);
                tvSettingGroupDescription.setText("");
                // Runs before the SAT popup is shown, so its re-enabling of the comment field can
                // still be overridden by choosing the SAT phone.
                populateSettingLayout();
                flSettingPopup.setVisibility(View.VISIBLE);

                // Show SAT popup menu
                if (Configurations.getConfigurations().getBoolean("EnableSATFlow", false)
                        && !Utilities.hasInternetConnectivity()) {
                    // The popup covers the setting popup until Cancel, Use SAT phone or Put in
                    // queue is chosen.
                    llNoNetworkOptionsPopup.setVisibility(View.VISIBLE);
                } else {
                    // As for a single condition: online, the save goes to the backend.
                    MyApplication.getInstance().userSelectedSatFlow = false;
                }
            }
        });
    }

    /**
     * True when any status group's name equals the given name ignoring case; false for a null name
     * or missing config.
     */
    private boolean isGroupExist(String name) {

        if (getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null
                && name != null) {
            for (StatusGroup statusGroup: getWTAConfigResponse.getStatusGroups()) {
                if (statusGroup.getGroup() != null && statusGroup.getGroup().getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Inflates one status row, titled with the group name and with the placeholder as hint while
     * no status is chosen. Both the row and its clickable part carry the group as tag. The save,
     * clear and populate loops read the group back from the row tag, and the click handler from
     * the clickable part. A null group adds nothing.
     */
    private void addViewToSettingPopup(StatusGroup statusGroup,String placeholder) {
        if (statusGroup != null) {
            View settingStatusItem = LayoutInflater.from(this).inflate(R.layout.item_setting_status, null);
            TextView tvSettingGroupName = (TextView) settingStatusItem.findViewById(R.id.tv_setting_group_name);
            TextView tvSettingStatusName = (TextView) settingStatusItem.findViewById(R.id.tv_setting_status_name);
            LinearLayout llSettingStatusName = (LinearLayout) settingStatusItem.findViewById(R.id.ll_setting_status_name);

            if (statusGroup.getGroup() != null) {
                tvSettingGroupName.setText(statusGroup.getGroup().getName());
            }
            if (placeholder != null) {
                tvSettingStatusName.setHint(placeholder);
            }
            settingStatusItem.setTag(statusGroup);
            llSettingStatusName.setTag(statusGroup);

            // The listener is shared, so it must take the group from the tapped view's tag rather
            // than from this call's argument.
            if (settingStatusNameOnClickListener == null) {
                settingStatusNameOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies each status's isSelected flag into statusSelections so picker
                        // toggles stay provisional until Done. The picker scrolls to the first
                        // selected one, e.g. flags false,true,true scroll to position 1.
                        llSelectedSettingStatusName = (LinearLayout)v;
                        selectedGroup = (StatusGroup)v.getTag();

                        statusSelections.clear();
                        int index = -1;
                        if (selectedGroup != null && selectedGroup.getStatuses() != null) {
                            for (int i = 0; i < selectedGroup.getStatuses().size(); i++) {
                                Status status = selectedGroup.getStatuses().get(i);
                                statusSelections.add(status.isSelected());
                                if (status.isSelected() && index == -1) {
                                    index = i;
                                }
                            }
                        }

                        // A new adapter per opening, because getCount and getView read
                        // selectedGroup, which has just changed.
                        setupStatusSelectionList();

                        // With nothing selected, index stays -1 and the list keeps its scroll
                        // position.
                        if (index != -1 && lvStatusSelection != null) {
                            lvStatusSelection.setSelection(index);
                        }

                        llStatusSelections.setVisibility(View.VISIBLE);
                    }
                };
            }
            llSettingStatusName.setOnClickListener(settingStatusNameOnClickListener);

            llSettingStatuses.addView(settingStatusItem);
        }
    }

    /**
     * Rebuilds the rows of the setting popup. The result is always one row per status group, then
     * the comment row, then an invisible extra row. The save, clear, populate and comment-enable
     * code depend on that tail, reading group rows from 0 to count-3 and the comment at count-2.
     * Nothing is rebuilt when config or its status groups are missing.
     */
    private void initRoadConditionSettingPopup() {
        String jsonRoadConditionStatusItem = Configurations.getConfigurations().getString("RoadConditionStatusItem", "[]");
        final Gson gson =  new GsonBuilder().serializeNulls().create();

        // Fill in setting popup
        if (getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null) {
            llSettingStatuses.removeAllViews();

            // Default true: one row per backend status group in sorted order. The group named
            // Overall Status (any case) gets the no_report hint, the rest get none_selected.
            if (Configurations.getConfigurations().getBoolean("RoadConditionStatusItemFromBackend", true)) {
                for (StatusGroup statusGroup : getWTAConfigResponse.getStatusGroups()) {
                    if (statusGroup.getGroup() != null && statusGroup.getGroup().getName().equalsIgnoreCase("Overall Status")) {
                        addViewToSettingPopup(statusGroup, getString(R.string.no_report));
                    } else {
                        addViewToSettingPopup(statusGroup, getString(R.string.none_selected));
                    }
                }
            } else {
                // Config path: rows follow the order of the JSON list, each matched to a group by
                // case-insensitive name. A name with no match yields a null group, and
                // addViewToSettingPopup then adds no row.
                roadConditionStatusItems = gson.fromJson(jsonRoadConditionStatusItem, new TypeToken<List<RoadConditionStatusItem>>() {}.getType());

                // Road Condition by Roadway Section
                if (roadConditionStatusItems != null) {
                    for (RoadConditionStatusItem roadConditionStatusItem: roadConditionStatusItems) {
                        String groupName = roadConditionStatusItem.getGroupName();
                        StatusGroup selectedGroup = null;
                        for (StatusGroup statusGroup : getWTAConfigResponse.getStatusGroups()) {
                            if (statusGroup.getGroup() != null && statusGroup.getGroup().getName().equalsIgnoreCase(groupName)) {
                                selectedGroup = statusGroup;
                                break;
                            }
                        }

                        addViewToSettingPopup(selectedGroup, roadConditionStatusItem.getPlaceholder());
                    }
                }
            }



            // Always added, even when hidden by EnableWTACommentsField, so it stays at position
            // count-2.
            View settingCommentItem = LayoutInflater.from(this).inflate(R.layout.item_setting_comment, null);
            llSettingStatuses.addView(settingCommentItem);
            if (Configurations.getConfigurations().getBoolean("EnableWTACommentsField", true)) {
                settingCommentItem.setVisibility(View.VISIBLE);
            } else {
                settingCommentItem.setVisibility(View.GONE);
            }

            // Invisible extra item at the end of the list
            View settingExtraItem = LayoutInflater.from(this).inflate(R.layout.item_setting_status, null);
            // Labelled so it measures like a real status row while staying invisible; INVISIBLE
            // keeps its space in the layout.
            TextView tvSettingGroupName = (TextView) settingExtraItem.findViewById(R.id.tv_setting_group_name);
            tvSettingGroupName.setText("extra");
            settingExtraItem.setVisibility(View.INVISIBLE);
            llSettingStatuses.addView(settingExtraItem);
        }

    }


    /**
     * The comment row is found by its fixed place, second from the end, rather than by id on the
     * whole layout; with fewer than two rows nothing changes.
     */
    private void enableEdittextComments(Boolean enabled) {
        // Set edittext comments enable/disable
        int count = llSettingStatuses.getChildCount();
        if(count >= 2) {
            View commentView = llSettingStatuses.getChildAt(count - 2);
            EditText etComment = (EditText) commentView.findViewById(R.id.et_comment);

            if (etComment != null) {
                etComment.setEnabled(enabled);
            }
        }
    }


    /**
     * Shows how to report by SAT phone. The phone number comes from the phone config value, with a
     * built-in default if unset, and is formatted for the default locale's country before it goes
     * into sat_instructions_text. OK moves on to the submitted-or-not question.
     */
    private void setupSatInstructionPopup() {
        rlSatInstructionsPopup = (RelativeLayout)findViewById(R.id.rl_sat_flow_instructions_pop_up);
        tvSatInstrutionsText = (TextView)findViewById(R.id.tv_sat_flow_instructions_text);
        tvSatInstructionsOk = (TextView)findViewById(R.id.tv_sat_flow_instructions_ok);

        long phone = Configurations.getConfigurations().getLong("phone", 8557551125L);
        String phoneNo = Long.toString(phone);
        phoneNo = PhoneNumberUtils.formatNumber(phoneNo, Locale.getDefault().getCountry());
        String message = String.format(getString(R.string.sat_instructions_text), phoneNo);
        tvSatInstrutionsText.setText(message);

        // Hiding this popup and showing the next one in the same click keeps exactly one SAT step
        // on screen.
        tvSatInstructionsOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlSatInstructionsPopup.setVisibility(View.GONE);
                llSatReportSubmittedPopup.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Handles the user's answer after a SAT report, since the app cannot learn whether it arrived.
     */
    private void setupSatReportSubmittedPopup(){
        llSatReportSubmittedPopup = (LinearLayout) findViewById(R.id.ll_sat_submitted_popup);
        tvSatReportSubmittedYes = (TextView) findViewById(R.id.tv_sat_subnitted_yes);
        tvSatReportSubmittedNo = (TextView) findViewById(R.id.tv_sat_subnitted_no);
        tvSatReportSubmittedCancel = (TextView) findViewById(R.id.tv_sat_submitted_cancel);

        tvSatReportSubmittedCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSatReportSubmittedPopup.setVisibility(View.GONE);
            }
        });

        // Yes is treated like a server success: the setting popup closes, the success banner
        // shows, and after 3 s submitStatusRunnable hides it and calls getWTA.
        tvSatReportSubmittedYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSatReportSubmittedPopup.setVisibility(View.GONE);
                flSettingPopup.setVisibility(View.GONE);
                ivSubmitStatus.setImageResource(R.drawable.ic_saved);
                tvSubmitStatus.setText(R.string.submit_wta_successfully);
                rlSubmitStatusPopup.setVisibility(View.VISIBLE);
                rlSubmitStatusPopup.getHandler().postDelayed(submitStatusRunnable, 3000);
            }
        });

        // No shows the failure banner and queues the request just built so it can be sent later,
        // then updates the title count.
        tvSatReportSubmittedNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llSatReportSubmittedPopup.setVisibility(View.GONE);
                flSettingPopup.setVisibility(View.GONE);
                ivSubmitStatus.setImageResource(R.drawable.ic_failed);
                tvSubmitStatus.setText(R.string.submit_wta_failed);
                rlSubmitStatusPopup.getHandler().postDelayed(submitStatusErrorRunnable, 3000);
                rlSubmitStatusPopup.setVisibility(View.VISIBLE);

                // A null offline list means nothing is queued, though the banner and title still
                // update.
                ArrayList<UpdateWTAConditionsRequest> list = MyApplication.getInstance().offlineWTAList;
                if(list != null){
                    UpdateWTAConditionsRequest request = new UpdateWTAConditionsRequest();
                    // New lists are copied because updateWTAConditionsRequest and its lists are
                    // cleared and refilled on the next save; the queued entry must not change with
                    // them.
                    ArrayList<Long> wtaIds = new ArrayList<Long>(updateWTAConditionsRequest.getWtaIds());
                    ArrayList<Long> statusIds = new ArrayList<Long>(updateWTAConditionsRequest.getStatusIds());
                    request.setComments(updateWTAConditionsRequest.getComments());
                    request.setTimestamp(updateWTAConditionsRequest.getTimestamp());
                    request.setUserIdentity(updateWTAConditionsRequest.getUserIdentity());
                    request.setWtaIds(wtaIds);
                    request.setStatusIds(statusIds);
                    list.add(request);
                    MyApplication.getInstance().saveOfflineWTAList();
                }
                refreshTitle();
            }
        });

    }

    /**
     * Each choice sets userSelectedSatFlow, which saveSettingLayout reads to choose clipboard or
     * network.
     */
    private void setupNoNetworkOptionsPopup() {
        llNoNetworkOptionsPopup = (LinearLayout)findViewById(R.id.ll_no_network_options_popup);
        tvCancelNoNetworkOptionsPopup = (TextView) findViewById(R.id.tv_cancel_no_network_options_popup);
        tvUseSatPhone = (TextView) findViewById(R.id.tv_use_sat_phone);
        tvPutinQueue = (TextView) findViewById(R.id.tv_put_in_queue);

        // Cancel acts only while the popup is shown; it leaves the setting popup open, so the
        // later save takes the network path.
        tvCancelNoNetworkOptionsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llNoNetworkOptionsPopup.getVisibility() == View.VISIBLE) {
                    llNoNetworkOptionsPopup.setVisibility(View.GONE);
                    MyApplication.getInstance().userSelectedSatFlow = false;

                    // Set edittext comments enable/disable
                    enableEdittextComments(true);
                }
            }
        });

        // The comment field is disabled on the SAT path because the clipboard string holds only
        // the user id and the encoded status and wta ids.
        tvUseSatPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().userSelectedSatFlow = true;
                llNoNetworkOptionsPopup.setVisibility(View.GONE);

                // Set edittext comments enable/disable
                enableEdittextComments(false);
            }
        });

        // Queue keeps the network path; with no connection the post fails and its error handler
        // stores the request offline.
        tvPutinQueue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.getInstance().userSelectedSatFlow = false;
                llNoNetworkOptionsPopup.setVisibility(View.GONE);

                // Set edittext comments enable/disable
                enableEdittextComments(true);
            }
        });
    }

    /**
     * Binds the setting popup, builds its status rows once, and wires Clear and Save.
     */
    private void setupSettingPopup() {
        tvSettingGroupName = (TextView) findViewById(R.id.tv_setting_group_name);
        tvSettingGroupDescription = (TextView) findViewById(R.id.tv_setting_group_description);
        flSettingPopup = (FrameLayout)findViewById(R.id.fl_setting_popup);

        llSettingStatuses = (LinearLayout)findViewById(R.id.ll_setting_statuses);

        ImageView ivSettingBack = (ImageView)findViewById(R.id.iv_setting_back);
        ivSettingBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flSettingPopup.setVisibility(View.GONE);
            }
        });

        // Rows are built once here; later openings only refill them through populateSettingLayout
        // or clearSettingLayout.
        initRoadConditionSettingPopup();

        // Clear and Save setting for Road Condition
        final TextView tvSettingClear = (TextView)findViewById(R.id.tv_setting_clear);
        final TextView tvSettingSave = (TextView)findViewById(R.id.tv_setting_save);
        tvSettingClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSettingLayout();
            }
        });
        // Save runs two checks before saveSettingLayout: every group with a minimum above zero
        // must have a non-empty summary, and a single selected condition must not be in the
        // no-active-reporting state.
        tvSettingSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, four group rows plus the comment row and the invisible row give six
                // children, so the loop below checks rows 0 to 3.
                int count = llSettingStatuses.getChildCount();
                boolean groupMissed = false;

                for (int i = 0; i < count - 2; i++) {
                    View appearanceItem = llSettingStatuses.getChildAt(i);
                    StatusGroup statusGroup = (StatusGroup)appearanceItem.getTag();
                    TextView tvSettingStatusName = (TextView)appearanceItem.findViewById(R.id.tv_setting_status_name);

                    // Checks the shown summary text rather than the Status flags; both are written
                    // together by the picker's Done and by populateSettingLayout.
                    if (statusGroup != null && statusGroup.getGroup() != null && statusGroup.getGroup().getMinSelectedItems() > 0
                            && tvSettingStatusName.getText().toString().isEmpty()) {
                        groupMissed = true;
                        break;
                    }
                }


                // The first empty required group stops the check, shows the empty warning and
                // hides it after 3 s; nothing is sent.
                if (groupMissed) {
                    ivSubmitStatus.setImageResource(R.drawable.ic_failed);
                    tvSubmitStatus.setText(R.string.submit_wta_empty_warning);
                    rlSubmitStatusPopup.setVisibility(View.VISIBLE);
                    rlSubmitStatusPopup.getHandler().postDelayed(submitStatusErrorRunnable, 3000);
                } else if ((selectedCondition != null &&
                        (((selectedCondition.getWta() != null && selectedCondition.getWta().getReporting() != null && selectedCondition.getWta().getReporting() == false) || ((selectedCondition.getWta() == null || selectedCondition.getWta().getReporting() == null) && (selectedCondition.getStatuses()==null || selectedCondition.getStatuses().size() == 0)))))) {
                    // Blocks saving when reporting is false, or when reporting is null and the
                    // condition has no statuses. Reporting true, or null with at least one status,
                    // passes. Default (selectedCondition null) always passes.
                    showDialog(getString(R.string.attention), getString(R.string.no_active_reporting_warning),
                            getString(R.string.ok),
                            null,
                            false);
                } else  {
                    saveSettingLayout();
                }
            }
        });
    }

    /**
     * Attaches a fresh adapter for the current selectedGroup; the adapter is null when the group
     * has no statuses.
     */
    private void setupStatusSelectionList() {
        lvStatusSelection = (ListView)findViewById(R.id.lv_status_selection);
        statusSelectionListAdapter = getStatusSelectionMenuAdapter();
        lvStatusSelection.setAdapter(statusSelectionListAdapter);
    }

    /**
     * The adapter is null when the first area has no conditions, leaving the list empty.
     */
    private void setupConditionListView() {
        lvConditions = (ListView)findViewById(R.id.lv_conditions);
        conditionsListAdapter = getConditionsListAdapter();
        lvConditions.setAdapter(conditionsListAdapter);
    }

    /**
     * The close icon ends the screen with finish, leaving any queued requests in place.
     */
    private void setupHeader() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ImageView imageView = (ImageView) findViewById(R.id.iv_close);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Wires the status picker's Cancel and Done buttons.
     */
    private void setupStatusSelection() {
        llStatusSelections = (LinearLayout)findViewById(R.id.ll_status_selections);
        TextView cancelView = (TextView) findViewById(R.id.tv_status_selection_cancel);
        TextView doneView = (TextView) findViewById(R.id.tv_status_selection_done);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llStatusSelections.setVisibility(View.GONE);
             }
        });

        // Done writes the working flags back to the group's Status objects and rewrites the
        // summary of the row that opened the picker.
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedGroup != null) {
                    if (selectedGroup.getStatuses() != null) {
                        for (int i = 0; i < selectedGroup.getStatuses().size(); i++) {
                            Status status = selectedGroup.getStatuses().get(i);
                            // Only indexes present in both lists are copied, so a size mismatch
                            // leaves the extra statuses unchanged.
                            if (i < statusSelections.size()) {
                                status.setSelected(statusSelections.get(i));
                            }
                        }
                    }

                    if (llSelectedSettingStatusName != null) {
                        TextView tvSettingStatusName = (TextView)llSelectedSettingStatusName.findViewById(R.id.tv_setting_status_name);

                        StringBuilder sb = new StringBuilder();
                        int selectedStatusNumber = 0;

                        // Names are joined with ", " in status order. More than three selections
                        // show a count instead, e.g. two give "A, B" and four give
                        // items_with_count with 4.
                        for (Status status: selectedGroup.getStatuses()) {
                            if (status.isSelected()) {
                                if (!sb.toString().isEmpty())
                                    sb.append(", ");
                                sb.append(status.getStatusName());
                                selectedStatusNumber++;
                            }
                        }
                        if (selectedStatusNumber > 3)
                            tvSettingStatusName.setText(getString(R.string.items_with_count, selectedStatusNumber));
                        else
                            tvSettingStatusName.setText(sb.toString());
                    }

                }

                // The picker hides even with no selectedGroup.
                llStatusSelections.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wires the area picker, selects the first area and builds the picker list, then creates the
     * scroll-to-top runnable used after later area changes.
     */
    private void setupAreaSelection() {
        tvAreaName = (TextView)findViewById(R.id.tv_area_name);

        llAreaSelections = (LinearLayout)findViewById(R.id.ll_area_selections);
        llAreaSelection = (LinearLayout)findViewById(R.id.ll_area_selection);
        TextView cancelView = (TextView) findViewById(R.id.tv_area_selection_cancel);
        TextView doneView = (TextView) findViewById(R.id.tv_area_selection_done);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAreaSelections.setVisibility(View.GONE);
            }
        });

        // Picking the current area again, or never tapping a row, changes nothing but closing the
        // picker.
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llAreaSelections.setVisibility(View.GONE);
                if (selectingAreaIndex != -1 && selectingAreaIndex != selectedAreaIndex) {
                    selectedAreaIndex = selectingAreaIndex;
                    selectWTAArea(selectedAreaIndex);
                    if(conditionsListAdapter != null)
                        conditionsListAdapter.notifyDataSetChanged();
                    else
                        initialAreaSelectionMenu();
                    // Posted so the jump to the top runs after the list rebinds to the new area's
                    // conditions.
                    lvConditions.getHandler().post(conditionRunnable);
                }
            }
        });

        // Default area is the first item
        selectedAreaIndex = 0;
        selectWTAArea(selectedAreaIndex);

        // Opening starts the tentative index at the committed one so the check mark shows the
        // current area.
        llAreaSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectingAreaIndex = selectedAreaIndex;
                llAreaSelections.setVisibility(View.VISIBLE);
                if (areaSelectionListAdapter != null) {
                    areaSelectionListAdapter.notifyDataSetChanged();
                }
            }
        });

        initialAreaSelectionMenu();

        // Created here, after its first possible use in this method, because it is only posted
        // from later Done clicks and getWTA responses.
        conditionRunnable = new Runnable() {
            public void run() {
                lvConditions.setSelectionAfterHeaderView();
            }
        };
    }

    /**
     * Makes the area at index current, shows its name and resets the expand flags to one false per
     * condition, e.g. five conditions give five falses. A null list or an index at or past the end
     * leaves the previous selection.
     */
    private void selectWTAArea(int index) {
        if (getWTAResponse != null && index < getWTAResponse.size()) {
            selectedWTAArea = getWTAResponse.get(index);
            tvAreaName.setText(getAreaNameById(selectedWTAArea.getAreaId()));
            conditionExpandStatus.clear();
            for (int i = 0; selectedWTAArea.getConditions() != null && i < selectedWTAArea.getConditions().size(); i++) {
                conditionExpandStatus.add(false);
            }
        }
    }

    private void initialAreaSelectionMenu() {
        lvAreaSelection = (ListView) findViewById(R.id.lv_area_selection);
        areaSelectionListAdapter = getAreaSelectionMenuAdapter();
        lvAreaSelection.setAdapter(areaSelectionListAdapter);
    }

    /**
     * Looks up the area name by case-insensitive id match in the config's areas; no config, no
     * areas, a null id or no match gives "".
     */
    private String getAreaNameById(String areaId) {
        if (getWTAConfigResponse != null && getWTAConfigResponse.getAreas() != null && areaId != null) {
            for (Area area: getWTAConfigResponse.getAreas()) {
                if (area.getId().equalsIgnoreCase(areaId)) {
                    return area.getName();
                }
            }
        }
        return "";
    }

    /**
     * The map list built here only satisfies SimpleAdapter's constructor; the adapter's own
     * getCount and getView read getWTAResponse directly, so null areas are skipped here but not
     * there.
     */
    private AreaSelectionListAdapter getAreaSelectionMenuAdapter (){
        if (getWTAResponse == null)
            return null;

        ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < getWTAResponse.size(); i ++) {
            WTAArea wtaArea = getWTAResponse.get(i);
            if (wtaArea != null) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("tv_area_selection_name", getAreaNameById(wtaArea.getAreaId()));
                itemList.add(item);
            }
        }

        return new AreaSelectionListAdapter(this,
                itemList,
                R.layout.item_area_selection_menu,
                new String[] { "tv_area_selection_name" },
                new int[] {
                    R.id.tv_area_selection_name });
    }

    /**
     * The map data includes one empty trailing item to match the adapter's count of conditions
     * plus one; rows themselves are drawn from selectedWTAArea.
     */
    private ConditionsListAdapter getConditionsListAdapter (){
        if (selectedWTAArea == null || selectedWTAArea.getConditions() == null)
            return null;

        ArrayList<HashMap<String, String>> conditionItemList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < selectedWTAArea.getConditions().size(); i ++) {
            Condition condition = selectedWTAArea.getConditions().get(i);
            if (condition != null && condition.getWta() != null) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("tv_condition_road_name", condition.getWta().getRoadway());
                conditionItemList.add(item);
            }
        }

        // Add an empty trailing item
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("tv_condition_road_name", "");
        conditionItemList.add(item);

        return new ConditionsListAdapter(this,
                conditionItemList,
                R.layout.item_wta_conditions_menu,
                new String[] { "tv_condition_road_name" },
                new int[] {
                        R.id.tv_condition_road_name });
    }


    /**
     * Area picker rows come straight from getWTAResponse. The first row shows the top divider and
     * the last the bottom one. The check mark follows selectingAreaIndex, and a tap only moves
     * that tentative index and redraws.
     */
    class AreaSelectionListAdapter extends SimpleAdapter {
        private LayoutInflater l_Inflater;
        Context mContext;

        public AreaSelectionListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mContext = context;
            this.l_Inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            if (getWTAResponse == null || getWTAResponse.size() <= 0) {
                return 0;
            } else {
                return getWTAResponse.size();
            }
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Recycled views are reused, so every visible part is set on each call, in both
            // branches.
            WTAArea wtaArea = getWTAResponse.get(position);
            if (view == null) {
                view = l_Inflater.inflate(R.layout.item_area_selection_menu, null);
            }

            TextView tv_name = (TextView)view.findViewById(R.id.tv_area_selection_name);
            ImageView iv_check = (ImageView)view.findViewById(R.id.iv_check);

            RelativeLayout rl_upper_line = (RelativeLayout)view.findViewById(R.id.rl_upper_line);
            RelativeLayout rl_bottom_line = (RelativeLayout)view.findViewById(R.id.rl_bottom_line);

            tv_name.setText(getAreaNameById(wtaArea.getAreaId()));

            if (position == 0) {
                rl_upper_line.setVisibility(View.VISIBLE);
            } else {
                rl_upper_line.setVisibility(View.GONE);
            }

            if (position == getWTAResponse.size() - 1) {
                rl_bottom_line.setVisibility(View.VISIBLE);
            } else {
                rl_bottom_line.setVisibility(View.GONE);
            }

            if (position == selectingAreaIndex) {
                iv_check.setVisibility(View.VISIBLE);
            } else {
                iv_check.setVisibility(View.INVISIBLE);
            }

            /* Set Tag of the View and onClickListener */
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position comes from the tag set just above, because the same view may
                    // have been bound to another position when it was recycled.
                    Integer pos = (Integer) v.getTag();
                    if (pos != null) {
                        selectingAreaIndex = pos;
                        areaSelectionListAdapter.notifyDataSetChanged();
                    }
                }
            });

            return view;
        }
    }

    /**
     * Status picker rows come from selectedGroup's statuses, and the check marks from
     * statusSelections, so toggling changes only the working copy until Done.
     */
    class StatusSelectionListAdapter extends SimpleAdapter {
        private LayoutInflater l_Inflater;
        Context mContext;

        public StatusSelectionListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mContext = context;
            this.l_Inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            if (selectedGroup == null || selectedGroup.getStatuses() == null) {
                return 0;
            } else {
                return selectedGroup.getStatuses().size();
            }
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            // Recycled row views are reused, so each call sets their name, dividers and check mark
            // again.
            Status status = selectedGroup.getStatuses().get(position);
            if (view == null) {
                view = l_Inflater.inflate(R.layout.item_area_selection_menu, null);
            }

            TextView tv_name = (TextView)view.findViewById(R.id.tv_area_selection_name);
            ImageView iv_check = (ImageView)view.findViewById(R.id.iv_check);

            RelativeLayout rl_upper_line = (RelativeLayout)view.findViewById(R.id.rl_upper_line);
            RelativeLayout rl_bottom_line = (RelativeLayout)view.findViewById(R.id.rl_bottom_line);

            tv_name.setText(status.getStatusName());

            if (position == 0) {
                rl_upper_line.setVisibility(View.VISIBLE);
            } else {
                rl_upper_line.setVisibility(View.GONE);
            }

            if (position == selectedGroup.getStatuses().size() - 1) {
                rl_bottom_line.setVisibility(View.VISIBLE);
            } else {
                rl_bottom_line.setVisibility(View.GONE);
            }

            // A position past the end of statusSelections shows as unchecked.
            if (statusSelections != null && position < statusSelections.size() && statusSelections.get(position)) {
                iv_check.setVisibility(View.VISIBLE);
            } else {
                iv_check.setVisibility(View.INVISIBLE);
            }

            /* Set Tag of the View and onClickListener */
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer) v.getTag();
                    if (pos != null && pos < statusSelections.size()) {
                        // Toggles the working flag; with a maximum of 1, turning one on clears the
                        // rest, e.g. true,false,false then tapping 2 gives false,false,true. Other
                        // maximum values leave the toggles independent.
                        Boolean selection = !statusSelections.get(pos);
                        statusSelections.set(pos, selection);

                        // Only 1 item could be selected if Max selected items is 1
                        if (selection && selectedGroup.getGroup().getMaxSelectedItems() == 1) {
                            for (int i = 0; i < statusSelections.size(); i++) {
                                if (i != pos) {
                                    statusSelections.set(i, false);
                                }
                            }
                        }

                        if (statusSelectionListAdapter != null) {
                            statusSelectionListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            return view;
        }

    }

    /**
     * Draws one row per condition of selectedWTAArea, plus an invisible trailing row. Each row
     * shows a status colour, the roadway, its description, the last update time and user, and the
     * status detail text. Tapping the plus/minus button toggles the detail, and tapping the row
     * opens the setting popup for that condition.
     */
    class ConditionsListAdapter extends SimpleAdapter {
        private LayoutInflater l_Inflater;
        Context mContext;

        public ConditionsListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mContext = context;
            this.l_Inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            if (selectedWTAArea == null || selectedWTAArea.getConditions() == null || selectedWTAArea.getConditions().size() <= 0) {
                return 0;
            } else {
                // One extra empty row at the end
                return selectedWTAArea.getConditions().size() + 1;
            }
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                view = l_Inflater.inflate(R.layout.item_wta_conditions_menu, null);
            }

            // Recycled views may come from the invisible trailing row, so visibility is reset to
            // VISIBLE for real rows.
            final LinearLayout sv_wta_conditions = (LinearLayout) view.findViewById(R.id.sv_wta_conditions);

            // The extra trailing row stays invisible
            if (position >= selectedWTAArea.getConditions().size()) {
                sv_wta_conditions.setVisibility(View.INVISIBLE);
                return view;
            } else {
                sv_wta_conditions.setVisibility(View.VISIBLE);
            }

            Condition condition = selectedWTAArea.getConditions().get(position);

            TextView tv_road_name = (TextView) view.findViewById(R.id.tv_condition_road_name);
            TextView tv_road_description = (TextView) view.findViewById(R.id.tv_condition_road_description);
            TextView tv_status_updated_time = (TextView) view.findViewById(R.id.tv_condition_status_updated_time);
            TextView tv_status_updated_email = (TextView) view.findViewById(R.id.tv_condition_status_updated_email);
            TextView tv_status_detail = (TextView) view.findViewById(R.id.tv_condition_status_detail);
            ImageView iv_expand_control = (ImageView) view.findViewById(R.id.iv_condition_expand_control);
            final LinearLayout ll_detail = (LinearLayout) view.findViewById(R.id.ll_condition_detail);

            ImageView iv_statuscolour = (ImageView)view.findViewById(R.id.iv_colour);
            // A null colour leaves the filter from any earlier binding of this recycled view in
            // place.
            String color = getColorByStatus(condition);
            // The detail text is HTML with line breaks between groups, so it is shown through
            // Html.fromHtml.
            String statusDetails = getStatusDetailByStatusesId(condition.getStatuses(), condition.getComments());

            if (color != null) {
                iv_statuscolour.setColorFilter(Color.parseColor(color));
            }
            if (statusDetails != null) {
                tv_status_detail.setText(Html.fromHtml(statusDetails));
            }

            if (position < conditionExpandStatus.size()) {
                if (conditionExpandStatus.get(position)) {
                    ll_detail.setVisibility(View.VISIBLE);
                } else {
                    ll_detail.setVisibility(View.GONE);
                }
            }

            if (condition.getWta() != null) {
                tv_road_name.setText(condition.getWta().getRoadway());
                tv_road_description.setText(condition.getWta().getDescription());
            }


            // The last-update value is passed as a long to Utilities.formatDateForWTA.
            tv_status_updated_time.setText(Utilities.formatDateForWTA(condition.getLastUpdated().longValue()));
            tv_status_updated_email.setText(condition.getLastUpdatedBy());


            // The button carries the row view as its tag, and the row carries its position (set
            // below), so the click can find the detail block and the flag index.
            iv_expand_control.setTag(view);
            // Expanded state comes from conditionExpandStatus rather than from the recycled view,
            // so scrolling keeps each row's state.
            if (conditionExpandStatus.get(position)) {
                ll_detail.setVisibility(View.VISIBLE);
                iv_expand_control.setImageResource(R.drawable.btn_minus);
            } else {
                ll_detail.setVisibility(View.GONE);
                iv_expand_control.setImageResource(R.drawable.btn_plus);
            }
            iv_expand_control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View parentView = (View) v.getTag();
                    if (parentView != null) {
                        LinearLayout ll_detail = (LinearLayout) parentView.findViewById(R.id.ll_condition_detail);
                        ImageView iv_expand_control = (ImageView) parentView.findViewById(R.id.iv_condition_expand_control);

                        // The index is read at click time from the row's current tag, so a
                        // recycled row updates the flag of the condition it now shows.
                        Integer index = (Integer) parentView.getTag();
                        if (index < conditionExpandStatus.size()) {
                            if (ll_detail.getVisibility() == View.GONE) {
                                ll_detail.setVisibility(View.VISIBLE);
                                iv_expand_control.setImageResource(R.drawable.btn_minus);
                                conditionExpandStatus.set(index, true);
                            } else {
                                ll_detail.setVisibility(View.GONE);
                                iv_expand_control.setImageResource(R.drawable.btn_plus);
                                conditionExpandStatus.set(index, false);
                            }
                        }
                    }
                }
            });

            /* Set Tag of the View and onClickListener */
            view.setTag(position);
            // A row tap opens the setting popup for this condition. The header reads "area -
            // roadway" and the description is shown. The rows are refilled only when the condition
            // has wta data.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Integer pos = (Integer) v.getTag();
                    if (pos != null && pos < selectedWTAArea.getConditions().size()) {
                        selectedCondition = selectedWTAArea.getConditions().get(pos);

                        if (selectedCondition.getWta() != null) {
                            String areaName = getAreaNameById(selectedWTAArea.getAreaId());
                            if (selectedCondition.getWta().getRoadway() != null) {
                                tvSettingGroupName.setText(areaName + " - " + selectedCondition.getWta().getRoadway());
                            }
                            if (selectedCondition.getWta().getDescription() != null)
                                tvSettingGroupDescription.setText(selectedCondition.getWta().getDescription());

                            populateSettingLayout();
                        }

                        // The description is made visible even if this condition has none, so it
                        // keeps the previous text.
                        tvSettingGroupDescription.setVisibility(View.VISIBLE);
                        flSettingPopup.setVisibility(View.VISIBLE);

                        // Show SAT popup menu
                        if (Configurations.getConfigurations().getBoolean("EnableSATFlow", false)
                                && !Utilities.hasInternetConnectivity()) {
                            // Shown after populateSettingLayout, so choosing the SAT phone
                            // disables the comment field that populating has just enabled.
                            llNoNetworkOptionsPopup.setVisibility(View.VISIBLE);
                        } else {
                            // Online, a SAT choice left from an earlier offline save is reset so
                            // this save posts to the server.
                            MyApplication.getInstance().userSelectedSatFlow = false;
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * Empties every group row's summary and deselects all of its statuses, then empties the
     * comment. The Status objects belong to the shared config, so later saves and picker openings
     * see the cleared flags.
     */
    private void clearSettingLayout() {
        int count = llSettingStatuses.getChildCount();

        // Stops before the comment and invisible rows, whose tags are not groups.
        for (int i = 0; i < count - 2; i++) {
            View appearanceItem = llSettingStatuses.getChildAt(i);
            StatusGroup statusGroup = (StatusGroup)appearanceItem.getTag();
            TextView tvSettingStatusName = (TextView)appearanceItem.findViewById(R.id.tv_setting_status_name);

            tvSettingStatusName.setText("");

            if (statusGroup != null && statusGroup.getStatuses() != null) {
                for (Status status: statusGroup.getStatuses()) {
                    status.setSelected(false);
                }
            }
        }

        if(count >= 2){
            View view = llSettingStatuses.getChildAt(count - 2);
            EditText comment = (EditText)view.findViewById(R.id.et_comment);
            if(comment != null) comment.setText("");
        }
    }

    //set data for conditions
    private void saveSettingLayout() {
        // Builds the request from the popup. Status ids come from every selected status, in row
        // and status order. Wta ids come from the selected condition, or from every condition in
        // the area for Default. It adds a timestamp in seconds, the user name and the comment
        // text. It then takes the SAT clipboard path or posts to the server.
        int count = llSettingStatuses.getChildCount();
        if (updateWTAConditionsRequest == null) {
            updateWTAConditionsRequest = new UpdateWTAConditionsRequest();
        }

        // Cleared because the request object is reused; without it ids from earlier saves would be
        // sent again.
        updateWTAConditionsRequest.getStatusIds().clear();
        updateWTAConditionsRequest.getWtaIds().clear();

        for (int i = 0; i < count - 2; i++) {
            View appearanceItem = llSettingStatuses.getChildAt(i);
            StatusGroup statusGroup = (StatusGroup)appearanceItem.getTag();
            TextView tvSettingStatusName = (TextView)appearanceItem.findViewById(R.id.tv_setting_status_name);

            if (statusGroup != null && statusGroup.getStatuses() != null) {
                for (Status status: statusGroup.getStatuses()) {
                    if (status.isSelected()) {
                        updateWTAConditionsRequest.getStatusIds().add(status.getId());
                    }
                }
            }
        }

        if (selectedCondition != null) {
            if (selectedCondition.getWta() != null) {
                updateWTAConditionsRequest.getWtaIds().add(selectedCondition.getWta().getId());
            }
        } else if (selectedWTAArea != null && selectedWTAArea.getConditions() != null) {
            // Conditions with null wta data are skipped, so an area whose conditions all lack it
            // sends an empty wta id list.
            for (Condition con: selectedWTAArea.getConditions()) {
                if (con != null && con.getWta() != null) {
                    updateWTAConditionsRequest.getWtaIds().add(con.getWta().getId());
                }
            }
        }

        // Seconds since the epoch, e.g. 12,345 ms gives 12.
        updateWTAConditionsRequest.setTimestamp(System.currentTimeMillis() / 1000);
        updateWTAConditionsRequest.setUserIdentity(MyApplication.getInstance().getUserName());

        // Comments
        if(count >= 2){
            // The comment row is found by position, second from the end, as built by
            // initRoadConditionSettingPopup.
            View view = llSettingStatuses.getChildAt(count - 2);
            EditText comment = (EditText)view.findViewById(R.id.et_comment);
            if(comment != null)
                updateWTAConditionsRequest.setComments(comment.getText().toString());
            else
                updateWTAConditionsRequest.setComments("");
        }

        // SAT flow copies the encoded ids to the clipboard, otherwise the request goes to the backend
        if (MyApplication.getInstance().userSelectedSatFlow) {

            // Copies are sorted so the clipboard string does not depend on row order; the
            // request's own lists keep their order.
            ArrayList<Long> list_status_ids = new ArrayList<>();
            ArrayList<Long> list_wta_Ids = new ArrayList<>();
            list_status_ids.clear();
            list_wta_Ids.clear();

            list_status_ids.addAll(updateWTAConditionsRequest.getStatusIds());
            list_wta_Ids.addAll(updateWTAConditionsRequest.getWtaIds());

            Collections.sort(list_status_ids);
            Collections.sort(list_wta_Ids);
            Log.d("sortedid's", list_status_ids.toString() +" "+ list_wta_Ids.toString());

            String encode_status_id = Utilities.encode(list_status_ids);
            String encode_wta_id = Utilities.encode(list_wta_Ids);

            // Three space-separated parts: the user id, the encoded status ids and the encoded wta
            // ids. Uri.encode then percent-encodes it, turning each space into %20.
            String encoded_id = MyApplication.getInstance().getId() + " " + encode_status_id +" "+  encode_wta_id;
            encoded_id = Uri.encode(encoded_id,"utf-8");
            Log.d("encodedid",encoded_id);
            // For clipboard
            ClipboardManager clipboard = (ClipboardManager) getSystemService(
                    CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("encodedid", encoded_id);
            clipboard.setPrimaryClip(clip);
            // The instructions popup shows after the copy; its OK leads to the submitted Yes/No
            // question, which decides whether the request is queued.
            rlSatInstructionsPopup.setVisibility(View.VISIBLE);
        } else{
            showProgressDialog();
            Gson gson = new GsonBuilder().serializeNulls().create();
            // serializeNulls keeps null fields in the JSON as explicit nulls instead of dropping
            // them.
            String jsonBody = gson.toJson(updateWTAConditionsRequest);

            sendSubmitWTAConditionsRequest(Configurations.getConfigurations().getString("base_url_domain", "https://api.example/api/") + "api/wta/UpdateWTAConditions", jsonBody);
        }
    }

    /**
     * Posts the request body. Success closes the setting popup and shows the saved banner, and 3 s
     * later the banner hides and getWTA reloads. Any error shows a failure banner and queues a
     * copy for offline sending.
     */
    private void sendSubmitWTAConditionsRequest(String urlString, final String jsonBody) {

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                closeProgressDialog();

                flSettingPopup.setVisibility(View.GONE);
                ivSubmitStatus.setImageResource(R.drawable.ic_saved);
                tvSubmitStatus.setText(R.string.submit_wta_successfully);
                rlSubmitStatusPopup.setVisibility(View.VISIBLE);
                // getHandler on the banner, which is visible in the window, gives the main-thread
                // handler that runs the delayed runnables.
                rlSubmitStatusPopup.getHandler().postDelayed(submitStatusRunnable, 3000);
            }
        };

        ServerDelegate.postStringRequest(urlString, jsonBody, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                flSettingPopup.setVisibility(View.GONE);
                ivSubmitStatus.setImageResource(R.drawable.ic_failed);
                // A 4xx response shows the token message and later runs the session-expired
                // handling; other statuses, or no response at all, show the generic failure.
                if (error != null && error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode >= 400 && statusCode < 500) {
                        tvSubmitStatus.setText(R.string.submit_wta_failed_for_token);
                        rlSubmitStatusPopup.getHandler().postDelayed(submitStatusTokenExpiredRunnable, 3000);
                    } else {
                        tvSubmitStatus.setText(R.string.submit_wta_failed);
                        rlSubmitStatusPopup.getHandler().postDelayed(submitStatusErrorRunnable, 3000);
                    }
                } else {
                    tvSubmitStatus.setText(R.string.submit_wta_failed);
                    rlSubmitStatusPopup.getHandler().postDelayed(submitStatusErrorRunnable, 3000);
                }

                rlSubmitStatusPopup.setVisibility(View.VISIBLE);

                // Every error path queues the request, whatever its status code, with fresh id
                // lists since the shared request is refilled on the next save.
                ArrayList<UpdateWTAConditionsRequest> list = MyApplication.getInstance().offlineWTAList;
                if(list != null){
                    UpdateWTAConditionsRequest request = new UpdateWTAConditionsRequest();
                    ArrayList<Long> wtaIds = new ArrayList<Long>(updateWTAConditionsRequest.getWtaIds());
                    ArrayList<Long> statusIds = new ArrayList<Long>(updateWTAConditionsRequest.getStatusIds());
                    request.setComments(updateWTAConditionsRequest.getComments());
                    request.setTimestamp(updateWTAConditionsRequest.getTimestamp());
                    request.setUserIdentity(updateWTAConditionsRequest.getUserIdentity());
                    request.setWtaIds(wtaIds);
                    request.setStatusIds(statusIds);
                    list.add(request);
                    MyApplication.getInstance().saveOfflineWTAList();
                }
                refreshTitle();
            }
        });
    }

    /**
     * Fills the popup from the selected condition. Each Status is marked selected exactly when its
     * id is in the condition's status ids, and each row's summary is rewritten. A condition
     * without a status list, and the Default case, clear every row instead.
     */
    private void populateSettingLayout() {
        if (selectedCondition != null) {
            int count = llSettingStatuses.getChildCount();
            List<Long> statuses = selectedCondition.getStatuses();
            if (statuses != null) {
                // For example, condition ids 5,9 against group status ids 5,7,9 select 5 and 9 and
                // show their names joined with ", ".
                for (int i = 0; i < count - 2; i++) {
                    View appearanceItem = llSettingStatuses.getChildAt(i);
                    StatusGroup statusGroup = (StatusGroup) appearanceItem.getTag();

                    if (statusGroup != null && statusGroup.getStatuses() != null) {
                        TextView tvSettingStatusName = (TextView) appearanceItem.findViewById(R.id.tv_setting_status_name);
                        StringBuilder sb = new StringBuilder();
                        int selectedStatusNumber = 0;

                        for (Status status : statusGroup.getStatuses()) {
                            Boolean found = false;
                            for (Long statusItem : statuses) {
                                // Compared as long values, so equal ids match even when held in
                                // different Long objects.
                                if (statusItem.longValue() == status.getId().longValue()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                status.setSelected(true);
                                if (!sb.toString().isEmpty())
                                    sb.append(", ");
                                sb.append(status.getStatusName());
                                selectedStatusNumber++;
                            } else {
                                status.setSelected(false);
                            }
                        }

                        // The same three-name limit as the picker's Done, so both paths show the
                        // same summary.
                        if (selectedStatusNumber > 3)
                            tvSettingStatusName.setText(getString(R.string.items_with_count, selectedStatusNumber));
                        else
                            tvSettingStatusName.setText(sb.toString());
                    }
                }
            } else {
                clearSettingLayout();
            }

            // Set comments if exist!
            if (count >= 2) {
                View view = llSettingStatuses.getChildAt(count - 2);
                EditText etComment = (EditText) view.findViewById(R.id.et_comment);

                // Enabled by default
                enableEdittextComments(true);

                // The comment is set only when the condition has one.
                if (selectedCondition.getComments() != null && etComment != null) {
                    etComment.setText(selectedCondition.getComments());
                }
            }
        } else {
            clearSettingLayout();
        }
    }

    /**
     * Colour for conditions that are not reporting. The LegendBarItems JSON is searched for the
     * first item whose name, lowercased and with newlines and tabs turned into spaces, contains
     * the no_active_reporting string as it stands. That item's hex colour is returned.
     */
    private String getNoActiveReportingColor() {
        String statusServerJSON = Configurations.getConfigurations().getString("LegendBarItems", "");
        // With WTA disabled, no legend JSON, a parse failure or no matching item, the fallback
        // #999999 is used.
        if(!Configurations.getConfigurations().getBoolean("EnableWTA", true) || statusServerJSON.isEmpty()) {
            return "#999999";
        }
        try {
            Gson gson = new GsonBuilder().serializeNulls().create();
            ArrayList<LegendItem> legendItemArrayList = gson.fromJson(statusServerJSON, new TypeToken<List<LegendItem>>() {}.getType());

            for (LegendItem item : legendItemArrayList) {
                if(item != null && item.getName() != null){
                    if(item.getName().toLowerCase().replaceAll("[\\n\\t]", " ").contains(getString(R.string.no_active_reporting))){
                        return item.getHexColor();
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return "#999999";
    }

    /**
     * Chooses a row's colour. Reporting false, or reporting null with no statuses, gives the
     * no-active-reporting colour. Otherwise only the first primary group is used. The first
     * condition status id found in that group gives its status colour, else the group's default
     * status does. Null is returned when nothing matches or there is no primary group.
     */
    private String getColorByStatus(Condition condition) {
        if (condition == null) return null;

        List<Long> statuses = condition.getStatuses();

        // 1. Get special color for No Active Reporting item
        if (condition.getWta() != null) {
            if (condition.getWta().getReporting() != null && condition.getWta().getReporting() == false)
                return getNoActiveReportingColor();
            if (condition.getWta().getReporting() == null && (statuses==null || statuses.size()==0))
                return getNoActiveReportingColor();
        }

        // 2. Get color from the first primary group
        if (getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null) {
            for (StatusGroup statusGroup : getWTAConfigResponse.getStatusGroups()) {
                if (statusGroup != null && statusGroup.getGroup() != null && statusGroup.getGroup().getIsPrimary()) {
                    List<Status> subStatuses = statusGroup.getStatuses();
                    // A condition may come without statuses; the group's default then applies.
                    for (int i = 0; statuses != null && i < statuses.size(); i++) {
                        // Ids are tried in the condition's order, e.g. ids 4,2 where the group
                        // holds only 2 returns status 2's colour.
                        long statusId = statuses.get(i);
                        for (Status subStatus : subStatuses) {
                            if (subStatus.getId() == statusId) {
                                return subStatus.getColour();
                            }
                        }
                    }
                    for (Status subStatus: subStatuses) {
                        if (subStatus.getIsDefault()) {
                            return subStatus.getColour();
                        }
                    }
                    // The break limits the search to the first primary group in sorted order, even
                    // when it had no match or default.
                    break;
                }
            }
        }

        return null;
    }

    /**
     * Builds the HTML detail text. Each group with matching statuses becomes
     * group_name_with_status filled with the group name and its status names. Blocks are separated
     * by a blank line. A null status list gives "" and drops the comments.
     */
    private String getStatusDetailByStatusesId(List<Long> statuses, String comments) {
        StringBuilder sb = new StringBuilder();

        if (statuses != null && getWTAConfigResponse != null && getWTAConfigResponse.getStatusGroups() != null) {
            for (StatusGroup statusGroup: getWTAConfigResponse.getStatusGroups()) {
                if (statusGroup != null) {
                    String group = null;
                    StringBuilder statusNames = new StringBuilder();
                    if (statusGroup.getGroup() != null)
                        group = statusGroup.getGroup().getName();
                    List<Status> subStatuses = statusGroup.getStatuses();
                    // Names follow the order of the condition's ids, not the group's sorted order,
                    // e.g. ids 9,5 list status 9 before 5.
                    for (int i = 0; i < statuses.size(); i ++) {
                        long statusId = statuses.get(i);
                        for (Status subStatus: subStatuses) {
                            if ( subStatus.getId() == statusId) {
                                if(!statusNames.toString().isEmpty())
                                    statusNames.append(", ");
                                statusNames.append(subStatus.getStatusName());
                            }
                        }
                    }

                    // Groups without a name or without any match add nothing, so no empty heading
                    // appears.
                    if (group != null && !statusNames.toString().isEmpty()) {
                        if (!sb.toString().isEmpty())
                            sb.append("<br/><br/>");
                        sb.append(getString(R.string.group_name_with_status, group, statusNames.toString()));
                    }
                }
            }

            // The comment is added last, under the localized comments label, with the same spacing
            // as the groups.
            if (comments != null && !comments.isEmpty()) {
                if (!sb.toString().isEmpty())
                    sb.append("<br/><br/>");
                sb.append(getString(R.string.group_name_with_status, getString(R.string.comments), comments));
            }
        }

        return sb.toString();
    }

    /**
     * Returns null when no group is chosen. As with the other adapters, the map list only
     * satisfies the constructor, since rows are drawn from selectedGroup's statuses.
     */
    private StatusSelectionListAdapter getStatusSelectionMenuAdapter (){
        if (selectedGroup == null || selectedGroup.getStatuses() == null)
            return null;

        ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < selectedGroup.getStatuses().size(); i ++) {
            Status status = selectedGroup.getStatuses().get(i);
            if (status != null) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("tv_area_selection_name", status.getStatusName());
                itemList.add(item);
            }
        }

        return new StatusSelectionListAdapter(this,
                itemList,
                R.layout.item_area_selection_menu,
                new String[] { "tv_area_selection_name" },
                new int[] {
                        R.id.tv_area_selection_name });
    }

}
