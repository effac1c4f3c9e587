/*
 * Splits a USNG string into grid zone, 100 km square letters and grid digits, or holds those three
 * parts when given directly.
 */
package com.welvavex.mobile.geodetic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class USNGCoordinate {

	private String gzd;
	private String oneHundredKMeterSquareID;
	private String gridCoodinates;
	
	/**
	 * String of usng coordinates
	 * @param usngString
	 * @throws IllegalCoordinateFormatException
	 */
	public USNGCoordinate(String usngString) throws IllegalCoordinateFormatException
	{
		String[] usngComponents = USNGCoordinate.parseUSNGString(usngString);
		this.gzd = usngComponents[0];
		this.oneHundredKMeterSquareID = usngComponents[1];
		this.gridCoodinates = usngComponents[2];		
	}
	
	public USNGCoordinate(String gzd, String oneHundredKMeterSquareID, String gridCoodinates)
	{
		this.gzd = gzd;
		this.oneHundredKMeterSquareID = oneHundredKMeterSquareID;
		this.gridCoodinates = gridCoodinates;
	}
	
	public static String[] parseUSNGString(String usngString) throws IllegalCoordinateFormatException
	{
		// Needs two digits and a letter, then two letters, then digits optionally followed by a
		// second digit group, in any letter case. A space, underscore, comma or hyphen may
		// separate parts. "18SUJ 23480 06470" gives "18S", "UJ" and "23480 06470", keeping the
		// inner separator, and a one-digit zone does not match.
		Pattern usngPattern = Pattern.compile(
				"^(\\d{2}[[a-z][A-Z]])[ _,-]?([[a-z][A-Z]]{2})[ _,-]?(\\d+([ _,-]?\\d+)?)$", 
				Pattern.CASE_INSENSITIVE);
		
		// Surrounding whitespace is ignored; a null string throws NullPointerException.
		Matcher matcher = usngPattern.matcher(usngString.trim());
		
		if (!matcher.find()){
			throw new IllegalCoordinateFormatException(usngString);
		}
		
		String[] components = {matcher.group(1), matcher.group(2), matcher.group(3)};
		return components;
	}
	
	public String getGZD() {
		return gzd;
	}

	public String getOneHundredKMeterSquareID() {
		return oneHundredKMeterSquareID;
	}

	public String getGridCoodinates() {
		return gridCoodinates;
	}
}
