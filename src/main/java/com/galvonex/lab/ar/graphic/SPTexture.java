package com.galvonex.lab.ar.graphic;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * Cache of GL texture ids by key. A key can be marked invalid; it keeps its id until the next
 * addTexture for it uploads a new image.
 */
public class SPTexture {

    private Map<String, Integer> textureIds = new HashMap<String, Integer>();
    private Set<String> invalidKeys = new HashSet<String>();

    public SPTexture() {
    }

    /**
     * Forgets every key without touching GL, e.g. after the GL context was lost.
     */
    public void clearAll() {
        textureIds.clear();
        invalidKeys.clear();
    }

    public boolean hasTexture(String key) {
        return textureIds.containsKey(key);
    }

    public boolean isInvalid(String key) {
        return invalidKeys.contains(key);
    }

    /**
     * Returns 0, GL's "no texture", for an unknown key.
     */
    public int getTextureId(String key) {
        final Integer id = textureIds.get(key);

        return id == null ? 0 : id;
    }

    /**
     * Uploads the bitmap to the key's texture, generating one for a new key, and marks the key
     * valid. The bitmap is left to the caller.
     */
    public int addTexture(GL10 gl, String key, Bitmap bitmap) {
        int textureId = getTextureId(key);

        if (textureId == 0) {
            final int[] ids = new int[1];

            gl.glGenTextures(1, ids, 0);

            textureId = ids[0];
        }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

        textureIds.put(key, textureId);
        invalidKeys.remove(key);

        return textureId;
    }

    /**
     * Marks every key starting with keyPrefix invalid.
     */
    public void invalid(String keyPrefix) {
        for (String key : textureIds.keySet()) {
            if (key.startsWith(keyPrefix))
                invalidKeys.add(key);
        }
    }

    /**
     * Deletes every texture from GL. The keys stay until clearAll().
     */
    public void deleteAll(GL10 gl) {
        final ArrayList<Integer> ids = new ArrayList<Integer>(textureIds.values());
        final int size = ids.size();
        final int[] textures = new int[size];

        for (int i = 0; i < size; i++)
            textures[i] = ids.get(i);

        gl.glDeleteTextures(size, textures, 0);
    }
}
