package com.welvavex.mobile.gps.legacy;

/**
 * Utility for converting units of measure for Latitude and Longitude including degrees, meters and UTM coordinates.
 */
public abstract class ConvertUtil {
	/**
	 * 2 * PI / 360 constant used to transform degrees to radians
	 */
	private static final double d2r = Math.PI / 180;
	/**
	 * 360 / (2 * PI) constant used to transform radians to degrees
	 */
	private static final double r2d = 180 / Math.PI;
	
	/**
	 * UTM constant k0
	 */
	private static final double k0 = 0.9996;
	/**
	 * Letters to identify individual UTM grid rows (latitude bands)
	 */
	private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";
	
	/**
	 * Cached UTM coordinates
	 */
	private static UTMCoordinates cachedUTM;
	/**
	 * UTM basis to cache against 
	 */
	private static LightweightPosition cachedUTMBasis;
	
	/**
	 * Converts degrees to internal format of Long.
	 * @param degrees value
	 * @return Long value of conversion
	 */
	public static long degreesToCrazyNum(String degrees)
	{
		return degMinSecToCrazyNum(null,degrees,null,null);
	}

	/**
	 * Converts degrees minutes seconds values into the internal format,
	 * where one degree is 6000000 units.
	 * sign null -> no negative number
	 * sign S,s,W,w -> negative number
	 * Null or empty degrees, minutes or seconds count as zero.
	 *  
	 * @param sign of reading
	 * @param degrees
	 * @param minutes
	 * @param seconds
	 * @return Long value
	 */
	public static long degMinSecToCrazyNum(String sign, String degrees, String minutes, String seconds)
	{
		// In the internal format one degree is 6000000 units, one minute 100000 and one second
		// 6000000/3600, for example 10 degrees 30 minutes gives 63000000.
		long result = 0;
		int multiplier = 1;
	
		if (sign != null)
		{
			if(sign.equals("S") || sign.equals("s") || sign.equals("W") || sign.equals("w"))
				multiplier = -1;			
		}
	
		if((degrees == null) || degrees.equals(""))
			degrees = "0";
	
		if((minutes == null) || minutes.equals(""))
			minutes = "0";

		if((seconds == null) || seconds.equals(""))
			seconds = "0";
		
		// The cast truncates toward zero, and the sign is applied afterwards, so a sign character
		// in the degree string itself is also kept.
		result = (long)(Double.parseDouble(degrees) * 6000000
			+ Double.parseDouble(minutes) * 100000
			+ Double.parseDouble(seconds) * 1666.6666666666667);
			
		return result * multiplier;
	}
	
	/**
	 * Converts internal CrazyNum format of Long to degrees.
	 * @param reading Long representing the CrazyNum value
	 * @return integer representing the degrees
	 */
	public static int getDegrees(long reading) 
	{
		// Casting to int keeps only the low 32 bits, which holds values up to about 357 degrees
		// and so covers valid latitudes and longitudes.
		return ((int)reading)/6000000;
	}
	
	/**
	 * Converts internal CrazyNum format of Long to minutes
	 * @param reading Long representing the CrazyNum value
	 * @return integer representing the minutes
	 */
	public static int getMinutes(long reading)
	{
		// For negative readings the remainder is negative, so minutes come back negative as well.
		return ((int)(reading % 6000000)) / 100000;
	}

	/**
	 * Converts internal CrazyNum format of Long to minutes, 
	 * returns the result in a string
	 * @param reading Long representing the CrazyNum value
	 * @return String representing the minutes
	 */
	public static String getMinutesDecimal(long reading)
	{
		String resultString = doubleToString((reading % 6000000) / 100000.0, 5);

		return resultString;
	}

	/**
	 * Converts internal CrazyNum format of Long to seconds, 
	 * returns the result in a string
	 * @param reading Long representing the CrazyNum value
	 * @return String representing the seconds
	 */
	public static String getSecondsDecimal(long reading)
	{
		// This is the remainder below one minute converted to seconds, for example 50000 units
		// gives 30.000.
		String resultString = doubleToString(((reading % 6000000) % 100000) / 1666.6666666666667,3);
		return resultString;
	}
		
