/*
 * Collects the Android app's shared constants into nested holder classes: broadcast actions and
 * extra keys, intent extras, fragment tags, preference keys, notification IDs, dialog and request
 * codes, message types, directory names, and in-app purchase SKUs and product IDs. There is no
 * logic here. Almost every member is a static final value; the exceptions are the three server
 * fields, the map bundle folder name and the fragment tags, which are not final. Senders and
 * readers elsewhere must use the same constant on both sides, because keys and actions match by
 * their string values, not by field names.
 */
package com.welvavex.mobile.android;

/**
 * Extends the shared base Constants, so the base's static members are also reachable through this
 * class name. A field declared here with the same name as a base field hides the base field when
 * accessed through this class.
 */
public class Constants  extends com.welvavex.mobile.Constants {


    /**
     * These three server parts are public static but not final, so any code can reassign them at
     * runtime and every later reader sees the new value. Because they are not compile-time
     * constants, the Java compiler does not inline them into other classes.
     */
    public static String SERVER_PREFIX = "www.";
    public static String SERVER_DOMAIN = "mapservice.example";
    public static String PROTOCOL = "http://";

    /**
     * Also not final. Its text equals Map.MAP_BUNDLE_DIRECTORY_NAME, but they are two separate
     * fields, so changing or reassigning one leaves the other as it was.
     */
    public static String MAP_BUNDLES_FOLDER_NAME = "WelvavexMapBundles";

    /**
     * Used as a marker value of -1. Because it is a static final int with a literal initializer,
     * the compiler copies it into referencing classes, so changing it requires recompiling every
     * user.
     */
    public static final int ID_UNINITIALIZED = -1;

    /**
     * Android uses a notification's integer ID to identify it, and posting again with an ID
     * already in use replaces the existing notification. The fixed IDs 0 to 5 must therefore stay
     * distinct from each other and from the base ranges below, or two features would overwrite
     * each other's notifications.
     */
    public static class NotificationID{
        public static final int NOTIFICATION_ID_TRIP_SYNC = 0;
        public static final int NOTIFICATION_ID_TRIP_RECORDING = 1;
        public static final int NOTIFICATION_ID_DMB_VALIDATION_LOG = 2;
        public static final int NOTIFICATION_ID_DEV_LOG = 3;
        public static final int NOTIFICATION_SD_CARD = 4;
        public static final int NOTIFICATION_SEND_LOCATION_UPDATES = 5;

        /**
         * The bases sit 10000 apart. If code adds an offset to a base, the sum stays inside that
         * base's block only while the offset is below 10000; for example, 10000 + 9999 = 19999
         * stays clear, but 10000 + 10000 lands on NOTIFICATION_BASE_ID_PUSH_MESSAGING.
         */
        public static final int NOTIFICATION_BASE_ID_MAP_PACK = 10000;
        public static final int NOTIFICATION_BASE_ID_PUSH_MESSAGING = 20000;
        public static final int NOTIFICATION_BASE_ID_PURCHASING = 30000;
        public static final int NOTIFICATION_BASE_ID_DIRECT_DOWNLOAD = 40000;
    }

    /**
     * Intent actions match on the exact string, so a receiver registered for one of these only
     * fires when the sender uses the identical text. Some values are package-qualified and others
     * are bare names, and the two forms are not interchangeable.
     */
    public static class Broadcast{
        public static final String BROADCAST_ACTION_ACCOUNT_INFO_UPDATED = "com.welvavex.mobile.android.BROADCAST_ACTION_ACCOUNT_INFO_UPDATED";
        public static final String BROADCAST_ACTION_MAPPACK_ADDED = "com.welvavex.mobile.android.map.packs.MAPPACK_ADDED";
        public static final String BROADCAST_ACTION_MAPPACK_UPDATED = "com.welvavex.mobile.android.map.packs.MAPPACK_UPDATED";
        public static final String BROADCAST_ACTION_MAPPACK_DELETED = "com.welvavex.mobile.android.map.packs.MAPPACK_DELETED";

        public static final String BROADCAST_ACTION_MAP_BUNDLES_UPDATED = "com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_UPDATED";

