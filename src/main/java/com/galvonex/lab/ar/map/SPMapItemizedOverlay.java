/*
 * Keeps a list of map items for ItemizedOverlay and manages the info windows, inflated views
 * placed on the MapView, that pop up over tapped items. Windows live in a map keyed by item index.
 * In single-window mode only key 0 is used and one window moves between items, while
 * multiple-window mode gives each tapped item its own window. A proxy click listener records the
 * clicked window's index before forwarding to the caller's listener. Items added with
 * postAddOverlay need doPopulate before the base class sees them.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class SPMapItemizedOverlay extends ItemizedOverlay<OverlayItem> {

    private static final String TAG = SPMapItemizedOverlay.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    public static final int BOUND_CENTER = 0;
    public static final int BOUND_CENTER_BOTTOM = 1;

    // attributes
    private ArrayList<OverlayItem> mOverlays;
    /**
     * Keyed by item index; key 0 is also the default window made by resetInfoWindow, so in
     * multiple-window mode item 0 shares it.
     */
    private Map<Integer, View> mInfoGroupMap;
    /**
     * -1 means no item has been tapped yet.
     */
    private int mSelectedIndex;
    private SPLatLng mLatLng;
    private Context mContext;
    private MapView mMapView;
    private View.OnClickListener mOnClickListener;
    private View.OnClickListener mProxyClickListener;
    private Point mInfoWindowDefaultOffset;
    private Point mInfoWindowManualOffset;
    private boolean mIsMultipleInfoWindowEnabled;
    private boolean mIsMoreIndicatorEnabled;
    /**
     * -1 means never set, so resetInfoWindow leaves the layout's own visibility alone.
     */
    private int mMoreIndicatorVisibility;

    public SPMapItemizedOverlay(Drawable defaultMarker, Context context, MapView mapView, SPLatLng location) {
        super(boundCenterBottom(defaultMarker));

        mSelectedIndex = -1;
        mOverlays = new ArrayList<OverlayItem>();
        mIsMoreIndicatorEnabled = true;
        mMoreIndicatorVisibility = -1;
        mProxyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the item index that onTap wrote onto the window; recording it lets
                // getSelectedIndex report which window was clicked.
                Object selectedIndex = view.getTag();
                if (selectedIndex != null) {
                    mSelectedIndex = Integer.parseInt(selectedIndex.toString());
                }

                if (mOnClickListener != null) {
                    mOnClickListener.onClick(view);
                }
            }
        };
        mInfoGroupMap = new LinkedHashMap<Integer, View>();
        mContext = context;
        mMapView = mapView;
        mLatLng = location;

        // init default offset by marker height
        mInfoWindowDefaultOffset = new Point(0, -defaultMarker.getIntrinsicHeight());

        // read manual offset from global config
        JSONObject config = SPEnv.getInstance().getGlobalConfig();
        // optInt yields 0 for a missing key, so absent settings add no manual offset.
        int offsetX = SPUtil.convert2Pixel(config.optInt("map_info_window_offset_x"));
        int offsetY = SPUtil.convert2Pixel(config.optInt("map_info_window_offset_y"));
        mInfoWindowManualOffset = new Point(offsetX, offsetY);

        // always reset info window at start
        resetInfoWindow();
    }

    /**
     * Removes every window from the map view and starts over with one window under key 0. It
     * reattaches the proxy listener and reapplies the more-indicator settings so a reset keeps
     * them. It needs mContext, mMapView and mLatLng set, which is why the constructor calls it
     * last.
     */
    private void resetInfoWindow() {
        Iterator<Integer> iterator = mInfoGroupMap.keySet().iterator();
        while (iterator.hasNext()) {
            View view = mInfoGroupMap.get(iterator.next());
            mMapView.removeView(view);
        }
        mInfoGroupMap.clear();

        // add a default info window at start
        View infoGroup = addInfoWindow();
        mInfoGroupMap.put(0, infoGroup);
        if (mOnClickListener != null) {
            infoGroup.setOnClickListener(mProxyClickListener);
        }

        setMoreIndicatorEnabled(mIsMoreIndicatorEnabled);
        if (mMoreIndicatorVisibility != -1) {
            setMoreIndicatorVisibility(mMoreIndicatorVisibility);
        }
    }

    // add a info window to mapview and return it
    private View addInfoWindow() {
        int resId = SPEnv.getResourceId(mContext, "layout",
                "info_window_td");
        // The window is first anchored at the overlay's own location; onTap later moves it to the
        // tapped item.
        View infoGroup = View.inflate(mContext, resId, null);
        // Bottom-centre gravity with a negative y offset puts the window's bottom edge that many
        // pixels above the point: a 40-pixel marker gives y = -40, so the window sits on top of
        // the marker.
        mMapView.addView(
                infoGroup,
                new MapView.LayoutParams(
                        MapView.LayoutParams.WRAP_CONTENT,
                        MapView.LayoutParams.WRAP_CONTENT,
                        new GeoPoint(
                                (int) (mLatLng.lat * 1E6),
                                (int) (mLatLng.lng * 1E6)
                        ),
                        mInfoWindowDefaultOffset.x,
                        mInfoWindowDefaultOffset.y,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
                )
        );
        return infoGroup;
    }

    abstract public void addOnClickListener();

    abstract public MapController getMapController();

    // proxy click listener, like extend
    public final void setOnClickListener(View.OnClickListener onClickListener) {
        // Only the current window gets the proxy here; windows created later get it in
        // resetInfoWindow or onTap, because the listener is then non-null.
        mOnClickListener = onClickListener;

        View infoGroup = getCurrInfoGroup();
        infoGroup.setOnClickListener(mProxyClickListener);
    }

    public final Context getContext() {
        return mContext;
    }

    public final int getSelectedIndex() {
        return mSelectedIndex;
    }

    public final View.OnClickListener getClickListener() {
        return mOnClickListener;
    }

    public final void clearList() {
        // Unlike clearOverlays, this does not call populate, so the base class keeps its old items
        // until doPopulate runs.
        getCurrInfoGroup().setVisibility(View.INVISIBLE);
        mOverlays.clear();
        resetInfoWindow();
    }

    public final void clearOverlays() {
        mOverlays.clear();
        populate();
        resetInfoWindow();
    }

    public final void addOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
        populate();
    }

    /**
     * Skips populate so that many items can be added in a row; call doPopulate once afterwards.
     */
    public final void postAddOverlay(OverlayItem overlay) {
        mOverlays.add(overlay);
    }

    public final void doPopulate() {
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    public int size() {
        return mOverlays.size();
    }

    // the title of item i
    public String getValue(int i) {
        return mOverlays.get(i).getTitle();
    }

    /**
     * Info-window click listener that reads the item index from the window's tag (written by
     * onTap) and hands it to onPress.
     */
    public static abstract class OnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Object index = v.getTag();
            if (index != null) {
                onPress(Integer.parseInt(index.toString()));
            }
        }

        public abstract boolean onPress(int index);
    }

    public boolean doTap(int i) {
        // Lets callers open an item's window as if it were tapped, including the toggle and the
        // map animation.
        return onTap(i);
    }

    // display the specific info window and hide the selected info window
    @Override
    protected boolean onTap(int i) {
        // get view
        OverlayItem item = mOverlays.get(i);
        GeoPoint gp = item.getPoint();
        Drawable marker = item.getMarker(0);
        View infoGroup;
        // In multiple-window mode each index gets its own window on its first tap; otherwise every
        // item reuses window 0.
        if (mIsMultipleInfoWindowEnabled) {
            if (mInfoGroupMap.containsKey(i)) {  // map contain the overwrite info window
                infoGroup = mInfoGroupMap.get(i);
            } else {  // add a new info window to map
                infoGroup = addInfoWindow();
                if (mOnClickListener != null) {
                    infoGroup.setOnClickListener(mProxyClickListener);
                }
                mInfoGroupMap.put(i, infoGroup);
            }
        } else {
            if (mInfoGroupMap.containsKey(0)) {  // map contain origin info window
                infoGroup = mInfoGroupMap.get(0);
            } else {  // add a new info window to map
                infoGroup = addInfoWindow();
                if (mOnClickListener != null) {
                    infoGroup.setOnClickListener(mProxyClickListener);
                }
                mInfoGroupMap.put(0, infoGroup);
            }
        }

        // get view layoutParams
        MapView.LayoutParams layoutParams = (MapView.LayoutParams) infoGroup.getLayoutParams();

        // if marker exist, set default offset
        if (marker != null) {
            // This writes the shared default offset, so windows created later by addInfoWindow
            // also start at this marker's height.
            mInfoWindowDefaultOffset.y = -marker.getIntrinsicHeight();
        }
        // update view layoutParams
        layoutParams.x = mInfoWindowDefaultOffset.x + mInfoWindowManualOffset.x;
        // The manual offset is added on top; changes from setInfowWindowOffset take effect only at
        // the next tap.
        layoutParams.y = mInfoWindowDefaultOffset.y + mInfoWindowManualOffset.y;
        layoutParams.point = gp;
        infoGroup.setLayoutParams(layoutParams);

        TextView infoTitle = (TextView) infoGroup.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_title"));
        TextView infoDesc = (TextView) infoGroup.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_desc"));

        // update info window
        infoTitle.setText(item.getTitle());

        // A subclass snippet wins; with none, the item's own snippet is used, and a null or empty
        // result hides the description line.
        String snippet = getSnippet(i);
        if (snippet == null) {
            snippet = item.getSnippet();
        }
        infoDesc.setText(snippet == null ? "" : snippet);
        if (snippet == null || snippet.length() == 0) {
            infoDesc.setVisibility(View.GONE);
        } else {
            infoDesc.setVisibility(View.VISIBLE);
        }

        // reset selected index
        if (mSelectedIndex != i && mInfoGroupMap.containsKey(mSelectedIndex)) {
            // Only single-window mode hides the previous selection; in multiple-window mode
            // earlier windows stay open.
            if (!mIsMultipleInfoWindowEnabled) {
                mInfoGroupMap.get(mSelectedIndex).setVisibility(View.INVISIBLE);
            }
        }

        // set info window visibility
        // visibility on when hidden
        // visibility off when selecting the same marker
        Object currInfoGroupIndex = infoGroup.getTag();
        int index = currInfoGroupIndex == null ? -1 : Integer.parseInt(currInfoGroupIndex.toString());

        int visibility;
        // The tag holds the item last shown in this window, so tapping the same visible item hides
        // it. Tap 2 shows the window and tags it 2, tap 2 again hides it, and a third tap shows it
        // again; a different item or a hidden window always shows.
        if (index == i && infoGroup.getVisibility() == View.VISIBLE) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }
        infoGroup.setVisibility(visibility);

        infoGroup.setTag(i);

        mSelectedIndex = i;

        // The map pans to the item only when its window opens, not when a tap closes it.
        if (visibility == View.VISIBLE) {
            getMapController().animateTo(gp);
        }
        // Returning true tells ItemizedOverlay the tap was handled.
        return true;
    }

    public final void setMultipleInfoWindowEnabled(boolean enable) {
        mIsMultipleInfoWindowEnabled = enable;
    }

    /**
     * Picks the selected item's window in multiple-window mode and falls back to window 0 when
     * that item has none; single-window mode always uses 0.
     */
    private View getCurrInfoGroup() {
        int index = 0;
        if (mIsMultipleInfoWindowEnabled && mSelectedIndex != -1) {
            index = mSelectedIndex;
        }

        View infoGroup = mInfoGroupMap.get(index);
        if (index != 0 && infoGroup == null) {
            infoGroup = mInfoGroupMap.get(0);
        }
        return infoGroup;
    }

    public final void setMoreIndicatorEnabled(boolean enable) {
        // The flag is stored so resetInfoWindow can reapply it, but only the current window
        // changes now.
        mIsMoreIndicatorEnabled = enable;

        View infoGroup = getCurrInfoGroup();
        int iconId = SPEnv.getResourceId(mContext, "id", "info_window_more");
        ImageView iconMore = (ImageView) infoGroup.findViewById(iconId);
        iconMore.setEnabled(enable);
    }

    public final void setMoreIndicatorVisibility(int visibility) {
        // Stored for resetInfoWindow; other windows in multiple-window mode keep their own
        // indicator state.
        mMoreIndicatorVisibility = visibility;

        View infoGroup = getCurrInfoGroup();
        int iconId = SPEnv.getResourceId(mContext, "id", "info_window_more");
        ImageView iconMore = (ImageView) infoGroup.findViewById(iconId);
        iconMore.setVisibility(visibility);
    }

    public static Drawable setBoundCenterBottom(Drawable balloon) {
        // Exposes ItemizedOverlay's protected anchor helpers. This one sets the drawable's bounds
        // so its bottom centre sits on the point; boundCenter centres it instead.
        return boundCenterBottom(balloon);
    }

    public static Drawable setBoundCenter(Drawable balloon) {
        return boundCenter(balloon);
    }

    // subclasses may supply a snippet; null falls back to the item's own snippet
    protected String getSnippet(int i) {
        return null;
    }

    /**
     * Empty hook; no code here stores a snippet.
     */
    protected void setSnippet(int i, String snippet) {
    }

    public boolean isInfoWindowOpened() {
        return getCurrInfoGroup().getVisibility() == View.VISIBLE;
    }

    public void showInfoWindow() {
        getCurrInfoGroup().setVisibility(View.VISIBLE);
    }

    public void hideInfoWindow() {
        getCurrInfoGroup().setVisibility(View.INVISIBLE);
    }

    /**
     * Raw pixels, unlike the config values, which pass through SPUtil.convert2Pixel.
     */
    public void setInfowWindowOffset(int x, int y) {
        mInfoWindowManualOffset.x = x;
        mInfoWindowManualOffset.y = y;
    }

    protected int getInfoWindowHeight() {
        // Reads the current window's laid-out size, which is 0 before the first layout pass.
        return getCurrInfoGroup().getHeight();
    }

    protected int getInfoWindowWidth() {
        return getCurrInfoGroup().getWidth();
    }
}
