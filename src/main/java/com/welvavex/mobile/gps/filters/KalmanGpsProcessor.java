package com.welvavex.mobile.gps.filters;

/**
 * Smooths raw lat/lon fixes through one KalmanHelper per axis, after an adaptive distance test
 * that discards jumps too far for the elapsed time. State carries between calls; initMonitor
 * starts over.
 */
public class KalmanGpsProcessor {
    private static final int TEST_DIVISOR = 2;

    //Threshold for an additional "background" monitor of quantization error.  If error
    //exceeds threshold for TEST_COUNT_THRESHOLD straight GPS updates, increase
    //speed threshold.
    //
    private static final int MONITOR_BASE_SPEED_MPS_THRESHOLD = 20;
    private static final int DEFAULT_DISTANCE_OFFSET_MM = 20000;  //Default quantization deviation to use before speed threshold
    private static final int TEST_COUNT_THRESHOLD = 4;
    private static final int DISCARD_COUNT_THRESHOLD = 3;
    private static final int GROWTH_MULTIPLIER = 2;  //Factor by which the thresholds grow or shrink

    //Maximum time a weighting of previous position is used for filter. beyond
    //this time, previous position has no weighting on current velocity.
    private int MAX_PREVIOUS_TIME_WEIGHTING = 15000; //msec

    //Number of measurements after which grown thresholds are halved again.
    private static final int MEAS_RESET_COUNT = 300;

    //By default the throw-away threshold for position filtering is twice the test threshold.
    private int speedMpsThreshold;
    private int testCount;
    private int measCount;
    private int discardCount;
    private int testMpsThreshold;

    private boolean prevValid = false;
    private long prevTimeStamp;
    private int prevRawLatSMin;
    private int prevRawLonSMin;

    KalmanHelper qkLat;
    KalmanHelper qkLon;


    private int activeSpeed = 0;
    private int DISPLAY_FILTER_PREVIOUS_WEIGHT = 3; //previous and current weighted 3:1 by default
    private int DISPLAY_FILTER_CURRENT_WEIGHT = 1;

    public KalmanGpsProcessor() {
        initMonitor();
    }

    public final void initMonitor() {
        prevValid = false;
        speedMpsThreshold = MONITOR_BASE_SPEED_MPS_THRESHOLD;
        // The test threshold is half the discard threshold, so growth can be triggered by
        // distances that are still accepted.
        testMpsThreshold = speedMpsThreshold / TEST_DIVISOR;
        discardCount = 0;
        testCount = 0;
        measCount = 0;
        qkLat = new KalmanHelper();
        qkLon = new KalmanHelper();
    }

    /*Returns latitude in arcMinutes, units of (1/10000)*/
    public final int getFilteredLatSMin() {
        return (int) qkLat.getXEst();
    }

    /*Returns longitude in arcMinutes, units of (1/10000)*/
    public final int getFilteredLonSMin() {
        return (int) qkLon.getXEst();
    }

    /*degrees clockwise (i.e. compass units)
     * return -720 if not available
     */
    public final int getHeadingDeg() {
        int headingDeg = KalmanHelper.INVALID_ANGLE;

        if (qkLat.getDxValid() && qkLon.getDxValid()) {
            double dLatMm = qkLat.getDxMm();
            double dLonMm = qkLon.getDxMm();
            // Millimetres divided by milliseconds gives metres per second, so no extra scaling is
            // needed against MIN_HEADING_MPS.
            double speedApproxMps = Math.sqrt(dLatMm * dLatMm + dLonMm * dLonMm) / qkLat.getDeltaTMsec();
            //@ TODO add test to make sure speed exceeds accuracy threshold
            if (!(speedApproxMps < KalmanHelper.MIN_HEADING_MPS)) {
                // Adding 720 lifts negative headings from calcHeadingDeg (down to -180) before the
                // modulo; for example -90 becomes 270.
                headingDeg = (calcHeadingDeg(dLatMm, dLonMm) + 720) % 360;
            }
        }
        return headingDeg;
    }

    /**
     * Uses the latest axis deltas even when getDxValid is false, so after a reinitialized update
     * it reports on stale deltas.
     */
    public final int getFilteredSpeedMmps() {
        double dLatMm = qkLat.getDxMm();
        double dLonMm = qkLon.getDxMm();
        int distanceMm = (int) Math.sqrt(dLatMm * dLatMm + dLonMm * dLonMm);
        int timeMsec = qkLat.getDeltaTMsec();

        int speedMmps = getFilteredSpeed(distanceMm, timeMsec);
        return speedMmps;
    }

