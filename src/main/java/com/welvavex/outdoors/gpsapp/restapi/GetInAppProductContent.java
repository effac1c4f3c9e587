/*
 * Downloads the trips of one in-app product and deserializes them from a binary object stream. The
 * product id goes out as the "productId" parameter. processData(byte[]) wraps the reply in a
 * PositionalInputStream and ObjectInputStream, reads a type byte before each object, and collects
 * trips until the type differs or no byte is left. getProductContent returns the collected vector.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Retrieve the contents of the content of an in app trip product.
 */
public class GetInAppProductContent extends RestAPIMethod
{
    /**
     * Created once in the constructor; processData only appends to it.
     */
    private Vector<Trip> productContent;
    private int productId;
    
    public GetInAppProductContent(RestAPISuccessFailureListener aListener, int aProductId)
    {
        super(aListener);
        productContent = new Vector<Trip>();
        productId = aProductId;
    }

    protected boolean isAuthTokenRequired()
    {
        return true;
    }

    protected boolean isEncryptionRequired()
    {
        return false;
    }

    protected String getMethodName()
    {
        return "Drm.GetInAppProductContent";
    }

    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();
        params.put("productId", productId+"");
        return params;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected void processData(byte[] aData)
            throws Exception
    {
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;
        
        try
        {
            // A null or empty reply leaves the content empty; the finally block still runs but
            // finds no streams to close.
            if((aData == null) || (aData.length == 0))
                return;
            
            pis = new PositionalInputStream(aData);
            ois= new ObjectInputStream(pis);
            
            // Read the first object type.
            int objectType = ois.readByte();
        
            // Object type 1 is a trip.
            while(objectType == 1)
            {
                Trip trip = Trip.deserialize(ois,false,false);
                productContent.addElement(trip);
                
                try
                {
                    // Read the next object type.
                    objectType = ois.readByte();
                }
                catch(IOException ioe)
                {
                    // Running out of bytes after a trip ends the loop and keeps everything read so
                    // far; a reply of type 1, trip, type 1, trip, end yields two trips.
                    break;
                } 
            }
        }
        catch (OutOfMemoryError oome)
        {
            // Out-of-memory and I/O failures are printed and swallowed, so processData returns
            // normally with the trips read before the failure; other exceptions from
            // Trip.deserialize still propagate.
            oome.printStackTrace();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
        finally
        {
            try
            {
                // The ObjectInputStream is closed before the PositionalInputStream it wraps; a
                // failure while closing is only logged.
                if(ois != null)
                    ois.close();
                if(pis != null)
                    pis.close();
            }
            catch (IOException ioe)
            {
                Debug.debugWrite("GetInAppProductContent Error closing input stream: "+ioe);  
            }
        }
    }
    
    /**
     * Declared as a raw Vector; its elements are the Trip objects added by processData.
     */
    public Vector getProductContent()
    {
        return productContent;
    }
    
    @Override
    protected int getAcceptFormat()
    {
        return 1;
    }
}
