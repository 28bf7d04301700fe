package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Blinks the bulb of one beacon light piece.
 */
public class BeaconLightPieceAnimation extends PieceAnimation {
    protected final PieceView pieceView;
    protected boolean enabled = true;

    public BeaconLightPieceAnimation(PieceView pieceView) {
        this.pieceView = pieceView;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }
}