    /*
    Feeds a raw position into the latitude and longitude filters.
    @param newTimeStamp  current time stamp in msec.
    @param newRawLatSMin actual latitude in 1/10,000 minutes of a degree
    @param newRawLonSMin actual longitude in 1/10,000 minutes of a degree
    @param speedValid flag indicating speedMmps contains a valid number
    @param speedMmps speed in units mm/sec
    @return true if the measurement was accepted
     */
    public final boolean processPosition(long newTimeStamp, int newRawLatSMin, int newRawLonSMin,
                                         boolean speedValid, int speedMmps) {

        boolean measurementValid;
        // The first fix only seeds the filters with zero velocity; there is nothing to test it
        // against.
        if (!prevValid) {
            prevValid = true;
            measurementValid = true;

            qkLat.init(newTimeStamp, newRawLatSMin, 0.0, false);
            qkLon.init(newTimeStamp, newRawLonSMin, 0.0, false);
        } else {

            //Compute distance to set test
            double latScale = KalmanHelper.SMIN_TO_MM;
            // Longitude scale shrinks with cos(latitude) so both axes are in ground millimetres.
            double lonScale = KalmanHelper.SMIN_TO_MM * Math.cos(KalmanHelper.SMIN_TO_RAD * newRawLatSMin);
            double latDisMm = latScale * (newRawLatSMin - prevRawLatSMin);
            double lonDisMm = lonScale * (newRawLonSMin - prevRawLonSMin);
            int distanceMm = (int) Math.sqrt(latDisMm * latDisMm + lonDisMm * lonDisMm);
            // Millimetres per millisecond equals metres per second, which is why the m/s
            // thresholds multiply timeMs directly; 20 m/s over 1000 ms allows 20000 mm plus the
            // offset.
            int timeMs = (int) (newTimeStamp - prevTimeStamp);

            //ADAPTIVE TEST
            //Periodically shrink grown thresholds back towards the base value, then
            //discard positions farther than threshold speed * deltaT plus an offset,
            //unless too many positions in a row have been discarded.
            measCount++;
            // Every 300 measurements a grown threshold is halved once; it never drops below the
            // base because it only shrinks while above it.
            if (measCount > MEAS_RESET_COUNT) {
                measCount = 0;
                if (speedMpsThreshold > MONITOR_BASE_SPEED_MPS_THRESHOLD) {
                    testMpsThreshold /= GROWTH_MULTIPLIER;
                    speedMpsThreshold /= GROWTH_MULTIPLIER;
                }
            }
            if (distanceMm > (DEFAULT_DISTANCE_OFFSET_MM + speedMpsThreshold * timeMs)) {
                discardCount++;
                // After three discards in a row the fourth far fix is accepted, so a real jump
                // cannot lock the filter out forever.
                if (discardCount > DISCARD_COUNT_THRESHOLD) {
                    measurementValid = true;
                    discardCount = 0;
                } else {
                    measurementValid = false;
                }
            } else {
                discardCount = 0;
                measurementValid = true;
            }
            //If the test threshold is exceeded several times in a row, grow both
            //thresholds to cope with gross quantization error.
            if (distanceMm > (DEFAULT_DISTANCE_OFFSET_MM + testMpsThreshold * timeMs)) {
                testCount++;
                if (testCount > TEST_COUNT_THRESHOLD) {
                    testCount = 0;
                    testMpsThreshold *= GROWTH_MULTIPLIER;
                    speedMpsThreshold *= GROWTH_MULTIPLIER;
                }
            } else {
                testCount = 0;
            }

            if (measurementValid) {
                double xSpeed;
                double ySpeed;

                // A zero distance leaves no direction to split the speed into, and avoids dividing
                // by zero.
                if (!speedValid || distanceMm == 0) {
                    xSpeed = 0;
                    ySpeed = 0;
                } else {
                    xSpeed = speedMmps * lonDisMm / distanceMm;
                    ySpeed = speedMmps * latDisMm / distanceMm;
                }

                qkLat.inputMeasurement(newTimeStamp, newRawLatSMin, latScale, ySpeed, speedValid, distanceMm);
                qkLon.inputMeasurement(newTimeStamp, newRawLonSMin, lonScale, xSpeed, speedValid, distanceMm);
            }
        }

        boolean processed;
        if (measurementValid) {
            processed = true;
            // Only accepted fixes become the reference for the next distance test; discarded ones
            // are measured against the last accepted fix.
            prevTimeStamp = newTimeStamp;
            prevRawLatSMin = newRawLatSMin;
            prevRawLonSMin = newRawLonSMin;
        } else {
            processed = false;
        }
        return processed;
    }