        public static final String BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED = "com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED";
        public static final String BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED = "com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED";
        public static final String BROADCAST_ACTION_LOGIN_COMPLETED = "com.welvavex.mobile.android.login.LOGIN_COMPLETED";
        public static final String BROADCAST_ACTION_LOGIN_FAILED = "com.welvavex.mobile.android.login.LOGIN_FAILED";
        /**
         * This value, like several below, is the bare constant name with no package prefix.
         * Editing the string changes what receivers listen for, even though the field name stays
         * the same.
         */
        public static final String BROADCAST_ACTION_LOGOUT = "BROADCAST_ACTION_LOGOUT";
        public static final String BROADCAST_ACTION_NEW_MESSAGES = "com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES";
        public static final String BROADCAST_ACTION_PURCHASE_COMPLETED = "com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED";
        public static final String BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED = "BROADCAST_ACTION_SDCARD_ACTIVATION_CHECKED";
        public static final String BROADCAST_ACTION_PURCHASE_SYNC_COMPLETED = "com.welvavex.mobile.android.inapp.PURCHASE_SYNC_COMPLETED";
        public static final String BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_READY = "BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_READY";
        public static final String BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_UNAVAILABLE = "BROADCAST_ACTION_LEAP_LOCATION_MANAGER_HAS_BECOME_UNAVAILABLE";

        public static final String BROADCAST_ACTION_SOCIAL_NETWORK_SYNC_COMPLETED = "com.welvavex.mobile.android.synchronization.SOCIAL_NETWORK_SYNC_COMPLETED";

        public static final String BROADCAST_ACTION_TEAM_TRACKING_UPDATED = "com.welvavex.mobile.android.BROADCAST_ACTION_TEAM_TRACKING_UPDATED";
        public static final String BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED = "BROADCAST_ACTION_TEAM_TRACK_LOC_UPDATE_STATE_CHANGED";
        public static final String BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED = "BROADCAST_ACTION_TEAM_TRACKING_UPDATE_FAILED";
        /**
         * The BROADCAST_EXTRA_ fields are keys for Intent extras, not actions. A receiver reads
         * data with the same key the sender wrote, so the sender and the receiver must both use
         * this field.
         */
        public static final String BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON = "BROADCAST_EXTRA_TEAM_TRACKING_UPDATE_FAILURE_REASON";

        public static final String BROADCAST_ACTION_DIRECT_DOWNLOAD_STARTED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_STARTED";
        public static final String BROADCAST_ACTION_DIRECT_DOWNLOAD_IN_PROGRESS = "BROADCAST_ACTION_DIRECT_DOWNLOAD_IN_PROGRESS";
        public static final String BROADCAST_ACTION_DIRECT_DOWNLOAD_UPDATED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_UPDATED";
        public static final String BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_FAILED";
        public static final String BROADCAST_ACTION_DIRECT_DOWNLOAD_NO_ACCESS = "BROADCAST_ACTION_DIRECT_DOWNLOAD_NO_ACCESS";
        public static final String BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED = "BROADCAST_ACTION_DIRECT_DOWNLOAD_COMPLETED";
        /**
         * These three extra keys and the DIRECT_DOWNLOAD actions above share a naming pattern, but
         * the code does not tie any key to a particular action. Which extras travel with which
         * action is decided where the broadcasts are built.
         */
        public static final String BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID = "BROADCAST_EXTRA_DIRECT_DOWNLOAD_ID";
        public static final String BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE = "BROADCAST_EXTRA_DIRECT_DOWNLOAD_ERROR_CODE";
        public static final String BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE = "BROADCAST_EXTRA_DIRECT_DOWNLOAD_PLACE_CODE";

        public static final String BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE = "BROADCAST_ACTION_SINGLE_SHOT_LOCATION_UPDATE";
        public static final String BROADCAST_EXTRA_SINGLE_SHOT_LOCATION = "BROADCAST_EXTRA_SINGLE_SHOT_LOCATION";
        public static final String BROADCAST_EXTRA_SINGLE_SHOT_MODE = "BROADCAST_EXTRA_SINGLE_SHOT_MODE";
    }

