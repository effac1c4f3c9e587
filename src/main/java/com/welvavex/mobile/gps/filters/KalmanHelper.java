package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.debug.Debug;

import java.util.Vector;

//Kalman filter for one coordinate axis (position and velocity)

public class KalmanHelper {

    /**
     * Tunable gains are static and shared by every KalmanHelper; setGainString changes all
     * instances at once.
     */
    private static double BXX = 0.01;
    private static double BVV_VALID = 0.3;

    //Sets rate of growth of uncertainty when position not specified
    private static double A_NOISE_X = 0.1;
    private static double A_NOISE_V = 0.1;

    //Velocity decay balancing velocity and position errors (fraction)
    //Defaults correspond to a gain of 0.02 in setGainString
    private static double DXV = 0.99;
    /**
     * DVV is 1/(1-gain); 1/(1-0.02) is about 1.020408, matching DXV = 1-0.5*0.02 = 0.99.
     */
    private static double DVV = 1.020408;
    public static double MIN_HEADING_MPS = 0.75;

    private static final double MIN_DET_VALUE = 1e-6;
    private static final double CANCELLATION_FRACTION = 1e-3; //.1% fraction of two numbers subtracted yielding uncertainty
    public static final double SMIN_TO_MM = 18.521812;
    public static final double SMIN_TO_RAD = 2.90888208665e-09;

    public static final double MM_TO_SMIN = 0.053990398;
    public static final int INVALID_ANGLE = -720;

    //True once the latest update produced a valid position delta
    private boolean latestDxValid = false;


    public KalmanHelper() {
    }

    //Gains are given as "|"-terminated values:
    //BXX|BVV_VALID|A_NOISE_X|A_NOISE_V|gain|MIN_HEADING_MPS|

    public static void setGainString(String gainString) {
        try {
            double[] gains = getDoubleArray(gainString);
            //Bind the gains to the static starting gains used by all KalmanHelpers

            BXX = gains[0];
            BVV_VALID = gains[1];

            A_NOISE_X = gains[2];
            A_NOISE_V = gains[3];

            DXV = 1 - .5 * gains[4];
            DVV = 1 / (1 - gains[4]);

            MIN_HEADING_MPS = gains[5];
        } catch (Exception ex) {
            Debug.debugWrite("KH::SGS ex" + ex);
        }
    }

    // State estimate: position in input units, velocity in mm/s
    private double xEst;
    private double vEstMmps;
    private double latestDxMm;
    private double deltaTSec;

    //Covariance terms of the state estimate
    private double axx;
    private double axv;
    private double avv;

    //Time of the latest state estimate in msec
    private long timeEst;

    public final double getXEst() {
        return xEst;
    }

    public final double getVEstMmps() {
        return vEstMmps;
    }

    public final boolean getDxValid() {
        return latestDxValid;
    }

    public final double getDxMm() {
        return latestDxMm;
    }

    //Method to get delta time in integer msec, so clients don't have to do this type conversion
    public final int getDeltaTMsec() {
        // Truncates toward zero, so intervals under 1 ms read as 0.
        return (int) (1000 * deltaTSec);
    }

    public final void init(long timeMeas, double xMeas, double vMeasMmps,
                           boolean vValid) {

        //Initialize position, time, and velocity
        xEst = xMeas;
        timeEst = timeMeas;
        axx = BXX;
        axv = 0.0;
        if (vValid) {
            avv = BVV_VALID;
            vEstMmps = vMeasMmps;
        } else {
            avv = 0.0;
            vEstMmps = 0.0;
        }
    }

