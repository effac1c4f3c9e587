/*
 * Asks the server for locations at a latitude and longitude and collects every Location in the
 * reply into a vector that getResults returns. processData hands the raw bytes to readLocations,
 * which reads type-tagged objects until the tag is not 14 or the data ends. Read errors are
 * printed, not thrown, so a bad reply keeps whatever was parsed before the error.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.mapping.Location;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ReverseGeocode extends RestAPIMethod
{

	private double longitude;
	private double latitude;
	private Vector<Location> results;
	private int numLocations;
	
	public ReverseGeocode(RestAPISuccessFailureListener listener, double lat, double lon)
	{
		super(listener);
		results = new Vector<Location>();
		this.latitude = lat;
		this.longitude = lon;
	}
	
	protected String getMethodName()
	{
		return "Mapping.ReverseGeocode";
	}

	@Override
	protected Hashtable<String, String> getParameters()
	{
		Hashtable<String,String> params = new Hashtable<String,String>();
		// Coordinates use Java's default double text, e.g. 47.6 becomes "47.6"; the culture code
		// is fixed.
		params.put("latitude", ""+latitude);
    	params.put("longitude", ""+longitude);
    	params.put("cultureCode", "en-US");
    	
    	return params;
	}

    protected byte[] getPostData()
    {
    	return null;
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
	protected void processData(byte[] data) throws Exception
	{
		try
		{
			numLocations = readLocations(data);	
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	

	/**
	 * Obtains a vector of the results that is returned from the request
	 * @return
	 */
	public Vector<Location> getResults()
	{
		return results;
	}
	
	private int readLocations(byte[] output) throws IOException
	{
		PositionalInputStream pis = null;
        ObjectInputStream ois = null;

		// A null or empty reply adds no results.
		if(output == null || output.length == 0)
        {
            return 0;
        }
		
		int id;
		try
		{
			pis = new PositionalInputStream(output);
			ois = new ObjectInputStream(pis);
			id = ois.readByte();
			// object type 14 marks a serialized location
			while(id == 14)
			{
				Location l = new Location();
				l.deserialize(ois);
				// Results are appended, so running the same request twice keeps both replies.
				results.addElement(l);
				try
				{
				    id = ois.readByte();
				}
				catch(IOException e)
				{
				    // We reached the end.
				    break;
				}
				
			}
			return 0;
		}
		finally
		{
			// Close errors are ignored so they cannot replace the outcome of parsing.
			try
			{
				ois.close();
				pis.close();
			} 
			catch(Throwable t)
			{ 
				// ignore.
			}
		}
	}

	@Override
	protected int getAcceptFormat()
	{
		return 1;
	}

}