    /**
     * Keys for Intent or Bundle extras. The stored string is what matters at runtime: two fields
     * with equal strings address the same slot, and renaming a field without changing its string
     * has no runtime effect.
     */
    public static class Extras{
        public static final String EXTRA_COUNTY_LIST = "extra_county_list";
        public static final String EXTRA_MAPSET_CRITERIA = "extra_mapset_criteria";
        public static final String EXTRA_PLACE_ID = "extra_place_id";
        public static final String EXTRA_PLACE_CODE = "extra_place_code";
        public static final String EXTRA_PACK_ID = "extra_pack_id";
        public static final String EXTRA_FILE_NAME = "extra_file_name";
        public static final String EXTRA_PACK_NAME = "extra_pack_name";
        /**
         * The string reads auto_launched while the field name reads AUTO_LAUNCH. Senders and
         * readers agree only through this field, so either side writing the literal by hand must
         * copy the string exactly.
         */
        public static final String EXTRA_AUTO_LAUNCH_YOUTUBE_SETUP = "extra_auto_launched_youtube_setup";
        public static final String EXTRA_MAP_TYPE_IDX = "extra_map_type_idx";
        public static final String EXTRA_ZOOM_EXTENTS = "extra_zoom_extents";
        public static final String EXTRA_TRIP_ID_TO_SHOW = "extra_trip_id_to_show";
        public static final String EXTRA_TRIP_TO_SHOW_IS_GUIDE_BOOL = "extra_trip_to_show_is_guide_bool";
        public static final String EXTRA_POI_ID_TO_SHOW = "extra_poi_id_to_show";
        public static final String EXTRA_SCREEN_TYPE = "extra_screen_type";
        public static final String EXTRA_ZOOM_TO_TRIP = "extra_zoom_to_trip";

        /**
         * These two fields carry a BROADCAST_ prefix in their names, but their values do not
         * include it. Any code that builds the key from the field name instead of using the field
         * would not match.
         */
        public static final String BROADCAST_EXTRA_PACK_BOOL_DOWNLOAD_START = "EXTRA_PACK_BOOL_DOWNLOAD_START";
        public static final String BROADCAST_EXTRA_PACK_BOOL_CREATING_START = "EXTRA_PACK_BOOL_CREATING_START";
        public static final String EXTRA_ERROR_MESSAGE = "extra_error_message";
        /**
         * Holds the same string as EXTRA_PACK_ID, so both fields address one extras slot. A value
         * put under either field is read back under the other.
         */
        public static final String BROADCAST_EXTRA_PACK_ID = "extra_pack_id";
        public static final String BOUNDING_RECT_CORNERS = "bounding_rect_corners";

    }

    /**
     * The Tag strings are public static but not final, so they can be reassigned at runtime. A
     * fragment looked up by tag is found only if the tag used when adding it equals the current
     * value at lookup time.
     */
    public static class Fragment{
        public static class Tag{
            public static String dialog = "dialog";
            public static String ActionMenuDialogFragment = "actionMenuDialogFragment";
            public static String dialog_gps_disabled = "dialog_gps_disabled";
            public static String dialog_welvavex_leap_install_prompt = "dialog_welvavex_leap_install_prompt";
        }
    }

    /**
     * Extends the base Pref holder, so the base's keys are also reachable here, and a same-named
     * field here hides the inherited one. These are preference key strings. Saved values persist
     * under the string, so changing a string orphans values already stored on installed devices,
     * while renaming the field is harmless.
     */
    public static class Pref extends com.welvavex.mobile.Constants.Pref{
        public static final String LAUNCH_COUNT = "launch_count";
        public static final String INSTALL_DATE = "app_install_date";
        public static final String VERSION_CODE = "version_code";

        public static final String AUTO_CREATE = "auto_create";
        public static final String AUTO_CREATE_TRIP_NAME = "auto_create_tripName";
        public static final String AUTO_CREATE_ANIMAL = "auto_create_animal";
        public static final String AUTO_CREATE_ACTIVITY_ID = "auto_create_activityId";
        public static final String PREF_AUTOMATIC_CACHE_SET_ID = "pref_automatic_cache_set_id";
        public static final String LEAP_WAS_FOUND = "leap_was_found";

        public static final String CABELAS_UPDATE_CHECKED = "cabelas_update_checked";
        public static final String DISPLAY_EULA_FOR_ = "DISPLAY_EULA_FOR_";
        public static final String CREATE_TRIP_GAME_TYPE = "create_trip_gametype";
        public static final String CREATE_TRIP_HUNT_TYPE = "create_trip_hunttype";
        public static final String CREATE_TRIP_ANIMAL_TYPE = "create_trip_animaltype";
        public static final String LOGIN_PROMPT = "pref_login_prompt";
        public static final String ALLOW_SHOWING_MAP_SYNC_COMPLETE_STATUS = "allow_showing_map_sync_complete_status";
        public static final String USER_ID = "user_id";
        public static final String WARNED_MAP_SET_ACCESS = "warn_map_set_access";
        public static final String WARNED_TRIP_TOO_BIG = "warn_trip_too_big";
        public static final String WARNED_TRIP_APPROACHING_SIZE_LIMIT = "warn_trip_approaching_size_limit";
        public static final String LAST_SELECTED_TRIP_FILTER_SPINNER_IDX = "last_selected_trip_filter_spinner_idx";
        public static final String SPINNER_TRIP_FILTER_LAST_SELECTED_TEAM_ID = "spinner_trip_filter_last_selected_team_id";

