/*
 * Tests the POI detail pane and the web page pane after running the nearby and POI searches that
 * open them. prepare starts the stub server, builds a plain starter activity and installs service
 * data, root data and the database. It also gives the searches URL rewriting and sets a manual
 * location at STATION; NavigationPaneTest reuses it, together with openPoi, start, confirm, idle,
 * view and text. searchPoi leaves its results in SPChainState and the search singletons, which the
 * pane shows when start builds it from an Intent, so the searches must finish before a pane
 * starts. The other helpers click views, answer dialogs and idle the main looper while workers
 * finish.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.Contacts;
import android.widget.Button;
import android.webkit.WebView;
import com.google.android.maps.GeoPoint;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.galvonex.lab.ar.map.SPAspectOverlay;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.map.SPMyLocationOverlay;
import com.google.android.maps.OverlayItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPJSONSearch;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * The POI detail pane (4) and the web page pane (5), opened the way the result pane opens them:
 * a nearby search, the chosen record's POI search, then the pane's Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PoiPaneTest {
	/**
	 * The manual location that prepare stores. It is also where the drawn route starts, and where
	 * NavigationPaneTest measures its distances from.
	 */
	static final SPLatLng STATION = new SPLatLng(25.0463, 121.5174);

	private Activity mStarter;
	private volatile boolean mReturned;

	@Before
	public void setUp() throws Exception {
		mStarter = prepare();
	}

	/** The stand-in server, the installed data as the splash leaves it, and a manual location at STATION. */
	static Activity prepare() throws Exception {
		startServer();
		Activity starter = Robolectric.buildActivity(Activity.class).setup().get();
		SPServiceManager.getInstance().initDataFile();
		SPServiceManager.getInstance().initRootData();
		((SPApp) RuntimeEnvironment.getApplication()).initDb();
		// as the main pane does on every start: the searches fill their URLs from this Application
		for (SPJSONSearch search : new SPJSONSearch[] { SPNearbySearch.getInstance(), SPPOISearch.getInstance(), SPLocationSearch.getInstance() })
			search.setUrlRewrite((SPApp) RuntimeEnvironment.getApplication());
		// The location is stored in millionths of a degree, so 25.0463 becomes 25046300 after
		// rounding.
		SPConfig.setPreferenceInt(starter, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_MANU);
		SPConfig.setPreferenceInt(starter, "pref_locate_lat", (int) Math.round(STATION.lat * 1000000));
		SPConfig.setPreferenceInt(starter, "pref_locate_lng", (int) Math.round(STATION.lng * 1000000));
		// the main pane's choice of a service with an index
		SPConfig.setPreferenceBoolean(starter, "pref_main_has_index", true);
		SPConfig.setPreferenceString(starter, "pref_main_serv_id", "0001");
		return starter;
	}

	/** The stand-in server on the address the service data names (waits while another run holds the port). */
	static void startServer() throws Exception {
		// Retries every 200 ms. The BindException is rethrown only once i passes 600, which is
		// about two minutes and twice the wait of MainPaneTest's copy.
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
		// Up to 1000 rounds of idling and a 10 ms sleep, about 10 s in all. done[0] is checked
		// right after each idle, so a result that is delivered through the looper is seen at once.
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
		// The reset clears values left by an earlier search, and the class then goes into the next
		// slot as addclass.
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
		// No progress dialog is shown, so it never becomes the latest dialog that confirm and
		// message read.
		nd.suppressDialog(true);
		nd.setSearchNodeData("00010001", "Y");
		nd.startNearbySearch();
		await(nd, done);
		// The scan runs to the end, so the last row whose u equals uid is the one chosen.
		int index = -1;
		for (int i = 0; i < ns.getResultTotal(); i++)
			if (ns.getResultByIndex(i).getString("u").equals(uid))
				index = i;
		JSONObject chosen = ns.getResultByIndex(index);
		ns.setSelectedIndex(index);
		// uid, the reply's top-level vba and the row's vbid go into consecutive slots, starting at
		// the next free one.
		int slot = cs.getNext();
		cs.set(slot, "uid", uid, false);
		cs.set(++slot, "vba", ns.getResultJson().optString("vba"), false);
		cs.set(++slot, "vbid", chosen.getString("vbid"), false);
		SPPOISearch ps = SPPOISearch.getInstance();
		ps.setSearchUrl(SPServiceManager.getInstance().getAPServerUrl());
		SPPOISearch.SearchingDialogImpl pd = new SPPOISearch.SearchingDialogImpl(activity);
		pd.addCallback(callback);
		pd.suppressDialog(true);
		// done is cleared before the second search so that await waits for this search and not the
		// first.
		done[0] = false;
		pd.startPOISearch(ps, chosen.getInt("c"));
		await(pd, done);
		// The first POI result must be the chosen uid, otherwise the pane would open on another
		// place.
		assertEquals(uid, ps.getResultByIndex(0).getString("u"));
	}

	/** Pane 4 as SPSearchPane.doAfterSuccessPoiSearch opens it. */
	private Activity openPoi(String cls, String uid) throws Exception {
		return openPoi(mStarter, cls, uid);
	}

	static Activity openPoi(Activity starter, String cls, String uid) throws Exception {
		searchPoi(starter, cls, uid);
		// The Intent carries no extras, so pane 4 shows what searchPoi left in the search
		// singletons.
		Intent intent = new Intent(starter, ((SPApp) starter.getApplication()).getActivityPaneClass(4));
		return start(intent);
	}

	/** Starts the pane an Intent names, as the system would, and lets its posted work run. */
	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		// The class is loaded from the Intent's component name, so any intent a pane started can
		// be started as a real pane.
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
		// Walks the views depth first, and each TextView's text comes before its children's,
		// followed by a newline. This is what lets the tests look for several lines joined by
		// newlines.
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view, then the item of the context menu it opened whose title starts with the given text. */
	static void chooseFromMenu(View v, String item) {
		v.performClick();
		idle();
		// The menu is an AlertDialog list, and the first item whose text starts with the given
		// string is clicked.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().startsWith(item)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		fail("no menu item " + item);
	}

	/** Presses OK on the dialog shown last. */
	static AlertDialog confirm() {
		// Idles first so that a dialog posted to the looper exists before it is fetched. The
		// dialog is returned after OK so that its message can still be read.
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	static String string(Activity a, String name) {
		return a.getString(SPEnv.getResourceId(a, "string", name));
	}

	static String message(AlertDialog d) {
		CharSequence m = shadowOf(d).getMessage();
		// Falls back to the title when the message is null or empty, so a dialog that shows its
		// text only as a title compares the same way; a null title becomes the text null.
		return m != null && m.length() > 0 ? m.toString() : String.valueOf(shadowOf(d).getTitle());
	}

	/** Waits (main looper idling) until the condition holds. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// Idles, tests the condition, then sleeps 10 ms, for up to 1000 rounds. Unlike
		// MainPaneTest.waitFor, it only runs the tasks already due and never moves the looper's
		// clock forward.
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private static <T> List<T> overlays(MapView map, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		for (Overlay o : map.getOverlays())
			if (cls.isInstance(o))
				found.add(cls.cast(o));
		return found;
	}

	static OverlayItem item(SPMapItemizedOverlay o, int i) {
		// createItem is protected in ItemizedOverlay, so it is called by reflection to get item i
		// together with its point and marker.
		return ReflectionHelpers.callInstanceMethod(o, "createItem", ReflectionHelpers.ClassParameter.from(int.class, i));
	}

	@Test
	public void detailsShowTheReplyAndThePins() throws Exception {
		Activity pane = openPoi("food", "p01");
		assertEquals(string(pane, "poi_top_title"), text(pane, "poi_title"));
		assertEquals("02-23311234", text(pane, "poi_tel"));
		// The address starts with a distance of 500 to 599 m from STATION, followed by a dash and
		// the street.
		assertTrue(text(pane, "poi_addr").matches("5\\d\\dm - 12 Yanping South Road"));
		String tables = texts(view(pane, "poi_basic")) + texts(view(pane, "poi_picture")) + texts(view(pane, "poi_comment"));
		// Because texts joins views with newlines, this checks that the URL, the Description
		// heading and its text appear as consecutive lines.
		assertTrue(tables, tables.contains("http://127.0.0.1:18080/file/p01.html\nDescription\nNoodles in beef broth."));
		assertTrue(tables, tables.contains("Pictures (2)") && tables.contains("Comments (1)\nAmy\n2024-01-02\nRich broth."));
		LinearLayout strip = view(pane, "pic_content_group");
		assertEquals(2, strip.getChildCount());

		MapView map = view(pane, "poi_map");
		assertEquals(1, overlays(map, SPAspectOverlay.class).size());
		assertEquals(1, overlays(map, SPMyLocationOverlay.class).size());
		List<SPMapItemizedOverlay> pins = overlays(map, SPMapItemizedOverlay.class);
		// extra places within 2 km, the search location, the POI
		assertEquals(3, pins.size());
		assertEquals(3, pins.get(0).size());
		// The search location pin is titled with search_location_title, followed by the position
		// tab's label in parentheses.
		assertEquals(string(pane, "search_location_title") + "(" + string(pane, "pref_tabspec_position") + ")",
				pins.get(1).getValue(0));
		assertEquals(STATION.toGeoPoint().toString(), item(pins.get(1), 0).getPoint().toString());
		assertEquals("Beef Noodle House", pins.get(2).getValue(0));
		// no page loads in the browser area: its loading overlay does not cover the map
		View overlay = ((View) view(pane, "more_webview").getParent()).findViewById(SPEnv.getResourceId(pane, "id", "loading_group"));
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void pathPoiShowsNumberedPinsAndLineAndOpensItsEditForm() throws Exception {
		Activity pane = openPoi("trail", "p12");
		MapView map = view(pane, "poi_map");
		List<SPPOIBasicInfoPane.DirectionMapOverlay> lines = overlays(map, SPPOIBasicInfoPane.DirectionMapOverlay.class);
		assertEquals(1, lines.size());
		assertEquals(3, lines.get(0).mPoints.size());
		SPMapItemizedOverlay path = null;
		// The path pins are the overlay that has three items and whose first item is Bridge.
		for (SPMapItemizedOverlay o : overlays(map, SPMapItemizedOverlay.class))
			if (o.size() == 3 && "Bridge".equals(o.getValue(0)))
				path = o;
		assertNotNull(path);
		assertEquals("Gate", path.getValue(2));
		assertNotNull(item(path, 2).getMarker(0));
		// the map is framed on the path (Bridge 25.0480 .. Gate 25.0520) and the places around it
		assertEquals(25050000, map.getMapCenter().getLatitudeE6(), 5000);

		Button edit = view(pane, "poi_edit_btn");
		assertEquals(View.VISIBLE, edit.getVisibility());
		assertEquals("Edit walk", edit.getText().toString());
		edit.performClick();
		Intent form = shadowOf(pane).getNextStartedActivity();
		assertEquals(((SPApp) pane.getApplication()).getActivityPaneClass(2).getName(), form.getComponent().getClassName());
		assertEquals("form_poi", form.getStringExtra("nodepath"));
		assertEquals("edit_data", form.getStringExtra("nodeedit"));
		assertEquals(1, form.getIntExtra("nodecode", 0));
	}

	@Test
	public void panelExpandsAndCollapses() throws Exception {
		final Activity pane = openPoi("food", "p01");
		final View content = view(pane, "poi_content");
		// The collapsed height is read from the layout params before the click, so that both ends
		// of the test compare against it.
		final int shortHeight = content.getLayoutParams().height;
		assertEquals(View.GONE, view(pane, "poi_basic").getVisibility());
		view(pane, "poi_handle").performClick();
		// the panel grows in steps on a worker; its end swaps the handle to the "up" picture
		waitFor(() -> ((android.widget.ImageView) view(pane, "poi_handle")).getDrawable() == ReflectionHelpers.getField(pane, "mHandleUp"));
		assertTrue(content.getLayoutParams().height > shortHeight && view(pane, "poi_basic").getVisibility() == View.VISIBLE);
		layout(pane);
		view(pane, "poi_handle").performClick();
		waitFor(() -> content.getLayoutParams().height == shortHeight && view(pane, "poi_basic").getVisibility() == View.GONE);
	}

	static void layout(Activity a) {
		View root = a.getWindow().getDecorView();
		// Measures the decor view exactly at its current size and lays it out at its current
		// bounds, so changed layout params take effect without a new window.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
	}

	@Test
	public void contactMenuAddsContactAndStartsMailWebAndCall() throws Exception {
		// The telephony feature is declared before the pane opens; the call item at the end of the
		// test depends on it.
		shadowOf(mStarter.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
		Activity pane = openPoi("food", "p01");
		View contact = view(pane, "poi_button_1");
		chooseFromMenu(contact, string(pane, "poi_person"));
		// The contact insert is read from the inserts that the shadow resolver recorded, and the
		// first of them carries the name.
		ContentValues person = shadowOf(pane.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Beef Noodle House", person.getAsString(Contacts.People.NAME));
		assertEquals(string(pane, "poi_person_message"), message(ShadowAlertDialog.getLatestAlertDialog()));

		chooseFromMenu(contact, string(pane, "poi_email"));
		Intent mail = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// The chooser wraps the mail intent in EXTRA_INTENT, and that intent lists a single
		// recipient.
		assertArrayEquals(new String[] { "p01@example.com" }, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL));

		chooseFromMenu(contact, string(pane, "poi_url"));
		Intent web = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1:18080/file/p01.html", web.getDataString());

		chooseFromMenu(contact, string(pane, "poi_tel"));
		Intent call = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02-23311234", call.getDataString());
	}

	@Test
	public void percentTextsPartialRouteExtraPicturesAndHttpsUrlOpenThePane() throws Exception {
		searchPoi(mStarter, "food", "p01");
		JSONObject poi = SPPOISearch.getInstance().getResultByIndex(0);
		// The POI reply is changed after the search and before the pane starts: percent signs in
		// its texts, an https URL, pic_num 5, and an edit_data route with one point.
		poi.put("description", "50% off").put("url", "https://127.0.0.1:18080/file/p01.html").put("pic_num", 5);
		poi.getJSONArray("comment_info").getJSONObject(0).put("rv", "100% good");
		poi.put("edit_data", new JSONObject().put("route1", new JSONArray().put(new JSONObject().put("la", 25.0455).put("lo", 121.5125).put("name", "Door"))));
		Activity pane = start(new Intent(mStarter, ((SPApp) mStarter.getApplication()).getActivityPaneClass(4)));
		// The details fill in after the start, so waitFor idles until the description appears.
		waitFor(() -> texts(view(pane, "poi_basic")).contains("50% off"));
		assertTrue(texts(view(pane, "poi_comment")).contains("100% good"));
		// Only two pictures are shown even though pic_num claims five.
		assertEquals(2, ((LinearLayout) view(pane, "pic_content_group")).getChildCount());
		chooseFromMenu(view(pane, "poi_button_1"), string(pane, "poi_url"));
		assertEquals("https://127.0.0.1:18080/file/p01.html", shadowOf(pane).getNextStartedActivity().getDataString());
	}

	@Test
	public void favouriteIsAddedOnce() throws Exception {
		Activity pane = openPoi("food", "p01");
		View fav = view(pane, "poi_button_2");
		// The first click asks for confirmation, and OK stores p01 and reports success. The second
		// click asks again, and OK reports that the favourite already exists.
		fav.performClick();
		assertEquals(string(pane, "poi_fav_message"), message(confirm()));
		assertEquals(string(pane, "poi_fav_success"), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(new SPDbAdapter(pane).existsFavorite("p01"));
		fav.performClick();
		confirm();
		assertEquals(string(pane, "poi_fav_exist"), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void routeIsDrawnFromTheServersReply() throws Exception {
		Activity pane = openPoi("food", "p01");
		MapView map = view(pane, "poi_map");
		view(pane, "poi_button_3").performClick();
		confirm();
		// The route comes back from the server on a worker, so the test waits until exactly one
		// line overlay is on the map.
		waitFor(() -> overlays(map, SPPOIBasicInfoPane.DirectionMapOverlay.class).size() == 1);
		List<GeoPoint> route = overlays(map, SPPOIBasicInfoPane.DirectionMapOverlay.class).get(0).mPoints;
		assertEquals(STATION.toGeoPoint().toString(), route.get(0).toString());
		// The route ends at p01's point, written in millionths of a degree.
		assertEquals(new GeoPoint(25045200, 121512300).toString(), route.get(route.size() - 1).toString());
		boolean startPin = false;
		for (SPMapItemizedOverlay o : overlays(map, SPMapItemizedOverlay.class))
			startPin |= o.size() == 1 && string(pane, "poi_route_start").equals(o.getValue(0));
		assertTrue(startPin);
	}

	@Test
	public void webSearchOpensTheWebPane() throws Exception {
		Activity pane = openPoi("food", "p01");
		view(pane, "poi_button_4").performClick();
		confirm();
		Intent web = shadowOf(pane).getNextStartedActivity();
		assertEquals(((SPApp) pane.getApplication()).getActivityPaneClass(5).getName(), web.getComponent().getClassName());
		// The query joins the POI's name and its city with plus signs.
		assertEquals("http://www.google.com/m/search?q=Beef+Noodle+House+Taipei+City", web.getStringExtra("url"));
	}

	@Test
	public void errorReportReachesTheServer() throws Exception {
		final Activity pane = openPoi("food", "p01");
		chooseFromMenu(view(pane, "poi_button_5"), string(pane, "poi_error_noexist"));
		// The report is sent on a worker, so the test waits for both the server's record and the
		// success dialog, whichever comes first.
		waitFor(() -> !StubServer.received().isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null
				&& string(pane, "poi_error_success").equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		StubServer.Received got = StubServer.received().get(0);
		// The server receives the POI uid in the seq field.
		assertEquals("p01", got.fields.get("seq"));
	}

	@Test
	public void shareOpensTheSystemChooser() throws Exception {
		Activity pane = openPoi("food", "p01");
		chooseFromMenu(view(pane, "poi_func_share"), string(pane, "poi_share_intent_text"));
		Intent chooser = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Beef Noodle House", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void webPaneLoadsTheFirstPoisPageAndItsStarAddsTheFavourite() throws Exception {
		searchPoi(mStarter, "food", "p02");
		// as SPSearchPane.doAfterSuccessPoiSearch opens pane 5
		Intent intent = new Intent(mStarter, ((SPApp) mStarter.getApplication()).getActivityPaneClass(5));
		intent.putExtra("moreurl", true);
		intent.putExtra("search", true);
		Activity pane = start(intent);
		WebView web = view(pane, "more_webview");
		// The page loaded is the about address with the uid of the first POI appended, and the
		// title is that POI's name.
		assertEquals("http://127.0.0.1:18080/ap?q=about&uid=p02", shadowOf(web).getLastLoadedUrl());
		assertEquals("Dumpling Corner", text(pane, "more_title"));
		View star = view(pane, "more_fav");
		assertEquals(View.VISIBLE, star.getVisibility());
		star.performClick();
		assertEquals(string(pane, "poi_fav_message"), message(confirm()));
		assertEquals(string(pane, "poi_fav_success"), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertTrue(new SPDbAdapter(pane).existsFavorite("p02"));
		star.performClick();
		confirm();
		assertEquals(string(pane, "poi_fav_exist"), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void webPaneLoadsTheGivenUrlAndItsToolbarWorks() throws Exception {
		Intent intent = new Intent(mStarter, ((SPApp) mStarter.getApplication()).getActivityPaneClass(5));
		intent.putExtra("url", "http://127.0.0.1:18080/file/guide.html");
		intent.putExtra("title", "Guide");
		intent.putExtra("toolbar", true);
		Activity pane = start(intent);
		WebView web = view(pane, "more_webview");
		assertEquals("http://127.0.0.1:18080/file/guide.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("Guide", text(pane, "more_title"));
		assertEquals(View.VISIBLE, view(pane, "poi_more_bottom").getVisibility());
		// With setCanGoBack(true), button 1 goes back and button 3 reloads, and each call is
		// counted exactly once.
		shadowOf(web).setCanGoBack(true);
		view(pane, "more_button_1").performClick();
		view(pane, "more_button_3").performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());
		view(pane, "more_button_5").performClick();
		Intent browser = shadowOf(pane).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://127.0.0.1:18080/file/guide.html", browser.getDataString());
	}

	/** Clicks the view, and OK on each dialog the sign-in shows, until a pane is started. */
	private static Intent clickThroughSignIn(Activity pane, View v) throws Exception {
		v.performClick();
		// Up to 200 rounds, about 4 s: idle, check for a started pane, press OK on a showing
		// dialog that has a positive button, then sleep 20 ms. OK is pressed after the check, so a
		// pane started by the last OK is found in the next round.
		for (int i = 0; i < 200; i++) {
			idle();
			Intent next = shadowOf(pane).getNextStartedActivity();
			if (next != null)
				return next;
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null)
				d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Thread.sleep(20);
		}
		throw new AssertionError("no pane started");
	}

	@Test
	public void leaveCommentAndUploadPictureOpenTheirFormsAfterSignIn() throws Exception {
		// the shipped config signs commenters in with Facebook (the stand-in)
		Activity pane = openPoi("food", "p01");
		Intent form = clickThroughSignIn(pane, view(pane, "poi_func_comment"));
		assertEquals(((SPApp) pane.getApplication()).getActivityPaneClass(2).getName(), form.getComponent().getClassName());
		assertEquals(SPCustomPane.XML_RAW_ID_COMMENT, form.getIntExtra("nodepath", -1));
		List<String> values = form.getStringArrayListExtra("nodevalues");
		// The first four form values are compared exactly, while the fifth is percent-encoded, as
		// its escaped prefix shows.
		assertEquals(Arrays.asList("reviews", "2", "p01", "F"), values.subList(0, 4));
		assertTrue(values.get(4), values.get(4).startsWith("http%3A%2F%2Fwww.facebook.com%2F"));

		form = clickThroughSignIn(pane, view(pane, "poi_func_picture"));
		assertEquals(SPCustomPane.XML_RAW_ID_PICTURE, form.getIntExtra("nodepath", -1));
		// The picture form receives the same values as the comment form; only its nodepath
		// differs.
		assertEquals(values, form.getStringArrayListExtra("nodevalues"));
	}
}
