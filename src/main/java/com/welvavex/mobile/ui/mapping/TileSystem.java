package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Web Mercator tile system helpers: pixel/tile/QuadKey conversions and map type lookups.
 */
public abstract class TileSystem {

	private static final double EarthRadius = 6378137;
	/**
	 * The latitude where the Mercator map becomes square. Clipping here keeps y within 0 to 1 and
	 * the log finite near the poles.
	 */
	private static final double MinLatitude = -85.05112878;
	private static final double MaxLatitude = 85.05112878;
	private static final double MinLongitude = -180;
	private static final double MaxLongitude = 180;

	/**
	 * The two maps must stay inverses of each other, so a new map type goes into both.
	 */
	private static HashMap<Character, String> mapTypeStrings = new HashMap<Character, String>();
	private static HashMap<String, Character> mapTypeChars;

	public static final int TileSize = 256;

	static {
		mapTypeStrings.put('a', "Aerial");
		mapTypeStrings.put('i', "AerialNAIP");
		mapTypeStrings.put('h', "Hybrid");
		mapTypeStrings.put('t', "Topo");
		mapTypeStrings.put('r', "Terrain");
		mapTypeStrings.put('p', "PublicLandUse");
		mapTypeStrings.put('l', "LakeContours");
		mapTypeStrings.put('c', "OpenCycleMap");
		mapTypeStrings.put('o', "OpenStreetMap");
		mapTypeStrings.put('b', "PublicLandOverlay");
		mapTypeStrings.put('z', "ForestRoads");
		mapTypeStrings.put('d', "WeatherDopplerRadar");
		mapTypeStrings.put('q', "WeatherCanadaDopplerRadar");
		mapTypeStrings.put('e', "WeatherIrSatellite");
		mapTypeStrings.put('w', "WeatherCurrentWindSpeed");
		mapTypeStrings.put('f', "WeatherCurrentTemperature");
		mapTypeStrings.put('g', "WeatherOceanTemperature");
		mapTypeStrings.put('u', "Plat");
		mapTypeStrings.put('k', "Outdoors");

		mapTypeChars = new HashMap<String, Character>();
		mapTypeChars.put("Aerial", 'a');
		mapTypeChars.put("AerialNAIP", 'i');
		mapTypeChars.put("Hybrid", 'h');
		mapTypeChars.put("Topo", 't');
		mapTypeChars.put("Terrain", 'r');
		mapTypeChars.put("PublicLandUse", 'p');
		mapTypeChars.put("LakeContours", 'l');
		mapTypeChars.put("OpenCycleMap", 'c');
		mapTypeChars.put("OpenStreetMap", 'o');
		mapTypeChars.put("PublicLandOverlay", 'b');
		mapTypeChars.put("ForestRoads", 'z');
		mapTypeChars.put("WeatherDopplerRadar", 'd');
		mapTypeChars.put("WeatherCanadaDopplerRadar", 'q');
		mapTypeChars.put("WeatherIrSatellite", 'e');
		mapTypeChars.put("WeatherCurrentWindSpeed", 'w');
		mapTypeChars.put("WeatherCurrentTemperature", 'f');
		mapTypeChars.put("WeatherOceanTemperature", 'g');
		mapTypeChars.put("Plat", 'u');
		mapTypeChars.put("Outdoors", 'k');
	}

