package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;

/**
 * Builds a NavMesh from triangle soup with Recast.
 */
public final class NavMeshGenerator {

    private NavMeshGenerator() {
    }

    /**
     * vertices holds x, y, z of each triangle corner, three corners per triangle.
     */
    public static NavMesh generate(float[] vertices, RecastConfig config) {
        throw new UnsupportedOperationException("not written yet");
    }
}
