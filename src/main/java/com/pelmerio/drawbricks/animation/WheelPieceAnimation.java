package com.pelmerio.drawbricks.animation;

import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

/**
 * Turns the wheel pieces of one vehicle control with their physics wheels.
 */
public class WheelPieceAnimation extends PieceAnimation {
    protected final VehicleControl vehicleControl;

    public WheelPieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    public void update(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }
}
