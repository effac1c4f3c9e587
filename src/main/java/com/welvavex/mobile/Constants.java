/*
 * Groups string, char and int constants into nested static classes by area: trip object types, map
 * tile layers, purchase product types, preference keys, broadcast actions and intent extras.
 * Nothing here holds state. Code matches on the literal values, so changing a value changes what
 * every comparison against it sees, while renaming a constant only changes the source.
 */
package com.welvavex.mobile;

public class Constants
{
	public static class Trip
	{
		public static final String TRACK = "TRACK";
		public static final String TRACK_POINT = "TRACK_POINT";
		public static final String ROUTE = "ROUTE";
		public static final String ROUTE_POINT = "ROUTE_POINT";
		public static final String POI = "POI";
		public static final String USER = "USER";
		
		/**
		 * Evaluated at compile time to the int 19600.
		 */
		public static final int MAX_SIZE_TO_SYNC = 140 * 140;
	}
	
	/**
	 * Each map layer has a one-letter code and a name, paired by name prefix, for example
	 * TOPO_CHAR 't' with TOPO_NAME "Topo". Three pairs are spelled differently: LAKECONTOURS_CHAR
	 * goes with LAKE_CONTOURS_NAME, OPEN_CYCLEMAP_CHAR with OPEN_CYCLE_MAP_NAME, and
	 * OPEN_STREETMAP_CHAR with OPEN_STREET_MAP_NAME.
	 */
	public static class Tile
	{
		/**
		 * The twenty-one letters below are all distinct; a new layer needs an unused letter, or
		 * two layers would share a code.
		 */
		public static final char AERIAL_CHAR = 'a';
		public static final char AERIALN_CHAR = 'i';
		public static final char TOPO_CHAR = 't';
		public static final char STREETS_CHAR = 's';
		public static final char HYBRID_CHAR = 'h';
		public static final char TERRAIN_CHAR = 'r';
		public static final char DOPPLER_CHAR = 'd';
		public static final char SATELLITE_CHAR = 'e';
		public static final char DOPPLER_CA_CHAR = 'q';
		public static final char TEMPERATURE_CHAR = 'f';
		public static final char WIND_CHAR = 'w';
		public static final char PUBLICLAND_CHAR = 'p';
		public static final char LAKECONTOURS_CHAR = 'l';
		public static final char OCEANTEMP_CHAR = 'g';
		public static final char FOREST_CHAR = 'z';
		public static final char OUTDOORS_CHAR = 'k';
		public static final char PLAT_CHAR = 'u';
		public static final char OPEN_CYCLEMAP_CHAR = 'c';
		public static final char OPEN_STREETMAP_CHAR = 'o';
		public static final char PUBLICLAND_NOGMU_CHAR = 'b';
		/**
		 * The only code with no matching name constant.
		 */
		public static final char NONE_CHAR = 'n';
		
		public static final String AERIAL_NAME = "Aerial";
		public static final String AERIALN_NAME = "AerialNAIP";
		public static final String TOPO_NAME = "Topo";
		public static final String STREETS_NAME = "Streets";
		public static final String HYBRID_NAME = "Hybrid";
		public static final String TERRAIN_NAME = "Terrain";
		public static final String DOPPLER_NAME = "WeatherDopplerRadar";
		public static final String SATELLITE_NAME = "WeatherIrSatellite";
		public static final String DOPPLER_CA_NAME = "WeatherCanadaDopplerRadar";
		public static final String TEMPERATURE_NAME = "WeatherCurrentTemperature";
		public static final String WIND_NAME = "WeatherCurrentWindSpeed";
		public static final String PUBLICLAND_NAME = "PublicLandUse";
		public static final String LAKE_CONTOURS_NAME = "LakeContours";
		public static final String OCEANTEMP_NAME = "WeatherOceanTemperature";
		public static final String FOREST_NAME = "ForestRoads";
		public static final String OUTDOORS_NAME = "Outdoors";
		public static final String PLAT_NAME = "Plat";
		public static final String OPEN_CYCLE_MAP_NAME = "OpenCycleMap";
		public static final String OPEN_STREET_MAP_NAME = "OpenStreetMap";
		public static final String PUBLICLAND_NOGMU_NAME = "PublicLandOverlay";
		
	}
	
	/**
	 * Product type identifiers, all distinct strings, so each can be matched by equality.
	 */
	public static class InAppPurchase
	{
		public static final String IN_APP_PURCHASE_ELITE_PRODUCT_TYPE = "EliteSubscription";
		public static final String IN_APP_PURCHASE_PLATINUM_PRODUCT_TYPE = "PlatinumMembership";
		public static final String IN_APP_PURCHASE_PLATINUM_DISCOUNTED_PRODUCT_TYPE = "PlatinumDiscountedMembership";
		public static final String IN_APP_PURCHASE_FEATURED_PREMIUM_TRIP_PACK = "FeaturedPremiumTripPack";
		public static final String IN_APP_PURCHASE_FEATURED_PREMIUM_TRIP = "FeaturedPremiumTrip";
		public static final String IN_APP_PURCHASE_PREMIUM_TRIP = "PremiumTrip";
		public static final String IN_APP_PURCHASE_PREMIUM_TRIP_PACK = "PremiumTripPack";
		public static final String IN_APP_PURCHASE_BACKPACKER_MAGAZINE_FEATURED_PREMIUM_TRIP = "BackpackerMagazineFeaturedPremiumTrip";
		public static final String IN_APP_PURCHASE_BACKPACKER_MAGAZINE_PREMIUM_TRIP = "BackpackerMagazinePremiumTrip";
		public static final String IN_APP_PURCHASE_BACKPACKER_MAGAZINE_FEATURED_TRIP_PACK = "BackpackerMagazineFeaturedTripPack";
		public static final String IN_APP_PURCHASE_BACKPACKER_MAGAZINE_TRIP_PACK = "BackpackerMagazineTripPack";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_COUNTY = "DigitalMapBundlesCounties";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_STATE = "DigitalMapBundlesState";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_PARK = "DigitalMapBundlesParks";
		public static final String IN_APP_PURCHASE_MAP_BUNDLES_GMU = "DigitalMapBundlesGameManagementUnit";
		public static final String IN_APP_PURCHASE_APPLICATION_FEATURE = "ApplicationFeature";
		public static final String IN_APP_PURCHASE_ONLINE_TOOLS = "MapToolsOnlineTools";
		public static final String IN_APP_PURCHASE_MAP_CACHING = "MapToolsMapCaching";
		public static final String IN_APP_PURCHASE_MAP_OVERLAY = "MapOverlay";
	}
	
