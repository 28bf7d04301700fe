/*
 * Draws a 2D side profile of a slope and extrudes it along depth into geometry. Bevels at either
 * end of the slope are optional, and with indentation the low end gets a flat run topped with
 * studs. copy and getName both carry the indentation and bevel flags, so a copied piece gets the
 * same shape and the same name.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SlopePiece extends Piece {
    private byte indentation = 0;
    private boolean bevelStart = true;
    private boolean bevelEnd = true;

    public SlopePiece(PieceHelper helper) {
        super(helper);
        this.scaleMode = ScaleMode.NON_UNIFORM;
        this.colliderType = ColliderType.POLYHEDRON;
    }

    public byte getIndentation() {
        return indentation;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
        // Non-uniform scaling is allowed only when there is no indentation; otherwise scaleMode is
        // left null.
        this.scaleMode = indentation == 0 ? ScaleMode.NON_UNIFORM : null;
    }

    public void setBevelStart(boolean value) {
        this.bevelStart = value;
    }

    public void setBevelEnd(boolean value) {
        this.bevelEnd = value;
    }

    @Override
    public Geometry createGeometry() {
        short indentationInLS = (short) (indentation * PieceHelper.SCALE);
        Shape shape = new Shape();
        shape.moveTo(0, 0);
        // The bevel size from PieceHelper is capped at depth.
        short bevelSize = (short) Math.min(PieceHelper.getBevelSize(width, height), depth);
        // Indentation takes priority over bevelStart. With an indentation of 1, the flat run along
        // the base is one SCALE long; without indentation it is bevelSize, or zero if bevelStart
        // is off.
        short startedBevelSize = indentationInLS > 0 ? indentationInLS : bevelStart ? bevelSize : 0;
        shape.lineTo(startedBevelSize, 0);
        // Without bevelEnd, the slope runs straight to the corner at (width, height).
        if (bevelEnd) {
            shape.lineTo(width, height - bevelSize);
        }
        shape.lineTo(width, height);
        shape.lineTo(0, height);
        shape.lineTo(0, 0);
        Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
        // UVs are cleared, so this geometry has none.
        geometry.uvs.clear();
        geometry.center().rotateX((float) Math.PI);
        if (indentationInLS > 0) {
            // Merges studs over the flat run, indentationInLS wide, passing (width -
            // indentationInLS) / 2 as the x offset.
            helper.mergeStudGeometry(geometry, indentationInLS, height, depth, -(indentationInLS - width) / 2);
        }
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        this.indentation = ((SlopePiece) source).indentation;
        this.bevelStart = ((SlopePiece) source).bevelStart;
        this.bevelEnd = ((SlopePiece) source).bevelEnd;
        return this;
    }

    @Override
    public void onMirror(PieceView pieceView, Vector3 offset, Vector3 quaternion, Vector3 scale) {
        // Mirroring ignores the incoming quaternion and always sets it to Vector3.back.
        quaternion.copy(Vector3.back);
    }

    @Override
    public float getScaleStep() {
        // Indented pieces scale in whole steps; all others scale in half steps.
        return indentation > 0 ? 1f : 0.5f;
    }

    @Override
    public String getName() {
        // For example, indentation 2 with bevelStart on and bevelEnd off appends "-2-1-0".
        return super.getName() + '-' + indentation + '-' + (bevelStart ? 1 : 0) + '-' + (bevelEnd ? 1 : 0);
    }
}
