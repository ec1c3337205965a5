/*
 * Runs each search singleton end to end against StubServer on its default port. setUp starts the
 * server, builds a bare activity, loads the data file and root data, and makes the Application the
 * URL rewriter of five JSON searches. It also sets a result amount of 30 and a manual location at
 * STATION. Each test fills SPChainState with the fields a form would leave and points a search at
 * a URL from SPServiceManager. It then starts the search through a SearchingDialogImpl and blocks
 * in await until the dialog closes or mReturned is set. Singletons and the chain outlive each
 * step, so the nearby results feed the POI search that follows.
 */
package com.galvonex.lab.ar.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;

import com.galvonex.lab.ar.SPApp;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPServiceManager;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.map.SPRoad;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The search jobs through the app's own searches, started as the panes start them, against the
 * stand-in server on 127.0.0.1:18080 (the address QuerySetting.xml names).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * Origin for the nearby and route tests. Nearby distances are checked against it, and the
	 * route must start exactly here.
	 */
	private static final SPLatLng STATION = new SPLatLng(25.0463, 121.5174);

	private Activity mActivity;
	private SPServiceManager mServices;
	/**
	 * Volatile so that a write made on any thread is seen by the polling loop in await.
	 */
	private volatile boolean mReturned;
	/**
	 * Records that a search delivered its result. Both await and the assertions read mReturned.
	 */
	private final SPSearch.Callback mCallback = new SPSearch.Callback() {
		@Override
		public boolean searchReturned() {
			mReturned = true;
			return false;
		}
	};

	@Before
	public void setUp() throws Exception {
		// The server must be up before any search starts. tearDown stops it, and
		// nearbySearchErrorPaths stops it early to get the failure answer.
		StubServer.start(StubServer.DEFAULT_PORT);
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// mServices later supplies the search, AP and file server URLs that the tests point the
		// searches at.
		mServices = SPServiceManager.getInstance();
		mServices.initDataFile();
		mServices.initRootData();
		// as the main pane does on every start: the searches fill their URLs from this Application
		SPApp app = (SPApp) mActivity.getApplication();
		// These five singletons keep the rewriter after the test ends. PushJobsTest.stop resets
		// the same list to null.
		for (SPJSONSearch search : new SPJSONSearch[] { SPNearbySearch.getInstance(), SPPostTransaction.getInstance(),
				SPLocationSearch.getInstance(), SPHintWordSearch.getInstance(), SPPOISearch.getInstance() })
			search.setUrlRewrite(app);
		SPConfig.setPreferenceInt(mActivity, "pref_search_amount", 30);
		// Every test starts from STATION unless it calls locateAt again.
		locateAt(STATION);
	}

	@After
	public void tearDown() {
		StubServer.stop();
		SPEnv.clearProxy();
	}

	/** A manual location, as the position settings store it (millionths of a degree). */
	private void locateAt(SPLatLng ll) {
		SPConfig.setPreferenceInt(mActivity, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_MANU);
		// Coordinates are stored as rounded millionths of a degree: 25.0463 becomes 25046300 and
		// 121.5174 becomes 121517400.
		SPConfig.setPreferenceInt(mActivity, "pref_locate_lat", (int) Math.round(ll.lat * 1000000));
		SPConfig.setPreferenceInt(mActivity, "pref_locate_lng", (int) Math.round(ll.lng * 1000000));
	}

	/** The chain a search service's form leaves: its fields, from slot 0. */
	private static SPChainState chain(String... kv) {
		SPChainState cs = SPChainState.getInstance();
		// reset drops any chain left by an earlier step or test. getNext then hands out successive
		// slots, so chain("addclass", "food", "keyword", "pizza") puts addclass in slot 0 and
		// keyword in slot 1.
		cs.reset();
		// kv alternates key and value. An odd count reads past the end of the array and throws.
		for (int i = 0; i < kv.length; i += 2)
			cs.set(cs.getNext(), kv[i], kv[i + 1], false);
		return cs;
	}

	/** Waits for the search thread, then runs the main looper until the result is delivered. */
	private void await(SPJSONSearch.SearchingDialogImpl dialog) throws InterruptedException {
		// The dialog is read before polling because a result may open a later alert that becomes
		// the latest dialog. When the dialog is suppressed there is nothing to watch, so
		// completion is judged by mReturned instead.
		Dialog request = dialog.isDialogSuppressed() ? null : ShadowDialog.getLatestDialog();
		// 3000 rounds of idling plus a 10 ms sleep give the search thread about 30 s before the
		// test fails.
		for (int i = 0; i < 3000; i++) {
			// Idling runs whatever the search thread posted to the main looper, which is where the
			// dialog is dismissed.
			shadowOf(Looper.getMainLooper()).idle();
			if (request != null ? !request.isShowing() : mReturned)
				return;
			Thread.sleep(10);
		}
		fail("the search did not return");
	}

	private SPNearbySearch.SearchingDialogImpl nearby(String url) throws InterruptedException {
		SPNearbySearch ns = SPNearbySearch.getInstance();
		ns.setSearchUrl(url);
		ns.setSearchMethod(null);
		SPNearbySearch.SearchingDialogImpl dialog = new SPNearbySearch.SearchingDialogImpl(mActivity);
		dialog.setSearchNodeData("00010001", "Y");
		dialog.startNearbySearch();
		await(dialog);
		return dialog;
	}

	@Test
	public void nearbySearchListsNearestFirstThenOpensThePoi() throws Exception {
		chain("addclass", "food");
		// The expected order puts p02 first, as the result nearest to STATION.
		assertEquals(10002, nearby(mServices.getSearchServerUrl()).getSearchReturnId());

		SPNearbySearch ns = SPNearbySearch.getInstance();
		String[] expected = { "p02", "p01", "p03", "p04", "p11" };
		assertEquals(expected.length, ns.getResultTotal());
		for (int i = 0; i < expected.length; i++) {
			JSONObject poi = ns.getResultByIndex(i);
			assertEquals(expected[i], poi.getString("u"));
			double d = SPUtil.distance(STATION, new SPLatLng(poi.getDouble("la"), poi.getDouble("lo")));
			// The tolerance is 0.5% of the computed distance plus 1. For d = 400 that allows 397
			// to 403.
			assertEquals(d, poi.getDouble("d"), d * 0.005 + 1);
		}

		// The result pane's choice of the first record, then the POI pane's search.
		JSONObject first = ns.getResultByIndex(0);
		SPChainState cs = SPChainState.getInstance();
		// These fields are appended after the slots chain() filled, so addclass is still in the
		// chain when the POI search runs.
		int slot = cs.getNext();
		cs.set(slot, "uid", first.getString("u"), false);
		// vba comes from the whole result JSON; vbid comes from the chosen record.
		cs.set(++slot, "vba", ns.getResultJson().optString("vba"), false);
		cs.set(++slot, "vbid", first.getString("vbid"), false);
		SPPOISearch ps = SPPOISearch.getInstance();
		ps.setSearchUrl(mServices.getAPServerUrl());
		SPPOISearch.SearchingDialogImpl poiDialog = new SPPOISearch.SearchingDialogImpl(mActivity);
		poiDialog.addCallback(mCallback);
		// The record's c value is passed here and reused by getSearch below to read the detail
		// back.
		poiDialog.startPOISearch(ps, first.getInt("c"));
		await(poiDialog);

		assertTrue(mReturned);
		JSONObject detail = SPPOISearch.getSearch(first.getInt("c")).getResultByIndex(0);
		assertEquals("Dumpling Corner", detail.getString("u1"));
		assertEquals("02-23315678", detail.getString("tel"));
		assertEquals(1, detail.getJSONArray("pic_info").length());
	}

	@Test
	public void nearbySearchErrorPaths() throws Exception {
		String url = mServices.getSearchServerUrl();

		chain("addclass", "food");
		// Zero coordinates must give the no-location answer instead of a search.
		SPConfig.setPreferenceInt(mActivity, "pref_locate_lat", 0);
		SPConfig.setPreferenceInt(mActivity, "pref_locate_lng", 0);
		assertFailure(nearby(url), 10004, "search_dial_response_no_location");

		// A point far from STATION must give the restricted answer.
		locateAt(new SPLatLng(35.6812, 139.7671));
		assertFailure(nearby(url), 10007, "search_dial_response_restricted");

		locateAt(STATION);
		// The same class search with a keyword added must come back with no data.
		chain("addclass", "food", "keyword", "pizza");
		assertFailure(nearby(url), 10001, "search_dial_response_no_data");

		// With the server stopped the request itself fails. The chain is rebuilt because the
		// previous case left a keyword in it.
		StubServer.stop();
		chain("addclass", "food");
		assertFailure(nearby(url), 10003, "search_dial_response_failed");
	}

	/**
	 * Only the start of the message is compared with the resource string, so any text the dialog
	 * adds after it does not matter.
	 */
	private void assertFailure(SPJSONSearch.SearchingDialogImpl dialog, int returnId, String text) {
		assertEquals(returnId, dialog.getSearchReturnId());
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		String message = shadowOf(shown).getMessage().toString();
		assertTrue(message, message.startsWith(mActivity.getString(SPEnv.getResourceId(mActivity, "string", text))));
	}

	@Test
	public void hintWordsForAPrefix() throws Exception {
		SPHintWordSearch.getInstance().setSearchUrl(mServices.getAPServerUrl());
		SPHintWordSearch.SearchingDialogImpl dialog = new SPHintWordSearch.SearchingDialogImpl(mActivity);
		// The caller URL-encodes the prefix before passing it in.
		dialog.startHintWordSearch(URLEncoder.encode("d", "UTF-8"));
		await(dialog);

		JSONArray keys = SPHintWordSearch.getInstance().getResult();
		assertEquals(3, keys.length());
		assertEquals("Dumpling Corner", keys.getJSONObject(0).getString("keyname"));
		assertEquals("Da'an Forest Park", keys.getJSONObject(1).getString("keyname"));
	}

	@Test
	public void reverseGeocodeThroughTheProxy() throws Exception {
		// Only this test sets the proxy; tearDown clears it so later tests reach the server
		// directly.
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		SPLocationSearch.SearchingDialogImpl dialog = new SPLocationSearch.SearchingDialogImpl(mActivity);
		dialog.addCallback(mCallback);
		dialog.startLocationSearch(new SPLatLng(25.0405, 121.5150), null, true);
		await(dialog);

		SPLocationSearch ls = SPLocationSearch.getInstance();
		assertEquals(10002, dialog.getSearchReturnId());
		assertEquals("3 Ketagalan Boulevard, Zhongzheng District, Taipei City", ls.getAddress());
		assertEquals("Ketagalan Boulevard, Zhongzheng District", ls.getShortAddress());
	}

	@Test
	public void postTransactionSendsFieldsAndFile() throws Exception {
		File photo = new File(mActivity.getCacheDir(), "photo.jpg");
		byte[] bytes = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 0, 13, 10, (byte) 0xFF, (byte) 0xD9 };
		FileOutputStream out = new FileOutputStream(photo);
		out.write(bytes);
		out.close();
		// photo1 holds a file URI; the server must receive the file's content under that field
		// name.
		chain("task", "report", "name", "Tea stall", "photo1", Uri.fromFile(photo).toString());

		SPPostTransaction pt = SPPostTransaction.getInstance();
		pt.setSearchUrl(mServices.getFileServerUrl());
		pt.setContext(mActivity);
		pt.setGeoLocation(true);
		pt.setRequestHeaders(null);
		SPPostTransaction.SearchingDialogImpl dialog = new SPPostTransaction.SearchingDialogImpl(mActivity);
		dialog.addCallback(mCallback);
		dialog.startPostTransaction(0, 2);
		await(dialog);

		assertTrue(mReturned);
		assertEquals(0, pt.getCode());
		// The last request is used because the server's list may also hold earlier ones.
		StubServer.Received got = StubServer.received().get(StubServer.received().size() - 1);
		assertEquals("report", got.fields.get("task"));
		assertEquals("Tea stall", got.fields.get("name"));
		// The file must arrive byte for byte and under its own file name.
		assertArrayEquals(bytes, got.files.get("photo1"));
		assertEquals("photo.jpg", got.fileNames.get("photo1"));
	}

	@Test
	public void routeRunsFromStartToPoi() throws Exception {
		SPLatLng to = new SPLatLng(25.0403, 121.5154);
		SPRouteSearch.SearchingDialogImpl dialog = new SPRouteSearch.SearchingDialogImpl(mActivity);
		dialog.addCallback(mCallback);
		dialog.startRouteSearch(STATION, to);
		await(dialog);

		assertTrue(mReturned);
		SPRoad road = SPRouteSearch.getInstance().getRoad();
		// More than two points shows the route has intermediate points, not just its two ends.
		assertTrue(road.route.length > 2);
		// Route points are [lng, lat] pairs, so the longitude comes first.
		assertArrayEquals(new double[] { STATION.lng, STATION.lat }, road.route[0], 1e-9);
		assertArrayEquals(new double[] { to.lng, to.lat }, road.route[road.route.length - 1], 1e-9);
	}
}
