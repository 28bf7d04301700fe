package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

/**
 * The jet engines of one vehicle control.
 */
public class JetEnginePieceAnimation extends PieceListAnimation<PieceAnimation> {
    protected final VehicleControl vehicleControl;

    public JetEnginePieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    protected PieceAnimation createPieceAnimation(PieceView pieceView) {
        throw new UnsupportedOperationException("not written yet");
    }
}
