/*
 * Lets the color picker borrow a piece's first color. init records the tool active at that moment;
 * a tap on a piece or cancel then calls finish, which restores that tool and resumes the picker.
 * init must run while the earlier tool is still active, since it reads getActiveTool.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Picks the color of the tapped piece into the color picker.
 */
public class EyedropperTool extends Tool {
    /**
     * The tool that was active when the color picker asked to copy a color, or null.
     */
    private Tool previousTool;

    public EyedropperTool(MainActivity activity) {
        super(activity);
    }

    /**
     * Starts picking; called when the color picker asks to copy a color.
     */
    public void init() {
        previousTool = activity.getActiveTool();
    }

    /**
     * Stops picking and returns to the color picker.
     */
    public void cancel() {
        finish(0);
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Leaving for any other tool forgets the earlier tool, so a later finish does not switch
        // back.
        if (newTool != this) previousTool = null;
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;
        // Only the piece's first color is taken.
        finish(((PieceView) hit.object.getTag()).colors[0]);
    }

    /**
     * Gives the active tool back and shows the color picker with color (0 for none).
     */
    private void finish(int color) {
        if (previousTool != null) activity.setActiveTool(previousTool);
        // Cleared before resume so a second finish does not switch tools again.
        previousTool = null;
        activity.getColorPicker().resume(color);
    }
}
