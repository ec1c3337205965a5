/*
 * Opens a system chooser for picking an image from any app that can supply openable image content.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.SPEnv.getResourceId;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;

// pick image
class PickImageClickListener implements OnClickListener {
    PickImageClickListener(SPCustTableAdapter parent) {
        this.adapter = parent;
    }

    public void onClick(View v) {
            // CATEGORY_OPENABLE limits the offer to content that can be opened as a stream. The
            // chooser's title comes from the form_choose_item string resource, and request code 1
            // marks the result as a picked image.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            adapter.mContext.startActivityForResult(Intent.createChooser(intent, 
                    adapter.mContext.getString(getResourceId(adapter.mContext, "string", "form_choose_item"))), 
                    1);
    }

    final SPCustTableAdapter adapter;
}
