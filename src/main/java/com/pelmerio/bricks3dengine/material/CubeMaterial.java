/*
 * A mesh material with its own cube shaders, in two modes chosen by its texture: a CubeTexture
 * compiles the shader with USE_CUBE_MAP, and anything else compiles it without. Each draw sends
 * the base colour, plus the side's direction when a side is set. The hash value keeps the two
 * modes in separate programs.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MeshMaterialUniforms;
import com.pelmerio.bricks3dengine.texture.CubeTexture;

/**
 * A box material: either a cube texture seen from inside (a sky box), or a texture on one side
 * of the box with the base colour on the other sides.
 */
public class CubeMaterial extends MeshMaterial {

    /**
     * Null in cube-texture mode, so the side uniform is then never sent.
     */
    private final Side side;
    private int baseColor = 0xffffff;

    public CubeMaterial(CubeTexture cubeTexture) {
        super(cubeTexture);
        this.side = null;
    }

    /**
     * @param side The side that shows the texture.
     */
    public CubeMaterial(Side side) {
        // No texture is set here; with none, the hash adds "f".
        this.side = side;
    }

    public Side getSide() {
        return side;
    }

    public int getBaseColor() {
        return baseColor;
    }

    public CubeMaterial setBaseColor(int value) {
        baseColor = value;
        return this;
    }

    @Override
    public String hashValue() {
        // Adds "c" or "f" by texture type, so a material whose kind of texture changes maps to a
        // different program.
        return super.hashValue() + (getTexture() instanceof CubeTexture ? "c" : "f");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (getTexture() instanceof CubeTexture) {
            defines.put("USE_CUBE_MAP");
        }
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        return new MeshMaterialUniforms(program) {
            // Both locations are looked up once per program.
            private final int baseColorId = GLES20.glGetUniformLocation(program, "baseColor");
            private final int sideId = GLES20.glGetUniformLocation(program, "side");

            @Override
            public void assign(GLRenderer renderer, Object3D object, Material material) {
                super.assign(renderer, object, material);
                CubeMaterial cubeMaterial = (CubeMaterial) material;
                // The base colour is sent in both modes.
                ColorUtils.glUniformColor(baseColorId, cubeMaterial.baseColor);
                // When side is null nothing is sent, so the program keeps whatever side value it
                // last had.
                if (cubeMaterial.side != null) {
                    // The side's direction vector is sent as three floats.
                    Vector3 direction = cubeMaterial.side.getDirection();
                    GLES20.glUniform3f(sideId, direction.x, direction.y, direction.z);
                }
            }
        };
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.cube_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readTextFile(context, R.raw.cube_material_frag);
    }
}
