package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.legacy.LightweightPosition;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.util.geographiclib.GeographicUtils;

import java.util.HashMap;

/**
 * Holds a latitude and longitude in decimal degrees, with an optional altitude. Coordinates are
 * taken as WGS84 when they are formatted into another datum.
 */
public class GeodeticCoordinate {
	
	private static HashMap formatIdToNameMap;
	
	public final static int LOCATION_FORMAT_DD = 0;
	public final static int LOCATION_FORMAT_DMM = 1;
	public final static int LOCATION_FORMAT_DMS = 2;
	public final static int LOCATION_FORMAT_UTM = 3;
	/**
	 * Format ids are not in declaration order: USNG is 4 and UTM North/South is 5. They must match
	 * the keys in formatIdToNameMap and the ids stored in configuration.
	 */
	public final static int LOCATION_FORMAT_UTM_N_S = 5;
	public final static int LOCATION_FORMAT_USNG = 4;
    public static final int LOCATION_FORMAT_MGRS = 6;
	
	//format masks
	public static final int TYPE_LOCKED = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_HEM_LAT = 4;
	public static final int TYPE_HEM_LON = 5;
	public static final int TYPE_GRID_NORTH = 6;
	public static final int TYPE_GRID_EAST = 7;
	
	protected double latitude = 0.0;
	protected double longitude = 0.0;
	protected float altitude = 0.0f;
	protected boolean altitudeAvailable = false;
	
	public static int[][] LOCATION_FORMAT_MASKS;
	
	static {
		// Keys are the LOCATION_FORMAT_* ids; an id with no entry yields null from
		// getFormatNameById.
		formatIdToNameMap = new HashMap(6);
		formatIdToNameMap.put(new Integer(0), "Degrees");
		formatIdToNameMap.put(new Integer(1), "Degrees Minutes");
		formatIdToNameMap.put(new Integer(2), "Degrees Minutes Seconds");
		formatIdToNameMap.put(new Integer(3), "UTM - Grid Zone");
		formatIdToNameMap.put(new Integer(4), "USNG");
		formatIdToNameMap.put(new Integer(5), "UTM - North/South");
        formatIdToNameMap.put(new Integer(6), "MGRS");
	}
	
	

	public GeodeticCoordinate(){
		
	}
	
