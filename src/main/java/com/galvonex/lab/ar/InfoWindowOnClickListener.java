package com.galvonex.lab.ar;

import android.view.View;

/**
 * Click listener for a map info window: reads the item index from the window's tag (written by
 * SPMapItemizedOverlay when the item is tapped) and hands the view and index to onClick(v, index).
 */
public abstract class InfoWindowOnClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		Object index = v.getTag();
		if (index != null) {
			onClick(v, Integer.parseInt(index.toString()));
		}
	}

	public abstract void onClick(View v, int index);
}