	/// <summary>
	/// Clips a number to the specified minimum and maximum values.
	/// </summary>
	/// <param name="n">The number to clip.</param>
	/// <param name="minValue">Minimum allowable value.</param>
	/// <param name="maxValue">Maximum allowable value.</param>
	/// <returns>The clipped value.</returns>
	private static double Clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}
	
	/// <summary>
    /// Determines the map width and height (in pixels) at a specified level
    /// of detail.
    /// </summary>
    /// <param name="levelOfDetail">Level of detail, from 1 (lowest detail)
    /// to 23 (highest detail).</param>
    /// <returns>The map width and height in pixels.</returns>
	public static long MapSize(int levelOfDetail) {
	    // The width doubles per level: level 1 is 512 and level 23 is 2^31, which needs a long.
	    // 2^31 - 1 still fits an int pixel.
	    return 256L << levelOfDetail;
	}

	/// <summary>
	/// Determines the ground resolution (in meters per pixel) at a specified
	/// latitude and level of detail.
	/// </summary>
	/// <param name="latitude">Latitude (in degrees) at which to measure the
	/// ground resolution.</param>
	/// <param name="levelOfDetail">Level of detail, from 1 (lowest detail)
	/// to 23 (highest detail).</param>
	/// <returns>The ground resolution, in meters per pixel.</returns>
	public static double GroundResolution(double latitude, int levelOfDetail) {
	    latitude = Clip(latitude, MinLatitude, MaxLatitude);
	    // At the equator and level 1 this is 2π × 6378137 / 512 ≈ 78271.5 m per pixel, shrinking
	    // with cos(latitude).
	    double r = Math.cos(latitude * Math.PI / 180.0) * 2.0 * Math.PI * EarthRadius / MapSize(levelOfDetail);
	    return r;
	}

	/// <summary>
    /// Determines the map scale at a specified latitude, level of detail,
    /// and screen resolution.
    /// </summary>
    /// <param name="latitude">Latitude (in degrees) at which to measure the
    /// map scale.</param>
    /// <param name="levelOfDetail">Level of detail, from 1 (lowest detail)
    /// to 23 (highest detail).</param>
    /// <param name="screenDpi">Resolution of the screen, in dots per inch.</param>
    /// <returns>The map scale, expressed as the denominator N of the ratio 1 : N.</returns>
	public static double MapScale(double latitude, int levelOfDetail, int screenDpi) {
    	// 0.0254 m per inch turns meters per pixel at screenDpi into the scale denominator.
    	return GroundResolution(latitude, levelOfDetail) * screenDpi / 0.0254;
	}

    /// <summary>
    /// Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
    /// into pixel XY coordinates at a specified level of detail.
    /// </summary>
    /// <param name="latitude">Latitude of the point, in degrees.</param>
    /// <param name="longitude">Longitude of the point, in degrees.</param>
    /// <param name="levelOfDetail">Level of detail, from 1 (lowest detail)
    /// to 23 (highest detail).</param>
    /// <returns>PixelXY of the point</returns>
    public static Pixel LatLongToPixelXY(double latitude, double longitude, int levelOfDetail) {
    	latitude = Clip(latitude, MinLatitude, MaxLatitude);
    	longitude = Clip(longitude, MinLongitude, MaxLongitude);

    	double x = (longitude + 180) / 360;
    	double sinLatitude = Math.sin(latitude * Math.PI / 180);
    	// x runs from 0 at -180 to 1 at 180. y is 0.5 at the equator and shrinks northward.
    	double y = 0.5 - MathUtil.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

    	long mapSize = MapSize(levelOfDetail);
    	// Adding 0.5 rounds before the int cast. The clip keeps longitude 180 (x = 1) on the last
    	// pixel: at level 1, 512.5 becomes 511.
    	int pixelX = (int) (Clip(x * mapSize + 0.5, 0, mapSize - 1));
    	int pixelY = (int) (Clip(y * mapSize + 0.5, 0, mapSize - 1));

    	return new Pixel(pixelX, pixelY);
    }


    /// <summary>
	/// Converts a pixel from pixel XY coordinates at a specified level of detail
	/// into latitude/longitude WGS-84 coordinates (in degrees).
	/// </summary>
	/// <param name="pixelX">X coordinate of the point, in pixels.</param>
	/// <param name="pixelY">Y coordinates of the point, in pixels.</param>
	/// <param name="levelOfDetail">Level of detail, from 1 (lowest detail)
	/// to 23 (highest detail).</param>
	/// <returns>The latitude and longitude of the point, in degrees.</returns>
	public static GeodeticCoordinate PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail) {
		double mapSize = MapSize(levelOfDetail);
		double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);

		double latitude = 90 - 360 * MathUtil.atan(MathUtil.exp(-y * 2 * Math.PI)) / Math.PI;
		double longitude = 360 * x;
		
		return new GeodeticCoordinate(latitude, longitude);
	}


    /// <summary>
    /// Converts pixel XY coordinates into tile XY coordinates of the tile containing
    /// the specified pixel.
    /// </summary>
    /// <param name="pixelX">Pixel X coordinate of the point.</param>
    /// <param name="pixelY">Pixel Y coordinates of the point.</param>
    /// <returns>Tile X and Y</returns>
    public static int[] PixelXYToTileXY(int pixelX, int pixelY) {
    	// Division truncates: pixel 300 is in tile 1. Pixels from LatLongToPixelXY are never
    	// negative.
    	int tileX = pixelX / TileSize;
    	int tileY = pixelY / TileSize;
    	return new int[] {tileX, tileY};
    }


    /// <summary>
    /// Converts tile XY coordinates into pixel XY coordinates of the upper-left pixel
    /// of the specified tile.
    /// </summary>
    /// <param name="tileX">Tile X coordinate.</param>
    /// <param name="tileY">Tile Y coordinates.</param>
    /// <returns>Pixel X and Y</returns>
    public static int[] TileXYToPixelXY(int tileX, int tileY) {
    	// At level 23 the largest tile, 2^23 - 1, times 256 still fits an int.
    	int pixelX = tileX * TileSize;
    	int pixelY = tileY * TileSize;
    	return new int[] {pixelX, pixelY};
    }


	/// <summary>
    /// Converts tile XY coordinates into a QuadKey at a specified level of detail.
    /// </summary>
    /// <param name="tileX">Tile X coordinate.</param>
    /// <param name="tileY">Tile Y coordinates.</param>
    /// <param name="levelOfDetail">Level of detail, from 1 (lowest detail)
    /// to 23 (highest detail).</param>
    /// <returns>A string containing the QuadKey.</returns>
    public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
    	// Digits go from the most significant bit down, each being the x bit plus 2 times the y
    	// bit. tileX 3, tileY 5, level 3 give "213". The length equals levelOfDetail, and level 0
    	// gives "".
    	StringBuffer quadKey = new StringBuffer();
    	for (int i = levelOfDetail; i > 0; i--) {
    		char digit = '0';
    		int mask = 1 << (i - 1);
    		if ((tileX & mask) != 0) {
    			digit++;
    		}
    		if ((tileY & mask) != 0) {
    			digit++;
    			digit++;
    		}
    		quadKey.append(digit);
    	}
    	return quadKey.toString();
    }

    /// <summary>
    /// Converts a QuadKey into tile XY coordinates.
    /// </summary>
    /// <param name="quadKey">QuadKey of the tile.</param>
    /// <returns>Tile X, tile Y and the level of detail.</returns>
    public static int[] QuadKeyToTileXY(String quadKey) {
    	int tileX = 0;
    	int tileY = 0;
    	int quadKeySize = quadKey.length();
    	// Reverses TileXYToQuadKey. The key length is the level, returned as the third element,
    	// and "" gives {0, 0, 0}. Any character other than 0 to 3 throws.
    	for (int i = quadKeySize; i > 0; i--) {
    		int mask = 1 << (i - 1);
    		switch (quadKey.charAt(quadKeySize - i)) {
    			case '0':
    				break;

    			case '1':
    				tileX |= mask;
    				break;

    			case '2':
    				tileY |= mask;
    				break;

    			case '3':
    				tileX |= mask;
    				tileY |= mask;
    				break;

    			default:
    				throw new IllegalArgumentException("Invalid QuadKey digit sequence.");
    		}
    	}
    	return new int[] {tileX, tileY, quadKeySize};
    }


    /**
     * A char plus a String concatenates, so 'a' and "213" give "a213".
     */
    public static String GetTileName(String quadKey, char mapType) {
    	return mapType + quadKey;
    }

    public static String getTileUrl(String quadKey, char mapType) {
    	String mapTypeString = getMapTypeString(mapType);
    	return "Method=Mapping.GetTile" + "&quadKey=" + quadKey + "&mapType=" + mapTypeString;
    }

	/**
	 * Unknown characters fall back to "Streets", matching the 's' that getMapTypeChar returns for
	 * unknown names.
	 */
	public static String getMapTypeString(char mapType) {
    	String mapTypeString = mapTypeStrings.get(new Character(mapType));
    	if (mapTypeString == null) {
			mapTypeString = "Streets";
		}
    	return mapTypeString;
	}

	public static char getMapTypeChar(String mapType) {
    	Character mapTypeChar = mapTypeChars.get(mapType);
    	if (mapTypeChar == null) {
    		mapTypeChar = new Character('s');
    	}
    	return mapTypeChar.charValue();
	}

	/**
	 * True when the key's tile lies in the tile rectangle covering bounds at the key's own level.
	 * Edges are inclusive, so tiles only partly inside also count.
	 */
	public static boolean containsQuadKey(String quadKey, GeoRegion bounds) {
		boolean containsQuad = false;

		//Get TileXYZ for the QuadKey
		int[] tileXYZ = TileSystem.QuadKeyToTileXY(quadKey);
		int compareTileX = tileXYZ[0];
		int compareTileY = tileXYZ[1];
		int compareTileZ = tileXYZ[2];

		//Translate boundary latitude and longitudes to pixel  XY coordinates at the given zoom
		Pixel nePixel = LatLongToPixelXY(bounds.getNorthBoundary(), bounds.getEastBoundary(), compareTileZ);
		Pixel swPixel = LatLongToPixelXY(bounds.getSouthBoundary(), bounds.getWestBoundary(), compareTileZ);

		//Translate boundary pixel XY coordinates to tile XY coordinates
		int neTileX = (int) Math.floor(nePixel.x / TileSystem.TileSize);
		// North has the smaller pixel y, so rows run from neTileY to swTileY. Pixels are never
		// negative here, so integer division already floors.
		int neTileY = (int) Math.floor(nePixel.y / TileSize);
		int swTileX = (int) Math.floor(swPixel.x / TileSize);
		int swTileY = (int) Math.floor(swPixel.y / TileSize);

		//if the tile XY coord of the QuadKey is within the boundary tile XY coord's then the QuadKey is found
		//to be within the boundary
		if ((swTileX <= compareTileX && compareTileX <= neTileX) && neTileY <= compareTileY
				&& compareTileY <= swTileY) {
			containsQuad = true;
		}

		return containsQuad;
	}

	public static int getQuadKeysForBounds(GeoRegion bounds, int upperZoom, ArrayList<String> quadKeysContainer) {
		int tileCount = 0;

		if (bounds.getWestBoundary() > bounds.getEastBoundary()) {
			// at this point we know we are dealing with a region that crosses the +/-180 longitude --> the date line.
			// Only the larger side of the region is kept.
			double degreesEast = 180 - bounds.getWestBoundary();
			// West greater than east means the region crosses ±180, and only the larger side is
			// kept. West 170, east -160 give degreesEast 10 and degreesWest 20, so the else branch
			// keeps -160 with -179.9 as the other edge.
			double degreesWest = 180 - Math.abs(bounds.getEastBoundary());
			if (degreesEast > degreesWest) {
				//more degrees going West for the west boundary, so we split the part at the east end
				bounds = new GeoRegion(bounds.getNorthBoundary(), bounds.getSouthBoundary(), 179.9, bounds.getWestBoundary());
			} else {
				//more degrees going East for the east boundary, so we split the part at the west end
				bounds = new GeoRegion(bounds.getNorthBoundary(), bounds.getSouthBoundary(), bounds.getEastBoundary(), -179.9);
			}
		}

		int lowerZoom = 1;

		int additionalTiles = 0;

		// Zoom levels 1 to upperZoom are summed: whole-world bounds with upperZoom 2 give 4 + 16 =
		// 20. The count grows even with a null container, so passing null only counts.
		for (int z = lowerZoom; z <= upperZoom; z++) {
			//Translate boundary latitude and longitudes to pixel  XY coordinates at the given zoom
			Pixel nePixel;
			Pixel swPixel;
			nePixel = TileSystem.LatLongToPixelXY(bounds.getNorthBoundary(), bounds.getEastBoundary(), z);
			swPixel = TileSystem.LatLongToPixelXY(bounds.getSouthBoundary(), bounds.getWestBoundary(), z);

			//Translate boundary pixel XY coordinates to tile XY coordinates
			int neTileX = (int) Math.floor(nePixel.x / TileSize);
			int neTileY = (int) Math.floor(nePixel.y / TileSize);
			int swTileX = (int) Math.floor(swPixel.x / TileSize);
			int swTileY = (int) Math.floor(swPixel.y / TileSize);

			//Widen the tile range by additionalTiles in each direction, clamped to the map
			neTileX = (int)Math.min(MathUtil.pow(2.0, z)-1, (neTileX + additionalTiles));
			// With additionalTiles 0 this only clamps to the 0 to 2^z - 1 tile range.
			neTileY = Math.max(0, (neTileY - additionalTiles));
			swTileX = Math.max(0, (swTileX - additionalTiles));
			swTileY = (int)Math.min(MathUtil.pow(2.0, z)-1, (swTileY + additionalTiles));

			for (int x = swTileX; x <= neTileX; x++) {
				for (int y = neTileY; y <= swTileY; y++) {
					tileCount++;
					if (quadKeysContainer != null) {

						quadKeysContainer.add(TileSystem.TileXYToQuadKey(x, y, z));
					}
				}
			}
			
		}

		return tileCount;
	}
	
	
	public static int findTilesInRectangle(double lat1, double lon1, double lat2, double lon2, double lat3, double lon3, double lat4, double lon4, int maxZoomLevel, int minZoomLevel, Vector quadkeys) {
		int count = 0;
		double m1 = 0, m2 = 0, m3 = 0, m4 = 0;
		
		for (int z = minZoomLevel; z <= maxZoomLevel; z++) {
			Pixel p1 = LatLongToPixelXY(lat1, lon1, z);
			Pixel p2 = LatLongToPixelXY(lat2, lon2, z);
			Pixel p3 = LatLongToPixelXY(lat3, lon3, z);
			Pixel p4 = LatLongToPixelXY(lat4, lon4, z);
			
			
			// Slopes of edges p1-p2, p2-p3, p3-p4 and p4-p1. A vertical edge keeps the slope from
			// before, which is 0 at first. Two coinciding corners skip this zoom level and move on
			// to the next.
			if (p1.x - p2.x != 0) {
				m1 = (double) (p1.y - p2.y) / (double) (p1.x - p2.x);
			} else {
				if (p1.y - p2.y == 0) {
					continue;
				}
			}
			if (p2.x - p3.x != 0) {
				m2 = (double) (p2.y - p3.y) / (double) (p2.x - p3.x);
			} else {
				if (p2.y - p3.y == 0) {
					continue;
				}
			}
			if (p3.x - p4.x != 0) {
				m3 = (double) (p3.y - p4.y) / (double) (p3.x - p4.x);
			} else {
				if (p3.y - p4.y == 0) {
					continue;
				}
			}
			if (p4.x - p1.x != 0) {
				m4 = (double) (p4.y - p1.y) / (double) (p4.x - p1.x);
			} else {
				if (p4.y - p1.y == 0) {
					continue;
				}
			}

			
			int minX = Math.min(p1.x, Math.min(p2.x, Math.min(p3.x, p4.x)));
			int minY = Math.min(p1.y, Math.min(p2.y, Math.min(p3.y, p4.y)));
			int maxX = Math.max(p1.x, Math.max(p2.x, Math.max(p3.x, p4.x)));
			int maxY = Math.max(p1.y, Math.max(p2.y, Math.max(p3.y, p4.y)));
			//Axis-aligned rectangle: walk the tile columns between min and max X.
			//Bounds lying exactly on a tile edge are pulled inward by half a tile.
			if (m1 == 0) {
				// Taken whenever m1 is 0: p1-p2 horizontal, or p1-p2 vertical with no earlier
				// slope. A bound on a multiple of TileSize is the first pixel of the next tile,
				// and moving it back half a tile keeps that tile out. For example, minY 100, maxY
				// 512 becomes 384, row 1 instead of 2.
				int halfTileSize = TileSize / 2;
				if (maxY % TileSize == 0) {
					if (maxY - halfTileSize > minY) {
						maxY -= halfTileSize;
					}
					else {
						maxY = minY;
					}
				}
				if (maxX % TileSize == 0) {
					if (maxX - halfTileSize > minX) {
						maxX -= halfTileSize;
					}
					else {
						maxX = minX;
					}
				}
				// Steps a tile at a time, then lands exactly on maxX so the last column is always
				// visited.
				for (int xLine = minX; xLine <= maxX;) {
					count += addTilesBetweenYonX(minY, maxY, xLine, z, quadkeys);
					
					if (xLine + TileSize < maxX) {
						xLine += TileSize;
					}
					else if (xLine < maxX) {
						xLine = maxX;
					}
					else {
						break;
					}
				}
				
			} 
			else {
				// rotated rectangle
				int minXLine = (minX / TileSize + 1) * TileSize;
				// minXLine is the first tile boundary strictly right of minX, and maxXLine the
				// last one strictly left of maxX. minX 100, maxX 700 give 256 and 512. With minX
				// 300, maxX 400 there is none (512 > 256), so one column covers the shape.
				int maxXLine = ((int) Math.ceil((double) maxX
						/ (double) TileSize) - 1)
						* TileSize;

				if (minXLine > maxXLine) {
					count += addTilesBetweenYonX(minY, maxY, minX, z, quadkeys);
				} else {

					Pixel[] points = new Pixel[4];
					points[0] = p1;
					points[1] = p2;
					points[2] = p3;
					points[3] = p4;

					// get the points where Y is max and where Y is min
					Pixel bottomCorner = findPointInArrayByY(maxY, points);
					Pixel topCorner = findPointInArrayByY(minY, points);
					
					int lowestTraversedY = maxY;
					int highestTraversedY = minY;

					int lastYMin = 0, lastYMax = 0;
					boolean lastYBoundsAvailable = false;

					// First we add tiles along vertical lines
					for (int xLine = minXLine; xLine <= maxXLine; xLine += TileSize) {
						int[] yInts = new int[4];
						// Each entry is where the line through one edge crosses xLine. For a
						// convex quadrilateral the two middle values after sorting, yInts[1] and
						// yInts[2], are its top and bottom at xLine.
						yInts[0] = (int) ((xLine - p1.x) * m1 + p1.y);
						yInts[1] = (int) ((xLine - p2.x) * m2 + p2.y);
						yInts[2] = (int) ((xLine - p3.x) * m3 + p3.y);
						yInts[3] = (int) ((xLine - p4.x) * m4 + p4.y);

						// insertion sort this array
						for (int i = 1; i < yInts.length; i++) {
							int tmp = yInts[i];
							int j = i - 1;
							while (j >= 0 && yInts[j] > tmp) {
								yInts[j + 1] = yInts[j];
								j--;
							}
							yInts[j + 1] = tmp;
						}

						count += addTilesBetweenYonX(yInts[1], yInts[2], xLine,
								z, quadkeys);
						
						
						// The first boundary also fills the column to its left. After that, the
						// left column only gets rows the edge climbed (before the top corner) or
						// dropped (before the bottom corner) since the previous boundary, because
						// the rest was added from that line.
						if (!lastYBoundsAvailable) {
							count += addTilesBetweenYonX(yInts[1], yInts[2], xLine - TileSize,
									z, quadkeys);
							lastYBoundsAvailable = true;
						}
						else {
							if (xLine <= topCorner.x) {
								if (yInts[1] < lastYMin - TileSize) {
									count += addTilesBetweenYonX(yInts[1], lastYMin,
											xLine - TileSize, z, quadkeys);
								}
								else if (yInts[1] < lastYMin) {
									count += addTilesBetweenYonX(yInts[1], yInts[1],
											xLine - TileSize, z, quadkeys);
								}
							}
							if (xLine <= bottomCorner.x) {
								if (yInts[2] > lastYMax + TileSize) {
									count += addTilesBetweenYonX(lastYMax, yInts[2],
											xLine - TileSize, z, quadkeys);
								}
								else if (yInts[2] > lastYMax) {
									count += addTilesBetweenYonX(yInts[2], yInts[2],
											xLine - TileSize, z, quadkeys);
								}
							}
						}
						
						lastYMin = yInts[1];
						if (xLine < topCorner.x) {
							lowestTraversedY = yInts[1];
						}
						lastYMax = yInts[2];
						if (xLine < bottomCorner.x) {
							highestTraversedY = yInts[2];
						}
					}
					
					//If lowestTraversedY / TileSize > minY / TileSize,
					//then we need to add the top horizontal line
					if (lowestTraversedY / TileSize > minY / TileSize) {
						// Reached when the rows sampled left of the top corner never got to the
						// corner's tile row, so the corner tile is added on its own.
						int[] tileCoords = PixelXYToTileXY(topCorner.x, topCorner.y);
						if (quadkeys != null) {
							addTile(tileCoords[0], tileCoords[1], z, quadkeys);
						}
						count += 1;
					}
					
					//if highestTraversedY / TileSize < maxY / TileSize,
					//then we need to add the bottom horizontal line
					if (highestTraversedY / TileSize < maxY / TileSize) {
						int[] tileCoords = PixelXYToTileXY(bottomCorner.x, bottomCorner.y);
						if (quadkeys != null) {
							addTile(tileCoords[0], tileCoords[1], z, quadkeys);
						}
						count += 1;
					}
				}
			}
		}

		return count;
	}
	private static int addTilesBetweenYonX(int minY, int maxY, int x, int z,
			Vector quadKeys) {
		int count = 0;

		// Both ends are inclusive. If minY falls in a later row than maxY, nothing is added. Tiles
		// are counted even when quadKeys is null.
		int[] tileCoords = PixelXYToTileXY(x, minY);
		int[] tileCoordsUpperBound = PixelXYToTileXY(x, maxY);

		while ((tileCoords[1]) <= tileCoordsUpperBound[1]) {
			if (quadKeys != null) {
				addTile(tileCoords[0], tileCoords[1], z, quadKeys);
			}
			count++;
			tileCoords[1]++;
		}

		return count;
	}


	private static void addTile(int tileX, int tileY, int z,
			Vector quadKeys) {
		
		String quadKey = TileSystem.TileXYToQuadKey(tileX, tileY, z);

		quadKeys.addElement(quadKey);

	}

	/**
	 * Returns null when no corner has that y. The callers pass minY or maxY taken from the same
	 * points, so one always matches.
	 */
	private static Pixel findPointInArrayByY(int y, Pixel[] points) {
		for (int i = 0; i < points.length; i++) {
			if (points[i].y == y) {
				return points[i];
			}
		}
		return null;
	}
	
	public static int getTileCountEstimate(double lat1, double lon1, double lat2, double lon2, double lat3, double lon3,
			int maxZoomLevel, int minZoomLevel) {
		int estimate = 0;
		
		for (int z = minZoomLevel; z <= maxZoomLevel; z++) {
			
			// A zoom of 0 stops the loop, so a minZoomLevel of 0 yields 0.
			if (z == 0) {
				break;
			}
			
			Pixel p1 = LatLongToPixelXY(lat1, lon1, z);
			Pixel p2 = LatLongToPixelXY(lat2, lon2, z);
			Pixel p3 = LatLongToPixelXY(lat3, lon3, z);
			
			// The long casts keep squared pixel differences from overflowing at high zoom. Each
			// side gets one TileSize added, so a 256 by 256 pixel square gives 2 × 2 = 4 tiles.
			double rectWidth = Math.sqrt(
					((long) (p2.x- p1.x) * (long)(p2.x - p1.x)) + 
					((long) (p2.y - p1.y) * (long)(p2.y - p1.y))) +
					TileSize;
			
			double rectHeight = Math.sqrt(
					((long)(p3.x - p2.x) * (long)(p3.x - p2.x)) + 
					((long)(p3.y - p2.y) * (long)(p3.y - p2.y))) +
					TileSize;
			
			double widthOverTileSize = rectWidth / TileSize;
			double heightOverTileSize = rectHeight / TileSize;
			
			double rectOverTile = widthOverTileSize * heightOverTileSize;
			
			if (rectOverTile > 1) {
				estimate += (int) Math.ceil(rectOverTile);
			}
			else {
				estimate += (int) rectOverTile;
			}
		}
		
		return estimate;
	}
	
	

}
