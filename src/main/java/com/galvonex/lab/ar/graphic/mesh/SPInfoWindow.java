package com.galvonex.lab.ar.graphic.mesh;

import android.graphics.RectF;

import java.nio.FloatBuffer;

/**
 * One info window quad: its vertices, its rectangle in frame pixels for hit tests, the frame and
 * text texture ids drawn on it, and the model matrix that places it around the viewer.
 */
public class SPInfoWindow extends SPMesh {

    private FloatBuffer verticesBuffer;
    private RectF rect = new RectF();

    private int frameTextureId;
    private int textureId;

    private float[] transformMatrix;
    private FloatBuffer transformBuffer;

    public SPInfoWindow() {
    }

    public void setVertices(float[] vertices) {
        verticesBuffer = makeFloatBuffer(vertices);
    }

    public FloatBuffer getVerticesBuffer() {
        return verticesBuffer;
    }

    public void setRect(float left, float top, float right, float bottom) {
        rect.set(left, top, right, bottom);
    }

    public RectF getRect() {
        return rect;
    }

    public void setFrameTextureId(int frameTextureId) {
        this.frameTextureId = frameTextureId;
    }

    public int getFrameTextureId() {
        return frameTextureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Keeps the column-major 4x4 matrix and a buffer copy of it for glMultMatrixf.
     */
    public void setTransformMatrix(float[] transformMatrix) {
        this.transformMatrix = transformMatrix;

        transformBuffer = makeFloatBuffer(transformMatrix);
    }

    /**
     * null until setTransformMatrix is called.
     */
    public float[] getTransformMatrix() {
        return transformMatrix;
    }

    public FloatBuffer getTransformBuffer() {
        return transformBuffer;
    }
}
