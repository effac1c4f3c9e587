package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

/**
 * Change the publish or share status on the server.
 */
public class ShareTrip extends RestAPIMethod
{

    /**
     * The server id and share flag are read from this trip, and on success its flag 5 is updated.
     */
    private Trip trip;

    /**
     * constructor setting the listener.
     * 
     * @param listener
     *            to give notification on success and failure.
     * 
     * @param trip
     *            that has to be updated.
     */
    public ShareTrip(final RestAPISuccessFailureListener listener, final Trip trip)
    {
        super(listener);
        this.trip = trip;
    }

    @Override
    protected String getMethodName() {
        return "Trip.Share";
    }

    @Override
    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        params.put("tripID", "" + trip.getServerId());

        // The parameter is the flag rendered as "true" or "false".
        params.put("share", "" + trip.getFlag(7));

        return params;
    }

    @Override
    protected byte[] getPostData()
    {
        return null;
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
    protected void processData(final byte[] data) throws Exception {
        // Only after the server accepts the call is flag 5 copied from flag 7, so the local state
        // mirrors the requested share value.
        trip.setFlag(5, trip.getFlag(7));
    }

    @Override
    protected int getAcceptFormat() {
        return 1;
    }

}
