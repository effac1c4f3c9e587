/*
 * Wraps a native coordinate-conversion library. The static block loads the shared C++ runtime and
 * then the geographic-utils library. Each public conversion first calls
 * ensureProj4DataFilesLoaded, then hands its arguments unchanged to the matching native method,
 * which fills a caller-allocated out object and returns a boolean. On the first call, the datum
 * grid asset folder is copied into the app files directory if that folder is absent, and its path
 * is handed to native code. A static flag makes later calls skip this step. LatLon, UTMCoordinate
 * and MGRSCoordinate are mutable holders, and the last two can format themselves as text.
 */
package com.welvavex.util.geographiclib;

import android.content.res.AssetManager;

import com.welvavex.outdoors.geographiclibandroid.GeographicPlatformUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Map coordinate transformation library for Android.
 * 
 */
public class GeographicUtils {
    /**
     * Set only after the data path has been passed to native code, so folder setup runs on the
     * first conversion call rather than at class load.
     */
    private static boolean proj4FilesLoaded = false;

    /**
     * Passed unchanged to the native UTM and MGRS calls, as both the input and the output basis.
     */
    public static enum CoordinateBasis {
        KCB_GIS_DATUM_DEFAULT,
        KCB_GIS_DATUM_WGS84,
        KCB_GIS_DATUM_NAD27,
    };

    /**
     * Mutable holder that callers allocate and pass as an out parameter; read lat and lon after
     * the call returns.
     */
    public static class LatLon {
        public double lat;
        public double lon;
    }

    public static class UTMCoordinate {
        public int zone;
        public boolean northp;
        public double easting;
        public double northing;

        public String getHemisphere() {
            // True gives "N" and false gives "S".
            return northp ? "N" : "S";
        }

        @Override
        public String toString() {
            // The casts truncate, so zone 33, northp true, easting 500000.7 and northing 4649776.2
            // give "33N 500000E  4649776N", with two spaces before the northing.
            return "" + zone + getHemisphere() + " " + (long)easting + "E  " + (long)northing + "N";
        }
    }

    public static class MGRSCoordinate {
        public int zone;
        public char latitudeZoneLetter;
        public char digraphEasting;
        public char digraphNorthing;
        public double gridEasting;
        public double gridNorthing;

        /**
         * Joins the zone, band letter, both digraph letters and the easting digits, then the
         * northing digits, padding the shorter digit string with zeros so both end up the same
         * length.
         */
        @Override
        public String toString() {
            // String.valueOf of a whole double ends in ".0", which is stripped, and any remaining
            // "." is dropped so fractional digits join the integer digits: 4567.0 becomes "4567".
            String ge = String.valueOf(gridEasting).replace(".0","").replace(".", "");
            String gn = String.valueOf(gridNorthing).replace(".0","").replace(".", "");
            // Positive when the easting has more digits than the northing.
            int separationDiff = ge.length() - gn.length();

            StringBuilder retBuilder = new StringBuilder();
            retBuilder.append(zone).append(latitudeZoneLetter)
                    .append(digraphEasting).append(digraphNorthing)
                    .append(ge);
            // Easting longer: a space, then the northing padded with trailing zeros, so zone 18,
            // letters S U J, ge "4567" and gn "12" give "18SUJ4567 1200".
            if (separationDiff > 0) {
                retBuilder.append(" ").append(gn);
                for (int i=0; i<separationDiff; i++)
                    retBuilder.append("0");
            } else {
                // Northing longer: zeros follow the easting, with no space, so ge "12" and gn
                // "4567" give "...12004567". Equal lengths are joined directly.
                if (separationDiff < 0) {
                    for (int i=0; i < (-separationDiff); i++)
                        retBuilder.append("0");
                }
                retBuilder.append(gn);
            }

            return retBuilder.toString();
        }
    }
    

    public GeographicUtils() {}

    static {
    	// The C++ runtime is loaded first so it is already present when geographic-utils is
    	// loaded. No native method below can run until both loads succeed.
    	System.loadLibrary("c++_shared");
        System.loadLibrary("geographic-utils");
    }

    public static char geographicLatitudeBandLetter(double phi)
    {
        ensureProj4DataFilesLoaded();
        return _geographicLatitudeBandLetter(phi);
    }

