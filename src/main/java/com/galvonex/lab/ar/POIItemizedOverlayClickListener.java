/*
 * Handles a tap on a POI overlay by reading "detail_flag" from the hosting SPPOIBasicInfoPane's
 * current result. Only when that flag is 1 does it start the activity class that SPApp returns for
 * index 5, passing the search and moreurl flags and the POI name as the title.
 */
package com.galvonex.lab.ar;

import android.content.Intent;
import android.view.View;

class POIItemizedOverlayClickListener implements View.OnClickListener 
{
	/** Member variables. */
	final SPPOIBasicInfoPane.POIItemizedOverlay overlay;

	POIItemizedOverlayClickListener(SPPOIBasicInfoPane.POIItemizedOverlay overlay) 
	{
		this.overlay = overlay;
	}

	@Override
	public void onClick(View v) 
	{
		Intent intent;
		SPPOIBasicInfoPane  parent = (SPPOIBasicInfoPane)overlay.getContext();
		overlay.mMoreFlag	= parent.mResult.optInt("detail_flag");
		if ( overlay.mMoreFlag == 1 )
		{
			intent = new Intent(parent, ((SPApp)((SPPOIBasicInfoPane)overlay.getContext()).getApplication()).getActivityPaneClass(5));
			intent.putExtra("moreurl", true);
			intent.putExtra("search", true);
			intent.putExtra("title", parent.mInfoName);
			parent.startActivity(intent);
		}
	}
}
