/*
 * Takes a camera picture, places it behind a foreground view, optionally with a GL frame drawn
 * over it, saves the result to a file and reports the path on the UI thread. The shutter callback
 * silences the ringer and vibrates. The picture callback restores the ringer, then scales and
 * rotates the image for the activity's requested orientation and the display rotation. It then
 * sets the image as the view's background, copies the view's drawing cache and saves that copy.
 * With a SnapManager that exposes a GL view, the capture waits until the manager delivers a frame
 * through GLCallback.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Vibrator;
import android.view.Surface;
import android.view.View;

import com.galvonex.lab.ar.sys.SPUtil;

import java.io.IOException;

/**
 * Encapsulate the camera snapshot method.
 * Also handled <code>SnapManager.getDisplayRotation()</code>. Assign its value with
 * one of the available Surface.ROTATION_* constants.
 */
public final class SPScreenshot {
    private static final String TAG = SPScreenshot.class.getSimpleName();
    /**
     * Ringer mode read in onShutter and restored in onPictureTaken. The field is static, so one
     * value is shared by all captures.
     */
    private static int savedRingerMode;

    /**
     * Receives a bitmap of the GL scene, and the capture starts from there.
     */
    protected static interface GLCallback {
        public void onFrameCaptured(Bitmap capturedFrame);
    }

    /**
     * Supplies the views, camera and display rotation a capture needs. They are read when the
     * capture runs, which may be after a GL frame has arrived.
     */
    protected static interface SnapManager {
        int getDisplayRotation();
        View getForegroundView();
        GLSurfaceView getGraphicView();
        void setGLCallback(GLCallback callback);
		SPCameraView getCameraView();
    }

    /**
     * Called on the UI thread with the path that was passed to snapshot.
     */
    public static interface Callback {
        void onFinished(String pathName);
    }
    
    /**
     * Captures without a GL frame and with display rotation 0, so only the 90 degree turn tied to
     * the orientation is applied.
     */
    public static void snapshot(final Context context, final String pathName, final View foreground, final SPCameraView camera, final Callback callback) {
        // Trigger camera's callback set.
        captureScreenshot(context, pathName, foreground, null, camera, callback, 0);
    }

