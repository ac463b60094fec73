/*
 * A plain bean for one location fix. The two-argument constructor tags the fix with a device id
 * and copies its time (epoch milliseconds into a Date), latitude and longitude. The empty
 * constructor and the setters let a caller rebuild a Position field by field.
 */
package com.alvatia.infocare;

import android.location.Location;

import java.util.Date;

/**
 * One queued position: its row id, the device id it was taken for, its time and coordinates.
 */
public class Position {

    public Position() {
    }

    public Position(String deviceId, Location location) {
        this.deviceId = deviceId;
        time = new Date(location.getTime());
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    /**
     * Neither constructor sets the id, so it stays 0 until setId is called.
     */
    private long id;
    private String deviceId;
    private Date time;
    private double latitude;
    private double longitude;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
