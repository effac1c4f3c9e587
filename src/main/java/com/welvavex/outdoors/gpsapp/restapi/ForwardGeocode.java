/*
 * Sends a free-form address and a culture code to Mapping.ForwardGeocode with an auth token, and
 * reads the serialized reply into Location objects. processData passes the bytes to readLocations,
 * which appends each record to the results vector that getResults returns.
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

public class ForwardGeocode extends RestAPIMethod {
	private int numLocations;
	/**
	 * Created in the constructor and never cleared, so processing again appends to the earlier
	 * results.
	 */
	private Vector<Location> results;
	String freeFormAddress;
	String cultureCode;
	
	public ForwardGeocode(RestAPISuccessFailureListener successFailureListener, String freeFormAddress, String cultureCode) 
	{
		super(successFailureListener);
		results = new Vector<Location>();
		this.freeFormAddress = freeFormAddress;
		this.cultureCode = cultureCode;
	}

	@Override
	protected String getMethodName() {
		return "Mapping.ForwardGeocode";
	}

	@Override
	protected Hashtable<String, String> getParameters() 
	{
		Hashtable<String, String> h = new Hashtable<String, String>();
		// freeFormAddress and cultureCode must be non-null, because Hashtable rejects null values.
		h.put("freeFormAddress", freeFormAddress);
		h.put("cultureCode", cultureCode);
		return h;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}
	
	@Override
	protected boolean isAuthTokenRequired()
	{
		return true;
	}

	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected void processData(byte[] data) throws Exception 
	{
		try 
		{
			this.numLocations = readLocations(data);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * @return the results
	 */
	public Vector<Location> getResults() {
		return results;
	}

	/**
	 * Reads the forward geocode results from the server output.
	 */
	private int readLocations(byte[] output) throws IOException
	{
		PositionalInputStream pis = null;
		ObjectInputStream ois = null;
		try
		{
			int numLocationsRead = 0;
			
			// Null or empty output adds no locations. The finally block still runs with null
			// streams, and its catch absorbs the resulting exception.
			if (output == null || output.length == 0)
				return 0;
			
			pis = new PositionalInputStream(output);
			ois = new ObjectInputStream(pis);

			int objectType = ois.readByte();
			// Records follow one another, each introduced by type byte 14; any other type byte
			// ends the loop.
			while (objectType == 14)
			{
				Location l = new Location();
				// Location reads its own fields from the stream, which leaves the stream at the
				// next type byte.
				l.deserialize(ois);
				results.addElement(l);
				
				try 
				{
					objectType = ois.readByte();
				}
				catch (IOException ex)
				{
					// Running out of bytes after the last record raises IOException here, and that
					// is treated as the normal end of the list.
					break;
				}
			}
			return numLocationsRead;
		}
		finally
		{
			try { ois.close(); pis.close(); } catch (Throwable e1) {}
		}
	}

	protected int getAcceptFormat() {
		return 1;
	}
}
