package com.pelmerio.bricks3dengine.scene;

/**
 * What the renderer draws behind a scene.
 */
public abstract class Background {
}
