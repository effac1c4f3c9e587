/*
 * Serves current weather, forecast and a reverse-geocoded location for the user, keeping the last
 * result of each. A request goes to the server only when nothing is cached, the position has moved
 * past the distance threshold, or the shared timestamp is over an hour old. The overloads without
 * coordinates read the active location manager's user location and fall back to fixed coordinates
 * when it is null. Results reach the caller through listener callbacks: at once for cached data,
 * or when the asynchronous REST call completes. All three kinds share lastUpdated and the
 * reference position, but each has its own in-progress flag.
 */
package com.welvavex.outdoors.gpsapp.android;

import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.restapi.ReverseGeocode;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetCurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.GetWeatherForecast;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;
import com.welvavex.outdoors.gpsapp.weather.WeatherManager;

import java.util.Date;
import java.util.Vector;

/**
 * Fetch data from the weather services.
 * 
 * The data is cached so that only when the distance crosses 10 miles or 1 hour
 * has passed will a new request be made.
 * 
 */

public class AndroidWeatherManager extends WeatherManager {

	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	private static long UPDATE_INTERVAL = 60 * 60 * 1000; 
	/**
	 * 16093 is 10 miles in metres, matching the class comment; passedDistanceThreshold compares it
	 * with the GeodeticUtil distance.
	 */
	private static long DISTANCE_THRESHOLD = 16093; 

	/**
	 * Milliseconds since the epoch of the last successful current-weather or forecast fetch. It
	 * stays 0 until then, and a location fetch never sets it.
	 */
	private long lastUpdated;
	/**
	 * The reference position for the distance test, starting at 0,0. A current-weather success
	 * sets it to the requested coordinates, and a location success sets it to the geocoded
	 * result's coordinates.
	 */
	private double currentLatitude;
	private double currentLongitude;
	private CurrentWeather currentWeather;
	private Vector<WeatherForecast> weatherForecast;
	private Location currentLocation;	

	/**
	 * True while a request of that kind is outstanding. While it is true, further get calls only
	 * report cached data and start no new request.
	 */
	private Boolean currentRequestInProgress = false;
	private Boolean locationRequestInProgress = false;
	private Boolean forecastRequestInProgress = false;
	
	/**
	 * Listener is called when fetchCurrentWeather is called
	 * 
	 */
	public interface CurrentWeatherListener {
		/**
		 * Called with either the cached or the freshly fetched value.
		 */
		void updatedCurrent(CurrentWeather currentWeather);
		/**
		 * The error is 1 for a WelvavexNetworkException and 0 for any other failure.
		 */
		void fetchCurrentFailed(int error);
	}

	/**
	 * Listener is called when fetchForecast is called
	 * 
	 */
	public interface ForecastWeatherListener {
		void updatedForecast(Vector<WeatherForecast> weatherForecast);

		/**
		 * The forecast fetch always passes 0 here.
		 */
		void fetchForecastFailed(int error);
	}

	/**
	 * Listener is called when fetchLocation is called
	 * 
	 */
	public interface WeatherLocationListener {
		void updatedLocation(Location location);

		/**
		 * The location fetch always passes 0 here.
		 */
		void fetchLocationFailed(int error);
	}	

	/**
	 * Builds a new Date on each call; it shows the epoch start before any successful fetch.
	 */
	public Date getLastUpdated(){
		return new Date(lastUpdated);
	}

	/**
	 * Make the CurrentWeather available. If the cached data is out of date, or
	 * the new data is more than 10 miles from the last data using the
	 * lastKnownLocation, then fetch the data from the server.
	 * 
	 * @param currentListener
	 */
	public void getCurrentWeather(final CurrentWeatherListener currentListener) {
		
		
		Debug.debugWrite("getCurrentWeather-- in");
		// A null user location sends the request to the fixed fallback coordinates below instead.
		GeodeticCoordinate lastLoc = 
				((AndroidLocationManager)LocationManager.getActiveLocationManager()).getUserLocation();
		
		if (lastLoc == null) {
			Debug.debugWrite("getCurrentWeather-- using 33.421155, -111.908855 as fast fix gave us null");
			// todo remove hard coded numbers. TODO
			getCurrentWeather(currentListener, 33.421155, -111.908855);
		} else {
			Debug.debugWrite("getCurrentWeather-- using lat, long as  " + lastLoc.getLatitude() + ", " + lastLoc.getLongitude());
			getCurrentWeather(currentListener, lastLoc.getLatitude(), lastLoc.getLongitude());
		}

	}	

	public void getCurrentWeather(final CurrentWeatherListener currentListener, double lat, double lon) {

		// The cache is used if a request is already running, or if a value is cached, the distance
		// is within the threshold, and the age is at most one hour. Example: weather fetched 30
		// minutes ago and 5 km away is served from cache, while 20 km away or 61 minutes old
		// triggers a fetch.
		if (currentRequestInProgress || (currentWeather != null && 
				(!passedDistanceThreshold(lat, lon) && ((System.currentTimeMillis() - lastUpdated) <= UPDATE_INTERVAL )))) {
			// If nothing is cached yet and a request is running, this listener gets no callback at
			// all, because only the listener of the pending request is notified.
			if (currentWeather != null) 
				currentListener.updatedCurrent(currentWeather);
		} else {
			fetchCurrentWeatherFromServer(currentListener, lat, lon);
		}
	}


