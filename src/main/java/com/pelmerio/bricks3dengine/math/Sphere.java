/*
 * Plain data holder; center is final, so change it in place with set or copy.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Sphere given by its center and radius.
 */
public class Sphere {
    public final Vector3 center = new Vector3();
    public float radius;
}
