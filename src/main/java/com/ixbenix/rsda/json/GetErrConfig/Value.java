/*
 * One choice in a DamageFeatures checklist: an id together with its display label.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;

/**
 * One assessment choice of a damage feature: {"id":1,"value":"Minor"}.
 */
public class Value implements Serializable {
    private int id;
    private String value;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