        public static final String NOTIFY_USER_OF_TRIP_SYNC_ERRORS = "notify_user_of_trip_sync_errors";

        public static final String STATIONARY_MODE_ON = "stationary_mode_on";
        public static final String SHOW_STATIONARY_MODE_POPUP_AGAIN = "show_stationary_mode_popup_again";

        public static final String AUTOSTART_CHECKBOX = "autostart_checkbox";
        public static final String CACHE_MAPS_CHECKBOX = "cache_maps_checkbox";
        public static final String FACEBOOOK_CHECKBOX = "facebook_checkbox";
        public static final String KEEP_SCREEN_ON = "prefKeepScreenOn";
        public static final String MAGNETIC_CHECKBOX = "magnetic_checkbox";
        public static final String MEDIA_DELETION_CHECKBOX = "media_deletion_checkbox";
        public static final String REST_DETECTION_CHECKBOX = "rest_detection_checkbox";
        public static final String TWITTER_CHECKBOX = "twitter_checkbox";
        public static final String SOUND_CHECKBOX = "sound_checkbox";
        public static final String WEIGHT_EDIT = "weight_edit";
        public static final String UPDATE_DISTANCE_EDIT = "update_distance_edit";
        public static final String ARRIVAL_RADIUS_EDIT = "arrival_radius_edit";
        public static final String MAPS_CACHE_SIZE_EDIT = "maps_cache_size_edit";
        public static final String YOUTUBE_ACCNTS = "youtube_accnts";
        public static final String GETTING_TEAM_LOCS_ENABLED = "getting_team_locs_enabled";
        public static final String ALLOW_SENDING_MY_LOCATION = "allow_sending_my_location";
        public static final String DOWNLOAD_DMB_OVER_WIFI_ONLY = "download_dmb_over_wifi_only";
        public static final String SEND_MY_LOCATION_INTERVAL_IN_SECS = "send_my_location_interval_in_secs";
        public static final String BUDDY_FINDER_SCREEN_NAME = "buddy_finder_screen_name";
        public static final String BUDDY_FINDER_FIREBASE_TOKEN = "buddy_finder_firebase_token";
        public static final String BUDDY_FINDER_CODE = "buddy_finder_code";
        public static final String BUDDY_FINDER_UPDATE_FILTER = "buddy_finder_update_filter";

        public static final String CHECK_TRIMBLEUSERMAPS = "check_trimbleusermaps";
        public static final String REMIND_RATE = "remind_rate";
        public static final String MAP_FIRST_LAUNCH_BOOL = "MAP_FIRST_LAUNCH_BOOL";
        /**
         * The stored key text differs from the field name: MAP_ZOOM maps to "ZOOM_LEVEL_TRIP", and
         * the next two fields drop the MAP_ prefix. Existing saved map positions live under these
         * strings, so they must stay as written to keep reading them.
         */
        public static final String MAP_ZOOM = "ZOOM_LEVEL_TRIP";
        public static final String MAP_SCROLL_Y = "SCROLL_Y";
        public static final String MAP_SCROLL_X = "SCROLL_X";
        public static final String INACTIVITY_TIMEOUT_IN_SECS = "inactivity_timeout_in_secs";
        public static final String BACKGROUND_TIMEOUT_IN_SECS = "background_timeout_in_secs";

        public static final String FORCE_UPDATE_PLACES = "force_update_places";
        public static final String GPS_DATUM_FORMAT = "gps_datum_format";
        public static final String POSITION_FORMAT = "position_format";
        public static final String UNIT_SYSTEM = "unit_system";
        public static final String DEMO_MODE = "DEMO_MODE";
        public static final String DEMO_TRIP_ID = "DEMO_TRIP_ID";

        public static final String CUSTOM_MAP_PACK_PATH = "custom_map_pack_path";
        public static final String CUSTOM_OVERLAY = "custom_overlay";
        public static final String MAP_PACK_OVERLAY = "map_pack_overlay";

        /**
         * Preference keys grouped under Pref.User. Since User is nested in Pref, its members are
         * reached as Pref.User.ACCOUNT_ID and so on; the grouping only affects the Java name, not
         * the key stored.
         */
        public static class User
        {
            public static final String ACCOUNT_ID = "account_id";
            public static final String ACCOUNT_NAME = "account_name";
            public static final String MAX_USERS = "max_users";
            public static final String TEAMS_ENABLE = "teams_enable";
            public static final String USERS_ENABLE = "users_enable";
            public static final String TEAM_TRACKING_ID = "team_tracking_id";
        }

