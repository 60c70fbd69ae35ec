/*
 * Runs the damage-feature step of a report. It reads the shared error configuration and the
 * application's current DFRequest, and lets the user pick one damage feature from a list,
 * optionally pick a major event from a spinner, and type a comment. onCreate wires the header,
 * then fills the road name, the spinner and the list, and only then restores the cached comment
 * and feature selection, because that restore needs the list and its data. currentSelectedIndex is
 * the state that the list adapter, the restore step and the next button all share, and -1 means
 * nothing is chosen. The next button writes the comment, the major event and the feature (with its
 * subtype id) back into the request before it opens the assessment screen.
 */
package com.ixbenix.rsda;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.api.Resource;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.GetErrConfig.DamageFeatures;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetErrConfig.MajorEvent;
import com.ixbenix.rsda.json.GetErrConfig.Subtypes;
import com.ixbenix.rsda.json.GetErrConfig.Type;
import com.ixbenix.rsda.utilities.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DFEventDetailsActivity extends BaseActivity {
    private EditText etComment;
    /**
     * When true, both the back key and the back icon leave the screen open and only show a
     * no-history toast. The value comes from the launching intent and survives recreation through
     * the saved state.
     */
    private boolean needGoBackHome = false;
    private ScrollView svDFDamageFeature;

    private DamageFeatureListAdapter damageFeatureListAdapter;
    private ListView lvDamageFeature;
    /**
     * Index into the config's major-event list. It stays 0 until the spinner reports a selection,
     * so when events exist the next button stores the first one by default.
     */
    private int majorEventSelectIndex = 0;
    private Spinner majorEventSpinner;
    /**
     * The config's damage features with nulls removed. It is set only when the config has a
     * feature list, and the adapter reads it directly for both its count and its rows.
     */
    private ArrayList<DamageFeatures> errDamageFeatures;

    /**
     * Read once when the activity object is constructed, so a config assigned later is not seen by
     * this instance.
     */
    private GetErrConfigResponse getErrConfigResponse = MyApplication.getInstance().getErrConfigResponse;

    /**
     * -1 means no feature is picked. Otherwise it is an index into errDamageFeatures, set either
     * by a row tap or by restoring the cached request.
     */
    private int currentSelectedIndex =-1;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("go_back_to_home", needGoBackHome);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_df_event_details);

        Intent extra = getIntent();
        if (extra != null) {
            needGoBackHome = extra.getBooleanExtra("go_back_to_home", false);
        }
        if (savedInstanceState != null) {
            // The saved state is read after the intent, so after recreation the saved flag
            // replaces the intent's value.
            needGoBackHome = savedInstanceState.getBoolean("go_back_to_home", false);
        }

        majorEventSpinner = (Spinner) findViewById(R.id.major_event_spinner);
        etComment = (EditText) findViewById(R.id.et_comment);

        setupHeader();

        loadRoadName();

        initMajorEventSpinner();

        setupDamageFeatureList();

        // Must run after setupDamageFeatureList, because it matches against errDamageFeatures and
        // moves lvDamageFeature.
        loadCachedData();

        svDFDamageFeature = (ScrollView) findViewById(R.id.sv_df_damage_feature);
        // Posted so the scroll happens after the views are laid out, which leaves the screen
        // showing its top.
        svDFDamageFeature.post(new Runnable() {
            public void run() {
                svDFDamageFeature.scrollTo(0, 0);
            }
        });
    }

    private  void setupDamageFeatureList(){

        lvDamageFeature = (ListView) findViewById(R.id.lv_damage_feature);
        damageFeatureListAdapter = getDamageFeatureMenuAdapter();
        lvDamageFeature.setAdapter(damageFeatureListAdapter);

        // for ScrollView + ListView, no nest in linearlayout/relativelayout, hard code get ListView Height
        DisplayMetrics displaymetrics = new DisplayMetrics();
        DFEventDetailsActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The screen width in pixels is handed to the helper that sizes the list to its full
        // height.
        Utilities.setListViewTotalHeight(lvDamageFeature,width);

    }

    private DamageFeatureListAdapter getDamageFeatureMenuAdapter(){
        // Stays null when the config or its feature list is missing, so the ListView gets no
        // adapter and errDamageFeatures stays null.
        DamageFeatureListAdapter adapter = null;
        if(getErrConfigResponse != null && getErrConfigResponse.getDamageFeatures() != null){
            errDamageFeatures =  getErrConfigResponse.getDamageFeatures();
            // Null entries are dropped from the config's own list, so rows, the restore loop and
            // setDataToRequest all index the same features.
            errDamageFeatures.removeAll(Collections.singleton(null));


            List<? extends Map<String, ?>> damageFeatureDataList;
            damageFeatureDataList = getDamageFeatureMenuData();
            // This from/to mapping only feeds the SimpleAdapter constructor; getView below
            // inflates and fills each row itself.
            String[] damageFeatureFrom = {"tv_damage_feature"};
            int[] damageFeatureTo = {R.id.tv_damage_feature};
            adapter = new DamageFeatureListAdapter(DFEventDetailsActivity.this, damageFeatureDataList,  R.layout.item_road_status_menu,
                    damageFeatureFrom, damageFeatureTo);
        }
        return  adapter;
    }


    private List<? extends Map<String, ?>> getDamageFeatureMenuData(){

        // The caller has dropped the null entries, so this list matches errDamageFeatures row for row.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for(int i=0;i<errDamageFeatures.size();i++){
            DamageFeatures damageFeatures = errDamageFeatures.get(i);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("tv_damage_feature", damageFeatures.getSubtype());

            list.add(map);
        }

        return list;
    }


    private void initMajorEventSpinner() {

        RelativeLayout rlMajorEvent = (RelativeLayout) findViewById(R.id.rl_major_event);
        TextView tvMajorEvent = (TextView) findViewById(R.id.tv_major_event);
        // Both the row and its label are hidden when there is no config, no event list or an empty
        // one. In that case the listener is never set and majorEventSelectIndex keeps 0.
        if(getErrConfigResponse == null || getErrConfigResponse.getMajorEvents() == null || getErrConfigResponse.getMajorEvents().size()== 0){
            rlMajorEvent.setVisibility(View.GONE);
            tvMajorEvent.setVisibility(View.GONE);
        }else {
            rlMajorEvent.setVisibility(View.VISIBLE);
            tvMajorEvent.setVisibility(View.VISIBLE);
            List<String> spinnerList = new ArrayList<>();
            ArrayList<MajorEvent> majorEventList = getErrConfigResponse.getMajorEvents();
            // Spinner positions equal indices in getMajorEvents(), which is what lets the next
            // button look the event up by majorEventSelectIndex.
            for (int i = 0; i < majorEventList.size(); i++) {
                spinnerList.add(majorEventList.get(i).getValue());
            }


            MajorEventAdapter spinnerArrayAdapter = new MajorEventAdapter(this, android.R.layout.simple_spinner_item, spinnerList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            majorEventSpinner.setAdapter(spinnerArrayAdapter);
            majorEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    majorEventSelectIndex = i;
                    try {
                        // Child 0 is the spinner's displayed selection view. The catch absorbs a
                        // missing child or one that is not a TextView.
                        TextView tv = (TextView) adapterView.getChildAt(0);
                        tv.setTextColor(getResources().getColor(R.color.colorSpinnerSelected));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    public class MajorEventAdapter extends ArrayAdapter<String> {

        public MajorEventAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Builds the dropdown row through getView and colours it by whether it is the stored
            // selection. Its height is then fixed at 30 dp.
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            if (position == majorEventSelectIndex) {
                tv.setTextColor(getResources().getColor(R.color.colorSpinnerSelected));
            } else {
                //Set the unselected item text color
                tv.setTextColor((getResources().getColor(R.color.colorSpinnerUnSelected)));
            }

            ViewGroup.LayoutParams layoutPermams = view.getLayoutParams();
            layoutPermams.height = Convert.dpToPx(30);
            view.setLayoutParams(layoutPermams);
            return view;
        }


    }

    /**
     * Tells the user there is no history to go back to
     */
    private void needGoBackHomeHandler() {
        showToastMessage(getString(R.string.toast_no_history));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed here. With the flag set, the screen stays open and only
                // the toast appears.
                if (needGoBackHome) {
                    needGoBackHomeHandler();
                } else {
                    this.finish();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadCachedData() {
        DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
        if (dfRequest != null) {
            if (dfRequest.getDamageAssessmentComment() != null) {
                etComment.setText(dfRequest.getDamageAssessmentComment());
            }
            // Restores the highlight by matching the cached feature text against each subtype. The
            // first equal entry wins, and if none matches, currentSelectedIndex stays -1.
            if(dfRequest.getDfDamageFeature() != null && errDamageFeatures != null ){
                for(int i=0;i<errDamageFeatures.size();i++){
                    if(dfRequest.getDfDamageFeature().equals(errDamageFeatures.get(i).getSubtype())){
                        lvDamageFeature.setSelection(i);
                        currentSelectedIndex = i;

                        break;
                    }
                }
            }
        }
    }

    private void setupHeader() {
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (needGoBackHome) {
                    needGoBackHomeHandler();
                } else {
                    DFEventDetailsActivity.this.finish();
                }
            }
        });
        ((ImageView) findViewById(R.id.iv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
                if (dfRequest != null) {
                    // The comment and the major event are stored even when no feature is selected
                    // and the screen does not advance.
                    dfRequest.setDamageAssessmentComment(etComment.getText().toString());

                    // The bounds check skips storing when the index is past the current event
                    // list.
                    if(getErrConfigResponse != null && getErrConfigResponse.getMajorEvents() != null && majorEventSelectIndex < getErrConfigResponse.getMajorEvents().size()){
                        dfRequest.setMajorEvent(getErrConfigResponse.getMajorEvents().get(majorEventSelectIndex));
                    }

                }

                // For example, after the user taps the third row, the index is 2, so the feature
                // is written and the assessment screen opens. If no row was tapped or restored,
                // the index is -1 and only the toast shows.
                if (currentSelectedIndex !=-1) {
                    setDataToRequest(currentSelectedIndex);
                    gotoActivity(view.getContext(), DFAssessmentActivity.class);
                } else {
                    showToastMessage(getString(R.string.df_damage_feature_no_selection_toast));
                }


            }
        });
        ((ImageView) findViewById(R.id.iv_home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBackHomePage();
            }
        });

    }

    /**
     * Returns the id of the subtype whose value or name equals the given value ignoring case, or 0
     * when nothing matches. If a type with the damage-feature id exists, only its subtypes are
     * searched, even when none of them matches. Only when no such type exists are all types
     * searched; there the break leaves just the inner loop, so a match in a later type replaces
     * one found in an earlier type.
     */
    private int getSubtypeIdByValue(String value){
        int id = 0;
        int damageFeatureTypeFound = 0;
        if(getErrConfigResponse != null && getErrConfigResponse.getType() != null && getErrConfigResponse.getType().size()>0){
            // look in the subtypes of type 14 first; fall back to all types if it is missing
            for(Type type: getErrConfigResponse.getType()){
                if(type.getId() == Resource.ID_DAMAGE_FEATURE){
                    if(type.getSubtypes() != null && type.getSubtypes().size()>0){
                        for(Subtypes subtypes: type.getSubtypes() ){
                            if(subtypes.getValue().equalsIgnoreCase(value) ||subtypes.getName().equalsIgnoreCase(value) ){
                                id = subtypes.getId();
                                break;
                            }
                        }
                    }
                    damageFeatureTypeFound =1;
                    break;
                }
            }
            if(damageFeatureTypeFound == 0){
                for(Type type: getErrConfigResponse.getType()){
                    if( type.getSubtypes() != null && type.getSubtypes().size()>0){
                        for(Subtypes subtypes: type.getSubtypes() ){
                            if(subtypes.getValue().equalsIgnoreCase(value) ||subtypes.getName().equalsIgnoreCase(value) ){
                                id = subtypes.getId();
                                break;
                            }
                        }
                    }
                }

            }
        }




        return id;

    }

    /**
     * Writes the subtype text for the chosen index, and its resolved id, into the current request.
     * Choosing a feature different from one already stored clears the recorded assessments. A
     * first choice (stored feature null) or the same feature keeps them. An index at or past the
     * list size changes nothing.
     */
    private void setDataToRequest(int selectIndex) {
        ArrayList<DamageFeatures>damageFeatures = getErrConfigResponse.getDamageFeatures();


        if (damageFeatures != null && selectIndex<damageFeatures.size()) {
            String value = damageFeatures.get(selectIndex).getSubtype();
            DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
            if (dfRequest != null) {
                if(dfRequest.getDfDamageFeature() != null && !value.equals(dfRequest.getDfDamageFeature())){
                    if(dfRequest.getDfAssessments() != null){
                        dfRequest.getDfAssessments().clear();;
                    }
                }


                dfRequest.setDfDamageFeature(value);
                dfRequest.setDfDamageFeatureId(getSubtypeIdByValue(value));

            }
        }
    }

    private void loadRoadName() {
        TextView tvRoadName = ((TextView) findViewById(R.id.tv_road_name));
        // Shown when there is no request.
        String name = getString(R.string.unconfirmed_address);
        DFRequest dfRequest = MyApplication.getInstance().getCurrentDFRequest();
        if (dfRequest != null) {
            name = dfRequest.getRoadName();
        }
        // A null request, a null road name and an empty one all end up showing the
        // unconfirmed-address text.
        if (name == null || name.isEmpty()) {
            name = getString(R.string.unconfirmed_address);
        }
        tvRoadName.setText(name);

    }


    /**
     * Draws rows from errDamageFeatures directly, not from the row data given to SimpleAdapter,
     * and marks the row at currentSelectedIndex as checked.
     */
    class DamageFeatureListAdapter extends SimpleAdapter {

        Context mContext;
        private LayoutInflater l_Inflater;
        public DamageFeatureListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                            String[] from, int[] to) {
            super(context, data, resource, from, to);
            this.mContext = context;
            this.l_Inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {

            return errDamageFeatures.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DamageFeatures damageFeatures = errDamageFeatures.get(position);
            if(convertView == null){
                convertView = l_Inflater.inflate(R.layout.item_damage_feature_menu,null);
            }
            TextView tvDamageFeature = (TextView) convertView.findViewById(R.id.tv_damage_feature);
            ImageView ivCheck = (ImageView) convertView.findViewById(R.id.iv_check);


            tvDamageFeature.setText(damageFeatures.getSubtype());
            if(position == currentSelectedIndex){
                ivCheck.setImageResource(R.drawable.btn_checkbox_actived);
                tvDamageFeature.setTextColor(getResources().getColor(R.color.white));


                // for 1st & last one
                if (position == 0) {
                    convertView.setBackgroundResource(R.drawable.small_corner_top_primary_blue_bg);
                } else if (position == errDamageFeatures.size() - 1) {
                    convertView.setBackgroundResource(R.drawable.small_corner_bottom_primary_blue_bg);
                } else {
                    convertView.setBackgroundResource(R.drawable.solid_primary_blue_bg);
                }
            }else {
                ivCheck.setImageResource(R.drawable.btn_checkbox_default);
                tvDamageFeature.setTextColor(getResources().getColor(R.color.colorPrimaryBlue));
                // The background must be reset because convertView may be recycled from a
                // highlighted row.
                convertView.setBackgroundResource(0);
            }
            // The position tag tells the click handler which row was tapped.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer selectedIndex = (Integer)v.getTag();
                    if(selectedIndex != null){
                        currentSelectedIndex = selectedIndex;

                        // Redraws every row so that only the new selection shows as checked and
                        // highlighted.
                        damageFeatureListAdapter.notifyDataSetChanged();
                    }
                }
            });



            return convertView;

        }
    }
}
