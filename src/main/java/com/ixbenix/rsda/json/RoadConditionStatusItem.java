/*
 * Describes one status group for selection: its name, whether more than one status may be picked
 * and the placeholder text to show.
 */
package com.ixbenix.rsda.json;

public class RoadConditionStatusItem {
    private String groupName;
    /**
     * Defaults to false, meaning single selection. A field-based mapper uses the key
     * isMultiSelection, while the accessors drop the "is" prefix in the setter name.
     */
    private boolean isMultiSelection;
    private String placeholder;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isMultiSelection() {
        return isMultiSelection;
    }

    public void setMultiSelection(boolean multiSelection) {
        isMultiSelection = multiSelection;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }
}
