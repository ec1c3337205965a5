/*
 * Singleton that loads the service-setting XML into a setting object and a root node tree, builds
 * server URLs from templates, and checks the server for a newer settings zip in the background.
 * setContext must run first, because it supplies the Context and the file adapter that almost
 * every other method uses. A typical start is initDataFile to install or refresh the zip's
 * contents, then setDataByXml or setPartialDataByTag to parse them, which fills mSettingData,
 * mRootData and the update times. getServerUrl and getServerUrlWithParams pass their templates
 * through mUrlRewrite, which reads that parsed state and the preferences. asyncCheckUpdate
 * downloads the zip from the time-stamp server and reports to the listener.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.format.DateFormat;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.net.SPAsyncHttp;
import com.galvonex.lab.ar.search.SPJSONSearch;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPAreaData;
import com.galvonex.lab.ar.vo.SPFavoriteData;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPSearchData;
import com.galvonex.lab.ar.vo.SPServerData;
import com.galvonex.lab.ar.vo.SPSettingData;
import com.galvonex.lab.ar.vo.SPToolbarData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SPServiceManager.
 */
public class SPServiceManager implements SPServiceLocation {

    /** The context. */
    private Context mContext;

    /** The root nodedata. */
    private SPNodeData mRootData;

    /** The main setting. */
    private SPSettingData mSettingData;

    /** The Constant XML_NAME. */
    public static final String XML_NAME = "QuerySetting.xml";

    private static final String SETTING_XML_URL_DEFAULT = "http://203.0.113.10/hipagesogo/timeStamp.asp";

    /** The Constant ZIP_NAME. */
    public static final String ZIP_NAME = SPEnv.getInstance().getGlobalConfig().optString("service_setting_file").length() == 0 ? "QuerySetting.zip" : SPEnv.getInstance().getGlobalConfig().optString("service_setting_file");

    /** The Constant LOCAL_LOGD. */
    private static final boolean LOCAL_LOGD = false;

    /**
     * Connection timeout handed to SPAsyncHttp by asyncCheckUpdate; the read timeout below is
     * handed over the same way.
     */
    private static final int sConnectionTimeOut = 10000;

    private static final int sReadTimeout = 10000;

    private static final String TAG = SPServiceManager.class.getSimpleName();

    /**
     * Created eagerly when the class loads, so the constructor's registration with SPEnv happens
     * at that point, before setContext has been called.
     */
    private static SPServiceManager mInstance = new SPServiceManager();

    /** The tag at which partial parsing stops. */
    private static String PARTIAL_PARSE_STOP_TAG = "AppLayer";

    /** Favorite ID of Service download. */
    public static final String FAVORITE_ID = "1000";

    /** Keyword ID of Service download */
    public static final String KEYWORD_ID = "9999";

    /** Async HTTP Download. */
    private SPAsyncHttp mAsyDownload;

    /**
     * Created only in setContext; unzip, installXml and the update checks all go through it, so
     * they need setContext to have run first.
     */
    private SPFileAdapter mFileAdapter;

    /** The xml name */
    private String mFileName;

    /** The zip name */
    private String mZipName;

    /** The interface listener to check server update */
    private OnAsyncCheckUpdateListener mListener;

    public SPFileAdapter getFileAdapter() {
        return mFileAdapter;
    }

    /**
     * Placeholder inside a server name that rewriteUrl replaces with the selected area key.
     */
    private final String TAG_REPLACE_AREA = "{area}";
    
    /**
     * Read from the app data files directory by initServerConfigJson; it maps server keys to
     * per-area URLs.
     */
    private final String SEARCH_CONFIG_NAME = "search_config.json";
    
    /** The service config for search. */
    private JSONObject mSearchConfig;

    /**
     * Opened lazily by the first getFavoriteList call and kept for later calls.
     */
    private SPDbAdapter db;

    /**
     * Treats the first two "/" segments of url as a server key and an area key, e.g.
     * "srvA/north/x" gives "srvA" and "north". When mSearchConfig has an object under "srvA", the
     * whole url is replaced by that object's string for "north", or by "" if it has none.
     * Otherwise url comes back unchanged.
     */
    private String dynamicRewriteServerUrl(String url) {
        if (mSearchConfig != null && url != null && url.contains("/")) {
            String[] link = url.split("/");
            String server = link[0];
            String area = link[1];
            if (mSearchConfig.optJSONObject(server) != null) {
                url = mSearchConfig.optJSONObject(server).optString(area);
            }
        }
        return url;
    }

