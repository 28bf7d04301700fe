/*
 * Puts three points at each of the four corners and takes their hull, which needs no face list.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A four-sided slope pyramid: slopes fall on every side from a small flat top (a bevel square)
 * to a lip around the base.
 */
public class SlopePyramidPiece extends Piece {
    public SlopePyramidPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f, z = depth / 2f, lip = PieceHelper.getBevelSize(width, height), top = lip / 2;
        FloatList points = new FloatList();
        for (float sx = -1; sx <= 1; sx += 2) {
            for (float sz = -1; sz <= 1; sz += 2) {
                // sx and sz take only -1 and 1; each corner adds a base point, a point at lip
                // height and a top point at ±lip / 2.
                points.addAll(sx * x, -y, sz * z, sx * x, lip - y, sz * z, sx * top, y, sz * top);
            }
        }
        return PieceShapes.hull(points, false);
    }
}
