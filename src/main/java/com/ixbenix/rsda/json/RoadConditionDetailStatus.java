/*
 * Pairs a status name with the group it belongs to; each field keeps its capitalised name as its
 * field-based JSON key and stays null until set.
 */
package com.ixbenix.rsda.json;

public class RoadConditionDetailStatus {
    private String GroupName;
    private String StatusName;

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public String getStatusName() {
        return StatusName;
    }

    public void setStatusName(String statusName) {
        StatusName = statusName;
    }
}
