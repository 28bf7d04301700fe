/*
 * Builds the corner as a smoothed convex hull. It takes the four bottom corners and a front-left
 * point at lip height, then three points for each sample of the curved slope profile: one on the
 * crease, one on the left face and one on the back face.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * An outside corner of two curved slopes (as CurvedPiece's), curving down toward +x and +z
 * from the back left top corner to a lip.
 */
public class CurvedCornerPiece extends Piece {
    public CurvedCornerPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f, z = depth / 2f, lip = PieceHelper.getBevelSize(width, height);
        float[] curve = PieceShapes.slopeProfile(width, height, lip, 0, true, helper.curveSegments);
        FloatList points = new FloatList();
        points.addAll(-x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z, -x, lip - y, z);
        for (int i = 0; i < curve.length; i += 2) {
            // Both curves reach the same height at the same parameter, which puts the crease here.
            float cx = curve[i], cy = curve[i + 1], cz = (cx + x) / width * depth - z;
            points.addAll(cx, cy, cz, -x, cy, cz, cx, cy, -z);
        }
        return PieceShapes.hull(points, true);
    }
}
