/*
 * Serializable event record: id, type and subtype with a type id, roadway name, polyline, from and
 * to points, a major event name and id, extensions, linked event numbers, start and creation times
 * and the creator agency. Fields use capitalised names to match their JSON keys. The exceptions
 * are startDate and createdOn, which keep lower-case Java names and take their keys from
 * annotations.
 */
package com.ixbenix.rsda.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class EventTuple implements Serializable {
    private int Id = 0;
    private String Type;

    private String SubType;

    private String RoadwayName;

    private String Polyline;

    private GPSPoint FromPoint;

    private GPSPoint ToPoint;

    /**
     * Holds only the name as a String, with its number in MajorEventId, whereas DFRequest holds a
     * whole MajorEvent object.
     */
    private String MajorEvent;

    private int MajorEventId;

    private int TypeId = 0;

    /**
     * Field and type share the name Extensions. Java tells them apart by context, so the accessor
     * signatures still refer to the class.
     */
    private Extensions Extensions;

    /**
     * Null when not set. The elements are plain integers, not EventTuple objects.
     */
    private ArrayList<Integer> LinkedEvents;

    /**
     * The annotation keeps the JSON key "StartDate" while the field itself is lower-case;
     * createdOn below does the same for "CreatedOn".
     */
    @SerializedName("StartDate")
    private long startDate;

    @SerializedName("CreatedOn")
    private long createdOn;

    private String CreatorAgency;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getSubType() {
        return SubType;
    }

    public void setSubType(String subType) {
        SubType = subType;
    }

    public String getRoadwayName() {
        return RoadwayName;
    }

    public void setRoadwayName(String roadwayName) {
        RoadwayName = roadwayName;
    }

    public String getPolyline() {
        return Polyline;
    }

    public void setPolyline(String polyline) {
        Polyline = polyline;
    }

    public GPSPoint getFromPoint() {
        return FromPoint;
    }

    public void setFromPoint(GPSPoint fromPoint) {
        FromPoint = fromPoint;
    }

    public GPSPoint getToPoint() {
        return ToPoint;
    }

    public void setToPoint(GPSPoint toPoint) {
        ToPoint = toPoint;
    }

    public String getMajorEvent() {
        return MajorEvent;
    }

    public void setMajorEvent(String majorEvent) {
        MajorEvent = majorEvent;
    }

    public int getMajorEventId() {
        return MajorEventId;
    }

    public void setMajorEventId(int majorEventId) {
        MajorEventId = majorEventId;
    }

    public int getTypeId() {
        return TypeId;
    }

    public void setTypeId(int typeId) {
        TypeId = typeId;
    }

    public Extensions getExtensions() {
        return Extensions;
    }

    public void setExtensions(Extensions extensions) {
        Extensions = extensions;
    }

    public ArrayList<Integer> getLinkedEvents() {
        return LinkedEvents;
    }

    public void setLinkedEvents(ArrayList<Integer> linkedEvents) {
        LinkedEvents = linkedEvents;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatorAgency() {
        return CreatorAgency;
    }

    public void setCreatorAgency(String creatorAgency) {
        CreatorAgency = creatorAgency;
    }
}
