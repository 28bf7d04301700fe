package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Tube of the given radius along a 3D curve.
 */
public class TubeGeometry extends IndexedGeometry {

    public TubeGeometry(Curve<Vector3> path, float radius, int tubularSegments, int radialSegments) {
        throw new UnsupportedOperationException("not written yet");
    }
}
