/*
 * Android side of the platform abstraction. It builds images from bitmaps and assets, picks a
 * plain or progress-reporting HTTP request, delegates record stores to SQLite, and reads, writes
 * and deletes both filesystem paths and content URIs. It also reports device, carrier and network
 * details and re-encodes photos into rotating cache files for streaming. The constructor must run
 * before anything else: it stores the Context that every system-service, asset and
 * content-resolver call uses, and it opens the SQLite database that the record-store methods rely
 * on. The photo cache index is static and shared by all instances, while the Android media player
 * is per instance, created lazily and released by closeApp.
 */
package com.welvavex.mobile.android;

import static com.welvavex.mobile.debug.Debug.debugWrite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.file.SQLiteRecordStore;
import com.welvavex.mobile.android.media.AndroidMediaPlayer;
import com.welvavex.mobile.android.media.BaseMediaManager;
import com.welvavex.mobile.android.network.AndroidHttpNetworkRequest;
import com.welvavex.mobile.android.network.AndroidHttpProgressNetworkRequest;
import com.welvavex.mobile.android.ui.AndroidImageWrapper;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.media.MediaPlayer;
import com.welvavex.mobile.network.NetworkIOListener;
import com.welvavex.mobile.network.NetworkRequest;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * This class is an abstraction for the platform.
 *
 */
public class AndroidPlatformProvider implements PlatformProvider {
	
	/**
	 * Shared by all instances; the constructor fills it at most once per process by reflection and
	 * leaves it null if that class cannot be loaded or instantiated.
	 */
	private static MediaPlayer mediaPlayer = null;
    /**
     * Single-column projection; getNativeFileName reads column 0 of the query result, so this
     * column order matters.
     */
    private static final String[] DATA_PATH_PROJECTION = {
        MediaStore.Images.Media.DATA,};

	public boolean wifiWasON;
    
	/** {@inheritDoc} */
	public void closeApp(Activity activity){
		// The Android player exists only after getMediaPlayer has been called, so the null check
		// avoids touching a player that was never created.
		if(mAndroidMediaPlayer != null){
			mAndroidMediaPlayer.release();
		}
		// Any exception from location teardown is logged and swallowed so that the finally block
		// can still finish the activity.
		try{
			LocationManager locationManaver = LocationManager.getActiveLocationManager();
			locationManaver.destroy();
			LocationManager.destroyAll();
		}
		catch(Exception e){
			debugWrite("APP closeApp ex " + e.getMessage(), true);
		}finally {
			// Runs whether or not the location managers were destroyed cleanly.
			activity.finish();
		}
	}
	
	/** {@inheritDoc} */
	public ImageWrapper createImage(int width, int height) {
		// ARGB_4444 stores 2 bytes per pixel, so a 100x100 image takes 20000 bytes, half of what
		// ARGB_8888 would need.
		return new AndroidImageWrapper(Bitmap.createBitmap(width, height, Config.ARGB_4444));
	}

	/** {@inheritDoc} */
	public ImageWrapper createImage(String name) throws IOException {
		// getResource logs and swallows open failures and returns null, so a missing asset yields
		// a blank 32x32 image instead of an IOException.
		InputStream is = getResource(name);
		if(is == null) {
			return createImage(32, 32);
		}
		return new AndroidImageWrapper(is);
	}

	/** {@inheritDoc} */
	public ImageWrapper createImage(int[] rgbData, int width, int height,
			boolean processAlpha) {
		// processAlpha is not consulted; the alpha channel is always kept by the config. rgbData
		// must hold at least width*height pixels.
		return new AndroidImageWrapper(Bitmap.createBitmap(rgbData, width, height, Config.ARGB_4444));
	}

	/** {@inheritDoc} */
	public ImageWrapper createImage(byte[] imageData, int imageOffset, int imageLength) {
		// BitmapFactory returns null for data it cannot decode, and that null is handed to the
		// wrapper unchanged.
		return new AndroidImageWrapper(BitmapFactory.decodeByteArray(imageData, imageOffset, imageLength));
	}

	/** {@inheritDoc} */
	public ImageWrapper createImage(byte[] imageData, int imageOffset, int imageLength, int scaleImage) {
		// scaleImage is not applied; the image is decoded at full size through the three-argument
		// overload.
		return createImage(imageData, imageOffset, imageLength);
	}

