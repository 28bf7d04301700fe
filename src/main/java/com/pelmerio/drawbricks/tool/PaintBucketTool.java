package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Paints the tapped piece with the current colors.
 */
public class PaintBucketTool extends Tool {

    public PaintBucketTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        throw new UnsupportedOperationException("not written yet");
    }
}
