/*
 * Converts metric base values (meters, km/h, seconds per km, kilograms, Celsius, millibars,
 * centimeters) into the user's unit system and formats them as display strings. The constructor
 * reads the unit system from ConfigurationManager and caches the unit labels, so an instance keeps
 * using those labels until initOrUpdateToPreferedUnits is called again. Most instance formatters
 * convert through GeodeticUtil, round with MathUtil.round, then append a cached label. The static
 * helpers and plain converters work from the constants, comparing unit systems against the
 * literals "english" and "metric".
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;

public class UnitFormatter
{		
	/**
	 * Multiplying km/h by this gives m/s, so 36 km/h becomes 10 m/s; MPStoKPH_MULTIPLIER below is
	 * its inverse.
	 */
	private static final double KPHtoMPS_MULTIPLIER = 1 / 3.6;
	private static final double MPStoKPH_MULTIPLIER = 3.6;
	
	private static final double MPStoMPH_MULTIPLIER = 2.23693629;
	private static final double KMtoMI_MULTIPLIER = 0.621371192;
	
	private static final double MtoFT_MULTIPLIER = 3.2808399;
	private static final double KMtoM_MULTIPLIER = 1000; 
	private static final double YARDtoM_MULTIPLIER = 0.9144; 
	private static final double MtoYARD_MULTIPLIER = 1.09361133; 
	/**
	 * Seconds per kilometer times this gives seconds per mile, e.g. 300 s/km becomes about 482.8
	 * s/mi.
	 */
	private static final double SPKMtoSPMI_MULTIPLIER = 1.609344;
	
	/**
	 * Kilograms are multiplied by this to get pounds and pounds are divided by it to get
	 * kilograms, both here and in convertWeight, so 10 kg becomes about 22.05 lb.
	 */
	private static final double LBtoKG_MULTIPLIER = 2.20462262;
	private static final double MMtoINCH_MULTIPLIER = 0.0393700787;

	private static final double CtoK_MODIFIER = 273.15;
	/**
	 * Millibar values are divided by this to get inches of mercury.
	 */
	private static final double MillibarsPerInchHg = 33.8638866667;
	
	private String distanceUnits;
	private String shortDistanceUnits;
	private String elevationUnits;
	private String speedUnits;
	private String weightUnits;
	private String shortLengthUnits;
	/**
	 * Holds "english" or "metric" as read from configuration; any other value makes the label
	 * helpers return "" and most formatters fall through to their metric or non-metric branch.
	 */
	private String unitSystem;
	private String areaUnits;
	private String areaUnitsSecondary;
	
	public static final char SYMBOL_DEGREE_SIGN = 0xb0;
	
	public UnitFormatter()
	{
		initOrUpdateToPreferedUnits();
	}
	
	/**
	 * Re-reads the configured unit system and refreshes every cached label, so call it after the
	 * preference changes. The weight and short-length labels come from this class's static
	 * helpers, and the others come from GeodeticUtil.
	 */
	public void initOrUpdateToPreferedUnits()
	{
		unitSystem = ConfigurationManager.unitSystem.get();		
		distanceUnits = GeodeticUtil.getUnitsForLongDistance(unitSystem);
		shortDistanceUnits = GeodeticUtil.getUnitsForShortDistance(unitSystem);
		elevationUnits = GeodeticUtil.getUnitsForAltitude(unitSystem);
		speedUnits = GeodeticUtil.getUnitsForSpeed(unitSystem);		
		weightUnits = getUnitsForWeight(unitSystem);
		shortLengthUnits = getUnitsForShortLength(unitSystem);
	}
	
	public String getUserPreferedUnitSystem()
	{
		return unitSystem;
	}
	
	public String getDistanceUnits()
	{
		return distanceUnits;
	}

	public String getShortDistanceUnits()
	{
		return shortDistanceUnits;
	}
	
	public String getSpeedUnits()
	{
		return speedUnits;
	}
	
	public String getPaceUnits()
	{
		return "min/" + distanceUnits;
	}
	
	public String getElevationUnits()
	{
		return elevationUnits;
	}

	public String getWeightUnits()
	{
		return weightUnits;
	}

	public String getShortLengthUnits()
	{
		return shortLengthUnits;
	}

	/**
	 * For "english" the value goes through convertTemperature, so 20 becomes 68.0 °F. A unit
	 * system other than "english" or "metric" makes convertTemperature throw
	 * IllegalArgumentException.
	 */
	public String getTempertureValue(double temperature)
	{
		// the input is already in Celsius, so metric needs no conversion
		return  (unitSystem.equals("metric") ? temperature : convertTemperature( "metric", unitSystem, temperature)) + " " + getUnitForTemperature(unitSystem);
	}
	
	/**
	 * Returns "" for any region other than "english" or "metric".
	 */
	public static String getUnitForTemperature(String region)
	{
		String units = "";
		if (region.equals("english"))
			units = SYMBOL_DEGREE_SIGN + "F";
		else if (region.equals("metric"))
			units = SYMBOL_DEGREE_SIGN + "C";
		return units;
	}
	
	/**
	 * Validation rejects english to anything but metric, and metric to anything but english.
	 * Example: 212 from english gives (212 - 32) * 5 / 9 = 100.0. The multiply runs before the
	 * divide on a double, so 5/9 never becomes integer division.
	 */
	public static double convertTemperature( String regionToConvertFrom, String regionToConvertTo, double temperature)
	throws IllegalArgumentException	{
		
		// only conversions between english and metric are supported
		if((regionToConvertFrom.equals("english") && !regionToConvertTo.equals("metric")) ||
			(regionToConvertFrom.equals("metric") && !regionToConvertTo.equals("english")))
					throw new IllegalArgumentException("UF::GWV Incorrect parameters!");
		else
		{
			// Stays as the result when neither branch matches, which happens when
			// regionToConvertFrom is neither "english" nor "metric", since validation lets that
			// case through.
			double tempOut = -999.99;
			
			try
			{
				//convert
				if(regionToConvertFrom.equals("english") && regionToConvertTo.equals("metric"))
					tempOut = (temperature - 32) * 5/9;
				else if(regionToConvertFrom.equals("metric") && regionToConvertTo.equals("english"))
					tempOut = ((temperature * 9) / 5) + 32;
			}
			catch(Throwable e)
			{
				// do nothing, just use the default value defined above
			}

			return tempOut;
		}
	}

	
	/**
	 * Looks the label up in ResourceManager, and returns "" for unknown regions.
	 */
	public static String getUnitsForWeight(String region)
	{
		String units = "";
		if (region.equals("english")){
			units = ResourceManager.getString("lbs");
		}
		else if (region.equals("metric")){
			units = ResourceManager.getString("kg");
		}
		return units;
	}
	
	public static String getUnitsForShortLength(String region)
	{
		String units = "";
		if (region.equals("english")){
			units = ResourceManager.getString("inches");
		}
		else if (region.equals("metric")){
			units = ResourceManager.getString("cm");
		}
		return units;
	}
	
	
	/**
	 * Takes and returns the weight as text. When the regions are equal the input string comes back
	 * untouched. Otherwise the result is String.valueOf of a double, so "5" between two
	 * unrecognised regions becomes "5.0", and an unparsable string becomes "0.0" because
	 * weightValue keeps its initial 0.
	 */
	public static String convertWeight(String regionToConvertFrom, String regionToConvertTo, String weight)
	{
		if( !regionToConvertFrom.equals(regionToConvertTo))
		{
			double weightValue = 0;
		
			try
			{
				weightValue = Double.parseDouble(weight);
			
				//convert
				if(regionToConvertFrom.equals("english") && regionToConvertTo.equals("metric"))
				{
					weightValue = weightValue / LBtoKG_MULTIPLIER;
				}
				else if(regionToConvertFrom.equals("metric") && regionToConvertTo.equals("english"))
				{
					weightValue = weightValue * LBtoKG_MULTIPLIER;
				}
			}
			catch(Throwable tr)
			{
				// do nothing, just use the default value defined above
			}
		
			weight = String.valueOf(weightValue);
		}
		return weight;
	}
	
	/**
	 * The input is in kilograms and its parse failure is not caught here. Only positive weights
	 * are converted for "english": 3 kg gives 6.61386786, rounded to two places as 6.61. Zero and
	 * negative values keep their kilogram value.
	 */
	public String getFormattedWeightWithoutUnit(String weightInKg)
	{
		double weight = Double.parseDouble(weightInKg);
		if (unitSystem.equals("english") && weight > 0.0)
		{
			weight = Double.parseDouble(convertWeight("metric", "english" , weightInKg));
		}
		return String.valueOf(MathUtil.round(weight,2));
	}
	
	public String getFormattedWeight(String weightInKg)
	{
		return getFormattedWeightWithoutUnit(weightInKg) + " " + weightUnits;
	}
	
	/**
	 * Returns two strings, both from GeodeticUtil.getUnitsForArea. The first uses the unit chosen
	 * with the flag false and is rounded to two places. The second uses the unit chosen with the
	 * flag true and is printed with no decimals.
	 */
	public String[] getAreaStrings(double areaInSquareMeter)
	{
		String[] areaStrings = new String[2];
		String areaUnits = GeodeticUtil.getUnitsForArea(areaInSquareMeter, unitSystem, false);
		String areaSquareUnits = GeodeticUtil.getUnitsForArea(areaInSquareMeter, unitSystem, true);

		// always display 2 decimal places
		areaStrings[0] = Double.toString(getAreaWithoutUnits(areaInSquareMeter, areaUnits, 2)) + " " + areaUnits;
		
		// Show no decimals
		areaStrings[1] = String.format("%.0f", getAreaWithoutUnits(areaInSquareMeter, areaSquareUnits, 0) ) + " " + areaSquareUnits;
		
		return areaStrings;
	}
	
	/**
	 * Converts from the "sq m" unit key to the given label, then rounds to the given number of
	 * places.
	 */
	public double getAreaWithoutUnits(double areaInSquareMeter, String areaUnits, int places)
	{
		double area = GeodeticUtil.convert(areaInSquareMeter, "sq m", areaUnits);
		return MathUtil.round(area, places);
	}
	
	public String getDistanceValue(double distanceInMeter)
	{
		return getDistanceValueWithoutUnit( distanceInMeter ) + " " + distanceUnits; 
	}
	
	public String getDistanceValueWithoutUnit(double distanceInMeter)
	{
		double distance = getDistanceInCurrentUnit(distanceInMeter);
		return new Double(distance).toString();
	}
	
	/**
	 * Rounds to two places. getDistanceValueWithoutUnit prints the value with Double.toString, so
	 * 1.50 shows as "1.5".
	 */
	public double getDistanceInCurrentUnit(double distanceInMeter)
	{
		double distance = MathUtil.round(GeodeticUtil.convert(distanceInMeter, GeodeticUtil.meters, distanceUnits), 2);
		return distance;
	}
	
	public String getDisplayDistanceValue(double distanceInMeter){
		String[] convertedDistAndUnit = getDisplayDistanceValueAndUnit(distanceInMeter);
		return convertedDistAndUnit[0]+" "+convertedDistAndUnit[1];
	}
	
	/**
	 * GeodeticUtil chooses both the value and the unit. Element 0 is the value and element 1 the
	 * unit, which getDisplayDistanceValue joins with a space.
	 */
	public String[] getDisplayDistanceValueAndUnit(double distanceInMeter){
		return GeodeticUtil.getDisplayDistance(distanceInMeter, unitSystem);
	}
	
	public String getElevationValue(double elevationInMeter)
	{
		return getElevationValueWithoutUnit(elevationInMeter) + " " + elevationUnits; 
	}
	
	public String getElevationValueWithoutUnit(double elevationInMeter)
	{
		return String.valueOf(getElevationValueInCurrentUnits(elevationInMeter));
	}
	
	/**
	 * Elevation is rounded to one decimal place, unlike distance, which uses two.
	 */
	public double getElevationValueInCurrentUnits(double elevationInMeter)
	{
		return MathUtil.round(GeodeticUtil.convert(elevationInMeter, GeodeticUtil.meters, elevationUnits), 1);
	}
	
	public String getSpeedValue(double kilometerPerHour)
	{
		return getSpeedValueWithoutUnit(kilometerPerHour) + " " + speedUnits; 
	}
	
	public String getSpeedValueWithoutUnit(double kilometerPerHour)
	{
		return Double.toString(MathUtil.round((getSpeedInCurrentUnit(kilometerPerHour)), 1));
	}
	
	/**
	 * The input is km/h, converted from GeodeticUtil.kilometersPerHour to the cached speed label
	 * and rounded to one place.
	 */
	public double getSpeedInCurrentUnit(double kilometerPerHour)
	{
		return MathUtil.round(GeodeticUtil.convert(kilometerPerHour, GeodeticUtil.kilometersPerHour, speedUnits), 1);
	}
	
	/**
	 * The pace units are appended with no space, unlike the other value-and-unit formatters.
	 */
	public String getPaceValue(double secondsPerKilometer){
		return getPaceValueWithoutUnit(secondsPerKilometer) + getPaceUnits();
	}
	
	/**
	 * The long cast drops any fraction of a second before DateTime.getTimeString formats the
	 * value.
	 */
	public String getPaceValueWithoutUnit(double secondsPerKilometer){
		return DateTime.getTimeString((long)getPaceInCurrentUnit(secondsPerKilometer));
	}
	
	/**
	 * For "english", 300 s/km becomes 482.8 s/mi; every other unit system returns the input
	 * unchanged.
	 */
	public double getPaceInCurrentUnit(double secondsPerKilometer){
		if(unitSystem.equals("english"))
			return secondsPerKilometer * SPKMtoSPMI_MULTIPLIER;
		else return secondsPerKilometer;
	}
	
	public String getTimeValue(long time)
	{
		return DateTime.getTimeString(time);
	}
	
	/**
	 * A negative raceTime reads as "lost" or "behind", while zero or positive reads as "won" or
	 * "ahead". The time is always shown as a magnitude.
	 */
	public String getRaceValue(int raceTime, boolean finish){
		String result;
		if(raceTime < 0){
			if(finish)
				result = ResourceManager.getString("lost");
			else
				result = ResourceManager.getString("behind");
		}
		else{
			if(finish)
				result = ResourceManager.getString("won");
			else
				result = ResourceManager.getString("ahead");
		}
		return result + " " + getTimeValue(java.lang.Math.abs(raceTime));
	}
	
	public String getDirectionValue(int heading)
	{
		return GeodeticUtil.getDirectionString(heading);
	}
	
	public String getDirectionValueInRadian(int heading)
	{		
		double dHeadingInRadian = GeodeticUtil.getDirectionInRadian(heading);
		return String.valueOf(dHeadingInRadian);
	}
	
	/**
	 * 180 degrees gives PI, and 90 gives PI/2.
	 */
	public double degreesToRadians(double degrees)
	{
		return (degrees/180)*java.lang.Math.PI;
	}
	
	public double radiansToDegrees(double radians)
	{
		return (radians*180)/java.lang.Math.PI;
	}
	
	public double convertMetersToFeet(double meters)
	{
		return (meters * MtoFT_MULTIPLIER);
	}
	
	public double convertMetersToYards(double meters)
	{
		return (meters * MtoYARD_MULTIPLIER);
	}
	
	public double convertYardsToMeters(double yards)
	{
		return (yards * YARDtoM_MULTIPLIER);
	}
	
	public double convertFeetToMeters(double feet)
	{
		return (feet / MtoFT_MULTIPLIER);
	}
	
	public double convertKilometersToMiles(double kilometers)
	{
		return (kilometers * KMtoMI_MULTIPLIER);
	}
	
	public double convertKilometersToMeters(double kilometers)
	{
		return (kilometers * KMtoM_MULTIPLIER);
	}
	
	public double convertKilometersPerHourToMetersPerSecond(double kph)
	{
		return (kph * KPHtoMPS_MULTIPLIER);
	}
	// Converts velocity from Meter Per Second to kPerH
	public double convertMetersPerSecondToKilometersPerHour(double velocityInMPerS)
	{
		return (velocityInMPerS * MPStoKPH_MULTIPLIER);
	}
	// Converts velocity from Meter Per Second to mPerH
	public double convertMetersPerSecondToMilesPerHour(double velocityInMPerS)
	{
	    return (velocityInMPerS * MPStoMPH_MULTIPLIER);
	}
	
	// Converts speed from Meter Per Second to Seconds Per Mile
	public int convertMetersPerSecondToSecondsPerMile(double velocityInMPerS)
	{
	    // Truncates twice, once to whole seconds per kilometer and again to whole seconds per
	    // mile: 3 m/s gives 333 s/km, then 333 × 1.609344 = 535.9, giving 535 s/mi.
	    return convertSecondsPerKilometerToSecondsPerMile(convertMetersPerSecondToSecondsPerKilometer(velocityInMPerS));
	}
	
	// Converts speed from Meter Per Second to Seconds Per Kilometer
	public int convertMetersPerSecondToSecondsPerKilometer(double velocityInMPerS)
	{
	    int secPerKilometer	= 0;
	    double velKPH = 0;
	    velKPH = convertMetersPerSecondToKilometersPerHour(velocityInMPerS);
	    if (velocityInMPerS > 0){
	        // Minutes per km scaled to seconds, then truncated; e.g. 3 m/s = 10.8 km/h,
	        // 60/10.8 = 5.55 min, giving 333 s. A zero or negative speed returns 0 rather than
	        // dividing by zero.
	        secPerKilometer = (int)((double)60/velKPH * 60);
		}
		return secPerKilometer;
	}
	
	public int convertSecondsPerKilometerToSecondsPerMile(double secondsPerKilometer)
	{
       // The fraction is truncated toward zero.
       return (int)(secondsPerKilometer * SPKMtoSPMI_MULTIPLIER);
	}
	
	public double convertKilogramstoPounds(double kilograms)
	{
		return (kilograms * LBtoKG_MULTIPLIER);
	}
		
	public double convertPoundstoKilograms(double pounds)
	{
		return (pounds / LBtoKG_MULTIPLIER);
	}
	
	public double convertMillimetersToInches(double millimeters)
	{
		return (millimeters * MMtoINCH_MULTIPLIER);
	}
	
	public double convertCelsiusToFahrenheit(double celsius)
	{
		// 100 °C gives 212 °F, and -40 maps to itself.
		return ((celsius*1.8)+32);
	}
	
	public double convertCelsiusToKelvin(double celsius)
	{
		return (celsius+CtoK_MODIFIER);
	}
	
	public double convertFahrenheitToCelsius(double fahrenheit)
	{
		return ((fahrenheit-32)*(5.0/9.0));
	}
	
	public double convertKelvinToCelsius(double kelvin)
	{
		return (kelvin-CtoK_MODIFIER);
	}
	
	public double convertMillibarsToInchesHg(double millibars)
	{
		return (millibars / MillibarsPerInchHg);
	}
	
	/**
	 * Pairs a format pattern with its size in bytes.
	 */
	private class ByteMetric
	{
		float size;
		String formatString;
		
		ByteMetric( String formatString, float size )
		{
			this.formatString = formatString;
			this.size = size;
		}
	}
	
	/**
	 * Ordered from largest to smallest size, because convertBytesToString takes the first entry
	 * whose size the byte count reaches. Reordering would let "B" match first.
	 */
	private ByteMetric[] byteMetrics = new ByteMetric[] {
			new ByteMetric( "%.1f TB", 1024f*1024f*1024f*1024f ),
			new ByteMetric( "%.1f GB", 1024f*1024f*1024f ),
			new ByteMetric( "%.1f MB", 1024f*1024f ),
			new ByteMetric( "%.1f kB", 1024f ),
			new ByteMetric( "%.1f B", 1f )
	};
	
	/**
	 * 1536 bytes gives "1.5 kB", and 2048 gives "2.0 kB", shortened to "2 kB". Zero or negative
	 * counts match no entry and return "0 B".
	 */
	public String convertBytesToString( long bytes )
	{
		String result = "0 B";
		
		for( int i = 0; i < byteMetrics.length; i++ )
		{
			if( bytes >= byteMetrics[i].size )
			{
				result = String.format( byteMetrics[i].formatString, ((double)bytes)/byteMetrics[i].size);
				
				// Remove decimal point for 0's
				if(result.contains(".0 ")){
					// Strips a trailing ".0" only where it is followed by the space before the
					// unit, so "10.0 MB" becomes "10 MB" while "10.5 MB" is kept.
					result = result.replace(".0 ", " ");
				}
				break;
			}
		}
		
		return result;
	}
	
	//This method will return the formatted pressure with unit based on the unit system
	//The input parameter pressure is in millibars
	public String formatPressure(double pressure)	{
		
		String formattedPressureStr = "";
		
		// Zero or negative readings give an empty string rather than a formatted value.
		if(pressure <= 0.0)
			return formattedPressureStr;
			
		// Only "metric" prints millibars, and every other unit system gets inches: 1013.25 mb
		// gives about 29.92, printed as "29.9in".
		if (unitSystem.equals("metric"))
			formattedPressureStr = String.format("%.1f"+"mBar",pressure);
		else
			formattedPressureStr = String.format("%.1f"+"in",convertMillibarsToInchesHg(pressure));
		
		return formattedPressureStr;
	}
	
	//This method will return formatted precipitation with unit based on the unit system
	//The input parameter precip is in centimeters
	public String formatPrecipitation(double precip){
		
		String formattedPrecipStr = "";
		
		// Zero or negative amounts give an empty string.
		if(precip <= 0.0)
			return formattedPrecipStr;
			
		// The non-metric branch turns centimeters into millimeters before converting, so 2.54 cm
		// gives 25.4 mm, printed as "1.0in".
		if (unitSystem.equals("metric"))
			formattedPrecipStr = String.format("%.1f"+"cm",precip);
		else
			formattedPrecipStr = String.format("%.1f"+"in",convertMillimetersToInches(precip*10));
		
		return formattedPrecipStr;
	}
	
	/**
	 * Format elapsed value in seconds to human readable String in 3h23m25s format.
	 * 
	 * @param elapsed elapsed in seconds.
	 * 
	 * @return human readable String.
	 */
	public String formatElapsedTime(double elapsed)
	{	
		// The cast drops fractional seconds before the split into hours, minutes and seconds. A
		// zero input returns an empty string, and -90 gives "-1m30s".
		long iSeconds = (long)elapsed;
		boolean negative = iSeconds < 0;
		
		if (negative){
			iSeconds = -iSeconds;
		}
		long seconds = iSeconds % 60;
		iSeconds /= 60;
		long minutes = iSeconds % 60;
		iSeconds /= 60;
		long hours = iSeconds;        
		
		StringBuffer sb = new StringBuffer(32);
		
		if (negative){
			sb.append("-");
		}
		
		boolean didOne = false;
		if (hours > 0) {
			sb.append(hours).append("h");
			didOne = true;
		}
		
		// Minutes always follow hours, even when zero, so 3600 gives "1h0m". Zero seconds are
		// always omitted.
		if (minutes > 0 || didOne) {
			sb.append(minutes).append("m");
		}
		
		if (seconds > 0) {
			sb.append(seconds).append("s");
		}
		
		return sb.toString();
	}
	
	/**
	 * Prints the absolute value with one decimal. Positive values take "W", while zero and
	 * negative values take "E".
	 */
	public String declinationText(double decl) {
		return String.format("%.1f\u00ba%s", java.lang.Math.abs(decl), decl > 0.0 ? "W" : "E");
	}
}
