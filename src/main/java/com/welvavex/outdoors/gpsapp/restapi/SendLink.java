/*
 * Asks the server to email a map-bundle link for a place or product, then keeps the address the
 * server reports back. Each request field is optional: a null email and ids of -1 are left out.
 * The reply is read as one object whose only optional field is that address.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.util.Hashtable;

public class SendLink extends RestAPIMethod
{

    private String email;
    private int placeId;
    private int productId;
    /**
     * Null until a reply that carries the address field has been parsed.
     */
    private String returnEmail;

    public SendLink(RestAPISuccessFailureListener listener, String email,
            int placeId, int productId)
    {
        super(listener);
        this.email = email;
        this.placeId = placeId;
        this.productId = productId;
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
    protected String getMethodName()
    {
        return "DigitalMapBundle.SendLink";
    }
    public String getReturnEmail()
    {
    	return returnEmail;
    }
    @Override
    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();

        if (email != null)
        {
            params.put("emailAddress", email);
        }
        // -1 means no place, e.g. placeId 42 is sent as "42" while -1 sends nothing; productId
        // follows the same rule.
        if (placeId != -1)
        {
            params.put("placeId", Integer.toString(placeId));
        }
        if (productId != -1)
        {
            params.put("productId", Integer.toString(productId));
        }

        return params;
    }
    @Override
    protected byte[] getPostData()
    {
        return null;
    }
    @Override
    protected void processData(byte[] data) throws Exception
    {
        PositionalInputStream pis = null;
        ObjectInputStream ois = null;
        if (data != null)
        {
            try
            {
                // Any parsing error is swallowed, so a bad reply leaves returnEmail null and
                // processData returns without throwing.
                pis = new PositionalInputStream(data);
                ois = new ObjectInputStream(pis);
                // Skips the type byte before the object body.
                ois.readByte();
                ois.startReadingObject();
                if (ois.nextFieldPresent())
                {
                    returnEmail = ois.readUTF();
                }
                ois.doneReadingObject();
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    // Each stream is closed in its own try with errors ignored, so one failed
                    // close does not skip the other.
                    ois.close();
                }
                catch (Exception ex1)
                {
                }
                try
                {
                    pis.close();
                }
                catch (Exception ex1)
                {
                }
            }
        }
    }
    @Override
    protected int getAcceptFormat()
    {
        return 1;
    }

}
