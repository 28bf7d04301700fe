/*
 * Holds one set of connected vehicle pieces and keeps running tallies (total mass; wheel, engine
 * and camera lists; main-rotor, windshield and motorcycle counts) in step as pieces are added or
 * removed. These tallies decide isSubgroup and canInstantiateVehicleClass. compareTo orders groups
 * so those that can become a vehicle come first, then those with more windshields, more mass and
 * more pieces. Pieces should go through addPiece and removePiece rather than the public lists, or
 * the tallies drift. The AABB, the pruning of connections and the path search all read the pieces
 * list.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.drawbricks.piece.HingePiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.ShockAbsorberPiece;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.ArrayList;

/**
 * Grouping of vehicle blocks according to connections
 */
public class VehiclePieceGroup implements Comparable<VehiclePieceGroup> {
	/**
	 * Filled only by computeAABB; adding or removing pieces does not update it.
	 */
	public final Box3 aabb = new Box3();
	/**
	 * Master list of the group; wheelPieces, enginePieces and cameraPieces are subsets of it kept
	 * by addPiece and removePiece.
	 */
	public final ArrayList<PieceView> pieces = new ArrayList<>();
	public final ArrayList<PieceView> wheelPieces = new ArrayList<>();
	public final ArrayList<PieceView> enginePieces = new ArrayList<>();
	public final ArrayList<PieceView> cameraPieces = new ArrayList<>();
	/**
	 * Sum of colliderShape.mass over pieces, maintained incrementally and used by compareTo.
	 */
	protected float totalMass = 0;
	protected final ArrayList<VehicleConnection> vehicleConnections = new ArrayList<>();
	/**
	 * Counters stay balanced because removePiece only decrements for pieces that were actually in
	 * the list.
	 */
	protected short numMainRotorPieces = 0;
	protected short numWindshieldPieces = 0;
	protected short numMotorcyclePieces = 0;

	protected final ArrayList<VehiclePieceGroup> subgroups = new ArrayList<>(0);

	public boolean canInstantiateVehicleClass() {
		// A subgroup never qualifies; otherwise one wheel, one engine or one windshield is enough.
		return !isSubgroup() && (!wheelPieces.isEmpty() || !enginePieces.isEmpty() || numWindshieldPieces > 0);
	}

