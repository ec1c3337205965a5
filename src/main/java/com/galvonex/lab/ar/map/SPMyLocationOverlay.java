/*
 * Draws the user's position on a map overlay using fixes from the shared SPLocationControl instead
 * of the base overlay's own providers. enableMyLocation registers this object for GPS and network
 * callbacks, each of which overwrites mMyLocation, and getMyLocation converts that stored fix to a
 * GeoPoint. drawMyLocation first tries the base drawing and, once that throws or mNeedFixed is set
 * by setFixedDraw or enableMyLocation, draws its own circles sized by the fix accuracy. Each draw
 * call restamps a time that a worker thread polls so onMoveEnd is posted after drawing pauses, and
 * touch gestures report their drag offset through TouchEventCallback.
 */
package com.galvonex.lab.ar.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.sys.SPLocationControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

public class SPMyLocationOverlay extends MyLocationOverlay implements SPLocationControl.LocationChangedCallback {
    @SuppressWarnings("unused")
    private static final String TAG = SPMyLocationOverlay.class.getSimpleName();
    @SuppressWarnings("unused")
    private static final boolean LOCAL_LOGD = false;

    // 位置資訊控制物件，取自 SPEnv
    private final SPLocationControl mLocationControl;
    // 透過 GPS 位置更新的 Callback 索引值，由 SPLocationControl 回傳
    private int mLocationGPSIndex = -1;
    // 透過網路位置更新的 Callback 索引值，由 SPLocationControl 回傳
    private int mLocationNetworkIndex = -1;
    // 顯示中心點圓型的色彩
    private int mColor1;
    // 顯示中心點外圈圓型的色彩
    private int mColor2;
    // 顯示精確度範圍圓型的色彩
    private int mColor3;
    // 顯示邊框的色彩
    private int mStrokeColor;
    // 中心點圓型的半徑固定為 6
    private float mRadius1;
    // 中心點外圈圓型的半徑固定為 8
    private float mRadius2;
    // 當位置精確度變動時，半徑會變動
    private float mRadius3;
    // 顯示於地圖上的物件
    private Drawable mDrawable;
    // 設定 GPS 精確度圓型線條的寬度
    private static final float STROKE_WIDTH = SPUtil.convert2Pixel(2.7f);
    // 繪製 GPS 精確度圓型的畫筆
    private Paint mStrokePaint = new Paint();
    // 由資源讀取的顏色陣列
    private int[] mColors;
    // 觸發 MoveEventCallback 的時間間隔，預設為 1 秒
    private int mMoveEventInterval = 1000;
    // 使用者定義的觸發事件物件
    private MoveEventCallback mMoveCallback;
    // 邊繪製底圖邊觸發 MoveEvent 時需要使用到的執行緒
    private Thread mThread;
    // 最後一次繪製的時間
    private long mMovePrevMillis;
    // 用來將 Thread 回到 UI Thread 的模型
    final Handler mHandler = new Handler();
    // 執行於 mHandler 內，用來將 Thread 觸發事件的結果丟回 UI Thread 執行
    final Runnable mResult = new Runnable() {
        public void run() {
            if (mMoveCallback != null) {
                mMoveCallback.onMoveEnd();
            }
        }
    };
    // 是否已校正為正確 GPS 位置
    private boolean mFirstFixed;
    // 目前位置
    private Location mMyLocation;
    // 是否需要修正位置
    private boolean mNeedFixed;
    // 使用者定義的觸碰事件物件
    private TouchEventCallback mTouchCallback;
    // 使用者觸碰的 X 軸移動量
    private int mOffsetX;
    // 使用者觸碰的 Y 軸移動量
    private int mOffsetY;
    // 使用者原始觸碰的 X 軸位置
    private int mOriginX;
    // 使用者原始觸碰的 Y 軸位置
    private int mOriginY;
    /**
     * Set by ACTION_MOVE and cleared by ACTION_DOWN; on ACTION_UP a false value zeroes the offset,
     * so a plain tap reports (0, 0).
     */
    private boolean mIsMoved;

    public SPMyLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        // Taken from the static SPEnv field, so callbacks registered here live in that shared
        // object until they are removed by index.
        mLocationControl = SPEnv.appLocationControl;

        final Resources resources = context.getResources();

        // Colors are resolved by resource name at runtime through SPEnv.getResourceId rather than
        // by generated constants.
        mColor1 = resources.getColor(SPEnv.getResourceId(context, "color", "loc_overlay_circle1_color"));
        mColor2 = resources.getColor(SPEnv.getResourceId(context, "color", "loc_overlay_circle2_color"));
        mColor3 = resources.getColor(SPEnv.getResourceId(context, "color", "loc_overlay_circle3_color"));
        mStrokeColor = resources.getColor(SPEnv.getResourceId(context, "color", "loc_overlay_stroke_color"));

