/*
 * Lets the user pick a road status and an event subtype from two single-choice lists and a major
 * event from a spinner, and type a comment, all for the report being built. The choices come from
 * the shared error configuration, which is parsed again from its stored JSON when the in-memory
 * copy is empty. onCreate runs its steps in a fixed order: the spinner and the list adapters must
 * exist before loadCachedData writes earlier choices back into them. The next button saves the
 * comment and the major event first. It then refuses to move on until both lists have a selection.
 */
package com.ixbenix.rsda;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

import com.google.gson.Gson;
import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.api.Resource;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetErrConfig.MajorEvent;
import com.ixbenix.rsda.json.GetErrConfig.RoadStatus;
import com.ixbenix.rsda.json.GetErrConfig.Subtypes;
import com.ixbenix.rsda.json.GetErrConfig.Type;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for choosing the road status, event subtype (subtypes of ERS type 15), major event and
 * comment of the current RSRequest. The next button stores them and opens RSAddPhotoActivity.
 */
public class RSEventDetailsActivity extends BaseActivity {
    /**
     * Copied into the request by the next button and prefilled from it by loadCachedData.
     */
    private EditText etComment;
    private ScrollView svRSEventDetails;
    private Spinner majorEventSpinner;
    /**
     * Position of the chosen major event within getMajorEvents(). It starts at 0 and is changed by
     * the spinner listener and by loadCachedData. The drop-down adapter reads it to colour the
     * current row.
     */
    private int majorEventSelectIndex = 0;

