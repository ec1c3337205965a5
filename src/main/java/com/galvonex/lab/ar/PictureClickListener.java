/*
 * Shows a tapped picture thumbnail in a dialog that doubles as a delete prompt. It decodes the
 * image from its file path, shows the pixel size and file size, and builds OK and Cancel buttons.
 * OK goes to PictureDeleteClickListener, which removes the picture; Cancel goes to
 * PictureCancelClickListener.
 */
package com.galvonex.lab.ar;

import static com.galvonex.lab.ar.SPEnv.getResourceId;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.File;
import java.util.Map;

class PictureClickListener implements OnClickListener {
    /**
     * pictures is the shared picture map and key is this picture's entry in it. Both are passed on
     * to the delete handler so OK removes the right entry.
     */
    PictureClickListener(SPCustTableAdapter parent, Uri uri, File file, Map pictures, String key) {
        this.adapter = parent;
        this.fileUri = uri;
        this.file = file;
        this.pictures = pictures;
        this.key = key;
    }
    
    public void onClick(View v) {
        // dialog display image
        final View view = View.inflate(adapter.mContext, getResourceId(adapter.mContext, "layout", "picture_display"), null);
        final ImageView iv = (ImageView)view.findViewById(getResourceId(adapter.mContext, "id", "display_img"));
        final TextView tv = (TextView)view.findViewById(getResourceId(adapter.mContext, "id", "display_txt"));
        // The bitmap is decoded from fileUri's path, while the byte size below comes from file.
        // The two must point to the same image.
        final Bitmap bm = SPUtil.decodeBitmap(adapter.mContext, fileUri.getPath());
        iv.setImageBitmap(bm);
        // A 640 by 480 image is shown as "640x480" followed by SPUtil.sizeTextUnit's text for the
        // file length in parentheses.
        tv.setText(String.format("%dx%d (%s)", bm.getWidth(), bm.getHeight(), SPUtil.sizeTextUnit(file.length())));
        final AlertDialog.Builder builder = new AlertDialog.Builder(adapter.mContext);
        builder.setView(view);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // The title is the form_delete_item string, because pressing OK deletes the shown picture.
        builder.setTitle(adapter.mContext.getString(getResourceId(adapter.mContext, "string", "form_delete_item")));
        // A cancelable dialog lets the back key close it without deleting, the same as the
        // negative button.
        builder.setCancelable(true);
        // The delete handler gets this listener as its parent and reaches the adapter through it
        // to rebuild the picture row.
        builder.setPositiveButton(adapter.mContext.getString(android.R.string.ok), new PictureDeleteClickListener(this, pictures, key, file));
        builder.setNegativeButton(adapter.mContext.getString(android.R.string.cancel), new PictureCancelClickListener(this));
        final Dialog dialog = builder.create();
        dialog.show();
    }
    
    final SPCustTableAdapter adapter;
    private final Uri fileUri;
    private final File file;
    private final Map pictures;
    private final String key;
}
