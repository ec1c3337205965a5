/*
 * Application subclass that applies a user-chosen locale at startup, creates sensor and location
 * controls unless they are disabled, and registers which Activity class serves each pane id. Other
 * code looks panes up through getActivityPaneClass, as SPActionManager does for the main pane. It
 * tracks external storage availability with a receiver that lives between
 * startWatchingExternalStorage and stopWatchingExternalStorage. On each configuration change it
 * may reapply the locale, then recomputes the locale string and rebuilds root data.
 */
package com.galvonex.lab.ar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Environment;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPSensorControl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SPApp extends SPApplication implements SPARDisplay.ArConfiguration {
    private static final String TAG = SPApp.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;
    
    public static final int ACTIVITY_SPLASH_LOADING_PANE = 0;
    public static final int ACTIVITY_MAIN_SERVICE_PANE = 1;
    public static final int ACTIVITY_CUSTOM_SEARCH_PANE = 2;
    public static final int ACTIVITY_NEARBY_SEARCH_PANE = 3;
    public static final int ACTIVITY_POI_SEARCH_PANE = 4;
    public static final int ACTIVITY_POI_BROWSER_PANE = 5;
    public static final int ACTIVITY_DIRECTION_PANE = 6;
    public static final int ACTIVITY_PREFERENCE_PANE = 7;
	public static final int ACTIVITY_QRCODE_SCAN_PANE = 8;
    public static final int ACTIVITY_MARKER_LESS_PANE = 9;
    public static final int ACTIVITY_CONFIG_POSITION_PANE = 100;
    public static final int ACTIVITY_CONFIG_C2DM_PANE = 101;
    public static final int ACTIVITY_CONFIG_FAVORITE_PANE = 102;
    public static final int ACTIVITY_CONFIG_SEARCH_PANE = 103;
    public static final int ACTIVITY_CONFIG_SOCIAL_PANE = 104;
    public static final int ACTIVITY_CONFIG_UPDATE_PANE = 105;
    public static final int ACTIVITY_CONFIG_LOCALE_PANE = 106;
    public static final int ACTIVITY_CONFIG_AREA_SELECT_PANE = 107;
	
	/* OAuth info key of profile */
	public static final String OAUTH_PROFILE_ID = "oauth_profile_id";

    /**
     * Both flags stay false until updateExternalStorageState runs.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    
    /**
     * Set only when onCreate applies a locale override; null means the system locale is left
     * alone.
     */
    private Locale mLocale = null;
    /**
     * getOAuthInfo hands out this map itself, so callers share and change this one instance.
     */
    private Map<String, Map<String, String>> mOAuthInfo = new HashMap<String, Map<String, String>>();
    
    private Map<Integer, Class<?>> mActivityClasses = new HashMap<Integer, Class<?>>();

	@Override
    public void onCreate() {
        super.onCreate();
        
        // Initialize locale preference supported by SPkit
		String localeId = SPConfig.getPreferenceString(this, "pref_locale_id");
        String localeString = null;

        // Use the system locale string resource when no locale is specified
        if (localeId == null) {
        	// With no stored choice the string resource decides, and an empty resource means no
        	// override.
        	localeString = this.getString(
                    SPEnv.getResourceId(this, "string", "system_locale_string"));
            if (localeString.length() == 0) {
                localeString = null;
            }
        } else {
            String[] localeStrings = this.getResources().getStringArray(
                    SPEnv.getResourceId(this, "array", "locale_string_array"));
            String[] localeIds = this.getResources().getStringArray(
                    SPEnv.getResourceId(this, "array", "locale_name_array"));
            
            // The two arrays are read as parallel lists: the position of the stored id in the name
            // array picks the entry in the string array, e.g. an id found at index 2 selects
            // localeStrings[2].
            int w = 0;
            for (int len = localeIds.length ; w < len ; w++) {
                if (localeIds[w].equals(localeId))
                    break;
            }
            
            // Check locale ID to avoid invalid locale ID
            if (w == localeIds.length) {
                // Index 0 is never applied, so an unknown id falls back to the entry that means no
                // override.
                w = 0;
            }
            
            if (w > 0) {
            	localeString = localeStrings[w];
            }
        }
        
        if (localeString != null) {
        	String language = "";
        	String country = "";
        	// en_US splits into language en and country US. A string without an underscore, such
        	// as fr, becomes the language with an empty country, and any parts after a second
        	// underscore are dropped.
        	if (localeString.contains("_")) {
        		String[] localeValues = localeString.split("_");
        		
        		language = localeValues[0];
        		country = localeValues[1];
        	} else {
        		language = localeString;
        	}
            mLocale = new Locale(language, country);
            // The default locale and the base resources' configuration are both updated, so later
            // string lookups in this process use the chosen locale.
            Locale.setDefault(mLocale);
            Configuration config = getBaseContext().getResources().getConfiguration();
            config.locale = mLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                    .getResources().getDisplayMetrics());
            // SPEnv.init computed the locale string before this override: compute it again.
            SPEnv.changeLocaleString(this);
        }

        // When the config flag is set, these controls are not created here.
        if (!SPEnv.getInstance().getGlobalConfig().optBoolean("environment_sensor_control_disabled")) {
            SPEnv.appSensorControl = new SPSensorControl(this);
            SPEnv.appLocationControl = new SPLocationControl(this);
        }

        // Raw resource ids are looked up by name and stored in SPCustomPane's static fields.
        SPCustomPane.XML_RAW_ID_COMMENT = SPEnv.getResourceId(this, "raw", "form_comment");
        SPCustomPane.XML_RAW_ID_PICTURE = SPEnv.getResourceId(this, "raw", "form_picture");

        // ACTIVITY_QRCODE_SCAN_PANE, ACTIVITY_MARKER_LESS_PANE and ACTIVITY_CONFIG_C2DM_PANE get
        // no class here, so looking them up returns null unless a subclass registers one through
        // setActivityPaneClass. A later call with the same id replaces the earlier class.
        setActivityPaneClass(SPApp.ACTIVITY_SPLASH_LOADING_PANE, SPSplashPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_MAIN_SERVICE_PANE, SPMainPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CUSTOM_SEARCH_PANE, SPCustomPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_NEARBY_SEARCH_PANE, SPSearchPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_DIRECTION_PANE, SPNavigationPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_POI_SEARCH_PANE, SPPOIBasicInfoPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_POI_BROWSER_PANE, SPPOIMoreInfoPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_PREFERENCE_PANE, SPPreferencePane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_POSITION_PANE, SPConfigPositionPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_FAVORITE_PANE, SPConfigFavoritePane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_SEARCH_PANE, SPConfigSearchPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_SOCIAL_PANE, SPConfigSocialPane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_UPDATE_PANE, SPConfigUpdatePane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_LOCALE_PANE, SPConfigLocalePane.class);
        setActivityPaneClass(SPApp.ACTIVITY_CONFIG_AREA_SELECT_PANE, SPConfigAreaSelectPane.class);
    }
    
    public Map<String, Map<String, String>> getOAuthInfo() {
    	return mOAuthInfo;
    }
    
    /**
     * Watches the external storage state
     */
    BroadcastReceiver mExternalStorageReceiver;

    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        // A mounted state makes both flags true. A read-only mount makes storage available but not
        // writable, and any other state makes both false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
    }

    void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        // The receiver refreshes the flags on media mount and removal broadcasts. The direct call
        // after registering sets them at once instead of waiting for the first broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }

    void stopWatchingExternalStorage() {
        // Valid only after startWatchingExternalStorage has registered the receiver; unregistering
        // a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mExternalStorageReceiver);
    }
    
    public Class<?> getActivityPaneClass(int activityId) {
    	return mActivityClasses.get(activityId);
    }
    
    protected void setActivityPaneClass(int activityId, Class<?> paneClass) {
    	mActivityClasses.put(activityId, paneClass);
    }
    
    // Override this method to design a customized AR behavior of the application.
	@Override
	public SPConfiguration getArDisplayConfiguration() {
		// This base gives callers no configuration; a subclass supplies one by overriding this
		// method.
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		// The locale is reapplied only when three conditions hold: an override exists, the
		// incoming locale is a different object (since != compares references), and the config
		// flag is set.
		if (mLocale != null && config.locale != mLocale &&
	        SPEnv.getInstance().getGlobalConfig().optBoolean("app_locale_changed_disabled")) {
	        Locale.setDefault(mLocale);
	        config.locale = mLocale;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext()
	                .getResources().getDisplayMetrics());
		}
		// These run on every configuration change, so root data is cleared and rebuilt even when
		// the locale stays the same.
		SPEnv.changeLocaleString(this);
		SPServiceManager sm = SPServiceManager.getInstance();
		sm.clearRootData();
		sm.initRootData();
	}
}
