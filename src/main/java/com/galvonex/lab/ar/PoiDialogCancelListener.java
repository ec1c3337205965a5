/*
 * Cancel handler for the picker dialog; it only cancels the dialog, which stays cached in
 * mOutPickerDialog for reuse.
 */
package com.galvonex.lab.ar;

import android.content.DialogInterface;

class PoiDialogCancelListener implements DialogInterface.OnClickListener
{
	final PickerDialogRunnable owner;
	
	PoiDialogCancelListener(PickerDialogRunnable o)
	{
		this.owner = o;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		dialog.cancel();
	}
}