	/** 
	 * Formats the value with exactly the given number of decimal digits,
	 * padding with zeros or truncating extra digits.
	 * @param value the double representing the value
	 * @param decimalDigits the int representing the decimal digits
	 * @return String representing the formatted string
	 */
	public static String doubleToString(double value, int decimalDigits)
	{
		String result = Double.toString(value);
		int decimalIndex = result.indexOf(".");
		if (decimalIndex < 0)
		{
			// Append a decimal place
			result += ".";
			decimalIndex = result.length() - 1;
		}
		
		// Shorter fractions are zero-padded, then the substring cuts off any extra digits without
		// rounding, so 1.23456 with 3 digits gives 1.234.
		while(result.length() - 1 - decimalIndex < decimalDigits)
		{
			result += "0";
		}
		// Double.toString may use exponent notation for very small or large values, and cutting at
		// a digit count then drops the exponent.
		return result.substring(0, decimalIndex + 1 + decimalDigits);
	}	
	
	/**
	 * Converts internal CrazyNum format of Long to degrees, 
	 * returns the result in a string
	 * @param reading Long representing the CrazyNum value
	 * @return String representing the degrees
	 */
	public static String getDegreesDecimal(long reading)
	{
		String resultString = doubleToString(((double)reading)/6000000, 6);
		
		return resultString;
	}

	/**
	 * UTMCoordinates container class
	 */
	public static class UTMCoordinates
	{
		/**
		 * the Easting value of the coordinates
		 */
		private String easting;
		
		/**
		 * the Northing value of the coordinates
		 */
		private String northing;
		
		/**
		 * the Grid Zone value of the coordinates
		 */
		private String gridZone;

		/**
		 * Constructs UTMCoordinates.
		 * @param easting String value
		 * @param northing String value
		 * @param gridZone String representing the grid zone
		 */
		public UTMCoordinates(String easting, String northing, String gridZone)
		{
			this.easting = easting;
			this.northing = northing;
			this.gridZone = gridZone;
		}
		
		// Accessors for fields
		/**
		 * @return Easting value of the coordinates
		 */
		public String getEasting() {
			return this.easting;
		}
		/**
		 * @return String value of the grid zone
		 */
		public String getGridZone() {
			return this.gridZone;
		}
		/**
		 * @return String value of the Northing
		 */
		public String getNorthing() {
			return this.northing;
		}
		
		/**
		 * @return toString for the UTM Coordinates
		 */
		public String toString()
		{
			return gridZone + " " + formatUTM(easting, 7) + "E " + formatUTM(northing, 7) + "N";
		}
	}
		
