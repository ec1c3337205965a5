/*
 * Counterpart of FromSpinnerListener for the upper-bound spinner. It moves the lower bound below a
 * new upper bound. It writes "from^to" to the shared chain state, or "from^*" when position 0, the
 * open entry, is chosen. It saves both positions in mSelected under the field name plus "from" or
 * "to".
 */
package com.galvonex.lab.ar;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galvonex.lab.ar.search.SPChainState;

class ToSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final SPCustomPane.SPCustTableAdapter adapter;
	
	/*
	 * constructor
	 */
	ToSpinnerListener(SPCustomPane.SPCustTableAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	public void onItemSelected(AdapterView<?> parent, View view, int posTo, long id)
    {
		final View v = (View)parent.getParent();
		final SPCustomPane.SPCustTableAdapter.FilterViewHolder vh = (SPCustomPane.SPCustTableAdapter.FilterViewHolder)v.getTag();
		final String qryField = vh.field;
		final String unit = vh.unit;
		final Spinner spinFrom = vh.from;
		final Spinner spinTo = vh.to;
		final String keyFrom = qryField + "from";
		final String keyTo = qryField + "to";
		int posFrom = spinFrom.getSelectedItemPosition();
		// Example: setting to to 2 while from is at 4 moves from to 1; choosing 0 leaves from
		// unchanged because the range is then open.
		if (posTo != 0 && posFrom >= posTo)
    	{
    		posFrom = posTo - 1;
    		spinFrom.setSelection(posFrom);
    		adapter.mSelected.put(keyFrom, posFrom);
    	}
		// This is read after any setSelection above, so the adjusted lower value goes into the
		// range string.
		String valueFrom = spinFrom.getSelectedItem().toString().replace(unit, "");
    	String s;
		if (posTo == 0)
    		s = "*";
    	else
    		s = spinTo.getSelectedItem().toString().replace(unit, "");
		SPChainState.getInstance().set(adapter.mContext.mChainNo.get(qryField), qryField, valueFrom + "^" + s, true);
		adapter.mSelected.put(keyTo, posTo);
    }

	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
