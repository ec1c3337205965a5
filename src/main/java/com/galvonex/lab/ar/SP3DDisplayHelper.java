/*
 * Draws the current page of point-of-interest labels as textured quads in an OpenGL scene over the
 * camera preview, and turns sensor readings and touches into display rotation, clicks and
 * visible-item reports. Each label is drawn from one off-screen inflated layout, snapshotted to a
 * bitmap and uploaded lazily from onDrawFrame through loadInfoWindow, which also places the quad
 * with avoidOverlap. Rotation-matrix callbacks drive rendering: onRotationMatrixChanged requests a
 * frame only while initPending is set, and onDrawFrame sets it again when it ends. Field of view,
 * view matrix and the pixel-to-world scale come from onSurfaceCreated and onSurfaceChanged, and
 * drawing, hitInfoWindow and layoutPortrait all read them.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.lab.ar.adapter.SPBaseAdapter;
import com.galvonex.lab.ar.adapter.SPJSONExtraAdapter;
import com.galvonex.lab.ar.graphic.SPGraphicView;
import com.galvonex.lab.ar.graphic.SPTexture;
import com.galvonex.lab.ar.graphic.mesh.SPGrid;
import com.galvonex.lab.ar.graphic.mesh.SPInfoWindow;
import com.galvonex.lab.ar.graphic.mesh.SPMesh;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the GLSurfaceView renderer for the view it creates in setRealityView and as the sensor
 * listener registered in startOrientationListener; work that must reach the UI thread goes through
 * graphicView.post.
 */
public final class SP3DDisplayHelper extends SPDisplayHelper implements GLSurfaceView.Renderer, SPSensorControl.AccelerometerChangedCallback, SPSensorControl.RotationMatrixChangedCallback {
    private static final String TAG = SP3DDisplayHelper.class.getSimpleName();

    /**
     * Only a caller whose event callback implements this extended interface is told when
     * onAccelerometerChanged settles on a new display rotation.
     */
    public static interface EventCallback extends SPDisplayHelper.EventCallback {
        public void onDisplayRotationChanged(final int rotation);
    }

    /**
     * Texture coordinates in the corner order of loadInfoWindow's quads (top-left, bottom-left,
     * top-right, bottom-right), with v 0 at the top row of the snapshot bitmap.
     */
    private static final FloatBuffer texCoordBuffer = SPMesh.makeFloatBuffer(new float[] {
        0.0f, 0.0f,
        0.0f, 1.0f,
        1.0f, 0.0f,
        1.0f, 1.0f,
    });

    /**
     * The same corners with u mirrored, so a texture read through them runs right to left.
     */
    private static final FloatBuffer flippedTexCoordBuffer = SPMesh.makeFloatBuffer(new float[] {
        1.0f, 0.0f,
        1.0f, 1.0f,
        0.0f, 0.0f,
        0.0f, 1.0f,
    });

    /**
     * Ids returned on registration, kept so stopOrientationListener removes exactly these
     * callbacks; -1 before registration.
     */
    private int rotationCallbackId = -1;
    private int accelerometerCallbackId = -1;

    /**
     * Last rotation type delivered with a rotation matrix; onAccelerometerChanged picks its tilt
     * table from it.
     */
    private int rotationType;
    private int viewWidth, viewHeight;
    /**
     * -1 means no rotation decided yet; onSurfaceChanged resets it so the next decisive tilt is
     * reported again.
     */
    private int displayRotation = -1;
    private float aspectRatio;

    /**
     * Degrees; onSurfaceChanged fixes one axis at 45 and derives the other from the aspect ratio.
     */
    private float horizontalFov = 45.f, verticalFov;
    /**
     * Half extents of the near clipping plane at distance 0.01, in world units; the projection and
     * every touch or corner ray are built from them.
     */
    private float nearHalfWidth, nearHalfHeight;
    private float halfWidth, halfHeight;
    private float pixelsPerUnit;

    /**
     * While false, onDrawFrame checks each item's load state and loads missing textures before
     * drawing it.
     */
    private boolean allTexturesReady;

    /**
     * Distance in front of the eye of a label at scale 1; the 2500 in onSurfaceChanged equals this
     * distance over the near-plane distance 0.01.
     */
    private static final float Z_POS = -25f;
    /**
     * Only the first entry is read: degrees of tilt about the X axis applied after the device
     * rotation, in drawing and in both ray tests alike, so hits match what is drawn.
     */
    private int[] rotationAngles = {90, 0, 0};
    private float baseOffset = 0, baseOffsetScaled = 0, infoWindowOffset = 0, unitScale;

    /**
     * Shared by the sensor callback and the renderer: onRotationMatrixChanged requests a render
     * only while this is set and clears it, and onDrawFrame sets it again, so sensor updates don't
     * request frames faster than they are drawn.
     */
    private volatile boolean initPending;
    /**
     * Set by setAdapter without purge and consumed in onDrawFrame, where the GL object needed to
     * delete textures is available.
     */
    private volatile boolean texturesInvalid;

    /**
     * Filled by frustumM in onSurfaceChanged; the fixed-function projection is set separately
     * there with gluPerspective.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Built by layoutLandscape from the camera position.
     */
    private float[] viewMatrix = new float[16];
    /**
     * Latest array handed over by the sensor control, held by reference; null until the first
     * callback.
     */
    private float[] rotationMatrix;

    private SPGraphicView graphicView;
    private SPGrid grid;
    /**
     * Holds frame textures keyed by template type and per-item textures keyed by "texture_" plus
     * type plus _rid.
     */
    private SPTexture textureCache = new SPTexture();
    /**
     * Indexed by each item's _rid; entries stay null until loadInfoWindow builds them, and both
     * ray tests skip null entries.
     */
    private SPInfoWindow[] infoWindows;
    /**
     * Per-_rid rect in frame pixels after avoidOverlap adjusted it, read when later labels are
     * placed.
     */
    private RectF[] infoWindowRects;
    private PointF[] infoWindowPoints;
    /**
     * Per page index, the screen area projected onto that label's plane by layoutPortrait.
     */
    private RectF[] infoWindowScreenRects;
    /**
     * One-shot: captureFrame delivers a single frame to it and then clears it.
     */
    private SPScreenshot.GLCallback screenshotCallback;

    /**
     * When forceLayout is true the off-screen label view is measured and laid out by hand after
     * every size change instead of being attached to the view tree.
     */
    private boolean autoRotationEnabled, forceLayout = true;

    /**
     * Only cameraZ changes, animating toward the origin in onDrawFrame.
     */
    private float cameraX, cameraY, cameraZ;

    /**
     * Off-screen layout used as a canvas for label bitmaps; the frame's tag names the template
     * type whose frame was last drawn into it.
     */
    private View infoWindowView, infoWindowFrame;
    /**
     * Item index to load state: false from when onDrawFrame starts loading that index until
     * loadInfoWindow finishes it, then true; cleared once a page change completes.
     */
    private Map<Integer, Boolean> textureLoadedMap = new HashMap<Integer, Boolean>();

    /**
     * Created in setRealityView; shown while a page's textures load and hidden from onDrawFrame
     * once they are ready.
     */
    SPLoadingFrame loadingFrame;

    public SP3DDisplayHelper(final Context context, final SPConfiguration configuration) {
        super(context, configuration);

        final SPEnv gEnv = SPEnv.getInstance();
        // Construction fails with a RuntimeException carrying the localized runtime_auth_failed
        // string unless SPEnv reports ADVANCED_TYPE authorization.
        if(gEnv.getAuthorizedType() != SPEnv.AuthorizedType.ADVANCED_TYPE) {
            throw new RuntimeException(context.getString(SPEnv.getResourceId(context, "string", "runtime_auth_failed")));
        }

        // Auto rotation stays on unless the global configuration sets
        // disable_auto_display_rotation; optBoolean yields false for a missing key.
        autoRotationEnabled = !mGlobalConfig.optBoolean("disable_auto_display_rotation");

        infoWindowView = View.inflate(mContext, SPEnv.getResourceId(mContext, "layout", "ar_info_window_gl"), null);
        infoWindowView.setVisibility(View.INVISIBLE);

        // The inflated view has no parent, so it is measured with unspecified specs and laid out
        // at its measured size by hand, which the bitmap snapshots later need. forceLayout is true
        // from the start and no code in this class clears it.
        if (forceLayout) {
            infoWindowView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            infoWindowView.layout(0, 0, infoWindowView.getMeasuredWidth(), infoWindowView.getMeasuredHeight());
        }

        // Every label content view is looked up under this frame.
        infoWindowFrame = infoWindowView.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_frame"));

        loadExtraAspect();

        emptyInfoWindows();
    }

