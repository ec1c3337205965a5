/*
 * Lets the user pick a service area on a map and saves the chosen area's name, country-code domain
 * and check key as preferences. init builds the map from the current location and puts one marker
 * per area, taken in the key order of the service manager's area map. It then fits the view around
 * all markers. Tapping a marker's info window sends its index to afterChooseArea, which relies on
 * that shared order to find the area again. The extra read in onCreate decides what happens next:
 * open the main pane, or just close and return to the caller.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPAspectOverlay;
import com.galvonex.lab.ar.map.SPBounds;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.map.SPMyLocationOverlay;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPReflect;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPAreaData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.LinkedHashMap;
import java.util.List;

public class SPConfigAreaSelectPane extends MapActivity implements SPMyLocationOverlay.MoveEventCallback, SPMyLocationOverlay.TouchEventCallback {
    private static final String TAG = SPConfigAreaSelectPane.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    /**
     * Intent extra key; when true, a chosen area leads on to the main pane instead of just
     * finishing.
     */
    public static String EXTRA_BEFORE_MAIN = "extra_before_main";

    private SPAspectOverlay mAspectOverlay;

    private MapView mMapView;
    private ImageView mZoomIn;
    private ImageView mZoomOut;
    private MyLocationOverlay mMyLocationOverlay;
    private MapController mMapController;
    private POIItemizedOverlay mPoiItemizedOverlay;

    private final SPLocationControl mLocationControl = SPEnv.appLocationControl;

    /**
     * Bounding box in microdegree ints over all area markers, filled in init and read by
     * zoomToBounds.
     */
    private SPBounds mBounds = new SPBounds();
    /**
     * Copied from the launching intent; stays false when the intent carries no extras.
     */
    private boolean mBeforeMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            mBeforeMain = extras.getBoolean(EXTRA_BEFORE_MAIN);

        setContentView(SPEnv.getResourceId(this, "layout", "config_area_select"));

        init();
    }

    private void init() {
        mMapView = (MapView) findViewById(SPEnv.getResourceId(this, "id", "area_map"));
        mZoomIn = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_in"));
        mZoomOut = (ImageView) findViewById(SPEnv.getResourceId(this, "id", "zoom_out"));

        mMapController = mMapView.getController();
        mMapView.setEnabled(true);
        mMapView.setClickable(true);

        mBounds.setIntMaxMin();

        final Location location = mLocationControl.getLocation();
        // Stays at 0,0 when no last location is known; the aspect overlay and marker overlay still
        // receive it as their default point.
        final SPLatLng center = new SPLatLng(0.0d, 0.0d);
        if (location != null) {
            center.lat = location.getLatitude();
            center.lng = location.getLongitude();
            mMapController.setCenter(center.toGeoPoint());
        }

        final List<Overlay> overlays = mMapView.getOverlays();
        Drawable aspectIcon = getResources().getDrawable(SPEnv.getResourceId(this, "drawable", "map_aspect"));
        aspectIcon = SPMapItemizedOverlay.setBoundCenter(aspectIcon);
        aspectIcon.setDither(false);
        mAspectOverlay = new SPAspectOverlay(this, mMapView, center.toGeoPoint(), aspectIcon);
        mMyLocationOverlay = new SPMyLocationOverlay(this, mMapView);
        overlays.add(mMyLocationOverlay);

        final LinkedHashMap<String, SPAreaData> areaMap = SPServiceManager.getInstance().getAreaMap();
        Drawable poiDrawable = getResources().getDrawable(SPEnv.getResourceId(this, "drawable", "map_pin_area"));

        // The marker overlay gets the same center, used as its default point.
        mPoiItemizedOverlay = new POIItemizedOverlay(poiDrawable, this, mMapView, center);
        mPoiItemizedOverlay.addOnClickListener();
        mPoiItemizedOverlay.setMultipleInfoWindowEnabled(true);

        // Marker indexes follow the map's key order, which is the order afterChooseArea uses to
        // turn an index back into an area.
        int markerIndex = 0;
        for (String key: areaMap.keySet()) {
            final SPAreaData area = areaMap.get(key);
            final SPLatLng latLng = new SPLatLng(area.getLat(), area.getLng());
            GeoPoint p = latLng.toGeoPoint();
            final OverlayItem item = new OverlayItem(p, area.getName(), "");
            // Each area point widens mBounds, so zoomToBounds can later fit every marker.
            mBounds.shrink(p);
            mPoiItemizedOverlay.addOverlay(item);
            // Simulates a tap on each new marker, which also runs the overriding onTap and shows
            // the more indicator; with multiple info windows enabled, earlier windows stay open.
            mPoiItemizedOverlay.onTap(markerIndex++);
        }

        overlays.add(mPoiItemizedOverlay);
        zoomToBounds();
        // Posted so it runs after the span fit has been applied, leaving the final view one zoom
        // level wider than the tight fit.
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mMapController.zoomOut();
            }
        });

        mZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoomIn.setSelected(true);
                try {
                    System.gc();
                    boolean res = mMapController.zoomIn();
                    // Disables zoom-in when the controller refuses to zoom or the map has reached
                    // its maximum level.
                    if (!res || mMapView.getZoomLevel() == mMapView.getMaxZoomLevel())
                    {
                        Drawable d = mZoomIn.getDrawable();
                        d.setAlpha(175);
                        mZoomIn.setImageDrawable(d);
                        mZoomIn.setEnabled(false);
                    }
                    // Any successful zoom-in means zooming out is possible again.
                    if (!mZoomOut.isEnabled())
                    {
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
                    boolean res = mMapController.zoomOut();
                    if (!res || mMapView.getZoomLevel() == 1)
                    {
                        Drawable d = mZoomOut.getDrawable();
                        d.setAlpha(175);
                        mZoomOut.setImageDrawable(d);
                        mZoomOut.setEnabled(false);
                    }
                    if (!mZoomIn.isEnabled())
                    {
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
    }

    /**
     * Fits the map to mBounds. Point x holds latitude and y holds longitude, both in microdegrees.
     * For example, x from 34,700,000 to 35,700,000 gives a latitude span of 1,000,000, which is
     * one degree. The map is then centered on the midpoint.
     */
    private void zoomToBounds() {
        Point maxp = mBounds.max();
        Point minp = mBounds.min();
        Point midp = mBounds.mid();
        int latSpanE6 = Math.abs(maxp.x - minp.x);
        int lonSpanE6 = Math.abs(maxp.y - minp.y);
        mMapController.zoomToSpan(latSpanE6, lonSpanE6);
        mMapController.animateTo(new GeoPoint(midp.x, midp.y));
        // If the fit already reaches the maximum zoom, zoom-in starts out dimmed and disabled.
        if (mMapView.getZoomLevel() == mMapView.getMaxZoomLevel()) {
            Drawable d = mZoomIn.getDrawable();
            d.setAlpha(175);
            mZoomIn.setImageDrawable(d);
            mZoomIn.setEnabled(false);
        }
    }

    /**
     * index is a marker index from the overlay; it maps to the key at the same position in the
     * LinkedHashMap. This holds only while the map's order matches the order used in init.
     */
    final void afterChooseArea(int index) {
        final LinkedHashMap<String, SPAreaData> areaMap = SPServiceManager.getInstance().getAreaMap();
        final String areaName = areaMap.keySet().toArray()[index].toString();
        final SPAreaData area = areaMap.get(areaName);

        SPConfig.setPreferenceString(this, "pref_area_selected", areaName);
        SPConfig.setPreferenceString(this, "pref_area_cctld", area.getCcTLD());
        SPConfig.setPreferenceString(this, "pref_area_check_no", area.getCheckKey());
        // Chosen before the main screen: continue there. Otherwise return to the screen that
        // opened this one.
        final boolean beforeMain = mBeforeMain;

        if(beforeMain){
        	startMainPane();
        } else {
        	finish();
        }
    }

    /**
     * Clears activities above the target in the back stack and, when the global config asks for it
     * and the platform supports it, turns off the transition animation before closing this screen.
     */
    private void startMainPane() {
        Intent intent = new Intent(this, ((SPApp) getApplication()).getActivityPaneClass(1));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        if(SPEnv.getInstance().getGlobalConfig().optBoolean("splash_pending_transition_disabled") 
    		&& SPReflect.isOverridePendingTransitionAvailable()) {
    		SPReflect.overridePendingTransition(this, 0, 0);
    	}
        finish();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the app allows screenshots, captures the current window each time the options menu
        // is prepared.
        if (((SPApp) getApplication()).isScreenshotAvailable())
            SPUtil.screenshot(this, getWindow().peekDecorView());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both overlays are created together in init, so this one null check covers the aspect
        // overlay too.
        if (mMyLocationOverlay != null) {
            mAspectOverlay.disableCompass();
            mMyLocationOverlay.disableMyLocation();
        }
        mLocationControl.postStopLocationListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates start before the overlays, and the aspect overlay is pointed at the
        // overlay's last known position.
        mLocationControl.startLocationListener();
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation();
            mAspectOverlay.enableCompass();
            mAspectOverlay.setViewPoint(mMyLocationOverlay.getMyLocation());
        }
    }

    @Override
    public void onMotionOffset(int x, int y) { }

    @Override
    public void onMoveEnd() { }

    /**
     * Area marker overlay that sends the tapped marker's selected index back to the owning
     * activity. Its context must be an SPConfigAreaSelectPane.
     */
    static class POIItemizedOverlay extends SPMapItemizedOverlay {
        private final static String TAG = POIItemizedOverlay.class.getSimpleName();
        private final static boolean LOCAL_LOGD = false;

        public POIItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView, SPLatLng defaultGeo) {
            super(defaultMarker, context, mapView, defaultGeo);
        }

        @Override
        public void addOnClickListener() {
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SPConfigAreaSelectPane) getContext()).afterChooseArea(getSelectedIndex());
                }
            });
        }

        @Override
        public MapController getMapController() {
            // Shares the activity's controller, so the overlay and the zoom buttons move the same
            // map.
            return ((SPConfigAreaSelectPane) getContext()).mMapController;
        }

        @Override
        protected boolean onTap(int index) {
            boolean ret = super.onTap(index);
            setMoreIndicatorVisibility(View.VISIBLE);
            return ret;
        }
    }
}
