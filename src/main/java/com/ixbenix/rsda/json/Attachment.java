/*
 * Serializable, so a draft can be stored together with its photos. name has a setter but no
 * getter.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;

/**
 * One photo of a report, kept with its draft. value is the local file path, date the watermark
 * time, and submitted turns true once AttachFile has accepted it.
 */
public class Attachment implements Serializable {
    private String value;
    private String date;
    private String name;
    /**
     * Starts false for a new photo and is set only through setSubmitted.
     */
    private boolean submitted = false;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }
}
