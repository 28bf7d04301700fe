/*
 * Builds a sloped front brick as the convex hull of a point list, with a polyhedron collider and
 * non-uniform scaling. The bottom is notched by an indentation cutout at both depth ends, and the
 * rear face is narrowed. The indentation sets the cutout depth, the minimum scale and the name
 * suffix, so pieces that differ only in indentation get different names.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopeFrontPiece extends Piece {
    private byte indentation = 1;

    public SlopeFrontPiece(PieceHelper helper) {
        super(helper);
        this.colliderType = ColliderType.POLYHEDRON;
        this.scaleMode = ScaleMode.NON_UNIFORM;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        // Cutout depth in model units: an indentation of 1 gives exactly one PieceHelper.SCALE.
        short cutout = (short) (indentation * PieceHelper.SCALE);
        // The low lip at each cutout is 8 units high.
        short lip = 8;
        short halfWidth = (short) (width / 2);
        short halfHeight = (short) (height / 2);
        short halfDepth = (short) (depth / 2);
        // Points repeat and some lie inside the solid; QuickHull keeps only the convex hull. The
        // hull has a full-height front, a rear narrowed by 32 on each side, and a top edge that
        // stops one cutout short of the back.
        float[] vertices = new float[]{
                halfWidth, -halfHeight, -halfDepth, -halfWidth, -halfHeight, -halfDepth, halfWidth, halfHeight, -halfDepth, -halfWidth, halfHeight, -halfDepth,
                halfWidth, -halfHeight, -halfDepth + cutout, -halfWidth, -halfHeight, -halfDepth + cutout, halfWidth, -halfHeight, -halfDepth + cutout, -halfWidth, -halfHeight, -halfDepth + cutout,
                halfWidth, -halfHeight + lip, -halfDepth + cutout, -halfWidth, -halfHeight + lip, -halfDepth + cutout, halfWidth, -halfHeight + lip, -halfDepth + cutout, -halfWidth, -halfHeight + lip, -halfDepth + cutout,
                halfWidth - 32, -halfHeight, halfDepth, -halfWidth + 32, -halfHeight, halfDepth, halfWidth - 32, -halfHeight, halfDepth, -halfWidth + 32, -halfHeight, halfDepth,
                halfWidth - 32, -halfHeight + lip, halfDepth, -halfWidth + 32, -halfHeight + lip, halfDepth, halfWidth - 32, -halfHeight + lip, halfDepth, -halfWidth + 32, -halfHeight + lip, halfDepth,
                halfWidth - 32, halfHeight, halfDepth - cutout, -halfWidth + 32, halfHeight, halfDepth - cutout, halfWidth - 32, halfHeight, halfDepth - cutout, -halfWidth + 32, halfHeight, halfDepth - cutout
        };
        return new QuickHull().compute(vertices).getGeometry();
    }

    @Override
    public Vector3 getMinScale() {
        // Depth must hold a cutout at each end plus one unit, so an indentation of 1 gives a
        // minimum depth scale of 3.
        return new Vector3(3F, 1f, 1F + indentation * 2);
    }

    @Override
    public String getName() {
        // For example, an indentation of 2 appends "-2" to the base name.
        return super.getName() + '-' + indentation;
    }
}
