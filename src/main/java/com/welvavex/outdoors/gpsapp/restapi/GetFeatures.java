/*
 * Fetches an account's feature settings for the mobile component and folds the JSON reply into one
 * Features object. getParameters sends the account id and the fixed component "Mobile". The
 * InputStream overload of processData reads an array of name/value objects and sets maxUsers,
 * teams or users when the name matches. getFeatures returns null until that parse has created the
 * object.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class GetFeatures extends RestAPIMethod
{
    private int accountId;
    private Features features;

    public GetFeatures(int aAccountId)
    {
        // Builds the request with a null listener and the given account.
        this(null,aAccountId);
    }
    
    public GetFeatures(RestAPISuccessFailureListener aListener, int aAccountId)
    {
        super(aListener);
        accountId = aAccountId;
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
        return "Authz.GetFeatures";
    }

    protected Hashtable<String,String> getParameters()
    {
        Hashtable<String,String> params = new Hashtable<String,String>();
        params.put("accountId", Integer.toString(accountId));
        params.put("component", "Mobile");
        
        return params;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected void processData(byte[] aData)
            throws Exception
    {
    }
    
    @Override
    protected int getAcceptFormat()
    {
        return 3;
    }
    
    /**
     * Inner non-static class, so each instance belongs to a GetFeatures; any field the reply does
     * not mention keeps its Java default, false or 0.
     */
    public class Features
    {
        public boolean users;
        public boolean teams;
        public int maxUsers;
    }

    @Override
    protected boolean acceptsInputStream()
    {
        return true;
    }

    @Override
    protected void processData(InputStream aStream) throws Exception
    {
        JsonReader reader = new JsonReader(new InputStreamReader(aStream,"UTF-8"));
        try
        {
            reader.beginArray();
            // Created only after beginArray succeeds, so a reply that is not an array leaves
            // getFeatures returning null.
            features = new Features();
            String feature = null;
            while(reader.hasNext())
            {
                reader.beginObject();
                while(reader.hasNext())
                {
                    String name = reader.nextName();
                    if(name.equals("name"))
                        feature = reader.nextString();
                    else if(name.equals("value"))
                    {
                        // A value is applied only when its name appeared earlier in the same
                        // object: {"name":"maxUsers","value":25} sets maxUsers to 25, but with
                        // "value" first the value is skipped and the default stays. Duplicate
                        // entries overwrite, so the last one wins.
                        if(feature != null)
                        {
                            if(feature.equals("maxUsers"))
                                features.maxUsers = reader.nextInt();
                            else if(feature.equals("teams"))
                                features.teams = reader.nextBoolean();
                            else if(feature.equals("users"))
                                features.users = reader.nextBoolean();
                            else
                                reader.skipValue();
                        }
                        else
                            reader.skipValue();
                    }
                    else
                        reader.skipValue();
                }
                // Cleared per object so one entry's name cannot be applied to the next entry's
                // value.
                feature = null;
                reader.endObject();
            }
            reader.endArray();
        }
        finally
        {
            reader.close();
        }
    }
    
    public Features getFeatures()
    {
        return features;
    }
}
