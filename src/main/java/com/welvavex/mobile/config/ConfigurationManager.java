/*
 * Holds the app's configuration: each setting is a static item declared with a name and default,
 * and one shared instance keeps the stored string value for every key. init creates that instance
 * and must run first. It loads a bundled properties resource, then the record store, so a stored
 * value replaces a file value with the same key. persistValue and removeSetting keep the in-memory
 * map, the key-to-record-id table and the record store in step. loadRemoteProperties fetches
 * name=value lines over HTTP, stores each one and pushes it into the item registered under that
 * name.
 */
package com.welvavex.mobile.config;

import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordEnumeration;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.file.RecordStoreFullException;
import com.welvavex.mobile.file.RecordStoreNotFoundException;
import com.welvavex.mobile.file.RecordStoreNotOpenException;
import com.welvavex.mobile.network.HttpNetworkRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConfigurationManager {

    /**
     * The app type values; appType defaults to APP_TYPE_NAVIGATION.
     */
    public static final int APP_TYPE_FITNESS = 1;
    public static final int APP_TYPE_NAVIGATION = 2;
    /**
     * Used both as the default userId and as the "no record" id that getRecordId returns;
     * persistValue and removeSetting compare against it to choose between adding, updating or
     * skipping a record.
     */
    public static final int ID_UNINITIALIZED = -1;

    public static final String AllSportAppName = "AllSportGPS";
    public static final String GeocacherAppName = "Geocacher";
    public static final String WelvavexOutdoorsAppName = "WelvavexOutdoors";

    public static final String GeocacherConfigName = "GEOCACHER_CONFIG";
    public static final String GpsAppConfigName = "GPSAPP_CONFIG";
    public static final String TestAppConfigName = "TEST_APP_CONFIG"; 
    public static final String WelvavexOutdoorsConfigName = "TRIMBLEOUTDOORS_CONFIG";

    /**
     * Not final, but serverUrl reads it once when its default is built during class
     * initialization, so assigning a new host here later does not change that default.
     */
    public static String SERVER_PRODUCTION = "www.mapservice.example";
    public static String SERVER_TEST = "test.mapservice.example";
    
    public static String protocolName = "http://";
    
    /**
     * Static even though it is set through the private constructor; every open of the record store
     * in this class uses this name.
     */
    private static String recordStoreName = null;

    /**
     * Registry from setting name to item; a second registration under the same name replaces the
     * first. persistValue with updateItem set looks items up here to push a new value into them.
     */
    private static Hashtable<String, ConfigurationItem> configurationItems = new Hashtable<String,ConfigurationItem>();
    /**
     * 19 h × 3,600,000 ms/h = 68,400,000 ms; isSessionKeyExpired adds this to the stored
     * timestamp.
     */
    private static final long NINETEEN_HRS_INMILLS = 68400000;

    // vital debug information.
    public static final ConfigurationSetting manufacturer           = new ConfigurationSetting("manufacturer",  "");
    public static final ConfigurationSetting model                  = new ConfigurationSetting("model",  "");
    public static final ConfigurationSetting carrier                = new ConfigurationSetting("carrier",  "");
    public static final ConfigurationSetting buildTime              = new ConfigurationSetting("buildTime",  "", false);
    public static final ConfigurationSetting buildLabel             = new ConfigurationSetting("buildLabel",  "", false);
    // Device's capabilities
    public static final ConfigurationFlag supportsGPS               = new ConfigurationFlag("supportsGPS", true, false);
    public static final ConfigurationSetting gpsType                = new ConfigurationSetting("gpsType",  "");
    // User preferences
    public static final ConfigurationSetting serverUrl              = new ConfigurationSetting("serverUrl", SERVER_PRODUCTION);
    public static final ConfigurationSetting serverPort             = new ConfigurationSetting("serverPort", "14032");
    public static final ConfigurationSetting unitSystem             = new ConfigurationSetting("unitSystem", "english");
    public static final ConfigurationInteger locationFormat         = new ConfigurationInteger("locationFormat", 0);
    public static final ConfigurationSetting datum                  = new ConfigurationSetting("datum", "WGS84");
    public static final ConfigurationSetting applicationName        = new ConfigurationSetting("applicationName",  "", false);
    public static final ConfigurationSetting pushMessageToken       = new ConfigurationSetting("pushMessageToken",  "");
    public static final ConfigurationFlag sound                     = new ConfigurationFlag("sound",  true, true);
    public static final ConfigurationSetting username               = new ConfigurationSetting("Username", "");
    public static final ConfigurationSetting password               = new ConfigurationSetting("Password", "");
    public static final ConfigurationInteger userId                 = new ConfigurationInteger("UserId", ID_UNINITIALIZED);
    public static final ConfigurationSetting userEmail              = new ConfigurationSetting("userEmail","");
    public static final ConfigurationInteger userState              = new ConfigurationInteger("userState",0);
    public static final ConfigurationFlag usernewsLetter            = new ConfigurationFlag("usernewsLetter",true);
    public static final ConfigurationSetting objectPrefix           = new ConfigurationSetting("objectPrefix", "");
    public static final ConfigurationFlag forceDebug                = new ConfigurationFlag("forceDebug", false, false);
    public static final ConfigurationSetting weight                 = new ConfigurationSetting("Weight", "0.0");
    public static final ConfigurationFlag showWeightMessage         = new ConfigurationFlag("showWeightMessage", false, false);
    public static final ConfigurationFlag isAndroid                 = new ConfigurationFlag("android", false, false);
    public static final ConfigurationFlag isAndroidCompass             = new ConfigurationFlag("androidCompass",true, true);
    public static final ConfigurationInteger magneticDeclination_x100 = new ConfigurationInteger("magneticDeclination",0, true);
    public static final ConfigurationFlag useMagneticCompass           = new ConfigurationFlag("useCompassHeading",true, true);

    public static final ConfigurationInteger pid                    = new ConfigurationInteger("pid", 0, false);

    public static final ConfigurationFlag isUserLoggedIn 	   		= new ConfigurationFlag("isUserLoggedIn", false, true);
    
    public static final ConfigurationFlag showGPSSettingsMessage   = new ConfigurationFlag("showGPSSettingsMessage", true, true);

    public static final ConfigurationNumber updateDistance      = new ConfigurationNumber("updateDistance", 4.572); //15 feet is default
    public static final ConfigurationInteger appType            = new ConfigurationInteger("applicationType", APP_TYPE_NAVIGATION, false);
    
    public static final ConfigurationSetting appVersion         = new ConfigurationSetting("appVersion",  "", false);

    public static final ConfigurationSetting sessionKey         = new ConfigurationSetting("sessionKey",  "", true);
    public static final ConfigurationInteger sessionKeyTimeStamp= new ConfigurationInteger("sessionKeyTimeStamp", -1, true);
    public static final ConfigurationNumber arrivalRadius       = new ConfigurationNumber("arrivalRadius", 33);

    public static final ConfigurationInteger searchRadius           = new ConfigurationInteger("searchRadius", 16100);
    public static final ConfigurationInteger searchResultNum        = new ConfigurationInteger("searchResultNum",0);
    
    public static final ConfigurationFlag enableRestDetection      = new ConfigurationFlag("enableRestDetection", true, true);
    
    public static final ConfigurationInteger androidCameraQuality   = new ConfigurationInteger("androidCameraQuality", 1);
    public static final ConfigurationSetting androidVideoCameraQuality      = new ConfigurationSetting("androidVideoCameraQuality",  "Normal");
    
    public static final ConfigurationFlag uploadToYoutube                = new ConfigurationFlag("uploadToYoutube",  false);
    public static final ConfigurationSetting selectedYouTubeAccnt        = new ConfigurationSetting("selectedYouTubeAccnt",  "", true);
    public static final ConfigurationSetting youtubeUserName             = new ConfigurationSetting("youtubeUserName",  "", true);   
    public static final SecureConfigurationSetting youtubePassword   	 = new SecureConfigurationSetting("youtubePassword","", true);
    public static final ConfigurationFlag youtubeCredsTest     			 = new ConfigurationFlag("youtubeCredsTest",  false);
    
    public static final ConfigurationFlag activityAutoStart   		 = new ConfigurationFlag("activityAutoStart", false, true);
    public static ConfigurationFlag deleteMediaOnTripDelete   = new ConfigurationFlag("deleteMediaOnTripDelete", true, true);
    public static final ConfigurationInteger currentlyRecordingTripId   = new ConfigurationInteger("currentlyRecordingTripId", -1, true);
    public static final ConfigurationFlag currentlyRecordingTripPaused             = new ConfigurationFlag("currentlyRecordingTripPaused", false, true);

    public static final ConfigurationFlag supportsRecordingTracks    = new ConfigurationFlag("supportsRecordingTracks",  true,true);
    
    public static final ConfigurationSetting bpResourcePath = new ConfigurationSetting("bpResourcePath",  "/WebServices/Api/Resource/Files/BackpackerGpsTrails/");
    
	public static final ConfigurationInteger mostRecentMessageDate   = new ConfigurationInteger("mostRecentMessageDate", -2147483648L, true);
    public static final ConfigurationInteger lastSyncedDateTime   = new ConfigurationInteger("lastSyncedDateTime", -2147483648L, true);
    public static final ConfigurationInteger lastPurchaseSyncDate = new ConfigurationInteger("lastPurchaseSyncDate", 0 , true);
    public static final ConfigurationInteger lastFeaturedTripPacksDateTime   = new ConfigurationInteger("lastFeaturedTripPacksDateTime", 0, true);
    public static final ConfigurationInteger lastPlacesXmlDateTime   = new ConfigurationInteger("lastPlacesXmlDateTime", 0, true);
    public static final ConfigurationInteger layerAuthCheckDateTime   = new ConfigurationInteger("layerAuthCheckDateTime", 0, true);
    public static final ConfigurationInteger lastUsedActivityId = new ConfigurationInteger("lastUsedActivityId", 8); 
    
    // twitter settings
    public static final ConfigurationFlag twitterSetup = new ConfigurationFlag("twitterSetup",false, true);
    public static final ConfigurationSetting twitterUsername = new ConfigurationSetting("twitterUsername","", true);
    public static final SecureConfigurationSetting twitterPassword = new SecureConfigurationSetting("twitterPassword","",true);
    
    // facebook settings
    public static final ConfigurationFlag facebookSetup = new ConfigurationFlag("facebookSetup",false, true);
    
    /**
     * A comma-separated pair of decimal numbers used as the default of Maps.lastViewedPoint.
     */
    public static final String DEFAULT_LAST_VIEWED_POINT = "33.40795,-111.96200";
    /**
     * Null until init succeeds in constructing it; after that it is never reassigned.
     */
    private static ConfigurationManager instance = null;
    /**
     * Trimmed string value for each key, holding both file-loaded and store-loaded keys; Hashtable
     * rejects null values, so a null lookup here always means the key is absent.
     */
    protected Hashtable<String, String> persistedValues = new Hashtable<String,String>();
    /**
     * Record store id for each key that was read from or written to the store; keys that came only
     * from the properties file have no entry, so their first persist adds a new record. Writers
     * synchronize on this table.
     */
    protected Hashtable<String, Integer> recordIds = new Hashtable<String, Integer>();
    
    /**
     * Later registrations replace earlier ones with the same name; nothing here checks that the
     * name matches the item.
     */
    public static void registerConfigurationItem(String name, ConfigurationItem item) {
        configurationItems.put(name, item);
    }

    /**
     * Only the first call does any work; later calls return at once, even with a different store
     * name. The instance is assigned before loading, so if loading throws, a later init still
     * returns without reloading. A missing or unreadable properties resource is ignored and only
     * stored values are used. A full store is rethrown as RecordStoreFullException; any other
     * failure is logged and rethrown as ConfigurationException with the original message.
     */
    public static void init(String recordStoreName) throws ConfigurationException, RecordStoreFullException {
        // Only allow one instance to be created per application.
        if (instance == null) {
            try {
                instance = new ConfigurationManager(recordStoreName);

                try { 
                    // The file is read first so that the record store values, loaded next,
                    // overwrite file values with the same key.
                    instance.loadPropertiesFileValues(); 
                } catch(IOException nvpp) {
                    // Ignore
                }

                instance.loadRecordStoreValues();
            } catch (RecordStoreFullException rsfe) {
                throw new RecordStoreFullException(rsfe);
            } catch (Exception e) {
                Debug.debugWrite("Configuration init failed: " + e);
                throw new ConfigurationException(e.getMessage());
            }
        }
    }

    /**
     * Only records the store name in the static field; the store is first opened by
     * loadRecordStoreValues.
     */
    private ConfigurationManager(String recordStoreName) throws RecordStoreException {
        ConfigurationManager.recordStoreName = recordStoreName;
    }
    
    /**
     * Returns null until init has run.
     */
    public static ConfigurationManager getInstance()
    {
    		return instance;
    }

    /**
     * Throws IllegalStateException before init; otherwise returns the stored string, or null when
     * the key has never been loaded or persisted.
     */
    protected static String getPersistedValue(String key) {
        if(instance == null) {
            throw new IllegalStateException("Looks like ConfigurationManager has not been initialized!"); 
        }

        return (instance.persistedValues.containsKey(key) ? instance.persistedValues.get(key) : null);
    }

    /**
     * Casts whatever ci.get() returns to int, so a wider value is narrowed by Java's rules and can
     * wrap.
     */
    public static int getInt(ConfigurationInteger ci) {
        return (int)ci.get();
    }

    /**
     * Opens the store with create set, so the first run gets an empty store. Each record is
     * decoded as a name=value line; its trimmed name and value go into persistedValues and its id
     * into recordIds. If two records share a name, the later one in enumeration order wins in both
     * tables. Records without a usable '=' are skipped. Any failure except a full store is
     * swallowed, which keeps whatever was loaded before it.
     */
    private void loadRecordStoreValues() throws RecordStoreException {
        RecordStore recordStore = null;
        RecordEnumeration re = null;

        try {
            recordStore = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
            re = recordStore.enumerateRecords(false);

            while(re.hasNextElement()) {
                int recordId = re.nextRecordId();
                // The record bytes are decoded with the platform default charset, the same charset
                // buildPropertyLine's getBytes uses when writing.
                String nameValuePair = new String(recordStore.getRecord(recordId));
                String[] nameValue = parsePropertyLine(nameValuePair);

                if (nameValue != null) {
                    persistedValues.put(nameValue[0], nameValue[1]);
                    recordIds.put(nameValue[0], new Integer(recordId));
                }
            }
        } catch (RecordStoreFullException rsfe) {
            throw new RecordStoreFullException(rsfe);
        } catch (Exception e) {
            // Ignore
        } finally {
            if (re != null) {
                // The enumeration is released before the store is closed; close errors are ignored
                // because loading has already finished.
                re.destroy();
            }

            if (recordStore != null) {
                try { 
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreNotOpenException nop) { } 
                catch (RecordStoreException rse) { }
            }
        }
        

        System.out.println("loaded property file values");
    }

    /**
     * Returns ID_UNINITIALIZED (-1) when the key has no record yet.
     */
    private int getRecordId(String key) {
        int recordId = -1;

        if (recordIds.containsKey(key)) {
            recordId = recordIds.get(key).intValue();
        }

        return recordId;
    }

    /**
     * Writes without pushing the value into any registered item.
     */
    protected void persistValue(String key, String value) {
        persistValue(key, value, false);
    }
    /**
     * Logs every parseable record as key, id and value under the ConfigManager tag. It opens,
     * enumerates and closes the store the same way loading does, but changes neither map. Records
     * that do not parse are not shown.
     */
    public void printAllRecords() throws RecordStoreFullException{
        Log.i("ConfigManager","************************************");
        Log.i("ConfigManager","*             Records table        *");
        Log.i("ConfigManager","************************************");
        
        RecordStore recordStore = null;
        RecordEnumeration re = null;
        
        try {
            recordStore = Application.getPlatformProvider().openRecordStore(recordStoreName, true);   
            re = recordStore.enumerateRecords(false);
            
            while(re.hasNextElement()) {
                int recordId = re.nextRecordId();
                String nameValuePair = new String(recordStore.getRecord(recordId));

                String[] nameValue = parsePropertyLine(nameValuePair);

                if (nameValue != null) {
                    Log.i("ConfigManager","key: "+nameValue[0]+" | id: "+recordId+" | value: "+nameValue[1]);
                }   

            }
        } catch (RecordStoreFullException rsfe) {
            throw new RecordStoreFullException(rsfe);
        } catch (Exception e) {
            // Ignore
        } finally {
            if (re != null) {
                re.destroy();
            }

            if (recordStore != null) {
                try { 
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreNotOpenException nop) { } 
                catch (RecordStoreException rse) { }
            }
        }
        Log.i("ConfigManager","************************************");
        
    }

    /**
     * A null value removes the setting, but only when the key is in persistedValues. Any other
     * value is written to the map first and then to the store: a new record when the key has no
     * id, otherwise the existing record is overwritten. Example: persisting sound=false for a key
     * that came only from the file adds a record, stores its id, and a second call then uses
     * setRecord on that same id.
     */
    protected void persistValue(String key, String value, boolean updateItem)
    {

        if(value == null)
        {
            // Remove the record from the RecordStore
            if(persistedValues.containsKey(key))
            {
                removeSetting(key);
            }
        }
        else
        {
        	
        		// Set before the store is opened, so the in-memory value changes even when the
        		// store write then fails.
        		persistedValues.put(key, value);
            
            RecordStore recordStore = null;
            try
            {
              recordStore = Application.getPlatformProvider().openRecordStore(recordStoreName, true); 
                // Stored as "key=value"; on reload, parsePropertyLine splits at the first '=' and
                // trims both sides, so a value may contain '=' but loses leading and trailing
                // spaces.
                byte[] bytes = buildPropertyLine(key,value).getBytes();
                
                // Lookup and add happen under one lock so two threads writing the same new key
                // cannot each add a record and leave one orphaned.
                synchronized(recordIds)
                {
                    int recordId = getRecordId(key);
                    if(recordId == ConfigurationManager.ID_UNINITIALIZED)
                    {
                        recordId = recordStore.addRecord(bytes, 0, bytes.length);
                        recordIds.put(key, new Integer(recordId));

                    }
                    else
                    {
                        recordStore.setRecord(recordId, bytes, 0, bytes.length);
                    }
                }
            }
            catch (RecordStoreFullException rsfe)
            {
                // A full store is only logged and other store errors are dropped; in both cases
                // the new value remains in memory for this run but will not survive a restart.
                Debug.logException(rsfe);
            }
            catch (RecordStoreNotFoundException rsnf)
            {
            }
            catch(RecordStoreException rse){
            }
            finally {
                if (recordStore != null) {
                    try {recordStore.closeRecordStore();} catch (Exception e) { }
                }
            }

            // Runs after the store write whether or not it succeeded, and only for registered
            // keys; the null-value removal path never reaches it.
            if(updateItem && configurationItems.containsKey(key)) {
                ConfigurationItem item = configurationItems.get(key);
                item.setValue(value);
            }
        } 
    }

    /**
     * Reads /config.properties and puts each parsed line into persistedValues without a record id,
     * so these values stay out of the store until they are persisted.
     */
    private void loadPropertiesFileValues() throws IOException {
        Vector<String> propertyLines = getPropertyFileLines("/config.properties");
        int size = (propertyLines != null ? propertyLines.size() : 0);

        for(int i = 0; i < size; i++) {
            String[] nameValue = parsePropertyLine(propertyLines.elementAt(i));

            if (nameValue != null) {
                persistedValues.put(nameValue[0], nameValue[1]);
            }
        }
    }

    /**
     * Reads the resource one byte at a time and casts each byte to a char, so only single-byte
     * characters come through unchanged. Because backslashes are dropped, there are no escapes or
     * line continuations: "a\=b" is read as "a=b". Lines starting with '#' after trimming are
     * skipped. Blank lines are still added as empty strings, which parsePropertyLine later
     * rejects. Throws IOException when the resource cannot be found.
     */
    private Vector<String> getPropertyFileLines(String propertiesFilePath) throws IOException { 
        Vector<String> lines = new Vector<String>();
        InputStream is = Application.getPlatformProvider().getResource(propertiesFilePath);

        if(is == null) {
            throw new IOException("The config file specified does not exist, or is inaccesible!");
        }
        
        StringBuffer sb = new StringBuffer();
        do
        {
            int i = is.read();

            // skip CR, LF, backslash and EOF; everything else goes to the buffer
            if (i != 13 && i != 10 && i != 92 && i != -1)
                sb.append((char)i);

            // newline or EOF
            if (i == 10 || i == -1) {
                // Lines are emitted at each newline and once more at end of stream, so a last line
                // without a trailing newline is kept, and a file ending in a newline yields one
                // extra empty line.
                String line = sb.toString().trim();
                if (!line.startsWith("#")) lines.addElement(line);

                sb = new StringBuffer();
            }
            // The break comes after the flush above so that the final line is not lost.
            if (i == -1) break;
        } while(true);
        
        return lines;
    }


    // Requests the phone properties from the server and persists each returned key/value pair.
    public void loadRemoteProperties(Hashtable<String, String> parameters) {
        // Parameters are joined in Hashtable enumeration order with no URL encoding, and the
        // request ends with a newline. For {a=1, b=2} it becomes "GetPhoneProperties?a=1&b=2\n",
        // possibly with the pairs in the other order.
        StringBuffer req = new StringBuffer("GetPhoneProperties?");
        for(Enumeration<String> e = parameters.keys(); e.hasMoreElements();) {
            String key = e.nextElement();
            req.append(key);
            req.append("=");
            req.append(parameters.get(key));
            // Adds '&' only between pairs, never after the last one.
            if(e.hasMoreElements()) req.append("&");
        }
        req.append("\n");

        HttpNetworkRequest nr;

        try {
             // The request goes to serverUrl's current value with the built text as its body. Any
             // failure to create it is logged and the method returns without changing any setting.
             nr = (HttpNetworkRequest) Application.getPlatformProvider().createNetworkRequest(serverUrl.get(), req.toString().getBytes(), null, null);
        } catch(Throwable t) {
            Debug.debugWrite("CM::LRP Unable to load the phone properties: " + t.toString(), true);
            return;
        }

        // start followed by join makes this call block the caller's thread until the request
        // thread finishes.
        nr.start();

        try {
            // If the wait is interrupted, execution continues to the status check, which then
            // decides whether anything is stored.
            nr.join();
        }
        catch (InterruptedException ie) { }

        try {
            // status 6: request completed
            if(nr.getStatus() == 6 && nr.getResponseCode() == 200) {
                Vector<String> lines = nr.getOutputLines();

                for (Enumeration<String> e = lines.elements(); e.hasMoreElements();) {
                    String[] kv = parsePropertyLine(e.nextElement());
                    // Uses updateItem true, so each returned key is both written to the store and
                    // pushed into its registered item; lines that do not parse are skipped.
                    if (kv != null) persistValue(kv[0], kv[1], true);
                }
            }
        } catch(IOException ioe) {
        }
    }

    /**
     * Splits at the first '=' and trims both parts. A line with no '=', or one starting with '=',
     * returns null. Examples: " unitSystem = metric " gives ["unitSystem", "metric"], "a=b=c"
     * gives ["a", "b=c"], and "a=" gives ["a", ""].
     */
    private String[] parsePropertyLine(String nameValuePair) {
        String[] nameAndValue = new String[2];
        int seperatorIndex = nameValuePair.indexOf("=");

        if (seperatorIndex <= 0) {
            nameAndValue = null;
        }
        else {
            String name = nameValuePair.substring(0, seperatorIndex);
            String value = nameValuePair.substring(seperatorIndex + 1);

            nameAndValue[0] = name.trim();
            nameAndValue[1] = value.trim();
        }

        return nameAndValue;
    }

    /**
     * No trimming or escaping; parsePropertyLine reverses this for any key that contains no '='
     * and no surrounding spaces.
     */
    private String buildPropertyLine(String name, String value) {
        return (name + "=" + value);
    }

    /**
     * Works on the shared instance rather than this. If the key has a record id, that record is
     * deleted from the store. The id and the value are then removed from both maps even when the
     * delete failed, so a record that survived a store error will come back on the next load.
     */
    protected void removeSetting(String key)
    {
        synchronized(instance.recordIds) {
            int recordId = instance.getRecordId(key);
            
            if (recordId != ID_UNINITIALIZED) {
                RecordStore recordStore = null;
                try {
                    recordStore = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
                    recordStore.deleteRecord(recordId);
                } catch (RecordStoreNotFoundException rsnf) { 
                } catch (RecordStoreException rse) {
                } finally {
                    if (recordStore != null) {
                        try { recordStore.closeRecordStore(); } 
                        catch (Exception e) { }
                    }
                }
            }
            instance.recordIds.remove(key);
        }
        // The value map is cleared outside the recordIds lock; Hashtable's own locking covers this
        // single removal.
        instance.persistedValues.remove(key);
    }

    /**
     * Nested holder classes are initialized separately from the outer class, so the items they
     * declare are created only when the holder is first used.
     */
    public static final class Bugs {
        public static final ConfigurationFlag invertAltitude = new ConfigurationFlag("invertAltitude", false, true);
        public static final ConfigurationFlag lowMemory = new ConfigurationFlag("lowMemory", false, false);
        public static final ConfigurationFlag hasBrokenReadDataChunk = new ConfigurationFlag("hasBrokenReadDataChunk", false, false);
    }

    public static final class Maps {
        public static final ConfigurationSetting lastViewedPoint  = new ConfigurationSetting("lastViewedPoint", DEFAULT_LAST_VIEWED_POINT);
        public static final ConfigurationInteger lastMapDetailLevel = new ConfigurationInteger("lastMapDetailLevel", 19);
        public static final ConfigurationInteger numOfLevels        = new ConfigurationInteger("numOfLevels", 23, false);
        public static final ConfigurationFlag showPois              = new ConfigurationFlag("showPois", true,true);
        public static final ConfigurationFlag showNavPoints         = new ConfigurationFlag("showNavPoints", true,true);
        public static final ConfigurationFlag showLabels            = new ConfigurationFlag("showLabels", true, true);
        /**
         * 100 × 1024 × 1024 = 104,857,600, well within int range.
         */
        public static final ConfigurationInteger mapCacheSize       = new ConfigurationInteger("mapCacheSize", 100*1024*1024, true); // 100Mb initially
        public static final ConfigurationSetting lastMapType        = new ConfigurationSetting("lastMapType", "h", true);
        public static final ConfigurationFlag cachingEnabled        = new ConfigurationFlag("cachingEnabled", true, true);
        public static final ConfigurationFlag showSearchResults     = new ConfigurationFlag("showSearchResults", true);
        public static final ConfigurationFlag cachingAvailable      = new ConfigurationFlag("cachingAvailable", true, true); 
    }

    /**
     * Filter switches with their defaults; percentageAccuracyInMiles is the only numeric entry
     * here.
     */
    public static final class Filters {
        public static final ConfigurationFlag calculatedSpeedFilter = new ConfigurationFlag("calculatedSpeedFilter", false, false);
        public static final ConfigurationFlag coffeeFilter = new ConfigurationFlag("coffeeFilter", false, false);
        public static final ConfigurationFlag elevationSpikeFilter = new ConfigurationFlag("elevationSpikeFilter", false, false);
        public static final ConfigurationFlag headingLookbackFilter = new ConfigurationFlag("headingLookbackFilter", false, false);
        public static final ConfigurationFlag kalmanFilter = new ConfigurationFlag("kalmanFilter", false, false);
        public static final ConfigurationFlag limitedHeadingFilter = new ConfigurationFlag("limitedHeadingFilter", false, false);
        public static final ConfigurationFlag onlyFilterCalculatedSpeed = new ConfigurationFlag("onlyFilterCalculatedSpeed", false, false);
        public static final ConfigurationNumber percentageAccuracyInMiles = new ConfigurationNumber("percentageAccuracyInMiles", .25);
        public static final ConfigurationFlag removeInaccurateGpsDataFilter = new ConfigurationFlag("removeInaccurateGpsDataFilter", false, false);
        public static final ConfigurationFlag repeatedPointFilter = new ConfigurationFlag("repeatedPointFilter", false, false);
        public static final ConfigurationFlag speedFilter = new ConfigurationFlag("speedFilter", false, false);
        public static final ConfigurationFlag speedLookbackFilter = new ConfigurationFlag("speedLookbackFilter", false, false); 
        public static final ConfigurationFlag speedSpikeFilter = new ConfigurationFlag("speedSpikeFilter", false ,false);  
        public static final ConfigurationFlag spuriousPointFilter = new ConfigurationFlag("spuriousPointFilter", false, false);
        public static final ConfigurationFlag zeroElevationFilter = new ConfigurationFlag("zeroElevationFilter", false, false);
        public static final ConfigurationFlag zeroLatitudeAndLongitudeFilter = new ConfigurationFlag("zeroLatitudeAndLongitudeFilter", false, false);
        public static final ConfigurationFlag usesOutOfBoundGpsDataFilter = new ConfigurationFlag("outOfBoundGpsDataFilter", false, false);
        public static final ConfigurationFlag usesElevSpikeFilter = new ConfigurationFlag("elevSpikeFilter", false, false);
    }

    /**
     * Lists every in-memory key as a "key=value" line in Hashtable order; it reads instance
     * directly, so it needs init to have run.
     */
    public static String dumpValues()
    {
        StringBuffer sb = new StringBuffer();
        Hashtable<String, String> values = instance.persistedValues;
        for(Enumeration e = values.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            sb.append(key + "=" + values.get(key) + "\n");
        }

        return sb.toString();
    }


    /**
     * Returns the raw text of every stored record, one per line, including records that would not
     * parse. An error is appended to the returned text instead of being thrown, after any records
     * read before it.
     */
    public static String dumpRMS()
    {
        StringBuffer sb = new StringBuffer();
        RecordEnumeration e = null;
        RecordStore recordStore = null;

        try {
            recordStore = Application.getPlatformProvider().openRecordStore(recordStoreName, true);
            e = recordStore.enumerateRecords(false);

            while(e.hasNextElement()) {
                sb.append(new String(e.nextRecord()) + "\n");
            }
        }
        catch (Exception ignore)
        {
            sb.append(ignore.toString());
        }
        finally {
            if (e != null) { e.destroy(); }
            if (recordStore != null) { try { recordStore.closeRecordStore(); } catch (RecordStoreNotOpenException e1) { e1.printStackTrace(); } catch (RecordStoreException e1) { e1.printStackTrace(); } }
        }

        return sb.toString();
    }
    
    /*
     * method to check session key time stamp and clear the session key if session key is expired
     */
    public static boolean isSessionKeyExpired(){
        boolean expired = false;
        if(sessionKeyTimeStamp.get() == -1 || sessionKey.isEmpty()){
            expired = true;
        }
        else{
             long now = System.currentTimeMillis();
             if(now > sessionKeyTimeStamp.get() + NINETEEN_HRS_INMILLS){
                 expired = true;
                 sessionKey.set("");
             }
        }
        return expired;
    }
}
