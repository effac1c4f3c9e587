/*
 * Defines the one-byte type tags that prefix serialized objects, and converts numeric and time
 * values to and from the scaled ints sent on the wire. isKnownType checks a tag against a fixed
 * table, and verifyType consumes a tag from a stream and checks it. Each serialize/deserialize
 * pair scales by the same factor in opposite directions, truncating toward zero on the way out.
 */
package com.welvavex.mobile.network;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class Serialization {
	public static final byte TYPE_UNKNOWN = 0;
	public static final byte TYPE_TRIP = 1;
	public static final byte TYPE_TRACK = 2;
	public static final byte TYPE_POINT = 3;
	public static final byte TYPE_POINT_OF_INTEREST = 4;
	public static final byte TYPE_MEDIA = 5;
	public static final byte TYPE_EOF = (byte)(-1);
	public static final byte TYPE_ROUTE = 20;
	public static final byte TYPE_WAYPOINT = 21;
    public static final byte TYPE_PRIVATE_MESSAGE = 7;
	public static final byte TYPE_TRIP_SOURCE = 9;
	public static final byte TYPE_MAP_TILE = 10;
	public static final byte TYPE_KEYVALUE_PAIR = 11;
	public static final byte TYPE_CURRENT_WEATHER = 12;
	public static final byte TYPE_WEATHER_FORECAST = 13;
	public static final byte TYPE_LOCATION = 14;
	public static final byte TYPE_IDPAIR = 15;
	public static final byte TYPE_INAPP_PURCHASE = 16;
	public static final byte TYPE_INAPP_PRODUCT = 17;
	public static final byte TYPE_INAPP_TRIP_PRODUCT = 18;
	public static final byte TYPE_HOURLY_WEATHER_FORECAST = 19;
    public static final byte TYPE_PLACE = 22;
    public static final byte TYPE_PRECISION_LOCATION = 23;
	
	/**
	 * These are the tags isKnownType accepts; TYPE_UNKNOWN (0) is not among them, so
	 * isKnownType(0) returns false.
	 */
	private static int[] objectTypes = {
		-1, 1, 2, 3, 4, 5, 20, 21, 7, 9, 10, 11, 12, 13, 14,
		15, 16, 17, 18, 19, 20, 21, 22, 23,
	};
	
	public static boolean isKnownType(int objectType) {
		boolean typeResult = false;
		for(int i = 0; i < objectTypes.length; i++) {
			if(objectType == objectTypes[i]) {
				typeResult = true;
				break;
			}
		}
				
		return typeResult;
	}

	public static void verifyType(DataInputStream dis, int checkType) throws IOException {
		// The byte is consumed whether or not it matches, and it is sign-extended before the
		// compare, so a TYPE_EOF byte read as -1 equals a checkType of -1.
		byte type = dis.readByte();
		if(type != checkType) {
			throw new IOException("Incoming data type (" + type + ") does not match what was expected (" + checkType + ")");
		}
	}
	
	public static int serializeCoordinate(final double coordinate) {
		// Keeps seven decimal places: 51.5 becomes 515000000. The cast truncates, and a magnitude
		// above about 214.7 saturates at the int limit.
		return (int)(coordinate * (double)10000000);
	}
	
	public static double deserializeCoordinate(final int coordinate) {
		return ((double)coordinate / (double)10000000);
	}
	
	public static int serializeDistance(final double value) {
		return (int)(value * (double)10);
	}
	
	public static double deserializeDistance(final int value) {
		return ((double)value / (double)10);
	}
	
	public static int serializeSpeed(final double value) {
		return (int)(value / 0.36);
	}
	
	public static double deserializeSpeed(final int value) {
		return ((double)value * 0.36); 
	}
	
	public static int serializeTime(final long milliseconds) {
		// Keeps whole seconds only: 1999 ms becomes 1, which deserializeTime returns as 1000 ms.
		// The 1000L multiplier keeps the reverse step in long arithmetic.
		return ((int)(milliseconds / 1000.0));
	}
	
	public static long deserializeTime(final int seconds) {
		return (seconds * 1000L);
	}
	
	public static int serializeWeight(final double value) {
		return (int)(value * (double)10);
	}
	
	public static double deserializeWeight(final int value) {
		return ((double)value / (double)10);
	}
}