	/**
	 * The key styles are mixed, snake case and camel case; the literal string is the key, so a
	 * value stored under one spelling is not found under another.
	 */
	public static class Pref
	{
		public static final String ACCURACY_THRESHOLD = "accuracy_threshold";
		public static final String REST_API_LOGGING = "restApiLogging";
	}
	
	/**
	 * The nested classes trip and navigation are lowercase and are referenced as
	 * Constants.Broadcast.trip.NAME.
	 */
	public static class Broadcast
	{
		public static class trip
		{
			public final static String BROADCAST_TRIP_UPDATED = "BROADCAST_TRIP_UPDATED";
			public static final String BROADCAST_TRIP_NESTED_OBJECT_DELETED = "BROADCAST_TRIP_NESTED_OBJECT_DELETED";
			public static final String EXTRA_METADATA_ONLY = "EXTRA_METADATA_ONLY";
			/**
			 * Has the same value as Extras.EXTRA_TRIP_ID, so either constant reads or writes the
			 * same extra.
			 */
			public static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";
			public static final String EXTRA_ACTIVE = "EXTRA_ACTIVE";
			public static final String EXTRA_NAME = "EXTRA_NAME";
			public static final String EXTRA_NEW_REVISION_NUM = "EXTRA_NEW_REVISION_NUM";
			public static final String EXTRA_DELETED = "EXTRA_DELETED";
			public static final String EXTRA_UPDATE_TIME = "EXTRA_UPDATE_TIME";
			public static final String EXTRA_REMOTE = "EXTRA_REMOTE";
		}
		
		public static class navigation
		{
			/**
			 * These action strings carry the package prefix, while the trip and alert-dialog
			 * action strings are bare words.
			 */
			public final static String BROADCAST_ACTION_NAVIGATION_FINISH = "com.welvavex.mobile.android.NAVIGATION_FINISH";
			public final static String BROADCAST_ACTION_NAVIGATION_UPDATE_CURRENT_POINT_REACHED = "com.welvavex.mobile.android.NAVIGATION_UPDATE_CURRENT_POINT_REACHED";
			public final static String BROADCAST_EXTRA_BOOL_CLEAR_NAVIGATION = "com.welvavex.mobile.android.EXTRA_BOOL_CLEAR_NAVIGATION";
			
			public final static String NAVIGATOR_TYPE_TRACK = "NAVIGATOR_TYPE_TRACK";
			public final static String NAVIGATOR_TYPE_ROUTE = "NAVIGATOR_TYPE_ROUTE";
			public final static String NAVIGATOR_TYPE_POINT = "NAVIGATOR_TYPE_POINT";
			public final static String NAVIGATOR_TYPE_ROUTE_POINT = "NAVIGATOR_TYPE_ROUTE_POINT";
		}
		
		/**
		 * The title and message keys go with ACTION_SHOW_ALERT_DIALOG; both are plain strings.
		 */
		public static class AlertDialog
		{
			public final static String ACTION_SHOW_ALERT_DIALOG = "ACTION_SHOW_ALERT_DIALOG";
			public final static String EXTRA_TITLE = "EXTRA_TITLE";
			public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
		}
	}
	
	/**
	 * The previous/next point keys come in symmetric pairs (action, lat, lon, label) with
	 * lowercase values, unlike the uppercase trip keys below.
	 */
	public static class Extras
	{
		public final static String EXTRA_NAVIGATOR_TYPE = "EXTRA_NAVIGATOR_TYPE";
		public static final String EXTRA_PREVIOUS_POINT_ACTION = "extra_previous_point_action";
		public static final String EXTRA_NEXT_POINT_ACTION = "extra_next_point_action";
		public static final String EXTRA_PREVIOUS_POINT_LAT = "extra_previous_point_lat";
		public static final String EXTRA_PREVIOUS_POINT_LON = "extra_previous_point_lon";
		public static final String EXTRA_PREVIOUS_POINT_LABEL = "extra_previous_point_label";
		public static final String EXTRA_NEXT_POINT_LAT = "extra_next_point_lat";
		public static final String EXTRA_NEXT_POINT_LON = "extra_next_point_lon";
		public static final String EXTRA_NEXT_POINT_LABEL = "extra_next_point_label";
		
		public static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";
		public static final String EXTRA_TRIP_NESTED_OBJECT_ID = "EXTRA_TRIP_NESTED_OBJECT_ID";
		public static final String EXTRA_TRIP_NESTED_OBJECT_TYPE = "EXTRA_TRIP_NESTED_OBJECT_TYPE";
		/**
		 * Its value "EXTRA_TRIP_METADATA_ONLY" differs from Broadcast.trip.EXTRA_METADATA_ONLY
		 * ("EXTRA_METADATA_ONLY"), so the two name different extras.
		 */
		public static final String EXTRA_TRIP_METADATA_ONLY = "EXTRA_TRIP_METADATA_ONLY";
	}
}
