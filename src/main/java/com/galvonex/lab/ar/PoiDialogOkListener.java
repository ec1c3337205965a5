/*
 * OK handler for the picker dialog. If a view in mCustSearch is tagged true, poiEditRun is posted;
 * otherwise poiAddRun is posted. Either one runs later on the group's UI queue rather than inside
 * the click.
 */
package com.galvonex.lab.ar;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

class PoiDialogOkListener implements DialogInterface.OnClickListener
{
	final PickerDialogRunnable owner;
	private final ViewGroup poiGroup;
	private final Runnable poiAddRun;
	private final Runnable poiEditRun;
	
	PoiDialogOkListener(PickerDialogRunnable o, final ViewGroup group, final Runnable runnable, final Runnable runnable1)
	{
		this.owner = o;
		this.poiGroup = group;
		this.poiAddRun = runnable;
		this.poiEditRun = runnable1;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		View view = owner.adapter.mContext.mCustSearch.findViewWithTag(true);
		poiGroup.post((view == null)? poiAddRun : poiEditRun);
	}
}