	/**
	 * Make the forecast available for the user's location, fetching new data
	 * from the server when the cached data is missing or out of date.
	 * 
	 * @param forecastListener
	 */
	public void getForecast(final ForecastWeatherListener forecastListener) {

		Debug.debugWrite("getForecast-- in");
		GeodeticCoordinate lastLoc = 
				((AndroidLocationManager)LocationManager.getActiveLocationManager()).getUserLocation();
		
		if (lastLoc == null) {
			Debug.debugWrite("getForecast-- using 33.421155, -111.908855 as fast fix gave us null");
			// todo remove hard coded numbers. TODO
			getForecast(forecastListener, 33.421155, -111.908855);
		} else {
			Debug.debugWrite("getForecast-- using lat, long as " + lastLoc.getLatitude() + ", " + lastLoc.getLongitude());
			getForecast(forecastListener, lastLoc.getLatitude(), lastLoc.getLongitude());
		}

	}
	public void getForecast(final ForecastWeatherListener currentListener, double lat, double lon) {
		// Same cache rule as for current weather, but it uses the forecast cache and its own
		// in-progress flag.
		if (forecastRequestInProgress || (weatherForecast != null && 
				(!passedDistanceThreshold(lat, lon) && ((System.currentTimeMillis() - lastUpdated) <= UPDATE_INTERVAL)))) { 
			if (weatherForecast != null) 
				currentListener.updatedForecast(weatherForecast);
		} else {
			fetchForecastFromServer(currentListener, lat, lon);
		}
	}

	public void getLocation(final WeatherLocationListener locationListener) { 
		GeodeticCoordinate lastLoc = 
				((AndroidLocationManager)LocationManager.getActiveLocationManager()).getUserLocation();
		if (lastLoc == null) {
			Debug.debugWrite("getLocation -- using 33.421155, -111.908855 as fast fix gave us null");
			getLocation(locationListener, 33.421155, -111.908855);
			// Without this return, execution would fall through and read coordinates from the null
			// lastLoc.
			return;
		}
		Debug.debugWrite("getLocation -- using" + lastLoc.getLatitude() + " ," + lastLoc.getLongitude());
		getLocation(locationListener, lastLoc.getLatitude(), lastLoc.getLongitude());
	}
	public void getLocation(final WeatherLocationListener locationListener, double lat, double lon) { 
		// Same cache rule again. A current-weather or forecast success also refreshes lastUpdated,
		// which keeps a stale location cached as well.
		if (locationRequestInProgress || (currentLocation != null &&
				(!passedDistanceThreshold(lat, lon) && ((System.currentTimeMillis() - lastUpdated) <= UPDATE_INTERVAL)))) { 
			if (currentLocation != null)
				locationListener.updatedLocation(currentLocation);
		} else {
			fetchLocationFromServer(locationListener, lat, lon);
		}
	}


	/**
	 * Test if the distance from the last fetched position exceeds the
	 * threshold (about 10 miles).
	 * 
	 * TODO - use location manager to get distance latitude and longitude
	 * 
	 * @param lat
	 * @param lon
	 * @return true if distance passes the threshold, false if not.
	 */
	private boolean passedDistanceThreshold(double lat, double lon) {
		// Before any successful fetch the reference is 0,0, but the caches are null then, so a
		// fetch happens anyway.
		GeodeticCoordinate currLoc = new GeodeticCoordinate(currentLatitude, currentLongitude);
		GeodeticCoordinate checkLoc = new GeodeticCoordinate(lat, lon);
		double distance = GeodeticUtil.getDistance(currLoc, checkLoc);		
		// The comparison is strict, so a distance of exactly 16093 does not count as passed.
		return (distance > DISTANCE_THRESHOLD);
	}

	/**
	 * @return localized temperature string
	 */
	public String localizedTemperatureString(double rawTemperature) {
		// This placeholder is returned, formatted, if the conversion throws
		// IllegalArgumentException.
		double localizedTemp = -999.9;
		// Only the "english" unit system converts. Any other setting treats the raw value as
		// already metric and uses it unchanged.
		if (ConfigurationManager.unitSystem.get().equals("english")) {
			try {
				localizedTemp = UnitFormatter.convertTemperature("metric", 
						"english", rawTemperature);
			} catch (IllegalArgumentException ex) {
				// keep the placeholder value
			}
		} else {
			localizedTemp = rawTemperature;
		}			
		// English temperatures get no decimals and other systems get one. For example, a metric
		// 21.46 becomes "21.5" followed by the unit suffix.
		String temperatureString = ConfigurationManager.unitSystem.get().equals(
				"english") ? 
						String.format("%.0f" + UnitFormatter.getUnitForTemperature(
								ConfigurationManager.unitSystem.get()), localizedTemp)
								: String.format("%.1f" + UnitFormatter.getUnitForTemperature(
										ConfigurationManager.unitSystem.get()), localizedTemp);

		return temperatureString;
	}

