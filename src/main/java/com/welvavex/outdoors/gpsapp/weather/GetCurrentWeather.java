/*
 * Defines the Weather.GetCurrentByLatLon REST call, which sends latitude and longitude as string
 * parameters and decodes the response body into a CurrentWeather. The base RestAPIMethod drives
 * the request through the overridden hooks. processData fills currentWeather, and callers then
 * read it through getCurrentWeather.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Hashtable;

/**
 * request to obtain the current weather conditions for a given latitude and longitude
 * 
 */
public class GetCurrentWeather extends RestAPIMethod {

	/**
	 * Stays null until processData decodes a non-null body; a null body leaves it unchanged.
	 */
	private CurrentWeather currentWeather;
	
	double latitude;
	
	double longitude;

	public GetCurrentWeather(RestAPISuccessFailureListener l, double p_latitude, double p_longitude) {

		super(l);
		latitude = p_latitude;
		longitude = p_longitude;
	}

	protected boolean isAuthTokenRequired() {

		return true;
	}

	protected boolean isEncryptionRequired() {

		return false;
	}

	protected String getMethodName() {

		return "Weather.GetCurrentByLatLon";
	}

	protected Hashtable getParameters() {

		Hashtable params = new Hashtable();

		// Coordinates are sent as decimal strings; for example, 45.5 becomes "45.5".
		params.put("latitude", Double.toString(latitude));
		params.put("longitude", Double.toString(longitude));

		return params;
	}

	protected byte[] getPostData() {

		return null;
	}

	protected void processData(byte data[]) throws Exception {

		if (data != null) {
			ObjectInputStream ois = null;
			PositionalInputStream pis = null;

			try {
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);

				// 12 is the current weather conditions object type
				Serialization.verifyType(ois, 12);

				// This will contain all the data we need
				currentWeather = new CurrentWeather();
				// currentWeather is assigned before decoding, so if deserialize fails partway it
				// holds a partly filled object.
				currentWeather.deserialize(ois);
			} catch (IOException e) {
				// The exception is logged and then rethrown, so the caller still sees the failure.
				Debug.debugWrite("GM:: IO exception deserializing private message: " + e);
				throw e;
			} finally {
				// Close failures are swallowed, including when a stream was never created, so they
				// cannot replace the exception from the try block.
				try {
					ois.close();
				} catch (Exception e2) {
				}
				try {
					pis.close();
				} catch (Exception e) {
				}
			}

		}
	}

	public CurrentWeather getCurrentWeather() {

		return currentWeather;
	}

	protected int getAcceptFormat() {

		return 1;
	}


}
