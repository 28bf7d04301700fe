/*
 * Base class for the editing tools. Each tool holds the activity and overrides only the callbacks
 * it needs, all of which default to doing nothing. The gesture flags enableOrbitControls and
 * cancelActionSelection are exposed through accessors, and setupToolOptions swaps the shared
 * options container to this tool's panel.
 */
package com.pelmerio.drawbricks.tool;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * Base of the toolbar tools. MainActivity sends the active tool the touch gestures (down, move,
 * up, and a selection on a tap) and tells every tool when the active tool changes.
 */
public abstract class Tool {
    protected final MainActivity activity;
    /**
     * Options panel of the tool, set up by setupToolOptions when useToolOptions is true.
     */
    protected View toolOptionsView;
    protected boolean useToolOptions = false;
    /**
     * Whether the current gesture also orbits the camera; reset to true on each gesture.
     */
    protected boolean enableOrbitControls = true;
    /**
     * Set during a gesture to stop the tap from ending in onActionSelection.
     */
    protected boolean cancelActionSelection = false;

    public Tool(MainActivity activity) {
        this.activity = activity;
    }

    public boolean isEnableOrbitControls() {
        return enableOrbitControls;
    }

    public void setEnableOrbitControls(boolean enableOrbitControls) {
        this.enableOrbitControls = enableOrbitControls;
    }

    public boolean isCancelActionSelection() {
        return cancelActionSelection;
    }

    public void setCancelActionSelection(boolean cancelActionSelection) {
        this.cancelActionSelection = cancelActionSelection;
    }

    /**
     * Shows the options panel of the tool registered as toolName (res/layout/tool_options_
     * toolName.xml, inflated once), or hides the panel when the tool has none.
     */
    public void setupToolOptions(String toolName) {
        ViewGroup container = activity.findViewById(R.id.FLToolOptions);
        // Any earlier panel is removed first, so the container holds at most one.
        container.removeAllViews();
        container.setVisibility(useToolOptions ? View.VISIBLE : View.GONE);
        if (!useToolOptions) return;
        // Inflated once per tool and reattached afterwards, so the panel view and its state
        // survive tool switches.
        if (toolOptionsView == null) {
            // Looks the layout up by name, so it must exist; getIdentifier returns 0 for a missing
            // name.
            int layout = activity.getResources().getIdentifier("tool_options_" + toolName, "layout", activity.getPackageName());
            // Not attached here; the addView below does that, on this call and on later ones.
            toolOptionsView = activity.getLayoutInflater().inflate(layout, container, false);
        }
        container.addView(toolOptionsView);
    }

    /**
     * Called on every tool when the active tool changes from oldTool to newTool.
     */
    public void onChange(Tool oldTool, Tool newTool) {
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public void onActionDown(Raycaster raycaster) {
    }

    public void onActionMove(Raycaster raycaster) {
    }

    public void onActionUp(Raycaster raycaster) {
    }

    /**
     * hit.object may be something other than a piece; the subclasses here check
     * PieceHelper.isPiece first.
     */
    public void onActionSelection(RaycastHit<Object3D> hit) {
    }

    public void onPickColor(int color) {
    }

    /**
     * Called on the GL thread for each frame drawn on request (not in continuous rendering).
     */
    public void onRender() {
    }

    /**
     * Called when the scene is cleared.
     */
    public void onClear() {
    }
}
