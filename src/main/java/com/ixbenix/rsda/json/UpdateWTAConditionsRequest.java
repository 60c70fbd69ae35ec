/*
 * Request body for updating conditions: which WTA ids to change, which status ids to apply, a
 * timestamp, the user and comments. It is built through its setters and serialized with Gson.
 */
package com.ixbenix.rsda.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UpdateWTAConditionsRequest {
    /**
     * Both id lists start empty rather than null, so callers can add to the returned list
     * directly. Passing null to a setter removes that guarantee.
     */
    private ArrayList<Long> wtaIds = new ArrayList<Long>();
    private long timestamp;
    private ArrayList<Long> statusIds = new ArrayList<Long>();
    /**
     * Gson writes and reads this field under the key userId, not under the Java field name.
     */
    @SerializedName("userId")
    private String userIdentity;
    private String comments;

    public ArrayList<Long> getWtaIds() {
        return wtaIds;
    }

    public void setWtaIds(ArrayList<Long> wtaIds) {
        this.wtaIds = wtaIds;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<Long> getStatusIds() {
        return statusIds;
    }

    public void setStatusIds(ArrayList<Long> statusIds) {
        this.statusIds = statusIds;
    }

    public String getUserIdentity() {
        return userIdentity;
    }

    public void setUserIdentity(String userIdentity) {
        this.userIdentity = userIdentity;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
