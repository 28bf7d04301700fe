/*
 * Builds the quarter cone as a smoothed convex hull of a point cloud. The apex column stands at
 * the back left corner, and each point of a quarter-ellipse base arc adds a point on the bottom
 * and a point at lip height.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A quarter cone: its apex above the back left corner, its curved side falling toward the front
 * right to a lip around a quarter-elliptic base.
 */
public class CurvedConePiece extends Piece {
    public CurvedConePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f, z = depth / 2f, lip = PieceHelper.getBevelSize(width, height);
        // The arc is centred on the back left corner with radii width and depth, running from the
        // back right corner (angle 0) to the front left corner (angle π/2).
        float[] base = PieceShapes.arc(-x, -z, width, depth, 0, Math.PI / 2, helper.curveSegments);
        FloatList points = new FloatList();
        // The back left corner gives three points: the apex at the top, one on the bottom, and one
        // at lip height.
        points.addAll(-x, y, -z, -x, -y, -z, -x, lip - y, -z);
        for (int i = 0; i < base.length; i += 2) points.addAll(base[i], -y, base[i + 1], base[i], lip - y, base[i + 1]);
        return PieceShapes.hull(points, true);
    }
}
