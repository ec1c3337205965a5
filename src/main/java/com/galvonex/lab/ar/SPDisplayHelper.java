/*
 * Drives an augmented-reality overlay on an Activity. In search mode it spreads one info window
 * per data item across a band wider than the screen, slides that band with the device heading, and
 * plots the items on a radar. In direction mode it turns a pointer toward the adapter's first
 * item. Callers construct it (which loads the info window templates), call
 * initBeforeSetContentView before setContentView, call initAfterSetContentView to inflate and bind
 * the views, then call setAdapter, whose posted runnable derives band geometry, radar points,
 * per-item window positions and the first page. Sensor callbacks reach orientationChanged, which
 * queues handler message 3 so updateInfoWindowPositions moves the windows on the handler's thread;
 * location callbacks refresh the adapter and recompute positions. Per-item arrays are indexed by
 * item, with the optional extra item appended last, and the mPageChanging flag keeps page changes
 * and data refreshes from overlapping.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvonex.lab.ar.adapter.SPBaseAdapter;
import com.galvonex.lab.ar.adapter.SPJSONAdapter;
import com.galvonex.lab.ar.adapter.SPJSONExtraAdapter;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the orientation callback in startOrientationListener and as the GPS and
 * network callback in startLocationListener, so those controls call back into this instance.
 */