    /**
     * Builds the time-stamp server URL with its query string; asyncCheckUpdate downloads from it,
     * so mSettingData must already be parsed.
     */
    public String getServiceDataUrl() {
        SPServerData setting = mSettingData.getTimeStampServer();
        String url = getServerUrlWithParams(setting);
        return url;
    }

    /**
     * Extracts the stored zip through the file adapter; an IOException is swallowed and reported
     * only as false.
     */
    public boolean setupServiceData() {
        boolean completed = false;
        try {
            mFileAdapter.unzip(SPServiceManager.ZIP_NAME);
            completed = true;
        } catch (IOException e) {
        }
        return completed;
    }

    /**
     * Must run before any other instance method. It fixes the XML and zip file names and restores
     * the update times from preferences so rewriteUrl can fill the time placeholders before any
     * XML is parsed.
     */
    public void setContext(Context context) {
        mContext = context;
        mFileName = SPServiceManager.XML_NAME;
        mZipName = SPServiceManager.ZIP_NAME;
        mUpdateTime = (String) SPConfig.getPreference(context, "pref_service_updatetime", String.class);
        mIconUpdateTime = (String) SPConfig.getPreference(context, "pref_service_icon_updatetime", String.class);
        mLastUpdateTime = (String) SPConfig.getPreference(context, "pref_service_last_updatetime", String.class);
        mFileAdapter = new SPFileAdapter(context);
    }

