package com.welvavex.mobile.util;

import com.welvavex.mobile.debug.Debug;

/**
 * Utility class for performing operations on arrays (Object, char, int, etc.)
 * 
 *
 */
public class ArrayUtil
{
	/*
	 * This method takes an input array of objects, and removes a single object from
	 * the array. A null or empty array or an invalid index is logged and results in null being returned.
	 * 
	 * @param array The input array to remove an individual element from.
	 * @param elementIndex The index of the individual element to be removed from the input array.
	 * 
	 * @return A new array with the individual element removed.
	 */
	public static Object[] removeArrayElement(Object[] array, int elementIndex)
	{
		// null is returned whenever validation fails, so callers must check for it.
		Object[] tempArray = null;
		
		try
		{
			if (array == null)
			{
				throw new NullPointerException("Array is null!");
			}
			
			if (array.length == 0)
			{
				throw new IllegalArgumentException("The array length cannot be zero!");
			}
			
			// An index equal to array.length passes this check, but then the copy overflows
			// tempArray and the exception is swallowed below.
			if (elementIndex < 0 || elementIndex > array.length)
			{
				throw new IllegalArgumentException("The elementIndex is outside of the array's range of indices!");
			}

			tempArray = new Object[array.length - 1];
						
			// j trails i by one after the removed index, so the later elements shift left into
			// tempArray.
			for (int i = 0, j = 0; i < array.length; i++, j++)
			{
				if (!(i == elementIndex))	// if this is not the index for the element to be removed
				{
					tempArray[j] = array[i];
				}
				else
				{	
					// Removing the last element ends the loop because there is nothing left to
					// shift.
					if (i == elementIndex && i == (array.length - 1))	// if this is the last element
					{
						break;
					}
					else if (i == elementIndex)		// if this is the current element to be removed
					{
						j--;	// decrement the temp array index so it is not affected as we cant have any 'holes'.
					}
				}
			}
			
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			
		}
		catch (Throwable t)
		{
			Debug.debugWrite("AU::RAE throwable: " + t);
		}
		
		return tempArray;
	}
	/**
	* Expands a char array by adding a char array to it
	* @param orgArray The original array.
	* @param newArray The new array appended to the original.
	* @return A new array containing all the element of the first array with all the element of the second.
	*/
	public static char[] expandArray(char[] orgArray, char[] newArray)
	{
		// Neither argument may be null; the result is orgArray followed by newArray, for example
		// lengths 3 and 2 give 5.
		char[] expArray = new char[orgArray.length + newArray.length];
		
		System.arraycopy(orgArray, 0, expArray, 0, orgArray.length);
		System.arraycopy(newArray, 0, expArray, orgArray.length, newArray.length);
		
		return expArray;
	}
	
	/**
	 * Expands a int array by adding a int array to it
	 * @param orgArray The original array.
	 * @param newArray The new array appended to the original.
	 * @return A new array containing all the element of the first array with all the element of the second.
	 */
	public static int[] expandArray(int[] orgArray, int[] newArray)
	{
		// Same concatenation as the char version; neither argument may be null.
		int[] expArray = new int[orgArray.length + newArray.length];
		
		System.arraycopy(orgArray, 0, expArray, 0, orgArray.length);
		System.arraycopy(newArray, 0, expArray, orgArray.length, newArray.length);
		
		return expArray;
	}
}
