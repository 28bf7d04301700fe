/*
 * Draws the arrow as one line object with three segments: a shaft from the marker's centre along
 * its direction, and two head strokes. create stores it under "arrow". update replaces it with a
 * fresh one, so a changed invert flag shows. destroy detaches it and clears the attribute.
 * setVisible shows or hides it when present.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Shows an arrow on a connector piece that points the way the connector joins: along its
 * "Connector" marker, reversed when the config says "invert". The arrow is a child of the view
 * mesh kept in the view's "arrow" attribute.
 */
public final class ArrowHelper {
    private ArrowHelper() {
    }

    public static void create(PieceView pieceView) {
        Marker marker = pieceView.piece.getMarkerByName("Connector");
        // Pieces without the marker or a view mesh get no arrow, and the other methods then find
        // no "arrow" attribute.
        if (marker == null || pieceView.viewMesh == null) return;
        ContentValues config = (ContentValues) pieceView.getAttribute("config");
        // The shaft runs 16 units past the piece's radius: a radius of 20 gives length 36.
        float length = pieceView.getRadius() + 16;
        Vector3 direction = marker.getDirection().multiply(config != null && config.getBoolean("invert", false) ? -length : length);
        Vector3 start = marker.getCenter();
        Vector3 end = start.clone().add(direction);
        // The head: two short strokes back from the tip, across the shaft.
        Vector3 side = new Vector3().crossVectors(direction, Math.abs(direction.y) < length * 0.9f ? Vector3.up : Vector3.right).setLength(6);
        // The head strokes start 10 units back from the tip and reach 6 units to either side.
        Vector3 back = end.clone().sub(direction.clone().setLength(10));
        LineMaterial material = new LineMaterial(0xFFFFCC00, 4);
        // With depth testing off and render order 1, the arrow is drawn over the piece that
        // contains it.
        material.setDepthTest(false);
        // Six points read as three pairs: the shaft, then a stroke from the tip to each side of
        // back.
        Line arrow = new Line(new float[]{start.x, start.y, start.z, end.x, end.y, end.z,
                end.x, end.y, end.z, back.x + side.x, back.y + side.y, back.z + side.z,
                end.x, end.y, end.z, back.x - side.x, back.y - side.y, back.z - side.z}, material);
        arrow.setRenderOrder(1);
        pieceView.viewMesh.addChild(arrow);
        pieceView.setAttribute("arrow", arrow);
    }

    public static void update(PieceView pieceView) {
        destroy(pieceView);
        create(pieceView);
    }

    public static void destroy(PieceView pieceView) {
        Line arrow = (Line) pieceView.getAttribute("arrow");
        if (arrow != null) {
            arrow.remove();
            pieceView.removeAttribute("arrow");
        }
    }

    public static void setVisible(PieceView pieceView, boolean visible) {
        Line arrow = (Line) pieceView.getAttribute("arrow");
        if (arrow != null) arrow.setVisible(visible);
    }
}
