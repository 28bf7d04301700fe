package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.widget.ActivationButton;
import com.pelmerio.drawbricks.widget.AltitudeIndicator;
import com.pelmerio.drawbricks.widget.AmmoView;
import com.pelmerio.drawbricks.widget.Speedometer;
import com.pelmerio.drawbricks.widget.SteeringButton;
import com.pelmerio.drawbricks.widget.ThrottleControls;

/**
 * The views of the vehicle control HUD.
 */
public class ViewHolder {
    public final FrameLayout container;
    public final ImageView pauseButton;
    public final ImageView cameraButton;
    public final ImageView interactionButton;
    public final ImageView accelerateButton;
    public final ImageView reverseButton;
    public final ImageView shootButton;
    public final View accelerationButtons;
    public final View gunButton;
    public final SteeringButton steeringButton;
    public final DPadControls dPadControls;
    public final ThrottleControls throttleControls;
    public final Speedometer speedometer;
    public final AltitudeIndicator altitudeIndicator;
    public final ActivationButton activationButton;
    public final AmmoView ammoView;

    public ViewHolder(MainActivity activity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
