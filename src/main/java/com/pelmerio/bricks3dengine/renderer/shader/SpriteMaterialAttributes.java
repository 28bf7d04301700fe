/*
 * Adds no attributes of its own, so a sprite program binds only what the base class binds.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

/**
 * The attributes of a SpriteMaterial, which are the standard geometry attributes.
 */
public class SpriteMaterialAttributes extends MaterialAttributes {

    public SpriteMaterialAttributes(int program) {
        super(program);
    }
}
