/*
 * Serializable record of one road-status report: road name and status, event subtype with numeric
 * ids, comments, attachments, start and end GPS points, a major event and delivery bookkeeping
 * (event id, last update time and retry count). Besides the plain accessors, clearData resets
 * every field so one instance can be reused for the next report. copyFromOtherRS loads all fields
 * from another request, so a working copy can be taken before the source is cleared.
 */
package com.ixbenix.rsda.json;

import com.ixbenix.rsda.json.GetErrConfig.MajorEvent;

import java.io.Serializable;
import java.util.ArrayList;

public class RSRequest implements Serializable {
    private String roadName;
    private String eventSubtype;
    private String roadStatus;
    private ArrayList<Attachment> attachment;
    private String eventDetailComment;
    private String addPhotoComment;
    private int rsEventSubtypeId;
    private int rsRoadStatusId;
    private String locationInfo;
    private GPSPoint startPoint;
    private GPSPoint toPoint;
    /**
     * Null means no creation time has been recorded yet; clearData puts it back to null.
     */
    private String createdTimestamp = null;
    private String snapshotFilePath;
    private MajorEvent majorEvent;
    /**
     * Stays null until an id is set, and clearData and copyFromOtherRS both reset or overwrite it.
     */
    private String eventID = null;
    /**
     * Zero stands for no update yet, and clearData restores it together with the retry count
     * below.
     */
    private long lastUpdateTimestamp = 0;
    private int retryTimes = 0;

    public String getEventSubtype() {
        return eventSubtype;
    }

    public void setEventSubtype(String eventSubtype) {
        this.eventSubtype = eventSubtype;
    }

    public String getRoadStatus() {
        return roadStatus;
    }

    public void setRoadStatus(String roadStatus) {
        this.roadStatus = roadStatus;
    }

    public ArrayList<Attachment> getAttachment() {
        return attachment;
    }

    public void setAttachment(ArrayList<Attachment> attachment) {
        this.attachment = attachment;
    }

    public String getEventDetailComment() {
        return eventDetailComment;
    }

    public void setEventDetailComment(String eventDetailComment) {
        this.eventDetailComment = eventDetailComment;
    }

    public String getAddPhotoComment() {
        return addPhotoComment;
    }

    public void setAddPhotoComment(String addPhotoComment) {
        this.addPhotoComment = addPhotoComment;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public String getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public int getRsEventSubtypeId() {
        return rsEventSubtypeId;
    }

    public void setRsEventSubtypeId(int rsEventSubtypeId) {
        this.rsEventSubtypeId = rsEventSubtypeId;
    }

    public int getRsRoadStatusId() {
        return rsRoadStatusId;
    }

    public void setRsRoadStatusId(int rsRoadStatusId) {
        this.rsRoadStatusId = rsRoadStatusId;
    }

    public GPSPoint getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(GPSPoint startPoint) {
        this.startPoint = startPoint;
    }

    public GPSPoint getToPoint() {
        return toPoint;
    }

    public void setToPoint(GPSPoint toPoint) {
        this.toPoint = toPoint;
    }

    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(String createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public String getSnapshotFilePath() {
        return snapshotFilePath;
    }

    public void setSnapshotFilePath(String snapshotFilePath) {
        this.snapshotFilePath = snapshotFilePath;
    }

    public MajorEvent getMajorEvent() {
        return majorEvent;
    }

    public void setMajorEvent(MajorEvent majorEvent) {
        this.majorEvent = majorEvent;
    }

    /**
     * Ids go to -1 rather than the 0 a new instance starts with, so a cleared request can be told
     * apart from a fresh one by these two fields. The attachment list is emptied before being
     * dropped, which also empties it for any other object that holds the same list, for example
     * one passed in through setAttachment.
     */
    public void clearData(){
        this.roadName = null;
        this.eventSubtype = null;
        this.rsEventSubtypeId = -1;
        this.rsRoadStatusId = -1;
        this.roadStatus = null;
        this.eventDetailComment = null;
        this.addPhotoComment = null;
        this.locationInfo = null;
        if (this.attachment != null){
            this.attachment.clear();
            this.attachment = null;
        }
        this.startPoint = null;
        this.toPoint = null;
        this.createdTimestamp = null;
        this.snapshotFilePath = null;
        this.majorEvent = null;
        this.eventID = null;
        this.lastUpdateTimestamp = 0;
        this.retryTimes = 0;
    }

    /**
     * Copies every field from rsRequest, and a null argument throws NullPointerException on the
     * first line. Strings, GPS points and the major event are shared by reference. The attachment
     * list is the one field handled differently, as the next step shows.
     */
    public void copyFromOtherRS(RSRequest rsRequest){
        this.roadName = rsRequest.getRoadName();
        this.eventSubtype = rsRequest.getEventSubtype();
        this.rsEventSubtypeId = rsRequest.rsEventSubtypeId;
        this.rsRoadStatusId = rsRequest.rsRoadStatusId;
        this.roadStatus = rsRequest.getRoadStatus();
        this.eventDetailComment = rsRequest.getEventDetailComment();
        this.addPhotoComment = rsRequest.getAddPhotoComment();
        this.locationInfo = rsRequest.getLocationInfo();
        // Attachments merge rather than replace. If the source has none, ours becomes null. If
        // ours is null, a new list gets the source items. Otherwise the source items are appended,
        // so [a] copied from [b] gives [a, b]. Call clearData first to get an exact copy.
        if (rsRequest.attachment == null){
            this.attachment = null;
        }else if (this.attachment == null){
            this.attachment = new ArrayList<Attachment>();
            this.attachment.addAll(rsRequest.attachment);
        }else{
            this.attachment.addAll(rsRequest.attachment);
        }
        // These points are the same objects as in the source, so a change to one is seen by both
        // requests.
        this.startPoint = rsRequest.startPoint;
        this.toPoint = rsRequest.toPoint;
        this.createdTimestamp = rsRequest.getCreatedTimestamp();
        this.snapshotFilePath = rsRequest.getSnapshotFilePath();
        this.majorEvent = rsRequest.getMajorEvent();
        this.eventID = rsRequest.getEventID();
        this.lastUpdateTimestamp = rsRequest.getLastUpdateTimestamp();
        this.retryTimes = rsRequest.getRetryTimes();
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }
}
