/*
 * A negative result means obj1 sorts first; addElementSorted inserts only on that.
 */
package com.welvavex.mobile.util;

public interface Comparator
{
	public int compareTo(Object obj1, Object obj2);
}