	/**
	 * Get current weather information
	 * 
	 * @param currentListener
	 * @param lat
	 * @param lon
	 */
	private void fetchCurrentWeatherFromServer(final CurrentWeatherListener currentListener, 
			final double lat, final double lon) {
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallFailure(final RestAPIMethod restMethod, 
					final Exception e) {
				e.printStackTrace();
				// Each callback clears the flag before notifying, so the listener can start a new
				// request from inside its callback.
				synchronized(currentRequestInProgress){
					currentRequestInProgress = false;
				}
				// 1: network error, 0: any other error
				if (e instanceof WelvavexNetworkException)
					currentListener.fetchCurrentFailed(1);
				else
					currentListener.fetchCurrentFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(final RestAPIMethod restMethod) {
				synchronized(currentRequestInProgress){
					currentRequestInProgress = false;
				}

				// The cached value and timestamp are set before the listener runs. The reference
				// position is updated only after it, so during the callback it still holds the
				// previous position.
				currentWeather = 
						((GetCurrentWeather) restMethod).getCurrentWeather();
				lastUpdated = System.currentTimeMillis();
				currentListener.updatedCurrent(currentWeather);
				currentLatitude = lat;
				currentLongitude = lon;
			}
		};
		
		// The flag is set before the request starts, so a get call made while it is pending serves
		// the cache instead of sending a duplicate.
		synchronized(currentRequestInProgress){
			currentRequestInProgress = true;
			new GetCurrentWeather(listener, lat, lon).execute(false);
		}
	}

	/**
	 * Get forecast information
	 * 
	 * @param currentListener
	 * @param lat
	 * @param lon
	 */
	private void fetchForecastFromServer(final ForecastWeatherListener currentListener, 
			final double lat, final double lon) {
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallFailure(final RestAPIMethod restMethod, 
					final Exception e) {
				synchronized(forecastRequestInProgress){
					forecastRequestInProgress = false;
				}
				// Every forecast failure reports 0, including network errors.
				currentListener.fetchForecastFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(final RestAPIMethod restMethod) {

				synchronized(forecastRequestInProgress){
					forecastRequestInProgress = false;
				}
				// A forecast success refreshes lastUpdated but leaves the reference position
				// unchanged.
				weatherForecast = 
						((GetWeatherForecast) restMethod).getWeatherForecast();
				lastUpdated = System.currentTimeMillis();
				currentListener.updatedForecast(weatherForecast);
			}
		};
		
		synchronized(forecastRequestInProgress){
			forecastRequestInProgress = true;
			new GetWeatherForecast(listener, lat, lon).execute(false);
		}
	}


	/**
	 * @param currentListener
	 * @param lat
	 * @param lon
	 */
	private void fetchLocationFromServer(final WeatherLocationListener currentListener, 
			final double lat, final double lon) {
		RestAPISuccessFailureListener listener = new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallFailure(final RestAPIMethod restMethod, 
					final Exception e) {
				synchronized(locationRequestInProgress){
					locationRequestInProgress = false;
				}
				currentListener.fetchLocationFailed(0);
			}

			@Override
			public void onRestAPIMethodCallSuccess(final RestAPIMethod restMethod) {
				synchronized(locationRequestInProgress){
					locationRequestInProgress = false;
				}
				Vector<Location> results = 
						((ReverseGeocode) restMethod).getResults();

				// A null or empty result clears the flag but leaves the cache as it was, and the
				// listener gets neither a success nor a failure callback.
				if (results != null && results.size() > 0) {
					Debug.debugWrite("fetchLocationFromServer results size=" + results.size());
					// Only the first result is used, and its own coordinates become the reference
					// position rather than the requested lat/lon.
					currentLocation = results.get(0);

					currentLatitude = currentLocation.getLatitude();
					currentLongitude = currentLocation.getLongitude();
					Debug.debugWrite("currentLocation=" + currentLocation.toString());
					currentListener.updatedLocation(currentLocation);
				} else {
					Debug.debugWrite("fetchLocationFromServer results were null or 0 size");
				}
			}
		};
		
		synchronized(locationRequestInProgress){
			locationRequestInProgress = true;
			new ReverseGeocode(listener, lat, lon).execute(false);
		}
	}
	
	/**
	 * Only the cached objects are cleared; lastUpdated, the reference position and the in-progress
	 * flags stay. The next get call fetches unless a request of that kind is still running.
	 */
	public void clearResults() {
		currentWeather = null;
		weatherForecast = null;
		currentLocation = null;		
		Debug.debugWrite("clearResults done");
	}
}
