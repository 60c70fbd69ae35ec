/*
 * Read-only config entry. subtype is a name string rather than an id, and value has no default, so
 * it may be null.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * {"subtype":"Pothole","value":[{"id":1,"value":"Minor"}]}. value is the assessment checklist.
 */
public class DamageFeatures implements Serializable {
    private String subtype;
    private ArrayList<Value> value;

    public String getSubtype() {
        return subtype;
    }

    public ArrayList<Value> getValue() {
        return value;
    }
}
