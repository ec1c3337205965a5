package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.search.SPNearbySearch;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The result pane (pane 3) as pane 1 opens it after a keyword search for "a", which every one of
 * the stand-in server's 11 places matches: two pages of results around Taipei Main Station.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchPaneTest {
	private Context app;
	private Activity pane;

	@Before
	public void setUp() throws Exception {
		MainPaneTest.startServer();
		app = RuntimeEnvironment.getApplication();
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		SPServiceManager.getInstance().initDataFile();
		((SPApp) app).initDb();
		MainPaneTest.giveFix(app, MainPaneTest.LAT, MainPaneTest.LNG);
		SPConfig.setPreferenceInt(app, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_AUTO);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	private Class<?> paneClass(int id) {
		return ((SPApp) app).getActivityPaneClass(id);
	}

	/** Searches "a" from the main pane's keyword panel and opens the result pane it starts. */
	@SuppressWarnings("unchecked")
	private Activity openResults(int searchType) throws Exception {
		SPConfig.setPreferenceInt(app, "pref_search_type", searchType);
		final Activity main = Robolectric.buildActivity((Class<? extends Activity>) paneClass(1)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		main.findViewById(SPEnv.getResourceId(main, "id", "keyword_btn")).performClick();
		((TextView) main.findViewById(SPEnv.getResourceId(main, "id", "keyword_text"))).setText("a");
		main.findViewById(SPEnv.getResourceId(main, "id", "keyword_submit")).performClick();
		final Intent[] started = new Intent[1];
		MainPaneTest.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(paneClass(3).getName()));
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) paneClass(3), started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return a;
	}

	private View view(String id) {
		return pane.findViewById(SPEnv.getResourceId(pane, "id", id));
	}

	private String text(View parent, String id) {
		return ((TextView) parent.findViewById(SPEnv.getResourceId(pane, "id", id))).getText().toString();
	}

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
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Main Station MRT", text(row, "srch_name"));
		assertEquals("49 Zhongxiao West Road", text(row, "srch_desc"));
		assertTrue(text(row, "srch_dist").length() > 0);
		// the arrow keeps the record's index and turns by its bearing
		assertEquals("0", row.findViewById(SPEnv.getResourceId(pane, "id", "srch_icon")).getTag());
		assertEquals("1-10 places", text(pane.getWindow().getDecorView(), "srch_page_text"));
		assertEquals("Total 11 places", text(pane.getWindow().getDecorView(), "srch_total_text"));
		assertTrue(!view("srch_near_ib").isEnabled() && view("srch_far_ib").isEnabled());

		view("srch_far_ib").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Harbour Seafood", text(list.getChildAt(0), "srch_name"));
		assertEquals("11-11 places", text(pane.getWindow().getDecorView(), "srch_page_text"));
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
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(paneClass(4).getName(), waitPoiPane().getComponent().getClassName());
		assertEquals(1, SPNearbySearch.getInstance().getSelectedIndex());
	}

	@Test
	public void amountDialogSearchesAgain() throws Exception {
		pane = openResults(0);
		view("srch_range_btn").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar amount = (SeekBar) dialog.findViewById(SPEnv.getResourceId(pane, "id", "srch_scope_amount_seekbar"));
		amount.setProgress(0); // 10 places
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainPaneTest.waitFor(() -> SPNearbySearch.getInstance().getQueryString().contains("count=10&"));
		MainPaneTest.waitFor(() -> ((ListView) view("srch_list")).getAdapter().getCount() == 10
				&& SPNearbySearch.getInstance().getMaxPage() == 1);
	}

	@Test
	public void mapShowsPinsExtrasLocationCompassZoomAndOpensThePoi() throws Exception {
		pane = openResults(2);
		MapView map = (MapView) view("srch_map");
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.VISIBLE, view("srch_compass").getVisibility());
		assertEquals(View.VISIBLE, view("zoom").getVisibility());
		SPMapItemizedOverlay pins = ReflectionHelpers.getField(pane, "mSearchItemizedOverlay");
		SPMapItemizedOverlay extras = ReflectionHelpers.getField(pane, "mExtraItemizedOverlay");
		assertEquals(10, pins.size());
		assertEquals(3, extras.size()); // the stand-in's places within 2 km of the search centre
		assertTrue(map.getOverlays().contains(pins) && map.getOverlays().contains(extras));
		assertTrue(map.getOverlays().contains(ReflectionHelpers.getField(pane, "mMyLocationOverlay")));

		int zoom = map.getZoomLevel();
		view("zoom_out").performClick();
		assertEquals(zoom - 1, map.getZoomLevel());
		view("zoom_in").performClick();
		assertEquals(zoom, map.getZoomLevel());

		// tap the farthest pin of the page, then its info window
		OverlayItem item = ReflectionHelpers.callInstanceMethod(pins, "createItem", ReflectionHelpers.ClassParameter.from(int.class, 9));
		Point pt = map.getProjection().toPixels(item.getPoint(), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pt.x, pt.y - 5, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pt.x, pt.y - 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(9, pins.getSelectedIndex());
		View window = ReflectionHelpers.callInstanceMethod(pins, "getCurrInfoGroup");
		assertEquals(View.VISIBLE, window.getVisibility());
		assertEquals(item.getTitle(), text(window, "info_window_title"));
		window.performClick();
		assertEquals(paneClass(4).getName(), waitPoiPane().getComponent().getClassName());
		assertEquals(9, SPNearbySearch.getInstance().getSelectedIndex());
	}
}
