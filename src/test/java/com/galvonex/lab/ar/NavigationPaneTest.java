/*
 * Drives the direction guide, pane 6, opened from the POI pane's guide button after
 * PoiPaneTest.prepare has set up the server, the data and a manual location at STATION. setUp adds
 * an orientation sensor and sets a config flag before it builds a new SPSensorControl, so the
 * control is created after both exist; tearDown removes the flag and stops the server. Tests send
 * sensor events stamped from the test clock mTime and location fixes through locate. They then
 * compare the guide's views and private fields with distances and bearings that SPUtil computes.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.PoiPaneTest.STATION;
import static com.galvonex.lab.ar.PoiPaneTest.confirm;
import static com.galvonex.lab.ar.PoiPaneTest.idle;
import static com.galvonex.lab.ar.PoiPaneTest.text;
import static com.galvonex.lab.ar.PoiPaneTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.sys.SPSensorControl;
import com.galvonex.lab.ar.sys.SPUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The direction guide (pane 6), opened from the POI pane's guide button, on a device with the
 * basic orientation sensor (the app configured with sensor_orientation_without_accelerometer).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationPaneTest {
	/**
	 * The place the guide points to for POI p01; every expected distance and bearing is computed
	 * towards it.
	 */
	private static final SPLatLng P01 = new SPLatLng(25.0452, 121.5123);

	private Activity mStarter;
	private SensorManager mSensors;
	/**
	 * Test clock in milliseconds, which only moves forward: 500 ms per heading and 20 ms per step
	 * in the slow-turn test. Event timestamps are this value times 1,000,000, in nanoseconds.
	 */
	private long mTime = 1000;

	@Before
	public void setUp() throws Exception {
		mStarter = PoiPaneTest.prepare();
		Context app = RuntimeEnvironment.getApplication();
		mSensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(mSensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		// The flag goes into the global config before the new SPSensorControl is constructed, and
		// that control then replaces the one held in SPEnv.
		SPEnv.getInstance().getGlobalConfig().put("sensor_orientation_without_accelerometer", true);
		SPEnv.appSensorControl = new SPSensorControl(app);
	}

	@After
	public void tearDown() throws Exception {
		// Removed so the flag does not carry over into later tests that share the global config.
		SPEnv.getInstance().getGlobalConfig().remove("sensor_orientation_without_accelerometer");
		StubServer.stop();
	}

	private Activity openGuide(int mode) throws Exception {
		// The navigation type is stored before the POI pane opens; the tests use 0 for camera mode
		// and 1 for map mode.
		SPConfig.setPreferenceInt(mStarter, "pref_navigation_type", mode);
		Activity poi = PoiPaneTest.openPoi(mStarter, "food", "p01");
		view(poi, "poi_navi_btn").performClick();
		Intent intent = shadowOf(poi).getNextStartedActivity();
		assertEquals(((SPApp) poi.getApplication()).getActivityPaneClass(6).getName(), intent.getComponent().getClassName());
		Activity guide = PoiPaneTest.start(intent);
		// the warning shown once the guide is set up; OK applies the mode
		confirm();
		return guide;
	}

	private void heading(float azimuth) {
		// Each heading moves the clock 500 ms on, so successive events carry distinct, increasing
		// timestamps.
		mTime += 500;
		// An orientation event carries the azimuth in values[0], with pitch and roll at 0.
		send(Sensor.TYPE_ORIENTATION, new float[] { azimuth, 0, 0 });
		idle();
	}

	private void send(int type, float[] values) {
		shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(values).setTimestamp(mTime * 1000000).build());
	}

	private static void locate(SPLatLng ll) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(ll.lat);
		fix.setLongitude(ll.lng);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// Idling lets the guide's location listener run before the caller reads the distance text.
		idle();
	}

	private static float wrap(float a) {
		// Brings an angle difference back into -180..180. For example, a bearing of 250 minus a
		// heading of 30 gives 220, which becomes -140, while 250 minus 300 gives -50, which is
		// left as it is.
		return a > 180 ? a - 360 : a < -180 ? a + 360 : a;
	}

	@Test
	public void cameraModeTurnsTheFingerAndShowsTheLiveDistance() throws Exception {
		Activity guide = openGuide(0);
		assertEquals(View.VISIBLE, view(guide, "ar_camera").getVisibility());
		assertEquals("Beef Noodle House", text(guide, "navi_finger_title"));
		assertEquals(SPUtil.distanceTextUnit((int) SPUtil.distance(STATION, P01)), text(guide, "navi_finger_desc"));

		View finger = view(guide, "navi_finger");
		float bearing = (float) SPUtil.bearing(STATION, P01);
		heading(30);
		// The finger's rollAngle must equal the bearing to P01 minus the heading, wrapped, to
		// within 0.01 degree.
		assertEquals(wrap(bearing - 30), (Float) ReflectionHelpers.getField(finger, "rollAngle"), 0.01f);
		heading(300);
		assertEquals(wrap(bearing - 300), (Float) ReflectionHelpers.getField(finger, "rollAngle"), 0.01f);

		SPLatLng near = new SPLatLng(25.0455, 121.5130);
		locate(near);
		// After the new fix, the distance text is measured from the fix and no longer from
		// STATION.
		assertEquals(SPUtil.distanceTextUnit((int) SPUtil.distance(near, P01)), text(guide, "navi_finger_desc"));
	}

	@Test
	public void mapModeTurnsTheMapAndPlacesTheFingerThenSwitchesToCamera() throws Exception {
		Activity guide = openGuide(1);
		View mapFrame = view(guide, "navi_map_view");
		assertEquals(View.VISIBLE, view(guide, "navi_map").getVisibility());
		assertEquals(View.INVISIBLE, view(guide, "ar_camera").getVisibility());

		heading(90);
		Matrix turn = ReflectionHelpers.getField(mapFrame, "mForward");
		int px = ReflectionHelpers.getField(mapFrame, "mPivotX"), py = ReflectionHelpers.getField(mapFrame, "mPivotY");
		// A point 100 px straight above the pivot stands for north. It is mapped through the map's
		// turn matrix, and atan2 of its offset from the pivot, with y flipped so that up is
		// positive and the frame's left and top taken off, gives the drawn direction. That
		// direction is -90 when a heading of 90 turns north to the left.
		float[] up = { px, py - 100 };
		turn.mapPoints(up);
		// north (up) is drawn to the left when heading east
		assertEquals(-90, Math.toDegrees(Math.atan2(up[0] - px - mapFrame.getLeft(), py + mapFrame.getTop() - up[1])), 0.5);

		MapView map = view(guide, "navi_map");
		com.galvonex.lab.ar.map.SPFingerOverlay finger = null;
		for (Overlay o : map.getOverlays())
			if (o instanceof com.galvonex.lab.ar.map.SPFingerOverlay)
				finger = (com.galvonex.lab.ar.map.SPFingerOverlay) o;
		SPLatLng near = new SPLatLng(25.0455, 121.5130);
		locate(near);
		// After the fix, the finger overlay is drawn at the new point and faces the bearing from
		// there to P01.
		assertEquals(near.toGeoPoint().toString(), ((GeoPoint) ReflectionHelpers.getField(finger, "mViewPoint")).toString());
		assertEquals((float) SPUtil.bearing(near, P01), (Float) ReflectionHelpers.getField(finger, "mAspect"), 0.01f);

		view(guide, "navi_cam_btn").performClick();
		idle();
		assertEquals(View.INVISIBLE, view(guide, "navi_map").getVisibility());
		assertEquals(View.VISIBLE, view(guide, "ar_camera").getVisibility());
	}

	@Test
	public void guideKeepsTheDestinationOfAnItemWithoutTitleOrCategory() throws Exception {
		SPConfig.setPreferenceInt(mStarter, "pref_navigation_type", 0);
		Activity poi = PoiPaneTest.openPoi(mStarter, "food", "p01");
		// the details came without a title: the guide still points at the place
		SPPOISearch.getInstance().getResultByIndex(0).remove("u1");
		view(poi, "poi_navi_btn").performClick();
		Activity guide = PoiPaneTest.start(shadowOf(poi).getNextStartedActivity());
		confirm();
		assertEquals(SPUtil.distanceTextUnit((int) SPUtil.distance(STATION, P01)), text(guide, "navi_finger_desc"));

		// the result row has no category either, as the POI pane allows
		SPNearbySearch ns = SPNearbySearch.getInstance();
		// getSelectedIndex gives the row that searchPoi chose, so the category is taken off the
		// very record the POI pane uses.
		ns.getResultByIndex(ns.getSelectedIndex()).remove("c");
		view(poi, "poi_navi_btn").performClick();
		guide = PoiPaneTest.start(shadowOf(poi).getNextStartedActivity());
		confirm();
		SPLatLng near = new SPLatLng(25.0455, 121.5130);
		locate(near);
		assertEquals(SPUtil.distanceTextUnit((int) SPUtil.distance(near, P01)), text(guide, "navi_finger_desc"));
	}

	@Test
	public void slowTurnOnAccelerometerAndCompassPassesTheDegreeFilter() throws Exception {
		// a device with accelerometer and compass, its heading reported at most every 100 ms and 2 degrees
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			shadowOf(mSensors).addSensor(ShadowSensor.newInstance(type));
		// The new control is built without the orientation-only flag and with the accelerometer
		// and magnetic sensors just added.
		SPEnv.getInstance().getGlobalConfig().remove("sensor_orientation_without_accelerometer");
		SPSensorControl sensors = new SPSensorControl(RuntimeEnvironment.getApplication());
		sensors.setOrientationDelayMillis(100);
		sensors.setOrientationFilterDegree(2);
		SPEnv.appSensorControl = sensors;
		Activity guide = openGuide(1);

		// held upright, the phone turns slowly from north to east: half a degree each 20 ms
		for (int step = 0; step <= 400; step++) {
			// Half a degree per step reaches 90 at step 180, and the remaining 220 steps hold east
			// so that the filtering can catch up.
			double h = Math.toRadians(Math.min(step * 0.5, 90));
			mTime += 20;
			// Gravity along y means the phone is upright. As the heading h grows, the field's x
			// part follows sin h and its z part follows cos h.
			send(Sensor.TYPE_ACCELEROMETER, new float[] { 0f, 9.81f, 0f });
			send(Sensor.TYPE_MAGNETIC_FIELD, new float[] { (float) (-30 * Math.sin(h)), -40f, (float) (-30 * Math.cos(h)) });
		}
		idle();
		// the map follows the turn, within the smoothing's lag
		assertEquals(90f, (Float) ReflectionHelpers.getField(guide, "mAspect"), 10f);
	}
}
