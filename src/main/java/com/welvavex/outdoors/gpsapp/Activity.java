/*
 * Holds one activity's id, display name, icon name, pace flag, usage count and ordered trip
 * fields, and persists the fields and count as one text record per activity, shaped
 * "activityId,fieldId,...;usage", in the store named by ActivityManager.ACTIVITY_FIELD_STORE.
 * setFields writes that record, updating the one getActivityRecordId finds or adding a new one.
 * getFields reads it on the first call and afterwards re-fetches each held field from
 * TripFieldManager. Instances also act as the comparator that orders activities by usage.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.util.Comparator;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

public class Activity implements Comparator{

	private int id;
	private String name;
	private String activityIconName;
	private boolean usesPace;
	private Vector fields;
	/**
	 * Changed in memory only; it reaches the store on the next setFields call.
	 */
	private int usageCounter;
	
	public Activity(String name, int id, boolean usesPace) {
		this(name, "", id, usesPace);
	}
	
	public Activity(String name, String iconName, int id, boolean usesPace) {
		this.usesPace = usesPace;
		this.id = id;
		this.name = name;
		this.activityIconName = iconName;
	}
	
	public boolean usesPace() {
		return usesPace;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setUsage(int usage) {
		usageCounter = usage;
	}
	
	/**
	 * The in-memory list is replaced before the store is touched, so a failed write is only logged
	 * and the new fields still apply.
	 */
	public void setFields(Vector fields) {
		this.fields = fields;

		RecordStore fieldRecords = null;
		try {
			fieldRecords = Application.getPlatformProvider().openRecordStore(ActivityManager.ACTIVITY_FIELD_STORE, true);
			// Example: id 3, fields 11, 1 and 5, usage 2 give "3,11,1,5,"; the trailing comma is
			// removed and ";2" appended, giving "3,11,1,5;2". With no fields the result is "3;2".
			StringBuffer myFields = new StringBuffer(getId() + ",");
			for (int i=0; i<fields.size(); i++) {
				TripField currentField = (TripField)fields.elementAt(i);
				myFields.append(currentField.getId() + ",");
			}
			
			if (myFields.length() > 0) {
				myFields.deleteCharAt(myFields.length() - 1);
			}
			myFields.append(";"+usageCounter);
			byte[] fieldBytes = myFields.toString().getBytes();
			// Updating a matching record, or else adding one, keeps one record per activity.
			int activityRecordId = getActivityRecordId(fieldRecords);
			if (activityRecordId != -1) {
				fieldRecords.setRecord(activityRecordId, fieldBytes, 0, fieldBytes.length);
			}
			else {
				fieldRecords.addRecord(fieldBytes, 0, fieldBytes.length);
			}
		}
		catch (Exception e) {
			Debug.debugWrite("Failed to persist trip fields to record store");
		}
		finally {
			if (fieldRecords != null) {
				try {
					fieldRecords.closeRecordStore();
				}
				catch (Exception e) {
					//nothing to do here
				}
			}
		}
	}
	
	public Vector getFields() {
		if (fields==null) {
			//first time asking
			RecordStore fieldRecords = null;
			try {
				fieldRecords = Application.getPlatformProvider().openRecordStore(ActivityManager.ACTIVITY_FIELD_STORE, true);
				int activityRecordId = getActivityRecordId(fieldRecords);
				if(activityRecordId != -1) {
					fields = new Vector();
					// Drops the ";usage" part and splits the ids; index 0 is the activity id, so
					// the loop starts at 1, and ids of -1 are skipped.
					Vector<String> fieldIds = TextUtil.split(TextUtil.split(new String(fieldRecords.getRecord(activityRecordId)), ";").elementAt(0), ",");
					for (int i=1; i<fieldIds.size(); i++) {
						int fieldId = Integer.parseInt(fieldIds.elementAt(i));
						if (fieldId != -1) {
							fields.addElement(TripFieldManager.getFieldById(fieldId));
						}
					}
				}
				else {
					//no stored fields for this activity, use the defaults
					fields = ActivityManager.getDefaultFields(getId());
				}
			}
			catch (Exception e) {
				// Any read or parse failure, such as a malformed record, falls back to the
				// defaults for this id.
				fields = ActivityManager.getDefaultFields(getId());
				Debug.debugWrite("Error while getting trip fields from RMS");
			}
			finally {
				if (fieldRecords != null) {
					try {
						fieldRecords.closeRecordStore();
					}
					catch (Exception e) {
						//do nothing
					}
				}
			}
		}
		else {
			// Re-fetches each held field by id so callers get TripFieldManager's current
			// instances.
			Vector newTripFields = new Vector(fields.size());
			for (int i=0; i<fields.size(); i++) {
				TripField field = (TripField)fields.elementAt(i);
				newTripFields.addElement(TripFieldManager.getFieldById(field.getId()));
			}
			fields = newTripFields;
		}
		return fields;
	}
	
	/**
	 * Returns the id of the first record whose text before the first comma equals this activity's
	 * id, or -1 if none. A record without a comma is matched on the text before its semicolon.
	 */
	private int getActivityRecordId(RecordStore fieldRecords) throws Exception {
		int recordId = -1;
		RecordEnumeration re = null;
		try {
			re = fieldRecords.enumerateRecords(false);
			while (re.hasNextElement()) {
				int currentRecordId = re.nextRecordId();
				String fieldData = new String(fieldRecords.getRecord(currentRecordId));
				int idEnd = fieldData.indexOf(",");
				if (idEnd == -1) {
					idEnd = fieldData.indexOf(";");
				}
				// Throws if the text has neither separator or a non-numeric id; setFields and
				// getFields catch it.
				int activityId = Integer.parseInt(fieldData.substring(0,idEnd));
				if (activityId == getId()) {
					recordId = currentRecordId;
					//we found our id, so break out of loop now
					break;
				}
			}
		}
		finally {
			if (re != null) {
				re.destroy();
			}
		}
		return recordId;
	}

	/**
	 * Compare the activity usage between two activities.
	 *  
	 */
	public int compareTo(Object obj1, Object obj2) {
		// Negative when obj1 has the larger count: usages 5 and 2 give 2 - 5 = -3.
		return ((Activity)obj2).usageCounter - ((Activity)obj1).usageCounter;
	}
	
	public void incrementUsage() {
		usageCounter++;
	}
	
	public String getImagePath() {
		return activityIconName;
	}
}