    @Override
    public final void resumeAction() {
        // Posted so the work runs on the UI thread: touchPaging is called, the loading frame is
        // shown while textures are rebuilt, and the GL view resumes. A non-null graphicView means
        // setRealityView ran, so loadingFrame exists.
        if (graphicView != null)
            graphicView.post(new Runnable() {
                @Override
                public final void run() {
                    touchPaging();

                    loadingFrame.show();

                    graphicView.onResume();
                }
            });
    }

    @Override
    public final void pauseAction() {
        if (graphicView != null)
            graphicView.onPause();
    }

    /**
     * Clears the texture cache and resets the frame's tag, so it no longer names the type last
     * drawn and the next loadInfoWindow draws the frame again. Runs at construction, on surface
     * creation and after onDrawFrame deletes textures.
     */
    private final void loadExtraAspect() {
        textureCache.clearAll();

        infoWindowFrame.setTag("");
    }

    @Override
    public final void setRealityView(final SPRealityView view, final int radarHeight) {
        super.setRealityView(view, radarHeight);

        // This object renders the view, and taps on it go to hitInfoWindow through touchListener.
        graphicView = new SPGraphicView(mContext, this);

        graphicView.setOnTouchListener(touchListener);

        ViewGroup parentView = (ViewGroup) mCamView.getParent();
        // Inserted directly above the camera preview in the same parent and filling it, so labels
        // draw over the camera image.
        parentView.addView(graphicView, parentView.indexOfChild(mCamView) + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingFrame = new SPLoadingFrame(mContext, (ViewGroup) getDisplayView(), SPEnv.getResourceId(mContext, "layout", "ar_loading"));

        // Armed so the first rotation matrix from the sensors requests a render.
        initPending = true;

        // The off-screen label view joins the hierarchy only when forceLayout is off.
        if (!forceLayout)
            parentView.addView(infoWindowView);
    }

    @Override
    public final SPGraphicView getGraphicView() {
        return graphicView;
    }

    @Override
    public final void setGLCallback(final SPScreenshot.GLCallback callback) {
        screenshotCallback = callback;
    }

    @Override
    public final int getDisplayRotation() {
        return displayRotation;
    }

    @Override
    public final void startOrientationListener() {
        super.startOrientationListener();

        if (mSensorControl != null) {
            // Both callbacks come from the same sensor control, and the returned ids are kept for
            // removal.
            rotationCallbackId = mSensorControl.addRotationMatrixChangedCallback(this);
            accelerometerCallbackId = mSensorControl.addAccelerometerChangedCallback(this);
        }
    }

    @Override
    public final void stopOrientationListener() {
        if (mSensorControl != null) {
            mSensorControl.removeRotationMatrixChangedCallback(rotationCallbackId);
            mSensorControl.removeAccelerometerChangedCallback(accelerometerCallbackId);
        }
        // Callbacks are removed before the parent stops listening.
        super.stopOrientationListener();
    }

    @Override
    protected final void orientationChanged(final float[] rotationValues) {
        super.orientationChanged(rotationValues);
    }

    /**
     * Stores the newest rotation matrix for drawing and hit tests; when initPending allows, either
     * requests one render or, while the display view is hidden, releases paging through the
     * parent.
     */
    @Override
    public final void onRotationMatrixChanged(final float[] matrix, final int rotationType) {
        rotationMatrix = matrix;

        if (initPending) {
            initPending = false;

            // The angle table is rewritten only when the rotation type changes; every case sets
            // the same 90 degree tilt about X.
            if (this.rotationType != rotationType) {
                this.rotationType = rotationType;

                switch (rotationType) {
                    case Surface.ROTATION_0:
                        rotationAngles[0] = 90;
                        rotationAngles[1] = 0;
                        rotationAngles[2] = 0;
                        break;
                    case Surface.ROTATION_90:
                        rotationAngles[0] = 90;
                        rotationAngles[1] = 0;
                        rotationAngles[2] = 0;
                        break;
                    case Surface.ROTATION_180:
                        rotationAngles[0] = 90;
                        rotationAngles[1] = 0;
                        rotationAngles[2] = 0;
                        break;
                    case Surface.ROTATION_270:
                        rotationAngles[0] = 90;
                        rotationAngles[1] = 0;
                        rotationAngles[2] = 0;
                        break;
                }
            }

            final View displayView = getDisplayView();

            // While the display view is hidden, onDrawFrame returns early and never releases
            // paging, so with no tag set it is released here through super (this class's own
            // releasePaging does nothing) and initPending is re-armed to retry on the next matrix.
            if (displayView.getVisibility() == View.INVISIBLE) {
                if (displayView.getTag() == null) {
                    initPending = true;

                    super.releasePaging();
                }
            } else
                graphicView.requestRender();
        }
    }

    @Override
    public final void changeToPortrait(boolean forced) {
        super.changeToPortrait(forced);

        // After the parent switches to portrait, requestDisplayRotation is asked for ROTATION_0
        // with the activity's requested orientation; landscape below does the same with
        // ROTATION_90.
        requestDisplayRotation(Surface.ROTATION_0, ((Activity) mContext).getRequestedOrientation());
    }

    @Override
    public final void changeToLandscape(final boolean animated, final boolean forced) {
        super.changeToLandscape(animated, forced);

        requestDisplayRotation(Surface.ROTATION_90, ((Activity) mContext).getRequestedOrientation());
    }

    /**
     * Turns a gravity reading into a discrete display rotation, using a table that depends on the
     * requested orientation and the last rotationType, and reports each change.
     */
    @Override
    public final void onAccelerometerChanged(final float[] acc) {
        final float x = acc[0], y = acc[1], z = acc[2];
        final float g = SensorManager.GRAVITY_EARTH;

        // Components are divided by standard gravity with x and y negated; an upright portrait
        // reading of (0, 9.81, 0) gives gx 0, gy -1, gz 0.
        final double gx = -x / g, gy = -y / g, gz = z / g;

        double normOfG = Math.sqrt(gx * gx + gy * gy + gz * gz);

        // Each angle is the arcsine of one component of the normalized vector, in radians between
        // -pi/2 and pi/2; the upright reading gives ax 0 and ay -pi/2.
        double ax = Math.asin(gx / normOfG);
        double ay = Math.asin(gy / normOfG);
        double az = Math.asin(gz / normOfG);

        // About 23 degrees in radians. x is tested before y, so a tilt past the threshold on both
        // axes is decided by x.
        final double threshold = 0.4f;

        int currentRotation = -1;

        // Upright example continued: in portrait with rotationType ROTATION_0, ax 0 fails both x
        // tests and ay -pi/2 is below -0.4, so currentRotation is ROTATION_0. A rotation type with
        // no case, or a tilt under the threshold on both axes, leaves -1 and nothing changes.
        if (((Activity) mContext).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            switch (rotationType) {
                case Surface.ROTATION_0:
                    if (ax > threshold)
                        currentRotation = Surface.ROTATION_270;
                    else if (ax < -threshold)
                        currentRotation = Surface.ROTATION_90;
                    else if (ay > threshold)
                        currentRotation = Surface.ROTATION_180;
                    else if (ay < -threshold)
                        currentRotation = Surface.ROTATION_0;
                    break;
                case Surface.ROTATION_270:
                    if (ax > threshold)
                        currentRotation = Surface.ROTATION_0;
                    else if (ax < -threshold)
                        currentRotation = Surface.ROTATION_180;
                    else if (ay > threshold)
                        currentRotation = Surface.ROTATION_270;
                    else if (ay < -threshold)
                        currentRotation = Surface.ROTATION_90;
                    break;
            }
        else
            switch (rotationType) {
                case Surface.ROTATION_0:
                    if (ax > threshold)
                        currentRotation = Surface.ROTATION_0;
                    else if (ax < -threshold)
                        currentRotation = Surface.ROTATION_180;
                    else if (ay > threshold)
                        currentRotation = Surface.ROTATION_270;
                    else if (ay < -threshold)
                        currentRotation = Surface.ROTATION_90;
                    break;
                case Surface.ROTATION_90:
                    if (ax > threshold)
                        currentRotation = Surface.ROTATION_270;
                    else if (ax < -threshold)
                        currentRotation = Surface.ROTATION_90;
                    else if (ay > threshold)
                        currentRotation = Surface.ROTATION_180;
                    else if (ay < -threshold)
                        currentRotation = Surface.ROTATION_0;
                    break;
            }

        // Only a decided rotation different from the current one has effect, so a steady tilt is
        // reported once.
        if (currentRotation != -1 && displayRotation != currentRotation) {
            if (autoRotationEnabled) {
                requestDisplayRotation(currentRotation, ((Activity) mContext).getRequestedOrientation());

                mSensorControl.setDisplayRotaion(currentRotation);

                float smallFov, bigFov;

                // ROTATION_0 and ROTATION_180 (values 0 and 2) get the smaller field of view as
                // the radar fan angle, the other two the larger; on a 1920 by 1080 landscape
                // surface the fovs are 45 and about 72.7, giving 45 or 73.
                if (horizontalFov < verticalFov) {
                    smallFov = horizontalFov;
                    bigFov = verticalFov;
                } else {
                    smallFov = verticalFov;
                    bigFov = horizontalFov;
                }
                
                mRadarView.setFanSweepAngle(Math.round(currentRotation % 2 == 0 ? smallFov : bigFov));
            }

            // The rotation is recorded and reported even with auto rotation disabled; only the
            // display and radar updates are skipped.
            displayRotation = currentRotation;

            if (mEventCallback instanceof EventCallback)
                ((EventCallback) mEventCallback).onDisplayRotationChanged(displayRotation);
        }
    }

    /**
     * Called from onDrawFrame with the GL object, it makes sure both textures for the item at
     * position exist: a frame texture shared by items of the same template type and a per-item
     * texture holding title and distance text. It also builds that item's SPInfoWindow geometry
     * and transform, and ends by marking position loaded in textureLoadedMap.
     */
    private synchronized void loadInfoWindow(final GL10 gl, final JSONObject poiObject, final int position) {
        String type = poiObject.optString("li"), texTypeName;

        // An item without an li type uses the android template, and the default is written back so
        // later reads of the item agree.
        if (type.length() == 0) {
            type = "android";

            try {
                poiObject.put("li", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final int rid = poiObject.optInt("_rid");

        // Per-item texture key: type android with _rid 7 gives texture_android7. setAdapter and
        // postRefreshDataset pass the shared texture_ prefix to invalid.
        texTypeName = String.format("%s%s%d", "texture_", type, rid);

        final boolean baseTexFound = textureCache.hasTexture(type);
        final boolean texTypeFound = textureCache.hasTexture(texTypeName);
        final boolean texTypeInvalid = textureCache.isInvalid(texTypeName);

        // Nothing is rebuilt when the frame and per-item textures both exist and the per-item one
        // has not been invalidated.
        if (baseTexFound && texTypeFound && !texTypeInvalid)
            textureLoadedMap.put(position, true);
        else {
            final JSONObject frameObject = mInfoTemplates.optJSONObject(type);

            // A tag equal to this type means the frame already drawn in the off-screen view
            // belongs to it, so its texture id is reused without redrawing.
            final String frameTag = infoWindowFrame.getTag().toString();

            final ImageView frameView = (ImageView) infoWindowFrame.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_bg"));
            final ImageView logoView = (ImageView) infoWindowFrame.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_logo"));

            final TextView titleView = (TextView) infoWindowFrame.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_title"));
            final TextView distanceView = (TextView) infoWindowFrame.findViewById(SPEnv.getResourceId(mContext, "id", "info_window_desc"));

            int frameTexId;

            if (frameTag.equals(type)) {
                frameTexId = textureCache.getTextureId(type);
            } else {
                // The frame texture exists, so the frame view is only resized to the frame_width
                // and frame_height stored in the template when that texture was built, and laid
                // out again before the per-item snapshot.
                if (baseTexFound) {
                    final JSONObject frameObj = mInfoTemplates.optJSONObject(type);

                    int width, height;

                    width = frameObj.optInt("frame_width");
                    height = frameObj.optInt("frame_height");

                    ViewGroup.LayoutParams params = infoWindowFrame.getLayoutParams();
                    if (params == null)
                        params = new ViewGroup.LayoutParams(width, height);
                    else {
                        params.width = width;
                        params.height = height;
                    }

                    infoWindowFrame.setLayoutParams(params);

                    if (forceLayout) {
                        infoWindowView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        );

                        infoWindowView.layout(0, 0, width, height);
                    }

                    frameTexId = textureCache.getTextureId(type);
                } else {// Base frame texture resource not ready!!
                    titleView.setVisibility(View.INVISIBLE);
                    distanceView.setVisibility(View.INVISIBLE);

                    frameView.setVisibility(View.VISIBLE);

                    final String frameImgName = frameObject.optString("frame");
                    // The template's frame name is first tried as a file under the app data files
                    // path, then as a drawable resource name.
                    final String frameImgPath = SPEnv.APP_DATA_FILES_PATH + File.separator + frameImgName;

                    final Drawable oldFrameDrawable = frameView.getDrawable();

                    if (oldFrameDrawable != null) {
                        oldFrameDrawable.setCallback(null);

                        frameView.setImageDrawable(null);
                    }

                    final Drawable frameDrawable;

                    if (SPFile.fileExists(frameImgPath))// Load ad hoc image
                        frameDrawable = SPUtil.decodeBitmapDrawable(mContext, frameImgPath);
                    else// Load internal image
                        frameDrawable = mContext.getResources().getDrawable(SPEnv.getResourceId(mContext, "drawable", frameImgName));

                    // The image view and the frame are sized to the drawable's intrinsic size, so
                    // the snapshot has the image's pixel dimensions.
                    final int frameWidth = frameDrawable.getIntrinsicWidth(), frameHeight = frameDrawable.getIntrinsicHeight();

                    ViewGroup.LayoutParams params = frameView.getLayoutParams();
                    params.width = frameWidth;
                    params.height = frameHeight;
                    frameView.setLayoutParams(params);

                    frameView.setImageDrawable(frameDrawable);

                    params = infoWindowFrame.getLayoutParams();
                    if (params == null)
                        params = new ViewGroup.LayoutParams(frameWidth, frameHeight);
                    else {
                        params.width = frameWidth;
                        params.height = frameHeight;
                    }

                    infoWindowFrame.setLayoutParams(params);

                    if (forceLayout) {
                        infoWindowView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        );

                        infoWindowView.layout(0, 0, frameWidth, frameHeight);
                    }

                    // Recorded so later items of the same type reuse this frame instead of
                    // redrawing it.
                    infoWindowFrame.setTag(type);

                    // Refresh logo
                    final String logoImgName = frameObject.optString("logo");

                    // An empty logo name hides the logo view; otherwise the logo goes through the
                    // same file-then-resource lookup as the frame.
                    if (logoImgName.length() == 0)
                        logoView.setVisibility(View.INVISIBLE);
                    else {
                        logoView.setVisibility(View.VISIBLE);

                        final String logoImagPath = SPEnv.APP_DATA_FILES_PATH + File.separator + logoImgName;

                        final Drawable logoDrawable;

                        if (SPFile.fileExists(logoImagPath))// Load ad hoc image
                            logoDrawable = SPUtil.decodeBitmapDrawable(mContext, logoImagPath);
                        else// Load internal image
                            logoDrawable = mContext.getResources().getDrawable(SPEnv.getResourceId(mContext, "drawable", logoImgName));

                        if (logoDrawable != null) {
                            final Drawable oldLogoDrawable = logoView.getDrawable();

                            if (oldLogoDrawable != null) {
                                oldLogoDrawable.setCallback(null);

                                logoView.setImageDrawable(null);
                            }

                            final int logoWidth = logoDrawable.getIntrinsicWidth(), logoHeight = logoDrawable.getIntrinsicHeight();
                            params = logoView.getLayoutParams();
                            params.width = logoWidth;
                            params.height = logoHeight;
                            logoView.setLayoutParams(params);

                            if (forceLayout) {
                                infoWindowView.measure(
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                                );

                                infoWindowView.layout(0, 0, infoWindowView.getMeasuredWidth(), infoWindowView.getMeasuredHeight());
                            }

                            logoView.setImageDrawable(logoDrawable);
                        }
                    }

                    // The frame snapshot includes the logo, while title and distance were hidden
                    // above.
                    final Bitmap frameBitmap = SPUtil.snapshot(mContext, infoWindowFrame);

                    try {
                        // The snapshot size is stored in the template; both the reuse branch above
                        // and the quad geometry below read it back.
                        frameObject.put("frame_width", frameBitmap.getWidth());
                        frameObject.put("frame_height", frameBitmap.getHeight());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The texture is uploaded from the bitmap resizePow2Bitmap returns; when that
                    // is a different bitmap, the original is cleared here and the returned one
                    // after upload.
                    final Bitmap frameRegBitmap = SPUtil.resizePow2Bitmap(frameBitmap);

                    if (frameRegBitmap != frameBitmap)
                        SPUtil.clearBitmap(frameBitmap);

                    frameTexId = textureCache.addTexture(gl, type, frameRegBitmap);

                    SPUtil.clearBitmap(frameRegBitmap);
                }
            }

            // The per-item window is rebuilt only when its texture is missing or invalidated;
            // otherwise the existing SPInfoWindow for this _rid stays.
            if (!texTypeFound || texTypeInvalid) {
                final SPInfoWindow infoWindow = new SPInfoWindow();

                infoWindows[rid] = infoWindow;

                // POI_ASPECT holds the item's bearing in degrees, and the quad is turned by its
                // negative about the vertical axis.
                final float rotY = (float)poiObject.optDouble(POI_ASPECT), y = baseOffsetScaled,
                        scale = mArInfoShrinks[position];

                // unitScale turns frame pixels into world units such that at distance 25 and scale
                // 1 one frame pixel covers one screen pixel.
                infoWindow.sx = unitScale;
                infoWindow.sy = unitScale;

                infoWindow.ry = -rotY;

                final int frameWidth = frameObject.optInt("frame_width"), frameHeight = frameObject.optInt("frame_height");
                final float infoWindowHeight = frameHeight;

                // Quad in frame pixels, centred horizontally with its lower edge at y 0 and y
                // growing upward: a 200 by 80 frame spans x -100 to 100 and y 0 to 80.
                final float frameXPos = frameWidth / -2f, frameYPos = 0f, frameEndXPos = frameWidth / 2f, frameEndYPos = infoWindowHeight;
                final float[] vertices = {
                    frameXPos, frameEndYPos, 0f,
                    frameXPos, frameYPos, 0f,
                    frameEndXPos, frameEndYPos, 0f,
                    frameEndXPos, frameYPos, 0f
                };

                final RectF rawInfoWindowRect = new RectF(frameXPos, frameYPos, frameEndXPos, frameEndYPos);
                final RectF avoidedInfoWindowRect = new RectF(rawInfoWindowRect);

                // The stored rect is the same object avoidOverlap adjusts, so later labels test
                // against this label's final placement.
                infoWindowRects[rid] = avoidedInfoWindowRect;

                avoidOverlap(position, avoidedInfoWindowRect, rotY);

                // The change avoidOverlap made to the rect's bottom field, in frame pixels, is
                // converted to world units and added to the negative base offset.
                float avoidedOffset = y + (rawInfoWindowRect.bottom - avoidedInfoWindowRect.bottom) * unitScale;

                // Dividing distance and height by scale keeps the label on the same line of sight
                // while it appears scale times its base size: scale 0.5 puts it at z -50, half as
                // large.
                infoWindow.z = Z_POS / scale;
                infoWindow.y = avoidedOffset / scale;

                infoWindow.setVertices(vertices);

                // The hit rect is moved by the same offset in frame pixels, shrunk about its
                // centre to the adjusted rect's size, then divided by scale like the position
                // before setRect stores it for the ray tests.
                rawInfoWindowRect.offset(0f, avoidedOffset / unitScale);

                final float insetOffsetX = (rawInfoWindowRect.width() - avoidedInfoWindowRect.width()) / 2f, insetOffsetY = (rawInfoWindowRect.height() - avoidedInfoWindowRect.height()) / 2f;

                rawInfoWindowRect.offset(0f, -insetOffsetY);
                rawInfoWindowRect.inset(insetOffsetX, insetOffsetY);

                rawInfoWindowRect.left /= scale;
                rawInfoWindowRect.top /= scale;
                rawInfoWindowRect.right /= scale;
                rawInfoWindowRect.bottom /= scale;

                infoWindow.setRect(rawInfoWindowRect.left, rawInfoWindowRect.top, rawInfoWindowRect.right, rawInfoWindowRect.bottom);

                infoWindow.setFrameTextureId(frameTexId);

                final float[] transformMatrix = new float[16];

                Matrix.setIdentityM(transformMatrix, 0);
                // The transform is R times T times S: vertices are scaled to world units, moved to
                // their height and distance, then turned about the vertical axis to the item's
                // bearing.
                Matrix.setRotateM(transformMatrix, 0, infoWindow.ry, 0f, 1f, 0f);
                Matrix.translateM(transformMatrix, 0, infoWindow.x, infoWindow.y, infoWindow.z);

                Matrix.scaleM(transformMatrix, 0, infoWindow.sx, infoWindow.sy, infoWindow.sz);

                infoWindow.setTransformMatrix(transformMatrix);

                // Frame and logo are hidden so the per-item snapshot holds only the text;
                // onDrawFrame draws it over the separate frame texture.
                frameView.setVisibility(View.INVISIBLE);
                logoView.setVisibility(View.INVISIBLE);

                final JSONObject titleObject = frameObject.optJSONObject("title");

                // A title template without an x entry hides the title; otherwise its box size and
                // padding come from the template through convert2Pixel. The distance block below
                // follows the same rules.
                if (titleObject.optString("x").length() == 0)
                    titleView.setVisibility(View.INVISIBLE);
                else {
                    titleView.setVisibility(View.VISIBLE);

                    View titleParentView = (View) titleView.getParent();
                    ViewGroup.LayoutParams params = titleParentView.getLayoutParams();

                    params.width = SPUtil.convert2Pixel(titleObject.optInt("width"));
                    params.height = SPUtil.convert2Pixel(titleObject.optInt("height"));

                    titleParentView.setLayoutParams(params);

                    ((View) titleParentView.getParent()).setPadding(
                            SPUtil.convert2Pixel(titleObject.optInt("x")),
                            SPUtil.convert2Pixel(titleObject.optInt("y")),
                            0,
                            0
                    );

                    if (forceLayout) {
                        infoWindowView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        );

                        infoWindowView.layout(0, 0, frameWidth, frameHeight);
                    }

                    // Text size is the template's fontsize less 1.2, and the colour works with or
                    // without a leading hash since any hash is stripped before one is prefixed.
                    titleView.setTextSize((float) (titleObject.optDouble("fontsize") - 1.2));
                    titleView.setTextColor(Color.parseColor("#" + titleObject.optString("fontcolor").replace("#", "")));
                    titleView.setText(mArInfoTitles[position]);
                }

                final JSONObject distanceObject = frameObject.optJSONObject("distance");

                if (distanceObject.optString("x").length() == 0)
                    distanceView.setVisibility(View.INVISIBLE);
                else {
                    distanceView.setVisibility(View.VISIBLE);

                    View distanceParentView = (View) distanceView.getParent();
                    ViewGroup.LayoutParams params = distanceParentView.getLayoutParams();

                    params.width = SPUtil.convert2Pixel(distanceObject.optInt("width"));
                    params.height = SPUtil.convert2Pixel(distanceObject.optInt("height"));

                    distanceParentView.setLayoutParams(params);

                    ((View) distanceParentView.getParent()).setPadding(
                            SPUtil.convert2Pixel(distanceObject.optInt("x")),
                            SPUtil.convert2Pixel(distanceObject.optInt("y")),
                            0,
                            0
                    );

                    if (forceLayout) {
                        infoWindowView.measure(
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                        );

                        infoWindowView.layout(0, 0, frameWidth, frameHeight);
                    }

                    distanceView.setTextSize((float) (distanceObject.optDouble("fontsize") - 1.2));
                    distanceView.setTextColor(Color.parseColor("#" + distanceObject.optString("fontcolor").replace("#", "")));
                    distanceView.setText(mArInfoDescs[position]);
                }

                // This snapshot becomes the per-item texture stored under texTypeName and bound
                // for the text pass.
                final Bitmap infoWindowBitmap = SPUtil.snapshot(mContext, infoWindowFrame);
                final Bitmap infoWindowRegBitmap = SPUtil.resizePow2Bitmap(infoWindowBitmap);

                if (infoWindowRegBitmap != infoWindowBitmap)
                    SPUtil.clearBitmap(infoWindowBitmap);

                final int textureId = textureCache.addTexture(gl, texTypeName, infoWindowRegBitmap);

                SPUtil.clearBitmap(infoWindowRegBitmap);

                infoWindow.setTextureId(textureId);
            }

            // Reached whether or not anything was rebuilt, so onDrawFrame stops skipping this
            // position.
            textureLoadedMap.put(position, true);
        }
    }

    /**
     * Moves infoWindowRect vertically until its shrunk copy stops intersecting earlier labels on
     * the current page that lie within horizontalFov degrees of rotY, then replaces it with that
     * shrunk copy centred at x 0. Other labels are placed horizontally by their angular difference
     * times mPixelPerDegree.
     */
    private final void avoidOverlap(final int position, final RectF infoWindowRect, final float rotY) {
        JSONArray arItems = mAdapter.getAllItems();

        int arrayLength = arItems.length(),
                numPerPage = mAdapter.getNumPerPage();

        // With an extra item, a copy of the item array gets it appended at the end, matching the
        // indices onDrawFrame uses; on failure the plain array is kept. The same step recurs in
        // hitInfoWindow, layoutPortrait and onDrawFrame.
        if (mHasExtra)
            try {
                final JSONArray workItems = new JSONArray(arItems.toString()).put(arrayLength, ((SPJSONExtraAdapter)mAdapter).getExtraItem());

                arrayLength = workItems.length();

                arItems = workItems;
            } catch (final Exception e) {
                e.printStackTrace();
            }

        // A page size of 0 puts all items on one page.
        if (numPerPage == 0)
            numPerPage = arItems.length();

        // mPage counts from 1: with 10 per page and mPage 2 the page covers indices 10 to 19, cut
        // at the array length.
        final int pageStart = (mPage - 1) * numPerPage, pageEnd = Math.min(pageStart + numPerPage, arrayLength);
        final RectF curRect = new RectF(infoWindowRect);

        float a, b;
        // Shrink the rect to the scaled size of the info window at this position.
        final float arInfoShrinkOffsetX, arInfoShrinkOffsetY, curRectWidth = curRect.width(), curRectHeight = curRect.height();

        // A 200 by 80 rect at scale 0.5 becomes 100 by 40: inset by 50 and 20, then moved by -20
        // so its lower edge stays at y 0.
        a = (curRectWidth - (arInfoShrinkOffsetX = curRectWidth * mArInfoShrinks[position])) / 2f;
        b = (curRectHeight - (arInfoShrinkOffsetY = curRectHeight * mArInfoShrinks[position])) / 2f;
        curRect.inset(a, b);
        curRect.offset(0f, -b);

        RectF workRect = null;

        // Passes repeat while the last pass found an intersection, since workRect becomes
        // non-empty only through setIntersect.
        while (workRect == null || !workRect.isEmpty()) {
            workRect = new RectF();

            // Only the info windows placed before this one are checked.
            for (int i = pageStart; i < pageEnd && i != position; i++) {
                final JSONObject poiObject = arItems.optJSONObject(i);
                final int rid = poiObject.optInt("_rid");

                final SPInfoWindow infoWindow = infoWindows[rid];
                final RectF avoidedInfoWindowRect = infoWindowRects[rid];

                // Signed angular difference folded into -180 to 180: rotY 10 against a bearing of
                // 350 (ry -350) gives 20, and rotY 350 against 10 gives 340, then -20.
                float rotateOffset = (rotY + 360f + infoWindow.ry) % 360f;
                // Test for another angle
                if (rotateOffset > 180f)
                    rotateOffset = (rotY - 360f + infoWindow.ry) % 360f;

                if (Math.abs(rotateOffset) > horizontalFov)
                    continue;

                final RectF otherRect = new RectF(avoidedInfoWindowRect);
                // The other rect is recentred horizontally at the difference times
                // mPixelPerDegree; its vertical placement stays.
                otherRect.offset(rotateOffset * mPixelPerDegree - otherRect.centerX(), 0f);

                if (workRect.setIntersect(otherRect, curRect)) {// Overlapped!!
                    final float overlappedArea = workRect.width() * workRect.height();
                    final float infoWindowArea = otherRect.width() * otherRect.height();
                    final float ratio = overlappedArea / infoWindowArea;

                    // On overlap both rects move vertically by the gap between the other rect's
                    // top field and this rect's bottom field.
                    if (ratio > 0f) {
                        a = (otherRect.top - infoWindowRect.bottom);

                        infoWindowRect.offset(0f, a);
                        curRect.offset(0f, a);
                    }
                }
            }
        }

        // The final rect is centred at x 0, the quad's own horizontal origin.
        curRect.offset(-curRect.centerX(), 0f);

        infoWindowRect.set(curRect);
    }

    /**
     * Calls to releasePaging on this object do nothing; super.releasePaging is invoked directly in
     * onRotationMatrixChanged and onDrawFrame.
     */
    @Override
    protected final void releasePaging() {
        // Paging is released from onDrawFrame once the page's textures are ready.
    }

    @Override
    protected final void changePageData() {
        // The loading frame is shown before the parent swaps page data, and a frame is requested
        // only while the display view is visible, since onDrawFrame returns early otherwise.
        loadingFrame.show();

        super.changePageData();

        if (graphicView != null && getDisplayView().getVisibility() != View.INVISIBLE)
            graphicView.requestRender();
    }

    /**
     * Per-item arrays are resized to the new item count; the screen rects get one more slot, for
     * the extra item's page position. A purge invalidates per-item textures
     * now; otherwise every texture is deleted on the next frame.
     */
    @Override
    protected final void setAdapter(final SPBaseAdapter<?, ?> adapter, boolean purge) {
        super.setAdapter(adapter, purge);

        // The per-_rid arrays are indexed by each item's _rid, so every _rid must be below this
        // count.
        final int arrayLength = getAdapter().getAllItems().length();

        infoWindows = new SPInfoWindow[arrayLength];
        infoWindowRects = new RectF[arrayLength];
        infoWindowPoints = new PointF[arrayLength];
        infoWindowScreenRects = new RectF[arrayLength + 1];

        if (purge)
            textureCache.invalid("texture_");
        else
            texturesInvalid = true;
    }

    @Override
    protected final boolean preRefreshDataset(boolean cache) {
        // Same UI-thread preparation as resumeAction, without resuming the GL view.
        if (graphicView != null)
            graphicView.post(new Runnable() {
                @Override
                public final void run() {
                    touchPaging();

                    loadingFrame.show();
                }
            });

        return super.preRefreshDataset(cache);
    }

    @Override
    protected final void postRefreshDataset(boolean cache) {
        super.postRefreshDataset(cache);

        // Without cache, every per-item texture is invalidated after the refresh so loadInfoWindow
        // rebuilds its window.
        if (!cache)
            textureCache.invalid("texture_");
    }

    /**
     * Page index hit by the last ACTION_DOWN, or -1; with touchPressed it dims that label in
     * onDrawFrame until ACTION_UP.
     */
    private int touchedIndex;
    private boolean touchPressed;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(final View v, final MotionEvent event) {
            // Every event is consumed. ACTION_DOWN runs the hit test only once the parent is
            // initialized and a rotation matrix exists, since hitInfoWindow multiplies by it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    final float rx = event.getRawX(), ry = event.getRawY();

                    if (mInitialized && rotationMatrix != null)
                        touchPressed = hitInfoWindow(rx, ry);
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    event.getRawX();
                    event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    touchPressed = false;
                    break;
            }
            return true;
        }
    };

    /**
     * Casts a ray through the touched pixel into each label's local space on the current page and
     * reports the first label whose rect contains the hit point, posting onInfoWindowClick for it
     * on the UI thread. Returns whether a label was hit and leaves its index in touchedIndex.
     */
    private boolean hitInfoWindow(final float rawX, final float rawY) {
        // The height used to flip raw y upward follows the requested orientation: mPortraitHeight
        // in portrait, mPortraitWidth otherwise.
        int minHeight = mPortraitWidth;

        if (((Activity) mContext).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            minHeight = mPortraitHeight;
        }

        // Touch position mapped to -1 to 1 per axis, then to the near plane: on a 1080 by 1920
        // portrait surface a touch at (540, 0) gives aa 0 and cc 1, the top centre.
        final float aa = (rawX - halfWidth) / halfWidth, cc = (minHeight - rawY - halfHeight) / halfHeight,
                ee = aa * nearHalfWidth, gg = cc * nearHalfHeight;

        // The direction passes through that near-plane point at distance 0.01 and has w 0, so
        // matrix translations don't affect it.
        final float[] rayOrigin = new float[] {
            0f, 0f, 0f, 1f
        }, rayDirection = new float[] {
            ee, gg, -0.01f, 0f
        };

        final float[] fixedRotation = new float[16];

        Matrix.setIdentityM(fixedRotation, 0);
        // The same tilt as glRotatef in onDrawFrame, so the product below matches the drawn scene:
        // view, then device rotation, then tilt.
        Matrix.setRotateM(fixedRotation, 0, rotationAngles[0], 1f, 0f, 0f);

        final float[] modelViewMatrix = new float[16];

        float[] viewFixedMatrix = new float[16];

        Matrix.multiplyMM(viewFixedMatrix, 0, viewMatrix, 0, rotationMatrix, 0);

        Matrix.multiplyMM(modelViewMatrix, 0, viewFixedMatrix, 0, fixedRotation, 0);

        int pageStart, pageEnd;

        JSONArray arItems = mAdapter.getAllItems();

        int arrayLength = arItems.length(),
                numPerPage = mAdapter.getNumPerPage();

        if (mHasExtra)
            try {
                final JSONArray workItems = new JSONArray(arItems.toString()).put(arrayLength, ((SPJSONExtraAdapter)mAdapter).getExtraItem());

                arrayLength = workItems.length();

                arItems = workItems;
            } catch (final Exception e) {
                e.printStackTrace();
            }

        if (numPerPage == 0)
            numPerPage = arItems.length();

        pageStart = (mPage - 1) * numPerPage;
        pageEnd = Math.min(pageStart + numPerPage, arrayLength);

        float[] model2WorldMatrix = new float[16], invertMatrix = new float[36];

        JSONObject poiObject;
        SPInfoWindow infoWindow;
        RectF infoWindowRect;
        int rid;

        boolean found;

        touchedIndex = -1;

        for (int i = pageStart; i < pageEnd; i++) {
            poiObject = arItems.optJSONObject(i);
            rid = poiObject.optInt("_rid");
            infoWindow = infoWindows[rid];

            if (infoWindow == null)
                continue;

            final float[] transformMatrix = infoWindow.getTransformMatrix();

            if (transformMatrix == null)
                continue;

            // invertMatrix is scratch space: the inverse of the label's model-view goes at offset
            // 16 and the label-space direction at 32 to 35.
            Matrix.multiplyMM(model2WorldMatrix, 0, modelViewMatrix, 0, transformMatrix, 0);
            Matrix.invertM(invertMatrix, 16, model2WorldMatrix, 0);
            Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayDirection, 0);

            infoWindowRect = infoWindow.getRect();

            // The direction is scaled so its z equals the label's z, and its x and y are tested
            // against the rect stored by setRect.
            float stretch = infoWindow.z / invertMatrix[34], xx = invertMatrix[32] * stretch, yy = invertMatrix[33] * stretch;

            if (infoWindowRect.contains(xx, yy))
                found = true;
            else
                continue;

            // Signed angle between the heading mAspect and the label, folded as in avoidOverlap.
            float lookAt = (mAspect + 360f + infoWindow.ry) % 360f;

            // Test for another angle
            if (lookAt > 180f)
                lookAt = (mAspect - 360f + infoWindow.ry) % 360f;

            if (found && lookAt < 180f) {
                // Only a label-space direction with negative z counts, and the first match in page
                // order is reported; the click is posted so the callback runs on the UI thread.
                if (invertMatrix[34] < 0 && touchedIndex == -1) {// Find the correct one
                    touchedIndex = i;

                    final int idx = i;
                    graphicView.post(new Runnable() {
                        @Override
                        public final void run() {
                            mEventCallback.onInfoWindowClick(idx);
                        }
                    });

                    break;
                }
            }
        }

        return touchedIndex != -1;
    }