        //keys
        public static final String ALERT_NO_TABLET_SUPPORT = "alertNoTabletSupport";

    }

    /**
     * Declared out of order. By value they rise small 426, normal 470, large 640, xlarge 960. Any
     * code that picks a bucket by comparing against these relies on that ascending order being
     * kept when values are edited.
     */
    public static final int LARGE_SCREEN_DENSITY_HEIGHT_THRESHOLD = 640;
    public static final int SMALL_SCREEN_DENSITY_HEIGHT_THRESHOLD = 426;
    public static final int NORMAL_SCREEN_DENSITY_HEIGHT_THRESHOLD = 470;
    public static final int XLARGE_SCREEN_DENSITY_HEIGHT_THRESHOLD = 960;

    /**
     * Directory names, not paths. MAP_BUNDLE_DIRECTORY_NAME repeats the text of the top-level
     * MAP_BUNDLES_FOLDER_NAME as a separate, final field.
     */
    public static class Map{
        public static final String MAP_BUNDLE_DIRECTORY_NAME = "WelvavexMapBundles";
        @Deprecated
        public static final String MAP_PACK_DIRECTORY_NAME = "WelvavexMapPacks";
        /**
         * The leading dot follows the Unix convention on Android storage, so directory listings
         * that skip dot-prefixed names hide this folder.
         */
        public static final String WELVAVEX_DIRECTORY_NAME = ".Welvavex";
        public static final String WELVAVEX_MAPS_DIRECTORY_NAME = "Maps";
    }

    /**
     * Codes for dialogs, alerts and activity requests, plus the alert bundle keys. All codes are
     * compile-time constants, so they can serve as switch case labels. Java rejects two case
     * labels with equal values in one switch, which limits which of these can share a switch.
     */
    public static class Dialog{

        /**
         * Private, so only members of Dialog can use this base. Every code offset from it moves if
         * it changes, while the plain literals such as the MARK_TYPE_ values below do not move.
         */
        private static final int RESULT_FIRST_USER = 1;
        
        public static final String DIALOG_LAYOUT = "layout";
        public static final String DIALOG_TITLE = "title";

        public static final String ALERT_POS = "pos";
        public static final String ALERT_NEG = "neg";
        public static final String ALERT_NEUTRAL = "neutral";
        public static final String ALERT_ICON = "icon";
        public static final String ALERT_MESSAGE = "message";
        public static final String ALERT_MESSAGE_TEXT = "messageText";
        /**
         * The alert results evaluate to 2, 3 and 4. DIALOG_OK (2) and DIALOG_CANCEL (3) below have
         * the same values, as do DIALOG_POSITION_PROMPT (2) and DIALOG_MARK_PROMPT (3). A code
         * therefore identifies something only within the family of values it is compared against.
         */
        public static final int ALERT_RESULT_POS = RESULT_FIRST_USER + 1;
        public static final int ALERT_RESULT_NEG = RESULT_FIRST_USER + 2;
        public static final int ALERT_RESULT_NEUTRAL = RESULT_FIRST_USER + 3;
        
        /**
         * Request codes come back through the activity result path. Each must differ from the
         * others used by the same activity, or a returning result would be taken for the wrong
         * request; for example, REQUEST_CODE_SETTINGS is 97 and REQUEST_CODE_PURCHASE is 98.
         */
        public static final int REQUEST_CODE_FACEBOOK_LOGIN = RESULT_FIRST_USER + 76;
        public static final int REQUEST_CODE_PURCHASE = RESULT_FIRST_USER + 97;
        public static final int REQUEST_CODE_SETTINGS = RESULT_FIRST_USER + 96;
        public static final int REQUEST_CODE_REFRESH_PARENT_ON_RESUME = RESULT_FIRST_USER + 91;

        

        public static final int DIALOG_OK = RESULT_FIRST_USER + 1;
        public static final int DIALOG_CANCEL = RESULT_FIRST_USER + 2;
        public static final int ACTIVITY_REQUEST_CODE_PHOTO = RESULT_FIRST_USER + 64;
        public static final int ACTIVITY_REQUEST_CODE_VIDEO = RESULT_FIRST_USER + 65;
        public static final int ACTIVITY_REQUEST_CODE_AUDIO = RESULT_FIRST_USER + 66;
        public static final int ACTIVITY_REQUEST_CODE_MULTI_PHOTOS = RESULT_FIRST_USER + 67;
        public static final int ACTIVITY_REQUEST_CODE_GALLERY = RESULT_FIRST_USER + 103;
        
