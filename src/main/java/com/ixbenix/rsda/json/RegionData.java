package com.ixbenix.rsda.json;

import java.util.ArrayList;

/**
 * The mile markers of one region, read from assets/regions/<n>.json:
 * {"features":[{"lat":40.7,"lng":-73.9,"reference":"I87 01231001"}]}.
 */
public class RegionData {
    private ArrayList<RegionDataFeature> features;

    public ArrayList<RegionDataFeature> getFeatures() {
        return features;
    }
}
