/*
 * Builds a live-tracking update for the "LiveTracking.Update" method as one JSON object holding
 * the latest GPS fix, a message and a packed properties string. The constructor only stores the
 * fix, flags, message, battery level and send interval. getPostData reads them to build the body,
 * using getGPSPropertyVal and getLatLongAccuracyMeters to format two of the properties. A null
 * location is allowed: the position and time fields are then omitted and the GpsFix property reads
 * None. The response is ignored.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonWriter;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

public class UpdateLiveTrackingInfo extends RestAPIMethod
{

    private GpsFixData newLocation;
    private String newMessage;
    private double newBatteryLevel;
    private String newMessageType;
    private int usedSendIntervalSeconds;
    /**
     * When true, the fix is reported as GpsFix=None even when a location is present.
     */
    private boolean newRepeatedFix;
    /**
     * Makes the fix report GpsFix=Simulator, unless there is no location or the fix is a repeat.
     */
    private boolean newMockGPS;

    public UpdateLiveTrackingInfo(RestAPISuccessFailureListener listener, GpsFixData location, boolean repeatedFix,
            boolean mockGPS, String message, String messageType, double batteryLevel, int usedSendIntervalSeconds)
    {
        super(listener);
        newLocation = location;
        newRepeatedFix = repeatedFix;
        newMockGPS = mockGPS;
        newMessage = message;
        newMessageType = messageType;
        newBatteryLevel = batteryLevel;
        this.usedSendIntervalSeconds = usedSendIntervalSeconds;
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired()
    {
        return false;
    }

    @Override
    protected byte[] getPostData()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
        try
        {
            writer.beginObject();
            if (newLocation != null)
            {
                writer.name("lat");
                writer.value(newLocation.getLatitude());
                writer.name("lon");
                writer.value(newLocation.getLongitude());
                writer.name("ele");
                writer.value(newLocation.getAltitude());
            }
            // Unlike the map pack timestamps, this pattern has no trailing Z; a system timestamp
            // of 0 formats as 1970-01-01T00:00:00.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // With no location, "deviceTimeUtc" is left out, like lat, lon and ele.
            if (newLocation != null)
            {
                writer.name("deviceTimeUtc");
                writer.value(sdf.format(new Date(newLocation.getSystemTimestamp())));
            }
            writer.name("message");
            // The message key is always written, and a null message becomes an empty string.
            if (newMessage != null)
                writer.value(newMessage);
            else
                writer.value("");

            // messageType is left out entirely when it is null.
            if (newMessageType != null)
            {
                writer.name("messageType");
                writer.value(newMessageType);
            }

            writer.name("properties");
            // Properties are packed into one semicolon-separated string of key=value pairs, e.g.
            // "battery=0.8;GpsFix=Automatic;updateIntervalSeconds=30;...". The timestamp,
            // systemTimestamp and provider parts are left out when there is no location.
            writer.value("battery=" + newBatteryLevel 
                    + ((newLocation!=null && newLocation.hasLatLonAccuracy()) ? (";horzAccuracyMeters=" + getLatLongAccuracyMeters()) : "")
                    + ";GpsFix=" + getGPSPropertyVal()
                    + ";updateIntervalSeconds=" + usedSendIntervalSeconds
                    + (newLocation != null ? (";timestamp=" + newLocation.getTimestamp()
                    + ";systemTimestamp=" + newLocation.getSystemTimestamp()
                    + ";provider=" + newLocation.getProviderName()) : ""));

            writer.endObject();
            writer.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    private String getLatLongAccuracyMeters()
    {
        // Divides the raw accuracy by 1000 and keeps one decimal; for example, 4500 gives "4.5".
        // It is called only when a location exists and reports an accuracy.
        float value = newLocation.getLatLonAccuracy() / 1000f;

        return String.format("%.1f", value);
    }

    private String getGPSPropertyVal()
    {
        String gpsFixVal;
        // A repeated fix outranks a mock one: a fix that is both repeated and mock still gives
        // None.
        if (newLocation == null || newRepeatedFix == true)
        {
            gpsFixVal = "None";
        }
        else if (newMockGPS == true)
        {
            gpsFixVal = "Simulator";
        }
        else
        {
            gpsFixVal = "Automatic";
        }
        return gpsFixVal;
    }

    @Override
    protected void processData(byte[] data) throws Exception {
        //Nothing to do
    }

    @Override
    protected int getAcceptFormat() {
        return 3;
    }

    @Override
    protected int getPostFormat() {
        return 3;
    }

    @Override
    protected String getMethodName() {
        return "LiveTracking.Update";
    }

    @Override
    protected Hashtable<String, String> getParameters() {
        return null;
    }
}
