/*
 * id is a primitive long, but reporting is a Boolean. A caller must check reporting for null
 * before using it as a boolean.
 */
package com.ixbenix.rsda.json.GetWTA;

/**
 * The wta block of a Condition: {"id":12,"roadway":"...","description":"...","reporting":true}.
 * reporting may be null.
 */
public class Wta {
    private long id;
    private String roadway;
    private String description;
    private Boolean reporting;

    public long getId() {
        return id;
    }

    public String getRoadway() {
        return roadway;
    }

    public String getDescription() {
        return description;
    }

    public Boolean getReporting() {
        return reporting;
    }
}
