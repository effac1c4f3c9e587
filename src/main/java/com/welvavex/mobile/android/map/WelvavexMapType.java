package com.welvavex.mobile.android.map;

/**
 * Class name: WelvavexMapType
 * 
 * Contains all the meta-data that a map type needs. Such meta-data includes name of a map
 * type, its server id, whether it is downloadable, its min and max zooms, and its id
 * for identification.
 */
public class WelvavexMapType {

	private String name;
	private String serverId;
	private char id;
	private int minZoom;
	private int maxZoom;
	private int maxServerZoom;
	private int estimatedTileSizeKb;
	
	/**
	 * Creates a map type with the specified name, ID, and zoom range
	 * 
	 * @param name the human-readable name of the map type (example - "Satellite")
	 * @param serverId the server side map type identifier
	 * @param id the local single-character identifier of the map type
	 * @param minZoom minimum zoom level supported by map type
	 * @param maxZoom maximum zoom level supported by map type
	 */
	public WelvavexMapType(String name, String serverId, char id, int minZoom, int maxZoom) {
		this(name, serverId, id, minZoom, maxZoom, maxZoom, 0);
	}

	/**
	 * Creates a map type with the specified name, ID, and zoom range
	 * 
	 * @param name the human-readable name of the map type (example - "Satellite")
	 * @param serverId the server side map type identifier
	 * @param id the local single-character identifier of the map type
	 * @param minZoom minimum zoom level supported by map type
	 * @param maxZoom maximum zoom level supported by map type
	 * @param estimatedTileSizeKb estimated size in kilobytes for each tile for this map type
	 */
	public WelvavexMapType(String name, String serverId, char id, int minZoom, int maxZoom, int estimatedTileSizeKb) {
		this(name, serverId, id, minZoom, maxZoom, maxZoom, estimatedTileSizeKb);
	}
	
	
	/**
	 * Creates a map type with the specified name, ID, and zoom range
	 * 
	 * @param name the human-readable name of the map type (example - "Satellite")
	 * @param serverId the server side map type identifier
	 * @param id the local single-character identifier of the map type
	 * @param minZoom minimum zoom level supported by map type
	 * @param maxZoom maximum zoom level supported by the renderer
	 * @param maxServerZoom maximum downloadable zoom level on the server
	 * @param estimatedTileSizeKb estimated size in kilobytes for each tile for this map type
	 */
	public WelvavexMapType(String name, String serverId, char id, int minZoom, int maxZoom, int maxServerZoom, int estimatedTileSizeKb) {
		this.name = name;
		this.serverId = serverId;
		this.id = id;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.maxServerZoom = maxServerZoom;
		this.estimatedTileSizeKb = estimatedTileSizeKb;
	}
	
	/**
	 * User friendly name for this map type
	 */
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Server side name for this map type 
	 */
	public String getServerId()
	{
		return this.serverId;
	}
	
	/**
	 * Local single-character identifier for this map type
	 */
	public char getId()
	{
		return this.id;
	}
	
	/**
	 * The min zoom level supported by this map type
	 */
	public int getMinZoom()
	{
		return this.minZoom;
	}
	
	/**
	 * The max zoom level for tiles that can be rendered by the mapping engine
	 */
	public int getMaxZoom()
	{
		return this.maxZoom;
	}
	
	/**
	 * The max zoom level for tiles that can be downloaded from the mapping server
	 */
	public int getMaxServerZoom()
	{
		return this.maxServerZoom;
	}
	
	/**
	 * The number of bytes that can be expected for a typical tile of this type.  The
	 * number is an estimate.
	 */
	public long getEstimatedTileSizeBytes()
	{
		// Multiplied as long, so the number of bytes cannot overflow int; 12 KB gives 12288 bytes.
		return estimatedTileSizeKb * 1024L;
	}
	

	/**
	 * Gets the default map type
	 * @return the default map type
	 */
	public static WelvavexMapType getDefaultMapType()
	{
		// Topo, id 't', zooms 2 to 16 with 25 KB estimated tiles; a new instance each call, so
		// compare with equals, not ==.
		return new WelvavexMapType("Topo", "Topo", 't', 2, 16, 25);
	}
	
	/**
	 * Determines if this map type can be downloaded from the server
	 */
	public boolean isDownloadable()
	{
		// the unknown map layer type with an id of 'u' is never downloaded
		return this.id != 'u';
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if (obj != null) {
			if (obj == this) {
				result = true;
			} else if (obj instanceof WelvavexMapType) {
				// Equality and hashCode use only serverId, so types with the same server id are
				// equal even when their name, id or zoom range differ; a null serverId throws here
				// when compared with another instance.
				result = this.serverId.equals(((WelvavexMapType) obj).serverId);
			}
		}
		
		return result;
	}
	
	@Override
	public String toString() {
		return name;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (serverId == null ? 0 : serverId.hashCode());
		return result;
	}

}
