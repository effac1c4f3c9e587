/*
 * Boots the Android GPS application. The constructor installs the platform provider, loads
 * configuration, builds and filters the device location manager, chooses the active location
 * source, then loads activities, trip fields and common strings. Configuration must be loaded
 * before isProduction and initGpsFilters read it. The remaining overrides supply the display name,
 * version, production flag and auth tokens; the network hooks do nothing.
 */
package com.welvavex.outdoors.gpsapp.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.android.gps.LeapLocationManager;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.gps.filters.CalculatedHeadingFilter;
import com.welvavex.mobile.gps.filters.CalculatedSpeedFilter;
import com.welvavex.mobile.gps.filters.CoffeeFilter;
import com.welvavex.mobile.gps.filters.ElevationSpikeFilter;
import com.welvavex.mobile.gps.filters.KalmanFilter;
import com.welvavex.mobile.gps.filters.KalmanHelper;
import com.welvavex.mobile.gps.filters.LimitedHeadingFilter;
import com.welvavex.mobile.gps.filters.OutOfBoundGpsDataFilter;
import com.welvavex.mobile.gps.filters.RemoveInaccurateGpsDataFilter;
import com.welvavex.mobile.gps.filters.RepeatedPointFilter;
import com.welvavex.mobile.gps.filters.SpeedFirFilter;
import com.welvavex.mobile.gps.filters.SpeedSpikeFilter;
import com.welvavex.mobile.gps.filters.SpuriousPointFilter;
import com.welvavex.mobile.gps.filters.ZeroElevationFilter;
import com.welvavex.mobile.gps.filters.ZeroLatitudeAndLongitudeFilter;
import com.welvavex.mobile.ui.ApplicationContainer;
import com.welvavex.mobile.ui.resources.ResourceManager;

public class GpsApp extends Application {
	
    /**
     * The application context taken from app. It is used for resources, strings and package
     * information.
     */
    private Context mContext;
    
    /**
     * Computed once in the constructor from the configured server URL.
     */
    private boolean isProduction;
    private WelvavexBaseApplication app;
    
    /**
     * Without containers the app is built only from the given WelvavexBaseApplication.
     */
    public GpsApp(WelvavexBaseApplication app) throws WelvavexException {
    	// Uses null for both the application and external containers.
    	this(null, null, app);
    }
    
    protected GpsApp(ApplicationContainer applicationContainer,
            ApplicationContainer externalContainer, WelvavexBaseApplication app) throws WelvavexException {
        super(applicationContainer, externalContainer);
        this.app = app;
        mContext = app.getApplicationContext();

        /* Initialize the ConfigurationManager */
        try {
            // The provider is installed before anything else, so later
            // Application.getPlatformProvider() calls find it.
            PlatformProvider platformProvider = new AndroidPlatformProvider(mContext);
            Application.setPlatformProvider(platformProvider);
            
            // Set up the welvavex mobile core ConfigurationManager
            ConfigurationManager.init("GPSAPP_CONFIG");
            // Any server URL that contains "vdev" anywhere gives false; every other URL gives
            // true.
            isProduction = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
        } catch (OutOfMemoryError e) {
        	// Both failures leave the app unusable, so they surface as WelvavexException with a
        	// localized message.
        	throw new WelvavexException(mContext.getString(R.string.not_enough_memory));
        } catch(Throwable t) {
        	// Any other failure during setup is wrapped with a localized prefix followed by its
        	// toString().
        	throw new WelvavexException(mContext.getString(R.string.failed_to_initialize) + t.toString());
        }
    	// finish setting up ConfigurationManager
        Application.getPlatformProvider().initConfigSettings();
    
        LocationManager activeLM;
        
        // The device manager is always created, initialized and filtered, even when the external
        // source ends up active. Only this manager receives the configured filters.
        AndroidLocationManager deviceLM = new AndroidLocationManager();
		deviceLM.init();
        initGpsFilters(deviceLM);
        
        if (app.isTNPApp()) {
			LeapLocationManager externalLM = new LeapLocationManager(app);
			externalLM.init();
			// if: we're not using external GPS source we'll use the device GPS
			if (!(externalLM.start() && externalLM.isLocationEnabled())) {
				activeLM = deviceLM;
				LocationManager.addLocationManager(externalLM);
			} else {
				activeLM = externalLM;
				LocationManager.addLocationManager(deviceLM);
			}
        } else {
			activeLM = deviceLM;
		}
        
        // Whichever manager was chosen becomes the active one that later getActiveLocationManager
        // calls return.
        LocationManager.initializeInstance(activeLM);
    
    	/* Initialize the activity manager */
    	AndroidActivityManager.init(mContext);
    	/* Initialize the trip field manager */
    	AndroidTripFieldManager.init(mContext);
    
    	/* Initialize common resources */
    	initCommonResources();
    
    }
    
