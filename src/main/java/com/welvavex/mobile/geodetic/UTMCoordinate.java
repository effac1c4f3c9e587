/*
 * Holds a UTM position as text: easting, northing and a grid zone made of a number with an
 * optional trailing letter. Output pads both values to seven digits.
 */
package com.welvavex.mobile.geodetic;

public class UTMCoordinate {
	private String easting;
	private String northing;
	private String gridZone;
	private String hemisphere;
	private boolean useMGRSBandLetter = false;
	
	public UTMCoordinate(String easting, String northing, String gridZone)
	{
		this.easting = easting;
		this.northing = northing;
		this.gridZone = gridZone;
	}
	
	public boolean isUseMGRSBandLetter() {
		return useMGRSBandLetter;
	}

	public void setUseMGRSBandLetter(boolean useMGRSBandLetter) {
		this.useMGRSBandLetter = useMGRSBandLetter;
	}

	/**
	 * An explicitly set hemisphere wins. Otherwise the trailing zone letter is returned, converted
	 * through GeodeticUtil when useMGRSBandLetter is set, and the result is null when the zone is
	 * all digits or absent.
	 */
	public String getHemisphere() {
		String hemisphere = null;
		if (this.hemisphere != null){
			hemisphere = this.hemisphere;
		} else {
			 if (this.gridZone != null){
			 	hemisphere = getRow();
			 	if (useMGRSBandLetter && hemisphere != null){
			 		hemisphere = "" + GeodeticUtil.mgrsBandLetter2Hemisphere(hemisphere.charAt(0));
			 	}
			 }
		}
		return hemisphere;
	}

	public void setHemisphere(String hemisphere) {
		this.hemisphere = hemisphere;
	}

	public String getEasting() {
		return easting;
	}

	public String getGridZone() {
		return gridZone;
	}
	
	/**
	 * "18T" gives "T", and "33" gives null.
	 */
	public String getRow() {
		return gridZone.matches("^\\d+$") ? null : String.valueOf(gridZone.charAt(gridZone.length() - 1));
	}
	 
	 public int getColumn() {
		 // "18T" and "18" both give 18; a zone without leading digits throws
		 // NumberFormatException.
		 return gridZone.matches("^\\d+$") ? Integer.parseInt(gridZone) : Integer.parseInt(gridZone.substring(0, gridZone.length() - 1));
	 }

	public String getNorthing() {
		return northing;
	}

	@Override
	public String toString() {
		return gridZone + " " +  formatUTM(easting, 7)
				+ "E " + formatUTM(northing, 7) + "N";
	}
	
	/**
	 * Left-pads with zeros up to digits characters, so "583960" becomes "0583960"; longer strings
	 * are returned unchanged.
	 */
	public static String formatUTM(String utm, int digits){
		String result = utm;
		while(result.length() < digits){
			result = "0" + result;
		}
		return result;
	}
	
	/**
	 * With a space separator this matches toString, for example "18T 0583960E 4507523N".
	 */
	public String formatUTMCoordinate(String zoneAndEastingSeparator){
		return gridZone + zoneAndEastingSeparator + formatUTM(easting, 7)
				+ "E" + zoneAndEastingSeparator + formatUTM(northing, 7) + "N";
	}
	
	public String formatUTMCoordinate(){
		return formatUTMCoordinate(" ");
	}
}
