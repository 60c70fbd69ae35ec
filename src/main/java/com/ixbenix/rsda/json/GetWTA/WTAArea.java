/*
 * conditions has no default value, so it may be null and callers check it before looping.
 */
package com.ixbenix.rsda.json.GetWTA;

import java.util.ArrayList;

/**
 * One element of the GetWTA array: {"areaId":"north","conditions":[Condition...]}.
 */
public class WTAArea {
    private String areaId;
    private ArrayList<Condition> conditions;

    public String getAreaId() {
        return areaId;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }
}
