/*
 * Drives a navigation screen toward the selected nearby-search result, switching between a camera
 * AR view and a rotating map view. onCreate reads the selected result and its POI details and
 * fixes the start point. When online it builds the map overlays, and it defers size-dependent
 * setup to posted runnables that end with a warning dialog whose OK button applies the stored
 * mode. mNaviType (0 camera, 1 map) is shared by the mode buttons, orientation callbacks and
 * lifecycle methods. Sensor and location callbacks registered in onResume update heading, start
 * point and bearing, and onPause removes them.
 */
package com.galvonex.lab.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.galvonex.lab.ar.adapter.SPJSONAdapter;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPBounds;
import com.galvonex.lab.ar.map.SPFingerOverlay;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.map.SPMyLocationOverlay;
import com.galvonex.lab.ar.map.SPNaviMapView;
import com.galvonex.lab.ar.map.SPOrientationOverlay;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** <p>
 * Main handler of ar navigation service.
 * </p>
 * 
 * <p>
 * 顯示模式的主控制器
 * </p>
 */
public class SPNavigationPane extends SPSocialActivity
        implements
        SPCameraManager.PortraitDisplayCallback,
        SPDisplayHelper.EventCallback,
        SPSensorControl.OrientationChangedCallback,
        SPLocationControl.LocationChangedCallback,
        SPOrientationOverlay.TapCallback {

    private static final String TAG = SPNavigationPane.class.getSimpleName();

    private static final boolean LOCAL_LOGD = false;

    /**
     * Key under which mNaviType survives activity recreation; onCreate reads it back whenever a
     * saved bundle is present.
     */
    private static final String BUNDLE_NAVIGATION_TYPE = "navigation_type";

    /**
     * Id passed to showDialog once the map is laid out; onCreateDialog builds the warning only for
     * this id.
     */
    private static final int NAVI_WARN_DIALOG_ID = -1;

    /** Display helper */
    private SPDisplayHelper mArDirectionDisplayHelper;

    /**
     * Read once from the global configuration when the activity is constructed, and passed as both
     * calculation flags of the SPJSONAdapter built in onCreate.
     */
    private boolean mCalculateAdapterData = SPEnv.getInstance()
            .getGlobalConfig().optBoolean("nearby_search_calculate_adapter_data");

    /**
     * 0 selects the camera view and 1 the map view; the mode buttons, onOrientationChanged,
     * onPortraitDisplayFail, onPause and onResume all branch on it.
     */
    private int mNaviType;

    /**
     * Set only at the end of the posted map setup in onCreate, so onResume does not request
     * landscape before the first layout pass has run.
     */
    private boolean mFirstInitDone;

    private boolean mSensorOrientationSupported;

    private boolean mSensorAccelerometerSupported;

    private View mArDisplayView;

    private MapView mNaviMap;
    private SPNaviMapView mNaviMapView;
    private ToggleButton mNaviCamBtn;
    private ToggleButton mNaviMapBtn;
    private Button mNaviGoBtn;
    private LinearLayout mZoomGroup;
    private ImageView mZoomIn;
    private ImageView mZoomOut;

    private SPBounds mBounds = new SPBounds();

    /**
     * Indices returned when callbacks are registered in onResume and handed back for removal in
     * onPause; -1 until the first registration.
     */
    private int mSensorOrientationIndex = -1;
    private int mSensorAccelerometerIndex = -1;

    /* aspect of compass. (0 head to north) */
    private float mAspect = 0f;
    /* bearing from user to destination. (0 head to north) */
    private float mBearing;

    private SPFingerOverlay mFingerOverlay;

    private MyLocationOverlay mMyLocationOverlay;

    private NaviItemizedOverlay mItemizedOverlay;

    private Location mFromLocation;

    private SPLatLng mFromLatLng;

    private SPLatLng mToLatLng;

    /**
     * Intrinsic height of the destination pin drawable, recorded while the map overlays are built.
     */
    private int mPinHeight;

    /**
     * Length of the map view's diagonal in pixels, computed after layout in onCreate.
     */
    private int mMapDiagonal;

    /**
     * Last array delivered by the sensor control; element 0 is taken as the compass aspect.
     */
    private float[] mValues;

    private MapController mMapController;

    /**
     * Same role as the sensor indices, for the GPS and network callbacks of the location control.
     */
    private int mLocationGPSIndex = -1;

    private int mLocationNetworkIndex = -1;

    /**
     * Process-wide controllers from SPEnv; this activity only adds callbacks in onResume and
     * removes them in onPause.
     */
    private final SPSensorControl mSensorControl = SPEnv.appSensorControl;

    private final SPLocationControl mLocationControl = SPEnv.appLocationControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep screen on
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A fresh start takes the mode from the stored preference, while a recreation takes it
        // from the saved bundle, so a mode picked with the buttons survives rotation.
        if (savedInstanceState == null) {
            mNaviType = SPConfig.getPreferenceInt(this,
                    "pref_navigation_type");
        } else {
            mNaviType = savedInstanceState.getInt(BUNDLE_NAVIGATION_TYPE);
        }

        // The display helper is created before setContentView and completes its setup after it;
        // getDisplayView below relies on both steps having run.
        initBeforeSetContentView();
        setContentView(SPEnv.getResourceId(this, "layout", "ar_main"));
        initAfterSetContentView();

        mArDisplayView = mArDirectionDisplayHelper.getDisplayView();

        // Initialize views
        mNaviCamBtn = (ToggleButton) findViewById(SPEnv.getResourceId(this,
                "id", "navi_cam_btn"));
        mNaviMapBtn = (ToggleButton) findViewById(SPEnv.getResourceId(this,
                "id", "navi_map_btn"));
        mNaviGoBtn = (Button) findViewById(SPEnv.getResourceId(this, "id",
                "navi_go_btn"));

        // Offline the mode buttons are hidden, and the overlay block below is skipped as well,
        // leaving mMyLocationOverlay null.
        if (mIsOffline) {
            mNaviCamBtn.setVisibility(View.INVISIBLE);
            mNaviMapBtn.setVisibility(View.INVISIBLE);
        }

        mNaviMapView = (SPNaviMapView) findViewById(SPEnv.getResourceId(this,
                "id", "navi_map_view"));
        mNaviMap = (MapView) findViewById(SPEnv.getResourceId(this, "id",
                "navi_map"));

        mMapController = mNaviMap.getController();

        mNaviMap.setClickable(true);

        // Draw the destination information
        int type = 0;

        // The destination is the currently selected entry of the shared nearby search; its "c"
        // value picks which POI search supplies the title.
        SPNearbySearch ns = SPNearbySearch.getInstance();

        // get current selected data
        JSONObject nearbyData = ns
                .getResultByIndex(ns.getSelectedIndex());

        // If "c" is missing, type stays 0, as in the POI panes that open this one (optInt).
        try {
            type = nearbyData.getInt("c");
        } catch (JSONException e) {
        }

        SPPOISearch ps = SPPOISearch.getSearch(type);
        JSONObject basicData = ps.getResultByIndex(0);

        if (ps != null) {
            String title = "";
            String desc = "";

            // The destination is read first, so a missing title or distance does not lose it.
            try {
                // Destination comes from "la"/"lo", the title from the first POI result's "u1",
                // and the distance text from "d"; a missing key leaves the later values as empty
                // strings.
                mToLatLng = new SPLatLng(nearbyData.getDouble("la"),
                        nearbyData.getDouble("lo"));
                title = basicData.getString("u1");
                desc = SPUtil
                        .distanceTextUnit(nearbyData.getInt("d"));
            } catch (JSONException e) {
            }

            // get current location
            mFromLocation = mLocationControl.getLocation();

            // With no fix yet from the location control, the start falls back to the location the
            // nearby search was run from.
            if (mFromLocation == null) {
                mFromLatLng = ns.getLocation();
            } else {
                mFromLatLng = new SPLatLng(mFromLocation
                        .getLatitude(), mFromLocation.getLongitude());
            }

            // Initial bearing from start to destination, used to turn the finger overlay; each
            // location update recomputes it.
            mBearing = (float) SPUtil.bearing(mFromLatLng, mToLatLng);

            if (!mIsOffline) {
                // Initialize the map

                // Create a my location overlay
                List<Overlay> mapOverlays = mNaviMap.getOverlays();

                mMyLocationOverlay = new SPMyLocationOverlay(this,
                        mNaviMap);
                mapOverlays.add(mMyLocationOverlay);

                // Create navi overlay
                Drawable marker = getResources().getDrawable(
                        SPEnv.getResourceId(this, "drawable", "map_pin_r"));
                mPinHeight = marker.getIntrinsicHeight();

                // NaviItemizedOverlay reads mFromLatLng from this activity in its constructor, so
                // it must be built after the start point is set above.
                mItemizedOverlay = new NaviItemizedOverlay(marker,
                        this, mNaviMap);
                mItemizedOverlay.addOverlay(new OverlayItem(mToLatLng.toGeoPoint(),
                        title, desc));

                mItemizedOverlay.doPopulate();
                mapOverlays.add(mItemizedOverlay);

                // Force to do tap at first
                mItemizedOverlay.doTap(0);
                // Replaces the "d" distance text with one computed from the current start point.
                setDescription();

                // Create my finger overlay
                marker = SPMapItemizedOverlay
                        .setBoundCenter(getResources()
                                .getDrawable(
                                        SPEnv.getResourceId(this,
                                                "drawable",
                                                "navi_finger_small")));

                // The finger overlay sits at the start point and is turned toward the destination;
                // its taps come back to this pane through TapCallback.
                mFingerOverlay = new SPFingerOverlay(this, mNaviMap,
                        mFromLatLng.toGeoPoint(), marker);
                mapOverlays.add(mFingerOverlay);
                mFingerOverlay.changeAspect(mBearing);
                mFingerOverlay.addTapCallback(this);
            }

            // Prepare zoom buttons
            mZoomGroup = (LinearLayout) findViewById(SPEnv.getResourceId(this,
                    "id", "zoom"));
            mZoomIn = (ImageView) findViewById(SPEnv.getResourceId(this,
                    "id", "zoom_in"));
            mZoomOut = (ImageView) findViewById(SPEnv.getResourceId(this,
                    "id", "zoom_out"));
            // Each click steps one level. When zoomIn reports failure or the maximum level is
            // reached, the button is dimmed to alpha 175 and disabled, and a disabled zoom-out
            // button is restored to alpha 255 and enabled. Exceptions and OutOfMemoryError are
            // swallowed so a click cannot crash the activity.
            mZoomIn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mZoomIn.setSelected(true);
                    try {
                        System.gc();
                        boolean b = mMapController.zoomIn();

                        if (!b || mNaviMap.getZoomLevel() == mNaviMap.getMaxZoomLevel()) {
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
                    } catch (Exception e) {
                    }
                }
            });

            // Mirror of the zoom-in handler: it disables itself when zoomOut fails or level 1 is
            // reached, and re-enables zoom-in.
            mZoomOut.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mZoomOut.setSelected(true);
                    try {
                        System.gc();
                        boolean b = mMapController.zoomOut();

                        if (!b || mNaviMap.getZoomLevel() == 1) {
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
                    } catch (Exception e) {
                    }
                }
            });

            // The adapter gets a one-element array holding only the selected result, so the AR
            // display shows just the destination.
            final JSONArray resultSet = new JSONArray();
            resultSet.put(nearbyData);

            // Posted so it runs after the first layout; unless the stored mode is map, a further
            // post switches to landscape without setting a request or updating the layout.
            mArDisplayView.post(new Runnable() {

                @Override
                public void run() {
                    if (mNaviType != 1) {
                        mArDisplayView.post(new Runnable() {

                            @Override
                            public void run() {
                                requestLandscape(false, false);
                            }
                        });
                    }

                    doBeforeChangeDataAdapter();

                    // update adapter
                    mArDirectionDisplayHelper.setAdapter(
                            new SPJSONAdapter(resultSet
                                    , mFromLatLng.toGeoPoint(), null
                                    , mCalculateAdapterData
                                    , mCalculateAdapterData, 0));
                }
            });

            // Posted so the map view has its measured size; for example a 480x800 view gives a
            // diagonal of 932 (the square root of 870400, truncated) and a pivot at 240,400.
            mNaviMap.post(new Runnable() {

                @Override
                public void run() {

                    // Calculate view diagonal
                    int w = mNaviMapView.getWidth();
                    int h = mNaviMapView.getHeight();
                    mMapDiagonal = (int) Math.sqrt(w * w + h * h);

                    int halfDiagonal = mMapDiagonal / 2;
                    int offsetX = (mMapDiagonal - w) / -2;
                    int offsetY = (mMapDiagonal - h) / -2;

                    // Set pivot
                    mNaviMapView.setPivot(w / 2, h / 2);

                    // The zoom, the portrait request and the warning dialog run in this order; the
                    // stored mode itself is applied only when the dialog's OK button calls
                    // performFuncClick.
                    zoomToBounds();

                    // change orientation
                    requestPortrait();

                    showDialog(NAVI_WARN_DIALOG_ID);

                    mFirstInitDone = true;
                }
            });
        }// if (ps != null)

        // Camera mode: it hides the map, the zoom group and the go button, asks for landscape,
        // then shows the camera and AR views.
        mNaviCamBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNaviType = 0;
                mNaviCamBtn.setChecked(true);
                mNaviMapBtn.setChecked(false);

                mNaviMap.setVisibility(View.INVISIBLE);
                mZoomGroup.setVisibility(View.INVISIBLE);
                mNaviGoBtn.setVisibility(View.INVISIBLE);

                requestLandscape();

                mArDirectionDisplayHelper.getCameraView()
                        .setVisibility(View.VISIBLE);
                mArDisplayView.setVisibility(View.VISIBLE);
            }
        });

        // Map mode: it hides the camera and AR views, returns to portrait and stops the camera
        // before showing the map controls; onOrientationChanged rotates the map only in this mode.
        mNaviMapBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mNaviType = 1;
                mNaviCamBtn.setChecked(false);
                mNaviMapBtn.setChecked(true);

                mArDirectionDisplayHelper.getCameraView()
                        .setVisibility(View.INVISIBLE);
                mArDisplayView.setVisibility(View.INVISIBLE);

                requestPortrait();
                mArDirectionDisplayHelper.stopCamera();

                mNaviMap.setVisibility(View.VISIBLE);
                mZoomGroup.setVisibility(View.VISIBLE);
                mNaviGoBtn.setVisibility(View.VISIBLE);
            }
        });

        // Recenters the map on the start point; locationChanged and zoomToBounds trigger it
        // through performClick to keep the user in view.
        mNaviGoBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // animate back to user location
                mMapController.animateTo(mFromLatLng.toGeoPoint());
            }
        });
    }

    /**
     * Hook run on the UI thread just before the AR adapter is set; it does nothing here.
     */
    protected void doBeforeChangeDataAdapter() {

    }

    /**
     * Creates the helper with the app's AR display configuration and starts it in portrait.
     */
    public void initBeforeSetContentView() {
        mArDirectionDisplayHelper = new SPDisplayHelper(this
                , ((SPApp) getApplication()).getArDisplayConfiguration());
        mArDirectionDisplayHelper.initBeforeSetContentView();
        mArDirectionDisplayHelper.changeToPortrait();
    }

    /**
     * Uses the configured alternative layout name when it is set, and "navi_service" when the
     * value is an empty string.
     */
    public void initAfterSetContentView() {
        String resName = SPEnv.getInstance()
            .getGlobalConfig().optString("direction_guide_alternative_layout");
        mArDirectionDisplayHelper.initAfterSetContentView(1
                , SPEnv.getResourceId(this, "layout", resName.length() == 0
                        ? "navi_service" : resName));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_NAVIGATION_TYPE, mNaviType);
    }

    /**
     * The map never reports a displayed route.
     */
    @Override
    protected boolean isRouteDisplayed() {
        // Do not show route on the map
        return false;
    }

    /**
     * Returns the bearing minus the compass aspect, wrapped into -180..180; for example a bearing
     * of 10 and an aspect of 350 give -340, which becomes 20.
     */
    @SuppressWarnings("unused")
    private float getOffsetDegree() {
        float aspect = mBearing - mAspect;
        if (aspect > 180f) {
            aspect -= 360f;
        } else if (aspect < -180f) {
            aspect += 360f;
        }
        return aspect;
    }

    @Override
    public void onOrientationChanged(float[] values) {
        // Keeps the latest values; in map mode the map view is turned by the negative aspect so
        // the map counter-rotates against the device heading.
        mValues = values;
        mAspect = mValues[0];

        if (mNaviType == 1) {
            mNaviMapView.setDegree(-mAspect);
            mNaviMapView.invalidate();
        }
    }

    /**
     * GPS and network fixes are handled alike, and whichever arrives last becomes the start point.
     */
    @Override
    public void onGPSChanged(Location location) {
        mFromLocation = location;
        locationChanged();
    }

    @Override
    public void onNetworkChanged(Location location) {
        mFromLocation = location;
        locationChanged();
    }

    /**
     * The fields of mFromLatLng are overwritten in place rather than the object being replaced, so
     * any holder of this instance sees the move. Overlay updates are guarded by
     * mMyLocationOverlay, which is null offline, where the finger and itemized overlays were never
     * created either.
     */
    private void locationChanged() {
        mFromLatLng.lat = mFromLocation.getLatitude();
        mFromLatLng.lng = mFromLocation.getLongitude();
        mBearing = (float) SPUtil.bearing(mFromLatLng, mToLatLng);

        if (mMyLocationOverlay != null) {
            mFingerOverlay.setViewPoint(mFromLatLng.toGeoPoint());
            mFingerOverlay.changeAspect(mBearing);
            setDescription();

            // Update screen
            mNaviGoBtn.performClick();
        }
    }

    /**
     * The start-to-destination distance is cast to int before formatting; if the info window is
     * open it is tapped and shown again so it displays the new snippet.
     */
    private void setDescription() {
        String desc = SPUtil.distanceTextUnit((int) SPUtil.distance(mFromLatLng, mToLatLng));
        mItemizedOverlay.setSnippet(0, desc);

        if (mItemizedOverlay.isInfoWindowOpened()) {
            mItemizedOverlay.doTap(0);
            mItemizedOverlay.showInfoWindow();
        }
    }

    public MapController getMapController() {
        return mMapController;
    }

    /**
     * Holds the single destination item, and its snippet is one stored distance string returned
     * for any index. The constructor casts the context to SPNavigationPane and passes that pane's
     * start point to the base class, so it can only be built from this activity after mFromLatLng
     * is set.
     */
    private static class NaviItemizedOverlay extends SPMapItemizedOverlay {

        private static final boolean LOCAL_LOGD = false;

        private static final String TAG = NaviItemizedOverlay.class
                .getSimpleName();

        private String mDistance;

        public NaviItemizedOverlay(Drawable defaultMarker, Context context,
                MapView mapView) {
            super(defaultMarker, context, mapView,
                    ((SPNavigationPane) context).mFromLatLng);
            setMoreIndicatorVisibility(View.GONE);
        }

        /**
         * Overridden to do nothing.
         */
        @Override
        public void addOnClickListener() {
        }

        /**
         * Uses the pane's controller, so the overlay and the buttons move the same map.
         */
        @Override
        public MapController getMapController() {
            return ((SPNavigationPane) getContext()).getMapController();
        }

        @Override
        protected String getSnippet(int index) {
            return mDistance;
        }

        @Override
        protected void setSnippet(int index, String snippet) {
            mDistance = snippet;
        }
    }

    /**
     * Replays the click of the button that matches mNaviType, so the stored mode is applied
     * through the same path as a user tap; any other value does nothing.
     */
    private void performFuncClick() {
        switch (mNaviType) {
            case 0:
                mNaviCamBtn.performClick();
                break;
            case 1:
                mNaviMapBtn.performClick();
                break;
        }
    }

    /**
     * Zoom to show all route points on the map.
     */
    private void zoomToBounds() {
        // Returning early offline also keeps this method away from mMyLocationOverlay, which is
        // null in that case.
        if (mIsOffline || SPEnv.isDedicated2Offline()) return;

        // The bounds are reset and then grown from the overlay's own fix when one exists, the
        // start point and the destination.
        mBounds.setIntMaxMin();

        // Include user location into bound
        GeoPoint gp = mMyLocationOverlay.getMyLocation();
        if (gp != null) {
            mBounds.shrink(gp);
        }

        // shrink bound by departure
        mBounds.shrink(mFromLatLng.toGeoPoint());
        // shrink bound by destination
        mBounds.shrink(mToLatLng.toGeoPoint());

        final int halfWidth = mNaviMap.getWidth() / 2;
        int distance = (int) SPUtil.distance(mFromLatLng, mToLatLng);

        // Set zoom
        Point maxp = mBounds.max();
        Point minp = mBounds.min();
        mBounds.mid();

        // The x difference is passed as the latitude span and the y difference as the longitude
        // span, in the microdegree units zoomToSpan expects.
        final int latSpanE6 = Math.abs(maxp.x - minp.x);
        final int lonSpanE6 = Math.abs(maxp.y - minp.y);

        mMapController.zoomToSpan(latSpanE6, lonSpanE6);

        int zoom = mNaviMap.getZoomLevel();
        // After fitting the span, zoom drops one level at a time until the start-to-destination
        // distance, measured in equator pixels, fits in half the map width, or zoom reaches 0. For
        // example, 2000 m drawn as 600 px against a half width of 240 drops to 300 px and then to
        // 150 px, then stops.
        do {
            Projection pj = mNaviMap.getProjection();
            float pixels = pj.metersToEquatorPixels(distance);
            if (pixels > halfWidth) {
                mMapController.setZoom(--zoom);
            } else {
                zoom = 0;
            }
        } while (zoom > 0);

        // If the fitted zoom is already the maximum, the zoom-in button starts dimmed and
        // disabled, matching the state its click handler would produce.
        if (mNaviMap.getZoomLevel() == mNaviMap.getMaxZoomLevel()) {
            Drawable d = mZoomIn.getDrawable();
            d.setAlpha(175);
            mZoomIn.setImageDrawable(d);
            mZoomIn.setEnabled(false);
        }

        // Posted so recentering on the start point runs after the zoom calls above have returned.
        mNaviMap.post(new Runnable() {

            @Override
            public void run() {
                mNaviGoBtn.performClick();
            }
        });
    }

    // change orientation
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Cancels the location toast and refreshes SPEnv's orientation state after a rotation.
        super.onConfigurationChanged(newConfig);
        mLocationControl.getToast().cancel();
        checkOrientation();
    }

    /**
     * Taps on the finger overlay and the display helper's events need no handling in this pane.
     */
    @Override
    public void mapTapCallback(GeoPoint p, MapView mapView) {
    }

    @Override
    public void onVisualItemsChanged(Integer[] indices) {

    }

    @Override
    public void onExtraItemOrientationChanged(float angle) {

    }

    @Override
    public void onInfoWindowClick(int index) {

    }

    /**
     * Request to change to portrait and return to main view.
     * <p>
     * 要求切換成直向，並回到主畫面
     * </p>
     */
    private void requestPortrait() {
        mArDirectionDisplayHelper.changeToPortrait();
    }

    /**
     * Cancels the location toast before switching; both flags are passed straight to the display
     * helper.
     */
    private void requestLandscape(boolean setRequest, boolean updateLayout) {
        mLocationControl.getToast().cancel();
        mArDirectionDisplayHelper.changeToLandscape(setRequest, updateLayout);
    }

    /**
     * Request to change to landscape and enter camera view.
     * <p>
     * 要求切換成橫向，並進入相機
     * </p>
     */
    private void requestLandscape(boolean setRequest) {
        requestLandscape(setRequest, true);
    }

    private void requestLandscape() {
        requestLandscape(false, true);
    }

    /**
     * Updates SPEnv's display and configuration orientation for this activity.
     */
    private void checkOrientation() {
        SPEnv.setDisplayOrientation(this);
        SPEnv.setConfigOrientation(this);

        if (SPEnv.configOrientation == 1) {
        }
    }

    /**
     * When the camera cannot display in portrait while in camera mode, the pane switches to
     * landscape.
     */
    @Override
    public void onPortraitDisplayFail() {
        if (mNaviType == 0) {
            requestLandscape();
        }
    }

    /**
     * When the app allows screenshots, each menu preparation captures one: the AR view through
     * SPScreenshot into a file under SCREENSHOT_PATH named by the current milliseconds, or the
     * window's decor view otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (((SPApp) getApplication()).isScreenshotAvailable()) {
            if (mArDisplayView.getVisibility() == View.VISIBLE) {
                SPScreenshot.snapshot(this
                        , SPEnv.SCREENSHOT_PATH + File.separator
                            + System.currentTimeMillis() + ".jpg"
                        , mArDirectionDisplayHelper, null);
            } else {
                SPUtil.screenshot(this, getWindow().peekDecorView());
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Undoes onResume: it stops the display helper listeners, removes the sensor callback only if
     * it was registered, removes the location callbacks by index and posts the listener stop. In
     * camera mode it also drops back to portrait and stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Stop display helper
        mArDirectionDisplayHelper.stopOrientationListener();
        mArDirectionDisplayHelper.stopLocationListener();

        if (mSensorOrientationSupported) {
            mSensorControl.removeOrientationChangedCallback(mSensorOrientationIndex);
        }

        mSensorControl.stopOrientationListener();

        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }

        mLocationControl.removeGPSChangedCallback(mLocationGPSIndex);
        mLocationControl.removeNetworkChangedCallback(mLocationNetworkIndex);
        mLocationControl.postStopLocationListener();

        if (mNaviType == 0) {
            requestPortrait();
            mArDirectionDisplayHelper.stopCamera();
        }
    }

    /**
     * The orientation callback is added only when the sensor listener starts, and its indices are
     * kept for onPause. In camera mode the landscape request waits for mFirstInitDone, because on
     * first launch the posted setup and the dialog apply the mode.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mSensorOrientationSupported = mSensorControl.startOrientationListener();

        if (mSensorOrientationSupported) {
            mSensorOrientationIndex = mSensorControl
                    .addOrientationChangedCallback(this);
        }

        mLocationControl.startLocationListener();
        mLocationGPSIndex = mLocationControl.addGPSChangedCallback(this);
        mLocationNetworkIndex = mLocationControl.addNetworkChangedCallback(this);

        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation();
        }

        // Start display helper
        mArDirectionDisplayHelper.startOrientationListener();
        mArDirectionDisplayHelper.startLocationListener();

        if (mNaviType == 0 && mFirstInitDone) {
            mArDisplayView.post(new Runnable() {

                @Override
                public void run() {
                    requestLandscape();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels any location toast still showing when the activity is destroyed.
        super.onDestroy();

        mLocationControl.getToast().cancel();
    }

    /**
     * Builds the cancellable navigation warning for NAVI_WARN_DIALOG_ID. Its OK button applies the
     * stored mode through performFuncClick, while cancelling dismisses it without that call; any
     * other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case NAVI_WARN_DIALOG_ID: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(SPEnv.getResourceId(this, "string",
                        "navi_warnning_title")));
                builder.setMessage(getString(SPEnv.getResourceId(this,
                        "string", "navi_warnning_message")));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                performFuncClick();
                            }
                        });

                dialog = builder.create();
                break;
            }
            default:
                dialog = null;
                break;
        }
        return dialog;
    }
}
