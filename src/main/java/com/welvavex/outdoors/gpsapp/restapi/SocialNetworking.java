/*
 * Abstract base for authenticated, unencrypted REST calls that send no post body and ignore the
 * response data. It does not define getMethodName or getParameters, so each subclass supplies the
 * method and its parameters.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

public abstract class SocialNetworking extends RestAPIMethod
{

    /**
     * constructor setting the listener.
     * 
     * @param listener
     *            the success and failure listener
     */
    public SocialNetworking(final RestAPISuccessFailureListener listener)
    {
        super(listener);
    }

    @Override
    protected byte[] getPostData()
    {
        return null;
    }

    @Override
    protected void processData(final byte[] data) throws Exception {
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

}
