/*
 * Requests Teams.Find with an auth token and parses the JSON array reply from a stream into Team
 * objects, each holding a team's server id and name. The parsed teams collect in a list that
 * callers read afterwards through getTeams.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Team;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class FindTeams extends RestAPIMethod {
	/**
	 * Created once and never cleared, so parsing a second reply appends its teams after the first.
	 */
	private ArrayList<Team> teams = new ArrayList<Team>();
	
	public FindTeams() {
		super();
	}
	
	public FindTeams(RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
	}
	
	@Override
	protected boolean isAuthTokenRequired() { return true; }

	@Override
	protected boolean isEncryptionRequired() { return false; }

	@Override
	protected String getMethodName() { return "Teams.Find"; }

	@Override
	protected Hashtable<String, String> getParameters() { return null; }

	@Override
	protected byte[] getPostData() { return null; }
		
	@Override
	protected int getAcceptFormat() { return 3; }

	@Override
	protected void processData(byte[] data) throws Exception {	}

	@Override
	protected boolean acceptsInputStream() { return true; }
	
	@Override
	protected void processData(InputStream is) throws Exception 
	{
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        try 
        {
            // The reply must be a top-level array of objects. Any other shape throws and leaves
            // the teams parsed so far in the list.
            reader.beginArray();
            while (reader.hasNext()) 
            {
            	Team t = new Team();
                reader.beginObject();
                while (reader.hasNext()) 
                {
                    String name = reader.nextName();
                    if (name.equals("id")) 
                    {
                        t.setServerId(reader.nextInt());
                    } else if (name.equals("name")) 
                    {
                    	t.setName(reader.nextString());
                    } else {
                        // Fields other than id and name are skipped.
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // A team is added even when id or name was missing; absent fields stay at Team's
                // defaults.
                teams.add(t);
            }
            reader.endArray();
        } finally {
            reader.close();
        }
	}
	
	public ArrayList<Team> getTeams() {
		return teams;
	}
}
