package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.texture.CubeTexture;

/**
 * A box material: either a cube texture seen from inside (a sky box), or a texture on one side
 * of the box with the base colour on the other sides.
 */
public class CubeMaterial extends MeshMaterial {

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
    public String getVertexShader(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public String getFragmentShader(Context context) {
        throw new UnsupportedOperationException("not written yet");
    }
}
