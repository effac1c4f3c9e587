/*
 * Asks the server for download links for one place and parses the JSON reply from a stream into a
 * DirectDownloadInfo, which callers fetch with getDirectDownloadInfo. The reply holds an access
 * flag, a total size and a "urls" object. That object has one topo link, one gmuBoundaries link
 * and a list of private land links, each with a size and a last-modified time. The result is
 * stamped to expire ten hours after parsing, and isExpired reports when that time has passed.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class DrmGetDownloadUrl extends RestAPIMethod {

	/**
	 * Pattern for the "lastModified" strings, which SimpleDateFormat reads in the device's default
	 * time zone. A string that does not match makes parse throw ParseException out of processData.
	 */
	public static final String updateFormatString = "yyyy-MM-dd HH:mm:ss";
	
	private int placeId;
	/**
	 * Stays null until a reply has been parsed, so getDirectDownloadInfo returns null before then.
	 */
	private DirectDownloadInfo directDownloadInfo;
	
	public DrmGetDownloadUrl(int placeId) {
		this(placeId, null);
	}
	
	public DrmGetDownloadUrl(int placeId, RestAPISuccessFailureListener successFailureListener) {
		super(successFailureListener);
		this.placeId = placeId;
	}

	public DirectDownloadInfo getDirectDownloadInfo(){
		return directDownloadInfo;
	}
	
	@Override
	protected boolean isAuthTokenRequired() {
		return true;
	}

	@Override
	protected boolean isEncryptionRequired() {
		return false;
	}

	@Override
	protected String getMethodName() {
		return "Drm.GetDownloadUrl";
	}

	@Override
	protected Hashtable<String, String> getParameters() {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("placeId", Integer.toString(placeId));
		return params;
	}

	@Override
	protected byte[] getPostData() {
		return null;
	}

	@Override
	protected void processData(byte[] responseData) throws Exception {
		//not used
	}

	@Override
	protected boolean acceptsInputStream() {
		return true;
	}

	@Override
	protected void processData(InputStream is) throws Exception {
		// Decodes the stream as UTF-8. A reply that is not a JSON object makes beginObject throw,
		// which leaves directDownloadInfo as it was.
		JsonReader reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
		try {
			reader.beginObject();
			// A fresh object is built for each parse. placeId is copied from the request because
			// the reply is never read for it.
			directDownloadInfo = new DirectDownloadInfo();
			directDownloadInfo.placeId = placeId;
			while (reader.hasNext()) {
				String name = reader.nextName();
				// Keys may arrive in any order and unknown ones are skipped. A key that never
				// appears leaves its field at the default, for example hasAccess false, totalSize
				// 0 or a null link.
				if ("hasAccess".equals(name)) {
					directDownloadInfo.hasAccess = reader.nextBoolean();
				} else if ("urls".equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if ("topo".equals(name)) {
							DownloadUrl url = new DownloadUrl();
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if ("url".equals(name)) {
									url.url = reader.nextString();
								} else if ("size".equals(name)) {
									url.size = reader.nextLong();
								} else if ("lastModified".equals(name)) {
									SimpleDateFormat formatter = new SimpleDateFormat(updateFormatString); 
									Date w3cDate = formatter.parse(reader.nextString());
									url.lastModified = w3cDate.getTime();
								} else {
									//we're not interested in this field
									reader.skipValue();
								}
							}
							reader.endObject();
							directDownloadInfo.topoUrl = url;
						} else if ("privateLandInfo".equals(name)) {
							// Each array element becomes its own DownloadUrl, appended in order,
							// so three elements give three entries. Only these links read a
							// placeCode; topo and gmuBoundaries links leave it null.
							reader.beginArray();
							while (reader.hasNext()) {
								DownloadUrl url = new DownloadUrl();
								reader.beginObject();
								while (reader.hasNext()) {
									name = reader.nextName();
									if ("url".equals(name)) {
										url.url = reader.nextString();
									} else if ("placeCode".equals(name)) {
										url.placeCode = reader.nextString();
									} else if ("size".equals(name)) {
										url.size = reader.nextLong();
									} else if ("lastModified".equals(name)) {
										SimpleDateFormat formatter = new SimpleDateFormat(updateFormatString);
										Date w3cDate = formatter.parse(reader.nextString());
										url.lastModified = w3cDate.getTime();
									} else {
										//we're not interested in this field
										reader.skipValue();
									}
								}
								reader.endObject();
								directDownloadInfo.privateLandInfo.add(url);
							}
							reader.endArray();
						} else if ("gmuBoundaries".equals(name)) {
							DownloadUrl url = new DownloadUrl();
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if ("url".equals(name)) {
									url.url = reader.nextString();
								} else if ("size".equals(name)) {
									url.size = reader.nextLong();
								} else if ("lastModified".equals(name)) {
									SimpleDateFormat formatter = new SimpleDateFormat(updateFormatString);
									Date w3cDate = formatter.parse(reader.nextString());
									url.lastModified = w3cDate.getTime();
								} else {
									//we're not interested in this field
									reader.skipValue();
								}
							}
							reader.endObject();
							directDownloadInfo.gmuUrl = url;
						} else {
							//we're not interested in this field
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if ("totalSize".equals(name)) {
					directDownloadInfo.totalSize = reader.nextLong();
				} else {
					//we're not interested in this field
					reader.skipValue();
				}
			}
			reader.endObject();
			// Adds 36,000,000 ms, so a reply parsed at time t expires at t + 36,000,000. It is set
			// only after the whole object has been read.
			directDownloadInfo.expirationDate = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(10);//valid for up to 10 hours
		} finally {
			// Runs even when parsing throws, and closing the reader also closes the wrapped
			// InputStreamReader and its stream.
			reader.close();
		}
	}

	@Override
	protected int getAcceptFormat() {
		return 3;
	}
	
	public static class DirectDownloadInfo {
		public ArrayList<DownloadUrl> privateLandInfo = new ArrayList<DownloadUrl>();
		public DownloadUrl topoUrl;
		public DownloadUrl gmuUrl;
		public boolean hasAccess;
		public long expirationDate;
		public long totalSize;
		public int placeId;
		
		/**
		 * Takes the text after the last "/" and before the last "?", so
		 * "maps/area/bounds.zip?sig=1" gives "bounds.zip". With no "?" the rest of the url is
		 * used, and with no "/" the name starts at index 0; a null gmuUrl gives null.
		 */
		public String getGmuFilename() {
			String fileName;
			if(gmuUrl == null){
				fileName = null;
			}else{
				int lastSlash = gmuUrl.url.lastIndexOf("/");
				int queryParamStart = gmuUrl.url.lastIndexOf("?");
				fileName = queryParamStart != -1 ?
						gmuUrl.url.substring(lastSlash + 1, queryParamStart)
						: gmuUrl.url.substring(lastSlash + 1);
			}
			return fileName;
		}

		/**
		 * The test is strictly later than expirationDate, so an info that was never stamped, with
		 * expirationDate 0, counts as expired.
		 */
		public boolean isExpired(){
			return (System.currentTimeMillis() > expirationDate);
		}
	}
	
	public static class DownloadUrl {
		public long lastModified;
		public String url;
		public String placeCode;
		public long size;
	}

}
