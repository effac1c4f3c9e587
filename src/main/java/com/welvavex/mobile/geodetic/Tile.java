package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;

/**
 * A quad key is an alphanumeric string where the more characters in the string
 * the more specific the tile position in the world. One character would be the
 * level 1 tile, two would be level 2, etc.
 * 
 *         +---------+---------+---------+
 *  Tile	|    0    |    1    |    x    |
 *  	    +---------+---------+---------+
 * TileY	|    2    |    3    |    y    |
 *      	+---------+---------+---------+
 *         TileX    TileX+1   TileX+2
 */
public final class Tile {
	
	/**
	 * x and y are tile indices at levelOfDetail, not pixel positions.
	 */
	private final int x;
	private final int y;
	private final int levelOfDetail;
	
	/**
	 * @param x
	 * @param y
	 * @param levelOfDetail
	 */
	public Tile(int x, int y, int levelOfDetail) {
		this.x = x;
		this.y = y;
		this.levelOfDetail = levelOfDetail;
	}
	
	/**
	 * Creates a tile that contains the lat, lon
	 * @param lat
	 * @param lon
	 * @param levelOfDetail
	 */
	public Tile(double lat, double lon, int levelOfDetail) {		
		Pixel pixel =
			TileSystem.LatLongToPixelXY(lat, lon, levelOfDetail);
		// Tile indices come from pixel positions; at a given level each tile spans the pixel range
		// that TileXYToPixelXY returns for it.
		int[] xy = TileSystem.PixelXYToTileXY(pixel.x, pixel.y);
		x = xy[0];
		y = xy[1];
		this.levelOfDetail = levelOfDetail;
	}
	
	public Tile(String quadKey){
		int[] xyl = TileSystem.QuadKeyToTileXY(quadKey);
		x = xyl[0];
		y = xyl[1];
		levelOfDetail = xyl[2];
	}
	
	/**
	 * @return the tile X
	 */
	public int x() {
		return x;
	}
	/**
	 * @return the tile Y
	 */
	public int y() {
		return y;
	}

	/**
	 * @return the level of detail
	 */
	public int getLevelOfDetail() {
		return levelOfDetail;
	}
	

	/**
	 * @return the quad key of this tile
	 */
	public String getQuadKey() {
		return TileSystem.TileXYToQuadKey(x, y, levelOfDetail); 
	}
	
	/**
	 * Creates the parent tile 
	 * @return the parent tile
	 */
	public Tile getParentTile(){
		// Halving the indices gives the enclosing tile one level up. Calling this at level 0 gives
		// level -1; nothing here guards against it.
		return new Tile(x / 2, y / 2, levelOfDetail - 1);
	}

	/**
	 * @return the tile lat, lon center
	 */
	public GeodeticCoordinate getLatLonCenter(){
		int[] pixel =
			TileSystem.TileXYToPixelXY(x, y);
		// Adds 128 to reach the tile's middle, which assumes 256-pixel tiles with TileXYToPixelXY
		// returning the top-left corner.
		pixel[0] += 128;
		pixel[1] += 128;
		return TileSystem.PixelXYToLatLong(pixel[0], pixel[1], levelOfDetail);
	}






}
