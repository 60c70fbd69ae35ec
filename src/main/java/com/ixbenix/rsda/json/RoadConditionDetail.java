/*
 * Road condition entry with a description, roadway, last-updated text, a list of group/status
 * pairs, a numeric WTA id and free-form comments. It is filled by a field-name JSON mapping and
 * read back through plain getters and setters.
 */
package com.ixbenix.rsda.json;

import java.util.ArrayList;

public class RoadConditionDetail {
    /**
     * These field names keep their capital first letters. A field-name-based mapper such as Gson,
     * used elsewhere in this package, reads and writes them under exactly these keys, so renaming
     * a field changes its JSON key.
     */
    private String Description;
    private String Roadway;
    private String LastUpdated;
    private ArrayList<RoadConditionDetailStatus> Statuses;
    /**
     * Primitive long, so it reads 0 when the source gave no id, and it is never null.
     */
    private long WtaId;
    private String comments;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getRoadway() {
        return Roadway;
    }

    public void setRoadway(String roadway) {
        Roadway = roadway;
    }

    public String getLastUpdated() {
        return LastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        LastUpdated = lastUpdated;
    }

    public ArrayList<RoadConditionDetailStatus> getStatuses() {
        return Statuses;
    }

    public void setStatuses(ArrayList<RoadConditionDetailStatus> statuses) {
        Statuses = statuses;
    }

    public long getWtaId() {
        return WtaId;
    }

    public void setWtaId(long wtaId) {
        WtaId = wtaId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
