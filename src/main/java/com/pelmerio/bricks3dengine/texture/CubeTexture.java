/*
 * Cube map of six bitmaps indexed by the face constants. The per-face setters all go through
 * setImage, which subclasses override to store a face another way. Texture's width and height
 * follow the last face that loaded, and every load sets needsUpdate even if the image could not be
 * read.
 */
package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ImageUtils;

/**
 * A cube map of six faces, in GL order: +X, -X, +Y, -Y, +Z, -Z. flipX mirrors the faces
 * horizontally when uploaded.
 */
public class CubeTexture extends Texture {

    /**
     * The values follow the consecutive order of the GL cube-map face targets.
     */
    public static final int POSITIVE_X = 0, NEGATIVE_X = 1, POSITIVE_Y = 2, NEGATIVE_Y = 3,
            POSITIVE_Z = 4, NEGATIVE_Z = 5;

    protected final Bitmap[] images = new Bitmap[6];
    private boolean flipX;

    public CubeTexture() {
        // Cube faces are not flipped vertically, unlike the Texture default of true.
        setFlipY(false);
    }

    public Bitmap getImage(int face) {
        return images[face];
    }

    /**
     * Loads the face from an asset.
     */
    protected void setImage(int face, Context context, String assetPath) {
        images[face] = ImageUtils.getBitmapFromAsset(context, assetPath);
        // A failed load leaves images[face] null and the size as it was.
        if (images[face] != null) {
            width = images[face].getWidth();
            height = images[face].getHeight();
        }
        needsUpdate = true;
    }

    public void setImagePositiveX(Context context, String assetPath) {
        setImage(POSITIVE_X, context, assetPath);
    }

    public void setImageNegativeX(Context context, String assetPath) {
        setImage(NEGATIVE_X, context, assetPath);
    }

    public void setImagePositiveY(Context context, String assetPath) {
        setImage(POSITIVE_Y, context, assetPath);
    }

    public void setImageNegativeY(Context context, String assetPath) {
        setImage(NEGATIVE_Y, context, assetPath);
    }

    public void setImagePositiveZ(Context context, String assetPath) {
        setImage(POSITIVE_Z, context, assetPath);
    }

    public void setImageNegativeZ(Context context, String assetPath) {
        setImage(NEGATIVE_Z, context, assetPath);
    }

    public boolean isFlipX() {
        return flipX;
    }

    public CubeTexture setFlipX(boolean flipX) {
        this.flipX = flipX;
        return this;
    }
}
