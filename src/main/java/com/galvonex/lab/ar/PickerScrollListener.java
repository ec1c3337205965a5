/*
 * Tracks whether one picker wheel is being dragged, using that wheel's slot in the shared
 * mPickerScrolling list. When the drag ends it updates the linked wheels from the wheel's final
 * item. PickerChangedListener reads the same slot to hold back updates during a drag.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;

import kankan.wheel.widget.WheelView;

class PickerScrollListener extends SPCustomPane.SPCustTableAdapter.OnWheelScrollListener
{
	final PickerDialogRunnable owner;
	private final int index;
	private final ViewGroup pickerGroup;
	private final SPDbAdapter.PickerData pd;
	private final String qryField;
	private final int count;
	
	PickerScrollListener(PickerDialogRunnable o, SPCustomPane.SPCustTableAdapter adapter, final int _idx, ViewGroup group, SPDbAdapter.PickerData data, String s, int i)
	{
		adapter.super();
		this.owner = o;
		this.index = _idx;
		this.pickerGroup = group;
		this.pd = data;
		this.qryField = s;
		this.count = i;
	}
	
	@Override
	public void onScrollingStarted(WheelView wheel)
	{
		owner.adapter.mPickerScrolling.set(this.index, Boolean.valueOf(true));
	}
	
	@Override
	public void onScrollingFinished(WheelView wheel)
	{
		owner.adapter.mPickerScrolling.set(this.index, Boolean.valueOf(false));
		// The flag is cleared before updatePicker, so any change events on this wheel from now on
		// are no longer held back by PickerChangedListener.
		owner.adapter.updatePicker(this.pickerGroup, this.pd, wheel, this.qryField, wheel.getCurrentItem(), this.count);
	}
}
