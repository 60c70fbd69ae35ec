/*
 * Runs the sign-in screen: it checks that both fields are filled in, sends the trimmed credentials
 * through ServerDelegate, and on a non-empty token stores token, username and expiry in the
 * MyApplication singleton. Configuration flags then choose a chain of follow-up requests: WTA
 * config, which may lead on to ERS config, or ERS config directly, or straight to HomeActivity.
 * The progress dialog opens in doLoginAction and stays open along this chain until its last step
 * or any failure closes it. A separate guest path, through the close icon or the guest link, skips
 * sign-in when guest login is enabled and the user has signed in before.
 */
package com.ixbenix.rsda;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixbenix.rsda.json.GetErrConfig.GetErrConfigResponse;
import com.ixbenix.rsda.json.GetWTAConfig.GetWTAConfigResponse;
import com.ixbenix.rsda.json.LoginResponse;
import com.ixbenix.rsda.json.SMSLoginRequest;
import com.ixbenix.rsda.json.SMSLoginResponse;
import com.ixbenix.rsda.utilities.ServerDelegate;
import com.ixbenix.rsda.utilities.Utilities;

import java.io.UnsupportedEncodingException;

public class LoginActivity extends BaseActivity
{
    /**
     * Built from the runtime class, so a subclass would log under its own simple name.
     */
    private final String LOG_TAG = this.getClass().getSimpleName();


    private TextView tvLogin;
    private TextView tvAsGuest;
    private TextView tvIncorrectEmailPassword;
    private EditText etUserName;
    private EditText etPassword;

    /**
     * Both listeners are created in setupListener, so they stay null until onCreate has run.
     * loginErrorListener handles the authentication call and flags bad credentials on the fields;
     * errorListener handles the config calls and discards the stored session on a 4xx.
     */
    private Response.ErrorListener loginErrorListener;
    private Response.ErrorListener errorListener;
    /**
     * One instance is reused for every postLoginInfo call, and its fields are overwritten each
     * time.
     */
    private SMSLoginRequest smsLoginRequest= new SMSLoginRequest();
    /**
     * Captured in doLoginAction and read back in the login success callback, so the stored name is
     * the trimmed text at request time, even if the field is edited while the request is running.
     */
    private String username;

    @Override
    protected void onDestroy()
    {
        FlurryAgent.logEvent("Exit " + "Log_In page.");
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_login);

        FlurryAgent.logEvent("Enter " + "Log_In page.");

        tvLogin = (TextView) findViewById(R.id.tv_log_in);
        tvAsGuest = (TextView) findViewById(R.id.tv_as_guest);

        tvIncorrectEmailPassword = (TextView) findViewById(R.id.tv_incorrect_email_password);

        etUserName = (EditText) findViewById(R.id.et_user_name);
        etPassword = (EditText) findViewById(R.id.et_password);

