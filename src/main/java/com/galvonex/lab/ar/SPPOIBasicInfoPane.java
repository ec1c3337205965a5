/*
 * Shows the details of one selected nearby-search result on a map with a sliding info panel, and
 * offers actions on that place. onCreate reads the selected summary from SPNearbySearch, loads the
 * full record from the SPPOISearch for its type, and branches on that type to build map points.
 * The points are a single marker, a marker plus numbered exits, or numbered path points with an
 * optional polyline. setupMap then places the overlays, and layout-dependent sizing is deferred
 * through posted runnables so real heights can be measured. The panel is filled with info rows,
 * thumbnails downloaded by SPAsyncHttp, and comments. Buttons lead to contact, favorite, route,
 * web search, error-report and social-share flows. The inner overlay classes read this activity's
 * fields through getContext, so each overlay's onTap can close the info windows of the others.
 */
package com.galvonex.lab.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPAspectOverlay;
import com.galvonex.lab.ar.map.SPBounds;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.map.SPMyLocationOverlay;
import com.galvonex.lab.ar.map.SPRoad;
import com.galvonex.lab.ar.net.SPAsyncHttp;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPPostFeedback;
import com.galvonex.lab.ar.search.SPRouteSearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.social.SPFacebook;
import com.galvonex.lab.ar.social.SPPlurk;
import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.social.SPTwitter;
import com.galvonex.lab.ar.social.SPYahoo;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPReflect;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SPSearch.Callback so searchReturned runs once a posted error report finishes, since
 * onCreate registers this activity with mPostFeedbackDialogImpl. Implements
 * LocationChangedCallback so GPS and network fixes, subscribed to in onResume, move the aspect
 * overlay.
 */
