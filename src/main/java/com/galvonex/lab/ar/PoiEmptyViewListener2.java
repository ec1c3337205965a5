/*
 * Matches PoiEmptyViewListener line for line. It calls addPoiEmptyView on the POI group after each
 * child is added or removed, with the listener detached during the call so the group's own changes
 * do not trigger it again.
 */
package com.galvonex.lab.ar;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.OnHierarchyChangeListener;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;

class PoiEmptyViewListener2 implements OnHierarchyChangeListener {
    PoiEmptyViewListener2(SPCustTableAdapter parent, ViewGroup poiGroup) {
        this.adapter = parent;
        this.poiGroup = poiGroup;
    }

    public void onChildViewRemoved(View parent, View child) {
        // detach while the empty view is changed so this listener is not re-entered
        poiGroup.setOnHierarchyChangeListener(null);
        // A removal passes false, and the addition handler below passes true, to addPoiEmptyView.
        adapter.mContext.addPoiEmptyView((ViewGroup)parent, false);
        poiGroup.setOnHierarchyChangeListener(this);
    }

    public void onChildViewAdded(View parent, View child) {
        poiGroup.setOnHierarchyChangeListener(null);
        // Reattaching after the call keeps the listener active for the next child change made
        // elsewhere.
        adapter.mContext.addPoiEmptyView((ViewGroup)parent, true);
        poiGroup.setOnHierarchyChangeListener(this);
    }

    final SPCustTableAdapter adapter;
    private final ViewGroup poiGroup;
}
