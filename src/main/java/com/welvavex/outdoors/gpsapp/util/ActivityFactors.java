/*
 * Looks up per-activity constants by numeric activity id. getCaloriePerDistance multiplies the
 * activity's calorie factor by five times the configured weight in pounds, and
 * getRestSpeedThreshold scales the activity's speed threshold by 3.6/1000. Both switches fall back
 * to 0 for ids they do not list, and they cover different id sets, so an id can have a calorie
 * factor but a zero rest threshold.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;

public class ActivityFactors {

    public static final int CAL_WALKING_FACTOR  = 6837;
    public static final int CAL_RUNNING_FACTOR  = 9302;
    public static final int CAL_RD_BIKING_FACTOR = 3480;
    public static final int CAL_MT_BIKING_FACTOR = 4200;
    public static final int CAL_ROLLER_BLADE_FACTOR  = 8069;

    public static final long CALORIE_DIVISOR = 100000000000L;

    public static final int GPS_OUT_THRESHOLD = 15;
    public static final int DISTANCE_THRESHOLD = 3;

    public static final int SPEED_THRESHOLD_WALKING = 300;
    public static final int SPEED_THRESHOLD_RUNNING = 1333;
    public static final int SPEED_THRESHOLD_RD_BIKING = 1333;
    public static final int SPEED_THRESHOLD_MT_BIKING = 300;
    public static final int SPEED_THRESHOLD_SKIING = 500;

    public static long getCaloriePerDistance(int activityId) {
        long calorieFactor = getCalorieFactorByActivityId(activityId);
        // The long factor times a double gives a double that the cast truncates: for walking
        // (6837) and a configured weight of 70, the weight becomes 154.32 pounds, times 5 is
        // 771.6, and the result is about 5275429. An unlisted id gives 0.
        return (long) (calorieFactor *(ActivityFactors.getWeightFromConfig() * 5));
    }
    
    public static int getCalorieFactorByActivityId(int activityId) {
        int calFactor = 0;

        switch (activityId) {
            case 4:
                calFactor = ActivityFactors.CAL_MT_BIKING_FACTOR;
                break;
            case 7:
                calFactor = ActivityFactors.CAL_RD_BIKING_FACTOR;
                break;
            case 15:
            case 39:
                calFactor = ActivityFactors.CAL_ROLLER_BLADE_FACTOR;
                break;
            case 1:
            case 3:
            case 29:
                calFactor = ActivityFactors.CAL_WALKING_FACTOR;
                break;
            case 8:
            case 9:
                calFactor = ActivityFactors.CAL_RUNNING_FACTOR;
                break;
        }

        return calFactor;
    }

    /**
     * Returns the configured weight converted from kilograms to pounds.
     * @return weight in pounds, rounded to two decimals.
     */
    private static double getWeightFromConfig() {
        // Double.parseDouble throws if the configured value is null or not numeric, so a bad
        // weight setting comes out as an exception from the calorie lookup.
        double weight = Double.parseDouble(ConfigurationManager.weight.get());
        weight = MathUtil.round(weight * 2.204622507095337, 2);
        return weight;
    }

    /**
     * Returns the speed below which the given activity is considered at rest.
     * @return the activity's speed threshold divided by 1000 and multiplied by 3.6, or 0 for unknown activities
     */
    public static double getRestSpeedThreshold(final int activityId) {
        double threshold = 0;

        switch (activityId) {

            case 29:
                threshold = ActivityFactors.SPEED_THRESHOLD_WALKING;
                break;
            case 8:
                threshold = ActivityFactors.SPEED_THRESHOLD_RUNNING;
                break;
            case 7:
                threshold = ActivityFactors.SPEED_THRESHOLD_RD_BIKING;
                break;
            case 4:
                threshold = ActivityFactors.SPEED_THRESHOLD_MT_BIKING;
                break;
            case 15:
                threshold = ActivityFactors.SPEED_THRESHOLD_SKIING;
                break;
        }

        // For example walking (29) gives 300/1000*3.6 = 1.08, while ids 1, 3, 9 and 39 have
        // calorie factors but reach this line with 0.
        return ((threshold/1000.0)*3.6);
    }
}