        public static final int DIALOG_TRIP_EDIT = RESULT_FIRST_USER + 23;
        public static final int DIALOG_TRIP_SORT = RESULT_FIRST_USER + 25;
        public static final int DIALOG_VIEW_MEDIA_POSITION = RESULT_FIRST_USER + 17;
        public static final int DIALOG_ADD_LOCATION = RESULT_FIRST_USER + 14;
        public static final int DIALOG_DELETE_LOCATION = RESULT_FIRST_USER + 15;
        public static final int DIALOG_EDIT_POSITION_PROMPT = RESULT_FIRST_USER + 16;
        public static final int CHANGE_LOCATION_REQUEST = RESULT_FIRST_USER + 57;
        public static final int GOTO_REQUEST = RESULT_FIRST_USER + 58;
        public static final int LOGIN_REQUEST = RESULT_FIRST_USER + 59;
        public static final int WEIGHT_REQUEST = RESULT_FIRST_USER + 60;
        public static final int REGISTER_REQUEST = RESULT_FIRST_USER + 35;

        /**
         * DATE_DIALOG_ID and DIALOG_UPDATE_PROGRESS both equal the base, 1. DATE_DIALOG_ID_2 is
         * 88, which sits between ALERT_VIEW_MESSAGE (87) and DIALOG_ANONYMOUS_PURCHASE_MOVE_PROMPT
         * (89).
         */
        public static final int DATE_DIALOG_ID = RESULT_FIRST_USER;
        public static final int DATE_DIALOG_ID_2 = RESULT_FIRST_USER + 87;

        /**
         * Plain literals 1 to 5, not offsets from the base. They overlap numerically with dialog
         * codes such as DATE_DIALOG_ID (1) and DIALOG_OK (2) and must only be compared with other
         * mark types.
         */
        public static final int MARK_TYPE_PHOTO = 1;
        public static final int MARK_TYPE_VIDEO = 2;
        public static final int MARK_TYPE_AUDIO = 3;
        public static final int MARK_TYPE_WAYPOINT = 4;
        public static final int MARK_TYPE_TRACK = 5;

        public static final int DIALOG_UPDATE_PROGRESS = RESULT_FIRST_USER;
        public static final int DIALOG_POSITION_PROMPT = RESULT_FIRST_USER + 1;
        public static final int DIALOG_TRACK_EDIT = RESULT_FIRST_USER + 37;
        public static final int ALERT_TRIP_DELETE = RESULT_FIRST_USER + 29;
        public static final int ALERT_TRIP_CLOSE = RESULT_FIRST_USER + 30;
        public static final int ALERT_TRIP_ARCHIVE = RESULT_FIRST_USER + 90;
        public static final int ALERT_MESSAGE_DELETE = RESULT_FIRST_USER + 32;
        public static final int ALERT_POI_DELETE = RESULT_FIRST_USER + 33;
        public static final int ALERT_WAYPOINT_DELETE = RESULT_FIRST_USER + 34;
        
        public static final int ALERT_TRACK_DELETE = RESULT_FIRST_USER + 36;
      
        public static final int DIALOG_MARK_PROMPT = RESULT_FIRST_USER + 2;
        public static final int DIALOG_MARK_BLOOD = RESULT_FIRST_USER + 10;
        public static final int DIALOG_INFO_BLOOD = RESULT_FIRST_USER + 11;
        public static final int DIALOG_JUMP = RESULT_FIRST_USER + 5;
        public static final int DIALOG_SEARCH_LOCATION = RESULT_FIRST_USER + 6;
        public static final int DIALOG_LAYER = RESULT_FIRST_USER + 8;
        public static final int DIALOG_WEATHER_DIALOG = RESULT_FIRST_USER + 7;
        public static final int DIALOG_POINT_CONTINUE = RESULT_FIRST_USER + 13;
        public static final int DIALOG_TRIP_CONTINUE = RESULT_FIRST_USER + 4;
        public static final int DIALOG_TRIP_CREATE = RESULT_FIRST_USER + 3;

        public static final int DIALOG_DATE_DIALOG = RESULT_FIRST_USER + 9;
        public static final int  DIALOG_ADD__MEDIA_POSITION_PROMPT = RESULT_FIRST_USER + 18;
        
        public static final int DIALOG_LICENSE = RESULT_FIRST_USER + 19;
        public static final int DIALOG_POI_INFO = RESULT_FIRST_USER + 20;
        public static final int DIALOG_POI_MENU = RESULT_FIRST_USER + 21;
        public static final int DIALOG_LVL_DENIED = RESULT_FIRST_USER + 22;
       
