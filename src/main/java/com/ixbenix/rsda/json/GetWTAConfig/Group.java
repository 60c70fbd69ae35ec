/*
 * Read-only group settings. The selection limits and the sort order are primitive ints and
 * isPrimary is a primitive boolean, so none of them can be null.
 */
package com.ixbenix.rsda.json.GetWTAConfig;

/**
 * {"name":"Overall Status","sortOrder":1,"minSelectedItems":1,"maxSelectedItems":1,"isPrimary":true}.
 * The JSON key keeps the "is" prefix of isPrimary.
 */
public class Group {
    private String name;
    private int sortOrder;
    private int minSelectedItems;
    private int maxSelectedItems;
    private boolean isPrimary;

    public String getName() {
        return name;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getMinSelectedItems() {
        return minSelectedItems;
    }

    public int getMaxSelectedItems() {
        return maxSelectedItems;
    }

    public boolean getIsPrimary() {
        return isPrimary;
    }
}
