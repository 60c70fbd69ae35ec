/*
 * RSEventDetailsActivity stores value as the request's road status text and id as its road status
 * id. colour is kept as a raw string.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;

/**
 * {"id":7,"value":"Emergency Access Only","colour":"#RRGGBB"}.
 */
public class RoadStatus implements Serializable {
    private int id;
    private String value;
    private String colour;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public String getColour() {
        return colour;
    }
}
