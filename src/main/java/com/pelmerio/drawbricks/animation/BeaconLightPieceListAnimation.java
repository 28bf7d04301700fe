/*
 * Makes one BeaconLightPieceAnimation per added piece view, so the list base steps and destroys
 * all beacon lights of one control together.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;

/**
 * The beacon lights of one vehicle control.
 */
public class BeaconLightPieceListAnimation extends PieceListAnimation<BeaconLightPieceAnimation> {

    @Override
    protected BeaconLightPieceAnimation createPieceAnimation(PieceView pieceView) {
        return new BeaconLightPieceAnimation(pieceView);
    }
}
