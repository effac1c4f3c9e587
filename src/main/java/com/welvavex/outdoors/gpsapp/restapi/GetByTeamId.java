/*
 * Requests the users of one team and turns the JSON reply into User objects. The constructor
 * stores the team id, which getParameters sends as text under "teamId". The InputStream overload
 * of processData reads the reply, a JSON array of objects, and appends one User per object to a
 * list that getUsers returns. The byte-array overload is empty, so the reply is parsed only
 * through the stream overload.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.User;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class GetByTeamId extends RestAPIMethod
{
    private int teamId;
    /**
     * Created empty in the constructor and filled by processData in reply order; getUsers hands
     * back this same list, not a copy.
     */
    private ArrayList<User> users;

    public GetByTeamId(RestAPISuccessFailureListener aListener, int aTeamId)
    {
        super(aListener);
        users = new ArrayList<User>();
        teamId = aTeamId;
    }

    protected boolean isAuthTokenRequired()
    {
        return true;
    }

    protected int getAcceptFormat()
    {
        return 3;
    }

    protected String getMethodName()
    {
        return "AccountUsers.GetByTeamId";
    }

    protected Hashtable getParameters()
    {
        Hashtable params = new Hashtable();
        
        // Appending to an empty string gives the int's decimal text, so team 42 is sent as "42".
        params.put("teamId", teamId+"");
        
        return params;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected boolean isEncryptionRequired()
    {
        return false;
    }

    protected void processData(byte[] aData)
            throws Exception
    {
    }

    protected boolean acceptsInputStream()
    {
        return true;
    }

    protected void processData(InputStream aStream)
            throws Exception
    {
        JsonReader reader = new JsonReader(new InputStreamReader(aStream,"UTF-8"));
        try
        {
            reader.beginArray();
            while(reader.hasNext())
            {
                User user = new User();
                // Both parts start empty so a missing field still yields text; an object with only
                // firstName "Ann" gets the name "Ann " with a trailing space.
                String firstname = "";
                String lastname = "";
                
                reader.beginObject();
                while(reader.hasNext())
                {
                    // Any key not listed is passed to skipValue, which consumes its value so the
                    // reader stays aligned on the next name.
                    String name = reader.nextName();
                    if(name.equals("id"))
                        user.setServerId(reader.nextInt());
                    else if(name.equals("firstName"))
                        firstname = reader.nextString();
                    else if(name.equals("lastName"))
                        lastname = reader.nextString();
                    else if(name.equals("userName"))
                        user.setUserName(reader.nextString());
                    else if(name.equals("email"))
                        user.setEmail(reader.nextString());
                    else if(name.equals("phone"))
                        user.setPhoneNumber(reader.nextString());
                    else
                        reader.skipValue();
                }
                reader.endObject();
                // The full name is built only after endObject because firstName and lastName may
                // arrive in either order.
                user.setName(firstname+" "+lastname);
                
                users.add(user);
            }
            reader.endArray();
        }
        finally
        {
            // Runs even when parsing throws; closing the JsonReader also closes the wrapped reader
            // and stream.
            reader.close();
        }
    }

    public ArrayList<User> getUsers()
    {
        return users;
    }
}
