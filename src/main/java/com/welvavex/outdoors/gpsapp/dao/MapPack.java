/*
 * Describes a downloadable map pack: server and local ids, a latitude/longitude box, the highest
 * zoom level, the map types it covers and download progress counters. Tile queries turn the box
 * into a GeoRegion and pass it to TileSystem, together with maxZoom or a quad key. The arrays from
 * getMapTypeChars, getMinZoomLevels and getMaxZoomLevels line up index by index with mapTypes.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.util.ArrayList;

public class MapPack {
	/*package local*/ long serverId;
	/*package local*/ long id;
	/*package local*/ String clientGuid;
	/*package local*/ long lastUpdated;
	/*package local*/ String name;
	/*package local*/ int maxZoom;
	/*package local*/ double upperLat;
	/*package local*/ double lowerLat;
	/*package local*/ double leftLon;
	/*package local*/ double rightLon;
	/**
	 * Lowest zoom that getMinZoomLevels reports for every map type.
	 */
	public static final int MAP_PACK_MIN_ZOOM = 2;

	/**
	 * Progress counters are only stored through their setters and are not derived from the quad
	 * keys here.
	 */
	private int totalTiles;
	private int downloadedTiles;
	private long packSizeOnDisk;
	/*package local*/ ArrayList<String>mapTypes;
	
	{
		// Initialised for every instance, so addMapType and the per-type arrays work before any
		// setter runs.
		mapTypes = new ArrayList<String>();
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getServerId() {
		return serverId;
	}
	public void setServerId(long serverId) {
		this.serverId = serverId;
	}
	public String getClientGuid() {
		return clientGuid;
	}
	public void setClientGuid(String clientGuid) {
		this.clientGuid = clientGuid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	public int getMaxZoom() {
		return maxZoom;
	}
	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}
	public void setUpperLat(double upperLat) {
		this.upperLat = upperLat;
	}
	public void setLeftLon(double leftLon) {
		this.leftLon = leftLon;
	}
	public void setLowerLat(double lowerLat) {
		this.lowerLat = lowerLat;
	}
	public void setRightLon(double rightLon) {
		this.rightLon = rightLon;
	}

	/**
	 * Builds a new region from the four bounds on each call, so later setter calls take effect
	 * without any cached value.
	 */
	public GeoRegion getGeoRegion(){
		return new GeoRegion( upperLat, lowerLat, rightLon, leftLon);
	}

	public int getTotalTiles() {
		return totalTiles;
	}

	public void setTotalTiles(int totalTiles) {
		this.totalTiles = totalTiles;
	}

	public int getDownloadedTiles() {
		return downloadedTiles;
	}

	public void setDownloadedTiles(int downloadedTiles) {
		this.downloadedTiles = downloadedTiles;
	}

	public long getPackSizeOnDisk() {
		return packSizeOnDisk;
	}

	public void setPackSizeOnDisk(long packSizeOnDisk) {
		this.packSizeOnDisk = packSizeOnDisk;
	}
	
	public ArrayList<String> getMapTypes(){
		return mapTypes;
	}
	
	public void addMapType(String mType){
		mapTypes.add(mType);
	}
	
	public void setMapTypes(ArrayList<String> mTypes){
		this.mapTypes = mTypes;
	}
	
	/**
	 * Replaces the list with the comma-separated parts exactly as given, without trimming: "a, b"
	 * yields "a" and " b".
	 */
	public void setMapTypes(String mTypesCsv){
		this.mapTypes = new ArrayList<String>();
		String[] mTypes = mTypesCsv.split(",");
		for (int i=0;i<mTypes.length;i++){
			this.mapTypes.add(mTypes[i]);
		}		
	}
	
	/**
	 * Fills a new list through TileSystem for the pack's region, up to maxZoom.
	 */
	public ArrayList<String> getQuadKeys() {
		ArrayList<String> quadKeys = new ArrayList<String>();
		TileSystem.getQuadKeysForBounds(getGeoRegion(), maxZoom, quadKeys);
		return quadKeys;
	}
	
	/**
	 * True only if the type is listed and the quad key lies in the pack's region; the type test
	 * runs first and skips the region check when it fails.
	 */
	public boolean containsQuadKeyAndType( String quadKey, String mapType ) {
		return mapTypes.contains(mapType) && TileSystem.containsQuadKey(quadKey, getGeoRegion());
	}
	
	/**
	 * One character per map type from TileSystem, in the same order as mapTypes.
	 */
	public char[] getMapTypeChars(){
		char[] mTypesChars = new char[mapTypes.size()];
		int idx = 0;
		for (String mapType: mapTypes){
			mTypesChars[idx++] = TileSystem.getMapTypeChar(mapType);
		}
		
		return mTypesChars;
	}
	
	/**
	 * For three map types and maxZoom 15 this returns [2, 2, 2], and getMaxZoomLevels returns [15,
	 * 15, 15].
	 */
	public int[] getMinZoomLevels(){
		int[] minZoomLevels = new int[mapTypes.size()];
		for(int i = 0; i< minZoomLevels.length; i++){
			minZoomLevels[i] = MAP_PACK_MIN_ZOOM;
		}
		return minZoomLevels;
	}

	public int[] getMaxZoomLevels(){
		int[] maxZoomLevels = new int[mapTypes.size()];
		for(int i = 0; i< maxZoomLevels.length; i++){
			maxZoomLevels[i] = maxZoom;
		}
		return maxZoomLevels;
	}
	
}
