/*
 * Saves an hour and minute picker's value to SPChainState whenever either wheel changes, unless
 * that picker is still being scrolled. HourMinuteWheelScrollListener sets the scrolling flag for
 * index j, and it commits the value itself when scrolling ends.
 */
package com.galvonex.lab.ar;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.search.SPChainState;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

class HourMinuteWheelChangedListener extends SPCustomPane.SPCustTableAdapter.OnWheelChangedListener {
    HourMinuteWheelChangedListener(SPCustTableAdapter parent, SPCustomPane.SPCustTableAdapter adapter2, int j2, NumericWheelAdapter hoursAdapter2, WheelView hoursWheel2, NumericWheelAdapter minsAdapter2, WheelView minsWheel2, String qryField) {
        // OnWheelChangedListener is an inner class of SPCustTableAdapter, so the superclass
        // constructor needs an enclosing adapter instance, given here by the qualified super call.
        parent.super();
        this.adapter = adapter2;
        this.j = j2;
        this.hoursAdapter = hoursAdapter2;
        this.hoursWheel = hoursWheel2;
        this.minsAdapter = minsAdapter2;
        this.minsWheel = minsWheel2;
        this.qryField = qryField;
    }

    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // mPickerScrolling holds one flag per picker, indexed by j. While it is true, in-between
        // values are skipped.
        if (!adapter.mPickerScrolling.get(j)) {
            final int h = Integer.parseInt(hoursAdapter.getItemText(hoursWheel.getCurrentItem()).toString());
            final int m = Integer.parseInt(minsAdapter.getItemText(minsWheel.getCurrentItem()).toString());
            // Both wheels are read again, whichever one moved, and each is padded to two digits.
            // Hour 9 and minute 5 give "0905".
            String value = String.format("%02d%02d", h, m);
            SPChainState.getInstance().set(adapter.mContext.mChainNo.get(qryField), qryField, value, true);
        }
    }

    final SPCustTableAdapter adapter;
    private final int j;
    private final NumericWheelAdapter hoursAdapter;
    private final WheelView hoursWheel;
    private final NumericWheelAdapter minsAdapter;
    private final WheelView minsWheel;
    private final String qryField;
}
