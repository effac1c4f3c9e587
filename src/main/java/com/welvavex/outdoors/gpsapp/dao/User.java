/*
 * Holds one user's identity, contact details and last reported tracking state (position, message,
 * SOS and low-battery flags, send interval, accuracy, fix type) as a mutable bean. Tracking data
 * counts as available once the last-update timestamp is non-zero. The location and message getters
 * report a developer issue through Debug when read before that, but still return the stored
 * values. The string timestamp setter turns UTC text into epoch milliseconds.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.debug.Debug;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class User {

    /**
     * Sentinel for a server id not yet assigned; the local id also starts at -1.
     */
    public static final int UNINITIALIZED = -1;

    /**
     * The pattern has no zone or fraction. DateFormat.parse(String) need not consume the whole
     * text, so anything after the seconds is ignored.
     */
    public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss";

    private int id = -1;
    private int serverId = UNINITIALIZED;

    private String name;
    /**
     * Zero means no update yet; isTrackingInfoAvailable depends on it, so an epoch-zero timestamp
     * reads as unavailable.
     */
    private long lastUpdateUTCTimestamp = 0;
    private double lastKnownLat;
    private double lastKnownLon;
    private String lastKnownMsg;
    private boolean sos;
    private boolean lowBattery;
    private String userName;
    private int lastKnownSendIntervalSeconds;
    private float lastKnownlocationAccuracy;
    private String email;
    private String phoneNum;
    private String lastKnownGpsFixType;
    /**
     * Starts true; only invalidate and markAsValid change it.
     */
    private boolean valid = true;
    private boolean socialTracking = false;

    public void setSocialTracking(boolean socialTracking) {
        this.socialTracking = socialTracking;
    }

    public boolean isSocialTracking() {
        return socialTracking;
    }

    public void invalidate() {
        valid = false;
    }

    public void markAsValid() {
        valid = true;
    }

    public boolean isValid() {
        return valid;
    }

    public void setId(int uid) {
        id = uid;
    }

    public int getId() {
        return id;
    }

    public void setServerId(int uid) {
        serverId = uid;
    }

    public int getServerId() {
        return serverId;
    }

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void setLastUpdateUTCTimestamp(String lastUpdateUTCTs)
            throws ParseException {
        // Strips one trailing 'Z' so the pattern matches. An empty string throws
        // StringIndexOutOfBoundsException here, and null throws NullPointerException.
        if (lastUpdateUTCTs.charAt(lastUpdateUTCTs.length() - 1) == 'Z') {
            lastUpdateUTCTs = lastUpdateUTCTs.substring(0,
                    lastUpdateUTCTs.length() - 1);
        }
        // Setting UTC makes the text read as UTC whatever the device's default zone is. A fresh
        // formatter per call shares no SimpleDateFormat state.
        SimpleDateFormat sdf = new SimpleDateFormat(lastUpdateFormatString);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Unparseable text throws ParseException before the field is assigned, leaving the
        // previous timestamp in place.
        Date updateTime = sdf.parse(lastUpdateUTCTs);
        lastUpdateUTCTimestamp = updateTime.getTime();
    }

    /**
     * Raw epoch milliseconds; passing 0 marks tracking info as unavailable again.
     */
    public void setLastUpdateUTCTimestamp(long lastUpdateUTCTs) {
        lastUpdateUTCTimestamp = lastUpdateUTCTs;
    }

    public long getLastUpdateUTCTimestamp() {
        return lastUpdateUTCTimestamp;
    }

    public void setLastKnownLocation(double lat, double lon) {
        lastKnownLat = lat;
        lastKnownLon = lon;
    }

    /**
     * Returns a new two-element array {lat, lon}. Before any update it warns and returns {0.0,
     * 0.0}.
     */
    public double[] getLastKnownLocation() {
        checkTrackingInfoAvailabilityOrWarn();
        double[] loc = { lastKnownLat, lastKnownLon };
        return loc;
    }

    public void setLastKnownMessage(String msg) {
        lastKnownMsg = msg;
    }

    public String getLastKnowMessage() {
        checkTrackingInfoAvailabilityOrWarn();
        return lastKnownMsg;
    }

    public void setLastKnownSendIntervalSeconds(int sendIntervalSeconds) {
        lastKnownSendIntervalSeconds = sendIntervalSeconds;
    }

    public int getLastKnownSendIntervalSeconds() {
        return lastKnownSendIntervalSeconds;
    }

    public void setLastKnownlocationAccuracy(float lastKnownlocationAccuracy) {
        this.lastKnownlocationAccuracy = lastKnownlocationAccuracy;
    }

    public float getLastKnownlocationAccuracy() {
        return lastKnownlocationAccuracy;
    }

    public String getLastKnownGpsFixType() {
        return lastKnownGpsFixType;
    }

    public void setLastKnownGpsFixType(String lastKnownGpsFixType) {
        this.lastKnownGpsFixType = lastKnownGpsFixType;
    }

    /**
     * Only warns; the caller still receives whatever default or stored value the getter reads.
     */
    private void checkTrackingInfoAvailabilityOrWarn() {
        if (!isTrackingInfoAvailable()) {
            Debug.notifyDeveloperIssue("User",
                    "You try to get an uninitialized property", true);
        }
    }

    public boolean isTrackingInfoAvailable() {
        return lastUpdateUTCTimestamp != 0;
    }

    public void setSOS(boolean isSOS) {
        sos = isSOS;
    }

    public boolean isSOS() {
        return sos;
    }

    public void setLowBattery(boolean isLowBattery) {
        lowBattery = isLowBattery;
    }

    public boolean isLowBattery() {
        return lowBattery;
    }

    public void setUserName(String s) {
        userName = s;
    }

    public String getUserName() {
        return userName;
    }

    public void setEmail(String s) {
        email = s;
    }

    public String getEmail() {
        return email;
    }

    public void setPhoneNumber(String s) {
        phoneNum = s;
    }

    public String getPhoneNumber() {
        return phoneNum;
    }
}
