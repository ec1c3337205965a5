/*
 * Handles a choice in an option spinner. The field name comes from the parent view's tag and the
 * mSelected key from the spinner's tag. The shown label is mapped to its stored value through the
 * field's SPOptionData, and that value is written to the shared chain state.
 */
package com.galvonex.lab.ar;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.vo.SPOptionData;

class OptionSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final SPCustomPane.SPCustTableAdapter adapter;
	
	/*
	 * constructor
	 */
	OptionSpinnerListener(SPCustomPane.SPCustTableAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	public void onItemSelected(final AdapterView<?> parent, final View _view, final int _pos, final long id)
    {
		final Spinner spinner = (Spinner)parent;
		spinner.getAdapter();
		final View v = (View)spinner.getParent();
    	final String qryField = v.getTag().toString();
    	final String key = spinner.getTag().toString();
    	SPOptionData data = (SPOptionData)adapter.mContext.mCustNode.getItemById(qryField);
    	String selected = spinner.getSelectedItem().toString();
    	// The localized "not required" label is replaced by SPOptionData.PSEUDO_NAME so it can be
    	// looked up in getSelects like any other option.
    	if (selected.equals(adapter.mContext.getString(SPEnv.getResourceId(adapter.mContext, "string", "form_option_not_required_text"))))
    		selected = SPOptionData.PSEUDO_NAME;
    	SPChainState.getInstance().set(adapter.mContext.mChainNo.get(qryField), qryField, (String)data.getSelects().get(selected), true);
    	adapter.mSelected.put(key, _pos);
    }
		
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
