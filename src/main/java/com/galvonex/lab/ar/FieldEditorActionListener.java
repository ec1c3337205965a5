/*
 * Commits a text field's keyword when the user presses Done or Enter. It hides the soft keyboard,
 * stores the text in the adapter's keyword map under the field name, and writes it into the shared
 * SPChainState with the field's chain number. FieldFocusChangeListener makes the same save when
 * focus leaves the field.
 */
package com.galvonex.lab.ar;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.search.SPChainState;

class FieldEditorActionListener implements OnEditorActionListener {
    FieldEditorActionListener(SPCustTableAdapter parent, String qryField) {
        this.adapter = parent;
        this.qryField = qryField;
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done arrives as an action id with a possibly null event, while a hardware Enter arrives
        // as a key event, so both are checked. An Enter press can fire for both key down and key
        // up.
        if (actionId == EditorInfo.IME_ACTION_DONE || 
                (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
            // Each field's tag holds its query field name, and that name is the key used in
            // mKeywords and mChainNo.
            final String field = v.getTag().toString();

            final InputMethodManager imm = (InputMethodManager)adapter.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

            final String keyword = v.getText().toString();
            adapter.mKeywords.put(field, keyword);
            SPChainState.getInstance().set(adapter.mContext.mChainNo.get(field), field, keyword, true);
        }
        // Returning false leaves the event unconsumed, so the default editor handling still runs
        // after the keyword is saved.
        return false;
    }

    final SPCustTableAdapter adapter;
    private final String qryField;
}
