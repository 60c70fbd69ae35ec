package com.ixbenix.rsda.json;

/**
 * Sent to sms_login_url as {"id":"<user name>","token":"...","expires":123}.
 */
public class SMSLoginRequest {
    private String id;
    private String token;
    private long expires;

    public void setId(String id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }
}
