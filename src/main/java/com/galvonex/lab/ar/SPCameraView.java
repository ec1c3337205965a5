/*
 * Shows the camera preview on a surface and picks a preview size that fits the display. openCamera
 * opens the camera and collects its sizes, and initParameters then starts the preview. It first
 * tries the rotated portrait path gated by SPCameraManager, then a chain of landscape size
 * choices, and surfaceDestroyed releases the camera. onPreviewFrame copies frame data into a
 * bitmap on a worker thread and draws it through the handler, while surface and failure events go
 * to an optional helper handler.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvonex.lab.ar.sys.SPReflect;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SPCameraView extends SurfaceView implements
		Camera.PreviewCallback, SurfaceHolder.Callback {

	private static final String TAG = SPCameraView.class.getSimpleName();

	final public static int CAMERA_DELAY_MILLIS = 2000;

	private Context context;

	private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * Stays true until the first surfaceCreated; surfaceDestroyed sets it again.
	 */
	private boolean surfaceDestroyed = true;
	/**
	 * Time of the last accepted frame, used to drop frames arriving in the same millisecond.
	 */
	private long lastPreviewMillis;

	/**
	 * Chosen preview size; 0 means none chosen yet, and the getters then ask the camera.
	 */
	private int previewWidth;
	private int previewHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	private byte[] frameBytes;
	private Bitmap previewBitmap;
	/**
	 * True while a frame is being copied or waits to be drawn; further frames are dropped
	 * meanwhile.
	 */
	private boolean bitmapPending;
	private Camera camera;
	private boolean previewing;
	/**
	 * Filled by openCamera; the portrait and first landscape attempts choose from this list.
	 */
	private List<Camera.Size> previewSizes;

	/**
	 * Created with the view, so it posts to the looper of the thread that builds the view.
	 */
	final Handler handler = new Handler();

	/**
	 * Receives display events: 0 when portrait display fails,
	 * 1 when the surface changes.
	 */
	private Handler displayHelperHandler;

	private SurfaceHolder holder;
	final Runnable drawRunnable = new Runnable() {
		
		@Override
		public final void run() {
			// Draws at the top-left without scaling. bitmapPending is reset only after a draw, so
			// if no canvas or bitmap is available the flag stays set and later frames keep being
			// skipped.
			Canvas canvas = holder.lockCanvas();
			if (previewBitmap != null && canvas != null) {
				canvas.drawBitmap(previewBitmap, 0, 0, null);
				holder.unlockCanvasAndPost(canvas);
				bitmapPending = false;
			}
		}
	};
	
	public SPCameraView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public SPCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		initView();
	}
	
	protected void setDisplayHelperHandler(Handler handler) {
		this.displayHelperHandler = handler;
	}

	public boolean isSurfaceDestroyed() {
		return surfaceDestroyed;
	}

	public boolean isPreviewing() {
		return previewing;
	}

	public void takePicture(Camera.ShutterCallback shutterCb, Camera.PictureCallback pictureCb) {
		if (camera != null) {
			camera.takePicture(shutterCb, null, pictureCb);
		}
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public void initCameraHolder() {
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private void initView() {
		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		initCameraHolder();
	}

	/**
	 * Among sizes whose width-to-height ratio is within 0.05 of the display's, picks the closest
	 * height; if none qualify, picks the closest height regardless of ratio. For a 1280x720
	 * display (1.78), 640x480 (1.33) and 800x480 (1.67) are skipped and 1280x720 wins with
	 * difference 0. Ties keep the earlier size, and a null or empty list gives null.
	 */
	private static Camera.Size findBestPreviewSize(List<Camera.Size> previewSizes, 
			int displayWidth, int displayHeight) {
		
		double targetRatio = (double) displayWidth / displayHeight;

	    if (previewSizes == null || previewSizes.size() == 0) {
	        return null;
	    }

	    Camera.Size optimalSize = null;
	    double minDiff = Double.MAX_VALUE;

	    for (Camera.Size size : previewSizes) {
	        final double ratio = (double) size.width / size.height;
	        if (Math.abs(ratio - targetRatio) > 0.05)
	            continue;
	        if (Math.abs(size.height - displayHeight) < minDiff) {
	            optimalSize = size;
	            minDiff = Math.abs(size.height - displayHeight);
	        }
	    }

	    if (optimalSize == null) {
		    minDiff = Double.MAX_VALUE;
	        for (Camera.Size size : previewSizes) {
	            if (Math.abs(size.height - displayHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - displayHeight);
	            }
	        }
	    }
	    
		return optimalSize;
	}

	protected boolean startPortraitPreview() {
		
		boolean rc = true;

		SPCameraManager instance = SPCameraManager.getInstance();
		// Portrait display must be requested in config, and the orientation call must not have
		// failed before.
		if (!instance.isCameraOrientationAvailable() ||
				!instance.getPortraitDisplay()) {
			return false;
		}
		
		Point displaySize = SPEnv.getDisplaySize(context);
		
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size defaultSize = parameters.getPreviewSize();
		Camera.Size optimalSize = null;

		// The camera's current size is added as a candidate, so a choice exists even when the
		// parsed list is empty.
		List<Camera.Size> allSizes = new ArrayList<Camera.Size>(previewSizes);
		allSizes.add(camera.new Size(defaultSize.width, defaultSize.height));
		
		try {
			int width;
			int height;
			
			// The longer display side is passed as width, so sizes are matched in landscape form
			// in either screen orientation.
			if (displaySize.x > displaySize.y) {
				width = displaySize.x;
				height = displaySize.y;
			} else {
				height = displaySize.x;
				width = displaySize.y;
			}

			optimalSize = findBestPreviewSize(allSizes, width, height); 
		} catch (Exception e) {
		}
		
		if (optimalSize == null) {
			rc = false;
		} else {
			try {
				previewWidth = optimalSize.width;
				previewHeight = optimalSize.height;
				parameters.setPreviewSize(previewWidth, previewHeight);

				camera.setParameters(parameters);

				// Rotates the preview 90 degrees when the view is set to portrait, otherwise 0.
				SPReflect.setDisplayOrientation(camera,
						orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 90 : 0);
				
				camera.startPreview();
			} catch (Exception e) {
				rc = false;
			}
		}

		// A failure marks orientation unavailable in the manager, so later calls return false
		// early, and sends message 0 to the helper.
		if (!rc) {
			instance.failToSetDisplayOrientation();
			if (displayHelperHandler != null) {
				displayHelperHandler.sendEmptyMessage(0);
			}
		}
		
		return rc;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;

		if (displayHelperHandler != null) {
			displayHelperHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (surfaceDestroyed) {
			surfaceDestroyed = false;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDestroyed = true;
		// After this, openCamera must run again once a new surface exists.
		closeCamera();
	}

	protected Camera getCamera() {
		return camera;
	}

	protected void openCamera(SurfaceHolder holder) {

		// Does nothing when a camera is already open. If attaching the display fails, the camera
		// is released and the field cleared, leaving previewSizes as it was.
		if (this.camera == null) {
			
			this.camera = Camera.open();

			try {
				this.camera.setPreviewDisplay(holder);

				previewSizes = getPreviewSizeList();
			} catch (IOException e) {
				this.camera.release();
				this.camera = null;
			}
		}
	}

	private List<Camera.Size> getPreviewSizeList() {
		List<Camera.Size> sizeList = new ArrayList<Camera.Size>();
		String[] sizes;
		Camera.Parameters parameters = this.camera.getParameters();
		// The raw value is a comma list such as 640x480,320x240; entries without x or with
		// non-numeric parts are skipped.
		String sizeStr = parameters.get("preview-size-values");
		
		if (sizeStr == null) {
			sizeStr = parameters.get("preview-size-value");
		}
		
		if (sizeStr != null) {
			sizes = sizeStr.split(",");
			int count = sizes.length;
			if (count > 0) {
				for (String size : sizes) {
					if (size.contains("x")) {
						try {
							String[] wh = size.split("x");
							Camera.Size s = this.camera.new Size(Integer.parseInt(wh[0]),
									Integer.parseInt(wh[1]));
							sizeList.add(s);
						} catch (Exception e) {
						}
					}
				}
			}
		}
		// If nothing parsed, SPReflect's supported list is used when it returns one.
		if (sizeList.size() == 0) {
			try {
				List<Camera.Size> list = SPReflect.getSupportedPreviewSizes(parameters);
				if (list != null) {
					sizeList = list;
				}
			} catch (Exception e) {
			}
		}

		return sizeList;
	}

	protected void initParameters(int width, int height) {
		if (this.camera != null) {

			/*
			 * First, try to fix portrait display.
			 */
			if (startPortraitPreview()) {
				
				this.previewing = true;
				
			} else {
				
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					this.camera.stopPreview();
				} else {
					
					boolean rc = false;
					Point displaySize = SPEnv.getDisplaySize(context);
					Camera.Parameters parameters = this.camera.getParameters();
					
					int w;
					int h;
					
					if (displaySize.x > displaySize.y) {
						w = displaySize.x;
						h = displaySize.y;
					} else {
						h = displaySize.x;
						w = displaySize.y;
					}

					Camera.Size optimalSize = findBestPreviewSize(previewSizes, w, h); 
					
					if (optimalSize != null) {
						try {
							previewWidth = optimalSize.width;
							previewHeight = optimalSize.height;

							parameters.setPreviewSize(previewWidth, previewHeight);

							this.camera.setParameters(parameters);
							this.camera.startPreview();
							
							rc = true;
						} catch (Exception e) {
						}
					}
					
					// Second try: choose again from SPReflect's supported list, starting from the
					// camera's default size.
					if (!rc) {
						Camera.Size defaultSize = parameters.getPreviewSize();
						
						previewWidth = defaultSize.width;
						previewHeight = defaultSize.height;

						Camera.Size optimalSize2 = null;
						try {
							List<Camera.Size> allSizes = SPReflect.getSupportedPreviewSizes(parameters);
							optimalSize2 = findBestPreviewSize(allSizes, w, h); 
						} catch (Exception e) {
						}
						
						if (optimalSize2 != null) {
							try {
								previewWidth = optimalSize2.width;
								previewHeight = optimalSize2.height;

								parameters.setPreviewSize(previewWidth, previewHeight);

								this.camera.setParameters(parameters);
								this.camera.startPreview();
								
								rc = true;
							} catch (Exception e) {
							}
						}
						
					}
					// Surface size comes from the last surfaceChanged; before any such call it is
					// 0x0.
					if (!rc) {
						// Last resort: use the surface size as preview size.
						try {
							previewWidth = surfaceWidth;
							previewHeight = surfaceHeight;
							parameters.setPreviewSize(previewWidth, previewHeight);

							this.camera.setParameters(parameters);
							this.camera.startPreview();
							
							rc = true;
						} catch (Exception e) {
						}
					}

					// True only if one of the three attempts started the preview.
					this.previewing = rc;
				}
			}
		}
	}

	protected void closeCamera() {
		// Stops and releases before clearing the field so openCamera can open a new camera; with
		// none open, only the fields are reset.
		if (this.camera != null) {
			this.camera.stopPreview();
			this.camera.release();
		}
		this.camera = null;
		this.previewing = false;
	}

	public int getPreviewWidth() {
		// With no size chosen, the camera's current preview size is returned instead; this needs
		// an open camera.
		if (this.previewWidth == 0) {
			Camera.Parameters parameters = this.camera.getParameters();
			Camera.Size defaultSize = parameters.getPreviewSize();
			
			return defaultSize.width;
		} else {
			return this.previewWidth;
		}
	}

	public int getPreviewHeight() {

		if (this.previewHeight == 0) {
			Camera.Parameters parameters = this.camera.getParameters();
			Camera.Size defaultSize = parameters.getPreviewSize();
			return defaultSize.height;
		} else {
			return this.previewHeight;
		}
	}

	public void setPreviewWidth(int previewWidth) {
		this.previewWidth = previewWidth;
	}

	public void setPreviewHeight(int previewHeight) {
		this.previewHeight = previewHeight;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long currTime = System.currentTimeMillis();

		// Accepts at most one frame per millisecond, and only when no earlier frame is still being
		// copied or drawn.
		if (currTime - this.lastPreviewMillis > 0) {
			this.lastPreviewMillis = currTime;
			if (!this.bitmapPending) {
				this.bitmapPending = true;

				// The copy runs off the callback thread; drawing is posted back through handler,
				// and drawRunnable clears bitmapPending.
				new Thread() {
					@Override
					public final void run() {
						ByteBuffer bb = ByteBuffer.wrap(frameBytes, 0,
								frameBytes.length);
						previewBitmap.copyPixelsFromBuffer(bb);
						handler.post(drawRunnable);
					}
				}.start();
			}
		}
	}
}
