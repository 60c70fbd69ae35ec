/*
 * Serializable pair of a subtype string and a list of MetaData values. The list is null until set,
 * and the getter returns it without copying.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;
import java.util.ArrayList;

public class ErrDamageFeature implements Serializable{
    private String subtype;
    private ArrayList<MetaData> value;

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public ArrayList<MetaData> getValue() {
        return value;
    }

    public void setValue(ArrayList<MetaData> value) {
        this.value = value;
    }
}