    //Units input and outputs
    //Inputs time  - msec, x-- arcmin, v--mmps
    //Outputs  x--mm--relative displacement
    public final void inputMeasurement(long timeMeas, double xMeas, double scaleXToMm,
                                       double vMeasMmps, boolean vValid, int disMeasMm) {
        double estDisTravMm;
        double BVV;

        //Set the the error covariance to zero for velocity if it doesn't appear valid
        if (vValid) {
            BVV = BVV_VALID;
        } else {
            BVV = 0.0;
            vMeasMmps = 0.0;
        }

        //Compute internal time quantities in sec
        deltaTSec = (timeMeas - timeEst) * 0.001;

        //Diagnostics, latest delta position not valid till update
        latestDxValid = false;

        //Compute estimated distance traveled in mm based on past state update
        estDisTravMm = DXV * deltaTSec * vEstMmps;

        //Decay covariance of system state
        vEstMmps = vEstMmps / DVV;
        //dt*dt*avv - 2*dt*axv*dxv + axx*dxv*dxv
        avv = DVV * DVV * (avv + (deltaTSec * (-2 * DXV * axv + DXV * DXV * axx * deltaTSec)));
        axv = DVV * (axv - DXV * axx * deltaTSec);
        double detA = (axx * avv - axv * axv);

        //Grow covariance by system noise
        double rxx;
        double rvv;

        rxx = A_NOISE_X * deltaTSec * deltaTSec;
        rvv = A_NOISE_V * deltaTSec;


        double tempDouble;

        tempDouble = (1 + avv * rvv + axx * rxx + rxx * rvv * detA);
        // Skips the noise scaling when the divisor would be zero, keeping the decayed covariance.
        if (tempDouble != 0.0) {
            axx = (axx + rvv * detA) / tempDouble;
            axv = axv / tempDouble;
            avv = (avv + rxx * detA) / tempDouble;
        }

        //We need to add input errors to current estimation errors in order to arrive
        //at the total error
        axx = axx + BXX;
        avv = avv + BVV;


        //Now we can perform the measurement update using the innovation formulation.
        //A determinant near zero indicates that velocity is unobservable due to lack of
        //measurement or an initialization ambiguity.

        detA = axx * avv - axv * axv;
        tempDouble = axx * avv;

        // A determinant too small, either absolutely or relative to axx*avv, is treated as
        // unobservable velocity, and the state is restarted from the measurement; latestDxValid
        // then stays false.
        if ((detA < CANCELLATION_FRACTION * tempDouble) || (detA < MIN_DET_VALUE)) {
            //Singular: reinitialize xEst and vEst from the measurement
            axx = BXX;
            axv = 0.0;
            avv = BVV;
            xEst = xMeas;
            vEstMmps = vMeasMmps;
            timeEst = timeMeas;
        } else {
            //Compute the innovation between the current estimate and new measurement
            double dxMm;
            double dvMmps;

            // Innovation is in millimetres: measured displacement minus the distance predicted
            // from the previous velocity.
            dxMm = (xMeas - xEst) * scaleXToMm - estDisTravMm;
            dvMmps = vMeasMmps - vEstMmps;

            dxMm = BXX * dxMm;
            dvMmps = BVV * dvMmps;

            double deltaX = ((avv * dxMm - axv * dvMmps) / detA);
            double deltaVMmps = ((-axv * dxMm + axx * dvMmps) / detA);

            // The predicted travel is added back so latestDxMm is the full displacement, not just
            // the correction.
            deltaX += estDisTravMm;
            latestDxMm = deltaX;
            latestDxValid = true;
            xEst += deltaX / scaleXToMm;
            vEstMmps += deltaVMmps;
            timeEst = timeMeas;
        }
    }

    private static double[] getDoubleArray(String gainString) {
        Vector v = new Vector();
        String tempString;
        int newDelim;
        int parseStart;

        //Get delimited values into strings
        parseStart = 0;
        // Only values followed by "|" are kept; the loop tests > 0, so a string starting with "|"
        // yields no values.
        while ((newDelim = gainString.indexOf("|", parseStart)) > 0) {
            tempString = gainString.substring(parseStart, newDelim);
            v.addElement(tempString);
            parseStart = newDelim + 1;
        }
        int count = v.size();
        double[] gainArray = new double[count];

        //Get doubles from strings
        for (int i = 0; i < count; i++) {
            gainArray[i] = Double.parseDouble((String) v.elementAt(i));
        }

        return gainArray;
    }

}
