/*
 * Acts as the process-wide Application object. It exposes itself through a static instance, holds
 * state shared across screens (mode, map view, drafts, queued offline WTA updates), and keeps
 * login and cached-data settings in one private SharedPreferences file. onCreate sets the
 * instance, enables crash and analytics reporting, fills DeviceManager, then loads the draft and
 * offline WTA lists from preferences as Gson JSON; the save methods write them back. Network
 * requests share one lazily built Volley queue whose HTTPS connections use TLSSocketFactory, and
 * the image loader uses that same queue. Static helpers launch view, dial, mail and file-share
 * intents and turn dates into millisecond timestamps.
 */
package com.ixbenix.rsda;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.rsda.custom.MyLifecycleHandler;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.EventTuple;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetWTA.WTAArea;
import com.ixbenix.rsda.json.GetWTAConfig.GetWTAConfigResponse;
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.json.UpdateWTAConditionsRequest;
import com.ixbenix.rsda.thirdparty.LruBitmapCache;
import com.ixbenix.rsda.thirdparty.TLSSocketFactory;
import com.ixbenix.rsda.utilities.Constants;
import com.ixbenix.rsda.utilities.DeviceManager;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class MyApplication extends Application {
    /**
     * Created in onCreate, or lazily by the visibility checks if still null; it only sees activity
     * events that happen after registration.
     */
    private MyLifecycleHandler myLifecycleHandler = null;

    /**
     * The public fields below are mutable state shared by every screen that reaches this object
     * through getInstance; nothing here synchronizes them.
     */
    public boolean gbSplashed = false;
    /**
     * Single request objects reused across screens; gDFRequest is what getCurrentDFRequest returns
     * while currentMode is ONLINE_MODE.
     */
    public RSRequest gRSRequest = new RSRequest();
    public DFRequest gDFRequest = new DFRequest();

    public GetWTAConfigResponse getWTAConfigResponse;
    public GetErrConfigResponse getErrConfigResponse;
    public ArrayList<WTAArea> getWTAResponse;
    /**
     * These lists are separate from getRoadStatusList and getDamageFeatureList, which return the
     * stored JSON text rather than these fields.
     */
    public ArrayList<EventTuple> roadStatusList;
    public ArrayList<EventTuple> damageFeatureList;



    public Location currentLocation;
    public LatLng currentMapTarget;
    /**
     * Starting zoom used until a screen stores a new value.
     */
    public double currentMapZoom = 12.0;
    /**
     * Selects the branch in getCurrentDFRequest: ONLINE_MODE uses gDFRequest, any other value
     * reads from currentDraft.
     */
    public int currentMode = Constants.ONLINE_MODE;
    public Draft currentDraft = null;
    /**
     * Replaced wholesale by loadDraftList, so keeping a reference to the old list across a reload
     * leaves it stale.
     */
    public ArrayList<Draft> draftArrayList = new ArrayList<>();
    /**
     * Update requests held for later sending; persisted only when saveOfflineWTAList is called.
     */
    public ArrayList<UpdateWTAConditionsRequest> offlineWTAList = new ArrayList<>();

    public Boolean userSelectedSatFlow = false;

    /**
     * Log or request TAG
     */
    public static final String TAG = MyApplication.class.getSimpleName();

    /**
     * Global request queue for Volley
     */
    private RequestQueue mRequestQueue;

    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static MyApplication mInstance;

    /**
     * image loader
     */
    private ImageLoader mImageLoader;
    private LruBitmapCache gLruBitmapCache;

    /**
     * Name of the single private preferences file behind every getter and setter in this class.
     */
    private static String standardUserDefaults = "RSDAUserInfo";


    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so getInstance returns this object to any code that runs from
        // the rest of onCreate onward.
        mInstance = this;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        myLifecycleHandler = new MyLifecycleHandler();
        registerActivityLifecycleCallbacks(myLifecycleHandler);


        // Analytics agent with its own logging turned off, keyed by a string resource.
        FlurryAgent.Builder builder = new FlurryAgent.Builder()
                                            .withLogEnabled(false);
        builder.build(this, getResources().getString(R.string.flurry_api_key));

        // DeviceManager receives fixed version values here, while getAppVersion reads versionName
        // from the installed package.
        DeviceManager.getInstance().setAppVersionName("2.0");
        DeviceManager.getInstance().setAppVersionCode(String.valueOf(55)); // versionCode
        DeviceManager.getInstance().setDeviceOS(System.getProperty("os.version"));
        DeviceManager.getInstance().setDeviceApiLevel(android.os.Build.VERSION.SDK_INT);
        DeviceManager.getInstance().setDeviceModel(android.os.Build.MODEL);

        // Loading here fills draftArrayList and offlineWTAList before any activity reads them;
        // both fall back to empty lists, never null.
        loadDraftList();
        loadOfflineWTAList();
    }

    /**
     * Lazily registers the lifecycle handler if it is missing, then asks it whether the app is
     * visible.
     */
    public boolean isApplicationVisible(){
        if(myLifecycleHandler == null)
        {
            myLifecycleHandler = new MyLifecycleHandler();
            registerActivityLifecycleCallbacks(myLifecycleHandler);
        }

        return myLifecycleHandler.isApplicationVisible();
    }

    /**
     * Same lazy registration as isApplicationVisible, but asks the handler about foreground state
     * instead.
     */
    public boolean isApplicationInForeground(){
        if(myLifecycleHandler == null)
        {
            myLifecycleHandler = new MyLifecycleHandler();
            registerActivityLifecycleCallbacks(myLifecycleHandler);
        }

        return myLifecycleHandler.isApplicationInForeground();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * A new HurlStack is built on every call, but it only takes effect on the first call, when the
     * queue is created with it; later calls return the existing queue.
     */
    public RequestQueue getRequestQueue() {
        HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                try
                {
                    // Only https connections take the TLS socket factory.
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(new TLSSocketFactory());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return connection;
            }
        };

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), stack);
        }

        return mRequestQueue;
    }

    public LruBitmapCache getLruBitmapCache() {
        if (gLruBitmapCache == null)
            gLruBitmapCache = new LruBitmapCache();

        return gLruBitmapCache;
    }

    /**
     * The two calls first make sure mRequestQueue and gLruBitmapCache are non-null, so the
     * ImageLoader is built on the shared queue and cache.
     */
    public ImageLoader getImageLoader() {
        getRequestQueue();
        getLruBitmapCache();

        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue, gLruBitmapCache);

        }
        return this.mImageLoader;
    }

    /**
     * The tag lets cancelPendingRequests cancel this request later; a null or empty tag falls back
     * to TAG.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Always tags with TAG, so cancelPendingRequests(TAG) also cancels these requests.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request has yet created the queue.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Reads an asset one byte at a time and decodes it with the platform default charset; returns
     * null if opening or reading fails, for example when the asset name does not exist.
     */
    public String readTextFromLocalFile(String fileName) {
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        String text = null;
        try {
            inputStream = assetManager.open(fileName);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch = inputStream.read();
            while (ch != -1) {
                bos.write(ch);
                ch = inputStream.read();
            }
            inputStream.close();
            text = bos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW; null or empty input does nothing.
     */
    public static void GotoTheUrl(Context context, String url)
    {
        if (url != null && !url.isEmpty())
        {

            // Keeps the text from the last "http" onward, so a label such as "Site: " before the
            // address is dropped; input with no "http" is only trimmed.
            int nPos = url.lastIndexOf("http");
            String str = "";
            if (nPos != -1)
                str = url.substring(nPos);
            else
                str = url.trim();

            Intent temp_intent;

            temp_intent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(str));

            // Starting the activity only when some app resolves the intent avoids
            // ActivityNotFoundException.
            if (temp_intent.resolveActivity(context.getPackageManager()) != null)
            {
                context.startActivity(temp_intent);
            }

        }
    }


    // Call Number String
    public static void makeACall(Context context, String callNum)
    {
        // callNum must not be null. After lowercasing, only digits and * # + p w h are kept, e.g.
        // "Tel: (02) 91#" becomes "0291#", and the dialer opens with that number without placing
        // the call.
        if (!callNum.isEmpty())
        {

            String lowerNum = callNum.toLowerCase(Locale.getDefault());
            StringBuffer tel = new StringBuffer();
            Log.e("makeACall","callNum: " + callNum);
            for(int n=0; n<lowerNum.length(); n++) {
                char c = lowerNum.charAt(n);
                if (c == '*' || c == '#' || c == '+' || c == 'p' || c == 'w' || c == 'h' || ( c>='0' && c<='9') )
                {
                    tel.append(c);
                }
            }

            Log.e("makeACall","tel: " + tel);
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            context.startActivity(intent);
        }
    }

    /**
     * Opens a compose screen addressed to strEmail through a mailto: URI.
     */
    public static void sendAnEmail(Context context, String strEmail)
    {
        Uri uri = Uri.parse("mailto:" + strEmail);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
        context.startActivity(sendIntent);

    }

    /**
     * Lazily creates a random UUID on first use and stores it, so every later call returns the
     * same value until the preferences are cleared or setUniqueID overwrites it.
     */
    public String getUniqueID() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String uniqueID = sharedPreferences.getString("UniqueID", "");
        if(uniqueID.isEmpty())
        {
            uniqueID = UUID.randomUUID().toString();
            setUniqueID(uniqueID);
        }

        return uniqueID;
    }

    /**
     * commit writes synchronously; its success result is ignored here and in every other setter.
     */
    public void setUniqueID(String uniqueID) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UniqueID", uniqueID);
        editor.commit();
    }


    /**
     * Returns 0 when no user id has been stored.
     */
    public int getId() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        int id = sharedPreferences.getInt("UserId", 0);
        return id;
    }

    public void setId(int id) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("UserId", id);
        editor.commit();
    }

    public String getUserName() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String userName = sharedPreferences.getString("UserName", "");
        return userName;
    }

    public void setUserName(String userName) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UserName", userName);
        editor.commit();
    }

    /**
     * Returns 0 when no expiry has been stored.
     */
    public long getExpiresTime() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        long expiresTime = sharedPreferences.getLong("ExpiresTime", 0);
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("ExpiresTime", expiresTime);
        editor.commit();
    }

    /**
     * Prefixes the installed versionName with "en_an_", e.g. versionName 2.0 gives "en_an_2.0"; if
     * the package lookup fails, the result is "en_an_0.0".
     */
    public String getAppVersion() {
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            version = "0.0";
        }

        return "en_an_" + version;
    }

    /**
     * Returns an empty string when no token has been stored.
     */
    public String getToken() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String token = sharedPreferences.getString("Token", "");
        return token;
    }

    public void setToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Token", token);
        editor.commit();
    }

    /**
     * Defaults to false, so a fresh install does not remember the login.
     */
    public boolean getRememberLogIn() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        boolean rememberLogIn = sharedPreferences.getBoolean("RememberLogIn", false);
        return rememberLogIn;
    }

    public void setRememberLogIn(boolean rememberLogIn) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("RememberLogIn", rememberLogIn);
        editor.commit();
    }


    /**
     * Expects "year-month-day" text, e.g. "2021-03-05" sets year 2021, month index 2 (Calendar
     * months start at 0) and day 5; null or empty input returns 0. Malformed text throws from the
     * split indexing or Integer.valueOf.
     */
    public static long getTimeStampFromDateString(String sDate)
    {
        long timestamp = 0;

        if (sDate != null && !sDate.isEmpty())
        {
            GregorianCalendar myGregorianCalendar = new GregorianCalendar();

            String dates[] = sDate.split("-");
            // set(year, month, day) changes only the date fields, so the hour, minute, second and
            // millisecond keep the values from the moment the calendar was built.
            myGregorianCalendar.set(Integer.valueOf(dates[0]), Integer.valueOf(dates[1])-1, Integer.valueOf(dates[2]));

            timestamp = myGregorianCalendar.getTimeInMillis();
        }

        return timestamp;
    }

    /**
     * Copies today's year, month and day onto a new calendar; as in getTimeStampFromDateString,
     * the time-of-day fields stay at the current time.
     */
    public static long getTodayTimeStamp()
    {
        long timestamp = 0;

        GregorianCalendar myGregorianCalendar = new GregorianCalendar();

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DATE);

        myGregorianCalendar.set(year, month, day);
        timestamp = myGregorianCalendar.getTimeInMillis();

        return timestamp;
    }

    /**
     * MultiDex.install must run here, before onCreate, so classes from secondary dex files can
     * load once startup code touches them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // multi dex
        MultiDex.install(getBaseContext());
    }

    /**
     * Attaches a file from the app's folder under external storage to an email chooser; the file
     * is created empty if it does not exist yet, so the URI always names an existing file.
     */
    public static void sendFileViaEmail(Context context, String fileName, String[] recipients, String subject, String message)
    {
        // Path relative to the external storage root; it is used both for the directory created
        // below and for the file itself.
        String pathTxt = "/Android/data/" + context.getPackageName();

        File appDataDir = new File(Environment.getExternalStorageDirectory().getPath() + pathTxt);
        Log.i("logtag", "appDataDir: " + appDataDir.getAbsolutePath());

        if (!appDataDir.exists()) {
            appDataDir.mkdirs();
        }

        File file = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + pathTxt,
                fileName
        );

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Uri uri;
        // From Android 7 a file:// URI in an intent throws; the app's FileProvider serves the file.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            // The authority is the package name plus ".provider"; FileProvider throws if no
            // provider with that authority and a matching path is configured.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving mail app read the content URI that is passed in EXTRA_STREAM.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }

    /**
     * Logs under the "settings" tag and skips null or empty text.
     */
    public void print(String str)
    {
        if (str != null && !str.isEmpty())
            Log.d("settings", str);
    }

    /**
     * Resolves the string resource and then uses the same empty check as print(String).
     */
    public void print(int nStrId)
    {
        print(getString(nStrId));
    }




    /**
     * Defaults to false until setLoggedinBefore stores true.
     */
    public boolean isLoggedinBefore() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        boolean loggedinBefore = sharedPreferences.getBoolean("LoggedinBefore", false);
        return loggedinBefore;
    }

    public void setLoggedinBefore(boolean loggedinBefore) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("LoggedinBefore", loggedinBefore);
        editor.commit();
    }

    /**
     * Stored as raw text; an empty string means nothing has been cached.
     */
    public String getErsConfig() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String ersConfig = sharedPreferences.getString("ErsConfig", "");
        return ersConfig;
    }

    public void setErsConfig(String ersConfig) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ErsConfig", ersConfig);
        editor.commit();
    }

    /**
     * Returns the JSON text stored under "RoadStatusList", not the roadStatusList field; empty
     * when nothing has been saved.
     */
    public String getRoadStatusList() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String roadStatusListStr = sharedPreferences.getString("RoadStatusList", "");
        return roadStatusListStr;
    }

    public void setRoadStatusList(String roadStatusListStr) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("RoadStatusList", roadStatusListStr);
        editor.commit();
    }


    /**
     * Returns the stored text for damage features, not the damageFeatureList field; empty when
     * nothing has been saved.
     */
    public String getDamageFeatureList() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String damageFeatureListStr = sharedPreferences.getString("DamageFeatureList", "");
        return damageFeatureListStr;
    }

    public void setDamageFeatureList(String damageFeatureListStr) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DamageFeatureList", damageFeatureListStr);
        editor.commit();
    }

    /**
     * With no saved drafts the stored value is "", which Gson parses to null, so the null check
     * turns that case into an empty list.
     */
    public void loadDraftList()
    {
        String draft_list_str = getDraftListString();
        Gson gson = new Gson();
        draftArrayList = gson.fromJson(draft_list_str, new TypeToken<List<Draft>>(){}.getType());
        if (draftArrayList == null)
            draftArrayList = new ArrayList<>();
    }

    /**
     * Writes the whole list as one JSON string, replacing the previously stored value.
     */
    public void saveDraftList()
    {
        if (draftArrayList != null)
        {
            String draftlist_str = new Gson().toJson(draftArrayList);
            setDraftListString(draftlist_str);
        }
    }

    public String getDraftListString() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String draftListString = sharedPreferences.getString("DraftListString", "");
        return draftListString;
    }

    public void setDraftListString(String draftListString) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("DraftListString", draftListString);
        editor.commit();
    }

    /**
     * In online mode returns the shared gDFRequest; otherwise returns the last request of
     * currentDraft, or null when there is no draft or its list is null or empty.
     */
    public DFRequest getCurrentDFRequest()
    {
        DFRequest currentDFRequest = null;
        if (currentMode == Constants.ONLINE_MODE)
            currentDFRequest = gDFRequest;
        else
        {
            if (currentDraft != null && currentDraft.getDfRequestArrayList() != null && currentDraft.getDfRequestArrayList().size()>0)
                currentDFRequest = currentDraft.getDfRequestArrayList().get(currentDraft.getDfRequestArrayList().size()-1);
        }
        return currentDFRequest;
    }


    // check Asguest is true or not
    public boolean isAsGuest() {
        // Defaults to false when the guest flag was never stored.
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        boolean asGuest = sharedPreferences.getBoolean("AsGuest", false);
        return asGuest;
    }

    public void setAsGuest(boolean asGuest) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("AsGuest", asGuest);
        editor.commit();
    }

    /**
     * Defaults to true, the opposite of isOfflineMapDownloaded, so a fresh install reads as having
     * no offline map.
     */
    public boolean isOfflineMapDeleted() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        boolean deleted = sharedPreferences.getBoolean("OfflineMapDeleted", true);
        return deleted;
    }
    public void setOfflineMapDeleted(boolean deleted) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("OfflineMapDeleted", deleted);
        editor.commit();
    }

    public boolean isOfflineMapDownloaded() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        boolean downloaded = sharedPreferences.getBoolean("OfflineMapDownloaded", false);
        return downloaded;
    }
    public void setOfflineMapDownloaded(boolean downloaded) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("OfflineMapDownloaded", downloaded);
        editor.commit();
    }

    /**
     * Returns 0 when no previous region index has been stored.
     */
    public int getPreviousRegionIndex() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        int previousRegionIndex = sharedPreferences.getInt("PreviousRegionIndex", 0);
        return previousRegionIndex;
    }

    public void setPreviousRegionIndex(int previousRegionIndex) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("PreviousRegionIndex", previousRegionIndex);
        editor.commit();
    }

    /**
     * Returns 0 when no current region index has been stored.
     */
    public int getCurrentRegionIndex() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        int currentRegionIndex = sharedPreferences.getInt("CurrentRegionIndex", 0);
        return currentRegionIndex;
    }

    public void setCurrentRegionIndex(int currentRegionIndex) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("CurrentRegionIndex", currentRegionIndex);
        editor.commit();
    }


    /**
     * Stored as raw text, empty until setWTAConfig is called.
     */
    public String getWTAConfig() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String wtaConfig = sharedPreferences.getString("WTAConfig", "");
        return wtaConfig;
    }

    public void setWTAConfig(String wtaConfig) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("WTAConfig", wtaConfig);
        editor.commit();
    }

    /**
     * Stored as raw text, empty until setWTA is called.
     */
    public String getWTA() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String wta = sharedPreferences.getString("WTA", "");
        return wta;
    }

    public void setWTA(String wta) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("WTA", wta);
        editor.commit();
    }



    /**
     * Rebuilds offlineWTAList from the stored JSON; the null check covers text that Gson parses to
     * null.
     */
    public void loadOfflineWTAList()
    {
        String offline_wta_list_string = getOfflineWTAListString();

        Gson gson = new Gson();
        offlineWTAList = gson.fromJson(offline_wta_list_string, new TypeToken<List<UpdateWTAConditionsRequest>>(){}.getType());
        if (offlineWTAList == null)
            offlineWTAList = new ArrayList<>();
    }

    /**
     * Must be called after changing offlineWTAList, or the changes are lost when the process ends.
     */
    public void saveOfflineWTAList()
    {
        if (offlineWTAList != null)
        {
            String offline_wta_list_string = new Gson().toJson(offlineWTAList);
            setOfflineWTAListString(offline_wta_list_string);
        }
    }

    /**
     * Defaults to "[]", which parses to an empty list rather than null.
     */
    public String getOfflineWTAListString() {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        String offlineWTAListString = sharedPreferences.getString("OfflineWTAListString", "[]");
        return offlineWTAListString;
    }

    public void setOfflineWTAListString(String offlineWTAListString) {
        SharedPreferences sharedPreferences = getSharedPreferences(standardUserDefaults, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("OfflineWTAListString", offlineWTAListString);
        editor.commit();
    }




}