public class SPPOIBasicInfoPane extends SPSocialActivity implements SPSearch.Callback,
		SPLocationControl.LocationChangedCallback {
	private final static String TAG = SPPOIBasicInfoPane.class.getSimpleName();
	private final static boolean LOCAL_LOGD = false;
	
	/**
	 * CONTEXT_ values are stored in mContextMenu just before showContextMenu, so
	 * onCreateContextMenu knows which menu to build. Any value without a case there, such as the
	 * OAuth flag, falls to the default branch and reaches the superclass.
	 */
	private final static int CONTEXT_CALL = 1;
	private final static int CONTEXT_SHARE_TYPE = 6;
	protected final static int CONTEXT_ERROR = 5;
	// Flag cannot be zero (0)
	private final static int CONTEXT_OAUTH_TYPE = -16777215; 
	
	/**
	 * Item ids for the contact and error context menus. onContextItemSelected switches on them,
	 * and any id it does not recognise is compared against the share menu's resource ids instead.
	 */
	private final static int MENU_ERROR = 5;
	private final static int MENU_EXIST = 4;
	private final static int MENU_TEL = 3;
	private final static int MENU_WEB = 2;
	private final static int MENU_EMAIL = 1;
	private final static int MENU_PERSON = 0;
	/**
	 * Compared with the record's detail_flag in POIItemizedOverlay.onTap. The more indicator is
	 * shown only when detail_flag equals this and the record type is 3.
	 */
	private final static int MORE_FLAG_TRUE = 1;
	
	/**
	 * Message codes for mTransHandler, sent when a panel slide ends. The slide thread sends
	 * EXPAND_PANEL_HANDLE after shrinking, which also hides the detail groups and scrolls to the
	 * top. It sends COLLAPSE_PANEL_HANDLE after growing, which only swaps the handle image.
	 */
	private final static int EXPAND_PANEL_HANDLE = 0;
	private final static int COLLAPSE_PANEL_HANDLE = 1;	
	
	/**
	 * Dialog id served by onCreateDialog when none of the search, download or OAuth helpers claims
	 * the id. That dialog opens mClient's link-out URI in another activity.
	 */
	private final static int LINK_OUT_DIALOG_ID = 3;
	
	/**
	 * Full-size pictures are saved under APP_TEMP_PATH with this prefix plus the picture id. A
	 * second tap on the same thumbnail then finds the file and opens it without downloading again.
	 */
	private final static String PICTURE_NAME_PREFIX = "diy_show_";
	/**
	 * First value in the list handed to the custom pane by both doWriteReview and doUploadPicture;
	 * area code and seq follow it.
	 */
	private final static String TASK_ID_REVIEW = "reviews";
	
	/**
	 * Full record of the selected place, taken as result 0 of the type-specific search. onCreate
	 * reads almost every field below from it, and the overlays and share methods read it again
	 * later.
	 */
	JSONObject mResult;

	protected ImageView mInfoCallBtn;
	protected ImageView mInfoFavBtn;
	protected ImageView mInfoRouteBtn;
	protected ImageView mInfoWebBtn;
	protected ImageView mInfoErrBtn;
	
	protected String mInfoName;
	
	protected String mWebUrl;
	/**
	 * Area code used by SPUtil.formatPhoneNumber. Together with mSeq it identifies the place in
	 * error reports, comment requests and picture requests.
	 */
	protected int mOrigArea;
	private String mSeq;
	protected String mMoreUrl;
	protected String mUid;
	protected String mTel;
	protected String mTelNumber;
	/**
	 * Distance from the search point, taken from the summary's d field and shown through
	 * SPUtil.distanceTextUnit.
	 */
	protected int mDistance;
	/**
	 * Selects the menu built by onCreateContextMenu, and lets onContextItemSelected post a share
	 * only when the share menu was the one shown.
	 */
	protected int mContextMenu;
	protected String mAddress;
	protected String mMoreHtml;
	
	protected String mCounty;
	protected String mEmail;
	/**
	 * Number of slots in mGeoPoints. It starts at 10, is set to 1 for single places and path
	 * records, and becomes exits plus one for type 2 once the exit list is read.
	 */
	protected int mCount;
	protected int mMrtCount;
	/**
	 * These heights are measured in the runnable posted after layout. mMoreHeight is the exit list
	 * or more-text height, clamped between 70 and half the map minus the up button.
	 * mMoreLineLayoutHeight adds the map height to it. mOffSet is the top padding that parks the
	 * strip just above the map bottom.
	 */
	protected int mMoreHeight;
	protected int mPoiTextHeiht;
	protected int mMoreLineLayoutHeight;
	protected int mOffSet;
	protected String mServiceId;
	
	private TextView mPoiTitle;
	private Button mPoiNavi;
	private Button mPoiEdit;
	private TextView mTopText;
	private ListView mPoiList;
	private TextView mMoreText;
	private LinearLayout mMoreLineLayout;
	private ImageButton mUpMore;
	private ImageButton mDownMore;
	private LinearLayout mPanelGroup;
	private LinearLayout mPanelContent;
	private ScrollView mPanelScroll;
	private ImageView mPanelHandle;
	private Drawable mHandleUp;
	private Drawable mHandleDown;
	
	private LinearLayout mPoiShortGroup;
	private TableLayout mPoiBasicGroup;
	private LinearLayout mPoiFuncGroup;
	private TableLayout mPoiPictureGroup;
	private TableLayout mPoiCommentGroup;
	
	private TextView mPoiFuncShare;
	private TextView mPoiFuncPicture;
	private TextView mPoiFuncComment;
	
	private Button mTopMap;
	private Button mTopWeb;
	private EditText mPoiName;
	private EditText mPoiAddr;
	private EditText mPoiTel;
	
	/**
	 * Parallel arrays filled by setupPoint. Index 0 holds the place itself. For type 2, index i+1
	 * holds exit i and its name, and setupMap reads them back to build markers.
	 */
	private GeoPoint[] mGeoPoints;
	private String[] mInfoGeoName;
	
	private SPAspectOverlay mAspectOverlay;
	private MapView mMapView;
	private MapController mMapController;
	/**
	 * mPoiItemizedOverlay holds the place marker. mMrtItemizedOverlay holds either the exits of a
	 * type 2 record or the numbered path points. mQryItemizedOverlay holds the search location
	 * and, after routing, the route start.
	 */
	private POIItemizedOverlay mPoiItemizedOverlay;
	private POIItemizedOverlay mMrtItemizedOverlay;
	private POIItemizedOverlay mQryItemizedOverlay;
	private ExtraItemizedOverlay mExtraItemizedOverlay;
	private MyLocationOverlay mMyLocationOverlay;
	private DirectionMapOverlay mRouteOverlay;
	private SPRoad mRoad;
	
	private LinearLayout mZoomGroup;
	private ImageView mZoomIn;
	private ImageView mZoomOut;
	
	/**
	 * Coordinates in microdegrees, as GeoPoint takes them. For example 25.0478 degrees is stored
	 * as 25047800, and dividing by 1E6 restores degrees for favorites and routing.
	 */
	private int mLat;
	private int mLng;
	/**
	 * Handles returned when onResume adds the location callbacks. They stay -1 until then, and
	 * onPause passes them back to remove exactly those callbacks.
	 */
	private int mLocationGPSIndex = -1;
	private int mLocationNetworkIndex = -1;
	private int mType;
	private boolean mHasDetail;
	/**
	 * True when the record's expand field is Y. The posted layout runnable also sets it from
	 * global config, and when true the panel handle is clicked once to open the panel.
	 */
	private boolean mAutoExpand;
	
	private int mOAuthId;
	
	private SPPOISearch mSearch;
	
	/**
	 * Application-wide location control. It is shared with other screens, so listeners are started
	 * and callbacks removed strictly in onResume and onPause.
	 */
	private final SPLocationControl mLocationControl = SPEnv.appLocationControl;
	private Drawable mMarkerIcon;
	private JSONArray mMrtArray;
	
	private SimpleAdapter mListAdapter;
	private JSONArray mPoiPoints; 
	private SPLatLng mSrchLatLng;
	private SPLatLng mFromLatLng;
	private Location mFromLocation;
	private SPLatLng mRouteStart;
	/**
	 * Bounding box reset by setIntMaxMin and grown through shrink for each marker placed.
	 * zoomToBounds fits the map to it and centres on its middle.
	 */
	private SPBounds mBounds = new SPBounds();
    /**
     * mContentShort is the collapsed panel height, measured after the first resize. mTransRange is
     * how many pixels a slide adds or removes: in online mode, the map height minus handle,
     * collapsed panel and zoom group.
     */
    private int mContentShort;
    private int mTransRange;
    
	private AlertDialog.Builder mCheckBuilder;
	/**
	 * Web client holding the embedded browser used by the web tab. mTopWeb loads mMoreUrl into it
	 * once, and the link-out dialog asks it for the URI to open.
	 */
	private SPPOIMoreInfoPane.InsideWebViewClient mClient;
	
	private SPPostFeedback.SearchingDialogImpl mPostFeedbackDialogImpl =
			new SPPostFeedback.SearchingDialogImpl(this);
	private SPRouteSearch.SearchingDialogImpl mRouteSearchDialogImpl =
			new SPRouteSearch.SearchingDialogImpl(this);
	private SPDownloadFile.SearchingDialogImpl mDownloadDialogImpl =
			new SPDownloadFile.SearchingDialogImpl(this);
	private SPAsyncHttp mAsyncHttp;
	
	/**
	 * Registered by doRouteDirection. When the route search finishes, it unregisters itself, keeps
	 * the road, and leaves drawing to mHandler's handleMessage.
	 */
	private SPSearch.Callback mRouteSearchCallback = new SPSearch.Callback() {
		@Override
		public boolean searchReturned() {
			mRouteSearchDialogImpl.removeCallback();
	    	mRoad = SPRouteSearch.getInstance().getRoad();
	    	mHandler.sendEmptyMessage(0);
			return false;
		}
	};
	
    /**
     * Shared between the panel slide thread and the UI thread; volatile makes each write visible
     * across them. mTransState is true while a computed height is still waiting for mTransRunnable
     * to apply it, which stops the thread from computing the next step.
     */
    private volatile int mTransHeight;
    private volatile boolean mTransState;  
    private final Handler mTransHandler = new Handler(){
    	
    	
    	@Override
    	public void handleMessage(android.os.Message msg) {
   	        // The handle image shows mHandleDown after a shrink and mHandleUp after a growth, so
   	        // it points the way the next tap will move the panel.
   	        mPanelHandle.setImageDrawable(
   	        		msg.what == EXPAND_PANEL_HANDLE ? mHandleDown : mHandleUp);
    		if(msg.what == EXPAND_PANEL_HANDLE) {
    			mPoiBasicGroup.setVisibility(View.GONE);
    			mPoiPictureGroup.setVisibility(View.GONE);
    			mPoiCommentGroup.setVisibility(View.GONE);
    			mPanelScroll.scrollTo(0, 0); 
    		}
    	}
	};
	
	/**
	 * Applies one slide step on the UI thread by writing mTransHeight into the panel's layout
	 * height. It then clears mTransState so the worker thread may compute the next step.
	 */
	private final Runnable mTransRunnable = new Runnable() {
    	public void run() {
    		LayoutParams params = mPanelContent.getLayoutParams();
    		params.height = mTransHeight;
    		mPanelContent.setLayoutParams(params);
    		mPanelGroup.invalidate();
    		mTransState = false;
        }
    };
    
    // Draws the searched route and marks its start point
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// The previous route overlay is removed first, so that repeated route searches do not
    		// stack their lines on the map.
    		List<Overlay> overlays = mMapView.getOverlays();
    		if (mRouteOverlay != null) {
    			overlays.remove(mRouteOverlay);
    		}
    		mRouteOverlay = new DirectionMapOverlay(mRoad, mMapView);
    		overlays.add(mRouteOverlay);
    		// The query overlay's search-location marker is replaced by a single route-start
    		// marker at mRouteStart. Tapping index 0 then opens its info window.
    		mQryItemizedOverlay.clearOverlays();
    		mQryItemizedOverlay.hideInfoWindow();
    		mQryItemizedOverlay.addOverlay(new OverlayItem(mRouteStart.toGeoPoint(),
    				getString(SPEnv.getResourceId(SPPOIBasicInfoPane.this, "string", "poi_route_start")), ""));
    		mQryItemizedOverlay.onTap(0);
    		mMapView.invalidate();
    	}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is in front, and the next call keeps the soft
		// keyboard hidden even though the panel is built from EditText rows.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(SPEnv.getResourceId(this, "layout", "poi_basic"));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Saved OAuth account id. doItemClick refreshes it from getOAuthId, and a positive value
		// counts as an OAuth account being set.
		mOAuthId = SPConfig.getPreferenceInt(this, "pref_oauth_id");
		
		// SPPostFeedback is a shared singleton. Its server URL, extra query and URL rewriter are
		// set here, before any error report can be sent from the context menu.
		SPPostFeedback.getInstance().setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
		SPPostFeedback.getInstance().setExpandedUrlQuery(SPServiceManager.getInstance().getAPServerUrlParams());
		SPPostFeedback.getInstance().setUrlRewrite((SPApp) getApplication());
		mPostFeedbackDialogImpl.addCallback(this);
		
		mPoiTitle = (TextView)findViewById(SPEnv.getResourceId(this, "id", "poi_title"));
		mPoiNavi = (Button)findViewById(SPEnv.getResourceId(this, "id", "poi_navi_btn"));
		mPoiEdit = (Button)findViewById(SPEnv.getResourceId(this, "id", "poi_edit_btn"));
		mTopText = (EditText)findViewById(SPEnv.getResourceId(this, "id", "poi_top_text"));
		mPoiList = (ListView)findViewById(SPEnv.getResourceId(this, "id", "poi_list"));
		mMoreText = (EditText)findViewById(SPEnv.getResourceId(this, "id", "poi_more_text"));
		mMoreLineLayout = (LinearLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_info"));
		mInfoCallBtn = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "poi_button_1"));
		mInfoFavBtn = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "poi_button_2"));
		mInfoRouteBtn = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "poi_button_3"));
		mInfoWebBtn = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "poi_button_4"));
		mInfoErrBtn = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "poi_button_5"));
		mUpMore = (ImageButton)findViewById(SPEnv.getResourceId(this, "id", "poi_up"));
		mDownMore = (ImageButton)findViewById(SPEnv.getResourceId(this, "id", "poi_down"));
		mPanelGroup = (LinearLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_panel"));
		mPanelContent = (LinearLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_content"));
		mPanelScroll = (ScrollView)findViewById(SPEnv.getResourceId(this, "id", "poi_scroll"));
		mPanelHandle = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "poi_handle"));
		mHandleDown = getResources().getDrawable(SPEnv.getResourceId(this, "drawable", "drawer_handle_down"));
		mHandleUp = getResources().getDrawable(SPEnv.getResourceId(this, "drawable", "drawer_handle_up"));
		
		mPoiShortGroup = (LinearLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_short"));
		mPoiBasicGroup = (TableLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_basic"));
		mPoiPictureGroup = (TableLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_picture"));
		mPoiCommentGroup = (TableLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_comment"));
		mPoiName = (EditText)mPoiShortGroup.findViewById(SPEnv.getResourceId(this, "id", "poi_name"));
		mPoiAddr = (EditText)mPoiShortGroup.findViewById(SPEnv.getResourceId(this, "id", "poi_addr"));
		mPoiTel = (EditText)mPoiShortGroup.findViewById(SPEnv.getResourceId(this, "id", "poi_tel"));
		
		mPoiFuncGroup = (LinearLayout)findViewById(SPEnv.getResourceId(this, "id", "poi_func_group"));
		mPoiFuncShare = (TextView)findViewById(SPEnv.getResourceId(this, "id", "poi_func_share"));
		mPoiFuncPicture = (TextView)findViewById(SPEnv.getResourceId(this, "id", "poi_func_picture"));
		mPoiFuncComment = (TextView)findViewById(SPEnv.getResourceId(this, "id", "poi_func_comment"));
		
		mTopMap = (Button)findViewById(SPEnv.getResourceId(this, "id", "poi_map_btn"));
		mTopWeb = (Button)findViewById(SPEnv.getResourceId(this, "id", "poi_web_btn"));		

		// Must run before the path branch and setupMap, because both read mMapView and setupMap
		// adds mMyLocationOverlay; findViews leaves that overlay null in offline mode.
		findViews();
		
		Bundle bundle = new Bundle();
		bundle.putBoolean("linkout", true);
		// The linkout flag in the bundle is passed to the embedded web client. Its link-out URI is
		// what the LINK_OUT_DIALOG_ID dialog later opens in an outside viewer.
		mClient = new SPPOIMoreInfoPane.InsideWebViewClient(this, null, bundle);

		// Offline mode drops the share, picture and comment functions, the web and error buttons,
		// and the panel handle. The handle still gets its click listener below and is clicked from
		// code to expand the panel.
		if(mIsOffline) {
			mPoiFuncGroup.setVisibility(View.GONE);
			((View)mInfoWebBtn.getParent().getParent()).setVisibility(View.GONE);
			((View)mInfoErrBtn.getParent().getParent()).setVisibility(View.GONE);
			mPanelHandle.setVisibility(View.GONE);
		}
		
		JSONObject globalConfig = SPEnv.getInstance().getGlobalConfig();
		// optBoolean returns false when a key is absent, so each of these buttons stays visible
		// unless the global config explicitly disables it.
		if (globalConfig.optBoolean("poi_post_feedback_disabled")) {
			((View)mInfoErrBtn.getParent().getParent()).setVisibility(View.GONE);
		}
		if (globalConfig.optBoolean("poi_contact_info_disabled")) {
			((View)mInfoCallBtn.getParent().getParent()).setVisibility(View.GONE);
		}
		
		mMrtCount = 0;
		mCount = 10;
		String textName = "";
		String topName = getString(SPEnv.getResourceId(this, "string", "poi_top_title"));
		
		// These three views open context menus, and the click handlers below set mContextMenu just
		// before calling showContextMenu.
		registerForContextMenu(mInfoCallBtn);
		registerForContextMenu(mInfoErrBtn);
		registerForContextMenu(mPoiFuncShare);
		
		SPNearbySearch ns = SPNearbySearch.getInstance();
		// The summary the user picked is read from the nearby search. If it is missing, the search
		// restores its saved state and the lookup is tried once more; if that also fails, the
		// activity finishes before any view is filled.
		JSONObject jo = ns.getResultByIndex(ns.getSelectedIndex());
		
		if (jo == null) {
			ns.setContext(this);
			ns.restore();
			
			jo = ns.getResultByIndex(ns.getSelectedIndex());
			if (jo == null) {
				finish();
				return;				
			}
		}
		// The summary's c field is the record type. It picks which SPPOISearch supplies the full
		// record and drives later branching: 2 has exits, 4 or any record with path points gets
		// numbered markers, and 0, 1 and 3 get one marker.
		mType = jo.optInt("c");
		mSearch = SPPOISearch.getSearch(mType);
		if (mSearch.getResultJson() == null) {
			mSearch.setContext(this);
			mSearch.restore();
		}		
		// Only result 0 of the type-specific search is used, so that search must already hold the
		// selected place's record.
		mResult = mSearch.getResultByIndex(0);
		mSrchLatLng = SPNearbySearch.getInstance().getLocation();
		
		// The marker icon name comes from the record's marker field, or else from the summary's lm
		// field. The icon is used only when that PNG exists in the app data folder; otherwise
		// setupMap falls back to the default pin.
		String iconName = mResult.optString("marker");
		if (iconName.length() == 0) {
			iconName = jo.optString("lm");
		}
		if (iconName.length() > 0) {
			String filepath = SPEnv.APP_DATA_FILES_PATH
					+ File.separator
					+ iconName
					+ ".png";
			if (SPFile.fileExists(filepath)) {
				BitmapDrawable bd = SPUtil.decodeBitmapDrawable(this, filepath);
				mMarkerIcon = SPMapItemizedOverlay.setBoundCenterBottom(bd);
			}
		}
		
		// For a db sub-service, every _s is removed from its id, so shop_s becomes shop. That id
		// is used as the favorite's service id whenever the record has no favorite_id.
		String nodeType = SPConfig.getPreferenceString(this, "pref_sub_serv_type"); 
		if (nodeType != null && nodeType.equals("db")) {
			mServiceId = SPConfig.getPreferenceString(this, "pref_sub_serv_id").replace("_s", "");
		} else {
			mServiceId = SPConfig.getPreferenceString(this, "pref_main_serv_id");
		}		
		
		// One builder is reused for several short notices: contact saved, favorite saved or
		// already present, and report sent. Each caller resets title or message before show so
		// earlier text does not linger.
		mCheckBuilder = new AlertDialog.Builder(this);
		mCheckBuilder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		
		mWebUrl = ((SPApp) getApplication()).rewriteUrl(mResult.optString("url"));
		mTelNumber = mResult.optString("tel");
		mOrigArea = mResult.optInt("origarea");
		mSeq = mResult.optString("seq");
		mMoreUrl = ((SPApp) getApplication()).rewriteUrl(mResult.optString("detail_url"));
		mUid = mResult.optString("u");
		mTel = mResult.optString("tel");
		mDistance = jo.optInt("d");
		mAddress = mResult.optString("address");
		mCounty = mResult.optString("area");
		// optDouble gives NaN for a missing la or lo, and the int cast turns NaN into 0.
		// Otherwise, for example, 121.5 becomes 121500000.
		mLat = (int) (mResult.optDouble("la") * 1e6);
		mLng = (int) (mResult.optDouble("lo") * 1e6);
		mPoiPoints = mResult.optJSONArray("loc"); 
		mEmail = mResult.optString("email");
		// Only the exact strings Y and T switch these flags on. mHasDetail later decides whether
		// the web tab or the map tab is shown first.
		mAutoExpand = mResult.optString("expand").equals("Y");
		mInfoName = mResult.optString("u1");
		mHasDetail = mResult.optString("s").equals("T");

		// Resets the bounds so the first shrink call sets both corners. Every marker added
		// afterwards widens the box used by zoomToBounds.
		mBounds.setIntMaxMin();
		
		if (mWebUrl != null && mWebUrl.length() > 0) {
			boolean http = !mWebUrl.toLowerCase().startsWith("http://")
					&& !mWebUrl.toLowerCase().startsWith("https://");
			mWebUrl = (http ? "http://" : "") + mWebUrl; 
		}
		
		int i;
		int l;
		int n;
		String fromText = getString(SPEnv.getResourceId(this, "string", "distance_far_from_search"));
		
		// compose the path points from the routes of the edit data
		if (mPoiPoints == null) {
			mPoiPoints = new JSONArray();
			// When the record has no loc array, points are collected from the edit data's route1,
			// route2 and route3. They are appended in that order, skipping absent arrays and
			// non-object entries, so the numbers on the map follow that order.
			JSONObject editData = mResult.optJSONObject("edit_data");
			if (editData != null) {
				for (String key : new String [] {"route1", "route2", "route3"}) {
					JSONArray ja = editData.optJSONArray(key);
					if (ja == null) {
						continue;
					}
					n = ja.length();
					if (ja.length() > 0) {
						for (int j = 0; j < n; j++) {
							JSONObject o = ja.optJSONObject(j); 
							if (o != null) {
								mPoiPoints.put(o);
							}
						}						
					}
				}
			}
		}
		// special case here to process type 4 and paths
		if ((mType == 4) || (mPoiPoints != null && mPoiPoints.length() > 0)) {
			// Path branch. It runs for type 4 even when no points were found, and for any type
			// that has points, which then replaces the type-based point setup.
			initBeforePathDataProcessed();
			List<Overlay> overlays = mMapView.getOverlays();
			// pts is a semicolon-separated list of lat,lng pairs, each scaled by 1e6. With two or
			// more pairs a blue polyline is drawn, while a single pair draws nothing.
			String llstr = mResult.optString("pts");
			final String editTitle = mResult.optString("edit_title",
					getString(SPEnv.getResourceId(this, "string", "poi_edit_info")));
			if (llstr.length() > 0) {
				String[] lls = llstr.split(";");
				n = lls.length;
				if (n > 1) {
					ArrayList<GeoPoint> points = new ArrayList<GeoPoint>(); 
					for (i = 0; i < n; i++) {
						String[] ll = lls[i].split(",");
						int lat = (int) (Double.parseDouble(ll[0]) * 1e6);
						int lng = (int) (Double.parseDouble(ll[1]) * 1e6);
						points.add(new GeoPoint(lat, lng));
					}
					overlays.add(new DirectionMapOverlay(points, mMapView, Color.BLUE));
				}
			}
			
			if (editTitle != null) {
				mPoiEdit.setText(editTitle);
			}
			mPoiNavi.setVisibility(View.GONE);
			// The edit button appears only when the record names an edit form. The navigation
			// button is always hidden for path records.
			if (mResult.optString(SPPOISearch.POI_EDIT_FORM).length() > 0) {
				mPoiEdit.setVisibility(View.VISIBLE);
			}
			
			mCount = 1;
			
			mGeoPoints = new GeoPoint[mCount];
			mInfoGeoName = new String[mCount];
			
			setupPoint(mLat, mLng, mInfoName, 0);
			
			mPoiTitle.setText(mInfoName);
			// The top text is the phone on its own line, when there is one, followed by the
			// address; with no phone it is the address alone.
			textName = String.format("%s%s",
					(mTel.length() != 0 ? String.format("%s\n", mTel) : ""),
					mAddress);
			mTopText.setText(textName);
			mUpMore.setVisibility(View.GONE);
			
			n = mPoiPoints.length();
			
			final Drawable icon = getResources().getDrawable(
					SPEnv.getResourceId(this, "drawable", "map_num_pin_g"));
			final int w = icon.getIntrinsicWidth();
			final int h = icon.getIntrinsicHeight();
			// offsetX and offsetY come from integer division of the icon size. Because drawText
			// treats y as the baseline, the number sits just above the icon's centre.
			final float offsetX = w / 2;
			final float offsetY = h / 2;
			icon.setBounds(0, 0, w, h);

			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStrokeWidth(4);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setFakeBoldText(true);
			paint.setTextSize(SPUtil.convert2Pixel(14f));
			paint.setColor(getResources().getColor(SPEnv.getResourceId(this, "color", "white")));
			// For path records this overlay holds the numbered points rather than exits. setupMap
			// adds it to the map at the end through its non-null check.
			mMrtItemizedOverlay = new POIItemizedOverlay(icon, this, mMapView);
			mMrtItemizedOverlay.addOnClickListener();
			
			// l counts only the points actually added, so labels run 1, 2, 3 without gaps even
			// when an entry of mPoiPoints is not an object.
			for (i = 0, l = 0; i < n; i++) {
				JSONObject o = mPoiPoints.optJSONObject(i);
				if (o != null) {
					int lat = (int) (o.optDouble("la") * 1e6);
					int lng = (int) (o.optDouble("lo") * 1e6);
					String name = o.optString("name");
					GeoPoint p = new GeoPoint(lat, lng);
					int distance = (int) SPUtil.distance(
							mSrchLatLng, 
							SPLatLng.fromGeoPoint(p));
					String addr = o.optString(SPPOISearch.POI_POINTS_ADDR);
					// The snippet uses the overridable format with the far-from text, the distance
					// from the search point and the point's address. For example, it gives the
					// far-from text, then 1.2 km, then the address after a dash.
					OverlayItem overlayItem = new OverlayItem(p, name, 
							String.format(getPathOverlyItemSnippetFormat(), fromText, SPUtil.distanceTextUnit(distance), addr));
					mBounds.shrink(p);
					
					// setup number marker
					Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					// A fresh bitmap is made for each point because each one carries its own
					// number. The shared icon is drawn first and the label on top.
					SPReflect.setDensity(bitmap, DisplayMetrics.DENSITY_DEFAULT);
					Canvas canvas = new Canvas(bitmap);
					icon.setBounds(0, 0, w, h);
					icon.draw(canvas);
					canvas.drawText(String.valueOf(++l), offsetX, offsetY, paint);
					
					Drawable d = SPMapItemizedOverlay.setBoundCenterBottom(
							new BitmapDrawable(bitmap));
					overlayItem.setMarker(d);
					// Items are queued with postAddOverlay and populated once after the loop
					// through doPopulate, instead of repopulating for every point.
					mMrtItemizedOverlay.postAddOverlay(overlayItem);					
				}
			}
			mMrtItemizedOverlay.doPopulate();
			SPMapItemizedOverlay.setBoundCenterBottom(icon);
			
			// Opens the pane class registered as 2 on the record's edit form. The edit title and
			// the edit_data key are passed along so that pane can edit this record's data.
			mPoiEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(SPPOIBasicInfoPane.this,
							((SPApp)getApplication()).getActivityPaneClass(2));
					i.putExtra("nodetitle", editTitle);
					i.putExtra("nodepath", mResult.optString(SPPOISearch.POI_EDIT_FORM));
					i.putExtra("nodecode", 1);
					i.putExtra("nodeedit", "edit_data");
					startActivity(i);
				}
			});
		} else if (mType == 2) {
			// For type 2, the arrays get one slot for the place plus one per exit listed in
			// exitInfo.
			mMrtArray = mResult.optJSONArray("exitInfo");
			mMrtCount = mMrtArray.length();
			mGeoPoints = new GeoPoint[mMrtCount + 1];
			mInfoGeoName = new String[mMrtCount + 1];
		} else {
			mCount = 1;
			mGeoPoints = new GeoPoint[mCount];
			mInfoGeoName = new String[mCount];
		}
		
		// Hide function groups
		if(mResult.has("bi") && !mResult.optString("bi").equals("Y")) {
			mPoiFuncGroup.setVisibility(View.GONE);
		}
		
		// Types 0 and 1 build mMoreHtml, type 2 fills the exit list, and type 3 sets the title and
		// text. Path records and other types were already set up above.
		switch(mType) {
		case 0:
		case 1:
			// u2 is appended directly to the u1 name to form the title used for the marker and for
			// sharing. The top title shows the generic poi_top_title string instead.
			String nameU2 = mResult.optString("u2");
			String poiName = mInfoName;
			
			// mMoreHtml collects email, service time and introduction, each prefixed by its label
			// string. The first two end with a line break, so email and hours give two lines.
			mMoreHtml = "";
			if (!nameU2.equals("")) {
				poiName = poiName + nameU2;
			}
			mPoiTitle.setText(topName);
			if (!mTel.equals("")) {
				// mTel is replaced by its formatted form here, so later uses such as the share
				// text see the formatted number, while mTelNumber keeps the raw one for dialing.
				mTel = SPUtil.formatPhoneNumber(mOrigArea, mTel);
				textName = String.format("%s\n", mTel);
			}
			String haveMore = mEmail;
			if (haveMore.length() > 0) {
				mMoreHtml += getString(SPEnv.getResourceId(this, "string", "poi_more_email"))
						+ haveMore
						+ "<br>";
			}
			if ((haveMore = mResult.optString("serviceTime")).length() > 0) {
				mMoreHtml += getString(SPEnv.getResourceId(this, "string", "poi_more_time"))
						+ haveMore
						+ "<br>";
			}
			if ((haveMore = mResult.optString("introducecomment")).length() > 0) {
				mMoreHtml += getString(SPEnv.getResourceId(this, "string", "poi_more_items"))
						+ haveMore;
			}
			
			setupPoint(mLat, mLng, poiName, 0);
			mInfoName = poiName;
			textName += mAddress;
			mTopText.setText(textName);
			mUpMore.setVisibility(View.GONE);
			break;
		case 2:
			List<Map<String, String>> nameData = new ArrayList<Map<String, String>>();
			
			setupPoint(mLat, mLng, mInfoName, 0);
			mPoiTitle.setText(mInfoName);
			
			LinearLayout header = (LinearLayout) View.inflate(this,
					SPEnv.getResourceId(this, "layout", "poi_mrt_list_header"), null);
			TextView headerName = (TextView) header
					.findViewById(SPEnv.getResourceId(this, "id", "poi_mrt_header_name"));
			TextView headerAddress = (TextView) header
					.findViewById(SPEnv.getResourceId(this, "id", "poi_mrt_header_address"));
			headerName.setText(mInfoName);
			headerAddress.setText(mAddress);
			// The header makes list position 0 the place itself and position k exit k-1. The item
			// click handler below relies on that offset.
			mPoiList.addHeaderView(header);
			
			for (i = 0; i < mMrtCount; i++) {
				JSONObject mrtData = mMrtArray.optJSONObject(i);
				if (mrtData != null) {
					Map<String, String> map = new HashMap<String, String>();
					
					int mrt_lat = (int) (mrtData.optDouble("exitLat") * 1e6);
					int mrt_longt = (int) (mrtData.optDouble("exitLongt") * 1e6);
					String mrt_name = mrtData.optString("exitName");
					String mrt_content = mrtData.optString("exitContent");
					
					map.put("name", mrt_name + "\uff1a");
					map.put("desc", mrt_content);
					nameData.add(map);
					
					// Exit i goes into slot i+1, because slot 0 already holds the place.
					setupPoint(mrt_lat, mrt_longt, mrt_name, i + 1);
				}	
			}
			mCount = mMrtCount + 1;
			mUpMore.setVisibility(View.VISIBLE);
			mPoiList.setVisibility(View.VISIBLE);
			mListAdapter = new SimpleAdapter(this, nameData,
					SPEnv.getResourceId(this, "layout", "poi_mrt_list_item"),
					new String[] { "name", "desc" }, new int[] {
							SPEnv.getResourceId(this, "id", "poi_mrt_item_name"),
							SPEnv.getResourceId(this, "id", "poi_mrt_item_desc") });
			mPoiList.setAdapter(mListAdapter);
			break;
		case 3:
			setupPoint(mLat, mLng, mInfoName, 0);
			mPoiTitle.setText(mInfoName);
			
			textName = String.format("%s%s",
					(!mTel.equals("") ? String.format("%s\n", mTel) : ""),
					mAddress);
			mTopText.setText(textName);
			mUpMore.setVisibility(View.GONE);
			
			break;
		}
		
		// Must come after the type branches, because setupMap reads mGeoPoints and mInfoGeoName to
		// build the markers.
		setupMap();
		
		// In the short info group the phone field shows the name when there is no phone. The
		// address field shows distance text, a dash, then the address, or the name when a path
		// record lacks an address.
		mPoiName.setVisibility(View.GONE);
		if (mTel.length() == 0) {
			mPoiTel.setText(mInfoName);
		} else {
			mPoiTel.setText(SPUtil.formatPhoneNumber(mOrigArea, mTel));
		}
		if (mAddress.length() == 0) {
			if (mType != 4 && (mPoiPoints == null || mPoiPoints.length() <= 0)) {
				mPoiAddr.setText(SPUtil.distanceTextUnit(mDistance));
			} else {
				mPoiAddr.setText(SPUtil.distanceTextUnit(mDistance) + " - " + mInfoName);
			}
		} else {
			mPoiAddr.setText(SPUtil.distanceTextUnit(mDistance) + " - " + mAddress);
		}
		
		if (mWebUrl != null && mWebUrl.length() > 0) {
			// Add section separator : horizontal line
			if(mPoiBasicGroup.getChildCount() > 0) {
				// A separator is added only when the group already has rows, so the first section
				// has no line above it. Every later section in this method repeats this check.
				View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
				mPoiBasicGroup.addView(line);
				LayoutParams params = line.getLayoutParams();
				params.width = LayoutParams.FILL_PARENT;
				params.height = SPUtil.convert2Pixel(2f);
				line.setLayoutParams(params);
			}
			
            // Add header
			TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
			head.setText(getString(SPEnv.getResourceId(this, "string", "poi_table_head_url")));
			TableRow rowHead = new TableRow(this);
			rowHead.addView(head);
			mPoiBasicGroup.addView(rowHead);
			
			// Add item
            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
            // The URL is shown as an HTML link. LinkMovementMethod makes it tappable inside the
            // EditText row.
            edit.setText(Html.fromHtml("<a href=\"" + mWebUrl + "\">" + mWebUrl + "</a>"));
            edit.setMovementMethod(LinkMovementMethod.getInstance());
            TableRow rowEdit = new TableRow(this);
            rowEdit.addView(edit);
            mPoiBasicGroup.addView(rowEdit);
		}
		
		// When desc_total is present and non-empty, it replaces every single-field section below.
		// Only its title and content pairs are shown, in array order.
		JSONArray jsonDescAll = mResult.optJSONArray("desc_total");
		if(jsonDescAll != null && jsonDescAll.length() > 0) {
			n = jsonDescAll.length();
			for(int j = 0; j < n; ++j) {
				JSONObject jsonObj = jsonDescAll.optJSONObject(j);
				if(jsonObj != null) {
					// Add section separator : horizontal line
		            if(mPoiBasicGroup.getChildCount() > 0) {
		    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
		    			mPoiBasicGroup.addView(line);
		    			LayoutParams params = line.getLayoutParams();
		    			params.width = LayoutParams.FILL_PARENT;
		    			params.height = SPUtil.convert2Pixel(2f);
		    			line.setLayoutParams(params);
		            }
		            
		            // Add header
		        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
		        	head.setText(jsonObj.optString("title"));
		        	TableRow rowHead = new TableRow(this);
		        	rowHead.addView(head);
		        	mPoiBasicGroup.addView(rowHead);
		        	
		        	// Add item
		            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
		            // Percent signs are doubled before String.format, so format turns them back
		            // into single ones: 50% becomes 50%% and then 50%. Html.fromHtml then strips
		            // the markup, and literal backslash-n pairs become real newlines.
		            String text = jsonObj.optString("content").replace("%", "%%");
		            text = Html.fromHtml(String.format(text)).toString();
		            edit.setText(text.replace("\\n", String.format("\n")));
		            edit.setMovementMethod(LinkMovementMethod.getInstance());
		            TableRow rowEdit = new TableRow(this);
		            rowEdit.addView(edit);
		            mPoiBasicGroup.addView(rowEdit);
				}
			}				
		} else {
			// Only type 1 records show the introduction, product and business-hours sections, each
			// as its own separated header and row.
			if (mType == 1) {
				String introduceComment = mResult.optString("introducecomment");
				if(introduceComment != null && introduceComment.length() > 0) {
					// Add section separator : horizontal line
		            if(mPoiBasicGroup.getChildCount() > 0) {
		    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
		    			mPoiBasicGroup.addView(line);
		    			LayoutParams params = line.getLayoutParams();
		    			params.width = LayoutParams.FILL_PARENT;
		    			params.height = SPUtil.convert2Pixel(2f);
		    			line.setLayoutParams(params);
		            }
		            
		            // Add header
		        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
		        	head.setText(getString(SPEnv.getResourceId(this, "string", "poi_table_head_service")));
		        	TableRow rowHead = new TableRow(this);
		        	rowHead.addView(head);
		        	mPoiBasicGroup.addView(rowHead);
		        	
		        	// Add item
		            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
		            edit.setText(introduceComment);
		            edit.setMovementMethod(LinkMovementMethod.getInstance());
		            TableRow rowEdit = new TableRow(this);
		            rowEdit.addView(edit);
		            mPoiBasicGroup.addView(rowEdit);
				}
				
				String productComment = mResult.optString("productcomment");
				if(productComment != null && productComment.length() > 0) {
					// Add section separator : horizontal line
		            if(mPoiBasicGroup.getChildCount() > 0) {
		    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
		    			mPoiBasicGroup.addView(line);
		    			LayoutParams params = line.getLayoutParams();
		    			params.width = LayoutParams.FILL_PARENT;
		    			params.height = SPUtil.convert2Pixel(2f);
		    			line.setLayoutParams(params);
		            }
		            
		            // Add header
		        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
		        	head.setText(getString(SPEnv.getResourceId(this, "string", "poi_table_head_product")));
		        	TableRow rowHead = new TableRow(this);
		        	rowHead.addView(head);
		        	mPoiBasicGroup.addView(rowHead);
		        	
		        	// Add item
		            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
		            edit.setText(productComment);
		            edit.setMovementMethod(LinkMovementMethod.getInstance());
		            TableRow rowEdit = new TableRow(this);
		            rowEdit.addView(edit);
		            mPoiBasicGroup.addView(rowEdit);
				}
				
				String serviceTime = mResult.optString("serviceTime");
				if(serviceTime != null && serviceTime.length() > 0) {
					// Add section separator : horizontal line
		            if(mPoiBasicGroup.getChildCount() > 0) {
		    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
		    			mPoiBasicGroup.addView(line);
		    			LayoutParams params = line.getLayoutParams();
		    			params.width = LayoutParams.FILL_PARENT;
		    			params.height = SPUtil.convert2Pixel(2f);
		    			line.setLayoutParams(params);
		            }
		            
		            // Add header
		        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
		        	head.setText(getString(SPEnv.getResourceId(this, "string", "poi_table_head_bizhour")));
		        	TableRow rowHead = new TableRow(this);
		        	rowHead.addView(head);
		        	mPoiBasicGroup.addView(rowHead);
		        	
		        	// Add item
		            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
		            edit.setText(serviceTime);
		            edit.setMovementMethod(LinkMovementMethod.getInstance());
		            TableRow rowEdit = new TableRow(this);
		            rowEdit.addView(edit);
		            mPoiBasicGroup.addView(rowEdit);
				}
	        }
			
			String depiction = mResult.optString("desc_content");
			if(depiction != null && depiction.length() > 0) {
				// Add section separator : horizontal line
	            if(mPoiBasicGroup.getChildCount() > 0) {
	    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
	    			mPoiBasicGroup.addView(line);
	    			LayoutParams params = line.getLayoutParams();
	    			params.width = LayoutParams.FILL_PARENT;
	    			params.height = SPUtil.convert2Pixel(2f);
	    			line.setLayoutParams(params);
	            }
	            
	            // Add header
	        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
	        	head.setText(mResult.optString("desc_title")
	        			+ getString(SPEnv.getResourceId(this, "string", "single_colon"))
	        			);
	        	TableRow rowHead = new TableRow(this);
	        	rowHead.addView(head);
	        	mPoiBasicGroup.addView(rowHead);
	        	
	        	// Add item
	            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
	            // When modifydate is set, it follows the description on a new line in parentheses,
	            // after the last_update label.
	            if (mResult.optString("modifydate").length() == 0) {
	            	edit.setText(depiction);
	            } else {
	            	edit.setText(String.format("%s\n(%s %s)", depiction,
	            			getString(SPEnv.getResourceId(this, "string", "last_update")),
	            			mResult.optString("modifydate")));
	            }
		        edit.setMovementMethod(LinkMovementMethod.getInstance());
		        TableRow rowEdit = new TableRow(this);
		        rowEdit.addView(edit);
		        mPoiBasicGroup.addView(rowEdit);
			}
			
			String description = mResult.optString("description");
			if(description != null && description.length() > 0) {
				// Add section separator : horizontal line
	            if(mPoiBasicGroup.getChildCount() > 0) {
	    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
	    			mPoiBasicGroup.addView(line);
	    			LayoutParams params = line.getLayoutParams();
	    			params.width = LayoutParams.FILL_PARENT;
	    			params.height = SPUtil.convert2Pixel(2f);
	    			line.setLayoutParams(params);
	            }
	            
	            // Add header
	        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
	        	head.setText(getString(SPEnv.getResourceId(this, "string", "poi_table_head_description")));
	        	TableRow rowHead = new TableRow(this);
	        	rowHead.addView(head);
	        	mPoiBasicGroup.addView(rowHead);
	        	
	        	// Add item
	            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
	            edit.setText(description);
		        edit.setMovementMethod(LinkMovementMethod.getInstance());
		        TableRow rowEdit = new TableRow(this);
		        rowEdit.addView(edit);
		        mPoiBasicGroup.addView(rowEdit);
			}
			
			String trafficInfo = mResult.optString("trafficinfo");
			if(trafficInfo != null && trafficInfo.length() > 0) {
				// Add section separator : horizontal line
	            if(mPoiBasicGroup.getChildCount() > 0) {
	    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
	    			mPoiBasicGroup.addView(line);
	    			LayoutParams params = line.getLayoutParams();
	    			params.width = LayoutParams.FILL_PARENT;
	    			params.height = SPUtil.convert2Pixel(2f);
	    			line.setLayoutParams(params);
	            }
	            
	            // Add header
	        	TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
	        	head.setText(getString(SPEnv.getResourceId(this, "string", "poi_table_head_traffic")));
	        	TableRow rowHead = new TableRow(this);
	        	rowHead.addView(head);
	        	mPoiBasicGroup.addView(rowHead);
	        	
	        	// Add item
	            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_edit"), null);
	            edit.setText(trafficInfo);
	            edit.setMovementMethod(LinkMovementMethod.getInstance());
	            TableRow rowEdit = new TableRow(this);
	            rowEdit.addView(edit);
	            mPoiBasicGroup.addView(rowEdit);
			}
		}
		
		// For pictures the header is added first, so the separator that follows always gets added.
		// The scrolling thumbnail row comes below it.
		int picTotal = mResult.optInt("pic_num");
		if(picTotal > 0) {
			// Separator : TableLayout(header) & TableRow(scrolling view)
			// (it doesn't need to be a header at all)
			TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
			head.setText(String.format(getString(SPEnv.getResourceId(this, "string", "poi_table_head_picture")), picTotal));
			TableRow rowHead = new TableRow(this);
			rowHead.addView(head);
			mPoiPictureGroup.addView(rowHead);
			
			// Add section separator : horizontal line
            if(mPoiPictureGroup.getChildCount() > 0) {
    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
    			mPoiPictureGroup.addView(line);
    			LayoutParams params = line.getLayoutParams();
    			params.width = LayoutParams.FILL_PARENT;
    			params.height = SPUtil.convert2Pixel(2f);
    			line.setLayoutParams(params);
            }
            
            // Picture item holder
            View view = View
					.inflate(
							this,
							SPEnv.getResourceId(this, "layout", "picture_scroller"),
							null);
			TableRow rowScroller = new TableRow(this);
			rowScroller.addView(view);
			mPoiPictureGroup.addView(rowScroller);
			
			final LinearLayout picGroup = (LinearLayout)view.findViewById(SPEnv.getResourceId(this, "id", "pic_content_group"));
			final JSONArray pictureIds = mResult.optJSONArray("pic_info");
			final String displayUrl;
			// Offline thumbnails come from the app's asset folders, and online ones from the
			// record's pics_url base. Either way a picture's URL is that base plus its id.
			if (mIsOffline) {
		        String thumbnailDir = "file:///android_asset/"
		        		+ getString(SPEnv.getResourceId(this, "string", "pictures_root_folder"))
		        		+ File.separator
		        		+ getString(SPEnv.getResourceId(this, "string", "pictures_thumbs_folder"))
		        		+ File.separator;
		        displayUrl = thumbnailDir;
			} else {
				displayUrl = mResult.optString("pics_url");	
			}
			// Base URL for full-size downloads. The tapped picture's id is appended to it when its
			// file is not cached yet.
			final String pictureUrl = mResult.optString("pic_url");	
			
			// fill each item for container
			if (pictureIds != null && pictureIds.length() > 0 && displayUrl != null) {
				// At most min(pic_num, entries in pic_info) thumbnails are shown. For example,
				// pic_num 8 with 5 ids gives 5, and picUrls index i matches picGroup child i.
				String[] picUrls = new String[Math.min(picTotal, pictureIds.length())];
				for(i = 0; i < picUrls.length; ++i) {
					JSONObject obj = pictureIds.optJSONObject(i);
					String url = displayUrl + obj.optString("id");
					picUrls[i] = url;
					
					// The loop index is copied into a final local, so each click listener keeps
					// its own picture position.
					final int pos = i;
					
					// placeholder image until the thumbnail is downloaded
			        Bitmap bm = BitmapFactory.decodeResource(getResources(), android.R.drawable.alert_dark_frame);
			        View picItemView = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_picture_item"), null);
			        ImageView imgItem = (ImageView)picItemView.findViewById(SPEnv.getResourceId(this, "id", "pic_item_img"));
			        picItemView.findViewById(SPEnv.getResourceId(this, "id", "pic_delete_img")).setVisibility(View.GONE);
			        imgItem.setImageBitmap(bm);						
			        picGroup.addView(picItemView);
			        
			        // Each thumbnail cell is 100 by 100 after convert2Pixel, with a 4-unit gap on
			        // its right.
			        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)picItemView.getLayoutParams();
			        params.width = SPUtil.convert2Pixel(100f);
			        params.height = SPUtil.convert2Pixel(100f);
			        params.setMargins(0, 0, SPUtil.convert2Pixel(4f), 0);
			        picItemView.setLayoutParams(params);
					picItemView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The cache file name is the prefix plus the id with path separators
							// removed, and .jpg is added only when the id has no dot. For example,
							// an id a/b gives diy_show_ab.jpg.
							String picId = pictureIds.optJSONObject(pos).optString("id");
							final File file = new File(SPEnv.APP_TEMP_PATH
									+ File.separator
					        		+ PICTURE_NAME_PREFIX
					        		+ picId.replace(File.separator, "")
					        		+ (picId.contains(".") ? "" : ".jpg"));
							
							// When the file is missing, a one-shot callback is registered before
							// the download starts. It removes itself, saves the bytes and opens an
							// image viewer; an IOException skips the viewer.
							if (! file.exists()){
								mDownloadDialogImpl.addCallback(new SPSearch.Callback() {
									@Override
									public boolean searchReturned() {
										mDownloadDialogImpl.removeCallback();
										try {
											// Offline, the file's own folder is derived by cutting
											// its name out of its path; online, the temp folder is
											// created.
											SPFile.createDirs(mIsOffline ? file.getPath().replace(file.getName(), "") : SPEnv.APP_TEMP_PATH);
											SPFile.saveData(SPDownloadFile.getInstance().getResultBytes(), file);
											Intent i = new Intent(Intent.ACTION_VIEW);
											Uri uri = Uri.fromFile(file);
											i.setDataAndType(uri, "image/jpeg");
											startActivity(i);
										} catch (IOException e) {
										}
										return false;
									}
								});
								mDownloadDialogImpl.startDownload(pictureUrl + picId);
							} else {
								Intent i = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.fromFile(file);
								i.setDataAndType(uri, "image/jpeg");
								startActivity(i);								
							}
						}
					});
				}
				
				// download image & fill it
				mAsyncHttp = new SPAsyncHttp(SPPOIBasicInfoPane.this);
				// All thumbnail URLs are fetched in one task. Each progress update carries the
				// image bytes and the picGroup position of the cell to fill.
				mAsyncHttp.setAsyncHttpListener(new SPAsyncHttp.OnAsyncHttpListener() {
					
					@Override
					public void onProgressUpdate(byte[]... progress) {
						byte[] data = progress[0];
						// The position arrives as the first byte of the second array and indexes
						// picGroup's children, which were added in picUrls order.
						int pos = (int)progress[1][0];
						
						if (data != null) {
			            	BitmapFactory.Options options = new BitmapFactory.Options();
			            	Bitmap bm = null;
							boolean needClearBitmap = false;
				            
				            try {
								// The first decode reads only the size, with inJustDecodeBounds,
								// so a corrupt or empty download leaves outWidth and outHeight
								// non-positive and no bitmap is made.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeByteArray(data, 0, data.length, options);
								if (options.outHeight > 0 && options.outWidth > 0) {
									options.inJustDecodeBounds = false;
									// The loop stops at the smallest factor bringing both sides to
									// 100 or less, and then steps back one. For example, 400x300
									// stops at 4 and decodes with 3, while 150x150 stops at 2 and
									// decodes with 1.
									options.inSampleSize = 2;
									while (options.outWidth / options.inSampleSize > 100
											|| options.outHeight / options.inSampleSize > 100) {
										options.inSampleSize++;
									}
									options.inSampleSize--;
									if (needClearBitmap) {
										SPUtil.clearBitmap(bm);
									}
									bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
								}
					        } catch (Exception e) {
					        }
				            
				            // Only a successful decode replaces the placeholder, so failed
				            // thumbnails keep the placeholder frame.
				            if (bm != null) {
				            	ImageView imgItem = (ImageView)picGroup.getChildAt(pos)
										.findViewById(SPEnv.getResourceId(SPPOIBasicInfoPane.this, "id", "pic_item_img"));
				            	imgItem.setImageBitmap(bm);
				            }
						}
					}
					
					@Override
					public void onPostExecute(Long result) {
					}
				});
				mAsyncHttp.execute(picUrls);
			}
		}
		
		// Comment rows show the nickname, or the anonymous label when it is empty, with the time
		// beside it and the text below. Rows are added only when comment_num is positive.
		int commTotal = mResult.optInt("comment_num");
		if(commTotal > 0) {
			// Separator : TableLayout(header) & TableRow(scrolling view)
			// (it doesn't need to be a header at all)
			TextView head = (TextView)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_table_head"), null);
			head.setText(String.format(getString(SPEnv.getResourceId(this, "string", "poi_table_head_comment")), commTotal));
			TableRow rowHead = new TableRow(this);
			rowHead.addView(head);
			mPoiCommentGroup.addView(rowHead);
			
			// Add section separator : horizontal line
            if(mPoiCommentGroup.getChildCount() > 0) {
    			View line = View.inflate(this, SPEnv.getResourceId(this, "layout", "cust_table_hor_line"), null);
    			mPoiCommentGroup.addView(line);
    			LayoutParams params = line.getLayoutParams();
    			params.width = LayoutParams.FILL_PARENT;
    			params.height = SPUtil.convert2Pixel(2f);
    			line.setLayoutParams(params);
            }
			
			JSONArray comments = mResult.optJSONArray("comment_info");
            if (comments != null) {
                int length = comments.length();	
                String anonym = getString(SPEnv.getResourceId(this, "string", "poi_comment_anonym"));
    			for (i = 0; i < length; ++i) {
    				JSONObject comment = comments.optJSONObject(i);
    				if (comment != null) {
	    				String nickName = comment.optString("nn");
	    				String postTime = comment.optString("t");
	    				String content = comment.optString("rv");
	            		
    					View view = View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_comment_head"), null);
    					TextView leftView = (TextView)view.findViewById(SPEnv.getResourceId(this, "id", "frame_left_text"));
    		    		TextView rightView = (TextView)view.findViewById(SPEnv.getResourceId(this, "id", "frame_right_text"));

    					leftView.setText(nickName == null || nickName.length() == 0 ? anonym : nickName);
    					rightView.setText(postTime);
    		    		TableRow rowFrame = new TableRow(this);
    		    		rowFrame.addView(view);
    		            mPoiCommentGroup.addView(rowFrame);
    		            
    		            EditText edit = (EditText)View.inflate(this, SPEnv.getResourceId(this, "layout", "poi_comment_edit"), null);
    		            edit.setText(content);
    		            TableRow rowEdit = new TableRow(this);
    		            rowEdit.addView(edit);
    		            mPoiCommentGroup.addView(rowEdit);
    				}
    			}
            }
		}
		
		// Hide pane group if adding no item
		int basicChildCount = mPoiBasicGroup.getChildCount();
		int picChildCount = mPoiPictureGroup.getChildCount();
		int commChildCount = mPoiCommentGroup.getChildCount();
		// A group with no rows hides its parent section entirely, so empty headers never show when
		// the panel expands.
		if (basicChildCount == 0) {
			((View) mPoiBasicGroup.getParent()).setVisibility(View.GONE);
		}
		if (picChildCount == 0) {
			((View) mPoiPictureGroup.getParent()).setVisibility(View.GONE);
		}
		if (commChildCount == 0) {
			((View) mPoiCommentGroup.getParent()).setVisibility(View.GONE);
		}
		
		// In online mode with nothing to expand, the handle is hidden. Otherwise its click slides
		// the panel; offline mode keeps the listener because the panel is opened from code once it
		// has been measured.
		if (basicChildCount == 0 && picChildCount == 0 && commChildCount == 0 && !mIsOffline) {
			mPanelHandle.setVisibility(View.GONE);
		} else {
			mPanelHandle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The slide shrinks when the panel is taller than its collapsed height, and
					// grows otherwise. The distance is always mTransRange from the current height.
					final int toYDelta = mTransRange;			
			    	final boolean shrinking = 
			    			(mPanelContent.getHeight() > mContentShort);
			    	final int startHeight = mPanelContent.getHeight();
			    	
			    	
					// Detail groups must be visible before growing so there is content to reveal.
					// After shrinking, the end message hides them again.
					if(!shrinking) {
					    mPoiBasicGroup.setVisibility(View.VISIBLE);
					    mPoiPictureGroup.setVisibility(View.VISIBLE);
					    mPoiCommentGroup.setVisibility(View.VISIBLE);						
					}    	

					
				    Thread t = new Thread() {
				    	public void run() {
					    	// Steps of 50 pixels up to the range. For example, with a range of 120
					    	// the heights are start±50, start±100 and start±120.
					    	for(int i = 0; i < toYDelta;) {
					    		if(!mTransState) {
					    			i += 50;
					    			mTransHeight = startHeight 
					    					+ (shrinking ? -1 : 1) * Math.min(i, toYDelta); 
					    			mTransState = true;
					    			mTransHandler.post(mTransRunnable);
					    		} 
					    		// The thread spins and yields until mTransRunnable has applied the
					    		// previous step. That way each height reaches the screen before
					    		// the next one is computed.
					    		Thread.yield();
					    	}							
							// Sent after the last step so the UI thread swaps the handle image
							// and, after a shrink, hides the detail groups.
							mTransHandler.sendEmptyMessage(shrinking ?
								EXPAND_PANEL_HANDLE: COLLAPSE_PANEL_HANDLE);
				    	}
				    };
				    t.start();
				}
			});				
		}
		
		// Posted so it runs after the first layout, when the map, title, list and text heights are
		// real.
		mMoreLineLayout.post(new Runnable() {
			@Override
			public void run() {
				int upMoreHeight = mUpMore.getHeight();
				int mapHeight = mMapView.getHeight();
				// For example, with a 600-pixel map and a 40-pixel up button the cap is 260. A
				// 500-pixel text is then cut to 260, and anything under 70 is raised to 70.
				int maxHeight = mapHeight / 2 - upMoreHeight;
				int minHeight = SPUtil.convert2Pixel(70f);
								
				mPoiTextHeiht = mPoiTitle.getHeight();
				
				if (mType == 2) {
					mMoreHeight = mPoiList.getHeight();
					if (mMoreHeight < minHeight) {
						mMoreHeight = minHeight;
					}
					if (mMoreHeight > maxHeight) {
						mMoreHeight = maxHeight;
					}
				} else {
					mMoreHeight = mMoreText.getHeight();
					if (mMoreHeight < minHeight) {
						mMoreHeight = minHeight;
					}
					if (mMoreHeight > maxHeight) {
						mMoreHeight = maxHeight;
					}
				}
				// mOffSet pushes the strip down until only the up button shows above the map's
				// bottom edge.
				mMoreLineLayoutHeight = mMoreHeight + mapHeight;
				mOffSet = mapHeight - upMoreHeight;
				mMoreLineLayout.setPadding(0, mOffSet, 0, 0);
				zoomToBounds();		
				
				// The panel collapses to the bottom of the short info group plus its bottom
				// margin, and the detail groups are hidden beneath it.
				LayoutParams params = (MarginLayoutParams) mPanelContent.getLayoutParams();
				int bottom = mPoiShortGroup.getBottom();
				int margin = ((MarginLayoutParams) mPoiShortGroup.getLayoutParams())
						.bottomMargin;
				params.height = bottom + margin;
				mPanelContent.setLayoutParams(params);
				
				mPoiBasicGroup.setVisibility(View.GONE);
				mPoiPictureGroup.setVisibility(View.GONE);
				mPoiCommentGroup.setVisibility(View.GONE);
				
				SPUtil.makeClickEffect(SPPOIBasicInfoPane.this, mPoiFuncShare);
				SPUtil.makeClickEffect(SPPOIBasicInfoPane.this, mPoiFuncPicture);
				SPUtil.makeClickEffect(SPPOIBasicInfoPane.this, mPoiFuncComment);
				
				JSONObject config = SPEnv.getInstance().getGlobalConfig();
				((View)mPoiFuncShare.getParent()).setVisibility(
						config.optBoolean("poi_share_info_disabled") ? View.GONE : View.VISIBLE);
				((View)mPoiFuncPicture.getParent()).setVisibility(
						config.optBoolean("poi_upload_picture_disabled") ? View.GONE : View.VISIBLE);
				((View)mPoiFuncComment.getParent()).setVisibility(
						config.optBoolean("poi_leave_comment_disabled") ? View.GONE : View.VISIBLE);
				// Auto expansion is on when either the record asks for it or the global config
				// enables it for every place.
				mAutoExpand = mAutoExpand || config.optBoolean("poi_auto_expand_panel_enabled"); 					
				
				// A second post runs after the collapsed height has been laid out, so
				// mContentShort measures the collapsed panel rather than the full one.
				mPanelContent.post(new Runnable() {
					
					@Override
					public void run() {
						// Records with detail open on the web tab with a narrower title; all
						// others open on the map tab.
						if (mHasDetail) {
							SPUtil.setViewSize(mPoiTitle, SPUtil.convert2Pixel(100f), LayoutParams.WRAP_CONTENT);
							((View) mTopWeb.getParent().getParent()).setVisibility(View.VISIBLE);
							mTopWeb.performClick();
						} else {
							mTopMap.performClick();
						}
						
				    	mContentShort = mPanelContent.getHeight();
				    	// Offline, the range is the map height minus the collapsed panel and the
				    	// handle is always clicked. Online, the handle is clicked only when auto
				    	// expansion is on and the handle is visible.
				    	if (mIsOffline) {
				    		mTransRange = mMapView.getHeight() - mContentShort;
				    		mPanelHandle.performClick();
				    	} else {
					    	mTransRange = mMapView.getHeight() 
					    			- mPanelHandle.getHeight() 
					    			- mContentShort 
					    			- mZoomGroup.getHeight();
					    	if (mAutoExpand && mPanelHandle.getVisibility() == View.VISIBLE) {
					    		mPanelHandle.performClick();
					    	}
				    	}
					}
				});
			}
		});			
		
		// The comment action takes its OAuth intent from config, falling back to the default
		// intent. A valid intent posts a social request with action 5203, and anything else opens
		// the comment pane directly.
		mPoiFuncComment.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				mContextMenu = CONTEXT_OAUTH_TYPE;
				String intent = SPEnv.getInstance().getGlobalConfig().optString("poi_oauth_intent_leave_comment");
				if (intent.length() == 0) {
					intent = SPEnv.getInstance().getGlobalConfig().optString("poi_oauth_intent_default_string");					
				}
				if (isValidOAuthIntent(intent)) {
					// 5203: leave comment
					mPoiFuncShare.post(new SocialPostRunnable(intent, 5203));
				} else {
					doWriteReview();
				}
			}
		});
		
		// Share only sets the menu type and opens the context menu. The providers are chosen in
		// onContextItemSelected.
		mPoiFuncShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContextMenu = CONTEXT_SHARE_TYPE;
				v.showContextMenu();
			}
		});
		
		mPoiFuncPicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContextMenu = CONTEXT_OAUTH_TYPE;
				String intent = SPEnv.getInstance().getGlobalConfig().optString("poi_oauth_intent_upload_picture");
				if (intent.length() == 0) {
					intent = SPEnv.getInstance().getGlobalConfig().optString("poi_oauth_intent_default_string");					
				}
				if (isValidOAuthIntent(intent)) {
					// 5205: upload picture
					mPoiFuncShare.post(new SocialPostRunnable(intent, 5205));
				} else {
					doUploadPicture();
				}
			}
		});
		
		// Each list tap first clicks the down button to lower the strip. When the other overlay's
		// info window is open, its selected item is tapped again before the chosen item is tapped.
		mPoiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				mDownMore.performClick();
				if (arg2 == 0) {
					if (mMrtItemizedOverlay.isInfoWindowOpened()) {
						mMrtItemizedOverlay.onTap(mMrtItemizedOverlay.getSelectedIndex());
					}
					mPoiItemizedOverlay.onTap(arg2);
				} else {
					if (mPoiItemizedOverlay.isInfoWindowOpened()) {
						mPoiItemizedOverlay.onTap(mPoiItemizedOverlay.getSelectedIndex());
					}
					mMrtItemizedOverlay.onTap(arg2 - 1);
				}
			}
		});

		// The up button sizes the list or text to mMoreHeight and the strip to that plus the map,
		// then slides the strip up by mMoreHeight over 500 ms.
		mUpMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mType == 2) {
					LayoutParams params = mPoiList.getLayoutParams();
					params.height = mMoreHeight;
					mPoiList.setLayoutParams(params);
				} else {
					LayoutParams params1 = mMoreText.getLayoutParams();
					params1.height = mMoreHeight;
					mMoreText.setLayoutParams(params1);
				}

				LayoutParams params = mMoreLineLayout.getLayoutParams();
				params.height = mMoreLineLayoutHeight;
				mMoreLineLayout.setLayoutParams(params);
				final TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
						-mMoreHeight);
				Animation.AnimationListener li = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// The animation only moves pixels. At its end the padding is reduced by
						// mMoreHeight so the views stay where the animation left them, and the
						// strip returns to map height.
						mMoreLineLayout.clearAnimation();
						mMoreLineLayout.setPadding(0, mOffSet - mMoreHeight, 0,
								0);
						mDownMore.setVisibility(View.VISIBLE);
						mUpMore.setVisibility(View.GONE);
						
						LayoutParams params = mMoreLineLayout
								.getLayoutParams();
						params.height = mMapView.getHeight();
						mMoreLineLayout.setLayoutParams(params);
						
					}
				};
				ta.setAnimationListener(li);
				ta.setDuration(500);
				mMoreLineLayout.startAnimation(ta);
			}
		});

		// The down button reverses the up slide over 700 ms and restores the original mOffSet
		// padding when it ends.
		mDownMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
						mMoreHeight);
				Animation.AnimationListener li = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mMoreLineLayout.clearAnimation();
						mMoreLineLayout.setPadding(0, mOffSet, 0, 0);
						mUpMore.setVisibility(View.VISIBLE);
						mDownMore.setVisibility(View.GONE);
					}
				};
				ta.setAnimationListener(li);
				ta.setDuration(700);
				mMoreLineLayout.startAnimation(ta);
			}
		});

		mInfoCallBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContextMenu = CONTEXT_CALL;
				mInfoCallBtn.showContextMenu();
			}
		});				
		
		// Favorites are enabled when the main service has an index or the record has a
		// favorite_id. Otherwise the button shows a darkened copy of its current state image and
		// ignores clicks.
		if (SPConfig.getPreferenceBoolean(this, "pref_main_has_index")
				|| mResult.optString("favorite_id").length() > 0) { 
			mInfoFavBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String intent;
					mContextMenu = CONTEXT_OAUTH_TYPE;
					intent = SPEnv.getInstance().getGlobalConfig().optString("poi_oauth_intent_add_favorite");
					if (intent.length() == 0) {
						intent = SPEnv.getInstance().getGlobalConfig().optString("poi_oauth_intent_default_string");					
					}
					infoFavBtn(isValidOAuthIntent(intent) ? intent : null);
				}
			});
		} else {
			Bitmap bitmap = SPUtil.makeClickBitmap(
					((StateListDrawable) mInfoFavBtn.getDrawable()).getCurrent(),
					0xaa000000);
			SPReflect.setDensity(bitmap, DisplayMetrics.DENSITY_DEFAULT);
			mInfoFavBtn.setImageDrawable(new BitmapDrawable(bitmap));
			mInfoFavBtn.setClickable(false);
		}
		
		mInfoWebBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoWebBtn();
			}
		});
		
		mInfoRouteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				infoRouteBtn();
			}
		});
		
		mInfoErrBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mContextMenu = CONTEXT_ERROR;
				mInfoErrBtn.showContextMenu();
			}
		});
		
		// The map tab hides the browser and shows the panel. The map and zoom buttons are shown
		// only online, since offline mode keeps the map hidden.
		mTopMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mClient.getBrowser().setVisibility(View.INVISIBLE);

				if (! mIsOffline) {
					mMapView.setVisibility(View.VISIBLE);
					mZoomGroup.setVisibility(View.VISIBLE);
				}
				
				mPanelGroup.setVisibility(View.VISIBLE);
			}
		});
		
		mTopWeb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The detail URL is loaded only the first time, while the browser has no URL yet,
				// so switching tabs keeps the page and its scroll position.
				if (mClient.getBrowser().getUrl() == null) {
					mClient.loadUrl(mMoreUrl);
				}
				if (! mIsOffline) {
					mClient.getBrowser().setVisibility(View.VISIBLE);
				}
				mMapView.setVisibility(View.INVISIBLE);
				mZoomGroup.setVisibility(View.INVISIBLE);
				mPanelGroup.setVisibility(View.INVISIBLE);
			}
		});
		// Navigation opens the pane class registered as 6, and only where SPEnv reports
		// orientation support; otherwise the button is hidden.
		if (SPEnv.isOrientationSupported()) {
			mPoiNavi.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SPPOIBasicInfoPane.this,
							((SPApp)getApplication()).getActivityPaneClass(6));
					
					startActivity(i);				
				}
			});
			
		} else {
			mPoiNavi.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Hook called in onCreate on the path branch, just before its overlays are read; it does
	 * nothing here, so subclasses may override it.
	 */
	public void initBeforePathDataProcessed() {
		// do nothing
	}
	
	/**
	 * Format for path point snippets, filled with the far-from text, the distance text and the
	 * point's address, in that order.
	 */
	public String getPathOverlyItemSnippetFormat() {
		return "%s %s - %s";
	}
	
	/**
	 * Hook that may append values to the comment-pane parameters before the intent is built; it
	 * adds nothing here.
	 */
	protected void preWriteReview(ArrayList<String> params) {
	}
	
	/**
	 * Opens the pane class registered as 2 on the comment form, passing the record type and the
	 * values reviews, area code and seq, plus anything preWriteReview added.
	 */
	protected void doWriteReview() {
		ArrayList<String> params = new ArrayList<String>();
		params.add(TASK_ID_REVIEW);
		params.add(String.valueOf(mOrigArea));
		params.add(mSeq);
		preWriteReview(params);
		Intent i = new Intent(SPPOIBasicInfoPane.this,
				((SPApp)getApplication()).getActivityPaneClass(2));
		i.putExtra("c", mType);
		i.putExtra("nodepath", SPCustomPane.XML_RAW_ID_COMMENT);
		i.putStringArrayListExtra("nodevalues", params);
		
		startActivity(i);		
	}
	
	protected void preUploadPicture(ArrayList<String> params) {
	}
	
	/**
	 * Same as doWriteReview but opens the picture form, with preUploadPicture as its hook.
	 */
	protected void doUploadPicture() {
		ArrayList<String> params = new ArrayList<String>();
		params.add(TASK_ID_REVIEW);
		params.add(String.valueOf(mOrigArea));
		params.add(mSeq);
		preUploadPicture(params);
		Intent i = new Intent(SPPOIBasicInfoPane.this,
				((SPApp)getApplication()).getActivityPaneClass(2));
		i.putExtra("c", mType);
		i.putExtra("nodepath", SPCustomPane.XML_RAW_ID_PICTURE);
		i.putStringArrayListExtra("nodevalues", params);
		
		startActivity(i);			
	}
	
	/**
	 * Both reports send the area code and seq of this record through the shared feedback helper.
	 * Its dialog shows progress, and searchReturned shows the success notice.
	 */
	protected void doPostNotExist() {
		mPostFeedbackDialogImpl.startPostFeedback(mOrigArea, mSeq, "E", "A");
	}
	
	protected void doPostWrongPlace() {
		mPostFeedbackDialogImpl.startPostFeedback(mOrigArea, mSeq, "N", "A");
	}
	
	/**
	 * The callback is registered before the search starts so it cannot miss the result. It then
	 * draws the route through mHandler.
	 */
	protected void doRouteDirection(double fromLat, double fromLon,
			double toLat, double toLon) {
		mRouteSearchDialogImpl.addCallback(mRouteSearchCallback);
		mRouteSearchDialogImpl.startRouteSearch(
				new SPLatLng(fromLat, fromLon),
				new SPLatLng(toLat, toLon));
	}
	
	/**
	 * Called with false by SocialPostRunnable. Work goes ahead when checked is true or no OAuth
	 * intent or account is set; otherwise promptOAuthAction is called on the share view.
	 */
	@Override
	protected void doItemClick(boolean checked) {
		mOAuthId = getOAuthId();
		boolean isOAuth = isValidOAuthIntent(getOAuthIntent()) || (mOAuthId > 0);
		if (checked || !isOAuth) {
			SPSocialProvider sp = getOAuthProvider(mOAuthId);
			int success = 0;
			int fail = 0;
			int action = getOAuthAction();
			// Actions 5203 and 5205 open panes directly. Every other action posts to a provider,
			// and only 5201 sets its own toast strings; the rest keep 0, so the listener falls
			// back to the generic post strings.
			if (action == 5203) {
				// leave comment
				doWriteReview();
			} else if (action == 5205) {
				// upload picture
				doUploadPicture();
			} else {
				switch (action) {
					case 5201:
						// add favorite
						success = SPEnv.getResourceId(this, "string", "poi_fav_success");
						fail = SPEnv.getResourceId(this, "string", "social_auth_fail");
						break;
				}
				sp.addOAuthPostListener(new OAuthPostListenerImpl(sp, success, fail));
				addPost(sp);
			}
		} else {
			promptOAuthAction(mPoiFuncShare);
		}
	}
	
	/**
	 * Undoes onResume: stops the compass and location overlay when they exist online, removes both
	 * location callbacks by their handles, and asks the shared control to stop listening.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mFacebook != null) {
			mFacebook.disableListeners();
		}
		if (mMyLocationOverlay != null) {
			mAspectOverlay.disableCompass();
			mMyLocationOverlay.disableMyLocation();
		}

		mLocationControl.removeGPSChangedCallback(mLocationGPSIndex);
		mLocationControl.removeNetworkChangedCallback(mLocationNetworkIndex);
		mLocationControl.postStopLocationListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mFacebook != null) {
			mFacebook.enableListeners();
		}
		mLocationControl.startLocationListener();
		// Callbacks are added on every resume and removed on every pause, and the returned handles
		// are kept for that removal.
		mLocationGPSIndex = mLocationControl.addGPSChangedCallback(this);
		mLocationNetworkIndex = mLocationControl.addNetworkChangedCallback(this);
		if (mMyLocationOverlay != null) {
			mMyLocationOverlay.enableMyLocation();
			mAspectOverlay.enableCompass();
			mAspectOverlay.setViewPoint(mMyLocationOverlay.getMyLocation());
			
			// Whichever info windows were open are tapped again and reshown so they come back
			// after the pause. The exit overlay is checked only for type 2.
			if (mPoiItemizedOverlay.isInfoWindowOpened()) {
				mPoiItemizedOverlay.onTap(mPoiItemizedOverlay.getSelectedIndex());
				mPoiItemizedOverlay.showInfoWindow();
			}
			if (mType == 2 && mMrtItemizedOverlay.isInfoWindowOpened()) {
				mMrtItemizedOverlay.onTap(mMrtItemizedOverlay.getSelectedIndex());
				mMrtItemizedOverlay.showInfoWindow();
			}
			if (mQryItemizedOverlay.isInfoWindowOpened()) {
				mQryItemizedOverlay.onTap(mQryItemizedOverlay.getSelectedIndex());
				mQryItemizedOverlay.showInfoWindow();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch (mContextMenu) {
		case CONTEXT_CALL:
			menu.setHeaderTitle(getString(SPEnv.getResourceId(this, "string", "poi_menu_title")));
			menu.add(0, MENU_PERSON, 0, getString(SPEnv.getResourceId(this, "string", "poi_person")));
			String email = mResult.optString("email");
			if (email != null && email.length() > 0) {
				menu.add(0, MENU_EMAIL, 0, getString(SPEnv.getResourceId(this, "string", "poi_email")));
			}
			if (mWebUrl != null && mWebUrl.length() > 0) {
				menu.add(0, MENU_WEB, 0, getString(SPEnv.getResourceId(this, "string", "poi_url")));
			}

			// When SPReflect returns no feature name, telephony is assumed present, and the call
			// item is added whenever there is a number.
			boolean supportTelephony = true;
			String feature = SPReflect.featureTelephony(getPackageManager());
			if (feature != null) {
				supportTelephony = SPReflect.hasSystemFeature(getPackageManager(), feature);
			}
			if (mTelNumber != null && mTelNumber.length() > 0 && supportTelephony) {
				menu.add(0, MENU_TEL, 0,
						getString(SPEnv.getResourceId(this, "string", "poi_tel")) + mTelNumber);
			}
			break;
		case CONTEXT_ERROR:
			menu.setHeaderTitle(getString(SPEnv.getResourceId(this, "string", "poi_error_title")));
			menu.add(0, MENU_EXIST, 0,
					getString(SPEnv.getResourceId(this, "string", "poi_error_noexist")));
			menu.add(0, MENU_ERROR, 0, getString(SPEnv.getResourceId(this, "string", "poi_error_err")));
			break;
		case CONTEXT_SHARE_TYPE:
			menu.setHeaderTitle(getString(SPEnv.getResourceId(this, "string", "poi_share_type")));
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(SPEnv.getResourceId(this, "menu", "share_menus"), menu);
			break;
		default:
			super.onCreateContextMenu(menu, v, menuInfo);
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PERSON:
			// Saves the place as a starred contact with its phone as mobile and its email and
			// address as home entries. The confirmation shows only when the contact row was
			// created.
			ContentValues personValues = new ContentValues();
			personValues.put(People.NAME, mInfoName);
			personValues.put(People.STARRED, 1);
			
			Uri newPersonUri = getContentResolver().insert(People.CONTENT_URI, personValues);
			if (newPersonUri != null) {
				// Phone, email and address rows hang off the new contact's URI, so none of them is
				// written when that insert returns null.
				if (mTel != null) {
					ContentValues mobileValues = new ContentValues();
					Uri mobileUri = Uri.withAppendedPath(newPersonUri, People.Phones.CONTENT_DIRECTORY);
					mobileValues.put(People.Phones.NUMBER, mTel);
					mobileValues.put(People.Phones.TYPE, People.Phones.TYPE_MOBILE);
					getContentResolver().insert(mobileUri, mobileValues);
				}
				
				ContentValues emailValues = new ContentValues();
				Uri emailUri = Uri.withAppendedPath(newPersonUri, People.ContactMethods.CONTENT_DIRECTORY);
				emailValues.put(People.ContactMethods.KIND, Contacts.KIND_EMAIL);
				emailValues.put(People.ContactMethods.TYPE, People.ContactMethods.TYPE_HOME);
				emailValues.put(People.ContactMethods.DATA, mEmail);
				getContentResolver().insert(emailUri, emailValues);
				
				ContentValues addressValues = new ContentValues();
				Uri addressUri = Uri.withAppendedPath(newPersonUri, People.ContactMethods.CONTENT_DIRECTORY);
				addressValues.put(People.ContactMethods.KIND, Contacts.KIND_POSTAL);
				addressValues.put(People.ContactMethods.TYPE, People.ContactMethods.TYPE_HOME);
				addressValues.put(People.ContactMethods.DATA, mAddress);
				getContentResolver().insert(addressUri, addressValues);
				
				mCheckBuilder.setTitle(getString(SPEnv.getResourceId(this, "string", "poi_person_message")));
				mCheckBuilder.show();
			}
			return true;
		case MENU_EMAIL:
			String emailName;
			try {
				emailName = mResult.getString("email");
			} catch (JSONException e) {
				emailName = "test@mail.example";
			}
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			// The email item appears only when the record has an email, so getString normally
			// succeeds. The chooser then lists apps that can send to that address.
			emailIntent.setType("plain/text");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailName });
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			emailIntent.putExtra(Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(emailIntent, "MySendMail"));
			return true;
		case MENU_WEB:
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebUrl));
			startActivity(webIntent);
			return true;
		case MENU_TEL:
			String number = "tel:" + mTelNumber;
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
			startActivity(callIntent);
			return true;
		case MENU_EXIST:
			doPostNotExist();
			return true;
		case MENU_ERROR:
			doPostWrongPlace();
			return true;
		// Any other id is matched against the share menu. The plain-text share sends the name as
		// subject and phone plus address as text; social providers are created once on first use.
		default:
			// 5204: share
			if (item.getItemId() == SPEnv.getResourceId(this, "id", "menu_share_type_intent")) {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, mInfoName);
				i.putExtra(Intent.EXTRA_TEXT, mTel + mAddress);
				startActivity(Intent.createChooser(i, 
						getString(SPEnv.getResourceId(this, "string", "poi_share_chooser"))));
				return true;
			} else if (item.getItemId() == SPEnv.getResourceId(this, "id", "menu_share_facebook")) {
				if (mFacebook == null) {
					mFacebook = new SPFacebook(this);
					mFacebook.enableListeners();
				}
				// A provider post is queued only when the share menu was the one shown, otherwise
				// the item goes to the superclass.
				if (mContextMenu == CONTEXT_SHARE_TYPE) {
					mPoiFuncShare.post(new SocialPostRunnable("FB", 5204));
					return true;
				}
			} else if (item.getItemId() == SPEnv.getResourceId(this, "id", "menu_share_plurk")) {
				if (mPlurk == null) {
					mPlurk = new SPPlurk(this);
				}
				if (mContextMenu == CONTEXT_SHARE_TYPE) {
					mPoiFuncShare.post(new SocialPostRunnable("PK", 5204));
					return true;
				}
			} else if (item.getItemId() == SPEnv.getResourceId(this, "id", "menu_share_twitter")) {
				if (mTwitter == null) {
					mTwitter = new SPTwitter(this);
				}
				if (mContextMenu == CONTEXT_SHARE_TYPE) {
					mPoiFuncShare.post(new SocialPostRunnable("TT", 5204));
					return true;
				}
			} else if (item.getItemId() == SPEnv.getResourceId(this, "id", "menu_share_yahoo_digu")) {
				if (mYahoo == null) {
					mYahoo = new SPYahoo(this);
				}
				if (mContextMenu == CONTEXT_SHARE_TYPE) {
					mPoiFuncShare.post(new SocialPostRunnable("YD", 5204));
					return true;
				}
			}
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Dispatch compares by identity against the activity's provider fields, so a provider not held
	 * in one of them is ignored.
	 */
	private void addPost(SPSocialProvider provider) {
		if (provider == mFacebook) {
			addFacebookPost();
		} else if (provider == mPlurk) {
			addPlurkPost();
		} else if (provider == mTwitter) {
			addTwitterPost();
		} else if (provider == mYahoo) {
			addYahooDiguPost();
		}
	}
	
	private void addFacebookPost() {
		Bundle params = new Bundle();
		final String MSG = "msg";
		final String IMG_SRC = "img_src";
		final String IMG_LINK = "img_link";
		
		// Defaults are built from the record: web URL, name, address as caption, phone as
		// description, and a 90x90 static map image centred on the place.
		String url = mWebUrl == null ? "" : mWebUrl;
		String name = mInfoName;
		String caption = mAddress;
		String desc = mTel;
		SPLatLng ll = SPLatLng.fromGeoPoint(new GeoPoint(mLat, mLng));
		String imgSrc = String.format("http://maps.google.com/maps/api/staticmap?center="
				+ "%s,%s&size=90x90&zoom=14&markers=color:red"
				+ "|label:|%s,%s&language=zh-TW&sensor=false",
				ll.lat, ll.lng, ll.lat, ll.lng);
		String imgLink = String.format("http://maps.google.com.tw/maps?ll=%s,%s", ll.lat, ll.lng);
		String attachment = String.format("{\"name\":\"%s\",\"href\":\"%s\","
				+ "\"caption\":\"%s\",\"description\":\"%s\",\"media\":"
				+ "[{\"type\":\"image\",\"src\":\"%s\",\"href\":\"%s\"}]}",
				name, url, caption, desc, imgSrc, imgLink);
		String prompt = getString(SPEnv.getResourceId(this, "string", "social_message_prompt"));
		String message = "";
		String alinks = "[{\"text\":\"Visit Homepage\","
				+ "\"href\":\"http://homepage.example\"}]";
		
		// A posts.fb_post object overrides each field it contains and rebuilds the attachment. Its
		// link_title replaces the default action link text, paired with the resulting URL.
		JSONObject jo = mResult.optJSONObject("posts");
		if (jo != null) {
			jo = jo.optJSONObject("fb_post");
			if (jo != null) {
				url = jo.optString("link", url);
				name = jo.optString("name", name);
				caption = jo.optString("title", caption);
				desc = jo.optString("content", desc);
				message = jo.optString(MSG, "");
				String src = jo.optString(IMG_SRC);
				if (src.length() != 0) {
					imgSrc = src;
				}
				String href = jo.optString(IMG_LINK);
				if (href.length() != 0) {
					imgLink = href;
				}
				attachment = String.format("{\"name\":\"%s\",\"href\":\"%s\","
					+ "\"caption\":\"%s\",\"description\":\"%s\",\"media\":"
					+ "[{\"type\":\"image\",\"src\":\"%s\",\"href\":\"%s\"}]}",
					name, url, caption, desc, imgSrc, imgLink);
				String actions_name = jo.optString("link_title");
				alinks = String.format("[{\"text\":\"%s\",\"href\":\"%s\"}]",
						actions_name, url);
			}
		}
		
		params.putString("user_message_prompt", prompt);
		params.putString("message", message);
		params.putString("attachment", attachment);
		params.putString("action_links", alinks);
		mFacebook.addPost(params);
	}

	/**
	 * The status text is name, phone and address joined by commas. A posts.sns_post object
	 * replaces it with its title and link on two lines.
	 */
	private String getPostStatus() {
		String content = "";
		JSONObject jo = mResult.optJSONObject("posts");
		content = String.format("%s, %s, %s",
				mInfoName, mTel, mAddress);
		
		if (jo != null) {
			jo = jo.optJSONObject("sns_post");
			if (jo != null) {
				content = String.format("%s\n%s",
						jo.optString("title"), 
						jo.optString("link"));
			}			
		}
		
		return content;
	}
	
	private void addTwitterPost() {
		Bundle params = new Bundle();
		String content = getPostStatus();
		params.putString("status", content);
		mTwitter.addPost(params);
	}
	
	private void addPlurkPost() {
		Bundle params = new Bundle();
		String content = getPostStatus();
		params.putString("content", content);
		mPlurk.addPost(params);
	}
	
	private void addYahooDiguPost() {
		Bundle params = new Bundle();
		String content = getPostStatus();
		params.putString("status", content);
		params.putInt("type", 3);
		mYahoo.addPost(params);
	}
	
	/**
	 * Binds the map and zoom controls. Offline, the map stays hidden and no location overlay is
	 * created, so code elsewhere checks mMyLocationOverlay for null.
	 */
	private void findViews() {
		mMapView = (MapView) findViewById(SPEnv.getResourceId(this, "id", "poi_map"));
		mMapController = mMapView.getController();
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		
		mZoomGroup = (LinearLayout) findViewById(SPEnv.getResourceId(this, "id", "zoom"));
		mZoomIn = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_in"));
		mZoomOut = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_out"));
		
		if (mIsOffline) {
			mMapView.setVisibility(View.INVISIBLE);
			mZoomGroup.setVisibility(View.INVISIBLE);
		} else {
			mZoomIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mZoomIn.setSelected(true);

					try {
						System.gc();
						boolean b = mMapController.zoomIn();
						// Zoom in is dimmed and disabled when the controller refuses or the top
						// level is reached, and zoom out is re-enabled, since the map can now move
						// back.
						if (b == false || mMapView.getZoomLevel() == mMapView.getMaxZoomLevel()) {
							Drawable d = mZoomIn.getDrawable();
							d.setAlpha(175);
							mZoomIn.setImageDrawable(d);
							mZoomIn.setEnabled(false);
						}
						if (mZoomOut.isEnabled() == false) {
							Drawable d = mZoomOut.getDrawable();
							d.setAlpha(255);
							mZoomOut.setImageDrawable(d);
							mZoomOut.setEnabled(true);
						}
						System.gc();
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {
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
						// Zoom out stops at level 1 and then re-enables zoom in in the same way.
						if (b == false || mMapView.getZoomLevel() == 1) {
							Drawable d = mZoomOut.getDrawable();
							d.setAlpha(175);
							mZoomOut.setImageDrawable(d);
							mZoomOut.setEnabled(false);
						}
						if (mZoomIn.isEnabled() == false) {
							Drawable d = mZoomIn.getDrawable();
							d.setAlpha(255);
							mZoomIn.setImageDrawable(d);
							mZoomIn.setEnabled(true);
						}
						System.gc();
					} catch (OutOfMemoryError e) {
					} catch (Exception e) {
					}
				}
			});	
			mMyLocationOverlay = new SPMyLocationOverlay(this, mMapView);
		}
	}
	
	/**
	 * Adds the search's map_extra points once, and only while the overlay is empty. Each point
	 * widens mBounds and uses its own PNG marker when that file exists.
	 */
	private void setExtraOverlays() {
		if (mExtraItemizedOverlay.size() <= 0) {
			JSONObject jo = mSearch.getResultJson();
			JSONArray extraPoints = jo.optJSONArray("map_extra");
			if (extraPoints != null) {
				int n = extraPoints.length();
				for (int i = 0; i < n; i++) {
					JSONObject o = extraPoints.optJSONObject(i);
					if (o != null) {
						// Extra points use the lat and longt keys and get a snippet of distance
						// text, a dash and the address.
						int lat = (int) (o.optDouble("lat") * 1e6);
						int lng = (int) (o.optDouble("longt") * 1e6);
						String name = o.optString("name");
						GeoPoint point = new GeoPoint(lat, lng);
						int distance = (int) SPUtil.distance(
								mSrchLatLng, 
								SPLatLng.fromGeoPoint(point));
						String addr = o.optString("address");
						OverlayItem overlayItem = new OverlayItem(point, name, 
								String.format("%s - %s", SPUtil.distanceTextUnit(distance), addr));
						mBounds.shrink(point);
						String iconName = o.optString("img");
						if (iconName != null && iconName.length() > 0) {
							String filepath = SPEnv.APP_DATA_FILES_PATH
									+ File.separator
									+ iconName
									+ ".png";
							if (SPFile.fileExists(filepath)) {
								Drawable d = SPMapItemizedOverlay.setBoundCenterBottom(
										SPUtil.decodeBitmapDrawable(this, filepath));
								overlayItem.setMarker(d);
							}
						}
						mExtraItemizedOverlay.postAddOverlay(overlayItem);
					}
				}
				mExtraItemizedOverlay.doPopulate();
				mMapView.getOverlays().add(mExtraItemizedOverlay);
			}			
		}
	}
	
	/**
	 * The start point is the last known device location, or a clone of the search point when there
	 * is none. A clone is used because doLocationChanged later edits mFromLatLng in place.
	 */
	private void setupMap() {
		SPNearbySearch ns = SPNearbySearch.getInstance();
		mFromLocation = mLocationControl.getLocation();
        if (mFromLocation == null) {
        	mFromLatLng = mSrchLatLng.clone();
        } else {
        	mFromLatLng = new SPLatLng(
        			mFromLocation.getLatitude(),
        			mFromLocation.getLongitude());
	    }
		
		// Offline mode returns after setting the start point, so routing and location updates
		// still have a start while no overlay is built.
		if(mIsOffline) {
			return;
		}		

		mMapController.setCenter(new GeoPoint(mLat, mLng));
		
        List<Overlay> overlays = mMapView.getOverlays();
        Drawable markerIcon = SPMapItemizedOverlay.setBoundCenter(getResources().getDrawable(
				SPEnv.getResourceId(this, "drawable", "map_aspect")));
        markerIcon.setDither(false);
        // The aspect overlay sits at the start point, and doLocationChanged moves it as fixes
        // arrive.
        mAspectOverlay = new SPAspectOverlay(this, mMapView, 
        		mFromLatLng.toGeoPoint(), markerIcon);
        overlays.add(mAspectOverlay);
        overlays.add(mMyLocationOverlay);
        
        // The extra overlay exists only when the map_extra drawable loads. The overlay tap
        // handlers call it on every tap, so those taps assume this step succeeded.
        Drawable marker = getResources().getDrawable(SPEnv.getResourceId(this, "drawable", "map_extra"));
        if (marker != null) {
			mExtraItemizedOverlay = new ExtraItemizedOverlay(marker, this, mMapView);
			setExtraOverlays();
        }
        
		marker = getResources().getDrawable(
				SPEnv.getResourceId(this, "drawable", "locate"));
		mQryItemizedOverlay = new POIItemizedOverlay(marker, this, mMapView);

		String title = getString(SPEnv.getResourceId(this, "string", "search_location_title"));
		// The search marker's title gets a note in parentheses: the transient note for a transient
		// location, or the position label when the location type is 1.
		if (ns.isTransientLocation()) {
			title += String.format("(%s)", ns.getTransientNote());			
		} else if (ns.getLocationType() == 1) {
			title += String.format("(%s)", getString(SPEnv.getResourceId(this, "string", "pref_tabspec_position")));
		}
		mQryItemizedOverlay.addOverlay(new OverlayItem(mSrchLatLng.toGeoPoint(), title, ""));
		overlays.add(mQryItemizedOverlay);
		
		Drawable pin = getResources().getDrawable(
				SPEnv.getResourceId(this, "drawable", "poi_mrtmap"));
		if(mMarkerIcon != null) {
			marker = mMarkerIcon;
		} else {
			marker = getResources().getDrawable(SPEnv.getResourceId(this, "drawable", "map_pin_default"));
		}
		mPoiItemizedOverlay = new POIItemizedOverlay(marker, this, mMapView);
		mPoiItemizedOverlay.addOnClickListener();
		String fromText = getString(SPEnv.getResourceId(this, "string", "distance_far_from_search"));
		// For type 2, slot 0 becomes the place marker and slots 1 up to mCount-1 become exit
		// markers. Every slot widens the bounds, and the place's info window is opened by tapping
		// it.
		if(mType == 2) {
			OverlayItem overlayItem = new OverlayItem(mGeoPoints[0], mInfoGeoName[0],
					String.format("%s %s", fromText, SPUtil.distanceTextUnit(mDistance)));
			mBounds.shrink(mGeoPoints[0]);
			mPoiItemizedOverlay.addOverlay(overlayItem);
			overlays.add(mPoiItemizedOverlay);
			
			mMrtItemizedOverlay = new POIItemizedOverlay(pin, this, mMapView);
			mMrtItemizedOverlay.addOnClickListener();
			
			for(int i = 1; i < mCount; ++i) {
				int distance = (int) SPUtil.distance(
						mSrchLatLng, 
						SPLatLng.fromGeoPoint(mGeoPoints[i]));
				OverlayItem overlayItem1 = new OverlayItem(mGeoPoints[i], mInfoGeoName[i],
						String.format("%s %s", fromText, SPUtil.distanceTextUnit(distance)));
				mBounds.shrink(mGeoPoints[i]);
				mMrtItemizedOverlay.postAddOverlay(overlayItem1);
			}
			
			mMrtItemizedOverlay.doPopulate();
			overlays.add(mMrtItemizedOverlay);
			
			// The method returns early because the exit overlay was already added to the map just
			// above.
			this.mPoiItemizedOverlay.onTap(mGeoPoints[0], mMapView);
			return;
		} else if (mType != 4 && (mPoiPoints == null || mPoiPoints.length() <= 0)) {
			// Single-point records get one marker with the summary distance and have its info
			// window opened. Path records skip this, since their points are already in
			// mMrtItemizedOverlay.
			OverlayItem overlayItem = new OverlayItem(mGeoPoints[0], mInfoGeoName[0],
					String.format("%s %s", fromText, SPUtil.distanceTextUnit(mDistance)));
			mBounds.shrink(mGeoPoints[0]);
			mPoiItemizedOverlay.addOverlay(overlayItem);
			overlays.add(mPoiItemizedOverlay);
			this.mPoiItemizedOverlay.onTap(mGeoPoints[0], mMapView);
		}
		
		// Adds the numbered path overlay built in onCreate, placing it after the other overlays in
		// the map's list.
		if (mMrtItemizedOverlay != null) {
			overlays.add(mMrtItemizedOverlay);
		}
	}
	
	/**
	 * Fits the map to mBounds, then zooms out further until the place's distance from the search
	 * point fits within half the map width.
	 */
	private void zoomToBounds() {
		if (! mIsOffline) {
			int halfWidth = mMapView.getWidth() / 2;
			int distance = (int) SPUtil.distance(
					mSrchLatLng, 
					SPLatLng.fromGeoPoint(mGeoPoints[0]));
			// For location type 0, the device start point is added to the bounds so the user's
			// position stays in view.
			if (SPNearbySearch.getInstance().getLocationType() == 0) {
				mBounds.shrink(mFromLatLng.toGeoPoint());
			}
			Point maxp = mBounds.max();
		 	Point minp = mBounds.min();
		 	Point midp = mBounds.mid();
		 	// The bounds store latitude in x and longitude in y, both in microdegrees, so these
		 	// are the span arguments zoomToSpan expects.
		 	int latSpanE6 = Math.abs(maxp.x - minp.x);
			int lonSpanE6 = Math.abs(maxp.y - minp.y);
			this.mMapController.zoomToSpan(latSpanE6, lonSpanE6);

			int zoom = mMapView.getZoomLevel();
			
			// Each pass lowers zoom by one while the distance, in equator pixels, exceeds half the
			// width. Setting zoom to 0 ends the loop, which also stops on reaching level 0.
			do {
				Projection pj = mMapView.getProjection();
				float pixels = pj.metersToEquatorPixels(distance);
				if (pixels > halfWidth) {
					mMapController.setZoom(--zoom);
				} else {
					zoom = 0;
				}
			} while(zoom > 0);
			this.mMapController.animateTo(new GeoPoint(midp.x, midp.y));
			if (mMapView.getZoomLevel() == mMapView.getMaxZoomLevel()) {
				Drawable d = mZoomIn.getDrawable();
				d.setAlpha(175);
				mZoomIn.setImageDrawable(d);
				mZoomIn.setEnabled(false);
			}
		}
	}

	/**
	 * Writes one slot of the parallel point and name arrays; index must be below the array length
	 * chosen in onCreate.
	 */
	public void setupPoint(int lat, int lng, String name, int index) {
		mGeoPoints[index] = new GeoPoint(lat, lng);
		mInfoGeoName[index] = name;
	}

	/**
	 * Asks for confirmation first. With an OAuth intent it queues a 5201 social post; without one
	 * it stores the favorite locally, keyed by mUid, and reports when that uid is already saved.
	 */
	private void infoFavBtn(final String intent) {
		final AlertDialog.Builder showbuilder = new AlertDialog.Builder(this);
		showbuilder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_fav_message")));
		showbuilder.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (intent != null) {
							// 5201: add favorite
							mPoiFuncShare.post(new SocialPostRunnable(intent, 5201));
						} else {
							SPDbAdapter favDB = new SPDbAdapter(SPPOIBasicInfoPane.this);
							if (favDB.existsFavorite(mUid)) {
								mCheckBuilder.setTitle(getString(SPEnv.getResourceId(SPPOIBasicInfoPane.this, "string",
										"poi_fav_exist")));
								mCheckBuilder.setMessage(null);
								mCheckBuilder.show();
							} else {
								// The favorite's service id is the record's favorite_id when set,
								// else mServiceId. Coordinates go back to degrees as floats.
								String sid = mResult.optString("favorite_id");
								favDB.insertFavorite(
										sid.length() == 0 ? 
											mServiceId : sid, 
										mUid, 
										mInfoName, 
										(float)(mLat / 1E6), 
										(float)(mLng / 1E6), 
										mAddress, 
										mType);
								mCheckBuilder.setTitle(getString(SPEnv.getResourceId(SPPOIBasicInfoPane.this, "string",
										"poi_fav_success")));
								mCheckBuilder.setMessage(null);
								mCheckBuilder.show();
							}
						}						
					}
				});
		showbuilder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = showbuilder.create();
		alert.show();
	}

	/**
	 * After confirmation, the map is shown if hidden and a route search starts from the search
	 * location (location type 1) or from the device start point, ending at the place.
	 */
	private void infoRouteBtn() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_route")));
		builder.setPositiveButton(getString(android.R.string.ok), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Open map view 
						if (mMapView.getVisibility() == View.INVISIBLE) {
							mTopMap.performClick();
						}

						SPNearbySearch ns = SPNearbySearch.getInstance();
						
						if (ns.getLocationType() == 1) {
							mRouteStart = ns.getLocation();
						} else {
							// A new object is made so later location updates, which edit
							// mFromLatLng in place, do not move the route start.
							mRouteStart = new SPLatLng(
									mFromLatLng.lat,
									mFromLatLng.lng);							
						}
						
						double fromLat = mRouteStart.lat;
						double fromLon = mRouteStart.lng;
						double toLat = mLat / 1E6;
						double toLon = mLng / 1E6;
						
						doRouteDirection(fromLat, fromLon, toLat, toLon);
					}
				});
		builder.setNegativeButton(getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Unless the preference is turned off (it defaults to on), the user confirms before leaving
	 * for the web search.
	 */
	private void infoWebBtn() {
		if (SPConfig.getPreferenceBoolean(this, "pref_search_result_alert", true)) {
			final AlertDialog.Builder showbuilder = new AlertDialog.Builder(this);
			showbuilder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_google")));
			showbuilder.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							startWebSearch();
						}
					});
			showbuilder.setNegativeButton(getString(android.R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog alert = showbuilder.create();
			alert.show();
		} else {
			startWebSearch();
		}
	}
	
	/**
	 * Hook that may rewrite the web search URL. Returning null cancels the search, because
	 * startWebSearch only starts the activity for a non-null URL.
	 */
	protected String beforeStartWebSearch(String url) {
		return url;
	}
	
	private void startWebSearch() {
		Intent i = new Intent(SPPOIBasicInfoPane.this,
				((SPApp)getApplication()).getActivityPaneClass(5));
		i.putExtra("moreurl", false);
		i.putExtra("search", false);
		i.putExtra("title", mInfoName);

		// The record's googleSearch URL is used as it is. Otherwise the name and county are UTF-8
		// URL-encoded into a search query, so a space becomes a plus sign.
		String url = mResult.optString("googleSearch");
		if (url.length() == 0) {
			url = mInfoName + " " + mCounty;
			try {
				url = URLEncoder.encode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			url = String.format("http://www.google.com/m/search?q=%s", url);
		}
		
		url = beforeStartWebSearch(url);
		if (url != null) {
			i.putExtra("url", url);
			startActivity(i);			
		}
	}

	/**
	 * Each helper returns null for ids it does not own, so the first non-null dialog wins. Only
	 * when none claims the id does the link-out dialog get built here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = mPostFeedbackDialogImpl.createDialog(id);
		
		if (dialog == null) {
			dialog = mRouteSearchDialogImpl.createDialog(id);
		}
		
		if (dialog == null) {
			dialog = mDownloadDialogImpl.createDialog(id);
		}
		
		if (dialog == null) {
			dialog = createOAuthDialog(id, null);
		}
		
        if (dialog == null) {
        	switch (id) {
        	case LINK_OUT_DIALOG_ID:
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(SPEnv.getResourceId(this, "string", "web_link_open_browser")));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	Intent i = new Intent(Intent.ACTION_VIEW,
										mClient.getLinkOutUri());
								startActivity(i);
                            }
                        });
                builder.setNegativeButton(getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	dialog.cancel();
                            }
                        });
                dialog = builder.create();
        		break;
        	default:
        		dialog = null;
        	}
        }
        
        return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Every helper gets the prepare call and is left to act only on its own ids.
		mPostFeedbackDialogImpl.prepareDialog(id, dialog);
		mRouteSearchDialogImpl.prepareDialog(id, dialog);
		mDownloadDialogImpl.prepareDialog(id, dialog);
		super.prepareOAuthDialog(id, dialog);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When the application allows screenshots, one is taken of the window each time the
		// options menu is prepared.
		if (((SPApp) getApplication()).isScreenshotAvailable()) {
			SPUtil.screenshot(this, getWindow().peekDecorView());
		}
		return super.onPrepareOptionsMenu(menu);
	}	
	
	/**
	 * Runs once the feedback helper finishes posting an error report, and shows the success notice
	 * with the title cleared.
	 */
	@Override
	public boolean searchReturned() {
		mCheckBuilder.setTitle(null);
		mCheckBuilder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_error_success")));
		mCheckBuilder.show();
		return true;
	}
	
	private InputStream getConnection(String url) {
		InputStream is = null;
		try {
			URLConnection conn = new URL(url).openConnection();
			is = conn.getInputStream();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return is;
	}
	
	/**
	 * Marker overlay used for the place, its exits or path points, and the search location. It
	 * reads and updates the owning activity through getContext.
	 */
	static class POIItemizedOverlay extends SPMapItemizedOverlay {
		private final static String TAG = POIItemizedOverlay.class.getSimpleName();
		private final static boolean LOCAL_LOGD = false;
		
		private String mDistance;
		int mMoreFlag;

		/**
		 * The context must be this activity, and mSrchLatLng must already be set, because the
		 * search location is passed to the base overlay.
		 */
		public POIItemizedOverlay(Drawable defaultMarker, Context context, 
				MapView mapView) {
			super(defaultMarker, context, mapView, 
					((SPPOIBasicInfoPane)context).mSrchLatLng);
		}
		
		/**
		 * On press, non-exit records show the item's value as the title and raise the info strip.
		 * Every record shows phone and address in the top text.
		 */
		@Override
		public void addOnClickListener() {
			this.setOnClickListener(new SPMapItemizedOverlay.OnClickListener() {				
				@Override
				public boolean onPress(int index) {
					SPPOIBasicInfoPane activity = (SPPOIBasicInfoPane)getContext();
					
					String content = activity.mAddress;
					
					if (activity.mTel.length() != 0) {
						content = String.format("%s\n", activity.mTel) + content;
					}
					
					if (activity.mType != 2) {
						activity.mPoiTitle.setText(getValue(index));
						activity.mUpMore.performClick();
					}
					activity.mTopText.setText(content);	
					return true;
				}
			});
		}

		/**
		 * Opening one overlay's info window closes the others first. The extra overlay is always
		 * closed, and the exit overlay is closed only when it is in use.
		 */
		@Override
		protected boolean onTap(int index) {
			SPPOIBasicInfoPane activity = (SPPOIBasicInfoPane) getContext();
			
			SPMapItemizedOverlay poiItemizedOverlay = activity.mPoiItemizedOverlay;
			SPMapItemizedOverlay mrtItemizedOverlay = activity.mMrtItemizedOverlay;
			SPMapItemizedOverlay qryItemizedOverlay = activity.mQryItemizedOverlay;
			
			int type = activity.mType;
			
			activity.mExtraItemizedOverlay.hideInfoWindow();
			if (this == poiItemizedOverlay) {
				if (type == 2 || type == 4) {
					mrtItemizedOverlay.hideInfoWindow();
				}
				qryItemizedOverlay.hideInfoWindow();
			} else if (this == mrtItemizedOverlay) {
				poiItemizedOverlay.hideInfoWindow();
				qryItemizedOverlay.hideInfoWindow();
			} else {
				poiItemizedOverlay.hideInfoWindow();
				if(mrtItemizedOverlay != null && mrtItemizedOverlay.size() > 0) {
					mrtItemizedOverlay.hideInfoWindow();
				}
			}
			
			super.onTap(index);
			
			// detail_flag is read from the record on every tap, and the more indicator appears
			// only for type 3 records.
			mMoreFlag = activity.mResult.optInt("detail_flag");
			if(mMoreFlag == MORE_FLAG_TRUE && type == 3) {
				setMoreIndicatorVisibility(View.VISIBLE);
			}

			return true;
		}
		
		@Override
		public MapController getMapController() {
			return ((SPPOIBasicInfoPane)getContext()).mMapController;
		}

		/**
		 * One field holds the snippet for all items, so getSnippet returns the last value passed
		 * to setSnippet whatever the index.
		 */
		@Override
		protected String getSnippet(int i) {
			return mDistance;
		}

		@Override
		protected void setSnippet(int i, String snippet) {
			mDistance = snippet;
		}
	}
	
	/**
	 * Overlay for the map_extra points. It has no press handling, and its taps close the place,
	 * exit and search-location windows before opening its own.
	 */
	public static class ExtraItemizedOverlay extends SPMapItemizedOverlay {
		
		private final static String TAG = ExtraItemizedOverlay.class.getSimpleName();
		private final static boolean LOCAL_LOGD = false;
		
		public ExtraItemizedOverlay(Drawable defaultMarker, 
				Context context, MapView mapView) {
			super(defaultMarker, context, mapView, 
					((SPPOIBasicInfoPane)context).mSrchLatLng);
		}

		@Override
		protected boolean onTap(int index) {
			SPPOIBasicInfoPane activity = (SPPOIBasicInfoPane) getContext();
			
			activity.mPoiItemizedOverlay.hideInfoWindow();
			if (activity.mMrtItemizedOverlay != null) {
				activity.mMrtItemizedOverlay.hideInfoWindow();
			}
			activity.mQryItemizedOverlay.hideInfoWindow();
			return super.onTap(index);
		}
		
		@Override
		public MapController getMapController() {
			return ((SPPOIBasicInfoPane)getContext()).mMapController;
		}
		
		@Override
		public void addOnClickListener() {
			// Don't implement onClick
		}		
	}

	/**
	 * Draws a route or path as a line of arrows moving along it. The polyline is recomputed from
	 * GeoPoints on every draw so it follows panning and zooming.
	 */
	public static class DirectionMapOverlay extends Overlay {
		ArrayList<GeoPoint> mPoints;
		private int mColor = 0xFFFF00FF;

		private Paint mPaint;
		private float mPhase;
		private Path mDash;

		/**
		 * Each road.route entry holds longitude at index 0 and latitude at index 1, so the two are
		 * swapped into GeoPoint order. An empty route leaves the overlay without points and
		 * unstyled.
		 */
		public DirectionMapOverlay(SPRoad road, MapView mv) {
			if (road.route.length > 0) {
				mPoints = new ArrayList<GeoPoint>();
				for (int i = 0; i < road.route.length; i++) {
					mPoints.add(new GeoPoint(
							(int)(road.route[i][1] * 1E6), 
							(int)(road.route[i][0] * 1E6)));				
				}
				init(mv);
			}
		}
		
		/**
		 * An empty point list leaves the overlay uninitialised. Otherwise the given colour
		 * replaces the default stroke colour.
		 */
		public DirectionMapOverlay(ArrayList<GeoPoint> points, MapView mv, int color) {			
			if (points.size() > 0) {
				mColor = color;
				mPoints = points;
				init(mv);
			}
		}
		
		/**
		 * Pans to the midpoint of the first and last points; for example, latitudes 25000000 and
		 * 25100000 give 25050000. It also builds the 8-pixel stroke paint and the arrow shape.
		 */
		private void init(MapView mv) {
			int size = mPoints.size();
			GeoPoint firstGP = mPoints.get(0);
			GeoPoint lastGP = mPoints.get(size - 1);

			int moveToLat = firstGP.getLatitudeE6() + ((lastGP.getLatitudeE6() - firstGP
					.getLatitudeE6()) / 2);
			int moveToLong = firstGP.getLongitudeE6()
					+ ((lastGP.getLongitudeE6() - firstGP.getLongitudeE6()) / 2);
			GeoPoint moveTo = new GeoPoint(moveToLat, moveToLong);
			MapController mapController = mv.getController();
			mapController.animateTo(moveTo);

			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(8);
			mPaint.setColor(mColor);

			mDash = makePathDash();
		}

		/**
		 * Points are projected with the current projection each time; the first point starts the
		 * path and the rest are joined by straight segments.
		 */
		private Path makePath(MapView mv) {
			Path p = new Path();

			Point point = new Point();
			Projection proj = mv.getProjection();

			if (mPoints != null) {
				for (int i = 0; i < mPoints.size(); i++) {

					proj.toPixels(mPoints.get(i), point);
					int x2 = point.x;
					int y2 = point.y;
					if (i == 0) {
						p.moveTo(x2, y2);
					} else if (i > 0) {
						p.lineTo(x2, y2);
					}
				}
				return p;
			} else {
				return p;
			}
		}

		/**
		 * Arrow stamp 12 pixels long and 8 pixels high, pointing along the path.
		 * PathDashPathEffect repeats it every 16 pixels.
		 */
		private Path makePathDash() {
			Path p = new Path();
			p.moveTo(4, 0);
			p.lineTo(0, -4);
			p.lineTo(8, -4);
			p.lineTo(12, 0);
			p.lineTo(8, 4);
			p.lineTo(0, 4);
			return p;
		}

		/**
		 * Drawing happens only in the shadow pass. Each draw lowers the phase by one so the arrows
		 * shift a pixel along the route, and CornerPathEffect rounds the bends.
		 */
		public boolean draw(Canvas canvas, MapView mv, boolean shadow,
				long when) {
			boolean result = false;
			if (shadow == false) {
				result = false;
			} else {
				super.draw(canvas, mv, shadow);
				ComposePathEffect effect = new ComposePathEffect(new PathDashPathEffect(mDash,
						16, mPhase, PathDashPathEffect.Style.ROTATE),
						new CornerPathEffect(10));

				mPhase -= 1;
				mPaint.setPathEffect(effect);

				canvas.drawPath(makePath(mv), mPaint);
				result = true;
			}
			return result;
		}

		public void drawPath(MapView mv, Canvas canvas) {
			SPLatLng poi = SPNearbySearch.getInstance().getLocation();
			double nowLat = poi.lat;
			double nowLongt = poi.lng;

			Paint paint = new Paint();
			paint.setColor(Color.GREEN);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(7);

			Path p = new Path();
			Point point = new Point();

			int x1 = (int) (1E6 * nowLat);
			int y1 = (int) (1E6 * nowLongt);
			GeoPoint GeoP = new GeoPoint(x1, y1);
			Projection proj = mv.getProjection();
			proj.toPixels(GeoP, point);
			int x = point.x;
			int y = point.y;
			p.moveTo(point.x, point.y);

			if (mPoints != null) {
				for (int i = 0; i < mPoints.size(); i++) {

					proj.toPixels(mPoints.get(i), point);
					int x2 = point.x;
					int y2 = point.y;
					if (i > 0) {
						p.lineTo(x2, y2);
					}
				}
				canvas.drawPath(p, paint);
			}

		}

	}
	
	/**
	 * GPS and network fixes are handled the same way: the newest fix from either source becomes
	 * the start point.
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
	 * mFromLatLng is edited in place, so anything holding that object sees the new position, and
	 * the aspect overlay is moved when it exists.
	 */
	private void doLocationChanged() {
		mFromLatLng.lat = mFromLocation.getLatitude();
		mFromLatLng.lng = mFromLocation.getLongitude();
		if (mAspectOverlay != null) {
			mAspectOverlay.setViewPoint(mFromLatLng.toGeoPoint());
		}
	}	
	
	/**
	 * One-shot listener: it removes itself from the provider, then shows the given success or fail
	 * string, or the generic post string when the id is 0.
	 */
	private class OAuthPostListenerImpl implements SPSocialProvider.OAuthPostListener {
		
		private SPSocialProvider mProvider;
		private int mSuccessId;
		private int mFailId;
		
		public OAuthPostListenerImpl(SPSocialProvider provider, int success, int fail) {
			mProvider = provider;
			mSuccessId = success;
			mFailId = fail;
		}

		@Override
		public void onOAuthPostSuccess() {
			mProvider.removeOAuthPostListener();
			Toast.makeText(
					SPPOIBasicInfoPane.this,
					getString(
							mSuccessId > 0 ?
								mSuccessId :
								SPEnv.getResourceId(SPPOIBasicInfoPane.this, "string", "social_post_success")),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onOAuthPostFail() {
			mProvider.removeOAuthPostListener();
			Toast.makeText(
					SPPOIBasicInfoPane.this,
					getString(
							mFailId > 0 ? 
								mFailId :
								SPEnv.getResourceId(SPPOIBasicInfoPane.this, "string", "social_post_fail")),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The OAuth intent and action are set when the runnable is constructed, not when it runs, so
	 * the last one constructed decides what doItemClick sees.
	 */
	private class SocialPostRunnable implements Runnable {
		
		public SocialPostRunnable(String intent, int action) {
			setOAuthIntent(intent);
			setOAuthAction(action);
		}
		
		@Override
		public void run() {
			doItemClick(false);
        }
		
	}

	/**
	 * Detaches the listener and cancels the thumbnail task, so no late progress update touches
	 * views of a stopped activity.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mAsyncHttp != null) {
			mAsyncHttp.setAsyncHttpListener(null);
			mAsyncHttp.cancel(true);
		}
	}
}
