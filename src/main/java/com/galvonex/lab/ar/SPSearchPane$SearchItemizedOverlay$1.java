/*
 * Click listener that opens the POI pane for the overlay's selected index, using the overlay's
 * context as an SPSearchPane.
 */
package com.galvonex.lab.ar;

import android.view.View;

class SPSearchPane$SearchItemizedOverlay$1 implements View.OnClickListener {
	final SPSearchPane.SearchItemizedOverlay overlay;

	SPSearchPane$SearchItemizedOverlay$1(
			SPSearchPane.SearchItemizedOverlay overlay) {
		this.overlay = overlay;
	}

	@Override
	public void onClick(View view) {
		((SPSearchPane) overlay.getContext())
				.startPOIPane(overlay.getSelectedIndex());
	}
}
