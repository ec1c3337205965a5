/*
 * Posted from the picker dialog setup so that the context's adjustPicker call on the wheel group
 * runs after the dialog has been shown.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;

class PickerAdjustRunnable implements Runnable
{
	final PickerDialogRunnable owner;
	private final ViewGroup pickerGroup;
	
	PickerAdjustRunnable(PickerDialogRunnable o, final ViewGroup group)
	{
		this.owner = o;
		this.pickerGroup = group;
	}
	
	@Override
	public void run()
	{
		owner.adapter.mContext.adjustPicker("pickernode", pickerGroup);
	}
}
