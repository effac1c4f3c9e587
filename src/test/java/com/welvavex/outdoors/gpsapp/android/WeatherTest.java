/*
 * Exercises the app's weather manager against the loopback stub server, counting requests per
 * method to show when an answer comes from cache. The tests cover current weather, caching by
 * distance, the forecast and the place name, and error reporting. Each assertion follows its call
 * directly, so listeners must have been called before the request method returns.
 */
package com.welvavex.outdoors.gpsapp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.outdoors.gpsapp.mapping.Location;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.outdoors.gpsapp.weather.WeatherForecast;
import com.welvavex.outdoors.mapviewer.LoopbackApplication;
import com.welvavex.stubs.server.WeatherMethods;

/**
 * The weather of a point through the app's weather manager: current weather, forecast and place name
 * come from the server, and are asked again only beyond 10 miles (or after an hour).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	@Test
	public void currentWeatherComesFromTheServerAndIsCachedWithinTenMiles() {
		AndroidWeatherManager weather = ((WelvavexBaseApplication) RuntimeEnvironment.getApplication()).getWeatherManager();
		// The stub counts calls per method; only differences from the count taken at the start are
		// asserted, since earlier requests may already be counted.
		WeatherMethods server = WeatherMethods.of(LoopbackApplication.server);
		int before = server.getCalls(WeatherMethods.CURRENT);
		List<CurrentWeather> answers = new ArrayList<CurrentWeather>();

		weather.getCurrentWeather(current(answers), 40.0, -105.0);
		assertEquals(before + 1, server.getCalls(WeatherMethods.CURRENT));
		assertEquals(1, answers.size());
		assertTrue(answers.get(0).isTemperatureAvailable());
		assertEquals(10.0, answers.get(0).getTemperature(), 0.001);
		assertNotNull(answers.get(0).getWindDirection());

		// about 5.6 km away: the cached weather, no request
		weather.getCurrentWeather(current(answers), 40.05, -105.0);
		assertEquals(before + 1, server.getCalls(WeatherMethods.CURRENT));
		assertEquals(2, answers.size());
		// Identity, not equality: the cached object itself is handed out again.
		assertTrue(answers.get(1) == answers.get(0));

		// about 33 km away: asked again
		weather.getCurrentWeather(current(answers), 40.3, -105.0);
		assertEquals(before + 2, server.getCalls(WeatherMethods.CURRENT));
		assertEquals(3, answers.size());
		// A different temperature shows that this answer is fresh and not the cached one.
		assertEquals(9.9, answers.get(2).getTemperature(), 0.001);
	}

	@Test
	public void forecastAndPlaceNameOfAPointComeFromTheServer() {
		AndroidWeatherManager weather = ((WelvavexBaseApplication) RuntimeEnvironment.getApplication()).getWeatherManager();
		final List<Vector<WeatherForecast>> forecasts = new ArrayList<Vector<WeatherForecast>>();
		weather.getForecast(new AndroidWeatherManager.ForecastWeatherListener() {
			public void updatedForecast(Vector<WeatherForecast> weatherForecast) {
				forecasts.add(weatherForecast);
			}

			public void fetchForecastFailed(int error) {
				throw new AssertionError("forecast failed: " + error);
			}
		}, 40.0, -105.0);
		assertEquals(1, forecasts.size());
		// The stub returns five forecast entries; only the first is checked for low below high and
		// sunrise before sunset.
		assertEquals(5, forecasts.get(0).size());
		assertTrue(forecasts.get(0).get(0).getLow() < forecasts.get(0).get(0).getHigh());
		assertTrue(forecasts.get(0).get(0).getSunrise() < forecasts.get(0).get(0).getSunset());

		final List<Location> places = new ArrayList<Location>();
		weather.getLocation(new AndroidWeatherManager.WeatherLocationListener() {
			public void updatedLocation(Location location) {
				places.add(location);
			}

			public void fetchLocationFailed(int error) {
				throw new AssertionError("reverse geocode failed: " + error);
			}
		}, 40.0, -105.0);
		assertEquals(1, places.size());
		// The stub builds the locality from the coordinates, formatted to two decimals.
		assertEquals("Place 40.00 -105.00", places.get(0).getLocality());
		assertEquals(40.0, places.get(0).getLatitude(), 1e-9);
	}

	@Test
	public void aFailedAskReportsTheErrorAndTheNextAskGoesToTheServer() {
		AndroidWeatherManager weather = ((WelvavexBaseApplication) RuntimeEnvironment.getApplication()).getWeatherManager();
		WeatherMethods server = WeatherMethods.of(LoopbackApplication.server);
		final List<Integer> errors = new ArrayList<Integer>();
		// the server refuses a latitude beyond the pole
		weather.getCurrentWeather(new AndroidWeatherManager.CurrentWeatherListener() {
			public void updatedCurrent(CurrentWeather currentWeather) {
				throw new AssertionError("weather for an impossible point");
			}

			public void fetchCurrentFailed(int error) {
				errors.add(error);
			}
		}, 100.0, 0.0);
		assertEquals(1, errors.size());
		assertEquals(0, (int) errors.get(0));

		// The count is taken after the failure, so the next assertion proves the failed ask left
		// nothing that would stop a new request.
		int before = server.getCalls(WeatherMethods.CURRENT);
		List<CurrentWeather> answers = new ArrayList<CurrentWeather>();
		weather.getCurrentWeather(current(answers), 40.0, -105.0);
		assertEquals(before + 1, server.getCalls(WeatherMethods.CURRENT));
		assertEquals(1, answers.size());
	}

	/**
	 * Collects every answer in order and turns any reported failure into a test failure.
	 */
	private static AndroidWeatherManager.CurrentWeatherListener current(final List<CurrentWeather> answers) {
		return new AndroidWeatherManager.CurrentWeatherListener() {
			public void updatedCurrent(CurrentWeather currentWeather) {
				answers.add(currentWeather);
			}

			public void fetchCurrentFailed(int error) {
				throw new AssertionError("current weather failed: " + error);
			}
		};
	}
}
