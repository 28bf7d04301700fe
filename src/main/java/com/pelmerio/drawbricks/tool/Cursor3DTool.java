package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Places the 3D cursor.
 */
public class Cursor3DTool extends Tool {

    public Cursor3DTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        throw new UnsupportedOperationException("not written yet");
    }
}
