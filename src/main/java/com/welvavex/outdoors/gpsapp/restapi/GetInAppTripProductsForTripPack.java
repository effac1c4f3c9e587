/*
 * Requests the in-app trip products that belong to one trip pack, with an auth token and without
 * encryption, and sends the pack's product id as the tripPackProductID parameter. processData
 * decodes the response bytes into a vector of InAppTripProduct, and getProducts hands that vector
 * back once processing is done.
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

public class GetInAppTripProductsForTripPack extends RestAPIMethod {
    
    private int productId;
    
    /**
     * Starts empty, so getProducts returns an empty vector rather than null before any response is
     * processed.
     */
    private Vector<InAppTripProduct> products = new Vector<InAppTripProduct>();

    public GetInAppTripProductsForTripPack(RestAPISuccessFailureListener listener, int tripPackProductId)
    {
        super(listener);

        productId = tripPackProductId;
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
        return "Drm.GetInAppTripProductsForTripPack";
    }

    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        // The int becomes its decimal string, so 1234 is sent as "1234".
        params.put("tripPackProductID",  ("" + productId));

        return params;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected void processData(byte[] data) throws Exception {
    	// Replaced on each call so that a repeated response does not append to earlier results.
    	products = new Vector<InAppTripProduct>();
    	PositionalInputStream pis = null;
    	ObjectInputStream ois = null;
    	// Null or zero-length data leaves the list empty without reading anything.
    	if (data!=null && data.length!=0) {
			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);
				// Products are read while the next object type marker is 18
				for (int objectType = ois.readByte(); (objectType == 18); objectType = ois
						.readByte()) {
					// Reading the marker already consumed its byte, so deserialize starts at the
					// product's own data.
					InAppTripProduct product = InAppTripProduct.deserialize(ois);
					products.addElement(product);
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {
				// A read error ends parsing; products added before it stay in the list, and no
				// exception reaches the caller.
				e.printStackTrace();
			} finally {
				try {
					// Either stream may be null if its constructor threw, hence the checks.
					if (ois != null)
						ois.close();
					if (pis != null)
						pis.close();
				} catch (IOException e) {
					Debug.debugWrite("GetInAppTripProductsForTripPack Error closing input stream: "+e);
				}
			}
		}
    }

    public Vector<InAppTripProduct> getProducts() {
		return products;
	}

	protected int getAcceptFormat()
    {
        return 1;
    }
}
