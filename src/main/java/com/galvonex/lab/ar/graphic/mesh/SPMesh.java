package com.galvonex.lab.ar.graphic.mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base of the drawn shapes: a position, a turn about the Y axis in degrees, and a scale per axis
 * (1 leaves the shape's own size).
 */
public class SPMesh {

    public float x, y, z;

    public float ry;

    public float sx = 1f, sy = 1f, sz = 1f;

    /**
     * Copies the values into a direct buffer in native byte order, as GL's pointer calls need.
     */
    public static FloatBuffer makeFloatBuffer(float[] values) {
        final ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
        bb.order(ByteOrder.nativeOrder());

        final FloatBuffer fb = bb.asFloatBuffer();
        fb.put(values);
        fb.position(0);

        return fb;
    }
}
