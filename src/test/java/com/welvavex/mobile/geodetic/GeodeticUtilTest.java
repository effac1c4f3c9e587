package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Typed coordinates read by GeodeticUtil.extractCoordinates and written back with
 * formatGeodeticCoordinate (location formats 0 = D, 1 = DM, 2 = DMS, 3 = UTM with band letter,
 * 5 = UTM with hemisphere). USNG/MGRS go through the native GeographicUtils only.
 */
@RunWith(RobolectricTestRunner.class)
public class GeodeticUtilTest {

    private static GeodeticCoordinate readOne(String typed) {
        List<GeodeticCoordinate> found = GeodeticUtil.extractCoordinates(typed, Datum.WGS84, 0);
        assertEquals(typed, 1, found.size());
        return found.get(0);
    }

    @Test
    public void readsAndWritesUtm() throws Exception {
        // On the central meridian of zone 13 (105W), some 4650 km north of the equator.
        GeodeticCoordinate c = readOne("13N 500000E 4650000N");
        assertEquals(42.0, c.getLatitude(), 0.02);
        assertEquals(-105.0, c.getLongitude(), 1e-9);

        String[][] utm = GeodeticUtil.formatGeodeticCoordinate(c, 5, Datum.WGS84, false);
        assertArrayEquals(new String[] { "4650000", "500000", "13N" }, utm[0]);
        // With the MGRS band letter instead: 42N lies in band T (40 to 48 degrees).
        assertEquals("13T", GeodeticUtil.formatGeodeticCoordinate(c, 3, Datum.WGS84, false)[0][2]);
    }

    @Test
    public void readsAndWritesDegreesMinutesSeconds() throws Exception {
        GeodeticCoordinate c = readOne("40\u00b0 26' 46.3\" N, 79\u00b0 58' 56.2\" W");
        assertEquals(40 + 26 / 60.0 + 46.3 / 3600, c.getLatitude(), 1e-9);
        assertEquals(-(79 + 58 / 60.0 + 56.2 / 3600), c.getLongitude(), 1e-9);

        String[][] dms = GeodeticUtil.formatGeodeticCoordinate(c, 2, Datum.WGS84, false);
        assertEquals("N", dms[0][0]);
        assertEquals("40", dms[0][1]);
        assertEquals("26", dms[0][2]);
        assertEquals(46.3, Double.parseDouble(dms[0][3]), 1e-6);
        assertEquals("W", dms[1][0]);
        assertEquals("79", dms[1][1]);
        assertEquals("58", dms[1][2]);
        assertEquals(56.2, Double.parseDouble(dms[1][3]), 1e-6);
    }

    @Test
    public void readsAndWritesDegreesMinutes() throws Exception {
        GeodeticCoordinate c = readOne("33 51.9' S 151 12.5' E");
        assertEquals(-(33 + 51.9 / 60), c.getLatitude(), 1e-9);
        assertEquals(151 + 12.5 / 60, c.getLongitude(), 1e-9);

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
        assertArrayEquals(new String[] { "N", "51.507351" }, d[0]);
        assertArrayEquals(new String[] { "W", "0.127758" }, d[1]);
    }

    @Test
    public void refusesBadCoordinates() {
        // A latitude without its longitude is no position.
        assertTrue(GeodeticUtil.extractCoordinates("40\u00b0 26' 46.3\" N", Datum.WGS84, 0).isEmpty());
        // An easting beyond a zone's width, as typed in the position entry.
        assertFalse(GeodeticUtil.validateUTM(new UTMCoordinate("950000", "4427757", "13N")));
        assertTrue(GeodeticUtil.validateUTM(new UTMCoordinate("500000", "4427757", "13N")));
    }
}
