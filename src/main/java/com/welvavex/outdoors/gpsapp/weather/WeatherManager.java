/*
 * Provides weather results without network access. The two fetch methods report success with a
 * null result at once, on the caller's thread. The lookup methods ignore their coordinates and
 * build objects locally.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

public class WeatherManager
{
	public void getCurrentWeatherFromServer(RestAPISuccessFailureListener listener)
	{
		listener.onRestAPIMethodCallSuccess(null);
	}

	public void getForecastFromServer(RestAPISuccessFailureListener listener)
	{
		listener.onRestAPIMethodCallSuccess(null);
	}

	public CurrentWeather getCurrentWeatherConditions(double latitude, double longitude)
	{
		CurrentWeather currentWeather = null;
		// Returns a fresh CurrentWeather with every availability flag false.
		currentWeather = new CurrentWeather();

		return currentWeather;
	}

	public WeatherForecast[] getForecastByLatLon(double latitude, double longitude)
	{
		WeatherForecast[] forecast = null;
		forecast = new WeatherForecast[5];
		WeatherForecast day1 = new WeatherForecast();
		day1.setLow(20.6);
		day1.setHigh(41.1);
		day1.setConditionID(0x10);
		day1.setDayOfWeekID(1);
		// Sunrise and sunset both take the current time in whole seconds, cast to int.
		day1.setSunrise((int) (System.currentTimeMillis() / 1000));
		day1.setSunset((int) (System.currentTimeMillis() / 1000));
		day1.setMoonPhaseID(2);
		// All five slots refer to the same object, so a change made through one index shows in all
		// of them.
		forecast[0] = day1;
		forecast[1] = day1;
		forecast[2] = day1;
		forecast[3] = day1;
		forecast[4] = day1;
		return forecast;
	}

}
