/*
 * Loads a place outline from a zipped KML archive cached on the device and parses it into a named
 * place that holds polygons. getKMLfor looks for <id>.kmz in the cache directory and requests it
 * through GetMedia when it is missing or empty. It then extracts the doc.kml entry to <id>.kml in
 * the same directory and hands that file to from(File), which passes a stream to
 * from(InputStream). The pull parser builds a KmlPlace and its KmlPolygon objects, and getExtents
 * later merges the polygons' bounds into one region. Failures while reading the zip, writing the
 * cache or parsing XML are printed and give a null result.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.content.Context;
import android.util.Xml;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlPlace {
	
	private String placeName;
	/**
	 * The parser never sets this or the two ids below, so they stay 0 unless a setter is called.
	 */
	private int placeId;
	private int productId;
	private int mediaProductId;
	/**
	 * Polygons in the order their Polygon tags appear in the parsed document; the parser fills it
	 * through addPolygon.
	 */
	private ArrayList<KmlPolygon> polygons;
	
	public String getPlaceName() {
		return placeName;
	}

	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public ArrayList<KmlPolygon> getPolygons() {
		return polygons;
	}

	public void setPolygons(ArrayList<KmlPolygon> polygons) {
		this.polygons = polygons;
	}

	@Override
	public String toString() {
		return "KmlPlace [placeName=" + placeName + ", placeId=" + placeId
				+ ", productId=" + productId + ", mediaProductId="
				+ mediaProductId + ", polygons=" + polygons + "]";
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getMediaProductId() {
		return mediaProductId;
	}

	public void setMediaProductId(int mediaProductId) {
		this.mediaProductId = mediaProductId;
	}

	/**
	 * The list starts empty rather than null, so getExtents and addPolygon work on a freshly built
	 * place.
	 */
	public KmlPlace() {
		polygons = new ArrayList<KmlPolygon>(2);
	}

	/**
	 * Returns the union of the polygons' outer-boundary bounds, or null when there are no
	 * polygons. The first polygon's region is expanded in place, but KmlPolygon.getExtents builds
	 * a new GeoRegion on each call, so no polygon's data is changed.
	 */
	public GeoRegion getExtents() {
		GeoRegion extents = null;
		for (KmlPolygon p : polygons) {
			if (extents == null) {
				extents = p.getExtents();
			} else {
				extents.expand(p.getExtents());
			}
		}
		return extents;
	}
	
	/**
	 * Set lazily by getKMLCacheDir and shared by every caller in the process.
	 */
	private static File kmlCacheDir;
	
	/**
	 * Returns <cache>/kml and creates it on first use; the Context given on the first call fixes
	 * the path for the rest of the process.
	 */
	public static File getKMLCacheDir(Context context){
		if (kmlCacheDir == null){
			kmlCacheDir = new File(context.getCacheDir(), "kml");
			if (!kmlCacheDir.exists()){
				kmlCacheDir.mkdirs();
			}
		}
		return kmlCacheDir;
	}
	
	/**
	 * Resolves a place media id to a parsed KmlPlace, using <id>.kmz and <id>.kml under the kml
	 * cache directory. Returns null when the archive can't be opened, has no doc.kml entry, or its
	 * contents can't be written or parsed.
	 */
	public static KmlPlace getKMLfor(Context context, final int placeMediaObjectId){
		File cacheDir = getKMLCacheDir(context);
		final File kmzFile = new File(cacheDir, placeMediaObjectId+".kmz");
		final GetMedia kmzGetMediaTask;
		// A zero-length file counts as missing, so an empty leftover from an earlier attempt is
		// requested again.
		if (!kmzFile.exists() || kmzFile.length() == 0){
			kmzGetMediaTask = new GetMedia(new RestAPISuccessFailureListener() {
				// Streams the downloaded body into the .kmz file through an 8 KiB buffer.
				public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
					InputStream is = null;
					FileOutputStream kmzFos = null;
					try{
						is =((GetMedia)method).getDataStream();
						if( is != null){
							try {
								kmzFos = new FileOutputStream(kmzFile);
								byte[] buf = new byte[1024 * 8];
								RestAPIMethod.flow(is, kmzFos, buf);
							} catch (IOException e) {
								e.printStackTrace();
								// Deleting the partial archive makes the exists check above
								// request it again on the next call, instead of unzipping a
								// truncated file.
								kmzFile.delete();
							}
						}
					}finally{
						// Both streams are closed whatever happened; close errors are swallowed
						// because the outcome of the copy is already settled.
						if (kmzFos != null)
							try {
								kmzFos.close();
							} catch (IOException e) {
							}
						if (is != null){
							try {
								is.close();
							} catch (IOException e) {
							}
						}
					}
				}
				public void onRestAPIMethodCallFailure(RestAPIMethod method, Exception ex) {
				}
			}, placeMediaObjectId);
			kmzGetMediaTask.execute(false);
		}
		//now we've got to extract the file...
		ZipFile zipFile = null;

		//try to get the file out
		File kmlFile = null;
		try {
			if (kmzFile != null) {
				try {
					// Opening throws ZipException when the cached file isn't a zip archive, and
					// that leads to a null result below.
					zipFile = new ZipFile(kmzFile);
					if (zipFile != null) {
						// Only the entry named exactly doc.kml is used; any other entries are
						// ignored, and an archive without it leaves kmlFile null.
						ZipEntry masterFile = zipFile.getEntry("doc.kml");
						if (masterFile != null) {
							byte[] data = null;
							try {
								// The whole entry is read into memory before it is written, so
								// peak memory grows with the size of the KML.
								data = readDataChunked(zipFile.getInputStream(masterFile));

								kmlFile = new File(getKMLCacheDir(context), placeMediaObjectId+".kml");

								FileOutputStream cacheFos;
								try {
									// Append is false, so an existing <id>.kml is overwritten with
									// freshly extracted data on every call.
									cacheFos = new FileOutputStream(kmlFile, false);
									cacheFos.write(data);
									cacheFos.flush();
									cacheFos.close();
									
									Debug.debugWrite("TTW:findTileInUserMaps returning "+kmlFile.getAbsolutePath() +" from " + masterFile.getName());
								} catch (IOException e) {
									e.printStackTrace();
									// Clearing kmlFile on a write or read failure makes from(File)
									// return null rather than parse a half-written file.
									kmlFile = null;
								}
							} catch (IOException e) {
								e.printStackTrace();
								kmlFile = null;
							}
						}
					}
				} catch (ZipException e1) {
					e1.printStackTrace();
					kmlFile = null;
				} catch (IOException e1) {
					e1.printStackTrace();
					kmlFile = null;
				} 
			} 
		} finally {
			if (zipFile != null)
				try {
					// Closed in finally so the archive handle is released on both the success and
					// the failure paths.
					zipFile.close();
				} catch (IOException e1) {
				}
				
		}
		// from(null) returns null, which is how each earlier failure reaches the caller.
		return from(kmlFile);
	}

	private static final int CHUNK_SIZE = 4096;
	
	/**
	 * Copies the stream in 4 KiB reads until read returns -1, then closes it; an empty stream
	 * gives an empty array.
	 */
	private static byte[] readDataChunked(InputStream is) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[CHUNK_SIZE];
		int bytesRead = 0;
		while ((bytesRead = is.read(buf)) != -1){
				baos.write(buf,0,bytesRead);
		}
		byte[] result = baos.toByteArray();
		is.close();
		return result;
	}
	
	
	/**
	 * Returns null for a null or unopenable file; the stream opened here is closed by
	 * from(InputStream).
	 */
	public static KmlPlace from(File kmlFile) {
		KmlPlace place = null;
		try {
			if(kmlFile != null)
				place = from(new FileInputStream(kmlFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return place;
	}
	
   /**
    * Parses KML text while tracking the current place, the current polygon and whether coordinates
    * belong to an outer boundary. Each Placemark start tag creates a new KmlPlace, so with several
    * placemarks only the last one's name and polygons are returned. Name and Polygon tags before
    * the first Placemark are ignored. The stream is closed on return, and XML or I/O errors give
    * null.
    */
   public static KmlPlace from(InputStream is) {
 
      XmlPullParser parser = null;
      KmlPlace place = null;
      try {
    	 int eventType;
         parser = Xml.newPullParser();
         // A null encoding lets the pull parser detect the encoding itself.
         parser.setInput(is, null);
    	  
          eventType = parser.getEventType();
          KmlPolygon currentPolygon = null;
          boolean outerBoundary = false;
          while (eventType != XmlPullParser.END_DOCUMENT) {
  
        	  switch (eventType) {
        	  case XmlPullParser.START_DOCUMENT:
        		  //called before reading document
        		  break;
        	  case XmlPullParser.START_TAG:
        		  String name = parser.getName(); 
        		  // Tag names are compared ignoring case.
        		  if(name.equalsIgnoreCase(PLACEMARK)) {
        			  place = new KmlPlace();
        		  } else if (name.equalsIgnoreCase(NAME)) {
        			  if (place != null) {
        				  // nextText reads the element's text and leaves the parser on its end
        				  // tag; any later name element, nested ones included, overwrites the
        				  // value, so the last one wins.
        				  place.setPlaceName(parser.nextText());
        			  }
        		  } else if (name.equalsIgnoreCase(POLYGON)) {
        			  if (place != null) {
        				  currentPolygon = new KmlPolygon();
        				  // The polygon joins the place before its coordinates are read, and later
        				  // coordinates fill it through the same list references.
        				  place.addPolygon(currentPolygon);
        			  }
        		  } else if (name.equalsIgnoreCase(OUTER_BROUNDARY_IS)) {
        			  // Only the flag changes here; the coordinates tag that follows picks the
        			  // outer list.
        			  outerBoundary = true;
        		  } else if (name.equalsIgnoreCase(INNER_BROUNDARY_IS)) {
        			  if (currentPolygon != null) {
        				  outerBoundary = false;
        				  // Each innerBoundaryIs opens a fresh hole list, and the next coordinates
        				  // go into it through getLastInnerBoundary.
        				  currentPolygon.addNewInnerBoundary();
        			  }
        		  } else if (name.equalsIgnoreCase(COORDINATES)) {
        			  if (currentPolygon != null) {
        				  ArrayList<GeodeticCoordinate> coordinates;
        				  if (outerBoundary)
        					  coordinates = currentPolygon.getOuterBoundary();
        				  else {
        					  coordinates = currentPolygon.getLastInnerBoundary();
        				  }
        				  String coordString = parser.nextText();
        				  // One coordinate per whitespace-separated tuple, as "lon,lat[,alt]"; the
        				  // altitude is ignored. A malformed tuple will make Double.parseDouble
        				  // throw, and that exception is not caught here.
        				  String[] lines = coordString.trim().split("\\s+");
        				  for (String line : lines) {
        					  if (line.length() == 0) continue;
        					  GeodeticCoordinate crd = new GeodeticCoordinate();
        					  int comma = line.indexOf(',');
        					  // A tuple with no comma gives indexOf -1, and substring then throws.
        					  int end = line.indexOf(',', comma+1);
        					  // For the tuple -1.5,52.3,0, comma is 4 and end is 9, which gives
        					  // lon -1.5 and lat 52.3; without an altitude end is -1 and lat runs
        					  // to the end of the tuple.
        					  double lon = Double.parseDouble(line.substring(0,comma));
        					  double lat = Double.parseDouble(end < 0 ? line.substring(comma+1) : line.substring(comma+1, end));
        					  crd.setLatitude(lat);
        					  crd.setLongitude(lon);
        					  coordinates.add(crd);
        				  }
        				  // following coordinates go to the outer boundary until the next innerBoundaryIs
        				  outerBoundary = true;
        			  }
        		  }
        		  break;
        	  case XmlPullParser.END_TAG:
        		  break;
        	  }
              // After nextText the parser sits on the end tag, so next moves past the element that
              // was just consumed.
              eventType = parser.next(); 
          }
      } catch (XmlPullParserException e) {
    	  e.printStackTrace();
    	  place = null;
      } catch (IOException e) {
    	  e.printStackTrace();
    	  place = null;
      }finally{
    	  // The stream is closed here even though the caller opened it, so callers must not reuse
    	  // it.
    	  if(is != null){
    		  try {
				is.close();
			} catch (IOException e) {
			}
    	  }
      }
      return place;                      
    }

	private void addPolygon(KmlPolygon currentPolygon) {
		polygons.add(currentPolygon);
	}

	/**
	 * Tag names the parser matches, ignoring case.
	 */
	private final static String PLACEMARK = "Placemark";
	private final static String NAME = "name";
	private final static String POLYGON = "Polygon";
	private final static String OUTER_BROUNDARY_IS = "outerBoundaryIs";
	private final static String INNER_BROUNDARY_IS = "innerBoundaryIs";
	private final static String COORDINATES = "coordinates";
	private final static String MULTIGEO = "MultiGeometry";
	private final static String LINEARRING = "LinearRing";

}