    /**
     * Default rewriter, run in three stages. Server placeholders are replaced by server names from
     * the setting data. A URL marked dynamic then has the {area} of its first matching server name
     * resolved. Device, locale, version and time placeholders are filled last. Example:
     * "{fileServer}/img", FileServerUrl named "srv-{area}" with intent "dynamic", selected area
     * "north": stage one gives "{server_is_dynamic}srv-{area}/img", and stage two gives
     * "srv-north/img".
     */
    SPJSONSearch.UrlRewrite mUrlRewrite = new SPJSONSearch.UrlRewrite() {

        @Override
        public String rewriteUrl(String url) {
            String retUrl = new String(url);

            LinkedHashMap<String, SPServerData> serverMap = mSettingData.getServerMap();
            String model = SPConfig.getPreferenceString(mContext, "pref_device_model");
            if (serverMap != null) {
                String intent = null;
                if (retUrl.contains("{apServer}")) {
                    retUrl = retUrl.replace("{apServer}", serverMap.get("APServerUrl").getName());
                    intent = serverMap.get("APServerUrl").getIntent();
                }

                if (retUrl.contains("{fileServer}")) {
                    retUrl = retUrl.replace("{fileServer}", serverMap.get("FileServerUrl").getName());
                    intent = serverMap.get("FileServerUrl").getIntent();
                }

                if (retUrl.contains("{searchServer}")) {
                    retUrl = retUrl.replace("{searchServer}", serverMap.get("SearchServerUrl").getName());
                    intent = serverMap.get("SearchServerUrl").getIntent();
                }
                // The checks run in the order AP, file, search, so when several placeholders
                // appear the intent of the last one replaced decides. An empty intent counts as
                // dynamic too.
                if (intent != null && (intent.length() == 0 || intent.equals("dynamic"))) {
                    if (!retUrl.contains("{server_is_dynamic}")) {
                        retUrl = "{server_is_dynamic}" + retUrl;
                    }
                }
            }

            // getServerUrl always adds this marker, so server URLs built there always go through
            // area resolution.
            if (retUrl.contains("{server_is_dynamic}")) {
                retUrl = retUrl.replace("{server_is_dynamic}", "");

                LinkedHashMap<String, SPAreaData> areaMap = getAreaMap();
                if (areaMap != null && areaMap.size() > 0) {

                    String selectedArea = SPConfig.getPreferenceString(mContext, "pref_area_selected");

                    if (selectedArea == null || selectedArea.length() == 0) {
                        // With no saved choice, the first area in the map's insertion order is
                        // used.
                        selectedArea = areaMap.keySet().toArray()[0].toString();
                    }
                    Iterator<String> iterator = serverMap.keySet().iterator();
                    boolean aServerReplaced = false;
                    // Servers are scanned in insertion order and the loop stops at the first
                    // server name found in the URL, so only one server part gets its area
                    // substituted.
                    while (iterator.hasNext() && !aServerReplaced) {
                        String tagName = iterator.next();
                        SPServerData sd = serverMap.get(tagName);
                        String tagValue = sd.getName();

                        if (retUrl.contains(tagValue)) {
                            String serverUrl = tagValue.replace(TAG_REPLACE_AREA, selectedArea);
                            // When a search config is loaded, the area-filled server URL is looked
                            // up there and may be replaced entirely.
                            if (mSearchConfig != null) {
                                serverUrl = dynamicRewriteServerUrl(serverUrl);
                            }
                            retUrl = retUrl.replace(tagValue, serverUrl);
                            aServerReplaced = true;
                        }
                    }
                }

            }

            // Both "$name" and "{name}" spellings are filled with the same values. A null UUID or
            // locale becomes an empty string.
            String sn = SPEnv.getInstance().getDeviceUUID(mContext);
            String lang = SPEnv.getInstance().localeString;

            retUrl = retUrl.replace("$device", "android");
            retUrl = retUrl.replace("$sn", sn == null ? "" : sn);
            retUrl = retUrl.replace("$lang", lang == null ? "" : lang);
            // Each nonce placeholder form gets its own freshly generated value.
            retUrl = retUrl.replace("$nonce", SPUtil.getNewNonce(10));

            retUrl = retUrl.replace("{device}", "android");
            retUrl = retUrl.replace("{sn}", sn == null ? "" : sn);
            retUrl = retUrl.replace("{lang}", lang == null ? "" : lang);
            retUrl = retUrl.replace("{appLang}", SPEnv.getInstance().appLocaleString);
            retUrl = retUrl.replace("{nonce}", SPUtil.getNewNonce(10));

            retUrl = retUrl.replace("$osType", "android");
            retUrl = retUrl.replace("$model", Build.MODEL);
            // The time values come from the last parsed XML, or from preferences as loaded in
            // setContext.
            retUrl = retUrl.replace("$iconUpdateTime", mIconUpdateTime);
            retUrl = retUrl.replace("$updateTime", mUpdateTime);
            retUrl = retUrl.replace("$appVersion", SPEnv.getInstance().appVersionName);
            retUrl = retUrl.replace("$osVersion", Build.VERSION.RELEASE);
            retUrl = retUrl.replace("$appCode", mSettingData.getAppCode());
            // The stored device-model preference is used as the UI type, falling back to "phone"
            // when it is empty.
            retUrl = retUrl.replace("$uiType", model == null || model.length() == 0 ? "phone" : model);

            retUrl = retUrl.replace("{osType}", "android");
            retUrl = retUrl.replace("{model}", Build.MODEL);
            retUrl = retUrl.replace("{iconUpdateTime}", mIconUpdateTime);
            retUrl = retUrl.replace("{updateTime}", mUpdateTime);
            retUrl = retUrl.replace("{appVersion}", SPEnv.getInstance().appVersionName);
            retUrl = retUrl.replace("{osVersion}", Build.VERSION.RELEASE);
            retUrl = retUrl.replace("{appCode}", mSettingData.getAppCode());
            retUrl = retUrl.replace("{uiType}", model == null || model.length() == 0 ? "phone" : model);

            return retUrl;
        }
    };

    /**
     * Sets the url rewrite.
     *
     * @param urlManager
     *            the new url rewrite
     */
    public void setUrlRewrite(SPJSONSearch.UrlRewrite urlManager) {
        // Replaces the rewriter used by every server URL getter in this class.
        mUrlRewrite = urlManager;
    }

    /**
     * Gets the url rewrite.
     *
     * @return the url rewrite
     */
    public SPJSONSearch.UrlRewrite getUrlRewrite() {
        return mUrlRewrite;
    }

    /** The update time. */
    private String mUpdateTime = "";

    /** The icon update time. */
    private String mIconUpdateTime;

    /** The last update time. */
    private String mLastUpdateTime = "";

    /**
     * Private so the eager instance is the only one; it registers itself with SPEnv as the
     * SPServiceLocation.
     */
    private SPServiceManager() {
        SPEnv.getInstance().setServiceLocation(this);
    }

