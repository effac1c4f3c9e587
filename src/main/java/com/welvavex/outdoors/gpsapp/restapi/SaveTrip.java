/*
 * Uploads a trip as the serialized request body of Trip.Save, with the device manufacturer and
 * model as parameters, and records the server id given in the reply. processData writes that id
 * into the same Trip passed in and sets flag 0 on it, so the caller's object is changed in place.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;

public class SaveTrip extends RestAPIMethod
{
    private Trip trip;
    /**
     * Stays -1 until a reply carries an id.
     */
    private int serverId = -1;

    public SaveTrip(RestAPISuccessFailureListener listener, Trip trip)
    {
        super(listener);
        this.trip = trip;
    }

    protected String getMethodName()
    {
        return "Trip.Save";
    }

    @Override
    protected Hashtable getParameters()
    {

        Hashtable params = new Hashtable();
        params.put("manufacturer", Application.getPlatformProvider()
                .getManufacturerName());
        params.put("model", Application.getPlatformProvider().getDeviceName());

        return params;
    }

    protected byte[] getPostData()
    {
        byte data[] = null;
        try
        {
            // On a serialization error this is logged and null is returned as the body.
            data = trip.serialize(false);
        } catch (IOException e)
        {
            Debug.debugWrite("TripSave exception while serializing the trip before sending to server.");
            Debug.logException(e);
        }
        return data;
    }

    @Override
    protected boolean isAuthTokenRequired()
    {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired()
    {
        return false;
    }

    @Override
    protected void processData(byte[] data) throws Exception
    {
        try
        {
            PositionalInputStream pis = new PositionalInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(pis);
            // Skips the type byte before the object body.
            ois.read();
            ois.startReadingObject();
            if (ois.nextFieldPresent())
            {
                serverId = ois.readInt();
                trip.setServerId(serverId);
            }
            // flag 0 marks the trip as saved on the server
            trip.setFlag(0, true);
        } catch (IOException e)
        {
            // An IOException raised before setFlag leaves the trip unflagged and serverId at -1,
            // and is only printed.
            e.printStackTrace();
        }
    }

    public int getTripServerId()
    {
        return serverId;
    }

    @Override
    protected int getAcceptFormat()
    {
        return 1;
    }

}
