/*
 * Serializable holder for five lists read from one configuration response: damage features, road
 * statuses, types, sources and major events. Each list is set and read as a whole through its own
 * getter and setter pair, with nothing linking the lists to each other.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;
import java.util.ArrayList;

public class GetErrConfigResponse implements Serializable {
    /**
     * Every list stays null until its setter runs or a deserializer fills it, so readers must
     * allow for null. Getters return the stored list itself, so a caller's changes to it show up
     * in this object.
     */
    private ArrayList<DamageFeatures> damageFeatures;
    private ArrayList<RoadStatus> roadStatus;
    private ArrayList<Type> type;
    private ArrayList<Sources> sources;
    private ArrayList<MajorEvent> majorEvents;

    public ArrayList<DamageFeatures> getDamageFeatures() {
        return damageFeatures;
    }

    public void setDamageFeatures(ArrayList<DamageFeatures> damageFeatures) {
        this.damageFeatures = damageFeatures;
    }

    public ArrayList<RoadStatus> getRoadStatus() {
        return roadStatus;
    }

    public void setRoadStatus(ArrayList<RoadStatus> roadStatus) {
        this.roadStatus = roadStatus;
    }

    public ArrayList<Type> getType() {
        return type;
    }

    public void setType(ArrayList<Type> type) {
        this.type = type;
    }

    public ArrayList<Sources> getSources() {
        return sources;
    }

    public void setSources(ArrayList<Sources> sources) {
        this.sources = sources;
    }

    public ArrayList<MajorEvent> getMajorEvents() {
        return majorEvents;
    }

    public void setMajorEvents(ArrayList<MajorEvent> majorEvents) {
        this.majorEvents = majorEvents;
    }
}
