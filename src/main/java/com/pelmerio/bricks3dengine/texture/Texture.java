/*
 * Base texture that stores a bitmap or a size plus the sampling settings, while the renderer owns
 * the GL side through the public id and needsUpdate fields. Every change of image data sets
 * needsUpdate. onDestroy deletes the GL texture and sets needsUpdate again, so a destroyed texture
 * is uploaded anew if it is rendered later. Setters return this for chaining, and subclasses use
 * the protected constructor and fields to supply their own image data and size.
 */
package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * A 2D texture from a bitmap. offset and scale transform the uv coordinates; id is the GL texture
 * name, 0 until the renderer uploads it, and needsUpdate asks for a new upload.
 */
public class Texture implements Cloneable<Texture>, EventListeners.OnDestroyListener {

    public final Vector2 offset = new Vector2();
    /**
     * Both are public and final, so callers change offset and scale in place rather than replacing
     * them; scale starts at 1, 1 and offset at 0, 0.
     */
    public final Vector2 scale = new Vector2(1, 1);
    public int id;
    /**
     * Starts true so the first render uploads the image.
     */
    public boolean needsUpdate = true;
    protected Bitmap bitmap;
    protected int width;
    protected int height;
    private Format format = Format.RGBA8;
    private Filter minFilter = Filter.LINEAR;
    private Filter magFilter = Filter.LINEAR;
    private WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
    private WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;
    private boolean flipY = true;

    /**
     * Leaves bitmap null and the size 0 for subclasses that fill in their own data.
     */
    protected Texture() {
    }

    public Texture(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    /**
     * Loads an image from the assets.
     */
    public Texture(Context context, String assetPath) {
        this(ImageUtils.getBitmapFromAsset(context, assetPath));
    }

    /**
     * Loads a drawable resource at its own pixel size.
     */
    public Texture(Context context, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        setBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId, options));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // A null bitmap gives a size of 0 x 0.
        this.width = bitmap != null ? bitmap.getWidth() : 0;
        this.height = bitmap != null ? bitmap.getHeight() : 0;
        this.needsUpdate = true;
    }

    public short getWidth() {
        return (short) width;
    }

    public short getHeight() {
        return (short) height;
    }

    public Format getFormat() {
        return format;
    }

    public Texture setFormat(Format format) {
        this.format = format;
        return this;
    }

    public Filter getMinFilter() {
        return minFilter;
    }

    public Texture setMinFilter(Filter minFilter) {
        this.minFilter = minFilter;
        return this;
    }

    public Filter getMagFilter() {
        return magFilter;
    }

    public Texture setMagFilter(Filter magFilter) {
        this.magFilter = magFilter;
        return this;
    }

    /**
     * Sets both the min and the mag filter.
     */
    public Texture setFilter(Filter filter) {
        this.minFilter = filter;
        this.magFilter = filter;
        return this;
    }

    public WrapMode getWrapModeS() {
        return wrapModeS;
    }

    public Texture setWrapModeS(WrapMode wrapModeS) {
        this.wrapModeS = wrapModeS;
        return this;
    }

    public WrapMode getWrapModeT() {
        return wrapModeT;
    }

    public Texture setWrapModeT(WrapMode wrapModeT) {
        this.wrapModeT = wrapModeT;
        return this;
    }

    /**
     * Sets the wrap mode of both axes.
     */
    public Texture setWrapMode(WrapMode wrapMode) {
        this.wrapModeS = wrapMode;
        this.wrapModeT = wrapMode;
        return this;
    }

    public boolean isFlipY() {
        return flipY;
    }

    public Texture setFlipY(boolean flipY) {
        this.flipY = flipY;
        return this;
    }

    /**
     * Marks the texture data as changed, so the renderer uploads it again.
     */
    public void invalidate() {
        needsUpdate = true;
    }

    /**
     * Called once per frame by the materials that use this texture; animated textures update
     * here.
     */
    public void onRender(GLRenderer renderer) {
    }

    /**
     * Copies the image (shared) and settings of source; the copy gets its own GL texture.
     */
    @Override
    public Texture copy(Texture source) {
        // Changing the bitmap's pixels shows in both textures, and id is left as it was.
        bitmap = source.bitmap;
        width = source.width;
        height = source.height;
        offset.copy(source.offset);
        scale.copy(source.scale);
        format = source.format;
        minFilter = source.minFilter;
        magFilter = source.magFilter;
        wrapModeS = source.wrapModeS;
        wrapModeT = source.wrapModeT;
        flipY = source.flipY;
        // The copy must upload for itself, since it does not take the source's GL texture.
        needsUpdate = true;
        return this;
    }

    @Override
    public Texture clone() {
        // Built from the protected constructor, so the clone is always a plain Texture with id 0,
        // even when this is a CubeTexture or DataTexture.
        return new Texture().copy(this);
    }

    /**
     * Deletes the GL texture; must run on the GL thread.
     */
    @Override
    public void onDestroy() {
        if (id != 0) {
            // glDeleteTextures takes an array, so the single name is wrapped in one.
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
            id = 0;
            // Resetting id and needsUpdate lets a later render create and upload the texture
            // again; a texture never uploaded, with id 0, is left alone.
            needsUpdate = true;
        }
    }
}
