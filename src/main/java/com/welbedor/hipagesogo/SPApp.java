/*
 * Runs the base application setup, then registers this app's pane classes for slots 1, 4 and the
 * C2DM config slot. It also supplies an AR display configuration with a fixed minimum zoom, radar
 * sweep and pointer zoom, plus label rectangles placed at pixel offsets converted by SPUtil.
 */
package com.welbedor.hipagesogo;

import android.graphics.Rect;

import com.galvonex.lab.ar.SPConfiguration;
import com.galvonex.lab.ar.sys.SPUtil;

public class SPApp extends com.galvonex.lab.ar.SPApp {
	
	public void onCreate() {
		super.onCreate();

		// Set custom activity pane class...
		setActivityPaneClass(1, SPMainPane.class);
		setActivityPaneClass(4, SPPOIBasicInfoPane.class);
		setActivityPaneClass(ACTIVITY_CONFIG_C2DM_PANE, com.galvonex.lab.ar.c2dm.SPConfigC2DMPane.class);
	}

	@Override
	public SPConfiguration getArDisplayConfiguration() {
		// Builds a new anonymous configuration on each call. Its radar and pointer rectangles are
		// null, yet their sweep angle and zoom values are still given.
		return new SPConfiguration() {
			@Override
			public Rect getFrameRect() {
				return new Rect(0, 0, -1, -1);
			}

			@Override
			public float getMinZoom() {
				return 0.75f;
			}

			@Override
			public Rect getRadarRect() {
				return null;
			}

			@Override
			public int getRadarFanSweepAngle() {
				return 60;
			}

			@Override
			public Rect getTargetDistanceRect() {
				// The distance label sits 180 units down and the name label 140, both passed
				// through SPUtil.convert2Pixel.
				return new Rect(0, SPUtil.convert2Pixel(180), -1, -2);
			}

			@Override
			public Rect getTargetNameRect() {
				return new Rect(0, SPUtil.convert2Pixel(140), -1, -2);
			}

			@Override
			public Rect getPointerRect() {
				return null;
			}
			
			@Override
			public float getPointerZoom() {
				return 1.5f;
			}

		};
	}
}
