/*
 * Sets up process-wide state when the app starts, and rewrites search URLs with the current
 * position and a signature. onCreate initializes SPEnv first, then loads column mappings and
 * default names from resources into static fields. It then gives the context to the
 * service-manager and nearby-search singletons. rewriteUrl lets any UrlRewrite held by the service
 * manager run first, so placeholders it adds are still filled.
 */
package com.galvonex.lab.ar;

import android.app.Application;
import android.content.res.Resources;
import android.location.Location;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPJSONSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPFilterData;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPOptionData;

public class SPApplication extends Application implements SPJSONSearch.UrlRewrite {
    
    private static final boolean LOCAL_LOGD = false;
    private static final String TAG = SPApplication.class.getSimpleName();
    
    private long mPrevScreenshotMillis;

	@Override
	public void onCreate() {
		super.onCreate();
	
		// Must come first: the global config read on the next line comes from SPEnv.
		SPEnv.init(this);

        // Setting this before SPCameraManager.init works because the manager instance exists from
        // class load, and init never touches this flag.
        SPCameraManager.getInstance().setPortraitDisplay(
        		SPEnv.getInstance().getGlobalConfig().optBoolean("enable_camera_in_portrait_orientation"));

		/*
		 * Init camera manager.
		 */
        SPCameraManager.init(this);
		
        Resources res = getResources();
        
        // Create AppTemp directory
        SPFile.createDirs(SPEnv.APP_TEMP_PATH);
        
        /*
         * Get column mapping from XMLs.
         */
        SPLayerData.simpleListItemColumns = res.getStringArray(
        		SPEnv.getResourceId(this, "array", "sub_list_item_array"));
        SPNearbySearch.simpleSearchListItemColumns = res.getStringArray(
        		SPEnv.getResourceId(this, "array", "srch_list_item_array"));
        
        /*
         * Get default values from XMLs.
         */
        SPOptionData.PSEUDO_NAME = getString(
        		SPEnv.getResourceId(this, "string", "form_option_pseudo_name"));
        
        SPFilterData.MAX_NAME = getString(
        		SPEnv.getResourceId(this, "string", "form_filter_max_name"));
        
        // Set context on the initial objects.
		SPServiceManager sm = SPServiceManager.getInstance(); 
		sm.setContext(this);
		SPJSONSearch ns = SPNearbySearch.getInstance();
		ns.setContext(this);

	}
    
	/**
	 * Whether screenshot function is available.
	 */
	public boolean isScreenshotAvailable() {
		// Stamps each call with the current time. The result is true only when the previous call
		// was under 2000 ms ago, so the first call, measured against 0, returns false.
		long currMillis = System.currentTimeMillis();
		long diffMillis = currMillis - mPrevScreenshotMillis;
		mPrevScreenshotMillis = currMillis;
		
		return diffMillis < 2000;
	}

	/**
	 * A testing method which checks the database can be created or not.
	 * @return if the database can be created, it returns true; otherwise, it returns false.
	 */
	public boolean initDb() {
		
		boolean isSuccess = false;
			
		try {
			// Opening and closing an adapter is the whole test; any exception from either step
			// gives false.
			SPDbAdapter db = 
					new SPDbAdapter(this);

			db.close();
			
			isSuccess = true;
		} catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}

	@Override
	public String rewriteUrl(String url) {
		SPLocationControl lc = SPEnv.appLocationControl;
		Location location = lc != null ? lc.getLocation() : null;
		SPJSONSearch.UrlRewrite ur = SPServiceManager.getInstance().getUrlRewrite();
		
		double lat = 0;
		double lng = 0;
		
		// Type 1 uses the live fix, or leaves 0,0 when there is none. Any other type uses stored
		// integer millionths of a degree, so 35681236 becomes 35.681236.
		if (SPConfig.getPreferenceInt(this, "pref_locate_type") == 1) {
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		} else {
			lat = (double) SPConfig.getPreferenceInt(this, "pref_locate_lat") /
					1E06;
			lng = (double) SPConfig.getPreferenceInt(this, "pref_locate_lng") /
					1E06;
		}
		

		String retUrl = new String(url);
		if (ur != null) {
			retUrl = ur.rewriteUrl(retUrl);
		}
		
		// %s prints the double as Double.toString does, so a missing fix becomes 0.0.
		retUrl = retUrl.replace(
				"$lat", String.format("%s", lat));
		retUrl = retUrl.replace(
				"$longt", String.format("%s", lng));
		
		retUrl = retUrl.replace(
				"{lat}", String.format("%s", lat));
		retUrl = retUrl.replace(
				"{longt}", String.format("%s", lng));
		
		/*
		 * Replace "$digest" (or "{digest}") in the URL with a URL-encoded
		 * signature of the part before it.
		 */
        int pos = retUrl.indexOf("$digest");
        if (pos == -1) {
        	pos = retUrl.indexOf("{digest}");
        }

        if (pos != -1) {
            // The key falls back from the main preference to the area one, then to the empty
            // string.
            String key = SPConfig.getPreferenceString(this, 
            		"pref_main_check_no");
            
            if (key == null || key.length() == 0) {
                key = SPConfig.getPreferenceString(this, 
                		"pref_area_check_no");
            }
            
            if (key == null)
                key = "";
            
            // The text after the placeholder, minus the placeholder, is appended to the key. For a
            // URL ending a=1&sig=$digest&t=5, everything up to sig= is signed, and &t=5 is added
            // to the key.
            String extKey = retUrl.substring(pos)
                    .replace("$digest", "")
                    .replace("{digest}", "");
            
            // Replacing at or after pos leaves the prefix unchanged, so both lines sign the same
            // text.
            retUrl = retUrl.replace("$digest",
                    SPUtil.encodeURL(SPUtil.getSignature(retUrl.substring(0, pos), key + extKey)));
            retUrl = retUrl.replace("{digest}",
                    SPUtil.encodeURL(SPUtil.getSignature(retUrl.substring(0, pos), key + extKey)));
        }
        
		return retUrl;
	}

}
