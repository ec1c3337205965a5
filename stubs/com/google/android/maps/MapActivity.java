// Stand-in for the Google Maps v1 add-on (com.google.android.maps), written for this project:
// the add-on is not served from any repository. Only the members the project calls.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base of the activities that show a MapView.
 */
public abstract class MapActivity extends Activity {

	public MapActivity() {
	}

	/** Whether the activity shows route information (the add-on's terms asked for it). */
	protected abstract boolean isRouteDisplayed();
}
