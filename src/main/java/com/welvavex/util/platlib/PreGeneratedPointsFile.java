/*
 * Wraps a native handle to a points blob file. open stores the long handle returned by _open,
 * where 0 means not open. Each lookup calls open first if the handle is 0, then passes the handle
 * to its native call. close releases a non-zero handle and resets it to 0, so a later lookup
 * reopens the file. The place code and quad-key prefix are read from the header once and cached,
 * while the access, old-data and modified-date fields are plain state that callers set.
 */
package com.welvavex.util.platlib;

/**
 * This class acts as a light wrapper around the C library for pregeneratedpoints
 * 
 */
public class PreGeneratedPointsFile {
	
	static {
		// Runs once at class initialisation, loading platlib and then calling nativeInit before
		// any instance can use the native methods.
		System.loadLibrary("platlib");
		nativeInit();
	}
	public String pointsFilename;  // full path name to the blob file.
	private boolean hasAccess;
	private boolean isOldData;
	public String quadkeyPrefix;
	/**
	 * Native handle, package-private; 0 means not open or closed.
	 */
	long blobRefNumber;
	private long modifiedDate;
	public String placeCode;

	public PreGeneratedPointsFile(String _pointsFilename)
	{
		pointsFilename = _pointsFilename;
	}

	// public functions
	public boolean open()
	{
		blobRefNumber =  _open(pointsFilename);
		// Any non-zero handle counts as success.
		return blobRefNumber==0 ? false : true;
	}

	public void close()
	{
		if (blobRefNumber !=0)
			_close(blobRefNumber);
		// Reset to 0 so the lazy open in the lookup methods runs again next time.
		blobRefNumber =0;
	}

	public NameValueBlobHeader getHeaderInfo()
	{
		// Lazy open: if open fails, the handle is still 0 when it is passed to the native call
		// below.
		if (blobRefNumber==0)
		{
			open();
		}
		return _getHeaderInfo(blobRefNumber);
	}

	public String getPlaceCode()
	{
		// Cached after the first header read. If the header comes back null, placeCode stays null
		// and the next call reads the header again.
		if (placeCode != null)
			return placeCode;
		else
		{
			if (blobRefNumber==0)
			{
				open();
			}
			NameValueBlobHeader ptr = _getHeaderInfo(blobRefNumber);
			if (ptr != null)
				placeCode = ptr.placeCode;
			return placeCode;
		}

	}

	/**
	 * @return true if access to this points file has been granted
	 */
	public boolean hasAccess()
	{
		return hasAccess;
	}

	public void setAccess(boolean hasAccess)
	{
		this.hasAccess = hasAccess;
	}

	/**
	 * True if this points file has been marked as old data
	 */
	public boolean isOldData()
	{
		return isOldData;
	}

	public void setOldData(boolean isOldData)
	{
		this.isOldData = isOldData;
	}

	/**
	 * @return modified date of this points file
	 */
	public long getModifiedDate()
	{
		return modifiedDate;
	}

	public void setModifiedDate(long modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}

	// used for debugging only.
	public void debugging(boolean flag)
	{
		if (blobRefNumber==0)
		{
			open();
		}
	}

	public LookupPointListResult lookupPointListForQuadKey( String quadKey)
	{
		if (blobRefNumber==0)
		{
			open();
		}
		return _lookupPointListForQuadKey(blobRefNumber, quadKey);
	}

	public LookupPointListResult[] nextQuadLevelAfter(LookupPointListResult lookupPointListResult)
	{
		if (blobRefNumber==0)
		{
			open();
		}
		return _nextQuadLevelAfter(blobRefNumber, lookupPointListResult);
	}
	
	public  NameValue[] extractNameValueForMarkerRefNumber(long markerRefNumber)
	{
		if (blobRefNumber==0)
		{
			open();
		}
		// The native context argument is always 0 here.
		return _extractDisplayInstructionsForContext(blobRefNumber, markerRefNumber, 0);
	}

	public  NameValueMarkerAttributes unpackNameValueLayerMarker( long  markerRefNumber )
	{
		if (blobRefNumber==0)
		{
			open();
		}
		
		NameValueMarkerAttributes markerAttributes = new NameValueMarkerAttributes();
		// Native code fills markerAttributes, and its return value is stored as nextMarkerRef on
		// the object handed back.
		long nextRef = _unpackNameValueLayerMarker(blobRefNumber, markerRefNumber, markerAttributes);
		if (markerAttributes!=null)
		  markerAttributes.nextMarkerRef = nextRef;
		
		return markerAttributes;
	}

		public String getQuadKeyPrefix()
		{
			// Same caching as getPlaceCode: the prefix is read from the header until a non-null
			// value is stored.
			if (quadkeyPrefix != null)
				return quadkeyPrefix;
			else
			{
				if (blobRefNumber==0)
				{
					open();
				}
				NameValueBlobHeader ptr = _getHeaderInfo(blobRefNumber);
				if (ptr != null)
					quadkeyPrefix = ptr.quadKeyPrefix;
				return quadkeyPrefix;				
			}
		}
	
	/**
	 * Static native entry points; each instance method above passes its own blobRefNumber as the
	 * handle.
	 */
	public static native long _open(String pointsFile);
	public static native void _close(long blobRefNumber);
	private static native void nativeInit();	
	public static native LookupPointListResult _lookupPointListForQuadKey(long blobRefNumber, String quadKey);
	public static native LookupPointListResult[] _nextQuadLevelAfter(long  blobRefNumber, LookupPointListResult lookupPointListResult);
	public static native NameValue[] _extractDisplayInstructionsForContext( long blobNumber, long markerRefNumber, int inContext);
	public static native long _unpackNameValueLayerMarker( long  blobRefNumber , long  markerRefNumber , NameValueMarkerAttributes attrsOut );
	public static native NameValueBlobHeader _getHeaderInfo(long blobRefNumber);
}
