/*
 * Runs the nearby-search result screen, showing the results of the shared SPNearbySearch singleton
 * ten records per page as a list, a camera reality view driven by an SPDisplayHelper, or a map
 * with item overlays. The mode buttons swap which views are visible and redraw the current page
 * only when that mode's page tag no longer matches mPage. Tapping a row, map info window or
 * reality item sets mItemClickId and goes through doItemClick to startPOIPane, which writes chain
 * state and starts an SPPOISearch whose callback opens the next pane. The optional toolbar and
 * cover flow pick a search class, confirm it in a dialog and rerun the nearby search (or a local
 * favorites query), and searchReturned rebuilds the adapter and resets to page 1. onResume
 * registers sensor and location callbacks that onPause removes; they feed the heading arrows,
 * compass and map aspect overlay.
 */
package com.galvonex.lab.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galvonex.lab.ar.adapter.SPJSONAdapter;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPAspectOverlay;
import com.galvonex.lab.ar.map.SPBounds;
import com.galvonex.lab.ar.map.SPCompassView;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.map.SPMyLocationOverlay;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPToolbarData;
import com.galvonex.lab.ar.vo.SPValueData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPSearchPane extends SPSocialActivity implements
        SPCameraManager.PortraitDisplayCallback, SPDisplayHelper.PagingCallback,
        SPDisplayHelper.EventCallback, SPSearch.Callback, SPSensorControl.OrientationChangedCallback,
        SPLocationControl.LocationChangedCallback {
    private static final String TAG = SPSearchPane.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;
    
    private static final String STYLE_TITLE = "title";
    private static final String STYLE_FRAME = "frame";
    private static final String STYLE_DISTANCE = "distance";
    private static final String STYLE_LOGO = "logo";

    /**
     * Display mode ids handed to displayModeChanged. They count from 1, while mSearchType counts
     * from 0, so camera is mSearchType 1 but DISPLAY_MODE_CAMERA 2; keep the two numberings apart
     * when adding a mode.
     */
    public static final int DISPLAY_MODE_LIST = 1;
    public static final int DISPLAY_MODE_CAMERA = 2;
    public static final int DISPLAY_MODE_MAP = 3;
    /**
     * Handed to the sensor control in onResume through setOrientationDelayMillis before the
     * orientation listener starts.
     */
    private static final int THREAD_DELAY_MILLIS = 100;
    /**
     * Ids for showDialog. onCreateDialog only builds these two after both search dialog helpers
     * have declined the id, so they must not collide with ids those helpers use.
     */
    private static final int SEARCH_SCOPE_DIALOG_ID = 0;
    private static final int SEARCH_CLASS_DIALOG_ID = 1;
    private static final int INFOWIN_DELAY_MILLIS = 3000;
    
    /**
     * Bundle key under which onSaveInstanceState keeps mSearchType; onCreate reads it back instead
     * of the preference when the activity is recreated.
     */
    private static final String BUNDLE_SEARCH_TYPE = "search_type";
    
    private static final String DEFAULT_STYLE_ID = "android";

    private static final String BOX_HEIGHT = "height";
    private static final String BOX_WIDTH = "width";
    private static final String BOX_Y = "y";
    private static final String BOX_X = "x";
    private static final String BOX_FONT_COLOR = "fontcolor";
    private static final String BOX_FONT_SIZE = "fontsize";

    private View mArDisplayView;
    private SPDisplayHelper mArSearchDisplayHelper;
    private SimpleAdapter.ViewBinder mViewBinder;
    private LinearLayout mToolbarGroup;
    private HorizontalScrollView mHorScroll;
    /**
     * Looked up only in initAfterOnCreate when top nodes are enabled, so it stays null otherwise;
     * the cancel paths check it before calling setSelection.
     */
    private SPGallery mCoverFlow;
    
    private String mClassTitle;

    private SPAspectOverlay mAspectOverlay;
    private ManualItemizedOverlay mManualItemizedOverlay;
    private SearchItemizedOverlay mSearchItemizedOverlay;
    private ExtraItemizedOverlay mExtraItemizedOverlay;
    private SPMyLocationOverlay mMyLocationOverlay;

    private Button mSrchRangeBtn;
    private ToggleButton mSrchListBtn;
    private ToggleButton mSrchCamBtn;
    private ToggleButton mSrchMapBtn;

    /**
     * Filled by the GalleryAdapter constructor with the ids of the toolbar items that pass its
     * version check, indexed by gallery position; the cover flow click handler and getView read
     * image paths from it.
     */
    private String mSrchServIds[];
    private FrameLayout mTopGroup;
    private TextView mSrchTitle;
    private LinearLayout mBottomGroup;

    private MapView mSrchMap;
    private MapController mMapController;
    private ListView mSrchList;
    private View mScopeView;
    private LinearLayout mZoomGroup;
    private ImageView mZoomIn;
    private ImageView mZoomOut;
    private TextView mPageText;
    private TextView mTotalText;
    private ImageButton mNearIB;
    private ImageButton mFarIB;
    private SPCompassView mCompassView;
    private SPSearchListAdapter mListAdapter;
    /**
     * Paired with mColumnsTo for SimpleAdapter: the i-th key fills the i-th view id. The icon id
     * comes first, which matters because setViewText reads the tag that setViewImage stores on the
     * icon.
     */
    final String mColumnsFrom[] = SPNearbySearch.simpleSearchListItemColumns;
    private int mColumnsTo[];
    /**
     * Process-wide singleton holding the current results; onCreate restores it when its result
     * JSON has been lost.
     */
    final SPNearbySearch mNearbySearch = SPNearbySearch.getInstance();

    /**
     * Centre the current results were searched around: the transient location when one is set,
     * otherwise the stored search location. SPJSONAdapter distances and extra-point distances are
     * measured from it.
     */
    private SPLatLng mSrchLatLng;
    private Location mFromLocation;
    /**
     * Device position used for the map aspect overlay. doLocationChanged writes its lat and lng in
     * place rather than replacing the object.
     */
    private SPLatLng mFromLatLng;
    /**
     * Box of points for zoomToBounds. setMapOverlayItems resets it with setIntMaxMin, then every
     * page point, extra point and the search or user location is passed through shrink before the
     * box is read.
     */
    private SPBounds mBounds = new SPBounds();
    private SeekBar mArrangeBar;
    private SeekBar mAmountBar;
    private TextView mArrangeValue;
    private TextView mAmountValue;

    private boolean mSensorOrientationSupported;
    /**
     * Indices returned when callbacks are registered in onResume; onPause passes them back to the
     * remove methods. They stay -1 until the first registration.
     */
    private int mSensorOrientationIndex = -1;
    private float[] mValues;
    /**
     * First value of the latest orientation reading. It starts at -1f, which DirectionIconView
     * treats as a heading of 0 until a reading arrives.
     */
    private float mAspect = -1f;
    private int mLocationGPSIndex = -1;
    private int mLocationNetworkIndex = -1;
    private final SPSensorControl mSensorControl = SPEnv.appSensorControl;
    private final SPLocationControl mLocationControl = SPEnv.appLocationControl;
    
    /**
     * Set when a class search is cancelled or returns without the 10002 id. While it is true, the
     * cover flow selection handler replays the item click so focus images move back without
     * opening the confirm dialog, and the click handler then clears it.
     */
    private boolean mIsNoResult;
    
    private JSONArray mExtraPoints;

    private SPNodeData mSrchNode;
    /**
     * Row position within the current page, 0 to 9, which startPOIPane combines with mPage to find
     * the record.
     */
    private int mItemClickId;
    /**
     * Search parameter pair taken from the first value item of a toolbar node of type "search";
     * the class confirm dialog passes it to changeParam.
     */
    private String mClassField;
    private String mClassValue;
    
    private boolean mLocInfoDisabled;
    private SPLoadingFrame mLocInfoFrame;

    private int mOAuthId;
    private SPPOISearch.SearchingDialogImpl mPOISearchDialogImpl = new SPPOISearch.SearchingDialogImpl(this);
    private SPNearbySearch.SearchingDialogImpl mNearbySearchDialogImpl = new SPNearbySearch.SearchingDialogImpl(this);

    private Map<String, Drawable> mImageDrawables = new HashMap<String, Drawable>();
    private Map<Integer, Bitmap> mImageBitmaps = new HashMap<Integer, Bitmap>();
    /**
     * Toolbar position of the class that produced the current results. It is read from the toolbar
     * value in initAfterOnCreate, updated from mToolbarGroup's tag only when a class search
     * returns 10002, and used by the cancel paths to restore the selection.
     */
    private int mPrevPosition = -1;

    // 0: list, 1: camera, 2: map
    private int mSearchType;
    /**
     * 0 until the first mode button click, then the DISPLAY_MODE value last shown; on the first
     * click displayModeChanged therefore gets the same mode as both arguments.
     */
    private int mPrevDispMode = 0;
    /**
     * One-based page; page n covers result indices (n - 1) * 10 through n * 10 - 1.
     */
    private int mPage = 1;
    
    /**
     * Registered with mPOISearchDialogImpl in startPOIPane and run when that POI search finishes.
     */
    private SPSearch.Callback mPOISearchCallback = new SPSearch.Callback() {
        @Override
        public boolean searchReturned() {
            int code = mPOISearchDialogImpl.getSearchReturnId();
            // startPOIPane switched the camera mode to portrait before searching; when the return
            // id is not 10002 the pane stays on screen, so landscape is requested again. With
            // 10002 the next pane is started instead.
            if (code != 10002 && mSearchType == 1) {
                requestLandscape();
            }
            // Undoes the pause that startPOIPane set before launching the search, whatever the
            // outcome.
            mSensorControl.setOrientationPaused(false);
            mPOISearchDialogImpl.removeCallback();
            if (code == 10002) {
                doAfterSuccessPoiSearch();
            }
            return false;
        }
    };
    
    /**
     * True unless the global config asks to keep the layout, in which case the camera mode leaves
     * the top and bottom groups in place instead of hiding them.
     */
    private boolean mHideTopDownLayout = !SPEnv.getInstance()
            .getGlobalConfig().optBoolean("search_browser_retain_top_down_layout");
    private boolean mInfoNotPoi;
    
    /**
     * Passed as both calculation flags to every SPJSONAdapter built here; setCalculateAdapterData
     * can change it before the next adapter is made, for example from doBeforeChangeDataAdapter.
     */
    private boolean mCalculateAdapterData = SPEnv.getInstance()
            .getGlobalConfig().optBoolean("nearby_search_calculate_adapter_data");
    
    /**
     * Global switch for the toolbar and cover flow set up in initAfterOnCreate.
     */
    private boolean mTopNodesEnabled = SPEnv.getInstance().getGlobalConfig()
            .optBoolean("nearby_search_top_nodes_enabled");
    private boolean mNodeType;
    private int mSearchAmount;
    private float mSearchRange;
    private String mListBgPath;
    /**
     * Chain state slot count captured in onCreate; startPOIPane writes from this slot and onResume
     * rewinds SPChainState to it.
     */
    private int mChainBeginNo;
    private boolean mSearchScope;

    /**
     * Restores the shared search data if it was lost, resolves the search node and starting mode,
     * builds the views, then posts the first adapter load and mode click so they run after the
     * layout has been set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This will keep display lighted on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // View ids are resolved by name at runtime; their order has to match mColumnsFrom, and
        // srch_icon has to stay first.
        mColumnsTo = new int[] {
            SPEnv.getResourceId(this, "id", "srch_icon"),
            SPEnv.getResourceId(this, "id", "srch_name"),
            SPEnv.getResourceId(this, "id", "srch_desc"),
            SPEnv.getResourceId(this, "id", "srch_dist")
        };

        mOAuthId = SPConfig.getPreferenceInt(this, "pref_oauth_id");

        SPServiceManager sm = SPServiceManager.getInstance();
        SPChainState cs = SPChainState.getInstance();
        // A null result JSON means the singletons lost their data. Chain state is restored from
        // the preference only when getNext is 0, so chains still held in memory are not
        // overwritten.
        if (mNearbySearch.getResultJson() == null) {
            // When memory is released, we will restore all these data.
            sm.setDataByXml();
            mNearbySearch.setContext(this);
            mNearbySearch.restore();
            if (cs.getNext() == 0) {
                cs.restoreChains(
                        SPConfig.getPreferenceString(this, "pref_chain_state"));
            }
        }
        // Anything at or after this slot belongs to this pane and is reused on each item click.
        mChainBeginNo = cs.getNext();

        String mainId = SPConfig.getPreferenceString(
                this, "pref_main_serv_id");
        String subId = SPConfig.getPreferenceString(
                this, "pref_sub_serv_id");
        SPNodeData rootData = sm.getRootData();
        
        // Same recovery for the service tree on its own, for the case where the search data
        // survived but the root node did not.
        if (rootData == null) {
            sm.setDataByXml();
            rootData = sm.getRootData();
            if (cs.getNext() == 0) {
                cs.restoreChains(SPConfig
                        .getPreferenceString(this, "pref_chain_state"));
            }
        }

        // Main and sub ids come from preferences. When they are equal the main node is itself the
        // search node; otherwise the sub node is looked up beneath it. If the main node is
        // missing, mSrchNode stays null and the toolbar and class features are skipped.
        SPMainData mainData = (SPMainData) rootData.getItemById(mainId);
        if (mainData != null) {
            mSrchNode = (SPNodeData) (mainId.equals(subId) ? mainData : mainData
                    .findItemById(subId));
        }
        
        mNodeType = TextUtils.equals(SPConfig.getPreferenceString(this,
                "pref_sub_serv_type"), "db");
        mSearchRange = SPConfig.getPreferenceFloat(this,
                "pref_search_range");
        mSearchAmount = SPConfig.getPreferenceInt(this,
                "pref_search_amount");

        // Info style "np" switches the pane to a list-only layout: the mode buttons are hidden
        // below and list rows wrap text.
        if (mSrchNode != null && mSrchNode.getInfoStyle() != null) {
            mInfoNotPoi = mSrchNode.getInfoStyle().equals("np");
        }

        // A fresh start takes the mode from the preference but falls back to list (0) for the "np"
        // style, or when camera (1) is asked for on a device without orientation support. A
        // recreated activity keeps the saved mode as it was.
        if (savedInstanceState == null) {
            mSearchType = SPConfig.getPreferenceInt(this,
                    "pref_search_type");
            if (mInfoNotPoi || (!SPEnv.isOrientationSupported() &&
                    mSearchType == 1)) {
                mSearchType = 0;
            }
        } else {
            mSearchType = savedInstanceState.getInt(BUNDLE_SEARCH_TYPE);
        }

        // The display helper has to exist before setContentView, and its views have to be wired
        // after it, because init reads the helper's display view.
        initBeforeSetContentView();
        setContentView(SPEnv.getResourceId(this, "layout", "ar_main"));
        initAfterSetContentView();

        // "Y" selects the snippet text shown on the search location marker in init,
        // changeMapOverlays and searchReturned.
        if (SPConfig.getPreferenceString(this, "pref_ns_scope").equals("Y")) {
            mSearchScope = true;
        } else {
            mSearchScope = false;
        }

        // init needs the inflated layout, the helper's display view and mSearchScope, all set
        // above.
        init();

        // Every mode view starts hidden; the mode click posted below shows the one that matches
        // mSearchType.
        mSrchMap.setVisibility(View.INVISIBLE);
        mZoomGroup.setVisibility(View.INVISIBLE);
        mCompassView.setVisibility(View.INVISIBLE);
        mTopGroup.setVisibility(View.INVISIBLE);

        mArSearchDisplayHelper.disableDisplayViewAutoShowUp();

        // Optional list background stored as "<mainId>_g.png" in the app data folder; when the
        // file is absent the path is cleared and the layout's own background stays.
        mListBgPath = SPEnv.APP_DATA_FILES_PATH + File.separator + mainId + "_g" + ".png";
        if (!SPFile.fileExists(mListBgPath)) {
            mListBgPath = null;
        }
        if (mListBgPath != null) {
            // The old background is unhooked before the decoded image is tiled in both directions
            // as the new one.
            Drawable d = mSrchList.getBackground();
            if (d != null) {
                // Detach the reference of the old background
                d.setCallback(null);
                mSrchList.setBackgroundDrawable(null);
            }
            BitmapDrawable bd = SPUtil.decodeBitmapDrawable(this, mListBgPath);
            bd.setFilterBitmap(true);
            bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mSrchList.setBackgroundDrawable(bd);
        }

        mArSearchDisplayHelper.setEventCallback(this);
        mArSearchDisplayHelper.setPagingCallback(this);
        mArSearchDisplayHelper.setPortraitDisplayCallback(this);

        // Posted to the display view's queue so the adapter and the first mode click run after the
        // current layout work finishes.
        mArDisplayView.post(new Runnable() {
            @Override
            public void run() {
                // For list and map modes a further post queues the landscape request behind the
                // adapter setup and mode click below.
                if (mSearchType != 1) {
                    mArDisplayView.post(new Runnable() {
                        @Override
                        public void run() {
                            requestLandscape(false, false);
                        }
                    });
                }
                doBeforeChangeDataAdapter();

                // The adapter gets the full result, the search centre, the distance key "d" and
                // the calculation flag twice; the trailing 10 matches the ten records per page
                // used throughout this pane.
                mArSearchDisplayHelper.setAdapter(new SPJSONAdapter(mNearbySearch
                        .getResult(), mSrchLatLng.toGeoPoint(),
                        "d", mCalculateAdapterData,
                        mCalculateAdapterData, 10));
                performFuncClick();
            }
        });

        // With the "np" style the list is the only mode, so the mode buttons are hidden.
        if (mInfoNotPoi) {
            mSrchListBtn.setVisibility(View.INVISIBLE);
            mSrchCamBtn.setVisibility(View.INVISIBLE);
            mSrchMapBtn.setVisibility(View.INVISIBLE);
        }
        // Builds mExtraItemizedOverlay again with the map_extra marker after init; it starts with
        // no items, so setExtraOverlays loads the map_extra points on the first map render.
        Drawable marker = getResources().getDrawable(SPEnv.getResourceId(
                this, "drawable", "map_extra"));
        mExtraItemizedOverlay = new ExtraItemizedOverlay(marker, this, mSrchMap);
        // Hook for the toolbar and cover flow, run once the views and the extra overlay exist.
        initAfterOnCreate();
    }
    
    /**
     * Empty hook run just before each SPJSONAdapter is given to the display helper, both on first
     * load and after a search returns.
     */
    protected void doBeforeChangeDataAdapter() {
    }
    
    /**
     * Takes effect on the next adapter built in onCreate's posted runnable or in searchReturned.
     */
    public void setCalculateAdapterData(boolean calculated) {
        mCalculateAdapterData = calculated;
    }

    /**
     * Builds the toolbar only when top nodes are enabled and a search node was found; one view is
     * added per item when the node's first child is toolbar data.
     */
    protected void initAfterOnCreate() {
        if (mTopNodesEnabled) {
            mCoverFlow = (SPGallery) findViewById(SPEnv.getResourceId(this, "id", "gallery"));
            mToolbarGroup = (LinearLayout) findViewById(SPEnv.getResourceId(this, "id", "toolbar_group"));
            mHorScroll = (HorizontalScrollView) findViewById(SPEnv.getResourceId(this, "id", "hor_scroll_view"));
            mSrchTitle = (TextView) findViewById(SPEnv.getResourceId(this, "id", "srch_title"));
            if (mSrchNode != null) {
                SPLayerData ld = mSrchNode.getItemByPosition(0);
                if (ld instanceof SPToolbarData) {
                    SPToolbarData td = (SPToolbarData) ld;
                    ArrayList<SPLayerData> items = td.getItems();
                    // The position is saved in value.
                    mPrevPosition = Integer.parseInt(td.getValue());
                    // The toolbar group's tag holds the position awaiting confirmation; the class
                    // dialog's OK handler reads it, and searchReturned copies it into
                    // mPrevPosition.
                    mToolbarGroup.setTag(mPrevPosition);
                    Resources res = getResources();
                    // Item sizes from dimension resources, reused for every image and for the
                    // label padding.
                    int width = (int) res.getDimension(SPEnv.getResourceId(
                            this, "dimen", "srch_serv_item_width"));
                    int height = (int) res.getDimension(SPEnv.getResourceId(
                            this, "dimen", "srch_serv_item_height"));
                    int size = items.size();
                    for (int i = 0; i < size; i++) {
                        View view = View.inflate(this, SPEnv.getResourceId(
                                this, "layout", "srch_top_service_item"),
                                null);
                        ImageView iv = (ImageView) view.findViewById(SPEnv
                                .getResourceId(this, "id", "gallery_img"));
                        TextView tv = (TextView) view.findViewById(SPEnv
                                .getResourceId(this, "id", "gallery_txt"));
                        SPLayerData layerData = items.get(i);

                        // Every toolbar item is cast to SPNodeData, so the toolbar may only hold
                        // node items.
                        SPNodeData nd = (SPNodeData)layerData;
                        String nodeId = nd.getId();
                        
                        // Get drawable of background normal image.
                        String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + nodeId + ".png";
                        BitmapDrawable d;
                        // Each image falls back to the system alert_dark_frame drawable when the
                        // service's own file is absent.
                        if (SPFile.fileExists(filepath)) {
                            d = SPUtil.decodeBitmapDrawable(this, filepath);
                        } else {
                            d = new BitmapDrawable(BitmapFactory.decodeResource(
                                    res, android.R.drawable.alert_dark_frame));
                        }

                        // Create drawable of focused image.
                        filepath = SPEnv.APP_DATA_FILES_PATH + "/" + nodeId + "_f" + ".png";
                        BitmapDrawable dfc;
                        if (SPFile.fileExists(filepath)) {
                            dfc = SPUtil.decodeBitmapDrawable(this, filepath);
                        } else {
                            dfc = new BitmapDrawable(BitmapFactory.decodeResource(
                                    res, android.R.drawable.alert_dark_frame));
                        }
                        // Create drawable of clicked image.
                        d = new BitmapDrawable(SPUtil.makeClickBitmap(dfc));
                        StateListDrawable drawable2 = (StateListDrawable) iv
                                .getDrawable();
                        StateListDrawable sld = SPUtil.makeStateListDrawable(dfc, dfc, dfc, d);
                        iv.setImageDrawable(sld);
                        
                        // Top padding equal to the image height pushes the label below the image
                        // in the shared frame.
                        tv.setPadding(0, height, 0, 0);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv
                                .getLayoutParams();
                        params.width = width;
                        params.height = height;
                        iv.setLayoutParams(params);
                        tv.setText(nd.getName());
                        // Final copy of the loop index for the click listener below.
                        final int j = i;
                        
                        iv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mSearchType == 1) {
                                    mArSearchDisplayHelper.refreshRealityView();
                                }
                                // The class is changed when another item is tapped, or when the
                                // global config allows searching again on the item already in use.
                                if (j != mPrevPosition ||
                                        SPEnv.getInstance().getGlobalConfig().optBoolean(
                                        "search_again_with_same_click")) {
                                    mToolbarGroup.setTag(j);
                                    mClassTitle = nd.getName();
                                    // Only "search" nodes set the search parameters; a "db" node
                                    // keeps the previous pair, since the favorites query ignores
                                    // it.
                                    if (nd.getType().equals("search")) {
                                        SPValueData vd = (SPValueData)nd.getItemByPosition(0);
                                        mClassField = vd.getField();
                                        mClassValue = vd.getValue();
                                    }
                                    // In camera mode the pane first goes to portrait so the dialog
                                    // appears over the portrait layout; both branches then show
                                    // the same confirm dialog.
                                    if (mSearchType == 1) {
                                        requestPortrait();
                                        showDialog(SEARCH_CLASS_DIALOG_ID);
                                    } else {
                                        showDialog(SEARCH_CLASS_DIALOG_ID);
                                    }
                                }
                            }
                        });

                        mToolbarGroup.addView(view);
                    }
                }

                // Any touch on the scroller refreshes the reality view; returning false lets the
                // scroll view still handle the touch.
                mHorScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        mArSearchDisplayHelper.refreshRealityView();
                        return false;
                    }
                });

                // Keeps the reality view redrawn while the cover flow moves, but only in camera
                // mode.
                mCoverFlow.setCallback(new SPGallery.Callback() {
                    @Override
                    public void onCoverFlowFling() {
                        if (mSearchType == 1) {
                            mArSearchDisplayHelper.refreshRealityView();
                        }
                    }

                    @Override
                    public void onCoverFlowScroll() {
                        if (mSearchType == 1) {
                            mArSearchDisplayHelper.refreshRealityView();
                        }
                    }
                });

                // Moves the focused image to the tapped item and, when it differs from the
                // previous focus, asks to confirm the new class. An empty adapter is ignored.
                mCoverFlow.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        Gallery cv = (Gallery) parent;
                        GalleryAdapter ga = (GalleryAdapter) cv.getAdapter();
                        if (ga.getCount() == 0) {
                            return;
                        }

                        // Focus before this click; it is kept so it can be restored if the dialog
                        // is cancelled.
                        final int selectedPos = ga.getSelectedPos();
                        String fid = mSrchServIds[position];
                        SPToolbarData td = (SPToolbarData)mSrchNode.getItemByPosition(0);
                        SPNodeData nd = (SPNodeData)td.getItembyPosition(position);
                        mClassTitle = nd.getName();
                        if (nd.getType().equals("search")) {
                            SPValueData vd = (SPValueData)nd.getItemByPosition(0);
                            mClassField = vd.getField();
                            mClassValue = vd.getValue();
                        }
                        // Change out of focus drawable and store the view
                        // to cover flow(Gallery)'s tag.
                        Object t = cv.getTag();
                        // The gallery's tag holds the ImageView that currently shows a focused
                        // image. When focus moves, that view gets its normal bitmap back and the
                        // tag is cleared.
                        if (selectedPos != position && t != null) {
                            ImageView iv = (ImageView) t;
                            // Get cached bitmap or load bitmap and store to cache.
                            Bitmap bm = mImageBitmaps.get(selectedPos);
                            if (bm == null) {
                                String filepath = SPEnv.APP_DATA_FILES_PATH
                                        + "/" + mSrchServIds[selectedPos] + ".png";
                                // Normal bitmaps are cached by position in mImageBitmaps. If
                                // decoding runs out of memory, the fallback frame is used without
                                // being cached, so the next click tries the file again.
                                try {
                                    if (SPFile.fileExists(filepath)) {
                                        bm = BitmapFactory.decodeFile(filepath);
                                    } else {
                                        bm = BitmapFactory.decodeResource(
                                                getResources(), android.R.drawable.alert_dark_frame);
                                    }
                                    mImageBitmaps.put(selectedPos, bm);
                                } catch (OutOfMemoryError e) {
                                    bm = BitmapFactory.decodeResource(
                                            getResources(), android.R.drawable.alert_dark_frame);
                                }
                            }
                            iv.setImageBitmap(bm);
                            // Set t to null to avoid use again.
                            t = null;
                            cv.setTag(t);
                        }

                        // Change to focus drawable.
                        ImageView iv = (ImageView) view.findViewById(SPEnv
                                .getResourceId(SPSearchPane.this, "id", "gallery_img"));
                        // Focused images live in "<id>_f.png" and are cached by service id in
                        // mImageDrawables, which GalleryAdapter.getView shares.
                        String filepath = SPEnv.APP_DATA_FILES_PATH + "/" + fid + "_f" + ".png";
                        Drawable drawable;
                        if (mImageDrawables.containsKey(fid)) {
                            drawable = mImageDrawables.get(fid);
                        } else {
                            if (SPFile.fileExists(filepath)) {
                                drawable = SPUtil.decodeBitmapDrawable(SPSearchPane.this, filepath);
                            } else {
                                drawable = new BitmapDrawable(BitmapFactory
                                        .decodeResource(getResources(), android.R.drawable.alert_dark_frame));
                            }
                            mImageDrawables.put(fid, drawable);
                        }
                        iv.setImageDrawable(drawable);
                        // The new focus is recorded only when the old image was swapped back or
                        // there was no tag; a repeated click on the focused item changes nothing.
                        if (t == null) {
                            ga.setSelectedPos(position);
                            cv.setTag(iv);
                        }

                        // A different item opens the confirm dialog on the next loop pass unless
                        // this click is a replay after a cancel. mPrevPosition is set to the old
                        // focus so a cancel can return to it.
                        if (selectedPos != position) {
                            if (!mIsNoResult) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Change to search type
                                        mPrevPosition = selectedPos;
                                        if (mSearchType == 1) {
                                            requestPortrait();
                                            showDialog(SEARCH_CLASS_DIALOG_ID);
                                        } else {
                                            showDialog(SEARCH_CLASS_DIALOG_ID);
                                        }
                                    }
                                });
                            }
                        }
                        // A replayed click has done its job, so the flag is cleared for the next
                        // user click.
                        mIsNoResult = false;
                    }
                });

                // After a cancel, setSelection fires this with mIsNoResult true; replaying the
                // click moves the focus image back without opening the dialog.
                mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                            int position, long id) {
                        if (mIsNoResult) {
                            mCoverFlow.performItemClick(view, position, id);
                        }
                        if (mSearchType == 1) {
                            mArSearchDisplayHelper.refreshRealityView();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Posted so the scroller and toolbar have been measured before their widths are
                // compared.
                mHorScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        // A toolbar as first child means the item labels stand in for the title;
                        // any other node shows its own name.
                        if (mSrchNode.getItemByPosition(0) instanceof SPToolbarData) {
                            mSrchTitle.setVisibility(View.GONE);
                        } else {
                            mSrchTitle.setText(mSrchNode.getName());
                        }
                        // A toolbar narrower than its scroller is centred instead of left-aligned.
                        if (mToolbarGroup.getWidth() < mHorScroll.getWidth()) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mToolbarGroup
                                    .getLayoutParams();
                            // Center horizontally
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                            mToolbarGroup.setLayoutParams(params);
                        }
                        // Marks the active class's image as selected; mPrevPosition must be a
                        // valid child index here.
                        if (mToolbarGroup.getChildCount() > 0) {
                            mToolbarGroup
                                    .getChildAt(mPrevPosition)
                                    .findViewById(
                                            SPEnv.getResourceId(
                                                    SPSearchPane.this, "id",
                                                    "gallery_img"))
                                    .setSelected(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Finds the views, sets up the map overlays unless offline, wires the zoom, paging, list and
     * mode buttons, and prepares the location message frame and scope dialog view.
     */
    private void init() {
        mTopGroup = (FrameLayout) findViewById(SPEnv.getResourceId(this, "id", "srch_top"));
        mSrchListBtn = (ToggleButton) findViewById(SPEnv.getResourceId(this, "id", "srch_list_btn"));
        mSrchCamBtn = (ToggleButton) findViewById(SPEnv.getResourceId(this, "id", "srch_cam_btn"));
        mSrchMapBtn = (ToggleButton) findViewById(SPEnv.getResourceId(this, "id", "srch_map_btn"));
        mSrchRangeBtn = (Button) findViewById(SPEnv.getResourceId(this, "id", "srch_range_btn"));

        // Offline mode hides the map button and skips all map setup below, leaving mMapController
        // and the item overlays unset.
        if (mIsOffline) {
            mSrchMapBtn.setVisibility(View.GONE);
        }

        if (!SPEnv.isOrientationSupported()) {
            mSrchCamBtn.setVisibility(View.GONE);
        }

        // The display view comes from the helper made in initBeforeSetContentView.
        mArDisplayView = mArSearchDisplayHelper.getDisplayView();
        mSrchList = (ListView) findViewById(SPEnv.getResourceId(this, "id", "srch_list"));
        mSrchMap = (MapView) findViewById(SPEnv.getResourceId(this, "id", "srch_map"));
        mCompassView = (SPCompassView) findViewById(SPEnv.getResourceId(this, "id", "srch_compass"));
        mBottomGroup = (LinearLayout) findViewById(SPEnv.getResourceId(this, "id", "srch_bottom"));
        mPageText = (TextView) findViewById(SPEnv.getResourceId(this, "id", "srch_page_text"));
        mTotalText = (TextView) findViewById(SPEnv.getResourceId(this, "id", "srch_total_text"));
        mNearIB = (ImageButton) findViewById(SPEnv.getResourceId(this, "id", "srch_near_ib"));
        mFarIB = (ImageButton) findViewById(SPEnv.getResourceId(this, "id", "srch_far_ib"));

        // Search centre: the transient location when set, otherwise the stored one. searchReturned
        // recomputes it after each new search.
        mSrchLatLng = mNearbySearch.isTransientLocation() ?
                mNearbySearch.getTransientLocation() : mNearbySearch.getLocation();

        mFromLocation = mLocationControl.getLocation();
        // Used to calculate the angle of point and location in map window view.
        if (mFromLocation == null) {
            // A clone, because doLocationChanged later writes into mFromLatLng and must not move
            // the search centre with it.
            mFromLatLng = mSrchLatLng.clone();
        } else {
            mFromLatLng = new SPLatLng(mFromLocation.getLatitude(), mFromLocation.getLongitude());
        }

        // Overlays are added in this order: aspect, my location, then the manual search location
        // marker. The search result overlay is added later by changeMapOverlays.
        if (!mIsOffline) {
            mMapController = mSrchMap.getController();
            mSrchMap.setEnabled(true);
            mSrchMap.setClickable(true);

            Drawable marker = getResources().getDrawable(SPEnv.getResourceId(
                    SPSearchPane.this, "drawable", "map_extra"));
            mExtraItemizedOverlay = new ExtraItemizedOverlay(marker, this, mSrchMap);
            marker = getResources().getDrawable(SPEnv.getResourceId(
                    SPSearchPane.this, "drawable", "map_pin_default"));
            mSearchItemizedOverlay = new SearchItemizedOverlay(marker, this, mSrchMap);
            // Only the result overlay opens a POI on an info window click; the other overlays'
            // addOnClickListener do nothing.
            mSearchItemizedOverlay.addOnClickListener();

            marker = getResources().getDrawable(SPEnv.getResourceId(
                    SPSearchPane.this, "drawable", "locate"));
            mManualItemizedOverlay = new ManualItemizedOverlay(marker, this, mSrchMap);

            List<Overlay> overlays = mSrchMap.getOverlays();
            Drawable markerIcon = SPMapItemizedOverlay.setBoundCenter(getResources().getDrawable(
                    SPEnv.getResourceId(SPSearchPane.this, "drawable", "map_aspect")));
            // The aspect marker starts at the device position and is turned by
            // onOrientationChanged.
            mAspectOverlay = new SPAspectOverlay(this, mSrchMap, mFromLatLng.toGeoPoint(),
                    markerIcon);
            overlays.add(mAspectOverlay);

            mMyLocationOverlay = new SPMyLocationOverlay(this, mSrchMap);
            overlays.add(mMyLocationOverlay);

            String title = getString(SPEnv.getResourceId(this, "string", "search_location_title"));
            String snippet = getString(mSearchScope ? 
                    SPEnv.getResourceId(this, "string", "search_location_snippet") :
                    SPEnv.getResourceId(this, "string", "search_location_current"));
            // Location type 1 appends the position label to the marker title; changeMapOverlays
            // rebuilds this marker with the same rule plus the transient note.
            if (mNearbySearch.getLocationType() == 1) {
                title += String.format("(%s)", getString(SPEnv.getResourceId(this, "string", "pref_tabspec_position")));
            }
            mManualItemizedOverlay.addOverlay(new OverlayItem(
                    mNearbySearch.getLocation().toGeoPoint(),
                    title, snippet));
            overlays.add(mManualItemizedOverlay);
        }

        mZoomGroup = (LinearLayout) findViewById(SPEnv.getResourceId(this, "id", "zoom"));
        mZoomIn = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_in"));
        mZoomOut = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_out"));
        // Each zoom step dims its button to alpha 175 and disables it at the limit, and re-enables
        // the opposite button at full alpha. Errors during a zoom are caught and ignored, leaving
        // the buttons as they were.
        mZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoomIn.setSelected(true);
                try {
                    System.gc();
                    boolean b = mMapController.zoomIn();
                    // Disabled when zoomIn reports no change or the map has reached its maximum
                    // level.
                    if (!b || mSrchMap.getZoomLevel() == mSrchMap.getMaxZoomLevel()) {
                        Drawable d = mZoomIn.getDrawable();
                        d.setAlpha(175);
                        mZoomIn.setImageDrawable(d);
                        mZoomIn.setEnabled(false);
                    }
                    if (!mZoomOut.isEnabled()) {
                        Drawable d = mZoomOut.getDrawable();
                        d.setAlpha(255);
                        mZoomOut.setImageDrawable(d);
                        mZoomOut.setEnabled(true);
                    }
                    System.gc();
                } catch (OutOfMemoryError e) {
                }catch (Exception e) {
                }
            }
        });
        mZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoomOut.setSelected(true);
                try {
                    System.gc();
                    boolean b = mMapController.zoomOut();
                    // Level 1 is treated as the outermost level here.
                    if (!b || mSrchMap.getZoomLevel() == 1) {
                        Drawable d = mZoomOut.getDrawable();
                        d.setAlpha(175);
                        mZoomOut.setImageDrawable(d);
                        mZoomOut.setEnabled(false);
                    }
                    if (!mZoomIn.isEnabled()) {
                        Drawable d = mZoomIn.getDrawable();
                        d.setAlpha(255);
                        mZoomIn.setImageDrawable(d);
                        mZoomIn.setEnabled(true);
                    }
                    System.gc();
                } catch (OutOfMemoryError e) {
                }catch (Exception e) {
                }
            }
        });

        // Starts with "near" disabled on page 1 and "far" enabled unless page 1 is already the
        // last page.
        initNearFarButton();

        // Steps back one page; from page 3 of 3 it moves to page 2, disables nothing yet and
        // re-enables "far".
        View.OnClickListener nearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int maxPage = mNearbySearch.getMaxPage();
                if (mPage > 1) {
                    mPage -= 1;
                    if (mPage == 1) {
                        mNearIB.setEnabled(false);
                    }

                    if (mPage < maxPage && !mFarIB.isEnabled()) {
                        mFarIB.setEnabled(true);
                    }
                    changePageData();
                }
            }
        };

        mNearIB.setOnClickListener(nearClickListener);
        // Only advances the page; button states are then updated by setPageTag at the end of the
        // list or map render, or by onPageChanged in camera mode.
        View.OnClickListener farClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int maxPage = mNearbySearch.getMaxPage();
                if (mPage < maxPage) {
                    mPage += 1;
                    changePageData();
                }
            }
        };

        mFarIB.setOnClickListener(farClickListener);
        // Row positions are within the page, so startPOIPane adds the page offset.
        mSrchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                mItemClickId = position;
                doItemClick(false);
            }
        });
        // Toggles the selected state of the row's name and description views and consumes the long
        // click.
        mSrchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                RelativeLayout itemGroup = (RelativeLayout) view;
                View v = itemGroup.findViewById(SPEnv.getResourceId(
                        SPSearchPane.this, "id", "srch_name"));
                v.setSelected(!v.isSelected());
                // Toggle the selected state of the description view too
                v = itemGroup.findViewById(SPEnv.getResourceId(
                        SPSearchPane.this, "id", "srch_desc"));
                v.setSelected(!v.isSelected());
                return true;
            }
        });

        // Switches to list mode. Leaving camera restores the title background and full button
        // opacity, goes back to portrait and stops the camera before the list is shown.
        mSrchListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCameraOn = false;
                if (mSearchType == 1) {
                    isCameraOn = true;
                }

                if (isCameraOn) {
                    if (mHideTopDownLayout) {
                        mTopGroup.setVisibility(View.INVISIBLE);
                        mTopGroup.setBackgroundResource(
                                SPEnv.getResourceId(SPSearchPane.this, "drawable", "cust_title_bg"));
                    }

                    // Undoes the alpha 175 the camera button applied to all three mode buttons.
                    Drawable d = mSrchListBtn.getBackground();
                    d.setAlpha(255);
                    mSrchListBtn.setBackgroundDrawable(d);
                    d = mSrchCamBtn.getBackground();
                    d.setAlpha(255);
                    mSrchCamBtn.setBackgroundDrawable(d);
                    d = mSrchMapBtn.getBackground();
                    d.setAlpha(255);
                    mSrchMapBtn.setBackgroundDrawable(d);
                }

                if (mSearchType == 1) {
                    requestPortrait();
                    mArSearchDisplayHelper.stopCamera();
                }
                mSearchType = 0;
                mSrchListBtn.setChecked(true);
                mSrchCamBtn.setChecked(false);
                mSrchMapBtn.setChecked(false);
                mSrchMap.setVisibility(View.INVISIBLE);
                mZoomGroup.setVisibility(View.INVISIBLE);
                mCompassView.setVisibility(View.INVISIBLE);
                mArDisplayView.setVisibility(View.INVISIBLE);
                mSrchList.setVisibility(View.VISIBLE);
                mBottomGroup.setVisibility(View.VISIBLE);
                mTopGroup.setVisibility(View.VISIBLE);
                
                displayModeChanged(mPrevDispMode == 0 ? DISPLAY_MODE_LIST : mPrevDispMode,
                        DISPLAY_MODE_LIST);
                mPrevDispMode = DISPLAY_MODE_LIST;
                // The list's tag holds the page it last rendered; the list is rebuilt only when
                // that differs from mPage or was cleared by searchReturned.
                Object tag = mSrchList.getTag();
                if (tag == null || Integer.valueOf(tag.toString()) != mPage) {
                    changePageData();
                }
            }
        });

        // Switches to camera mode. All three mode buttons are dimmed to alpha 175 over the reality
        // view, and the title background becomes transparent when the layout is hidden.
        mSrchCamBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turn off title and background
                if (mHideTopDownLayout) {
                    mTopGroup.setVisibility(View.INVISIBLE);
                    mTopGroup.setBackgroundResource(android.R.color.transparent);
                }
                
                Drawable d = mSrchListBtn.getBackground();
                d.setAlpha(175);
                mSrchListBtn.setBackgroundDrawable(d);
                d = mSrchCamBtn.getBackground();
                d.setAlpha(175);
                mSrchCamBtn.setBackgroundDrawable(d);
                d = mSrchMapBtn.getBackground();
                d.setAlpha(175);
                mSrchMapBtn.setBackgroundDrawable(d);

                mSearchType = 1;
                mSrchListBtn.setChecked(false);
                mSrchCamBtn.setChecked(true);
                mSrchMapBtn.setChecked(false);
                mSrchList.setVisibility(View.INVISIBLE);
                mSrchMap.setVisibility(View.INVISIBLE);
                mZoomGroup.setVisibility(View.INVISIBLE);
                mCompassView.setVisibility(View.INVISIBLE);

                // With mHideTopDownLayout the bottom paging bar is removed from the layout in
                // camera mode; otherwise it stays.
                mBottomGroup.setVisibility(mHideTopDownLayout ? View.GONE : View.VISIBLE);

                // Landscape is requested before the display view is made visible.
                requestLandscape();
                mArDisplayView.setVisibility(View.VISIBLE);

                displayModeChanged(mPrevDispMode == 0 ? DISPLAY_MODE_CAMERA : mPrevDispMode,
                        DISPLAY_MODE_CAMERA);
                mPrevDispMode = DISPLAY_MODE_CAMERA;

                // Camera mode keeps its page tag on the camera button, because the reality view
                // pages through the display helper.
                Object tag = mSrchCamBtn.getTag();
                if (tag == null || Integer.valueOf(tag.toString()) != mPage) {
                    changePageData();
                }
                // The top group ends visible in either case; with mHideTopDownLayout only its
                // background was changed above.
                mTopGroup.setVisibility(View.VISIBLE);
            }
        });

        // Switches to map mode, leaving camera the same way the list button does, and shows the
        // map, zoom controls and compass.
        mSrchMapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchType == 1) {
                }
                if (mSearchType == 1) {
                    if (mHideTopDownLayout) {
                        mTopGroup.setVisibility(View.INVISIBLE);
                        mTopGroup.setBackgroundResource(
                                SPEnv.getResourceId(SPSearchPane.this, "drawable", "cust_title_bg"));
                    }
                    Drawable d = mSrchListBtn.getBackground();
                    d.setAlpha(255);
                    mSrchListBtn.setBackgroundDrawable(d);
                    d = mSrchCamBtn.getBackground();
                    d.setAlpha(255);
                    mSrchCamBtn.setBackgroundDrawable(d);
                    d = mSrchMapBtn.getBackground();
                    d.setAlpha(255);
                    mSrchMapBtn.setBackgroundDrawable(d);
                }
                
                if (mSearchType == 1) {
                    requestPortrait();
                    mArSearchDisplayHelper.stopCamera();
                }
                mSearchType = 2;
                mSrchListBtn.setChecked(false);
                mSrchCamBtn.setChecked(false);
                mSrchMapBtn.setChecked(true);
                mSrchList.setVisibility(View.INVISIBLE);
                mArDisplayView.setVisibility(View.INVISIBLE);
                mSrchMap.setVisibility(View.VISIBLE);
                mZoomGroup.setVisibility(View.VISIBLE);
                mCompassView.setVisibility(View.VISIBLE);
                mBottomGroup.setVisibility(View.VISIBLE);
                mTopGroup.setVisibility(View.VISIBLE);
                
                displayModeChanged(mPrevDispMode == 0 ?
                        DISPLAY_MODE_MAP : mPrevDispMode, DISPLAY_MODE_MAP);
                mPrevDispMode = DISPLAY_MODE_MAP;
                
                
                // The map's tag holds its last rendered page; a mismatch rebuilds the overlays and
                // re-zooms.
                Object tag = mSrchMap.getTag();
                if (tag == null || Integer.parseInt(tag.toString()) != mPage) {
                    changePageData();
                }
            }
        });

        // In camera mode the dialog is shown over portrait. The seek bars are reset from the
        // current range and amount before it opens.
        mSrchRangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchType == 1) {
                    requestPortrait();
                }
                setSearchRangeFilter();
                showDialog(SEARCH_SCOPE_DIALOG_ID);
            }
        });
        
        // A message frame over the whole window with its progress hidden; tapping it hides it, and
        // every portrait or landscape request hides it too.
        mLocInfoFrame = new SPLoadingFrame(this, (ViewGroup) mTopGroup.getRootView());
        mLocInfoFrame.hideProgress();
        mLocInfoFrame.setText(getString(SPEnv.getResourceId(
                this, "string", "search_location_changed")));
        mLocInfoFrame.getLoadingView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocInfoFrame.hide();
            }
        });

        initSearchRangeResource();
    }

    /**
     * Empty hook called on every mode switch with the previous and new DISPLAY_MODE values.
     */
    protected void displayModeChanged(int prevDispMode, int dispMode) {
    }
    
    /**
     * Converts the current range and amount into seek bar progress. A range of 2.0 gives 20 - 5 =
     * 15, and an amount of 30 gives 30 - 10 = 20; the labels show SPConfig's conversion of that
     * progress back.
     */
    private void setSearchRangeFilter() {
        int range = (int) (mSearchRange / 0.1f) - 5;
        int amount = mSearchAmount - 10;
        mArrangeBar.setProgress(range);
        mAmountBar.setProgress(amount);

        DecimalFormat formatter = new DecimalFormat("0.0");
        mArrangeValue.setText(" " + formatter.format(SPConfig.arrangeValueToReal(range)));
        mAmountValue.setText(" " + SPConfig.amountValueToReal(amount));
    }

    /**
     * The scope view is inflated once and reused by the scope dialog, while the class dialog reads
     * the same seek bars. The range bar and its labels are hidden, so only the amount is edited,
     * though the range bar's progress is still read.
     */
    private void initSearchRangeResource() {
        // Inflate scope dialog view.
        mScopeView = View.inflate(this, SPEnv.getResourceId(
                this, "layout", "srch_scope_setup"), null);
        mArrangeBar = (SeekBar) mScopeView.findViewById(SPEnv.getResourceId(
                this, "id", "srch_scope_arrange_seekbar"));
        mAmountBar = (SeekBar) mScopeView.findViewById(SPEnv.getResourceId(
                this, "id", "srch_scope_amount_seekbar"));
        mArrangeValue = (TextView) mScopeView.findViewById(SPEnv.getResourceId(
                this, "id", "srch_scope_arrange_value"));
        mAmountValue = (TextView) mScopeView.findViewById(SPEnv.getResourceId(
                this, "id", "srch_scope_amount_value"));

        // Hide arrange-related views.
        mArrangeBar.setVisibility(View.GONE);
        mArrangeValue.setVisibility(View.GONE);
        mScopeView.findViewById(
                SPEnv.getResourceId(this, "id", "srch_scope_arrange_unit")).setVisibility(View.GONE);

        // One listener serves both bars and tells them apart by identity, updating the matching
        // label as the bar moves.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if (seekBar.equals(mArrangeBar)) {
                    DecimalFormat formatter = new DecimalFormat("0.0");
                    mArrangeValue.setText(" " + formatter.format(SPConfig.arrangeValueToReal(progress)));
                } else if (seekBar.equals(mAmountBar)) {
                    mAmountValue.setText(" " + SPConfig.amountValueToReal(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        mArrangeBar.setOnSeekBarChangeListener(listener);
        mAmountBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Hides the location message before the helper changes orientation.
     */
    private void requestPortrait(boolean autoLocate) {
        mLocInfoFrame.hide();
        mArSearchDisplayHelper.changeToPortrait(autoLocate);
    }

    private void requestPortrait() {
        requestPortrait(false);
    }

    /**
     * Also cancels the location control's pending toast so it does not show over the new
     * orientation.
     */
    private void requestLandscape(boolean changeCam, boolean enabled) {
        mLocInfoFrame.hide();
        // Cancel the pending location toast if possible.
        mLocationControl.getToast().cancel();
        mArSearchDisplayHelper.changeToLandscape(changeCam, enabled);
    }

    /**
     * Passes its argument as the first (changeCam) flag and true as the second.
     */
    private void requestLandscape(boolean enabled) {
        requestLandscape(enabled, true);
    }

    private void requestLandscape() {
        requestLandscape(false, true);
    }

    /**
     * Triggers the mode button for mSearchType, so the full switch logic runs as if the user had
     * tapped it; values outside 0 to 2 do nothing.
     */
    private void performFuncClick() {
        switch (mSearchType) {
        case 0:
            mSrchListBtn.performClick();
            break;

        case 1:
            mSrchCamBtn.performClick();
            break;

        case 2:
            mSrchMapBtn.performClick();
            break;

        default:
            break;
        }
    }

    public MapController getMapController() {
        return mMapController;
    }

    /**
     * Re-reads the OAuth id each time. An unchanged click with an OAuth id above 0 prompts for
     * authorization first; otherwise the POI search starts for mItemClickId.
     */
    @Override
    protected void doItemClick(boolean changed) {
        // Verify the current status whether it needs to connect to OAuth
        // authorization
        mOAuthId = SPConfig.getPreferenceInt(this, "pref_oauth_id");
        boolean isOAuth = mOAuthId > 0;
        if (!changed && isOAuth) {
            setOAuthIntent(mOAuthId);
            View v = null;
            promptOAuthAction(v);
        } else {
            startPOIPane(mItemClickId);
        }
    }

    /**
     * Maps the page row to a result index; on page 3, row 4 is (3 - 1) * 10 + 4 = 24. That
     * record's ids are written into the pane's three chain slots before the POI search starts.
     */
    protected void startPOIPane(final int pos) {
        int recordIndex = (mPage - 1) * 10 + pos;
        JSONObject jsonObject = mNearbySearch.getResultByIndex(recordIndex);
        String uid = jsonObject.optString("u");
        int type = jsonObject.optInt("c");
        String vbid = jsonObject.optString("vbid");
        String vba = mNearbySearch.getResultJson().optString("vba");
        // Reset chain state
        SPChainState cs = SPChainState.getInstance();
        // mChainBeginNo stays at this pane's first slot: the three entries use it and the two
        // slots after it. onResume hands it back to SPChainState through setNext.
        cs.set(mChainBeginNo, "uid", uid, false);
        cs.set(mChainBeginNo + 1, "vba", vba, false);
        cs.set(mChainBeginNo + 2, "vbid", vbid, false);
        // The selected index is recorded on the shared search so later panes can find the record.
        mNearbySearch.setSelectedIndex(recordIndex);

        // Nothing happens when no POI search instance is available.
        SPPOISearch ps = SPPOISearch.getInstance();
        if (ps != null) {
            if (mSearchType == 1) {
                requestPortrait();
            }
            mPOISearchDialogImpl.addCallback(mPOISearchCallback);

            // When an OAuth id is set or the search asks for a following OAuth, the provider
            // rewrites the search. If the stored id has no provider, the id named by the search is
            // used and saved.
            String oauthIntent = ps.getFollowingOAuth();
            if (mOAuthId > 0 || oauthIntent != null) {
                SPSocialProvider sp = getOAuthProvider(mOAuthId);
                if (sp == null) {
                    int oauthId = getOAuthId(oauthIntent);
                    setOAuthIntent(oauthId);
                    sp = getOAuthProvider(oauthId);
                }
                sp.reformSearch(ps, mPOISearchDialogImpl);
            }
            // A POI search without its own URL uses the service manager's server URL.
            if (ps.getSearchUrl() == null) {
                ps.setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
            }
            // Sensor updates are paused during the search; mPOISearchCallback resumes them.
            mSensorControl.setOrientationPaused(true);
            mPOISearchDialogImpl.startPOISearch(ps, type);
        }
    }
    
    /**
     * Used after the first render and after each new search, when the page is back to 1.
     */
    private void initNearFarButton() {
        mNearIB.setEnabled(false);
        if (mPage == mNearbySearch.getMaxPage()) {
            mFarIB.setEnabled(false);
        } else {
            mFarIB.setEnabled(true);
        }
    }

    /**
     * Renders mPage in the current mode, then updates the range and total labels. On page 2 of 25
     * records the range reads "11-20"; on page 3 it reads "21-25" because the upper end is capped
     * at the total.
     */
    private void changePageData() {
        switch (mSearchType) {
        case 0:
            changeListAdapter();
            break;

        case 1:
            mArSearchDisplayHelper.goToPage(mPage);
            break;

        case 2:
            changeMapOverlays();
            break;

        default:
            break;
        }

        int count = mPage * 10;
        int total = mNearbySearch.getCurrPageTotal();
        String pageText = String.format("%d-%d%s", (count - 10 + 1), Math.min(total, count),
                getString(SPEnv.getResourceId(this, "string", "search_unit_record")));
        String totalBriefText = String.format("%s%d%s",
                getString(SPEnv.getResourceId(this, "string", "near_search_result_total_brief")),
                total, getString(SPEnv.getResourceId(this, "string", "search_unit_record")));
        mPageText.setText(pageText);
        mTotalText.setText(totalBriefText);
        if (mSearchType == 1) {
            mArSearchDisplayHelper.refreshRealityView();
        }
    }
    
    /**
     * Applies from the next list adapter built by changeListAdapter, not to the one already shown.
     */
    public final void setListAdapterViewBinder(SimpleAdapter.ViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }
    
    public final SPSearchListAdapter getListAdapter() {
        return mListAdapter;
    }

    /**
     * Builds a fresh list adapter for mPage. A JSON error leaves listItems null, so the list and
     * its page tag stay unchanged.
     */
    private void changeListAdapter() {
        List<Map<String, String>> listItems = null;
        try {
            listItems = mNearbySearch.getSimpleAdapterItems(mPage);
        } catch (JSONException e) {
        }

        if (listItems != null) {
            // Backgrounds of the rows on screen are unhooked before the adapter is replaced.
            int childCount = mSrchList.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View v = mSrchList.getChildAt(i);
                    Drawable d = v.getBackground();
                    if (d != null) {
                        // Detach the reference of the old background
                        d.setCallback(null);
                        v.setBackgroundDrawable(null);
                    }
                }
            }
            // Drawables held by the old adapter are unbound before it is dropped.
            if (mListAdapter != null) {
                SPUtil.unbindDrawables(mListAdapter.getImageDrawables());
            }
            mListAdapter = new SPSearchListAdapter(this, listItems,
                    SPEnv.getResourceId(this, "layout", "srch_list_item"), mColumnsFrom, mColumnsTo);
            mListAdapter.setViewBinder(mViewBinder);
            mListAdapter.setItemBgEnabled(true);
            mSrchList.setAdapter(mListAdapter);
            
            setPageTag();
        }
    }
    
    /**
     * Rebuilds the map for mPage: the result overlay is removed, refilled and re-added after the
     * zoom, and the search location marker is rebuilt with the transient note or position label.
     * Offline nothing happens.
     */
    private void changeMapOverlays() {
        if (!mIsOffline) {
            List<Overlay> mapOverlays = mSrchMap.getOverlays();
            mapOverlays.remove(mSearchItemizedOverlay);
            mSearchItemizedOverlay.clearList();
            setMapOverlayItems();
            // Extra points are loaded before zoomToBounds, so on their first load they are
            // included in the box.
            setExtraOverlays();
            zoomToBounds();
            mapOverlays.add(mSearchItemizedOverlay);
            mapOverlays.remove(mManualItemizedOverlay);
            mManualItemizedOverlay.clearList();
            String title = getString(SPEnv.getResourceId(this, "string", "search_location_title"));
            String snippet = getString(mSearchScope ? 
                    SPEnv.getResourceId(this, "string", "search_location_snippet") :
                    SPEnv.getResourceId(this, "string", "search_location_current"));
            if (mNearbySearch.isTransientLocation()) {
                title += String.format("(%s)", mNearbySearch.getTransientNote());
            } else if (mNearbySearch.getLocationType() == 1) {
                title += String.format("(%s)", getString(SPEnv.getResourceId(this, "string", "pref_tabspec_position")));
            }
            mManualItemizedOverlay.addOverlay(new OverlayItem(
                    mNearbySearch.getLocation().toGeoPoint(),
                    title, snippet));

            mapOverlays.add(mManualItemizedOverlay);
            mSrchMap.invalidate();
            setPageTag();
        }
    }
    
    /**
     * Adds the reference location to the box: the search centre for a transient location or
     * location type other than 0, otherwise the user's position when known. The map is then
     * centred on the box and zoomed to its span.
     */
    private void zoomToBounds() {
        if (mNearbySearch.isTransientLocation()) {
            mBounds.shrink(mSrchLatLng.toGeoPoint());
        } else {
            if (mNearbySearch.getLocationType() == 0) {
                GeoPoint gp = mMyLocationOverlay.getMyLocation();
                // Don't add the user location if it is null
                if (gp != null) {
                    mBounds.shrink(gp);
                }
            } else {
                mBounds.shrink(mSrchLatLng.toGeoPoint());
            }
        }
        
        Point maxp = mBounds.max();
        Point minp = mBounds.min();
        Point midp = mBounds.mid();
        
        // The box's x values are latitudes and y values longitudes in microdegrees, matching the
        // GeoPoint built from mid below.
        int latSpanE6 = Math.abs(maxp.x - minp.x);
        int lonSpanE6 = Math.abs(maxp.y - minp.y);
        
        mMapController.animateTo(new GeoPoint(midp.x, midp.y));
        mMapController.zoomToSpan(latSpanE6, lonSpanE6);
        // A zoom that lands on the maximum level dims and disables the zoom-in button, as a manual
        // zoom would.
        if (mSrchMap.getZoomLevel() == mSrchMap.getMaxZoomLevel()) {
            Drawable d = mZoomIn.getDrawable();
            d.setAlpha(175);
            mZoomIn.setImageDrawable(d);
            mZoomIn.setEnabled(false);
        }
    }

    /**
     * Adds markers for the records of mPage; with 15 results, page 2 covers indices 10 to 14,
     * since the upper end is capped at the result length.
     */
    private void setMapOverlayItems() {
        int rpp = 10; // records per page.
        JSONArray result = mNearbySearch.getResult();
        int from = (mPage - 1) * rpp;
        int to = Math.min(from + rpp, result.length());
        // Resets the box before this page's points are fed in.
        mBounds.setIntMaxMin();
        
        OverlayItem overlayitem;
        JSONObject record;
        GeoPoint point;
        BitmapDrawable bd;
        String fromText = getString(SPEnv.getResourceId(this,
                "string", "distance_far_from_search"));
        for (int i = from; i < to; i++) {
            record = result.optJSONObject(i);
            // Coordinates are converted to microdegrees, so a latitude of 35.5 becomes 35500000.
            point = new GeoPoint(Double.valueOf(record.optDouble("la") * 1E6).intValue(),
                    Double.valueOf(record.optDouble("lo") * 1E6).intValue());
            mBounds.shrink(point);
            // Title from "u1"; the snippet joins the distance label with the formatted "d"
            // distance.
            overlayitem = new OverlayItem(point, record.optString("u1"),
                    String.format("%s %s", fromText,
                            SPUtil.distanceTextUnit(record.optInt("d"))));
            
            // A record naming a marker image in "lm" gets that image, anchored bottom-centre, when
            // the file exists; otherwise the overlay's default pin is used.
            String iconName = record.optString("lm");
            if (iconName != null && iconName.length() > 0) {
                String filepath = SPEnv.APP_DATA_FILES_PATH + File.separator + iconName + ".png";
                if (SPFile.fileExists(filepath)) {
                    bd = SPUtil.decodeBitmapDrawable(this, filepath);
                    Drawable markerIcon = SPMapItemizedOverlay.setBoundCenterBottom(bd);
                    overlayitem.setMarker(markerIcon);
                }
            }
            // Items are queued and then populated in one step by doPopulate after the loop.
            mSearchItemizedOverlay.postAddOverlay(overlayitem);
        }

        mSearchItemizedOverlay.doPopulate();
    }

    /**
     * Loads the "map_extra" points from the result JSON only while the extra overlay is empty, and
     * adds the overlay to the map only when that array exists.
     */
    private void setExtraOverlays() {
        // Only load and add it into overlay if size <= 0
        if (mExtraItemizedOverlay.size() <= 0) {
            JSONObject jo = mNearbySearch.getResultJson();
            mExtraPoints = jo.optJSONArray("map_extra");
            if (mExtraPoints != null) {
                int n = mExtraPoints.length();
                for (int i = 0; i < n; i++) {
                    JSONObject o = mExtraPoints.optJSONObject(i);
                    if (o != null) {
                        // These points use "lat" and "longt", unlike the result records' "la" and
                        // "lo".
                        int lat = (int) (o.optDouble("lat") * 1E6);
                        int lng = (int) (o.optDouble("longt") * 1E6);
                        String name = o.optString("name");
                        GeoPoint point = new GeoPoint(lat, lng);

                        // The snippet shows the distance from the search centre followed by the
                        // "address" field.
                        int distance = (int) SPUtil.distance(
                                mSrchLatLng, SPLatLng.fromGeoPoint(point));

                        String addr = o.optString("address");
                        OverlayItem overlayItem = new OverlayItem(point, name, String.format(
                                "%s - %s", SPUtil.distanceTextUnit(distance), addr));
                        mBounds.shrink(point);

                        String iconName = o.optString("img");
                        if (iconName != null && iconName.length() > 0) {
                            String filepath = SPEnv.APP_DATA_FILES_PATH
                                    + File.separator + iconName + ".png";
                            if (SPFile.fileExists(filepath)) {
                                Drawable d = SPMapItemizedOverlay
                                        .setBoundCenterBottom(SPUtil
                                                .decodeBitmapDrawable(this,
                                                        filepath));
                                overlayItem.setMarker(d);
                            }
                        }
                        mExtraItemizedOverlay.postAddOverlay(overlayItem);
                    }
                }
                mExtraItemizedOverlay.doPopulate();
                mSrchMap.getOverlays().add(mExtraItemizedOverlay);
            }
        }
    }

    /**
     * Stores mPage on the current mode's tag view, then sets the paging buttons: "near" is enabled
     * only above page 1 and "far" only below the last page, so page 1 of 1 leaves both disabled.
     */
    private void setPageTag() {
        switch (mSearchType) {
        case 0:
            mSrchList.setTag(mPage);
            break;

        case 1:
            mSrchCamBtn.setTag(mPage);
            break;

        case 2:
            mSrchMap.setTag(mPage);
            break;

        default:
            break;
        }
        
        int maxPage = mNearbySearch.getMaxPage();
        if (mPage == maxPage) {
            mFarIB.setEnabled(false);
        }
        if (mPage > 1 && !mNearIB.isEnabled()) {
            mNearIB.setEnabled(true);
        }
        if (mPage == 1) {
            mNearIB.setEnabled(false);
        }
        if (mPage < maxPage && !mFarIB.isEnabled()) {
            mFarIB.setEnabled(true);
        }
    }

    /**
     * Opens the next pane from the first POI result: an empty, "G" or "T" value in "s" picks
     * activity class 4; any other value picks class 5 with the "moreurl" and "search" extras.
     */
    protected void doAfterSuccessPoiSearch() {
        String show = SPPOISearch.getInstance().getResultByIndex(0)
                .optString("s");
        Intent intent = null;
        if (show.length() == 0 || show.equals("G") || show
                .equals("T")) {
            intent = new Intent(this, ((SPApp) getApplication()).
                    getActivityPaneClass(4));
        } else {
            intent = new Intent(this, ((SPApp) getApplication()).
                    getActivityPaneClass(5));
            intent.putExtra("moreurl", true);
            intent.putExtra("search", true);
        }
 
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The POI dialog helper is asked first, then the nearby one, then this pane's two dialogs, and
     * an id still unclaimed goes to the OAuth dialog bound to the list.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        // Priority
        dialog = mPOISearchDialogImpl.createDialog(id);
        if (dialog == null) {
            dialog = mNearbySearchDialogImpl.createDialog(id);
        }
        if (dialog == null) {
            switch (id) {
            case SEARCH_SCOPE_DIALOG_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(mScopeView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // OK reads the range and amount from the seek bars, then picks the
                                // search kind from the node type; for a "toolbar" node the type of
                                // the item at mPrevPosition is used.
                                mSearchRange = SPConfig
                                        .arrangeValueToReal(mArrangeBar
                                                .getProgress());
                                mSearchAmount = SPConfig
                                        .amountValueToReal(mAmountBar
                                                .getProgress());
                                String type = null;
                                if (mSrchNode != null) {
                                    SPNodeData nd = mSrchNode;
                                    type = nd.getType();
                                    if (type.equals("toolbar")) {
                                        SPToolbarData td = (SPToolbarData)mSrchNode.getItemByPosition(0);
                                        SPNodeData nd1 = (SPNodeData)td.
                                                getItembyPosition(mPrevPosition);
                                        type = nd1.getType();
                                    }
                                }
                                // A missing type or "search" runs a network nearby search with the
                                // new filter, after the same OAuth handling that startPOIPane
                                // uses.
                                if (type == null || type.equals("search")) {
                                    mSensorControl.setOrientationPaused(true);
                                    mNearbySearch.setFilter(mSearchRange,
                                            mSearchAmount);
                                    mNearbySearchDialogImpl.addCallback(SPSearchPane.this);

                                    // Verify the current status whether it
                                    // needs to connect to OAuth authorization.
                                    String oauthIntent = mNearbySearch
                                            .getFollowingOAuth();
                                    if (mOAuthId > 0 || oauthIntent != null) {
                                        SPSocialProvider sp = getOAuthProvider(mOAuthId);
                                        if (sp == null) {
                                            int oauthId = getOAuthId(oauthIntent);
                                            setOAuthIntent(oauthId);
                                            sp = getOAuthProvider(oauthId);
                                        }
                                        sp.reformSearch(mNearbySearch,
                                                mNearbySearchDialogImpl);
                                    }
                                    mNearbySearchDialogImpl.startNearbySearch(false);
                                } else if (type.equals("db")) {
                                    mSensorControl.setOrientationPaused(true);
                                    SPDbAdapter da = new SPDbAdapter(SPSearchPane.this);
                                    String json = da.getFavoritesToJSON(null,
                                            mNearbySearch.getLocation(), mSearchAmount);
                                    if (json != null && json.length() > 0) {
                                        if (mNearbySearch.parseData(json)) {
                                            mNearbySearchDialogImpl.setSearchReturnId(10002);
                                        } else {
                                            Toast.makeText(
                                                    SPSearchPane.this,
                                                    getString(SPEnv.getResourceId(
                                                    SPSearchPane.this, "string", "fav_nodata")),
                                                    Toast.LENGTH_SHORT).show();
                                            mNearbySearchDialogImpl.setSearchReturnId(10003);
                                        }
                                    } else {
                                        Toast.makeText(SPSearchPane.this,
                                                getString(SPEnv.getResourceId(
                                                SPSearchPane.this, "string", "fav_nodata")),
                                                Toast.LENGTH_SHORT).show();
                                        mNearbySearchDialogImpl.setSearchReturnId(10003);
                                    }
                                    da.close();

                                    // searchReturned is posted rather than called, so the local
                                    // result goes through the same handler as a network search,
                                    // after this click returns.
                                    mSrchList.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchReturned();
                                        }
                                    });
                                }
                            }
                        });
                // Cancel returns camera mode to landscape and marks the cover flow to snap back to
                // mPrevPosition without reopening a dialog.
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (mSearchType == 1) {
                                    requestLandscape();
                                }
                                mIsNoResult = true;
                                if (mCoverFlow != null
                                        && mCoverFlow.getAdapter() != null) {
                                    mCoverFlow.setSelection(mPrevPosition, true);
                                }
                            }
                        });
                dialog = builder.create();
                break;

            // Confirm dialog for a class change. It cannot be dismissed without a choice, and
            // onPrepareDialog refreshes its message with mClassTitle each time.
            case SEARCH_CLASS_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(String.format(getString(SPEnv
                        .getResourceId(this, "string", "search_change_confirm")), mClassTitle));
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The chosen position is the toolbar group's tag, set by the
                                // toolbar or cover flow click before the dialog opened.
                                SPToolbarData td = (SPToolbarData)mSrchNode.getItemByPosition(0);
                                SPNodeData nd = (SPNodeData)td.getItembyPosition(Integer
                                        .parseInt(mToolbarGroup.getTag().toString()));
                                String type = nd.getType();
                                // Range and amount come from the seek bars, which onPrepareDialog
                                // reset from the current values.
                                mSearchRange = SPConfig
                                        .arrangeValueToReal(mArrangeBar
                                                .getProgress());
                                mSearchAmount = SPConfig
                                        .amountValueToReal(mAmountBar
                                                .getProgress());
                                // A "search" node applies its parameter pair and filter and reruns
                                // the nearby search; "db" follows the same local favorites path as
                                // the scope dialog.
                                if (type.equals("search")) {
                                    mSensorControl.setOrientationPaused(true);
                                    mNearbySearch.changeParam(mClassField, mClassValue);
                                    mNearbySearch.setFilter(mSearchRange,
                                            mSearchAmount);
                                    mNearbySearchDialogImpl.addCallback(SPSearchPane.this);
                                    mNearbySearchDialogImpl.startNearbySearch(false);
                                } else if (type.equals("db")) {
                                    mSensorControl.setOrientationPaused(true);
                                    SPDbAdapter da = new SPDbAdapter(SPSearchPane.this);
                                    String json = da.getFavoritesToJSON(
                                            null, mNearbySearch.getLocation(), mSearchAmount);
                                    if (json != null && json.length() > 0) {
                                        if (mNearbySearch.parseData(json)) {
                                            mNearbySearchDialogImpl.setSearchReturnId(10002);
                                        } else {
                                            Toast.makeText(
                                                    SPSearchPane.this,
                                                    getString(SPEnv.getResourceId(
                                                    SPSearchPane.this, "string", "fav_nodata")),
                                                    Toast.LENGTH_SHORT).show();
                                            mNearbySearchDialogImpl.setSearchReturnId(10003);
                                        }
                                    } else {
                                        Toast.makeText(SPSearchPane.this,
                                                getString(SPEnv.getResourceId(
                                                SPSearchPane.this, "string", "fav_nodata")),
                                                Toast.LENGTH_SHORT).show();
                                        mNearbySearchDialogImpl.setSearchReturnId(10003);
                                    }
                                    da.close();

                                    mSrchList.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            searchReturned();
                                        }
                                    });
                                }
                            }

                        });

                // Cancel restores landscape in camera mode and snaps the cover flow back to
                // mPrevPosition.
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (mSearchType == 1) {
                                    requestLandscape();
                                }
                                mIsNoResult = true;
                                mCoverFlow.setSelection(mPrevPosition, true);
                            }
                        });
                dialog = builder.create();
                break;

            default:
                dialog = null;
                break;
            }
        }
        
        if (dialog == null) {
            dialog = createOAuthDialog(id, mSrchList);
        }

        return dialog;
    }

    /**
     * Both search helpers may adjust their own dialogs. The class dialog is created once and
     * reused, so its message and seek bars are refreshed here on each showing.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        mPOISearchDialogImpl.prepareDialog(id, dialog);
        mNearbySearchDialogImpl.prepareDialog(id, dialog);
        switch (id) {
        case SEARCH_CLASS_DIALOG_ID:
            AlertDialog alertDialog = (AlertDialog) dialog;
            alertDialog.setMessage(String.format(getString(SPEnv.getResourceId(
                    this, "string", "search_change_confirm")), mClassTitle));
            setSearchRangeFilter();
            break;
        }
    }

    /**
     * When screenshots are enabled, opening the menu captures the reality view through the helper
     * if it is showing, otherwise the window's decor view.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (((SPApp) getApplication()).isScreenshotAvailable()) {
            if (mArDisplayView.getVisibility() == View.VISIBLE) {
                SPScreenshot.snapshot(this,
                        SPEnv.SCREENSHOT_PATH + File.separator + System.currentTimeMillis() + ".jpg",
                        mArSearchDisplayHelper, null);
            } else {
                SPUtil.screenshot(this, getWindow().peekDecorView());
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stops the helper's orientation listener, the map location, the location and sensor callbacks
     * registered in onResume, and in camera mode releases the camera and pauses the helper.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mArSearchDisplayHelper.stopOrientationListener();
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }

        // The indices stored at registration tell the controls which callbacks to drop.
        mLocationControl.removeGPSChangedCallback(mLocationGPSIndex);
        mLocationControl.removeNetworkChangedCallback(mLocationNetworkIndex);
        mLocationControl.postStopLocationListener();
        
        // Only a callback that was actually registered is removed.
        if (mSensorOrientationSupported) {
            mSensorControl
                    .removeOrientationChangedCallback(mSensorOrientationIndex);
        }
        mSensorControl.stopOrientationListener();

        if (mSearchType == 1) {
            // Release the camera resource.
            requestPortrait();
            mArSearchDisplayHelper.stopCamera();
            mArSearchDisplayHelper.pauseAction();
        }
    }

    /**
     * Rewinds the chain state to this pane's first slot, restarts the sensors and location
     * updates, and re-registers this pane for their callbacks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SPChainState.getInstance().setNext(mChainBeginNo);
        mSensorControl.setOrientationDelayMillis(THREAD_DELAY_MILLIS);
        // The orientation callback is registered only when the listener reports that it started.
        mSensorOrientationSupported = mSensorControl.startOrientationListener();
        if (mSensorOrientationSupported) {
            mSensorOrientationIndex = mSensorControl
                    .addOrientationChangedCallback(this);
        }
        // Lets both search helpers restore any dialog they were showing.
        mPOISearchDialogImpl.resumeDialog();
        mNearbySearchDialogImpl.resumeDialog();
        mLocationControl.startLocationListener();
        mLocationGPSIndex = mLocationControl.addGPSChangedCallback(this);
        mLocationNetworkIndex = mLocationControl.addNetworkChangedCallback(this);
        // With a map, the aspect marker moves to the user's position and any open info window is
        // re-tapped and shown again.
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation();
            mAspectOverlay.setViewPoint(mMyLocationOverlay.getMyLocation());
            // Refresh info windows that were open.

            if (mSearchItemizedOverlay.isInfoWindowOpened()) {
                mSearchItemizedOverlay.onTap(mSearchItemizedOverlay.getSelectedIndex());
                // Restore info window visibility.
                mSearchItemizedOverlay.showInfoWindow();
            }
            if (mManualItemizedOverlay.isInfoWindowOpened()) {
                mManualItemizedOverlay.onTap(mManualItemizedOverlay.getSelectedIndex());
                // Restore info window visibility.
                mManualItemizedOverlay.showInfoWindow();
            }
        }

        mArSearchDisplayHelper.startOrientationListener();
        // Camera mode re-enters landscape and resumes the helper on the next loop pass.
        if (mSearchType == 1) {
            mArDisplayView.post(new Runnable() {
                @Override
                public void run() {
                    requestLandscape();
                    mArSearchDisplayHelper.resumeAction();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Saves the mode for onCreate. When a map exists, both search helpers also drop their dialogs.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_SEARCH_TYPE, mSearchType);
        
        if (mMyLocationOverlay != null) {
            mPOISearchDialogImpl.eliminateDialog();
            mNearbySearchDialogImpl.eliminateDialog();
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Handles the end of a nearby or favorites search. Any id other than 10002 restores the
     * sensors, landscape and the previous cover flow selection; 10002 rebuilds the display from
     * the new result, returns to page 1 and re-renders the current mode.
     */
    @Override
    public boolean searchReturned() {
        if (mNearbySearchDialogImpl.getSearchReturnId() != 10002) {
            // Release SensorEventListener from camera.
            mSensorControl.setOrientationPaused(false);
            if (mSearchType == 1) {
                requestLandscape();
            }
            mIsNoResult = true;
            if (mCoverFlow != null && mCoverFlow.getAdapter() != null) {
                mCoverFlow.setSelection(mPrevPosition, true);
            }
        } else {
            // Clears the range and amount filter set before the search, as onDestroy does.
            mNearbySearch.setFilter(0f, 0);
            mNearbySearchDialogImpl.removeCallback();
            mSrchLatLng = mNearbySearch.isTransientLocation() ?
                    mNearbySearch.getTransientLocation() : mNearbySearch.getLocation();
            doBeforeChangeDataAdapter();
            mArSearchDisplayHelper.setAdapter(new SPJSONAdapter(mNearbySearch
                    .getResult(), mSrchLatLng.toGeoPoint(),
                    "d", mCalculateAdapterData,
                    mCalculateAdapterData, 10));
            // Clearing all three page tags makes every mode re-render when next shown, even if the
            // page number happens to match.
            mSrchList.setTag(null);
            mSrchCamBtn.setTag(null);
            mSrchMap.setTag(null);
            mPage = 1;
            initNearFarButton();
            performFuncClick();
            
            // Change user location on map.
            if (mMyLocationOverlay != null) {
                // The aspect marker returns to the device position and the search location marker
                // is rebuilt for the new centre.
                mAspectOverlay.setViewPoint(mFromLatLng.toGeoPoint());
                mManualItemizedOverlay.clearList();
                String title = getString(SPEnv.getResourceId(this, "string", "search_location_title"));
                String snippet = getString(mSearchScope ? 
                        SPEnv.getResourceId(this, "string", "search_location_snippet") :
                        SPEnv.getResourceId(this, "string", "search_location_current"));
                if (mNearbySearch.isTransientLocation()) {
                    title += String.format("(%s)", mNearbySearch.getTransientNote());
                } else if (mNearbySearch.getLocationType() == 1) {
                    title += String.format("(%s)", getString(SPEnv.getResourceId(this, "string", "pref_tabspec_position")));
                }
                mManualItemizedOverlay.addOverlay(new OverlayItem(
                        mNearbySearch.getLocation().toGeoPoint(),
                        title, snippet));
            }
            mLocInfoDisabled = false;
            // Release SensorEventListener from camera.
            mSensorControl.setOrientationPaused(false);
            // Moves the toolbar's selected image from the old class to the confirmed one taken
            // from mToolbarGroup's tag, which then becomes mPrevPosition.
            if (mSrchNode != null && mPrevPosition != -1) {
                // Reset the selected state of origin drawable.
                mToolbarGroup.getChildAt(mPrevPosition)
                    .findViewById(SPEnv.getResourceId(this, "id", "gallery_img")).setSelected(false);
                // Update the selected position.
                mPrevPosition = Integer.parseInt(mToolbarGroup.getTag().toString());
                // Set the selected state of current drawable.
                mToolbarGroup.getChildAt(mPrevPosition)
                    .findViewById(SPEnv.getResourceId(this, "id", "gallery_img")).setSelected(true);
            }
        }

        return true;
    }

    /**
     * Stores the heading from the first value. List mode invalidates each visible row icon so
     * DirectionIconView redraws with it; map mode turns the aspect marker and compass. Camera mode
     * does nothing here.
     */
    @Override
    public void onOrientationChanged(float[] values) {
        mValues = values;
        mAspect = mValues[0];
        switch (mSearchType) {
        case 0:
            int count = mSrchList.getChildCount();
            for (int i = 0; i < count; i++) {
                try {
                    mSrchList.getChildAt(i).findViewById(
                            SPEnv.getResourceId(SPSearchPane.this, "id", "srch_icon")).invalidate();
                } catch (Exception e) {
                }
            }
            break;

        case 2:
            mAspectOverlay.changeAspect(mAspect);
            mSrchMap.invalidate();
            mCompassView.changeAspect(mAspect);
            mCompassView.invalidate();
            break;

        default:
            break;
        }
    }

    /**
     * Cover flow adapter over the toolbar items that pass a version check. The focused position
     * shows the "_f" image and the others their normal bitmap, both cached on the owning pane.
     */
    public static class GalleryAdapter extends BaseAdapter {
        private static final String TAG = GalleryAdapter.class.getSimpleName();
        private static final boolean LOCAL_LOGD = false;
        
        public static final int NUMBER_OF_ITEMS = 1;
        private String mSrchServNames[];
        private WeakReference<Context> mContext;
        private int mSelectedPos;

        public int getSelectedPos() {
            return mSelectedPos;
        }

        public void setSelectedPos(int selectedPos) {
            this.mSelectedPos = selectedPos;
        }

        private int mImageWidth;
        private int mImageHeight;
        
        public GalleryAdapter(Context context) {
            mContext = new WeakReference<Context>(context);
            Resources res = context.getResources();
            mImageWidth = (int) res.getDimension(SPEnv.getResourceId(
                    context, "dimen", "srch_serv_item_width"));
            mImageHeight = (int) res.getDimension(SPEnv.getResourceId(
                    context, "dimen", "srch_serv_item_height"));
            
            // The context must be the SPSearchPane itself, with a search node whose first child is
            // toolbar data.
            SPToolbarData td = (SPToolbarData)((SPSearchPane) context).mSrchNode.getItemByPosition(0);
            ArrayList<SPLayerData> srchItems = td.getItems();
            ArrayList<SPLayerData> srchLayers = new ArrayList<SPLayerData> ();
            int count = srchItems.size();
            SPVersion appVersion = SPVersion.parse(SPEnv.appVersionName);
            // Check version
            for (int i = 0; i < count; i++) {
                SPLayerData layerData = srchItems.get(i);
                String nodeVersion =  ((SPNodeData)layerData).getSubVersion();
                if (nodeVersion.length() == 0) {
                    nodeVersion = "0.0";
                }
                SPVersion version = SPVersion.parse(nodeVersion);
                if (appVersion.compareTo(version) >=0 ) {
                    srchLayers.add(layerData);
                }
            }
            
            count = srchLayers.size();
            ((SPSearchPane) context).mSrchServIds = new String[count];
            mSrchServNames = new String[count];
            // The starting item is found by id, because the toolbar value indexes the unfiltered
            // list. If that item was filtered out, position 0 is used.
            String initId = ((SPNodeData)srchItems.get(
                    Integer.parseInt(td.getValue()))).getId();
            int initPos = 0;
            for (int i = 0; i < count; i++) {
                SPNodeData nd = (SPNodeData)srchLayers.get(i);
                String id = nd.getId();
                ((SPSearchPane) context).mSrchServIds[i] = id;
                mSrchServNames[i] = nd.getName();
                if (initId != null && initId.equals(id)) {
                    initPos = i;
                }
            }
            // Set selected position for starting app.
            setSelectedPos(initPos);
            ((SPSearchPane) context).mImageBitmaps.clear();
        }

        @Override
        public int getCount() {
            // With NUMBER_OF_ITEMS at 1 this is the id count; 7 ids give ceil(7 / 1.0) = 7.
            return (int) Math.ceil(((SPSearchPane) mContext.get()).mSrchServIds.length
                    / (double) NUMBER_OF_ITEMS);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh item view each time and does not reuse convertView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = mContext.get();
            View view = View.inflate(ctx, SPEnv.getResourceId(ctx,
                    "layout", "srch_top_service_item"), null);
            ImageView iv = (ImageView) view.findViewById(SPEnv.getResourceId(
                    ctx, "id", "gallery_img"));
            TextView tv = (TextView) view.findViewById(SPEnv.getResourceId(
                    ctx, "id", "gallery_txt"));
            String filepath;
            Drawable drawable;
            
            // The focused item uses the drawable cached by service id.
            if (position == mSelectedPos) {
                String fid = ((SPSearchPane) ctx).mSrchServIds[position];
                filepath = SPEnv.APP_DATA_FILES_PATH + "/" + fid + "_f" + ".png";
                if (((SPSearchPane) ctx).mImageDrawables.containsKey(fid)) {
                    drawable = ((SPSearchPane) ctx).mImageDrawables.get(fid);
                } else {
                    if (SPFile.fileExists(filepath)) {
                        drawable = SPUtil.decodeBitmapDrawable(ctx, filepath);
                    } else {
                        drawable = new BitmapDrawable(BitmapFactory
                                .decodeResource(ctx.getResources(), android.R.drawable.alert_dark_frame));
                    }
                    ((SPSearchPane) ctx).mImageDrawables.put(fid, drawable);
                }
                iv.setImageDrawable(drawable);
                // When no view with the selected position's id is in the cover flow yet, this
                // image is stored as the gallery's tag so the click handler can swap it back
                // later.
                if (((SPSearchPane) ctx).mCoverFlow.findViewById(mSelectedPos) == null) {
                    ((SPSearchPane) ctx).mCoverFlow.setTag(iv);
                }
            } else {
                // Other positions use the bitmap cached by position, decoding the file or the
                // fallback frame on the first request.
                filepath = SPEnv.APP_DATA_FILES_PATH + "/" + ((SPSearchPane) ctx).mSrchServIds[position] + ".png";
                Bitmap bm;
                Map<Integer, Bitmap> imageBitmaps = ((SPSearchPane) mContext.get()).mImageBitmaps;
                if (imageBitmaps.containsKey(position)) {
                    bm = imageBitmaps.get(position);
                } else {
                    if (SPFile.fileExists(filepath)) {
                        bm = BitmapFactory.decodeFile(filepath);
                    } else {
                        bm = BitmapFactory.decodeResource(
                                ctx.getResources(), android.R.drawable.alert_dark_frame);
                    }
                    imageBitmaps.put(position, bm);
                }
                iv.setImageBitmap(bm);
            }
            
            tv.setPadding(0, mImageHeight, 0, 0);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) iv.getLayoutParams();
            // Width and height for clicked or selected back background.
            params.width = mImageWidth;
            params.height = mImageHeight;
            iv.setLayoutParams(params);
            view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The cast assumes both branches leave a BitmapDrawable in the image view.
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            ((BitmapDrawable) iv.getDrawable()).setAntiAlias(true);
            // The id of this view is very useful for locating the position in
            // this gallery.
            view.setId(position);
            // The image carries its service id and the view's id equals its position, which the
            // click handler and the selected-view lookup rely on.
            iv.setTag(((SPSearchPane) ctx).mSrchServIds[position]);
            tv.setText(mSrchServNames[position]);
            return view;
        }
    }

    /**
     * Marker for the search location. A tap hides the other overlays' info windows, so only one is
     * open at a time.
     */
    public static class ManualItemizedOverlay extends
            SPMapItemizedOverlay {
        private static final String TAG = ManualItemizedOverlay.class.getSimpleName();
        private static final boolean LOCAL_LOGD = false;
        
        public ManualItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView) {
            super(defaultMarker, context, mapView, ((SPSearchPane) context).mNearbySearch.getLocation());
            setMoreIndicatorVisibility(View.VISIBLE);
        }

        @Override
        public void addOnClickListener() {
        }
        
        @Override
        public MapController getMapController() {
            return ((SPSearchPane) getContext()).getMapController();
        }
        
        /**
         * The extra overlay is checked for null before use; the result overlay is not.
         */
        @Override
        protected boolean onTap(int i) {
            SPSearchPane pane = (SPSearchPane) getContext();
            pane.mSearchItemizedOverlay.hideInfoWindow();
            if (pane.mExtraItemizedOverlay != null) {
                pane.mExtraItemizedOverlay.hideInfoWindow();
            }
            return super.onTap(i);
        }
    }
    
    /**
     * Result markers for the current page. Their info window click opens the POI like a list row.
     */
    public static class SearchItemizedOverlay extends SPMapItemizedOverlay {
        private static final String TAG = SearchItemizedOverlay.class.getSimpleName();
        private static final boolean LOCAL_LOGD = false;
        
        public SearchItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView) {
            super(defaultMarker, context, mapView, ((SPSearchPane) context).mNearbySearch.getLocation());
            setMoreIndicatorVisibility(View.VISIBLE);
        }

        @Override
        public void addOnClickListener() {
            setOnClickListener(new InfoWindowOnClickListener() {
                @Override
                public void onClick(View v, int i) {
                    SPSearchPane pane = (SPSearchPane) getContext();
                    // The item index is reduced to a row within the page; index 14 becomes 4, and
                    // startPOIPane adds the page offset back.
                    pane.mItemClickId = i % 10;
                    pane.doItemClick(false);
                }
            });
        }
        
        @Override
        public MapController getMapController() {
            return ((SPSearchPane) getContext()).getMapController();
        }
        
        @Override
        protected boolean onTap(int i) {
            SPSearchPane pane = (SPSearchPane) getContext();
            pane.mManualItemizedOverlay.hideInfoWindow();
            if (pane.mExtraItemizedOverlay != null) {
                pane.mExtraItemizedOverlay.hideInfoWindow();
            }
            return super.onTap(i);
        }
    }
    
    /**
     * Markers for the "map_extra" points; taps only show their own info window and close the other
     * two.
     */
    public static class ExtraItemizedOverlay extends SPMapItemizedOverlay {
        private static final String TAG = ExtraItemizedOverlay.class.getSimpleName();
        private static final boolean LOCAL_LOGD = false;
        
        public ExtraItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView) {
            super(defaultMarker, context, mapView, ((SPSearchPane) context).mNearbySearch.getLocation());
        }
        
        @Override
        public MapController getMapController() {
            return ((SPSearchPane) getContext()).getMapController();
        }
        
        @Override
        public void addOnClickListener() {
        }

        @Override
        protected boolean onTap(int i) {
            SPSearchPane pane = (SPSearchPane) getContext();
            pane.mSearchItemizedOverlay.hideInfoWindow();
            pane.mManualItemizedOverlay.hideInfoWindow();
            return super.onTap(i);
        }
    }
    
    /**
     * Arrow that turns to point at a result: its tag holds the result index, and it rotates by the
     * record's "aa" angle minus the pane's heading.
     */
    public static class DirectionIconView extends ImageView {
        @SuppressWarnings("unused")
        private static final String TAG = DirectionIconView.class.getSimpleName();
        private static final boolean LOCAL_LOGD = false;
        
        private Context mContext;
        private boolean stopRotating;
        
        public DirectionIconView(Context context) {
            super(context);
            mContext = context;
        }

        public DirectionIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
            mContext = context;
        }
        
        public void setRotationEnabled(boolean rotationEnabled) {
            stopRotating = !rotationEnabled;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            // With rotation off the image draws normally, without reading the tag or heading.
            if (stopRotating) {
                super.onDraw(canvas);
                return;
            }
            
            // A heading of -1f means no reading yet and is treated as 0.
            float value = ((SPSearchPane) mContext).mAspect;
            float sensorValue = (value == -1f) ? 0 : value;
            Drawable direction = getDrawable();
            // The tag must hold a result index; setViewImage stores it.
            int index = Integer.parseInt(getTag().toString());
            int w = direction.getIntrinsicWidth();
            int h = direction.getIntrinsicHeight();
            
            JSONObject jsonObject = ((SPSearchPane) mContext).mNearbySearch.getResultByIndex(index);
            if (jsonObject != null) {
                float aspect = (float) jsonObject.optDouble("aa");
                canvas.save();
                // Rotates around the drawable's centre; an "aa" of 90 with a heading of 30 draws
                // the arrow turned 60 degrees. A missing record draws nothing.
                canvas.rotate(aspect - sensorValue, w / 2f, h / 2f);
                direction.draw(canvas);
                canvas.restore();
            }
        }
    }
    
    /**
     * Row adapter that styles each row from its result record: a background image with a pressed
     * colour, and per-field text colours.
     */
    public static class SPSearchListAdapter extends SimpleAdapter {
        private ColorStateList mNameColorStateList;
        private ColorStateList mDescColorStateList;
        private ColorStateList mDistColorStateList;
        private Map<String, Drawable> mImageDrawables = new HashMap<String, Drawable>();
        private SPSearchPane mContext;
        private boolean mEnableItemBg;
        private final boolean mOrientationSupported = SPEnv.isOrientationSupported();
        private String mBgColor;
        private String mFtColor;

        public SPSearchListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            // The context must be the SPSearchPane, whose search results and info style are read
            // for every row.
            mContext = (SPSearchPane) context;
            mBgColor = SPConfig.getPreferenceString(context, "pref_main_bgcolor");
            mFtColor = SPConfig.getPreferenceString(context, "pref_main_ftcolor");
        }
        
        public void setItemBgEnabled(boolean enabled) {
            mEnableItemBg = enabled;
        }

        /**
         * The icon's value is the record index; it is kept as the tag because setViewText later
         * reads it from the icon.
         */
        @Override
        public void setViewImage(ImageView v, String value) {
            // Store supplied POI id.
            v.setTag(value);
            // The icon is hidden without orientation support or with the "np" style, but the row
            // background is still set.
            if (!mOrientationSupported || mContext.mInfoNotPoi) {
                v.setVisibility(View.GONE);
            }
            
            SPNearbySearch ns = mContext.mNearbySearch;
            JSONObject jo = ns.getResultByIndex(Integer.parseInt(value));
            String picName = jo.optString("lg");
            String filepath = SPEnv.APP_DATA_FILES_PATH + File.separator + picName + ".png";
            View view = (View) v.getParent();
            // A row gets its "lg" image as background only when the file exists and item
            // backgrounds are on; otherwise it uses the cust_list drawable.
            if (SPFile.fileExists(filepath) && mEnableItemBg) {
                Drawable d;
                if (mImageDrawables.containsKey(filepath)) {
                    d = mImageDrawables.get(filepath);
                } else {
                    d = Drawable.createFromPath(filepath);
                }
                StateListDrawable sld = new StateListDrawable();
                // Set background color
                String bgColor = jo.optString("lb");
                if (bgColor.length() == 0) {
                    bgColor = mBgColor;
                }
                bgColor = bgColor.replace("#", "");
                int statePressed = android.R.attr.state_pressed;
                int stateSelected = android.R.attr.state_selected;
                int stateFocused = android.R.attr.state_focused;
                Drawable currentDrawable;
                // With no colour at all, the row's current background in its pressed state
                // provides the pressed look.
                if (bgColor.length() == 0) {
                    Drawable bg = view.getBackground();
                    bg.setState(new int[]{statePressed});
                    currentDrawable = bg.getCurrent();
                } else {
                    currentDrawable = new ColorDrawable(Color.parseColor("#" + bgColor));
                }
                // A StateListDrawable uses the first state that matches, so pressed, selected and
                // focused share one look and the image is used otherwise.
                sld.addState(new int[]{statePressed}, currentDrawable);
                sld.addState(new int[]{stateSelected}, currentDrawable);
                sld.addState(new int[]{stateFocused}, currentDrawable);
                sld.addState(new int[]{}, d);
                view.setBackgroundDrawable(sld);
            } else {
                view.setBackgroundDrawable(mContext.getResources().getDrawable(SPEnv.getResourceId(
                        mContext, "drawable", "cust_list")));
            }
        }
        
        /**
         * Colours each text from its record field: name from "lw", description from "lad",
         * distance from "ld".
         */
        @Override
        public void setViewText(TextView v, String text) {
            ImageView icon = (ImageView) ((ViewGroup) v.getParent()).findViewById(
                    SPEnv.getResourceId(mContext, "id", "srch_icon"));
            // Relies on the icon being bound first, which the column order guarantees.
            String value = icon.getTag().toString();
            SPNearbySearch ns = mContext.mNearbySearch;
            JSONObject jo = ns.getResultByIndex(Integer.parseInt(value));
            // Primary color
            ColorStateList csl = v.getTextColors();
            String attr;
            int vid = v.getId();
            if (vid == SPEnv.getResourceId(mContext, "id", "srch_name")) {
                attr = "lw";
                // Each view type's original colours are kept from the first row bound, so a reused
                // view whose record has no colour gets the default back.
                if (mNameColorStateList == null) {
                    mNameColorStateList = csl;
                }
                csl = mNameColorStateList;
            } else if (vid == SPEnv.getResourceId(mContext, "id", "srch_desc")) {
                attr = "lad";
                if (mDescColorStateList == null) {
                    mDescColorStateList = csl;
                }
                csl = mDescColorStateList;
            } else if (vid == SPEnv.getResourceId(mContext, "id", "srch_dist")) {
                attr = "ld";
                if (mDistColorStateList == null) {
                    mDistColorStateList = csl;
                }
                csl = mDistColorStateList;
            } else {
                attr = "";
            }
            
            String fontColor = jo.optString(attr);
            // A colour in the record applies to all states, with or without a leading "#".
            if (fontColor != null && fontColor.length() > 0) {
                int[][] states = new int[][] {
                    new int[] { android.R.attr.state_pressed},
                    new int[] { android.R.attr.state_selected},
                    new int[] { android.R.attr.state_focused},
                    new int[] { }
                };
                int color = Color.parseColor("#" + fontColor.replace("#", ""));
                int[] colors = new int[] {
                        color, color, color, color
                };
                
                csl = new ColorStateList(states, colors);
            }
            v.setTextColor(csl);

            // With the "np" style texts wrap and gain a left padding of 6 converted through
            // SPUtil.
            if (mContext.mInfoNotPoi) {
                v.setSingleLine(false);
                v.setPadding(SPUtil.convert2Pixel(6.0f), v.getPaddingTop(),
                        v.getPaddingRight(),v.getPaddingBottom());
            }

            super.setViewText(v, text);
        }
        
        public Map<String, Drawable> getImageDrawables() {
            return mImageDrawables;
        }
    }
    
    /**
     * Picks the display helper: a mock helper without orientation support, the 3D helper for the
     * advanced authorization type on SDK above 8, otherwise the plain helper.
     */
    public void initBeforeSetContentView() {
        if (!SPEnv.isOrientationSupported()) {
            mArSearchDisplayHelper = new SPMockDisplayHelper(this, null);
        } else {
            mArSearchDisplayHelper = (SPEnv.getInstance().getAuthorizedType() == SPEnv.AuthorizedType.ADVANCED_TYPE && 
                    SPEnv.getSdkInt() > 8) ? new SP3DDisplayHelper(this,
                    ((SPApp) getApplication()).getArDisplayConfiguration())
                    : new SPDisplayHelper(this, ((SPApp) getApplication()).
                            getArDisplayConfiguration());
        }
        mArSearchDisplayHelper.initBeforeSetContentView();
        // Only change to portrait mode during init
        mArSearchDisplayHelper.changeToPortrait();
    }

    /**
     * Uses the layout named in the global config, or "srch_service" when that name is empty.
     */
    public void initAfterSetContentView() {
        String resName = SPEnv.getInstance().getGlobalConfig()
                .optString("nearby_search_alternative_layout");
        mArSearchDisplayHelper.initAfterSetContentView(0, SPEnv.getResourceId(this, "layout",
                resName.length() == 0 ? "srch_service" : resName));
    }

    /**
     * This pane does not handle the callback; a call throws UnsupportedOperationException.
     */
    @Override
    public void onVisualItemsChanged(Integer[] indices) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void onExtraItemOrientationChanged(float aspect) {
    }

    /**
     * Reality info window positions are reduced to the row within the page, as on the map.
     */
    @Override
    public void onInfoWindowClick(int position) {
        mItemClickId = position % 10;
        doItemClick(false);
    }

    /**
     * If the helper cannot show the portrait display while in camera mode, the pane returns to
     * landscape.
     */
    @Override
    public void onPortraitDisplayFail() {
        if (mSearchType == 1) {
            requestLandscape();
        }
    }

    /**
     * Page changes from the helper count only in camera mode, where they also update the paging
     * buttons through setPageTag.
     */
    @Override
    public void onPageChanged(int newPage) {
        if (mSearchType == 1) {
            mPage = newPage;
            setPageTag();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cancel the pending location toast if possible.
        mLocationControl.getToast().cancel();
    }

    /**
     * Releases the cached gallery images and list drawables, cancels the location toast and clears
     * the search filter.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPUtil.unbindDrawables(mImageDrawables);
        SPUtil.clearBitmap(mImageBitmaps);
        mLocationControl.getToast().cancel();
        if (mListAdapter != null) {
            SPUtil.unbindDrawables(mListAdapter.getImageDrawables());
        }
        mNearbySearch.setFilter(0f, 0);
    }

    /**
     * GPS and network fixes both replace mFromLocation and move the aspect marker.
     */
    @Override
    public void onGPSChanged(Location location) {
        mFromLocation = location;
        doLocationChanged();
    }

    @Override
    public void onNetworkChanged(Location location) {
        mFromLocation = location;
        doLocationChanged();
    }

    /**
     * Writes the new fix into mFromLatLng in place; with a map, the aspect marker moves to it.
     */
    private void doLocationChanged() {
        mFromLatLng.lat = mFromLocation.getLatitude();
        mFromLatLng.lng = mFromLocation.getLongitude();
        if (mMyLocationOverlay != null) {
            mAspectOverlay.setViewPoint(mFromLatLng.toGeoPoint());
        }
    }
}
