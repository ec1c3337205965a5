/*
 * Handles the negative button of the picture dialog by cancelling it.
 */
package com.galvonex.lab.ar;

import android.content.DialogInterface;

class PictureCancelClickListener implements DialogInterface.OnClickListener {
    PictureCancelClickListener(PictureClickListener parent) {
        this.parent = parent;
    }
    
    public void onClick(DialogInterface dialog, int id) {
        // cancel dismisses the dialog and runs its cancel listener if one is set, so the picture
        // is kept.
        dialog.cancel();
    }
    
    @SuppressWarnings("unused")
    final PictureClickListener parent;
}
