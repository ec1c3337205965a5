/*
 * A task that clears the adapter's focus marker when it runs.
 */
package com.galvonex.lab.ar;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;

class ClearFocusRunnable implements Runnable {
    ClearFocusRunnable(SPCustTableAdapter parent, String qryField) {
        this.adapter = parent;
        this.qryField = qryField;
    }

    public void run() {
        // FieldFocusChangeListener sets focusField to a field's tag when that field gains focus;
        // this puts it back to an empty string.
        adapter.focusField = "";
    }

    final SPCustTableAdapter adapter;
    private final String qryField;
}
