/*
 * The two-radius CylinderGeometry constructor without a CapFill uses BOTH.
 */
package com.pelmerio.bricks3dengine.geometries;

/**
 * Which ends of a CylinderGeometry are closed by a cap.
 */
public enum CapFill {
    TOP, BOTTOM, BOTH
}
