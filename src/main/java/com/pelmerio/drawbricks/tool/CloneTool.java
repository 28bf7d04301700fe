/*
 * Makes a copy of a tapped piece one piece-length away from it along the tapped face's dominant
 * axis, copying its colors, rotation, scale, config and decals. The copy is built off-scene and
 * tested for collision first. Only then is it registered in the activity's objects and scene,
 * created, and recorded as one history entry.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Clones the tapped piece, with its colors, rotation, scale, config and stickers, next to the
 * tapped face. A clone that would overlap another piece is not made.
 */
public class CloneTool extends Tool {

    public CloneTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;
        PieceView source = (PieceView) hit.object.getTag();

        // The face normal, rounded to its main axis, times the piece size along that axis.
        Vector3 normal = hit.normal;
        Vector3 axis = new Vector3();
        float ax = Math.abs(normal.x), ay = Math.abs(normal.y), az = Math.abs(normal.z);
        // Largest absolute component wins; ties go to x, then y, so a normal of (0.6, 0.8, 0)
        // gives axis (0, 1, 0).
        if (ax >= ay && ax >= az) axis.x = Math.signum(normal.x);
        else if (ay >= az) axis.y = Math.signum(normal.y);
        else axis.z = Math.signum(normal.z);
        Vector3 size = source.computeBoundingBox().getSize().round();
        // The offset is the full rounded size along that axis, e.g. a piece 40 wide tapped on its
        // +x face gets a clone centred 40 further on x, flush against it.
        Vector3 position = axis.clone().multiply(size).add(source.colliderMesh.position);

        // Config and scale are passed as clones, not the source's own objects; absent attributes
        // become null.
        ContentValues config = source.hasAttribute("config") ? ((ContentValues) source.getAttribute("config")).clone() : null;
        Vector3 scale = source.hasAttribute("scale") ? ((Vector3) source.getAttribute("scale")).clone() : null;
        PieceView clone = new PieceView(source.piece, source.colors.clone(), position,
                source.colliderMesh.quaternion, scale, config);
        // Decals are copied by writing the source's decals to JSON and reading them back onto the
        // clone.
        if (source.hasAttribute("decals")) DecalUtils.fromJSONArray(clone, DecalUtils.toJSONArray(source));

        // The clone is not yet in objects or the scene, so giving up here leaves nothing to undo.
        if (activity.simpleCollisionDetector.detectCollision(clone.colliderMesh, true)) {
            AppUtils.showToast(activity, R.string.no_room_for_the_clone);
            return;
        }

        activity.objects.add(clone.colliderMesh);
        activity.getPieceHelper().addToScene(clone);
        clone.updateViewMeshTransform();
        clone.piece.onCreate(clone);
        activity.getVisualGrid().expand();
        // Saved last so the history entry includes the finished clone.
        activity.historyManager.save(R.string.clone_tool_title);
        activity.render();
    }
}
