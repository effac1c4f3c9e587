/*
 * Static registry of trip display fields, looked up by the integer IDs below. setFields sorts the
 * given vector by field name and keeps it, so lookups, value setters and resets all act on that
 * one shared vector. getFieldById scans it linearly, and the setters go through it to reach a
 * field.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.Sort;

import java.util.Vector;

public class TripFieldManager {

	public static final int TOTAL_TIME_ID = 1;
	public static final int RESTING_TIME_ID = 2;
	public static final int ACTIVE_TIME_ID = 3;
	public static final int UNACCOUNTED_TIME_ID = 4;
	public static final int SPEED_ID = 5;
	public static final int PACE_ID = 6;
	public static final int AVG_SPEED_ID = 7;
	public static final int AVG_PACE_ID = 8;
	public static final int MAX_SPEED_ID = 9;
	public static final int CALORIES_ID = 10;
	public static final int DISTANCE_ID = 11;
	public static final int ACTIVE_DISTANCE_ID = 12;
	public static final int LAP_TIME_ID = 13;
	public static final int LAP_DISTANCE_ID = 14;
	public static final int ACTIVE_LAP_DISTANCE_ID = 15;
	public static final int LAP_AVG_SPEED_ID = 16;
	public static final int PREV_LAP_TIME_ID = 17;
	public static final int PREV_LAP_DISTANCE_ID = 18;
	public static final int PREV_LAP_AVG_SPEED_ID = 19;
	public static final int LAP_COUNT_ID = 20;
	public static final int ELEVATION_ID = 21;
	public static final int ELEVATION_GAIN_ID = 22;
	public static final int ELEVATION_LOSS_ID = 23;
	public static final int ELEVATION_CHANGE_ID = 24;
	public static final int DIRECTION_ID = 25;
	public static final int TRACK_POINTS_ID = 26;
	public static final int TIME_OF_DAY_ID = 27;
	public static final int DIST_NEXT_POINT_ID = 28;
	public static final int DIR_NEXT_POINT_ID = 29;
	public static final int BEAR_NEXT_POINT_ID = 30;
	public static final int DIST_TO_END_ID = 31;
	public static final int LOCATION_ID = 32;
	public static final int HEADING_ID = 33;
	public static final int ROUTE_POINTS = 34;
	public static final int ELEVATION_GAIN_LOSS_ID = 35;
	public static final int MODE_ID = 36;
	public static final int ACCURACY_ID = 37;
	
	/**
	 * Shared by every caller; empty until setFields installs a list.
	 */
	protected static Vector<TripField> fields = new Vector<TripField>();

	/**
	 * Returns the first field with the id; an unknown id yields a new detached field with id -1
	 * and empty strings, so callers never get null.
	 */
	public static TripField getFieldById(int id){
		TripField field = null;
		TripField curField;
		
		for (int i = 0; i<fields.size(); i++){
			curField = fields.elementAt(i);
			if (curField.getId() == id){
				field = curField;
				break;
			}
		}
		
		if (field == null)
			field = new TripField(-1, "", "");
			
		return field;
	}

	/**
	 * The null check never fails since getFieldById substitutes a placeholder, so the result is
	 * true for every id; a value for an unknown id goes to that placeholder and is not kept.
	 */
	public static boolean setValueForField(int id, String value, String label){
		TripField field;
		boolean setOK = false;
		
		field = getFieldById(id);
		
		if (field != null){
			field.setValue(value, label);
			setOK = true;
		}
		
		return setOK;
	}
	
	/**
	 * Same as the labelled form but sets only the value.
	 */
	public static boolean setValueForField(int id, String value){
		TripField field;
		boolean setOK = false;
		
		field = getFieldById(id);
		
		if (field != null){
			field.setValue(value);
			setOK = true;
		}
		
		return setOK;
	}
	
	/**
	 * Puts the "----" placeholder into each registered field's value.
	 */
	public static void resetAllValues() {
		for(int i=0; i<fields.size(); i++){
			fields.elementAt(i).setValue("----");
		}
		
	}
	
	/**
	 * Sorts the passed vector by name with Sort.sort and then stores that same vector, not a copy.
	 */
	public static void setFields(Vector<TripField> fields){
		Sort.sort(fields, new FieldComparator());
		
		TripFieldManager.fields = fields;
	}
	
	public static Vector<TripField> getFields(){
		return fields;
	}
	
	/**
	 * Orders fields by name with String.compareTo, which compares character codes and so is
	 * case-sensitive.
	 */
	private static class FieldComparator implements Comparator{

		@Override
		public int compareTo(Object arg0, Object arg1) {
			TripField field0 = (TripField)arg0;
			TripField field1 = (TripField)arg1;
			
			return field0.getName().compareTo(field1.getName());
		}
		
	}

	

}
