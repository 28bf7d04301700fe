/*
 * Finds overlaps by scanning the activity's objects for visible pieces whose shrunken bounding box
 * intersects the moved piece's box. It resolves an overlap by raising the piece along Y only. The
 * two Box3 fields are scratch space shared by detectCollision and findOverlap, which is why
 * detectCollision is synchronized.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Checks a piece against the other visible pieces of the scene by their bounding boxes, without
 * the physics engine. Boxes are shrunk by TOLERANCE so that pieces touching face to face don't
 * collide.
 */
public class SimpleCollisionDetector {
    private static final float TOLERANCE = 1;

    private final MainActivity activity;
    private final Box3 box = new Box3();
    private final Box3 otherBox = new Box3();

    public SimpleCollisionDetector(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Lifts the piece of object onto the pieces it overlaps until it overlaps none.
     */
    public boolean detectCollision(Object3D object) {
        return detectCollision(object, false);
    }

    /**
     * Whether the piece of object (a piece's collider mesh) overlaps another visible piece. Unless
     * testOnly, the object is also lifted onto the pieces it overlaps until it overlaps none.
     */
    public synchronized boolean detectCollision(Object3D object, boolean testOnly) {
        // The object's tag must be its PieceView. The loop ends only if raising object.position
        // also raises the box that pieceView.computeBoundingBox returns.
        PieceView pieceView = (PieceView) object.getTag();
        boolean collided = false;
        PieceView other;
        while ((other = findOverlap(object, pieceView)) != null) {
            collided = true;
            if (testOnly) break;
            other.computeBoundingBox(otherBox);
            pieceView.computeBoundingBox(box);
            // Lifts the object by the gap between the other piece's top and this piece's bottom.
            // For example, if the other piece's max.y is 96 and this piece's min.y is 40, the lift
            // is 56 and the piece rests on top. The scan then restarts, because the lifted piece
            // may now overlap another.
            object.position.y += otherBox.max.y - box.min.y;
        }
        return collided;
    }

    private PieceView findOverlap(Object3D object, PieceView pieceView) {
        pieceView.computeBoundingBox(box);
        // Each box loses TOLERANCE = 1 on every side, so a face-to-face touch or an overlap under
        // 2 units is not reported.
        box.expand(-TOLERANCE);
        // Holds the list's lock for the whole scan. Code that changes activity.objects elsewhere
        // needs the same lock for this to hold.
        synchronized (activity.objects) {
            for (Object3D candidate : activity.objects) {
                if (candidate == object || !candidate.isVisible() || !PieceHelper.isPiece(candidate)) continue;
                PieceView other = (PieceView) candidate.getTag();
                other.computeBoundingBox(otherBox);
                otherBox.expand(-TOLERANCE);
                // Returns the first overlap in list order, not the deepest one.
                if (box.intersects(otherBox)) return other;
            }
        }
        return null;
    }
}
