/*
 * Mutable, Serializable record: road and location text, a damage feature name and id, assessment
 * id and text lists, attachments, two comments, a linked event id, associated RS endpoints and
 * polyline, start and end points, a snapshot path, a MajorEvent, an event id, a last update time
 * and a retry count. copyFromOtherDF fills this object from another one. Three clear methods reset
 * it in narrowing scopes: clear resets everything, clearExceptRSAssociation keeps the link and RS
 * association fields, and clearExceptRSAssociationAndLocation also keeps road, location, points
 * and snapshot path.
 */
package com.ixbenix.rsda.json;

import com.ixbenix.rsda.json.GetErrConfig.MajorEvent;

import java.io.Serializable;
import java.util.ArrayList;

public class DFRequest implements Serializable {
    private String roadName;

    private String locationInfo;

    private String createdTimestamp;

    /**
     * Null and 0 are the unset values, and every clear method puts these two back.
     */
    private String dfDamageFeature = null;
    private int dfDamageFeatureId = 0;
    /**
     * Either list may be null. copyFromOtherDF gives this object fresh lists, while the setters
     * store the caller's list itself.
     */
    private ArrayList<Integer> dfAssessmentIds;
    private ArrayList<String> dfAssessments;


    private ArrayList<Attachment> attachment;

    private String damageAssessmentComment = null;

    private String secondComment;

    // used to the Event ID which are linked
    private String linkedEventId = null;

    // related RecordedSegment who are linked
    private GPSPoint associateRSFromLatLng = null;

    /**
     * Together with associateRSFromLatLng, associateRSPolyline and linkedEventId, this is kept by
     * both partial clear methods and reset only by clear.
     */
    private GPSPoint associateRSToLatLng = null;

    private String associateRSPolyline = null;

    /**
     * startPoint and toPoint survive clearExceptRSAssociationAndLocation but are reset by the
     * other two clear methods.
     */
    private GPSPoint startPoint;

    private GPSPoint toPoint;

    private String snapshotFilePath;

    /**
     * Holds the nested GetErrConfig.MajorEvent object; copyFromOtherDF shares this reference
     * rather than copying the object.
     */
    private MajorEvent majorEvent;

    private String eventID = null;

    /**
     * Copied by copyFromOtherDF and reset to 0 by every clear method, as retryTimes below is.
     */
    private long lastUpdateTimestamp = 0;

    private int retryTimes = 0;

    /**
     * Requires a non-null source, since every step calls its getters. Strings, numbers and
     * GPSPoint or MajorEvent references are assigned directly, so both objects then share the same
     * point and event objects. A list is copied into a new ArrayList only when the source list is
     * non-null. If this object holds attachments [a] and the source holds null, this object keeps
     * [a]. Elements inside copied lists are shared, not duplicated.
     */
    public void copyFromOtherDF(DFRequest otherDFRequest) {
        this.createdTimestamp = otherDFRequest.getCreatedTimestamp();

        this.roadName = otherDFRequest.getRoadName();

        this.locationInfo = otherDFRequest.getLocationInfo();

        this.dfDamageFeature = otherDFRequest.getDfDamageFeature();

        this.dfDamageFeatureId = otherDFRequest.getDfDamageFeatureId();

        if(null != otherDFRequest.getDfAssessmentIds()) {
            dfAssessmentIds = new ArrayList<>();
            dfAssessmentIds.addAll(otherDFRequest.getDfAssessmentIds());
        }

        if(null != otherDFRequest.getDfAssessments()) {
            dfAssessments = new ArrayList<>();
            dfAssessments.addAll(otherDFRequest.getDfAssessments());
        }

        if(null != otherDFRequest.getAttachment()) {
            attachment = new ArrayList<>();
            attachment.addAll(otherDFRequest.getAttachment());
        }

        this.damageAssessmentComment = otherDFRequest.getDamageAssessmentComment();

        this.secondComment = otherDFRequest.getSecondComment();

        setStartPoint(otherDFRequest.getStartPoint());
        setToPoint(otherDFRequest.getToPoint());

        this.linkedEventId = otherDFRequest.getLinkedEventId();

        this.associateRSFromLatLng  = otherDFRequest.getAssociateRSFromLatLng();

        this.associateRSToLatLng = otherDFRequest.getAssociateRSToLatLng();

        this.associateRSPolyline = otherDFRequest.getAssociateRSPolyline();

        this.snapshotFilePath = otherDFRequest.getSnapshotFilePath();

        this.majorEvent = otherDFRequest.getMajorEvent();

        this.eventID = otherDFRequest.getEventID();

        this.lastUpdateTimestamp = otherDFRequest.getLastUpdateTimestamp();

        this.retryTimes = otherDFRequest.getRetryTimes();
    }

    /**
     * Empties each list before dropping it. A list passed in through a setter is the caller's own
     * object, so the caller sees it become empty too. Lists built by copyFromOtherDF belong to
     * this object alone, so clearing a copy leaves the source intact.
     */
    public void clear() {
        this.createdTimestamp = null;
        this.roadName = null;
        this.locationInfo = null;
        this.dfDamageFeature = null;
        this.dfDamageFeatureId = 0;
        if(null != dfAssessmentIds) {
            dfAssessmentIds.clear();
            dfAssessmentIds = null;
        }
        if(null != dfAssessments) {
            dfAssessments.clear();
            dfAssessments = null;
        }

        if(null != attachment) {
            attachment.clear();
            attachment = null;
        }

        this.damageAssessmentComment = null;
        this.secondComment = null;

        this.startPoint = null;
        this.toPoint = null;

        this.linkedEventId = null;
        this.associateRSFromLatLng  = null;
        this.associateRSToLatLng = null;
        this.associateRSPolyline = null;

        this.snapshotFilePath = null;
        this.majorEvent = null;

        this.eventID = null;
        this.lastUpdateTimestamp = 0;
        this.retryTimes = 0;
    }

