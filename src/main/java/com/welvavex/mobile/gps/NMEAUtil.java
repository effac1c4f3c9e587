package com.welvavex.mobile.gps;

import com.welvavex.mobile.util.TextUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Utilities for parsing NMEA strings (at a basic level).
 * 
 */
public class NMEAUtil
{
	// When parsing NMEA, which commas denote the start of parameters for the
	// particular sentence
	// type
	private static final int GGA_ID = 0;
	/**
	 * Index constants below count comma-separated fields, so index 0 is the "$GPxxx" token itself
	 * and the first data field is 1.
	 */
	private static final int GGA_TIMESTAMP = 1;
	private static final int GGA_LATITUDE = 2;
	private static final int GGA_LATITUDE_DIRECTION = 3;
	private static final int GGA_LONGITUDE = 4;
	private static final int GGA_LONGITUDE_DIRECTION = 5;
	private static final int GGA_QUALITY = 6;
	private static final int GGA_NUMSATS = 7;
	private static final int GGA_DILUTION = 8;
	private static final int GGA_ALTITUDE = 9;
	private static final int GGA_ALTITUDE_UNITS = 10;
	private static final int GGA_SEPARATION = 11;
	private static final int GGA_SEPARATION_UNITS = 12;
	private static final int GGA_DIFFERENTIAL_AGE = 13;
	private static final int GGA_DIFFERENTIAL_STATION = 14;

	private static final int VTG_ID = 0;
	private static final int VTG_TRUE_COURSE = 1;
	private static final int VTG_TRUE_COURSE_INDICATOR = 2;
	private static final int VTG_MAGNETIC_COURSE = 3;
	private static final int VTG_MAGNETIC_COURSE_INDICATOR = 4;
	private static final int VTG_SPEED_KNOTS = 5;
	private static final int VTG_SPEED_KNOTS_INDICATOR = 6;
	private static final int VTG_SPEED_KMH = 7;
	private static final int VTG_SPEED_KMH_INDICATOR = 8;

	private static final int RMC_ID = 0;
	private static final int RMC_TIMESTAMP = 1;
	private static final int RMC_STATUS = 2;
	private static final int RMC_LATITUDE = 3;
	private static final int RMC_LATITUDE_DIRECTION = 4;
	private static final int RMC_LONGITUDE = 5;
	private static final int RMC_LONGITUDE_DIRECTION = 6;
	private static final int RMC_SPEED_KNOTS = 7;
	private static final int RMC_TRUE_COURSE = 8;
	private static final int RMC_DATE = 9;
	private static final int RMC_MAGNETIC_VARIATION = 10;
	private static final int RMC_MAGNETIC_VARIATION_DIRECTION = 11;

	// This mapping indicates for each of the major sentence types the labels
	// for each comma-separated
	// parameter for the particular sentence type
	private static Hashtable nmeaMetaData = new Hashtable();
	/**
	 * Each label array is positional: label i names field i after splitting on commas, and index 0
	 * is always "ID".
	 */
	static
	{
		nmeaMetaData.put("VTG", new String[] {"ID", "TRUE_COURSE", "TRUE_COURSE_INDICATOR",
				"MAGNETIC_COURSE", "MAGNETIC_COURSE_INDICATOR", "SPEED_KNOTS",
				"SPEED_KNOTS_INDICATOR", "SPEED_KMH",
				"SPEED_KMH_INDICATOR"});
		nmeaMetaData.put("GGA", new String[] {"ID", "TIMESTAMP", "LATITUDE", "LATITUDE_DIRECTION",
				"LONGITUDE", "LONGITUDE_DIRECTION", "QUALITY", "NUMSATS", "DILUTION", "ALTITUDE",
				"ALTITUDE_UNITS", "SEPARATION", "SEPARATION_UNITS", "DIFFERENTIAL_AGE",
				"DIFFERENTIAL_STATION"});
		// The RMC label list stops at MAGNETIC_VARIATION, so parseNMEA never returns the variation
		// direction field.
		nmeaMetaData.put("RMC",
				new String[] {"ID", "TIMESTAMP", "STATUS", "LATITUDE", "LATITUDE_DIRECTION",
						"LONGITUDE", "LONGITUDE_DIRECTION", "SPEED_KNOTS", "TRUE_COURSE", "DATE",
						"MAGNETIC_VARIATION"});
	}

	/**
	 * Indicates whether the given text is a completely formed NMEA string
	 * 
	 * @param nmea The text to check
	 * @return A boolean indicating whether the text is a full NMEA string.
	 */
	public static boolean isFullNMEAString(String nmea)
	{
		// Both markers are required, so a line whose newline was stripped is reported as not full.
		return nmea.startsWith("$") && nmea.endsWith("\n");
	}

