/*
 * Drives the search result pane end to end under Robolectric: each test sets a search type
 * preference, has the main pane submit a keyword search, builds the pane it starts from the
 * captured intent, and then checks the list, map or camera AR view. setUp brings up the local
 * search server, points the app's proxy at it, loads the data file and database and plants a
 * location fix before any pane is built, and tearDown stops the server. Results arrive
 * asynchronously, so checks that depend on them poll through MainPaneTest.waitFor or idle the main
 * looper for simulated time first. The AR test also plays the GL thread itself, calling the
 * renderer with a proxy GL10 and feeding sensor events by hand.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The result pane (pane 3) as pane 1 opens it after a keyword search for "a", which every one of
 * the stand-in server's 12 places matches: two pages of results around Taipei Main Station.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPaneTest {
	private Context app;
	private Activity pane;

	@Before
	public void setUp() throws Exception {
		// The server is started before anything is pointed at it, and tearDown stops it after each
		// test.
		MainPaneTest.startServer();
		app = RuntimeEnvironment.getApplication();
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		SPServiceManager.getInstance().initDataFile();
		((SPApp) app).initDb();
		// A fix at MainPaneTest's coordinates together with the automatic locate type lets the
		// main pane search around that point without a real location provider.
		MainPaneTest.giveFix(app, MainPaneTest.LAT, MainPaneTest.LNG);
		SPConfig.setPreferenceInt(app, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_AUTO);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * Pane classes are looked up by number through the application: the tests use 1 for the main
	 * pane, 3 for the result pane and 4 and 5 for the POI panes a result opens.
	 */
	private Class<?> paneClass(int id) {
		return ((SPApp) app).getActivityPaneClass(id);
	}

	/** Searches "a" from the main pane's keyword panel and opens the result pane it starts. */
	@SuppressWarnings("unchecked")
	private Activity openResults(int searchType) throws Exception {
		// The search type picks the result pane's view: the tests use 0 for the list, 1 for the
		// camera AR view and 2 for the map.
		SPConfig.setPreferenceInt(app, "pref_search_type", searchType);
		final Activity main = Robolectric.buildActivity((Class<? extends Activity>) paneClass(1)).setup().get();
		// Two simulated seconds let the main pane finish the start-up work it posts to the looper
		// before its buttons are used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The text is set after keyword_btn opens the panel and before keyword_submit, which sends
		// the search.
		main.findViewById(SPEnv.getResourceId(main, "id", "keyword_btn")).performClick();
		((TextView) main.findViewById(SPEnv.getResourceId(main, "id", "keyword_text"))).setText("a");
		main.findViewById(SPEnv.getResourceId(main, "id", "keyword_submit")).performClick();
		// A one-element array lets the lambda store the intent it polls, since a lambda can only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity consumes each intent it returns, so any other intent the main
		// pane starts first is skipped and dropped while polling for pane 3.
		MainPaneTest.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(paneClass(3).getName()));
		// Robolectric does not launch a started activity by itself, so the result pane is built
		// from the captured intent and gets exactly the extras the main pane sent.
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) paneClass(3), started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	private View view(String id) {
		return pane.findViewById(SPEnv.getResourceId(pane, "id", id));
	}

	/**
	 * Ids are resolved against pane even when parent is a list row or a dialog window, so pane
	 * must be set before this is called.
	 */
	private String text(View parent, String id) {
		return ((TextView) parent.findViewById(SPEnv.getResourceId(pane, "id", id))).getText().toString();
	}

	/**
	 * Returns the first intent pane starts that has not been consumed yet; two calls in a row wait
	 * for two separate launches.
	 */
	private Intent waitPoiPane() throws Exception {
		final Intent[] started = new Intent[1];
		MainPaneTest.waitFor(() -> (started[0] = shadowOf(pane).getNextStartedActivity()) != null);
		return started[0];
	}

	@Test
	public void listShowsTenRowsAPageAndPages() throws Exception {
		pane = openResults(0);
		ListView list = (ListView) view("srch_list");
		assertEquals(View.VISIBLE, list.getVisibility());
		// Twelve results at ten per page: page one holds 10 rows and page two the remaining 2.
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Main Station MRT", text(row, "srch_name"));
		assertEquals("49 Zhongxiao West Road", text(row, "srch_desc"));
		// Only non-empty is checked, because the distance depends on the planted fix and its
		// formatting.
		assertTrue(text(row, "srch_dist").length() > 0);
		// the arrow keeps the record's index and turns by its bearing
		assertEquals("0", row.findViewById(SPEnv.getResourceId(pane, "id", "srch_icon")).getTag());
		// The expected labels follow (page-1)*10+1 to min(page*10, 12): 1-10 here and 11-12 after
		// paging forward.
		assertEquals("1-10 places", text(pane.getWindow().getDecorView(), "srch_page_text"));
		assertEquals("Total 12 places", text(pane.getWindow().getDecorView(), "srch_total_text"));
		// On the first page only the far button works; on the last page the near button does
		// instead.
		assertTrue(!view("srch_near_ib").isEnabled() && view("srch_far_ib").isEnabled());

		view("srch_far_ib").performClick();
		// The page change is drained from the main looper before rows are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Fine Arts Museum", text(list.getChildAt(0), "srch_name"));
		assertEquals("11-12 places", text(pane.getWindow().getDecorView(), "srch_page_text"));
		assertTrue(view("srch_near_ib").isEnabled() && !view("srch_far_ib").isEnabled());

		view("srch_near_ib").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("1-10 places", text(pane.getWindow().getDecorView(), "srch_page_text"));
	}

	@Test
	public void tappingARowOpensThePoiPane() throws Exception {
		pane = openResults(0);
		ListView list = (ListView) view("srch_list");
		// performItemClick takes the row view, its position and its id; position 1 is the second
		// result.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(paneClass(4).getName(), waitPoiPane().getComponent().getClassName());
		// The tapped position is also recorded on the SPNearbySearch singleton.
		assertEquals(1, SPNearbySearch.getInstance().getSelectedIndex());
		// National Museum's record has a web detail page: pane 5 opens on it, and its star keeps the place
		list.performItemClick(list.getChildAt(2), 2, 2);
		// PoiPaneTest.start builds whatever pane the intent names, so the class check below shows
		// this record chose pane 5.
		Activity web = PoiPaneTest.start(waitPoiPane());
		assertEquals(paneClass(5), web.getClass());
		// the second POI search names the second place alone (not the first one's uid p02): it reuses this pane's chain slots
		assertEquals("index=Y&dev=android&para=&searchScope=N&keyword=a&uid=p08&vba=all&vbid=museum&c=3",
				SPPOISearch.getInstance().getQueryString());
		// The star asks for confirmation; once PoiPaneTest.confirm accepts it, the favourite is
		// stored under the place's uid.
		web.findViewById(SPEnv.getResourceId(web, "id", "more_fav")).performClick();
		PoiPaneTest.confirm();
		assertTrue(new SPDbAdapter(app).existsFavorite("p08"));
	}

	@Test
	public void amountDialogSearchesAgain() throws Exception {
		SPConfig.setPreferenceFloat(app, "pref_search_range", 0.7f); // a range of 0.7 km, as the search settings store it
		pane = openResults(0);
		// The range button opens a dialog whose seek bar sets how many places a search returns.
		view("srch_range_btn").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar amount = (SeekBar) dialog.findViewById(SPEnv.getResourceId(pane, "id", "srch_scope_amount_seekbar"));
		amount.setProgress(0); // 10 places
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The trailing & makes the match exact: a query holding count=100& would not contain
		// count=10&.
		MainPaneTest.waitFor(() -> SPNearbySearch.getInstance().getQueryString().contains("count=10&"));
		// the pane has taken the new result, the 5 places within 0.7 km of the station (and
		// dropped its one-search filter)
		MainPaneTest.waitFor(() -> "Total 5 places".equals(text(pane.getWindow().getDecorView(), "srch_total_text")));
		assertEquals(5, ((ListView) view("srch_list")).getAdapter().getCount());
		// Five results at ten per page fit on a single page.
		assertEquals(1, SPNearbySearch.getInstance().getMaxPage());
	}

	@Test
	public void mapShowsPinsExtrasLocationCompassZoomAndOpensThePoi() throws Exception {
		pane = openResults(2);
		MapView map = (MapView) view("srch_map");
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.VISIBLE, view("srch_compass").getVisibility());
		assertEquals(View.VISIBLE, view("zoom").getVisibility());
		// The overlays are private fields of the pane, reached by reflection.
		SPMapItemizedOverlay pins = ReflectionHelpers.getField(pane, "mSearchItemizedOverlay");
		SPMapItemizedOverlay extras = ReflectionHelpers.getField(pane, "mExtraItemizedOverlay");
		// Ten pins, because the map shows only the current page of the 12 results.
		assertEquals(10, pins.size());
		assertEquals(3, extras.size()); // the stand-in's places within 2 km of the search centre
		assertTrue(map.getOverlays().contains(pins) && map.getOverlays().contains(extras));
		assertTrue(map.getOverlays().contains(ReflectionHelpers.getField(pane, "mMyLocationOverlay")));

		// Each zoom button steps the level by one, so out and then in returns to the starting
		// level.
		int zoom = map.getZoomLevel();
		view("zoom_out").performClick();
		assertEquals(zoom - 1, map.getZoomLevel());
		view("zoom_in").performClick();
		assertEquals(zoom, map.getZoomLevel());

		// tap the farthest pin of the page, then its info window
		OverlayItem item = ReflectionHelpers.callInstanceMethod(pins, "createItem", ReflectionHelpers.ClassParameter.from(int.class, 9));
		// Projecting the item's geo point gives its pixel position at the map's current zoom,
		// which is where the tap is aimed.
		Point pt = map.getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point form a tap; the looper is idled
		// afterwards so work posted on the tap runs.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y - 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, pins.getSelectedIndex());
		// getCurrInfoGroup returns the info window shown for the selected pin; clicking that
		// window, not the pin, opens the POI pane.
		View window = ReflectionHelpers.callInstanceMethod(pins, "getCurrInfoGroup");
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(item.getTitle(), text(window, "info_window_title"));
		window.performClick();
		assertEquals(paneClass(4).getName(), waitPoiPane().getComponent().getClassName());
		assertEquals(9, SPNearbySearch.getInstance().getSelectedIndex());
	}

	/** Stands in for the GL thread's GL10: texture names are handed out, all else does nothing. */
	private static GL10 fakeGl() {
		// The counter sits in an array so the handler can advance it; names start at 1, since 0
		// means no texture in OpenGL, and never repeat within one proxy.
		final int[] next = { 1 };
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, m, args) -> {
			if (m.getName().equals("glGenTextures")) {
				// The arguments are (count, array, offset): a first call with 2 and offset 0
				// writes 1 and 2 into slots 0 and 1.
				int[] ids = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++)
					ids[(Integer) args[2] + i] = next[0]++;
			}
			// A proxy handler that returns null for a primitive return type throws, so boolean
			// methods get false and int methods 0; every other method returns null.
			Class<?> r = m.getReturnType();
			if (r == boolean.class)
				return Boolean.FALSE;
			if (r == int.class)
				return Integer.valueOf(0);
			return null;
		});
	}

	private void feed(SensorManager sm, Sensor sensor, float[] values, long ns) {
		// The shadow hands the built event straight to the listeners registered on the manager.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(values).setTimestamp(ns).build());
	}

	/**
	 * Plays the GL thread's part: 50 ms of looper time before each frame lets posted UI work run,
	 * and the last idle flushes what the final frame posted.
	 */
	private void frames(SPDisplayHelper helper, GL10 gl, int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			((GLSurfaceView.Renderer) helper).onDrawFrame(gl);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	@Test
	public void arViewShowsThePageWithRadarPagesAndOpensTheTappedPoi() throws Exception {
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensors are added before the pane is built, so they are present when the pane
		// registers its listeners.
		shadowOf(sm).addSensor(orientation);
		shadowOf(sm).addSensor(accel);
		shadowOf(sm).addSensor(magnetic);
		pane = openResults(1);
		// The display helper is also the renderer; its callbacks are called by hand because no GL
		// thread runs in the test.
		SPDisplayHelper helper = ReflectionHelpers.getField(pane, "mArSearchDisplayHelper");
		// the camera surface comes up: the preview starts behind the AR display
		SPCameraView cam = (SPCameraView) view("ar_camera");
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(cam).getFakeSurfaceHolder();
		// The fake holder does not announce its surface itself, so every registered callback is
		// told of creation and then of a 470x320 RGB_565 size, the same size given to the GL
		// surface below.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 470, 320);
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow of the camera stored in SPCameraView's private field reports whether the
		// preview was started.
		Camera camera = ReflectionHelpers.getField(cam, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		GL10 gl = fakeGl();
		((GLSurfaceView.Renderer) helper).onSurfaceCreated(gl, null);
		((GLSurfaceView.Renderer) helper).onSurfaceChanged(gl, 470, 320);
		// held upright in landscape, camera facing west
		for (int i = 1; i <= 150; i++) {
			// Timestamps in nanoseconds, 50 ms apart: 150 readings span 7.5 simulated seconds of
			// the same pose.
			long ns = i * 50_000_000L;
			feed(sm, accel, new float[] { 9.81f, 0f, 0f }, ns);
			feed(sm, magnetic, new float[] { 0f, -20f, -40f }, ns);
			feed(sm, orientation, new float[] { 270f, -90f, 0f }, ns);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			((GLSurfaceView.Renderer) helper).onDrawFrame(gl);
		}
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(pane, "mArDisplayView")).getVisibility());
		// the radar holds every result, the page's ones highlighted
		assertEquals(12, ((Point[]) ReflectionHelpers.getField(view("ar_radar"), "points")).length);
		assertEquals(10, ((int[]) ReflectionHelpers.getField(view("ar_radar"), "lastHighlighted")).length);
		// infoWindows is a fixed array that can have empty slots, so non-null entries are counted.
		int windows = 0;
		for (Object w : (Object[]) ReflectionHelpers.getField(helper, "infoWindows"))
			windows += w == null ? 0 : 1;
		assertEquals(10, windows);

		assertEquals("1-10 places", ((TextView) view("srch_up_text")).getText().toString());
		assertEquals("Total 12 places", ((TextView) view("srch_down_text")).getText().toString());

		// the far button shows the second page, the near button the first again
		view("srch_far_ar_ib").performClick();
		// Five frames let the page change reach the renderer, the radar and the labels before they
		// are read.
		frames(helper, gl, 5);
		assertEquals("11-12 places", ((TextView) view("srch_up_text")).getText().toString());
		assertEquals(2, (int) ReflectionHelpers.getField(pane, "mPage"));
		assertEquals(2, ((int[]) ReflectionHelpers.getField(view("ar_radar"), "lastHighlighted")).length);
		view("srch_near_ar_ib").performClick();
		frames(helper, gl, 5);
		assertEquals("1-10 places", ((TextView) view("srch_up_text")).getText().toString());
		assertEquals(1, (int) ReflectionHelpers.getField(pane, "mPage"));

		// a tap on the screen where a window of the page is drawn opens that POI
		View gl3d = helper.getGraphicView();
		// Scans a 10-pixel grid over the 470x320 surface, starting at (5,5), until a down event
		// leaves a touched index; -1 means nothing was hit yet.
		int touched = -1;
		long t = SystemClock.uptimeMillis();
		for (int y = 5; y < 320 && touched < 0; y += 10) {
			for (int x = 5; x < 470 && touched < 0; x += 10) {
				gl3d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
				// The helper's index is read right after the down event, before the up event is
				// sent.
				touched = ReflectionHelpers.getField(helper, "touchedIndex");
				gl3d.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// The hit has to be one of the page's 10 windows, and the POI pane opens for that same
		// index.
		assertTrue(touched >= 0 && touched < 10);
		assertEquals(paneClass(4).getName(), waitPoiPane().getComponent().getClassName());
		assertEquals(touched, SPNearbySearch.getInstance().getSelectedIndex());
	}
}
