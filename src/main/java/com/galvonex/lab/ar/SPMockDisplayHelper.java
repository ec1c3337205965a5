/*
 * Meets the SPDisplayHelper contract without doing any display work. Every overridden method
 * either does nothing or returns a fixed value, so no camera, GL view, sensor or location work is
 * started through this helper. Getters for views, the adapter and the visible items return null.
 * Paging queries report true, preRefreshDataset reports false and the display rotation is 0. The
 * only state passed on is the context and configuration, which the constructor hands to the
 * superclass.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.galvonex.lab.ar.adapter.SPBaseAdapter;
import com.galvonex.lab.ar.adapter.SPJSONAdapter;

public class SPMockDisplayHelper extends SPDisplayHelper {
	@SuppressWarnings("unused")
	private static final String simpleName = SPMockDisplayHelper.class.getSimpleName();

	/**
	 * Only the superclass setup runs; this class keeps no fields of its own to initialize.
	 */
	public SPMockDisplayHelper(Context context, SPConfiguration configuration) {
		super(context, configuration);
	}

	@Override
	protected void emptyInfoWindows() {}

	@Override
	public void changeToLandscape(boolean slient, boolean isSensorEventEnabled) {}

	@Override
	public void changeToLandscape() {}

	@Override
	public void changeToPortrait(boolean isSensorEventEnabled) {}

	@Override
	public void changeToPortrait() {}

	@Override
	public void stopCamera() {}

	@Override
	public void setInfoWindowStyle(int[] spSettingStyle, String[] editStyle) {}

	/**
	 * Always null rather than an empty array, so a caller iterating the result must check for null
	 * first.
	 */
	@Override
	public synchronized Integer[] getVisualItems() {
		return null;
	}

	@Override
	public void setEventCallback(EventCallback eventCallback) {}

	@Override
	public void setDataAdapterCallback(DataAdapterCallback dataAdapterCallback) {}

	@Override
	public void setPagingCallback(PagingCallback pagingCallback) {}

	@Override
	public void setPortraitDisplayCallback(SPCameraManager.PortraitDisplayCallback portraitDisplayCallback) {}

	/**
	 * Returns null even after setAdapter is called, because both setAdapter overloads discard the
	 * adapter they receive.
	 */
	@Override
	public SPJSONAdapter getAdapter() {
		return null;
	}

	@Override
	protected void buildAllWithExtraItems() {}

	@Override
	protected void setAdapter(SPBaseAdapter<?, ?> baseAdapter, boolean isInitial) {}

	@Override
	public void setAdapter(SPBaseAdapter<?, ?> baseAdapter) {}

	/**
	 * Together with isPaging, hasPrevPage and hasNextPage, this answers true every time, although
	 * no page index is kept and the goTo page methods change nothing.
	 */
	@Override
	protected boolean touchPaging() {
		return true;
	}

	@Override
	protected void releasePaging() {}

	@Override
	protected boolean isPaging() {
		return true;
	}

	@Override
	public void initBeforeSetContentView() {}

	@Override
	public View getForegroundView() {
		return null;
	}

	@Override
	public GLSurfaceView getGraphicView() {
		return null;
	}

	@Override
	public SPCameraView getCameraView() {
		return null;
	}
	
	@Override
	public void setGLCallback(final SPScreenshot.GLCallback glCallback) {}

	/**
	 * Fixed at 0 because no display or sensor is consulted.
	 */
	@Override
	public int getDisplayRotation() {
		return 0;
	}

	@Override
	public void disableDisplayViewAutoShowUp() {}

	@Override
	public boolean hasPrevPage() {
		return true;
	}

	@Override
	public void goToPrevPage() {}

	@Override
	public boolean hasNextPage() {
		return true;
	}

	@Override
	public void goToNextPage() {}

	@Override
	public void goToPage(int page) {}

	@Override
	protected void changePageData() {}

	@Override
	protected void initNearFarButton() {}

	@Override
	public void setPortraitView(View v) {}

	@Override
	public void resizeToPortrait(View portraitView) {}

	@Override
	public void resizeToLandscape(View portraitView) {}

	@Override
	public void refreshRealityView() {}

	@Override
	public void requestPortrait() {}

	@Override
	public void requestLandscape() {}

	@Override
	public void requestDisplayRotation(int displayRotation, int ror) {}

	@Override
	public void setSensorInterval(int sensorInterval) {}

	@Override
	public void startOrientationListener() {}

	@Override
	public void stopOrientationListener() {}

	@Override
	public void startLocationListener() {}

	@Override
	public void stopLocationListener() {}

	@Override
	public void changeLocation(double latitude, double longitude) {}

	/**
	 * Returns false for either value of immediately, and postRefreshDataset does nothing, so no
	 * dataset refresh happens here.
	 */
	@Override
	protected boolean preRefreshDataset(boolean immediately) {
		return false;
	}

	@Override
	protected void postRefreshDataset(boolean immediately) {}

	@Override
	protected void orientationChanged(float[] newOrientation) {}

	/**
	 * Orientation, GPS and network callbacks drop their input, so sensor and location events have
	 * no effect on this helper.
	 */
	@Override
	public void onOrientationChanged(float[] newOrientation) {}

	@Override
	public void onGPSChanged(Location gpsLocation) {}

	@Override
	public void onNetworkChanged(Location networkLocation) {}
}
