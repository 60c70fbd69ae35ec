/*
 * Pairs a Group's settings with its statuses. Both fields are read-only and have no default value.
 */
package com.ixbenix.rsda.json.GetWTAConfig;

import java.util.ArrayList;

/**
 * {"group":Group,"statuses":[Status...]}.
 */
public class StatusGroup {
    private Group group;
    private ArrayList<Status> statuses;

    public Group getGroup() {
        return group;
    }

    public ArrayList<Status> getStatuses() {
        return statuses;
    }
}
