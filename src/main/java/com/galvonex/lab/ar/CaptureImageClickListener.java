/*
 * Starts the camera app and asks it to write the photo to a fixed temporary file, so the result
 * handler can read the image from a known path.
 */
package com.galvonex.lab.ar;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;

import java.io.File;

// capture image
class CaptureImageClickListener implements OnClickListener {
    CaptureImageClickListener(SPCustTableAdapter parent) {
        this.adapter = parent;
    }

    public void onClick(View v) {
        Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Every capture targets the same _camera.jpg under SPEnv.APP_TEMP_PATH, so a new photo
        // overwrites the previous one. Request code 0 keeps this result apart from image pick (1),
        // address search (2) and POI select (3).
        intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SPEnv.APP_TEMP_PATH+File.separator+"_camera.jpg")));
        adapter.mContext.startActivityForResult(intent2, 0);
    }

    final SPCustTableAdapter adapter;
}
