package com.galvonex.lab.ar.graphic.mesh;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Flat grid of lines in the mesh's X-Y plane, centred on the origin: divisions cells across the
 * width (along X) and the depth (along Y), every length multiplied by scale.
 */
public class SPGrid extends SPMesh {

    private FloatBuffer verticesBuffer;
    private int vertexCount;

    private float red = 1f, green = 1f, blue = 1f, alpha = 1f;

    public SPGrid(float width, float depth, int divisions, float scale) {
        final float halfWidth = width * scale / 2f, halfDepth = depth * scale / 2f;
        final float stepX = width * scale / divisions, stepY = depth * scale / divisions;

        // divisions + 1 lines each way, two points of three floats per line.
        vertexCount = (divisions + 1) * 2 * 2;

        final float[] vertices = new float[vertexCount * 3];

        int n = 0;

        for (int i = 0; i <= divisions; i++) {
            // Line along Y at this X
            final float lineX = -halfWidth + i * stepX;

            vertices[n++] = lineX;
            vertices[n++] = -halfDepth;
            vertices[n++] = 0f;
            vertices[n++] = lineX;
            vertices[n++] = halfDepth;
            vertices[n++] = 0f;

            // Line along X at this Y
            final float lineY = -halfDepth + i * stepY;

            vertices[n++] = -halfWidth;
            vertices[n++] = lineY;
            vertices[n++] = 0f;
            vertices[n++] = halfWidth;
            vertices[n++] = lineY;
            vertices[n++] = 0f;
        }

        verticesBuffer = makeFloatBuffer(vertices);
    }

    public void setColor(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Draws the lines at (x, y, z), turned by ry and scaled by sx, sy, sz. The caller's blend,
     * cull and depth settings apply.
     */
    public void draw(GL10 gl) {
        gl.glPushMatrix();

        gl.glTranslatef(x, y, z);
        gl.glRotatef(ry, 0f, 1f, 0f);
        gl.glScalef(sx, sy, sz);

        gl.glColor4f(red, green, blue, alpha);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, verticesBuffer);
        gl.glDrawArrays(GL10.GL_LINES, 0, vertexCount);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glPopMatrix();
    }
}
