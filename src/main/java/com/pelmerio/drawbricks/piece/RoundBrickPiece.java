/*
 * Builds a cylinder whose radius is half the width, squashes it to the depth, drops its UVs and
 * adds studs over the top face at half the height.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A round brick: an upright cylinder (elliptic when width and depth differ) with studs on top.
 */
public class RoundBrickPiece extends Piece {
    public RoundBrickPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.CYLINDER;
    }

    @Override
    public Geometry createGeometry() {
        // The z scale is depth / width in floats; a width of 4 and a depth of 8 give a z radius of
        // 4. The segment count is twice the helper's curveSegments.
        Geometry geometry = new CylinderGeometry(width / 2f, height, helper.curveSegments * 2, CapFill.BOTH).scale(1, 1, (float) depth / width);
        geometry.uvs.clear();
        return PieceShapes.studs(helper, geometry, width, depth, 0, 0, height / 2f);
    }
}
