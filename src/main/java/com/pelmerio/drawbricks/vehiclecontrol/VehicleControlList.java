/*
 * Turns one vehicle's pieces into groups of rigid bodies and then drives them. preLoad must run
 * first: it finds touching pieces, floods them into groups, records connector joints between
 * groups, sorts the groups and makes one VehicleControl per group. load then builds the controls,
 * the constraints, the animation pieces and the guns, in that order. Each frame, update moves the
 * controls and guns. destroyPiece breaks single pieces off at run time and cascades to the parts
 * cut loose, and destroy tears everything down.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.objects.VehicleWing;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SocketPiece;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.gun.GunManagers;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The vehicle controls of one controllable vehicle: one per group of pieces that moves as a body,
 * with the constraints between them, its guns, engines and activation-button pieces. The first
 * control holds the driver seat.
 */
public class VehicleControlList {
    public final VehicleControlManager manager;
    public final ControllableVehicle controllableVehicle;
    /**
     * Null until preLoad. Index 0 is the main control, the one that setupDriverSeatPiece makes
     * hold the character.
     */
    public VehicleControl[] vehicleControls;
    /**
     * Null until load, which is why destroyPiece and destroy check it.
     */
    public ConstraintManager constraintManager;
    public final GunManagers gunManagers = new GunManagers(this);
    public final ArrayList<PieceView> activationButtonListeners = new ArrayList<>();
    /**
     * Every piece with a "Connector" marker, sockets included.
     */
    public final ArrayList<PieceView> connectorPieces = new ArrayList<>();
    /**
     * Powered engines by engine sound name.
     */
    public final ArrayAssoc<ArrayList<VehicleEngine>> engineMap = new ArrayAssoc<>();

    public VehicleControlList(VehicleControlManager manager, ControllableVehicle controllableVehicle) {
        this.manager = manager;
        this.controllableVehicle = controllableVehicle;
    }

    public VehicleControl[] getVehicleControls() {
        return vehicleControls;
    }

    /**
     * Whether this is the list of the vehicle being driven.
     */
    public boolean isInUse() {
        // True only while the manager's current list is this very instance.
        return manager.vehicleControlList == this;
    }

