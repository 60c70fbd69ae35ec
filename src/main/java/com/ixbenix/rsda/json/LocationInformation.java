/*
 * Serializable pair of from and to LocationPoint values plus a polyline string, with capitalised
 * field names. EventTuple holds the same three fields but uses GPSPoint for the points.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;

public class LocationInformation implements Serializable {

    private LocationPoint FromPoint;

    private LocationPoint ToPoint;

    private String Polyline;

    public LocationPoint getFromPoint() {
        return FromPoint;
    }

    public void setFromPoint(LocationPoint fromPoint) {
        FromPoint = fromPoint;
    }

    public LocationPoint getToPoint() {
        return ToPoint;
    }

    public void setToPoint(LocationPoint toPoint) {
        ToPoint = toPoint;
    }

    public String getPolyline() {
        return Polyline;
    }

    public void setPolyline(String polyline) {
        Polyline = polyline;
    }
}
