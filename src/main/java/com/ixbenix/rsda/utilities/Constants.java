/*
 * Shared constants for the app: mode flags, activity request codes, intent and storage keys,
 * server endpoint paths, map zoom thresholds and a default map position. It also holds a few
 * mutable static fields used as process-wide state.
 */
package com.ixbenix.rsda.utilities;

import android.location.Location;

import java.util.concurrent.ScheduledExecutorService;

public class Constants {
    public static final int MAX_IMAGE_NUM = 10;
    /**
     * The mode values 0, 1 and 2 are distinct, so a stored CURRENT_MODE maps back to exactly one
     * mode.
     */
    public static final int OFFLINE_MODE = 1;
    public static final int ONLINE_MODE = 0;
    public static final int DRAFT_MODE = 2;
    /**
     * Request codes 100, 101, 102 and 106 are distinct, so results from different launched
     * activities can be told apart.
     */
    public static final int SELECT_PHOTO_REQUEST_CODE = 100;
    public static final int REQUEST_IMAGE_CAPTURE_REQUEST_CODE = 101;
    public static final int REQUEST_CHOOSE_MAP_REGION = 102;
    public static final int IMAGE_VIEWER_REQUEST_CODE = 106;
    public static final String DRAFT_LIST = "draft_list";
    public static final String ROAD_STATUS_LIST = "road_status_list";
    public static final String CURRENT_DRAFT_INDEX = "current_draft_index";
    public static final String CURRENT_MODE = "current_mode";
    public static final String CURRENT_LOCATION = "current_location";
    public static final String DF_REQUEST = "df_request";
    public static final String RS_REQUEST = "rs_request";
    public static final String GO_BACK_TO_HOME = "go_back_to_home";
    public static final String GO_BACK_TO_DRAFT_LIST = "go_back_to_draft_list";
    /**
     * ServerDelegate appends MOBILE_EXCEPTION_REPORT after the logging base URL and app identifier
     * to form the report endpoint.
     */
    public static final String MOBILE_EXCEPTION_REPORT = "/mobile_exception_report/submit";
    public static final String MOBILE_REPORT_LOG = "/mobile_report_log/submit";
    public static final int HOME_PAGE = 24;
    public static final int LOGIN_PAGE = 25;
    public static final int ZOOM_LEVEL_START_TO_SHOW = 18;
    public static final int ZOOM_LEVEL_START_TO_SHOW_DRIVE_MODE = 18;
    public static final int ZOOM_LEVEL_NOT_SHOW_TEXT = 17;
    public static final int ZOOM_LEVEL_NOT_SHOW_MARKER = 15;
    public static final int MAX_UPLOAD_IMAGE_RESOLUTION = 1024;
    public static final String IMAGE_VIEWER_FILE_PATH = "file_path";
    public static final double Latitude_default = 43.1547222;
    public static final double Longitude_default = -77.6158333;
    /**
     * A mutable static that stays null until some code assigns a location, so readers must handle
     * null.
     */
    public static Location LastKnowLocation = null;
    public static final String LOG_FILE_NAME = "log.txt";
    public static final String ERR_CONFIG_RESPONSE = "err_config_response";

    public static ScheduledExecutorService executorService;
    /**
     * Volatile, so a write on one thread is seen by other threads without locking.
     */
    public static volatile boolean startExecutorServiceFlag = true;
    public static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
    public static final long DEFAULT_MAX_WAIT_TIME = 5000L;
    public static boolean FOLLOW_ME_ENABLE = false;

}
