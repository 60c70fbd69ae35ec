/*
 * Read-only model with no setters. Neither list has a default, so either may be null and readers
 * check before using it.
 */
package com.ixbenix.rsda.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The rsda block of an event's Extensions: {"roadstatus":["7"],"attachment":[{"name":"x.jpg","date":"..."}]}.
 * Road status ids are kept as strings; only the size of attachment is read.
 */
public class ExtensionRsda implements Serializable {
    private ArrayList<String> roadstatus;
    private ArrayList<Attachment> attachment;

    public ArrayList<String> getRoadstatus() {
        return roadstatus;
    }

    public ArrayList<Attachment> getAttachment() {
        return attachment;
    }
}
