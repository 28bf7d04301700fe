package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.MainActivity;

import java.util.ArrayList;

/**
 * A tool that shows one button per side around the selected pieces and acts when a button is
 * tapped.
 */
public abstract class TransformControlsTool extends Tool {
    protected final Button[] buttons;
    protected ArrayList<Object3D> activeObjects;

    public TransformControlsTool(MainActivity activity, Button[] buttons) {
        super(activity);
        this.buttons = buttons;
    }

    protected abstract void onButtonClick(Button button);

    public boolean isActiveObject(Object3D object) {
        return activeObjects != null && activeObjects.contains(object);
    }

    public void setActiveObject(Object3D object) {
        ArrayList<Object3D> objects = new ArrayList<>(1);
        objects.add(object);
        setActiveObjects(objects);
    }

    /**
     * Selects the objects and places the buttons around them.
     */
    public void setActiveObjects(ArrayList<Object3D> objects) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCanTransformObject(Object3D object) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Mean position of the active objects.
     */
    public Vector3 midpoint() {
        Vector3 midpoint = new Vector3();
        for (Object3D object : activeObjects) {
            midpoint.add(object.position);
        }
        return activeObjects.isEmpty() ? midpoint : midpoint.multiply(1f / activeObjects.size());
    }

    /**
     * Moves the buttons to the active objects' bounds.
     */
    public void update() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Hides the buttons until the next update().
     */
    public void hide() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Removes the buttons and drops the selection.
     */
    public void destroy() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * One control button, on the given side of the selection, drawn from a drawable or a canvas.
     */
    public static class Button {
        public final Side side;
        public GLCanvas canvas;
        public Mesh mesh;
        public Object tag;
        protected int drawableRes;

        public Button(Side side, int drawableRes) {
            this.side = side;
            this.drawableRes = drawableRes;
        }

        public Button(Side side, GLCanvas canvas) {
            this.side = side;
            this.canvas = canvas;
        }
    }
}