	/**
	 * Indicates whether the given text is a NMEA string but only the type,
	 * e.g. "VTG".
	 * For example, "$GPRMC,184003,A,4136.54,N,07642.98,W,0.0,,021209,2.5,W,A*1F"
	 * would be
	 * indicated as being type "RMC".
	 * 
	 * @param nmea The NMEA string to check
	 * @param type The sentence type, e.g. "RMC"
	 * @return true if the type starts at index 3 of the string
	 */
	public static boolean IsOfType(String nmea, String type)
	{
		// Index 3 matches a two-letter talker after "$", e.g. "$GPRMC" gives "RMC" at 3; a type
		// appearing only later in the text, or first at another index, does not match.
		return nmea.indexOf(type) == 3;
	}

	/**
	 * Parses a NMEA string according to basic rules of NMEA formatting.
	 * 
	 * @param nmea A full NMEA string
	 * @return A Hashtable indicating the values of the parameters in the
	 *         string.
	 *         The keys will be String labels as indicated by the nmeaMetaData
	 *         section of this class.
	 *         The values will be a String value as indicated at that part of
	 *         the string, regardless of
	 *         what type the parameter might be, e.g. "40.6879" or "S". The
	 *         Hashtable is guarenteed to
	 *         contain an entry with key = "ID" which contains the NMEA type as
	 *         understood by this class.
	 */
	public static Hashtable parseNMEA(String nmea)
	{
		Hashtable result = null;
		// Fields are not trimmed and the trailing "*hh" checksum stays attached to the last field.
		Vector nmeaParts = TextUtil.split(nmea, ",");
		if (nmeaParts.size() > 0)
		{
			if (nmeaParts.elementAt(0).toString().length() > 3)
			{
				// Drops the "$" and two-letter talker, so "$GPGGA" yields "GGA"; types absent from
				// nmeaMetaData give a null result.
				String id = nmeaParts.elementAt(0).toString().substring(3);
				// Get the parameter keys from the metadata
				if (nmeaMetaData.get(id) != null)
				{
					result = new Hashtable();
					String[] parameterKeys = (String[]) nmeaMetaData.get(id);
					// Initialize the Hastable with the id and parameter values
					result.put("ID", id);
					for (int i = 1; i < parameterKeys.length; i++)
					{
						String value = "";
						// Fields missing from a short sentence are stored as empty strings, as
						// Hashtable rejects null values.
						if (nmeaParts.size() > i)
						{
							value = (String) nmeaParts.elementAt(i);
						}
						result.put(parameterKeys[i], value);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Parse NMEA strings into a GpsFixData.
	 * 
	 * @param gga
	 * @param vtg
	 * @return a GpsFixData representing the strings input. If data is missing
	 *         it will be set to the default for that type in the GpsFixData
	 */
	public static GpsFixData parsePositionNMEA(String gga, String vtg)
	{
		GpsFixData fix = null;
		double lat = 0, lon = 0;
		short quality = -1;
		int satCount = -1, altitude = -1;
		double speed = 0;
		int direction = -1;
		boolean hasSpeed = false, hasDirection = false;

		if (gga != null)
		{
			Vector gga_parts = TextUtil.split(gga, ",");
			// Sentences with fewer fields than the indices below throw from elementAt, since that
			// is outside the try blocks.
			if (gga_parts.elementAt(0).toString().endsWith("GGA"))
			{
				// latitude
				String latStr = (String) gga_parts.elementAt(GGA_LATITUDE);
				String latDir = (String) gga_parts.elementAt(GGA_LATITUDE_DIRECTION);
				try
				{
					// Latitude is ddmm.mmmm: "4136.54" gives 41 + 36.54/60 = 41.609 degrees.
					String sub = latStr.substring(0, 2);
					lat = Double.parseDouble(sub);
					String rest = latStr.substring(2);
					lat += Double.parseDouble(rest) / 60;
					if (latDir.equals("S") || latDir.equals("s"))
					{
						lat *= -1;
					}
				}
				catch (Exception e)
				{

				}

				//longitude
				String lonStr = (String) gga_parts.elementAt(GGA_LONGITUDE);
				String lonDir = (String) gga_parts.elementAt(GGA_LONGITUDE_DIRECTION);
				try
				{
					// Longitude uses three degree digits: "07642.98" gives 76 + 42.98/60 = 76.716,
					// negated for W.
					String sub = lonStr.substring(0, 3);
					lon = Double.parseDouble(sub);
					String rest = lonStr.substring(3);
					lon += Double.parseDouble(rest) / 60;
					if (lonDir.equals("W") || lonDir.equals("w"))
					{
						lon *= -1;
					}
				}
				catch (Exception e)
				{

				}

				//quality
				try
				{
					// An empty quality field leaves quality at -1, which later yields BAD_FIX.
					quality = Short.parseShort((String) gga_parts.elementAt(GGA_QUALITY));
				}
				catch (NumberFormatException e)
				{

				}

				//satCount
				String satCountStr = (String) gga_parts.elementAt(GGA_NUMSATS);
				try
				{
					satCount = Integer.parseInt(satCountStr);
				}
				catch (NumberFormatException e)
				{

				}

				//altitude
				String altitudeStr = (String) gga_parts.elementAt(GGA_ALTITUDE);
				try
				{
					altitude = (int) Double.parseDouble(altitudeStr);
				}
				catch (Exception e)
				{

				}
			}

			//speed ...
			if (vtg != null)
			{
				Vector vtg_parts = TextUtil.split(vtg, ",");
				if (vtg_parts.elementAt(0).toString().endsWith("VTG"))
				{

					try
					{
						direction = (int) Double
								.parseDouble((String) vtg_parts.elementAt(VTG_TRUE_COURSE));
						hasDirection = true;
					}
					catch (Throwable e)
					{
					}
					try
					{
						// Speed is taken in km/h directly from the VTG km/h field, with no unit
						// conversion.
						speed = Double.parseDouble((String) vtg_parts.elementAt(VTG_SPEED_KMH));
						hasSpeed = true;
					}
					catch (Throwable e)
					{
					}
				}
			}
			// GGA quality 0 means no fix; only a positive value produces a fix, otherwise BAD_FIX
			// is returned.
			if (quality > 0)
			{
				long timestamp = parseTimeStamp((String) gga_parts.elementAt(GGA_TIMESTAMP));
				fix = GpsFixData.create(lat, lon, altitude, 0, 0, 0, satCount, speed, direction,
						timestamp, quality, hasSpeed, (satCount != -1), false, false, hasDirection,
						System.currentTimeMillis());
			}
		}
		return (fix != null) ? fix : GpsFixData.BAD_FIX;
	}

	/**
	 * Builds epoch millis from today's UTC date plus hhmmss; a fix just before midnight read just
	 * after lands nearly a day ahead. Fractional seconds are dropped.
	 */
	private static long parseTimeStamp(String tim)
	{
		long timestamp;
		int hrs = Integer.parseInt(tim.substring(0, 2));
		int min = Integer.parseInt(tim.substring(2, 4));
		int sec = Integer.parseInt(tim.substring(4, 6));
		// Integer division truncates to whole days since the epoch, e.g. 86,400,000 ms per day.
		long base = System.currentTimeMillis() / (1000 * 60 * 60 * 24);
		timestamp = base * 1000 * 60 * 60 * 24;
		timestamp += hrs * 60 * 60 * 1000;
		timestamp += min * 60 * 1000;
		timestamp += sec * 1000;
		return timestamp;
	}

	/**
	 * Parse NMEA strings into a GpsFixData.
	 * 
	 * @param rmc
	 * @return a GpsFixData representing the strings input. If data is missing
	 *         it will be set to the default for that type in the GpsFixData
	 */
	public static GpsFixData parsePositionNMEA(String rmc)
	{
		Vector rmc_parts = TextUtil.split(rmc, ",");
		double lat = 0, lon = 0;
		short quality = 0;
		if (((String) rmc_parts.elementAt(0)).endsWith("RMC"))
		{
			// latitude
			String latStr = (String) rmc_parts.elementAt(RMC_LATITUDE);
			String latDir = (String) rmc_parts.elementAt(RMC_LATITUDE_DIRECTION);
			try
			{
				String sub = latStr.substring(0, 2);
				lat = Double.parseDouble(sub);
				String rest = latStr.substring(2);
				lat += Double.parseDouble(rest) / 60;
				if (latDir.equals("S") || latDir.equals("s"))
				{
					lat *= -1;
				}
			}
			catch (Exception e)
			{

			}
			String lonStr = (String) rmc_parts.elementAt(RMC_LONGITUDE);
			String lonDir = (String) rmc_parts.elementAt(RMC_LONGITUDE_DIRECTION);
			try
			{
				String sub = lonStr.substring(0, 3);
				lon = Double.parseDouble(sub);
				String rest = lonStr.substring(3);
				lon += Double.parseDouble(rest) / 60;
				if (lonDir.equals("W") || lonDir.equals("w"))
				{
					lon *= -1;
				}
			}
			catch (Exception e)
			{

			}
			// Status "A" maps to quality 100 and anything else to 0, which yields BAD_FIX.
			quality = (short) (((String) rmc_parts.elementAt(RMC_STATUS)).equals("A") ? 100 : 0);
		}
		// Course and speed are parsed even when the sentence is not RMC, but the result is
		// discarded because quality stays 0.
		double speed = 0;
		int direction = -1;
		boolean hasDir = false, hasSpeed = false;
		try
		{
			direction = (int) Double.parseDouble((String) rmc_parts.elementAt(RMC_TRUE_COURSE));
			hasDir = true;
		}
		catch (Exception e)
		{

		}
		try
		{
			// 1.852 converts knots to km/h, e.g. 10 knots becomes 18.52 km/h.
			speed = 1.852 * Double.parseDouble((String) rmc_parts.elementAt(RMC_SPEED_KNOTS));
			hasSpeed = true;
		}
		catch (Exception e)
		{
			hasSpeed = false;
		}

		return (quality > 0)
				? GpsFixData.create(lat, lon, 0, 0, 0, 0, 4, speed, direction,
						parseTimeStamp((String) rmc_parts.elementAt(RMC_TIMESTAMP)), quality,
						hasSpeed, false, false, false, hasDir, System.currentTimeMillis())
				: GpsFixData.BAD_FIX;
	}
}
