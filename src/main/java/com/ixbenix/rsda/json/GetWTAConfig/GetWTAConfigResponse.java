/*
 * Top-level WTA config, read-only. Each status group pairs a Group with its statuses.
 */
package com.ixbenix.rsda.json.GetWTAConfig;

import java.util.ArrayList;

/**
 * {"statusGroups":[StatusGroup...],"areas":[Area...]}. Lists stay null when their key is absent.
 */
public class GetWTAConfigResponse {
    private ArrayList<StatusGroup> statusGroups;
    private ArrayList<Area> areas;

    public ArrayList<StatusGroup> getStatusGroups() {
        return statusGroups;
    }

    public ArrayList<Area> getAreas() {
        return areas;
    }
}
