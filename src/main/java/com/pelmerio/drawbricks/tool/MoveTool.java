/*
 * Moves pieces in two ways: by step buttons on the transform controls, or by dragging one selected
 * piece through the scene. A button press shifts all active objects by a step that grows with
 * camera distance, but only when none of them would collide. A drag raycasts the scene on each
 * move, snaps the piece to the grid and runs collision detection. A checkbox switches selection to
 * whole buildings that share a buildingID, or to all pieces in vehicle creator mode, and enables a
 * button that recentres them at the origin. onActionDown stores offset and size for onActionMove,
 * and dragged tells onActionUp whether a drag happened.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.CheckBox;
import android.widget.ImageButton;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

public class MoveTool extends TransformControlsTool implements NumberPicker.OnValueChangeListener {
	/**
	 * In the button path this is the move vector; in the drag path it is the grab point minus the
	 * object position.
	 */
	private final Vector3 offset = new Vector3();
	/**
	 * The rounded bounding-box size of the dragged piece, captured at touch-down and passed to
	 * grid snapping on each move.
	 */
	private final Vector3 size = new Vector3();
	/**
	 * The grid step in piece units; it is multiplied by PieceHelper.SCALE, reset to 1 on
	 * activation and updated by the picker.
	 */
	private float step = 1.0f;
	// Whether the current gesture dragged the active object.
	private boolean dragged;

	public MoveTool(MainActivity activity) {
		super(activity, new Button[]{
				new Button(Side.FORWARD, R.drawable.transform_controls_move_xz),
				new Button(Side.BACK, R.drawable.transform_controls_move_xz),
				new Button(Side.LEFT, R.drawable.transform_controls_move_xz),
				new Button(Side.RIGHT, R.drawable.transform_controls_move_xz),
				new Button(Side.UP, R.drawable.transform_controls_move_y),
				new Button(Side.DOWN, R.drawable.transform_controls_move_y)
		});

		useToolOptions = true;
	}

	@Override
	public void onChange(Tool oldTool, Tool newTool) {
		super.onChange(oldTool, newTool);

		// super.onChange has already run, so the option widgets are only wired when the options
		// view exists.
		if (toolOptionsView == null) {
			return;
		}

		if (newTool == this) {
			step = 1.0f;

			NumberPicker NPStep = toolOptionsView.findViewById(R.id.NPStep);
			NPStep.setValue(step);
			NPStep.setOnValueChangeListener(this);

			ImageButton BTCenterBuilding = toolOptionsView.findViewById(R.id.BTCenterBuilding);
			CheckBox CBMoveBuilding = toolOptionsView.findViewById(R.id.CBMoveBuilding);
			CBMoveBuilding.setChecked(false);
			// In vehicle creator mode, checking the box selects every piece and enables centring;
			// with no pieces, centring stays off and the controls are destroyed. Unchecking always
			// disables centring and destroys the controls. Outside that mode, checking only
			// changes how onActionSelection picks.
			CBMoveBuilding.setOnCheckedChangeListener((button, isChecked) -> {
				if (isChecked && activity.isVehicleCreatorMode()) {
					ArrayList<Object3D> selected = new ArrayList<>();
					for (Object3D object3D : activity.objects) {
						if (PieceHelper.isPiece(object3D)) {
							selected.add(object3D);
						}
					}
					if (selected.isEmpty()) {
						AppUtils.setButtonEnabled(BTCenterBuilding, false);
						destroy();
						return;
					} else {
						setActiveObjects(selected);
					}

					AppUtils.setButtonEnabled(BTCenterBuilding, true);
				} else if (!isChecked) {
					AppUtils.setButtonEnabled(BTCenterBuilding, false);
					destroy();
				}
				activity.render();
			});
			AppUtils.setButtonEnabled(BTCenterBuilding, false);
			BTCenterBuilding.setOnClickListener(view -> centerBuilding());
		}
	}

	@Override
	protected void onButtonClick(Button button) {
		// The step is scaled by ceil(distance / 32000). For example, a camera 50000 away gives
		// ceil(1.5625) = 2, so a press moves 2 * step * SCALE.
		int distanceFromCamera = Mathf.ceil(midpoint().distanceTo(activity.getCamera().position) / 32000.0f);
		float distance = (step * PieceHelper.SCALE) * distanceFromCamera;

		offset.copy(button.side.getDirection()).multiply(distance);

		// All active objects are hidden first. Each one is then shown at its shifted position,
		// tested, hidden and put back, so only one moved object at a time is visible while the
		// rest of the group stays hidden.
		for (Object3D activeObject : activeObjects) {
			activeObject.setVisible(false);
		}

		boolean collision = false;
		Vector3 initialPosition = new Vector3();
		for (Object3D object3D : activeObjects) {
			initialPosition.copy(object3D.position);

			object3D.position.add(offset);
			object3D.setVisible(true);

			if (activity.simpleCollisionDetector.detectCollision(object3D, true)) {
				collision = true;
			}

			object3D.setVisible(false);
			object3D.position.copy(initialPosition);

			if (collision) {
				break;
			}
		}

		for (Object3D object3D : activeObjects) {
			object3D.setVisible(true);
		}

		// The move is all or nothing: it is applied to every active object only when none of them
		// collided, and each piece then gets onTransform.
		if (!collision) {
			for (Object3D object3D : activeObjects) {
				object3D.position.add(offset);

				PieceView pieceView = (PieceView) object3D.getTag();
				pieceView.piece.onTransform(pieceView);
			}
		}

		// A single object is snapped to its closest neighbour, and a history entry is saved even
		// when a collision blocked the move.
		if (activeObjects.size() == 1) {
			PieceView pieceView = (PieceView) activeObjects.get(0).getTag();
			PieceHelper.snapToClosestObject(activity, pieceView);
		}

		activity.historyManager.save(R.string.move_tool_title);
	}

	@Override
	public void onActionSelection(RaycastHit<Object3D> hit) {
		// Objects that cannot be transformed, or are already active, are ignored.
		if (!isCanTransformObject(hit.object) || isActiveObject(hit.object)) {
			return;
		}

		CheckBox CBMoveBuilding = toolOptionsView.findViewById(R.id.CBMoveBuilding);
		// In building mode outside vehicle creator mode, a tap selects every piece whose
		// buildingID matches the tapped piece; a piece without one is selected alone.
		if (CBMoveBuilding.isChecked() && !activity.isVehicleCreatorMode()) {
			activity.removeObjectHighlight();

			PieceView pieceView = (PieceView) hit.object.getTag();
			if (pieceView.hasAttribute("buildingID")) {
				String buildingID = pieceView.getAttribute("buildingID").toString();
				ArrayList<Object3D> selected = new ArrayList<>();
				for (Object3D object3D : activity.objects) {
					if (PieceHelper.isPiece(object3D)) {
						PieceView otherPieceView = (PieceView) object3D.getTag();
						if (otherPieceView.hasAttribute("buildingID")
								&& otherPieceView.getAttribute("buildingID").equals(buildingID)) {
							selected.add(object3D);
						}
					}
				}
				setActiveObjects(selected);
			} else {
				setActiveObject(hit.object);
			}
		} else {
			setActiveObject(hit.object);
		}
	}

	@Override
	public void onActionDown(Raycaster raycaster) {
		super.onActionDown(raycaster);
		dragged = false;

		// Dragging works only with exactly one active object, and the touch must hit that object.
		Object3D activeObject = activeObjects != null && activeObjects.size() == 1 ? activeObjects.get(0) : null;
		if (activeObject == null || !raycaster.intersectObject(activeObject).hasHit) {
			return;
		}

		if (!isCanTransformObject(activeObject)) {
			return;
		}

		PieceView pieceView = (PieceView) activeObject.getTag();
		Box3 boundingBox = pieceView.computeBoundingBox();
		boundingBox.getSize(size).round();

		// The touch ray meets a horizontal plane at the bottom of the piece's box. For example, a
		// hit at (10,0,5) on a piece at (8,0,4) gives offset (2,0,1), so the piece does not jump
		// to the finger. Orbit controls are turned off only when the plane is hit, which is what
		// lets onActionMove drag.
		Plane plane = new Plane(Vector3.up, new Vector3(0.0f, boundingBox.min.y, 0.0f));
		offset.setZero();

		Vector3 hitPoint = new Vector3();
		if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, hitPoint) != null) {
			offset.copy(hitPoint).sub(activeObject.position);

			enableOrbitControls = false;
		}
	}

	@Override
	public void onActionMove(Raycaster raycaster) {
		Object3D activeObject = activeObjects != null && activeObjects.size() == 1 ? activeObjects.get(0) : null;
		if (enableOrbitControls || activeObject == null) {
			return;
		}

		// Keep the dragged object out of its own raycast
		activeObject.layers.set(Raycaster.IGNORED_LAYER);
		RaycastHit hit = raycaster.intersectObjects(activity.objects);
		// The layer is unset right away, so later raycasts see the object again.
		activeObject.layers.unset(Raycaster.IGNORED_LAYER);

		if (hit.hasHit) {
			PieceView pieceView = (PieceView) activeObject.getTag();
			dragged = true;
			// The new position is the scene hit point minus the grab offset, raised one unit. For
			// example, a hit at (12,0,6) with offset (2,0,1) gives (10,1,5), which is then snapped
			// to a grid of step * SCALE.
			activeObject.position.subVectors(hit.point, offset).add(Vector3.up);
			GridHelper.snapToGrid(activeObject.position, step * PieceHelper.SCALE, size);

			activity.simpleCollisionDetector.detectCollision(activeObject);
			pieceView.piece.onTransform(pieceView);

			activity.getVisualGrid().expand();
			pieceView.updateViewMeshTransform();

			hide();
		}
	}

	@Override
	public void onActionUp(Raycaster raycaster) {
		super.onActionUp(raycaster);

		Object3D activeObject = activeObjects != null && activeObjects.size() == 1 ? activeObjects.get(0) : null;
		// Releases that did not follow a drag change nothing here.
		if (activeObject != null && dragged) {
			PieceView pieceView = (PieceView) activeObject.getTag();
			// Only a release that ends a drag of the object snaps it and saves a history entry.
			PieceHelper.snapToClosestObject(activity, pieceView);

			activity.historyManager.save(R.string.move_tool_title);
		}
	}

	/**
	 * The active pieces' boxes are merged into one box. Every piece in the scene is then parented
	 * to a holder at that box's centre, using local positions so nothing moves yet. The holder is
	 * moved to (0, height / 2, 0) and snapped. For example, a box from (10,0,10) to (30,20,50) has
	 * centre (20,10,30), so the holder goes to (0,10,0) and each piece shifts by (-20,0,-30)
	 * before snapping.
	 */
	private void centerBuilding() {
		if (activeObjects.isEmpty()) {
			return;
		}

		Box3 boundingBox = new Box3();
		Box3 tmp = new Box3();
		for (Object3D object3D : activeObjects) {
			if (!PieceHelper.isPiece(object3D)) {
				continue;
			}

			PieceView pieceView = (PieceView) object3D.getTag();
			boundingBox.union(pieceView.computeBoundingBox(tmp));
		}

		// Parent all pieces to a holder at the building's center, then move the holder
		Object3D holder = new Object3D();
		boundingBox.getCenter(holder.position);
		Vector3 boxSize = boundingBox.getSize().round();

		SparseArray<Vector3> positions = new SparseArray<>();
		for (Object3D object3D : activity.objects) {
			if (!PieceHelper.isPiece(object3D)) {
				continue;
			}

			positions.put(object3D.id, object3D.position.clone());

			Transform.worldPointToLocal(holder.position, holder.quaternion, object3D.position);
			object3D.setParent(holder);
		}

		holder.position.set(0.0f, boxSize.y / 2.0f, 0.0f);
		GridHelper.snapToGrid(holder.position, PieceHelper.getGridSize(boundingBox), boxSize);

		holder.updateMatrix();

		Scene scene = activity.getScene();
		for (Object3D object3D : activity.objects) {
			if (!PieceHelper.isPiece(object3D)) {
				continue;
			}

			// Each piece takes its world position and rotation under the moved holder before it
			// returns to the scene, so it keeps the shift.
			object3D.getWorldPosition(object3D.position);
			object3D.getWorldQuaternion(object3D.quaternion);
			object3D.setParent(scene);

			PieceView pieceView = (PieceView) object3D.getTag();
			pieceView.updateViewMeshTransform();
		}

		activity.getVisualGrid().expand();
		update();
		activity.render();

		activity.historyManager.save(R.string.move_tool_title);
	}

	public float getStep() {
		return step;
	}

	public void setStep(float step) {
		this.step = step;
	}

	@Override
	public void onValueChange(NumberPicker picker, float newVal) {
		// The new step is used by the next button press or drag.
		step = newVal;
	}
}
