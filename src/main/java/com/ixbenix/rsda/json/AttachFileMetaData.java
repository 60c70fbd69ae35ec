/*
 * Write-only model: it has setters and no getters, so code fills it in and then sends it out as
 * the metaData JSON.
 */
package com.ixbenix.rsda.json;

/**
 * The metaData block of an AttachFile request: {"contentType":"image/jpeg","date":"...","name":"x.jpg"}.
 */
public class AttachFileMetaData {
    private String contentType;
    private String date;
    private String name;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setName(String name) {
        this.name = name;
    }
}
