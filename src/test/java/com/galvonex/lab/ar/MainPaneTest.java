/*
 * Drives the main services pane under Robolectric against a local stub server, with a location fix
 * given before the pane starts. setUp starts the server, points SPEnv's proxy at its port,
 * installs the data file and database, then gives the fix and chooses automatic location, so every
 * test opens the pane with data and location ready. tearDown stops the server so the next test can
 * bind the same port again. Tests open the pane with openMain, move the cover flow with
 * selectService and click list rows with clickSub. They read started panes with next, or with
 * waitStarted when a search worker starts them later.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPNearbySearch;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import stubserver.StubServer;

/**
 * The main services pane (pane 1, hipagesogo.SPMainPane over SPMainPane) as the splash opens it,
 * after the splash's data install, with the stand-in server answering and a GPS fix at Taipei
 * Main Station.
 */
@RunWith(RobolectricTestRunner.class)
public class MainPaneTest {
	/**
	 * Latitude and longitude of the fix that setUp gives to both location providers.
	 */
	static final double LAT = 25.0463, LNG = 121.5174;

	private Context app;
	/**
	 * The pane under test. Each test assigns it through openMain before view, next or text read
	 * it, because those helpers dereference it.
	 */
	private Activity pane;

	@Before
	public void setUp() throws Exception {
		// The server is started first so it is already listening on DEFAULT_PORT before the proxy
		// is pointed at it and before the data install.
		startServer();
		app = RuntimeEnvironment.getApplication();
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		SPServiceManager.getInstance().initDataFile();
		((SPApp) app).initDb();
		// The fix and the automatic locate type are both set before any test calls openMain, so
		// the pane's location checks pass on its first start.
		giveFix(app, LAT, LNG);
		SPConfig.setPreferenceInt(app, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_AUTO);
	}

