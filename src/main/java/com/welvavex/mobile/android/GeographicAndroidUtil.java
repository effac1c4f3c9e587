package com.welvavex.mobile.android;

import android.content.res.AssetManager;

import com.welvavex.outdoors.geographiclibandroid.GeographicPlatformUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * GeographicAndroidUtil: Implementation of GeographicPlatformUtil for the Android Platform.
 */
public class GeographicAndroidUtil extends GeographicPlatformUtil {
	/**
	 * Asset lookups go through the application singleton, so this works with no activity in hand;
	 * it only needs WelvavexBaseApplication to be created.
	 */
	@Override
	public AssetManager getApplicationAssets() {
		return WelvavexBaseApplication.getInstance().getApplicationContext().getAssets();
	}

    @Override
    public InputStream getFileOrResourceAsStream(String filename) throws IOException {
        // The name is resolved against the APK assets only, not the file system, and am.open
        // throws IOException when the asset is absent.
        AssetManager am = WelvavexBaseApplication.getInstance().getAssets();
        return am.open(filename);
    }

    @Override
    public File getApplicationFilesDir() {
        // Returns the app-private files directory of the application context.
        return WelvavexBaseApplication.getInstance().getApplicationContext().getFilesDir();
    }
}
