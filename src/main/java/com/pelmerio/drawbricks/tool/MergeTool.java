/*
 * Lets the user pick floor, raw-geometry and transformable pieces and combine them into a single
 * raw-geometry piece. Taps and the select-by-type popup toggle pieces in selectedPieces, and an
 * outline pass draws the picked ones in yellow. The pass is added to the renderer when the tool
 * becomes active; when the tool is left, the selection is cleared and the pass removed. makePiece
 * moves every selected piece's geometry into world space and tags it by floor, texture or colour.
 * It then erases the originals, builds one new piece from the collected geometries and saves a
 * history entry.
 */
package com.pelmerio.drawbricks.tool;

import android.util.TypedValue;
import android.view.View;
import android.widget.ListPopupWindow;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.MenuAdapter;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MergeTool extends Tool {
	/**
	 * Kept in step with the outline pass: each toggle adds or removes the piece from both, and
	 * reset clears both together.
	 */
	private final ArrayList<PieceView> selectedPieces = new ArrayList<>();
	private final OutlinePass outlinePass = new OutlinePass(false);

	public MergeTool(MainActivity activity) {
		super(activity);
		outlinePass.setLineWidth(6.0f);

		useToolOptions = true;
	}

	@Override
	public void onChange(Tool oldTool, Tool newTool) {
		GLRenderer renderer = activity.getRenderer();

		// On activation the pass is added and the option buttons are wired. On leaving, reset runs
		// before the pass is removed, so no highlight stays behind.
		if (newTool == this) {
			renderer.getPostProcessManager().addPass(outlinePass);

			toolOptionsView.findViewById(R.id.BTMakePiece).setOnClickListener(view -> makePiece());
			toolOptionsView.findViewById(R.id.BTReset).setOnClickListener(view -> reset());
			toolOptionsView.findViewById(R.id.BTSelectAllByType).setOnClickListener(this::selectAllByType);
		} else if (oldTool == this) {
			reset();
			renderer.getPostProcessManager().removePass(outlinePass);
		}
	}

	@Override
	public void onActionSelection(RaycastHit<Object3D> hit) {
		Object3D object = hit.object;

		if (!PieceHelper.isPiece(object)) {
			return;
		}

		PieceView pieceView = (PieceView) object.getTag();
		Piece piece = pieceView.piece;

		// Only these three piece kinds can be merged; taps on any other piece are ignored.
		if (!(piece instanceof FloorPiece) && !(piece instanceof RawGeometryPiece) && !(piece instanceof TransformablePiece)) {
			return;
		}

		boolean added;

		// Pieces with their own mesh are outlined by that mesh, while instanced pieces are
		// outlined by their sub-mesh id in the shared instanced mesh.
		if (pieceView.viewMesh != null) {
			added = outlinePass.addSelectedObject(pieceView.viewMesh, 0xFFFF00);
		} else {
			added = outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
		}

		// A false result from addSelectedObject is treated as the piece already being selected, so
		// a second tap deselects it and removes its outline.
		if (added) {
			selectedPieces.add(pieceView);
		} else {
			selectedPieces.remove(pieceView);

			if (pieceView.viewMesh != null) {
				outlinePass.removeSelectedObject(pieceView.viewMesh, 0xFFFF00);
			} else {
				outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
			}
		}
	}

	private void reset() {
		outlinePass.removeAllSelectedObjects();
		selectedPieces.clear();
		activity.render();
	}

	/**
	 * Uses the same toggle as a tap, but a floor piece is only picked when its config shape is 1.
	 * The popup calls this right after reset.
	 */
	private void selectPiece(PieceView pieceView) {
		Piece piece = pieceView.piece;

		if (!(piece instanceof FloorPiece) && !(piece instanceof RawGeometryPiece) && !(piece instanceof TransformablePiece)) {
			return;
		}

		if (piece instanceof FloorPiece) {
			ContentValues config = (ContentValues) pieceView.getAttribute("config");

			if (!(config.getInt("shape") == 1)) {
				return;
			}
		}

		boolean added;

		if (pieceView.viewMesh != null) {
			added = outlinePass.addSelectedObject(pieceView.viewMesh, 0xFFFF00);
		} else {
			added = outlinePass.addSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
		}

		if (added) {
			selectedPieces.add(pieceView);
		} else {
			selectedPieces.remove(pieceView);

			if (pieceView.viewMesh != null) {
				outlinePass.removeSelectedObject(pieceView.viewMesh, 0xFFFF00);
			} else {
				outlinePass.removeSelectedObject(pieceView.instancedMesh, pieceView.subMeshId, 0xFFFF00);
			}
		}
	}

	private void makePiece() {
		// Merging needs at least two pieces; with fewer, nothing happens and the selection is
		// kept.
		if (selectedPieces.size() <= 1) {
			return;
		}

		// The highlights are cleared before the pieces are erased below; the list itself is
		// emptied by reset at the end.
		outlinePass.removeAllSelectedObjects();

		EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
		ArrayList<Geometry> geometries = new ArrayList<>();

		// tmp is a scratch object. Each instanced sub-mesh transform is copied into its position,
		// rotation and scale, and updateMatrix composes them into tmp.matrix.
		Object3D tmp = new Object3D();
		for (PieceView pieceView : selectedPieces) {
			Geometry baseGeometry;
			float[] worldMatrix;

			if (pieceView.useInstancedMesh) {
				pieceView.instancedMesh.getSubMeshTransform(pieceView.subMeshId, tmp.position, tmp.quaternion, tmp.scale);
				tmp.updateMatrix();

				InstancedGeometry instancedGeometry = pieceView.instancedMesh.getGeometry();
				baseGeometry = instancedGeometry.getBaseGeometry().clone();
				worldMatrix = tmp.matrix;
			} else {
				pieceView.viewMesh.updateMatrix();

				Geometry geometry = pieceView.viewMesh.getGeometry();
				if (pieceView.piece instanceof RawGeometryPiece) {
					ContentValues config = (ContentValues) pieceView.getAttribute("config");

					// For raw pieces that carry groups, the geometry is rebuilt from the packed
					// geo string rather than the view mesh, and the group ranges below slice this
					// geometry.
					if (config.containsKey("groups")) {
						baseGeometry = RawGeometryPiece.unpackGeometry(config.getString("geo"));
					} else {
						baseGeometry = geometry.clone();
					}
				} else {
					baseGeometry = geometry.clone();
				}
				worldMatrix = pieceView.viewMesh.matrix;
			}

			// Each geometry is made non-indexed and moved into world space, so all parts share one
			// frame before they are combined.
			baseGeometry = baseGeometry.toNonIndexed().applyMatrix4(worldMatrix);

			if (pieceView.piece instanceof FloorPiece) {
				ContentValues config = (ContentValues) pieceView.getAttribute("config");
				baseGeometry.setTag("floor-" + config.getString("id"));

				geometries.add(baseGeometry);
			} else if (pieceView.piece instanceof TransformablePiece) {
				ContentValues config = (ContentValues) pieceView.getAttribute("config");
				int tex_id = config.getInt("tex_id");

				// Textured pieces get the tag tilemap-<id>, for example tex_id 3 gives tilemap-3;
				// untextured pieces get # plus the hex of their first colour.
				baseGeometry.setTag(tex_id > 0 ? "tilemap-" + tex_id : "#" + ColorUtils.toHexString(pieceView.colors[0]));

				// Colour-only pieces get constant UVs so they still carry a UV attribute.
				// Instanced pieces are also passed to generateUVs with their config.
				if (tex_id == 0) {
					fillGeometryUVs(baseGeometry);
				}
				if (pieceView.useInstancedMesh) {
					TransformablePiece.generateUVs(baseGeometry, config);
				}

				geometries.add(baseGeometry);
			} else if (pieceView.piece instanceof RawGeometryPiece) {
				ContentValues config = (ContentValues) pieceView.getAttribute("config");

				if (config.containsKey("groups")) {
					// Each group is packed as "start,count,tag"
					String[] packedGroups = config.getStringArray("groups");
					// For example, the group 0,36,#ff0000 takes start 0 and end 36 from the vertex
					// and normal arrays and gets constant UVs, because its tag starts with #. Any
					// other tag keeps the matching slice of the original UVs.
					for (int i = 0; i < packedGroups.length; i++) {
						String[] groupValues = packedGroups[i].split(",");
						int start = Integer.parseInt(groupValues[0]);
						int count = Integer.parseInt(groupValues[1]);
						int end = start + count;

						Geometry geometry = new Geometry();
						geometry.setVertices(baseGeometry.vertices.array(start, end));
						geometry.setNormals(baseGeometry.normals.array(start, end));
						if (groupValues[2].startsWith("#")) {
							fillGeometryUVs(geometry);
						} else {
							geometry.setUVs(baseGeometry.uvs.array(start, end));
						}
						geometry.setTag(groupValues[2]);

						geometries.add(geometry);
					}
				} else {
					fillGeometryUVs(baseGeometry);
					baseGeometry.setTag("#" + ColorUtils.toHexString(pieceView.colors[0]));

					geometries.add(baseGeometry);
				}
			}

			// Each original piece is erased inside the loop, right after its geometry has been
			// taken.
			eraserTool.erase(pieceView);
		}

		PieceHelper pieceHelper = activity.getPieceHelper();
		// Piece id MAX_PIECE_ID must be a RawGeometryPiece, otherwise this cast throws.
		RawGeometryPiece rawGeometryPiece = (RawGeometryPiece) pieceHelper.getPieceById(PieceHelper.MAX_PIECE_ID);
		Vector3 size = new Vector3(), center = new Vector3();
		// Also writes the merged geometry's size into size and its centre into center.
		ContentValues config = RawGeometryPiece.fromGeometries(geometries, size, center);
		// The new piece is built from the piece type at MAX_PIECE_ID, the size computed by
		// fromGeometries and the packed config.
		PieceView newPieceView = new PieceView(rawGeometryPiece, new int[]{0}, size, null, config);
		// The geometry is centred, so the piece stands where its parts stood.
		newPieceView.colliderMesh.position.copy(center);

		// The collider is registered and added to the scene first. The view mesh then takes its
		// transform from the collider position, and onCreate runs last.
		activity.objects.add(newPieceView.colliderMesh);
		pieceHelper.addToScene(newPieceView);
		newPieceView.updateViewMeshTransform();
		newPieceView.piece.onCreate(newPieceView);

		// reset empties selectedPieces, which still holds the erased pieces.
		reset();

		// History is saved only after the merged piece is in the scene.
		activity.historyManager.save(R.string.merge_tool_title);
		activity.render();
	}

	/**
	 * Gives every vertex the UV (0.5, 0.5); for example, 36 vertices give 72 floats.
	 */
	private static void fillGeometryUVs(Geometry geometry) {
		float[] uvs = new float[geometry.vertices.count() * 2];
		Arrays.fill(uvs, 0.5f);

		geometry.setUVs(uvs);
	}

	/**
	 * Builds a popup listing each distinct piece type in the scene once; a type is skipped when an
	 * item with the same text already exists. With no pieces, no popup is shown.
	 */
	private void selectAllByType(View view) {
		List<MenuAdapter.MenuItem> itemList = new ArrayList<>();

		for (Object3D object : activity.objects) {
			if (!PieceHelper.isPiece(object)) {
				continue;
			}

			PieceView pieceView = (PieceView) object.getTag();
			String type = pieceView.piece.getType();
			boolean ok = true;

			for (MenuAdapter.MenuItem item : itemList) {
				if (item.text.equals(type)) {
					ok = false;
					break;
				}
			}

			if (ok) {
				itemList.add(new MenuAdapter.MenuItem(type));
			}
		}

		if (itemList.isEmpty()) {
			return;
		}

		MenuAdapter menuAdapter = new MenuAdapter(activity, itemList.toArray(new MenuAdapter.MenuItem[0]));

		ListPopupWindow listPopupWindow = new ListPopupWindow(activity);
		listPopupWindow.setAnchorView(view);
		// The popup is 180 dp wide, converted to pixels for the current screen density.
		listPopupWindow.setContentWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics()));
		listPopupWindow.setAdapter(menuAdapter);
		// Choosing a type clears the current selection, then runs selectPiece on every piece whose
		// type matches the item text.
		listPopupWindow.setOnItemClickListener((parent, v, position, id) -> {
			reset();

			MenuAdapter.MenuItem item = itemList.get(position);
			for (Object3D object : activity.objects) {
				if (!PieceHelper.isPiece(object)) {
					continue;
				}

				PieceView pieceView = (PieceView) object.getTag();
				if (item.text.equals(pieceView.piece.getType())) {
					selectPiece(pieceView);
				}

				activity.render();
				listPopupWindow.dismiss();
			}
		});
		listPopupWindow.show();
	}
}
