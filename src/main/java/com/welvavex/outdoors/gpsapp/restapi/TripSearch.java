package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Vector;

/**
 * a search request wrapper. This REST method makes the search request to the
 * server.
 * 
 * Provides search result accessors.
 * 
 */
public abstract class TripSearch extends RestAPIMethod
{

    /**
     * stores results.
     */
    private Vector mResults;

    /**
     * returned results number variable.
     */
    private int mNumTrips;

    /**
     * constructor that sets the listener for success and fail events. It also
     * initializes attributes.
     * 
     * @param listener
     *            handles success and failure
     */
    public TripSearch(final RestAPISuccessFailureListener listener)
    {
        super(listener);
        mResults = new Vector();
    }

    /**
     * method to read trips. This method processes the byte array and
     * deserializes into trip objects.
     * 
     * @param reply
     *            a byte array containing the server response.
     * @return number of results found.
     * @throws IOException
     *             if this was unable to build the trip object.
     */
    private int readTrips(final byte[] reply) throws IOException {
        int numElements = 0;
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;

        try {
            if (reply != null && reply.length != 0) {
                pis = new PositionalInputStream(reply);
                ois = new ObjectInputStream(pis);

                // The first byte of the reply is skipped.
                ois.readByte();

                ois.startReadingObject();
                if (ois.nextFieldPresent()) {
                    // The count is the server's total, which may differ from the number of trips
                    // actually parsed into mResults.
                    numElements = ois.readInt();
                }
                ois.doneReadingObject();

                if (numElements > 0) {
                    Trip trip = null;
                    boolean lowerDetail = false;

                    int tripType = 0;

                    //
                    // read the trips that were found
                    // read the type to see if it is a trip.
                    tripType = ois.readByte(); 
                    // Trips follow one after another, each preceded by a type byte; any value
                    // other than 1 stops the loop.
                    while (tripType == 1) { //its a trip

                        trip = Trip.deserialize(ois, true, lowerDetail); // delegate to trip for deserialization
                        mResults.addElement(trip); // add to the list

                        try {
                            // Running out of bytes after the last trip ends the list normally
                            // instead of failing the search.
                            tripType = ois.readByte();
                        } catch (IOException ioe) {
                            break;
                        }

                    }
                }
            }
        } finally {

            // When the reply is empty, ois is still null and the close call throws; the Throwable
            // catch swallows that.
            try {
                ois.close();
                pis.close();
            } catch (Throwable t) {
                // nothing can be done
            }

        }

        return numElements;
    }

    /**
     * getter for search results.
     * 
     * @return Vector containing 0 or more trips.
     */
    public Vector getResults() {
        return mResults;
    }

    /**
     * getter for number of results.
     * 
     * @return number of matches
     */
    public int getResultNum() {
        return mNumTrips;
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
        try {
            // On a parse error mNumTrips keeps its last value and mResults holds the trips read
            // before the failure.
            mNumTrips = readTrips(data);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    protected byte[] getPostData() {
        return null;
    }

}
