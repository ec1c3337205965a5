package com.galvonex.lab.ar.graphic;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * Translucent GL surface laid over the camera preview. It renders only when asked through
 * requestRender(), so the renderer's owner decides when a frame is drawn.
 */
public class SPGraphicView extends GLSurfaceView {

    public SPGraphicView(Context context, GLSurfaceView.Renderer renderer) {
        super(context);

        // An alpha channel and a depth buffer; cleared to alpha 0, the camera shows through.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // Above the camera's surface, below the window's own views.
        setZOrderMediaOverlay(true);

        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
