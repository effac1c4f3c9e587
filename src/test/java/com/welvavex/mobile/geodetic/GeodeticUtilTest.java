/*
 * Round-trips typed coordinates through the geodetic parsers and formatters in each supported
 * notation: decimal degrees, degrees-minutes, DMS, UTM, MGRS and USNG, in both WGS84 and NAD27.
 * Expected positions come either from exact arithmetic or from WorldWind, and are compared in
 * metres with a flat-earth approximation. ConfigurationManager.datum is shared app state, so each
 * datum-dependent test sets it first.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvavex.mobile.config.ConfigurationManager;

import gov.nasa.worldwind.avlist.AVKey;
import gov.nasa.worldwind.geom.LatLon;
import gov.nasa.worldwind.geom.coords.DatumTransformation;
import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Typed coordinates read by GeodeticUtil.extractCoordinates and written back with
 * formatGeodeticCoordinate (location formats 0 = D, 1 = DM, 2 = DMS, 3 = UTM with band letter,
 * 5 = UTM with hemisphere). USNG/MGRS, and UTM in NAD27, go through the native GeographicUtils
 * (target/native); WorldWind's own converters serve as the reference values.
 */
@RunWith(RobolectricTestRunner.class)
public class GeodeticUtilTest {

    /**
     * Fails unless the text yields exactly one coordinate, putting the typed text in the failure
     * message; the parse is always done in WGS84.
     */
    private static GeodeticCoordinate readOne(String typed) {
        List<GeodeticCoordinate> found = GeodeticUtil.extractCoordinates(typed, Datum.WGS84, 0);
        assertEquals(typed, 1, found.size());
        return found.get(0);
    }

    /**
     * Uses a flat-earth estimate good for short distances: 111320 m per degree of latitude, with
     * longitude scaled by cos of c's latitude. For example, 1e-5 degrees of latitude difference
     * comes out at about 1.1 m.
     */
    private static double metres(GeodeticCoordinate c, LatLon ll) {
        double north = (c.getLatitude() - ll.getLatitude().degrees) * 111320;
        double east = (c.getLongitude() - ll.getLongitude().degrees) * 111320 * Math.cos(Math.toRadians(c.getLatitude()));
        return Math.hypot(north, east);
    }

    @Test
    public void readsAndWritesUsng() throws Exception {
        // The datum setting is global, so it is set here rather than left to whatever an earlier
        // test chose.
        ConfigurationManager.datum.set("WGS84");
        // As typed in the position entry, in USNG's spaced form: some 10 km north of the
        // Washington Monument.
        GeodeticCoordinate c = GeodeticUtil.parseMgrsString("18S UJ 23371 16519", true);
        // WorldWind parses the unspaced MGRS form of the same square; that result is the reference
        // position.
        MGRSCoord expected = MGRSCoord.fromString("18SUJ2337116519", null);
        assertTrue(c.getLatitude() + ", " + c.getLongitude(), metres(c, LatLon.fromDegrees(expected.getLatitude().degrees, expected.getLongitude().degrees)) < 2);

        // Location format 4 writes the unspaced MGRS string into the first cell of the result.
        assertEquals("18SUJ2337116519", GeodeticUtil.formatGeodeticCoordinate(c, 4, Datum.WGS84, false)[0][0]);
    }

