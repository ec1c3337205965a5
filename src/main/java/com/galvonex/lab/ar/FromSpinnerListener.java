/*
 * Handles a new choice in the lower-bound spinner of a range filter row. It first keeps the upper
 * bound above the lower one, then writes the range as "from^to" to the shared chain state. It also
 * records both spinner positions in the adapter's mSelected map. Position 0 of the upper spinner
 * means no upper limit and is written as "*".
 */
package com.galvonex.lab.ar;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.galvonex.lab.ar.search.SPChainState;

class FromSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final SPCustomPane.SPCustTableAdapter adapter;
	
	/*
	 * constructor
	 */
	FromSpinnerListener(SPCustomPane.SPCustTableAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	public void onItemSelected(final AdapterView<?> parent, final View view, final int posFrom, final long id)
    {
		// The row holding both spinners carries a FilterViewHolder as its tag, which supplies the
		// field name, the unit suffix and the two spinners.
		final View v = (View)parent.getParent();
		final SPCustomPane.SPCustTableAdapter.FilterViewHolder vh = (SPCustomPane.SPCustTableAdapter.FilterViewHolder)v.getTag();
		final String qryField = vh.field;
		final String unit = vh.unit;
		final Spinner spinFrom = vh.from;
		final Spinner spinTo = vh.to;
		final String keyFrom = qryField + "from";
		final String keyTo = qryField + "to";
		int posTo = spinTo.getSelectedItemPosition();
		// Example: moving from to 5 while to is at 3 sets to to 6, so the range stays strictly
		// increasing; when to is at 0 the range is open and to is left alone.
		if (posTo != 0 && posFrom >= posTo)
        {
        	posTo = posFrom + 1;
        	spinTo.setSelection(posTo);
        	adapter.mSelected.put(keyTo, posTo);
        }
		// This is read after any setSelection above, and the unit text is stripped so only the
		// bare value goes into the range string.
		String valueFrom = spinFrom.getSelectedItem().toString().replace(unit, "");
    	String s;
		if (posTo == 0)
    		s = "*";
    	else
    		s = spinTo.getSelectedItem().toString().replace(unit, "");
		SPChainState.getInstance().set(adapter.mContext.mChainNo.get(qryField), qryField, valueFrom + "^" + s, true);
		adapter.mSelected.put(keyFrom, posFrom);
    }
		
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}
