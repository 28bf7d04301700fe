/*
 * Builds the geometry as a 2D front profile extruded by depth, then adds studs on top. copy
 * carries the three arch settings over along with the base fields.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A brick with an arched opening under a bridge between two columns, studded on top. Column
 * width and bridge height are in 1/32 units; the corner radius is a fraction (0 to 1) of the
 * largest radius the opening allows.
 */
public class ArchBrickPiece extends Piece {
    private float cornerRadius;
    private short columnWidth;
    private short bridgeHeight;

    public ArchBrickPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.TRIMESH;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setColumnWidth(short columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setBridgeHeight(short bridgeHeight) {
        this.bridgeHeight = bridgeHeight;
    }

    @Override
    public Geometry createGeometry() {
        // Coordinates are centred on the piece. top is the height of the opening's ceiling,
        // bridgeHeight below the upper face, and inner is the opening's half-width; width 64 with
        // columnWidth 16 gives inner 16.
        float x = width / 2f, y = height / 2f, top = y - bridgeHeight, inner = x - columnWidth;
        // The radius can reach neither the opening's half-width nor its height (top + y, from the
        // bottom face up to the ceiling). For example, inner 16, top + y 24 and cornerRadius 0.5
        // give radius 8.
        float radius = cornerRadius * Math.min(inner, top + y);
        int segments = helper.curveSegments / 2;
        FloatList profile = new FloatList();
        // From the bottom-left corner, the outline runs to the opening, climbs its left side,
        // rounds both upper corners with quarter arcs, comes down its right side, and closes
        // around the outer top.
        profile.addAll(-x, -y, -inner, -y);
        profile.addAll(PieceShapes.arc(radius - inner, top - radius, radius, radius, Math.PI, Math.PI / 2, segments));
        profile.addAll(PieceShapes.arc(inner - radius, top - radius, radius, radius, Math.PI / 2, 0, segments));
        profile.addAll(inner, -y, x, -y, x, y, -x, y);
        Geometry geometry = PieceShapes.extrude(PieceShapes.outline(profile.toArray()), depth, helper.curveSegments, true);
        // The studs sit on the top face, at height y.
        return PieceShapes.studs(helper, geometry, width, depth, 0, 0, y);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        ArchBrickPiece piece = (ArchBrickPiece) source;
        cornerRadius = piece.cornerRadius;
        columnWidth = piece.columnWidth;
        bridgeHeight = piece.bridgeHeight;
        return this;
    }
}
