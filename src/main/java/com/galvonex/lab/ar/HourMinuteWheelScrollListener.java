/*
 * Flags an hour and minute picker as scrolling while either wheel is in motion, and writes the
 * final time to SPChainState once it stops. HourMinuteWheelChangedListener checks the same flag at
 * index j, so values seen during a scroll are ignored and only the settled value is saved.
 */
package com.galvonex.lab.ar;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.search.SPChainState;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

class HourMinuteWheelScrollListener extends SPCustomPane.SPCustTableAdapter.OnWheelScrollListener {
    HourMinuteWheelScrollListener(SPCustTableAdapter parent, SPCustomPane.SPCustTableAdapter adapter2, int j2, NumericWheelAdapter hoursAdapter2, WheelView hoursWheel2, NumericWheelAdapter minsAdapter2, WheelView minsWheel2, String qryField) {
        parent.super();
        this.adapter = adapter2;
        this.j = j2;
        this.hoursAdapter = hoursAdapter2;
        this.hoursWheel = hoursWheel2;
        this.minsAdapter = minsAdapter2;
        this.minsWheel = minsWheel2;
        this.qryField = qryField;
    }

    public void onScrollingStarted(WheelView wheel) {
        // Setting the flag at index j makes HourMinuteWheelChangedListener skip the change events
        // fired during this scroll.
        adapter.mPickerScrolling.set(j, true);
    }

    public void onScrollingFinished(WheelView wheel) {
        // The flag is cleared before saving, so later taps or programmatic changes are saved by
        // the change listener again.
        adapter.mPickerScrolling.set(j, false);
        
        final int h = Integer.parseInt(hoursAdapter.getItemText(hoursWheel.getCurrentItem()).toString());
        final int m = Integer.parseInt(minsAdapter.getItemText(minsWheel.getCurrentItem()).toString());
        // The time is taken from each wheel's displayed text, parsed and padded to four digits, so
        // hour 13 and minute 30 give "1330".
        String value = String.format("%02d%02d", h, m);
        SPChainState.getInstance().set(adapter.mContext.mChainNo.get(qryField), qryField, value, true);
    }

    final SPCustTableAdapter adapter;
    private final int j;
    private final NumericWheelAdapter hoursAdapter;
    private final WheelView hoursWheel;
    private final NumericWheelAdapter minsAdapter;
    private final WheelView minsWheel;
    private final String qryField;
}
