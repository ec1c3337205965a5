/*
 * Drives SPPreferencePane and its tab panes under Robolectric the way a user would. Each test
 * builds the pane from the Intent the main screen uses, reads a tab's content Intent from the
 * TabHost shadow, and builds that tab's activity from it. It then clicks views and dialog buttons
 * and checks what ends up in SPConfig preferences, the favourites database or the next started
 * Intent. setUp rebuilds the service tree and database before every test. Tests that need network
 * start StubServer, which tearDown stops and points back at the shipped service data; background
 * results are awaited by loops that sleep and idle the main looper.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPMapItemizedOverlay;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.google.android.maps.MapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The settings jobs through pane 7 (SPPreferencePane) and its tabs, opened with the Intent the main
 * screen's location and config buttons start it with; the position picker's geocoding and the
 * update check go to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPaneTest.ShadowRealTabActivity.class)
public class SettingsPaneTest {
	/**
	 * Set anew in setUp for each test and cast to SPApp where pane classes or database setup are
	 * needed.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clearing first means initRootData below rebuilds the service tree for this test instead
		// of keeping one an earlier test left in the singleton.
		SPServiceManager.getInstance().clearRootData();
		SPServiceManager.getInstance().initDataFile();
		// Must succeed before any pane opens; the favourites and county dialogs read from this
		// database.
		assertTrue(((SPApp) app).initDb());
		SPServiceManager.getInstance().initRootData();
	}

	/** Starts the stand-in server; other test runs on this machine may hold its port for a while. */
	private static void startServer() throws Exception {
		// Only BindException is retried, every 500 ms. After 600 failed tries, about five minutes,
		// it is rethrown and the test fails. Any other start error propagates at once.
		for (int tries = 0; ; tries++) {
			try {
				StubServer.start(StubServer.DEFAULT_PORT);
				return;
			} catch (java.net.BindException e) {
				if (tries == 600)
					throw e;
				Thread.sleep(500);
			}
		}
	}

	@After
	public void tearDown() {
		// setServiceData restores the shipped folder so the newer data served by
		// updateChecksDownloadsAndInstallsNewerServiceData does not carry into the next test's
		// server.
		StubServer.stop();
		StubServer.setServiceData(new File("src/main/data/querysetting"));
	}

	/** The Intent the main screen's location button starts pane 7 with. */
	private Intent locationButtonIntent(Bundle extras) {
		// The class is looked up through SPApp by its constant, so the Intent names the class the
		// app itself would start.
		Intent intent = new Intent(app, ((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_PREFERENCE_PANE));
		intent.putExtras(extras);
		return intent;
	}

	private static void idle() {
		// Runs the tasks already queued on the main looper, such as posted dialog and adapter
		// updates. It does not wait for other threads, which is why the polling loops below sleep
		// between calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsShownAreTheEnabledOnesAndTabCurrentPicksOne() throws Exception {
		// With both flags false, the c2dm and locale tabs must be absent while the other four tags
		// are present.
		SPEnv.getInstance().getGlobalConfig().put("config_c2dm_setting_enabled", false).put("config_locale_setting_enabled", false);
		Bundle extras = new Bundle();
		// TAB_CURRENT selects the update tab on open instead of the first tab.
		extras.putString(SPPreferencePane.TAB_CURRENT, SPPreferencePane.TABSPECT_UPDATE);
		SPPreferencePane pane = Robolectric.buildActivity(SPPreferencePane.class, locationButtonIntent(extras)).setup().get();
		idle();

		ShadowTabHost host = shadowOf(pane.getTabHost());
		// Shows that the TabHost in use is the one from the pane's layout, which relies on
		// ShadowRealTabActivity registered in @Config.
		assertSame(pane.getTabHost(), pane.findViewById(android.R.id.tabhost));
		for (String tag : new String[] { "search", "favorite", "social", "update" })
			assertNotNull(tag, host.getSpecByTag(tag));
		assertNull(host.getSpecByTag(SPPreferencePane.TABSPECT_C2DM));
		assertNull(host.getSpecByTag(SPPreferencePane.TABSPECT_LOCALE));
		assertEquals(SPPreferencePane.TABSPECT_UPDATE, pane.getTabHost().getCurrentTabTag());
		// A tab's content is an Intent; its component tells which pane class the update tab
		// launches.
		assertEquals(SPConfigUpdatePane.class.getName(),
				shadowOf(host.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
	}

	/** Opens pane 7 as the main screen's button does and builds the tab's pane from the tab's Intent. */
	private <T extends Activity> ActivityController<T> openTab(Bundle extras, String tag, Class<T> paneClass) {
		SPPreferencePane pane = Robolectric.buildActivity(SPPreferencePane.class, locationButtonIntent(extras)).setup().get();
		// Taking the Intent from the tab spec passes on whatever extras pane 7 forwarded to the
		// tab, such as KEY_START_WITH_LOCATE.
		Intent tabIntent = shadowOf(shadowOf(pane.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// Fails early if the tag leads to a different pane class than the caller expects.
		assertEquals(paneClass.getName(), tabIntent.getComponent().getClassName());
		// The tab pane is built as its own activity from that Intent, and setup() takes it through
		// create, start and resume before the test touches its views.
		ActivityController<T> tab = Robolectric.buildActivity(paneClass, tabIntent).setup();
		idle();
		return tab;
	}

	/** Clicks the row of a settings list that shows the text. */
	private static void clickRow(Activity pane, String listId, String text) {
		// Only the list's current child views are searched, so a row not laid out as a child is
		// reported as missing.
		ListView list = (ListView) pane.findViewById(SPEnv.getResourceId(pane, "id", listId));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(SPEnv.getResourceId(pane, "id", "config_srch_text"))).getText().toString().equals(text)) {
				// Goes through the list's item click listener, as a tap would.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		// Reached only when no row's text equals the given text exactly.
		fail("no row " + text);
	}

	@Test
	public void searchSettingsAreSavedOnPauseForTheResultPane() throws Exception {
		SPEnv.getInstance().getGlobalConfig().put("pref_search_keyword_hint_visible", true);
		ActivityController<SPConfigSearchPane> controller = openTab(new Bundle(), SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class);
		SPConfigSearchPane search = controller.get();

		((SeekBar) search.findViewById(SPEnv.getResourceId(search, "id", "search_amount"))).setProgress(5);
		((SeekBar) search.findViewById(SPEnv.getResourceId(search, "id", "search_range"))).setProgress(15);
		// The labels show the values the bars stand for, not the raw progress: progress 5 shows "
		// 15" and progress 15 shows " 2.0". These are the values stored after pause, 15 and 2.0f.
		assertEquals(" 15", ((TextView) search.findViewById(SPEnv.getResourceId(search, "id", "search_amountview"))).getText().toString());
		assertEquals(" 2.0", ((TextView) search.findViewById(SPEnv.getResourceId(search, "id", "search_rangeview"))).getText().toString());
		// The third type row corresponds to PREF_SEARCH_TYPE_MAP, as the assertion after pause
		// shows.
		clickRow(search, "search_type", search.getString(SPEnv.getResourceId(search, "string", "search_type_3")));
		// Each click toggles its row; the assertions below expect both flags stored as false even
		// though they are read with a default of true.
		clickRow(search, "search_alert_hint", search.getString(SPEnv.getResourceId(search, "string", "search_result_alert")));
		clickRow(search, "search_alert_hint", search.getString(SPEnv.getResourceId(search, "string", "search_keyword_hint")));
		// The pane writes its settings on pause, so the checks below depend on this call.
		controller.pause();

		// what SPSearchPane and SPNearbySearch read for the next search
		assertEquals(SPConfig.PREF_SEARCH_TYPE_MAP, SPConfig.getPreferenceInt(app, "pref_search_type"));
		assertEquals(15, SPConfig.getPreferenceInt(app, "pref_search_amount"));
		// Compared with a 0.001 tolerance because the range is kept as a float.
		assertEquals(2.0f, SPConfig.getPreferenceFloat(app, "pref_search_range"), 0.001f);
		assertFalse(SPConfig.getPreferenceBoolean(app, "pref_search_result_alert", true));
		assertFalse(SPConfig.getPreferenceBoolean(app, "pref_search_keyword_hint", true));

		// opened again, the pane shows the saved result view
		search = openTab(new Bundle(), SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class).get();
		ListView types = (ListView) search.findViewById(SPEnv.getResourceId(search, "id", "search_type"));
		// The map row is the last child of the type list.
		View mapRow = types.getChildAt(types.getChildCount() - 1);
		assertEquals("Map", ((TextView) mapRow.findViewById(SPEnv.getResourceId(search, "id", "config_srch_text"))).getText().toString());
		assertTrue(((CheckBox) mapRow.findViewById(SPEnv.getResourceId(search, "id", "config_srch_box"))).isChecked());
	}

	/** Clicks a dialog's button and lets the main looper run. */
	private static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		// Idling after the click lets work the dialog listener posted to the main looper run
		// before the caller checks results.
		idle();
	}

	/**
	 * The location button with auto location on opens the search tab set to switch to manual
	 * location; after the confirmation the position picker opens. Returns the picker's Intent.
	 */
	private Intent manualLocationFromLocationButton(SPConfigSearchPane search) {
		// This dialog is the one the search tab opened on creation because of
		// KEY_START_WITH_LOCATE. Confirming it makes the tab start SPConfigPositionPane, whose
		// Intent is taken from the tab's started-activity queue.
		press(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent picker = shadowOf(search).getNextStartedActivity();
		assertEquals(SPConfigPositionPane.class.getName(), picker.getComponent().getClassName());
		return picker;
	}

	/** Finishes the picker with its "done" dialog and hands its result to the search tab. */
	private Intent finishPicker(SPConfigPositionPane picker, SPConfigSearchPane search, Intent pickerIntent) {
		// The finish button opens a confirmation dialog; only after its positive button does the
		// picker set RESULT_OK and its result Intent.
		picker.findViewById(SPEnv.getResourceId(picker, "id", "position_btn_finish")).performClick();
		idle();
		press(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		// Delivers the result to the search tab with the picker's Intent as the request. This is
		// what leads to the stored manual location checked by the callers.
		shadowOf(search).receiveResult(pickerIntent, Activity.RESULT_OK, result);
		return result;
	}

	@Test
	public void positionPickerCountyAndTownIsUsedByTheNextSearch() {
		// Auto location is the starting state this test expects, so the manual-location path is
		// the one offered.
		assertEquals(SPConfig.PREF_LOCATE_TYPE_AUTO, SPConfig.getPreferenceInt(app, "pref_locate_type"));
		Bundle extras = new Bundle();
		extras.putInt(SPConfigSearchPane.KEY_START_WITH_LOCATE, SPConfigSearchPane.START_WITH_MANU_LOCATE);
		SPConfigSearchPane search = openTab(extras, SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class).get();
		Intent pickerIntent = manualLocationFromLocationButton(search);
		SPConfigPositionPane picker = Robolectric.buildActivity(SPConfigPositionPane.class, pickerIntent).setup().get();

		// The county search button opens a dialog holding a county spinner and a town spinner.
		picker.findViewById(SPEnv.getResourceId(picker, "id", "position_btn_county_search")).performClick();
		idle();
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		Spinner county = (Spinner) dialog.findViewById(SPEnv.getResourceId(picker, "id", "position_spin_county"));
		Spinner town = (Spinner) dialog.findViewById(SPEnv.getResourceId(picker, "id", "position_spin_town"));
		county.setSelection(0);
		// Idling between the two selections lets the town spinner refill for the chosen county
		// before index 1 is picked.
		idle();
		town.setSelection(1);
		idle();
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		Bundle result = finishPicker(picker, search, pickerIntent).getExtras();
		// Xinyi, Taipei City in database.db
		assertEquals(25033000, result.getInt(SPConfigPositionPane.KEY_LAT));
		assertEquals(121565400, result.getInt(SPConfigPositionPane.KEY_LNG));
		// Receiving the picker's result has switched the stored locate type to manual.
		assertEquals(SPConfig.PREF_LOCATE_TYPE_MANU, SPConfig.getPreferenceInt(app, "pref_locate_type"));

		SPNearbySearch next = SPNearbySearch.getInstance();
		// setGeoLocation reads the stored position, so it needs a context first; the asserted
		// degrees show it took the picker's values.
		next.setContext(app);
		next.setGeoLocation();
		assertEquals(25.033, next.getLocation().lat, 1e-6);
		assertEquals(121.5654, next.getLocation().lng, 1e-6);
	}

	@Test
	public void locationButtonWithManualLocationOffersAutoLocationBack() {
		// Stored manual location is the state in which the location button asks for auto location.
		SPConfig.setPreferenceInt(app, "pref_locate_type", SPConfig.PREF_LOCATE_TYPE_MANU);
		// what the location button passes when the location is manual
		Bundle extras = new Bundle();
		extras.putInt(SPConfigSearchPane.KEY_START_WITH_LOCATE, SPConfigSearchPane.START_WITH_AUTO_LOCATE);
		SPConfigSearchPane search = openTab(extras, SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class).get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog opened on creation asks to switch back to auto location.
		assertEquals(search.getString(SPEnv.getResourceId(search, "string", "search_tab2auto_info")), shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SPConfig.PREF_LOCATE_TYPE_AUTO, SPConfig.getPreferenceInt(app, "pref_locate_type"));
		// After confirming, the stored type is auto again and the manual-location icon is hidden.
		assertEquals(View.GONE, search.findViewById(SPEnv.getResourceId(search, "id", "search_manu_icon")).getVisibility());
	}

	/** Lets the main looper run until the view shows the text, for up to 10 s. */
	private static void waitForText(TextView view, String text) throws InterruptedException {
		// Checks every 100 ms for at most 100 rounds, about 10 s; the final assert then reports
		// the text actually shown.
		for (int i = 0; i < 100 && !view.getText().toString().equals(text); i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(text, view.getText().toString());
	}

	@Test
	public void positionPickerAddressAndMapCentreThroughTheGeocoder() throws Exception {
		startServer();
		// Routes the picker's geocoding requests to StubServer on the local machine.
		SPEnv.setProxy("127.0.0.1", StubServer.DEFAULT_PORT);
		Bundle extras = new Bundle();
		extras.putInt(SPConfigSearchPane.KEY_START_WITH_LOCATE, SPConfigSearchPane.START_WITH_MANU_LOCATE);
		SPConfigSearchPane search = openTab(extras, SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class).get();
		Intent pickerIntent = manualLocationFromLocationButton(search);
		SPConfigPositionPane picker = Robolectric.buildActivity(SPConfigPositionPane.class, pickerIntent).setup().get();

		// the map, drawn, looks up its centre's address once drawing stops (nearest to 0,0 here)
		MapView map = (MapView) picker.findViewById(SPEnv.getResourceId(picker, "id", "position_map"));
		TextView address = (TextView) picker.findViewById(SPEnv.getResourceId(picker, "id", "center_address"));
		// Drawing the map into a bitmap of its own size starts the centre address lookup. The
		// picker starts centred at 0,0, and the server answers with the address it holds nearest
		// to that.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		waitForText(address, "7 Gushan 1st Road, Gushan District, Kaohsiung City");

		// forward geocode: the map moves to the address, then shows that centre's address
		picker.findViewById(SPEnv.getResourceId(picker, "id", "position_btn_address_search")).performClick();
		idle();
		Dialog dialog = ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(SPEnv.getResourceId(picker, "id", "position_address_input"))).setText("5 Dihua Street");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The forward lookup finishes off the main thread; this loop waits up to 10 s for the
		// centre latitude to leave 0.
		for (int i = 0; i < 100 && map.getMapCenter().getLatitudeE6() == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(25055200, map.getMapCenter().getLatitudeE6());
		assertEquals(121510000, map.getMapCenter().getLongitudeE6());
		// Drawing again starts the reverse lookup for the new centre, whose address the next wait
		// expects.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		waitForText(address, "5 Dihua Street, Datong District, Taipei City");

		Bundle result = finishPicker(picker, search, pickerIntent).getExtras();
		assertEquals(25055200, result.getInt(SPConfigPositionPane.KEY_LAT));
		assertEquals(121510000, result.getInt(SPConfigPositionPane.KEY_LNG));
		assertEquals("5 Dihua Street, Datong District, Taipei City", result.getString(SPConfigPositionPane.KEY_ADDRESS));
		// The picked latitude is also stored as a preference, where the next search reads it.
		assertEquals(25055200, SPConfig.getPreferenceInt(app, "pref_locate_lat"));
	}

	@Test
	public void favouritesListedByServiceAndDeletedAfterConfirmation() {
		// Sets a chosen area before the favourites tab opens, the state the app is in after area
		// selection.
		SPConfig.setPreferenceString(app, "pref_area_selected", "north");
		SPDbAdapter db = new SPDbAdapter(app);
		// as the POI pane saves them
		assertTrue(db.insertFavorite("0001", "p01", "Beef Noodle House", 25.0452f, 121.5123f, "12 Yanping South Road", 0));
		assertTrue(db.insertFavorite("0002", "p05", "Peace Park", 25.0403f, 121.5154f, "3 Ketagalan Boulevard", 1));
		SPConfigFavoritePane fav = openTab(new Bundle(), SPPreferencePane.TABSPECT_FAVORITE, SPConfigFavoritePane.class).get();
		ListView list = (ListView) fav.findViewById(SPEnv.getResourceId(fav, "id", "fav_listview"));
		// With the first spinner entry, All services, both rows are listed.
		assertEquals(2, list.getAdapter().getCount());

		Spinner services = (Spinner) fav.findViewById(SPEnv.getResourceId(fav, "id", "fav_class"));
		// Entry 0 is the all-services choice, followed by one entry per service.
		assertEquals("All services|Food|Sights", services.getItemAtPosition(0) + "|" + services.getItemAtPosition(1) + "|" + services.getItemAtPosition(2));
		services.setSelection(2);
		idle();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Peace Park", ((TextView) row.findViewById(SPEnv.getResourceId(fav, "id", "user1"))).getText().toString());

		// Tapping a row asks for confirmation; the positive button removes it from the list and
		// the table.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		idle();
		press(ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		android.database.Cursor left = db.getAllFavorites();
		assertEquals(1, left.getCount());
		left.moveToFirst();
		// Only p01 remains in the table, so the deletion reached the database and not just the
		// adapter.
		assertEquals("p01", left.getString(left.getColumnIndex("uid")));
		left.close();
		db.close();
	}

	/** A copy of the shipped service data with a later UpdateTime and a fourth service. */
	private static File newerServiceData() throws IOException {
		File dir = Files.createTempDirectory("newer-service-data").toFile();
		// Entries are copied flat under their names, so the archive is expected to hold only
		// top-level files.
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream("src/main/res/raw/querysetting.zip"))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null; )
				Files.copy(zip, new File(dir, e.getName()).toPath());
		}
		File xml = new File(dir, SPServiceManager.XML_NAME);
		// Two text replacements give a later UpdateTime and a fourth Layer before the closing
		// MainLayer tag. Both strings must match the shipped XML exactly, tabs included. Otherwise
		// replace leaves the text unchanged and the final asserts fail.
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8)
				.replace("<UpdateTime>2024/01/01 00:00:00</UpdateTime>", "<UpdateTime>2025/06/01 00:00:00</UpdateTime>")
				.replace("		</MainLayer>", "			<Layer id=\"0004\" qryType=\"node\" sid=\"0004\" index=\"Y\"><Name>Museums</Name></Layer>\n		</MainLayer>");
		Files.write(xml.toPath(), text.getBytes(StandardCharsets.UTF_8));
		// Service 0004 gets an icon by copying the 0003 image.
		Files.copy(new File(dir, "0003.png").toPath(), new File(dir, "0004.png").toPath());
		return dir;
	}

	@Test
	public void updateChecksDownloadsAndInstallsNewerServiceData() throws Exception {
		startServer();
		StubServer.setServiceData(newerServiceData());
		ActivityController<SPConfigUpdatePane> controller = openTab(new Bundle(), SPPreferencePane.TABSPECT_UPDATE, SPConfigUpdatePane.class);
		SPConfigUpdatePane update = controller.get();
		Button check = (Button) update.findViewById(SPEnv.getResourceId(update, "id", "updatecheck"));
		Button install = (Button) update.findViewById(SPEnv.getResourceId(update, "id", "updateinstall"));
		// Install stays disabled until a check finds newer data.
		assertFalse(install.isEnabled());

		check.performClick();
		// Kept so the test can check later that the progress dialog was dismissed.
		Dialog progress = ShadowDialog.getLatestDialog();
		// the user leaves the pane while the check runs; its result still reaches the pane
		controller.pause().stop();
		// Robolectric records a started service instead of running it, so the test builds
		// SPUpdateService from that Intent and calls startCommand itself.
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(SPUpdateService.class, service).create().startCommand(0, 1);
		// Waits up to 10 s for the check's result to enable the install button.
		for (int i = 0; i < 100 && !install.isEnabled(); i++) {
			Thread.sleep(100);
			idle();
		}
		// Back in the foreground, the enabled install button and closed progress dialog show the
		// result arrived while the pane was stopped.
		controller.start().resume();
		assertTrue(install.isEnabled());
		assertFalse(progress.isShowing());

		install.performClick();
		// The check button being enabled again marks the install as finished.
		for (int i = 0; i < 100 && !check.isEnabled(); i++) {
			Thread.sleep(100);
			idle();
		}
		// The success message is the update_setup_success string followed by SPEnv.appPackageName.
		assertEquals(update.getString(SPEnv.getResourceId(update, "string", "update_setup_success")) + SPEnv.appPackageName,
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// opened again, the pane may check again
		update = openTab(new Bundle(), SPPreferencePane.TABSPECT_UPDATE, SPConfigUpdatePane.class).get();
		// A new update pane starts with its check button enabled.
		assertTrue(update.findViewById(SPEnv.getResourceId(update, "id", "updatecheck")).isEnabled());

		// the next start's main screen shows the installed services
		SPServiceManager sm = SPServiceManager.getInstance();
		// Clearing the tree makes the main pane load it again from the installed files.
		sm.clearRootData();
		SPMainPane main = (SPMainPane) Robolectric.buildActivity((Class<? extends Activity>) ((SPApp) app).getActivityPaneClass(1)).setup().get();
		idle();
		assertEquals("2025/06/01 00:00:00", sm.getUpdateTime());
		// The new service id is among the main screen's services.
		assertTrue(java.util.Arrays.asList(main.mMainServIds).contains("0004"));
		assertEquals("Museums", sm.getRootData().getItemById("0004").toString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void localeChosenIsStoredAndUsedAtTheNextStart() {
		SPConfigLocalePane locale = openTab(new Bundle(), SPPreferencePane.TABSPECT_LOCALE, SPConfigLocalePane.class).get();
		ListView list = (ListView) locale.findViewById(SPEnv.getResourceId(locale, "id", "locale_list"));
		// The third row of the locale list is the one chosen.
		View row = list.getChildAt(2);
		assertEquals("中文（台灣）", ((TextView) row.findViewById(SPEnv.getResourceId(locale, "id", "checkbox_name"))).getText().toString());
		list.performItemClick(row, 2, list.getItemIdAtPosition(2));
		idle();
		// The preference holds the row's display name, not a locale code.
		assertEquals("中文（台灣）", SPConfig.getPreferenceString(app, "pref_locale_id"));
		// Choosing a locale asks the user to restart.
		assertEquals(locale.getString(SPEnv.getResourceId(locale, "string", "need_restart")),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// the next start
		SPApp next = new com.welbedor.hipagesogo.TestApp();
		// A new application object represents the next start; attaching the current base context
		// by reflection gives it a context before onCreate, as the framework does.
		ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		next.onCreate();
		// onCreate applied the stored choice to both the default Locale and the resources'
		// configuration.
		assertEquals(Locale.TAIWAN, Locale.getDefault());
		assertEquals(Locale.TAIWAN, next.getResources().getConfiguration().locale);
		// the about page sends that language
		MainPaneTest.giveFix(app, MainPaneTest.LAT, MainPaneTest.LNG);
		Activity main = Robolectric.buildActivity((Class<? extends Activity>) next.getActivityPaneClass(1)).setup().get();
		main.findViewById(SPEnv.getResourceId(main, "id", "aboutus_btn")).performClick();
		// The about pane is built from the Intent the main pane started when its about button was
		// clicked.
		Activity about = Robolectric.buildActivity((Class<? extends Activity>) next.getActivityPaneClass(5), shadowOf(main).getNextStartedActivity()).setup().get();
		String url = shadowOf((android.webkit.WebView) about.findViewById(SPEnv.getResourceId(about, "id", "more_webview"))).getLastLoadedUrl();
		// The loaded URL carries the language as lang=zh_TW.
		assertTrue(url, url.endsWith("lang=zh_TW"));
	}

	@Test
	public void areaSelectShowsAPinPerAreaAndTheTappedOneLeadsToTheMainScreen() {
		// as the splash opens it when no area is chosen yet
		Intent intent = new Intent(app, ((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_CONFIG_AREA_SELECT_PANE));
		// The splash passes this extra when no area is chosen yet.
		intent.putExtra(SPConfigAreaSelectPane.EXTRA_BEFORE_MAIN, true);
		SPConfigAreaSelectPane area = Robolectric.buildActivity(SPConfigAreaSelectPane.class, intent).setup().get();
		idle();

		MapView map = (MapView) area.findViewById(SPEnv.getResourceId(area, "id", "area_map"));
		SPMapItemizedOverlay pins = null;
		// The area pins are the SPMapItemizedOverlay among the map's overlays.
		for (com.google.android.maps.Overlay o : map.getOverlays())
			if (o instanceof SPMapItemizedOverlay)
				pins = (SPMapItemizedOverlay) o;
		assertEquals(2, pins.size());
		View south = null;
		int titles = 0;
		// Info windows are child views of the map; only those with a non-empty title are counted,
		// and the one titled South is kept for the click below.
		for (int i = 0; i < map.getChildCount(); i++) {
			TextView title = (TextView) map.getChildAt(i).findViewById(SPEnv.getResourceId(area, "id", "info_window_title"));
			if (title.getText().length() > 0)
				titles++;
			if (title.getText().toString().equals("South"))
				south = map.getChildAt(i);
		}
		assertEquals(2, titles);

		// Tapping South stores its area name, country code and key, starts the main service pane
		// and finishes the area pane.
		south.performClick();
		assertEquals("south", SPConfig.getPreferenceString(app, "pref_area_selected"));
		assertEquals("tw", SPConfig.getPreferenceString(app, "pref_area_cctld"));
		assertEquals("south-key", SPConfig.getPreferenceString(app, "pref_area_check_no"));
		assertEquals(((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_MAIN_SERVICE_PANE).getName(),
				shadowOf(area).getNextStartedActivity().getComponent().getClassName());
		assertTrue(area.isFinishing());
	}

	/**
	 * Robolectric's own TabActivity shadow hands out a TabHost of its own that is never on screen;
	 * this one lets TabActivity use the TabHost of its content, as Android does.
	 */
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
	}
}
