package com.pelmerio.bricks3dengine.renderer.shader;

/**
 * The GLSL extensions a shader material enables.
 */
public class Extensions {
}
