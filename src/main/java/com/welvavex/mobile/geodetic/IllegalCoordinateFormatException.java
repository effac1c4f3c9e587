/*
 * Exception that holds the coordinate text that could not be parsed, and reports that text as not
 * readable as USNG.
 */
package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.WelvavexException;

import java.io.Serializable;

public class IllegalCoordinateFormatException extends WelvavexException implements Serializable {
    
	private static final long serialVersionUID = -2494712099708055946L;
	
	private String illegalFormatCoordinates;
    
    public IllegalCoordinateFormatException(String illegalFormatCoordinates) {
        this.illegalFormatCoordinates = illegalFormatCoordinates;
    }
    
    public String getMessage() {
        // The message is built on each call, so a null text shows as "null".
        return "% can't parse " + illegalFormatCoordinates + " as USNG format";
    }
    
    
}
