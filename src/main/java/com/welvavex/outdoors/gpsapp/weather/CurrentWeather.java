/*
 * Holds one snapshot of current weather decoded from a serialized object stream. It has nine
 * values, and eight of them carry a flag that says whether the stream sent them. Only deserialize
 * sets those flags: it reads the fields in a fixed order, each behind a presence check, between
 * startReadingObject and doneReadingObject. The public setters change values only and leave the
 * flags alone, so a value set by hand still reports as unavailable.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * A class containing information packaged from the server about current weather conditions
 * 
 */
public class CurrentWeather {

	/**
	 * Numeric values stay 0 until set, so check the matching Available flag before trusting one; a
	 * reading of 0 and a missing reading look the same here.
	 */
	private double barometricPressure;

	private boolean barometricPressureAvailable = false;

	private int conditionId;

	private boolean condIdAvailable = false;

	private double dewPoint;

	private boolean dewPointAvailable = false;

	private double heatIndex;

	private boolean heatIdxAvailable = false;

	private double humidity;

	private boolean humidityAvailable = false;

	private double temperature;

	private boolean temperatureAvailable = false;

	private double windChill;

	private boolean windChillAvailable = false;

	/**
	 * Wind direction has no availability flag; it stays null when the stream omits it.
	 */
	private String windDirection;

	private double windSpeed;

	private boolean windSpeedAvailable = false;

	public void setBarometricPressure(double _barometricPressure) {

		barometricPressure = _barometricPressure;
	}

	public double getBarometricPressure() {

		return barometricPressure;
	}

	public boolean isBarometricPressureAvailable() {

		return barometricPressureAvailable;
	}

	public void setConditionID(int _conditionId) {

		conditionId = _conditionId;
	}

	public int getConditionID() {

		return conditionId;
	}

	public boolean isConditionIdAvailable() {

		return condIdAvailable;
	}

	public void setDewPoint(double _dewPoint) {

		dewPoint = _dewPoint;
	}

	public double getDewPoint() {

		return dewPoint;
	}

	public boolean isDewPointAvailable() {

		return dewPointAvailable;
	}

	public void setHeatIndex(double _heatIndex) {

		heatIndex = _heatIndex;
	}

	public double getHeatIndex() {

		return heatIndex;
	}

	public boolean isHeatIndexAvailable() {

		return heatIdxAvailable;
	}

	public void setHumidity(double _humidity) {

		humidity = _humidity;
	}

	public double getHumidity() {

		return humidity;
	}

	public boolean isHumidityAvailable() {

		return humidityAvailable;
	}

	public void setTemperature(double _temperature) {

		temperature = _temperature;
	}

	public double getTemperature() {

		return temperature;
	}

	public boolean isTemperatureAvailable() {

		return temperatureAvailable;
	}

	public void setWindChill(double _windChill) {

		windChill = _windChill;
	}

	public double getWindChill() {

		return windChill;
	}

	public boolean isWindChillAvailable() {

		return windChillAvailable;
	}

	public void setWindDirection(String _windDirection) {

		windDirection = _windDirection;
	}

	public String getWindDirection() {

		return windDirection;
	}

	public void setWindSpeed(double _windSpeed) {

		windSpeed = _windSpeed;
	}

	public double getWindSpeed() {

		return windSpeed;
	}

	public boolean isWindSpeedAvaible() {

		return windSpeedAvailable;
	}

	/**
	 * Fields are read by position in this order: temperature, wind direction, wind speed,
	 * humidity, condition ID, wind chill, dew point, heat index, barometric pressure. Every block
	 * does a presence check whether or not the field is there, so the order must match the sender
	 * exactly. Swapping two blocks would give values to the wrong fields or read the wrong type.
	 * Flags are only ever set to true, so reusing an instance keeps flags from an earlier read.
	 */
	public void deserialize(ObjectInputStream ois) throws IOException {

		ois.startReadingObject();
		
		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setTemperature(fieldValue);
			// The flag follows the stream, not the setter: for example, a stream holding only a
			// temperature of 21.5 leaves windSpeed at 0 and isWindSpeedAvaible false.
			temperatureAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			String fieldValue = ois.readUTF();
			setWindDirection(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setWindSpeed(fieldValue);
			windSpeedAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setHumidity(fieldValue);
			humidityAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			int fieldValue = ois.readInt();
			setConditionID(fieldValue);
			condIdAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setWindChill(fieldValue);
			windChillAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setDewPoint(fieldValue);
			dewPointAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setHeatIndex(fieldValue);
			heatIdxAvailable = true;
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setBarometricPressure(fieldValue);
			barometricPressureAvailable = true;
		}

		ois.doneReadingObject();
	}
}