    /**
     * Only whether the folder exists is checked. An existing folder is returned as it is;
     * otherwise the folder is created and each asset file of the same folder name is copied in
     * through a 1 KB buffer.
     */
    public static String getProj4DataFolder(){
        File folder = GeographicPlatformUtil.getInstance().getApplicationFilesDir();
        File proj4Dir = new File(folder + "/proj-datumgrid-1.5");
        if(proj4Dir.exists()){
            return proj4Dir.toString();
        } else {
            AssetManager am = GeographicPlatformUtil.getInstance().getApplicationAssets();
            proj4Dir.mkdir();
            try
            {
                // am.list returns the entry names directly inside the asset folder, and each one
                // is opened by its relative asset path.
                for (final String f : am.list("proj-datumgrid-1.5"))
                {
                    final InputStream is= am.open("proj-datumgrid-1.5/"+f);
                    final OutputStream os = new BufferedOutputStream(new FileOutputStream(proj4Dir + "/" + f));

                    final byte[] buffer = new byte[1024];
                    int bytesRead;
                    //read from is to buffer
                    while((bytesRead = is.read(buffer)) !=-1){
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                    os.close();
                    is.close();
                }
            }
            catch (IOException e)
            {
                // The exception is only printed; the path below is returned either way, even if
                // some files were not copied.
                e.printStackTrace();
            }

            return proj4Dir.toString();
        }
    }
 
    public static void ensureProj4DataFilesLoaded() {
        // If getProj4DataFolder or the native call throws, the flag stays false and the next
        // conversion tries again.
        if (!proj4FilesLoaded) {
            String path = getProj4DataFolder();
            _setProj4DataPath(path);
            proj4FilesLoaded = true;
        }
    }

    public static boolean wgs84ToNad27(double lat, double lon, LatLon out) {
        ensureProj4DataFilesLoaded();
        return _wgs84ToNad27(lat, lon, out);
    }

    public static boolean nad27ToWgs84(double lat, double lon, LatLon out) {
        ensureProj4DataFilesLoaded();
        return _nad27ToWgs84(lat, lon, out);
    }

    public static boolean geographicUtmForward(double lat, double lon, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, UTMCoordinate out) {
        ensureProj4DataFilesLoaded();
        return _geographicUtmForward(lat, lon, inCoordBasis, outCoordBasis, out);
    }

    public static boolean geographicUtmReverse(int zone, boolean northp, double easting, double northing, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, LatLon out) {
        ensureProj4DataFilesLoaded();
        return _geographicUtmReverse(zone, northp, easting, northing, inCoordBasis, outCoordBasis, out);
    }

    /**
     * Two out objects are passed here, outUsng and outLocation, and both go to native code
     * together.
     */
    public static boolean geographicUtmParse(String s, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, UTMCoordinate outUsng, LatLon outLocation) {
        ensureProj4DataFilesLoaded();
        return _geographicUtmParse(s, inCoordBasis, outCoordBasis, outUsng, outLocation);
    }

    /**
     * usngRun is forwarded unchanged, as it is in the MGRS reverse and parse calls.
     */
    public static boolean geographicMgrsForward(double lat, double lon, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, boolean usngRun, MGRSCoordinate out) {
        ensureProj4DataFilesLoaded();
        return _geographicMgrsForward(lat, lon, inCoordBasis, outCoordBasis, usngRun, out);
    }

    public static boolean geographicMgrsReverse(int zone, char latitudeZoneLetter, char digraphEasting, char digraphNorthing, double gridEasting, double gridNorthing, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, boolean usngRun, LatLon out) {
        ensureProj4DataFilesLoaded();
        return _geographicMgrsReverse(zone, latitudeZoneLetter, digraphEasting, digraphNorthing, gridEasting, gridNorthing, inCoordBasis, outCoordBasis, usngRun, out);
    }

    public static boolean geographicMgrsParse(String s, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, boolean usngRun, MGRSCoordinate out) {
        ensureProj4DataFilesLoaded();
        return _geographicMgrsParse(s, inCoordBasis, outCoordBasis, usngRun, out);
    }

    /**
     * Native counterparts: each public wrapper above calls exactly one of these. Their names and
     * signatures must match what the native library binds through JNI.
     */
    private native static void _setProj4DataPath(String proj4DataPath);

    private native static char _geographicLatitudeBandLetter(double gisLatitude);

    private native static boolean _wgs84ToNad27(double gisLatitude, double gisLongitude, LatLon out);
    private native static boolean _nad27ToWgs84(double gisLatitude, double gisLongitude, LatLon out);

    private native static boolean _geographicUtmForward(double lat, double lon, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, UTMCoordinate out);
    private native static boolean _geographicUtmReverse(int zone, boolean northp, double easting, double northing, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, LatLon out);
    private native static boolean _geographicUtmParse(String s, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, UTMCoordinate outUsng, LatLon outLocation);

    private native static boolean _geographicMgrsForward(double lat, double lon, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, boolean usngRun, MGRSCoordinate out);
    private native static boolean _geographicMgrsReverse(int zone, char latitudeZoneLetter, char digraphEasting, char digraphNorthing, double gridEasting, double gridNorthing, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, boolean usngRun, LatLon out);
    private native static boolean _geographicMgrsParse(String s, CoordinateBasis inCoordBasis, CoordinateBasis outCoordBasis, boolean usngRun, MGRSCoordinate out);
}
