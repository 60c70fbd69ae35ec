/*
 * Only selected can change after the object is built. id and sortOrder are boxed and may be null,
 * while isDefault is primitive. selected starts false until the app sets it.
 */
package com.ixbenix.rsda.json.GetWTAConfig;

/**
 * {"id":3,"statusName":"...","sortOrder":1,"colour":"#RRGGBB","isDefault":false}. sortOrder may
 * be null. selected is the app's own pick state; it is saved with the stored config too.
 */
public class Status {
    private Long id;
    private String statusName;
    private Integer sortOrder;
    private String colour;
    private boolean isDefault;
    /**
     * App-side state that is kept with the parsed object; setSelected is the only way it changes.
     */
    private boolean selected;

    public Long getId() {
        return id;
    }

    public String getStatusName() {
        return statusName;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public String getColour() {
        return colour;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
