/*
 * Boots the real SPApp by hand on Robolectric's base context, then builds the package's launcher
 * activity and prints the visible text of its view tree. The app is attached and started first,
 * and the run stops with a message if its onCreate throws. Otherwise the launch intent's component
 * is loaded as a class, the activity is set up, and its decor view is walked depth first.
 */
package com.welbedor.hipagesogo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as shipped, under Robolectric, through the real Application and its LAUNCHER
 * pane, and prints what it shows. A launcher, not a test: it asserts nothing and is left out of
 * the default test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLauncher {

	@Test
	public void start() {
		Context base = RuntimeEnvironment.getApplication();
		SPApp app = new SPApp();
		// Application.attach gives the new app its base context, so context calls made inside
		// onCreate reach Robolectric's environment.
		ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
				ReflectionHelpers.ClassParameter.from(Context.class, base));
		try {
			app.onCreate();
		} catch (RuntimeException e) {
			// A failing start is reported and ends the run without failing it.
			System.out.println("The app stopped at start: " + e.getMessage());
			return;
		}
		Intent launch = base.getPackageManager().getLaunchIntentForPackage(base.getPackageName());
		Activity pane = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
		System.out.println("The app shows " + pane.getClass().getName() + ":");
		print(pane.getWindow().getDecorView());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent launch) {
		try {
			return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(View view) {
		// Returning here also skips the whole subtree, so text under an INVISIBLE or GONE parent
		// is never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only non-empty text is printed, indented under the pane's class name.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
