package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/**
 * Shares textures across the library by key, so sprites of the same image use one GL texture.
 */
public class TextureManager {
    private static final String LOG_TAG = "OffersTextureManager";

    private static TextureManager ourInstance = new TextureManager();
    private final HashMap<String, Texture> textures;

    private TextureManager() {
        textures = new HashMap<String, Texture>(8);
    }

    public static TextureManager getInstance() {
        return ourInstance;
    }

    public synchronized Texture textureForKey(String key) {
        // check the key is valid
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to retrieve texture with invalid key from texture manager");
        }

        return textures.get(key);
    }

    /**
     * A texture stored under an existing key replaces the old entry, which is not deleted.
     */
    public synchronized void addTextureForKey(Texture texture, String key) {
        // check the texture and the key are valid
        if (texture == null) {
            throw new IllegalArgumentException("Trying to add invalid texture to texture manager");
        }

        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add texture with invalid key to texture manager");
        }

        textures.put(key, texture);
    }

    /**
     * Deletes every cached texture's GL name and empties the cache.
     */
    public synchronized void removeAllTextures() {
        OffersLog.d(LOG_TAG, "Removing " + textures.size() + " textures");

        for (Texture texture : textures.values()) {
            texture.delete();
        }
        textures.clear();
    }
}
