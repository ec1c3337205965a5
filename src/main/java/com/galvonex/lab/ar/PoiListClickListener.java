/*
 * Opens the POI selection activity when the POI list control is tapped, but only while the POI
 * group has room. It resets SPChainState's next chain number to the context's value, then starts
 * the node activity in select mode with the POI form resource and an empty keyword list. Request
 * code 3 marks the result as a POI selection.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.SPEnv.getResourceId;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.vo.SPFilterData;

import java.util.ArrayList;

class PoiListClickListener implements OnClickListener {
    /**
     * upper caps how many children poiGroup may hold when a tap starts a selection, and poidata
     * supplies the node title shown in the opened activity.
     */
    PoiListClickListener(SPCustTableAdapter parent, ViewGroup poiGroup, int upper, SPFilterData poidata) {
        this.adapter = parent;
        this.poiGroup = poiGroup;
        this.upper = upper;
        data = poidata;
    }

    /**
     * A tap starts a selection only when the group's child count is at most upper. With upper 3, a
     * group of 3 children opens the activity and a group of 4 ignores the tap.
     */
    public void onClick(View v) {
        // only while the group holds no more than upper children
        if (poiGroup.getChildCount() <= upper) {
            // empty node values
            ArrayList<String> keywords = new ArrayList<String>();
            
            // reset next chainno
            SPChainState.getInstance().setNext(adapter.mContext.mChainNextNo);
            
            // start activity select mode
            final Intent intent = new Intent(adapter.mContext, ((SPApp)adapter.mContext.getApplication()).getActivityPaneClass(2));
            intent.putExtra("nodetitle", data.getName());
            // nodepath is the resource id of the raw form_poi resource. nodecode 1 and nodefinish
            // true go with it, and nodevalues is the empty keyword list built above.
            intent.putExtra("nodepath", getResourceId(adapter.mContext, "raw", "form_poi"));
            intent.putExtra("nodecode", 1);
            intent.putExtra("nodefinish", true);
            intent.putStringArrayListExtra("nodevalues", keywords);
            adapter.mContext.startActivityForResult(intent, 3);
        }
    }

    final SPCustTableAdapter adapter;
    private final ViewGroup poiGroup;
    private final int upper;
    private final SPFilterData data;
}
