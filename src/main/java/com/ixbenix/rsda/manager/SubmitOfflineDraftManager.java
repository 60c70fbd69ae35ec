/*
 * Uploads drafts saved offline, one network request at a time, from the draft list shared with
 * MyApplication. A main-thread Handler runs a repeating task that scans the list when no request
 * is in flight. The scan picks the first item ready to send, which is an RS event, an unsent RS
 * image, a DF event or an unsent DF image, and passes it to ServerDelegate. A success stores the
 * returned event ID or marks the image sent, saves the list and scans again at once, so a draft
 * drains item by item; a failure saves and waits for the refresh period. Drafts with nothing left
 * to send are removed and the list saved, and registered listeners are notified from the success
 * and error handlers.
 */
package com.ixbenix.rsda.manager;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixbenix.rsda.Configurations;
import com.ixbenix.rsda.MyApplication;
import com.ixbenix.rsda.json.AttachFileMetaData;
import com.ixbenix.rsda.json.AttachFileRequest;
import com.ixbenix.rsda.json.Attachment;
import com.ixbenix.rsda.json.DFRequest;
import com.ixbenix.rsda.json.Draft;
import com.ixbenix.rsda.json.RSRequest;
import com.ixbenix.rsda.utilities.Logger;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;

import java.util.ArrayList;

public class SubmitOfflineDraftManager
{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static SubmitOfflineDraftManager instance;

    /**
     * Holds the same list object as MyApplication's draftArrayList, so removals and updates here
     * change the application's list, which saveDraftList then stores; if that list is null at
     * construction, every scan returns at its first check.
     */
    private ArrayList<Draft> draftArrayList;

    private Draft currentSubmittingDraft;

    /**
     * True while a request started by a scan awaits its response; the repeating task skips its
     * scan while it is set, and every success and error path of the four send methods clears it.
     */
    private boolean isSubmitting;

    /**
     * Bound to the main looper, so the repeating task and the scans it starts run on the main
     * thread.
     */
    private Handler handler;

    private Runnable runnable;

    private ArrayList<SubmitOfflineDraftListener> SubmitOfflineDraftListeners;

    public interface SubmitOfflineDraftListener {
        public void submitOfflineDraftChanged();
    }

    private SubmitOfflineDraftManager()
    {
        draftArrayList = MyApplication.getInstance().draftArrayList;
        currentSubmittingDraft = null;
        isSubmitting =  false;

        handler = new Handler(Looper.getMainLooper());
        // Repeating task: it scans only when idle, but always posts itself again, so it keeps
        // running after a scan is skipped.
        runnable = new Runnable() {
            @Override
            public void run() {
                if(!isSubmitting)
                {
                    checkAndSubmitOfflineDraftRequest();
                }

                // The config value is in seconds: the default 120 gives a delay of 120 * 1000 =
                // 120000 ms.
                handler.postDelayed(this, Configurations.getConfigurations().getInt("submit_offline_draft_refresh_rate", 120) * 1000);
            }
        };
        SubmitOfflineDraftListeners = new ArrayList<SubmitOfflineDraftListener>();


    }

    public static SubmitOfflineDraftManager getInstance() {
        if(instance == null)
        {
            synchronized (SubmitOfflineDraftManager.class) {
                instance = new SubmitOfflineDraftManager();
            }
        }
        return instance;
    }