	/** {@inheritDoc} */
	public NetworkRequest createNetworkRequest(String server, byte[] input, NetworkIOListener listener,
			Hashtable<String, String> parms) {
		boolean progress = false;
		if(parms != null){
			try{
				// Only the exact value "true" under the key "progress" selects the progress
				// variant; "TRUE", any other value or a missing key gives a plain request.
				progress = "true".equals(parms.get("progress"));
			}
			catch(Exception e){}
		}
		NetworkRequest nr;
		if(progress){
			nr = new AndroidHttpProgressNetworkRequest(server, input, listener);
		}
		else{
			nr = new AndroidHttpNetworkRequest(server, input, listener);
		}
		return nr;
	}

	/** {@inheritDoc} */
	public NetworkRequest createNetworkRequest(String server, InputStream inputStream, NetworkIOListener listener,
			Hashtable<String, String> parms) {
		boolean progress = false;
		if(parms != null){
			try{
				// Same selection rule as the byte-array overload, here for a request body supplied
				// as a stream.
				progress = "true".equals(parms.get("progress"));
			}
			catch(Exception e){}
		}
		NetworkRequest nr;
		if(progress){
			nr = new AndroidHttpProgressNetworkRequest(server, inputStream, listener);
		}
		else{
			nr = new AndroidHttpNetworkRequest(server, inputStream, listener);
		}
		return nr;
	}

	
	/** {@inheritDoc} */
	public GraphicsWrapper getGraphicsWrapper(ImageWrapper cachedImage) {
		// No graphics wrapper is offered on this platform, so callers always get null.
		return null;
	}

	/** {@inheritDoc} */
	public boolean isSimulator(){
		return false;
	}

	/** {@inheritDoc} */
	public boolean supportsDeviceId(){
		return false;
	}

	
	/** {@inheritDoc} */
	public ImageWrapper createImage(InputStream is) throws IOException{
		return new AndroidImageWrapper(is);
	}
	/** {@inheritDoc} */
	public String[] listRecordStores(){
		// Relies on the database opened in the constructor.
		return SQLiteRecordStore.listRecordStores();
		
	}
	
	/** {@inheritDoc} */
	public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException, RecordStoreException {
		// Each caught exception is wrapped in a new exception of the same type before being
		// rethrown, so callers see only these two types.
		try {
			return SQLiteRecordStore.openRecordStore(name, create);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new RecordStoreException(e);
		}
	}

	/** {@inheritDoc} */
	public void deleteRecordStore(String name) throws RecordStoreNotFoundException, RecordStoreException {
		try{
			SQLiteRecordStore.deleteRecordStore(name);
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreNotFoundException(e);
		} catch (RecordStoreException e) {
			throw new RecordStoreException(e);
		}
			
	}
	
	/** {@inheritDoc} */
	public boolean launchUrl(String url) {
		// Starts a VIEW intent through the stored context and always returns false, whether or not
		// an activity handled the URL.
		debugWrite("launchURl " + url);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri u = Uri.parse(url);
		intent.setData(u);
		mContext.startActivity(intent);
		return false;
	}

	
	/**
	 * Context given to the constructor; every system service, asset, package and content-resolver
	 * lookup in this class goes through it.
	 */
	private Context mContext;
	/**
	 * Constructor
	 * @param context Context of the application
	 * @throws RecordStoreException Thrown in case of a record store error.
	 */
	public AndroidPlatformProvider(Context context) throws RecordStoreException{
		mContext = context;
		// Opens the database before any record-store call can run; a RecordStoreException here
		// aborts construction.
		SQLiteRecordStore.openDB(mContext);
		try{
			if(mediaPlayer == null){
				// Loaded by name at run time, and any Throwable, such as ClassNotFoundException or
				// a linkage error, is swallowed and leaves the field null.
				mediaPlayer = (MediaPlayer)Class.forName("com.welvavex.mobile.media.MidpMediaPlayer").newInstance();
			}
		}
		catch(Throwable t){
		}
	}
	
	/** {@inheritDoc} */
	public void vibrate(int duration) {
	}


