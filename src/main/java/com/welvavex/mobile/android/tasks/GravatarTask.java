/*
 * Fetches Gravatar avatars for a list of email addresses and stores each one in a static cache
 * keyed by the address as it was given, which getGravatar then reads. Each request URL is built
 * from the MD5 hex of the trimmed, lower-cased address, with the size and "d=404" parameters
 * added. A 404 reply maps the address to a default avatar decoded once from resources. An address
 * whose fetch fails gets no cache entry, so getGravatar returns null for it.
 */
package com.welvavex.mobile.android.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.security.MD5;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;

public class GravatarTask extends AsyncHttpTask {

	private static Hashtable<String, BitmapDrawable> imageCache = new Hashtable<String, BitmapDrawable>();
	private static BitmapDrawable defaultAvatar;
	private ArrayList<String> emails;
	private int imageSizePixels;
	private Resources res;

	public GravatarTask(Context ctxt, ArrayList<String> emails, int imageSizePixels){
		res = ctxt.getResources();
		this.emails = emails;
		this.imageSizePixels = imageSizePixels;
		
		// Only the first task constructed decodes the default image; every later task reuses it.
		if(defaultAvatar == null){
			Bitmap defaultAvatarImage = BitmapFactory.decodeResource(res,
	                R.drawable.default_avatar);
			defaultAvatar = new BitmapDrawable(res, defaultAvatarImage);
		}
	}
	
	public static BitmapDrawable getGravatar(String tripOwnerEmail){
		return imageCache.get(tripOwnerEmail);

	}
	
	
	/**
     * Fetches the avatar of each email address and stores it in the cache.
     */
	@Override
	protected Object doInBackground(Object... params) {
		Hashtable<String, String> queryParams = new Hashtable<String, String>();
		queryParams.put("s", Integer.toString(imageSizePixels));
		queryParams.put("d", "404");//answer with 404 when no avatar exists
		
		HttpURLConnection connection;
		
		for(String email : emails){
			MD5 md5 = new MD5(email.trim().toLowerCase().getBytes());
    	    byte[] digest = md5.doFinal();
    	    String emailMd5Hex = MD5.toHex(digest);
    	    String gravatarUrl = "http://www.gravatar.com/avatar/" + emailMd5Hex;
    	    // The superclass performs the request for this URL with the size and default
    	    // parameters.
    	    connection = (HttpURLConnection) super.doInBackground(gravatarUrl, queryParams);
    	    
    	    InputStream gravatarInputStream = null;
    	    
    	    try {
	    	    if(connection.getResponseCode() == 404){
	    	    	//use default avatar picture
	    	    	imageCache.put(email, defaultAvatar);
	    	    }
	    	    else{
	    	    	gravatarInputStream = connection.getInputStream();
	    	    
	    	    	BitmapDrawable gravatar = new BitmapDrawable(res, gravatarInputStream);
	    	    	if(gravatar != null){
	    	    		imageCache.put(email, gravatar);
	    	    	}
	    	    }
    	    } catch (Exception e) {
    	    	// On failure the address is left unchanged in the cache, which keeps any earlier
    	    	// entry.
    	    	e.printStackTrace();
			} finally {
				if(gravatarInputStream !=null){
					try {
						gravatarInputStream.close();
					} catch (IOException e) {
					}
				}
			}
    	}
		return null;
	}
}