    /**
     * Walks the drafts in order and sends at most one request. For each draft it first handles the
     * RS request (its event, then its images), then the DF requests from last to first (each
     * event, then its images). The first item that can be sent ends the whole scan. An event with
     * no ID and no location info can't be sent yet, but it keeps its draft in the list. A draft
     * with nothing pending is removed and the list saved.
     */
    public void checkAndSubmitOfflineDraftRequest()
    {
        if(draftArrayList == null || draftArrayList.size()<= 0)
            return;

        boolean isFound = false;
        Draft draftToSend;
        RSRequest rsRequestToSend;
        for(int i = 0; i < draftArrayList.size(); i++)
        {
            // Set when the draft holds an event that can't be sent yet for lack of location info;
            // it stops the draft from being removed.
            boolean isSubmittingData = false;
            draftToSend = draftArrayList.get(i);
            if(draftToSend.getRsRequest() != null)
            {
                // if the RS event hasn't been uploaded yet
                if(draftToSend.getRsRequest().getEventID() == null)
                {
                    // if there is location info for it
                    if (draftToSend.getRsRequest().getLocationInfo() != null)
                    {
                        sendSubmitRSEventRequest(draftToSend.getRsRequest());
                        isFound = true;
                        break;
                    }
                    else
                    {
                        // The RS event waits for location info, and this flag also skips this
                        // draft's DF requests on this scan.
                        isSubmittingData = true;
                    }
                }
                else
                {
                    // The RS event already has its ID, so its images can go; only the first image
                    // not yet submitted is sent on this scan.
                    rsRequestToSend = draftToSend.getRsRequest();
                    if(rsRequestToSend.getAttachment() != null && rsRequestToSend.getAttachment().size() > 0)
                    {
                        for(Attachment attachment: draftToSend.getRsRequest().getAttachment())
                        {
                            if(!attachment.isSubmitted())
                            {
                                sendRSImage(attachment, draftToSend.getRsRequest());
                                isFound = true;
                                break;
                            }
                        }

                        if(isFound)
                            break;
                    }
                }
            }

            // DF requests are reached when the RS request is absent or fully sent.
            if (!isSubmittingData)
            {
                if(draftToSend.getDfRequestArrayList().size() > 0)
                {
                    // Goes from the last entry to the first: with DF requests at 0, 1 and 2 all
                    // lacking IDs and all having location info, index 2 is sent first.
                    for (int j = draftToSend.getDfRequestArrayList().size() - 1; j >= 0; j--) {
                        DFRequest dfToSend = draftToSend.getDfRequestArrayList().get(j);
                        if (dfToSend.getEventID() == null) {
                            if (dfToSend.getLocationInfo() != null) {
                                sendSubmitDFEventRequest(dfToSend);
                                isFound = true;
                                break;
                            } else {
                                // No break here: earlier DF requests are still checked and may be
                                // sent, while this flag keeps the draft.
                                isSubmittingData = true;
                            }
                        } else {
                            if (dfToSend.getAttachment() != null && dfToSend.getAttachment().size() > 0) {
                                for (Attachment attachment : dfToSend.getAttachment()) {
                                    if (!attachment.isSubmitted()) {
                                        sendDFImage(attachment, dfToSend);
                                        isFound = true;
                                        break;
                                    }
                                }
                                if (isFound) {
                                    break;
                                }
                            }
                        }
                    }
                    if(isFound) {
                        break;
                    }
                }
            }

            // Example: a draft whose RS event has an ID and all images submitted, with no DF
            // requests left to send, arrives here with both flags false and is removed.
            if(!isSubmittingData && !isFound)
            {
                draftArrayList.remove(draftToSend);
                MyApplication.getInstance().saveDraftList();
                // stay on the same index, the next draft has moved into it
                i--;
                continue;
            }


        }
        if(isFound)
        {
            // Blocks the repeating task's scan until a response handler clears the flag.
            isSubmitting = true;
        }

    }