	/** {@inheritDoc} */
	public void initConfigSettings() {
		// Marks GPS as the Android type and enables map caching in the shared configuration.
		ConfigurationManager.gpsType.set("android");
		ConfigurationManager.Maps.cachingAvailable.set(true);
	}


	/** {@inheritDoc} */
	public InputStream getResource(String name) {
		// Asset names are relative to the assets root, so "/img/a.png" becomes "img/a.png".
		if(name.startsWith("/")){
			name = name.substring(1);
		}
		InputStream is = null;
		// Failures such as a missing asset are printed and null is returned; callers must check
		// for null, as createImage(String) does.
		try{
			is = mContext.getAssets().open(name);
			
		} catch (Throwable e){
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * Open a file descriptor for an asset.
	 * @param name Asset path, a leading '/' is ignored.
	 * @return The file descriptor, or null if the asset could not be opened.
	 */
	public AssetFileDescriptor getResourceFd(String name){
		if(name.startsWith("/")){
			name = name.substring(1);
		}
		AssetFileDescriptor afd = null;
		try{
			// openFd works only for assets stored uncompressed in the package; otherwise it throws
			// and this method returns null.
			afd = mContext.getAssets().openFd(name);
		} catch (Throwable e){
			e.printStackTrace();
		}
		return afd;
	}
	
	/** {@inheritDoc} */
	public Context getContext(){
		return mContext;
	}
		
	/** {@inheritDoc} */
	public String getDeviceName() {
		return android.os.Build.MODEL;
	}

	/** {@inheritDoc} */
	public String getUA() {
		// Carrier, manufacturer and model joined by single spaces; the carrier part is "Unknown"
		// when telephony access is refused.
		return getCarrier()+" "+getManufacturerName()+" "+getDeviceName();
	}

	/** {@inheritDoc} */
	public String getCarrier() {
		// Stays "Unknown" only when the lookup throws SecurityException; otherwise the operator
		// name is returned, even when it is empty.
		String carrierName = "Unknown";
		try{
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tm.getNetworkOperatorName();
		}
		catch(SecurityException se){}
		return carrierName;
	}


	public boolean isWiFiOn(){
		ConnectivityManager conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// True only when Wi-Fi is both available and CONNECTED; a network that is still connecting
		// counts as off.
		return nwInfo.isAvailable() && nwInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Wait for the mobile network to become available or available and connected
	 * @return True if the mobile is available and connected, otherwise false.
	 */
	public boolean waitForMobile(){

		// Blocks the calling thread, polling every 500 ms up to 15 times, about 7.5 s at most, and
		// stops early once the network connects or becomes unavailable.
		boolean result = true;
		ConnectivityManager conMgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if(nwInfo == null){
			return false;
		}

		Debug.debugWrite("waitForMobile() nwInfo.isAvailable()" + nwInfo.isAvailable());
		if(nwInfo.isAvailable() && (NetworkInfo.State.CONNECTED == nwInfo.getState())){
			Debug.debugWrite("MOBILE is already switched on");
		}
		else{
			int count = 0;
			// count is 0 here, so the first test depends only on the network state; if the network
			// is unavailable at the start, the loop is skipped and the final check returns false.
			boolean doWait = nwInfo.isAvailable() 
					&& nwInfo.getState() != NetworkInfo.State.CONNECTED
					&& count < 15; //wait up to a maximum of 15 iterations 
			while(doWait){
				try{
					Debug.debugWrite("WaitForMobile() waiting 500ms ...");
					// An interrupt is printed and the loop carries on, so interrupting the thread
					// does not shorten the wait.
					Thread.sleep(500);
				}
				catch(InterruptedException ie){
					ie.printStackTrace();
				}

				// NetworkInfo is a snapshot, so it is fetched again on each pass to see state
				// changes.
				nwInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				count++;
				doWait = nwInfo.isAvailable() && nwInfo.getState() != NetworkInfo.State.CONNECTED && count < 15;
			}
			// The state is re-checked after the loop, so a timeout after 15 sleeps or a network
			// that became unavailable both give false.
			if(nwInfo.isAvailable() && (NetworkInfo.State.CONNECTED == nwInfo.getState())){
				Debug.debugWrite("MOBLE Confirmed to be ON");
			}
			else{
				Debug.debugWrite("MOBILE could not be turned on!");
				result = false;
			}
		}

		return result;
	}


	/** {@inheritDoc} */
	public String getDeviceId() {
		// Tries the telephony device ID first; if it is null, or reading it throws
		// SecurityException, the ANDROID_ID secure setting is used instead.
		String deviceId = "unknown";
		try {
			TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm.getDeviceId() != null){
				deviceId = tm.getDeviceId();
			}
			else{
				deviceId = Secure.getString(
						mContext.getContentResolver(), Secure.ANDROID_ID); 
			}
		} catch (SecurityException e) {
			deviceId = Secure.getString(
					mContext.getContentResolver(), Secure.ANDROID_ID); 
		}
		return deviceId;
	}

	/** {@inheritDoc} */
	public String getManufacturerName() {
		return Build.MANUFACTURER;
	}

	/** {@inheritDoc} */
	public void deleteFile(String pathFilename) {

		// Strings starting with "content" are treated as content URIs and deleted through the
		// resolver; anything else is a filesystem path.
		if(pathFilename.startsWith("content")){

			// get a ContentResolver object
			ContentResolver contentResolver = mContext.getContentResolver();

			contentResolver.delete(Uri.parse(pathFilename), null, null);
		}
		else{
			File file = new File(pathFilename);

			// Directories go through deleteDirectory because File.delete fails on a directory that
			// is not empty.
			if(file.isDirectory()){
				deleteDirectory(file);
			}
			else{
				file.delete();
			}
		}
	}

	/**
	 * Delete the contents of a directory and then the directory.
	 * @param path A directory to be deleted.
	 * @return True if successful, otherwise false.
	 */
	public boolean deleteDirectory(File path){
		// Depth-first: children are removed before their parent. Failures on individual children
		// are ignored, and only the final delete of path decides the result, which is false for a
		// path that does not exist.
		if(path.exists()){
			File[] files = path.listFiles();
			// listFiles returns null on an I/O error or when path is not a directory, in which
			// case only the final delete is attempted.
			if(files != null){
				for(int i=0; i<files.length; i++){
					if(files[i].isDirectory()){
						deleteDirectory(files[i]);
					}
					else{
						files[i].delete();
					}
				}
			}
		}
		return(path.delete());
	}

	/** {@inheritDoc} */
	public boolean fileExists(String pathFilename) {

		File file = new File(pathFilename);
		// Checks only filesystem paths, so content-URI strings report false.
		return file.exists();
	}


	/** {@inheritDoc} */
	public long getFileSize(String pathFilename) throws IOException {

		long ret;
		File file = new File(pathFilename);
		// -1 covers directories, missing files and content URIs alike.
		if(file.isFile()){
			ret = file.length();
		}
		else{
			ret = -1;
		}
		return ret;
	}

	/** {@inheritDoc} */
	public byte[] getFile(String pathFilename) throws IOException {
		byte[] buffer;
		File file = new File(pathFilename);	
		if(file.isFile()){
			FileInputStream fis = new FileInputStream(file);

			buffer = new byte[(int)file.length()];
			try{
				fis.read(buffer);
			}
			catch(IOException ioe){
				throw ioe;
			}
			finally{
				// The stream is closed even when the read throws.
				fis.close();
			}

			debugWrite("APP.getFile() buffer length=" + buffer.length);
		}
		else if(pathFilename.startsWith("content") || pathFilename.startsWith("file://")){

			// get a ContentResolver object
			ContentResolver contentResolver = mContext.getContentResolver();

			Uri uri = Uri.parse(pathFilename);

			InputStream is = contentResolver.openInputStream(uri);
			debugWrite("is.available=" + is.available());
			// The stream is read until its end, since available() is only an estimate.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try{
				// Reads in 4 KB chunks: a 10000-byte stream is read as 4096, 4096 and 1808 bytes,
				// then -1 ends the loop.
				byte[] chunk = new byte[4096];
				int n;
				while((n = is.read(chunk)) != -1){
					bos.write(chunk, 0, n);
				}
			}
			finally{
				is.close();
			}
			buffer = bos.toByteArray();

			debugWrite("APP.getFile() content buffer length=" + buffer.length);
		}
		else{
			// Paths that are neither files nor supported URIs give null rather than an exception.
			debugWrite("getFile(" + pathFilename + ") is unable to get content!!");
			buffer = null;
		}
			return(buffer);	
	}
	/** {@inheritDoc} */
	public void touchFile(String pathFilename) {
		File file = new File(pathFilename);	
		if(file.isFile()){
			// Only existing regular files are touched; this method never creates a file.
			file.setLastModified(System.currentTimeMillis());
		}
	}
	/** {@inheritDoc} */
	public double getHeightMultiplier() {
		return 1.8;
	}
	/** {@inheritDoc} */
	public String getAppLicenseKey(String url)  {
		return null;
	}
	/** {@inheritDoc} */
	public void setSuppressVibrate(boolean s) {}
	/** {@inheritDoc} */
	public boolean supportsTouchEvents() {
		return true;
	}
	/** {@inheritDoc} */
	public String getProperty(String key) {
		String ret = null;
		// Unknown keys return null. For "Build-label", a label of "1.2" on model "X1" gives
		// "1.2-X1".
		if("Build-label".equals(key)){
			ret = ConfigurationManager.buildLabel.get() + "-" + getDeviceName();
		}
		else if("Build-time".equals(key)){
			ret = ConfigurationManager.buildTime.get();
		}
		else if("MIDlet-Version".equals(key)){
            try {
                // Uses the versionName from the package manifest and falls back to the configured
                // appVersion if the package lookup fails.
                PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                ret = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                ret = ConfigurationManager.appVersion.get();
            }
			
		}
		else if("firmware".equals(key)){
			ret = android.os.Build.VERSION.RELEASE; 
		}
		return ret;
	}
	/** {@inheritDoc} */
	public String getAuthenticationConnectionString() {
		return "";
	}
	/** {@inheritDoc} */
	public String getPackageSize() {
		return null;
	}
	
	/** {@inheritDoc} */
	public long getModificationDate(String pathFilename) throws IOException{
		File file = new File(pathFilename);
		// File.lastModified returns 0 for a path that does not exist.
		return file.lastModified();
	}

	/** {@inheritDoc} */
	public Vector<String> listFiles(String directoryPath) throws IOException {
		// Collects only regular files, as canonical paths; subdirectories are skipped, and a
		// missing directory gives an empty vector.
		Vector<String> fileNames = new Vector<String>();
		File file = new File(directoryPath);
		File[] files = file.listFiles();
		if(files != null){
			for(int i=0; i<files.length; i++){
				if(files[i].isFile()){
					fileNames.addElement(files[i].getCanonicalPath());
				}
			}
		}
		debugWrite("Found " + fileNames.size() + " files in '" + directoryPath + "'");
		return fileNames;
	}


	/**
	 * Appends to the caller's vector rather than clearing it, so the logged count includes entries
	 * that were already there. Each added path ends with "/".
	 */
	public void listDirectories(String directoryPath, Vector<String> subdirectories) throws IOException {
		debugWrite("listDirectories() directoryPath=" + directoryPath);

		File file = new File(directoryPath);

		File[] dirs = file.listFiles(new java.io.FileFilter() {

	        public boolean accept(File file) {
	            return file.isDirectory();
	        }
	    });

		if(dirs != null){
			for(int i=0; i<dirs.length; i++){
				subdirectories.addElement(dirs[i].getCanonicalPath() + "/");
			}
		}

		debugWrite("listDirectories() Found " + subdirectories.size() + " directories in '" + directoryPath + "'");
	}

	/** {@inheritDoc} */
	public void writeFile(String pathFilename, byte[] fileBuffer) throws IOException {
		byte[] buffer;
		File file = new File(pathFilename);
		try{
			// createNewFile throws when the parent directory is missing; the catch then creates
			// the directories and retries. An existing file makes it return false and is later
			// overwritten.
			file.createNewFile();
		}
		catch(Exception e){
			debugWrite("Unable to write file!!");
			String directoryname = "";
			// The parent is everything before the last "/", so "/sdcard/a/b.jpg" gives
			// "/sdcard/a".
			int pos = pathFilename.lastIndexOf("/");
			directoryname = pathFilename.substring(0, pos);
			debugWrite("directoryname=" + directoryname);
			File dir = new File(directoryname);

			// mkdirs also returns false when the directory already exists, so isDirectory
			// separates that case from a real failure.
			if (!dir.mkdirs() && !dir.isDirectory()){
				debugWrite("unable to create directory, check sd card!!");
				// If the directories cannot be created, an IOException is thrown.
				throw new IOException("Unable to create directory " + directoryname);
			}
			else{
				debugWrite("Directory created");
				file.createNewFile();
			}
		}
		// Writes only if a regular file now exists; FileOutputStream truncates any previous
		// contents.
		if(file.isFile()){
			FileOutputStream fos = new FileOutputStream(file);

			buffer = fileBuffer;

			try{
				fos.write(buffer);
			}
			finally{
				fos.close();
			}
		}
	}

	/** {@inheritDoc} */
	public String getPhoneNumber() {
		String phoneNumber = "";
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		//on some phone may be need com.android.permission.READ_PHONE_STATE tag.
		phoneNumber = tm.getLine1Number();
		return phoneNumber;
	}

	

	/** {@inheritDoc} */
	public InputStream getFileAsInputStream(String pathFilename) throws IOException {
		InputStream ret = null;
		File file = new File(pathFilename);
		// Same precedence as getFile, but unresolvable paths return null; the caller owns the
		// returned stream and must close it.
		if(file.isFile()){
			ret = new FileInputStream(file);
		}
		else if(pathFilename.startsWith("content") || pathFilename.startsWith("file://")){
			// get a ContentResolver object
			ContentResolver contentResolver = mContext.getContentResolver();

			Uri uri = Uri.parse(pathFilename);	
			ret = contentResolver.openInputStream(uri);
		}
			return(ret);	
	}


	/**
	 * Get the file name given a uri
	 * 
	 * @param uriPath to content on file system 
	 * @return File name associated with the uri.
	 */
	public String getNativeFileName(String uriPath) {
	    String ret = null;
	    Cursor cursor = null;
	    try {
	        // Returns null when the query gives no cursor or no rows. The cursor is closed in the
	        // finally block even if reading the column throws.
	        Uri uri = Uri.parse(uriPath);
	        // Get the DATA column value from the database (the actual path)
	        cursor = mContext.getContentResolver().query(uri, DATA_PATH_PROJECTION, null,null, null);
	        if (cursor != null && cursor.moveToFirst()) {
	            ret = cursor.getString(0);
	        }
		} 
	    finally {
	    	if (cursor!=null) {
	    		cursor.close();
	    	}
	    }        

	    return ret;
	}
        
    /**
     * Generate tactile/haptic feedback to acknowledge that there has been user interaction
     * with an interface element.
     */
    public void generateTactileFeedback() {
    }
    
    /**
     * The total number of files found in a particular directory.
     * 
     * @param pathFilename
     * @return the total number files found in pathFilename
     * @throws FileNotFoundException when pathFilename cannot be found
     */
    public int totalNumberOfFilesInDirectory(String pathFilename) throws FileNotFoundException{
    	File directory = new File(pathFilename);
    	// Counts files and subdirectories alike; a null result, for a missing path or one that is
    	// not a directory, becomes FileNotFoundException.
    	File[] files = directory.listFiles();
    	if(files == null){
    		throw new FileNotFoundException("Unable to find " + pathFilename);
    	}
    	return files.length;
    }
    
    public String getLocale() {
        // System.getProperty returns null when the property is not set.
        return System.getProperty("microedition.locale");
    }
    
    public Calendar getGregorianCalendarInstance(TimeZone tz){
    	// A null zone falls back to the default time zone.
    	return tz==null?new GregorianCalendar():new GregorianCalendar(tz);
    }
    
	public Calendar getGregorianCalendarInstance(int year, int month, int day, int hour, int minute, int second){
		// GregorianCalendar months are zero-based, so month 0 is January.
		return new GregorianCalendar(year, month, day, hour, minute, second);
	}
	
	/**
	 * Upload a photo/video file. For Android set to null.
	 * 
	 * @param pathFilename
	 * @param tripId
	 * @param latitude
	 * @param longitude
	 * @param name
	 * @param description
	 * @return upload ID string.
	 * @throws WelvavexException
	 */
	public String uploadToYoutube(String pathFilename, int tripId, double latitude, double longitude, String name, String description)
			throws WelvavexException {
		return null;
	}		
	
	/**
	 * @return true if the device is connected to Wifi or Mobile network.
	 */
	public boolean isConnectedToNetwork() {
		
		boolean isConnected = false;				  
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(cm != null){
	        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        
			// Connected if either Wi-Fi or mobile is CONNECTED; a missing NetworkInfo counts as
			// not connected, and a null manager gives false.
			isConnected = (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) ||
					(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED);
		}		
		return isConnected;
	}
    
	// A list of files used to hold bitmaps being streammed
	private static final String[] streammingBitmapFileNames = new String[]{"streaming_bitmap1.jpg", 
		"streaming_bitmap2.jpg", "streaming_bitmap3.jpg", "streaming_bitmap4.jpg", "streaming_bitmap5.jpg"};
	
	/**
	 * Next slot in the five cache names; shared by all instances and changed only while holding
	 * the lock on the name array.
	 */
	private static int lastStreamingBitmapFileNameIdx = 0;
	
	/**
	 * Provide an InputStream for the given filename and local media type.
	 *  
	 * @param filename used in the content resolver query to get an InputStream.
	 * @param localMediaType media type string.
	 * @return an InputStream for the given localMediaType/filename.
	 * @throws IOException an error occurred with streaming the file.
	 */
	public InputStream getFileAsInputStream(String filename, String localMediaType)
			throws IOException {
		
		// Photos are re-encoded from a bitmap; other media types, and photos that fail at any
		// step, fall through to the content-resolver path below.
		if(Media.TYPE_PHOTO.equals(localMediaType)){
			// Try and load the file as a bitmap, if this is a photo
			File imageFile = BaseMediaManager.getMediaFile(mContext, filename, localMediaType);			
			if(imageFile != null){
				
				// Use a shrunk version of the photo, this is to avoid Out Of Memory errors for larger
				// photos.
				Bitmap photoBitmap = BaseMediaManager.makeBitmap(imageFile, 1024*300);
				
				if(photoBitmap != null){					
					// Correct the orientation
					photoBitmap = BaseMediaManager.correctBitmapOrientation(photoBitmap, imageFile.getAbsolutePath());
					
					OutputStream out = null;
					File streammingBitmapFile = null;
					
					// Write a JPEG version out to file
					try{
						// Get a filename to use to hold the bitmap data							
						synchronized (streammingBitmapFileNames) {							
							// The modulo is applied before use and the index is then incremented,
							// so calls cycle through files 1 to 5 and the sixth call reuses file
							// 1.
							lastStreamingBitmapFileNameIdx %= streammingBitmapFileNames.length;
							streammingBitmapFile = new File(Utils.Files.getCacheDirectory("StreamingBitmap"), 
									streammingBitmapFileNames[lastStreamingBitmapFileNameIdx++]);
						}
						out = new BufferedOutputStream(new FileOutputStream(streammingBitmapFile));							
						// The input stream is opened before the finally block closes and flushes
						// the output, and it is returned only after that, so the caller reads the
						// complete JPEG. If compress fails, execution falls through to the content
						// resolver.
						if(photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)){
							return new BufferedInputStream(new FileInputStream(streammingBitmapFile));
						}
					}
					finally{
						if(out != null){
							out.close();
						}
					}
				}				
			}
		}
		
		// Use the contentresolver to get Android InputStream.
		Uri fileUri = BaseMediaManager.getMediaInputUri(mContext, filename, localMediaType);
		// Without a media URI, the path-based overload is used, which may return null.
		final InputStream is = fileUri != null? mContext.getContentResolver().openInputStream(fileUri) : getFileAsInputStream(filename);
		return is;
	}
	
	/**
	 * Created on the first getMediaPlayer call and released by closeApp.
	 */
	private AndroidMediaPlayer mAndroidMediaPlayer;
	/**
	 * Get the media player found on the AndroidPlatform provider.
	 *  @return media player.
	 */
	public MediaPlayer getMediaPlayer() {
		// Created once and reused for every later call.
		if(mAndroidMediaPlayer == null){
			mAndroidMediaPlayer = new AndroidMediaPlayer(mContext);
		}
		return mAndroidMediaPlayer;
	}
}
