package com.welvavex.mobile.util;

public class ConversionUtil
{
	
	/**
	 * Converts int value to short value
	 * @param value
	 * @return short
	 */
	public static short intToShort(int value)
	{
		Integer boxedValue = new Integer(value);
		short returnValue = boxedValue.shortValue();
		return returnValue;
	}
	
	/**
	 * Converts double value to short value
	 * @param value
	 * @return short
	 */
	public static short doubleToShort(double value)
	{
		Double boxedValue = new Double(value);
		short returnValue = boxedValue.shortValue();
		return returnValue;
	}
	
	/**
	 * Converts double value to int value
	 * @param value
	 * @return int
	 */
	public static int doubleToInt(double value)
	{
		Double boxedValue = new Double(value);
		int returnValue = boxedValue.intValue();
		return returnValue;
	}
}