        // Both radii pass through SPUtil.convert2Pixel before being stored, so the 6 and 8 are
        // values before conversion.
        mRadius1 = SPUtil.convert2Pixel(6.0f);
        mRadius2 = SPUtil.convert2Pixel(8.0f);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(STROKE_WIDTH);

        mDrawable = resources.getDrawable(SPEnv.getResourceId(context, "drawable", "map_circle_anim"));
        // The cast binds before the multiplication, so the radius is truncated first, e.g. 9.6
        // becomes 9 and the bounds are 18 by 18.
        mDrawable.setBounds(0, 0, (int) mRadius1 * 2, (int) mRadius1 * 2);

        final String[] colors = resources.getStringArray(SPEnv.getResourceId(context, "array", "map_circle_color_array"));
        final int count = colors.length;
        mColors = new int[count];

        // 使用 Color.parseColor() 時，字串必須為 #ARGB, #RGB, #AARRGGBB, #RRGGBB 四種
        for (int i = 0; i < count; i++) {
            // An entry outside the formats listed above makes Color.parseColor throw
            // IllegalArgumentException, which aborts the constructor.
            mColors[i] = Color.parseColor(colors[i]);
        }
    }

    /**
     * Runs on every map redraw: restamps the last draw time, starts the idle watcher if a move
     * callback exists and none is running, draws the marker on non-shadow passes until setFirstFix
     * is called, then delegates to the base overlay.
     */
    @Override
    public synchronized boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        // 每次呼叫時都更新觸發事件的時間
        mMovePrevMillis = System.currentTimeMillis();

        // At most one watcher runs at a time, because mThread stays non-null from here until the
        // thread clears it after posting.
        if (mMoveCallback != null && mThread == null) {
            mThread = new Thread() {
                @Override
                public void run() {
                    // 繪製停止超過設定的間隔時間後，於 UI Thread 觸發 onMoveEnd
                    boolean isPosted = false;
                    while (!isPosted) {
                        final long curMillis = System.currentTimeMillis();
                        // The thread loops, yielding each pass, until the gap since the last draw
                        // reaches mMoveEventInterval; with the default 1000 and a last draw at
                        // t=5000, onMoveEnd is posted once the clock reaches 6000.
                        if (curMillis - mMovePrevMillis >= mMoveEventInterval) {
                            // mHandler was created with the looper of the thread that constructed
                            // this overlay, so mResult runs there, not on this worker.
                            mHandler.post(mResult);
                            isPosted = true;
                        }
                        yield();
                    }
                    // Clearing mThread lets the next draw start a fresh watcher, so each burst of
                    // drawing followed by a pause yields one onMoveEnd.
                    mThread = null;
                }
            };
            mThread.start();
        }
        // Passes the stored fix as lastFix and the converted GeoPoint as the position; skipping
        // shadow passes draws the marker once per frame.
        if (!shadow && !mFirstFixed) {
            drawMyLocation(canvas, mapView, mMyLocation, getMyLocation(), when);
        }
        return super.draw(canvas, mapView, shadow, when);
    }

    /**
     * The custom path needs mMyLocation to be non-null and dereferences lastFix for its accuracy,
     * so callers pass mMyLocation as lastFix, as draw does.
     */
    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        // 當發現 Google Maps API 繪圖失敗時，就使用自幹的圖層方式取代
        if (!mNeedFixed) {
            try {
                super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
            } catch (Exception e) {
                // The failure is remembered, so later frames skip the base drawing until
                // setFixedDraw(false) is called.
                mNeedFixed = true;
            }
        }

        if (mNeedFixed && mMyLocation != null) {
            final Projection projection = mapView.getProjection();
            final float accuracy = lastFix.getAccuracy();
            float meters = accuracy;
            // Converts the accuracy radius in meters to pixels at the current zoom using the map's
            // equatorial scale.
            float mapMeters = projection.metersToEquatorPixels(meters);

            mRadius3 = mapMeters;

            // Passing null makes toPixels allocate a new Point for the result.
            final Point screenPoint = projection.toPixels(myLocation, null);

            // 最中心的圓型要有黑框
            final Paint centerPaint = new Paint();
            centerPaint.setAntiAlias(true);

            canvas.save();

            // Location.getAccuracy returns 0 when the fix has no accuracy, and then only the ring
            // and the dot are drawn.
            if (mRadius3 > 0) {
                mStrokePaint.setColor(mStrokeColor);
                // The outline is drawn before the fill, and centerPaint's default fill style then
                // covers the inner half of the stroke.
                canvas.drawCircle(screenPoint.x, screenPoint.y, mRadius3, mStrokePaint);

                centerPaint.setColor(mColor3);
                canvas.drawCircle(screenPoint.x, screenPoint.y, mRadius3, centerPaint);
            }

            // Order matters: black outline, then the outer ring fill, then the smaller center dot,
            // each painted over the one before.
            mStrokePaint.setColor(Color.BLACK);
            canvas.drawCircle(screenPoint.x, screenPoint.y, mRadius2, mStrokePaint);

            centerPaint.setColor(mColor2);
            canvas.drawCircle(screenPoint.x, screenPoint.y, mRadius2, centerPaint);

            centerPaint.setColor(mColor1);
            canvas.drawCircle(screenPoint.x, screenPoint.y, mRadius1, centerPaint);

            canvas.restore();
        }
    }

    /**
     * enableMyLocation sets this back to true on every call.
     */
    public void setFixedDraw(boolean fixed) {
        mNeedFixed = fixed;
    }

    /**
     * Unregisters both location callbacks and sets mFirstFixed, which stops draw from calling
     * drawMyLocation and turns disableMyLocation into a no-op.
     */
    public void setFirstFix() {
        mLocationControl.removeGPSChangedCallback(mLocationGPSIndex);
        mLocationControl.removeNetworkChangedCallback(mLocationNetworkIndex);
        mFirstFixed = true;
    }

    /**
     * Does not call the base method, so only the SPLocationControl registrations are undone; after
     * setFirstFix they are already gone and are not removed twice.
     */
    @Override
    public synchronized void disableMyLocation() {
        if (!mFirstFixed) {
            mLocationControl.removeGPSChangedCallback(mLocationGPSIndex);
            mLocationControl.removeNetworkChangedCallback(mLocationNetworkIndex);
        }
    }

    /**
     * Seeds mMyLocation with the control's current location, registers for both providers and
     * keeps the returned indices for removal; returns true if either provider is enabled. Calling
     * it again before disableMyLocation registers again and overwrites the stored indices.
     */
    @Override
    public synchronized boolean enableMyLocation() {
        mNeedFixed = true;
        mMyLocation = mLocationControl.getLocation();
        mLocationGPSIndex = mLocationControl.addGPSChangedCallback(this);
        mLocationNetworkIndex = mLocationControl.addNetworkChangedCallback(this);
        return mLocationControl.isGPSEnabled() || mLocationControl.isNetworkEnabled();
    }

    /**
     * Built from mMyLocation rather than the base overlay's fix, and null until a location is
     * known.
     */
    @Override
    public GeoPoint getMyLocation() {
        return mMyLocation == null ? null : new SPLatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude()).toGeoPoint();
    }

    /**
     * Both providers write the same field, so the most recent fix wins regardless of its source.
     */
    @Override
    public void onGPSChanged(Location loc) {
        mMyLocation = loc;
        locationChanged();
    }

    @Override
    public void onNetworkChanged(Location loc) {
        mMyLocation = loc;
        locationChanged();
    }

    private void locationChanged() {
    }

    /**
     * Always returns the base result, so the map still handles the gesture while the offset is
     * tracked.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView m) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsMoved = false;
                mOriginX = (int) e.getX();
                mOriginY = (int) e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mIsMoved = true;
                int x = (int) e.getX();
                int y = (int) e.getY();
                // The offset is measured from the down point, not the previous move: down at (100,
                // 200) and a move to (130, 180) gives (30, -20).
                mOffsetX = x - mOriginX;
                mOffsetY = y - mOriginY;
                break;
            case MotionEvent.ACTION_UP:
                if (mTouchCallback != null) {
                    if (!mIsMoved) {
                        // 未移動時位移量歸零
                        mOffsetX = 0;
                        mOffsetY = 0;
                    }
                    // Posted to the MapView's queue, so the callback runs after this event is
                    // handled and reads the offset fields at that time.
                    m.post(new Runnable() {
                        @Override
                        public void run() {
                            mTouchCallback.onMotionOffset(mOffsetX, mOffsetY);
                        }
                    });
                }
                break;
        }
        return super.onTouchEvent(e, m);
    }

    public static interface TouchEventCallback {
        public void onMotionOffset(int offsetX, int offsetY);
    }

    /**
     * Holds a single callback; a new one replaces the previous.
     */
    public void addTouchEventCallback(TouchEventCallback callback) {
        mTouchCallback = callback;
    }

    public void removeTouchEventCallback() {
        mTouchCallback = null;
    }

    /**
     * The interval is in milliseconds and is read on every pass of the watcher loop, so a change
     * also affects a watcher already running.
     */
    public void setMoveEventInterval(int interval) {
        mMoveEventInterval = interval;
    }

    public static interface MoveEventCallback {
        public void onMoveEnd();
    }

    /**
     * A watcher thread is started only while this is non-null; mResult checks for null again
     * before calling onMoveEnd.
     */
    public void addMoveEventCallback(MoveEventCallback callback) {
        mMoveCallback = callback;
    }

    public void removeMoveEventCallback() {
        mMoveCallback = null;
    }

}
