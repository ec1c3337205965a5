/*
 * Keeps the POI group's empty-view state in step with its children by calling addPoiEmptyView
 * whenever a child is added or removed. The listener detaches itself during the call, because that
 * call can add or remove views in the same group.
 */
package com.galvonex.lab.ar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;

class PoiEmptyViewListener implements OnHierarchyChangeListener {
    PoiEmptyViewListener(SPCustTableAdapter parent, ViewGroup poiGroup) {
        this.adapter = parent;
        this.poiGroup = poiGroup;
    }

    public void onChildViewRemoved(View parent, View child) {
        // detach while the empty view is changed so this listener is not re-entered
        poiGroup.setOnHierarchyChangeListener(null);
        // false is passed after a removal and true after an addition, and addPoiEmptyView uses
        // this flag to adjust the group.
        adapter.mContext.addPoiEmptyView((ViewGroup)parent, false);
        poiGroup.setOnHierarchyChangeListener(this);
    }

    public void onChildViewAdded(View parent, View child) {
        poiGroup.setOnHierarchyChangeListener(null);
        // The listener is reattached only after addPoiEmptyView returns, so views it adds or
        // removes do not cause further calls.
        adapter.mContext.addPoiEmptyView((ViewGroup)parent, true);
        poiGroup.setOnHierarchyChangeListener(this);
    }

    final SPCustTableAdapter adapter;
    private final ViewGroup poiGroup;
}
