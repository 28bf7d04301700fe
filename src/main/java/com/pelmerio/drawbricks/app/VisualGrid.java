/*
 * Keeps two things in step with size: a GridHelper object drawn in the scene, and a floor plane in
 * the activity's objects that taps can hit. update rebuilds the drawn grid and rescales the floor.
 * addToScene attaches both, once each. removeFromScene detaches only the drawn grid. expand raises
 * size to fit the pieces and then calls update.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * The floor grid of the main scene, spanning -size..size on X and Z in cells of one brick
 * (PieceHelper.SCALE). It only grows with the scene, in steps of DEFAULT_SIZE.
 */
public class VisualGrid {
    public static final int DEFAULT_SIZE = 512;

    private final MainActivity activity;
    private int size = DEFAULT_SIZE;
    private Object3D grid;
    /**
     * The grid's plane in the activity's objects, so that a tap on the grid hits it.
     */
    private final Mesh floor = new Mesh(new PlaneGeometry(1, 1).rotateX((float) -Math.PI / 2), null);
    /**
     * Records whether the drawn grid is meant to be in the scene, so update re-adds a rebuilt grid
     * only when the old one was showing.
     */
    private boolean inScene;

    public VisualGrid(MainActivity activity) {
        this.activity = activity;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Rebuilds the grid for the current size.
     */
    public void update() {
        if (grid != null) grid.remove();
        // The cell count is the full width, 2 × size, divided by PieceHelper.SCALE. The integer
        // division drops any remainder.
        grid = new GridHelper(size, size * 2 / PieceHelper.SCALE).create();
        // The unit plane is scaled to 2 × size per side, for example 1024 by 1024 at the default
        // size of 512.
        floor.scale.set(size * 2, 1, size * 2);
        // This code never adds the floor to the scene, only to activity.objects, so its matrix is
        // refreshed here after rescaling.
        floor.updateMatrix();
        if (inScene) activity.getScene().addChild(grid);
    }

    public void addToScene() {
        // Builds the grid on first use. update doesn't add it to the scene here, because inScene
        // is still false.
        if (grid == null) update();
        if (!inScene) {
            activity.getScene().addChild(grid);
            inScene = true;
        }
        // The contains check keeps repeated calls from adding the floor twice. removeFromScene
        // leaves the floor in objects.
        if (!activity.objects.contains(floor)) {
            activity.objects.add(floor);
        }
    }

    public void removeFromScene() {
        if (grid != null) grid.remove();
        inScene = false;
    }

    /**
     * Grows the grid to hold every piece of the scene.
     */
    public void expand() {
        Box3 box = new Box3();
        Box3 pieceBox = new Box3();
        synchronized (activity.objects) {
            for (Object3D object : activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    ((PieceView) object.getTag()).computeBoundingBox(pieceBox);
                    box.union(pieceBox);
                }
            }
        }
        expand(box);
    }

    /**
     * Grows the grid to hold box on X and Z.
     */
    public void expand(Box3 box) {
        // An empty box, such as one from a scene with no pieces, leaves the size unchanged.
        if (box.isEmpty()) return;
        float extent = Math.max(Math.max(Math.abs(box.min.x), Math.abs(box.max.x)),
                Math.max(Math.abs(box.min.z), Math.abs(box.max.z)));
        if (extent > size) {
            // Rounds the extent up to a multiple of 512. For example, an extent of 700 gives
            // ceil(700 / 512) = 2, so size becomes 1024. The extent already exceeds size, so the
            // grid only ever grows.
            size = (int) Math.ceil(extent / DEFAULT_SIZE) * DEFAULT_SIZE;
            update();
        }
    }
}
