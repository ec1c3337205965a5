/*
 * Sends a picker wheel's new position to the adapter's updatePicker, but only when the picker at
 * index j is not being scrolled. PickerWheelScrollListener sets that flag and commits the final
 * position when scrolling stops.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.SPDbAdapter.PickerData;

import kankan.wheel.widget.WheelView;

class PickerWheelChangedListener extends SPCustomPane.SPCustTableAdapter.OnWheelChangedListener {
    PickerWheelChangedListener(SPCustTableAdapter parent, SPCustomPane.SPCustTableAdapter adapter2, int j2, ViewGroup pickerGroup2, PickerData pd2, String qryField, int count) {
        // The qualified super call supplies the enclosing adapter that the inner
        // OnWheelChangedListener base class requires.
        parent.super();
        this.adapter = adapter2;
        this.j = j2;
        this.pickerGroup = pickerGroup2;
        this.pd = pd2;
        this.qryField = qryField;
        this.count = count;
    }

    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // ignore changes while the wheel is being scrolled
        if (!adapter.mPickerScrolling.get(j)) {
            // newValue is the wheel's new item index. pickerGroup, pd and count are passed through
            // unchanged for updatePicker to use.
            adapter.updatePicker(pickerGroup, pd, wheel, qryField, newValue, count);
        }
    }

    final SPCustTableAdapter adapter;
    private final int j;
    private final ViewGroup pickerGroup;
    private final PickerData pd;
    private final String qryField;
    private final int count;
}
