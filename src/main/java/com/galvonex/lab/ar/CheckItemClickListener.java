/*
 * Makes a tap anywhere on a checklist row toggle that row's checkbox, and records the new checked
 * state on the shared context under the row's label.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.SPEnv.getResourceId;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;

class CheckItemClickListener implements OnItemClickListener {
    CheckItemClickListener(SPCustTableAdapter parent, String[] checkItems) {
        this.adapter = parent;
        this.checkItems = checkItems;
    }

    //---------- list click event ----------
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // performClick runs first, so the checkbox's own click handling fires and isChecked then
        // returns the toggled state, not the old one.
        final CheckBox cb = (CheckBox)v.findViewById(getResourceId(adapter.mContext, "id", "checkbox_rect"));
        cb.performClick();
        // position indexes checkItems directly, so the array must list labels in the same order as
        // the list rows.
        adapter.mContext.mCheckboxes.put(checkItems[position], cb.isChecked());
    }
    
    final SPCustTableAdapter adapter;
    private final String[] checkItems;
}