public class SPDisplayHelper extends SPARDisplay implements
        SPScreenshot.SnapManager,
        SPLocationControl.LocationChangedCallback,
        SPSensorControl.OrientationChangedCallback {

    private static final String TAG = SPDisplayHelper.class.getSimpleName();

    /**
     * Display modes passed to initAfterSetContentView; the mode picks the ar_search or
     * ar_direction layout and the branch taken in setAdapter and orientationChanged.
     */
    public static final int TYPE_SEARCH = 0;
    public static final int TYPE_DIRECTION = 1;

    /**
     * Fallback template key, used when an item's style is empty or has no template; the
     * constructor also reads this template's frame to set frameWidth and frameHeight.
     */
    protected static final String DEFAULT_STYLE_ID = "android";

    /**
     * Keys inside a template's title or distance box; position and size values go through
     * SPUtil.convert2Pixel, and an empty x value hides that text view.
     */
    protected static final String BOX_WIDTH = "width";
    protected static final String BOX_HEIGHT = "height";
    protected static final String BOX_X = "x";
    protected static final String BOX_Y = "y";
    protected static final String BOX_FONT_SIZE = "fontsize";
    protected static final String BOX_FONT_COLOR = "fontcolor";

    /**
     * Top-level keys of one template: frame and logo hold image names, title and distance hold box
     * objects.
     */
    protected static final String STYLE_FRAME = "frame";
    protected static final String STYLE_LOGO = "logo";
    protected static final String STYLE_TITLE = "title";
    protected static final String STYLE_DISTANCE = "distance";

    /**
     * Feature switches read throughout with optBoolean, so an absent key counts as false.
     */
    protected JSONObject mGlobalConfig;
    /**
     * Templates keyed by style id; null when none of the three template sources could be parsed.
     */
    protected JSONObject mInfoTemplates;
    /**
     * Frame drawables cached by style id, filled lazily in updateInfoWindows; logos are not
     * cached.
     */
    protected Map<String, Drawable> mFrameDrawables = new HashMap<String, Drawable>();
    /**
     * Style last applied to each item's window; a null or different entry makes updateInfoWindows
     * re-apply the whole template for that item.
     */
    protected String[] mInfoStyles;
    /**
     * Item index to the style that setInfoWindowStyle replaced, so the next call to
     * setInfoWindowStyle can restore it first.
     */
    private Map<Integer, String> pendingStyles = new HashMap<Integer, String>();
    /**
     * Intrinsic frame size per style, recorded the first time the style is applied;
     * updateInfoWindowPositions reads it to centre shrunk windows.
     */
    private Map<String, Point> styleSizes = new HashMap<String, Point>();

    private SPLocationControl locationControl;
    /**
     * Ids returned when registering callbacks, kept so the same callbacks can be removed; -1 until
     * registered.
     */
    private int orientationCallbackId = -1;
    private int gpsCallbackId = -1;
    private int networkCallbackId = -1;

    /**
     * Direction-mode state: userLatLng and poiLatLng are set only in setAdapter's direction
     * branch, so a null userLatLng routes onLocationUpdated to the search refresh path.
     */
    private Location lastLocation;
    private SPLatLng userLatLng;
    private SPLatLng poiLatLng;

    private View foregroundView;
    /**
     * A null tag means the one-time geometry setup in setAdapter has not run yet; the setup stores
     * 0 in it.
     */
    SPRealityView realityView;

    private int portraitLayoutRes;

    private View portraitView;
    private View displayView;
    private int displayType;
    /**
     * Holds the inflated info windows; their ids run from 1 to the window count and equal the slot
     * on the page plus one.
     */
    private FrameLayout infoGroup;

    protected SPCameraView mCamView;
    protected SPRadarView mRadarView;
    protected SPSensorControl mSensorControl;
    protected SPJSONAdapter mAdapter;
    protected JSONArray mAllWithExtraItems;

    /**
     * Indices of current-page items whose windows overlapped visibleRect at the last reposition,
     * excluding the extra item.
     */
    protected ArrayList<Integer> mVisualItems = new ArrayList<Integer>();
    protected String[] mArInfoTitles;
    protected String[] mArInfoDescs;
    /**
     * Scale factor per item, stored as 1 minus the shrink amount computed in computeInfoPositions.
     */
    protected float[] mArInfoShrinks;

    /**
     * Current page, starting at 1.
     */
    protected int mPage = 1;

    /**
     * Horizontal pixels per degree of heading, set to the portrait width divided by the radar fan
     * angle.
     */
    protected float mPixelPerDegree;
    /**
     * Latest heading from the sensor; -1 before the first reading.
     */
    protected float mAspect = -1;
    /**
     * Heading of the extra item, or -1 when there is no extra item.
     */
    private float extraAspect = -1;

    protected int mPortraitWidth;
    protected int mPortraitHeight;

    /**
     * Set only by the runnable posted from changeToLandscape and cleared by stopCamera;
     * restartCameraPreview does nothing while it is false.
     */
    private boolean cameraEnabled;
    private boolean orientationListening;
    private SPNaviFingerView fingerView;
    private TextView fingerTitle;
    private TextView fingerDesc;
    private float bearing;

    /**
     * Cleared when the event callback throws UnsupportedOperationException from
     * onVisualItemsChanged, which stops further visible-item reports.
     */
    protected boolean isOnVisualItemsChangedSupported = true;
    /**
     * Cleared before orientationChanged sends message 3 and set again when
     * updateInfoWindowPositions finishes, so orientationChanged keeps at most one reposition
     * queued.
     */
    private volatile boolean infoReady = true;
    /**
     * Set at the end of setAdapter's posted runnable; requestDisplayRotation does nothing until
     * then.
     */
    protected volatile boolean mInitialized = false;
    private boolean infoWindowsEnabled = true;
    /**
     * After this call, computeInfoPositions inflates no windows and updateInfoWindows writes each
     * chosen style into the item's "li" field instead of drawing it.
     */
    protected void emptyInfoWindows() {
        infoWindowsEnabled = false;
    }

    /**
     * Turned off by the constructor when this device appears in the matching stoplist.
     */
    private boolean bandPaddingEnabled = true;
    private boolean bandMarginEnabled = true;
    /**
     * While true, the animation refresh threads stop looping.
     */
    boolean paused;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * this helper. What codes: 1 restarts the camera preview, 0 reports a portrait display
     * failure, 2 re-applies styles without moving windows, 3 repositions the windows for the last
     * orientation.
     */
    final Handler displayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    restartCameraPreview();
                    break;
                case 0:
                    if (portraitCallback != null) {
                        portraitCallback.onPortraitDisplayFail();
                    }
                    break;
                case 2:
                    updateInfoWindows(true);
                    break;
                case 3:
                    // Senders of message 3 set or check lastOrientation first, because this case
                    // reads its heading and pitch.
                    updateInfoWindowPositions(lastOrientation[0], lastOrientation[1]);
                    break;
            }
        }
    };

    /**
     * Reopens the camera if it was closed and initialises preview parameters at the view's current
     * size, but only while the camera is enabled and its surface still exists.
     */
    private void restartCameraPreview() {
        if (cameraEnabled) {
            if (mCamView != null && !mCamView.isSurfaceDestroyed()) {
                if (mCamView.getCamera() == null) {
                    mCamView.openCamera(mCamView.getHolder());
                }
                if (!mCamView.isPreviewing()) {
                    mCamView.initParameters(mCamView.getWidth(), mCamView.getHeight());
                }
            }
        }
    }

    /**
     * The background area expressed in infoGroup coordinates: shifted by bandOffset and by the
     * background wrapper's padding; windows intersecting it count as visible.
     */
    private Rect visibleRect;
    private int originalWidth;
    private int originalHeight;
    private int bgWidth;
    private int bgHeight;
    private int bgPaddingLeft;
    private int bgPaddingTop;

    /**
     * Extra width added on each side of the screen so the window band spans 180 degrees. Example:
     * width 480 and a 60 degree fan give 8 px per degree, 1440 px for half a circle and an offset
     * of (1440 - 480) / 2 = 480.
     */
    int bandOffset;
    private float fanPixelWidth;
    private float halfCirclePixels;

    protected EventCallback mEventCallback;
    private DataAdapterCallback dataAdapterCallback;
    private PagingCallback pagingCallback;

    /**
     * Page controls exist only when frame_display.enable_page_control is set; otherwise these stay
     * null and the paging methods skip button updates.
     */
    private RelativeLayout pageControl;
    private ImageButton nearButton;
    private ImageButton farButton;
    private TextView pageUpText;
    private TextView pageDownText;
    /**
     * Half-open item range of the current page, counting the extra item, set by changePageData.
     */
    protected int mPageIndexFrom;
    protected int mPageIndexTo;

    /**
     * Bound only when enable_info_window_hint is set; a null hintUp skips all hint updates.
     */
    private TextView hintUp;
    private TextView hintDown;
    private TextView hintLateral;

    protected boolean mHasExtra;

    /**
     * Last sensor values; index 0 is used as the heading and index 1 as the pitch.
     */
    private float[] lastOrientation;

    /**
     * Base window position per item, computed by computeInfoPositions before the heading offset is
     * applied.
     */
    private Point[] infoPositions;
    /**
     * Size given to each inflated window layout: the portrait size plus bandOffset on both sides.
     */
    private int infoWidth;
    private int infoHeight;

    private SPCameraManager.PortraitDisplayCallback portraitCallback;

    // Guards against re-entrant page changes
    protected volatile boolean mPageChanging;

    /**
     * Takes the paging guard if it is free and reports whether it did; a caller that gets true
     * must either change the page, which releases the guard inside updateInfoWindows, or call
     * releasePaging.
     */
    protected boolean touchPaging() {
        boolean result = false;

        if (!mPageChanging) {
            result = true;
            mPageChanging = true;
        }

        return result;
    }

    protected void releasePaging() {
        mPageChanging = false;
    }

    protected boolean isPaging() {
        return mPageChanging;
    }

    /**
     * Intrinsic size of the default template's frame, read in the constructor;
     * computeInfoPositions uses frameHeight as the row height.
     */
    private int frameWidth;
    private int frameHeight;

    /**
     * From enable_search_result_refreshing; enables location-driven data refresh and the sorting
     * of visible items.
     */
    protected boolean mRefreshing;

    /**
     * First records the portrait size from realityView if it has been measured and the one-time
     * setup has not run yet; then, only when restartCamera is true, may switch to landscape and
     * restarts the camera.
     */
    public void changeToLandscape(boolean force, boolean restartCamera) {
        Point portraitSize = new Point(realityView.getWidth(), realityView.getHeight());
        if (portraitSize.x != 0 && portraitSize.y != 0 && realityView.getTag() == null) {
            // Stores the shorter side as width: a 1920x1080 or a 1080x1920 view both give width
            // 1080 and height 1920.
            if (portraitSize.x > portraitSize.y) {
                mPortraitWidth = portraitSize.y;
                mPortraitHeight = portraitSize.x;
            } else {
                mPortraitWidth = portraitSize.x;
                mPortraitHeight = portraitSize.y;
            }
        }

        if (restartCamera) {
            SPCameraManager manager = SPCameraManager.getInstance();
            // Rotates only when the camera manager cannot report camera orientation, portrait
            // display is off, or force is set.
            if (!manager.isCameraOrientationAvailable() || !manager.getPortraitDisplay() || force) {
                requestLandscape();
                ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (restartCamera) {
                // Posted to the camera view so it runs on the UI thread after the orientation
                // request; this is the only place that sets cameraEnabled to true.
                mCamView.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraEnabled = true;
                        restartCameraPreview();
                    }
                });
            }
        }
    }

    public void changeToLandscape() {
        changeToLandscape(false, true);
    }

    /**
     * Uses the same condition as changeToLandscape before forcing portrait.
     */
    public void changeToPortrait(boolean force) {
        SPCameraManager manager = SPCameraManager.getInstance();
        if (!manager.isCameraOrientationAvailable() || !manager.getPortraitDisplay() || force) {
            requestPortrait();
            ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void changeToPortrait() {
        changeToPortrait(false);
    }

    /**
     * Clearing cameraEnabled first keeps handler message 1 from reopening the camera after it is
     * closed.
     */
    public void stopCamera() {
        cameraEnabled = false;
        mCamView.closeCamera();
    }

    /**
     * Overrides the styles of the given item indices for the next update only. Arrays of unequal
     * length are ignored, and nothing happens before computeInfoPositions has created the style
     * arrays or when no templates were loaded.
     */
    public void setInfoWindowStyle(int[] indices, String[] styles) {
        if (mInfoStyles != null && mInfoTemplates != null) {
            int length = indices.length;
            if (length == styles.length) {
                boolean changed;

                // Restore the styles that were replaced by the previous call
                if (pendingStyles.size() > 0) {
                    // The saved styles are queued with the marker prefix so updateInfoWindows
                    // applies them once on its next run.
                    for (Integer index : pendingStyles.keySet()) {
                        String previous = pendingStyles.get(index);
                        mInfoStylesNext[index] = "$@$" + previous;
                    }
                    pendingStyles.clear();
                    changed = true;
                } else {
                    changed = false;
                }

                // Example: first call ([2], ["red"]) while item 2 shows "android" saves {2:
                // "android"} and queues "red"; a later call with empty arrays queues "android"
                // again for item 2 and clears the map.
                int styleCount = mInfoStyles.length;
                for (int i = 0; i < length; i++) {
                    String style = styles[i];
                    int index = indices[i];
                    // Skips indices at or past the item count and styles that have no template.
                    if (index < styleCount && mInfoTemplates.has(style)) {
                        String next = mInfoStylesNext[index];
                        // If a style is still queued for this index, that queued style (without
                        // its marker) is what gets restored later, not the applied one.
                        pendingStyles.put(index, next == null ? mInfoStyles[index] : next.replace("$@$", ""));
                        mInfoStylesNext[index] = "$@$" + style;
                        changed = true;
                    }
                }

                // Message 2 re-runs updateInfoWindows in recompute mode on the handler's thread.
                if (changed) {
                    displayHandler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Returns a copy as an array, so callers cannot change mVisualItems through it.
     */
    public synchronized Integer[] getVisualItems() {
        return mVisualItems.toArray(new Integer[0]);
    }

    public SPJSONAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Reads the extra item's aspect from the adapter when an extra item exists, otherwise stores
     * -1, which orientationChanged treats as no extra item.
     */
    private void loadExtraAspect() {
        extraAspect = mHasExtra ? (float) ((SPJSONExtraAdapter) mAdapter).getExtraItem()
                .optDouble(POI_ASPECT) : -1;
    }

    /**
     * Marks the reality view's dirty area, then sizes the display view, the portrait view and
     * every direct child of realityView to portrait dimensions.
     */
    private void layoutPortrait() {
        realityView.setDirtyRect(new Rect(0, 0, mPortraitHeight, mPortraitWidth));
        resizeToPortrait(displayView);
        if (portraitView != null) {
            resizeToPortrait(portraitView);
        }

        int count = realityView.getChildCount();
        for (int i = 0; i < count; i++) {
            resizeToPortrait(realityView.getChildAt(i));
        }
    }

    /**
     * Same as layoutPortrait with width and height swapped for each view.
     */
    private void layoutLandscape() {
        realityView.setDirtyRect(new Rect(0, 0, mPortraitWidth, mPortraitHeight));
        resizeToLandscape(displayView);
        if (portraitView != null) {
            resizeToLandscape(portraitView);
        }

        int count = realityView.getChildCount();
        for (int i = 0; i < count; i++) {
            resizeToLandscape(realityView.getChildAt(i));
        }
    }

    /**
     * Builds a copy of the adapter's items by re-parsing their text, then appends the extra item
     * at the end; on failure the plain item array is kept.
     */
    protected void buildAllWithExtraItems() {
        JSONArray allItems = mAdapter.getAllItems();
        if (mHasExtra) try {
            allItems = new JSONArray(allItems.toString())
                    .put(allItems.length(), ((SPJSONExtraAdapter) mAdapter).getExtraItem());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        mAllWithExtraItems = allItems;
    }

    /**
     * In search mode the posted runnable does the one-time band geometry setup, then recomputes
     * radar points, window positions, buttons and the first page; in direction mode it sizes the
     * pointer and aims it at the first item. Work is posted so view sizes are measured first.
     */
    protected void setAdapter(SPBaseAdapter<?, ?> adapter, boolean touchPaging) {
        mAdapter = (SPJSONAdapter) adapter;

        if (displayType == SPDisplayHelper.TYPE_SEARCH) {
            mHasExtra = mAdapter instanceof SPJSONExtraAdapter;

            buildAllWithExtraItems();

            loadExtraAspect();

            // Posted to realityView so the sizes read below are measured ones.
            realityView.post(new Runnable() {
                @Override
                public void run() {
                    // The geometry below runs only once per realityView; the tag set here prevents
                    // repeats.
                    if (realityView.getTag() == null) {
                        if (((Activity) mContext).getRequestedOrientation()
                                == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                            Point portraitSize = new Point(realityView.getWidth(),
                                    realityView.getHeight());
                            if (portraitSize.x != 0 && portraitSize.y != 0
                                    && realityView.getTag() == null) {
                                if (portraitSize.x > portraitSize.y) {
                                    // Landscape mode
                                    mPortraitWidth = portraitSize.y;
                                    mPortraitHeight = portraitSize.x;
                                } else {
                                    mPortraitWidth = portraitSize.x;
                                    mPortraitHeight = portraitSize.y;
                                }
                            }
                        }

                        realityView.setTag(Integer.valueOf(0));
                        layoutPortrait();

                        // A config angle of zero or less falls back to 60 for the pixel maths;
                        // only a positive angle is passed to the radar.
                        int angle = mConfig.getRadarFanSweepAngle();
                        if (angle <= 0) {
                            angle = 60;
                        } else {
                            mRadarView.setFanSweepAngle(angle);
                        }
                        final int xFrameLen = mPortraitWidth;
                        // Example: portrait width 480 and angle 60 give 8 px per degree.
                        mPixelPerDegree = (float) xFrameLen / angle;

                        fanPixelWidth = angle * mPixelPerDegree;
                        halfCirclePixels = 180 * mPixelPerDegree;
                        bandOffset = (int) ((halfCirclePixels - xFrameLen) / 2);
                        // With the example values, each window layout is 480 + 2 * 480 = 1440 px
                        // wide.
                        infoWidth = mPortraitWidth + bandOffset * 2;
                        infoHeight = mPortraitHeight + bandOffset * 2;

                        FrameLayout.LayoutParams paramsGroup = (FrameLayout.LayoutParams) infoGroup
                                .getLayoutParams();
                        paramsGroup.gravity = Gravity.TOP;
                        infoGroup.setLayoutParams(paramsGroup);

                        // Negative margins pull infoGroup up and left by bandOffset, so group
                        // coordinate (bandOffset, bandOffset) sits at the screen's top-left
                        // corner.
                        SPUtil.setViewMargin(infoGroup, -bandOffset, -bandOffset, 0, 0);
                    }

                    // The background and its wrapper's padding are read after layout so
                    // visibleRect matches what is drawn.
                    View bg = displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "ar_bg"));

                    // set global variables
                    bgWidth = bg.getWidth();
                    bgHeight = bg.getHeight();
                    View bgWrapper = (View) bg.getParent();
                    bgPaddingLeft = bgWrapper.getPaddingLeft();
                    bgPaddingTop = bgWrapper.getPaddingTop();
                    // Example: bandOffset 480, wrapper padding (10, 20) and a 460x600 background
                    // give Rect(490, 500, 950, 1100).
                    visibleRect = new Rect(
                            bandOffset + bgPaddingLeft,
                            bandOffset + bgPaddingTop,
                            bandOffset + bgPaddingLeft + bgWidth,
                            bandOffset + bgPaddingTop + bgHeight
                    );

                    mPage = 1; // return to first page whenever new adapter is set
                    // Order matters: radar points first, then computeInfoPositions with
                    // justCreated, which reallocates the per-item arrays and creates the windows
                    // that changePageData then fills.
                    updateRadarPoints();
                    computeInfoPositions(true);

                    initNearFarButton();
                    changePageData();

                    mInitialized = true;
                }
            });
        } else {
            // Direction mode uses only the first adapter item as its target.
            realityView.post(new Runnable() {
                @Override
                public void run() {
                    if (realityView.getTag() == null) {
                        realityView.setTag(Integer.valueOf(0));
                        layoutPortrait();
                    }

                    final View fingerImg = displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "navi_finger_img"));

                    // The pointer's first measured size is cached in its tag, so the zoom is
                    // applied to the original size and does not compound over repeated setAdapter
                    // calls.
                    Point cpSize = (Point) fingerImg.getTag();
                    int cpWidth = fingerImg.getWidth();
                    int cpHeight = fingerImg.getHeight();
                    float pointerZoom = mConfig.getPointerZoom();

                    if (cpSize == null) {
                        fingerImg.setTag(new Point(cpWidth, cpHeight));
                    } else {
                        cpWidth = cpSize.x;
                        cpHeight = cpSize.y;
                    }

                    // Example: a 100x100 pointer with zoom 1.5 becomes 150x150; zoom 1 or zero or
                    // less leaves it unchanged.
                    if (pointerZoom > 0 && pointerZoom != 1) {
                        cpWidth = (int) (cpWidth * pointerZoom);
                        cpHeight = (int) (cpHeight * pointerZoom);

                        setViewSize(fingerImg, cpWidth, cpHeight);
                    }

                    setViewSize(displayView.findViewById(SPEnv.getResourceId(mContext, "id", "navi_finger_box")), cpWidth, cpHeight);

                    // Prefers the live location and falls back to the adapter's user location.
                    lastLocation = locationControl.getLocation();
                    if (lastLocation == null) {
                        userLatLng = SPLatLng.fromGeoPoint(mAdapter.getUserLocation());
                    } else {
                        userLatLng = new SPLatLng(
                                lastLocation.getLatitude(), lastLocation.getLongitude());
                    }

                    JSONObject poi = mAdapter.getAllItems().optJSONObject(0);
                    double lat = poi.optDouble(POI_LAT);
                    double lng = poi.optDouble(POI_LNG);

                    poiLatLng = new SPLatLng(lat, lng);

                    // The bearing from user to target; orientationChanged subtracts the heading
                    // from it to turn the pointer.
                    bearing = (float) SPUtil.bearing(userLatLng, poiLatLng);

                    fingerTitle.setText(poi.optString(POI_NAME));

                    updateDistanceText();

                    mInitialized = true;
                }
            });
        }
    }

    public void setAdapter(SPBaseAdapter<?, ?> adapter) {
        setAdapter(adapter, false);
    }

    /**
     * Places the current page's windows. With justRecompute (message 2) it only applies changed
     * styles and shows the windows; otherwise it also hides every window first, sets texts,
     * positions and the aspect tag, and updates the radar highlight. It ends by releasing the
     * paging guard and queueing a reposition.
     */
    private void updateInfoWindows(boolean justRecompute) {
        if (mInfoTemplates != null) {
            // Nothing happens until updateRadarPoints has given the radar its points.
            Point[] points = mRadarView.getPoints();
            if (points != null) {
                JSONArray datas = mAdapter.getAllItems();
                int count = datas.length();

                int numPerPage = mAdapter.getNumPerPage();

                // Works on a copy with the extra item appended, so item indices match
                // infoPositions and the style arrays.
                if (mHasExtra) try {
                    datas = new JSONArray(datas.toString())
                            .put(count, ((SPJSONExtraAdapter) mAdapter).getExtraItem());
                    count = datas.length();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // As in computeInfoPositions, a single full page is widened to take the extra item.
                if (mHasExtra && numPerPage == count - 1) {
                    // A single full page is widened by one so the extra item shares it.
                    numPerPage = count;
                }

                // A page size of 0 puts every item on one page.
                if (numPerPage == 0) {
                    numPerPage = datas.length();
                }

                JSONObject templates = mInfoTemplates;
                JSONObject activeTemplate;

                // Hiding every window first keeps windows beyond this page's item count hidden.
                if (!justRecompute) {
                    int infoWindowCount = infoGroup.getChildCount();
                    for (int i = 0; i < infoWindowCount; i++) {
                        View child = infoGroup.getChildAt(i);
                        child.setVisibility(View.INVISIBLE);
                    }
                }

                boolean pageChanging = false;
                // Example: 23 items, 10 per page, page 3 give start 20, stop 23 and three
                // highlighted entries.
                int start = (mPage - 1) * numPerPage;
                int stop = Math.min(start + numPerPage, count);

                int[] highlighted = new int[stop - start];

                int vertical = bgHeight;
                String style;

                // i is the item index; ofs is the slot on the page, and the slot's window has id
                // ofs + 1.
                for (int i = start, ofs = 0; i < stop; i++, ofs++) {
                    if (i == start && isPaging()) {
                        pageChanging = true;
                    }

                    JSONObject obj = datas.optJSONObject(i);

                    // Style precedence: a queued style (consumed here), then the applied style,
                    // then the item's own "li" field.
                    style = mInfoStylesNext[i];
                    if (style != null) {
                        mInfoStylesNext[i] = null;
                    } else {
                        style = mInfoStyles[i];
                    }
                    if (style == null) {
                        style = obj.optString("li");
                    }
                    if (style.startsWith("$@$")) {
                        style = style.replace("$@$", "");
                    }

                    // Unknown or empty styles fall back to the default template.
                    if (style.length() == 0 || templates.optJSONObject(style) == null) {
                        style = DEFAULT_STYLE_ID;
                    }
                    activeTemplate = templates.optJSONObject(style);

                    highlighted[ofs] = i;

                    if (infoWindowsEnabled) {
                        Point pos = infoPositions[i];

                        String imageUrl;

                        View windowLayout = infoGroup.findViewById(ofs + 1);
                        ImageView bgImg = (ImageView) windowLayout.findViewById(SPEnv.getResourceId(
                                mContext, "id", "info_window_bg"));
                        ImageView logoImg = (ImageView) windowLayout.findViewById(SPEnv.getResourceId(
                                mContext, "id", "info_window_logo"));
                        TextView titleText = (TextView) windowLayout.findViewById(SPEnv.getResourceId(
                                mContext, "id", "info_window_title"));
                        TextView descText = (TextView) windowLayout.findViewById(SPEnv.getResourceId(
                                mContext, "id", "info_window_desc"));

                        // Remains 0 unless a new frame drawable is applied in this call.
                        int windowFrameWidth = 0;

                        // If style has changed
                        if (mInfoStyles[i] == null || !mInfoStyles[i].equals(style)) {
                            // Frame lookup order: the cache, then an image file under the app data
                            // path, then a drawable resource with the same name.
                            Drawable drawable;
                            imageUrl = activeTemplate.optString(STYLE_FRAME);
                            String path = SPEnv.APP_DATA_FILES_PATH + File.separator + imageUrl;
                            if (mFrameDrawables.containsKey(style)) {
                                drawable = mFrameDrawables.get(style);
                            } else {
                                if (SPFile.fileExists(path)) {
                                    drawable = SPUtil.decodeBitmapDrawable(mContext, path);
                                } else {
                                    drawable = mContext.getResources().getDrawable(SPEnv
                                            .getResourceId(mContext, "drawable", imageUrl));
                                }
                                if (drawable != null) {
                                    mFrameDrawables.put(style, drawable);
                                }
                            }

                            if (drawable != null) {
                                windowFrameWidth = drawable.getIntrinsicWidth();
                                int frameHeight = drawable.getIntrinsicHeight();

                                Drawable oldDrawable = bgImg.getDrawable();
                                // Only a previous drawable of a different intrinsic size triggers
                                // resizing the frame groups.
                                boolean frameSizeChanged = oldDrawable != null
                                        && (windowFrameWidth != oldDrawable.getIntrinsicWidth()
                                        || frameHeight != oldDrawable.getIntrinsicHeight());

                                View frameGroup = ((ViewGroup) windowLayout).getChildAt(0);

                                // Keeps the first size seen for each style.
                                if (!styleSizes.containsKey(style)) {
                                    styleSizes.put(style, new Point(windowFrameWidth, frameHeight));
                                }

                                if (frameSizeChanged) {
                                    ViewGroup.LayoutParams params = frameGroup.getLayoutParams();
                                    // The outer group is the frame size plus convert2Pixel(6) on
                                    // each axis; the inner group takes the exact frame size.
                                    params.width = windowFrameWidth + SPUtil.convert2Pixel(6);
                                    params.height = frameHeight + SPUtil.convert2Pixel(6);
                                    frameGroup.setLayoutParams(params);

                                    frameGroup = ((ViewGroup) frameGroup).getChildAt(0);
                                    params = frameGroup.getLayoutParams();
                                    params.width = windowFrameWidth;
                                    params.height = frameHeight;
                                    frameGroup.setLayoutParams(params);
                                }

                                View frameImg = ((ViewGroup) frameGroup).getChildAt(0);

                                // Callbacks of replaced drawables are detached before the swap so
                                // old drawables stop referring to these views.
                                Drawable frameBackground = frameImg.getBackground();
                                if (frameBackground != null) {
                                    frameBackground.setCallback(null);
                                    frameImg.setBackgroundDrawable(null);
                                }
                                if (oldDrawable != null) {
                                    oldDrawable.setCallback(null);
                                    bgImg.setImageDrawable(null);
                                }

                                bgImg.setImageDrawable(drawable);
                            }

                            // An empty logo name hides the logo; otherwise the view is sized to
                            // the image's intrinsic size.
                            imageUrl = activeTemplate.optString(STYLE_LOGO);
                            if (imageUrl.length() == 0) {
                                logoImg.setVisibility(View.INVISIBLE);
                            } else {
                                logoImg.setVisibility(View.VISIBLE);
                                path = SPEnv.APP_DATA_FILES_PATH + File.separator + imageUrl;
                                if (SPFile.fileExists(path)) {
                                    drawable = SPUtil.decodeBitmapDrawable(mContext, path);
                                } else {
                                    drawable = mContext.getResources().getDrawable(SPEnv
                                            .getResourceId(mContext, "drawable", imageUrl));
                                }
                                if (drawable != null) {
                                    Drawable oldDrawable = logoImg.getDrawable();

                                    if (oldDrawable != null) {
                                        oldDrawable.setCallback(null);
                                        logoImg.setImageDrawable(null);
                                    }

                                    ViewGroup.LayoutParams params = logoImg.getLayoutParams();
                                    params.width = drawable.getIntrinsicWidth();
                                    params.height = drawable.getIntrinsicHeight();
                                    logoImg.setLayoutParams(params);
                                    logoImg.setImageDrawable(drawable);
                                }
                            }

                            // The title box: an empty x hides the title; margins and size are
                            // converted to pixels.
                            JSONObject box = activeTemplate.optJSONObject(STYLE_TITLE);
                            boolean hide = box.optString(BOX_X).length() == 0;
                            if (hide) {
                                titleText.setVisibility(View.INVISIBLE);
                            } else {
                                titleText.setVisibility(View.VISIBLE);
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) titleText.getLayoutParams();
                                params.setMargins(
                                        SPUtil.convert2Pixel(box.optInt(BOX_X)),
                                        SPUtil.convert2Pixel(box.optInt(BOX_Y)),
                                        0,
                                        0
                                );
                                params.width = SPUtil.convert2Pixel(box.optInt(BOX_WIDTH));
                                params.height = SPUtil.convert2Pixel(box.optInt(BOX_HEIGHT));
                                titleText.setLayoutParams(params);
                                // Font size is the template value minus 1.2.
                                titleText.setTextSize((float) (box.optDouble(BOX_FONT_SIZE) - 1.2));
                                // The colour is taken as hex with or without a leading hash:
                                // "ff0000" and "#ff0000" both become "#ff0000".
                                titleText.setTextColor(Color.parseColor("#" + box.optString(BOX_FONT_COLOR).replace("#", "")));
                            }

                            // The distance box follows the same rules as the title box.
                            box = activeTemplate.optJSONObject(STYLE_DISTANCE);
                            hide = box.optString(BOX_X).length() == 0;
                            if (hide) {
                                descText.setVisibility(View.INVISIBLE);
                            } else {
                                descText.setVisibility(View.VISIBLE);
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) descText.getLayoutParams();
                                params.setMargins(
                                        SPUtil.convert2Pixel(box.optInt(BOX_X)),
                                        SPUtil.convert2Pixel(box.optInt(BOX_Y)),
                                        0,
                                        0
                                );
                                params.width = SPUtil.convert2Pixel(box.optInt(BOX_WIDTH));
                                params.height = SPUtil.convert2Pixel(box.optInt(BOX_HEIGHT));
                                descText.setLayoutParams(params);
                                descText.setTextSize((float) (box.optDouble(BOX_FONT_SIZE) - 1.2));
                                descText.setTextColor(Color.parseColor("#" + box.optString(BOX_FONT_COLOR).replace("#", "")));
                            }
                            // Recording the applied style stops the template from being re-applied
                            // while the style stays the same.
                            mInfoStyles[i] = new String(style);
                        }

                        if (!justRecompute) {
                            // Keep the item's aspect on the description view for positioning
                            descText.setTag(obj.optString(POI_ASPECT));
                            // Texts come from the arrays filled by computeInfoPositions.
                            titleText.setText(mArInfoTitles[i]);
                            descText.setText(mArInfoDescs[i]);

                            // The window layout spans the whole band, so its padding places the
                            // frame at the computed position, shifted left by half the new frame
                            // width.
                            windowLayout.setPadding(pos.x - windowFrameWidth / 2, pos.y, 0, 0);
                        }

                        windowLayout.setVisibility(View.VISIBLE);
                    } else {
                        // With windows disabled, the chosen style is written onto the item object
                        // in datas instead.
                        try {
                            obj.put("li", style);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Releases the guard only if it was held when the first item of the page was
                // reached.
                if (pageChanging) {
                    releasePaging();
                }
                if (!justRecompute) {
                    mRadarView.setHighlighted(highlighted);
                }

                // Queues a reposition for the current heading once windows have content.
                if (lastOrientation != null && infoWindowsEnabled) {
                    displayHandler.sendEmptyMessage(3);
                }
            }
        }
    }

    /**
     * Computes each item's base window position, shrink factor, title and distance text, one page
     * at a time. Items on a page are spread vertically either by distance (default) or by slot
     * (scatter). With justCreated it reallocates the per-item arrays and renumbers or inflates
     * windows so the group holds one window per page slot.
     */
    private void computeInfoPositions(boolean justCreated) {
        JSONArray datas = mAdapter.getAllItems();
        int count = datas.length();
        int vertical = bgHeight;

        int numPerPage = mAdapter.getNumPerPage();
        if (numPerPage == 0) {
            numPerPage = count;
        }

        final float pixelPerDegree = mPixelPerDegree;
        // Example: 23 items and 10 per page give 3 pages.
        int pages = (int) Math.ceil((double) count / numPerPage);
        // The last item's distance split into one step per page; example 2300 m over 3 pages is
        // about 766.7 m.
        final float distanceStep = (float) datas.optJSONObject(count - 1).optDouble(POI_DISTANCE) / pages;
        final float minZoom = mConfig.getMinZoom();

        JSONObject extraItem = null;
        int extraDistance = 0;

        if (mHasExtra) try {
            extraItem = ((SPJSONExtraAdapter) mAdapter).getExtraItem();
            extraDistance = extraItem.optInt(POI_DISTANCE);
            datas = new JSONArray(datas.toString()).put(count, extraItem);
            count = datas.length();
            // As in updateInfoWindows, a single full page is widened to take the extra item.
            if (numPerPage == count - 1)
                numPerPage = count;
            pages = (int) Math.ceil((double) count / numPerPage);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // When the adapter does not page, rows are at least as many as fit the background; example
        // 600 / 100 gives 6.
        if (mAdapter.getNumPerPage() == 0) {
            numPerPage = Math.max(bgHeight / frameHeight, numPerPage);
        }

        int distance;
        int prevDistance = 0;
        int maxDistance = 0;
        int j = 0;
        float yi, xi, s;
        float yStep = 0, sStep = 0;
        // Integer division before conversion: 600 / 6 gives 100 px per slot; with minZoom 0.4 the
        // shrink step per slot is 0.1.
        float pageYStep = bgHeight / numPerPage;
        float pageSStep = (1f - minZoom) / numPerPage;
        float extraPos = -1;

        final int existInfoCount = infoGroup.getChildCount();
        // Windows still to inflate so the group holds min(count, numPerPage) of them; zero or
        // negative when enough exist, -1 when windows are disabled.
        final int needInfoCount = infoWindowsEnabled
                ? Math.min(count, numPerPage) - existInfoCount : -1;
        boolean scatter = mGlobalConfig.optBoolean("enable_info_window_scatter");
        boolean canShrink = mGlobalConfig.optBoolean("enable_info_window_shrink");

        if (justCreated) {
            mInfoStyles = new String[count];
            mInfoStylesNext = new String[count];
            if (mHasExtra) {
                // The extra item's template is queued with the marker prefix so it is applied on
                // the next update.
                mInfoStylesNext[count - 1] = "$@$" + ((SPJSONExtraAdapter) mAdapter).getExtraTemplate();
            }
            infoPositions = new Point[count];
            mArInfoTitles = new String[count];
            mArInfoDescs = new String[count];
            mArInfoShrinks = new float[count];

            // Existing windows are renumbered from the highest id down so new ids never collide:
            // ids 3, 2, 1 with 2 needed become 5, 4, 3, and the new windows take 2 and 1.
            if (existInfoCount > 0 && needInfoCount > 0) {
                for (int i = existInfoCount; i > 0; i--) {
                    View windowLayout = infoGroup.findViewById(i);
                    windowLayout.setId(needInfoCount + i);
                }
            }
        }

        String prefix = mContext.getString(SPEnv.getResourceId(mContext, "string", "distance_far_from_search"));

        // Runs over every item, including the extra item at the end.
        for (int i = 0; i < count; i++) {
            if (infoWindowsEnabled
                    && i < needInfoCount) {
                View windowLayout = View.inflate(mContext, SPEnv.getResourceId(mContext, "layout", "ar_info_window"), null);
                infoGroup.addView(windowLayout);
                windowLayout.setVisibility(View.INVISIBLE);
                // New windows get ids counting down, so the last one inflated has id 1.
                windowLayout.setId(needInfoCount - i);

                ViewGroup gWrapper = (ViewGroup) windowLayout;
                ViewGroup innerWrapper = (ViewGroup) gWrapper.getChildAt(0);
                // Touch and click go to the inner wrapper, which infoTouchListener moves and
                // infoClickListener maps back to an item.
                innerWrapper.setOnTouchListener(infoTouchListener);
                innerWrapper.setOnClickListener(infoClickListener);

                ViewGroup.LayoutParams params = windowLayout.getLayoutParams();
                params.width = infoWidth;
                params.height = infoHeight;
                windowLayout.setLayoutParams(params);
            }

            JSONObject poi = datas.optJSONObject(i);
            // At the first item of each page the per-page scaling is recomputed.
            if (i % numPerPage == 0) {
                // The last page is shifted so that its items fill the band from the bottom
                if (i == (pages - 1) * numPerPage) {
                    // Example: 23 items, 10 per page: at i = 20, j = 10 - 3 = 7, so the last three
                    // items take slots 7, 8 and 9.
                    j = numPerPage - (count - i);
                }
                // The page's distance range ends at its last regular item; the extra item is left
                // out.
                int minDistance = datas.optJSONObject(i).optInt(POI_DISTANCE);
                maxDistance = datas.optJSONObject(
                        Math.min(count - 1 - (mHasExtra ? 1 : 0), i + numPerPage - 1)).optInt(POI_DISTANCE);
                // Widens a narrow range to at least one distance step: max 900 with step 766 moves
                // min from 850 to 134.
                if (maxDistance - minDistance < distanceStep) {
                    minDistance = (int) (maxDistance - distanceStep);
                }
                if (scatter) {
                    yStep = (float) (vertical - frameHeight) / (maxDistance - minDistance);
                } else {
                    yStep = (float) (vertical - frameHeight) / maxDistance;
                }
                // Shrink grows linearly with distance up to 1 - minZoom at the page's farthest
                // item.
                sStep = (1f - minZoom) / maxDistance;
            }

            float aspect = (float) poi.optDouble(POI_ASPECT);
            distance = (int) poi.optDouble(POI_DISTANCE);
            String title = poi.optString(POI_NAME);

            // Distances past the page maximum are clamped to it.
            int plotDistance = distance;
            if (plotDistance > maxDistance) {
                plotDistance = maxDistance;
            }
            // x is the item's aspect in pixels plus the band offset: 30 degrees at 8 px per degree
            // with offset 480 gives 720.
            xi = aspect * pixelPerDegree;
            int x = (int) xi + bandOffset;
            // Scatter spaces items by page slot; otherwise by distance. Example without scatter:
            // background 600, frame 100, max 1000 m give yStep 0.5, so 400 m gives yi 400 and,
            // with minZoom 0.4, s = 0.24.
            if (scatter) {
                yi = bgHeight - (i + j) % numPerPage * pageYStep;
                s = (i + j) % numPerPage * pageSStep;
            } else {
                yi = bgHeight - plotDistance * yStep;
                s = plotDistance * sStep;
            }
            // y is the frame's top edge in band coordinates.
            int y = (int) yi + bandOffset - frameHeight;

            // The extra item takes a fractional slot computed from where its distance falls among
            // the regular items.
            if (mHasExtra) {
                if (i == count - 1) {
                    if (extraPos != -1) {
                        yi = bgHeight - pageYStep * extraPos;

                        if (scatter) {
                            y = (int) yi + bandOffset;
                        }

                        s = (extraPos - 1) * pageSStep;
                    }
                    if (mGlobalConfig.optBoolean("extra_point_not_shrink")) {
                        s = 0;
                    }
                } else if (extraDistance < plotDistance) {
                    if (extraPos == -1) {
                        // Example: slot 3, previous distance 200, current 400, extra at 300 give
                        // extraPos 3.5.
                        extraPos = i % numPerPage + (float) (extraDistance - prevDistance) / (plotDistance - prevDistance);
                    }
                }
            }

            // Centres the shrunk frame and lowers it by the shrunk height: frame 200x100 with s
            // 0.24 adds 76 to x and 24 to y.
            if (canShrink) {
                x += (frameWidth - (frameWidth * s)) / 2;
                y += (frameHeight * s);
            }

            // Offsets by the background wrapper's padding to reach infoGroup coordinates.
            infoPositions[i] = new Point(x + bgPaddingLeft, y + bgPaddingTop);

            mArInfoTitles[i] = title;
            mArInfoShrinks[i] = 1f - s;
            // The description is the localized prefix followed by the distance with its unit.
            mArInfoDescs[i] = String.format("%s %s", prefix, SPUtil.distanceTextUnit(distance));

            prevDistance = plotDistance;
        }
    }

    /**
     * Posted by the animation threads so invalidation happens on the handler's thread.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshRealityView();
        }
    };

    /**
     * Maps a tapped window back to an item: the window layout's id minus one is the slot, plus the
     * page offset from the adapter's page size; slot 2 on page 2 with 10 per page gives 12.
     */
    private final View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewGroup parent = (ViewGroup) v.getParent();
            int index = parent.getId() - 1;
            if (mEventCallback != null) {
                mEventCallback.onInfoWindowClick(index + (mPage - 1) * mAdapter.getNumPerPage());
            }
        }
    };

    /**
     * One listener is shared by every window, so these fields hold the state of the latest touch
     * only.
     */
    private final View.OnTouchListener infoTouchListener = new View.OnTouchListener() {
        int downX, downY;
        int deltaX, deltaY;
        boolean dragged;
        int tapId;
        int maxTop;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            final int initX = v.getLeft();
            final int initY = v.getTop();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dragged = false;

                    final ViewGroup verticalWrapper = (ViewGroup) v;
                    // Each press stamps a new tap id on the frame so a delayed return runs only if
                    // no newer touch happened.
                    verticalWrapper.getChildAt(0).setTag(++tapId);
                    v.setSelected(true);

                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    // Lowest allowed top edge, so a dragged window stays inside the band.
                    maxTop = mPortraitHeight - v.getHeight() + bandOffset;

                    // The press position is saved in the view's tag as the place a dragged window
                    // returns to.
                    Point pos = (Point) v.getTag();
                    if (pos == null) {
                        v.setTag(new Point(initX, initY));
                    } else {
                        pos.x = initX;
                        pos.y = initY;
                    }

                    break;

                case MotionEvent.ACTION_MOVE:
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    deltaX = x - downX;
                    deltaY = y - downY;

                    // Movement beyond 5 px in either axis turns the touch into a drag.
                    if (Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
                        dragged = true;
                    }

                    x = initX + deltaX;
                    // Moves the window by padding its layout, clamping y between bandOffset and
                    // maxTop.
                    y = Math.max(bandOffset, Math.min(initY + deltaY, maxTop));
                    ((ViewGroup) v.getParent()).setPadding(x, y, 0, 0);

                    refreshRealityView();
                    break;

                case MotionEvent.ACTION_UP:
                    // A touch without a drag is delivered as a click.
                    if (!dragged) {
                        v.setSelected(false);
                        v.performClick();
                    } else {
                        final ViewGroup parent = (ViewGroup) v.getParent();
                        final Object savedTag = v.getTag();
                        final int initLeft = v.getLeft();
                        final int initTop = v.getTop();
                        final int currentId = tapId;
                        // Move the dragged window back after a while unless it was touched again
                        realityView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewGroup verticalWrapper = (ViewGroup) parent.getChildAt(0);
                                Object tag = verticalWrapper.getChildAt(0).getTag();
                                // Returns only if the tap id is still the one captured at release.
                                if (tag != null && Integer.valueOf(tag.toString()) == currentId) {
                                    final Point pos = (Point) savedTag;
                                    TranslateAnimation animation = new TranslateAnimation(0,
                                            pos.x - initLeft, 0, pos.y - initTop);

                                    animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                                        boolean animating;

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            animating = true;
                                            // While the animation runs and the helper is not
                                            // paused, a thread posts a redraw every 100 ms.
                                            animationThread.start();
                                        }

                                        @Override
                                        public void onAnimationEnd(final Animation animation) {
                                            parent.getChildAt(0).setSelected(false);

                                            // for sure clear the animation
                                            parent.clearAnimation();

                                            // update nav pos
                                            parent.setPadding(pos.x, pos.y, 0, 0);
                                            animating = false;
                                        }

                                        Thread animationThread = new Thread(new Runnable() {
                                            public void run() {
                                                while (animating && !paused) {
                                                    try {
                                                        Thread.sleep(100);
                                                    }
                                                    catch (InterruptedException e) {
                                                    }
                                                    displayHandler.post(refreshRunnable);
                                                }
                                            }
                                        });

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }
                                    });

                                    // The return animation lasts 300 ms; padding is set afterwards
                                    // so the window stays at its saved position.
                                    animation.setDuration(300);
                                    parent.startAnimation(animation);
                                    refreshRealityView();
                                }
                            }
                        }, 3000);
                    }

                    break;
            }

            return true;
        }
    };

    /**
     * One-shot style per item, stored with the marker prefix and consumed by updateInfoWindows.
     */
    protected String[] mInfoStylesNext;

    /**
     * The callback is called at once with an empty array, so it must not be null; throwing
     * UnsupportedOperationException there turns off visible-item reporting.
     */
    public void setEventCallback(EventCallback callback) {
        mEventCallback = callback;
        try {
            mEventCallback.onVisualItemsChanged(new Integer[0]);
        }
        catch (UnsupportedOperationException e) {
            isOnVisualItemsChangedSupported = false;
        }
    }

    public void setDataAdapterCallback(DataAdapterCallback callback) {
        dataAdapterCallback = callback;
    }

    public void setPagingCallback(PagingCallback callback) {
        pagingCallback = callback;
    }

    public void setPortraitDisplayCallback(SPCameraManager.PortraitDisplayCallback callback) {
        portraitCallback = callback;
    }

    /**
     * On the first page the near button is disabled; the far button is disabled only when the
     * first page is also the last.
     */
    protected void initNearFarButton() {
        if (pageControl != null) {
            // Turn off all buttons in default.
            nearButton.setEnabled(false);
            if (mPage == mAdapter.getMaxPage()) {
                farButton.setEnabled(false);
            } else {
                farButton.setEnabled(true);
            }
        }
    }

    /**
     * Pages are 1-based, so any page after the first has a previous one.
     */
    public boolean hasPrevPage() {
        return mPage > 1;
    }

    /**
     * Moves back one page under the paging guard; at the first page the guard is released at once.
     */
    public void goToPrevPage() {
        if (touchPaging()) {
            int maxPage = mAdapter.getMaxPage();

            if (mPage > 1) {
                mPage--;

                if (pageControl != null) {
                    // Turn off all near buttons.
                    if (mPage == 1) {
                        nearButton.setEnabled(false);
                    }

                    // Turn on all far buttons.
                    if (mPage < maxPage && !farButton.isEnabled()) {
                        farButton.setEnabled(true);
                    }
                }

                changePageData();
            } else {
                releasePaging();
            }
        }
    }

    public boolean hasNextPage() {
        return mPage < mAdapter.getMaxPage();
    }

    /**
     * Mirror of goToPrevPage: forward one page, releasing the guard when already at the last page.
     */
    public void goToNextPage() {
        if (touchPaging()) {
            int maxPage = mAdapter.getMaxPage();

            if (mPage < maxPage) {
                mPage++;

                if (pageControl != null) {
                    // Turn off all far buttons.
                    if (mPage == maxPage) {
                        farButton.setEnabled(false);
                    }

                    // Turn on all near buttons.
                    if (mPage > 1 && !nearButton.isEnabled()) {
                        nearButton.setEnabled(true);
                    }
                }

                changePageData();
            } else {
                releasePaging();
            }
        }
    }

    /**
     * Ignores pages outside 1..maxPage and the current page, releasing the guard in those cases.
     */
    public void goToPage(int page) {
        if (touchPaging()) {
            int maxPage = mAdapter.getMaxPage();

            if (page > 0 && page <= maxPage && page != mPage) {
                mPage = page;

                if (pageControl != null) {
                    // Update the near and far buttons
                    if (mPage == 1) {
                        nearButton.setEnabled(false);
                    } else if (mPage == maxPage) {
                        farButton.setEnabled(false);
                    }

                    // These two checks re-enable buttons disabled on earlier pages.
                    if (mPage > 1 && !nearButton.isEnabled()) {
                        nearButton.setEnabled(true);
                    }

                    if (mPage < maxPage && !farButton.isEnabled()) {
                        farButton.setEnabled(true);
                    }
                }

                changePageData();
            } else {
                releasePaging();
            }
        }
    }

    /**
     * Redraws the page's windows, then updates the range and total labels and notifies the paging
     * callback.
     */
    protected void changePageData() {
        // Makes sure the guard is held so updateInfoWindows releases it; this also covers calls
        // from setAdapter.
        touchPaging();

        updateInfoWindows(false);

        int count = mAdapter.getAllItems().length();
        String text;
        int resId;

        int numPerPage = mAdapter.getNumPerPage();

        // Counts include the extra item, matching updateInfoWindows.
        if (mHasExtra) {
            count++;
            if (numPerPage == count - 1) {
                numPerPage = count;
            }
        }

        if (numPerPage == 0) {
            numPerPage = count;
        }

        // Example: page 3, 10 per page, 23 items give 20..23, shown as "21-23" plus the unit
        // string.
        mPageIndexFrom = (mPage - 1) * numPerPage;
        mPageIndexTo = Math.min(mPageIndexFrom + numPerPage, count);

        if (pageControl != null) {
            text = String.format("%d-%d%s", mPageIndexFrom + 1, mPageIndexTo, mContext.getString
                    (SPEnv.getResourceId(mContext, "string", "search_unit_record")));
            // Falls back to a second string resource when the first is missing.
            resId = SPEnv.getResourceId(mContext, "string", "near_search_ar_result_total_brief");
            if (resId == 0) {
                resId = SPEnv.getResourceId(mContext, "string", "near_search_result_total_brief");
            }
            String unit = mContext.getString(resId);

            String dest = String.format("%s%d%s", unit, count, mContext.getString
                    (SPEnv.getResourceId(mContext, "string", "search_unit_record")));

            pageUpText.setText(text);
            pageDownText.setText(dest);

            refreshRealityView();
        }

        if (pagingCallback != null) {
            pagingCallback.onPageChanged(mPage);
        }
    }

    /**
     * Android requires requestFeature before content is set, so this must run before
     * setContentView. It forces fullscreen and portrait, records portrait dimensions, and
     * initialises the camera manager.
     */
    public void initBeforeSetContentView() {
        Window window = ((Activity) mContext).getWindow();
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Activity activity = (Activity) mContext;
        int orientation = activity.getRequestedOrientation();
        Point size = SPEnv.getDisplaySize(mContext);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Stores the shorter display side as width whatever the current rotation.
        if (size.x > size.y) {
            mPortraitWidth = size.y;
            mPortraitHeight = size.x;
        } else {
            mPortraitWidth = size.x;
            mPortraitHeight = size.y;
        }
        // Kept separately; requestLandscape sizes the camera view from these values.
        originalWidth = mPortraitWidth;
        originalHeight = mPortraitHeight;
        window.requestFeature(Window.FEATURE_NO_TITLE);

        SPCameraManager.init(mContext.getApplicationContext());
    }

    /**
     * Throws a RuntimeException with a localized message when SPEnv reports no authorization.
     * Configuration, templates and frame size load only when orientation is supported. Ends
     * holding the paging guard.
     */
    public SPDisplayHelper(Context context, SPConfiguration configuration) {
        super(context, configuration);

        if (SPEnv.getInstance().isAuthorized()) {
            if (SPEnv.isOrientationSupported()) {
                mGlobalConfig = SPEnv.getInstance().getGlobalConfig();
                mRefreshing = mGlobalConfig.optBoolean("enable_search_result_refreshing");

                // A stoplist disables the feature when it contains "MODEL(sdk)" or "MODEL()": for
                // model X1 on SDK 19, "X1(19)" or "X1()".
                String stopList = mGlobalConfig.optString("band_padding_stoplist");
                if (stopList.length() > 0) {
                    if (stopList.contains(Build.MODEL + "(" + SPEnv.getSdkInt() + ")")
                            || stopList.contains(Build.MODEL + "()")) {
                        bandPaddingEnabled = false;
                    }
                }
                stopList = mGlobalConfig.optString("band_margin_stoplist");
                if (stopList.length() > 0) {
                    if (stopList.contains(Build.MODEL + "(" + SPEnv.getSdkInt() + ")")
                            || stopList.contains(Build.MODEL + "()")) {
                        bandMarginEnabled = false;
                    }
                }

                // Templates come from the data files, then the raw resource, then the assets
                String adPath = SPEnv.APP_DATA_FILES_PATH + File.separator + "ar_ad.json";
                String s = null;
                // The data file is skipped when enable_using_assets_templates is set.
                if (!mGlobalConfig.optBoolean("enable_using_assets_templates") && SPFile.fileExists(adPath)) {
                    try {
                        s = new String(SPFile.readData(adPath));
                    }
                    catch (Exception e) {
                    }
                }
                if (s == null) {
                    try {
                        s = new String(SPFile.readData(mContext.getResources().openRawResource(SPEnv.getResourceId(mContext, "raw", "infowin_templates"))));
                    }
                    catch (Exception e) {
                    }
                }
                // The asset copy is read only when the ar_setting asset folder lists entries.
                if (s == null) {
                    AssetManager am = mContext.getAssets();
                    String basePath = "ar_setting";
                    try {
                        String[] paths = am.list(basePath);
                        if (paths.length > 0) {
                            s = new String(SPFile.readData(mContext.getAssets().open(
                                    basePath + "/" + "infowin_templates" + ".json"
                            )), "UTF-8");
                        }
                    }
                    catch (Exception e) {
                        s = null;
                    }
                }
                // A null or unparsable source leaves mInfoTemplates null.
                try {
                    mInfoTemplates = new JSONObject(s);
                }
                catch (Exception e) {
                    mInfoTemplates = null;
                }

                Drawable drawable;
                // The default template's frame size becomes the row height used in layout.
                String imageUrl = mInfoTemplates.optJSONObject(DEFAULT_STYLE_ID).optString(STYLE_FRAME);
                String path = SPEnv.APP_DATA_FILES_PATH + File.separator + imageUrl;
                if (SPFile.fileExists(path)) {
                    drawable = SPUtil.decodeBitmapDrawable(mContext, path);
                } else {
                    drawable = mContext.getResources().getDrawable(SPEnv.getResourceId(mContext, "drawable", imageUrl));
                }
                frameWidth = drawable.getIntrinsicWidth();
                frameHeight = drawable.getIntrinsicHeight();

                // The guard stays held until the first updateInfoWindows that reaches an item, so
                // paging and location refresh wait until then.
                touchPaging();
            }
        } else {
            throw new RuntimeException(context.getString(SPEnv.getResourceId(context, "string", "runtime_auth_failed")));
        }
    }

    public void initAfterSetContentView(int displayType, int portraitLayoutRes) {
        initAfterSetContentView(displayType, portraitLayoutRes, null);
    }

    public void initAfterSetContentView(int displayType, int portraitLayoutRes, View foregroundView) {
        this.portraitLayoutRes = portraitLayoutRes;

        int realityResId = SPEnv.getResourceId(mContext, "id", "ar_real");
        // Looks up the reality view in the foreground view when one is given, otherwise in the
        // Activity.
        setRealityView((SPRealityView) (foregroundView == null ? ((Activity) mContext).findViewById(realityResId) : foregroundView.findViewById(realityResId)), displayType);
    }

    protected View getDisplayView() {
        return displayView;
    }

    @Override
    public View getForegroundView() {
        return foregroundView;
    }

    @Override
    public GLSurfaceView getGraphicView() {
        return null;
    }

    @Override
    public SPCameraView getCameraView() {
        return mCamView;
    }

    @Override
    public void setGLCallback(SPScreenshot.GLCallback callback) {
    }

    @Override
    public int getDisplayRotation() {
        return 0;
    }

    /**
     * Clearing the tag stops orientationChanged from showing the display view on the next reading.
     */
    public void disableDisplayViewAutoShowUp() {
        if (displayView != null) {
            displayView.setTag(null);
        }
    }

    /**
     * Binds the camera view, inflates the mode's display layout and the portrait layout through
     * stubs when present or adds them at index 0, then binds mode-specific views and applies
     * configured rects.
     */
    public void setRealityView(SPRealityView realityView, int displayType) {
        mCamView = (SPCameraView) ((Activity) mContext).findViewById(SPEnv.getResourceId(mContext, "id", "ar_camera"));
        this.realityView = realityView;
        this.displayType = displayType;
        this.realityView.setBackgroundColor(android.R.color.transparent);
        // Shares displayHandler with the camera view.
        mCamView.setDisplayHelperHandler(displayHandler);

        foregroundView = this.realityView.findViewById(SPEnv.getResourceId(mContext, "id", "ar_wrapper"));
        View stub = this.realityView.findViewById(SPEnv.getResourceId(mContext, "id", "ar_stub_display"));
        Resources resources = mContext.getResources();
        int resId = SPEnv.getResourceId(mContext, "layout", displayType == SPDisplayHelper.TYPE_SEARCH ? "ar_search" : "ar_direction");
        if (stub != null) {
            ViewStub inflate = (ViewStub) stub;
            inflate.setLayoutResource(resId);
            displayView = inflate.inflate();
        } else {
            displayView = View.inflate(mContext, resId, null);
            ((ViewGroup) foregroundView).addView(displayView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            displayView.setId(SPEnv.getResourceId(mContext, "id", "ar_display"));
        }
        // A visible display view is hidden and tagged; orientationChanged shows it on the first
        // reading.
        if (displayView.getVisibility() == View.VISIBLE) {
            displayView.setVisibility(View.INVISIBLE);
            displayView.setTag(0);
        }
        stub = this.realityView.findViewById(SPEnv.getResourceId(mContext, "id", "ar_stub_port"));
        if (stub != null) {
            ViewStub inflate = (ViewStub) stub;
            inflate.setLayoutResource(portraitLayoutRes);
            portraitView = inflate.inflate();
        } else {
            portraitView = View.inflate(mContext, SPEnv.getResourceId(mContext, "layout", "ar_port"), null);
            ((ViewGroup) foregroundView).addView(portraitView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            portraitView.setId(SPEnv.getResourceId(mContext, "id", "ar_port"));
        }

        if (SPEnv.isOrientationSupported() && displayView != null) {
            if (displayType == SPDisplayHelper.TYPE_SEARCH) {
                // An optional background drawable is applied only when the named resource resolves
                // to an id above 0.
                JSONObject frameDisplay = mGlobalConfig.optJSONObject("frame_display");ImageView bg = (ImageView) displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "ar_bg"));
                if (frameDisplay != null) {
                    String imageName = frameDisplay.optString("background");
                    if (imageName.length() != 0) {
                        int resId2 = SPEnv.getResourceId(mContext, "drawable", imageName);
                        if (resId2 > 0) {
                            bg.setBackgroundDrawable(resources.getDrawable(resId2));
                        }
                    }
                }

                applyViewRect(bg, mConfig.getFrameRect());
                applyViewRect(displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "ar_radar")), mConfig.getRadarRect());

                mRadarView = (SPRadarView) displayView.findViewById(SPEnv
                        .getResourceId(mContext, "id", "ar_radar"));
                infoGroup = (FrameLayout) displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "ar_info_group"));

                // Hint views are bound only when enabled, which lets updateInfoWindowPositions
                // test hintUp for null.
                if (mGlobalConfig.optBoolean("enable_info_window_hint")) {
                    hintUp = (TextView) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_ar_hint_up"));
                    hintDown = (TextView) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_ar_hint_down"));
                    hintLateral = (TextView) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_ar_hint_lateral"));
                }

                if (frameDisplay != null && frameDisplay.optBoolean("enable_page_control")) {
                    pageControl = (RelativeLayout) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_rec_info"));

                    pageUpText = (TextView) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_up_text"));
                    pageDownText = (TextView) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_down_text"));

                    nearButton = (ImageButton) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_near_ar_ib"));
                    farButton = (ImageButton) displayView
                            .findViewById(SPEnv.getResourceId(mContext, "id", "srch_far_ar_ib"));

                    nearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToPrevPage();
                        }
                    });
                    farButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goToNextPage();
                        }
                    });

                    pageControl.setVisibility(View.VISIBLE);
                }
            } else {
                // Optional direction_display.image replaces the pointer image when the resource
                // exists.
                JSONObject directionDisplay = mGlobalConfig.optJSONObject("direction_display");

                ImageView fingerImg = (ImageView) displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "navi_finger_img"));

                if (directionDisplay != null) {
                    final String imageName = directionDisplay.optString("image");
                    if (imageName.length() != 0) {
                        final int resId3 = SPEnv.getResourceId(mContext, "drawable", imageName);
                        if (resId3 > 0) {
                            fingerImg.setImageDrawable(resources.getDrawable(resId3));
                        }
                    }
                }

                fingerView = (SPNaviFingerView) displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "navi_finger"));
                fingerTitle = (TextView) displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "navi_finger_title"));
                fingerDesc = (TextView) displayView
                        .findViewById(SPEnv.getResourceId(mContext, "id", "navi_finger_desc"));

                // Rects come from the configuration.
                if (mConfig != null) {
                    applyViewRect(fingerView, mConfig.getPointerRect());
                    applyViewRect(fingerTitle, mConfig.getTargetNameRect());
                    applyViewRect(fingerDesc, mConfig.getTargetDistanceRect());
                }
            }
        }
    }

    /**
     * Places a view by padding its parent with the rect's left and top, then sizes it to right -
     * left by bottom - top. Negative right or bottom values go through unchanged as layout
     * constants: Rect(10, 20, 110, 70) gives padding 10, 20 and 100x50, while Rect(10, 20, -1, -2)
     * gives -1 by -2.
     */
    private static void applyViewRect(View view, Rect bounds) {
        View parent = (View) view.getParent();
        if (bounds != null) {
            parent.setPadding(bounds.left, bounds.top, 0, 0);
            // Negative right/bottom values are passed through as layout size constants
            int right = bounds.right < 0 ? bounds.right : bounds.right - bounds.left;
            int bottom = bounds.bottom < 0 ? bounds.bottom : bounds.bottom - bounds.top;

            setViewSize(view, right, bottom);
        }
    }

    private static void setViewSize(View view, int w, int h) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = w;
        params.height = h;
        view.setLayoutParams(params);
    }

    public void setPortraitView(View view) {
        resizeToPortrait(view);
        this.portraitView = view;
    }

    /**
     * Width is the shorter side, height the longer.
     */
    public void resizeToPortrait(final View view) {
        final int screenWidth = mPortraitWidth;
        final int size = mPortraitHeight;

        setViewSize(view, screenWidth, size);
    }

    public void resizeToLandscape(final View view) {
        final int screenHeight = mPortraitWidth;
        final int size = mPortraitHeight;

        setViewSize(view, size, screenHeight);
    }

    /**
     * postInvalidate may be called from any thread; the invalidated area swaps sides in landscape.
     */
    public void refreshRealityView() {
        if (realityView != null) {
            if (((Activity) mContext).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                realityView.postInvalidate(0, 0, mPortraitHeight, mPortraitWidth);
            } else {
                realityView.postInvalidate(0, 0, mPortraitWidth, mPortraitHeight);
            }
        }
    }

    /**
     * Plots each item on the radar: distance scales so the last item's distance reaches the
     * radius, and the aspect sets the direction clockwise from up.
     */
    private void updateRadarPoints() {
        // Draw points in Radar
        float radius = mRadarView.getRadius();
        JSONArray datas = mAdapter.getAllItems();
        int count = datas.length();
        double maxDistance = datas.optJSONObject(count - 1).optDouble(POI_DISTANCE);
        double pixelPerMeter = radius / maxDistance;

        // The extra item is appended and flagged to the radar by its index.
        if (mHasExtra) {
            try {
                datas = new JSONArray(datas.toString())
                        .put(count, ((SPJSONExtraAdapter) mAdapter).getExtraItem());
                mRadarView.setSpecialOne(count);
                count = datas.length();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        Point[] points = new Point[count];
        float[] angles = new float[count];

        for (int i = 0; i < count; i++) {
            JSONObject shop = datas.optJSONObject(i);
            float aspect = (float) shop.optDouble(POI_ASPECT);
            double distance = shop.optDouble(POI_DISTANCE);
            // Farther items are clamped to the radar edge.
            if (distance > maxDistance)
                distance = maxDistance;

            double radarDistance = distance * pixelPerMeter;
            double radians = Math.toRadians(aspect);
            double dx = Math.sin(radians) * radarDistance;
            double dy = radarDistance * Math.cos(radians);
            // Example: radius 100, max 1000 m, an item at 500 m and 90 degrees gives dx 50, dy 0
            // and point (150, 100).
            points[i] = new Point((int) (Math.floor(dx) + radius), (int) (radius - Math.floor(dy)));
            angles[i] = aspect;
        }

        mRadarView.setPoints(points);
        mRadarView.setAngles(angles);
    }

    /**
     * Lets realityView fill its parent without offsets and gives the camera view orientation 1 and
     * zero size.
     */
    public void requestPortrait() {
        if (realityView != null) {
            ViewGroup.LayoutParams params = realityView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            realityView.setLayoutParams(params);
            realityView.setPadding(0, 0, 0, 0);
            realityView.setPivot(0, 0);
        }
        if (mCamView != null) {
            mCamView.setOrientation(1);
            setViewSize(mCamView, 0, 0);
        }
    }

    /**
     * Makes realityView tall enough to hold the landscape content below a portrait-width padding.
     * Example for 1080x1920: 1920 wide, 3000 high, top padding 1080, pivot (0, 1080).
     */
    public void requestLandscape() {
        if (realityView != null) {
            ViewGroup.LayoutParams params = realityView.getLayoutParams();
            params.width = mPortraitHeight;
            params.height = mPortraitWidth + mPortraitHeight;
            realityView.setLayoutParams(params);
            realityView.setPadding(0, mPortraitWidth, 0, 0);
            realityView.setPivot(0, mPortraitWidth);
        }
        if (mCamView != null) {
            mCamView.setOrientation(2);
            setViewSize(mCamView, originalHeight, originalWidth);
        }
    }

    /**
     * Acts only after setAdapter's setup has finished and while the display view is shown. Each
     * case sets realityView size, padding and pivot (with an angle where given) for the rotation
     * and configuration; 0 and 180 lay children out in portrait, 90 and 270 in landscape.
     */
    public void requestDisplayRotation(int displayRotation, int orientation) {
        if (realityView != null) {
            if (mInitialized && displayView.getVisibility() != View.INVISIBLE) {
                ViewGroup.LayoutParams params = realityView.getLayoutParams();
                switch (displayRotation) {
                    case Surface.ROTATION_0:   // 0
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            params.width = mPortraitWidth;
                            params.height = mPortraitHeight;
                            realityView.setPadding(0, 0, 0, 0);
                            realityView.setPivot(0, 0);
                        } else {
                            params.width = mPortraitHeight;
                            params.height = mPortraitWidth + mPortraitHeight;
                            realityView.setPadding(0, mPortraitWidth, 0, 0);
                            realityView.setPivot(0, mPortraitWidth);
                        }
                        layoutPortrait();
                        break;
                    case Surface.ROTATION_90:  // 90
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            params.width = mPortraitWidth + mPortraitHeight;
                            params.height = mPortraitHeight;
                            realityView.setPadding(mPortraitWidth, 0, 0, 0);
                            realityView.setPivot(mPortraitWidth, 0, 90);
                        } else {
                            params.width = mPortraitHeight;
                            params.height = mPortraitWidth;
                            realityView.setPadding(0, 0, 0, 0);
                            realityView.setPivot(0, 0);
                        }
                        layoutLandscape();
                        break;
                    case Surface.ROTATION_180:  // 180
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            params.width = mPortraitWidth + mPortraitHeight;
                            params.height = mPortraitHeight * 2;
                            realityView.setPadding(mPortraitWidth, mPortraitHeight, 0, 0);
                            realityView.setPivot(mPortraitWidth, mPortraitHeight, -180);
                        } else {
                            params.width = mPortraitHeight;
                            params.height = mPortraitWidth + mPortraitHeight;
                            realityView.setPadding(mPortraitHeight - mPortraitWidth, mPortraitWidth,
                                    0, 0);
                            realityView.setPivot(mPortraitHeight, mPortraitWidth, 90);
                        }
                        layoutPortrait();
                        break;
                    case Surface.ROTATION_270:  // 270
                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                            params.width = mPortraitHeight;
                            params.height = mPortraitWidth + mPortraitHeight;
                            realityView.setPadding(0, mPortraitHeight, 0, 0);
                            realityView.setPivot(0, mPortraitHeight, -90);
                        } else {
                            params.width = mPortraitHeight * 2;
                            params.height = mPortraitWidth * 2;
                            realityView.setPadding(mPortraitHeight, mPortraitWidth, 0, 0);
                            realityView.setPivot(mPortraitHeight, mPortraitWidth, -180);
                        }
                        layoutLandscape();
                        break;
                }
                realityView.setLayoutParams(params);
            }
        }
    }

    public void setSensorInterval(int interval) {
        if (mSensorControl != null) {
            mSensorControl.setInterval(interval);
        }
    }

    /**
     * Creates the sensor control once; the callback is registered only if the listener started.
     */
    public void startOrientationListener() {
        if (mSensorControl == null) {
            mSensorControl = new SPSensorControl(mContext);
            orientationListening = mSensorControl.startOrientationListener();
            if (orientationListening)
                orientationCallbackId = mSensorControl.addOrientationChangedCallback(this);
        }
    }

    /**
     * Dropping the control makes onOrientationChanged ignore late readings.
     */
    public void stopOrientationListener() {
        if (mSensorControl != null) {
            if (orientationListening) {
                mSensorControl.removeOrientationChangedCallback(orientationCallbackId);
                mSensorControl.stopOrientationListener();
            }
            mSensorControl = null;
        }
    }

    /**
     * Creates one location control and registers for both GPS and network updates.
     */
    public void startLocationListener() {
        if (locationControl == null) {
            locationControl = new SPLocationControl(mContext);
            locationControl.startLocationListener();
            gpsCallbackId = locationControl.addGPSChangedCallback(this);
            networkCallbackId = locationControl.addNetworkChangedCallback(this);
        }
    }

    public void stopLocationListener() {
        if (locationControl != null) {
            locationControl.removeGPSChangedCallback(gpsCallbackId);
            locationControl.removeNetworkChangedCallback(networkCallbackId);
            locationControl.postStopLocationListener();
            locationControl = null;
        }
    }

    /**
     * Feeds a location by hand through the same path as sensor updates.
     */
    public void changeLocation(double lat, double lng) {
        onLocationUpdated(lat, lng);
    }

    /**
     * In direction mode (userLatLng set) it updates the user position, bearing and distance text
     * and refreshes the adapter. In search mode it refreshes only when refreshing is enabled and
     * no page change holds the guard, and only if preRefreshDataset does not return true.
     */
    private void onLocationUpdated(double lat, double lng) {
        if (userLatLng != null) {
            userLatLng.lat = lat;
            userLatLng.lng = lng;

            bearing = (float) SPUtil.bearing(userLatLng, poiLatLng);

            updateDistanceText();

            if (mAdapter != null) {
                (mHasExtra ? (SPJSONExtraAdapter) mAdapter : mAdapter).refresh(true, true, false);
                buildAllWithExtraItems();

                if (dataAdapterCallback != null) {
                    dataAdapterCallback.onDataRefreshed();
                }
            }
        } else if (mRefreshing && !mPageChanging) {
            boolean orderChangeable = !mGlobalConfig.optBoolean("disable_search_result_reordering");
            if (!preRefreshDataset(orderChangeable)) {
                GeoPoint userPoint = new SPLatLng(lat, lng).toGeoPoint();
                mAdapter.setUserLocation(userPoint);
                (mHasExtra ? (SPJSONExtraAdapter) mAdapter : mAdapter).refresh(true, true, orderChangeable);
                buildAllWithExtraItems();
                // When reordering is allowed the whole setAdapter pass runs again, which resets to
                // page 1; otherwise positions are recomputed in place on the current page.
                if (orderChangeable) {
                    setAdapter(mAdapter, true);
                } else {
                    loadExtraAspect();
                    updateRadarPoints();
                    computeInfoPositions(false);
                    updateInfoWindows(false);
                    if (lastOrientation != null)
                        orientationChanged(lastOrientation);
                }
                // Called after either refresh path.
                postRefreshDataset(orderChangeable);
                if (dataAdapterCallback != null) {
                    dataAdapterCallback.onDataRefreshed();
                }
            }
        }
    }

    /**
     * Returning true skips the default refresh for this update.
     */
    protected boolean preRefreshDataset(boolean renewTotalCount) {
        return false;
    }

    protected void postRefreshDataset(boolean renewTotalCount) {

    }

    /**
     * Uses the finger description view, which is bound only in direction mode.
     */
    private void updateDistanceText() {
        fingerDesc.setText(SPUtil.distanceTextUnit((int) SPUtil.distance(userLatLng, poiLatLng)));
    }

    /**
     * Stores the reading and its heading, updates the radar or pointer, shows the display view on
     * the first reading if it was tagged, and redraws.
     */
    protected void orientationChanged(final float[] values) {
        lastOrientation = values;
        mAspect = lastOrientation[0];

        if (displayType == SPDisplayHelper.TYPE_SEARCH) {
            mRadarView.changeAspect(mAspect);
            mRadarView.invalidate();

            // Example: extra item at 10 degrees, heading 350 give -340, wrapped to 20.
            if (extraAspect != -1) {
                if (mEventCallback != null) {
                    float temp = extraAspect - mAspect;
                    if (temp < 0) {
                        temp += 360;
                    }
                    mEventCallback.onExtraItemOrientationChanged((int) temp);
                }
            }

            // Queues a reposition only when none is pending and windows exist.
            if (mArInfoShrinks != null && infoReady && infoWindowsEnabled) {
                infoReady = false;
                displayHandler.sendEmptyMessage(3);
            }
        } else {
            // Picks the shorter turn: bearing 10 and heading 350 give -340, wrapped to 20.
            float add = (bearing - mAspect);
            if (add > 180) {
                add = add - 360;
            } else if (add < -180) {
                add = add + 360;
            }
            fingerView.changeAspect(add, bearing, values);
            fingerView.invalidate();
        }

        if (displayView.getVisibility() == View.INVISIBLE) {
            final Object origObj = displayView.getTag();
            if (origObj != null) {
                displayView.setVisibility(View.VISIBLE);
                displayView.setTag(null);
            }
        }

        refreshRealityView();
    }

    /**
     * Moves every window on the current page for the given heading and pitch. Each window's centre
     * comes from the item's angle relative to the heading; its top comes from the base position
     * plus a pitch shift. Windows are tested against visibleRect to build the visible-item list
     * and the hints, and windows not being touched or animated are moved.
     */
    private void updateInfoWindowPositions(float aspect, float pitch) {
        if (infoGroup.getChildCount() == 0) {
            infoReady = true;
        } else {
            float range = mRadarView.getFanSweepAngle() / 2f;
            float halfFanW = frameWidth / 2f;

            float rangeFrom = aspect - range;

            // Vertical shift of the windows derived from the device pitch
            float tilt = (pitch < 0 ? -1 : 1) * 90 - pitch;
            // Example: pitch -80 gives tilt -10 and an integer shift of -10000 / 8100 = -1, so -8
            // px at 8 px per degree; pitch -90 gives no shift.
            float absTilt = Math.abs(tilt);
            float vertical =
                    mGlobalConfig.optBoolean("enable_info_window_pitch_move") ?
                            (tilt < 0 ? -1 : 1) * (int) Math.pow(absTilt, 4) / 8100 * mPixelPerDegree : 0;

            // Includes the extra item, as in the other page calculations.
            final int infoCount = infoPositions.length;
            int numPerPage = mAdapter.getNumPerPage();
            if (mHasExtra && numPerPage == infoCount - 1) {
                numPerPage = infoCount;
            }
            if (numPerPage == 0) {
                numPerPage = infoCount;
            }

            final int startPos = (mPage - 1) * numPerPage;
            final int endPos = Math.min(startPos + numPerPage, infoCount);

            boolean intersected = false;
            boolean allHigherThanBand = true;
            boolean allLowerThanBand = true;

            final int bandTop = bandOffset;
            final int bandBottom = mPortraitHeight + bandOffset;
            final int halfBgWidth = bgWidth / 2;
            final int visibleCenterX = visibleRect.centerX();
            final float ratio = (float) mRadarView.getFanSweepAngle() / halfBgWidth;

            final boolean canFlip = mGlobalConfig.optBoolean("enable_info_window_flip");
            final boolean canShrink = mGlobalConfig.optBoolean("enable_info_window_shrink");
            final ArrayList<Integer> visualItems = new ArrayList<Integer>();

            int count = 0;
            for (int i = startPos; i < endPos; i++) {
                final View windowLayout = infoGroup.findViewById(count + 1);
                final Point pos = infoPositions[i];
                final float shift = -rangeFrom * mPixelPerDegree;
                final float imgMoveY = pos.y + vertical;

                windowLayout.setTag(new PointF(shift, vertical));

                Object obj = windowLayout.getTag();

                // The aspect comes from the description tag set by updateInfoWindows, so a window
                // must have been filled by a full update before this runs.
                float itemAspect = Float.parseFloat(((TextView) windowLayout.findViewById(SPEnv
                        .getResourceId(mContext, "id", "info_window_desc"))).getTag().toString());

                // Angle between the heading and the item, in (-180, 180]
                float angle = (360 + itemAspect - aspect) % 360;
                // Wraps to (-180, 180]: item 10 with heading 350 gives 20; item 300 with heading
                // 10 gives -70.
                if (angle > 180) {
                    angle = (itemAspect - 360 - aspect) % 360;
                }
                // Example: -70 degrees at 8 px per degree, offset 480 and half background 230 give
                // a centre at 150.
                float centerX = angle * mPixelPerDegree + bandOffset + halfBgWidth;

                Point frameSize = styleSizes.get(mInfoStyles[i]);
                // Centres by half the shrunk frame width of the item's style, or by half the
                // default frame width without shrinking.
                final int left = (int) (centerX + bgPaddingLeft
                        - (canShrink ? mArInfoShrinks[i] * frameSize.x / 2f : halfFanW));
                // Shrinking lowers the frame by the scaled difference between the default and the
                // style's frame height.
                float shrinkOffset = canShrink ? (frameHeight - frameSize.y) * mArInfoShrinks[i] : 0;
                final int top2 = (int) (shrinkOffset + imgMoveY);

                View frameGroup = ((ViewGroup) windowLayout).getChildAt(0);
                View frameContent = ((ViewGroup) frameGroup).getChildAt(0);
                // A window counts as visible when its frame content overlaps visibleRect.
                boolean visible = visibleRect.intersects(left, top2,
                        frameContent.getWidth() + left, frameContent.getHeight() + top2);
                if (!intersected) {
                    intersected = visible;
                }
                // The extra item can set intersected but is never reported as a visible item.
                if (visible && (!mHasExtra || i != infoCount - 1)) {
                    visualItems.add(i);
                }

                // Each flag stays true only while every window is below (or above) the band.
                if (allLowerThanBand) {
                    allLowerThanBand = top2 > bandBottom;
                }
                if (allHigherThanBand) {
                    allHigherThanBand = top2 < bandTop;
                }

                // Flip angle grows with the window's horizontal distance from the visible centre.
                float angle2 = (visibleCenterX - centerX) * ratio;
                if (canFlip) {
                    ((SPARInfoGroup) frameGroup).changeAspect(angle2);
                }
                if (canShrink) {
                    ((SPARInfoGroup) frameGroup).changeScale(mArInfoShrinks[i]);
                }

                // A window being held is not moved; its return point is updated instead.
                if (frameGroup.isSelected()) {
                    // Remember where a dragged window has to return to
                    Object objRef = frameGroup.getTag();
                    if (objRef == null) {
                        frameGroup.setTag(new Point(left, top2));
                    } else {
                        Point mover = (Point) objRef;
                        mover.x = left;
                        mover.y = top2;
                    }
                } else if (windowLayout.getAnimation() == null) {
                    // Offset from the current padding to the target, used as the animation
                    // distance.
                    int x = left - windowLayout.getPaddingLeft();
                    int y = top2 - windowLayout.getPaddingTop();
                    final int _bgWidth = bgWidth;
                    final int _bgHeight = bgHeight;
                    if (_bgHeight == 0 && Math.abs(x) < _bgWidth * 2 && Math.abs(y) < _bgHeight * _bgHeight) {
                        TranslateAnimation animation = new TranslateAnimation(0, x, 0, y);

                        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {
                            private boolean running;

                            @Override
                            public void onAnimationStart(Animation animation) {
                                running = true;
                                animationThread.start();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // for sure clear the animation
                                windowLayout.clearAnimation();

                                windowLayout.setPadding(left, top2, 0, 0);
                                running = false;
                            }

                            Thread animationThread = new Thread(new Runnable() {
                                public void run() {
                                    while (running && !paused) {
                                        try {
                                            Thread.sleep(100);
                                        }
                                        catch (InterruptedException e) {
                                        }
                                        displayHandler.post(refreshRunnable);
                                    }
                                }
                            });
                        });
                        animation.setDuration(500);
                        windowLayout.startAnimation(animation);
                        refreshRealityView();
                    } else if (obj != null) {
                        windowLayout.setPadding(left, top2, 0, 0);
                    }
                }

                count++;
            }

            // Visible items are sorted by the adapter only when refreshing is enabled.
            if (mRefreshing) {
                mAdapter.sortIndices(visualItems);
            }
            // Reports only when the visible set changed, posting the call to realityView's thread.
            if (isOnVisualItemsChangedSupported && !mVisualItems.equals(visualItems)) {
                mVisualItems = visualItems;
                if (mEventCallback != null) {
                    realityView.post(new Runnable() {
                        @Override
                        public void run() {
                            mEventCallback.onVisualItemsChanged(getVisualItems());
                        }
                    });
                }
            }

            // If any window is visible, every hint hides; otherwise up shows when all are above
            // the band, down when all are below, and lateral in any other case.
            if (hintUp != null) {
                if (intersected) {
                    hintUp.setVisibility(View.INVISIBLE);
                    hintDown.setVisibility(View.INVISIBLE);
                    hintLateral.setVisibility(View.INVISIBLE);
                } else {
                    hintUp.setVisibility(allHigherThanBand ? View.VISIBLE : View.INVISIBLE);
                    hintDown.setVisibility(allLowerThanBand ? View.VISIBLE : View.INVISIBLE);
                    hintLateral.setVisibility(allLowerThanBand || allHigherThanBand ? View.INVISIBLE : View.VISIBLE);
                }
            }

            refreshRealityView();
            // Lets orientationChanged queue the next reposition.
            infoReady = true;
        }
    }

    /**
     * Readings that arrive after stopOrientationListener are dropped.
     */
    @Override
    public void onOrientationChanged(final float[] values) {
        if (mSensorControl != null) {
            orientationChanged(values);
        }
    }

    /**
     * GPS and network updates take the same path.
     */
    @Override
    public void onGPSChanged(Location location) {
        lastLocation = location;
        onLocationUpdated(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onNetworkChanged(Location location) {
        lastLocation = location;
        onLocationUpdated(location.getLatitude(), location.getLongitude());
    }

    public interface PagingCallback {
        void onPageChanged(int page);
    }

    public interface DataAdapterCallback {
        void onDataRefreshed();
    }

    /**
     * onVisualItemsChanged may throw UnsupportedOperationException to opt out of visible-item
     * reports.
     */
    public interface EventCallback {
        // called with the extra item's angle relative to the current heading
        void onExtraItemOrientationChanged(float diff);

        /**
         * Receives the item index, computed as the window slot plus the page offset.
         */
        void onInfoWindowClick(int index);

        void onVisualItemsChanged(Integer[] visuals);
    }
}
