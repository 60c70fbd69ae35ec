package com.ixbenix.rsda.json;

/**
 * {"id":123}. A missing id reads 0, which the caller treats as no id.
 */
public class SMSLoginResponse {
    private int id;

    public int getId() {
        return id;
    }
}
