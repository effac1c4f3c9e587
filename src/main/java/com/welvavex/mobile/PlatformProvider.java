/*
 * Abstracts device services behind one interface: record stores and files, image creation and
 * drawing, network requests, device, carrier and locale details, media, calendars and closing the
 * app. Shared code reaches it through Application.getPlatformProvider, after setPlatformProvider
 * has stored an implementation in that static field. File methods report errors as IOException,
 * while record store methods use the RecordStore exception family.
 */
package com.welvavex.mobile;

import android.app.Activity;
import android.content.Context;

import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

public interface PlatformProvider
{
	/**
	 * return the String key (uppercase, alpha-only)
	 * @return
	 */
	public String getAppLicenseKey( String pkgName );

	/**
	 * Generate a tactile signal
	 */
	public void generateTactileFeedback();

	/**
	 * This tells the PlatformProvider implementation to suppress the next such
	 * tactile feedback generating event.
	 *
	 * @param bool
	 */
	public void setSuppressVibrate(boolean bool);
	
	public void vibrate(int duration);
	
	public void initConfigSettings();

	/**
	 * The three exception types let callers tell a full store, a missing store and other store
	 * failures apart; createIfNecessary chooses between creating the store and failing when it is
	 * absent.
	 */
	public RecordStore openRecordStore( String rsName, boolean createIfNecessary ) throws RecordStoreFullException,
					RecordStoreNotFoundException, RecordStoreException;

	public String[] listRecordStores();

	public void deleteRecordStore( String recordStoreName ) throws RecordStoreNotFoundException, RecordStoreException;

	/**
	 * The first of six createImage overloads: from a stream, a path, a byte range, an RGB array,
	 * blank dimensions, or a byte range with a quality value.
	 */
	public ImageWrapper createImage( InputStream str ) throws IOException;

	public ImageWrapper createImage( String path ) throws IOException;

	public ImageWrapper createImage( byte[] input, int offset, int len );

	public ImageWrapper createImage( int[] rgb, int width, int height, boolean processAlpha);

	public ImageWrapper createImage( int width, int height );
	
	public void writeFile(String path, byte[] data) throws IOException; 
	
	public void touchFile(String path) throws IOException;
	
	/**
	 * Two overloads: one takes a path together with a resource ID, the other only a resource ID.
	 */
	public InputStream getFileAsInputStream(String path, String resourceID) throws IOException; 
	
	public InputStream getFileAsInputStream(String resourceID) throws IOException; 
	
	public byte[] getFile(String resourceID) throws IOException;
	
	public boolean fileExists(String path) throws IOException;
	
	public void deleteFile(String path) throws IOException;

	public long getFileSize(String path) throws IOException;

	public long getModificationDate(String path) throws IOException;
	
	public int totalNumberOfFilesInDirectory(String path) throws IOException;
	
	public String getNativeFileName(String path);
	
	public boolean supportsTouchEvents();
	
	public void closeApp( Activity activity);

	public boolean launchUrl(String url) ;
	
	public MediaPlayer getMediaPlayer();
	
	/**
	 * Fills the caller's vector instead of returning one, unlike listFiles, which returns a new
	 * vector.
	 */
	public void listDirectories(String path, Vector<String> directoryList) throws IOException;
	
	public Vector<String> listFiles(String path) throws IOException;
	
	public InputStream getResource(String name);
	
	public Calendar getGregorianCalendarInstance( int year, int month, int date, int hour, int minute, int second );
	
	public Calendar getGregorianCalendarInstance( TimeZone zone );
	
	public String getPhoneNumber();
	
	public String getAuthenticationConnectionString();
	
	public String getUA();
	
	public String getProperty( String key );
	
	public String getCarrier();
	
	public String getManufacturerName();
	
	public String getDeviceName();
	
	public String getLocale();

	public String getPackageSize();
	
	public boolean isSimulator();
	
	public String getDeviceId();
	
	public double getHeightMultiplier();
	
	public boolean isConnectedToNetwork();
	
	public String uploadToYoutube(String filePath, int tripRating, double distance, double averageSpeed, String title, String description) throws WelvavexException;

	public boolean supportsDeviceId();
	
	/**
	 * The two overloads differ only in whether the body is a byte array or a stream. Headers come
	 * in a Hashtable, which rejects null keys and values, so a header with no value cannot be
	 * passed.
	 */
	public NetworkRequest createNetworkRequest( String url, byte[] body, NetworkIOListener listener, Hashtable<String, String> headers );
	public NetworkRequest createNetworkRequest( String url, InputStream inputStream, NetworkIOListener listener, Hashtable<String, String> headers );

	public GraphicsWrapper getGraphicsWrapper(ImageWrapper image);
	
	public ImageWrapper createImage(byte[] imageData, int imageOffset, int imageLength, int quality);

	/**
	 * Has no public modifier, but interface methods are implicitly public, so it is as visible as
	 * the rest.
	 */
	Context getContext();
	
}
