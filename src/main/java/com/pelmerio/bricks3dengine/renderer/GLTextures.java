/*
 * Creates GL texture objects, uploads texture images to them and binds them to texture units, and
 * hands each sampler uniform of the program in use the next free unit. bindTexture is the entry
 * point during drawing: an ordinary texture with no GL id or with needsUpdate set goes through
 * uploadTexture, which leaves it bound; a render target is only bound, after its framebuffer is
 * created if it has no id. uploadTexture picks its upload path by the texture's type and clears
 * needsUpdate afterwards. copyTexture builds a new texture from the colour buffer of the
 * framebuffer bound at the time.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;

import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.nio.ByteBuffer;

/**
 * Uploads and binds textures, and hands out the texture units of the program in use.
 */
public class GLTextures {

    /**
     * GL_ETC1_RGB8_OES, the format of compressed cube faces.
     */
    private static final int ETC1_RGB8 = 0x8D64;

    /**
     * Count of units handed out since the last reset; the next unit equals this count.
     */
    private int textureUnitCount = 0;

    /**
     * Frees the texture units, when another program is used.
     */
    public void resetTextureUnits() {
        textureUnitCount = 0;
    }

    /**
     * Takes the next free texture unit for the sampler uniform at location and returns it.
     */
    public int setTextureUnit(int location, String name) {
        // Units are handed out in call order, e.g. the third sampler set after a reset gets unit
        // 2.
        int unit = textureUnitCount++;
        GLES20.glUniform1i(location, unit);
        return unit;
    }

    /**
     * Binds the texture to the unit, uploading its image first when it has none yet or it
     * changed. A render target is bound with what was last drawn into it.
     */
    public static void bindTexture(Texture texture, int unit) {
        // A render target's texture is filled by drawing into it, so it is never uploaded here.
        if (texture instanceof RenderTarget) {
            RenderTarget renderTarget = (RenderTarget) texture;
            if (renderTarget.id == 0) {
                // Creating the framebuffer binds it; the bound one is put back.
                int[] bound = new int[1];
                GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
                // Restoring the saved binding afterwards keeps the draw into the current
                // framebuffer going.
                renderTarget.bind();
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
            }
        } else if (texture.id == 0 || texture.needsUpdate) {
            uploadTexture(texture, unit);
            // uploadTexture has already left the texture bound to this unit, so the bind below is
            // not repeated.
            return;
        }
        // Units are offsets from GL_TEXTURE0, e.g. unit 2 selects GL_TEXTURE2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(texture instanceof CubeTexture ? GLES20.GL_TEXTURE_CUBE_MAP : GLES20.GL_TEXTURE_2D, texture.id);
    }

    /**
     * Uploads the texture's image (the six faces of a cube texture, the pixels of a data
     * texture) to its GL texture, created on the first upload, and leaves it bound to the unit.
     * A texture without an image gets empty storage of its size, to be drawn into.
     */
    public static void uploadTexture(Texture texture, int unit) {
        boolean cube = texture instanceof CubeTexture;
        int target = cube ? GLES20.GL_TEXTURE_CUBE_MAP : GLES20.GL_TEXTURE_2D;
        // Id 0 means no GL texture exists yet; later uploads reuse the id.
        if (texture.id == 0) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            texture.id = ids[0];
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture.id);
        // Filter and wrap parameters are sent again on every upload, so changes to them take
        // effect with needsUpdate.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, texture.getMinFilter().glValue);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, texture.getMagFilter().glValue);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, texture.getWrapModeS().glValue);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, texture.getWrapModeT().glValue);
        int width = texture.getWidth(), height = texture.getHeight();
        if (texture instanceof CompressedCubeTexture) {
            for (int face = 0; face < 6; face++) {
                ByteBuffer data = ((CompressedCubeTexture) texture).getData(face);
                // Faces follow the GL enum order from POSITIVE_X, so the face index 0–5 is added
                // to it.
                GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, ETC1_RGB8,
                        width, height, 0, data.remaining(), data);
            }
        } else if (cube) {
            CubeTexture cubeTexture = (CubeTexture) texture;
            for (int face = 0; face < 6; face++) {
                Bitmap image = cubeTexture.getImage(face);
                // A face with no image is left without storage.
                if (image == null) continue;
                upload(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, image, cubeTexture.isFlipX() ? -1 : 1,
                        texture.isFlipY() ? -1 : 1);
            }
        } else if (texture instanceof DataTexture) {
            int format = texture.getFormat() == Format.RGB8 ? GLES20.GL_RGB : GLES20.GL_RGBA;
            // With alignment 1, rows are read tightly packed, e.g. a 5-pixel RGB8 row is 15 bytes
            // rather than the 16 the default alignment of 4 would expect.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(target, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE,
                    ((DataTexture) texture).getData().rewind());
        } else if (texture.getBitmap() != null) {
            upload(target, texture.getBitmap(), 1, texture.isFlipY() ? -1 : 1);
        } else if (texture instanceof DepthTexture) {
            // On GLES3 a sized 24-bit depth format is requested; otherwise the unsized depth
            // format is used.
            GLES20.glTexImage2D(target, 0, GLCapabilities.supportsGLES3 ? GLES30.GL_DEPTH_COMPONENT24 : GLES20.GL_DEPTH_COMPONENT,
                    width, height, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_INT, null);
        } else {
            GLES20.glTexImage2D(target, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        // Only the two non-mipmap filters skip mipmap generation; any other minification filter
        // samples levels built from level 0.
        if (texture.getMinFilter() != Filter.NEAREST && texture.getMinFilter() != Filter.LINEAR) {
            GLES20.glGenerateMipmap(target);
        }
        texture.needsUpdate = false;
    }

    /**
     * Uploads the bitmap mirrored by the signs of scaleX and scaleY.
     */
    private static void upload(int target, Bitmap bitmap, int scaleX, int scaleY) {
        Bitmap image = bitmap;
        if (scaleX < 0 || scaleY < 0) {
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY);
            // A mirrored copy is made, so the caller's bitmap is never changed.
            image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        }
        GLUtils.texImage2D(target, 0, image, 0);
        // Only the temporary copy is recycled; the caller keeps its own bitmap.
        if (image != bitmap) image.recycle();
    }

    /**
     * Copies the colour buffer of the bound render target into a new texture.
     */
    public static Texture copyTexture(RenderTarget renderTarget) {
        final int w = renderTarget.getWidth(), h = renderTarget.getHeight();
        // An anonymous Texture takes the target's size and keeps its default filters and wrap
        // modes.
        Texture texture = new Texture() {
            {
                width = w;
                height = h;
            }
        };
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture.id = ids[0];
        // This binds to whichever texture unit is active at the time.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, texture.getMinFilter().glValue);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, texture.getMagFilter().glValue);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, texture.getWrapModeS().glValue);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, texture.getWrapModeT().glValue);
        // Reads a w×h region from the origin of the framebuffer bound for reading, so the render
        // target must be bound before this call.
        GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 0, 0, w, h, 0);
        texture.needsUpdate = false;
        return texture;
    }
}
