/*
 * The setters use camelCase names but assign the snake-case fields. Renaming a field changes its
 * JSON key, while the setter keeps its own name.
 */
package com.ixbenix.rsda.json;

/**
 * Snake case field names are the JSON keys, as in ErrorLogReport:
 * {"action":"<url>","action_desc":"<request body>","device_id":"...","message":"..."}.
 */
public class ExceptionReport {
    private String action;

    private String action_desc;

    private String device_id;

    private String message;

    public void setAction(String action) {
        this.action = action;
    }

    public void setActionDesc(String action_desc) {
        this.action_desc = action_desc;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
