package com.ixbenix.rsda.json;

/**
 * Body of AuthenticateUser: {"token":"...","expires":123}. expires is a primitive, so a missing
 * key reads 0.
 */
public class LoginResponse {
    private String token;
    private long expires;

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }
}