        public static final int DIALOG_CUSTOM_OVERLAYS = RESULT_FIRST_USER + 95;
        
        public static final int ALERT_VIEW_MESSAGE = RESULT_FIRST_USER + 86;
        public static final int DIALOG_ANONYMOUS_PURCHASE_MOVE_PROMPT = RESULT_FIRST_USER + 88;
        public static final int DIALOG_BING_MAP_CONVERT = RESULT_FIRST_USER + 89;
        
        
        public static final int ALERT_DELETE_MAP_SET = RESULT_FIRST_USER + 49;
        public static final int ALERT_PURGE_MAP_SET = RESULT_FIRST_USER + 48;
        public static final int ALERT_UPDATE_MAP_SET = RESULT_FIRST_USER + 50;
        public static final int ALERT_CLEAR_CURRENT_WAYPOINT = RESULT_FIRST_USER + 51;
        public static final int ALERT_MAKE_PHOTO_A_TROPHY = RESULT_FIRST_USER + 52;
        public static final int ALERT_CONTINUE_CURRENT_GUIDE_TRIP = RESULT_FIRST_USER + 40;
        public static final int DIALOG_FOLLOW_TRACK = RESULT_FIRST_USER + 81;
        public static final int DIALOG_GOTO_NAV_POINT = RESULT_FIRST_USER + 82;
        public static final int DIALOG_RATE_APP = RESULT_FIRST_USER + 69;
        public static final int DIALOG_GALLERY_PUBLISH = RESULT_FIRST_USER + 68;
        public static final int DIALOG_LOGOUT = RESULT_FIRST_USER + 99;
        public static final int DIALOG_SOCIAL_NETWORK_LOGIN_REGISTER_PROMPT = RESULT_FIRST_USER + 71;

        public static final int ALERT_SETUP_FACEBOOK = RESULT_FIRST_USER + 45;
        public static final int DIALOG_SHARE_TROPHY = RESULT_FIRST_USER + 47;
        public static final int DIALOG_TROPHY_EDIT_POSITION_PROMPT = RESULT_FIRST_USER + 46;
        public static final int DIALOG_PICK_TRIP = RESULT_FIRST_USER + 44;
        public static final int DIALOG_SHOW_TROPHY_PHOTO_PROMPT = RESULT_FIRST_USER + 41;
        /**
         * Chained from the previous constant: 1 + 41 = 42, then + 1 gives 43. Changing
         * DIALOG_SHOW_TROPHY_PHOTO_PROMPT moves this value too.
         */
        public static final int DIALOG_ADD__TROPHY_PHOTO_PROMPT = DIALOG_SHOW_TROPHY_PHOTO_PROMPT+1;

        public static final int DIALOG_POI_EDIT = RESULT_FIRST_USER + 100;
        public static final int DIALOG_EDIT_ITEM = RESULT_FIRST_USER + 54;
        /**
         * A chain: DIALOG_EDIT_ITEM is 1 + 54 = 55, this field is 56, and
         * ALERT_YOUTUBE_LOGIN_CHANGED is 57. CHANGE_LOCATION_REQUEST is 58, so any growth in this
         * chain would collide with it.
         */
        public static final int ALERT_REMOVE_FROM_TROPHIES = DIALOG_EDIT_ITEM + 1;
        public static final int ALERT_YOUTUBE_LOGIN_CHANGED = ALERT_REMOVE_FROM_TROPHIES + 1;
        public static final int ALERT_MAP_DELETE = RESULT_FIRST_USER + 62;
        /**
         * Derived as ALERT_MAP_DELETE + 1 = 64, which sits directly below
         * ACTIVITY_REQUEST_CODE_PHOTO at 65.
         */
        public static final int ALERT_MAP_DOWNLOAD = ALERT_MAP_DELETE + 1;
        public static final int DIALOG_RATING_PROMPT = RESULT_FIRST_USER + 79;
        public static final int DIALOG_SHOW_GPS_SETTINGS = RESULT_FIRST_USER + 78;
        public static final int ALERT_PURGE_MAP_CACHE = RESULT_FIRST_USER + 80;

        public static final int ALERT_ELITE_REQUIRED = RESULT_FIRST_USER + 92;
        /**
         * ALERT_ELITE_REQUIRED is 93, so this is 94. The next used value, DIALOG_CUSTOM_OVERLAYS,
         * is 96.
         */
        public static final int DIALOG_TRACK_CONTINUE = ALERT_ELITE_REQUIRED + 1;

