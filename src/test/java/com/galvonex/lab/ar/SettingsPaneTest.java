package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;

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
import org.robolectric.shadows.ShadowTabHost;

import stubserver.StubServer;

/**
 * The settings jobs through pane 7 (SPPreferencePane) and its tabs, opened as the main screen's
 * location button opens it, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsPaneTest.ShadowRealTabActivity.class)
public class SettingsPaneTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		SPServiceManager.getInstance().clearRootData();
		SPServiceManager.getInstance().initDataFile();
		assertTrue(((SPApp) app).initDb());
		SPServiceManager.getInstance().initRootData();
	}

	/** Starts the stand-in server; other test runs on this machine may hold its port for a while. */
	private static void startServer() throws Exception {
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
		StubServer.stop();
	}

	/** The Intent the main screen's location button starts pane 7 with. */
	private Intent locationButtonIntent(Bundle extras) {
		Intent intent = new Intent(app, ((SPApp) app).getActivityPaneClass(SPApp.ACTIVITY_PREFERENCE_PANE));
		intent.putExtras(extras);
		return intent;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tabsShownAreTheEnabledOnesAndTabCurrentPicksOne() throws Exception {
		SPEnv.getInstance().getGlobalConfig().put("config_c2dm_setting_enabled", false).put("config_locale_setting_enabled", false);
		Bundle extras = new Bundle();
		extras.putString(SPPreferencePane.TAB_CURRENT, SPPreferencePane.TABSPECT_UPDATE);
		SPPreferencePane pane = Robolectric.buildActivity(SPPreferencePane.class, locationButtonIntent(extras)).setup().get();
		idle();

		ShadowTabHost host = shadowOf(pane.getTabHost());
		assertSame(pane.getTabHost(), pane.findViewById(android.R.id.tabhost));
		for (String tag : new String[] { "search", "favorite", "social", "update" })
			assertNotNull(tag, host.getSpecByTag(tag));
		assertNull(host.getSpecByTag(SPPreferencePane.TABSPECT_C2DM));
		assertNull(host.getSpecByTag(SPPreferencePane.TABSPECT_LOCALE));
		assertEquals(SPPreferencePane.TABSPECT_UPDATE, pane.getTabHost().getCurrentTabTag());
		assertEquals(SPConfigUpdatePane.class.getName(),
				shadowOf(host.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
	}

	/** Opens pane 7 as the main screen's button does and builds the tab's pane from the tab's Intent. */
	private <T extends Activity> ActivityController<T> openTab(Bundle extras, String tag, Class<T> paneClass) {
		SPPreferencePane pane = Robolectric.buildActivity(SPPreferencePane.class, locationButtonIntent(extras)).setup().get();
		Intent tabIntent = shadowOf(shadowOf(pane.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(paneClass.getName(), tabIntent.getComponent().getClassName());
		ActivityController<T> tab = Robolectric.buildActivity(paneClass, tabIntent).setup();
		idle();
		return tab;
	}

	/** Clicks the row of a settings list that shows the text. */
	private static void clickRow(Activity pane, String listId, String text) {
		ListView list = (ListView) pane.findViewById(SPEnv.getResourceId(pane, "id", listId));
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(SPEnv.getResourceId(pane, "id", "config_srch_text"))).getText().toString().equals(text)) {
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		fail("no row " + text);
	}

	@Test
	public void searchSettingsAreSavedOnPauseForTheResultPane() throws Exception {
		SPEnv.getInstance().getGlobalConfig().put("pref_search_keyword_hint_visible", true);
		ActivityController<SPConfigSearchPane> controller = openTab(new Bundle(), SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class);
		SPConfigSearchPane search = controller.get();

		((SeekBar) search.findViewById(SPEnv.getResourceId(search, "id", "search_amount"))).setProgress(5);
		((SeekBar) search.findViewById(SPEnv.getResourceId(search, "id", "search_range"))).setProgress(15);
		assertEquals(" 15", ((TextView) search.findViewById(SPEnv.getResourceId(search, "id", "search_amountview"))).getText().toString());
		assertEquals(" 2.0", ((TextView) search.findViewById(SPEnv.getResourceId(search, "id", "search_rangeview"))).getText().toString());
		clickRow(search, "search_type", search.getString(SPEnv.getResourceId(search, "string", "search_type_3")));
		clickRow(search, "search_alert_hint", search.getString(SPEnv.getResourceId(search, "string", "search_result_alert")));
		clickRow(search, "search_alert_hint", search.getString(SPEnv.getResourceId(search, "string", "search_keyword_hint")));
		controller.pause();

		// what SPSearchPane and SPNearbySearch read for the next search
		assertEquals(SPConfig.PREF_SEARCH_TYPE_MAP, SPConfig.getPreferenceInt(app, "pref_search_type"));
		assertEquals(15, SPConfig.getPreferenceInt(app, "pref_search_amount"));
		assertEquals(2.0f, SPConfig.getPreferenceFloat(app, "pref_search_range"), 0.001f);
		assertFalse(SPConfig.getPreferenceBoolean(app, "pref_search_result_alert", true));
		assertTrue(SPConfig.getPreferenceBoolean(app, "pref_search_keyword_hint", false));

		// opened again, the pane shows the saved result view
		search = openTab(new Bundle(), SPPreferencePane.TABSPECT_SEARCH, SPConfigSearchPane.class).get();
		ListView types = (ListView) search.findViewById(SPEnv.getResourceId(search, "id", "search_type"));
		View mapRow = types.getChildAt(types.getChildCount() - 1);
		assertEquals("Map", ((TextView) mapRow.findViewById(SPEnv.getResourceId(search, "id", "config_srch_text"))).getText().toString());
		assertTrue(((CheckBox) mapRow.findViewById(SPEnv.getResourceId(search, "id", "config_srch_box"))).isChecked());
	}

	/**
	 * Robolectric's own TabActivity shadow hands out a TabHost of its own that is never on screen;
	 * this one lets TabActivity use the TabHost of its content, as Android does.
	 */
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
	}
}