    /**
     * Handles three cases. When no service data exists yet, it installs the bundled zip, extracts
     * it, initialises the preferences and records the app version. When the app version has
     * changed, it reinstalls and resets the stored timestamps. Otherwise it does nothing and
     * returns true. An IOException in either install branch returns false, and no step already
     * done is undone.
     */
    public boolean initDataFile() {
        boolean completed = false;
        if (!mFileAdapter.serviceDataExists()) {
            try {
                mFileAdapter.installXml(SPServiceManager.ZIP_NAME);
                // Reads back the zip file just installed from private app storage; mZipName equals
                // ZIP_NAME once setContext has run.
                mFileAdapter.unzip(new ZipInputStream((mContext.openFileInput(mZipName))));
                initPreference();
                saveNewAppVersion();
                completed = true;
            } catch (IOException e) {
            }
        } else if (isNewApplication()) {
            try {
                mFileAdapter.installXml(SPServiceManager.ZIP_NAME);
                mFileAdapter.unzip(new ZipInputStream((mContext.openFileInput(mZipName))));
                // The stored update and icon timestamps are reset to the values bundled as string
                // resources. The mUpdateTime and mIconUpdateTime fields are not changed here.
                SPConfig.setPreferenceString(mContext, "pref_service_updatetime", mContext.getString(SPEnv.getResourceId(mContext, "string", "config_timestamp")));
                SPConfig.setPreferenceString(mContext, "pref_service_icon_updatetime", mContext.getString(SPEnv.getResourceId(mContext, "string", "config_icon_timestamp")));
                saveNewAppVersion();
                completed = true;
            } catch (IOException e) {
            }
        } else {
            completed = true;
        }
        return completed;
    }

    /**
     * Runs only when the root has items. It adds the favorite layer when the user preference or
     * the global config enables it. If only the config enables it, the preference is switched on
     * so the choice persists. It then adds the favorite toolbar entry when the config asks for it.
     */
    private void doAfterParsingXml() {
        if (mRootData != null && mRootData.getListItems().size() != 0) {
            if (SPConfig.getPreferenceBoolean(mContext, "pref_favorite_root") || SPEnv.getInstance().getGlobalConfig().optBoolean("pref_favorite_root_enabled")) {
                if (!SPConfig.getPreferenceBoolean(mContext, "pref_favorite_root")
                        && SPEnv.getInstance().getGlobalConfig().optBoolean("pref_favorite_root_enabled")) {
                    SPConfig.setPreferenceBoolean(mContext, "pref_favorite_root", true);
                }
                addFavoriteLayer();
            }

            if (SPEnv.getInstance().getGlobalConfig().optBoolean("toolbar_fav_enabled")) {
                addFavoriteToolbar();
            }
        }
    }

