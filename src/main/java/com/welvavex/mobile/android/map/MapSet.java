package com.welvavex.mobile.android.map;

import android.util.Xml;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.ArrayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.osmdroid.util.GeoPoint;
import org.xmlpull.v1.XmlPullParser;

/**
 * Entity class representing a mapset/map bundle
 */
@SuppressWarnings("rawtypes")
public class MapSet implements Comparable {
	/**
	 * Denotes this mapset is being "unlinked" from the device. It is being
	 * removed
	 */
	public static final int FLAG_DELETING = 1;

	/**
	 * Pattern for the LastUpdated timestamp, in java.text.SimpleDateFormat syntax, e.g.
	 * 2013-03-25T14:26:51.
	 */
	public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss";

	public static final int FLAG_SET_TBL_AUTOMATIC = 0;

	private long id;
	/**
	 * -1 means no value has been assigned; every constructor also resets it to -1.
	 */
	private long dmbId = -1;
	/** The name of the set (display name) */
	private String name;
	/**
	 * Access rights for each map type. Key is character representation of map
	 * type, value is boolean specifying whether full access to this map type
	 * and all its zoom levels is allowed.
	 */
	private final HashMap<Character, Boolean> mapTypeAccessRightMap = new HashMap<Character, Boolean>();
	/**
	 * The bounding rectangle.
	 */
	private GeoPoint[] boundingRect;
	/** The mapType (e.g. m, a, etc) */
	private char[] mapTypes; 
	/** Min zoom level array (in the order of the associated map type array) */
	private int[] minZoomLevels;
	/** Max zoom level array (in the order of the associated map type array) */
	private int[] maxZoomLevels;

	/**
	 * Forces us to download a new tile instead of using the cached version. In
	 * normal preview behavior, this should always be false.
	 */
	boolean forceDownloadNewTile;

	// Fields from the wizard "xml" file

	private String desc;
	/**
	 * productId and placeId use -1 for "not set", as set in every constructor.
	 */
	private int productId;
	private int placeId;
	private String placeCode;
	private String placeType;
	private String secret;

	/** Place code of the parent set */
	private String parentPlaceCode;
	private String filename;
	/** Last modified date of the map file */
	private long lastModified;
	/** Date when the map file was downloaded */
	private long downloadDate;
	
	private GeoRegion geoRegion;
	
	/** 
	 * Flag indicating whether this set holds data in the old format
	 */
	private boolean isOldData;

	/**
	 * Empty set with all numeric identifiers at their "not set" values; map types stay null until
	 * set.
	 */
	public MapSet() {
		productId = -1;
		placeId = -1;
		dmbId = -1;
		lastModified = 0;
		downloadDate = 0;
	}

	public MapSet(long id, String name, boolean forceDownloadNewTile) {
		productId = -1;
		placeId = -1;
		dmbId = -1;
		lastModified = 0;
		downloadDate = 0;
		this.id = id;
		this.name = name;
		this.forceDownloadNewTile = forceDownloadNewTile;
	}

	/**
	 * Grants the same access right to every map type. The arrays are stored as given, not copied,
	 * so later changes by the caller show through. The zoom arrays are expected to line up index
	 * by index with mapTypes.
	 */
	public MapSet(String name, GeoPoint[] boundingRect, char[] mapTypes,
			int[] minZoomLevels, int[] maxZoomLevels, boolean hasAccessRight) {
		productId = -1;
		placeId = -1;
		dmbId = -1;
		lastModified = 0;
		downloadDate = 0;
		this.name = name;
		this.boundingRect = boundingRect;
		this.minZoomLevels = minZoomLevels;
		this.maxZoomLevels = maxZoomLevels;
		this.mapTypes = mapTypes;
		// A repeated map type char keeps a single entry in the access map.
		for (char mapType : mapTypes) {
			mapTypeAccessRightMap.put(mapType, hasAccessRight);
 		}
	}

