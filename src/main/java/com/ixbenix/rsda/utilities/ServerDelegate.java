/*
 * Builds Volley requests against the app's servers and adds each to the shared queue held by
 * MyApplication. Every request takes its auth header from getCommonHeader, and the JSON-body
 * requests also override getBody and the content type. The two POST string helpers wrap the
 * caller's error listener so each failure first goes to sendExceptionalReport. That method logs
 * the failure locally and posts a JSON report through volleyJsonObjectRequest, whose own failures
 * are only logged. Every request sets a 500 s timeout, and only image submission retries.
 */
package com.ixbenix.rsda.utilities;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.ixbenix.rsda.Configurations;
import com.ixbenix.rsda.MyApplication;
import com.ixbenix.rsda.json.AttachFileRequest;
import com.ixbenix.rsda.json.ExceptionReport;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServerDelegate {


    /**
     * Builds a query string of token, device ID, timestamp in seconds and app version, with no
     * leading ? or &. For example, 1234567890123 ms gives timestamp=1234567890. Values are
     * concatenated as they are, without URL encoding.
     */
    public static String getCommonUrlExtra(){
        String urlExtra;
        urlExtra = "tokenID="+ MyApplication.getInstance().getToken();
        urlExtra +="&uniqueID="+MyApplication.getInstance().getUniqueID();
        urlExtra += "&timestamp="+System.currentTimeMillis()/1000;
        urlExtra += "&appVersion="+MyApplication.getInstance().getAppVersion();
        return urlExtra;
    }

    /**
     * Returns a new mutable map on each call, so callers can add their own entries without
     * affecting other requests. Authorization is set to the raw token only when the token is
     * non-empty.
     */
    public static HashMap<String,String> getCommonHeader(){
        HashMap<String,String> headers = new HashMap<>();
        if (!MyApplication.getInstance().getToken().isEmpty()) {
            headers.put("Authorization", MyApplication.getInstance().getToken());
        }
        return headers;
    }

    /**
     * Sends a GET to url with param appended directly, so param must already carry any ? and
     * encoding. No common header is sent here, unlike the other requests.
     */
    public static void loginRequest(String url, String param, Response.Listener<String> responseListener, Response.ErrorListener errorListener) {
        Log.i("login", "Url:" + url);
        StringRequest strReq = new StringRequest(Request.Method.GET, url + param, responseListener, errorListener) {

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }
        };
        // The timeout is 50 * 10000 = 500000 ms with zero retries, so a failure is reported after
        // one attempt.
        strReq.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Same GET as loginRequest but with the common header; it returns the queued request object.
     */
    public static StringRequest getStringRequest(String url, String param, Response.Listener<String> responseListener, Response.ErrorListener errorListener){
        Log.i("getString", "Url:" + url + ",param:" + param);
        StringRequest strReq = new StringRequest(Request.Method.GET, url+param, responseListener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                return ServerDelegate.getCommonHeader();
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(strReq);
        return strReq;
    }

    /**
     * Sends param as the raw body, encoded with the platform default charset by String.getBytes,
     * and the headers also mark the device OS. The base class is given no body, so getBody
     * supplies it. The caller's listeners are used as they are, so failures here are not sent to
     * the logging server.
     */
    public static JsonObjectRequest volleyJsonObjectRequest(final int method, String url, final String param, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        Logger.i("JSON request", "Url:" + url + ",param:" + param);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, responseListener, errorListener) {
            @Override
            public byte[] getBody() {
                return param.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String,String> headers = ServerDelegate.getCommonHeader();
                headers.put("Content-Type", "application/json");
                headers.put("device_os", "android");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        return jsonObjReq;
    }

    /**
     * Builds the report URL from logging_url with one trailing slash stripped. For example, base/
     * becomes base/ext_api/ID/mobile_exception_report/submit?api_key=KEY. A lone / is kept because
     * of the length check.
     */
    private static void sendExceptionalReport(String action,String actionDesc,VolleyError error)
    {
        Logger.e("exception report",error.toString());
        String logUrl = Configurations.getConfigurations().getString("logging_url","https://logging.vendormobile.example");
        if (logUrl.endsWith("/") &&logUrl.length() >1)
        {
            logUrl = logUrl.substring(0,logUrl.length() -1);
        }
        String url = logUrl + "/ext_api/" + Configurations.getConfigurations().getString("app_identifier","")  + Constants.MOBILE_EXCEPTION_REPORT + "?api_key=" + Configurations.getConfigurations().getString("api_key","");
        Gson gson = new Gson();
        ExceptionReport report = new ExceptionReport();
        report.setAction(action);
        report.setActionDesc(actionDesc);
        report.setDeviceId(Utilities.getHashedDeviceID(MyApplication.getInstance().getApplicationContext()));
        // The message is the server's response body decoded as UTF-8 when there is one, and a
        // fixed auth or network label when there is no network response. A response with null data
        // leaves the message unset.
        if(error.networkResponse != null) {
            try {
                if (error.networkResponse.data != null) {
                    report.setMessage(new String(error.networkResponse.data, "utf-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else
        {
            if (error instanceof AuthFailureError) {
                report.setMessage("Auth failure error");
            }
            else
            {
                report.setMessage("Network error");
            }
        }
        String param = gson.toJson(report);
        // The JSON is written to the local log file before the upload, so it is kept even if the
        // report itself fails.
        Utilities.writeLogToFile(MyApplication.getInstance().getApplicationContext(),param);
        // Errors from this request only reach the logger, so a failing report never triggers
        // another report.
        ServerDelegate.volleyJsonObjectRequest(Request.Method.POST, url, param, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.d("exception report", "response=" + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d("exception report", "error="+error.toString());
            }
        });
    }

    public static void postStringRequest(final String url, final String param,
                                         Response.Listener<String> responseListener, final Response.ErrorListener errorListener) {
        Log.i("postString", "Url:" + url + ",param:" + param);
        // Wraps the caller's error listener: the failure is reported with the url as action and
        // the body as description, then forwarded if a listener was given. A null listener is
        // allowed.
        StringRequest strReq = new StringRequest(Request.Method.POST, url, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendExceptionalReport(url,param,error);
                if (errorListener != null)
                {
                    errorListener.onErrorResponse(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String,String> headers = ServerDelegate.getCommonHeader();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                return param.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Works like postStringRequest, but the error report carries a copy of the body with the
     * attachment value blanked. The request itself still sends the full param.
     */
    public static void imageSubmissionRequest(final String url, final String param,
                                         Response.Listener<String> responseListener, final Response.ErrorListener errorListener) {
        Log.i("imageSubmission", "Url:" + url + ",param:" + param);
        // The attachment value is stripped from what gets reported on error
        final String needSaveParams;
        if (param != null)
        {
            Gson gson = new Gson();
            // Parsed and re-serialized once up front, so the error path does not parse again. If
            // parsing yields null, toJson writes the JSON literal null.
            AttachFileRequest request = gson.fromJson(param, AttachFileRequest.class);
            if (request != null)
            {
                request.setValue("");
            }
            needSaveParams = gson.toJson(request);
        }
        else
        {
            needSaveParams = "";
        }
        StringRequest strReq = new StringRequest(Request.Method.POST, url, responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendExceptionalReport(url,needSaveParams,error);
                if (errorListener != null)
                {
                    errorListener.onErrorResponse(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String,String> headers = ServerDelegate.getCommonHeader();
                headers.put("Content-Type", "application/json");
                return headers;
            }

            @Override
            public byte[] getBody() {
                return param.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // Unlike the other requests, this one retries 3 times. With the default backoff multiplier
        // of 1, Volley doubles the timeout on each retry (500 s, 1000 s, 2000 s, 4000 s) and
        // resends the full body each time.
        strReq.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Fetches server configuration when configuration_url is set; an empty or missing URL sends
     * nothing. A non-null response is handed to Configurations.loadServerConfigurations, and
     * errors are only logged.
     */
    public static void getConfigurationsRequest() {
        String url = Configurations.getConfigurations().getString("configuration_url","");
        if (!url.isEmpty()) {
            Response.Listener<String> responseListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (response != null) {
                        Log.d("configuration", "response:" + response);
                        Configurations.loadServerConfigurations(response);
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (error != null) {
                        Log.d("configuration", "Error: " + error.getMessage());
                    }
                }
            };

            StringRequest strReq = new StringRequest(Request.Method.GET, url, responseListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = ServerDelegate.getCommonHeader();
                    headers.put("device_os", "android");
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }
            };

            strReq.setRetryPolicy(new DefaultRetryPolicy(50 * 10000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            MyApplication.getInstance().addToRequestQueue(strReq);
        }

    }


}