    @Test
    public void writesNad27MgrsInTheOldLettering() throws Exception {
        ConfigurationManager.datum.set("NAD27");
        GeodeticCoordinate c = new GeodeticCoordinate(39.7, -104.5);
        // NAD27 MGRS moves the row letter ten places (as WorldWind's form does); USNG does not.
        String mgrs = c.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_MGRS, Datum.NAD27, null, false);
        String usng = c.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_USNG, Datum.NAD27, null, false);
        // The first five characters are the zone digits, the band letter and the two 100 km square
        // letters, so this compares the shifted row letter against WorldWind's NAD27 form.
        assertEquals(GeodeticUtil.geodeticToMGRS_nasa_worldwind(c, Datum.NAD27, false).substring(0, 5), mgrs.substring(0, 5));
        // Shifting the USNG string's row letter must give the MGRS string exactly, so the digits
        // are identical in both forms.
        assertEquals(GeodeticUtil.shiftNorthingLetterMgrsNad27(usng, true), mgrs);

        // The flag is false for MGRS lettering and true for USNG lettering. Each form must read
        // back within 2 m of the original point.
        GeodeticCoordinate back = GeodeticUtil.parseMgrsString(mgrs, false);
        assertTrue(mgrs, metres(back, LatLon.fromDegrees(39.7, -104.5)) < 2);
        back = GeodeticUtil.parseMgrsString(usng, true);
        assertTrue(usng, metres(back, LatLon.fromDegrees(39.7, -104.5)) < 2);
    }

    @Test
    public void readsAndWritesNad27Utm() throws Exception {
        ConfigurationManager.datum.set("NAD27");
        // As the position entry reads a UTM coordinate typed in the NAD27 datum.
        GeodeticCoordinate c = GeodeticUtil.geographicLib_utmToGeodetic(new UTMCoordinate("500000", "4427757", "13N"), Datum.NAD27);
        // Reference value: WorldWind inverts the projection on the Clarke 1866 globe and the
        // result is then shifted to WGS84. The app's answer must fall within 3 m of it.
        LatLon nad27 = UTMCoord.locationFromUTMCoord(13, AVKey.NORTH, 500000, 4427757, DatumTransformation.CLARKE1866_GLOBE);
        GeodeticCoordinate wgs84 = Datum.shiftDatums_nasa_worldwind(Datum.NAD27, Datum.WGS84,
                new GeodeticCoordinate(nad27.getLatitude().degrees, nad27.getLongitude().degrees));
        assertTrue(c.getLatitude() + ", " + c.getLongitude(), metres(c, LatLon.fromDegrees(wgs84.getLatitude(), wgs84.getLongitude())) < 3);
        // The same figures in WGS84 lie some 200 m away.
        GeodeticCoordinate asWgs84 = GeodeticUtil.geographicLib_utmToGeodetic(new UTMCoordinate("500000", "4427757", "13N"), Datum.WGS84);
        assertTrue(metres(asWgs84, LatLon.fromDegrees(c.getLatitude(), c.getLongitude())) > 100);

        // LOCATION_FORMAT_UTM_N_S with a space separator pads the easting to seven digits, hence
        // 0500000E.
        assertEquals("13N 0500000E 4427757N", c.formatLocation(GeodeticCoordinate.LOCATION_FORMAT_UTM_N_S, Datum.NAD27, " ", false));
    }

    @Test
    public void refusesBadMgrs() throws Exception {
        ConfigurationManager.datum.set("WGS84");
        // I is no row letter; an odd count of digits gives no easting/northing pair.
        for (String typed : new String[] { "18SUI2337116519", "18SUJ233711651" }) {
            try {
                GeodeticUtil.parseMgrsString(typed, false);
                fail(typed);
            } catch (IllegalCoordinateFormatException expected) {
            }
        }
    }

    @Test
    public void readsAndWritesUtm() throws Exception {
        // On the central meridian of zone 13 (105W), some 4650 km north of the equator.
        GeodeticCoordinate c = readOne("13N 500000E 4650000N");
        assertEquals(42.0, c.getLatitude(), 0.02);
        // An easting of exactly 500000 lies on the central meridian, so the longitude comes out at
        // exactly −105 and the tolerance is 1e-9.
        assertEquals(-105.0, c.getLongitude(), 1e-9);

        String[][] utm = GeodeticUtil.formatGeodeticCoordinate(c, 5, Datum.WGS84, false);
        // Format 5 gives northing, easting, then zone with its hemisphere letter, in that order.
        assertArrayEquals(new String[] { "4650000", "500000", "13N" }, utm[0]);
        // With the MGRS band letter instead: 42N lies in band T (40 to 48 degrees).
        assertEquals("13T", GeodeticUtil.formatGeodeticCoordinate(c, 3, Datum.WGS84, false)[0][2]);
    }

    @Test
    public void readsSouthernUtm() throws Exception {
        // Sydney, band H: WorldWind's key for the south is spelled "worldwdind"
        GeodeticCoordinate c = readOne("56H 334000E 6252000N");
        // A tolerance of 0.001 degrees is about 111 m, enough for eastings and northings rounded
        // to the kilometre.
        assertEquals(-33.859, c.getLatitude(), 0.001);
        assertEquals(151.206, c.getLongitude(), 0.001);
    }

    @Test
    public void readsAndWritesDegreesMinutesSeconds() throws Exception {
        GeodeticCoordinate c = readOne("40\u00b0 26' 46.3\" N, 79\u00b0 58' 56.2\" W");
        // 40 + 26/60 + 46.3/3600 ≈ 40.446194; the W suffix makes the longitude negative.
        assertEquals(40 + 26 / 60.0 + 46.3 / 3600, c.getLatitude(), 1e-9);
        assertEquals(-(79 + 58 / 60.0 + 56.2 / 3600), c.getLongitude(), 1e-9);

        // Format 2 gives one row per axis, latitude first: hemisphere letter, degrees, minutes,
        // seconds.
        String[][] dms = GeodeticUtil.formatGeodeticCoordinate(c, 2, Datum.WGS84, false);
        assertEquals("N", dms[0][0]);
        assertEquals("40", dms[0][1]);
        assertEquals("26", dms[0][2]);
        // Seconds are compared as numbers because their text may carry more decimal places than
        // were typed.
        assertEquals(46.3, Double.parseDouble(dms[0][3]), 1e-6);
        assertEquals("W", dms[1][0]);
        assertEquals("79", dms[1][1]);
        assertEquals("58", dms[1][2]);
        assertEquals(56.2, Double.parseDouble(dms[1][3]), 1e-6);
    }

    @Test
    public void readsAndWritesDegreesMinutes() throws Exception {
        // A hemisphere letter after each value sets its sign: S makes 33 + 51.9/60 = 33.865
        // negative.
        GeodeticCoordinate c = readOne("33 51.9' S 151 12.5' E");
        assertEquals(-(33 + 51.9 / 60), c.getLatitude(), 1e-9);
        assertEquals(151 + 12.5 / 60, c.getLongitude(), 1e-9);

        // Format 1 has no seconds cell; the minutes keep their decimals instead.
        String[][] dm = GeodeticUtil.formatGeodeticCoordinate(c, 1, Datum.WGS84, false);
        assertEquals("S", dm[0][0]);
        assertEquals("33", dm[0][1]);
        assertEquals(51.9, Double.parseDouble(dm[0][2]), 1e-6);
        assertEquals("E", dm[1][0]);
        assertEquals("151", dm[1][1]);
        assertEquals(12.5, Double.parseDouble(dm[1][2]), 1e-6);
    }

    @Test
    public void readsAndWritesDecimalDegrees() throws Exception {
        GeodeticCoordinate c = readOne("51.507351 N, 0.127758 W");
        assertEquals(51.507351, c.getLatitude(), 1e-9);
        assertEquals(-0.127758, c.getLongitude(), 1e-9);

        String[][] d = GeodeticUtil.formatGeodeticCoordinate(c, 0, Datum.WGS84, false);
        // Decimal degrees come back with the six decimals that were typed and the sign moved into
        // the hemisphere letter.
        assertArrayEquals(new String[] { "N", "51.507351" }, d[0]);
        assertArrayEquals(new String[] { "W", "0.127758" }, d[1]);
    }

    @Test
    public void refusesBadCoordinates() {
        // A latitude without its longitude is no position.
        assertTrue(GeodeticUtil.extractCoordinates("40\u00b0 26' 46.3\" N", Datum.WGS84, 0).isEmpty());
        // An easting beyond a zone's width, as typed in the position entry.
        assertFalse(GeodeticUtil.validateUTM(new UTMCoordinate("950000", "4427757", "13N")));
        // The same northing and zone with an easting of 500000 pass, so it is the easting alone
        // that makes the first one fail.
        assertTrue(GeodeticUtil.validateUTM(new UTMCoordinate("500000", "4427757", "13N")));
    }
}