    /**
     * Splits the vehicle's pieces into groups and creates their vehicle controls. Pieces whose
     * boxes share part of a face are connected ("connectedPieces"), except that a piece with a "Connector" marker
     * holds the pieces lying ahead along the marker as its front pieces, and two sockets never
     * connect. Each connected set is a group; the groups are sorted so the one that becomes the
     * main vehicle comes first.
     */
    @SuppressWarnings("unchecked")
    public void preLoad() {
        ArrayList<PieceView> pieces = controllableVehicle.pieces;
        int count = pieces.size();
        Box3[] boxes = new Box3[count];
        Vector3[] directions = new Vector3[count];
        ArrayList<PieceView>[] fronts = new ArrayList[count];
        for (int i = 0; i < count; i++) {
            PieceView pieceView = pieces.get(i);
            // Each piece first gets an empty "connectedPieces" list, so the pair loop below can
            // append to it without null checks.
            boxes[i] = pieceView.computeBoundingBox();
            pieceView.setAttribute("connectedPieces", new ArrayList<PieceView>());
            Marker marker = pieceView.piece.getMarkerByName("Connector");
            if (marker != null) {
                connectorPieces.add(pieceView);
                fronts[i] = new ArrayList<>();
                // Sockets get no direction, so isAhead is always false for them and they never
                // collect front pieces from the pair loop.
                if (!(pieceView.piece instanceof SocketPiece)) {
                    directions[i] = marker.getDirection().applyQuaternion(pieceView.colliderMesh.quaternion);
                }
            }
            if (pieceView.piece instanceof ActivationButtonListener) activationButtonListeners.add(pieceView);
            if (pieceView.piece instanceof VehicleGunPiece) gunManagers.add(pieceView);
        }
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                PieceView a = pieces.get(i), b = pieces.get(j);
                // Pairs whose boxes do not touch are skipped, and so is any socket touching
                // another socket. This keeps two sockets from fusing into one group.
                if (!touch(boxes[i], boxes[j]) || a.piece instanceof SocketPiece && b.piece instanceof SocketPiece) continue;
                // A piece lying ahead of a connector goes into the connector's front list instead
                // of its connectedPieces, so the two pieces are not joined into the same group by
                // this contact. fronts[i] is never null here, because a direction exists only for
                // pieces with a marker.
                if (isAhead(a, directions[i], b)) {
                    fronts[i].add(b);
                } else if (isAhead(b, directions[j], a)) {
                    fronts[j].add(a);
                } else {
                    ((ArrayList<PieceView>) a.getAttribute("connectedPieces")).add(b);
                    ((ArrayList<PieceView>) b.getAttribute("connectedPieces")).add(a);
                }
            }
        }
        ArrayList<VehiclePieceGroup> groups = new ArrayList<>();
        // Each piece not yet in a group starts a new group, so every piece ends up in exactly one
        // group.
        for (PieceView pieceView : pieces) {
            if (findGroup(groups, pieceView) == null) {
                VehiclePieceGroup group = new VehiclePieceGroup();
                addConnectedPieces(group, pieceView);
                groups.add(group);
            }
        }
        for (int i = 0; i < count; i++) {
            if (fronts[i] == null) continue;
            PieceView connector = pieces.get(i);
            VehiclePieceGroup group = findGroup(groups, connector);
            ArrayList<PieceView> connected = (ArrayList<PieceView>) connector.getAttribute("connectedPieces");
            ArrayList<VehiclePieceGroup> joined = new ArrayList<>();
            // A socket joins by matching another socket, so its connection has no front piece.
            if (connector.piece instanceof SocketPiece) fronts[i].add(null);
            for (PieceView front : fronts[i]) {
                // The front piece may still share the connector's group through other contacts.
                // Such fronts, and repeats of a group already joined, are skipped, so each
                // connector makes at most one connection per other group. A socket's null front
                // passes once, giving exactly one connection.
                VehiclePieceGroup frontGroup = front == null ? null : findGroup(groups, front);
                if (frontGroup == group || joined.contains(frontGroup)) continue;
                joined.add(frontGroup);
                VehicleConnection connection = new VehicleConnection();
                connection.connectorPiece = connector;
                // The first piece the connector touches acts as the back piece. If the connector
                // touches nothing, the connector itself is used.
                connection.backPiece = connected.isEmpty() ? connector : connected.get(0);
                connection.frontPiece = front;
                connection.type = connector.piece.getMarkerByName("Connector").tag;
                group.vehicleConnections.add(connection);
            }
        }
        // Ordered by VehiclePieceGroup's own comparison, so index 0 after sorting becomes
        // vehicleControls[0].
        Collections.sort(groups);
        vehicleControls = new VehicleControl[groups.size()];
        for (int i = 0; i < vehicleControls.length; i++) {
            vehicleControls[i] = new VehicleControl(this, groups.get(i));
        }
    }

    /**
     * Whether the boxes overlap or meet face to face; meeting along an edge or a corner is not
     * enough.
     */
    private static boolean touch(Box3 a, Box3 b) {
        // Each value is the overlap along one axis; a negative value is a gap. Example: boxes
        // spanning x 0..10 and 10..20, both with y and z 0..10, give x=0, y=10 and z=10. That is
        // two axes above 1, so the boxes touch face to face. Moving the second box to y 10..20
        // gives x=0, y=0, z=10, only one axis above 1, so boxes that share just an edge do not
        // touch.
        float x = Math.min(a.max.x, b.max.x) - Math.max(a.min.x, b.min.x);
        float y = Math.min(a.max.y, b.max.y) - Math.max(a.min.y, b.min.y);
        float z = Math.min(a.max.z, b.max.z) - Math.max(a.min.z, b.min.z);
        // A gap smaller than 1 on an axis still counts as contact.
        return x > -1 && y > -1 && z > -1 && (x > 1 ? 1 : 0) + (y > 1 ? 1 : 0) + (z > 1 ? 1 : 0) >= 2;
    }

    private static boolean isAhead(PieceView connector, Vector3 direction, PieceView pieceView) {
        // Projects the offset between the two pieces' centres onto the connector's direction.
        // Example: with direction (0,0,1), a connector at z 0 and a piece at z 8, the projection
        // is 8, so the piece is ahead. A piece at z 0.5 is not.
        return direction != null && pieceView.colliderMesh.position.clone()
                .sub(connector.colliderMesh.position).dot(direction) > 1;
    }

    private static VehiclePieceGroup findGroup(ArrayList<VehiclePieceGroup> groups, PieceView pieceView) {
        for (VehiclePieceGroup group : groups) {
            if (group.containsPiece(pieceView)) return group;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void addConnectedPieces(VehiclePieceGroup group, PieceView start) {
        // Depth-first flood over "connectedPieces" using an explicit stack, so large groups cannot
        // overflow the call stack. Pieces already in the group are dropped when popped, which ends
        // any cycle.
        ArrayList<PieceView> stack = new ArrayList<>();
        stack.add(start);
        while (!stack.isEmpty()) {
            PieceView pieceView = stack.remove(stack.size() - 1);
            if (group.containsPiece(pieceView)) continue;
            group.addPiece(pieceView);
            stack.addAll((ArrayList<PieceView>) pieceView.getAttribute("connectedPieces"));
        }
    }

    /**
     * Builds the bodies, vehicles, constraints and guns.
     */
    public void load() {
        // All controls are loaded before the ConstraintManager is created and initialised, and
        // animation pieces are set up only after that, so constraint setup sees every control
        // already loaded.
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.load();
        }
        constraintManager = new ConstraintManager(this);
        constraintManager.init();
        for (VehicleControl vehicleControl : vehicleControls) {
            vehicleControl.setupAnimationPieces();
        }
        gunManagers.init();
    }

    /**
     * The main control holds the character, which is hidden while it drives.
     */
    public void setupDriverSeatPiece() {
        for (VehicleControl vehicleControl : vehicleControls) {
            // Exactly one control, the first after sorting, holds the character.
            vehicleControl.holdsCharacter = vehicleControl == vehicleControls[0];
        }
        manager.characterControl.hideCharacter();
    }

    public void onAddEngine(VehicleEngine vehicleEngine) {
        String soundName = VehicleEnginePiece.getSoundName((PieceView) vehicleEngine.getTag());
        ArrayList<VehicleEngine> engines = engineMap.get(soundName);
        // The first engine with a given sound name adds that sound, from "sounds/<name>.ogg".
        // Later engines with the same name only join its list.
        if (engines == null) {
            engines = new ArrayList<>();
            engineMap.put(soundName, engines);
            manager.soundHandler.addSound(soundName, "sounds/" + soundName + ".ogg", true);
        }
        engines.add(vehicleEngine);
    }

    public void update(float deltaTime) {
        for (VehicleControl vehicleControl : vehicleControls) {
            // Controls without a body are skipped. Guns are updated every frame no matter what.
            if (vehicleControl.vehicleBody != null) vehicleControl.update(deltaTime);
        }
        gunManagers.update(deltaTime);
    }

    public void destroyPiece(PieceView pieceView) {
        destroyPiece(pieceView, 0);
    }

    /**
     * Breaks the piece off its vehicle and removes it after time seconds (0: once it rests). The
     * piece flies on as a dynamic body with the vehicle's velocity at its place; pieces of its
     * group that are no longer connected to the group's largest part break off with it.
     */
    @SuppressWarnings("unchecked")
    public void destroyPiece(PieceView pieceView, int time) {
        VehicleControl vehicleControl = null;
        for (VehicleControl control : vehicleControls) {
            // There is no break, so if several groups held the piece, the last one found would be
            // used.
            if (control.group.containsPiece(pieceView)) vehicleControl = control;
        }
        // A piece outside every group, or in a control that has no body, is left untouched.
        if (vehicleControl == null || vehicleControl.vehicleBody == null) return;
        VehiclePieceGroup group = vehicleControl.group;
        Body vehicleBody = vehicleControl.vehicleBody;
        // Taken out of the group first, so the later reset of the vehicle's mass from
        // group.totalMass and the connectivity pass run without it.
        group.removePiece(pieceView);
        ArrayList<VehicleWheel> wheels = (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels");
        if (wheels != null) {
            for (VehicleWheel wheel : wheels) {
                // The wheel's shapes leave the vehicle body, and the wheel leaves the Vehicle
                // stored in its tag.
                vehicleBody.children.removeAll(wheel.getShapes());
                ((Vehicle) wheel.getTag()).removeWheel(wheel);
            }
        }
        Vehicle vehicle = vehicleControl.vehicle;
        if (vehicle != null) {
            // Walks from the end so that removing an engine never shifts an engine not yet
            // visited. The engine is also dropped from every sound list in engineMap.
            for (int i = vehicle.getEngines().size() - 1; i >= 0; i--) {
                VehicleEngine engine = vehicle.getEngines().get(i);
                if (engine.getTag() != pieceView) continue;
                vehicle.removeEngine(engine);
                for (int j = 0; j < engineMap.size(); j++) engineMap.valueAt(j).remove(engine);
            }
            if (vehicle instanceof AerialVehicle && !((AerialVehicle) vehicle).getWings().isEmpty()) {
                for (VehicleWing wing : ((AerialVehicle) vehicle).getWings()) {
                    ((ArrayList<PieceView>) wing.getTag()).remove(pieceView);
                }
                vehicleControl.updateWings();
            }
        }
        if (pieceView.piece instanceof VehicleGunPiece) gunManagers.remove(pieceView);
        if (pieceView.piece instanceof PieceAnimationListener) {
            ((PieceAnimationListener) pieceView.piece).onRemoveAnimation(manager, vehicleControl, pieceView);
        }
        activationButtonListeners.remove(pieceView);
        if (constraintManager != null) constraintManager.removeConstrainedGroupsWith(pieceView);

        vehicleControl.restorePieceToScene(pieceView);
        PhysicsManager physicsManager = manager.physicsManager;
        Body body = pieceView.body;
        // Turns the piece's own body into a free dynamic body with its own mass, allowed to sleep.
        body.setVisualObject(pieceView.colliderMesh);
        body.setMass(pieceView.colliderShape.mass);
        body.setAllowSleep(true);
        // Writes the vehicle's velocity at the piece's position straight into the piece's
        // linearVelocity, so the piece keeps moving with the vehicle's motion at that spot, spin
        // included.
        vehicleBody.getVelocityAtWorldPoint(body.position, body.linearVelocity);
        physicsManager.world.addBody(body);
        physicsManager.dynamicPieces.add(pieceView);
        if (pieceView.piece instanceof VehicleEnginePiece) {
            // Has no effect unless some gun created the explosion pools.
            manager.particleSystems.triggerExplosionParticleEmitters(body.position);
        }
        physicsManager.destroyPiece(pieceView, time);
        vehicleBody.setMass(group.totalMass);

        // Then finds the part of the group with the most connected pieces. On a tie the earlier
        // piece is kept. If the group is empty, main stays null and nothing more happens.
        group.removeUnconnectedPieces();
        PieceView main = null;
        int mainCount = -1;
        for (PieceView other : group.pieces) {
            int connected = PieceHelper.countConnectedPieces(other);
            if (connected > mainCount) {
                mainCount = connected;
                main = other;
            }
        }
        // Loops over a copy because each recursive call removes a piece from group.pieces. Every
        // cut-off piece gets the same removal time.
        for (PieceView other : new ArrayList<>(group.pieces)) {
            if (other != main && !group.isConnectedWithTargetPiece(other, null, main)) destroyPiece(other, time);
        }
    }

    public void destroy() {
        // Each part is checked or guarded, so destroy can run whether or not preLoad and load have
        // run.
        if (constraintManager != null) constraintManager.onDestroy();
        gunManagers.onDestroy();
        if (vehicleControls != null) {
            for (VehicleControl vehicleControl : vehicleControls) {
                if (vehicleControl.vehicleBody != null) vehicleControl.destroy();
            }
        }
        engineMap.clear();
        activationButtonListeners.clear();
        connectorPieces.clear();
    }
}
