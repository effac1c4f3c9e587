/*
 * Holds one forecast day and decodes a stream of them. deserializeWeatherForecast walks a byte
 * array object by object. It passes each forecast-typed object to deserialize, skips other objects
 * and stops at the end marker. deserialize reads the seven fields in a fixed order. There are no
 * availability flags, so an omitted field keeps its default of 0.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Vector;

public class WeatherForecast
{
	int conditionID;
	int dayOfWeekID;
	double high;
	double low;
	int moonPhaseID;
	int sunrise;
	int sunset;

	public WeatherForecast()
	{
		super();
	}

	public int getConditionID()
	{
		return conditionID;
	}

	public void setConditionID(int conditionID)
	{
		this.conditionID = conditionID;
	}

	public int getDayOfWeekID()
	{
		return dayOfWeekID;
	}

	public void setDayOfWeekID(int dayOfWeekID)
	{
		this.dayOfWeekID = dayOfWeekID;
	}

	public double getHigh()
	{
		return high;
	}

	public void setHigh(double high)
	{
		this.high = high;
	}

	public double getLow()
	{
		return low;
	}

	public void setLow(double low)
	{
		this.low = low;
	}

	public int getMoonPhaseID()
	{
		return moonPhaseID;
	}

	public void setMoonPhaseID(int moonPhaseID)
	{
		this.moonPhaseID = moonPhaseID;
	}

	public int getSunrise()
	{
		return sunrise;
	}

	public void setSunrise(int sunrise)
	{
		this.sunrise = sunrise;
	}

	public int getSunset()
	{
		return sunset;
	}

	public void setSunset(int sunset)
	{
		this.sunset = sunset;
	}

	/**
	 * Fields come in this order: low, high, condition ID, day of week ID, sunrise, sunset, moon
	 * phase ID. Every block does a presence check, so the order must match the sender.
	 */
	public void deserialize(ObjectInputStream ois) throws IOException
	{
		ois.startReadingObject();
		
		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setLow(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			double fieldValue = ois.readDouble();
			setHigh(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			int fieldValue = ois.readInt();
			setConditionID(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			int fieldValue = ois.readInt();
			setDayOfWeekID(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			int fieldValue = ois.readInt();
			setSunrise(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			int fieldValue = ois.readInt();
			setSunset(fieldValue);
		}

		if (ois.nextFieldPresent())
		{
			int fieldValue = ois.readInt();
			setMoonPhaseID(fieldValue);
		}

		ois.doneReadingObject();
	}

	/**
	 * Returns null only for null data. Otherwise it returns a Vector, possibly empty or partial,
	 * because each IOException is logged rather than thrown.
	 */
	public static Vector<WeatherForecast> deserializeWeatherForecast(byte[] data)
	{
		Vector<WeatherForecast> weatherForecasts = null;

		if (data != null)
		{
			ObjectInputStream ois = null;
			PositionalInputStream pis = null;
			try
			{
				pis = new PositionalInputStream(data);
				ois = new ObjectInputStream(pis);

				weatherForecasts = new Vector<WeatherForecast>();
				
				boolean done = false;
				while (!done)
				{
					int type = ois.peek();
					// 13 marks a forecast object, -1 the end of the stream
					if (type == 13)
					{
						try
						{
							// peek leaves the type marker in place, so it is consumed here before
							// the object's fields are read.
							ois.read();
							WeatherForecast forecast = new WeatherForecast();
							forecast.deserialize(ois);
							weatherForecasts.addElement(forecast);
						}
						catch (IOException e)
						{
							// A failed forecast is dropped, and the loop goes on with the next
							// peek from wherever the stream stopped.
							Debug.debugWrite("PM:: IO exception deserializing forecast: " + e);
						}
					}
					else if (type == -1)
					{
						done = true;
					}
					else
					{
						// Objects of any other type are passed over so they do not stop the loop.
						ois.skipObject();
					}
				}

			}
			catch (IOException e)
			{
				// Reached when peek or skipObject fails; the forecasts decoded so far are still
				// returned.
				Debug.debugWrite("PM:: IO exception deserializing forecast list: " + e);
			}
			finally
			{
				try
				{
					ois.close();
				}
				catch (Exception e2)
				{
				}
				try
				{
					pis.close();
				}
				catch (Exception e)
				{
				}
			}

		}

		return weatherForecasts;
	}

}
