/*
 * Tracks which query field has focus and saves a field's text when focus leaves it. On gaining
 * focus it records the field name and attaches the view to the submit control. On losing focus it
 * stores the keyword in the adapter and SPChainState, so the text is kept even if the user never
 * presses Done.
 */
package com.galvonex.lab.ar;

import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.search.SPChainState;

class FieldFocusChangeListener implements OnFocusChangeListener {
    FieldFocusChangeListener(SPCustTableAdapter parent, String qryField) {
        this.adapter = parent;
        this.qryField = qryField;
    }

    public void onFocusChange(View v, boolean hasFocus) {
        final String field = v.getTag().toString();
        
        if (hasFocus) {
            // only remember focus change
            adapter.focusField = field;
            // The submit control's tag points to the currently focused field view, so the submit
            // action can reach that field.
            adapter.mContext.mSubmit.setTag(v);
        } else {
            // remember the field that lost focus
            adapter.unfocusField = field;
            
            // set keyword value
            final String keyword = ((EditText)v).getText().toString();
            // The map update and the SPChainState write match what FieldEditorActionListener does,
            // so either path leaves the same saved state.
            adapter.mKeywords.put(field, keyword);
            
            // save keywords into chainstate
            SPChainState.getInstance().set(adapter.mContext.mChainNo.get(field), field, keyword, true);
        }
    }

    final SPCustTableAdapter adapter;
    private final String qryField;
}
