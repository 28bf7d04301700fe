package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Picks the color of the tapped piece into the color picker.
 */
public class EyedropperTool extends Tool {

    public EyedropperTool(MainActivity activity) {
        super(activity);
    }

    /**
     * Starts picking; called when the color picker asks to copy a color.
     */
    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Stops picking and returns to the color picker.
     */
    public void cancel() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        throw new UnsupportedOperationException("not written yet");
    }
}
