package com.welvavex.outdoors.geographiclibandroid;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provides the Android specific functionality for accessing application
 * files and assets.
 */
public abstract class GeographicPlatformUtil {
	
	private static GeographicPlatformUtil instance = null;
	
	/**
	 * Obtain the instance of this singleton.
	 * @return the instance of this class.
	 */
	public static GeographicPlatformUtil getInstance() {
		// Returns null until setInstance has been called; callers get no lazily created default.
		return instance;
	}
	
	/**
	 * Replaces any earlier instance without checks, so the last caller wins and passing null
	 * clears it.
	 */
	public static void setInstance(GeographicPlatformUtil instance) {
		GeographicPlatformUtil.instance = instance;
	}
	
	/**
	 * Get an input stream for reading the file or resource
	 * with the name specified.
	 * 
	 * @param filename the name of the file to access
	 * @return the InputStream for the desired file
	 * @throws IOException in case of an error obtaining the desired file
	 */
	abstract public InputStream getFileOrResourceAsStream(String filename) 
	throws IOException;
	
	/**
	 * Get the application's file directory for creating and accessing files.
	 * @return the application's file directory
	 */
	abstract public File getApplicationFilesDir();
	
	/**
	 * Get the application's assets directory for accessing resources
	 * @return the AssetManager for the asset directory
	 */
	abstract public AssetManager getApplicationAssets();
	
}
