/*
 * Base for tools that edit a selection through buttons placed around it. A tap on a piece selects
 * it via setActiveObjects, which highlights it and calls update to lay out one camera-scaled
 * button mesh per Side outside the selection's bounds. A press on a button calls the subclass's
 * onButtonClick, then refreshes the moved pieces and the layout. A null activeObjects means no
 * selection; destroy, run on clear or when another tool takes over, removes the buttons and the
 * highlight.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * A tool that shows one button per side around the selected pieces and acts when a button is
 * tapped.
 */
public abstract class TransformControlsTool extends Tool {
    private static final int HIGHLIGHT_COLOR = 0xffff00;
    /**
     * Fixed at construction; update builds each button's mesh lazily.
     */
    protected final Button[] buttons;
    /**
     * Held by reference, not copied; setActiveObjects casts every entry's tag to PieceView.
     */
    protected ArrayList<Object3D> activeObjects;
    /**
     * While true, presses on buttons are ignored until update shows them again.
     */
    private boolean hidden;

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
     * Selects the objects, outlines them and places the buttons around them.
     */
    public void setActiveObjects(ArrayList<Object3D> objects) {
        activeObjects = objects;
        // Earlier highlights are removed first, so only the new selection is outlined.
        activity.removeObjectHighlight();
        for (Object3D object : objects) {
            PieceView pieceView = (PieceView) object.getTag();
            // A piece without its own view mesh is highlighted as a sub-mesh of an instanced mesh.
            if (pieceView.viewMesh != null) {
                activity.setObjectHighlight(pieceView.viewMesh, HIGHLIGHT_COLOR, false);
            } else {
                activity.setObjectHighlight(pieceView.instancedMesh, pieceView.subMeshId, HIGHLIGHT_COLOR, false);
            }
        }
        update();
    }

    public boolean isCanTransformObject(Object3D object) {
        return PieceHelper.isPiece(object);
    }

    /**
     * Mean position of the active objects.
     */
    public Vector3 midpoint() {
        Vector3 midpoint = new Vector3();
        for (Object3D object : activeObjects) {
            midpoint.add(object.position);
        }
        // Needs a non-null selection, e.g. positions (0, 0, 0) and (40, 0, 20) give (20, 0, 10);
        // an empty list gives the origin.
        return activeObjects.isEmpty() ? midpoint : midpoint.multiply(1f / activeObjects.size());
    }

    /**
     * Moves the buttons to the active objects' bounds, one button size beyond each side, sized
     * by the camera distance.
     */
    public void update() {
        Box3 bounds = new Box3();
        Box3 box = new Box3();
        for (Object3D object : activeObjects) {
            if (PieceHelper.isPiece(object)) bounds.union(((PieceView) object.getTag()).computeBoundingBox(box));
        }
        // No piece is left among the active objects, so the selection is dropped.
        if (bounds.isEmpty()) {
            destroy();
            return;
        }
        Vector3 center = bounds.getCenter();
        Vector3 halfSize = bounds.getSize().multiply(0.5f);
        // The button size grows with camera distance but never falls below 16, e.g. distance 1000
        // gives 40 and distance 200 gives 16.
        float size = Math.max(16f, center.distanceTo(activity.getCamera().position) * 0.04f);
        Scene scene = activity.getScene();
        for (Button button : buttons) {
            if (button.mesh == null) button.mesh = createMesh(button);
            // Meshes removed by destroy are added back here.
            if (button.mesh.getParent() == null) scene.addChild(button.mesh);
            Vector3 direction = button.side.getDirection();
            // The dot product with the absolute direction picks the half extent along the button's
            // axis, e.g. for a direction along -x and half size (20, 12, 40) the button sits 20 +
            // size left of the centre.
            button.mesh.position.copy(direction).multiply(halfSize.dot(direction.clone().abs()) + size)
                    .add(center);
            // A vertical direction would be parallel to up, so forward serves as the up vector
            // then.
            button.mesh.quaternion.lookAt(direction, direction.y == 0 ? Vector3.up : Vector3.forward);
            button.mesh.scale.set(size);
            button.mesh.setVisible(true);
            button.mesh.updateMatrix();
        }
        hidden = false;
        activity.render();
    }

    /**
     * A unit square on the local XZ plane, the top of its image towards +z, seen from both sides
     * and over the pieces.
     */
    private Mesh createMesh(Button button) {
        Texture texture = button.canvas != null ? button.canvas.getRenderTarget() : new Texture(activity, button.drawableRes);
        MeshMaterial material = new MeshMaterial(texture);
        material.setTransparent(true);
        material.setDepthTest(false);
        material.setFaceCulling(Material.FaceCulling.NONE);
        Mesh mesh = new Mesh(new PlaneGeometry(1, 1).rotateX((float) Math.PI / 2), material);
        mesh.setRenderOrder(1);
        return mesh;
    }

    /**
     * Hides the buttons until the next update().
     */
    public void hide() {
        for (Button button : buttons) {
            if (button.mesh != null) button.mesh.setVisible(false);
        }
        // The meshes stay in the scene while hidden; onActionUp calls update to show them again.
        hidden = true;
    }

    /**
     * Removes the buttons and drops the selection.
     */
    public void destroy() {
        for (Button button : buttons) {
            // The meshes stay on their buttons for update to reuse.
            if (button.mesh != null) button.mesh.remove();
        }
        activeObjects = null;
        activity.removeObjectHighlight();
        activity.render();
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Only the switch away from this tool drops the selection.
        if (oldTool == this && newTool != this && activeObjects != null) destroy();
    }

    @Override
    public void onClear() {
        if (activeObjects != null) destroy();
    }

    /**
     * A press on a shown button clicks it, and the tap selects nothing more.
     */
    @Override
    public void onActionDown(Raycaster raycaster) {
        if (activeObjects == null || hidden) return;
        RaycastHit<Object3D> hit = new RaycastHit<>();
        Button pressed = null;
        for (Button button : buttons) {
            // Skips buttons not built yet or removed by destroy.
            if (button.mesh == null || button.mesh.getParent() == null) continue;
            float distance = hit.distance;
            raycaster.intersectObject(button.mesh, hit);
            // One hit record is shared, so pressed ends up as the last button whose test lowered
            // hit.distance.
            if (hit.distance < distance) pressed = button;
        }
        if (pressed == null) return;
        enableOrbitControls = false;
        cancelActionSelection = true;
        onButtonClick(pressed);
        // The click may have dropped the selection.
        if (activeObjects == null) return;
        for (Object3D object : activeObjects) {
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                // Brings each piece's view mesh and decals into line with its collider after the
                // click.
                pieceView.updateViewMeshTransform();
                DecalUtils.updateTransform(pieceView);
            }
        }
        activity.getVisualGrid().expand();
        update();
    }

    /**
     * Shows the buttons again after a gesture that hid them.
     */
    @Override
    public void onActionUp(Raycaster raycaster) {
        if (hidden && activeObjects != null) update();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // A tap on anything that cannot be transformed leaves the selection as it is.
        if (isCanTransformObject(hit.object)) setActiveObject(hit.object);
    }

    /**
     * One control button, on the given side of the selection, drawn from a drawable or a canvas.
     */
    public static class Button {
        public final Side side;
        public GLCanvas canvas;
        public Mesh mesh;
        /**
         * A free slot for subclasses; nothing here reads it.
         */
        public Object tag;
        /**
         * Unused when the button has a canvas, since createMesh prefers the canvas.
         */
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
