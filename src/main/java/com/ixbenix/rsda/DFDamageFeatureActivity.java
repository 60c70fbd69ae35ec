/*
 * Shows the damage features from the app-wide error config as a single-choice list and records the
 * chosen feature in the current DF request before opening the assessment screen. The list contents
 * live in errDamageFeatures and the choice lives in currentSelectedIndex; the adapter and the Next
 * button both read these. setupDamageFeatureList has to run before loadCachedData, because
 * building the adapter is what fills errDamageFeatures. Nothing is written to the request until
 * Next is tapped.
 */
package com.ixbenix.rsda;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixbenix.rsda.api.Resource;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.GetErrConfig.DamageFeatures;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetErrConfig.Subtypes;
import com.ixbenix.rsda.json.GetErrConfig.Type;
import com.ixbenix.rsda.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DFDamageFeatureActivity extends BaseActivity {
    private ScrollView svDFDamageFeature;
    private ListView lvDamageFeature;
    /**
     * Read once from the application singleton when the activity is constructed, so later changes
     * to the application's field are not seen here.
     */
    private GetErrConfigResponse getErrConfigResponse = MyApplication.getInstance().getErrConfigResponse;

    private ArrayList<DamageFeatures> errDamageFeatures;
    /**
     * -1 means no row is chosen. The Next button refuses to continue while it stays -1.
     */
    private int currentSelectedIndex = -1;
    private DamageFeatureListAdapter damageFeatureListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_df_damage_feature);

        lvDamageFeature = findViewById(R.id.lv_damage_feature);

        loadRoadName();
        setupHeader();
        setupDamageFeatureList();
        // Restores an earlier choice from the request. It relies on errDamageFeatures having just
        // been filled by setupDamageFeatureList.
        loadCachedData();

        svDFDamageFeature = findViewById(R.id.sv_df_damage_feature);
        // post delays the scroll until the queued layout work has run, so the page opens at its
        // top.
        svDFDamageFeature.post(new Runnable() {
            public void run() {
                svDFDamageFeature.scrollTo(0, 0);
            }
        });
    }

    /**
     * Falls back to the unconfirmed-address text when there is no request or the road name is null
     * or empty.
     */
    private void loadRoadName() {
        TextView tvRoadName = findViewById(R.id.tv_road_name);
        String roadName;
        DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
        if (dfRequest != null) {
            roadName = dfRequest.getRoadName();
        } else {
            roadName = getString(R.string.unconfirmed_address);
        }
        if (roadName == null || roadName.isEmpty()){
            roadName = getString(R.string.unconfirmed_address);
        }
        tvRoadName.setText(roadName);
    }

    private void setupDamageFeatureList() {
        damageFeatureListAdapter = getDamageFeatureMenuAdapter();
        lvDamageFeature.setAdapter(damageFeatureListAdapter);

        // The default display's width in pixels is passed to Utilities.setListViewTotalHeight
        // together with the list, which sits inside the scroll view.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        Utilities.setListViewTotalHeight(lvDamageFeature, screenWidth);

    }

    // Looks the subtype up in type 14 only; all types are searched only when type 14 is absent
    private int getSubtypeIdByValue(String value) {
        // Stays 0 when the config is missing or no subtype matches, so callers receive 0 rather
        // than an error.
        int id = 0;
        boolean hasDamageFeatureType = false;
        if (getErrConfigResponse != null && getErrConfigResponse.getType() != null && getErrConfigResponse.getType().size() > 0) {
            for (Type type : getErrConfigResponse.getType()) {
                if (type.getId() == Resource.ID_DAMAGE_FEATURE) {
                    if (type.getSubtypes() != null && type.getSubtypes().size() > 0) {
                        for (Subtypes subtype : type.getSubtypes()) {
                            // A subtype matches on its value or its name, ignoring case; for
                            // example "crack" matches a subtype named "Crack".
                            if (subtype.getValue().equalsIgnoreCase(value) || subtype.getName().equalsIgnoreCase(value)) {
                                id = subtype.getId();
                                break;
                            }
                        }
                    }
                    // The flag is set even when the type had no matching subtype, so the fallback
                    // is skipped and 0 is returned.
                    hasDamageFeatureType = true;
                    break;
                }
            }
            if (!hasDamageFeatureType) {
                // The inner break only ends the search within one type. The outer loop keeps
                // going, so a match in a later type replaces one found earlier.
                for (Type type : getErrConfigResponse.getType()) {
                    if (type.getSubtypes() != null && type.getSubtypes().size() > 0) {
                        for (Subtypes subtype : type.getSubtypes()) {
                            if (subtype.getValue().equalsIgnoreCase(value) || subtype.getName().equalsIgnoreCase(value)) {
                                id = subtype.getId();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return id;
    }

    private void setupHeader() {
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView ivNext = findViewById(R.id.iv_next);
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is written into the request before navigating, so the assessment
                // screen sees the new feature.
                if (currentSelectedIndex != -1) {
                    setDataToRequest(currentSelectedIndex);
                    gotoActivity(v.getContext(), DFAssessmentActivity.class);
                } else {
                    showToastMessage(getString(R.string.df_damage_feature_no_selection_toast));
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

    private DamageFeatureListAdapter getDamageFeatureMenuAdapter() {

        List<Map<String, Object>> damageFeatureMenuList = null;

        DamageFeatures damageFeature;
        String[] listSubtype;

        // With no config or no feature list, the method returns a null adapter and
        // errDamageFeatures stays null, which leaves loadCachedData with nothing to restore.
        if (getErrConfigResponse != null && getErrConfigResponse.getDamageFeatures() != null) {
            errDamageFeatures = getErrConfigResponse.getDamageFeatures();
            // Null entries are dropped from the config's own list, so rows and setDataToRequest
            // index the same features.
            errDamageFeatures.removeAll(Collections.singleton(null));

            damageFeatureMenuList = new ArrayList<Map<String, Object>>();
            for (int i = 0; i < errDamageFeatures.size(); i++) {
                damageFeature = errDamageFeatures.get(i);
                Map<String, Object> item = new HashMap<String, Object>();
                // Each row map stores the feature's subtype under the same key listed in
                // listSubtype below.
                item.put("tv_damage_feature", damageFeature.getSubtype());
                damageFeatureMenuList.add(item);
            }
            listSubtype = new String[]{"tv_damage_feature"};
            int[] RViewId = new int[]{R.id.tv_damage_feature};
            // getView below inflates item_damage_feature_menu itself, so the layout passed here
            // does not decide how rows look.
            return new DamageFeatureListAdapter(this,
                    damageFeatureMenuList, R.layout.item_road_status_menu,
                    listSubtype, RViewId);
        } else {
            return null;
        }

    }

    private void setDataToRequest(int index) {
        String damageFeatureName;
        ArrayList<DamageFeatures> damageFeatures = getErrConfigResponse.getDamageFeatures();

        // An index outside the list is ignored, and the request is left unchanged.
        if (damageFeatures != null && index < damageFeatures.size()) {
            damageFeatureName = damageFeatures.get(index).getSubtype();
            DFRequest request = MyApplication.getInstance().getCurrentDFRequest();
            if (request != null) {
                // Assessments are cleared only when a different feature was stored before. The
                // first choice, made while the stored feature is null, keeps them.
                if ((request.getDfDamageFeature() != null) && !damageFeatureName.equals(request.getDfDamageFeature())) {
                    // Reset assessment when user changes damage feature value
                    if (request.getDfAssessments() != null) {
                        request.getDfAssessments().clear();
                    }
                }

                // The name and its looked-up id are stored together. The id is 0 when the lookup
                // finds nothing.
                request.setDfDamageFeature(damageFeatureName);
                request.setDfDamageFeatureId(getSubtypeIdByValue(damageFeatureName));
            }
        }
    }

    /**
     * Compares the stored feature name with each row's subtype. The first equal row becomes
     * selected and is scrolled into view; with no match the index stays -1.
     */
    private void loadCachedData() {

        DFRequest request = MyApplication.getInstance().getCurrentDFRequest();
        if (request != null && request.getDfDamageFeature() != null && errDamageFeatures != null) {
            for (int i = 0; i < errDamageFeatures.size(); i++) {
                if (request.getDfDamageFeature().equals(errDamageFeatures.get(i).getSubtype())) {
                    lvDamageFeature.setSelection(i);
                    currentSelectedIndex = i;
                    return;
                }
            }
        }

    }

    /**
     * Draws every row from errDamageFeatures instead of the map list given to the super
     * constructor, and handles row clicks itself.
     */
    class DamageFeatureListAdapter extends SimpleAdapter {

        private LayoutInflater l_Inflater;
        Context mContext;

        public DamageFeatureListAdapter(Context context, List<? extends Map<String, ?>> data,
                                        int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // This count matches the map list, since each feature got exactly one map entry.
            return errDamageFeatures.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final DamageFeatures damageFeature = errDamageFeatures.get(position);

            View view = convertView;
            if (view == null) {
                // Rows are reused when convertView is given, which is why both states below reset
                // every attribute they touch.
                view = l_Inflater.inflate(R.layout.item_damage_feature_menu, null);
            }
            final TextView tvDamageFeature = view.findViewById(R.id.tv_damage_feature);
            final ImageView ivCheck = view.findViewById(R.id.iv_check);

            tvDamageFeature.setText(damageFeature.getSubtype());

            // The rounded background depends on the row's position. With three rows, picking index
            // 0 gives the top-rounded shape, index 2 the bottom-rounded one, and index 1 the
            // square one. A single row gets the top shape because position 0 is tested first.
            if (position == currentSelectedIndex) { // Selected state
                ivCheck.setImageResource(R.drawable.btn_checkbox_actived);
                tvDamageFeature.setTextColor(getResources().getColor(R.color.white));
                if (position == 0) {
                    view.setBackgroundResource(R.drawable.small_corner_top_primary_blue_bg);
                } else if (position == errDamageFeatures.size() - 1) {
                    view.setBackgroundResource(R.drawable.small_corner_bottom_primary_blue_bg);
                } else {
                    view.setBackgroundResource(R.drawable.solid_primary_blue_bg);
                }
            } else { // Deselected state
                ivCheck.setImageResource(R.drawable.btn_checkbox_default);
                tvDamageFeature.setTextColor(getResources().getColor(R.color.colorPrimaryBlue));
                // Clears any blue background left on a reused view from a selected row.
                view.setBackgroundResource(0);
            }

            // The tag carries the row position, so the click handler knows which row it is
            // attached to even after the view is reused.
            view.setTag(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    if (position != null) {
                        // Selecting only updates the index and redraws every row. The request
                        // changes only when Next is tapped.
                        currentSelectedIndex = position;
                        damageFeatureListAdapter.notifyDataSetChanged();
                    }
                }
            });

            return view;
        }
    }

}
