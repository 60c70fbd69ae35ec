/*
 * Shows a swipeable set of map regions, one page per region, and lets the user pick one to
 * download for offline use. onCreate loads region titles from a bundled JSON asset and pairs them
 * by position with drawable images, then derives a map image size from the screen width. It then
 * builds the status banner, the pager and a row of page-indicator dots, and the pager and dot grid
 * size themselves from titleList and the map size. Each page fragment reads its position, title,
 * image and size from its arguments and sends taps to the static pageOnClickListener. That
 * listener either shows a dialog or toast, or updates the application's region state and returns
 * RESULT_OK.
 */
package com.ixbenix.rsda;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.rsda.api.Convert;
import com.ixbenix.rsda.json.RegionBoundaries;
import com.ixbenix.rsda.utilities.Utilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseMapRegionActivity extends BaseActivity {
    /**
     * Argument keys written by RegionInfoAdapter.getItem and read back by
     * RegionInfoFragment.onCreateView.
     */
    static final String REGION_INDEX = "REGION_INDEX";
    static final String REGION_TITLE = "REGION_TITLE";
    static final String REGION_RESID = "REGION_RESID";
    static final String REGION_MAP_WIDTH = "REGION_MAP_WIDTH";
    static final String REGION_MAP_HEIGHT = "REGION_MAP_HEIGHT";

    private ViewPager viewPager;
    private GridView gvSelectedStatus;
    private TextView tvMapDownloadStatus;

    /**
     * titleList and mapIDList are parallel, so position i in each describes page i; the size of
     * titleList alone sets the page count, the dot count and the dot grid width.
     */
    private ArrayList<String> titleList = new ArrayList<>();
    private ArrayList<Integer> mapIDList = new ArrayList<>();

    private GridViewAdapter gridViewAdapter;
    private RegionInfoAdapter regionInfoAdapter;
    /**
     * Static so the static RegionInfoFragment can reach it; setupHeader assigns it before
     * setupViewPager lets the pager create any page.
     */
    static View.OnClickListener pageOnClickListener;
    /**
     * Seeded from the application's saved index; setupMapDownloadStatus treats -1 as no region
     * chosen, and the page listener overwrites it with a tapped position.
     */
    private int currentSelectedRegionIndex = 0;

    private int mapWidth;
    private int mapHeight;

    /**
     * Rebuilds both lists from scratch on each call. If the asset cannot be read, both lists stay
     * empty, which gives zero pages and zero dots. If the JSON parses to null, titles stay empty
     * but the images are still added.
     */
    private void generateNyMap() {

        titleList.clear();
        mapIDList.clear();

        String region_boundaries_json = Utilities.loadDataFromAsset(this, "regions/regions_boundaries.json");

        if (region_boundaries_json != null) {

            Gson gson = new GsonBuilder().serializeNulls().create();
            // The anonymous TypeToken subclass keeps the element type RegionBoundaries at runtime,
            // so Gson builds RegionBoundaries objects instead of generic maps.
            Type listType = new TypeToken<List<RegionBoundaries>>() {
            }.getType();
            ArrayList<RegionBoundaries> regionList = gson.fromJson(region_boundaries_json, listType);

            if (regionList != null) {
            for (RegionBoundaries region : regionList) {
                    titleList.add(region.getTitle());
                }
            }

            // The order here must match the region order in the JSON array, because getItem pairs
            // titles and images by index only.
            mapIDList.add(R.drawable.ny_map_reg1);
            mapIDList.add(R.drawable.ny_map_reg2);
            mapIDList.add(R.drawable.ny_map_reg3);
            mapIDList.add(R.drawable.ny_map_reg4);
            mapIDList.add(R.drawable.ny_map_reg5);
            mapIDList.add(R.drawable.ny_map_reg6);
            mapIDList.add(R.drawable.ny_map_reg7);
            mapIDList.add(R.drawable.ny_map_reg8);
            mapIDList.add(R.drawable.ny_map_reg9);
            mapIDList.add(R.drawable.ny_map_reg10);
            mapIDList.add(R.drawable.ny_map_reg11);
        }
    }

    /**
     * Map width is the screen width less 16dp on each side. For example, a 1080px screen at
     * density 3 gives padding 48, width 1080 - 96 = 984, and height 984 * 978 / 1516 = 634 after
     * integer division.
     */
    private void setupMapDimension() {

        DisplayMetrics size = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(size);

        // Stores the screen density in Convert before the first dpToPx call in this activity,
        // including those in the later setup methods.
        Convert.mDensity = getResources().getDisplayMetrics().density;
        int padding = Convert.dpToPx(16);
        mapWidth = size.widthPixels - padding * 2;
        // Keep the 1516x978 aspect ratio of the region map images
        mapHeight = mapWidth * 978 / 1516;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_map_region);

        // Order matters. setupHeader creates pageOnClickListener before any page exists, and
        // generateNyMap and setupMapDimension fill the lists and sizes that the banner, pager and
        // grid read.
        setupHeader();
        generateNyMap();
        setupMapDimension();

        currentSelectedRegionIndex = MyApplication.getInstance().getCurrentRegionIndex();

        setupMapDownloadStatus();
        setupViewPager();
        setupGridView();
    }

    private void setupViewPager() {

        regionInfoAdapter = new RegionInfoAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(regionInfoAdapter);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewPager.getLayoutParams();
        // Fixes the pager height at the map image height plus 60dp (34 + 24 + 2), so every page
        // gets the same height whatever its content.
        params.height = mapHeight + Convert.dpToPx(34 + 24 + 2);
        viewPager.setLayoutParams(params);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Redrawing the grid reruns GridViewAdapter.getView, which compares each dot's
                // position with the pager's new current item.
                if (gridViewAdapter != null)
                    gridViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupGridView() {

        gvSelectedStatus = findViewById(R.id.gv_selected_status);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gvSelectedStatus.getLayoutParams();
        // The grid is n dots of 10dp plus n + 1 gaps of 8dp. For 11 regions that is 110 + 96 =
        // 206dp. The column count also equals n, so all dots sit in one row.
        params.width = (Convert.dpToPx(10) * titleList.size()) + (Convert.dpToPx(8) * (titleList.size() + 1));
        gvSelectedStatus.setLayoutParams(params);

        gvSelectedStatus.setHorizontalSpacing(Convert.dpToPx(8));
        gvSelectedStatus.setNumColumns(titleList.size());

        gridViewAdapter = getGridViewAdapter();
        gvSelectedStatus.setAdapter(gridViewAdapter);
    }

    private GridViewAdapter getGridViewAdapter() {

        // One placeholder row per title. The overridden getView never binds these values, so they
        // exist only to satisfy SimpleAdapter's constructor.
        List<Map<String, String>> data = new ArrayList<>();

        for (int i = 0; i < titleList.size(); i++) {
            Map<String, String> map = new HashMap<>();
            map.put("iv_dot", "");
            data.add(map);
        }

        String[] from = {"iv_dot"};
        int[] to = {R.id.iv_dot};

        return new GridViewAdapter(
                this,
                data,
                R.layout.item_grid_view,
                from,
                to
        );
    }

    /**
     * The banner is hidden when no region is chosen (-1). Otherwise it turns blue with the
     * selected-tiles text if the offline map is downloaded, or yellow with the not-downloaded text
     * if not. The title falls back to an empty string when the saved index lies beyond titleList.
     */
    private void setupMapDownloadStatus() {

        tvMapDownloadStatus = findViewById(R.id.tv_map_tiles_download_status);

        if (currentSelectedRegionIndex != -1) {
            String regionTitle = "";
            if (MyApplication.getInstance().getCurrentRegionIndex() < titleList.size())
                regionTitle = titleList.get(MyApplication.getInstance().getCurrentRegionIndex());
            if (MyApplication.getInstance().isOfflineMapDownloaded()) {
                tvMapDownloadStatus.setBackgroundResource(R.drawable.small_corner_top_light_blue_bg);
                tvMapDownloadStatus.setText(getString(R.string.selected_map_tiles_hint, regionTitle));
            } else {
                tvMapDownloadStatus.setBackgroundResource(R.drawable.small_corner_top_yellow_bg);
                tvMapDownloadStatus.setText(getString(R.string.selected_not_download_hint, regionTitle));
            }
        } else {
            tvMapDownloadStatus.setVisibility(View.GONE);
        }

    }

    private void setupHeader() {
        ImageView ivHome = findViewById(R.id.iv_home);
        ivHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackHomePageWithoutConfirm();
            }
        });

        // The tag on the tapped page is its position. Tapping the current region shows an info
        // dialog if it is downloaded; otherwise, when online, it asks to redownload and returns
        // RESULT_OK without changing any state. Tapping another region asks for confirmation when
        // online, and a toast appears in either case when offline.
        pageOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RegionInfoFragment sets this tag with setTag(index), so the cast unboxes the
                // Integer it stored.
                int index = (int) v.getTag();
                if (index == MyApplication.getInstance().getCurrentRegionIndex()) {
                    if (MyApplication.getInstance().isOfflineMapDownloaded()) {
                        showDialog("",
                                getString(R.string.already_downloaded_msg),
                                getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, false);
                    } else {
                        if (!Utilities.hasInternetConnectivity()) {
                            showToastMessage(getString(R.string.download_new_offline_region_no_internet_message));
                        } else {
                            showDialog("",
                                    getString(R.string.redownload_offline_region_confirmation),
                                    getString(R.string.OK),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }, getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, false);
                        }
                    }
                } else {
                    if (!Utilities.hasInternetConnectivity()) {
                        showToastMessage(getString(R.string.download_new_offline_region_no_internet_message));
                    } else {
                        // Kept in the field so the later OK callback can read it. Cancel leaves
                        // this field changed but the application's saved index untouched.
                        currentSelectedRegionIndex = index;
                        showDialog("",
                                getString(R.string.download_new_offline_region_confirmation),
                                getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stores the new region and clears both the deleted and
                                        // downloaded flags, so the application state reports the
                                        // new region as not yet downloaded.
                                        MyApplication.getInstance().setCurrentRegionIndex(currentSelectedRegionIndex);
                                        MyApplication.getInstance().setOfflineMapDeleted(false);
                                        MyApplication.getInstance().setOfflineMapDownloaded(false);
                                        dialog.dismiss();
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }, getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, false);
                    }
                }
            }
        };
    }

    /**
     * Dot indicator adapter whose count follows titleList. It inflates its own item layout and
     * dims every dot except the pager's current page, ignoring SimpleAdapter's data binding.
     */
    class GridViewAdapter extends SimpleAdapter {

        Context mContext;
        private LayoutInflater l_Inflater;

        public GridViewAdapter(
                Context context,
                List<? extends Map<String, ?>> data,
                int resource,
                String[] from,
                int[] to
        ) {
            super(context, data, resource, from, to);
            this.mContext = context;
            l_Inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return titleList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = l_Inflater.inflate(R.layout.item_grid_view, null);
            }
            ImageView ivDot = (ImageView) convertView.findViewById(R.id.iv_dot);

            // Reads viewPager directly, which relies on setupViewPager having run before
            // setupGridView in onCreate.
            if (position == viewPager.getCurrentItem()) {
                ivDot.setAlpha(1f);
            } else {
                ivDot.setAlpha(0.3f);
            }

            return convertView;
        }
    }

    /**
     * Creates page fragments on demand. The fragments array is sized once from titleList, so
     * generateNyMap must run before this adapter is constructed.
     */
    public class RegionInfoAdapter extends FragmentStatePagerAdapter {
        private RegionInfoFragment[] fragments;

        public RegionInfoAdapter(FragmentManager fm) {
            super(fm);
            fragments = new RegionInfoFragment[titleList.size()];
        }

        @Override
        public RegionInfoFragment getItem(int position) {
            // This will be called when ViewPager need a new Fragment
            fragments[position] = new RegionInfoFragment();
            Bundle bundle = new Bundle();
            String title = titleList.get(position);
            int resID = mapIDList.get(position);
            bundle.putInt(REGION_INDEX, position);
            bundle.putString(REGION_TITLE, title);
            bundle.putInt(REGION_RESID, resID);
            bundle.putInt(REGION_MAP_WIDTH, mapWidth);
            bundle.putInt(REGION_MAP_HEIGHT, mapHeight);
            fragments[position].setArguments(bundle);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return titleList.size();
        }

        /**
         * Returns null, so the pager receives no saved fragment state from this adapter.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * Static nested fragment, as the framework needs in order to re-create it. It therefore
     * depends only on its arguments and on the static pageOnClickListener, not on activity fields.
     */
    public static class RegionInfoFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Get the arguments from the bundle you pass when you instantiate the fragment.
            View rootView = inflater.inflate(R.layout.item_region_list, container, false);
            Bundle args = getArguments();

            if (args != null) {
                int index = args.getInt(REGION_INDEX);
                String title = args.getString(REGION_TITLE, "");
                Integer resID = (Integer) args.get(REGION_RESID);
                int mapWidth = args.getInt(REGION_MAP_WIDTH);
                int mapHeight = args.getInt(REGION_MAP_HEIGHT);

                TextView tvTitle = rootView.findViewById(R.id.tv_title);
                ImageView ivMap = rootView.findViewById(R.id.iv_map);
                ImageView ivSelected = rootView.findViewById(R.id.iv_selected);

                // The checkbox reflects the application's saved region, not a region tapped but
                // not yet confirmed.
                if (index == MyApplication.getInstance().getCurrentRegionIndex()) {
                    ivSelected.setImageResource(R.drawable.btn_checkbox_actived);
                } else {
                    ivSelected.setImageResource(R.drawable.btn_checkbox_default);
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivMap.getLayoutParams();
                params.width = mapWidth;
                params.height = mapHeight;
                ivMap.setLayoutParams(params);

                // View outlines and outline clipping exist only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ivMap.setOutlineProvider(new ViewOutlineProvider() {
                        @Override
                        public void getOutline(View view, Outline outline) {
                            // The outline extends 16dp below the view with a 16dp corner radius.
                            // The bottom corners fall outside the view's bounds, so only the top
                            // corners show as rounded.
                            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight() + Convert.dpToPx(16), Convert.dpToPx(16));
                        }
                    });
                    ivMap.setClipToOutline(true);
                }

                tvTitle.setText(title);
                ivMap.setImageResource(resID);

                // The shared listener reads this tag to learn which region the page shows.
                rootView.setTag(index);
                rootView.setOnClickListener(pageOnClickListener);
            }

            return rootView;
        }
    }
}
