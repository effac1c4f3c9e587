package com.welvavex.mobile.gps.legacy;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.util.MathUtil;

/**
 * Functions for geographic positioning.
 */
public class GeoFunctions {
	
	/**
	 * Basis position used to compute the meters-per-degree factors
	 */
	private GeodeticCoordinate basis;
	public double d_latitude, d_longitude;
	
	
	
	
	private static GeoFunctions instance;

	/**
	 * Returns the shared instance.
	 * @return GeoFunctions
	 */
	public static synchronized GeoFunctions getGeoFunctions() {
		// Creation of the shared instance is synchronized, but it has no basis until updateBasis
		// is called, so its meters-per-degree factors stay zero.
		if (instance == null) {
			instance = new GeoFunctions();
		}
		return instance;
	}
	
	public static GeoFunctions createWithBasis(GeodeticCoordinate aBasis) {
		GeoFunctions geoFunc = new GeoFunctions();
		
		geoFunc.updateBasis(aBasis);
		
		return geoFunc;
	}
	
	public void updateBasis(GeodeticCoordinate aBasis) {
	    this.basis = aBasis;
	    this.initialize();
	}

	// Functions:
	private GeoFunctions() {
		this.initialize();
	}

	public double pow(double val, int power) {
		double ret = 1;
		for(int i = 0; i < power; i++) {
			ret = ret * val;
		}
		return ret;
	}
	
	public void initialize() {
		D_GEO_A = 6378137.0;
		D_GEO_F_INVERSE = 297.257223563;
		D_GEO_F = 1.0 / D_GEO_F_INVERSE;
		D_GEO_E_SQUARED = 2 * D_GEO_F - pow(D_GEO_F, 2);

		// Without a basis, d_latitude and d_longitude stay at zero, and the findPointAtDistance
		// methods then divide by zero.
		if (basis != null) {
		   	double d_degreeLatitude = basis.getLatitude();
		   	D_GEO_W = Math.sqrt(1 - D_GEO_E_SQUARED * pow(Math.sin(d_degreeLatitude * Math.PI/180.0), 2));
		   	D_GEO_M = D_GEO_A * (1 - D_GEO_E_SQUARED)/pow(D_GEO_W, 3);
		   	D_GEO_N = D_GEO_A /D_GEO_W;
		   	// This is the meters per degree of longitude at the basis latitude, which shrinks with
		   	// its cosine toward the poles.
		   	d_longitude = (D_GEO_N + basis.getAltitude()) * Math.cos(d_degreeLatitude * Math.PI/180.0) * Math.PI/180.0;
		   	d_latitude = (D_GEO_M + basis.getAltitude()) * Math.PI/180.0;
	    }
	}
	private double D_GEO_A, D_GEO_F_INVERSE, D_GEO_F, D_GEO_E_SQUARED,
				D_GEO_W, D_GEO_M, D_GEO_N;
	
	public static double getAccurateDistance(double lat1, double long1, double lat2, double long2) {
		double ret;
		// Identical points return 0 directly instead of evaluating the haversine formula.
		if (lat1 == lat2 && long1 == long2) {
			return 0.0;
		}
		
		final double d2r = (Math.PI / 180);
		// This is a haversine distance on a sphere of the equatorial radius, so the result is
		// approximate on the ellipsoid.
		final double r = 6378137.0; // Earth radius in meters (WGS-84 ellipsoid)
		double dLat = (lat2-lat1)*d2r;
		double dLon = (long2-long1)*d2r;
		lat1 = lat1*d2r;
		lat2 = lat2*d2r;
		
		double a = Math.sin(dLat/2.0) * Math.sin(dLat/2.0) +
			Math.cos(lat1) * Math.cos(lat2) *
			Math.sin(dLon/2.0) * Math.sin(dLon/2.0);
		double c = 2.0 * MathUtil.atan2(Math.sqrt(a), Math.sqrt(1.0-a));
		
		
		ret = r*c;
		return ret;
	}
	
	/**
	 * Calculates the distance in meters between 2 points.
	 * Positive numbers should be provided as East and North, eg.  65,14 65,13
	 * observe that the numbers are truncated not rounded
	 * returned distance is truncated to meters
	 *
	 * @param lat1
	 * @param long1
	 * @param lat2
	 * @param long2
	 * @return distance between points
	 */
	public static long getDistance(double lat1, double long1, double lat2, double long2)
	{
		return (long) getAccurateDistance(lat1, long1, lat2, long2);
	}
	