	/** Starts the stand-in server, waiting while another run on this machine holds its port. */
	static void startServer() throws Exception {
		// Retries every 100 ms while the port is taken. The 601st BindException, at i == 600, is
		// rethrown, so the wait lasts about 60 s. Any other exception ends the loop at once.
		for (int i = 0;; i++) {
			try {
				StubServer.start(StubServer.DEFAULT_PORT);
				return;
			} catch (java.net.BindException e) {
				if (i == 600)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** GPS on with a last fix, so the panes' location checks pass. */
	static void giveFix(Context context, double lat, double lng) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		// Both providers are enabled and given the same fix, so a check of either one finds a
		// location.
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(20);
		loc.setTime(System.currentTimeMillis());
		slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
		slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
	}

	/** Idles the main looper until the condition holds, up to 10 s of worker time. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is tried once before any idling, so a condition that already holds costs
		// no wait. Each of up to 200 rounds advances the main looper's clock by 50 ms and sleeps
		// 50 ms of real time. Worker threads therefore get 10 s in all before the assertion fails.
		boolean reached = condition.call();
		for (int i = 0; i < 200 && !reached; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			reached = condition.call();
		}
		assertTrue("condition not reached in 10 s", reached);
	}

	private Activity openMain() {
		// Pane 1 is looked up through the application, so the test starts whatever class the app
		// maps to that number.
		Class<?> c = ((SPApp) app).getActivityPaneClass(1);
		@SuppressWarnings("unchecked")
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) c).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return a;
	}

	private View view(String id) {
		return pane.findViewById(SPEnv.getResourceId(pane, "id", id));
	}

	private Intent next() {
		// Removes and returns the oldest intent the pane started, or null once none is left, which
		// emptyKeywordIsNotSearched relies on.
		return shadowOf(pane).getNextStartedActivity();
	}

	/** Moves the cover flow to a main service (a fling ends this way; Robolectric cannot fling). */
	private void selectService(String id) {
		Gallery g = (Gallery) view("gallery");
		// The loop does not stop at a match, and an id missing from mMainServIds leaves the
		// selection as it was.
		String[] ids = ((SPMainPane) pane).mMainServIds;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(id)) {
				// Passing false selects without animation, so the selection lands at once; the 1 s
				// idle then lets the pane refresh its title and sub list.
				g.setSelection(i, false);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void clickSub(String name) {
		ListView list = (ListView) view("sub_list");
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			// Only rows whose item is a Map are compared, by the value under
			// simpleListItemColumns[1]. Rows with other items, such as the header and footer the
			// tests count, are passed over.
			if (item instanceof Map && name.equals(((Map<?, ?>) item).get(com.galvonex.lab.ar.vo.SPLayerData.simpleListItemColumns[1]))) {
				// A null view is enough here, because the list's item click listener is handed the
				// position and the id.
				list.performItemClick(null, i, a.getItemId(i));
				return;
			}
		}
		// Reached only when no row carries the name, and it fails the test.
		throw new AssertionError("no sub-service " + name);
	}

	@Test
	public void coverFlowShowsServicesAndSelectionShowsSubServices() {
		pane = openMain();
		Gallery g = (Gallery) view("gallery");
		// At least three main services must be present; the test selects 0002 and 0001 below.
		assertTrue(g.getAdapter().getCount() >= 3);
		selectService("0002");
		assertEquals("Sights", ((TextView) view("service_title")).getText().toString());
		ListView list = (ListView) view("sub_list");
		// header + Outdoors, Sights guide + footer
		assertEquals(4, list.getAdapter().getCount());
		selectService("0001");
		assertEquals("Food", ((TextView) view("service_title")).getText().toString());
		// header + Restaurants, Find food + footer
		assertEquals(4, list.getAdapter().getCount());
	}

	private Class<?> paneClass(int id) {
		return ((SPApp) app).getActivityPaneClass(id);
	}

	/** Waits for the next started pane (searches start it from their worker's callback). */
	private Intent waitStarted() throws Exception {
		// The one-element array lets the lambda keep the intent it popped, since a lambda cannot
		// assign a local variable. next() removes the intent from the queue, so it must be kept on
		// the first call that returns non-null.
		final Intent[] got = new Intent[1];
		waitFor(() -> (got[0] = next()) != null);
		return got[0];
	}

	@Test
	public void subServicesOpenWhereTheirNodeTypeSends() throws Exception {
		pane = openMain();
		selectService("0002");
		clickSub("Outdoors"); // node
		// A node-type sub-service starts pane 2 straight from the click, so next() finds it
		// without waiting.
		assertEquals(paneClass(2).getName(), next().getComponent().getClassName());
		clickSub("Sights guide"); // link
		Intent web = next();
		assertEquals(paneClass(5).getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/file/guide.html", web.getStringExtra("url"));
		Activity page = PoiPaneTest.start(web); // its link node turns the toolbar on
		assertEquals(View.VISIBLE, page.findViewById(SPEnv.getResourceId(page, "id", "poi_more_bottom")).getVisibility());
		selectService("0003");
		clickSub("Report a place"); // transaction
		assertEquals(paneClass(2).getName(), next().getComponent().getClassName());
		clickSub("SOS緊急報案"); // the link titled for it opens the SOS SMS pane
		assertEquals(SenderSMS.class.getName(), next().getComponent().getClassName());
		selectService("0001");
		clickSub("Restaurants"); // search: the results pane opens once the server answered
		assertEquals(paneClass(3).getName(), waitStarted().getComponent().getClassName());
		assertEquals("Dumpling Corner", SPNearbySearch.getInstance().getResultByIndex(0).optString("u1"));

		// The favourite is written straight into the database under service 0001, which is why the
		// favourites service lists one entry under Food, shown as Food(1).
		new SPDbAdapter(app).insertFavorite("0001", "p02", "Dumpling Corner", 25.0461f, 121.5148f, "3 Guanqian Road", 0);
		selectService(SPServiceManager.FAVORITE_ID);
		clickSub("Food(1)"); // db: the favourites as results
		Intent fav = next();
		assertEquals(paneClass(3).getName(), fav.getComponent().getClassName());
		// The db type tells pane 3 that its results were read from the favourites and not from a
		// server search.
		assertEquals("db", fav.getStringExtra("pref_sub_serv_type"));
		assertEquals("Dumpling Corner", SPNearbySearch.getInstance().getResultByIndex(0).optString("u1"));
	}

	private String text(String id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void keywordPanelSlidesUpWithHistoryHintsAndSubmit() throws Exception {
		// The history row is written before the pane opens, so the history list shows it from the
		// start.
		new SPDbAdapter(app).insertKeywordHistory("noodles", "0001");
		pane = openMain();
		// The panel group is the keyword field's grandparent. Its own parent's top padding is
		// compared below with the bottom of the title.
		View group = (View) view("keyword_text").getParent().getParent();
		view("keyword_btn").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, group.getVisibility());
		assertEquals(View.VISIBLE, view("keyword_bg").getVisibility());
		// the panel's group now lies right under the title
		assertEquals(view("service_title").getBottom(), ((View) group.getParent()).getPaddingTop());
		ListView history = (ListView) view("keyword_list");
		// The history adapter hands out Cursors positioned at the row, and the keyword is read
		// from the column named tern.
		assertEquals("noodles", ((Cursor) history.getAdapter().getItem(0)).getString(((Cursor) history.getAdapter().getItem(0)).getColumnIndex("tern")));

		final AutoCompleteTextView field = (AutoCompleteTextView) view("keyword_text");
		field.setText("Dump");
		// Typing Dump starts a suggestion lookup off the main thread, so waitFor idles until the
		// field's adapter has any entry.
		waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() > 0);
		assertEquals("Dumpling Corner", field.getAdapter().getItem(0));

		field.setText("tea");
		view("keyword_submit").performClick();
		assertEquals(paneClass(3).getName(), waitStarted().getComponent().getClassName());
		assertEquals("Tea House", SPNearbySearch.getInstance().getResultByIndex(0).optString("u1"));
		// The whole history is scanned because the order of its rows is not asserted; the row for
		// noodles from the start of this test is also in it.
		Cursor c = new SPDbAdapter(app).getKeywordHistory();
		boolean recorded = false;
		while (c.moveToNext()) {
			recorded |= "tea".equals(c.getString(c.getColumnIndex("tern")));
		}
		assertTrue(recorded);
	}

	@Test
	public void emptyKeywordIsNotSearched() {
		pane = openMain();
		view("keyword_btn").performClick();
		((TextView) view("keyword_text")).setText("  ");
		view("keyword_submit").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(null, next());
		assertEquals(0, new SPDbAdapter(app).getKeywordHistory().getCount());
	}

	@Test
	public void locationLineShowsTheShortAddressAfterAFix() throws Exception {
		pane = openMain();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.0552);
		fix.setLongitude(121.5100);
		fix.setAccuracy(20);
		// The time stamp lies 60 s ahead of setUp's fix, so this fix is the newer one.
		fix.setTime(System.currentTimeMillis() + 60000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The address line fills in only after a lookup off the main thread, so the test waits
		// instead of asserting at once.
		waitFor(() -> text("main_bottom_text").contains("Dihua Street, Datong District"));
		assertEquals(View.VISIBLE, view("main_bottom_text").getVisibility());
	}

	@Test
	public void aboutOpensItsPageBeforeAnyFix() {
		// automatic location (setUp) but no fix yet: no last known location at all
		ShadowLocationManager slm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Clearing the last location of both providers leaves the pane with no location at all, as
		// the assertion on appLocationControl then confirms.
		slm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		slm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		pane = openMain();
		assertEquals(null, SPEnv.appLocationControl.getLocation());
		view("aboutus_btn").performClick();
		Intent about = next();
		assertEquals(paneClass(5).getName(), about.getComponent().getClassName());
		// With no fix the URL must match exactly, while buttonsOpenTheirPanesAndBackAsksToQuit,
		// which has a fix, checks only that the same URL starts this way.
		assertEquals("http://127.0.0.1:18080/ap?q=about", about.getStringExtra("url"));
	}

	@Test
	public void buttonsOpenTheirPanesAndBackAsksToQuit() {
		pane = openMain();
		view("location_btn").performClick();
		assertEquals(paneClass(7).getName(), next().getComponent().getClassName());
		view("aboutus_btn").performClick();
		Intent about = next();
		assertEquals(paneClass(5).getName(), about.getComponent().getClassName());
		assertTrue(about.getStringExtra("url").startsWith("http://127.0.0.1:18080/ap?q=about"));
		view("main_news").performClick();
		Intent news = next();
		assertEquals(paneClass(5).getName(), news.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/file/news.html", news.getStringExtra("url"));
		view("favorite_btn").performClick();
		assertEquals(paneClass(2).getName(), next().getComponent().getClassName());
		// The favourites button stores FAVORITE_ID as the chosen sub-service when it opens pane 2.
		assertEquals(SPServiceManager.FAVORITE_ID, SPConfig.getPreferenceString(app, "pref_sub_serv_id"));

		// Back does not finish the pane at once. It shows a dialog titled with confirm_quit_app,
		// and only its positive button, followed by an idle, finishes the pane.
		pane.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(SPEnv.getResourceId(app, "string", "confirm_quit_app")), shadowOf(quit).getTitle().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(pane.isFinishing());
	}
}
