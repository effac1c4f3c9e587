package com.soldario.aiCharts.Base;

/**
 * @exclude
 * common mathematics functions and design
 */
public final class MathUtils {
    // ----------------------------------------- constants ------------------------------

    ///<summary>PI/2  ( 90 degree).</summary>
    public static final double PIOver2 = Math.PI / 2.0d;      // 90 degree

    ///<summary>PI/4  ( 45 degree).</summary>
    public static final double PIOver4 = Math.PI / 4.0d;      // 45 degree

    ///<summary>PI * 1.5 (270 degree).</summary>
    public static final double PIAndHalf = Math.PI * 1.5d;   // 270 degree

    ///<summary>PI * 2.0 (360 degree).</summary>
    public static final double TwoPI = Math.PI * 2.0d;      // 360 degree

    // ----------------------------------------- toolkit ------------------------------

    /**
     * rounds a value to the nearest celling value relative to div.
     *
     * @param value of a pos
     * @param div   delimiter
     * @return a maximum value aligned to interval
     */
    public static double cellingTo(double value, double div) {
        // Rounds up to a multiple of div, e.g. 23 with div 5 gives 25. A div of 0 yields NaN or
        // infinity.
        return Math.ceil(value / div) * div;
    }

    /**
     * rounds a value to the nearest floor value relative to div.
     *
     * @param value of a pos
     * @param div   delimiter
     * @return a minimum value aligned to interval
     */
    public static double floorTo(double value, double div) {
        return Math.floor(value / div) * div;
    }

    /**
     * @param value of a pos
     * @param div   count of digits after the leading one to keep
     * @return value floored to that precision
     */
    public static double round(double value, int div) {
        // Keeps div+1 significant digits, flooring, e.g. 12345 with div 1 uses step 1000 and gives
        // 12000. A value of zero or below makes log10 non-finite.
        final double alignValue = Math.pow(10, Math.floor(Math.log10(value) - div));
        return floorTo(value, alignValue);
    }

    /**
     * @param value    of a pos
     * @param interval division interval
     * @return value rounded to a precision derived from interval
     */
    public static double coerce(double value, double interval) {
        if (value == 0) {
            return 0;
        }

        // The precision comes from the magnitude of interval: an interval of 0.05 gives
        // ceil(log10) = -1, so pow is 100 and 3.14159 becomes 3.14.
        final double pow = Math.pow(10, Math.abs(Math.ceil(Math.log10(Math.abs(interval)))) + 1);
        return Math.round(value * pow) / pow;
    }

    /**
     * @param value value to be checked
     * @param min   bottom
     * @param max   top
     * @return in range value
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * @param value value to be checked
     * @param min   bottom
     * @param max   top
     * @return in range value
     */
    public static double clamp(double value, double min, double max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Checks if a boxed value is non-null and equal to the expected value.
     *
     * @param value    value to be checked
     * @param expected value to be compared to
     * @return true when values are equal
     */
    public static boolean equals(Double value, double expected) {
        return (value != null) && value.doubleValue() == expected;
    }

    /**
     * Solve given quadratic equation.
     *
     * @param a coefficients of the quadratic equations of the form:
     * @param b ax^2 + bx + c = 0
     * @param c
     * @return roots (1,2) or null if no solution exists
     */
    public static double[] solveQuadratic(double a, double b, double c) {
        // For a linear equation the single root is returned. When both a and b are 0, null is
        // returned.
        if (a == 0) {
            if (b != 0) {
                return new double[]{-c / b};
            }
        } else {
            final double d = b * b - 4 * a * c;
            if (d >= 0) {
                final double sqrt = Math.sqrt(d);
                // Roots are ordered (-b - sqrt) first. With a double root both entries are equal.
                return new double[]{(-b - sqrt) / (2 * a), (-b + sqrt) / (2 * a)};
            }
        }
        return null;
    }
}
