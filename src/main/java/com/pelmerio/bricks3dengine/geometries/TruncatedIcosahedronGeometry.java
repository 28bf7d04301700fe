package com.pelmerio.bricks3dengine.geometries;

/**
 * Truncated icosahedron (soccer ball): 12 pentagons and 20 hexagons on a sphere.
 */
public class TruncatedIcosahedronGeometry extends Geometry {

    public TruncatedIcosahedronGeometry(float radius, int detail, int faceType) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The 60 unit-sphere vertices as xyz triples.
     */
    public static float[] generateVertices() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The 32 faces as indices into generateVertices(): the pentagons, then the hexagons.
     */
    public static short[][] getFaces() {
        throw new UnsupportedOperationException("not written yet");
    }
}