    /**
     * Resets the same fields as clear except linkedEventId and the three associateRS fields, which
     * keep their values.
     */
    public void clearExceptRSAssociation() {
        this.createdTimestamp = null;
        this.roadName = null;
        this.locationInfo = null;
        this.dfDamageFeature = null;
        this.dfDamageFeatureId = 0;
        if(null != dfAssessmentIds) {
            dfAssessmentIds.clear();
            dfAssessmentIds = null;
        }
        if(null != dfAssessments) {
            dfAssessments.clear();
            dfAssessments = null;
        }

        if(null != attachment) {
            attachment.clear();
            attachment = null;
        }

        this.damageAssessmentComment = null;
        this.secondComment = null;

        this.startPoint = null;
        this.toPoint = null;

        this.snapshotFilePath = null;
        this.majorEvent = null;

        this.eventID = null;
        this.lastUpdateTimestamp = 0;
        this.retryTimes = 0;
    }

    /**
     * Keeps everything clearExceptRSAssociation keeps, and also leaves roadName, locationInfo,
     * startPoint, toPoint and snapshotFilePath untouched. It resets only the damage details,
     * comments, major event, event id, timestamps and retry count.
     */
    public void clearExceptRSAssociationAndLocation() {
        this.createdTimestamp = null;
        this.dfDamageFeature = null;
        this.dfDamageFeatureId = 0;
        if(null != dfAssessmentIds) {
            dfAssessmentIds.clear();
            dfAssessmentIds = null;
        }
        if(null != dfAssessments) {
            dfAssessments.clear();
            dfAssessments = null;
        }

        if(null != attachment) {
            attachment.clear();
            attachment = null;
        }

        this.damageAssessmentComment = null;
        this.secondComment = null;

        this.majorEvent = null;

        this.eventID = null;
        this.lastUpdateTimestamp = 0;
        this.retryTimes = 0;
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

    public String getDfDamageFeature() {
        return dfDamageFeature;
    }

    public void setDfDamageFeature(String dfDamageFeature) {
        this.dfDamageFeature = dfDamageFeature;
    }

    public int getDfDamageFeatureId() {
        return dfDamageFeatureId;
    }

    public void setDfDamageFeatureId(int dfDamageFeatureId) {
        this.dfDamageFeatureId = dfDamageFeatureId;
    }

    /**
     * Returns the live list, so changes made through it alter this object and are emptied by any
     * clear method.
     */
    public ArrayList<Attachment> getAttachment() {
        return attachment;
    }

    public void setAttachment(ArrayList<Attachment> attachment) {
        this.attachment = attachment;
    }

    public String getDamageAssessmentComment() {
        return damageAssessmentComment;
    }

    public void setDamageAssessmentComment(String damageAssessmentComment) {
        this.damageAssessmentComment = damageAssessmentComment;
    }

    public String getSecondComment() {
        return secondComment;
    }

    public void setSecondComment(String secondComment) {
        this.secondComment = secondComment;
    }

    public String getLinkedEventId() {
        return linkedEventId;
    }

    public void setLinkedEventId(String linkedEventId) {
        this.linkedEventId = linkedEventId;
    }

    public ArrayList<Integer> getDfAssessmentIds() {
        return dfAssessmentIds;
    }

    public void setDfAssessmentIds(ArrayList<Integer> dfAssessmentIds) {
        this.dfAssessmentIds = dfAssessmentIds;
    }

    public ArrayList<String> getDfAssessments() {
        return dfAssessments;
    }

    public void setDfAssessments(ArrayList<String> dfAssessments) {
        this.dfAssessments = dfAssessments;
    }

    public GPSPoint getAssociateRSFromLatLng() {
        return associateRSFromLatLng;
    }

    public void setAssociateRSFromLatLng(GPSPoint associateRSFromLatLng) {
        this.associateRSFromLatLng = associateRSFromLatLng;
    }

    public GPSPoint getAssociateRSToLatLng() {
        return associateRSToLatLng;
    }

    public void setAssociateRSToLatLng(GPSPoint associateRSToLatLng) {
        this.associateRSToLatLng = associateRSToLatLng;
    }

    public String getAssociateRSPolyline() {
        return associateRSPolyline;
    }

    public void setAssociateRSPolyline(String associateRSPolyline) {
        this.associateRSPolyline = associateRSPolyline;
    }

    public String getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(String createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public GPSPoint getStartPoint() {
        return startPoint;
    }

    /**
     * Stores the reference as given. copyFromOtherDF goes through this setter for the start point
     * and through setToPoint for the end point, so logic added to either setter also runs on
     * copies.
     */
    public void setStartPoint(GPSPoint startPoint) {
        this.startPoint = startPoint;
    }

    public GPSPoint getToPoint() {
        return toPoint;
    }

    public void setToPoint(GPSPoint toPoint) {
        this.toPoint = toPoint;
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
