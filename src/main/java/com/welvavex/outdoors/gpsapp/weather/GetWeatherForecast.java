/*
 * Defines the Weather.GetForecastByLatLon REST call, which sends latitude and longitude as string
 * parameters and stores the decoded list of forecasts for getWeatherForecast. All decoding is
 * handed to WeatherForecast.deserializeWeatherForecast.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * request to obtain the weather forecast for a given latitude and longitude
 * 
 */
public class GetWeatherForecast extends RestAPIMethod {

	private Vector<WeatherForecast> forecast;
	
	double latitude;
	
	double longitude;

	public GetWeatherForecast(RestAPISuccessFailureListener l, double p_latitude, double p_longitude) {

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

		return "Weather.GetForecastByLatLon";
	}

	protected Hashtable<String, String> getParameters() {

		Hashtable<String, String> params = new Hashtable<String, String>();

		params.put("latitude", Double.toString(latitude));
		params.put("longitude", Double.toString(longitude));

		return params;
	}

	protected byte[] getPostData() {

		return null;
	}

	protected void processData(byte data[]) throws Exception {

		// Decoding never throws here: the helper logs stream errors and returns what it managed to
		// read, or null when data is null, so forecast can be partial or null.
		forecast = WeatherForecast.deserializeWeatherForecast(data);
	}

	public Vector<WeatherForecast> getWeatherForecast()
	{
		return forecast;
	}

	protected int getAcceptFormat() {

		return 1;
	}


}
