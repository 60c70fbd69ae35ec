/*
 * Only comments can change after the object is built. lastUpdated and the entries of statuses are
 * boxed Longs, so they may be null and must be checked before unboxing.
 */
package com.ixbenix.rsda.json.GetWTA;

import java.util.ArrayList;

/**
 * {"wta":Wta,"statuses":[3,5],"comments":"...","lastUpdated":1700000000,"lastUpdatedBy":"..."}.
 * statuses holds GetWTAConfig status ids.
 */
public class Condition {
    private Wta wta;
    private ArrayList<Long> statuses;
    private String comments;
    private Long lastUpdated;
    private String lastUpdatedBy;

    public Wta getWta() {
        return wta;
    }

    public ArrayList<Long> getStatuses() {
        return statuses;
    }

    public String getComments() {
        return comments;
    }

    /**
     * The only setter, so a caller can edit the comment text of a condition it already holds.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }
}
