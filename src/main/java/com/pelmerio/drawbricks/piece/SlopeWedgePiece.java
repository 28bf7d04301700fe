/*
 * Builds a corner wedge from two SlopePiece strips, one running along width and one along depth,
 * each bevelSize deep. Each strip is moved to an edge, and the result is the convex hull of both
 * strips' vertices together. Studs are switched off on the shared helper while the strips are
 * built and switched back on before the hull is taken. With indentation, one stud block is then
 * merged onto the hull.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class SlopeWedgePiece extends Piece {
    private byte indentation = 0;

    public SlopeWedgePiece(PieceHelper helper) {
        super(helper);
        this.scaleMode = ScaleMode.NON_UNIFORM;
        this.colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        // Saved so the helper's stud setting can be restored after the strips are built.
        boolean prevEnableStud = helper.enableStud;
        helper.enableStud = false;

        byte byIndentation = indentation;
        // The bevel is at least as wide as the indentation. If it would fill the whole width or
        // depth, the indentation is dropped and a bevel of 8 is used instead.
        short bevelSize = (short) Math.max(PieceHelper.getBevelSize(width, depth), byIndentation * PieceHelper.SCALE);
        if (bevelSize >= width || bevelSize >= depth) {
            byIndentation = 0;
            bevelSize = 8;
        }
        // Pieces 16 or less high always use a bevel of 4, which also overrides the fallback above.
        if (height <= 16) {
            bevelSize = 4;
        }

        SlopePiece slopePiece = new SlopePiece(helper);
        slopePiece.setIndentation(byIndentation);
        slopePiece.setDimension(width, height, bevelSize);
        Geometry yzGeometry = slopePiece.createGeometry();
        // The shift uses integer division, so the strip spans z from -depth/2 to -depth/2 +
        // bevelSize.
        float[] yzVertices = yzGeometry.translateZ(-depth / 2 + bevelSize / 2).vertices.array();

        slopePiece.setDimension(depth, height, bevelSize);
        Geometry xyGeometry = slopePiece.createGeometry();
        // The second strip is turned a quarter turn about y and placed against the x = -width/2
        // edge in the same way.
        float[] xyVertices = xyGeometry.rotateY((float) (-Math.PI / 2)).translateX(-width / 2 + bevelSize / 2).vertices.array();

        helper.enableStud = prevEnableStud;
        Geometry geometry = new QuickHull().compute(ArrayUtils.addAll(yzVertices, xyVertices)).getGeometry();
        if (byIndentation > 0) {
            // Adds a stud block bevelSize by bevelSize, offset by (width/2 - bevelSize/2, depth/2
            // - bevelSize/2).
            helper.mergeStudGeometry(geometry, bevelSize, height, bevelSize, width / 2 - bevelSize / 2, depth / 2 - bevelSize / 2);
        }
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        this.indentation = ((SlopeWedgePiece) source).indentation;
        return this;
    }

    @Override
    public float getScaleStep() {
        return indentation > 0 ? 1f : 0.5f;
    }

    @Override
    public String getName() {
        return super.getName() + '-' + indentation;
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
