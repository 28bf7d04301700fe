/*
 * Builds the wedge from a plan: the back left corner, a quarter ellipse from the end of the flat
 * run on the back side round to the front right corner, and the front left corner. Without the
 * slope option, the plan is extruded to full height and studded wherever whole studs fit inside
 * it. With the option, each plan point gives a bottom point and a top point whose height falls
 * past the run; the convex hull is then studded over the flat run only.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A curved wedge: past a flat run of indentation cells, its back (-z) side curves round to a
 * point at the front right corner. Flat and studded on top, or, with a slope on its right side,
 * its top falls toward +x over the curved part to a lip.
 */
public class CurvedWedgePiece extends IndentedPiece {
    private boolean useSlopePieceOnRightSide;

    public CurvedWedgePiece(PieceHelper helper) {
        super(helper);
    }

    public void setUseSlopePieceOnRightSide(boolean useSlopePieceOnRightSide) {
        this.useSlopePieceOnRightSide = useSlopePieceOnRightSide;
    }

    @Override
    public Geometry createGeometry() {
        // x0 is where the flat run ends; with indentation 0 it equals -x and the curve starts at
        // the back left corner.
        float x = width / 2f, y = height / 2f, z = depth / 2f, run = indentation * PieceHelper.SCALE, x0 = run - x;
        FloatList plan = new FloatList();
        plan.addAll(-x, -z);
        // The arc is centred at (x0, z) with radii x - x0 and depth; at -π/2 it sits at (x0, -z)
        // on the back side, and at 0 at the front right corner (x, z).
        plan.addAll(PieceShapes.arc(x0, z, x - x0, depth, -Math.PI / 2, 0, helper.curveSegments));
        plan.addAll(-x, z);
        float[] outline = plan.toArray();
        if (!useSlopePieceOnRightSide) {
            Geometry geometry = PieceShapes.extrudeUp(PieceShapes.outline(outline), height, helper.curveSegments, true);
            // A cell gets a stud only where all four corners of the stud's square lie inside the
            // curved plan.
            return PieceShapes.studs(helper, geometry, outline, width, depth, y);
        }
        float lip = PieceHelper.getBevelSize(width, height);
        FloatList points = new FloatList();
        for (int i = 0; i < outline.length; i += 2) {
            // The top stays at y up to x0, then falls linearly to lip - y at the right side. With
            // height 64 and lip 8, a point halfway along the curve's x range gets 32 - 28 = 4.
            float top = outline[i] <= x0 ? y : y - (height - lip) * (outline[i] - x0) / (x - x0);
            points.addAll(outline[i], -y, outline[i + 1], outline[i], top, outline[i + 1]);
        }
        Geometry geometry = PieceShapes.hull(points, true);
        return studFlatRun(geometry, run);
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        useSlopePieceOnRightSide = ((CurvedWedgePiece) source).useSlopePieceOnRightSide;
        return this;
    }
}
