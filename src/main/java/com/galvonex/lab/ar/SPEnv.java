/*
 * Holds process-wide environment state in static fields and in one singleton instance. init must
 * run first. It loads the global config from a raw resource, falling back to an asset under
 * ar_setting, merges the supplements, resolves package name, label and version, and checks the
 * authentication code. It throws if that check fails; otherwise it fills the storage paths,
 * display density and screen size. Later calls such as getResourceId, getDeviceUUID and
 * isDedicated2Offline read the config and namespace that init set.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPReflect;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

public final class SPEnv {
   public static String APP_DATA_DATABASE_PATH;
   public static String APP_DATA_FILES_PATH;
   public static String APP_DATA_PATH;
   public static String APP_PACKAGE_NAME;
   public static String APP_SDCARD_PATH;
   public static String APP_TEMP_PATH;
   public static final String ASSETS_PATH_PREFIX = "file:///android_asset/";
   protected static final String ASSETS_SETTING_PATH = "ar_setting";
   public static final String CAMERA_HQ_IMAGE_TMP_NAME = "_camera.jpg";
   public static final String CONFIG_SUPPLEMENTS = "supplements";
   public static final String C_S_IMAGE_SUFFIX = "image_suffix";
   public static final String C_S_RATIO = "ratio";
   public static final String C_S_SUFFIX = "suffix";
   public static final String DOT_JPG_FILE_EXT = ".jpg";
   public static final String DOT_PNG_FILE_EXT = ".png";
   public static File FILE_SDCARD = null;
   public static final boolean GLOBAL_LOGD = false;
   public static final String MAIN_SERVICE_FOCUS_SUFFIX = "_f";
   public static final String MAIN_SERVICE_ICON_SUFFIX = "_s";
   public static final String MAIN_SERVICE_INDICATOR_SUFFIX = "_i";
   public static final String MAIN_SERVICE_ITEM_BACKGROUND_SUFFIX = "_b";
   public static final String MAIN_SERVICE_PANE_BACKGROUND_SUFFIX = "_g";
   public static final String PREF_DEVICE_UUID = "pref_device_uuid";
   public static String SCREENSHOT_PATH = null;
   public static final String SEARCH_TOOLBAR_FOCUS_SUFFIX = "_f";
   public static final String TEMP_DIR_NAME = "tmp";
   public static final String URI_FILE_SCHEME = "file";
   public static final String URI_HTTPS_SCHEME = "https";
   public static final String URI_HTTP_SCHEME = "http";
   public static boolean appDebuggable = false;
   public static String appLocaleString = null;
   public static SPLocationControl appLocationControl = null;
   public static String appPackageName = null;
   public static String appPackageNamespace = null;
   public static SPSensorControl appSensorControl = null;
   public static String appVersionName = null;
   public static int arOrientation = 1;
   public static int configOrientation = 0;
   public static float displayDensity;
   public static int displayOrientation;
   public static Proxy httpProxy = null;
   public static HttpHost httpProxyHost = null;
   private static SPEnv instance = new SPEnv();
   public static String localeString = null;
   /**
    * Overrides for resource ids, keyed by type and name joined with no separator, e.g. "id" and
    * "cust_poi_name" give "idcust_poi_name". getResourceId checks this map before asking
    * Resources.
    */
   private static Map<String, Integer> resourceIds = new HashMap<>();
   public static int screenHeightPixels;
   public static int screenWidthPixels;
   private static final String simpleClassName;
   /**
    * When false, isOrientationSupported returns false whenever a sensor control is set, whatever
    * the sensor reports.
    */
   public static boolean SIMULATE_SUPPORT_ORIENTATION = true;
   public static String appPreferenceName = "SP_SOGO";
   /**
    * In-memory cache of the device id, filled by the first getDeviceUUID call that finds or
    * creates one.
    */
   private String deviceUuid = null;
   private boolean authorized;
   private SPEnv.AuthorizedType authorizedType;
   private boolean debugMode;
   /**
    * Null until init; afterwards never null, because any load or parse failure leaves an empty
    * JSONObject.
    */
   private JSONObject globalConfig;
   /**
    * Entries of the form {suffix, ratio}, sorted by ratio; rebuilt only by loadImageSuffixes.
    */
   private List<JSONObject> imageSuffixList;
   private String packageNamespace;
   /**
    * Package used for identifier lookups. init sets it to app_resource_namespace when that is
    * non-empty, otherwise to the app's package.
    */
   private String resourceNamespace;
   private static String proxyHostName;
   /**
    * One-way flag: enableSearchWithoutNetwork sets it, and no method here clears it.
    */
   private static boolean searchWithoutNetwork;
   private static int proxyPort;
   private SPServiceLocation serviceLocation;

   static {
      simpleClassName = SPEnv.class.getSimpleName();
   }

   private SPEnv() {
      this.imageSuffixList = new ArrayList<>();
   }

   public static SPEnv getInstance() {
      return instance;
   }

   protected final String getPackageNamespace() {
      return this.packageNamespace;
   }

   public final JSONObject getGlobalConfig() {
      return this.globalConfig;
   }

   public final boolean isAuthorized() {
      return this.authorized;
   }

   public final SPEnv.AuthorizedType getAuthorizedType() {
      return this.authorizedType;
   }

   public final void setServiceLocation(SPServiceLocation serviceLocation) {
      this.serviceLocation = serviceLocation;
   }

   public final SPServiceLocation getServiceLocation() {
      return this.serviceLocation;
   }

   public final List<JSONObject> getImageSuffixList() {
      return this.imageSuffixList;
   }

   // Builds the image suffix list from the supplements config, sorted by ascending ratio.
   private void loadImageSuffixes() {
      JSONObject supplements = this.globalConfig.optJSONObject("supplements");
      if(supplements != null) {
         JSONObject imageSuffixes = supplements.optJSONObject("image_suffix");
         if(imageSuffixes != null) {
            // The list is cleared only when an image_suffix object exists, so a config without one
            // keeps any earlier entries.
            this.imageSuffixList.clear();
            Iterator<String> keys = imageSuffixes.keys();

            while(keys.hasNext()) {
               String suffix = keys.next();
               JSONObject entry = new JSONObject();

               try {
                  entry.put("suffix", suffix);
                  // A non-numeric value gives NaN, which put rejects, so the entry keeps only its
                  // suffix. Its ratio still reads back as NaN when sorting, and Double.compare
                  // places NaN after every number, e.g. {"_h":2.0,"_m":1.5,"_x":"a"} sorts to _m,
                  // _h, _x.
                  entry.put("ratio", imageSuffixes.optDouble(suffix));
               } catch (JSONException e) {
               }

               this.imageSuffixList.add(entry);
            }

            Collections.sort(this.imageSuffixList, new Comparator<JSONObject>() {
               @Override
               public final int compare(JSONObject first, JSONObject second) {
                  return Double.compare(first.optDouble("ratio"), second.optDouble("ratio"));
               }
            });
         }

      }
   }

   public static void init(Context context) {
      APP_PACKAGE_NAME = context.getPackageName();
      String configText = null;

      try {
         // The raw resource global_config takes priority. Any failure, such as a missing
         // identifier or a read error, leaves configText null so the asset is tried next.
         configText = new String(SPFile.readData(context.getResources()
               .openRawResource(context.getResources().getIdentifier("global_config", "raw", APP_PACKAGE_NAME))));
      } catch (Exception e) {
      }

      if(configText == null) {
         AssetManager assets = context.getAssets();

         try {
            // The asset is read only if ar_setting lists at least one entry; the path read is
            // ar_setting/global_config.json.
            if(assets.list("ar_setting").length > 0) {
               configText = new String(SPFile.readData(context.getAssets()
                     .open(new StringBuilder().append("ar_setting").append("/").append("global_config")
                     .append(".json").toString())));
            }
         } catch (Exception e) {
            configText = null;
         }
      }

      try {
         // Any exception here, including one caused by finding no config at all, leaves an empty
         // config object.
         instance.globalConfig = new JSONObject(configText);
      } catch (Exception e) {
         instance.globalConfig = new JSONObject();
      }

      String supplementsText = null;

      try {
         supplementsText = new String(SPFile.readData(context.getResources()
               .openRawResource(context.getResources().getIdentifier("supplements", "raw", APP_PACKAGE_NAME))));
      } catch (Exception e) {
      }

      try {
         // The supplements object replaces any supplements key from the config file. If the raw
         // resource is missing or invalid, the put is skipped and whatever the file held stays.
         instance.globalConfig.put("supplements", new JSONObject(supplementsText));
      } catch (Exception e) {
      }

      instance.loadImageSuffixes();
      // optString yields an empty string when the key is absent, which selects the app's own
      // package below.
      String configuredNamespace = instance.globalConfig.optString("app_resource_namespace");

      try {
         appPackageNamespace = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.packageName;
         appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
         // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE. appPackageName receives the
         // application's label text, resolved from labelRes.
         appDebuggable = (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & 2) != 0;
         appPackageName = context.getString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes);
         instance.resourceNamespace = configuredNamespace.length() == 0 ? appPackageNamespace : configuredNamespace;
      } catch (PackageManager.NameNotFoundException e) {
         // resourceNamespace is set before the string lookups below because getResourceId resolves
         // names through it. Version and label then come from the app_version and app_name
         // strings.
         appPackageNamespace = APP_PACKAGE_NAME;
         instance.resourceNamespace = configuredNamespace.length() == 0 ? appPackageNamespace : configuredNamespace;
         appVersionName = context.getString(getResourceId(context, "string", "app_version"));
         appDebuggable = false;
         appPackageName = context.getString(getResourceId(context, "string", "app_name"));
      }

      instance.debugMode = appDebuggable;
      changeLocaleString(context);
      // This must precede the signature checks, because getSignature below is given
      // getPackageNamespace.
      instance.packageNamespace = appPackageNamespace;
      String apid = instance.globalConfig.optString("authentication_apid");
      int apidLength = apid.length();

      // Derive the basic key from the application id and check it against the configured code.
      StringBuilder basicKey = new StringBuilder();
      // The expression reduces to 200 for any length. Because seed is decremented while index is
      // incremented, seed + index stays 199, so every character is XORed with 199, e.g. index 0
      // uses 199 + 0 and index 1 uses 198 + 1.
      int seed = 1024 - apidLength - 1024 + 200 + apidLength;

      for(int index = 0; index < apidLength; ++index) {
         char ch = apid.charAt(index);
         --seed;
         basicKey.append((char)(ch ^ (seed + index)));
      }

      // The signed text is apid, an ampersand, then the derived key. One trailing "=" is dropped
      // before comparing with authentication_code.
      String basicSignature = SPUtil.getSignature(SPEnv.getInstance().getPackageNamespace(), apid + "&" + basicKey.toString());
      String basicCode = basicSignature.endsWith("=") ? basicSignature.substring(0, basicSignature.length() - 1) : basicSignature;
      instance.authorized = basicCode.equals(instance.globalConfig.optString("authentication_code"));
      if(instance.authorized) {
         instance.authorizedType = SPEnv.AuthorizedType.BASIC_TYPE;
      } else {
         // Fall back to the advanced key, derived with a different seed.
         StringBuilder advancedKey = new StringBuilder();
         // Reduces to 240, so by the same decrement-and-add pattern every character is XORed with
         // 239.
         int advancedSeed = 1024 - apidLength - 1024 + 240 + apidLength;

         for(int index = 0; index < apidLength; ++index) {
            char ch = apid.charAt(index);
            --advancedSeed;
            advancedKey.append((char)(ch ^ (advancedSeed + index)));
         }

         String advancedSignature = SPUtil.getSignature(SPEnv.getInstance().getPackageNamespace(), apid + "&" + advancedKey.toString());
         String advancedCode = advancedSignature.endsWith("=") ? advancedSignature.substring(0, advancedSignature.length() - 1) : advancedSignature;
         instance.authorized = advancedCode.equals(instance.globalConfig.optString("authentication_code"));
         if(instance.authorized) {
            instance.authorizedType = SPEnv.AuthorizedType.ADVANCED_TYPE;
         }
      }

      // Debuggable builds are always authorized.
      if(instance.debugMode && !instance.authorized) {
         // Inside this branch authorized is false, so the negation sets it to true.
         instance.authorized = !instance.authorized;
         instance.authorizedType = SPEnv.AuthorizedType.ADVANCED_TYPE;
      }

      // A failed check clears appPackageNamespace and throws before any paths, density or screen
      // size are set, so those statics keep their defaults.
      if(!instance.authorized) {
         appPackageNamespace = null;
         throw new RuntimeException(context.getString(getResourceId(context, "string", "runtime_auth_failed")));
      }

      setDisplayDensity(context);
      File filesDir = context.getFilesDir();
      APP_DATA_PATH = filesDir.getParent();
      APP_DATA_FILES_PATH = filesDir.getPath();
      // Only the parent directory of the path a database named dummy would have is kept.
      APP_DATA_DATABASE_PATH = context.getDatabasePath("dummy").getParent();
      APP_SDCARD_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator
            + getStringResource(context, "sdcard_directory");
      // Temp files go in a tmp folder under external storage when SPFile.hasSDCard reports a card,
      // and under the internal files directory otherwise.
      APP_TEMP_PATH = new StringBuilder().append(SPFile.hasSDCard() ? APP_SDCARD_PATH : APP_DATA_FILES_PATH)
            .append(File.separator).append("tmp").toString();
      SCREENSHOT_PATH = APP_SDCARD_PATH + File.separator + "screenshot";
      setScreenPixels(context);
   }

   private static String getStringResource(Context context, String name) {
      int resourceId = getResourceId(context, "string", name);
      // Returns null rather than throwing when the name has no identifier (id 0).
      return resourceId == 0 ? null : context.getString(resourceId);
   }

   public static void changeLocaleString(Context context) {
      localeString = getStringResource(context, "system_locale_string");
      appLocaleString = getStringResource(context, "app_locale_string");
      // The system_locale_string resource overrides the device locale. Only an absent or empty
      // resource falls back to Configuration.locale's text, e.g. en_US.
      if(localeString == null || localeString.length() == 0) {
         localeString = context.getResources().getConfiguration().locale.toString();
      }
   }

   public final String getDeviceUUID(Context context) {
      String uuid = null;
      // Returns null unless app_device_id_enabled is true. The lookup order is the in-memory
      // cache, then the pref_device_uuid preference, then a newly made id, which is written back
      // with commit so later runs reuse it.
      if(instance.globalConfig.optBoolean("app_device_id_enabled")) {
         uuid = instance.deviceUuid;
         if(uuid == null) {
            uuid = context.getSharedPreferences(appPreferenceName, 0).getString("pref_device_uuid", null);
            if(uuid == null) {
               if(instance.globalConfig.optBoolean("app_random_uuid_disabled")) {
                  // Derive a stable id from the device identifiers.
                  TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
                  String deviceId = "" + telephonyManager.getDeviceId();
                  String simSerial = "" + telephonyManager.getSimSerialNumber();
                  String androidId = "" + Settings.Secure.getString(context.getContentResolver(), "android_id");
                  // The high 64 bits are the android id's hash. The low 64 bits OR the device id
                  // hash, shifted left 32 bits, with the SIM serial hash, an int that is
                  // sign-extended before the OR. The "" + prefixes turn a null identifier into the
                  // text "null".
                  uuid = new UUID(androidId.hashCode(), (long)deviceId.hashCode() << 32 | simSerial.hashCode()).toString();
               } else {
                  uuid = UUID.randomUUID().toString();
               }

               context.getSharedPreferences(appPreferenceName, 0).edit().putString("pref_device_uuid", uuid).commit();
            }

            instance.deviceUuid = uuid;
         }
      }

      return uuid;
   }

   public static void setScreenPixels(Context context) {
      Point displaySize = getDisplaySize(context);
      screenWidthPixels = displaySize.x;
      screenHeightPixels = displaySize.y;
   }

   public static void clearProxy() {
      httpProxy = null;
      httpProxyHost = null;
   }

   public static void setProxy(String host, int port) {
      proxyHostName = host;
      proxyPort = port;
      // Builds both a java.net.Proxy and an HttpHost for the same address so either HTTP client
      // type can use it. clearProxy resets both but leaves proxyHostName and proxyPort as they
      // were.
      InetSocketAddress address = new InetSocketAddress(proxyHostName, proxyPort);
      httpProxy = new Proxy(Proxy.Type.HTTP, address);
      httpProxyHost = new HttpHost(proxyHostName, proxyPort);
   }

   public static void setProxy(Context context) {
      // Takes the system proxy settings; with no host set, the current proxy fields stay
      // unchanged.
      String host = android.net.Proxy.getHost(context);
      if(host != null) {
         setProxy(host, android.net.Proxy.getPort(context));
      }

   }

   public static void setDisplayOrientation(Context context) {
      displayOrientation = ((WindowManager)context.getSystemService("window")).getDefaultDisplay().getOrientation();
   }

   public static int getDisplayRotation(Context context) {
      return SPReflect.getRotation(((WindowManager)context.getSystemService("window")).getDefaultDisplay());
   }

   public static void setConfigOrientation(Context context) {
      configOrientation = context.getResources().getConfiguration().orientation;
   }

   public static void setDisplayDensity(Context context) {
      displayDensity = context.getResources().getDisplayMetrics().density;
   }

   public static float getDisplayDensity() {
      return displayDensity;
   }

   public static int getDensity() {
      // Converts the density scale to dots per inch using the 160-dpi baseline, e.g. 1.5 gives
      // 240.
      return (int)(displayDensity * 160.0F);
   }

   public static Point getDisplaySize(Context context) {
      DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
      return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
   }

   public static Location getLocation() {
      // These location helpers call appLocationControl directly, which starts null and must be
      // assigned before use.
      return appLocationControl.getLocation();
   }

   public static void startLocListener(Context context) {
      appLocationControl.startLocationListener();
   }

   public static void postStopLocListener(Context context) {
      appLocationControl.postStopLocationListener();
   }

   public static void stopLocListener(Context context) {
      appLocationControl.stopLocationListener();
   }

   public static void enableSearchWithoutNetwork() {
      searchWithoutNetwork = true;
   }

   public static boolean isSearchWithoutNetworkEnabled() {
      return searchWithoutNetwork;
   }

   public static boolean isOrientationSupported() {
      boolean supported;
      // Without a sensor control it returns true; with one, both the sensor's answer and
      // SIMULATE_SUPPORT_ORIENTATION must be true.
      if(appSensorControl == null) {
         supported = true;
      } else {
         boolean sensorSupported = appSensorControl.isOrientationSupported();
         boolean simulated = SIMULATE_SUPPORT_ORIENTATION;
         if(sensorSupported && simulated) {
            supported = true;
         } else {
            supported = false;
         }
      }

      return supported;
   }

   public static int getResourceId(Context context, String type, String name) {
      String key = type + name;
      int resourceId;
      // An override registered with setResourceId wins. Otherwise the name is resolved in
      // resourceNamespace, which returns 0 when no such resource exists.
      if(resourceIds.containsKey(key)) {
         resourceId = getResourceId(type, name);
      } else {
         resourceId = context.getResources().getIdentifier(name, type, instance.resourceNamespace);
      }

      return resourceId;
   }

   public static int getResourceId(String type, String name) {
      // Unboxes without a check, so a key never registered throws a NullPointerException.
      return resourceIds.get(type + name).intValue();
   }

   public static void setResourceId(String type, String name, int resourceId) {
      resourceIds.put(type + name, resourceId);
   }

   public static void removeResourceId(String type, String name) {
      resourceIds.remove(type + name);
   }

   public static boolean isC2DMAvailable() {
      // True from API level 8 upward.
      return getSdkInt() >= 8;
   }

   public static int getSdkInt() {
      int sdkInt;
      try {
         // Build.VERSION.SDK is text. It is parsed first; if that fails SDK_INT is used, and if
         // that also fails the level defaults to 3.
         sdkInt = Integer.parseInt(Build.VERSION.SDK);
      } catch (Exception e) {
         try {
            sdkInt = Build.VERSION.SDK_INT;
         } catch (Exception e1) {
            sdkInt = 3;
         }
      }

      return sdkInt;
   }

   public static boolean isDedicated2Offline() {
      // Reads app_dedicated_to_offline from the global config, which is false when the key is
      // absent; init must already have loaded the config.
      return getInstance().getGlobalConfig().optBoolean("app_dedicated_to_offline");
   }

   public enum AuthorizedType {
      BASIC_TYPE,
      ADVANCED_TYPE
   }
}
