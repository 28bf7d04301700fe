/*
 * Builds the fence from a frame rectangle with rectangular holes, extruded to at most BASE deep,
 * and merges it with a base box BASE high and as deep as the piece. The box's UVs are cleared
 * because the extrusion carries none.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;

/**
 * A fence section: a thin frame of bars (8 units thick, in the middle of the depth) on a base
 * plate as deep as the piece.
 */
public class FencePiece extends Piece {
    private static final float BAR = 4, BASE = 8;

    public FencePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f;
        // The hole count is width / HALF_SCALE - 1 in integer division, but never below one.
        int holes = Math.max(1, width / PieceHelper.HALF_SCALE - 1);
        // After holes + 1 bars of BAR, the rest of the width is shared among the holes: width 64
        // with 3 holes gives (64 - 16) / 3 = 16.
        float gap = (width - BAR * (holes + 1)) / holes;
        Shape frame = new Shape().rect(-x, -y, width, height);
        ArrayList<Shape> openings = new ArrayList<>();
        for (int i = 0; i < holes; i++) {
            float left = -x + BAR + i * (gap + BAR);
            // Each opening starts BAR above the base and stops BAR below the top.
            openings.add(new Shape().rect(left, BASE + BAR - y, gap, height - BASE - BAR * 2));
        }
        frame.setHoles(openings);
        Geometry geometry = PieceShapes.extrude(frame, Math.min(BASE, depth), helper.curveSegments, false);
        Geometry base = new BoxGeometry(width, BASE, depth).translateY(BASE / 2 - y);
        base.uvs.clear();
        return geometry.merge(base);
    }
}
