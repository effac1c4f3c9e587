/*
 * Asks the server, through the "Trip.Share" method, to share a trip and publish it to social
 * networks, then updates the trip's local flags once the call succeeds. getParameters always sends
 * share=true and the trip's server id, and puts Twitter in publishTo only when Twitter is
 * configured and trip flag 4 is set. processData runs after a successful reply and moves pending
 * flags into their done state.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.Hashtable;

/**
 * <pre>
 * Change the trip.publish status on the server.
 * </pre>
 */
public class ShareTripWithNetworks extends RestAPIMethod
{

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
    public ShareTripWithNetworks(final RestAPISuccessFailureListener listener, final Trip trip)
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
        params.put("share", "true");
        params.put("tripID", "" + trip.getServerId());

        StringBuffer publishTo = new StringBuffer();

        // Both conditions must hold; otherwise publishTo is still sent, as an empty string.
        if (ConfigurationManager.twitterSetup.get() && trip.getFlag(4))
        {
            publishTo.append("Twitter");
        }
        params.put("publishTo", publishTo.toString());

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
        trip.setFlag(5, true);
        // Flags 4 and 6 are each handed over to flags 3 and 13: the first is cleared and the
        // second set, and only when the first was set.
        if (trip.getFlag(4))
        {
            trip.setFlag(4, false);
            trip.setFlag(3, true);
        }
        if (trip.getFlag(6))
        {
            trip.setFlag(6, false);
            trip.setFlag(13, true);
        }
    }

    @Override
    protected int getAcceptFormat()
    {
        return 1;
    }
}
