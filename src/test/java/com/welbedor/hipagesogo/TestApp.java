package com.welbedor.hipagesogo;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;

import com.galvonex.lab.ar.SPServiceManager;

/**
 * The application under test: the real one, begun behind the licence check. It marks the package
 * debuggable through Robolectric's package manager, the way a debug build is, before the real
 * onCreate runs (debug builds are authorised by SPEnv itself). The app's singletons outlive a
 * test under Robolectric, so the service data read by an earlier test is dropped, as a new
 * process would start without it.
 */
public class TestApp extends SPApp {

	@Override
	public void onCreate() {
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		super.onCreate();
		SPServiceManager.getInstance().clearRootData();
	}
}
