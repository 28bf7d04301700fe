/*
 * Fills the uniforms a sprite program reads, after the base material uniforms. From the
 * SpriteMaterial it takes the texture with its offset, scale and combine mode, plus the rotation.
 * It then sends the pixel size of the current target. When the drawn object is a Sprite, it also
 * sends that object's size, fixed-size flag and direction. Material values and object values come
 * from different sources, so one material can be shared by sprites of different sizes.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Assigns the uniforms of a SpriteMaterial and of the sprite drawn with it: its texture, size,
 * rotation and direction, and the size of the target drawn into for sizes in pixels.
 */
public class SpriteMaterialUniforms extends MaterialUniforms {

    private final int mapId;
    private final int mapOffsetScaleId;
    private final int textureCombineId;
    private final int sizeId;
    private final int rotationId;
    private final int fixedSizeId;
    private final int viewportSizeId;
    private final int directionId;

    public SpriteMaterialUniforms(int program) {
        super(program);
        this.mapId = GLES20.glGetUniformLocation(program, "map");
        this.mapOffsetScaleId = GLES20.glGetUniformLocation(program, "mapOffsetScale");
        this.textureCombineId = GLES20.glGetUniformLocation(program, "textureCombine");
        this.sizeId = GLES20.glGetUniformLocation(program, "size");
        this.rotationId = GLES20.glGetUniformLocation(program, "rotation");
        this.fixedSizeId = GLES20.glGetUniformLocation(program, "fixedSize");
        this.viewportSizeId = GLES20.glGetUniformLocation(program, "viewportSize");
        this.directionId = GLES20.glGetUniformLocation(program, "direction");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);
        SpriteMaterial spriteMaterial = (SpriteMaterial) material;
        Texture texture = spriteMaterial.getTexture();
        // The offset/scale and combine mode are set only together with a bound texture; without
        // one, they keep their last values in the program.
        if (texture != null && mapId != -1) {
            GLTextures.bindTexture(texture, renderer.textures.setTextureUnit(mapId, "map"));
            GLES20.glUniform4f(mapOffsetScaleId, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
            GLES20.glUniform1i(textureCombineId, spriteMaterial.getTextureCombine().ordinal());
        }
        // The rotation comes from the material, not the object, so every sprite sharing the
        // material gets the same rotation.
        GLES20.glUniform1f(rotationId, spriteMaterial.getRotation());
        // The active render target's size takes precedence over the viewport, so pixel sizes match
        // the surface being drawn. For example, a 512x256 target gives (512, 256) whatever the
        // viewport is.
        if (renderer.currentRenderTarget != null) {
            GLES20.glUniform2f(viewportSizeId, renderer.currentRenderTarget.getWidth(), renderer.currentRenderTarget.getHeight());
        } else {
            GLES20.glUniform2f(viewportSizeId, renderer.viewport.width, renderer.viewport.height);
        }
        // For objects that are not a Sprite, size, fixedSize and direction keep whatever the
        // program last held.
        if (object instanceof Sprite) {
            Sprite sprite = (Sprite) object;
            GLES20.glUniform2f(sizeId, sprite.getWidth(), sprite.getHeight());
            // The boolean is sent as a float, 1 or 0.
            GLES20.glUniform1f(fixedSizeId, sprite.isFixedSize() ? 1 : 0);
            // With a null direction, the uniform keeps its earlier value.
            if (sprite.getDirection() != null) {
                GLES20.glUniform3f(directionId, sprite.getDirection().x, sprite.getDirection().y, sprite.getDirection().z);
            }
        }
    }
}
