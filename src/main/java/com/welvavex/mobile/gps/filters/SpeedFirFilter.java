package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.gps.GpsFixData;

import java.util.Vector;

/**
 * Finite Impulse Response filter of speed.
 */
public class SpeedFirFilter implements GpsFixFilter  {
    private double[] speedCoefficients;
    private Vector history;

    /**
     * @param speedCoefficients The coefficients of the FIR filter, with the first element
     * the coefficient of the most recent point, the second of the second most recent point,
     * and so on.
     */
    public SpeedFirFilter(double[] speedCoefficients) {
        this.speedCoefficients = speedCoefficients;
        reset();
    }

    /**
     * Replaces the speed on the previous data with the FIR filtered speed.
     * 
     * @param currentFix The previous data. If there are not enough points in the FIR yet,
     *        the filtered speed is not a number.
     * @return The original fix, with position. timestamp, and heading the same,
     *         but with the filtered speed.
     */
    public GpsFixData getFilteredFix(GpsFixData currentFix) {
        // History holds at most speedCoefficients.length fixes, oldest at index 0.
        history.addElement(currentFix);
        while (history.size() > speedCoefficients.length) {
            history.removeElementAt(0);
}
        
        double filteredSpeed = 0.0;
        double totalCoefficientWeight = 0.0;
        // Until history is full, total weight stays 0 and 0.0/0.0 yields NaN as the filtered
        // speed.
        if (history.size() >= speedCoefficients.length) {
            for (int i = 0; i < speedCoefficients.length; i++) {
                    int historySlot = history.size() - 1 - i;
                    filteredSpeed += speedCoefficients[i] * ((GpsFixData) history.elementAt(historySlot)).getSpeed();
                    totalCoefficientWeight += speedCoefficients[i];
                }
        }
        // Dividing by the sum of coefficients normalizes them, so they need not add to 1.
        filteredSpeed /= totalCoefficientWeight;
        
        // We're really interested in the filtered speed, but all the other fields in this point are otherwise good.
        return GpsFixData.create(
            currentFix.getLatitude(),
            currentFix.getLongitude(),
            currentFix.getAltitude(),
            currentFix.getLatLonAccuracy(),
            currentFix.getAltitudeAccuracy(),
            currentFix.getSpeedAccuracy(),
            currentFix.getSatCount(),
            filteredSpeed,
            currentFix.getHeading(),
            currentFix.getTimestamp(),
            currentFix.getQuality(),
            true,
            currentFix.hasSatCount(),
            currentFix.hasAltitudeAccuracy(),
            currentFix.hasLatLonAccuracy(),
            true,
            currentFix.getSystemTimestamp());
    }

    public void reset() {
        history = new Vector();
    }
}
