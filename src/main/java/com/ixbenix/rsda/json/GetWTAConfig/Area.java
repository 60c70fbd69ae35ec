/*
 * name is the readable label and id is the key. Neither field has a setter.
 */
package com.ixbenix.rsda.json.GetWTAConfig;

/**
 * {"id":"north","name":"North"}. GetWTA's areaId refers to id, compared ignoring case.
 */
public class Area {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
