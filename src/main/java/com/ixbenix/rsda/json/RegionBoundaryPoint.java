package com.ixbenix.rsda.json;

/**
 * A corner of a region box in regions_boundaries.json: {"lat":40.5,"lng":-74.3}.
 */
public class RegionBoundaryPoint {
    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
