/*
 * Plain holder for an attachment upload: an extension string, an AttachFileMetaData object, the
 * long id of the event it belongs to and a value string. Each accessor only reads or replaces one
 * field.
 */
package com.ixbenix.rsda.json;

public class AttachFileRequest {
    private String extension;
    private AttachFileMetaData metaData;
    private long eventId;
    private String value;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public AttachFileMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(AttachFileMetaData metaData) {
        this.metaData = metaData;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