    /**
     * Uploads one RS image as Base64 inside a JSON body to AttachFile, under the event ID that the
     * RS event request got back. On success the image is marked submitted and successfulHandler
     * moves on to the next item. On failure the RS request's retry count goes up and errorHandler
     * defers the next scan.
     */
    private void sendRSImage(final Attachment attachment, final RSRequest rsRequest)
    {
        String basicUrl =  Configurations.getConfigurations().getString("base_url_domain", "https://rsda.511ny.org/api/") + "ers/AttachFile";
        final String eventID = rsRequest.getEventID();
        if(eventID == null || eventID.isEmpty() || attachment == null)
            return;

        String path = attachment.getValue();
        byte[] rawData = Utilities.getImageRawDataByPath(MyApplication.getInstance().getApplicationContext(), attachment);

        String encodedValue = "";
        // If the image bytes can't be read, the value stays empty and the request is still sent
        // with an empty value field.
        if(rawData != null)
        {
            // Base64.DEFAULT puts line breaks into the encoded text.
            encodedValue = Base64.encodeToString(rawData, Base64.DEFAULT);
        }

        if(encodedValue == null)
            return;

        // Keeps only the file name: for "dir/sub/photo.jpg" the last '/' is at 7, giving
        // "photo.jpg"; a path with no '/' or one ending in '/' is kept whole.
        int index = path.lastIndexOf("/");
        if(index != -1 && index < path.length() -1)
            path = path.substring(index + 1);

        AttachFileRequest imageRequest = new AttachFileRequest();
        imageRequest.setExtension("rsda");
        // Long.parseLong needs the stored event ID, which is the server's response body, to be a
        // decimal integer in long range, or it throws NumberFormatException.
        imageRequest.setEventId(Long.parseLong(eventID));
        imageRequest.setValue(encodedValue);

        AttachFileMetaData metaData = new AttachFileMetaData();
        // Every attachment is labelled image/jpeg, whatever the file is.
        metaData.setContentType("image/jpeg");
        metaData.setDate(attachment.getDate());
        metaData.setName(path);

        imageRequest.setMetaData(metaData);

        Gson gson = new Gson();
        String requestBody = gson.toJson(imageRequest);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // With the image marked, the next scan moves on to the next unsent image or to the
                // DF requests.
                attachment.setSubmitted(true);
                rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                successfulHandler();
                Log.d("autoSubmit","submit RS image response:" + response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The image stays unsent, so a later scan picks it again; the retry count and
                // timestamp are saved by errorHandler.
                rsRequest.setRetryTimes(rsRequest.getRetryTimes() + 1);
                rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                errorHandler();
                Logger.d("autoSubmit","submit RS image error:" + error.toString());
            }
        };

