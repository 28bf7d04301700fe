package com.pelmerio.drawbricks.app;

import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Shows an arrow on a connector piece that points the way the connector joins.
 */
public final class ArrowHelper {
    private ArrowHelper() {
    }

    public static void create(PieceView pieceView) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void update(PieceView pieceView) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void destroy(PieceView pieceView) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setVisible(PieceView pieceView, boolean visible) {
        throw new UnsupportedOperationException("not written yet");
    }
}
