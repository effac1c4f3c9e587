/*
 * Marker fields filled by native unpacking; nextMarkerRef is set in Java from the native return
 * value.
 */
package com.welvavex.util.platlib;

public class NameValueMarkerAttributes
{
	public double lon;
	public double lat;
	public int markerImageIdx;
	public String title;
	public long markerRef;
	public long  nextMarkerRef;
}
