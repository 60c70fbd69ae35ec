/*
 * RSEventDetailsActivity matches a stored major event against the config by its value text, not
 * its id. An event whose text has changed is therefore not restored.
 */
package com.ixbenix.rsda.json.GetErrConfig;

import java.io.Serializable;

/**
 * {"id":1,"value":"Spring Flood"}. Requests and drafts keep the chosen one, so it is
 * Serializable.
 */
public class MajorEvent implements Serializable {
    private int id;
    private String value;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