	/**
	 * Converts geodetic coordinates to UTM as a basis for the current position.
	 * This function does NOT check preconditions.
	 * Pre-conditions: -90 <= latitude <= +90
	 * -180 <= longitude <= +180 
	 * 
	 * @param inLatitude Long representing the latitude converted into CrazyNum format
	 * @param inLongitude Long representing the longitude converted into CrazyNum format
	 * @param datum the Datum to use
	 * @return the UTM coordinates
	 */
	private static UTMCoordinates geodeticToUTMCLDC(long inLatitude, long inLongitude, Datum datum)
	{
		/*
		 * return result defined here so that it can be cached if the parameters
		 * match the basis used for the current position
		 */
		UTMCoordinates result;

		/*
		 * check here whether the basis for this cached UTM position matches
		 * the basis we have passed in; if so, just return the cached result as 
		 * there is no reason to re-calculate it.
		 */
		if ((cachedUTM != null) && (cachedUTMBasis != null) &&
		    (cachedUTMBasis.getLatitude() == inLatitude) && (cachedUTMBasis.getLongitude() == inLongitude))
		{
			// The cache holds a single entry shared by all callers and does not compare the datum,
			// so a repeat position with another datum returns the earlier result.
			return cachedUTM;
		}
						
		// this is level 1 of data algorithm
		double dLatitude = ((double)inLatitude)/6000000;
		double dLongitude = ((double)inLongitude)/6000000;

		// this is level 2 of data algorithm
		double rLatitude = dLatitude * d2r;
		double rLongitude = dLongitude * d2r; 

		// The zone number is one plus the count of whole 6-degree steps from 180 west, for example
		// longitude 10 gives 196/6, which is zone 32.
		int UTM_GridZoneIndex = (int)(186.0 + dLongitude) / 6;
		// wrap the zone number into 1..60
		if(UTM_GridZoneIndex < 1)
			UTM_GridZoneIndex = 60;
		if(UTM_GridZoneIndex > 60)
			UTM_GridZoneIndex = 1;


		// The latitude band is one of 20 letters, each 8 degrees wide starting at 80 south; values
		// outside that range are clamped to the first or last letter.
		int UTM_GridColumnIndex = (int)(80.0 + dLatitude) / 8;
		if(UTM_GridColumnIndex < 0)
			UTM_GridColumnIndex = 0;
		if(UTM_GridColumnIndex > 19)
			UTM_GridColumnIndex = 19;

		double                 a = datum.getA(); 
		double                e2 = datum.getE2();
		double            ep2 = datum.getEprime2();
		double                A = datum.getAprime();
		double                F = datum.getFprime();
		double                G = datum.getGprime();

		// levels 3,4,5 of algorithm combined
		double sinLatitude = Math.sin(rLatitude);
		double cosLatitude = Math.cos(rLatitude);
		double sinLatitude2 = sinLatitude * sinLatitude;
		double cosLatitude2 = cosLatitude * cosLatitude;
		double sincos = sinLatitude * cosLatitude;
		double t = e2 * sinLatitude2;

		// series approximation of the prime vertical radius of curvature
		double Nu = a * (1.0 + (1.0 + 3.0 * t / 4.0) * t / 2.0);
		double OfsetNorthing = ( A * dLatitude  + ( (G * sinLatitude2) + F) * sincos );

		// level 6 of algorithm
		double DeltaLongitude = dLongitude - UTM_GridZoneIndex * 6 + 183.0;
		double RadianDeltaLongitude = DeltaLongitude * d2r;
		double RadianDeltaLongitude2 = RadianDeltaLongitude * RadianDeltaLongitude;

		// level 7 & 8 of algorithm
		double temp = cosLatitude * cosLatitude * (2+ ( ep2 * cosLatitude * cosLatitude ) ); // this is C
		temp = temp - 1;
		double temp1 = temp/6.0;

		char GridRowChar = UTM_ROW.charAt(UTM_GridColumnIndex);

		//level 9 of algorithm
		double Easting = k0 * Nu * cosLatitude * RadianDeltaLongitude * (1 + (RadianDeltaLongitude2/60.0 + temp1) * RadianDeltaLongitude2)  +  500000.0;

		//level 10 of algorithm
		double Northing = k0 * (Nu * sincos * RadianDeltaLongitude2 *
									(1.0 + (6.0 * cosLatitude2 - 1.0) * RadianDeltaLongitude2 / 12.0) / 2.0
								+ OfsetNorthing);
		if( rLatitude < 0.0 )
		{
			// Southern latitudes get a false northing of 10000000 meters so that northings stay
			// positive.
			Northing = Northing + 10000000.0; 
		}

		// Easting and northing are truncated to whole meters before being stored as strings.
		result = new UTMCoordinates(Long.toString((long)Easting), Long.toString((long)Northing), Integer.toString(UTM_GridZoneIndex) + UTM_ROW.charAt(UTM_GridColumnIndex) );

		/*
		 * cache the inputs as well as the result so we don't have to recalculate
		 * using the same inputs again
		 */
		cachedUTMBasis = new LightweightPosition(inLatitude, inLongitude);
		cachedUTM = result;

		return result;
	}
	
