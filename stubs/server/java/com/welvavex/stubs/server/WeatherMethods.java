/*
 * Replacement of the app's web service (a stand-in that runs on loopback): Weather.GetCurrentByLatLon,
 * Weather.GetForecastByLatLon and Mapping.ReverseGeocode. A weather service and a geocoder are not
 * rebuilt: the answers are plain values generated from the coordinates.
 */
package com.welvavex.stubs.server;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Weather.GetCurrentByLatLon answers one CurrentWeather object (type 12), Weather.GetForecastByLatLon
 * five WeatherForecast objects (type 13, today first), Mapping.ReverseGeocode one Location object
 * (type 14) at the asked point. Temperatures (Celsius) fall with the latitude; the values of a point
 * are always the same. Tests read how often each method was called through {@link #of(ReplacementServer)}.
 */
public class WeatherMethods {

	public static final String CURRENT = "Weather.GetCurrentByLatLon";
	public static final String FORECAST = "Weather.GetForecastByLatLon";
	public static final String REVERSE_GEOCODE = "Mapping.ReverseGeocode";

	private static final String[] WIND_DIRECTIONS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
	private static final Map<ReplacementServer, WeatherMethods> INSTANCES = new HashMap<ReplacementServer, WeatherMethods>();

	private final Map<String, Integer> calls = new HashMap<String, Integer>();

	static void register(final ReplacementServer server) {
		final WeatherMethods weather = new WeatherMethods();
		synchronized (INSTANCES) {
			INSTANCES.put(server, weather);
		}

		server.register(CURRENT, true, (request, reply) -> {
			weather.count(CURRENT);
			reply.binary(currentWeather(latitude(request), longitude(request)));
		});

		server.register(FORECAST, true, (request, reply) -> {
			weather.count(FORECAST);
			double latitude = latitude(request);
			longitude(request);
			byte[][] days = new byte[5][];
			for (int day = 0; day < days.length; day++) {
				days[day] = forecast(latitude, day);
			}
			reply.binary(days);
		});

		server.register(REVERSE_GEOCODE, true, (request, reply) -> {
			weather.count(REVERSE_GEOCODE);
			reply.binary(location(latitude(request), longitude(request)));
		});
	}

	/** The weather methods of a running server. */
	public static WeatherMethods of(ReplacementServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	/** How many times a method (CURRENT, FORECAST, REVERSE_GEOCODE) was called. */
	public synchronized int getCalls(String method) {
		Integer count = calls.get(method);
		return count != null ? count : 0;
	}

	private synchronized void count(String method) {
		calls.put(method, getCalls(method) + 1);
	}

	private static double latitude(RestRequest request) throws ServiceException {
		return coordinate(request, "latitude", 90);
	}

	private static double longitude(RestRequest request) throws ServiceException {
		return coordinate(request, "longitude", 180);
	}

	private static double coordinate(RestRequest request, String name, double limit) throws ServiceException {
		String value = request.require(name);
		try {
			double coordinate = Double.parseDouble(value);
			if (Math.abs(coordinate) <= limit) {
				return coordinate;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new ServiceException("ParameterException", "Not a " + name + ": " + value);
	}

	/** Temperature in Celsius of a latitude: 30 at the equator, 1 degree less per 2 degrees of latitude. */
	static double temperature(double latitude) {
		return Math.round((30 - Math.abs(latitude) / 2) * 10) / 10.0;
	}

	/** CurrentWeather: temperature, wind direction, wind speed, humidity, condition, wind chill, dew point, heat index, pressure. */
	static byte[] currentWeather(double latitude, double longitude) throws IOException {
		double temperature = temperature(latitude);
		int sector = (int) Math.floor((longitude + 180) / 45) % WIND_DIRECTIONS.length;
		double windSpeed = 5 + Math.abs(longitude) % 20;
		Fields fields = new Fields(Serialization.TYPE_CURRENT_WEATHER);
		fields.dos.writeDouble(temperature);
		fields.next();
		fields.dos.writeUTF(WIND_DIRECTIONS[sector]);
		fields.next();
		fields.dos.writeDouble(windSpeed);
		fields.next();
		fields.dos.writeDouble(50);
		fields.next();
		fields.dos.writeInt(conditionId(latitude, 0));
		fields.next();
		fields.dos.writeDouble(temperature - windSpeed / 5);
		fields.next();
		fields.dos.writeDouble(temperature - 10);
		fields.next();
		fields.dos.writeDouble(temperature);
		fields.next();
		fields.dos.writeDouble(1013.25);
		return fields.end();
	}

	/** WeatherForecast of a day from today: low, high, condition, day of week (1 = Sunday), sunrise, sunset, moon phase. */
	static byte[] forecast(double latitude, int day) throws IOException {
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		date.add(Calendar.DAY_OF_MONTH, day);
		int midnight = (int) (date.getTimeInMillis() / 1000);
		double temperature = temperature(latitude);
		Fields fields = new Fields(Serialization.TYPE_WEATHER_FORECAST);
		fields.dos.writeDouble(temperature - 8 + day);
		fields.next();
		fields.dos.writeDouble(temperature + 4 + day);
		fields.next();
		fields.dos.writeInt(conditionId(latitude, day));
		fields.next();
		fields.dos.writeInt(date.get(Calendar.DAY_OF_WEEK));
		fields.next();
		fields.dos.writeInt(midnight + 6 * 3600);
		fields.next();
		fields.dos.writeInt(midnight + 18 * 3600);
		fields.next();
		fields.dos.writeInt((date.get(Calendar.DAY_OF_YEAR) / 4) % 8);
		return fields.end();
	}

	private static int conditionId(double latitude, int day) {
		return (((int) Math.abs(latitude)) + day) % 4 + 1;
	}

	/** Location at the point (GeocodeMethods.location): a name, region and postal code of its coordinates, its hours from UTC. */
	static byte[] location(double latitude, double longitude) throws IOException {
		String name = String.format(Locale.US, "Place %.2f %.2f", latitude, longitude);
		int hours = (int) Math.round(longitude / 15);
		return GeocodeMethods.location(new String[] { name, name, name,
				String.format(Locale.US, "Region %d %d", (int) Math.floor(latitude), (int) Math.floor(longitude)), "",
				String.format(Locale.US, "%05d", (int) (Math.abs(latitude * 1000 + longitude) % 100000)),
				Double.toString(latitude), Double.toString(longitude),
				hours == 0 ? "UTC" : String.format(Locale.US, "UTC%+d", hours) });
	}

	/**
	 * One object whose fields are all present, written with the app's ObjectOutputStream: a field is
	 * written to dos, then next() (or end()) adds it to the object.
	 */
	private static class Fields {
		final ObjectOutputStream oos = new ObjectOutputStream();
		final ByteArrayOutputStream field = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(field);

		Fields(byte type) throws IOException {
			oos.startObject(type);
		}

		void next() throws IOException {
			dos.flush();
			oos.addField();
			field.writeTo(oos);
			field.reset();
		}

		byte[] end() throws IOException {
			next();
			oos.endObject();
			return oos.toByteArray();
		}
	}
}
