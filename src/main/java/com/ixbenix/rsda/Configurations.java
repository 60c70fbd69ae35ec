/*
 * Keeps app settings in a private SharedPreferences file behind a lazily created singleton.
 * getConfigurations must run first, because constructing the instance assigns the static
 * preferences that every other method uses. On the first start of each new version code, the
 * constructor writes local defaults and records that version. loadServerConfigurations then
 * overwrites only keys already stored, using values from a JSON object, and each setter writes one
 * key and commits synchronously.
 */
package com.ixbenix.rsda;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mapbox.mapboxsdk.log.Logger;

import java.util.Iterator;

import org.json.JSONObject;

public class Configurations {
    public static final String PREFS_NAME = "RSDAUserInfo";
    /**
     * Volatile so the double-checked locking in getConfigurations never exposes a partly built
     * instance to another thread.
     */
    private static volatile Configurations instance = null;
    private static SharedPreferences preferences;

    public static final double LATITUDE_DEFAULT = 40.73581;
    public static final double LONGITUDE_DEFAULT = -73.99155;
    public static final double ZOOM_DEFAULT = 9;

    public static final double OFFLINE_MAP_MIN_ZOOM = 2;
    public static final double OFFLINE_MAP_MAX_ZOOM = 13;

    public static final double OfflineRegion1_SW_Latitude = 40.48459;
    public static final double OfflineRegion1_SW_Longitude = -75.37582;

    public static final double OfflineRegion1_NE_Latitude = 42.04142;
    public static final double OfflineRegion1_NE_Longitude = -71.82403;

    public static final double OfflineRegion2_SW_Latitude = 41.99167;
    public static final double OfflineRegion2_SW_Longitude = -76.57122;

    public static final double OfflineRegion2_NE_Latitude = 43.65932;
    public static final double OfflineRegion2_NE_Longitude = -73.2477;

    public static final double OfflineRegion3_SW_Latitude = 43.61406;
    public static final double OfflineRegion3_SW_Longitude = -76.44406;

    public static final double OfflineRegion3_NE_Latitude = 45.00582;
    public static final double OfflineRegion3_NE_Longitude = -72.98992;

    public static final double OfflineRegion4_SW_Latitude = 41.99931;
    public static final double OfflineRegion4_SW_Longitude = -79.79729;

    public static final double OfflineRegion4_NE_Latitude = 43.63503;
    public static final double OfflineRegion4_NE_Longitude = -76.37773;

    /**
     * Compares the stored "storeVersion" with the current version code as strings. With an empty
     * default, a first install always differs (for example "" against "5"), so defaults are
     * written, including CurrentRegionIndex reset to -1. If the package lookup fails, nothing is
     * written.
     */
    private Configurations(Context context) {

        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            String oldVersion = preferences.getString("storeVersion", "");

            if (!oldVersion.equals(String.valueOf(pInfo.versionCode))) {
                loadLocalConfigurations();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("storeVersion", String.valueOf(pInfo.versionCode)).commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Double-checked locking creates the instance once, using the application object as its
     * Context. Later calls skip the lock and just return the shared preferences.
     */
    public static SharedPreferences getConfigurations() {
        if (instance == null) {
            synchronized (Configurations.class) {
                if (instance == null) {
                    instance = new Configurations(MyApplication.getInstance());
                }
            }
        }
        return preferences;
    }

    /**
     * Requires getConfigurations to have run so preferences is set. Keys not already stored are
     * ignored, so only keys written by loadLocalConfigurations or a setter can change. A nested
     * object or array fails the String cast, and the catch absorbs it before commit, so no key
     * from that call is saved.
     */
    public static void loadServerConfigurations(String data) {
        try {
            JSONObject reader = new JSONObject(data);
            Iterator<String> keys = reader.keys();
            Object value;

            SharedPreferences.Editor editor = preferences.edit();

            while (keys.hasNext()) {
                String key = keys.next();

                // For a JSON null, get returns JSONObject.NULL rather than Java null, and its
                // string form "null" is what the check below catches and turns into an empty
                // string.
                value = reader.get(key);

                if (value == null || String.valueOf(value).equals("null"))
                    value = "";

                if (preferences.contains(key)) {
                    Logger.i("log", "key " + key);

                    // JSONObject gives whole numbers as Integer or Long and decimals as Double. A
                    // Double is narrowed to float because SharedPreferences has no double type, so
                    // 0.1234567891 keeps only about seven significant digits.
                    if (value instanceof Boolean)
                        editor.putBoolean(key, (boolean) value);
                    else if (value instanceof Long)
                        editor.putLong(key, (long) value);
                    else if (value instanceof Integer)
                        editor.putInt(key, (int) value);
                    else if (value instanceof Float)
                        editor.putFloat(key, (float) value);
                    else if (value instanceof Double)
                        editor.putFloat(key, (float) (double) value);
                    else
                        editor.putString(key, (String) value);
                }
            }

            editor.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the baseline values and commits them in one synchronous write. Any key listed here is
     * overwritten even if the server or a setter changed it earlier.
     */
    public static void loadLocalConfigurations() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("EnableGuestLogin", true);
        editor.putBoolean("EnableRS", true);
        editor.putBoolean("EnableDF", true);
        editor.putBoolean("EnableDraft", true);
        editor.putBoolean("EnableOffline", true);
        editor.putBoolean("EnableMapRegionSetting", true);
        editor.putBoolean("EnableWTA", false);
        editor.putInt("CurrentRegionIndex", -1);
        editor.putInt("ERSSubmissionStatusId", 0);
        editor.putString("base_url_domain", "https://service.example/api/");
        editor.putString("android_mile_marker_url", "https://service.example/map/mapWMS/MileMarkers/{x}/{y}/{z}");

        editor.putString("app_identifier","YOUR_APP_IDENTIFIER");
        editor.putString("api_key","YOUR_API_KEY");
        editor.putString("configuration_url","https://config.example/ext_api/YOUR_APP_IDENTIFIER/config_setting/v1/get?api_key=YOUR_API_KEY");
        editor.commit();

    }

    /**
     * Needs preferences to be set, and returns defValue when the key is absent.
     */
    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * commit writes the value synchronously, as do the other setters.
     */
    public static void setString(String key, String value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);

        editor.commit();

    }

    /**
     * Same pattern as setString, one key per synchronous commit.
     */
    public static void setBoolean(String key, boolean value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, value);

        editor.commit();

    }

    public static void setInt(String key, int value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(key, value);

        editor.commit();

    }

    public static void setFloat(String key, float value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putFloat(key, value);

        editor.commit();

    }

    public static void setLong(String key, long value)
    {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(key, value);

        editor.commit();

    }

    /**
     * Accepts only what Integer.parseInt accepts: "12" and "-3" give true, while "1.5" and "" give
     * false.
     */
    private static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException nfe) {
        }

        return false;
    }

    /**
     * Float.parseFloat also accepts forms such as "1.5", "1e3" and "NaN", so all of these give
     * true.
     */
    private static boolean isFloat(String str) {
        try {
            Float.parseFloat(str);
            return true;
        } catch (NumberFormatException nfe) {
        }

        return false;
    }

    /**
     * Case-insensitive, so "TRUE" and "False" count, while "1" and "yes" do not.
     */
    private static boolean isBoolean(String value) {
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
    }

}
