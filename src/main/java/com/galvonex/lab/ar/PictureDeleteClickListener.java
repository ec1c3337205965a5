/*
 * Deletes a picture after the user confirms in the picture dialog. It removes the map entry,
 * deletes the cached file and takes the image out of its table row. It then puts the group's empty
 * child view back in the row so a new picture can be added.
 */
package com.galvonex.lab.ar;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TableRow;

import java.io.File;
import java.util.Map;

class PictureDeleteClickListener implements DialogInterface.OnClickListener {
    PictureDeleteClickListener(PictureClickListener parent, Map pictures, String key, File file) {
        this.parent = parent;
        this.pictures = pictures;
        this.key = key;
        this.file = file;
    }

    /**
     * The map entry and cache file are removed before the views are touched, so the stored data no
     * longer lists the picture when the row is rebuilt.
     */
    public void onClick(DialogInterface dialog, int id) {
        // remove from pictures
        pictures.remove(key);
        
        // delete cache file
        file.delete();
        
        // delete ImageView of this group
        final TableRow row = (TableRow)parent.adapter.mContext.mCustSearch.findViewById(parent.adapter.mContext.mPicGroupPos + 1000);
        // Picture rows are found by view id mPicGroupPos plus 1000, so group 2 is row 1002. The
        // image is assumed to be the row's first child.
        row.removeView(row.getChildAt(0));
        
        // gc release
        System.gc();
        
        // add the group's empty child view back
        final View imageButton = parent.adapter.mContext.mCustTableAdapter.getChildView(parent.adapter.mContext.mPicGroupPos, 0);
        // getChildView with child index 0 builds a fresh empty child view for the group, which
        // takes the removed image's place in the row.
        row.addView(imageButton);
    }

    final PictureClickListener parent;
    private final Map pictures;
    private final String key;
    private final File file;
}