    /**
     * Copy of the shared config taken once in onCreate. When it is null the lists stay empty and
     * the major event row is hidden.
     */
    private GetErrConfigResponse getErrConfigResponse;
    /**
     * Holds the road statuses in the same order as the names in roadStatusListAdapter, so a list
     * position picks the matching object. setupLists only appends to it.
     */
    private ArrayList<RoadStatus> errRoadStatus = new ArrayList<>();
    /**
     * Paired with subtypeListAdapter's names in the same way as errRoadStatus is paired with its
     * list.
     */
    private ArrayList<Subtypes> errSubtypes = new ArrayList<>();
    private ChoiceListAdapter roadStatusListAdapter;
    private ChoiceListAdapter subtypeListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rs_event_details);

        // Read after BaseActivity has restored the state. Rebuilt from the stored copy when the
        // cache is empty, as HomeActivity does.
        if (MyApplication.getInstance().getErrConfigResponse == null && !MyApplication.getInstance().getErsConfig().isEmpty()) {
            // Keeps the parsed copy on MyApplication, so later reads skip the parse.
            MyApplication.getInstance().getErrConfigResponse = new Gson().fromJson(MyApplication.getInstance().getErsConfig(), GetErrConfigResponse.class);
        }
        // Later code reads only this field, so a change to the shared cache after onCreate is not
        // seen here.
        getErrConfigResponse = MyApplication.getInstance().getErrConfigResponse;

        majorEventSpinner = (Spinner) findViewById(R.id.major_event_spinner);
        etComment = (EditText) findViewById(R.id.et_comment);

        // Only registers click handlers. They use the list adapters later, after setupLists has
        // created them.
        setupHeader();

        loadRoadName();

        initMajorEventSpinner();

        // Must run before loadCachedData, which writes selectedIndex into the adapters created
        // here.
        setupLists();

        loadCachedData();

        svRSEventDetails = (ScrollView) findViewById(R.id.sv_rs_event_details);
        // Posted so the scroll to the top runs after the view has been laid out, when the lists
        // already have their fixed heights.
        svRSEventDetails.post(new Runnable() {
            public void run() {
                svRSEventDetails.scrollTo(0, 0);
            }
        });
    }

    /**
     * Mode 0 works on the new request held by MyApplication, any other mode on the current
     * draft's request (the same choice as RSAddPhotoActivity and RSSummaryActivity).
     */
    private RSRequest getCurrentRSRequest() {
        if (MyApplication.getInstance().currentMode == Constants.ONLINE_MODE) {
            return MyApplication.getInstance().gRSRequest;
        }
        Draft currentDraft = MyApplication.getInstance().currentDraft;
        // Returns null when the mode is not online and no draft is open. Every caller in this
        // class checks for that.
        return currentDraft != null ? currentDraft.getRsRequest() : null;
    }

    /**
     * Builds both lists from the config: every non-null road status, and the subtypes of the first
     * type that has a subtype list and whose id equals Resource.ID_ROAD_STATUS. A null entry is
     * skipped in the object list and the name list together, so position i means the same entry in
     * both. For example, statuses [A, null, B] give names [A, B] and objects [A, B]. Each list
     * then gets a fixed height for the screen width, because it sits inside a ScrollView.
     */
    private void setupLists() {
        ArrayList<String> roadStatusNames = new ArrayList<>();
        ArrayList<String> subtypeNames = new ArrayList<>();
        if (getErrConfigResponse != null) {
            if (getErrConfigResponse.getRoadStatus() != null) {
                for (RoadStatus roadStatus : getErrConfigResponse.getRoadStatus()) {
                    if (roadStatus != null) {
                        errRoadStatus.add(roadStatus);
                        roadStatusNames.add(roadStatus.getValue());
                    }
                }
            }
            if (getErrConfigResponse.getType() != null) {
                for (Type type : getErrConfigResponse.getType()) {
                    if (type != null && type.getId() == Resource.ID_ROAD_STATUS && type.getSubtypes() != null) {
                        for (Subtypes subtypes : type.getSubtypes()) {
                            if (subtypes != null) {
                                errSubtypes.add(subtypes);
                                subtypeNames.add(subtypes.getValue());
                            }
                        }
                        // Only the first qualifying type is used. A type with the matching id but
                        // no subtype list does not stop the search.
                        break;
                    }
                }
            }
        }

        // The width in pixels of the default display is passed to setListViewTotalHeight with each
        // list.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;

        // for ScrollView + ListView, hard code the ListView height
        ListView lvRoadStatus = (ListView) findViewById(R.id.lv_road_status);
        roadStatusListAdapter = new ChoiceListAdapter(this, roadStatusNames);
        lvRoadStatus.setAdapter(roadStatusListAdapter);
        Utilities.setListViewTotalHeight(lvRoadStatus, width);

        ListView lvEventSubtype = (ListView) findViewById(R.id.lv_event_subtype);
        subtypeListAdapter = new ChoiceListAdapter(this, subtypeNames);
        lvEventSubtype.setAdapter(subtypeListAdapter);
        Utilities.setListViewTotalHeight(lvEventSubtype, width);
    }

    /**
     * Wraps each name in a one-entry map under the key tv_damage_feature, the data form
     * SimpleAdapter binds to the view with that id. For example, [Open] becomes
     * [{tv_damage_feature=Open}]. The rows are actually drawn by ChoiceListAdapter.getView from
     * its names list.
     */
    private static List<? extends Map<String, ?>> getMenuData(List<String> names) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (String name : names) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("tv_damage_feature", name);
            list.add(map);
        }
        return list;
    }

    /**
     * Hides the major event row and its label when the config has no major events. Otherwise it
     * fills the spinner with their values in config order, so a spinner position is also an index
     * into getMajorEvents().
     */
    private void initMajorEventSpinner() {
        RelativeLayout rlMajorEvent = (RelativeLayout) findViewById(R.id.rl_major_event);
        TextView tvMajorEvent = (TextView) findViewById(R.id.tv_major_event);
        if (getErrConfigResponse == null || getErrConfigResponse.getMajorEvents() == null || getErrConfigResponse.getMajorEvents().size() == 0) {
            rlMajorEvent.setVisibility(View.GONE);
            tvMajorEvent.setVisibility(View.GONE);
        } else {
            rlMajorEvent.setVisibility(View.VISIBLE);
            tvMajorEvent.setVisibility(View.VISIBLE);
            List<String> spinnerList = new ArrayList<>();
            for (MajorEvent majorEvent : getErrConfigResponse.getMajorEvents()) {
                spinnerList.add(majorEvent.getValue());
            }

            MajorEventAdapter spinnerArrayAdapter = new MajorEventAdapter(this, android.R.layout.simple_spinner_item, spinnerList);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            majorEventSpinner.setAdapter(spinnerArrayAdapter);
            majorEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position is recorded for the next button and for the drop-down
                    // colouring.
                    majorEventSelectIndex = i;
                    try {
                        // Child 0 is the view that shows the chosen item, and it is recoloured to
                        // mark the choice. Any failure here, such as there being no child yet, is
                        // only logged.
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

    /**
     * Spinner adapter whose drop-down rows colour the chosen position differently from the others,
     * using the outer majorEventSelectIndex, and get a fixed row height.
     */
    public class MajorEventAdapter extends ArrayAdapter<String> {

        public MajorEventAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view.findViewById(android.R.id.text1);
            // The colour is set on every call because a recycled row may still carry the colour of
            // another position.
            if (position == majorEventSelectIndex) {
                tv.setTextColor(getResources().getColor(R.color.colorSpinnerSelected));
            } else {
                tv.setTextColor(getResources().getColor(R.color.colorSpinnerUnSelected));
            }

            // Every row gets the height Convert.dpToPx(30), whatever height the layout asked for.
            ViewGroup.LayoutParams layoutPermams = view.getLayoutParams();
            layoutPermams.height = Convert.dpToPx(30);
            view.setLayoutParams(layoutPermams);
            return view;
        }
    }

    /**
     * Restores the comment, the major event and both choices from the current request (a resumed
     * draft or a return to this screen). Choices are matched by their stored text.
     */
    private void loadCachedData() {
        RSRequest rsRequest = getCurrentRSRequest();
        if (rsRequest == null) {
            return;
        }
        if (rsRequest.getEventDetailComment() != null) {
            etComment.setText(rsRequest.getEventDetailComment());
        }
        if (rsRequest.getMajorEvent() != null && getErrConfigResponse != null && getErrConfigResponse.getMajorEvents() != null) {
            for (int i = 0; i < getErrConfigResponse.getMajorEvents().size(); i++) {
                // Matches by value text, not by id. If no event matches, the index keeps its
                // earlier value and the spinner keeps its current selection.
                if (getErrConfigResponse.getMajorEvents().get(i).getValue().equals(rsRequest.getMajorEvent().getValue())) {
                    majorEventSelectIndex = i;
                    // Both are set: the field is what the next button reads, and setSelection is
                    // what the spinner shows.
                    majorEventSpinner.setSelection(i);
                    break;
                }
            }
        }
        if (rsRequest.getRoadStatus() != null) {
            // indexOf returns -1 when the stored text is no longer among the names, which leaves
            // no row chosen, so the next button asks again. For example, stored "Closed" with
            // names [Open, Closed] gives 1.
            roadStatusListAdapter.selectedIndex = roadStatusListAdapter.names.indexOf(rsRequest.getRoadStatus());
        }
        if (rsRequest.getEventSubtype() != null) {
            subtypeListAdapter.selectedIndex = subtypeListAdapter.names.indexOf(rsRequest.getEventSubtype());
        }
    }

    /**
     * Wires the back, next and home buttons. Back only finishes this screen, and home calls
     * goBackHomePage.
     */
    private void setupHeader() {
        ((ImageView) findViewById(R.id.iv_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RSEventDetailsActivity.this.finish();
            }
        });
        ((ImageView) findViewById(R.id.iv_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RSRequest rsRequest = getCurrentRSRequest();
                if (rsRequest != null) {
                    // The comment and the major event are saved before validation, so they are
                    // kept even when a toast stops the move to the next screen.
                    rsRequest.setEventDetailComment(etComment.getText().toString());

                    // Index 0 is the default, so the first major event is stored even if the
                    // spinner is never touched.
                    if (getErrConfigResponse != null && getErrConfigResponse.getMajorEvents() != null && majorEventSelectIndex < getErrConfigResponse.getMajorEvents().size()) {
                        rsRequest.setMajorEvent(getErrConfigResponse.getMajorEvents().get(majorEventSelectIndex));
                    }
                }

                // Road status is checked before subtype, so at most one toast appears per tap.
                if (roadStatusListAdapter.selectedIndex == -1) {
                    showToastMessage(getString(R.string.rs_road_status_no_selection_toast));
                } else if (subtypeListAdapter.selectedIndex == -1) {
                    showToastMessage(getString(R.string.rs_event_subtype_no_selection_toast));
                } else {
                    if (rsRequest != null) {
                        // The chosen positions index errRoadStatus and errSubtypes directly,
                        // because setupLists built those lists in step with the names. Both the
                        // text and the id are stored.
                        RoadStatus roadStatus = errRoadStatus.get(roadStatusListAdapter.selectedIndex);
                        rsRequest.setRoadStatus(roadStatus.getValue());
                        rsRequest.setRsRoadStatusId(roadStatus.getId());
                        Subtypes subtypes = errSubtypes.get(subtypeListAdapter.selectedIndex);
                        rsRequest.setEventSubtype(subtypes.getValue());
                        rsRequest.setRsEventSubtypeId(subtypes.getId());
                    }
                    gotoActivity(view.getContext(), RSAddPhotoActivity.class);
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
     * Shows the request's road name. When there is no request, or the name is null or empty, it
     * shows the unconfirmed-address string instead.
     */
    private void loadRoadName() {
        TextView tvRoadName = ((TextView) findViewById(R.id.tv_road_name));
        String name = null;
        RSRequest rsRequest = getCurrentRSRequest();
        if (rsRequest != null) {
            name = rsRequest.getRoadName();
        }
        if (name == null || name.isEmpty()) {
            name = getString(R.string.unconfirmed_address);
        }
        tvRoadName.setText(name);
    }

    /**
     * Single-choice list: a click stores the row position and redraws the list, so only one row
     * shows as selected.
     */
    class ChoiceListAdapter extends SimpleAdapter {
        private final LayoutInflater l_Inflater;
        /**
         * The texts shown in the list. getCount and getView read these rather than the maps handed
         * to SimpleAdapter, and loadCachedData looks up stored text here.
         */
        final List<String> names;
        /**
         * The chosen row, or -1 when nothing is chosen. Row clicks and loadCachedData set it, and
         * the next button reads it.
         */
        int selectedIndex = -1;

        public ChoiceListAdapter(Context context, List<String> names) {
            super(context, getMenuData(names), R.layout.item_road_status_menu,
                    new String[]{"tv_damage_feature"}, new int[]{R.id.tv_damage_feature});
            this.l_Inflater = LayoutInflater.from(context);
            this.names = names;
        }

        @Override
        public int getCount() {
            return names.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below resets the text, colour, background and tag
            // instead of relying on what the view held before.
            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.item_road_status_menu, null);
            }
            TextView tvName = (TextView) convertView.findViewById(R.id.tv_damage_feature);
            tvName.setText(names.get(position));
            if (position == selectedIndex) {
                tvName.setTextColor(getResources().getColor(R.color.white));
                // for 1st & last one
                if (position == 0) {
                    // The row 0 check comes first, so in a one-row list the only row gets the
                    // top-rounded background.
                    convertView.setBackgroundResource(R.drawable.small_corner_top_primary_blue_bg);
                } else if (position == names.size() - 1) {
                    convertView.setBackgroundResource(R.drawable.small_corner_bottom_primary_blue_bg);
                } else {
                    convertView.setBackgroundResource(R.drawable.solid_primary_blue_bg);
                }
            } else {
                tvName.setTextColor(getResources().getColor(R.color.colorPrimaryBlue));
                // Resource 0 clears any highlight left by an earlier binding of this view.
                convertView.setBackgroundResource(0);
            }
            // The tag holds the position, so the click handler reads the row that was tapped even
            // after the view is bound to another position.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index = (Integer) v.getTag();
                    if (index != null) {
                        selectedIndex = index;
                        // Redraws every row, so the old choice loses its highlight and the new one
                        // gains it.
                        notifyDataSetChanged();
                    }
                }
            });
            return convertView;
        }
    }
}
