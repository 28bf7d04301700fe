/*
 * Gives its subclasses a polyhedron collider and an indentation cell count, which is copied with
 * the piece and added to its name. It also provides studFlatRun, which subclasses call on their
 * finished geometry to stud the flat run.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A polyhedron piece with a flat run of indentation cells (studded), named with its indentation.
 */
public abstract class IndentedPiece extends Piece {
    protected byte indentation;

    protected IndentedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    /**
     * Studs the flat run, run units wide along the -x side, when there is an indentation.
     */
    protected Geometry studFlatRun(Geometry geometry, float run) {
        if (indentation == 0) return geometry;
        // The studded area is run wide and full depth, centred at x = (run - width) / 2. With
        // width 128 and run 32, it is centred at -48 and covers -64 to -32, with its top at height
        // / 2.
        return PieceShapes.studs(helper, geometry, run, depth, (run - width) / 2, 0, height / 2f);
    }

    @Override
    public String getName() {
        return super.getName() + '-' + indentation;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        indentation = ((IndentedPiece) source).indentation;
        return this;
    }
}
