package com.welvavex.mobile.geodetic;

import android.content.Context;
import android.util.Log;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.legacy.GeoFunctions;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.util.geographiclib.GeographicUtils;

import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.DatumTransformation;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeodeticUtil {

    private static Context applicationContext;

    /** The default numeric format (high precision) for degree decimal format display */
    private static final String FORMAT_DEG_DEC = "%.6f";
    /** The default numeric format (high precision) for minute decimal format display */
    private static final String FORMAT_MIN_DEC = "%.3f";
    /** The default numeric format (high precision) for second decimal format display */
    private static final String FORMAT_SEC = "%.1f";

    /** Index of the hemisphere value in the computed arrays from formatGeodeticCoordinate()*/
    public static final int POSITION_HEM = 0;
    /** Index of the degree value in the computed arrays from formatGeodeticCoordinate()*/
    public static final int POSITION_DEG = 1;
    /** Index of the minute value in the computed arrays from formatGeodeticCoordinate()*/
    public static final int POSITION_MIN = 2;
    /** Index of the second value in the computed arrays from formatGeodeticCoordinate()*/
    public static final int POSITION_SEC = 3;

    public static final int POSITION_LAT = 0;
    public static final int POSITION_LON = 1;
    public static final int POSITION_NORTHING = 0;
    public static final int POSITION_EASTING = 1;
    public static final int POSITION_GRIDZONE = 2;
    public static final int POSITION_UTM = 0;
    public static final int POSITION_USNG = 0;
    public static final int POSITION_USNG_STRING = 0;

    /** cached UTM corresponding to (cachedUTMBasis.getLatitude(), cachedUTMBasis.getLongitude()) */
    private static UTMCoordinate cachedUTM;
    /** cached basis request that produced a resolved cachedUTM */
    private static GeodeticCoordinate cachedUTMBasis;
    /** datum of the request that produced cachedUTM */
    private static Datum cachedUTMDatum;
    /** precision flag of the request that produced cachedUTM */
    private static boolean cachedUTMHighPrecision;
    
    /** Degree to radians used in geodesy calculations*/
    private static final double d2r = Math.PI / 180;
    /** Radians to degree used in geodesy calculations*/
    private static final double r2d = 180 / Math.PI;

    /** Name of the English unit system */
    public static final String englishSystem = "english";
    /** Name of the metric unit system */
    public static final String metricSystem = "metric";
    /** Name of the nautical unit system */
    public static final String nauticalSystem = "nautical";
    
    public static final String acre = "acre";
    public static final String hectare = "ha";
    public static final String squareFoot = "sq ft";
    public static final String squareKilometer = "sq km";
    public static final String squareMeter = "sq m";
    public static final String squareMile = "sq mi";

    public static final String nauticalMiles = "nm";
    public static final String knots = "kt";
    public static final String metersPerSecond = "m/s";
    

    /**
     * Falls back to the literal abbreviation when the resource lookup echoes the "#key#"
     * placeholder; these values are read once when the class loads.
     */
    public static final String meters = ("#unitM#".equals(ResourceManager.getString("unitM")))?"m":ResourceManager.getString("unitM");/*#meters*/ //$NON-NLS-1$
    public static final String feet = ("#unitFt#".equals(ResourceManager.getString("unitFt")))?"ft":ResourceManager.getString("unitFt");/*#feet*/ //$NON-NLS-1$
    public static final String kilometers = ("#unitKm#".equals(ResourceManager.getString("unitKm")))?"km":ResourceManager.getString("unitKm");/*#kilometers*/ //$NON-NLS-1$
    public static final String miles = ("#unitMi#".equals(ResourceManager.getString("unitMi")))?"mi":ResourceManager.getString("unitMi");/*#miles*/ //$NON-NLS-1$
    public static final String kilometersPerHour = ("#unitKph#".equals(ResourceManager.getString("unitKph")))?"kph":ResourceManager.getString("unitKph");/*#kilometersPerHour*/ //$NON-NLS-1$
    public static final String milesPerHour = ("#unitMph#".equals(ResourceManager.getString("unitMph")))?"mph":ResourceManager.getString("unitMph");/*#milesPerHour*/ //$NON-NLS-1$    
    
    //Directions in degrees
    public static final int DIRECTION_NORTH = 0;
    public static final int DIRECTION_SOUTH = 180;
    public static final int DIRECTION_EAST  = 90;
    public static final int DIRECTION_WEST  = 270;
    public static final int DIRECTION_NORTHEAST = 45;
    public static final int DIRECTION_NORTHWEST = 315;
    public static final int DIRECTION_SOUTHEAST = 135;
    public static final int DIRECTION_SOUTHWEST = 225;

    /**
     * Set the Android Context for retrieving data files
     *
     * @param context   Context
     */
    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    /**
     * Returns the application context set by setApplicationContext
     *
     * @return  Android Application context
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static long getDistance(GeodeticCoordinate c1, GeodeticCoordinate c2) {
        return GeoFunctions.getDistance(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
    }

    /**
     * @return the initial bearing from c1 to c2, in radians
     */
    public static double getBearing(GeodeticCoordinate c1, GeodeticCoordinate c2) {
         // Longitudes stay in degrees until their difference is converted; the result is in the
         // range -pi..pi, with 0 meaning north and positive values clockwise.
         double longitude1 = c1.longitude;
         double longitude2 = c2.longitude;
         double latitude1 = Math.toRadians(c1.latitude);
         double latitude2 = Math.toRadians(c2.latitude);
         double longDiff= Math.toRadians(longitude2-longitude1);
         double y= Math.sin(longDiff)*Math.cos(latitude2);
         double x = Math.cos(latitude1)*Math.sin(latitude2) - Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

         return Math.atan2(y, x);
    }

    public static double getAccurateDistance(GeodeticCoordinate c1, GeodeticCoordinate c2) {
        return GeoFunctions.getAccurateDistance(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
    }

    public static void setInitialGeodeticCoordinate(GeodeticCoordinate gC) {
        GeoFunctions.getGeoFunctions().updateBasis(gC);
    }

    /**
     * @param c       starting point
     * @param meters  distance to move
     * @param angle   one of DIRECTION_NORTH, DIRECTION_SOUTH, DIRECTION_EAST, DIRECTION_WEST
     * @return the moved point, or null for any other angle
     */
    public static GeodeticCoordinate findPointAtDistanceFrom(GeodeticCoordinate c, double meters, int angle) {

    	// The basis is only initialised if none exists; later calls keep the old basis, so its
    	// per-degree meter scales may not match c's latitude.
    	if( GeoFunctions.getGeoFunctions().getBasis() == null) {
    		//no basis yet: use the passed c parameter to initialise basis
    		GeoFunctions.getGeoFunctions().updateBasis(c);
    	}
    	
        // Meters per degree at the basis latitude; dividing gives a flat-earth offset, e.g. 1000 m
        // north at about 111,000 m/deg is roughly 0.009 deg.
        double d_latitude = GeoFunctions.getGeoFunctions().d_latitude;
        double d_longitude = GeoFunctions.getGeoFunctions().d_longitude;

        GeodeticCoordinate pos = new GeodeticCoordinate();
        switch(angle) {
            case DIRECTION_NORTH :
                pos.setLatitude(c.latitude + ( meters / d_latitude));
                pos.setLongitude(c.longitude);
                break;
            case DIRECTION_SOUTH :
                pos.setLatitude(c.latitude - (meters / d_latitude));
                pos.setLongitude(c.longitude);
                break;
            case DIRECTION_EAST :
                pos.setLatitude(c.latitude);
                pos.setLongitude(c.longitude + (meters / d_longitude));
                break;
            case DIRECTION_WEST :
                pos.setLatitude(c.latitude);
                pos.setLongitude(c.longitude - (meters / d_longitude));
                break;
            default : pos = null;
        }
        return pos;
    }

    public static double findTC(GeodeticCoordinate c1, GeodeticCoordinate c2) {
        return GeoFunctions.findTc(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
    }

    /**
     *
     * @param travelDirection direction in degrees
     * @return compass point abbreviation, or an empty string outside 0..360
     */
    public static String getDirectionString(int travelDirection) {
        String direction;
        // Each sector spans 45 degrees centered on its compass point; 360 counts as N, and
        // negative values or values over 360 give "".
        if ((travelDirection > 337 && travelDirection <=360) ||
            (travelDirection >= 0 && travelDirection<= 22)) {
            direction = "N";
        } else if (travelDirection > 22 && travelDirection <= 67) {
            direction = "NE";
        } else if (travelDirection > 67 && travelDirection <= 112) {
            direction = "E";
        } else if (travelDirection > 112 && travelDirection <= 157) {
            direction = "SE";
        } else if (travelDirection > 157 && travelDirection <= 202) {
            direction = "S";
        } else if (travelDirection > 202 && travelDirection <= 247) {
            direction = "SW";
        } else if (travelDirection > 247 && travelDirection <= 292) {
            direction = "W";
        } else if (travelDirection > 292 && travelDirection <= 337) {
            direction = "NW";
        } else {
            direction = "";
        }
        return direction;
    }

    /**
     *
     * @param travelDirectionInDegree
     * @return
     */
    public static double getDirectionInRadian(int  travelDirectionInDegree) {
      // Despite its name this only rounds the degree value to one place; no radian conversion
      // happens.
      double dDirInRadian = MathUtil.round(travelDirectionInDegree,1);
      return dDirInRadian;
    }

    public static String findDirectionString(GeodeticCoordinate c1, GeodeticCoordinate c2) {
        int direction = (int)GeoFunctions.findTc(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(), c2.getLongitude());
        // Adding 720 before the modulo keeps the result in 0..359 for course values down to -720;
        // the cast has already truncated any fraction.
        direction = ((direction + 720) % 360);

        String dir;
        if (direction < 22.5) {
            dir = "N";
        } else if (direction < 67.5) {
            dir = "NE";
        } else if (direction < 112.5) {
            dir = "E";
        } else if (direction < 157.5) {
            dir = "SE";
        } else if (direction < 202.5) {
            dir = "S";
        } else if (direction < 247.5) {
            dir = "SW";
        } else if (direction < 292.5) {
            dir = "W";
        } else if (direction < 337.5 ) {
            dir = "NW";
        } else {
            dir = "N";
        }
        return dir;
    }

    /**
     * Retrieve correct unit of measure to dispay
     * @param areaInSquareMeter The measured area in square meters
     * @param unitSystem The system to convert the area to.  If not metric, english is assumed.
     * @param useSquareUnits Indicator to use square measures (sq ft/sq m) instead of acres
     * @return The abbreviation of the converted unit
     */
    public static String getUnitsForArea(double areaInSquareMeter, String unitSystem, boolean useSquareUnits) {
        if (metricSystem.equals(unitSystem)) {
            if (useSquareUnits) {
                return squareMeter;
            }
            return hectare;
        }
        if (useSquareUnits) {
            return squareFoot;
        }
        // Above one acre (4046.86 sq m) the plural "acres" is returned; convert accepts both
        // spellings.
        return (areaInSquareMeter > 4046.86)?"acres":acre;
    }
    
    public static String getUnitsForShortDistance(String unitSystem) { 
    	return (metricSystem.equals(unitSystem))?meters:feet;
    }

    public static String getUnitsForLongDistance(String unitSystem) { 
    	return (metricSystem.equals(unitSystem))?kilometers:(nauticalSystem.equals(unitSystem))?nauticalMiles:miles;
    }

    public static String getUnitsForAltitude(String unitSystem) {    	
    	return (metricSystem.equals(unitSystem))?meters:feet;
    }
    
    
    public static String getUnitsForSpeed(String unitSystem) {    	
    	return (metricSystem.equals(unitSystem))?kilometersPerHour:(nauticalSystem.equals(unitSystem))?knots:milesPerHour;
    	
    }
    
    /**
     * Convert input from one unit type to the other
     * @param input
     * @param fromUnits
     * @param toUnits
     * @return
     */
    public static double convert(double input, String fromUnits,String toUnits) {

    	double value;
        // Checked first so identical units return the input untouched; units are compared by
        // display string, and meters, feet and the other distance and speed units may be localized
        // resource values.
        if (toUnits.equals(fromUnits)) {
            value=input;
        } //DISTANCE
        else if(fromUnits.equals(meters) && toUnits.equals(feet)){
            value=input * 3.2808399;            
        }else if(fromUnits.equals(feet) && toUnits.equals(meters)){
            value=input*.3048;
        }else if(fromUnits.equals(kilometers) && toUnits.equals(meters)){
            value=input*1000;
        }else if(fromUnits.equals(kilometers) && toUnits.equals(miles)){
            value=input*0.621371192;
        }else if(fromUnits.equals(miles) && toUnits.equals(meters)){         
            value=input*1609.344;
        }else if(fromUnits.equals(miles) && toUnits.equals(kilometers)){
            value=input*1.609344;
        }else if(fromUnits.equals(meters) && toUnits.equals(miles)){
            value=input*0.000621371192;
        }else if(fromUnits.equals(meters) && toUnits.equals(kilometers)){
            value=input*0.001;
        }else if(fromUnits.equals(meters) && toUnits.equals(nauticalMiles)){
            value=input*0.000539956803;
        }//SPEED 
        else if(fromUnits.equals(kilometersPerHour) && toUnits.equals(milesPerHour)){
            value=input*0.621371192;
        }else if(fromUnits.equals(kilometersPerHour) && toUnits.equals(knots)){
            value=input*0.539956803;
        }else if(fromUnits.equals(milesPerHour) && toUnits.equals(kilometersPerHour)){
            value=input*1.609344;    
        }// AREA 
        else if(fromUnits.equals(squareMeter) && (toUnits.equals(acre)||toUnits.equals("acres"))){			//$NON-NLS-1$
            value=input * 0.000247105;
        }else if(fromUnits.equals(squareMeter) && toUnits.equals(squareFoot)){
            value=input * 10.7639;
        }else if(fromUnits.equals(squareMeter) && toUnits.equals(squareKilometer)){
            value=input * 0.000001;
        }else if(fromUnits.equals(squareMeter) && toUnits.equals(hectare)){
            value=input * 0.0001;
        }else if(fromUnits.equals(squareMeter) && toUnits.equals(squareMile)){     
            value= input * 3.86102E-07;
        }else if((fromUnits.equals(acre)||fromUnits.equals("acres")) && toUnits.equals(squareMeter)){
            value=input * 4046.86;
        }else if(fromUnits.equals(squareFoot) && toUnits.equals(squareMeter)){
            value=input * 0.092903;
        }else if(fromUnits.equals(squareKilometer) && toUnits.equals(squareMeter)){
            value=input * 1000000;
        }else if(fromUnits.equals(hectare) && toUnits.equals(squareMeter)){
            value=input*10000;
        }else if(fromUnits.equals(squareMile) && toUnits.equals(squareMeter)){
            value=input * 2589990;    

        } else {
        	// Only the listed pairs are supported; for example miles to feet or knots to km/h
        	// throws.
        	throw new IllegalArgumentException("The conversion requested is not implemented in GeodeticUtil.convert");			//$NON-NLS-1$
        } 
        return value;
    }
    

    /**
     *
     * @param inputMeters
     * @param toUnitSystem
     * @return the converted distance and its unit
     */
    public static String[] getDisplayDistance(double inputMeters, String toUnitSystem) {
        String units = null;
        int numberOfDecimals = 0;

        if (metricSystem.equals(toUnitSystem)) {
            // Fewer decimals are kept for larger distances, e.g. 12,345 m shows as 12.3 km and
            // 123,456 m as 123 km.
            if (inputMeters >= 100000) {
                units = kilometers; numberOfDecimals = 0;
            } else if (inputMeters >= 10000) {
                units = kilometers; numberOfDecimals = 1;
            } else if (inputMeters >= 1000) {
                units = kilometers; numberOfDecimals = 2;
            } else {
                units = meters; numberOfDecimals = 3;
            }
        } else if (englishSystem.equals(toUnitSystem)) {
            if (inputMeters >= 160934.4) {
                units = miles; numberOfDecimals = 0;
            } else if (inputMeters >= 16093.44) {
                units = miles; numberOfDecimals = 1;
            } else if (inputMeters >= 1609.344) {
                units = miles; numberOfDecimals = 2;
            } else {
                units = feet; numberOfDecimals = 3;
            }
        } else if (nauticalSystem.equals(toUnitSystem)) {
            // Nautical thresholds are in meters, 1 NM = 1852 m; at 926 m (0.5 NM) or below, feet
            // are shown with no decimals.
            if (inputMeters >= 185200.000) { //100 NM
                units = nauticalMiles; numberOfDecimals = 0;
            } else if (inputMeters >= 18520.000) { //10 NM
                units = nauticalMiles; numberOfDecimals = 1;
            } else if (inputMeters > 926.000) { //0.5 NM
                units = nauticalMiles; numberOfDecimals = 2;
            } else {
                units = feet; numberOfDecimals = 0;
            }
        }
        
        String[] convertedDistanceAndUnit = new String[2];
        convertedDistanceAndUnit[0] = getConversionDisplay(inputMeters, false, meters, units, numberOfDecimals);
        convertedDistanceAndUnit[1] = units;
        return convertedDistanceAndUnit;
    }

    /**
     * Retrieve correctly formatted getConversionDisplay value for a double toUnits
     * @param input
     * @param appendUnits append toUnits to the result
     * @param fromUnits the units type corresponding to input
     * @param toUnits the units type to convert input to
     * @param numberOfDecimals Number of decimals to include
     * @return The correct getConversionDisplay value for a double toUnits
     */
    public static String getConversionDisplay(double input, boolean appendUnits, String fromUnits, String toUnits, int numberOfDecimals) {
        final double convertedValue = convert(input, fromUnits, toUnits);

        // NaN is shown as "0.0"; infinities and exponent forms such as "1.0E7" reach the cutting
        // logic unchanged and may be truncated into misleading text.
        String value = (Double.isNaN(convertedValue))?"0.0":Double.toString(convertedValue);
        
        int decimal = value.indexOf(".");
        
        //Cut the string after the requested number of decimals
        int canSubstring = value.length();
        // The value is truncated, not rounded: 1234.5678 with 2 decimals gives "1234.56", and 0
        // decimals gives "1234".
        if (decimal >= 0) {
	        if (numberOfDecimals > 0) {
	        	canSubstring = decimal + 1 + numberOfDecimals; 
	        } else {
	        	canSubstring = decimal; 
	        }
	        if (canSubstring > value.length()) {
	        	canSubstring = value.length();
	        }
        }
        value = value.substring(0, canSubstring);
        //Remove trailing zeros (000000)
        if (decimal >= 0 && numberOfDecimals > 0) {
	        int decimalNode = value.length()-1;
	        // Trailing zeros and then the point are removed, e.g. "12.50" becomes "12.5" and
	        // "12.00" becomes "12"; the loop stops at the decimal index.
	        while (decimalNode >= decimal && ( ('0' == value.charAt(decimalNode)) || '.' == value.charAt(decimalNode) )) {
	        	value = value.substring(0, decimalNode);
	        	decimalNode--;
	        }
        }

        if (appendUnits) {
            value += " " + toUnits;
        }

        return value;
    }
    
    public static GeographicUtils.CoordinateBasis getCurrentDatum() {       
        return toGeographicLibDatum(Datum.fromName(ConfigurationManager.datum.get()));
    }

    public static GeographicUtils.CoordinateBasis toGeographicLibDatum(Datum datum) {
        // Any datum other than NAD27 or WGS84 falls back to the library default basis.
        return (datum == Datum.NAD27) ? GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_NAD27 :                    
               (datum == Datum.WGS84) ? GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_WGS84 : 
                   GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_DEFAULT;
    }

    public static GeodeticCoordinate parseMgrsString(String usngString,boolean usng) throws IllegalCoordinateFormatException {
        GeographicUtils.MGRSCoordinate outUSNG = new GeographicUtils.MGRSCoordinate();
        // Parsing and the reverse conversion both treat the string as being in the configured
        // datum, and the result is returned as WGS84.
        boolean successful = GeographicUtils.geographicMgrsParse(usngString.trim(), getCurrentDatum(), 
                GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_WGS84, usng,outUSNG);
        if (!successful) {
            throw new IllegalCoordinateFormatException(usngString);
        }

        GeographicUtils.LatLon outLatLon = new GeographicUtils.LatLon();        
        if (!GeographicUtils.geographicMgrsReverse(
            outUSNG.zone, 
            outUSNG.latitudeZoneLetter, 
            outUSNG.digraphEasting,
            outUSNG.digraphNorthing, 
            outUSNG.gridEasting,
            outUSNG.gridNorthing,
            getCurrentDatum(), 
            GeographicUtils.CoordinateBasis.KCB_GIS_DATUM_WGS84,
            usng, outLatLon)) {
            throw new IllegalCoordinateFormatException(usngString);
        }
        return new GeodeticCoordinate(outLatLon.lat, outLatLon.lon);               
    }

    /**
     * Converts a GeodeticCoordinate into its requested string representation.
     *
     * @param point           WGS84 coordinate
     * @param positionFormat  location format code
     * @param datum           target datum
     * @param highPrecision   use two decimals for UTM values
     * @return  array of Strings with formatted latitude and longitude
     */
    public static String[][] formatGeodeticCoordinate(GeodeticCoordinate point, int positionFormat,Datum datum,boolean highPrecision) throws WelvavexException{
    
        // exclude usng and utm
        if ((positionFormat != 3) && 
   (positionFormat != 5) &&
   (positionFormat != 4) &&
   (positionFormat != 6)) {
   point = Datum.geographicLib_shiftDatums(Datum.WGS84, datum, point);
        }
    	
        double latitude_signed  = point.getLatitude();
    	double longitude_signed = point.getLongitude();

        // Zero counts as north and east; the values below are absolute, so the hemisphere letter
        // alone carries the sign.
        String latHem    =    (latitude_signed  >= 0) ? "N" : "S";
        String lonHem    =    (longitude_signed >= 0) ? "E" : "W";        
        
        double latitude  =  Math.abs(latitude_signed);
        double longitude =  Math.abs(longitude_signed);
        double degrees   = Math.floor(latitude);
        // Minutes and seconds are derived from the fractional part, e.g. 45.5125 gives 45 deg,
        // 30.75 min, 45.0 s.
        double minutes   = (latitude - Math.floor(latitude)) * 60.0;
        double seconds   = (minutes - Math.floor(minutes)) * 60.0;
        
        // Degree strings are rounded to 8 places; minute and second strings are not rounded, so
        // they may show long fractions.
        String latDegDec = String.valueOf(MathUtil.round(latitude, 8));
        String latDeg    = String.valueOf((int) degrees);
        String latMinDec = String.valueOf(minutes);
        String latMin    = String.valueOf((int) Math.floor(minutes));
        String latSec    = String.valueOf(seconds);
        
        degrees = Math.floor(longitude);
        minutes = (longitude - Math.floor(longitude)) * 60.0;
        seconds = (minutes - Math.floor(minutes)) * 60.0;

        String lonDegDec = String.valueOf(MathUtil.round(longitude, 8));
        String lonDeg    = String.valueOf((int) degrees);
        String lonMinDec = String.valueOf(minutes);
        String lonMin    = String.valueOf((int) Math.floor(minutes));
        String lonSec    = String.valueOf(seconds);
        
        boolean usng = false;
        String[][] result=null;
        switch(positionFormat){
            case 1:
                // degrees and decimal minutes
                int[] dimensions1 = { 2, 3 };
                result = (String[][]) Array.newInstance(String.class, dimensions1);
                result[0][POSITION_HEM] = latHem;
                result[0][POSITION_DEG] = latDeg;
                result[0][POSITION_MIN] = latMinDec;
                
                result[1][POSITION_HEM] = lonHem;
                result[1][POSITION_DEG] = lonDeg;
                result[1][POSITION_MIN] = lonMinDec;
                
                break;
            case 2:
                // degrees, minutes and seconds
                int[] dimensions2 = { 2, 4 };
                result = (String[][]) Array.newInstance(String.class, dimensions2);
                result[0][POSITION_HEM] = latHem;
                result[0][POSITION_DEG] = latDeg;
                result[0][POSITION_MIN] = latMin;
                result[0][POSITION_SEC] = latSec;
                
                result[1][POSITION_HEM] = lonHem;
                result[1][POSITION_DEG] = lonDeg;
                result[1][POSITION_MIN] = lonMin;
                result[1][POSITION_SEC] = lonSec;
                
                break;
            case 3:
                int[] dimensions3 = { 1, 3 };
                result = (String[][]) Array.newInstance(String.class, dimensions3);

                // latitude_signed and longitude_signed are still WGS84 on this path, since the
                // early shift was skipped; the UTM conversion applies the datum itself.
                GeodeticCoordinate source = new GeodeticCoordinate(latitude_signed, longitude_signed, point.getAltitude());                
                
                //UTM with MGRS band letter
                UTMCoordinate utmCoords = GeodeticUtil.geodeticToUTM_nasa_worldwind(source, datum,true,highPrecision);

                result[0][0]= utmCoords.getNorthing();
                result[0][1]= utmCoords.getEasting();
                result[0][2]= utmCoords.getGridZone();

                break;

            case 5:
                int[] dimensions4 = { 1, 3 };
                result = (String[][]) Array.newInstance(String.class, dimensions4);

                GeodeticCoordinate sourceNS = new GeodeticCoordinate(latitude_signed, longitude_signed, point.getAltitude());

                //UTM with hemisphere letter
                UTMCoordinate utmNSCoords =  GeodeticUtil.geodeticToUTM_nasa_worldwind(sourceNS, datum,false,highPrecision);

                result[0][0]= utmNSCoords.getNorthing();
                result[0][1]= utmNSCoords.getEasting();
                result[0][2]= utmNSCoords.getGridZone();

                break;
                
            // Format 4 sets usng and then shares the MGRS forward check with format 6.
            case 4:
                usng = true;
                // fall through on purpose
            case 6:
                
                int[] dimensions5 = { 1, 1 };
                result = (String[][]) Array.newInstance(String.class, dimensions5);
            
                GeographicUtils.MGRSCoordinate outUSNG = new GeographicUtils.MGRSCoordinate();
                // The forward result is only used to detect failure; the displayed string comes
                // from point.formatLocation, with the requested format code.
                boolean success = GeographicUtils.geographicMgrsForward(
                    latitude_signed, longitude_signed, 
                    toGeographicLibDatum(Datum.WGS84),toGeographicLibDatum(datum),
                           usng,outUSNG);
                if (!success) {
                    throw new WelvavexException(
                        "Unable to convert to USNG format for point" +
                            latitude_signed + ", " + longitude_signed);
                }
                result[0][0]= point.formatLocation(positionFormat,datum,highPrecision);
                break;

            // Any unknown format code falls back to decimal degrees in a 2x2 array with no minute
            // or second slots.
            default:
                int[] dimensions0 = { 2, 2 };
                result = (String[][]) Array.newInstance(String.class, dimensions0);
                result[0][POSITION_HEM] = latHem;
                result[0][POSITION_DEG] = latDegDec;
                
                result[1][POSITION_HEM] = lonHem;
                result[1][POSITION_DEG] = lonDegDec;
                
                break;
        }
    	return result;    	
    }
    
    /**
     * Moves the northing letter of the first three-letter group in an MGRS string
     * by ten positions, forward or backward.
     */
    public static String shiftNorthingLetterMgrsNad27(String mgrs, Boolean forward) {
    	
    	StringBuilder mgrsStringBuilder = new StringBuilder(mgrs);
    	String pattern = "([a-zA-Z]{3})";
    	Pattern regex = Pattern.compile(pattern);
    	Matcher matcher = regex.matcher(mgrs.toString());
    	// Only the first run of three letters is changed: the grid zone letter plus the two 100 km
    	// square letters, so the last of the three is the northing letter.
    	if(matcher.find()) {
    	    String northing_letters = "ABCDEFGHJKLMNPQRSTUV";

            // extract the last character of the matcher
    	    char northing_letter_new = mgrsStringBuilder.charAt(matcher.end()-1);
    	    if(forward) {
                // A letter outside this alphabet gives indexOf -1, which becomes index 9 ('K')
                // instead of raising an error.
                northing_letter_new = northing_letters.charAt((northing_letters.indexOf(northing_letter_new)+10) % northing_letters.length());

    	    } else {
    	        // Going backward uses the reversed alphabet so that adding 10 still moves by ten;
    	        // since 10 is half of 20, both directions give the same letter.
    	        String northing_letters_reverse = new StringBuffer(northing_letters).reverse().toString();
                northing_letter_new = northing_letters_reverse.charAt((northing_letters_reverse.indexOf(northing_letter_new)+10) % northing_letters_reverse.length());

    	    }
    	    
    	    mgrsStringBuilder.setCharAt(matcher.end()-1, northing_letter_new);
    	}

    	return mgrsStringBuilder.toString();
    }

    // constants needed for UTM conversion    
    private static final String UTM_ROW = "CDEFGHJKLMNPQRSTUVWX";

    /** MGRS latitude band letter of a latitude in degrees: 8 degree bands from 80S, X up to 84N. */
    private static String mgrsBandLetter(double latitude) {
        return String.valueOf(UTM_ROW.charAt(Math.max(0, Math.min(19, (int) Math.floor((latitude + 80) / 8)))));
    }

    // k0 parameter to be used in UTM conversion (center scale factor value)
    final static private double k0 = 0.9996;

    /**
     * Converts a WGS84 latitude/longitude to UTM in the given datum using geographicLib.
     */
    public static UTMCoordinate geographicLib_GeodeticToUTM(double dLatitude, double dLongitude,
                                                            Datum currentDatum,boolean useMgrsBandLetter,boolean highPrecision) {
    	GeographicUtils.UTMCoordinate outUTM = new GeographicUtils.UTMCoordinate();
    	boolean successful = GeographicUtils.geographicUtmForward(
			dLatitude, dLongitude, toGeographicLibDatum(Datum.WGS84), 
			toGeographicLibDatum(currentDatum), outUTM);
    	if (!successful) {
    		throw new RuntimeException(
    				"Unable to convert to UTM format for point" +
    				dLatitude + ", " + dLongitude);
    	}

        // time to convert to string
        String hemisphere = (outUTM.northp) ? "N" : "S";

        // calculate grid zone
        String gridZone = Integer.toString(outUTM.zone);

        // The MGRS band letter comes from the unshifted WGS84 latitude, while the zone number
        // comes from the converted result.
        if(useMgrsBandLetter){
            // calc the UTM MGRS band letter instead of the hemisphere
            gridZone += GeographicUtils.geographicLatitudeBandLetter(dLatitude);
        } else {
            gridZone += hemisphere;
        }

        //Low Precision if not high precision
       String eastingString = (highPrecision)? String.format("%.2f", outUTM.easting ):Long.toString(Math.round(outUTM.easting));
       String s = (highPrecision)? String.format("%.2f", outUTM.northing ):Long.toString(Math.round(outUTM.northing));
       UTMCoordinate utmCoordinate = new UTMCoordinate(eastingString,s,gridZone);
       utmCoordinate.setUseMGRSBandLetter(useMgrsBandLetter);
       utmCoordinate.setHemisphere(hemisphere);
    	return utmCoordinate;
    }
    
    /**
     * Converts a UTM coordinate in the given datum (WGS84 or NAD27) to a Geodetic Coordinate.
     * @param utmCoords
     * @param fromDatum datum of utmCoords
     * @return GeodeticCooordinate in the WGS84 datum.
     */
    public static GeodeticCoordinate geographicLib_utmToGeodetic(UTMCoordinate utmCoords,Datum fromDatum) {
        // Anything other than "N" in the hemisphere, including null, is treated as southern.
        boolean northp = "N".equalsIgnoreCase(utmCoords.getHemisphere());
        if (fromDatum != Datum.WGS84 && fromDatum != Datum.NAD27) {
                throw new UnsupportedOperationException("Unknown datum: " + fromDatum.toString());
        }
    	GeographicUtils.LatLon latlonOut = new GeographicUtils.LatLon();
    	boolean success = GeographicUtils.geographicUtmReverse(
			utmCoords.getColumn(), northp, 
			Double.parseDouble(utmCoords.getEasting()), 
			Double.parseDouble(utmCoords.getNorthing()), 
			toGeographicLibDatum(fromDatum),			
			toGeographicLibDatum(Datum.WGS84),
            latlonOut);
    	if (!success) {
    		throw new RuntimeException(
    				"Unable to convert to latlon from " + utmCoords.toString());
    	}
    	
    	return new GeodeticCoordinate(latlonOut.lat,latlonOut.lon);
    }
    
    /**
     * Converts a WGS84 coordinate to UTM in the given datum using Nasa World Wind.
     * @param geodeticCoords
     * @return UTMCoordinate
     */
    public static UTMCoordinate geodeticToUTM_nasa_worldwind( GeodeticCoordinate geodeticCoords, Datum toDatum,boolean useMgrsBandLetter,boolean highPrecision) {	
    	UTMCoordinate result ;
    	
    	UTMCoord utm ;
        String hemisphere ;
        String zoneRow;
    	
        // Currently, we just support two datums:  WGS84 and NAD27.
        if(null != toDatum && toDatum != Datum.WGS84 ) {
            if(toDatum == Datum.NAD27) {
                //    We need to convert from WGS-84 to NAD 27 before doing conversion to UTM
                GeodeticCoordinate coords27 = 
                        Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, geodeticCoords);

                utm = UTMCoord.fromLatLon(
                        Angle.fromDegrees(coords27.getLatitude()),
                        Angle.fromDegrees(coords27.getLongitude()),
                        DatumTransformation.CLARKE1866_GLOBE
                        );

                // Compared against World Wind's AVKey north value; every other value maps to "S".
                hemisphere = "gov.nasa.worldwind.avkey.North".equals(utm.getHemisphere()) ? "N" : "S";
                if(!useMgrsBandLetter){
                    zoneRow = hemisphere;
                } else {
                    zoneRow = mgrsBandLetter(coords27.getLatitude());
 
                }
            } else {
                throw new UnsupportedOperationException("Unknown datum: " + toDatum.toString());
            }
        } else {
            utm = UTMCoord.fromLatLon(
                Angle.fromDegrees(geodeticCoords.getLatitude()),
                Angle.fromDegrees(geodeticCoords.getLongitude())
            );
            
            hemisphere = "gov.nasa.worldwind.avkey.North".equals(utm.getHemisphere()) ? "N" : "S";

            if( !useMgrsBandLetter){
                zoneRow = hemisphere;
            }else{
                zoneRow = mgrsBandLetter(geodeticCoords.getLatitude());

            }
        }


        //Low Precision if not high precision
        String eastingStr = (highPrecision)? String.format("%.2f", utm.getEasting()):Long.toString(Math.round(utm.getEasting()));
        String s = (highPrecision)?String.format("%.2f", utm.getNorthing()):Long.toString(Math.round(utm.getNorthing()));
        result = new UTMCoordinate(
                                 eastingStr, s,
                                Integer.toString(utm.getZone()) + zoneRow                                
        );
        result.setHemisphere(hemisphere);
        result.setUseMGRSBandLetter(useMgrsBandLetter);
        return result;
    }
    
    /**
     *  A conversion helper using the Nasa World Wind
     * @param utmCoords
     * @param fromDatum datum of utmCoords
     * @return GeodeticCoordinate in the WGS84 datum
     */
    public static GeodeticCoordinate utmToGeodetic_nasa_worldwind ( UTMCoordinate utmCoords, Datum fromDatum ){
    	String hemisphere;
    	// Every non-"N" hemisphere falls through to the second key; the null check on utmCoords
    	// further down comes after this dereference.
    	if("N".equals(utmCoords.getHemisphere())){
    		hemisphere = "gov.nasa.worldwind.avkey.North";
    	}
    	else{
    		// WorldWind's own AVKey.SOUTH is spelled "worldwdind"; UTMCoord rejects any other key.
    		hemisphere = "gov.nasa.worldwdind.avkey.South";
    	}
        GeodeticCoordinate coordinate;
    	if(null != utmCoords && fromDatum != Datum.WGS84 ) {
            if( fromDatum == Datum.NAD27  ) {
                // Datum of utmCoords is NAD27, therefore the result of
                // the conversion has to be shifted into WGS-84
                LatLon coords27 =
                   UTMCoord.locationFromUTMCoord(
                           utmCoords.getColumn(),
                           hemisphere,
                           Double.valueOf(utmCoords.getEasting()),
                           Double.valueOf(utmCoords.getNorthing()),
                           DatumTransformation.CLARKE1866_GLOBE);
                // NAD27 UTM is inverted on the Clarke 1866 ellipsoid and then shifted, so the
                // caller always receives WGS84.
                coordinate = Datum.geographicLib_shiftDatums(
                    Datum.NAD27,
                    Datum.WGS84,
                    new GeodeticCoordinate(coords27.getLatitude().degrees, coords27.getLongitude().degrees));
            } else {
                throw new UnsupportedOperationException("Unknown datum: " + fromDatum.toString());
            }
        } else {
        	LatLon latlon84 =
                UTMCoord.locationFromUTMCoord(
                        utmCoords.getColumn(),
                        hemisphere,
                        Double.valueOf(utmCoords.getEasting()),
                        Double.valueOf(utmCoords.getNorthing()),
                        null);
            coordinate = 
        		new GeodeticCoordinate(
    				latlon84.getLatitude().degrees, 
    				latlon84.getLongitude().degrees);
        }

         return coordinate;
    }

     /**
     * Converts a WGS84 coordinate to a USNG string in the given datum using Nasa World Wind.
     * @param geodeticCoords
     * @return USNG string
     */
    public static String geodeticToUSNG_nasa_worldwind( GeodeticCoordinate geodeticCoords, Datum toDatum,boolean highPrecision) {
        String result;
        MGRSCoord usng;

        if(   null!= toDatum  && toDatum != Datum.WGS84 ) {
            if( toDatum == Datum.NAD27 ) {
                //    We need to convert from WGS-84 to NAD 27 before doing conversion to USNG
                GeodeticCoordinate coords27 =
                        Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, geodeticCoords);

                usng = MGRSCoord.fromLatLon(Angle.fromDegrees(coords27.getLatitude()), Angle.fromDegrees(coords27.getLongitude()), DatumTransformation.CLARKE1866_GLOBE);
            } else {
                throw new UnsupportedOperationException("Unknown datum: " + toDatum.toString());
            }
        } else {
            usng = MGRSCoord.fromLatLon(Angle.fromDegrees(geodeticCoords.getLatitude()), Angle.fromDegrees(geodeticCoords.getLongitude()));
        }

        result = usng.toString();
        return result;
    }
    
    /**
     * Converts a WGS84 coordinate to an MGRS string in the given datum using Nasa World Wind.
     * For NAD27 the northing letter is shifted.
     * @param geodeticCoords
     * @return MGRS string
     */
    public static String geodeticToMGRS_nasa_worldwind( GeodeticCoordinate geodeticCoords, Datum toDatum,boolean highPrecision) {
        String result;
        MGRSCoord mgrs;

        if(  null != toDatum && toDatum != Datum.WGS84 )  {
            if( toDatum == Datum.NAD27  ) {
                //    We need to convert from WGS-84 to NAD 27 before doing conversion to MGRS
                GeodeticCoordinate coords27 =
                        Datum.geographicLib_shiftDatums(Datum.WGS84, Datum.NAD27, geodeticCoords);

                mgrs = MGRSCoord.fromLatLon(
                    Angle.fromDegrees(coords27.getLatitude()),
                    Angle.fromDegrees(coords27.getLongitude()),
                    DatumTransformation.CLARKE1866_GLOBE);
    
                // The NAD27 MGRS result has its northing letter moved ten positions forward.
                result = shiftNorthingLetterMgrsNad27(mgrs.toString(), true);
            }  else {
                throw new UnsupportedOperationException("Unknown datum: " + toDatum.toString());
            }
        } else {
            mgrs = MGRSCoord.fromLatLon(
    			Angle.fromDegrees(geodeticCoords.getLatitude()), 
    			Angle.fromDegrees(geodeticCoords.getLongitude()));

            result = mgrs.toString();
        }

        return result;
    }
    
    /**
     * Converts a Geodetic Coordinate to a UTM coordinate.
     * The last result is cached by latitude, longitude, datum and precision.
     *
     * @param dLatitude
     * @param dLongitude
     * @param datum
     * @return UTMCoordinate with easting, northing and grid zone
     */
    public static UTMCoordinate geodeticToUTM(double dLatitude, double dLongitude, Datum datum, boolean highPrecision) {
    	UTMCoordinate result;
        // Cache hit needs exact double equality on both values and the same datum and
        // highPrecision as the cached request.
        if(null != cachedUTM && null != cachedUTMBasis 
           && cachedUTMBasis.getLatitude() == dLatitude && cachedUTMBasis.getLongitude() == dLongitude
           && cachedUTMDatum == datum && cachedUTMHighPrecision == highPrecision ) {
	        result = cachedUTM;      
        }else{            
		
	    // Convert latitude to radians
        double rLatitude = dLatitude * d2r;

        //UTM Zones calculation
        int col = (int)(186.0 + dLongitude)/6 ;
        if(col < 1) {
            col = 60;
        } else if ( col > 60 ) {
            col = 1;
        }
        // Band index into UTM_ROW: (80+lat)/8, e.g. lat 45 gives 15 ('T'); clamped to 0..19 so
        // latitudes beyond 84 stay on 'X' and below -80 stay on 'C'.
        int row = (int)(80.0 + dLatitude )/8 ;
        if(row < 0) {
            row = 0;
        } else if ( row > 19 ){
            row = 19;
        }
        //get all the constants of the datum

        double a = datum.getA();
        double e2 = datum.getE2();
        double ep2 = datum.getEprime2();
        double A = datum.getAprime();
        double F = datum.getFprime();
        double G = datum.getGprime();

        double sinlat = Math.sin(rLatitude);
        double coslat = Math.cos(rLatitude);
        double sinlatsinlat = sinlat * sinlat;
        double coslatcoslat = coslat * coslat;
        double sinlatcoslat = sinlat * coslat;

        double t = e2 * sinlatsinlat;
        // Series approximation of the prime vertical radius: a*(1 + t/2 + 3t^2/8) with t =
        // e2*sin^2(lat).
        double nu = a * (1.0 + ((1.0 + 3.0*t/4.0) * (t/2.0)) );
        double S = (A*dLatitude) + (sinlat*coslat*(G*sinlatsinlat + F));          

        // Offset from the zone's central meridian in radians: 6*col-183 is that meridian, e.g. col
        // 33 gives 15 degrees, so longitude 16 yields about 0.01745 rad.
        double dlon = (d2r * (dLongitude - (col * 6) + 183.0)); //dlon is given in radians
        double dlon2 = dlon * dlon;

        double c2 = (((coslat*coslat)*(2.0 + (ep2*coslat*coslat)) - 1.0) / 6.0); 

        char  GZ_row = UTM_ROW.charAt( row );
        int GZ_column = col;
       
        // calculate easting
        double easting = ( (k0 * nu * coslat * dlon )*(1 + (((dlon2)/60.0)+c2)*(dlon2)) ) + 500000;
        // calculate northing
        double northing = k0 * ( (nu*sinlatcoslat*dlon2 *(1 + ((((6.0*coslatcoslat) - 1) * dlon2)/12) )/2.0) + S);       

        // adjust for south hemisphere
        if (rLatitude < 0) { 
            northing += 10000000;
        }

        //Low Precision if not high precision
        String eastingStr = (highPrecision)? String.format("%.2f", easting ):Long.toString((long)easting);
        String s = (highPrecision)? String.format("%.2f", northing ):Long.toString((long)northing);
        result = new UTMCoordinate(eastingStr, s, Integer.toString(GZ_column) + GZ_row);
        // Only the most recent conversion is kept; these statics are shared by all callers without
        // synchronization.
        cachedUTM = result;
        cachedUTMBasis = new GeodeticCoordinate(dLatitude, dLongitude);
        cachedUTMDatum = datum;
        cachedUTMHighPrecision = highPrecision;
        } 
        
        return result;
    }

    /**
     * Converts a UTM coordinate to a Geodetic Coordinate.
     * @param coords UTM coordinate with easting, northing and grid zone
     * @param datum to use in the calculation
     * @return GeodeticCooordinate
     */
    public static GeodeticCoordinate UTMToGeodetic(UTMCoordinate coords, Datum datum) {
    	GeodeticCoordinate coordinate;
        // no datum conversion, the calculation uses the constants of the given datum
        double easting = Double.parseDouble(coords.getEasting());
        double northing = Double.parseDouble(coords.getNorthing());
        double E = easting - 500000.0;
        double N = northing;
        // FIXME if row is null - make it a hemisphere
        if (coords.getRow() != null && UTM_ROW.indexOf(coords.getRow().toUpperCase().charAt(0)) < 10) {
            N = N - 10000000 ;
        }
        double a = datum.getA();
        double e2 = datum.getE2();
        double ep2 = datum.getEprime2();
        double R0 = datum.getR0();
        double J1 = datum.getJ1prime();
        double J2 = datum.getJ2prime();

        // Footprint latitude starts from the meridian arc ratio; R0, J1 and J2 come from the
        // datum, so the result uses that datum's ellipsoid without any datum shift.
        double mu = N / R0;
        double sinmu = Math.sin(mu);
        double cosmu = Math.cos(mu);
        double sinmucosmu = sinmu * cosmu;
        double cosmucosmu = cosmu * cosmu;

        double fplat = mu + (((J2 * cosmucosmu) + J1) * sinmucosmu );

        double sinlat = Math.sin(fplat);
        double coslat = Math.cos(fplat);
        double sinlatsinlat = sinlat * sinlat;
        double coslatcoslat = coslat * coslat;
        double sinlatcoslat = sinlat * coslat;

        double t = e2 * sinlatsinlat;
        double nu = a * (1.0 + ((1.0 + 3.0*t/4.0) * (t/2.0)) );
                        
        double q = E / (k0*nu*coslat);
        double q2 = q*q;
        double n2 = ep2 * coslatcoslat;
        double deltaLon = q * (1.0 - ( (2.0 - ((1.0 -n2)*coslatcoslat) )*q2/6.0));
        double deltaLat = ((1.0 + n2)*sinlatcoslat*q2) * (  ( (3.0 + ((2.0 + n2)*coslatcoslat) )*q2/12.0) - 1.0)/2.0;
        
        // format results
        double latitude = (fplat + deltaLat)*r2d;
        // Central meridian of zone n is 6n-183 degrees, e.g. zone 33 gives 15 E; deltaLon is added
        // in radians before converting back to degrees.
        double longitude = (((coords.getColumn() * 6) - 183)*d2r + deltaLon) * r2d;
        coordinate =  new GeodeticCoordinate(latitude, longitude);

        return coordinate;
   }

    /**
	 * Converts an MGRS band letter to hemisphere identifier.
	 * Bands CDEFGHJKLM indicate South
	 * Bands NPQRSTUVWX indicate North
	 * Letters that are not band letters give S
	 * @param mgrsBandLetter
	 * @return
	 */
    public static char mgrsBandLetter2Hemisphere(char mgrsBandLetter) {
    	char result = 'N';
    	String theBandLetter = Character.toString(mgrsBandLetter).toUpperCase();
    	// Anything not in UTM_ROW gives -1, which is below 10, so non-band letters map to 'S'
    	// along with C through M.
    	if(UTM_ROW.indexOf(theBandLetter) < 10){
    		result='S';
    	}
    	return result;
    }

    public static boolean validateUTM(UTMCoordinate coords){
        boolean valid = false;
        
        String row = coords.getRow();
        int column = coords.getColumn();
        
        double easting,northing;
        // Parsing comes first so a non-numeric easting or northing returns false before the range
        // checks run.
        try{
        	easting = Double.parseDouble(coords.getEasting());
        	northing = Double.parseDouble(coords.getNorthing());
        } catch(NumberFormatException e){//if the easting or northing is not a number, the UTM is invalid
        	return valid;
        }
        //validate column
        if (column < 1 || column > 60) {
            return valid;
        }

        //validate row
        if (row != null && UTM_ROW.indexOf(row.toUpperCase().charAt(0)) < 0) {
            return valid;
        }

        //validate northing
        if ( (row != null && UTM_ROW.indexOf(row.toUpperCase().charAt(0)) < 10 && (northing < 1061179.0 || northing > 10000000.0) ) ||
             (!(row != null && UTM_ROW.indexOf(row.toUpperCase().charAt(0)) < 10) && (northing < 0 || northing > 9384749.0) ) ) {
            return valid;

        }
        //validate easting
        if (easting < 110358.0 || easting > 899640.0) {
            return valid;
        } 
        valid = true;
        return valid;
    }
    
    /**
     * 
     * @param points
     * @param currentPoint
     * @return Position with the lowest distance between the currentPoint
     */
    public static int findClosestPosition(Vector<? extends GeodeticCoordinate> points, GpsFixData currentPoint) {
    	int index = -1;

    	// Returns -1 for a null fix or an empty list; on ties the earliest index wins, because
    	// only a strictly smaller distance replaces it.
    	if (currentPoint != null) {
	    	long minMeters = -1;
	    	for (int i=0; i < points.size(); i++) {
	    		GeodeticCoordinate thisPoint = (GeodeticCoordinate)points.elementAt(i);
	    		long diff = GeodeticUtil.getDistance(currentPoint, thisPoint);
	    		if (minMeters == -1) {
	    			minMeters = diff;
	    			index = i;
	    		} else {
	    			if (diff < minMeters) {
	    				minMeters = diff;
		    			index = i;
	    			}
	    		}
	    	}
    	}
    	return index;
    }
    
    
    /**
     * Function for calculating the Midpoint between two points
     * @param posA the first GeodeticCoordinate 
     * @param posB the second GeodeticCoordinate 
     * @return the midpoint between the two input Geodetic Coordinates
     */
	public static GeodeticCoordinate findMidpoint(GeodeticCoordinate posA, GeodeticCoordinate posB) {
	    GeodeticCoordinate midPoint = new GeodeticCoordinate();
	    // Spherical midpoint formula; the longitude is not normalised, so it can fall outside
	    // -180..180 across the antimeridian.
	    double dLon = (posB.longitude - posA.longitude) * Math.PI/180;
	 
	    double Bx = Math.cos(posB.latitude * Math.PI/180) * Math.cos(dLon);
	    double By = Math.cos(posB.latitude * Math.PI/180) * Math.sin(dLon);
	    midPoint.latitude = MathUtil.atan2(Math.sin(posA.latitude * Math.PI/180) + Math.sin(posB.latitude * Math.PI/180), 
	    		Math.sqrt((Math.cos(posA.latitude * Math.PI/180) + Bx) * (Math.cos(posA.latitude * Math.PI/180) + Bx) + By * By)) * 180 / Math.PI;
	    midPoint.longitude = posA.longitude + MathUtil.atan2(By, Math.cos(posA.latitude * Math.PI/180) + Bx) * 180/Math.PI;
	 
	    return midPoint;
	}

	/**
     * Scans a text for coordinates in USNG, UTM, DMS, DM and D formats.
     * A coordinate is only added if it is more than minDistanceFilter away from
     * every coordinate found before.
     * 
     * @param source text to scan
     * @param datum datum of the UTM coordinates in the text
     * @param minDistanceFilter minimum distance to previously found coordinates
     * @return the coordinates found in the text
     */
    public static ArrayList<GeodeticCoordinate> extractCoordinates(String source, Datum datum, double minDistanceFilter) {
    	boolean skipMatching_DM = false;
    	boolean skipMatching_D = false;
        ArrayList<GeodeticCoordinate> coordinates = new ArrayList<GeodeticCoordinate>();
    	Pattern pattern;
    	Matcher matcher;
    	
    	// Search for USNG
          
         pattern = Pattern.compile("(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})[ _,-]?(\\d+([ _,-]?\\d+)?)",Pattern.CASE_INSENSITIVE);
         matcher = pattern.matcher(source);

    	while (matcher.find()) {
    		try{
	        	Log.i("GU", "* "+ matcher.group(0));
	            
	            String gzd = matcher.group(1);
	            String oneThousandKSqID = matcher.group(2);
	            String gridCoordinates = matcher.group(3);
	            
	            Log.i("GU", "GZD: "+ gzd + ", 1000k meter sq ID: "+ oneThousandKSqID + ", 'Grid coordinates: "+ gridCoordinates);
	            
	            // Parse the USNG string for reliability
	            boolean useBandLetter = 4 == (int) ConfigurationManager.locationFormat.get();
                GeodeticCoordinate newGC = parseMgrsString(gzd + oneThousandKSqID + gridCoordinates, useBandLetter);
                boolean addToArray = true;
	            
                //check distance to see if the coordinate can be added to the array
                for (GeodeticCoordinate gc : coordinates) {
        			// A new coordinate is dropped when it is within minDistanceFilter of any
        			// coordinate already kept, including ones from earlier formats, so order
        			// between formats matters.
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
	            
        		if (addToArray)  {
	            	coordinates.add(newGC);
	            } 
            }catch(Exception e){
	            Log.w("GU", "Error extracting coordinates in USNG format: " + e);
	        }
    	}
    	
    	// Search for Common UTM
    	    	
        pattern = Pattern.compile("(\\d+)([CDEFGHJKLMNPQRSTUVWX])[ ,]{0,3}(\\d{6,7}) ?E?[ ,]{1,3}(\\d{1,7}) ?N?(?=[\\s,]|$)",Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source);
        
        while (matcher.find()) {
        	try{        
        		Log.i("GU", "* "+ matcher.group(0));
        		// The Common UTM pattern captures easting before northing; the zone plus band
        		// letter becomes the grid zone string.
        		UTMCoordinate newUTM = new UTMCoordinate(matcher.group(3),matcher.group(4), matcher.group(1)+matcher.group(2));
        		// The letter is an MGRS band letter; N and S name the hemisphere when UTM is shown with N/S (format 5)
        		newUTM.setUseMGRSBandLetter(!(5 == (int) ConfigurationManager.locationFormat.get() && "NSns".indexOf(matcher.group(2)) >= 0));
                GeodeticCoordinate newGC = GeodeticUtil.utmToGeodetic_nasa_worldwind(newUTM, datum);
                boolean addToArray = true;
                
                //check distance to see if the coordinate can be added to the array
                for (GeodeticCoordinate gc : coordinates) {
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
                
            	if (addToArray)  {
	                coordinates.add(newGC);
	            } 
            } catch(Exception e) {
	            Log.w("GU", "Error extracting coordinates in Common UTM format: " + e);
	        }
    	}

    	
    	// Search for NPS UTM Format
        pattern = Pattern.compile("(\\d+)[ :,]{1,3}(\\d{1,7}) ?N[ ,]{1,3}(\\d{6,7}) ?E",Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source);
        
    	while (matcher.find()) {
    		try{
	        	Log.i("GU", "* "+ matcher.group(0));
                // The NPS pattern lists northing first, so groups 3 and 2 are swapped to build the
                // coordinate in easting, northing order.
                UTMCoordinate newUTM = new UTMCoordinate( matcher.group(3),matcher.group(2), matcher.group(1));
	            // Converted with the datum's own constants and then shifted to WGS84, like the
	            // Common UTM path above.
	            GeodeticCoordinate newGC = Datum.geographicLib_shiftDatums(datum, Datum.WGS84, GeodeticUtil.UTMToGeodetic(newUTM, datum));
	            boolean addToArray = true;
	            
	            //check distance to see if the coordinate can be added to the array
	            for (GeodeticCoordinate gc : coordinates) {
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
	            
	    		if (addToArray)  {
	            	coordinates.add(newGC);
	            } 
            } catch(Exception e) {
	            Log.w("GU", "Error extracting coordinates in NPS UTM format: " + e);
	        }
    	}
    	
    	// Then, search for zone trailing UTM
        
        pattern = Pattern.compile("(\\d{6}) ?E?[ ,]{1,3}(\\d{1,7}) ?N? Zone (\\d+)([CDEFGHJKLMNPQRSTUVWX]?)(?=[\\s,]|$)",Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source);
        
        while (matcher.find()) {
        	try{
	        	Log.i("GU", "* "+ matcher.group(0));
	            UTMCoordinate newUTM = new UTMCoordinate(matcher.group(1), matcher.group(2), matcher.group(3)+matcher.group(4));
	            GeodeticCoordinate newGC = Datum.geographicLib_shiftDatums(datum, Datum.WGS84, GeodeticUtil.UTMToGeodetic(newUTM, datum));
	            boolean addToArray = true;
	            
	        	//check distance to see if the coordinate can be added to the array
	            for (GeodeticCoordinate gc : coordinates) {
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
        		if (addToArray)  {
	            	coordinates.add(newGC);
	            } 
            } catch(Exception e) {
	            Log.w("GU", "Error extracting coordinates in Zone Trailing UTM format: " + e);
	        }
    	}
    	// Then, search for DMS
        
        pattern = Pattern.compile("(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+)['\u2019\u2032 ] ?(\\d+(?:\\.\\d+)?)(?:[\"\u201d\u2033]|'')? ?([NSEW]?)",Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source);
		
    	// Matches are taken in pairs: the first sets the latitude, the second completes the
    	// longitude. An unpaired final match is discarded, and latitude is reset before the next
    	// format runs.
    	double latitude = Double.NaN;
    	while (matcher.find()) {
    		// Any DMS match suppresses the DM and D searches, since their patterns would match
    		// parts of the same text again.
    		skipMatching_DM = true;
    		skipMatching_D = true;
    		try{
        		Log.i("GU", "\n" + "* "+ matcher.group(0));

	    		if (Double.isNaN(latitude)) {
		    		double degree = Double.parseDouble(matcher.group(1));
		    		
		    		latitude = Math.abs(degree) + Double.parseDouble(matcher.group(2)) / 60 + Double.parseDouble(matcher.group(3)) / 3600; 
		    		// A leading minus sign and the hemisphere letter both set the sign; when both
		    		// are present, the letter wins.
		    		if (degree < 0) {
		    			latitude = -latitude;
		    		}
		    		String direction = matcher.group(4);
		    		if ("N".equalsIgnoreCase(direction)) {
		    			latitude = Math.abs(latitude);
		    		} else if ("S".equalsIgnoreCase(direction)) {
		    			latitude = -Math.abs(latitude);
		    		}
		    		continue; 
	    		}
	    		

	    		double degree = Double.parseDouble(matcher.group(1));
	    		
	    		double lon = Math.abs(degree) + Double.parseDouble(matcher.group(2)) / 60 + Double.parseDouble(matcher.group(3)) / 3600; 
	    		if (degree < 0) {
	    			lon = -lon;
	    		}
	    		String direction = matcher.group(4);
	    		if ("E".equalsIgnoreCase(direction)) {
	    			lon = Math.abs(lon);
	    		} else if ("W".equalsIgnoreCase(direction)) {
	    			lon = -Math.abs(lon);
	    		}
	    		GeodeticCoordinate newGC = new GeodeticCoordinate(latitude, lon);
	    		latitude = Double.NaN;
	    		
	    		boolean addToArray = true;

    			//check distance to see if the coordinate can be added to the array
    	        for (GeodeticCoordinate gc : coordinates) {
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
        		if (addToArray)  {
	            	coordinates.add(newGC);
	            } 
    		} catch(Exception e) {
	            Log.w("GU", "Error extracting coordinates in DMS format: " + e);
	        }
    	}
    	latitude = Double.NaN;
        
    	// Then, search for DM
        
        pattern = Pattern.compile("(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+\\.\\d+)['\u2019\u2032]? ?([NSEW]?)",Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source);
		
    	// A DM match suppresses the D search in the same way.
    	while (!skipMatching_DM && matcher.find()) {
    		skipMatching_D = true;
    		try{
        		Log.i("GU", "\n" + "* "+ matcher.group(0));

	    		if (Double.isNaN(latitude)) {

	    			double degree = Double.parseDouble(matcher.group(1));
	    			
	    			latitude = Math.abs(degree) + Double.parseDouble(matcher.group(2)) / 60; 
		    		if (degree < 0) {
		    			latitude = -latitude;
		    		}
		    		String direction = matcher.group(3);
		    		if ("N".equalsIgnoreCase(direction)) {
		    			latitude = Math.abs(latitude);
		    		} else if ("S".equalsIgnoreCase(direction)) {
		    			latitude = -Math.abs(latitude);
		    		}
		    		continue;
	    		}
	    		

	    		double degree = Double.parseDouble(matcher.group(1));
	    		
	    		double lon = Math.abs(degree) + Double.parseDouble(matcher.group(2)) / 60; 
	    		if (degree < 0) {
	    			lon = -lon;
	    		}
	    		String direction = matcher.group(3);
	    		if ("E".equalsIgnoreCase(direction)) {
	    			lon = Math.abs(lon);
	    		} else if ("W".equalsIgnoreCase(direction)) {
	    			lon = -Math.abs(lon);
	    		}
	    		GeodeticCoordinate newGC = new GeodeticCoordinate(latitude, lon);
	    		latitude = Double.NaN;
	    		
	    		boolean addToArray = true;

    			//check distance to see if the coordinate can be added to the array
    	        for (GeodeticCoordinate gc : coordinates) {
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
        		if (addToArray)  {
	            	coordinates.add(newGC);
	            } 
    		} catch(Exception e) {
	            Log.w("GU", "Error extracting coordinates in DM format: " + e);
	        }
    	}
    	
    	// Then, search for D; skipped when DMS or DM matched
        
        pattern = Pattern.compile("(-?\\d+\\.\\d+)[D\u00ba\u00b0]? ?([NSEW]?)",Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source);
		
    	while (!skipMatching_D && matcher.find()) {
    		try{
        		Log.i("GU", "\n" + "* "+ matcher.group(0));

	    		if (Double.isNaN(latitude)) {
	    			
	    			latitude = Double.parseDouble(matcher.group(1)); 
		    		String direction = matcher.group(2);
		    		if ("N".equalsIgnoreCase(direction)) {
		    			latitude = Math.abs(latitude);
		    		} else if ("S".equalsIgnoreCase(direction)) {
		    			latitude = -Math.abs(latitude);
		    		}
		    		continue;
	    		}

	    		double lon = Double.parseDouble(matcher.group(1));
	    		String direction = matcher.group(2);
	    		if ("E".equalsIgnoreCase(direction)) {
	    			lon = Math.abs(lon);
	    		} else if ("W".equalsIgnoreCase(direction)) {
	    			lon = -Math.abs(lon);
	    		}
	    		GeodeticCoordinate newGC = new GeodeticCoordinate(latitude, lon);
	    		latitude = Double.NaN;
	    		
	    		boolean addToArray = true;

    			//check distance to see if the coordinate can be added to the array
    	        for (GeodeticCoordinate gc : coordinates) {
        			if (getAccurateDistance(newGC, gc) <= minDistanceFilter) {
        				addToArray = false;
        				break;
        			}
        		}
        		if (addToArray)  {
	            	coordinates.add(newGC);
	            } 
    		} catch(Exception e) {
	            Log.w("GU", "Error extracting coordinates in D format: " + e);
	        }
    	}   
    	return coordinates;
    }
    
    public static final String regex_USNG_1000kMETER_SQ_ID = "([[a-z][A-Z]]{2})";
    public static final String regex_USNG_GRID_COORDS = "(\\d+([ _,-]?\\d+)?)";
    public static final String regex_USNG_GZD = "(\\d{2}[[a-z][A-Z]])";
    public static final String regex_USNG_SEPARATOR = "[ _,-]?";
    public static final String regex_USNG_STRING = regex_USNG_GZD + regex_USNG_SEPARATOR + regex_USNG_1000kMETER_SQ_ID + regex_USNG_SEPARATOR + regex_USNG_GRID_COORDS;
    
    /** Commonly used coordinate patterns */
    private static final String regex_DMS = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+)['\u2019\u2032 ] ?(\\d+(?:\\.\\d+)?)(?:[\"\u201d\u2033]|'')? ?([NSEW]?)";
	public static final String regex_DM = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+\\.\\d+)['\u2019\u2032]? ?([NSEW]?)";
	public static final String regex_D = "(-?\\d+\\.\\d+)[D\u00ba\u00b0]? ?([NSEW]?)";
	public static final String regex_NPS_UTM="(\\d+)[ :,]{1,3}(\\d{1,7}) ?N[ ,]{1,3}(\\d{6,7}) ?E";
    public static final String regex_Common_UTM="(\\d+)([CDEFGHJKLMNPQRSTUVWX])[ ,]{0,3}(\\d{6,7}) ?E?[ ,]{1,3}(\\d{1,7}) ?N?(?=[\\s,]|$)";
    public static final String regex_Zone_Trailing_UTM="(\\d{6}) ?E?[ ,]{1,3}(\\d{1,7}) ?N? Zone (\\d+)([CDEFGHJKLMNPQRSTUVWX]?)(?=[\\s,]|$)";
          
    /**
     * Function for changing the location format.
     * @param format the new location format to set.
     * @return The requested datum if it should be changed, otherwise, null.
     */
    public static Datum changeLocationFormat(int format) {
	    // The format is always stored; only USNG (4) forces WGS84, and the returned datum is
	    // non-null only when it actually changed.
	    ConfigurationManager.locationFormat.set(format);
	    Datum currentDatum = Datum.fromName(ConfigurationManager.datum.get());
	    Datum datum = null;
	    if(format == 4 && currentDatum != Datum.WGS84) {
		    	//change datum to WGS84
		    	ConfigurationManager.datum.set(Datum.WGS84.getName());
		    	datum = Datum.WGS84;
	    }
	    return datum;
    }                 
}
