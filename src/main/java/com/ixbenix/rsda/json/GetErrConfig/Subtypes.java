/*
 * RSEventDetailsActivity stores value as the event subtype text and id as the subtype id.
 * Restoring a choice compares only the value text.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;

/**
 * {"id":1,"name":"...","value":"..."}.
 */
public class Subtypes implements Serializable {
    private int id;
    private String name;
    private String value;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
