/*
 * subtypes may be null. RSEventDetailsActivity skips such a type and keeps looking for another
 * type with the road status id.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An event type (15 road status, 14 damage feature) with its subtypes:
 * {"id":14,"subtypes":[{"id":1,"name":"...","value":"..."}]}.
 */
public class Type implements Serializable {
    private int id;
    private ArrayList<Subtypes> subtypes;

    public int getId() {
        return id;
    }

    public ArrayList<Subtypes> getSubtypes() {
        return subtypes;
    }
}
