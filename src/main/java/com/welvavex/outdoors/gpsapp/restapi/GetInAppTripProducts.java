/*
 * Requests one page of in-app trip products and decodes the binary reply. The constructor stores
 * the product types, sort order, page size and offset, which getParameters sends as request
 * parameters with the types joined by commas. processData(byte[]) reads a header object holding a
 * total count, then product objects each introduced by a type byte, filling the list returned by
 * getProducts. getTotalResultsAvailable returns that count, which stays 0 on a new instance if the
 * header lacks it.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Retrieve the In App Trip Products.
 */
public class GetInAppTripProducts extends RestAPIMethod
{
    /**
     * Must not be null, since getParameters calls size() on it; an empty vector sends an empty
     * productTypes string.
     */
    private Vector<String> productTypes;
    private String sortType;
    private int pageSize;
    private int pageOffset;
    private int totalProducts;
    private Vector<InAppTripProduct> products;
    
    public GetInAppTripProducts(RestAPISuccessFailureListener aListener, Vector<String> aProductTypes, 
                                String aSortType, int aPageSize, int aPageOffset)
    {
        super(aListener);
        totalProducts = 0;
        products = new Vector<InAppTripProduct>();
        productTypes = aProductTypes;
        sortType = aSortType;
        pageSize = aPageSize;
        pageOffset = aPageOffset;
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
        return "Drm.GetInAppTripProducts";
    }

    protected Hashtable getParameters()
    {
        Hashtable<String,Object> params = new Hashtable<String,Object>();
        String productTypesStr = "";
        // Commas go only between entries, so ["a","b","c"] becomes "a,b,c" with no trailing comma.
        for(int i=0; i<productTypes.size(); i++)
        {
            if(i != 0)
                productTypesStr += ",";
            productTypesStr += productTypes.elementAt(i);
        }
        // Hashtable rejects null values, so a null sort type makes this put throw
        // NullPointerException.
        params.put("sortBy", sortType);
        params.put("productTypes", productTypesStr);
        params.put("offset", pageOffset+"");
        params.put("pageSize", pageSize+"");
        return params;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected void processData(byte[] aData)
            throws Exception
    {
        // Replaced at the start of each call, so products from an earlier parse are dropped.
        products = new Vector<InAppTripProduct>();
        
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;
        
        try
        {
            // With no data the list stays empty and totalProducts keeps its previous value.
            if((aData == null) || (aData.length == 0))
                return;
            
            pis = new PositionalInputStream(aData);
            ois= new ObjectInputStream(pis);

            // Read the object type.
            ois.readByte();
            
            // Read the total product count.
            ois.startReadingObject();
            // The count field is optional; when absent, totalProducts is left unchanged.
            if(ois.nextFieldPresent())
                totalProducts = ois.readInt();
            ois.doneReadingObject();

            // Read nested object type.
            int objectType = ois.readByte();
        
            // Object type 18 is an in app trip product.
            while(objectType == 18)
            {
                // Each product is read by InAppTripProduct.deserialize right after its type byte.
                InAppTripProduct product = InAppTripProduct.deserialize(ois);
                products.addElement(product);
                
                try
                {
                    // Read the next object type.
                    objectType = ois.readByte();
                }
                catch(IOException ioe)
                {
                    // End of data after a product ends the loop and keeps what was read; any type
                    // byte other than 18 also stops it and leaves the remaining bytes unread.
                    break;
                } 
            }
        }
        catch (OutOfMemoryError oome)
        {
            // Printed and swallowed, so the method returns with whatever products and count were
            // read before the failure.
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
                // close failure is only logged.
                if(ois != null)
                    ois.close();
                if(pis != null)
                    pis.close();
            }
            catch (IOException ioe)
            {
                Debug.debugWrite("GetInAppTripProducts Error closing input stream: "+ioe);  
            }
        }
    }
    
    public Vector<InAppTripProduct> getProducts()
    {
        return products;
    }
    
    /**
     * The count comes from the reply header, so it can differ from getProducts().size().
     */
    public int getTotalResultsAvailable()
    {
        return totalProducts;
    }
    
    @Override
    protected int getAcceptFormat()
    {
        return 1;
    }
}
