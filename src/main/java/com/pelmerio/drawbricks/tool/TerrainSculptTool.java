/*
 * Sculpts the terrain height map by vertical drags. onActionDown fixes the spot and the starting
 * finger height. onActionMove applies only the difference between the steps the drag calls for and
 * those already applied. onActionUp saves one history entry if any step changed the terrain.
 * onTouchEvent must run before the action callbacks so y holds the current finger height.
 */
package com.pelmerio.drawbricks.tool;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;

/**
 * Raises or lowers the terrain under the finger: a press on the terrain picks the spot, then
 * dragging up raises it and dragging down lowers it. Each changed gesture is one history entry.
 */
public class TerrainSculptTool extends Tool {
    /**
     * Height steps (of 0..255) per pixel dragged, and the brush radius in height map samples.
     */
    private static final float STEPS_PER_PIXEL = 0.25f;
    private static final float RADIUS = 4;

    /**
     * Terrain point fixed at the press; the brush stays there for the whole drag.
     */
    private final Vector3 point = new Vector3();
    /**
     * True only between a press that hit the terrain and the release.
     */
    private boolean sculpting;
    private boolean changed;
    /**
     * Finger height at the press, the origin for measuring the drag.
     */
    private float downY;
    private float y;
    /**
     * Net steps already passed to sculpt during this gesture.
     */
    private int applied;

    public TerrainSculptTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) AppHelpDialog.show(activity, "terrain_sculpt_tool");
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        y = event.getY();
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        sculpting = false;
        changed = false;
        if (!activity.hasTerrain()) return;
        RaycastHit<Object3D> hit = raycaster.intersectObject(activity.getTerrainManager().getMesh());
        if (!hit.hasHit) return;
        point.copy(hit.point);
        sculpting = true;
        downY = y;
        applied = 0;
        // A press on the terrain sculpts instead of orbiting and is not treated as a tap; a miss
        // leaves both flags as they are.
        enableOrbitControls = false;
        cancelActionSelection = true;
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        if (!sculpting || !activity.hasTerrain()) return;
        // Target minus applied, e.g. 30 px up gives (int) 7.5 = 7; with 4 already applied, 3 more
        // are sculpted. Dragging back down makes steps negative and lowers the terrain.
        int steps = (int) ((downY - y) * STEPS_PER_PIXEL) - applied;
        if (steps == 0) return;
        applied += steps;
        if (activity.getTerrainManager().sculpt(point, steps, RADIUS)) changed = true;
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (sculpting && changed) activity.historyManager.save(R.string.terrain_sculpt_tool_title);
        sculpting = false;
        changed = false;
    }
}
