package com.ixbenix.rsda.json;

/**
 * One mile marker: {"lat":40.7,"lng":-73.9,"reference":"I87 01231001"}.
 */
public class RegionDataFeature {
    private double lat;
    private double lng;
    private String reference;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getReference() {
        return reference;
    }
}
