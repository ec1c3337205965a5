/*
 * Checks that the 3D AR helper, fed a nearby result, builds an info window for every item plus a
 * grid, and that a touch on the window straight ahead reports that item. Host creates the helper
 * in the order the result pane uses and records clicks. setUp registers three sensor types and
 * runs the POI search; face feeds readings that point the camera at an azimuth; a proxy GL10
 * records each call while the test calls the renderer methods itself.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.PoiPaneTest.STATION;
import static com.galvonex.lab.ar.PoiPaneTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galvonex.lab.ar.adapter.SPJSONAdapter;
import com.galvonex.lab.ar.graphic.mesh.SPInfoWindow;
import com.galvonex.lab.ar.search.SPNearbySearch;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The 3D AR view (SP3DDisplayHelper, which the result pane uses under the advanced licence type)
 * on a nearby result page, hosted as the result pane hosts it. There is no GL context under
 * Robolectric: the test drives the renderer callbacks with a GL10 of its own that records the calls.
 */
@RunWith(RobolectricTestRunner.class)
public class Ar3DTest {

	/** Hosts the helper as SPSearchPane.initBeforeSetContentView / initAfterSetContentView do. */
	public static class Host extends Activity implements SPDisplayHelper.EventCallback {
		SP3DDisplayHelper helper;
		final List<Integer> clicks = new ArrayList<Integer>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			helper = new SP3DDisplayHelper(this, ((SPApp) getApplication()).getArDisplayConfiguration());
			// initBeforeSetContentView runs before the layout is set and initAfterSetContentView
			// after it, in portrait, with the search layout.
			helper.initBeforeSetContentView();
			helper.changeToPortrait();
			setContentView(SPEnv.getResourceId(this, "layout", "ar_main"));
			helper.initAfterSetContentView(SPDisplayHelper.TYPE_SEARCH, SPEnv.getResourceId(this, "layout", "ar_port"));
			helper.setEventCallback(this);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// The orientation listener starts on resume, so face's readings reach it only after
			// setup().
			helper.startOrientationListener();
		}

		@Override
		public void onExtraItemOrientationChanged(float diff) {
		}

		@Override
		public void onInfoWindowClick(int index) {
			// Keeps each reported index in order; the test checks the first.
			clicks.add(index);
		}

		@Override
		public void onVisualItemsChanged(Integer[] visuals) {
		}
	}

	private SensorManager mSensors;
	/**
	 * Sensor time in milliseconds, stepped by face and sent in nanoseconds.
	 */
	private long mTime = 1000;
	private final List<String> mGlCalls = new ArrayList<String>();
	private int mTextures;

	/** A GL10 that records each call and hands out texture names. */
	private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				mGlCalls.add(method.getName());
				if (method.getName().equals("glGenTextures"))
					for (int i = 0; i < (Integer) args[0]; i++)
						((int[]) args[1])[(Integer) args[2] + i] = ++mTextures;
				return null;
			});

	@Before
	public void setUp() throws Exception {
		Activity starter = PoiPaneTest.prepare();
		mSensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Adds the three sensor types to the shadow SensorManager before any activity asks for
		// them.
		for (int type : new int[] { Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			shadowOf(mSensors).addSensor(ShadowSensor.newInstance(type));
		PoiPaneTest.searchPoi(starter, "food", "p03");
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * Holds the phone upright, camera toward the azimuth: gravity along +y and a field of
	 * 30 uT north, 40 uT down, in device axes. Enough readings for the low-pass filter to settle.
	 */
	private void face(double azimuth) {
		double h = Math.toRadians(azimuth);
		// The camera looks along -z, so at azimuth 0 the north part of the field lies along -z; at
		// 90 (east) it moves to -x, the left. The -40 on y is the downward part.
		float[] field = { (float) (-30 * Math.sin(h)), -40f, (float) (-30 * Math.cos(h)) };
		// 200 pairs 20 ms apart span 4 seconds of readings.
		for (int i = 0; i < 200; i++) {
			mTime += 20;
			send(Sensor.TYPE_ACCELEROMETER, new float[] { 0f, 9.81f, 0f });
			send(Sensor.TYPE_MAGNETIC_FIELD, field);
		}
		idle();
	}

	private void send(int type, float[] values) {
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(mTime * 1000000).build());
	}

	@Test
	public void windowsAndGridAreBuiltForThePageAndATouchOpensThatPoi() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		SP3DDisplayHelper helper = host.helper;
		SPNearbySearch ns = SPNearbySearch.getInstance();
		helper.setAdapter(new SPJSONAdapter(ns.getResult(), STATION.toGeoPoint(), "d", false, false, 10));
		idle();

		int w = host.getWindow().getDecorView().getWidth(), h = host.getWindow().getDecorView().getHeight();
		helper.onSurfaceCreated(mGl, null);
		helper.onSurfaceChanged(mGl, w, h);
		int p03 = -1;
		JSONArray items = helper.getAdapter().getAllItems();
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("u").equals("p03"))
				p03 = i;
		// Turns the camera to p03's azimuth, "aa", so its window sits straight ahead.
		face(items.getJSONObject(p03).getDouble("aa"));
		for (int i = 0; i < 5; i++) {
			// Draws five frames, running pending work after each.
			helper.onDrawFrame(mGl);
			idle();
		}

		SPInfoWindow[] windows = ReflectionHelpers.getField(helper, "infoWindows");
		assertEquals(items.length(), windows.length);
		for (int i = 0; i < items.length(); i++) {
			// Windows are indexed by each item's "_rid", and a transform matrix shows the helper
			// has placed that window.
			assertNotNull(windows[items.getJSONObject(i).getInt("_rid")]);
			assertNotNull(windows[items.getJSONObject(i).getInt("_rid")].getTransformMatrix());
		}
		assertNotNull(ReflectionHelpers.getField(helper, "grid"));
		assertTrue(mGlCalls.contains("glGenTextures") && mGlCalls.contains("glDrawArrays"));

		// a finger down straight ahead, down the middle of the screen, until it meets a window
		for (int y = 0; y < h && host.clicks.isEmpty(); y += 4) {
			long now = SystemClock.uptimeMillis();
			MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w / 2f, y, 0);
			helper.getGraphicView().dispatchTouchEvent(down);
			helper.getGraphicView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, w / 2f, y, 0));
			idle();
		}
		assertEquals(p03, (int) host.clicks.get(0));
	}
}
