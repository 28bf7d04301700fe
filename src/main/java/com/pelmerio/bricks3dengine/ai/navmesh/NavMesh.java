package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

/**
 * Walkable surface made of convex regions, for path finding.
 */
public class NavMesh {

    public Region randomRegion() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The region whose polygon lies under or over point, or null.
     */
    public Region getRegionForPoint(Vector3 point) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Points from from to to across the regions; empty when no path exists.
     */
    public List<Vector3> findPath(Vector3 from, Vector3 to) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Moves to back onto the mesh along the way from from, e.g. when to left it.
     */
    public Vector3 clampPosition(Vector3 from, Vector3 to) {
        throw new UnsupportedOperationException("not written yet");
    }
}