	public GeodeticCoordinate(double latitude, double longitude){
		this();
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public GeodeticCoordinate(double latitude, double longitude, float altitude){
		this(latitude, longitude);
		this.altitude = altitude;
		// Only this constructor marks altitude as present; the two-argument form leaves
		// altitudeAvailable false, so an altitude of 0 is not reported.
		this.altitudeAvailable = true;
	}
	
	public static String getFormatNameById(int locationFormatId){
		return (String)formatIdToNameMap.get(new Integer(locationFormatId));
	}

	/**
	 * @return Returns the altitude.
	 */
	public float getAltitude() {
		return altitude;
	}
	/**
	 * @param altitude The altitude to set.
	 */
	public void setAltitude(float altitude) {
		this.altitude = altitude;
		// Setting any altitude, zero included, marks it as present; only
		// setAltitudeAvailable(false) clears it.
		this.altitudeAvailable = true;
	}

	/**
	 * @param altitudeAvailable The altitudeAvailable to set.
	 */
	public void setAltitudeAvailable(boolean altitudeAvailable) {
		this.altitudeAvailable = altitudeAvailable;
	}

	/**
	 * @return Returns the altitudeAvailable.
	 */
	public boolean isAltitudeAvailable() {
		return altitudeAvailable;
	}
	/**
	 * Gets the latitude in degrees.
	 * @return The latitude in degrees.
	 */
	public double getLatitude() {
		return latitude;
	}
	/**
	 * Sets the latitude in degrees.
	 * @param latitude
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * Gets the longitude in degrees.
	 * @return The longitude in degrees.
	 */
	public double getLongitude() {
		return longitude;
	}
	/**
	 * Sets the longitude in degrees.
	 * @param longitude
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * Takes units of 1/100000 of a minute, so 6,000,000 units make one degree; for example
	 * 3,000,000 gives 0.5 degrees.
	 */
	public void setLongitude(int lonSubMin){
		setLongitude((double)lonSubMin/(60*100000));
	}
	public void setLatitude(int latSubMin){
		setLatitude((double)latSubMin/(60*100000));
	}
	public int getLatSubMin(){
		// The cast truncates toward zero, so negative values lose their fraction toward zero as
		// well.
		return (int)(getLatitude()*(60*100000));
	}
	public int getLonSubMin(){
		return (int)(getLongitude()*(60*100000));
	}
	
	/**
	 * Gets a fully formatted string representation of the coordinates
	 * in the given format.
	 * 
	 * @param LOCATION_FORMAT location format id as defined in this class
	 * @param separator of lat/lon (such as a comma)
	 * 
	 * @return formatted location string
	 * */
	public String formatLocation(int LOCATION_FORMAT, Datum currentDatum, String separator, boolean highPrecision){
	    String retVal = null;
		// UTM and UTM North/South pass highPrecision and the caller's separator to the UTM
		// formatter. Every other format goes through formatLocationInternal, which ignores
		// highPrecision.
		if(LOCATION_FORMAT == LOCATION_FORMAT_UTM) retVal = 
		        GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), 
		                currentDatum, true, highPrecision).formatUTMCoordinate(separator);
		else if (LOCATION_FORMAT == LOCATION_FORMAT_UTM_N_S)retVal = 
		        GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), 
		                currentDatum, false, highPrecision).formatUTMCoordinate(separator);
		else if (LOCATION_FORMAT == LOCATION_FORMAT_USNG) retVal = formatLocationInternal(LOCATION_FORMAT, currentDatum, separator); 
		else if (LOCATION_FORMAT == LOCATION_FORMAT_MGRS) retVal = formatLocationInternal(LOCATION_FORMAT, currentDatum, separator);
		else retVal = formatLocationInternal(LOCATION_FORMAT, currentDatum, separator);
		return retVal;
	}
	
	
	/**
	 * Gets a fully formatted string representation of the coordinates
	 * in the given format.
	 * 
	 * @param LOCATION_FORMAT location format id as defined in this class
	 * 
	 * @return formatted location string
	 * */
	public String formatLocation(int LOCATION_FORMAT, Datum currentDatum, boolean highPrecision){

	    String retVal = null;
        if(LOCATION_FORMAT == LOCATION_FORMAT_UTM) retVal = 
                GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), 
                        currentDatum, true, highPrecision).formatUTMCoordinate(" ");
        else if (LOCATION_FORMAT == LOCATION_FORMAT_UTM_N_S)retVal = 
                GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), 
                        currentDatum, false, highPrecision).formatUTMCoordinate(" ");
        else if (LOCATION_FORMAT == LOCATION_FORMAT_USNG) retVal = formatLocationInternal(LOCATION_FORMAT, currentDatum, null);
        else if (LOCATION_FORMAT == LOCATION_FORMAT_MGRS) retVal = formatLocationInternal(LOCATION_FORMAT, currentDatum, null);
        else retVal = formatLocationInternal(LOCATION_FORMAT, currentDatum, ", ");
	    return retVal;
	}
	
	
	/**
	 * When a datum is given, the point is shifted from WGS84 and then formatted again with a null
	 * datum, so the text branch runs only once. A format id with no branch here, UTM included,
	 * returns an empty string.
	 */
	private String formatLocationInternal(int LOCATION_FORMAT, Datum currentDatum, String seperator){
        String retString = "";
        if(LOCATION_FORMAT == LOCATION_FORMAT_DD){
            if(currentDatum == null){
                // Zero latitude prints as N, but zero longitude prints as W because the longitude
                // test is strictly greater than zero.
                retString += (latitude >= 0.0)  ? "N" : "S";
                retString += " ";
                retString += formatDouble(Math.abs(latitude), 2, 8);
                retString += seperator;
                retString += (longitude > 0.0)  ? "E" : "W";
                retString += " ";
                retString += formatDouble(Math.abs(longitude), 3, 8);
            }
            else{
                // Assuming current datum is WGS84, convert to specified datum.
                GeodeticCoordinate shiftedFix = Datum.geographicLib_shiftDatums(Datum.WGS84, currentDatum, this);
                retString = shiftedFix.formatLocationInternal(LOCATION_FORMAT, null, seperator);
            }
        }
        else if(LOCATION_FORMAT == LOCATION_FORMAT_DMM){
            if(currentDatum == null){
                double temp = 0.0;
                retString += (latitude >= 0.0)  ? "N" : "S";
                retString += " ";
                temp = Math.abs(latitude);
                retString += (int)temp;
                retString += " ";
                // The fraction of a degree times 60 gives minutes; for example 12.5 degrees prints
                // as "12 30.000000", before any padding or rounding that formatDouble applies.
                retString += formatDouble(((temp - (int)temp)*60), 2, 6);
                retString += seperator;
                retString += (longitude > 0.0)  ? "E" : "W";
                retString += " ";
                temp = Math.abs(longitude);
                retString += (int)temp;
                retString += " ";
                retString += formatDouble(((temp - (int)temp)*60), 2, 6);
            }
            else{
                // Assuming current datum is WGS84, convert to specified datum.
                GeodeticCoordinate shiftedFix = Datum.geographicLib_shiftDatums(Datum.WGS84, currentDatum, this);
                retString = shiftedFix.formatLocationInternal(LOCATION_FORMAT, null, seperator);
            }
        }
        else if(LOCATION_FORMAT == LOCATION_FORMAT_DMS){
            if(currentDatum == null){
                double temp = 0.0;
                retString += (latitude >= 0.0)  ? "N" : "S";
                retString += " ";
                // The value is first rounded to whole 1/100000 of a second, then the total seconds
                // are split into degrees, minutes and seconds, which keeps minutes and seconds
                // below 60.
                temp = Math.floor(Math.abs(latitude)*360000000.0 + 0.5)/100000.0;
                retString += (int)(temp/3600);
                retString += " ";
                retString += (int)((temp%3600)/60);
                retString += " ";
                retString += formatDouble(temp%60, 2, 5);
                retString += seperator;
                retString += (longitude > 0.0)  ? "E" : "W";
                retString += " ";
                temp = Math.floor(Math.abs(longitude)*360000000.0 + 0.5)/100000.0;
                retString += (int)(temp/3600);
                retString += " ";
                retString += (int)((temp%3600)/60);
                retString += " ";
                retString += formatDouble(temp%60, 2, 5);
            }
            else{
                GeodeticCoordinate shiftedFix = Datum.geographicLib_shiftDatums(Datum.WGS84, currentDatum, this);
                // Assuming current datum is WGS84, convert to specified datum.
                retString = shiftedFix.formatLocationInternal(LOCATION_FORMAT, null, seperator);
            }
        }
        else if (LOCATION_FORMAT == LOCATION_FORMAT_UTM_N_S) {
            // This branch runs only when formatLocationInternal is called directly with UTM
            // North/South. It uses toString rather than formatUTMCoordinate and ignores the
            // separator.
            UTMCoordinate formattedUTM = GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), currentDatum, false, false);
            retString = formattedUTM.toString();
        }
        else if (LOCATION_FORMAT == LOCATION_FORMAT_USNG || LOCATION_FORMAT == LOCATION_FORMAT_MGRS) {
            boolean isUSNG = (LOCATION_FORMAT == LOCATION_FORMAT_USNG);

            GeographicUtils.MGRSCoordinate outMgrs = new GeographicUtils.MGRSCoordinate();

            // Input is taken as WGS84, and the output datum comes from
            // GeodeticUtil.getCurrentDatum() rather than the currentDatum argument. A failed
            // conversion leaves the result as an empty string.
            boolean successful = GeographicUtils.geographicMgrsForward(latitude, longitude, GeodeticUtil.toGeographicLibDatum(Datum.WGS84), GeodeticUtil.getCurrentDatum(), isUSNG, outMgrs);
            
            if (successful) {
            	retString = outMgrs.toString();
            }
        }
        return retString;
	}
	
	/**
	 * Formats a double to have an exact number of characters
	 * before and after the decimal (it does this by adding
	 * 0's to the left or truncating the right)
	 * @param value the value to be modified
	 * @param placesBefore the count of characters before the decimal
	 * @param placesAfter the count of characters after the decimal
	 * @return
	 */
	public String formatDouble(double value, int placesBefore, int placesAfter){
	    // The value is scaled to whole units of the last decimal place and written as plain
	    // digits, so no exponent notation appears and the decimal part always has placesAfter
	    // digits.
	    long scale = 1;
	    for(int i=0; i < placesAfter; i++) scale *= 10;
	    String retVal = Long.toString((long)Math.floor(Math.abs(value)*scale + (placesAfter > 0 ? 0.5 : 0.0))); //round to the requested decimal place
	    // Adds leading zeros until there are placesBefore integer digits; for example, 5.0 with
	    // placesBefore 2 becomes "05...".
	    while(retVal.length() < placesBefore + placesAfter) retVal = "0" + retVal; //add zero's to the left if necessary
	    if(placesAfter > 0) retVal = retVal.substring(0, retVal.length() - placesAfter) + "." + retVal.substring(retVal.length() - placesAfter);
	    return (value < 0 ? "-" : "") + retVal;
	}
	
	
	
	/**
	 *
	 * @param coordinateString String representation of the coordinates
	 * @param LOCATION_FORMAT The location format of coordinateString.
	 */
	public void setLocationFromString(String coordinateString, int LOCATION_FORMAT, boolean checkValidity){
		double tmpLat = 0.0;
		double tmpLon = 0.0;
		
		double latDegrees = 0.0;
		double latMinutes = 0.0;
		double latSeconds = 0.0;
		double lonDegrees = 0.0;
		double lonMinutes = 0.0;
		double lonSeconds = 0.0;
		
		double lonHem = 1.0;
		double latHem = 1.0;
		
		// Parsing uses fixed character positions, so the input must match the padded layout made
		// by formatLocationInternal; a shorter string throws StringIndexOutOfBoundsException. Any
		// hemisphere letter other than n or e is read as south or west. An unlisted format leaves
		// the location at 0, 0.
		switch(LOCATION_FORMAT){
		
		case LOCATION_FORMAT_DMS:
			// N(S) dd deg mm min ss.sss sec, W(E) ddd deg mm min ss.sss sec
			// 01234567890123 
			if(coordinateString.substring(0, 1).toLowerCase().equals("n")) latHem = 1.0;
			else latHem = -1.0;
			latDegrees = Double.parseDouble(coordinateString.substring(2, 4));
			latMinutes = Double.parseDouble(coordinateString.substring(5, 7));
			latSeconds = Double.parseDouble(coordinateString.substring(8, 13));
			if(coordinateString.substring(14, 15).toLowerCase().equals("e")) lonHem = 1.0;
			else lonHem = -1.0;
			lonDegrees = Double.parseDouble(coordinateString.substring(16, 19));
			lonMinutes = Double.parseDouble(coordinateString.substring(20, 22));
			lonSeconds = Double.parseDouble(coordinateString.substring(23, 28));
			
			break;
		case LOCATION_FORMAT_DD:
			if(coordinateString.substring(0, 1).toLowerCase().equals("n")) latHem = 1.0;
			else latHem = -1.0;
			latDegrees = Double.parseDouble(coordinateString.substring(2, 10));
			if(coordinateString.substring(11, 12).toLowerCase().equals("e")) lonHem = 1.0;
			else lonHem = -1.0;
			lonDegrees = Double.parseDouble(coordinateString.substring(13, 22));
			break;
		case LOCATION_FORMAT_DMM:
			// N(S) dd deg mm min (&&.&&&&) sec, W(E) ddd deg mm min (&&.&&&&) sec
			// 012345678901234567 
			if(coordinateString.substring(0, 1).toLowerCase().equals("n")) latHem = 1.0;
			else latHem = -1.0;
			latDegrees = Double.parseDouble(coordinateString.substring(2, 4));
			latMinutes = Double.parseDouble(coordinateString.substring(5, 11));
			if(coordinateString.substring(12, 13).toLowerCase().equals("e")) lonHem = 1.0;
			else lonHem = -1.0;
			lonDegrees = Double.parseDouble(coordinateString.substring(14, 17));
			lonMinutes = Double.parseDouble(coordinateString.substring(18, 24));
			break;
		}
		
		// Fields not set by the chosen format stay 0, so one formula covers DD, DMM and DMS. For
		// example, N 45 30 36 gives 45 + 0.5 + 0.01 = 45.51.
		tmpLat = (latMinutes/60.0 + latDegrees + latSeconds/3600.0)*latHem;
		tmpLon = (lonMinutes/60.0 + lonDegrees + lonSeconds/3600.0)*lonHem;
		// The checks run only when asked; otherwise out-of-range values are stored unchanged.
		if(checkValidity){
			if(tmpLat < -90.0 || tmpLat > 90.0){
				throw new IllegalArgumentException("Latitude must be between -90 and 90");
			}
			else if (tmpLon < -180.0 || tmpLon > 180.0){
				throw new IllegalArgumentException("Longitude must be between -180 and 180");
			}
		}
		
		this.setLatitude(tmpLat);
		this.setLongitude(tmpLon);
		
	}
	
	public LightweightPosition ToLightweightPosition() {
		// Scales degrees by 6,000,000, the same sub-minute units used by getLatSubMin. The cast to
		// long truncates toward zero.
		return this.isAltitudeAvailable()
			? new LightweightPosition((long)(this.latitude * 6000000), (long)(this.longitude * 6000000), this.altitude)
			: new LightweightPosition((long)(this.latitude * 6000000), (long)(this.longitude * 6000000));
	}

	public String toString() {
		return "GeodeticCoordinate [latitude=" + latitude + ", longitude="
		+ longitude + (isAltitudeAvailable() ? ", altitude=" + altitude + "]" : "]");
	}
	
	/**
	* Gets a fully formatted string representation of the coordinates
	* in the current displayed location format.
	* 
	* @return formatted location string
	*/
	public String formatLocationWithCurrentLocationFormat(boolean highPrecision){
		return formatLocationWithCurrentLocationFormat(null, highPrecision);
	}
	
	/**
	* Gets a fully formatted string representation of the coordinates
	* in the current displayed location format.
	* 
	* @param separator of lat/lon (such as a comma) 
	* 
	* @return formatted location string
	*/
	public String formatLocationWithCurrentLocationFormat(String separator, boolean highPrecision){
		// Reads the configured format id and datum each time it is called, so a change in
		// configuration takes effect on the next call.
		int currentLocFormatId=(int)ConfigurationManager.locationFormat.get();
		return formatLocation(separator, currentLocFormatId, highPrecision);
	}
	
	/**
	* Gets a fully formatted string representation of the coordinates
	* in the given format.
	* 
	* @param separator of lat/lon (such as a comma)
	* @param currentLocFormatId location format id as defined in this class
	* 
	* @return formatted location string
	* */
	public String formatLocation(String separator, int currentLocFormatId, boolean highPrecision){
		if(currentLocFormatId == LOCATION_FORMAT_UTM) {
			Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
			UTMCoordinate coordinate = GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), currentDatum, true, highPrecision);
			
			// A null separator is replaced by a space for grid formats and by ", " for degree
			// formats.
			if(separator == null) separator = " ";
			return coordinate.formatUTMCoordinate(separator);
		} else if(currentLocFormatId == LOCATION_FORMAT_UTM_N_S){
			Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
			UTMCoordinate coordinate = GeodeticUtil.geographicLib_GeodeticToUTM(getLatitude(), getLongitude(), currentDatum, false, highPrecision);
			if(separator == null) separator = " ";
			return coordinate.formatUTMCoordinate(separator);
		}
		else if(currentLocFormatId == LOCATION_FORMAT_USNG){
			Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
			if(separator == null) separator = " ";
			return formatLocation(LOCATION_FORMAT_USNG, currentDatum, separator, highPrecision);
		} else if(currentLocFormatId == LOCATION_FORMAT_MGRS){
            Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
            if(separator == null) separator = " ";
            return formatLocation(LOCATION_FORMAT_MGRS, currentDatum, separator, highPrecision);
		} else {
			Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
			if(separator == null) separator = ", ";
			return formatLocation(currentLocFormatId, currentDatum, separator, highPrecision);
		}
	}
}
