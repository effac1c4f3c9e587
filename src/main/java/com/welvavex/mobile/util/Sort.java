package com.welvavex.mobile.util;

import java.util.Vector;

/**
 * A generic MergeSort-based implementation of sorting functions for Vectors and
 * arrays.
 * 
 */

public abstract class Sort {
	/**
	 * Ranges shorter than this are insertion-sorted in place rather than split further.
	 */
	private static final int INSERTIONSORT_THRESHOLD = 7;

	/**
	 * Sorts the specified Vector of objects into ascending order, according to
	 * the Comparator provided
	 * 
	 * @param v
	 * The Vector to be sorted
	 * @param c
	 * Comparator used to determine order
	 */
	public static void sort(Vector v, Comparator c) {
		Object[] src = new Object[v.size()];
		Object[] dest = new Object[v.size()];
		v.copyInto(src);
		// Both arrays must start with the same contents, because the recursion swaps their roles
		// and reads the unsorted data from either one.
		v.copyInto(dest);

		// The sorted result ends up in dest, which is why dest is what gets copied back into the
		// Vector.
		mergeSort(src, dest, 0, dest.length, 0, c);
		v.removeAllElements();
		for (int i = 0; i < dest.length; i++) {
			v.addElement(dest[i]);
		}
	}

	/**
	 * Sorts the specified Array of objects into ascending order, according to
	 * the Comparator provided
	 * 
	 * @param a
	 * the Array to be sorted. This will be the same object once it is sorted
	 * @param c
	 * Comparator used to determine order
	 */
	public static void sort(Object[] a, Comparator c) {
		Object[] tmp = new Object[a.length];
		System.arraycopy(a, 0, tmp, 0, a.length);

		// The caller's array is passed as dest, so it is sorted in place and tmp is only scratch
		// space.
		mergeSort(tmp, a, 0, a.length, 0, c);
	}

	/**
	 * Sorts the specified sub-Vector of objects into ascending order,
	 * according to the Comparator provided.
	 * 
	 * @param src
	 * the unsorted array
	 * @param dest
	 * the dest array to sort the array into
	 * @param low
	 * @param high
	 * @param off
	 * the start offset of the array where the sort is done
	 */
	private static void mergeSort(Object[] src, Object[] dest, int low,
	        int high, int off, Comparator c) {
		int length = high - low;

		// Insertion sort on smallest arrays
		if (length < INSERTIONSORT_THRESHOLD) {
			for (int i = low; i < high; i++) {
				for (int j = i; j > low && (c.compareTo(dest[j - 1], dest[j]) > 0);
				        j--) {
					swap(dest, j, j - 1);
				}
			}
			return;
		}

		// Recursively sort halves of dest into src
		int destLow = low;
		int destHigh = high;
		// off maps dest indexes to src indexes; every call here passes 0 or -0, so the two are
		// equal.
		low += off;
		high += off;
		int mid = (low + high) >> 1;
		// The roles swap at each level: the halves are sorted into src, then merged back into
		// dest.
		mergeSort(dest, src, low, mid, -off, c);
		mergeSort(dest, src, mid, high, -off, c);

		// If list is already sorted, just copy from src to dest. This is an
		// optimization that results in faster sorts for nearly ordered lists.
		if (c.compareTo(src[mid - 1], src[mid]) <= 0) {
			System.arraycopy(src, low, dest, destLow, length);
			return;
		}

		// Merge sorted halves (now in src) into dest
		for (int i = destLow, p = low, q = mid; i < destHigh; i++) {
			if (q >= high || p < mid
			        && (c.compareTo(src[p], src[q]) <= 0)) {
				dest[i] = src[p++];
			} else {
				dest[i] = src[q++];
			}
		}
	}

	/**
	 * Swaps x[a] with x[b].
	 * 
	 * @param x
	 * the array
	 * @param a
	 * an index of array x
	 * @param b
	 * another index of array x
	 */
	private static void swap(Object[] x, int a, int b) {
		Object t = x[a];
		x[a] = x[b];
		x[b] = t;
	}
}
