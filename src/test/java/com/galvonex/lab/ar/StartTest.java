/*
 * Checks application start under two setups. With a plain Application runner, the app's own SPApp
 * is built by hand and its onCreate must throw the auth-failed message. Under the default runner,
 * the application has already started and left SPEnv authorised, with config and paths set.
 */
package com.galvonex.lab.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	@Config(application = Application.class)
	public void shippedAppStopsAtTheLicenceCheck() {
		Context base = RuntimeEnvironment.getApplication();
		com.welbedor.hipagesogo.SPApp app = new com.welbedor.hipagesogo.SPApp();
		// Attaching the base context by reflection gives the app a context before onCreate, as the
		// framework does.
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, base));
		try {
			app.onCreate();
			fail("an unlicensed start must stop");
		} catch (RuntimeException e) {
			// The exception message must equal the runtime_auth_failed string, looked up by name.
			assertEquals(base.getString(base.getResources().getIdentifier("runtime_auth_failed", "string", base.getPackageName())), e.getMessage());
		}
	}

	@Test
	public void initCompletesBehindTheCheck() {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(SPEnv.getInstance().isAuthorized());
		assertTrue(SPEnv.getInstance().getGlobalConfig().length() > 0);
		assertEquals(app.getFilesDir().getPath(), SPEnv.APP_DATA_FILES_PATH);
		assertNotNull(SPEnv.APP_TEMP_PATH);
	}
}