        public static final int DIALOG_ROUTE_EDIT = RESULT_FIRST_USER + 102;

        public static final int ALERT_ROUTE_DELETE = RESULT_FIRST_USER + 101;

        public static final int ALERT_USER_TO_OPEN_TRIP = RESULT_FIRST_USER + 85;

        /**
         * This int shares its name with the String key Pref.ALERT_NO_TABLET_SUPPORT. They live in
         * different nested classes and have different types, so each use must be qualified with
         * Dialog or Pref.
         */
        public static final int ALERT_NO_TABLET_SUPPORT = RESULT_FIRST_USER + 83;
        public static final int ALERT_MOVE_MARKER_CANCEL = RESULT_FIRST_USER + 84;
        public static final int ALERT_APP_EXIT = RESULT_FIRST_USER + 98;
    }

    /**
     * Message type strings, compared as exact text. A type that matches none of these three values
     * fits none of them.
     */
    public static class Message{
        public static final String MESSAGE_TYPE_OPEN = "OpenMessage";
        public static final String MESSAGE_TYPE_URL = "OpenUrl";
        public static final String MESSAGE_TYPE_TRIP = "OpenTrip";
    }

    /**
     * A single action name string. Its value has no package prefix, so it matches only where it is
     * compared by exact text.
     */
    public static class Action{
        public static final String DOWNLOAD_PRO_TRIP = "DownloadProTrip";

    }

    /**
     * Store SKU strings and numeric product IDs, paired by field name, for example PUBLIC_LAND
     * with ID 1 and SKU "publiclandusyearly". The pairing exists only in the names; nothing in the
     * code links an ID to its SKU.
     */
    public static class InAppPurchase{

        public static final String IN_APP_PURCHASE_PLAT_FULL_SKU = "platfull";
        public static final String IN_APP_PURCHASE_PLAT_UPGRADE_SKU = "platupgrade";
        public static final int IN_APP_PURCHASE_PUBLIC_LAND_PRODUCT_ID = 1;
        public static final String IN_APP_PURCHASE_PUBLIC_LAND_SKU = "publiclandusyearly";
        public static final int IN_APP_PURCHASE_LAKE_CONTOURS_PRODUCT_ID = 2;
        public static final String IN_APP_PURCHASE_LAKE_CONTOURS_SKU = "lakecontoursyearly";

        /**
         * These map bundle SKUs, like the two plat SKUs above, have no matching product ID field.
         * Code needing a numeric ID for them cannot get one from this class.
         */
        public static final String IN_APP_PURCHASE_MAP_BUNDLES_STATE_SKU = "dmbstate";
        public static final String IN_APP_PURCHASE_MAP_BUNDLES_COUNTY_SKU = "dmbcounty";
        public static final String IN_APP_PURCHASE_MAP_BUNDLES_PARK_SKU = "dmbpark";
        public static final String IN_APP_PURCHASE_MAP_BUNDLES_GMU_SKU = "dmbgamemanagementunit";

        public static final int IN_APP_PURCHASE_FOREST_ROADS_PRODUCT_ID = 7819;
        public static final String IN_APP_PURCHASE_FOREST_ROADS_SKU = "forestroadsyearly";

        public static final int IN_APP_PURCHASE_ADVANCED_WEATHER_PRODUCT_ID = 999;
        public static final String IN_APP_PURCHASE_ADVANCED_WEATHER_SKU = "advweatheryearly";

        public static final int IN_APP_PURCHASE_ELITE_PRODUCT_ID = 995;
        public static final String IN_APP_PURCHASE_ELITE_SKU = "eliteyearly2";

        public static final int IN_APP_PURCHASE_ELITE_1MO_PRODUCT_ID = 996;
        public static final String IN_APP_PURCHASE_ELITE_1MO_SKU = "elitemonthly2";

        public static final int IN_APP_PURCHASE_MAP_CACHING_PRODUCT_ID = 998;
        public static final String IN_APP_PURCHASE_MAP_CACHING_SKU = "offlinemapsyearly";

        /**
         * ONLINE_TOOLS has a product ID but no SKU field here, while RECON_ELITE has both. The
         * RECON_ELITE SKU value is capitalized, so it matches only exact-case comparisons.
         */
        public static final int IN_APP_PURCHASE_ONLINE_TOOLS_PRODUCT_ID = 997;
        public static final String IN_APP_PURCHASE_RECON_ELITE_SKU = "Tier30";
        public static final int IN_APP_PURCHASE_RECON_ELITE_PRODUCT_ID =  104;

    }
    

}
