/*
 * Finds the vehicle HUD's container and its controls once and keeps them in final fields. If the
 * container is already in the activity's views, it is reused. Otherwise the ViewStub is inflated,
 * and later lookups find the container by its own id. Every control is then looked up inside the
 * container, so views elsewhere in the activity layout are never picked up.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.widget.ActivationButton;
import com.pelmerio.drawbricks.widget.AltitudeIndicator;
import com.pelmerio.drawbricks.widget.AmmoView;
import com.pelmerio.drawbricks.widget.Speedometer;
import com.pelmerio.drawbricks.widget.SteeringButton;
import com.pelmerio.drawbricks.widget.ThrottleControls;

/**
 * The views of the vehicle control HUD, inflated once from its ViewStub in the main layout.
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
        View containerView = activity.findViewById(R.id.FLVehicleControlHUD);
        // ViewStub.inflate replaces the stub in its parent, so looking up the stub again after the
        // first inflate returns null. Checking the container id first is what lets a second
        // ViewHolder be built.
        container = (FrameLayout) (containerView != null ? containerView :
                ((ViewStub) activity.findViewById(R.id.VSVehicleControlHUD)).inflate());
        // findViewById returns null for an id the container does not contain, so any of these
        // fields can be null if the HUD layout lacks that view.
        pauseButton = container.findViewById(R.id.IVVehiclePauseButton);
        cameraButton = container.findViewById(R.id.IVVehicleCameraButton);
        interactionButton = container.findViewById(R.id.IVVehicleInteractionButton);
        accelerateButton = container.findViewById(R.id.IVVehicleAccelerateButton);
        reverseButton = container.findViewById(R.id.IVVehicleReverseButton);
        shootButton = container.findViewById(R.id.IVVehicleShootButton);
        accelerationButtons = container.findViewById(R.id.LLVehicleAccelerationButtons);
        gunButton = container.findViewById(R.id.FLVehicleGunButton);
        steeringButton = container.findViewById(R.id.VehicleSteeringButton);
        dPadControls = container.findViewById(R.id.VehicleDPadControls);
        throttleControls = container.findViewById(R.id.VehicleThrottleControls);
        speedometer = container.findViewById(R.id.VehicleSpeedometer);
        altitudeIndicator = container.findViewById(R.id.VehicleAltitudeIndicator);
        activationButton = container.findViewById(R.id.VehicleActivationButton);
        ammoView = container.findViewById(R.id.VehicleAmmoView);
    }
}
