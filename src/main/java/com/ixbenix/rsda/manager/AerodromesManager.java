/*
 * Keeps the cached aerodrome list refreshed by polling a feed on a Handler loop. start schedules
 * the first fetch and each run issues a request and reschedules itself, until stop removes it. A
 * successful parse replaces the list in CurrentServerResponse, sets finishLoading and notifies the
 * registered listeners. immediatelyRefresh cancels the current request and runs the loop again
 * right away.
 */
package com.ixbenix.rsda.manager;

import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixbenix.rsda.Configurations;
import com.ixbenix.rsda.cache.CurrentServerResponse;
import com.ixbenix.rsda.json.Aerodromes;
import com.ixbenix.rsda.utilities.ServerDelegate;

import java.util.ArrayList;

public class AerodromesManager {

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so runs and
     * callbacks posted here execute on that thread. That thread must have a Looper, or the
     * constructor throws.
     */
    private Handler handler = new Handler();
    /**
     * The latest request is kept so that immediatelyRefresh can cancel it before starting a new
     * fetch.
     */
    private Request apiRequest;
    private ArrayList<AerodromesListener> aerodromesListeners = new ArrayList<AerodromesListener>();

    private static AerodromesManager instance;

    private AerodromesManager() {
    }

    public interface AerodromesListener{
        void aerodromesChanged();
    }

    private boolean finishLoading = false;

    public boolean isFinishLoading() {
        return finishLoading;
    }

    public void setFinishLoading(boolean finishLoading) {
        this.finishLoading = finishLoading;
    }

    /**
     * Creates the single instance lazily. The second null check inside the lock means two threads
     * racing past the first check still create only one manager.
     */
    public static AerodromesManager getInstance() {
        if (instance == null) {
            synchronized (AerodromesManager.class){
                if (instance == null) {
                    instance = new AerodromesManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the success and error callbacks and hands them to getAerodromesResponse. The error
     * path only logs, so a failed fetch leaves the cached list and finishLoading unchanged until a
     * later run succeeds.
     */
    private void getAerodromes() {

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A null or empty body returns early without notifying anyone, so finishLoading
                // keeps its old value.
                if (response == null || response.toString().isEmpty()){

                    return;
                }
                Gson gson = new Gson();
                try {
                    ArrayList<Aerodromes> aerodromes = gson.fromJson(response.toString(), new TypeToken<ArrayList<Aerodromes>>() {
                    }.getType());

                    // Gson returns null for a JSON null body. In that case the cache is left as it
                    // was, but listeners are still fired below.
                    if (aerodromes != null) {
                        // The old list is emptied under its own lock before the new one is stored,
                        // so code holding the old list sees it emptied.
                        synchronized (CurrentServerResponse.getInstance().getAerodromes()) {
                            CurrentServerResponse.getInstance().getAerodromes().clear();
                            CurrentServerResponse.getInstance().setAerodromes(aerodromes);
                        }
                        Log.d("aerodromestag","fire aero dromes...");
                    }

                    fireAerodromesChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("get aerodrome error:", volleyError.toString());
            }
        };

        try {
            getAerodromesResponse(listener,errorListener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The URL is built from base URL, then identifier, then feed path, then "?api_key=" and the
     * key, each read from Configurations with a fallback. The default base ends with a slash and
     * the default path begins with one, so the identifier sits between them as its own path
     * segment.
     */
    public void getAerodromesResponse(Response.Listener<String> listener,
                                      Response.ErrorListener errorListener) throws Exception{
        // API endpoint
        String endpoint = Configurations.getConfigurations().getString(
                "ta511_base_url", "http://feeds.example/ta_v6/") +
                Configurations.getConfigurations().getString("ta511_identifier", "yt511") +
                Configurations.getConfigurations().getString("aerodrome_feed_url", "/aerodrome/v1/get") + "?api_key=" +
                Configurations.getConfigurations().getString("ta511_api_key", "YOUR_TA511_API_KEY");


        apiRequest = ServerDelegate.getStringRequest(endpoint, "", listener, errorListener);
        // the api key is left out of the log
        Log.d("aerodrome url",endpoint.split("\\?api_key=")[0]);
    }

    /**
     * Any pending run is removed first, so calling start twice does not create two polling loops.
     * The first fetch comes one second later.
     */
    public void start(){
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * finishLoading is cleared so that isFinishLoading reports false until the new response has
     * been handled.
     */
    public void immediatelyRefresh(){
        if(apiRequest != null)
            apiRequest.cancel();

        finishLoading = false;
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 1);
        }
    }

    /**
     * Only removes scheduled runs; a request already sent can still complete and notify listeners.
     */
    public void stop(){
        if (handler != null){
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * The next run is posted as soon as the request is issued, not when its response arrives. With
     * the default AerodromeFeedRefreshRate of 300 seconds the delay is 300 × 1000 = 300000 ms.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            getAerodromes();

            handler.postDelayed(this, Configurations.getConfigurations().getInt("AerodromeFeedRefreshRate",300) * 1000);
        }
    };

    /**
     * The contains check keeps a listener from being registered twice and then notified twice per
     * refresh.
     */
    public void addListener(AerodromesListener listener) {
        if (!aerodromesListeners.contains(listener)) {
            aerodromesListeners.add(listener);
        }
    }

    public void removeListener(AerodromesListener listener) {
        aerodromesListeners.remove(listener);
    }

    /**
     * finishLoading is set before the loop, so listeners that call isFinishLoading see true.
     * Listeners must not add or remove themselves during the callback, because the for-each over
     * the ArrayList would then throw ConcurrentModificationException.
     */
    private void fireAerodromesChanged() {
        finishLoading = true;

        for (AerodromesListener listener : aerodromesListeners) {
            listener.aerodromesChanged();
        }
    }
}
