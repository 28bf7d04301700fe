/*
 * Ready-made mesh for screen-space shaders, with frustum culling off so the renderer never skips
 * it.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;

/**
 * A 2x2 plane at z = 0, which fills the view of an OrthographicCamera(-1, 1, 1, -1, 0, 1); used
 * to draw a shader over a whole render target.
 */
public class Quad extends Mesh {

    public Quad() {
        // Leaves the material null until one is set.
        this(null);
    }

    public Quad(ShaderMaterial material) {
        super(new PlaneGeometry(2, 2), material);
        setFrustumCulling(FrustumCulling.DISABLED);
    }
}
