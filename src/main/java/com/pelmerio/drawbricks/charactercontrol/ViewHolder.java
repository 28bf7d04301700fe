/*
 * Finds the character-control HUD views once and keeps references to the container, its buttons,
 * the D-pad and the scoreboard. If the HUD frame is already in the layout it is reused; otherwise
 * its ViewStub is inflated. Each child is then looked up inside that container only.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.controls.DPadControls;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class ViewHolder {
    public final FrameLayout container;
    public final ImageView pauseButton;
    public final ImageView cameraButton;
    public final ImageView jumpButton;
    public final ImageView interactionButton;
    public final DPadControls dPadControls;
    public final ImageView vehicleButton;
    /**
     * Holds a minigame's score views.
     */
    public final ViewGroup scoreboard;

    public ViewHolder(MainActivity activity) {
        View containerView = activity.findViewById(R.id.FLCharacterControlHUD);
        // Inflating replaces the stub with the frame, so later constructions find the frame
        // directly instead of a stub that is no longer there.
        container = (FrameLayout) (containerView != null ? containerView :
                ((ViewStub) activity.findViewById(R.id.VSCharacterControlHUD)).inflate());
        // findViewById returns null for an id the inflated layout lacks, and that null is stored
        // as-is.
        pauseButton = container.findViewById(R.id.IVPauseButton);
        cameraButton = container.findViewById(R.id.IVCameraButton);
        jumpButton = container.findViewById(R.id.IVJumpButton);
        interactionButton = container.findViewById(R.id.IVInteractionButton);
        dPadControls = container.findViewById(R.id.DPadControls);
        vehicleButton = container.findViewById(R.id.IVVehicleButton);
        scoreboard = container.findViewById(R.id.FLScoreboard);
    }
}
