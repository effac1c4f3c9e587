/*
 * Imports trips from .zip archives in the GPX folder, skipping any archive already recorded as
 * imported. Each archive is opened twice. The first pass builds a Trip from its first .gpx entry,
 * and only if that succeeds does a second pass write the other entries to the media paths named by
 * the trip's points. The trip is then saved and the archive recorded with the trip id. The number
 * of imported trips is passed to onPostExecute, which shows a toast.
 */
package com.welvavex.mobile.android.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.utilities.Utils;
import com.welvavex.mobile.util.AdvancedVector;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class GpxImportTask extends AsyncTask {

	/**
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object[] objects) {
		File gpxFolder = Utils.Files.getGpxFolder();
		// The extension test ignores case, so "Ride.ZIP" is picked up as well as "ride.zip".
		File[] zippedFiles = gpxFolder.listFiles(new FilenameFilter() {

			/**
			 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
			 */
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".zip");
			}
		});
		
		int count = 0;
		try {
			for (int i = 0, len = zippedFiles.length; i < len; i++) {
				File tripZip = zippedFiles[i];
				SQLiteTripManager tm = (SQLiteTripManager) TripManager.getInstance();

				// This check makes a re-run skip archives that were imported earlier instead of
				// saving their trips again.
				if(tm.hasBeenImported(tripZip)) {
	            	continue;
	            }
				
				Trip trip = null;
				
				// Both readers are opened on the same archive: the ZipInputStream walks the
				// entries in order, and the ZipFile supplies a separate stream for the current
				// entry.
				ZipFile zipFile = null;
				FileInputStream fileInputStream = null;
				ZipInputStream zis = null;
				
				// First pass: read the trip from the first GPX entry
				try {
					zipFile = new ZipFile(tripZip.getAbsolutePath());
					fileInputStream = new FileInputStream(tripZip.getAbsolutePath());
					zis = new ZipInputStream(fileInputStream);
                    
                    ZipEntry ze;
                    
                    while ((ze = zis.getNextEntry()) != null) {
                    	String gpxFile = ze.getName();

                    	// Unlike the archive filter, this match is case-sensitive, so an entry
                    	// named "track.GPX" is not parsed.
                    	if (!gpxFile.endsWith(".gpx")) {
                    		continue;
                    	}
                    	
                    	InputStream inputStream = null;
                    	
                    	try {
	                    	inputStream = zipFile.getInputStream(ze);
	                    	trip = Trip.fromGPX(Utils.getApplicationContext(), inputStream);
                    	} finally {
                    		if (inputStream != null) {
                    			inputStream.close();
                    		}
                    	}
                    	
                    	// Only the first .gpx entry is parsed; any later GPX entries in the
                    	// archive are ignored.
                    	break;
                    }
                    
                } catch (Exception e) {
                    // If parsing throws, trip stays null, so the archive is neither saved nor
                    // recorded and is tried again on the next run.
                    e.printStackTrace();
                } finally {
                	// Each close has its own try so that one failing close still lets the others
                	// run.
                	if (zis != null) {
                		try {
                			zis.close();
                		} catch (IOException e) {
                		}
                	}
                	if (fileInputStream != null) {
                		try {
                			fileInputStream.close();
                		} catch (IOException e) {
                		}
                	}
                	if (zipFile != null) {
                		try {
                			zipFile.close();
                		} catch (IOException e) {
                		}
                	}
                }
                
                if (trip != null) {
                    // The references are cleared so that, if a reopen below throws, the finally
                    // block does not close the first pass's objects a second time.
                    zipFile = null;
                    zis = null;
                    fileInputStream = null;
                    
                    // Second pass: extract all non-GPX entries as media files of the trip
                    try {
                		zipFile = new ZipFile(tripZip.getAbsolutePath());
						fileInputStream = new FileInputStream(tripZip.getAbsolutePath());
						zis = new ZipInputStream(fileInputStream);
	                    
	                    ZipEntry ze;
	                    
						while ((ze = zis.getNextEntry()) != null) {
	                    	String gpxFile = ze.getName();

	                    	if (gpxFile.endsWith(".gpx")) {
	                    		continue;
	                    	}
	                    	
	                    	// Entries that match no point's media file come back null and are
	                    	// skipped rather than written.
	                    	File mediaFile = getMediaOutputFile(gpxFile, trip);
	                    	
	                    	if (mediaFile == null) {
	                    		continue;
	                    	}
	                    	
	                    	FileOutputStream outputStream = null;
	                    	
	                    	try {
		                    	outputStream = new FileOutputStream(mediaFile);
		                    	// The whole entry is read into memory and then written in a single
		                    	// call.
		                    	byte[] imageData = Utils.Files.readDataChunked(zipFile.getInputStream(ze));
		                    	
		                    	outputStream.write(imageData);
	                    	} finally {
	                    		if (outputStream != null) {
	                    			outputStream.close();
	                    		}
	                    	}
	                    }
                    } catch (Exception e) {
	                    // An extraction error stops the remaining media but is only printed, so
	                    // the trip is still saved and recorded below.
	                    e.printStackTrace();
	                } finally {
	                	if (zis != null) {
	                		try {
	                			zis.close();
	                		} catch (IOException e) {
	                		}
	                	}
	                	if (fileInputStream != null) {
	                		try {
	                			fileInputStream.close();
	                		} catch (IOException e) {
	                		}
	                	}
	                	if (zipFile != null) {
	                		try {
	                			zipFile.close();
	                		} catch (IOException e) {
	                		}
	                	}
	                }

					// An exception from saving or recording escapes to the outer catch, which ends
					// the loop for all remaining archives.
					SQLiteTripManager.getInstance().saveTrip(trip);
					tm.insertToImportedTripsTable(tripZip, trip.getId());
					
					count++;
                }

                // This runs after every archive, whether it was imported, skipped as a failure, or
                // not.
                Util.checkForLowMemory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If the outer catch fired, this is the count of trips completed before the error.
		return new Integer(count);
	}
	
	/**
	 * The directory part is stripped from the entry name, so "photos/a.jpg" becomes "a.jpg". The
	 * first point whose media filename contains that text wins, and its full path is returned with
	 * any missing parent folders created so the output stream can open.
	 */
	private File getMediaOutputFile(String gpxFile, Trip trip) {
		String filename = gpxFile.substring(gpxFile.lastIndexOf("/") + 1);
		
		AdvancedVector points = trip.getPoints();
		
		for (Object object : points) {
			PointOfInterest poi = (PointOfInterest) object;
			Media media = poi.getMedia();
			
			if (media != null && media.getFilename() != null) {
				if (media.getFilename().contains(filename)) {
					File mediaFile = new File(media.getFilename());
					File folder = mediaFile.getParentFile();
					
					if (folder != null && !folder.exists()) {
						folder.mkdirs();
					}
					
					return mediaFile;
				}
			}
		}
		
		return null;
	}

	/**
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		// A count of zero shows no message at all; only a positive count shows the success toast.
		if (((Integer) result).intValue() == -1) {
			Toast.makeText(Utils.getApplicationContext(), Utils.getString(R.string.import_failed), Toast.LENGTH_LONG).show();
		} else if (((Integer) result).intValue() > 0) { 
			Toast.makeText(Utils.getApplicationContext(),
					Utils.getApplicationContext().getString(R.string.import_successful),
					Toast.LENGTH_LONG).show();
		}
	}
}
