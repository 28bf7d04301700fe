/*
 * Holds static helpers and the two vectors that scene set-up shares. Both vectors are public and
 * mutable and are handed out by reference, so changing one changes it everywhere it was passed,
 * including in every SceneTheme.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * Shared scene set-up: the default lights and the camera's start position.
 */
public final class SceneUtils {
    public static final Vector3 cameraPosition = new Vector3(0, 800, 1600);
    /**
     * SceneThemeHelper gives every theme this same instance as its light position.
     */
    public static final Vector3 lightPosition = new Vector3(0.5f, 1, 0.75f);

    private SceneUtils() {
    }

    /**
     * Adds a grey ambient light and a white hemisphere light at lightPosition.
     */
    public static void createLights(Scene scene) {
        scene.addChild(new AmbientLight(0x606060));

        HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0x000000, 0.8f);
        hemisphereLight.position.copy(lightPosition);
        scene.addChild(hemisphereLight);
    }
}