    /**
     * Finds which labels on the current page cross the screen by projecting screen-corner rays
     * onto each label's plane, records a projected rect per page index, and posts
     * onVisualItemsChanged when the set of visible indices changes. onDrawFrame calls it after
     * drawing.
     */
    private void layoutPortrait() {
        int curRawWidth, curRawHeight;

        // Screen extents follow the requested orientation, with portrait width and height swapped
        // outside portrait.
        if (((Activity) mContext).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            curRawWidth = mPortraitWidth;
            curRawHeight = mPortraitHeight;
        } else {
            curRawWidth = mPortraitHeight;
            curRawHeight = mPortraitWidth;
        }

        // Corner rays use the touch-ray formula: with extents equal to the surface size, top-left
        // is (-nearHalfWidth, nearHalfHeight, -0.01) and bottom-right (nearHalfWidth,
        // -nearHalfHeight, -0.01).
        final float ll = 0f, tt = 0f, rr = curRawWidth, bb = curRawHeight;

        // Rays through the four corners of the screen
        final float[] rayTopLeft = new float[] {
            (ll - halfWidth) / halfWidth * nearHalfWidth, (curRawHeight - tt - halfHeight) / halfHeight * nearHalfHeight, -0.01f, 0f
        };
        final float[] rayBottomLeft = new float[] {
            (ll - halfWidth) / halfWidth * nearHalfWidth, (bb - curRawHeight - halfHeight) / halfHeight * nearHalfHeight, -0.01f, 0f
        };
        final float[] rayTopRight = new float[] {
            (rr - halfWidth) / halfWidth * nearHalfWidth, (curRawHeight - tt - halfHeight) / halfHeight * nearHalfHeight, -0.01f, 0f
        };
        final float[] rayBottomRight = new float[] {
            (rr - halfWidth) / halfWidth * nearHalfWidth, (bb - curRawHeight - halfHeight) / halfHeight * nearHalfHeight, -0.01f, 0f
        };

        final float[] rayOrigin = new float[] {
            0f, 0f, 0f, 1f
        };

        final float[] fixedRotation = new float[16];

        Matrix.setIdentityM(fixedRotation, 0);
        Matrix.setRotateM(fixedRotation, 0, rotationAngles[0], 1f, 0f, 0f);

        final float[] modelViewMatrix = new float[16];

        float[] viewFixedMatrix = new float[16];

        Matrix.multiplyMM(viewFixedMatrix, 0, viewMatrix, 0, rotationMatrix, 0);
        Matrix.multiplyMM(modelViewMatrix, 0, viewFixedMatrix, 0, fixedRotation, 0);

        int pageStart, pageEnd;

        JSONArray arItems = mAdapter.getAllItems();

        int arrayLength = arItems.length(),
                numPerPage = mAdapter.getNumPerPage();

        if (mHasExtra)
            try {
                final JSONArray workItems = new JSONArray(arItems.toString()).put(arrayLength, ((SPJSONExtraAdapter)mAdapter).getExtraItem());

                arrayLength = workItems.length();

                arItems = workItems;
            } catch (final Exception e) {
                e.printStackTrace();
            }

        if (numPerPage == 0)
            numPerPage = arItems.length();

        pageStart = (mPage - 1) * numPerPage;
        pageEnd = Math.min(pageStart + numPerPage, arrayLength);

        float[] model2WorldMatrix = new float[16], invertMatrix = new float[36];

        JSONObject poiObject;
        SPInfoWindow infoWindow;
        RectF infoWindowRect;
        int rid;

        float left, top, right, bottom, stretch, swap;

        ArrayList<Integer> visualItemPos = new ArrayList<Integer>();

        boolean found;

        for (int i = pageStart; i < pageEnd; i++) {
            poiObject = arItems.optJSONObject(i);
            rid = poiObject.optInt("_rid");
            infoWindow = infoWindows[rid];

            if (infoWindow == null)
                continue;

            float lookAt = (mAspect + 360f + infoWindow.ry) % 360f;

            // Test for another angle
            if (lookAt > 180f)
                lookAt = (mAspect - 360f + infoWindow.ry) % 360f;

            if (Math.abs(lookAt) > 180f)
                continue;

            final float[] transformMatrix = infoWindow.getTransformMatrix();

            if (transformMatrix == null)
                continue;

            // Each corner ray is carried into label space and scaled to the label's z as in
            // hitInfoWindow, giving opposite screen corners on the label's plane.
            Matrix.multiplyMM(model2WorldMatrix, 0, modelViewMatrix, 0, transformMatrix, 0);
            Matrix.invertM(invertMatrix, 16, model2WorldMatrix, 0);

            infoWindowRect = infoWindow.getRect();

            // Project the screen diagonals onto the info window's plane and test them against its rect
            Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayTopLeft, 0);

            stretch = infoWindow.z / invertMatrix[34];
            left = invertMatrix[32] * stretch;
            top = invertMatrix[33] * stretch;

            Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayBottomRight, 0);