	/**
	 * Constructor that sets the access right when both mapTypes and
	 * accessRightMap are given. A null access right array denies access to
	 * every map type.
	 */
	public MapSet(String name, GeoPoint[] boundingRect, char[] mapTypes,
			int[] minZoomLevels, int[] maxZoomLevels, boolean[] accessRightArray) {
		// TODO : These lines are common with the above constructor. 
		productId = -1;
		// The default values here must stay in step with the other constructors.
		placeId = -1;
		dmbId = -1;
		lastModified = 0;
		downloadDate = 0;
		
		this.name = name;
		this.boundingRect = boundingRect;
		this.minZoomLevels = minZoomLevels;
		this.maxZoomLevels = maxZoomLevels;
		this.mapTypes = mapTypes;
		// When accessRightArray is given, it must be at least as long as mapTypes, with one entry
		// per index.
		for (int i = 0; i < mapTypes.length; i++) {
			char mapType = mapTypes[i];
			boolean accessRight = accessRightArray == null ? false
					: accessRightArray[i];
			mapTypeAccessRightMap.put(mapType, accessRight);
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDmbId() {
		return dmbId;
	}

	public void setDmbId(long dmbId) {
		this.dmbId = dmbId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPlaceCode() {
		return placeCode;
	}

	public void setPlaceCode(String placeCode) {
		this.placeCode = placeCode;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getDownloadDate() {
		return downloadDate;
	}

	public void setDownloadDate(long downloadDate) {
		this.downloadDate = downloadDate;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getPlaceType() {
		return placeType;
	}

	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public String getParentPlaceCode() {
		return parentPlaceCode;
	}

	public void setParentPlaceCode(String placeCode) {
		this.parentPlaceCode = placeCode;
	}
	
	public GeoRegion getGeoRegion() {
		return geoRegion;
	}

	public void setGeoRegion(GeoRegion geoRegion) {
		this.geoRegion = geoRegion;
	}

	public boolean isOldData() {
		return this.isOldData;
	}

	public void setOldData(boolean isOldData) {
		this.isOldData = isOldData;
	}

	/**
	 * Returns the live map rather than a copy, so callers that change it change this set's rights.
	 */
	public HashMap<Character, Boolean> getAccessRightMap() {
		return mapTypeAccessRightMap;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public GeoPoint[] getBoundingRect() {
		return boundingRect;
	}

	public void setBoundingRect(GeoPoint[] boundingRect) {
		this.boundingRect = boundingRect;
	}

	public char[] getMapTypes() {
		return mapTypes;
	}

	public int[] getMinZoomLevels() {
		return minZoomLevels;
	}

	public void setMinZoomLevels(int[] minZoomLevels) {
		this.minZoomLevels = minZoomLevels;
	}

	public int[] getMaxZoomLevels() {
		return maxZoomLevels;
	}

	public void setMaxZoomLevels(int[] maxZoomLevels) {
		this.maxZoomLevels = maxZoomLevels;
	}

	/**
	 * A set with no base map types is treated as an overlay-only bundle. mapTypes must have been
	 * set first.
	 */
	public boolean isOverlayBundle() {
		return mapTypes.length == 0;
	}

	/**
	 * Returns true when the map is empty, because no entry denies access.
	 */
	public boolean hasFullAccess() {
		for (boolean accessRight : mapTypeAccessRightMap.values()) {
			if (!accessRight) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when the map is empty.
	 */
	public boolean hasPartialAccess() {
		for (boolean accessRight : mapTypeAccessRightMap.values()) {
			if (accessRight) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasAccessRightForMapType(char mapType) {
		Boolean accessRight = mapTypeAccessRightMap.get(mapType);
		// A map type with no entry counts as no access.
		return accessRight != null ? accessRight.booleanValue() : false;
	}

	/**
	 * Rebuilds the map from mapTypes, so entries added earlier for other types are dropped.
	 * mapTypes must not be null.
	 */
	public void setFullAccessRight(boolean fullAccessRight) {
		mapTypeAccessRightMap.clear();
		for (char mapType : mapTypes)
			mapTypeAccessRightMap.put(mapType, fullAccessRight);
	}

	/** Update access rights for individual map type. */
	public void setAccessRightForMapType(char mapType, boolean hasAccessRight) {
		// Adds or overwrites one entry. The type does not have to be present in mapTypes.
		mapTypeAccessRightMap.put(mapType, hasAccessRight);
	}

	/** Merges the specified access rights into own access rights. */
	public void mergeAccessRightMap(
			HashMap<Character, Boolean> newAccessRightMap) {
		// Incoming entries replace existing entries for the same map type. Other entries are kept.
		mapTypeAccessRightMap.putAll(newAccessRightMap);
	}

	/**
	 * Replaces all current entries. Later changes to the argument do not affect this set.
	 */
	public void copyAccessRightMap(
			HashMap<Character, Boolean> accessRightMapToCopy) {
		mapTypeAccessRightMap.clear();
		mapTypeAccessRightMap.putAll(accessRightMapToCopy);
	}

	/**
	 * A null argument leaves the current rectangle unchanged. Each point is cloned and its
	 * altitude copied onto the clone.
	 */
	public void copyBoundingRect(GeoPoint[] boundingRectToCopy) {
		if (boundingRectToCopy != null) {
			boundingRect = new GeoPoint[boundingRectToCopy.length];
			for (int i = 0; i < boundingRectToCopy.length; i++) {
				GeoPoint gp = boundingRectToCopy[i];
				GeoPoint point = (GeoPoint) gp.clone();
				point.setAltitude(gp.getAltitude());
				boundingRect[i] = point;
			}
		}
	}

	/**
	 * Makes independent copies of all three arrays. A null accessRightToCopy denies access to
	 * every type. The map is cleared first, so only the copied types remain.
	 */
	public void copyMapTypesAndZoomLevels(char[] mapTypesToCopy,
			int[] minZoomLevelRangeToCopy, int[] maxZoomLevelRangeToCopy, boolean[] accessRightToCopy) {
		// Map type and access rights. 
		mapTypeAccessRightMap.clear();
		mapTypes = new char[mapTypesToCopy.length];
		for (int i=0; i<mapTypesToCopy.length; ++i) {
			char mapType = mapTypesToCopy[i];
			mapTypes[i] = mapType;
			boolean accessRight = accessRightToCopy == null ? false
					: accessRightToCopy[i];
			mapTypeAccessRightMap.put(mapType, accessRight);
		}
		
		// Min zoom levels. 
		minZoomLevels = new int[minZoomLevelRangeToCopy.length];
		for (int i=0; i<minZoomLevelRangeToCopy.length; ++i)
			minZoomLevels[i] = minZoomLevelRangeToCopy[i];

		// Max zoom levels. 
		maxZoomLevels = new int[maxZoomLevelRangeToCopy.length];
		for (int i=0; i<maxZoomLevelRangeToCopy.length; ++i)
			maxZoomLevels[i] = maxZoomLevelRangeToCopy[i];
	}
	
	/**
	 * Stores the arrays as given. accessRightArray must not be null and must be at least as long
	 * as mapTypes.
	 */
	public void setMapTypesAndZoomLevels(char[] mapTypes,
			int[] minZoomLevels, int[] maxZoomLevels, boolean[] accessRightArray) {
		this.minZoomLevels = minZoomLevels;
		this.maxZoomLevels = maxZoomLevels;
		this.mapTypes = mapTypes;
		mapTypeAccessRightMap.clear();
		for (int i=0; i<mapTypes.length; ++i) {
			char mapType = mapTypes[i];
			boolean accessRight = accessRightArray[i];
			mapTypeAccessRightMap.put(mapType, accessRight);
		}
	}

	/**
	 * Must assign mapTypes before setFullAccessRight, which rebuilds rights from that field.
	 */
	public void setMapTypesAndZoomLevels(char[] mapTypes,
			int[] minZoomLevels, int[] maxZoomLevels, boolean fullAccessRight) {
		this.minZoomLevels = minZoomLevels;
		this.maxZoomLevels = maxZoomLevels;
		this.mapTypes = mapTypes;
		setFullAccessRight(fullAccessRight);
	}

	@Override
	public String toString() {
		// The output includes secret, so it should be kept in mind wherever this string is logged.
		return "MapSet [id=" + id + ", name=" + name + ", AccessRightMap=" + getAccessRightMapString()
				+ ", boundingRect=" + Arrays.toString(boundingRect)
				+ ", mapTypes=" + Arrays.toString(mapTypes) + ", minZoomLevels="
				+ Arrays.toString(minZoomLevels) + ", maxZoomLevels="
				+ Arrays.toString(maxZoomLevels) + ", forceDownloadNewTile="
				+ forceDownloadNewTile + ", desc=" + desc + ", productId="
				+ productId + ", placeId=" + placeId + ", placeCode="
				+ placeCode + ", secret=" + secret + "]";
	}

	@Override
	public int compareTo(Object another) {
		// Orders sets by display name only, so sets with equal names compare as 0.
		return name.compareTo(((MapSet) another).getName());
	}

	/** Get the string representation of access right map. */
	private String getAccessRightMapString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		boolean appendComma = false;
		// HashMap iteration order is unspecified, so the order of entries in this string can vary.
		for (Character ch : mapTypeAccessRightMap.keySet()) {
			if (appendComma) {
				sb.append(",");
			} else {
				appendComma = true;
			}
			sb.append("<").append(ch).append(",")
					.append(mapTypeAccessRightMap.get(ch)).append(">");
		}
		sb.append("]");
		return sb.toString();
	}

	/** Check whether the overlay map type is available in this {@link MapSet}. */
	public boolean hasMapOverlay(char overlayChar) {
		boolean hasMapOverlay = false;
		for (char mapType : mapTypes) {
			if (mapType == overlayChar) {
				hasMapOverlay = true;
				break;
			}
		}
		return hasMapOverlay;
	}
	
	/**
	 * Expands this MapSet by the specified MapSet.
	 * <p/>
	 * No downloads are triggered.
	 */
	public void expand(MapSet mapSet) {
		// Zoom levels and map types. 
		setMinZoomLevels(ArrayUtil.expandArray(getMinZoomLevels(), mapSet.getMinZoomLevels()));
		setMaxZoomLevels(ArrayUtil.expandArray(getMaxZoomLevels(), mapSet.getMaxZoomLevels()));
		mapTypes = ArrayUtil.expandArray(getMapTypes(), mapSet.getMapTypes());
		
		// Access right information
		mergeAccessRightMap(mapSet.getAccessRightMap());
	}

	/**
	 * Reads a MapSet from a metadata XML file.
	 * 
	 * @param metadataXml
	 *            : the metadata XML file
	 * @return MapSet : a new MapSet() object, or null if the file is missing
	 */
	public static MapSet from(File metadataXml) {
		// A null file yields null, as does a missing file. The opened stream is handed to
		// from(InputStream).
		try {
			if(metadataXml != null){
				FileInputStream stream = new FileInputStream(metadataXml);
				try {
					return from(stream);
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Copies the geometry and map type arrays. The access map is first filled with denials and
	 * then replaced by copyAccessRightMap. forceDownloadNewTile, id and geoRegion are not carried
	 * over.
	 */
	public static MapSet from(MapSet fromMapSet){
		MapSet newMapSet = new MapSet();
		newMapSet.setName(fromMapSet.getName());
		newMapSet.copyBoundingRect(fromMapSet.getBoundingRect());
		newMapSet.copyMapTypesAndZoomLevels(fromMapSet.getMapTypes(),
				fromMapSet.getMinZoomLevels(), fromMapSet.getMaxZoomLevels(), null);
		newMapSet.setDesc(fromMapSet.getDesc());
		newMapSet.setFilename(fromMapSet.getFilename());
		newMapSet.setPlaceId(fromMapSet.getPlaceId());
		newMapSet.setPlaceCode(fromMapSet.getPlaceCode());
		newMapSet.setPlaceType(fromMapSet.getPlaceType());
		newMapSet.setProductId(fromMapSet.getProductId());
		newMapSet.setDmbId(fromMapSet.getDmbId());
		newMapSet.setSecret(fromMapSet.getSecret());
		newMapSet.copyAccessRightMap(fromMapSet.getAccessRightMap());
		newMapSet.setLastModified(fromMapSet.getLastModified());
		newMapSet.setDownloadDate(fromMapSet.getDownloadDate());
		newMapSet.setParentPlaceCode(fromMapSet.getParentPlaceCode());
		newMapSet.setOldData(fromMapSet.isOldData());
		return newMapSet;
	}

	/**
	 * Creates a MapSet instance from the given input stream containing XML data.
	 * Returns null if the data cannot be parsed.
	 * <p/>
	 * The XML data should be of the following format. 
	 * 
	 * <pre>
	 * {@code
	 * <MapPackMetaData>
		<Name>San Francisco</Name>
		<LastUpdated>2013-03-25T14:26:51</LastUpdated>
		<Region>UnitedStates</Region>
		<PlaceCode>sf</PlaceCode>
		<Description>San Francisco</Description>
		<ProductId>6</ProductId>
		<Secret>1</Secret>
		<MapTypeSettings>
		<MapTypeSetting>
		<MapType>sw_map</MapType>
		<MinZoom>3</MinZoom>
		<MaxZoom>17</MaxZoom>
		</MapTypeSetting>
		<MapTypeSetting>
		<MapType>sw_aer</MapType>
		<MinZoom>2</MinZoom>
		<MaxZoom>17</MaxZoom>
		</MapTypeSetting>
		<MapTypeSetting>
		<MapType>sw_odata</MapType>
		<MinZoom>3</MinZoom>
		<MaxZoom>17</MaxZoom>
		</MapTypeSetting>
		</MapTypeSettings>
		<LatLongs>
		<BottomLat>36.607861480713155</BottomLat>
		<TopLat>38.52621917725518</TopLat>
		<RightLng>-121.17282014466053</RightLng>
		<LeftLng>-125.25420429106258</LeftLng>
		</LatLongs>
		<MapPackDb>na_sf_map_pack.db3</MapPackDb>
		</MapPackMetaData>
	 * }
	 * </pre>
	 */
	public static MapSet from(InputStream inputStream) {

		MapSet metaDataMapSet = null;
		// Bounds default to 0 when their tags are absent.
		double bottomLat = 0, topLat = 0, rightLng = 0, leftLng = 0;

		try {

			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(inputStream, null);

			int eventType = parser.getEventType();

			// Collects one setting per closed MapTypeSetting element. The map types are turned
			// into arrays only at the end of MapPackMetaData.
			ArrayList<MapPackManager.MapTypeSetting> mapTypeSettingList = new ArrayList<MapPackManager.MapTypeSetting>(1);
			MapPackManager.MapTypeSetting mapTypeSetting = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				String name = null;

				switch (eventType) {

				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					name = parser.getName();

					// Tag names are matched without regard to case. Any tag seen before
					// MapPackMetaData opens is ignored.
					if (name.equalsIgnoreCase("MapPackMetaData")) {
						metaDataMapSet = new MapSet();
					} else if (name.equalsIgnoreCase("Name")) {
						if (metaDataMapSet != null) {
							metaDataMapSet.setName(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("PlaceCode")) {
						if (metaDataMapSet != null) {
							metaDataMapSet.setPlaceCode(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("Description")) {
						if (metaDataMapSet != null) {
							metaDataMapSet.setDesc(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("ProductId")) {
						if (metaDataMapSet != null) {
							// A non-numeric value throws, and the catch below turns the whole
							// result into null.
							metaDataMapSet.setProductId(Integer.parseInt(parser.nextText()));
						}
					} else if (name.equalsIgnoreCase("Secret")) {
						if (metaDataMapSet != null) {
							metaDataMapSet.setSecret(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("MapTypeSetting")) {
						if (metaDataMapSet != null) {
							// A new setting replaces the previous one. Zoom and type values only
							// apply while a setting exists.
							mapTypeSetting = new MapPackManager.MapTypeSetting();
						}
					} else if (name.equalsIgnoreCase("MaxZoom")) {
						
						if (metaDataMapSet != null && mapTypeSetting != null) {
							mapTypeSetting.maxZoom = Integer.parseInt(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("MinZoom")) {
						
						if (metaDataMapSet != null && mapTypeSetting != null) {
							mapTypeSetting.minZoom = Integer.parseInt(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("MapType")) {
						
						if (metaDataMapSet != null && mapTypeSetting != null) {
							
							mapTypeSetting.mapType = parser.nextText();
						}
					} else if (name.equalsIgnoreCase("PlaceID")) {
						if (metaDataMapSet != null) {
							metaDataMapSet.setPlaceId(Integer.parseInt(parser.nextText()));
						}
					} else if (name.equalsIgnoreCase("PlaceType")) {
						if (metaDataMapSet != null) {
							metaDataMapSet.setPlaceType(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("BottomLat")) {
						if (metaDataMapSet != null) {
							bottomLat = Double.parseDouble(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("TopLat")) {
						if (metaDataMapSet != null) {
							topLat = Double.parseDouble(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("RightLng")) {
						if (metaDataMapSet != null) {
							rightLng = Double.parseDouble(parser.nextText());
						}
					} else if (name.equalsIgnoreCase("LeftLng")) {
						if (metaDataMapSet != null) {
							leftLng = Double.parseDouble(parser.nextText());
						}
					} 

					break;

				case XmlPullParser.END_TAG:
					name = parser.getName();
					// The last setting object stays non-null after it is added, so a later
					// MapTypeSetting end tag with no new start would add it again.
					if (name.equalsIgnoreCase("MapTypeSetting")) {
						if (metaDataMapSet != null && mapTypeSetting != null) {
							mapTypeSettingList.add(mapTypeSetting);
						}
					} else if (name.equalsIgnoreCase("MapPackMetaData")) {
						if (metaDataMapSet != null) {						
							// For the example document, three settings give types {map, aerial,
							// odata chars}, min {3,2,3} and max {17,17,17}, each by index.
							char[] mapTypes = new char[mapTypeSettingList.size()];
							int[] minZoomLeves = new int[mapTypeSettingList.size()];
							int[] maxZoomLeves = new int[mapTypeSettingList.size()];
								
							for (int i = 0; i < mapTypeSettingList.size(); i++) {
								mapTypeSetting = mapTypeSettingList.get(i);
								mapTypes[i] = TileSystem.getMapTypeChar(mapTypeSetting.mapType);
								minZoomLeves[i] = mapTypeSetting.minZoom;
								maxZoomLeves[i] = mapTypeSetting.maxZoom;
							}
							
							// Metadata files always grant full access to every listed map type.
							metaDataMapSet.setMapTypesAndZoomLevels(mapTypes, minZoomLeves, maxZoomLeves, true);
							
							// The GeoRegion argument order is top, bottom, right, left, e.g.
							// 38.53, 36.61, -121.17, -125.25 for the sample.
							metaDataMapSet.setGeoRegion(new GeoRegion(topLat, bottomLat, rightLng, leftLng));
						}
					}
					break;
				}

				eventType = parser.next();

			}
		} catch (Exception e) {
			// Any parse or number format failure discards the partly built set.
			metaDataMapSet = null;
			e.printStackTrace();
		}

		return metaDataMapSet;
	}
	
}