        // Both conditions must hold. With EnableGuestLogin unset (default true) but
        // isLoggedinBefore false, as for a first-time user, the guest link is hidden. INVISIBLE
        // keeps its space in the layout.
        if(Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)
                && MyApplication.getInstance().isLoggedinBefore())
        {
            tvAsGuest.setVisibility(View.VISIBLE);
        }
        else
        {
            tvAsGuest.setVisibility(View.INVISIBLE);
        }

        setupListener();
    }

    private void setupListener()
    {
        ImageView ivClose = (ImageView)findViewById(R.id.iv_close);
        // Uses the same rule as the guest link, so the close icon and the guest link always appear
        // together.
        if(Configurations.getConfigurations().getBoolean("EnableGuestLogin", true)
                && MyApplication.getInstance().isLoggedinBefore())
        {
            ivClose.setVisibility(View.VISIBLE);
        }
        else
        {
            ivClose.setVisibility(View.INVISIBLE);
        }


        ivClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing the screen counts as continuing as a guest, exactly like tapping the
                // guest link.
                MyApplication.getInstance().setAsGuest(true);
                gotoHomePage();
            }
        });

        tvLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // No request is sent unless both fields are non-empty; checkValidation already
                // showed the warning.
                if(checkValidation())
                {
                    doLoginAction();
                }
            }
        });

        tvAsGuest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.getInstance().setAsGuest(true);
                gotoHomePage();
            }
        });

        // Sorts failures by type. A timeout or a status of 500 and up counts as server busy. A
        // status from 400 to 499 is shown as wrong credentials on the form. Any lower status shows
        // the raw body. With no response at all, the error message is shown, or a generic retry
        // text if there is none.
        loginErrorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error)
            {
                closeProgressDialog();
                if (error != null) {
                    if (error instanceof TimeoutError) {
                        showToastMessage(getString(R.string.server_busy));
                    } else if (error.networkResponse != null) {
                        try {
                            // The 500 test must come before the 400 test, because a 503 also
                            // passes ">= 400" and would otherwise be shown as bad credentials.
                            if (error.networkResponse.statusCode >= 500) {
                                showToastMessage(getString(R.string.server_busy));
                            } else if (error.networkResponse.statusCode >= 400) {
                                // Shows the inline error and tints both field backgrounds. The
                                // text watchers further down undo all three on the next edit.
                                tvIncorrectEmailPassword.setVisibility(View.VISIBLE);
                                etPassword.getBackground().setColorFilter(getResources().getColor(R.color.colorIncorrectEmailPassword), PorterDuff.Mode.SRC_ATOP);
                                etUserName.getBackground().setColorFilter(getResources().getColor(R.color.colorIncorrectEmailPassword), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                // Reached for statuses below 400, for example a 3xx. The response
                                // bytes are decoded as UTF-8 and shown as a toast.
                                String body = new String(error.networkResponse.data, "utf-8");
                                showToastMessage(body);
                            }
                        } catch (UnsupportedEncodingException e) {

                        }
                    }
                    else if (error.getMessage() != null)
                    {
                        showToastMessage(error.getMessage());
                    }
                    else
                    {
                        showToastMessage(getString(R.string.network_error_retry));
                    }
                } else {
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        };

        // Used for the WTA and ERS config requests, which run after the token has been saved. It
        // classifies errors the same way as loginErrorListener, except on a 4xx.
        errorListener = new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgressDialog();
                if (error != null) {
                    if (error instanceof TimeoutError) {
                        showToastMessage(getString(R.string.server_busy));
                    } else if (error.networkResponse != null) {
                        try {
                            if (error.networkResponse.statusCode >= 500) {
                                showToastMessage(getString(R.string.server_busy));
                            } else if (error.networkResponse.statusCode >= 400) {
                                // The dialog has an empty title and cannot be cancelled (false);
                                // only its OK button dismisses it.
                                showDialog("", getString(R.string.account_not_setup_error), getString(R.string.OK), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, false);
                                // Undoes what the login success path stored (token, username,
                                // expiry) and also resets the id, so a 4xx on a config call leaves
                                // the app with no signed-in session.
                                MyApplication.getInstance().setToken("");
                                MyApplication.getInstance().setUserName("");
                                MyApplication.getInstance().setId(0);
                                MyApplication.getInstance().setExpiresTime(0);

                            } else {
                                String body = new String(error.networkResponse.data, "utf-8");
                                showToastMessage(body);
                            }
                        } catch (UnsupportedEncodingException e) {

                        }
                    } else if (error.getMessage() != null) {
                        showToastMessage(error.getMessage());
                    } else {
                        showToastMessage(getString(R.string.network_error_retry));
                    }
                } else {
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        };

        // Editing either field clears the wrong-credentials state. Both fields are reset because
        // the error tinted both of them.
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tvIncorrectEmailPassword.setVisibility(View.INVISIBLE);
                etPassword.getBackground().setColorFilter(getResources().getColor(R.color.colorEditTextHintLightBlue), PorterDuff.Mode.SRC_ATOP);
                etUserName.getBackground().setColorFilter(getResources().getColor(R.color.colorEditTextHintLightBlue), PorterDuff.Mode.SRC_ATOP);
            }
        });

        etUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tvIncorrectEmailPassword.setVisibility(View.INVISIBLE);
                etPassword.getBackground().setColorFilter(getResources().getColor(R.color.colorEditTextHintLightBlue), PorterDuff.Mode.SRC_ATOP);
                etUserName.getBackground().setColorFilter(getResources().getColor(R.color.colorEditTextHintLightBlue), PorterDuff.Mode.SRC_ATOP);
            }
        });
    }

    private boolean checkUserNameValidation()
    {
        // Tests the raw length, so a value of only spaces passes here and is then trimmed to an
        // empty string in doLoginAction.
        if(etUserName.getText().length() == 0)
        {
            showToastMessage(getString(R.string.user_name_empty_warning));
            // Moves focus to the empty field so the user can type straight away.
            etUserName.requestFocus();
            return false;
        }
        return true;
    }

    private boolean checkPasswordValidation()
    {
        if(etPassword.getText().length() == 0)
        {
            showToastMessage(getString(R.string.password_empty_warning));
            etPassword.requestFocus();
            return false;
        }
        return true;
    }

    private boolean checkValidation()
    {
        // The username is checked first, so only one toast is shown and focus lands on the first
        // empty field.
        if(!checkUserNameValidation())
        {
            return false;
        }

        if(!checkPasswordValidation())
        {
            return false;
        }
        return true;
    }

    private void hideAllSoftKeyboard()
    {
        hideKeyboard(etPassword);
        hideKeyboard(etUserName);
    }

    private void doLoginAction()
    {
        // The connectivity check comes before showProgressDialog, so going offline never leaves a
        // dialog open.
        if (!Utilities.hasInternetConnectivity())
        {
            showToastMessage(getString(R.string.login_no_network));
            return;
        }
        // Both fields lose the keyboard, since focus may sit in either of them.
        hideAllSoftKeyboard();
        showProgressDialog();

        username = etUserName.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        // Uri.encode percent-encodes reserved characters, so for example "a&b" becomes "a%26b" and
        // cannot split the query into an extra parameter.
        String encodeUsername = Uri.encode(username);
        String encodePassword = Uri.encode(password);
        // Assembled as a query string that starts with "?". It is handed to
        // ServerDelegate.loginRequest as the params argument.
        String paramsBody = "?username=" + encodeUsername + "&password=" + encodePassword;

        // The endpoint name is appended directly to the configured base, so the base value needs
        // its trailing slash, as the default has.
        String loginUrl = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/") + "AuthenticateUser";

        sendLoginRequest(loginUrl, paramsBody);
    }

    private void sendLoginRequest(String url, String params)
    {
        ServerDelegate.loginRequest(url, params, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Only failure paths set this to false. They close the dialog once at the end,
                // while success paths leave it open for the chained requests.
                boolean success = true;
                try
                {
                    if (response != null)
                    {
                        // The body carries the session token, so it is not logged
                        Log.d(LOG_TAG, "response received");

                        Gson gson = new GsonBuilder().serializeNulls().create();
                        LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
                        String token = loginResponse.getToken();
                        long expires = loginResponse.getExpires();

                        // A missing or empty token counts as failure. Only the dialog is closed,
                        // and no toast is shown for this case.
                        if (token == null || token.isEmpty())
                        {
                            success = false;
                        }
                        else
                        {
                            MyApplication.getInstance().setToken(token);
                            MyApplication.getInstance().setUserName(username);
                            MyApplication.getInstance().setExpiresTime(expires);

                            // With EnableWTA (default true), WTA config is fetched and may chain
                            // to ERS config. When EnableSATFlow is also set, login info is posted
                            // right away, without waiting for the WTA result. Otherwise RS or DF
                            // (both default true here) fetch ERS config, and when all are off the
                            // app goes home at once.
                            if(Configurations.getConfigurations().getBoolean("EnableWTA", true))
                            {
                                getWTAConfigAction();
                                if(Configurations.getConfigurations().getBoolean("EnableSATFlow", false))
                                {
                                    postLoginInfo();
                                }
                            }
                            else if(Configurations.getConfigurations().getBoolean("EnableRS", true)
                                    || Configurations.getConfigurations().getBoolean("EnableDF", true))
                            {
                                getErsConfigAction();

                            }
                            else
                            {
                                closeProgressDialog();
                                gotoHomePage();
                            }
                        }
                    }
                    else
                    {
                        success = false;
                        showToastMessage(getString(R.string.network_error_retry));
                    }

                    if(!success)
                    {
                        closeProgressDialog();
                    }
                }
                catch (Exception ex)
                {
                    closeProgressDialog();
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        }, loginErrorListener);
    }

    private void postLoginInfo()
    {
        // Recreates the request object if the field has been cleared, so the calls below always
        // have a target.
        if(smsLoginRequest == null)
        {
            smsLoginRequest = new SMSLoginRequest();
        }

        // The request is filled only when both stored values are non-null; otherwise the values
        // left from an earlier call, or the defaults, are sent.
        if(MyApplication.getInstance().getUserName() !=null && MyApplication.getInstance().getToken() != null)
        {
            smsLoginRequest.setId(MyApplication.getInstance().getUserName());
            smsLoginRequest.setToken(MyApplication.getInstance().getToken());
            smsLoginRequest.setExpires(MyApplication.getInstance().getExpiresTime());
        }

        Gson gson = new GsonBuilder().serializeNulls().create();
        // Declared final because the anonymous request's getBody reads it after this method
        // returns.
        final String params = gson.toJson(smsLoginRequest);

        // The endpoint comes from the "sms_login_url" configuration key, with a built-in default.
        StringRequest request = new StringRequest(Request.Method.POST,Configurations.getConfigurations().getString("sms_login_url", "https://ta511-test.example/ext_api/ak-wta/sms/login_info?api_key=YOUR_API_KEY"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null)
                        {
                            try
                            {
                                Log.d("smsloginresponse", response);

                                Gson gson = new GsonBuilder().serializeNulls().create();
                                SMSLoginResponse smsLoginResponse = gson.fromJson(response, SMSLoginResponse.class);

                                // An id of 0 is treated as absent, so the stored id is kept
                                // unchanged.
                                if(smsLoginResponse.getId() != 0)
                                {
                                    MyApplication.getInstance().setId(smsLoginResponse.getId());
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures here are only logged and do not affect the login flow.
                    // String.valueOf turns a null message into the text "null" instead of
                    // throwing.
                    Log.d("smsloginerrorresposne", String.valueOf(error.getMessage()));
                }

            }){
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // String.getBytes with no argument uses the platform default charset, which is
                // UTF-8 on Android.
                return params.getBytes();
            }
        };

        int timeout = 500000;
        // DefaultRetryPolicy takes milliseconds, and 0 retries means the request is sent only
        // once.
        RetryPolicy policy = new DefaultRetryPolicy(timeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);

        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void gotoHomePage()
    {
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);

        // NEW_TASK together with CLEAR_TASK empties the task, so Back on the home screen cannot
        // return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
    }


    private void getWTAConfigAction()
    {
        showProgressDialog();

        Response.Listener<String> wtaConfigListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                boolean  success = true;
                try
                {
                    if (response != null)
                    {
                        Log.d("map","response:"+response);

                        Gson gson = new GsonBuilder().serializeNulls().create();
                        // The parsed result goes onto a public field of the application singleton,
                        // where it is null-checked and then saved with setWTAConfig.
                        MyApplication.getInstance().getWTAConfigResponse = gson.fromJson(response, GetWTAConfigResponse.class);

                        if (MyApplication.getInstance().getWTAConfigResponse != null)
                        {
                            // Runs between parsing and saving, so the string passed to
                            // setWTAConfig is serialized after sortGroupByOurConfig has run.
                            Utilities.sortGroupByOurConfig();
                            MyApplication.getInstance().setWTAConfig(gson.toJson(MyApplication.getInstance().getWTAConfigResponse));
                            // Set only after the config is saved. onCreate reads this flag to
                            // decide whether the guest options appear.
                            MyApplication.getInstance().setLoggedinBefore(true);

                            // Unlike the check in the login callback, RS and DF default to false
                            // here, so with both unset this path goes straight home.
                            if(Configurations.getConfigurations().getBoolean("EnableRS", false)
                                    || Configurations.getConfigurations().getBoolean("EnableDF", false))
                            {
                                getErsConfigAction();
                            }
                            else
                            {
                                closeProgressDialog();
                                gotoHomePage();
                            }
                        }
                        else
                        {
                            success = false;
                        }
                    }
                    else
                    {
                        success = false;
                    }

                    // Both the null-parse case and the null-response case end here with one toast
                    // and the dialog closed.
                    if(!success)
                    {
                        closeProgressDialog();
                        showToastMessage(getString(R.string.network_error_retry));
                    }

                }
                catch(Exception ex)
                {
                    closeProgressDialog();
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        };

        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/")
                + "wta/GetWTAConfig";
        ServerDelegate.getStringRequest(url, "", wtaConfigListener, errorListener);
    }

    private void getErsConfigAction()
    {
        showProgressDialog();
        String url = Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/")
                + "ers/GetErsConfig";

        sendGetErsConfigRequest(url);
    }

    private void sendGetErsConfigRequest(String url)
    {
        ServerDelegate.getStringRequest(url, "", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Closed before the response is parsed, so every outcome of this last step leaves
                // the dialog shut.
                closeProgressDialog();
                boolean success = true;
                try
                {
                    if (response != null)
                    {
                        Log.d("map","response:"+response);

                        Gson gson = new GsonBuilder().serializeNulls().create();
                        MyApplication.getInstance().getErrConfigResponse = gson.fromJson(response, GetErrConfigResponse.class);

                        if (MyApplication.getInstance().getErrConfigResponse != null)
                        {
                            // Runs before setErsConfig serializes the response, matching the order
                            // used for the WTA config.
                            Utilities.sortMajorEvent();
                            MyApplication.getInstance().setErsConfig(gson.toJson(MyApplication.getInstance().getErrConfigResponse));
                            MyApplication.getInstance().setLoggedinBefore(true);
                            gotoHomePage();
                            // finish also ends this activity explicitly, on top of the CLEAR_TASK
                            // flags set in gotoHomePage.
                            finish();
                        }
                        else
                        {
                            success = false;
                        }
                    }
                    else
                    {
                        success = false;
                    }

                    if(!success)
                    {
                        showToastMessage(getString(R.string.network_error_retry));
                    }
                }
                catch(Exception ex)
                {
                    showToastMessage(getString(R.string.network_error_retry));
                }
            }
        },errorListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Called on every resume, so the label also appears after returning to this screen.
        showVersion();
    }


    private void showVersion()

    {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            // For example, versionName "2.1" with versionCode 15 gives "v2.1b15".
            String versionName = "v" + pInfo.versionName+ "b"+versionCode;


            // Prefixes "T" when the configured base URL differs from the built-in default, so
            // "v2.1b15" becomes "Tv2.1b15".
            if(!Configurations.getConfigurations().getString("base_url_domain", "https://rsda.example/api/").equals("https://rsda.example/api/"))
            {
                versionName = "T" + versionName;
            }

            TextView tvVersion = (TextView) findViewById(R.id.tv_version);

            // Guards against a layout that has no tv_version view.
            if (tvVersion != null) {
                tvVersion.setText(versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
