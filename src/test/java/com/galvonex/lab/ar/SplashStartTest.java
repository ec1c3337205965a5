package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.vo.SPNodeData;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start from its launcher (SPSplashPane, behind the licence check) and the locale the
 * application applies at start.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

	/** Starts the launcher and waits (up to 10 s) until it has started the next pane. */
	private static Intent startSplash() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(SPSplashPane.class).setup().get();
		for (int i = 0; i < 200 && !splash.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash started no pane", next);
		return next;
	}

	/** The installed databases answer through the app's own adapter: counties, and an empty favourite table. */
	private static void assertDatabasesInstalled() {
		SPDbAdapter db = new SPDbAdapter(RuntimeEnvironment.getApplication());
		assertEquals(3, db.getCountys().getCount());
		assertEquals(0, db.getAllFavorites().getCount());
		db.close();
	}

	@Test
	public void firstStartInstallsAndOpensAreaSelectThenSecondSkipsInstallAndOpensMain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SPServiceManager.getInstance().clearRootData();
		File xml = new File(app.getFilesDir(), "QuerySetting.xml");

		// Fresh data folder: service data and both databases installed; two areas, none chosen.
		Intent next = startSplash();
		assertTrue(xml.exists());
		assertTrue(new File(app.getFilesDir(), "0001_i.png").exists());
		assertDatabasesInstalled();
		SPNodeData food = (SPNodeData) SPServiceManager.getInstance().getRootData().getItemById("0001");
		assertEquals("Food", food.getName());
		SPNodeData findFood = (SPNodeData) food.getItemById("00010002");
		assertNotNull(findFood.getItemById("keyword"));
		assertEquals(SPConfigAreaSelectPane.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(SPConfigAreaSelectPane.EXTRA_BEFORE_MAIN, false));

		// Used data folder with an area chosen: nothing installed again, the main pane opens.
		SPConfig.setPreferenceString(app, "pref_area_selected", "north");
		xml.setLastModified(1000L);
		SPServiceManager.getInstance().clearRootData();
		next = startSplash();
		assertEquals(1000L, xml.lastModified());
		assertDatabasesInstalled();
		assertEquals(com.welbedor.hipagesogo.SPMainPane.class.getName(), next.getComponent().getClassName());
		assertNotNull(SPServiceManager.getInstance().getRootData().getItemById("0003"));
	}

	@Test
	public void savedLocaleIdAppliesItsLocaleString() {
		Application app = RuntimeEnvironment.getApplication();
		String[] ids = app.getResources().getStringArray(SPEnv.getResourceId(app, "array", "locale_name_array"));
		String[] locales = app.getResources().getStringArray(SPEnv.getResourceId(app, "array", "locale_string_array"));
		Locale before = Locale.getDefault();
		try {
			SPConfig.setPreferenceString(app, "pref_locale_id", ids[2]);
			app.onCreate();

			Configuration config = app.getResources().getConfiguration();
			assertEquals(locales[2].replace('_', '-'), config.locale.toLanguageTag());
		} finally {
			Locale.setDefault(before);
		}
	}
}
