/*
 * Marks a picker wheel as scrolling while it moves, then commits its settled position through the
 * adapter's updatePicker. PickerWheelChangedListener reads the same flag at index j to skip
 * changes during the scroll.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.SPDbAdapter.PickerData;

import kankan.wheel.widget.WheelView;

class PickerWheelScrollListener extends SPCustomPane.SPCustTableAdapter.OnWheelScrollListener {
    PickerWheelScrollListener(SPCustTableAdapter parent, SPCustomPane.SPCustTableAdapter adapter2, int j2, ViewGroup pickerGroup2, PickerData pd2, String qryField, int count) {
        parent.super();
        this.adapter = adapter2;
        this.j = j2;
        this.pickerGroup = pickerGroup2;
        this.pd = pd2;
        this.qryField = qryField;
        this.count = count;
    }

    public void onScrollingStarted(WheelView wheel) {
        // While this flag is true, change events for picker j are ignored, so updatePicker is not
        // called for every item the wheel passes.
        adapter.mPickerScrolling.set(j, true);
    }

    public void onScrollingFinished(WheelView wheel) {
        // The flag is cleared first so later single-step changes go through the change listener
        // again. The wheel's current item is then committed as the final value.
        adapter.mPickerScrolling.set(j, false);
        
        // remember value
        adapter.updatePicker(pickerGroup, pd, wheel, qryField, wheel.getCurrentItem(), count);
    }

    final SPCustTableAdapter adapter;
    private final int j;
    private final ViewGroup pickerGroup;
    private final PickerData pd;
    private final String qryField;
    private final int count;
}
