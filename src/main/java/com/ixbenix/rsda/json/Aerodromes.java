/*
 * Serializable record of one named area on a roadway, with its latitude and longitude, a
 * last-updated value, two status strings and an overlap flag that defaults to false.
 */
package com.ixbenix.rsda.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Aerodromes implements Serializable {
    /**
     * Capitalised names such as AreaName match the JSON keys under Gson's default field-name
     * mapping, so renaming a field changes the key it reads.
     */
    private int Id;
    private String AreaName;
    private String RoadwayName;
    private double Latitude;
    private double Longitude;
    private long LastUpdated;
    /**
     * The keys "Primary Status" and "Secondary Conditions" contain a space, which no Java field
     * name can, so the annotations supply them.
     */
    @SerializedName("Primary Status")
    private String primaryStatus;
    @SerializedName("Secondary Conditions")
    private String secondaryConditions;

    /**
     * Starts false. The accessor pair is isOverLapped and setOverLapped, not getIsOverLapped.
     */
    private boolean isOverLapped = false;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getAreaName() {
        return AreaName;
    }

    public void setAreaName(String areaName) {
        AreaName = areaName;
    }

    public String getRoadwayName() {
        return RoadwayName;
    }

    public void setRoadwayName(String roadwayName) {
        RoadwayName = roadwayName;
    }

    public double getLatitude() {
        return Latitude;
    }

    public void setLatitude(double latitude) {
        Latitude = latitude;
    }

    public double getLongitude() {
        return Longitude;
    }

    public void setLongitude(double longitude) {
        Longitude = longitude;
    }

    public long getLastUpdated() {
        return LastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        LastUpdated = lastUpdated;
    }

    public String getPrimaryStatus() {
        return primaryStatus;
    }

    public void setPrimaryStatus(String primaryStatus) {
        this.primaryStatus = primaryStatus;
    }

    public String getSecondaryConditions() {
        return secondaryConditions;
    }

    public void setSecondaryConditions(String secondaryConditions) {
        this.secondaryConditions = secondaryConditions;
    }

    public boolean isOverLapped() {
        return isOverLapped;
    }

    public void setOverLapped(boolean overLapped) {
        isOverLapped = overLapped;
    }
}
