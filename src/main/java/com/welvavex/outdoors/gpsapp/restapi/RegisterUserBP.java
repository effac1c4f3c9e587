/*
 * Registers through Account.RegisterBP, identifying the user by email instead of the stored
 * username, sending the given name as displayName, and adding a newsletter choice and an optional
 * region code.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

public class RegisterUserBP extends RegisterUser
{
    String stateOrRegionCode;
    boolean newsLetterOptIn;

    public RegisterUserBP(RestAPISuccessFailureListener success,
            String displayName, String password, String email,
            boolean newsLetterOptIn)
    {
        super(success, displayName, password, email);
        this.newsLetterOptIn = newsLetterOptIn;
    }

    /**
     * Takes effect only if called before the request parameters are built.
     */
    public void setStateOrRegionCode(String stateOrRegion)
    {
        this.stateOrRegionCode = stateOrRegion;
    }

    protected String getMethodName()
    {
        return "Account.RegisterBP";
    }

    protected void addUserId(Hashtable params)
    {
        params.put("emailAddress", emailAddress);
    }

    protected Hashtable getParameters()
    {
        Hashtable params = super.getParameters();
        // The same name is also sent as username by the parent class.
        params.put("displayName", username);
        // Sent only when setStateOrRegionCode was called with a non-null value.
        if (stateOrRegionCode != null)
        {
            params.put("stateOrRegionCode", stateOrRegionCode);
        }
        // Sent as the text "true" or "false".
        params.put("newsLetterOptIn", new Boolean(newsLetterOptIn).toString());
        return params;
    }
}