        ServerDelegate.imageSubmissionRequest(basicUrl, requestBody, responseListener, errorListener);

    }

    /**
     * Posts the RS event's form parameters to SaveErsEvent. The response body becomes the event
     * ID, which lets the next scan upload the event's images.
     */
    private void sendSubmitRSEventRequest(final RSRequest rsRequest)
    {

        String basicUrl =  Configurations.getConfigurations().getString("base_url_domain", "https://rsda.511ny.org/api/") + "ers/SaveErsEvent";

        String params = Utilities.generateRSRequestParams(rsRequest);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before the body is checked, so the repeating task can scan again even
                // when no ID comes back.
                isSubmitting = false;
                try {
                    // A null or empty body leaves the event ID unset, so the next scan sends the
                    // event again. An empty ID would pass as sent, and sendRSImage could not send
                    // against it.
                    if(response != null && !response.isEmpty())
                    {
                        Log.d("autoSubmit","RS report response:" + response);
                        rsRequest.setEventID(response);
                        rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                        successfulHandler();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The event ID stays null, so this event is sent again after the refresh delay.
                rsRequest.setRetryTimes(rsRequest.getRetryTimes() + 1);
                rsRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                errorHandler();
                Logger.d("autoSubmit","submit RS core data error:" + error.toString());
            }
        };

        ServerDelegate.postStringRequest(basicUrl, params, responseListener, errorListener);
    }

    /**
     * Same upload as sendRSImage, but it uses the DF request's event ID, and its success and
     * failure update the DF request instead of the RS request.
     */
    private void sendDFImage(final Attachment attachment, final DFRequest dfRequest)
    {
        String basicUrl =  Configurations.getConfigurations().getString("base_url_domain", "https://rsda.511ny.org/api/") + "ers/AttachFile";
        final String eventID = dfRequest.getEventID();
        if(eventID == null || eventID.isEmpty() || attachment == null)
            return;

        String path = attachment.getValue();
        byte[] rawData = Utilities.getImageRawDataByPath(MyApplication.getInstance().getApplicationContext(), attachment);

        String encodedValue = "";
        if(rawData != null)
        {
            encodedValue = Base64.encodeToString(rawData, Base64.DEFAULT);
        }

        if(encodedValue == null)
            return;

        int index = path.lastIndexOf("/");
        if(index != -1 && index < path.length() -1)
            path = path.substring(index + 1);

        AttachFileRequest imageRequest = new AttachFileRequest();
        imageRequest.setExtension("rsda");
        imageRequest.setEventId(Long.parseLong(eventID));
        imageRequest.setValue(encodedValue);

        AttachFileMetaData metaData = new AttachFileMetaData();
        metaData.setContentType("image/jpeg");
        metaData.setDate(attachment.getDate());
        metaData.setName(path);

        imageRequest.setMetaData(metaData);

        Gson gson = new Gson();
        String requestBody = gson.toJson(imageRequest);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Once all images of this DF request are marked, the next scan moves to an earlier
                // DF request or removes the draft.
                attachment.setSubmitted(true);
                dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                successfulHandler();
                Logger.d("autoSubmit","submit df image response:" + response);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dfRequest.setRetryTimes(dfRequest.getRetryTimes() + 1);
                dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                errorHandler();
                Logger.d("autoSubmit","submit df image error:" + error.toString());
            }
        };

        ServerDelegate.imageSubmissionRequest(basicUrl, requestBody, responseListener, errorListener);

    }

    /**
     * Posts a DF request's parameters to the same SaveErsEvent endpoint as the RS event; a
     * non-empty response body becomes the DF request's event ID.
     */
    private void sendSubmitDFEventRequest(final DFRequest dfRequest)
    {

        String basicUrl =  Configurations.getConfigurations().getString("base_url_domain", "https://rsda.511ny.org/api/") + "ers/SaveErsEvent";

        String params = Utilities.generateDFRequestParams(dfRequest);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared here as for the RS event, so a null or empty body does not stop the
                // sender.
                isSubmitting = false;
                try {
                    if(response != null && !response.isEmpty())
                    {
                        Logger.d("df","submit core data response:" + response);
                        dfRequest.setEventID(response);
                        dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                        successfulHandler();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The event ID stays null, so a later scan picks this DF request again.
                dfRequest.setRetryTimes(dfRequest.getRetryTimes() + 1);
                dfRequest.setLastUpdateTimestamp(System.currentTimeMillis());
                errorHandler();
                Logger.d("df","submit core data error:" + error.toString());
            }
        };

        ServerDelegate.postStringRequest(basicUrl, params, responseListener, errorListener);
    }

    /**
     * Saves the new ID or submitted flag before anything else, clears the flag, and scans at once
     * so the next item goes without waiting for the refresh period; listeners are notified after
     * that scan has run.
     */
    private void successfulHandler()
    {
        MyApplication.getInstance().saveDraftList();
        isSubmitting = false;
        checkAndSubmitOfflineDraftRequest();
        fireSubmitOfflineDraftChanged();
    }

    /**
     * Unlike the success path it doesn't scan now: it posts the repeating task after the refresh
     * period (120000 ms by default), so the failed item is tried again only after that delay.
     */
    private void errorHandler()
    {
        MyApplication.getInstance().saveDraftList();
        isSubmitting = false;
        handler.postDelayed(runnable, Configurations.getConfigurations().getInt("submit_offline_draft_refresh_rate", 120) * 1000);
        fireSubmitOfflineDraftChanged();
    }

    /**
     * The first scan runs about 500 ms after this call, and the task then reposts itself every
     * refresh period.
     */
    public void start()
    {
        if (handler != null) {
            handler.postDelayed(runnable, 500);
        }
    }

    public void stop()
    {

    }

    /**
     * Skips a listener that is already registered (by equals), so each listener is notified once
     * per event.
     */
    public void addListener(SubmitOfflineDraftListener listener)
    {
        if(!SubmitOfflineDraftListeners.contains(listener))
            SubmitOfflineDraftListeners.add(listener);
    }

    public void removeListener(SubmitOfflineDraftListener listener)
    {
        SubmitOfflineDraftListeners.remove(listener);
    }

    /**
     * Called only from successfulHandler and errorHandler.
     */
    private void fireSubmitOfflineDraftChanged()
    {
        for(SubmitOfflineDraftListener listener: this.SubmitOfflineDraftListeners)
        {
            listener.submitOfflineDraftChanged();
        }
    }
}
