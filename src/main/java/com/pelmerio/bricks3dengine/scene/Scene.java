/*
 * Adds three scene-wide settings to the object tree root: a background, a fog and an override
 * material. All three start null until set, and each setter returns the scene itself, so a scene
 * can be configured in one chained expression.
 */
package com.pelmerio.bricks3dengine.scene;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * Root of what the renderer draws, with its background, fog and an optional material that
 * replaces every object's material while set.
 */
public class Scene extends Object3D {

    private Background background;
    private Fog fog;
    private Material overrideMaterial;

    public Background getBackground() {
        return background;
    }

    public Scene setBackground(Background background) {
        this.background = background;
        return this;
    }

    public Fog getFog() {
        return fog;
    }

    public Scene setFog(Fog fog) {
        this.fog = fog;
        return this;
    }

    public Material getOverrideMaterial() {
        return overrideMaterial;
    }

    public Scene setOverrideMaterial(Material overrideMaterial) {
        this.overrideMaterial = overrideMaterial;
        return this;
    }
}
