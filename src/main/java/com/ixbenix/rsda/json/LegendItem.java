package com.ixbenix.rsda.json;

/**
 * One entry of the LegendBarItems list: {"name":"...","hexColor":"#RRGGBB","isDashBorder":false}.
 * As in RoadConditionStatusItem, the JSON key keeps the "is" prefix of the field.
 */
public class LegendItem {
    private String name;
    private String hexColor;
    private boolean isDashBorder;

    public String getName() {
        return name;
    }

    public String getHexColor() {
        return hexColor;
    }

    public boolean isDashBorder() {
        return isDashBorder;
    }
}
