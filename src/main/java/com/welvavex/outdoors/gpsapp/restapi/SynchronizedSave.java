/*
 * Sends a trip to the server's "Trip.SynchronizedSave" method as serialized binary data and
 * replaces the local trip with the server's reply. getPostData serializes under the trip's read
 * lock and decides whether tracks go along. processData deserializes the response, after which
 * getTrip returns that server copy, or null if it could not be read. No query parameters are sent.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;

public class SynchronizedSave extends RestAPIMethod
{

    /**
     * Trip to be saved on server.
     */
    private Trip trip;

    /**
     * constructor setting the listener.
     * 
     * @param listener
     *            the success and failure listener
     * @param aTrip
     *            the specified trip
     */
    public SynchronizedSave(final RestAPISuccessFailureListener listener, final Trip aTrip)
    {
        super(listener);
        trip = aTrip;
    }

    @Override
    protected String getMethodName() {
        return "Trip.SynchronizedSave";
    }

    @Override
    protected Hashtable getParameters() {
        return null;
    }

    @Override
    protected byte[] getPostData() {
        byte[] postdata = null;
        // readLock returns a hold count that must be passed back to readUnlock; the finally block
        // does this even when serialization throws.
        int readHoldCount = trip.readLock();
        try
        {
            // Tracks are serialized for this application or when the trip is not the one being recorded.
            boolean serializeTracks = false;
            // For any other application name, with trip id 7 being recorded, trip 7 is sent
            // without tracks while trip 8 is sent with them.
            if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())
                    || trip.getId() != ConfigurationManager.currentlyRecordingTripId.get())
            {
                serializeTracks = true;
            }
            postdata = trip.serialize(false, serializeTracks);
        } catch (IOException ioe) {
            // postdata is still null here, so getPostData returns null.
            Debug.debugWrite("SyncedSave:: error serializing trip: " + ioe);
        } finally
        {
            trip.readUnlock(readHoldCount);
        }
        return postdata;
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }

    @Override
    protected void processData(final byte[] data) throws Exception {
        try
        {
            // The field is replaced with a new object, so getTrip afterwards returns the server's
            // copy, not the instance passed to the constructor.
            trip = Trip.deserialize(false, data);
        } catch (IOException ioe) {
            trip = null;
            Debug.debugWrite("SyncedSave:: error deserializing trip: " + ioe);
        }
    }

    /**
     * 
     * @return the trip object
     */
    public Trip getTrip() {
        return trip;
    }

    @Override
    protected int getAcceptFormat() {
        return 1;
    }

}