    /**
     * Resolves each key in the common_resource array to the R.string field of the same name by
     * reflection and registers the localized text under that key. Keys with no matching field are
     * skipped.
     */
    protected void initCommonResources() {
        String[] resourcesKeys = mContext.getResources().getStringArray(
                R.array.common_resource);
        Class<R.string> RS = R.string.class;
        for (int i = 0; i < resourcesKeys.length; i++) {
            String key = resourcesKeys[i];
            String value;
            int resId = -1;
            try {
                // The field is static, so the object passed to getInt has no effect. Any lookup
                // failure falls to the catch.
                resId = RS.getField(key).getInt(RS);
            } catch (Exception ex) {
                resId = -1;
            }
            // -1 marks a key for which no field was found.
            if (resId != -1) {
                value = mContext.getString(resId);
                ResourceManager.addResource(key, value);
            }
        }
    }
    
    /**
     * Adds filters in the order listed, each one only when its configuration flag is set. The last
     * three are added unconditionally.
     */
    private void initGpsFilters(LocationManager locationManager) {
		/* Initialize the GPS filters */
    	if (ConfigurationManager.Filters.coffeeFilter.get()) {
    		locationManager.addFilter(new CoffeeFilter());
    	}
    	if (ConfigurationManager.Filters.elevationSpikeFilter.get()) {
    		locationManager.addFilter(new ElevationSpikeFilter());
    	}
    	if (ConfigurationManager.Filters.headingLookbackFilter.get()) {
    		locationManager.addFilter(new CalculatedHeadingFilter());
    	}
    	if (ConfigurationManager.Filters.kalmanFilter.get()) {
    		locationManager.addFilter(new KalmanFilter());
    		// set the Kalman filter's gain string
    		String gainstring = ".01|.3|.1|.1|.99|1.020408|.75";
    		// A Welvavex-FilterString platform property replaces the default gain string.
    		if (Application.getPlatformProvider().getProperty("Welvavex-FilterString") != null) {
    			gainstring = Application.getPlatformProvider().getProperty("Welvavex-FilterString");
    		}
    		// The gain string is set only when the Kalman filter is enabled.
    		KalmanHelper.setGainString(gainstring);
    	}
    	if (ConfigurationManager.Filters.limitedHeadingFilter.get()) {
    		locationManager.addFilter(new LimitedHeadingFilter());
    	}
    	if (ConfigurationManager.Filters.usesOutOfBoundGpsDataFilter.get()) {
    		locationManager.addFilter(new OutOfBoundGpsDataFilter());
    	}
    	if (ConfigurationManager.Filters.repeatedPointFilter.get()) {
    		locationManager.addFilter(new RepeatedPointFilter());
    	}
    	if (ConfigurationManager.Filters.removeInaccurateGpsDataFilter.get()) {
    		locationManager.addFilter(new RemoveInaccurateGpsDataFilter());
    	}
    	if (ConfigurationManager.Filters.speedFilter.get()) {
    		locationManager.addFilter(new SpeedFirFilter(new double[]{0.4, 0.3, 0.3}));
    	}
    	if (ConfigurationManager.Filters.speedLookbackFilter.get()) {
    		// The onlyFilterCalculatedSpeed setting is passed to the filter's constructor.
    		locationManager.addFilter(new CalculatedSpeedFilter(ConfigurationManager.Filters.onlyFilterCalculatedSpeed.get()));
    	}
    	if (ConfigurationManager.Filters.speedSpikeFilter.get()) {
    		locationManager.addFilter(new SpeedSpikeFilter());
    	}
    
    	// These three are added whatever the configuration says, so they always follow the
    	// optional filters.
    	locationManager.addFilter(new SpuriousPointFilter());
    	locationManager.addFilter(new ZeroElevationFilter());
    	locationManager.addFilter(new ZeroLatitudeAndLongitudeFilter());
    }

    /*
     * True unless the configured server URL points at a development ("vdev")
     * server.
     */
    @Override
    public boolean isProduction() {
        return isProduction;
    }

    @Override
    public String getAuthToken() throws InvalidCredentialsException,
            WelvavexException {
        // Uses "none" as the method name when no specific method is given.
        return getAuthToken("none");
    }

    @Override
    public synchronized String getAuthToken(final String forMethodName)
            throws InvalidCredentialsException, WelvavexException {
        return LoginManager.getInstance().getAuthToken(forMethodName);
    }

    /*
     * The name used to display this application.
     */
    @Override
    public String getDisplayName() {
        return mContext.getString(R.string.app_name);
    }

    /*
     * The full version string for this application: the version, followed by
     * the pid when one is set.
     */
    @Override
    public String getFullVersion() {
        String fullVersion = getVersion();
        // For example, version "2.1" with pid 42 gives "2.1 42", and a pid of 0 gives just "2.1".
        if (ConfigurationManager.pid.get() != 0) {
            fullVersion = fullVersion + " " + ConfigurationManager.pid.get();
        }
        return fullVersion;
    }

    /*
     * The internal name for this application.
     */
    @Override
    public String getName() {
        return mContext.getString(R.string.app_name_internal);
    }

    /**
     * Intentionally empty; nothing here reacts to network activity.
     */
    @Override
    public void onNetworkComplete() {

    }

    @Override
    public void onNetworkRequest() {
    }

    /*
     * The version number of the application that will be visible to the
     * developer and consumer.
     */
    @Override
    public String getVersion() {
        PackageInfo packageInfo;
        String version;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package gives an empty version, which getFullVersion then uses as is.
            version = "";
        }

        return version;

    }
}