    /**
     * Does nothing when cameraView is null. The work runs inside the camera's picture callback,
     * and the context is cast to Activity there for the orientation check and the UI-thread
     * callback.
     */
    private static void captureScreenshot(
    final Context context,
    final String pathName,
    final View foregroundView,
    final Bitmap glFrame,
    final SPCameraView cameraView,
    final Callback callback,
    final int displayRotation) {
    	
        if (cameraView != null) {
            cameraView.takePicture(new Camera.ShutterCallback() {
                @Override
                public final void onShutter() {
                    // Disable sound temporarily.
                    AudioManager am = (AudioManager)context.getSystemService("audio");
                    // The mode is saved before silencing so that onPictureTaken can put the user's
                    // setting back.
                    savedRingerMode = am.getRingerMode();
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                    // Add an extra effect.
                    Vibrator vibrator = (Vibrator)context.getSystemService("vibrator");
                    // Vibrates for 100 ms as feedback while the sound is off.
                    vibrator.vibrate(100);
                }
            },
            new Camera.PictureCallback() {
            	
                @Override
                public final void onPictureTaken(byte[] data, Camera camera) {
                    
                    // Enable sound back immediately.
                    AudioManager am = (AudioManager)context.getSystemService("audio");
                    // The ringer is restored before the image work, so the phone stays silent only
                    // between the shutter and the picture.
                    am.setRingerMode(savedRingerMode);
                    
                    // Scale the image.
                    boolean isPortrail = true;
                    //屏幕的横竖状态 ，1為直拍，0為橫拍
                    
                    int status=((Activity)context).getRequestedOrientation();
                    // Only SCREEN_ORIENTATION_PORTRAIT counts as portrait. Any other requested
                    // orientation, including unspecified, is handled as landscape.
                    if(status==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    	isPortrail = true;
                    }else{
                    	isPortrail = false;
                    }
                    
                    int W, H;
                    // 直拍
                    if (isPortrail) {
                        // In portrait the requested size is the view's height by width because the
                        // image is turned 90 degrees next. For example, a view 480 wide and 800
                        // high asks for 800 by 480.
                        W = foregroundView.getHeight();
                        H = foregroundView.getWidth();
                    }
                    // 橫拍 
                    else {
                        W = foregroundView.getWidth();
                        H = foregroundView.getHeight();
                    }
                    Bitmap snapshot = SPUtil.scaleBitmap(data, W, H);
                    
                    
                    
					//直拍
                    if (isPortrail) {
                        // Rotate 90 degrees with the same background. 
                        if (snapshot != null) {
                            // Positive degrees rotate clockwise on Android, and filtering is on
                            // for the rotated copy.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            Bitmap portrait = Bitmap.createBitmap(snapshot, 0, 0, snapshot.getWidth(), snapshot.getHeight(), matrix, true);
                            SPUtil.clearBitmap(snapshot);
                            snapshot = portrait;
                        }
                        // Draw the GL frame over the snapshot.
                        if (glFrame != null) {
                            // The snapshot is copied to a mutable RGB_565 bitmap because a Canvas
                            // can only draw into a mutable bitmap.
                            Bitmap foreground = snapshot.copy(Bitmap.Config.RGB_565, true);
                            SPUtil.clearBitmap(snapshot);
                            
                            Canvas canvas = new Canvas(foreground);
                            Rect src = new Rect(0, 0, glFrame.getWidth(), glFrame.getHeight());
                            Rect dest = new Rect(0, 0, snapshot.getWidth(), snapshot.getHeight());
                            canvas.drawBitmap(glFrame, src, dest, null);
                            SPUtil.clearBitmap(glFrame);
                            
                            snapshot = foreground;
                        }
                    } else {
                        // Draw the GL frame over the snapshot.
                        if (glFrame != null) {
                            // In landscape the GL frame is drawn before the 90 degree turn, so
                            // both layers rotate together. Portrait rotates first and draws the
                            // frame afterwards.
                            Bitmap foreground = snapshot.copy(Bitmap.Config.RGB_565, true);
                            SPUtil.clearBitmap(snapshot);
                            
                            Canvas canvas = new Canvas(foreground);
                            Rect src = new Rect(0, 0, glFrame.getWidth(), glFrame.getHeight());
                            Rect dest = new Rect(0, 0, snapshot.getWidth(), snapshot.getHeight());
                            canvas.drawBitmap(glFrame, src, dest, null);
                            SPUtil.clearBitmap(glFrame);
                            
                            snapshot = foreground;
                        }
                        // Rotate 90 degrees with the same background. 
                        if (snapshot != null) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            Bitmap portrait = Bitmap.createBitmap(snapshot, 0, 0, snapshot.getWidth(), snapshot.getHeight(), matrix, true);
                            SPUtil.clearBitmap(snapshot);
                            snapshot = portrait;
                        }
                    }
                    
                    // Rotate the screen image. (Only support counter-clockwise for now.)
                    int degrees = 0;
                    // Example: ROTATION_90 gives 270 degrees clockwise, which is 90
                    // counter-clockwise. ROTATION_0 leaves degrees at 0, and the rotation is
                    // skipped.
                    switch (displayRotation) {
                        case Surface.ROTATION_90 : degrees = 270; break;
                        case Surface.ROTATION_180 : degrees = 180; break;
                        case Surface.ROTATION_270 : degrees = 90; break;
                    }
                    if (degrees > 0 && snapshot != null) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(degrees);
                        Bitmap rotated = Bitmap.createBitmap(snapshot, 0, 0, snapshot.getWidth(), snapshot.getHeight(), matrix, true);
                        SPUtil.clearBitmap(snapshot);
                        snapshot = rotated;
                    }
                    
                    // With no snapshot the background is set to null, so the capture shows only
                    // the foreground view.
                    BitmapDrawable origin = null;
                    if (snapshot != null) {
                        // Draw the snapshot behind the foreground view.
                        origin = new BitmapDrawable(snapshot);
                    }
					foregroundView.setBackgroundDrawable(origin);
					// The drawing cache now holds the snapshot background under the view's own
					// content, which is the composite image.
					foregroundView.buildDrawingCache();
					Bitmap bitmap = foregroundView.getDrawingCache();

					// Disconnection.
					if (origin != null) {
						// The drawable is detached and the background cleared so that the snapshot
						// bitmap can be recycled next.
						origin.setCallback(null);
						foregroundView.setBackgroundDrawable(null);
					}

					SPUtil.clearBitmap(snapshot);
					
                    // Copy the drawing cache before it is released.
                    Matrix matrix = new Matrix();
                    // A zero rotation gives an identity matrix, so the copy keeps the cache's size
                    // and pixels without depending on the cache.
                    matrix.postRotate(0);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

					foregroundView.destroyDrawingCache();

					boolean saved = false;
					try {
                        // The number 90 is passed to SPFile.saveData. After a failed save the
                        // callback below is not called.
                        SPFile.saveData(bitmap, pathName, 90);
                        saved = true;
                    } catch (IOException exception) {
                    }
                    // Recycle the screen image.
                    SPUtil.clearBitmap(bitmap);

                    // Restart the preview screen.
                    camera.startPreview();
                    
                    // runOnUiThread moves the call onto the UI thread, whatever thread the picture
                    // callback ran on.
                    if (callback != null && saved) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFinished(pathName);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Without a GL view the capture starts at once. With one, it waits until the manager calls the
     * GLCallback, and the foreground view, camera and rotation are read at that moment.
     */
    public static void snapshot(final Context context, final String pathName, final SnapManager manager, final Callback callback) {
        GLSurfaceView graphicView = manager.getGraphicView();
        if (graphicView == null) {
            captureScreenshot(context, pathName, manager.getForegroundView(), null, manager.getCameraView(), callback, manager.getDisplayRotation());
        } else {
            manager.setGLCallback(new GLCallback() {
                @Override
                public final void onFrameCaptured(Bitmap capturedFrame) {
                    captureScreenshot(context, pathName, manager.getForegroundView(), capturedFrame, manager.getCameraView(), callback, manager.getDisplayRotation());
                }
            });
        }
    }
}
