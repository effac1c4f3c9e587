package com.welvavex.mobile.util;

/**
 * Math functions that CLDC lacked.
 */
public final class MathUtil
{
	private MathUtil()
	{
	}

	/**
	 * Rounds half up to the given number of decimal places, e.g. round(51.50735, 3) = 51.507
	 * and round(-0.12776, 3) = -0.128.
	 */
	public static double round( double value, int places )
	{
		return new java.math.BigDecimal( Double.toString( value ) ).setScale( places, java.math.RoundingMode.HALF_UP ).doubleValue();
	}

	public static double pow( double base, int exp )
	{
		return Math.pow( base, exp );
	}

	public static double atan2( double y, double x )
	{
		return Math.atan2( y, x );
	}

	public static double atan( double a )
	{
		return Math.atan( a );
	}

	public static double exp( double a )
	{
		return Math.exp( a );
	}

	/** Natural logarithm. */
	public static double log( double a )
	{
		return Math.log( a );
	}

	/** NaN when a is outside [-1, 1]. */
	public static double acos( double a )
	{
		return Math.acos( a );
	}
}
