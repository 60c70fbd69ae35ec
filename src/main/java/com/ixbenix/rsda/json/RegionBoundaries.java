/*
 * Holds a title and two RegionBoundaryPoint values, sw and ne, through plain accessors. There are
 * no checks between the two points, and every field stays null until set.
 */
package com.ixbenix.rsda.json;

public class RegionBoundaries {
    private RegionBoundaryPoint sw;
    private RegionBoundaryPoint ne;
    private String title;

    public RegionBoundaryPoint getSw() {
        return sw;
    }

    public void setSw(RegionBoundaryPoint sw) {
        this.sw = sw;
    }

    public RegionBoundaryPoint getNe() {
        return ne;
    }

    public void setNe(RegionBoundaryPoint ne) {
        this.ne = ne;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