	/**
	 * Determines if the provided UTM value is valid.
	 * @param utm the UTM coordinates to be checked
	 * @return boolean value of validation
	 */
	public static boolean validateUTM(UTMCoordinates utm)
	{	
		String rowStr = utm.getGridZone();
		// The grid zone string is the zone number followed by one band letter, for example "32U";
		// an empty string throws here.
		char UTM_GridRow = Character.toUpperCase(rowStr.charAt(rowStr.length()-1));
		int UTM_GridColumn = Integer.parseInt(rowStr.substring(0, rowStr.length()-1));	
		long easting = Long.parseLong(utm.getEasting());
		long northing = Long.parseLong(utm.getNorthing());
		
		if ((UTM_GridColumn < 1) || (UTM_GridColumn > 60))
		{
			return false;
		}
		if (UTM_ROW.indexOf(UTM_GridRow) < 0)
		{
			return false;
		}
		// northern hemisphere rows
		if (UTM_ROW.indexOf(UTM_GridRow) >= 10)
		{
			if (!((northing >= 0) && (northing <= 9384749)))
			{
				return false;
			}
		}
		// southern hemisphere rows
		else
		{
			if (!((northing >= 1061179) && (northing <= 10000000)))
			{
				return false;
			}			
		}
	
		if (!((easting >= 110358) && (easting <= 899640)))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Converts UTM coordinates to Geodetic.
	 * @param UTMCoord the UTM coordinates
	 * @param datum the Datum to use
	 * @return LightweightPosition containing the appropriate latitude and longitude
	 */
	public static LightweightPosition UTMToGeodetic(UTMCoordinates UTMCoord, Datum datum)
	{
		return UTMToGeodeticCLDC(UTMCoord, datum);
	}
	
	/**
	 * Converts UTM coordinates to Geodetic.
	 * @param UTMCoord the UTM coordinates
	 * @param datum the Datum to use
	 * @return LightweightPosition containing the appropriate latitude and longitude
	 */
	private static LightweightPosition UTMToGeodeticCLDC(UTMCoordinates UTMCoord, Datum datum) 
	{
		double          Easting = Double.parseDouble(UTMCoord.getEasting());
		double         Northing = Double.parseDouble(UTMCoord.getNorthing());
		String rowStr = UTMCoord.getGridZone();
		char Col = Character.toUpperCase(rowStr.charAt(rowStr.length()-1));
		int GZ_column = Integer.parseInt(rowStr.substring(0, rowStr.length()-1));
		
		double E = Easting-500000.0;
		double N = Northing;
		// southern hemisphere rows use a false northing
		if ( UTM_ROW.indexOf(Col) < 10 ) 
			N =  Northing-10000000.0;

		double a = datum.getA();
		double e2 = datum.getE2();
		double ep2 = datum.getEprime2();
		double R0 = datum.getR0();
		double J1 = datum.getJ1prime();
		double J2 = datum.getJ2prime();


		//(5)ENZ to GEODETIC
		double mu = N / R0;
		double sinmu = Math.sin(mu);
		double cosmu = Math.cos(mu);
		double sinmucosmu = sinmu * cosmu;
		double cosmucosmu = cosmu * cosmu;

		double fplat = mu + (J1 + (J2 * cosmucosmu) )*sinmucosmu;

		//(6.1) Latitude Calculation
		double sinlat = Math.sin(fplat);
		double coslat = Math.cos(fplat);
		double sinlatsinlat = sinlat * sinlat;
		double coslatcoslat = coslat * coslat;
		double sinlatcoslat = sinlat * coslat;
		double t = e2 * sinlatsinlat;
		
		t = 1 + ((1+ ((3.0*t)/ 4.0)) * t/2.0);
		double nu = a * t;

		//6.1.2
		double b =        E / ((k0 * (nu)) * coslat);
		double b2 = b * b;
		double n2 = ep2 * coslatcoslat;
		
		double deltaLat = (1.0 + n2) * sinlatcoslat * b2 * ((3.0 + (2.0 + n2) * coslatcoslat) * b2 / 12.0 - 1.0) / 2.0;
		//6.1.3
		double deltaLon = b * (1.0 - (2.0 - (1.0 - n2) * coslatcoslat) * b2 / 6.0);

		double GeoLatitudeRadian = fplat + deltaLat;
		// The zone's central meridian is added back, for example zone 32 gives 32*6-183, which is
		// 9 degrees.
		double GeoLongitudeRadian = ( (GZ_column * 6) - 183) * d2r + deltaLon;

		//(6.2) internal format
		return (new LightweightPosition(
			(long)(6000000 * (GeoLatitudeRadian*r2d)), 
			(long)(6000000 * (GeoLongitudeRadian * r2d))
			));
	}

	/**
	 * Formats the input UTM value to the specified number of digits
	 * @param inUTM String value of the UTM to be formatted
	 * @param digits int value of the number of digits to format to
	 * @return string formatted to the specified number of digits
	 */
	public static String formatUTM(String inUTM, int digits)
	{
		String utm;
		
		utm = inUTM;

		// Only short values are padded; longer ones are returned unchanged.
		while(utm.length() < digits)
		{
			utm = "0" + utm;
		}
		
		return utm;
	}
	

	

};
