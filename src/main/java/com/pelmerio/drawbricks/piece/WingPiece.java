/*
 * Builds the wing as a plan outline in x-z, extruded up by height with studs placed from that
 * outline; shapeIndex picks the outline and is carried by getName and copy.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A wing plate whose outline is one of several shapes, its root along the left (-x) side and its
 * tip at the front right: 1 a triangle, 2 a trapezoid with a 32-unit tip chord, 3 a curved
 * leading edge. Studs stand on the cells inside the outline.
 */
public class WingPiece extends Piece {
    /**
     * Shapes 1 and 2 use straight corners, 3 the arc; any other value draws the triangle of shape
     * 1.
     */
    private byte shapeIndex = 1;

    public WingPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setShapeIndex(byte shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, z = depth / 2f;
        FloatList plan = new FloatList();
        if (shapeIndex == 3) {
            plan.addAll(PieceShapes.arc(-x, z, width, depth, -Math.PI / 2, 0, helper.curveSegments));
        } else {
            plan.addAll(-x, -z);
            // The extra corner sits min(SCALE, depth) back from the front, so the tip edge is
            // SCALE long, or the whole depth if shallower: depth 96 with SCALE 32 runs it from z
            // 16 to 48.
            if (shapeIndex == 2) plan.addAll(x, z - Math.min(PieceHelper.SCALE, depth));
            plan.addAll(x, z);
        }
        plan.addAll(-x, z);
        float[] outline = plan.toArray();
        Geometry geometry = PieceShapes.extrudeUp(PieceShapes.outline(outline), height, helper.curveSegments, shapeIndex == 3);
        return PieceShapes.studs(helper, geometry, outline, width, depth, height / 2f);
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public String getName() {
        return super.getName() + '-' + shapeIndex;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        shapeIndex = ((WingPiece) source).shapeIndex;
        return this;
    }
}