	/**
	 * Returns true if it has wheels, no windshield and only shock absorber or hinge connections.
	 */
	public boolean isSubgroup() {
		// With no wheels, any windshield, or no connections at all, the group is not a subgroup.
		if (numWindshieldPieces == 0 && !wheelPieces.isEmpty() && !vehicleConnections.isEmpty()) {
			for (VehicleConnection vehicleConnection : vehicleConnections) {
				// Any connector other than a shock absorber or hinge makes this a full group.
				if (!(vehicleConnection.connectorPiece.piece instanceof ShockAbsorberPiece)
						&& !(vehicleConnection.connectorPiece.piece instanceof HingePiece)) return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Removes from each piece's connected pieces those that are not part of this group.
	 */
	protected void removeUnconnectedPieces() {
		for (PieceView pieceView : pieces) {
			// The attribute list is edited in place, so pruning changes the piece's own neighbour
			// list.
			@SuppressWarnings("unchecked") ArrayList<PieceView> connectedPieces
					= (ArrayList<PieceView>) pieceView.getAttribute("connectedPieces");

			// Iterates backwards so removing an entry does not shift entries that are still
			// unchecked.
			for (int i = connectedPieces.size() - 1; i >= 0; i--) {
				if (!pieces.contains(connectedPieces.get(i))) connectedPieces.remove(i);
			}
		}
	}

	public PieceView getPieceAt(int index) {
		// An out-of-range index gives null instead of throwing.
		return index >= 0 && index < pieces.size() ? pieces.get(index) : null;
	}

	public boolean containsPiece(PieceView pieceView) {
		return pieces.contains(pieceView);
	}

	public void addPiece(PieceView pieceView) {
		pieces.add(pieceView);
		totalMass += pieceView.colliderShape.mass;

		// A piece lands in at most one branch; a model piece is classified only by its filename
		// prefix.
		if (pieceView.piece instanceof VehicleWheelPiece) {
			wheelPieces.add(pieceView);

		} else if (pieceView.piece instanceof VehicleEnginePiece) {
			enginePieces.add(pieceView);
			if (((VehicleEnginePiece) pieceView.piece).category == VehicleEnginePiece.Category.MAIN_ROTOR)
				numMainRotorPieces++;

		} else if (pieceView.piece instanceof ModelPiece) {
			String filename = pieceView.piece.getFilename();
			if (filename.startsWith("vehicle_windshield")) numWindshieldPieces++;
			if (filename.startsWith("motorcycle")) numMotorcyclePieces++;
			if (filename.startsWith("camera")) cameraPieces.add(pieceView);
		}
	}

	public void addAllPiecesFrom(VehiclePieceGroup group) {
		for (PieceView pieceView : group.pieces) {
			// Skipping pieces already present stops mass and counters from being counted twice
			// when groups are merged.
			if (!pieces.contains(pieceView)) addPiece(pieceView);
		}
	}

	public void removePiece(PieceView pieceView) {
		// Returns early for a piece that is not in the group, so nothing is subtracted for it.
		if (!pieces.remove(pieceView)) return;
		totalMass -= pieceView.colliderShape.mass;

		if (pieceView.piece instanceof VehicleWheelPiece) {
			wheelPieces.remove(pieceView);

		} else if (pieceView.piece instanceof VehicleEnginePiece) {
			enginePieces.remove(pieceView);
			if (((VehicleEnginePiece) pieceView.piece).category == VehicleEnginePiece.Category.MAIN_ROTOR)
				numMainRotorPieces--;

		} else if (pieceView.piece instanceof ModelPiece) {
			String filename = pieceView.piece.getFilename();
			if (filename.startsWith("vehicle_windshield")) numWindshieldPieces--;
			if (filename.startsWith("motorcycle")) numMotorcyclePieces--;
			if (filename.startsWith("camera")) cameraPieces.remove(pieceView);
		}
	}

	/**
	 * Removes all pieces and other objects from the group.
	 */
	public void clear() {
		pieces.clear();
		wheelPieces.clear();
		enginePieces.clear();
		cameraPieces.clear();
		totalMass = 0;
		numMainRotorPieces = 0;
		numWindshieldPieces = 0;
		numMotorcyclePieces = 0;

		subgroups.clear();
		vehicleConnections.clear();
	}

	/**
	 * Calculates AABB.
	 */
	public void computeAABB() {
		// The local Box3 shadows the field and is a scratch box for each piece's bounds, which are
		// then merged into the field; an empty group leaves the field empty.
		aabb.makeEmpty();
		Box3 aabb = new Box3();

		for (PieceView pieceView : pieces) {
			this.aabb.union(pieceView.computeBoundingBox(aabb));
		}
	}

	/**
	 * Checks if the start piece is connected to the target piece without passing through the excluded piece.
	 */
	protected boolean isConnectedWithTargetPiece(PieceView startPiece, PieceView excludedPiece, PieceView targetPiece) {
		final ArrayIntSet visited = new ArrayIntSet();
		return isConnectedWithTargetPiece(startPiece, excludedPiece, targetPiece, visited);
	}

	protected boolean isConnectedWithTargetPiece(PieceView startPiece, PieceView excludedPiece,
												 PieceView targetPiece, ArrayIntSet visited) {
		// Depth-first search keyed by collider mesh id: each step scans every group piece for
		// unvisited neighbours of the current piece and never enters the excluded piece. If start
		// and target are the same piece, the start is marked visited first, so the result is
		// false.
		visited.put(startPiece.colliderMesh.id);
		for (PieceView pieceView : pieces) {
			if (pieceView == excludedPiece || visited.contains(pieceView.colliderMesh.id)) continue;
			if (pieceView.isConnectedWith(startPiece)) {
				if (pieceView == targetPiece) return true;
				if (isConnectedWithTargetPiece(pieceView, excludedPiece, targetPiece, visited)) return true;
			}
		}
		return false;
	}

	@Override
	public int compareTo(VehiclePieceGroup o) {
		// Arguments are reversed (o first) to sort in descending order: if A can instantiate and B
		// cannot, Boolean.compare(false, true) gives -1, so A sorts before B.
		int result = Boolean.compare(o.canInstantiateVehicleClass(), canInstantiateVehicleClass());
		if (result == 0) result = Integer.compare(o.numWindshieldPieces, numWindshieldPieces);
		if (result == 0) result = Float.compare(o.totalMass, totalMass);
		if (result == 0) result = Integer.compare(o.pieces.size(), pieces.size());
		return result;
	}

	/**
	 * Adds debug objects to the given object to visualize this group and its connections.
	 */
	public void debugDraw(Object3D world, int index) {
		// A new random colour on each call tells groups apart in the debug view.
		final int color = ColorUtils.randomColor();
		final Vector3 mediumPoint = new Vector3();

		for (PieceView pieceView : pieces) {
			MeshLambertMaterial colliderMaterial = new MeshLambertMaterial(color);
			colliderMaterial.setDepthTest(false);
			colliderMaterial.setOpacity(0.5f);
			Object3D collider = new Mesh(pieceView.colliderShape.geometry, colliderMaterial);
			collider.position.copy(pieceView.colliderMesh.position);
			collider.quaternion.copy(pieceView.colliderMesh.quaternion);
			collider.setName("debugObject");
			world.addChild(collider);
			// Positions are summed here and then divided by the piece count to place the index
			// label at the group's mean position.
			mediumPoint.add(collider.position);
		}

		mediumPoint.divide(pieces.size());

		// Builds a 128x128 label texture: a circle in the group colour with the group index drawn
		// on it.
		GLCanvas glCanvas = new GLCanvas(128, 128);
		glCanvas.clear(0);
		glCanvas.setColor(color);
		glCanvas.drawCircle(64, 64, 64);
		glCanvas.setColor(0x00FFFFFF);
		glCanvas.drawText(String.valueOf(index), 24.f);
		SpriteMaterial spriteMaterial = new SpriteMaterial(glCanvas.getRenderTarget());
		spriteMaterial.setOpacity(0.7f);
		spriteMaterial.setDepthTest(false);
		Sprite sprite = new Sprite(spriteMaterial);
		sprite.setName("debugObject");
		sprite.setWidth(24.f);
		sprite.setHeight(24.f);
		sprite.setRenderOrder(1);
		sprite.position.copy(mediumPoint);
		world.addChild(sprite);

		LineMaterial lineMaterial = new LineMaterial(color, 4.f);
		lineMaterial.setTransparent(true);
		lineMaterial.setDepthTest(false);

		// One line per connection, drawn between the back and front pieces' collider positions.
		for (VehicleConnection vehicleConnection : vehicleConnections) {
			Line line = new Line(vehicleConnection.backPiece.colliderMesh.position,
					vehicleConnection.frontPiece.colliderMesh.position, lineMaterial);
			line.setName("debugObject");
			world.addChild(line);
		}
	}
}
