/*
 * Immutable point: the constructor's lowercase parameters fill the capitalised fields, and there
 * is no setter. Renaming a field would change its JSON key.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;

/**
 * Capitalised field names are the JSON keys, as in EventTuple's FromPoint and ToPoint:
 * {"Latitude":40.7,"Longitude":-73.9}.
 */
public class GPSPoint implements Serializable {
    private double Latitude;
    private double Longitude;

    public GPSPoint(double latitude, double longitude) {
        Latitude = latitude;
        Longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }
}
