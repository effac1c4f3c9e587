/*
 * Keeps the app-wide static list of Activity objects and the record store name that Activity also
 * uses for its trip-field records. init must run to fill the list, picking one of three fixed
 * lists by application name. Lookups by id or name search that list and fall back to the OTHER_ID
 * activity. sortActivities first copies each stored usage count into the matching activity and
 * then orders the list with Activity's comparator. getDefaultFields supplies the field set for an
 * activity with no stored record, and resetTripFields writes those defaults back for every
 * activity.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.Sort;
import com.welvavex.mobile.util.TextUtil;

import java.util.Vector;

public class ActivityManager {

	/**
	 * These ids are the first number of each stored field record, so changing a value leaves
	 * records saved under the old value unmatched.
	 */
	public static final int BACKPACKING_ID = 1;
	public static final int CLIMBING_ID = 2;
	public static final int HIKING_ID = 3;
	public static final int MTN_BIKING_ID = 4;
	public static final int MOUNTAINEERING_ID = 5;
	public static final int PADDLING_ID = 6;
	public static final int ROAD_BIKING_ID = 7;
	public static final int RUNNING_ID = 8;
	public static final int TRAIL_RUNNING_ID = 9;
	public static final int FISHING_ID = 10;
	public static final int HUNTING_ID = 11;
	public static final int CAMPING_ID = 12;
	public static final int MOTOR_BOATING_ID = 13;
	public static final int XC_SKIING_ID = 14;
	public static final int SKIING_ID = 15;
	public static final int SNOW_BOARDING_ID = 16;
	public static final int FLYING_ID = 17;
	public static final int RAFTING_ID = 18;
	public static final int GEOCACHING_ID = 19;
	public static final int HORSEBACK_RIDING_ID = 20;
	public static final int SAILING_ID = 21;
	public static final int MOTOCROSSING_ID = 22;
	public static final int FOUR_WHEELING_ID = 23;
	public static final int SNOW_MOBILING_ID = 24;
	public static final int PROSPECTING_ID = 25;
	public static final int OTHER_ID = 26;
	public static final int SNOW_SHOEING_ID = 27;
	public static final int CANYONEERING_ID = 28;
	public static final int WALKING_ID = 29;
	public static final int SWIMMING_ID = 30;
	public static final int DRIVING_ID = 31;
	public static final int SKATING_ID = 39;
	public static final int BOATING_ID = 40;
	public static final int BMX_ID = 41;
	public static final int PARKOUR_ID = 42;
	public static final int SURFING_ID = 43;
	public static final int SKATE_BOARDING_ID = 44;
	
	/**
	 * Not final because the static block may replace it; Activity reads the same field, so both
	 * open the same store.
	 */
	public static String ACTIVITY_FIELD_STORE = "GPSAPP_ACTIVITY_FIELD_TABLE";
	/**
	 * Empty until init runs; an id lookup on the empty list returns null after one fallback
	 * attempt.
	 */
	protected static Vector<Activity> activities = new Vector<Activity>();
	
	static {
		// Evaluated once at class load; records written under one store name are not seen under
		// the other.
		if (ConfigurationManager.appType.get() == 2L) {
			ACTIVITY_FIELD_STORE = "OUTDOORS_ACTIVITY_FIELD_TABLE";
		}
	}
	
	public static void init() {
		// A new vector replaces the old one, so a list obtained earlier from getActivities keeps
		// the previous contents.
		activities = new Vector<Activity>();
		// Names compare ignoring case. Only this branch builds plain Activity objects, with pace
		// on for running and walking; every NavigationActivity has pace off.
		if ("AllSportGPS".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
			activities.addElement(new Activity(ResourceManager.getString("running"), "img_icon_activity_running", RUNNING_ID, true));
			activities.addElement(new Activity(ResourceManager.getString("walking"), "img_icon_activity_walking", WALKING_ID, true));
			activities.addElement(new Activity(ResourceManager.getString("roadBiking"), "img_icon_activity_road_cycling", ROAD_BIKING_ID, false));
			activities.addElement(new Activity(ResourceManager.getString("mtnBiking"), "img_icon_activity_mountain_biking", MTN_BIKING_ID, false));
			activities.addElement(new Activity(ResourceManager.getString("skiing"), "img_icon_activity_skiing_snowboarding", SKIING_ID, false));
		}
		else if ("WelvavexOutdoorsBP".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
			activities.addElement(new NavigationActivity(ResourceManager.getString("backpacking"), "img_icon_activity_backpacking", BACKPACKING_ID));
			//insert the basic navigation at the top
			activities.insertElementAt(new NavigationActivity(ResourceManager.getString("basicNavigation"), "img_icon_activity_basic_navigation", OTHER_ID), 0);
			activities.addElement(new NavigationActivity(ResourceManager.getString("trailRunning"), "img_icon_activity_trail_running", TRAIL_RUNNING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mtnBiking"), "img_icon_activity_mountain_biking", MTN_BIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("hiking"), "img_icon_activity_hiking", HIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mountaineering"), "img_icon_activity_mountaineering", MOUNTAINEERING_ID));
		}
		else {

			// Thirty-two activities, kept in this order until sortActivities reorders them.
			activities.addElement(new NavigationActivity(ResourceManager.getString("hiking"), "img_icon_activity_hiking", HIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("driving"), "img_icon_activity_driving", DRIVING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("running"), "img_icon_activity_running", RUNNING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("walking"), "img_icon_activity_walking", WALKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("roadBiking"), "img_icon_activity_road_cycling", ROAD_BIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mtnBiking"), "img_icon_activity_mountain_biking", MTN_BIKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("downhillSkiing"), "img_icon_activity_skiing_snowboarding", SKIING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("backpacking"), "img_icon_activity_backpacking", BACKPACKING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("climbing"), "img_icon_activity_climbing", CLIMBING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("mountaineering"), "img_icon_activity_mountaineering", MOUNTAINEERING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("paddling"), "img_icon_activity_paddling", PADDLING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("trailRunning"), "img_icon_activity_trail_running", TRAIL_RUNNING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("fishing"), "img_icon_activity_fishing", FISHING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("hunting"), "img_icon_activity_hunting", HUNTING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("camping"), "img_icon_activity_camping", CAMPING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("motorBoating"), "img_icon_activity_motor_boating", MOTOR_BOATING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("xcSkiing"), "img_icon_activity_xc_skiing", XC_SKIING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("snowBoarding"), "img_icon_activity_snow_boarding", SNOW_BOARDING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("flying"), "img_icon_activity_flying", FLYING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("rafting"), "img_icon_activity_rafting", RAFTING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("geocaching"), "img_icon_activity_geocaching", GEOCACHING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("horsebackRiding"), "img_icon_activity_horse_riding", HORSEBACK_RIDING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("sailing"), "img_icon_activity_sailing", SAILING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("motocrossing"), "img_icon_activity_moto_crossing", MOTOCROSSING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("fourWheeling"), "img_icon_activity_four_wheeling", FOUR_WHEELING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("snowMobiling"), "img_icon_activity_snow_mobiling", SNOW_MOBILING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("prospecting"), "img_icon_activity_prospecting", PROSPECTING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("snowShoeing"), "img_icon_activity_snow_shoeing", SNOW_SHOEING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("canyoneering"), "img_icon_activity_canyoneering", CANYONEERING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("swimming"), "img_icon_activity_swimming", SWIMMING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("skating"), "img_icon_activity_roller_blading", SKATING_ID));
			activities.addElement(new NavigationActivity(ResourceManager.getString("boating"), "img_icon_activity_boating", BOATING_ID));
		}
	}
	
	/**
	 * Linear search by id. An unknown id falls back to the OTHER_ID activity. If no OTHER_ID
	 * activity is in the list, null is returned.
	 */
	public static Activity getActivityById(int id) {
		Activity activity;
		activities = getActivities();
		
		for(int i=0; i<activities.size(); i++){
			activity = activities.elementAt(i);
			if(activity.getId() == id){
				return activity;
			}
		}
		// Stops the recursion: the fallback call has id OTHER_ID, so at most one extra search is
		// made.
		if (id == OTHER_ID) {
			return null;
		}
		return getActivityById(OTHER_ID);
	}
	
	/**
	 * Compares against the names set at init, ignoring case; a null name matches nothing and goes
	 * to the OTHER_ID lookup.
	 */
	public static Activity getActivityByName(String name) {
		Activity activity;
		activities = getActivities();
		
		for(int i=0; i<activities.size(); i++){
			activity = activities.elementAt(i);
			String currentName = activity.getName();
			if(currentName.equalsIgnoreCase(name)){
				return activity;
			}
		}
		return getActivityById(OTHER_ID);
	}
	
	/**
	 * Scans every record and copies the number after the semicolon into the activity
	 * getActivityById returns for the record's id. Example: "3,11,1,5;2" sets the count of the
	 * activity with id 3 to 2.
	 */
	protected static void setUsageCounterValues(Vector activities) {
		RecordStore fieldRecords = null;
		RecordEnumeration re = null;
		try {
			fieldRecords = Application.getPlatformProvider().openRecordStore(ACTIVITY_FIELD_STORE, true);
			re = fieldRecords.enumerateRecords(false);
			while (re.hasNextElement()) {
				int recordId = re.nextRecordId();
				String fieldData = new String(fieldRecords.getRecord(recordId));
				// The id ends at the first comma, or at the semicolon when the record lists no
				// fields.
				int idEnd = fieldData.indexOf(",");
				if (idEnd == -1) {
					idEnd = fieldData.indexOf(";");
				}
				int activityRecordId = Integer.parseInt(fieldData.substring(0,idEnd));
				Debug.debugWrite("Activity Field Store: " + fieldData);
				// Records whose id is -1 are skipped.
				if(activityRecordId != -1){
					Activity activity = getActivityById((activityRecordId));
					Vector<String> usageVector = TextUtil.split(fieldData, ";");
					// Skipped when no activity resolves or the record has nothing after a
					// semicolon.
					if(activity != null && usageVector.size() > 1) {
						String usageString = usageVector.elementAt(1);
						// A non-numeric count skips only this record; any other exception ends the
						// scan, so later records keep their current counts.
						try {
							activity.setUsage(Integer.parseInt(usageString));
						}
						catch (NumberFormatException e) {
							//keep the current usage
						}
					}
				}
			}
		}
		catch (Exception e) {
			Debug.debugWrite("Error while usage counter from RMS");
		}
		finally {
			// The enumeration is destroyed before its store is closed.
			if (re != null) {
				re.destroy();
			}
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
	
	public static void setActivities(Vector<Activity> activities) {
		ActivityManager.activities = activities;
	}
	
	public static Vector<Activity> getActivities() {
		return activities;
	}
	
	/**
	 * Counts must be loaded first because the comparator reads them. The new Activity with id -1
	 * serves only as the comparator, since compareTo uses just its two arguments.
	 */
	public static void sortActivities() {
		setUsageCounterValues(getActivities());
		Sort.sort(activities, new Activity("", -1, false));
	}
	
	/**
	 * Each call builds a new vector, so callers may change it freely; each number is a
	 * TripFieldManager field id, in display order.
	 */
	public static Vector<TripField> getDefaultFields(int activityId) {
		Vector<TripField> fields = new Vector<TripField>();
		switch (activityId) {
			case HIKING_ID:
				fields.addElement(TripFieldManager.getFieldById(11));
				fields.addElement(TripFieldManager.getFieldById(1));
				fields.addElement(TripFieldManager.getFieldById(5));
				fields.addElement(TripFieldManager.getFieldById(7));
				break;
			// Fall-through: the three biking ids share one list, the hiking list with field 10
			// added.
			case MTN_BIKING_ID:
			case ROAD_BIKING_ID:
			case BMX_ID:
				fields.addElement(TripFieldManager.getFieldById(11));
				fields.addElement(TripFieldManager.getFieldById(1));
				fields.addElement(TripFieldManager.getFieldById(5));
				fields.addElement(TripFieldManager.getFieldById(7));
				fields.addElement(TripFieldManager.getFieldById(10));
				break;
			// Running and walking share one list, which differs from hiking in fields 6 and 8 and
			// adds field 10.
			case RUNNING_ID:
			case WALKING_ID:
				fields.addElement(TripFieldManager.getFieldById(11));
				fields.addElement(TripFieldManager.getFieldById(1));
				fields.addElement(TripFieldManager.getFieldById(6));
				fields.addElement(TripFieldManager.getFieldById(8));
				fields.addElement(TripFieldManager.getFieldById(10));
				break;
			case HUNTING_ID:
				fields.addElement(TripFieldManager.getFieldById(32));
				fields.addElement(TripFieldManager.getFieldById(5));
				fields.addElement(TripFieldManager.getFieldById(25));
				fields.addElement(TripFieldManager.getFieldById(21));
				fields.addElement(TripFieldManager.getFieldById(6));
				fields.addElement(TripFieldManager.getFieldById(1));
				fields.addElement(TripFieldManager.getFieldById(11));
				break;
			case SKIING_ID:
				fields.addElement(TripFieldManager.getFieldById(11));
				fields.addElement(TripFieldManager.getFieldById(1));
				fields.addElement(TripFieldManager.getFieldById(5));
				fields.addElement(TripFieldManager.getFieldById(7));
				fields.addElement(TripFieldManager.getFieldById(9));
				fields.addElement(TripFieldManager.getFieldById(10));
				break;
			// Ids without their own case land here, and the list then depends on the application
			// name.
			default:
				if ("TerrainNavigatorMobile".equalsIgnoreCase(ConfigurationManager.applicationName.get())) {
					fields.addElement(TripFieldManager.getFieldById(32));
					fields.addElement(TripFieldManager.getFieldById(5));
					fields.addElement(TripFieldManager.getFieldById(33));
					fields.addElement(TripFieldManager.getFieldById(21));
					fields.addElement(TripFieldManager.getFieldById(1));
				}
				else {
					fields.addElement(TripFieldManager.getFieldById(11));
					fields.addElement(TripFieldManager.getFieldById(1));
					fields.addElement(TripFieldManager.getFieldById(5));
				}
		}
		return fields;
	}
	
	/**
	 * Sets each activity to use the default trip fields for that activity
	 *
	 */
	public static void resetTripFields() {
		// Each setFields call opens, writes and closes the store for one activity; the record
		// keeps the current usage count, so this resets fields but not usage.
		Vector<Activity> activityList = getActivities();
		for (int i=0; i < activityList.size(); i++) {
			Activity activity = activityList.elementAt(i);
			activity.setFields(getDefaultFields(activity.getId()));
		}
	}
}