    private int calcHeadingDeg(double dLatMm, double dLonMm) {
        int headingDeg = arcTan90(dLatMm, dLonMm);
        // Southward motion mirrors the angle about 90 degrees, and westward motion negates it,
        // giving -180..180 with 0 north.
        if (dLatMm < 0) {
            headingDeg = 180 - headingDeg;
        }

        if (dLonMm < 0) {
            headingDeg = -headingDeg;
        }

        return headingDeg;
    }

    private int arcTan90(double dLatMm, double dLonMm) {
        int angle;
        if (dLatMm == 0 && dLonMm == 0) {
            angle = 0;
        } else {
            double latMm = Math.abs(dLatMm);
            double lonMm = Math.abs(dLonMm);

            // Always takes the arctangent of a ratio of at most 1 so arcTan45 stays in its range;
            // the steeper case uses 90 minus the angle.
            if (lonMm > latMm) {
                angle = 90 - arcTan45(latMm / lonMm);
            } else {
                angle = arcTan45(lonMm / latMm);
            }
        }
        return angle;
    }

    //returns arcTan(x) in degrees for 0<=x<=1, piecewise linear approximation
    private int arcTan45(double x) {
        int res;
        if (x > 0.7778) {  //38 to 45 deg
            res = ((int) (31.5001 * (x - 0.7778))) + 38;
        } else if (x > 0.5515) {  //29 to 38 deg
            res = ((int) (39.7671 * (x - 0.5515))) + 29;
        } else if (x > 0.3033) { //17 to 29 deg
            res = ((int) (48.3649 * (x - 0.3033))) + 17;
        } else {  //0 to 17 deg
            res = (int) (56.0415 * x);
        }

        return res;
    }

    /*Since a Kalman filter has an inherent delay, and we want the display to be
    responsive, the displayed speed is averaged in a simple averaging filter
    that weights the previous and current states 3:1 to filter out quantization noise.
     */
    private int getFilteredSpeed(int distanceMm, int timeMsec) {
        int prevEffectiveDistance;
        int effectiveDeltaDistance;
        int effectiveDeltaTime;
        // The previous speed's weight is capped at MAX_PREVIOUS_TIME_WEIGHTING, so after long gaps
        // it counts for at most 15000 ms.
        int previousTimeWeighting = timeMsec;

        if (previousTimeWeighting > MAX_PREVIOUS_TIME_WEIGHTING) {
            previousTimeWeighting = MAX_PREVIOUS_TIME_WEIGHTING;
        }
        //Compute weighting to average previous and current states
        prevEffectiveDistance = (activeSpeed * previousTimeWeighting) / 1000;  //mmps*msec/1000 = mm
        // Example: previous 1000 mm/s over 1000 ms gives 1000 mm; with 2000 mm now,
        // (3*1000+2000)*1000/(3*1000+1000) = 1250 mm/s.
        effectiveDeltaDistance = (DISPLAY_FILTER_PREVIOUS_WEIGHT * prevEffectiveDistance + DISPLAY_FILTER_CURRENT_WEIGHT * distanceMm);
        effectiveDeltaTime = (DISPLAY_FILTER_PREVIOUS_WEIGHT * previousTimeWeighting + DISPLAY_FILTER_CURRENT_WEIGHT * timeMsec);

        // Guards the division when the time delta is zero or negative.
        if (effectiveDeltaTime <= 0)
            effectiveDeltaTime = 1;
        //Assume bounded number, use fixed point for speed
        long tempSpeed;
        // The 1000L literal widens the product to long before scaling, avoiding int overflow.
        tempSpeed = (effectiveDeltaDistance * 1000L);
        activeSpeed = (int) (tempSpeed / effectiveDeltaTime);

        return activeSpeed;
    }
}
