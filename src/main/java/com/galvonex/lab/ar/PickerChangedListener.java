/*
 * Reacts to value changes on one picker wheel by asking the adapter to update the linked wheels,
 * but only for changes made while that wheel is not being dragged. Drag ends are handled by
 * PickerScrollListener.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;

import kankan.wheel.widget.WheelView;

class PickerChangedListener extends SPCustomPane.SPCustTableAdapter.OnWheelChangedListener
{
	final PickerDialogRunnable owner;
	private final ViewGroup pickerGroup;
	private final int index;
	private final SPDbAdapter.PickerData pd;
	private final String qryField;
	private final int count;
	
	PickerChangedListener(PickerDialogRunnable o, SPCustomPane.SPCustTableAdapter adapter, final ViewGroup group, int i, SPDbAdapter.PickerData data, String s, int i1)
	{
		adapter.super();
		this.owner = o;
		this.pickerGroup = group;
		this.index = i;
		this.pd = data;
		this.qryField = s;
		this.count = i1;
	}
	
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue)
	{
		// A non-null tag on the group makes the listener skip one change and then clear the tag,
		// so the next change is handled. While mPickerScrolling at this wheel's index is true, the
		// update waits for the scroll to finish.
		if (this.pickerGroup.getTag() != null)
			this.pickerGroup.setTag(null);
		else if (owner.adapter.mPickerScrolling.get(this.index) == false)
			owner.adapter.updatePicker(this.pickerGroup, this.pd, wheel, this.qryField, newValue, this.count);
	}
}