	/**
	 * Calculates the distance in meters between 2 points.
	 * Positive numbers should be provided as East and North, eg.  65,14 65,13
	 * observe that the numbers are truncated not rounded
	 * returned distance is truncated to meters
	 *
	 * @param latitude1
	 * @param latitude2
	 * @param longitude1
	 * @param longitude2
	 * @return long
	 */

    public long getDistance(String latitude1, String latitude2, String longitude1, String longitude2) {
	  long totalDist;

	  double lat1 = Double.parseDouble(latitude1);
	  double lon1 = Double.parseDouble(longitude1);
	  double lat2 = Double.parseDouble(latitude2);
	  double lon2 = Double.parseDouble(longitude2);

	  totalDist = getDistance(lat1, lon1, lat2, lon2);
	  return totalDist;
    }

    public LightweightPosition findPointAtDistance(String lat, String lon, String distance, int angle) {
		// Only the angles 0, 90, 180 and 270 move the point; any other angle returns the input
		// unchanged.
		switch(angle) {
			case 90:
				lon = Double.toString(Double.parseDouble(lon) + (Double.parseDouble(distance)/d_longitude));
				break;
			case 270:
				lon = Double.toString(Double.parseDouble(lon) - (Double.parseDouble(distance)/d_longitude));
				break;
			case 0:
				lat = Double.toString(Double.parseDouble(lat) + (Double.parseDouble(distance)/d_latitude));
				break;
			case 180:
				lat = Double.toString(Double.parseDouble(lat) - (Double.parseDouble(distance)/d_latitude));
	}

	// The decimal-degree strings are turned into the internal format, with 6000000 units per
	// degree.
	return new LightweightPosition(ConvertUtil.degMinSecToCrazyNum(null, lat, null, null),
					                ConvertUtil.degMinSecToCrazyNum(null, lon, null, null));

    }

    public GeodeticCoordinate findPointAtDistance(double lat, double lon, long distance, int angle) {
	  GeodeticCoordinate pos = null;

	  switch(angle) {
	  case 0: {
	      double newDLat = lat + (distance / d_latitude);
	      pos = new GeodeticCoordinate(newDLat, lon);
	    }
	    break;
	  case 90: {
	      double newDLon = lon + (distance / d_longitude);
	      pos = new GeodeticCoordinate(lat, newDLon);
	    }
	    break;
	  case 180: {
	      double newDLat = lat - (distance / d_latitude);
	      pos = new GeodeticCoordinate(newDLat, lon);
	    }
	    break;
	  case 270: {
	      double newDLon = lon - (distance / d_longitude);
	      pos = new GeodeticCoordinate(lat, newDLon);
	    }
	  break;
	  default:
		  pos = new GeodeticCoordinate(lat, lon);
	  }

	  return pos;
	}

    /**
     * getBasis
     * @return GeodeticCoordinate
     */
    public GeodeticCoordinate getBasis() {
      return basis;
    }

    /** Calculate the True Course bearing.
     *
     * @param SLatitude the Start Latitude
     * @param SLongitude the Start Longitude
     * @param ELatitude the End Latitude
     * @param ELongitude the End Longitude
     * @return double the True Course bearing in degrees.
     */
    public static double findTc(double SLatitude, double SLongitude, double ELatitude, double ELongitude)
    {
        // Convert the decimal degrees to radian
        double slr = Math.toRadians(SLatitude);
        double slogr = Math.toRadians(SLongitude);
        double elr = Math.toRadians(ELatitude);
        double elogr = Math.toRadians(ELongitude);
        double deltaLog = elogr - slogr;

        // slr is Start Latitude in Radians
        double UTMC_Symbol_bearing = Math.toDegrees(MathUtil.atan2(Math.sin(deltaLog)*Math.cos(elr),
                      Math.cos(slr)*Math.sin(elr) - Math.sin(slr)*Math.cos(elr) * Math.cos(deltaLog)) % (2*Math.PI));

        if (UTMC_Symbol_bearing < 0){
            // Normalize negative bearings into 0..360 degrees
            UTMC_Symbol_bearing = 360 + UTMC_Symbol_bearing;
        }
        return UTMC_Symbol_bearing;
    }
}