            stretch = infoWindow.z / invertMatrix[34];
            right = invertMatrix[32] * stretch;
            bottom = stretch * invertMatrix[33];

            // x is ordered so left is not greater than right.
            if (right < left) {
                swap = left;
                left = right;
                right = swap;
            }

            if (top < bottom)
                top = bottom;

            // The rect kept for index i is from whichever diagonal was tried last.
            infoWindowScreenRects[i] = new RectF(left, top, right, bottom);

            // y grows upward here, so the test is given bottom in the top slot and top in the
            // bottom slot.
            found = infoWindowRect.intersects(left, bottom, right, top);

            // If the first diagonal misses, the other diagonal and then both reversed orders are
            // tried, stopping at the first that intersects.
            if (!found) {
                Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayTopRight, 0);

                stretch = infoWindow.z / invertMatrix[34];
                left = invertMatrix[32] * stretch;
                top = invertMatrix[33] * stretch;

                Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayBottomLeft, 0);

                stretch = infoWindow.z / invertMatrix[34];
                right = invertMatrix[32] * stretch;
                bottom = stretch * invertMatrix[33];

                if (right < left) {
                    swap = left;
                    left = right;
                    right = swap;
                }

                if (top < bottom)
                    top = bottom;

                infoWindowScreenRects[i] = new RectF(left, top, right, bottom);

                found = infoWindowRect.intersects(left, bottom, right, top);
            }

            if (!found) {
                Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayBottomRight, 0);

                stretch = infoWindow.z / invertMatrix[34];
                left = invertMatrix[32] * stretch;
                top = invertMatrix[33] * stretch;

                Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayTopLeft, 0);

                stretch = infoWindow.z / invertMatrix[34];
                right = invertMatrix[32] * stretch;
                bottom = stretch * invertMatrix[33];

                if (right < left) {
                    swap = left;
                    left = right;
                    right = swap;
                }

                if (top < bottom)
                    top = bottom;

                infoWindowScreenRects[i] = new RectF(left, top, right, bottom);

                found = infoWindowRect.intersects(left, bottom, right, top);
            }

            if (!found) {
                Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayBottomLeft, 0);

                stretch = infoWindow.z / invertMatrix[34];
                left = invertMatrix[32] * stretch;
                top = invertMatrix[33] * stretch;

                Matrix.multiplyMV(invertMatrix, 32, invertMatrix, 16, rayTopRight, 0);

                stretch = infoWindow.z / invertMatrix[34];
                right = invertMatrix[32] * stretch;
                bottom = stretch * invertMatrix[33];

                if (right < left) {
                    swap = left;
                    left = right;
                    right = swap;
                }

                if (top < bottom)
                    top = bottom;

                infoWindowScreenRects[i] = new RectF(left, top, right, bottom);

                found = infoWindowRect.intersects(left, bottom, right, top);
            }

            // The extra item, the last index when mHasExtra is set, is never reported as visible.
            if (found && (!mHasExtra || i != arrayLength - 1))
                visualItemPos.add(i);
        }

        // While refreshing, the adapter reorders the indices before they are compared.
        if (mRefreshing)
            mAdapter.sortIndices(visualItemPos);

        // The list is replaced and the callback posted to the UI thread only when its contents
        // differ.
        if (!mVisualItems.equals(visualItemPos)) {
            mVisualItems = visualItemPos;

            if (mEventCallback != null) {
                graphicView.post(new Runnable() {
                    @Override
                    public final void run() {
                        mEventCallback.onVisualItemsChanged(getVisualItems());
                    }
                });
            }
        }
    }

    /**
     * Runs when a GL context is created: sets fixed GL state, drops texture state tied to an
     * earlier context and starts the camera fly-in.
     */
    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DITHER);

        gl.glClearColor(0f, 0f, 0f, 0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1f);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        // Texture ids from an earlier context are not reused, so the cache is cleared and the
        // frame tag reset.
        loadExtraAspect();

        // Set the camera position (View matrix)
        cameraX = 0f;
        cameraY = 0f;
        // The camera starts 100 units back and onDrawFrame moves it 2 per frame, reaching the
        // origin after 50 frames, unless disable_init_animation starts it at 0.
        cameraZ = mGlobalConfig.optBoolean("disable_init_animation")? 0f : 100f;

        // Builds the view matrix for the starting camera position.
        layoutLandscape();
    }

    /**
     * Recomputes projection, field of view and the pixel-to-world scale for a new surface size,
     * and rebuilds the grid.
     */
    @Override
    public final void onSurfaceChanged(final GL10 gl, final int w, final int h) {
        // Makes the next decisive accelerometer reading count as a rotation change.
        displayRotation = -1;

        boolean onPortrait = false;

        if (((Activity) mContext).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            onPortrait = true;

        gl.glViewport(0, 0, w, h);

        viewWidth = w;
        viewHeight = h;

        halfWidth = w / 2f;
        halfHeight = h / 2f;

        aspectRatio = w / (float) h;

        final float dist;

        // Portrait fixes the horizontal field of view at 45 degrees and landscape the vertical;
        // the near-plane half extent on that axis is tan(22.5 degrees) times 0.01, about 0.00414.
        if (onPortrait) {
            horizontalFov = 45f;

            dist = (float) Math.tan(Math.toRadians(45f) / 2) * 0.01f;

            nearHalfWidth = dist;

            nearHalfHeight = nearHalfWidth / aspectRatio;

            verticalFov = 2f * (float) Math.toDegrees(Math.atan(nearHalfHeight / (double) 0.01f));
        } else {
            verticalFov = 45f;

            dist = (float) Math.tan(Math.toRadians(45f) / 2) * 0.01f;

            nearHalfHeight = dist;

            nearHalfWidth = nearHalfHeight * aspectRatio;

            // Example, 1920 by 1080 landscape: aspectRatio 1.778, nearHalfWidth about 0.00736,
            // horizontalFov about 72.7 degrees. Portrait 1080 by 1920 mirrors it, giving
            // verticalFov about 72.7.
            horizontalFov = 2f * (float) Math.toDegrees(Math.atan(nearHalfWidth / (double) 0.01f));
        }

        // baseOffsetScaled is a quarter of the near half height, downward, carried to distance 25;
        // infoWindowOffset in pixels comes to about minus one eighth of the surface height, -135
        // for height 1080.
        baseOffset = nearHalfHeight / -4f;
        baseOffsetScaled = baseOffset * 2500f;
        // Pixels per world unit on the near plane: 960 / 0.00736, about 130,400 in the example.
        // unitScale is 2500 over that, about 0.0192, so a frame pixel at distance 25 spans one
        // screen pixel.
        pixelsPerUnit = halfWidth / nearHalfWidth;
        unitScale = 2500f / pixelsPerUnit;

        infoWindowOffset = baseOffsetScaled / unitScale;

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // projectionMatrix and the fixed-function projection from gluPerspective describe the same
        // frustum, since vertical field of view and aspect yield the same near-plane extents.
        Matrix.frustumM(projectionMatrix, 0, -nearHalfWidth, nearHalfWidth, -nearHalfHeight, nearHalfHeight, 0.01f, 1000f);

        GLU.gluPerspective(gl, verticalFov, aspectRatio, 0.01f, 1000f);

        // Rebuilt on each surface change because its spacing argument uses unitScale.
        grid = new SPGrid(2000.0001f, 2000.0001f, 50, unitScale * 1.0666667f);
        grid.z = -26.666668f;
        grid.setColor(1f, 1f, 1f, 0.15f);
    }

    /**
     * Builds viewMatrix as a look-at from (cameraX, cameraY, cameraZ) toward the origin with up
     * along +y, the same construction as gluLookAt.
     */
    private void layoutLandscape() {
        final float eyex = cameraX, eyey = cameraY, eyez = cameraZ, centerx = 0f, centery = 0f, upx = 0f, upy = 1f;
        final float[] forward = new float[3];

        // Direction of gaze (center - eye)
        forward[0] = centerx - eyex;
        forward[1] = centery - eyey;
        // The tiny extra term keeps the gaze non-zero once the camera reaches z 0, so normalizing
        // gives (0, 0, -1) instead of dividing by zero.
        forward[2] = 0 - eyez - 0.000001f;

        // Normalize direction of gaze
        final float forwardScale = 1f / Matrix.length(forward[0], forward[1], forward[2]);
        forward[0] *= forwardScale;
        forward[1] *= forwardScale;
        forward[2] *= forwardScale;

        float[] side = new float[3];
        // side = forward x up
        side[0] = forward[1] * 0 - forward[2] * upy;
        side[1] = forward[2] * upx - forward[0] * 0;
        side[2] = forward[0] * upy - forward[1] * upx;
        // Normalize right vector
        final float sideScale = 1f / Matrix.length(side[0], side[1], side[2]);
        side[0] *= sideScale;
        side[1] *= sideScale;
        side[2] *= sideScale;

        float[] up = new float[3];
        // up = side x direction
        up[0] = side[1] * forward[2] - side[2] * forward[1];
        up[1] = side[2] * forward[0] - side[0] * forward[2];
        up[2] = side[0] * forward[1] - side[1] * forward[0];

        // View matrix
        viewMatrix[0] = side[0];
        viewMatrix[1] = up[0];
        viewMatrix[2] = -forward[0];
        viewMatrix[3] = 0;

        viewMatrix[4] = side[1];
        viewMatrix[5] = up[1];
        viewMatrix[6] = -forward[1];
        viewMatrix[7] = 0;

        viewMatrix[8] = side[2];
        viewMatrix[9] = up[2];
        viewMatrix[10] = -forward[2];
        viewMatrix[11] = 0;

        viewMatrix[12] = 0;
        viewMatrix[13] = 0;
        viewMatrix[14] = 0;
        viewMatrix[15] = 1;

        // Move to the eye position
        Matrix.translateM(viewMatrix, 0, -eyex, -eyey, -eyez);
    }

    /**
     * When a screenshot callback is pending, reads the rendered frame, flips it into a bitmap and
     * hands it over once.
     */
    private synchronized void captureFrame(final GL10 gl) {
        if (screenshotCallback != null) {
            final int width = viewWidth, height = viewHeight;

            IntBuffer pixelBuffer = IntBuffer.allocate(width * height),
                    pixelFlippedBuffer = IntBuffer.allocate(width * height);
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

            // glReadPixels returns rows bottom first; row h is copied to row height - h - 1, so
            // with height 3 row 0 becomes row 2.
            for (int h = 0; h < height; h++)
                for (int w = 0; w < width; w++)
                    pixelFlippedBuffer.put((height - h - 1) * width + w, pixelBuffer.get(h * width + w));

            final Bitmap tempBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            tempBitmap.copyPixelsFromBuffer(pixelFlippedBuffer);

            screenshotCallback.onFrameCaptured(tempBitmap);

            // Cleared so later frames are not captured until setGLCallback supplies a new
            // callback.
            screenshotCallback = null;
        }
    }

    /**
     * Draws one frame: a camera animation step, the grid, then each label on the current page,
     * loading missing textures as it goes; afterward releases paging once the page's textures are
     * ready, serves a pending screenshot and updates the visible set.
     */
    @Override
    public final void onDrawFrame(final GL10 gl) {
        // Hidden or not yet initialized: nothing is drawn and initPending is re-armed so the next
        // rotation matrix asks again.
        if (getDisplayView().getVisibility() == View.INVISIBLE || !mInitialized) {
            initPending = true;

            return;
        }

        // Set modelview matrix
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // Steps the fly-in and rebuilds the view matrix until the camera sits at the origin.
        if (cameraZ > 0f) {
            cameraZ -= 2f;

            cameraZ = Math.max(cameraZ, 0f);

            layoutLandscape();
        }

        gl.glMultMatrixf(viewMatrix, 0);

        final float alpha = 1.0f;

        // Without a rotation matrix the grid is skipped, and the identity reload drops the view
        // matrix too, so labels are drawn in eye space.
        if (rotationMatrix != null) {
            gl.glMultMatrixf(rotationMatrix, 0);

            gl.glColor4f(1f, 1f, 1f, alpha);

            gl.glPushMatrix();

            // The grid writes no depth, so it never hides labels, and is blended by source alpha.
            gl.glDepthMask(false);

            gl.glFrontFace(GL10.GL_CCW);
            gl.glEnable(GL10.GL_CULL_FACE);
            gl.glCullFace(GL10.GL_BACK);

            gl.glEnable(GL10.GL_BLEND);// alpha值混合

            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);// 与背景alpha值混合的算法

            grid.draw(gl);

            gl.glDisable(GL10.GL_BLEND);

            gl.glDisable(GL10.GL_CULL_FACE);

            gl.glPopMatrix();

            // Applied after the grid, so only labels get the tilt.
            gl.glRotatef(rotationAngles[0], 1f, 0f, 0f);
        } else
            gl.glLoadIdentity();

        // Deferred from setAdapter to this point, where the GL object exists; the frame tag is
        // reset too so frames are redrawn.
        if (texturesInvalid) {
            textureCache.deleteAll(gl);

            loadExtraAspect();

            texturesInvalid = false;
        }

        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glDepthMask(true);

        gl.glColor4f(1f, 1f, 1f, alpha);

        // Fully transparent texels are discarded, so the clear parts of a quad write no depth and
        // don't hide labels behind them.
        gl.glEnable(GL10.GL_ALPHA_TEST);
        gl.glAlphaFunc(GL10.GL_GREATER, 0);

        gl.glEnable(GL10.GL_BLEND);// alpha值混合

        // Source colour is added unscaled, which treats texture colours as already multiplied by
        // their alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);// 与背景alpha值混合的算法

        JSONArray arItems = mAdapter.getAllItems();

        int i, rid;

        int arrayLength = arItems.length(),
                numPerPage = mAdapter.getNumPerPage();

        if (mHasExtra)
            try {
                final JSONArray workItems = new JSONArray(arItems.toString()).put(arrayLength, ((SPJSONExtraAdapter) mAdapter).getExtraItem());

                arrayLength = workItems.length();

                arItems = workItems;
            } catch (Exception e) {
                e.printStackTrace();
            }

        if (numPerPage == 0)
            numPerPage = arItems.length();

        final int pageStart = (mPage - 1) * numPerPage, pageEnd = Math.min(pageStart + numPerPage, arrayLength);

        JSONObject poiObject;
        SPInfoWindow infoWindow;

        boolean isPaging = false;

        for (i = pageStart; i < pageEnd; i++) {
            // Entering a page change sends every item on the page through the load check again.
            if (i == pageStart && isPaging()) {
                isPaging = true;

                allTexturesReady = false;
            }

            poiObject = arItems.optJSONObject(i);

            // While textures are pending, each index not yet in the map is marked false and loaded
            // synchronously; an index still false is not drawn.
            if (!allTexturesReady) {
                if (!textureLoadedMap.containsKey(i)) {
                    textureLoadedMap.put(i, false);

                    loadInfoWindow(gl, poiObject, i);
                }

                if (!textureLoadedMap.get(i))
                    continue;
            }

            rid = poiObject.optInt("_rid");

            infoWindow = infoWindows[rid];

            gl.glPushMatrix();

            // The label under a held touch is drawn at 80 percent brightness.
            if (i == touchedIndex && touchPressed)
                gl.glColor4f(0.8f, 0.8f, 0.8f, alpha);
            else
                gl.glColor4f(1f, 1f, 1f, alpha);

            gl.glMultMatrixf(infoWindow.getTransformBuffer());

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            // Back faces are culled only once the camera has reached the origin.
            if (cameraZ == 0f) {
                gl.glFrontFace(GL10.GL_CCW);
                gl.glEnable(GL10.GL_CULL_FACE);
                gl.glCullFace(GL10.GL_BACK);
            }

            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, infoWindow.getVerticesBuffer());
            gl.glEnable(GL10.GL_TEXTURE_2D);

            // Draw the info window background
            gl.glBindTexture(GL10.GL_TEXTURE_2D, infoWindow.getFrameTextureId());
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            // Draw the text
            gl.glBindTexture(GL10.GL_TEXTURE_2D, infoWindow.getTextureId());
            // Same quad and texture coordinates as the frame pass; the LEQUAL depth test lets the
            // text draw over the frame at equal depth.
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glDisable(GL10.GL_TEXTURE_2D);

            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            gl.glDisable(GL10.GL_CULL_FACE);

            gl.glPopMatrix();
        }

        // allTexturesReady becomes true when every map entry is true, including when the map is
        // empty.
        boolean allDone = true;

        for (Map.Entry<Integer, Boolean> entry : textureLoadedMap.entrySet()) {
            i = entry.getKey();
            final boolean status = entry.getValue();

            if (!status) {
                allDone = false;

                break;
            }
        }

        allTexturesReady = allDone;

        // Only a page change that has finished loading clears the map, releases paging through the
        // parent and hides the loading frame on the UI thread.
        if (isPaging && allTexturesReady) {// Every texture of the page is ready, release paging
            textureLoadedMap.clear();

            super.releasePaging();

            graphicView.post(new Runnable() {
                @Override
                public final void run() {
                    loadingFrame.hide();
                }
            });
        }

        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_ALPHA_TEST);

        // Captured after all labels are drawn and before depth testing is switched off.
        captureFrame(gl);

        // The visible set is recomputed only when supported and a device rotation exists, since
        // its rays go through rotationMatrix.
        if (isOnVisualItemsChangedSupported && rotationMatrix != null)
            layoutPortrait();

        gl.glDisable(GL10.GL_DEPTH_TEST);

        // Re-arms the sensor-driven render request for the next rotation matrix.
        initPending = true;
    }
}
