/*
 * Holds camera state shared by the app and its camera views: whether portrait display was
 * requested, whether the device can set the camera display orientation, and a stack of views.
 * SPCameraView checks both flags before a portrait preview and calls failToSetDisplayOrientation
 * when one fails.
 */
package com.galvonex.lab.ar;

import android.content.Context;

import com.galvonex.lab.ar.sys.SPReflect;

import java.util.ArrayList;
import java.util.List;

public class SPCameraManager {
	
	public interface PortraitDisplayCallback {
		public void onPortraitDisplayFail();
	}
	
	private static final String TAG = SPCameraManager.class.getSimpleName();
	
	static private SPCameraManager instance = new SPCameraManager(); 

	/**
	 * Stack of SPCameraViews; the last added one is the current view.
	 */
	private List<SPCameraView> cameraViews;

	/**
	 * Context set by the first call to init().
	 */
	private Context context;

	private boolean cameraOrientationAvailable;
	private boolean portraitDisplay;
	
	private SPCameraManager() {
		cameraViews = new ArrayList<SPCameraView>();
	}
	
	static public void init(Context context) {
		// Only the first call takes effect; later calls keep the original context and flag.
		if (instance.context == null) {
			instance.context = context;
			instance.cameraOrientationAvailable =
					SPReflect.isSetDisplayOrientationAvailable();
		}

	}
	
	static public SPCameraManager getInstance() {
		return instance;
	}
	
	/**
	 * Only init's first call ever sets this flag to true, so after one failure portrait preview
	 * stays off.
	 */
	protected void failToSetDisplayOrientation() {
		cameraOrientationAvailable = false;
	}
	
	public boolean isCameraOrientationAvailable() {
		return cameraOrientationAvailable;
	}
	
	public void addCameraView(SPCameraView v) {
		cameraViews.add(v);
	}
	
	public SPCameraView getCameraView() {
		final int s = cameraViews.size();
		if (s == 0) {
			return null;
		} else {
			return cameraViews.get(s - 1);
		}
	}
	
	public void removeCameraView() {
		// Pops the top view; with an empty stack it does nothing.
		if (cameraViews.size() != 0) {
			cameraViews.set(cameraViews.size() - 1, null);		
			cameraViews.remove(cameraViews.size() - 1);			
		}
	}
	
	public void setPortraitDisplay(boolean enableCameraInPortrait) {
		portraitDisplay = enableCameraInPortrait;
	}
	
	public boolean getPortraitDisplay() {
		return portraitDisplay;
	}
	
}
