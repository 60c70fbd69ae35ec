/*
 * Sends queued WTA condition updates from MyApplication's offlineWTAList to the server one at a
 * time, always taking the head of the list. A main-thread repeating task starts a send when none
 * is in flight; isSubmitting is set before posting and cleared by both response handlers. On
 * success the sent entry is removed, the list saved, listeners notified and the next entry sent at
 * once. On error the entry stays at the head and the task is posted again after the refresh
 * period.
 */
package com.ixbenix.rsda.manager;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;
import com.ixbenix.rsda.Configurations;
import com.ixbenix.rsda.MyApplication;
import com.ixbenix.rsda.json.UpdateWTAConditionsRequest;
import com.ixbenix.rsda.utilities.ServerDelegate;

import java.util.ArrayList;

public class SubmitOfflineWTAManager
{
    private static SubmitOfflineWTAManager instance;

    /**
     * The entry now being sent; the success handler removes this object from the list.
     */
    private UpdateWTAConditionsRequest updateWTAConditionsRequest;

    private boolean isSubmitting;

    private Handler handler;

    private Runnable runnable;

    private ArrayList<SubmitOfflineWTAListener> submitOfflineWTAListeners;

    public interface SubmitOfflineWTAListener {
        public void submitOfflineWTAChanged();
    }

    private SubmitOfflineWTAManager()
    {
        updateWTAConditionsRequest = null;
        isSubmitting =  false;

        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                if(!isSubmitting)
                {
                    checkAndSubmitOfflineWTARequest();
                }

                // The refresh rate is in seconds from the SubmitOfflineWTARefreshRate key; the
                // default 120 gives 120000 ms.
                handler.postDelayed(this, Configurations.getConfigurations().getInt("SubmitOfflineWTARefreshRate", 120) * 1000);
            }
        };
        submitOfflineWTAListeners = new ArrayList<SubmitOfflineWTAListener>();


    }

    public static SubmitOfflineWTAManager getInstance() {
        if(instance == null)
        {
            synchronized (SubmitOfflineWTAManager.class) {
                instance = new SubmitOfflineWTAManager();
            }
        }
        return instance;
    }

    public void checkAndSubmitOfflineWTARequest()
    {
        // Read again on each call instead of being held, so it always sees the application's
        // current list.
        ArrayList<UpdateWTAConditionsRequest> updateWTAConditionsRequestList = MyApplication.getInstance().offlineWTAList;
        if(updateWTAConditionsRequestList == null || updateWTAConditionsRequestList.size()<= 0)
            return;


        updateWTAConditionsRequest = updateWTAConditionsRequestList.get(0);
        // serializeNulls writes null fields as JSON null instead of leaving them out of the body.
        String json = new GsonBuilder().serializeNulls().create().toJson(updateWTAConditionsRequest);
        isSubmitting = true;
        sendSubmitWTAConditionsRequest(Configurations.getConfigurations().getString("base_url_domain", "https://rsda.511ny.org/api/") +"api/wta/UpdateWTAConditions" ,json);
    }

    private void sendSubmitWTAConditionsRequest(String url, String requestBody)
    {
        ServerDelegate.postStringRequest(url, requestBody, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(updateWTAConditionsRequest != null) {
                            MyApplication.getInstance().offlineWTAList.remove(updateWTAConditionsRequest);
                            MyApplication.getInstance().saveOfflineWTAList();
                        }
                        isSubmitting = false;
                        fireSubmitOfflineWTAChanged();
                        // The next entry goes at once; on an empty list the call returns and the
                        // flag stays false.
                        checkAndSubmitOfflineWTARequest();

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The entry isn't removed, so the same head entry is sent again on a later
                        // run.
                        isSubmitting = false;
                        handler.postDelayed(runnable, Configurations.getConfigurations().getInt("SubmitOfflineWTARefreshRate", 120) * 1000);

                    }
                }
        );
    }

    public void start()
    {
        if (handler != null) {
            handler.postDelayed(runnable, 500);
        }
    }

    public void stop()
    {

    }

    public void addListener(SubmitOfflineWTAListener listener)
    {
        // Skips a listener that is already registered (by equals), so each is notified once per
        // change.
        if(!submitOfflineWTAListeners.contains(listener))
            submitOfflineWTAListeners.add(listener);
    }

    public void removeListener(SubmitOfflineWTAListener listener)
    {
        submitOfflineWTAListeners.remove(listener);
    }

    private void fireSubmitOfflineWTAChanged()
    {
        for(SubmitOfflineWTAListener listener: this.submitOfflineWTAListeners)
        {
            listener.submitOfflineWTAChanged();
        }
    }
}