    /**
     * Sets the data by xml.
     *
     * @param is
     *            the new data by xml
     */
    public boolean setDataByXml(InputStream is) {
        // Loads the search config first so URL rewriting can consult it. The parser fills the
        // existing setting object, which is created only when absent. Afterwards the root, the
        // update times and the stored preferences are refreshed, and the icon time is saved only
        // when it is non-empty. Only FileNotFoundException gives false; other IOExceptions are
        // ignored and still return true.
        boolean completed = true;
        try {
            initServerConfigJson();

            if (mSettingData == null) {
                mSettingData = new SPSettingData();
            }
            new SPServiceSaxParser(is, mSettingData);
            mRootData = mSettingData.getMainLayer();
            mUpdateTime = mSettingData.getUpdateTime();
            mIconUpdateTime = mSettingData.getIconUpdateTime();
            SPConfig.setPreferenceString(mContext, "pref_service_updatetime", mUpdateTime);
            if (mIconUpdateTime != null && mIconUpdateTime.length() > 0) {
                SPConfig.setPreferenceString(mContext, "pref_service_icon_updatetime", mIconUpdateTime);
            }

            is.close();

            // Runs after the parse so the favorite layer and toolbar are built from the newly
            // parsed root.
            doAfterParsingXml();
        } catch (FileNotFoundException e) {
            completed = false;
        } catch (IOException e) {
            // ignore
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return completed;
    }

    /**
     * Opens the XML from the app files directory when it exists there. Otherwise it uses the
     * locale subfolder named by the config_locale_folder resource. If neither file can be opened,
     * it returns false without parsing.
     */
    public boolean setDataByXml() {
        boolean completed = true;
        try {
            FileInputStream is;

            if (SPFile
                    .fileExists(new StringBuilder(SPEnv.APP_DATA_FILES_PATH).append(File.separator).append(mFileName).toString())) {
                is = mContext.openFileInput(mFileName);
            } else {
                is = new FileInputStream(new StringBuilder(SPEnv.APP_DATA_FILES_PATH).append(File.separator)
                        .append(mContext.getString(SPEnv.getResourceId(mContext, "string", "config_locale_folder")))
                        .append(File.separator).append(mFileName).toString());
            }

            completed = setDataByXml(is);
        } catch (FileNotFoundException e) {
            completed = false;
        }
        return completed;
    }

    /**
     * When the file is absent or cannot be read, mSearchConfig keeps whatever it held before. Only
     * malformed JSON sets it to null. clearRootData is what resets it.
     */
    private void initServerConfigJson() {
        String jsonString = null;
        try {
            if (SPFile.fileExists(new StringBuilder(SPEnv.APP_DATA_FILES_PATH).append(File.separator)
                    .append(SEARCH_CONFIG_NAME).toString())) {
                byte[] configBytes = SPFile.readData(new StringBuilder(SPEnv.APP_DATA_FILES_PATH).append(File.separator)
                        .append(SEARCH_CONFIG_NAME).toString());
                jsonString = new String(configBytes);
            }
        } catch (Exception e) {
        }

        if (jsonString != null) {
            try {
                mSearchConfig = new JSONObject(jsonString);
            } catch (JSONException e) {
                mSearchConfig = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Partially parses the setting xml file up to the application layer.
     *
     * @return whether the parsing completed
     */
    public boolean setPartialDataByAppLayer() {
        // Parses only up to the AppLayer tag, which is enough to provide the server and time-stamp
        // settings.
        return setPartialDataByTag(PARTIAL_PARSE_STOP_TAG);
    }

    /**
     * Set the targeted type of data by stoppingTag when parsing the xml file.
     *
     * @param stoppingTag
     *            the tag at which parsing stops
     * @return whether the parsing completed
     */
    public boolean setPartialDataByTag(String stoppingTag) {
        // Picks the file the same way as setDataByXml() and passes stoppingTag to the parser so
        // only the part before that tag is read. The state updates afterwards match the full
        // parse. A close failure in the inner finally is caught by the outer handler and ignored.
        boolean completed = true;
        try {
            initServerConfigJson();
            FileInputStream is;

            if (SPFile
                    .fileExists(new StringBuilder(SPEnv.APP_DATA_FILES_PATH).append(File.separator).append(mFileName).toString())) {
                is = mContext.openFileInput(mFileName);
            } else {
                is = new FileInputStream(new StringBuilder(SPEnv.APP_DATA_FILES_PATH).append(File.separator)
                        .append(mContext.getString(SPEnv.getResourceId(mContext, "string", "config_locale_folder")))
                        .append(File.separator).append(mFileName).toString());
            }

            try {
                if (mSettingData == null) {
                    mSettingData = new SPSettingData();
                }
                new SPServiceSaxParser(is, stoppingTag, mSettingData);

                mRootData = mSettingData.getMainLayer();
                mUpdateTime = mSettingData.getUpdateTime();
                mIconUpdateTime = mSettingData.getIconUpdateTime();
                SPConfig.setPreferenceString(mContext, "pref_service_updatetime", mUpdateTime);
                if (mIconUpdateTime != null && mIconUpdateTime.length() > 0) {
                    SPConfig.setPreferenceString(mContext, "pref_service_icon_updatetime", mIconUpdateTime);
                }

                is.close();

                doAfterParsingXml();
            } catch (FileNotFoundException e) {
                completed = false;
            } catch (IOException e) {
                // Safely ignore
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (FileNotFoundException e) {
            completed = false;
        } catch (IOException e) {
            // Safely ignore
        }

        return completed;
    }

    /**
     * Needs a loaded root. It is true only when the keyword item exists and its intent is exactly
     * "invisible".
     */
    public boolean hasInvisibleKeywordMainData() {
        SPMainData mainData = (SPMainData) mRootData.getItemById(KEYWORD_ID);
        if (mainData != null) {
            String intent = mainData.getIntent();
            if (intent.equals("invisible")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a synthetic favorites node with FAVORITE_ID that is not stored anywhere. It holds one
     * "db" child for each indexed main layer, with the child id set to the layer id plus "_s",
     * e.g. layer "2001" gives child "2001_s". It is marked invisible when the global config asks
     * for that.
     */
    public SPMainData getFavoriteMainData() {
        SPMainData favoritemain = new SPMainData();
        favoritemain.setId(FAVORITE_ID);
        favoritemain.setName(mContext.getString(SPEnv.getResourceId(mContext, "string", "main_serv_fav_name")));
        favoritemain.setType("node");
        favoritemain.setAppVer(SPEnv.getInstance().appVersionName);

        if (SPEnv.getInstance().getGlobalConfig().optBoolean("main_service_favorites_invisible")) {
            favoritemain.setIntent("invisible");
        }

        ArrayList<SPLayerData> list = mRootData.getListItems();
        int count = list.size();
        for (int i = 0; i < count; i++) {
            SPMainData main = (SPMainData) list.get(i);
            if (main.isIndexed()) {
                SPNodeData node = new SPNodeData();
                node.setId(main.getId() + "_s");
                node.setName(main.getName());
                node.setType("db");
                node.setSearchScope("N");
                node.setSubVersion("0.0");

                favoritemain.addItemById(node.getId(), node);
            }
        }
        return favoritemain;
    }

    private void addFavoriteLayer() {
        SPMainData favoritemain = getFavoriteMainData();
        mRootData.addItemById(favoritemain.getId(), favoritemain);
    }

    /**
     * Finds the main item whose id matches toolbar_fav_node_id. If it is a toolbar whose first
     * child is a search item with event "toolbar", a favorites "db" node with FAVORITE_ID is
     * appended to that toolbar.
     */
    private void addFavoriteToolbar() {
        SPMainData main = null;
        ArrayList<SPLayerData> list = mRootData.getListItems();
        int count = list.size();
        String favid = SPEnv.getInstance().getGlobalConfig().optString("toolbar_fav_node_id");
        for (int i = 0; i < count; i++) {
            main = (SPMainData) list.get(i);
            // If no id matches, the loop ends with main holding the last item, and that item is
            // the one checked below. An empty list leaves main null, and nothing is added.
            if (main.getId().equals(favid)) {
                break;
            }
        }

        if (main != null && main.getType().equals("toolbar")) {
            SPLayerData ld = main.getItemByPosition(0);

            if (ld instanceof SPSearchData) {
                SPSearchData sd = (SPSearchData) ld;

                if (sd.getEvent().equals("toolbar")) {
                    SPToolbarData td = (SPToolbarData) sd;
                    SPNodeData node = new SPNodeData();
                    node.setId(FAVORITE_ID);
                    node.setName(mContext.getString(SPEnv.getResourceId(mContext, "string", "main_serv_fav_name")));
                    node.setType("db");
                    node.setSearchScope("N");
                    node.setSubVersion("0.0");

                    td.addItem(node);
                }
            }
        }
    }

    /**
     * Sets the data by db.
     */
    public void setDataByDb() {

    }

    /**
     * Gets the update time.
     *
     * @return the update time
     */
    public String getUpdateTime() {
        return mUpdateTime;
    }

    @Override
    public String getSearchServerUrl() {
        // The server name goes through getServerUrl, so {area} is resolved from the selected area.
        return getServerUrl(mSettingData.getSearchServer());
    }

    public String getSearchServerUrlParams() {
        // Returns the raw parameter template; no placeholders are replaced here.
        String para = mSettingData.getSearchServer().getParams();
        return para;
    }

    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public String getmIconUpdateTime() {
        return mIconUpdateTime;
    }

    @Override
    public String getFileServerUrl() {
        return getServerUrl(mSettingData.getFileServer());
    }

    public String getFileServerUrlParams() {
        String para = mSettingData.getFileServer().getParams();
        return para;
    }

    public String getAndroidAppVer() {
        return mSettingData.getAndroidAppVer();
    }

    public String getAndroidAppDesc() {
        return mSettingData.getAndroidAppDesc();
    }

    @Override
    public String getAPServerUrl() {
        return getServerUrl(mSettingData.getAPServer());
    }

    public String getAPServerUrlParams() {
        String para = mSettingData.getAPServer().getParams();
        return para;
    }

    public String getAndroidNewInfo() {
        return mSettingData.getAndroidNewInfo();
    }

    @Override
    public String getDetailServerUrl() {
        // Detail and hint requests share the AP server URL.
        return getAPServerUrl();
    }

    @Override
    public String getHintServerUrl() {
        return getAPServerUrl();
    }

    /**
     * Same as the time-stamp part of getServiceDataUrl but without the query string.
     */
    public String getTimeStampUrl() {
        return getServerUrl(mSettingData.getTimeStampServer());
    }

    /**
     * Example: name "srv-{area}" and params "sn={sn}" give "srv-north" from getServerUrl, then
     * "srv-north?sn={sn}". The second rewrite fills {sn}, and the query values are then encoded.
     * The second pass has no dynamic marker, so area resolution does not run again.
     */
    private String getServerUrlWithParams(SPServerData server) {
        String sb = getServerUrl(server);
        String para = server.getParams();
        if (para != null && para.length() > 0) {
            sb = sb + ("?" + para);
        }

        // encode the query values of the rewritten url
        sb = SPUtil.getValueEncodedUrl(mUrlRewrite.rewriteUrl(sb));
        
        return sb;
    }

    private String getServerUrl(SPServerData server) {
        String sb = server.getName();
        // The forced marker makes rewriteUrl treat every server name as dynamic.
        sb = "{server_is_dynamic}" + sb;
        return mUrlRewrite.rewriteUrl(sb);
    }

    public String getTimeStampUrlPara() {
        String para = mSettingData.getTimeStampServer().getParams();

        return para;
    }

    public String getAppCode() {
        return mSettingData.getAppCode();
    }

    /**
     * Gets the area map.
     *
     * @return the area map
     */
    public LinkedHashMap<String, SPAreaData> getAreaMap() {
        // Needs parsed setting data; rewriteUrl calls this for every dynamic URL.
        return mSettingData.getAreaMap();
    }

    /**
     * Gets the ServiceManager.
     *
     * @return the ServiceManager
     */
    public static SPServiceManager getInstance() {
        return mInstance;
    }

    /**
     * @return whether the service data has been updated
     */
    public boolean hasUpdated() {
        // asyncCheckUpdate sets this flag through openHasUpdated when the downloaded zip holds an
        // update; closeHasUpdated clears it.
        return SPConfig.getPreferenceBoolean(mContext, "pref_service_update_info", true);
    }

    /**
     * Marks the service data as updated.
     */
    public void openHasUpdated() {
        SPConfig.setPreferenceBoolean(mContext, "pref_service_update_info", true);
    }

    public void closeHasUpdated() {
        SPConfig.setPreferenceBoolean(mContext, "pref_service_update_info", false);
    }

    /**
     * Gets the main layers.
     *
     * @return the main layers
     */
    public ArrayList<SPLayerData> getMainLayers() {
        // Needs a loaded root; initRootData can provide it.
        return mRootData.getListItems();
    }

    /**
     * Gets the root data.
     *
     * @return the root data
     */
    public SPNodeData getRootData() {
        return mRootData;
    }

    /**
     * Sets the root data.
     *
     * @param nodeData
     *            the new root data
     */
    public void setRootData(SPNodeData nodeData) {
        mRootData = nodeData;
    }

    /**
     * Inits the root data. Loads it from the local xml file if it is not loaded yet.
     */
    public void initRootData() {
        // Reparses the whole XML whenever the root is missing or empty, so a cleared or empty tree
        // is rebuilt.
        if (mRootData == null || mRootData.getListItems().size() == 0) {
            setDataByXml();
        }
    }

    /**
     * Clear root data.
     */
    public void clearRootData() {
        // Drops all parsed state, so the next parse creates a new setting object and reloads the
        // search config. System.gc is only a request to the runtime.
        mRootData = null;
        mSettingData = null;
        mSearchConfig = null;

        System.gc();
    }

    /**
     * Parses the given xml stream into a separate node.
     *
     * @param is
     *            the InputStream.
     * @return the result of the xml parsing.
     */

    public SPNodeData getDynamicData(InputStream is) {
        // Parses into a separate setting object, so the manager's own root and settings are left
        // untouched. The stream is not closed here.
        if (is == null) {
            return null;
        } else {
            SPSettingData settingData = new SPSettingData();
            new SPServiceSaxParser(is, settingData);
            SPNodeData rootData = settingData.getMainLayer();

            return rootData;
        }
    }

    private void initPreference() {
        SPConfig.initPreference(mContext);
    }

    /**
     * True whenever the saved version string differs from the running version name;
     * saveNewAppVersion writes that string after a successful install.
     */
    private boolean isNewApplication() {
        return !SPEnv.getInstance().appVersionName.equals(SPConfig.getPreferenceString(mContext, "saved_appver"));
    }

    private void saveNewAppVersion() {
        SPConfig.setPreferenceString(mContext, "saved_appver", SPEnv.getInstance().appVersionName);
    }

    /**
     * Gets the favorite list.
     *
     * @return the favorite list
     */
    public ArrayList<SPLayerData> getFavoriteList(String id) {
        // Only ids of exactly four characters are looked up, e.g. "1000", while "2001_s" returns
        // null. Null is also returned when the query gives no rows. Each row becomes one
        // SPFavoriteData read by column name.
        ArrayList<SPLayerData> list = null;

        if (id.length() == 4) {
            if (db == null) {
                db = new SPDbAdapter(mContext);
            }

            Cursor cursor = db.getFavorites(id);

            if (cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<SPLayerData>();

                do {
                    SPFavoriteData fd = new SPFavoriteData(
                            cursor.getInt(cursor.getColumnIndex("_id")),
                            cursor.getString(cursor.getColumnIndex("sid")),
                            cursor.getInt(cursor.getColumnIndex("uid")),
                            cursor.getInt(cursor.getColumnIndex("c")),
                            cursor.getString(cursor.getColumnIndex("addr")),
                            cursor.getString(cursor.getColumnIndex("u1")),
                            cursor.getFloat(cursor.getColumnIndex("lat")),
                            cursor.getFloat(cursor.getColumnIndex("longt")),
                            cursor.getString(cursor.getColumnIndex("createTime")));

                    list.add(fd);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }

        return list;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setOnAsyncCheckUpdateListener(OnAsyncCheckUpdateListener listener) {
        this.mListener = listener;
    }

    /**
     * Cancels the download started by asyncCheckUpdate, if one was started.
     */
    public void stopAsyncUpdate() {
        if (mAsyDownload != null) {
            mAsyDownload.cancel(true);
        }
    }

    public boolean isNewServiceData() {
        return mFileAdapter.isNewAvailableFile(SPServiceManager.ZIP_NAME);
    }

    /**
     * Check server update is completed or not by asynchronous
     */
    public void asyncCheckUpdate(OnAsyncCheckUpdateListener listener) {
        // The download URL comes from the time-stamp server in the setting data, so at least the
        // part of the XML before AppLayer must be parsed first.
        if (mSettingData == null) {
            setPartialDataByTag(SPServiceManager.PARTIAL_PARSE_STOP_TAG);
        }

        mListener = listener;
        mAsyDownload = new SPAsyncHttp(sConnectionTimeOut, sReadTimeout);
        mAsyDownload.setAsyncHttpListener(new SPAsyncHttp.OnAsyncHttpListener() {
            @Override
            public void onProgressUpdate(byte[]... bytes) {
                // A null first chunk means the download failed.
                byte[] content = bytes[0];

                // download successful
                if (content != null) {
                    try {
                        // The download overwrites the zip in the app data directory; the file
                        // adapter then compares that file to decide whether it is new.
                        String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + SPServiceManager.ZIP_NAME;
                        SPFile.saveData(content, filepath);

                        if (SPServiceManager.this.mFileAdapter.isNewAvailableFile(SPServiceManager.ZIP_NAME)) {
                            // The last-update time is restamped only when the saved zip is new.
                            // The preference below is written either way, so otherwise it keeps
                            // its previous value.
                            mLastUpdateTime = DateFormat.format("yyyy/MM/dd kk:mm:ss", new Date()).toString();
                        }
                        if (mFileAdapter.hasUpdateFile(SPServiceManager.ZIP_NAME)) {
                            openHasUpdated();
                        }
                        SPConfig.setPreferenceString(mContext, "pref_service_last_updatetime", mLastUpdateTime);

                        // Uses the shared listener field, which was set before the download
                        // started.
                        mListener.onCheckUpdateFinished();
                    } catch (IOException e) {
                        mListener.onCheckUpdateFailed();
                    }
                } else {
                    mListener.onCheckUpdateFailed();
                }
            }

            @Override
            public void onPostExecute(Long result) {
            }
        });

        // The earlier check covers only missing setting data; this one reparses when the config
        // asks for it and the root is still missing.
        if (SPEnv.getInstance().getGlobalConfig().optBoolean("app_config_with_server_header") && this.getRootData() == null) {
            this.setPartialDataByTag(SPServiceManager.PARTIAL_PARSE_STOP_TAG);
        }

        // Starts the download; the results arrive only through onProgressUpdate above.
        mAsyDownload.execute(this.getServiceDataUrl());
    }

    /**
     * For each delivered download result, exactly one callback is made: finished after the zip is
     * saved and checked, failed on a null result or an IOException.
     */
    public interface OnAsyncCheckUpdateListener {
        public void onCheckUpdateFinished();

        public void onCheckUpdateFailed();
    }

}
