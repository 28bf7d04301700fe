/*
 * Declares the two flags a connector exposes: whether to use the back marker and whether to use
 * the front piece.
 */
package com.pelmerio.drawbricks.piece;

/**
 * A piece that joins two parts of a vehicle with a constraint (socket, hinge, slider, spring).
 */
public interface ConnectorPiece {

    void setUseBackMarker(boolean value);

    boolean isUseFrontPiece();
}
