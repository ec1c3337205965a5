package com.welbedor.hipagesogo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

/**
 * The application under test: the real one, begun behind the licence check. It marks the package
 * debuggable through Robolectric's package manager, the way a debug build is, before the real
 * onCreate runs (debug builds are authorised by SPEnv itself).
 */
public class TestApp extends SPApp {

	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		super.onCreate();
	}
}
