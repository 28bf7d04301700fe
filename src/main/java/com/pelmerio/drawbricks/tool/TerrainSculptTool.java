package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Raises or lowers the terrain under the finger.
 */
public class TerrainSculptTool extends Tool {

    public TerrainSculptTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        throw new UnsupportedOperationException("not written yet");
    }
}
