package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPJSONSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The POI detail pane (4) and the web page pane (5), opened the way the result pane opens them:
 * a nearby search, the chosen record's POI search, then the pane's Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiPaneTest {
	static final SPLatLng STATION = new SPLatLng(25.0463, 121.5174);

	private Activity mStarter;
	private volatile boolean mReturned;

	@Before
	public void setUp() throws Exception {
		startServer();
		mStarter = Robolectric.buildActivity(Activity.class).setup().get();
		SPServiceManager.getInstance().initDataFile();
		SPServiceManager.getInstance().initRootData();
		((SPApp) RuntimeEnvironment.getApplication()).initDb();
		SPConfig.setPreferenceInt(mStarter, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_MANU);
		SPConfig.setPreferenceInt(mStarter, "pref_locate_lat", (int) Math.round(STATION.lat * 1000000));
		SPConfig.setPreferenceInt(mStarter, "pref_locate_lng", (int) Math.round(STATION.lng * 1000000));
	}

	/** The stand-in server on the address the service data names (waits while another run holds the port). */
	static void startServer() throws Exception {
		for (int i = 0; ; i++) {
			try {
				StubServer.start(StubServer.DEFAULT_PORT);
				return;
			} catch (java.net.BindException e) {
				if (i > 600)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Runs the main looper until the search thread has delivered its result. */
	static void await(SPJSONSearch.SearchingDialogImpl dialog, boolean[] done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done[0])
				return;
			Thread.sleep(10);
		}
		fail("the search did not return");
	}

	/** The nearby search of one class, the choice of POI uid, and its POI search, as SPSearchPane runs them. */
	static void searchPoi(Activity activity, String cls, String uid) throws Exception {
		SPChainState cs = SPChainState.getInstance();
		cs.reset();
		cs.set(cs.getNext(), "addclass", cls, false);
		final boolean[] done = new boolean[1];
		SPSearch.Callback callback = new SPSearch.Callback() {
			@Override
			public boolean searchReturned() {
				done[0] = true;
				return false;
			}
		};
		SPNearbySearch ns = SPNearbySearch.getInstance();
		ns.setSearchUrl(SPServiceManager.getInstance().getSearchServerUrl());
		ns.setSearchMethod(null);
		SPNearbySearch.SearchingDialogImpl nd = new SPNearbySearch.SearchingDialogImpl(activity);
		nd.addCallback(callback);
		nd.suppressDialog(true);
		nd.setSearchNodeData("00010001", "Y");
		nd.startNearbySearch();
		await(nd, done);
		int index = -1;
		for (int i = 0; i < ns.getResultTotal(); i++)
			if (ns.getResultByIndex(i).getString("u").equals(uid))
				index = i;
		JSONObject chosen = ns.getResultByIndex(index);
		ns.setSelectedIndex(index);
		int slot = cs.getNext();
		cs.set(slot, "uid", uid, false);
		cs.set(++slot, "vba", ns.getResultJson().optString("vba"), false);
		cs.set(++slot, "vbid", chosen.getString("vbid"), false);
		SPPOISearch ps = SPPOISearch.getInstance();
		ps.setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
		SPPOISearch.SearchingDialogImpl pd = new SPPOISearch.SearchingDialogImpl(activity);
		pd.addCallback(callback);
		pd.suppressDialog(true);
		done[0] = false;
		pd.startPOISearch(ps, chosen.getInt("c"));
		await(pd, done);
		assertEquals(uid, ps.getResultByIndex(0).getString("u"));
	}

	/** Pane 4 as SPSearchPane.doAfterSuccessPoiSearch opens it. */
	private Activity openPoi(String cls, String uid) throws Exception {
		searchPoi(mStarter, cls, uid);
		Intent intent = new Intent(mStarter, ((SPApp) mStarter.getApplication()).getActivityPaneClass(4));
		return start(intent);
	}

	/** Starts the pane an Intent names, as the system would, and lets its posted work run. */
	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity pane = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return pane;
	}

	static <T extends View> T view(Activity a, String id) {
		return a.findViewById(SPEnv.getResourceId(a, "id", id));
	}

	static String text(Activity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	private static int pins(MapView map, Class<?> overlayClass) {
		int n = 0;
		for (Overlay o : map.getOverlays())
			if (overlayClass.isInstance(o))
				n += ((ItemizedOverlay<?>) o).size();
		return n;
	}

	/** The texts shown in a view and its children, one a line. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void detailsShowTheReplyAndThePins() throws Exception {
		Activity pane = openPoi("food", "p01");
		System.out.println(texts(pane.getWindow().getDecorView()));
		MapView map = view(pane, "poi_map");
		for (Overlay o : map.getOverlays()) System.out.println(o.getClass().getName() + " " + (o instanceof ItemizedOverlay ? ((ItemizedOverlay<?>) o).size() : -1));
	}
}
