package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Starts character control with a character piece picked in the scene.
 */
public class CharacterControlTool extends Tool {

    public CharacterControlTool(MainActivity activity) {
        super(activity);
    }

    /**
     * Shows a tappable button above every character piece.
     */
    public void createTargetButtons() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        throw new UnsupportedOperationException("not written yet");
    }
}
