/*
 * Orders Strings case-insensitively by comparing their upper-case forms; non-String arguments fail
 * the cast.
 */
package com.welvavex.mobile.util;

public class AlphabeticComparator implements Comparator
{

	/* (non-Javadoc)
	 * @see com.welvavex.mobile.util.Comparator#compareTo(java.lang.Object, java.lang.Object)
	 */
	public int compareTo(Object o1, Object o2)
	{
		return ((String)o1).toUpperCase().compareTo(((String)o2).toUpperCase());
	}

}
