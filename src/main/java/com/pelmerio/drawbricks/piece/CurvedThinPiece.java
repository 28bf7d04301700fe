/*
 * Builds the plate from a closed profile of two quarter ellipses centred on the bottom left
 * corner: the outer one at full size and an inner one thickness smaller. The profile is extruded
 * over the depth with smoothed normals, and copy carries thickness over with the piece.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A thin curved plate: a quarter-elliptic shell, thickness (1/32 units) thick, curving down from
 * the back top edge to the front bottom edge (toward +x).
 */
public class CurvedThinPiece extends Piece {
    private float thickness = 8;

    public CurvedThinPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.TRIMESH;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f;
        FloatList profile = new FloatList();
        // The outer arc runs from π/2 to 0, from the top left corner (-x, y) to the bottom right
        // corner (x, -y).
        profile.addAll(PieceShapes.arc(-x, -y, width, height, Math.PI / 2, 0, helper.curveSegments));
        // The inner arc runs the other way, from 0 to π/2, so the outline comes back along the
        // inside without crossing itself. With width 64 and thickness 8, it starts at x = 24.
        profile.addAll(PieceShapes.arc(-x, -y, width - thickness, height - thickness, 0, Math.PI / 2, helper.curveSegments));
        return PieceShapes.extrude(PieceShapes.outline(profile.toArray()), depth, helper.curveSegments, true);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        thickness = ((CurvedThinPiece) source).thickness;
        return this;
    }
}
