package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		StubServer.start(StubServer.DEFAULT_PORT);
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
	public void tabsShownAreTheEnabledOnesAndTabCurrentPicksOne() {
		Bundle extras = new Bundle();
		extras.putString(SPPreferencePane.TAB_CURRENT, SPPreferencePane.TABSPECT_UPDATE);
		SPPreferencePane pane = Robolectric.buildActivity(SPPreferencePane.class, locationButtonIntent(extras)).setup().get();
		idle();

		ShadowTabHost host = shadowOf(pane.getTabHost());
		assertSame(pane.getTabHost(), pane.findViewById(android.R.id.tabhost));
		// search, favourites, social; no C2DM (config_c2dm_setting_enabled is false); update, locale
		for (String tag : new String[] { "search", "favorite", "social", "update", "locale" })
			assertNotNull(tag, host.getSpecByTag(tag));
		assertNull(host.getSpecByTag(SPPreferencePane.TABSPECT_C2DM));
		assertEquals(SPPreferencePane.TABSPECT_UPDATE, pane.getTabHost().getCurrentTabTag());
		assertEquals(SPConfigUpdatePane.class.getName(),
				shadowOf(host.getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
	}

	/**
	 * Robolectric's own TabActivity shadow hands out a TabHost of its own that is never on screen;
	 * this one lets TabActivity use the TabHost of its content, as Android does.
	 */
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
	}
}
