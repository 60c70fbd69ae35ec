package com.ixbenix.rsda.json;

import java.io.Serializable;

/**
 * One end of a GetLocationInformation answer: {"PointName":"...","Offset":{"PointName":"..."}}.
 */
public class LocationPoint implements Serializable {
    private String PointName;

    private Offset Offset;

    public String getPointName() {
        return PointName;
    }

    public Offset getOffset() {
        return Offset;
    }
}
