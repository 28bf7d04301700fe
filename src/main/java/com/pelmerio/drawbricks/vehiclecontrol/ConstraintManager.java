/*
 * Builds physics joints between vehicle bodies whose connector pieces meet, then drives the
 * motorised ones from the activation button each frame. init pairs each vehicle control with each
 * other one and turns each matching connection into a point-to-point, hinge, slider, spring or
 * chain constraint. It records that constraint on the connection, on its match when there is one,
 * in the shared list and in the physics world. update walks that list to steer configured hinges
 * and sliders and to play or stop one looped sound. onDestroy, removeConstrainedGroupsWith and
 * correctConstraintPositions keep the list and the world in step when pieces go away or a body's
 * origin shifts.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.PointToPointConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.Chain;
import com.pelmerio.drawbricks.piece.HingePiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PistonPiece;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.ShockAbsorberPiece;
import com.pelmerio.drawbricks.piece.SocketPiece;

import java.util.ArrayList;

/**
 * Implements the destroy listener so the constraints it added can be taken out of the physics
 * world again.
 */
public class ConstraintManager implements EventListeners.OnDestroyListener {
    /**
     * Constraints created by init, in creation order; update and onDestroy walk it, and
     * removeConstrainedGroupsWith drops single entries from it.
     */
    private final ArrayList<Constraint> constraints = new ArrayList<>();
    private final VehicleControlList vehicleControlList;

    public ConstraintManager(VehicleControlList vehicleControlList) {
        this.vehicleControlList = vehicleControlList;
    }

    /**
     * Needs the vehicle controls and their connection groups to exist first. The two outer loops
     * visit ordered pairs, so A,B and B,A are both seen. For sockets, the check that the match has
     * no constraint yet stops the reverse visit from adding a second joint, because the first
     * visit stored the constraint on both connections.
     */
    protected void init() {
        Vector3 pivot;
        Vector3 localPivot;
        Vector3 axis;
        VehicleConnection matchConnection;
        Constraint constraint;

        for (VehicleControl vehicleControl : this.vehicleControlList.vehicleControls) {
            Body bodyA = vehicleControl.vehicleBody;
            for (VehicleControl matchVehicleControl : this.vehicleControlList.vehicleControls) {
                if (vehicleControl != matchVehicleControl) {
                    Body bodyB = matchVehicleControl.vehicleBody;
                    for (VehicleConnection vehicleConnection : vehicleControl.group.vehicleConnections) {
                        boolean connecting = false;
                        // The connector's own config is the starting choice; for a socket it is
                        // replaced by the matched piece's config when that piece has one.
                        ContentValues config = vehicleConnection.connectorPiece.hasAttribute("config")
                                ? (ContentValues) vehicleConnection.connectorPiece.getAttribute("config") : null;
                        pivot = null;
                        matchConnection = null;
                        // A socket pairs with one specific connection in the other group, and that
                        // connection's own local pivot is already in bodyB's frame, so it is used
                        // as is.
                        if (vehicleConnection.connectorPiece.piece instanceof SocketPiece) {
                            matchConnection = vehicleConnection.findVehicleConnectionMatch(matchVehicleControl.group);
                            if (matchConnection != null && matchConnection.constraint == null) {
                                connecting = true;
                                if (matchConnection.connectorPiece.hasAttribute("config"))
                                    config = (ContentValues) matchConnection.connectorPiece.getAttribute("config");
                                pivot = matchConnection.getLocalPivot();
                            }
                        } else if (vehicleConnection.isConnectedWith(matchVehicleControl.group)) {
                            connecting = true;
                            // pivot expressed in the local space of the matched vehicle
                            pivot = vehicleConnection.getLocalPivot();
                            // Two steps: local to world with this vehicle mesh's position and
                            // rotation, then world to the matched mesh's frame, so both bodies
                            // name the same physical point.
                            pivot.transform(vehicleControl.vehicleMesh.position, vehicleControl.vehicleMesh.quaternion);
                            Transform.worldPointToLocal(matchVehicleControl.vehicleMesh.position,
                                    matchVehicleControl.vehicleMesh.quaternion, pivot);
                        }
                        if (connecting) {
                            // Each case pairs a pivot local to bodyA with pivot in bodyB's frame;
                            // the chain case swaps the two ends for a receptacle.
                            switch (vehicleConnection.type) {
                                case "PointToPoint":
                                    localPivot = vehicleConnection.getLocalPivot();
                                    constraint = new PointToPointConstraint(bodyA, localPivot, bodyB, pivot);
                                    break;
                                case "Hinge":
                                    localPivot = vehicleConnection.getLocalPivot();
                                    axis = vehicleConnection.getAxis();
                                    Marker pivotMarker = vehicleConnection.connectorPiece.piece.getMarkerByName("Pivot");
                                    Vector3 connectorAxis = vehicleConnection.connectorPiece.piece.getMarkerByName("Connector").getDirection();
                                    // After each physics step, the piece's animated bone at the
                                    // Pivot marker is turned about the Connector marker's
                                    // direction by the solved angle, so the drawn part follows the
                                    // joint.
                                    HingeConstraint hingeConstraint = new HingeConstraint(bodyA, localPivot, axis, bodyB, pivot) {
                                        @Override
                                        public synchronized void update(float deltaTime) {
                                            super.update(deltaTime);
                                            // Skipped when the piece has no Pivot marker or the
                                            // marker is bound to no bone (index -1).
                                            if (pivotMarker != null && pivotMarker.boneIndex != -1) {
                                                Object3D visualObject = vehicleConnection.connectorPiece.getAnimationObjectAt(pivotMarker.boneIndex);
                                                visualObject.quaternion.setFromAxisAngle(connectorAxis, getCurrentAngle());
                                            }
                                        }
                                    };
                                    hingeConstraint.setMotorMaxForce(50000000f);
                                    // A plain hinge piece swings freely between -90 and 90
                                    // degrees. Any other hinge (a rotator) starts locked at 0,0
                                    // and keeps its config as the tag, which update reads to run
                                    // the motor and open the limits.
                                    if (vehicleConnection.connectorPiece.piece instanceof HingePiece) {
                                        hingeConstraint.setLimits(-90, 90);
                                    } else {
                                        config = config != null ? config : RotatorPiece.getDefaultValues();
                                        hingeConstraint.setTag(config);
                                        // A speed of 0 in the config leaves the motor off.
                                        hingeConstraint.setMotorEnabled(config.getInt("speed") > 0);
                                        hingeConstraint.setLimits(0, 0);
                                    }
                                    constraint = hingeConstraint;
                                    break;
                                case "Slider":
                                    localPivot = vehicleConnection.getLocalPivot();
                                    axis = vehicleConnection.getAxis();
                                    Marker pistonMarker = vehicleConnection.connectorPiece.piece.getMarkerByName("Piston");
                                    // After each step the piston bone's local y is set to the
                                    // slider's current position.
                                    SliderConstraint sliderConstraint = new SliderConstraint(bodyA, localPivot, axis, bodyB, pivot) {
                                        @Override
                                        public synchronized void update(float deltaTime) {
                                            super.update(deltaTime);
                                            Object3D visualObject = vehicleConnection.connectorPiece.getAnimationObjectAt(pistonMarker.boneIndex);
                                            visualObject.position.y = getCurrentPosition();
                                        }
                                    };
                                    // Same motor setup as rotators: config kept as the tag, motor
                                    // on only for a speed above 0, and limits locked at 0 until
                                    // update opens them.
                                    sliderConstraint.setMotorMaxForce(50000000f);
                                    config = config != null ? config : PistonPiece.getDefaultValues();
                                    sliderConstraint.setTag(config);
                                    sliderConstraint.setMotorEnabled(config.getInt("speed") > 0);
                                    sliderConstraint.setLimits(0, 0);
                                    constraint = sliderConstraint;
                                    break;
                                case "Spring":
                                    config = config != null ? config : ShockAbsorberPiece.getDefaultValues();
                                    localPivot = vehicleConnection.getLocalPivot();
                                    axis = vehicleConnection.getAxis();
                                    Marker upperRodMarker = vehicleConnection.connectorPiece.piece.getMarkerByName("UpperRod");
                                    Marker springMarker = vehicleConnection.connectorPiece.piece.getMarkerByName("Spring");
                                    // The rod's rest height sets how far the spring can compress:
                                    // a rest y of 0.5 gives limits of -0.5 to 0.1.
                                    float upperRodInitialPosition = upperRodMarker.getCenter().y;
                                    SpringConstraint springConstraint = new SpringConstraint(bodyA, localPivot, axis, bodyB, pivot) {
                                        @Override
                                        public synchronized void update(float deltaTime) {
                                            super.update(deltaTime);
                                            float currentPosition = getCurrentPosition();
                                            Object3D upperRodVisualObject = vehicleConnection.connectorPiece.getAnimationObjectAt(upperRodMarker.boneIndex);
                                            upperRodVisualObject.position.y = upperRodInitialPosition + currentPosition;
                                            Object3D springVisualObject = vehicleConnection.connectorPiece.getAnimationObjectAt(springMarker.boneIndex);
                                            float springHeight = vehicleConnection.connectorPiece.piece.getHeight();
                                            // The spring bone is stretched by (position + height)
                                            // / height; with height 2 and position -1 it is drawn
                                            // at 0.5, half size. abs keeps the scale positive.
                                            springVisualObject.scale.y = Math.abs((currentPosition + springHeight) / springHeight);
                                        }
                                    };
                                    springConstraint.setLimits(-upperRodInitialPosition, 0.1f);
                                    // Library stiffness for the two bodies, scaled by the config
                                    // percentage: stiffness 50 halves it. Damping is also a
                                    // percentage, so 30 gives 0.3. Springs get no tag, so update
                                    // leaves them alone.
                                    springConstraint.setStiffness(SpringConstraint.calculateStiffness(bodyA, bodyB, 2f) * (config.getInt("stiffness") / 100f));
                                    springConstraint.setDamping(config.getInt("damping") / 100f);
                                    constraint = springConstraint;
                                    break;
                                case "Chain":
                                    localPivot = vehicleConnection.getLocalPivot();
                                    // The chain always starts on the non-receptacle side. Its
                                    // piece view, mesh and body come first, whichever of the two
                                    // vehicles is being visited.
                                    boolean isReceptacle = ((SocketPiece) vehicleConnection.connectorPiece.piece).isReceptacle();
                                    PieceView connectorPieceView = isReceptacle ? matchConnection.connectorPiece : vehicleConnection.connectorPiece;
                                    Object3D vehicleMesh = isReceptacle ? matchVehicleControl.vehicleMesh : vehicleControl.vehicleMesh;
                                    int linkCount = 0;
                                    // One chain link per marker named Link on that piece.
                                    for (Marker marker : connectorPieceView.piece.getMarkers()) {
                                        if (marker.name.equals("Link")) linkCount++;
                                    }
                                    Chain chain;
                                    if (isReceptacle) {
                                        chain = new Chain(bodyB, pivot, bodyA, localPivot);
                                    } else {
                                        chain = new Chain(bodyA, localPivot, bodyB, pivot);
                                    }
                                    chain.setLinkCount(linkCount);
                                    // Each link's world position and tangent are moved into the
                                    // vehicle mesh's frame, then into the piece view's frame. The
                                    // link bone then sits in piece-local coordinates and looks
                                    // along the tangent.
                                    chain.setOnUpdateVisualObject((index, vLocalPos, vLocalTans) -> {
                                        Object3D visualObject = connectorPieceView.getAnimationObjectAt(index);
                                        Transform.worldPointToLocal(vehicleMesh.position, vehicleMesh.quaternion, vLocalPos, visualObject.position);
                                        Transform.worldPointToLocal(connectorPieceView.viewMesh.position, connectorPieceView.viewMesh.quaternion, visualObject.position);
                                        Transform.worldDirectionToLocal(vehicleMesh.quaternion, vLocalTans, vLocalTans);
                                        Transform.worldDirectionToLocal(connectorPieceView.viewMesh.quaternion, vLocalTans, vLocalTans);
                                        visualObject.quaternion.lookAt(vLocalTans);
                                    });
                                    // The chain's underlying constraint is what is stored and
                                    // added to the world.
                                    constraint = chain.getConstraint();
                                    break;
                                default:
                                    constraint = null;
                                    break;
                            }
                            // Both ends share the same constraint object;
                            // removeConstrainedGroupsWith later finds it through either
                            // connection.
                            vehicleConnection.constraint = constraint;
                            if (matchConnection != null) matchConnection.constraint = constraint;
                            this.constraints.add(constraint);
                            this.vehicleControlList.manager.physicsManager.world.addConstraint(constraint);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the constraint into the activity's current scene through DebugDraw, passing 4f.
     */
    private void drawConstraint(Constraint constraint, float deltaTime) {
        DebugDraw.drawConstraint(this.vehicleControlList.manager.activity.getScene(),
                constraint, 4f);
    }

    /**
     * Called each frame after init. It handles only constraints tagged with a config, and only
     * hinges and sliders whose config group equals the activation button's active group. While the
     * button is active, the motor runs and the limits open to the configured range. On release,
     * the motor stops and both limits are pinned to the current pose so the part holds still.
     */
    protected void update() {
        // Nearest squared camera distance among moving parts, plus a pitch sum and its count;
        // together they drive the single sound played after the loop.
        float soundDistance = Float.MAX_VALUE;
        float soundPitch = 0f;
        short soundCount = 0;

        for (Constraint constraint : this.constraints) {
            if (!(constraint.getTag() instanceof ContentValues)) continue;
            ContentValues config = (ContentValues) constraint.getTag();
            int activeGroup = this.vehicleControlList.manager.viewHolder.activationButton.getActiveGroup();
            if (constraint instanceof HingeConstraint && config.getInt("group") == activeGroup) {
                HingeConstraint hingeConstraint = (HingeConstraint) constraint;
                if (this.vehicleControlList.manager.viewHolder.activationButton.isActive()) {
                    // Config speed is a percentage: 50 gives 0.5, so the hinge target velocity is
                    // 0.5 * 2 = 1 in the button's direction, reversed when invert is set.
                    float speed = config.getInt("speed") / 100f;
                    float direction = this.vehicleControlList.manager.viewHolder.activationButton.getDirection();
                    if (config.getBoolean("invert")) {
                        direction *= -1f;
                    }
                    hingeConstraint.setMotorTargetVelocity(speed * 2f * direction);
                    // min_angle is stored positive and negated here: min 45 and max 90 allow -45
                    // to 90 degrees.
                    hingeConstraint.setLimits(-config.getInt("min_angle"), config.getInt("max_angle"));
                    // A hinge counts for sound only while it turns at a rate of at least 0.1
                    // either way.
                    if (Math.abs(hingeConstraint.getCurrentAngleRate()) >= 0.1f) {
                        float distanceSq = constraint.getCenter(this.vehicleControlList.manager.tmpVector)
                                .distanceToSq(this.vehicleControlList.manager.cameraWorldPosition);
                        if (distanceSq < soundDistance) {
                            soundDistance = distanceSq;
                            // Pitch is added only when a closer constraint is found. At speed 0.5
                            // the lerp gives 0.55.
                            soundPitch += Mathf.lerp(0.3f, 0.8f, speed);
                            soundCount++;
                        }
                    }
                } else {
                    // A nonzero target velocity means the motor ran last frame. The current angle,
                    // converted to degrees to match the limits, becomes both limits and freezes
                    // the hinge. Later frames read 0 and leave the limits alone.
                    float speed = hingeConstraint.getMotorTargetVelocity();
                    hingeConstraint.setMotorTargetVelocity(0f);
                    if (speed != 0f) {
                        float angle = Mathf.toDegrees(hingeConstraint.getCurrentAngle());
                        hingeConstraint.setLimits(angle, angle);
                    }
                }
            } else if (constraint instanceof SliderConstraint && config.getInt("group") == activeGroup) {
                SliderConstraint sliderConstraint = (SliderConstraint) constraint;
                if (this.vehicleControlList.manager.viewHolder.activationButton.isActive()) {
                    float speed = config.getInt("speed") / 100f;
                    float direction = this.vehicleControlList.manager.viewHolder.activationButton.getDirection();
                    // Speed 50 gives a target of 0.5 * 100 = 50 along the button direction. The
                    // upper limit is max_dist * 32, so max_dist 2 opens a range of 0 to 64.
                    sliderConstraint.setMotorTargetVelocity(speed * 100f * direction);
                    sliderConstraint.setLimits(0f, config.getFloat("max_dist") * 32f);
                    // Rate times direction must reach 3, so only motion in the commanded
                    // direction, not drift back, makes sound.
                    if (sliderConstraint.getCurrentPositionRate() * direction >= 3f) {
                        float distanceSq = constraint.getCenter(this.vehicleControlList.manager.tmpVector)
                                .distanceToSq(this.vehicleControlList.manager.cameraWorldPosition);
                        if (distanceSq < soundDistance) {
                            soundDistance = distanceSq;
                            soundPitch += Mathf.lerp(0.3f, 0.8f, speed);
                            soundCount++;
                        }
                    }
                } else {
                    // Same release handling as hinges, pinning both limits to the current slide
                    // position.
                    float speed = sliderConstraint.getMotorTargetVelocity();
                    sliderConstraint.setMotorTargetVelocity(0f);
                    if (speed != 0f) {
                        float position = sliderConstraint.getCurrentPosition();
                        sliderConstraint.setLimits(position, position);
                    }
                }
            }
        }
        // The summed pitches are averaged over the counted constraints. The play volume comes from
        // the nearest squared distance with a 4000 range.
        if (soundCount > 0) {
            float volume = SoundUtils.calculateVolume(soundDistance, 4000f);
            this.vehicleControlList.manager.soundHandler.play("rotator_piece", volume,
                    soundPitch / soundCount);
        } else {
            // With no part moving fast enough, the looped sound is stopped.
            this.vehicleControlList.manager.soundHandler.stop("rotator_piece");
        }
    }

    @Override
    public void onDestroy() {
        // Takes each listed constraint out of the physics world, then empties the list.
        for (Constraint constraint : this.constraints) {
            vehicleControlList.manager.physicsManager.world.removeConstraint(constraint);
        }
        this.constraints.clear();
    }

    /**
     * Drops each connection whose connector, front or back piece is ref, together with its
     * constraint and its connector piece. Walking the list backwards keeps the remaining indices
     * valid while entries are removed.
     */
    protected void removeConstrainedGroupsWith(PieceView ref) {
        for (VehicleControl vehicleControl : this.vehicleControlList.vehicleControls) {
            for (int i = vehicleControl.group.vehicleConnections.size() - 1; i >= 0; i--) {
                VehicleConnection vc = vehicleControl.group.vehicleConnections.get(i);
                if (vc.connectorPiece == ref || vc.frontPiece == ref || vc.backPiece == ref) {
                    this.constraints.remove(vc.constraint);
                    this.vehicleControlList.manager.physicsManager.world.removeConstraint(vc.constraint);
                    vehicleControl.group.vehicleConnections.remove(vc);
                    this.vehicleControlList.destroyPiece(vc.connectorPiece);
                }
            }
        }
    }

    /**
     * When a body's origin moves by movement, the anchor that a world constraint holds on that
     * body is shifted back by the same vector, so it stays on the same point of the body. A Chain
     * found in a constraint's tag is invalidated.
     */
    protected void correctConstraintPositions(Body body, Vector3 movement) {
        for (Constraint constraint : body.getWorld().getConstraints()) {
            if (constraint.bodyA == body)
                constraint.localPointA.sub(movement);
            else if (constraint.bodyB == body)
                constraint.localPointB.sub(movement);
            if (constraint.getTag() instanceof Chain)
                ((Chain) constraint.getTag()).invalidate();
        }
    }

    /**
     * Depth-first search of the connection graph from reference for a vehicle control that holds a
     * vehicle. It returns the first one reached in list order, not the nearest by distance, or
     * null if none is reachable.
     */
    public static VehicleControl findClosestConnectedVehicle(VehicleControlList vehicleControlList, VehicleControl reference) {
        return findClosestConnectedVehicle(vehicleControlList, reference, new ArrayIntSet());
    }

    private static VehicleControl findClosestConnectedVehicle(VehicleControlList vehicleControlList,
                                                              VehicleControl reference,
                                                              ArrayIntSet visitedIds) {
        // Marking the node before the scan keeps the search from coming back to it, so cycles in
        // the graph end.
        visitedIds.put(reference.vehicleMesh.id);
        for (VehicleControl vehicleControl : vehicleControlList.vehicleControls) {
            if (!visitedIds.contains(vehicleControl.vehicleMesh.id)) {
                // Links are checked from both sides, since a connection in either group may record
                // the link.
                for (VehicleConnection vehicleConnection : reference.group.vehicleConnections) {
                    if (vehicleConnection.isConnectedWith(vehicleControl.group)) {
                        // A neighbour without a vehicle is searched in turn; when nothing is found
                        // through it, the other neighbours are tried.
                        if (vehicleControl.vehicle != null) return vehicleControl;
                        visitedIds.put(vehicleControl.vehicleMesh.id);
                        VehicleControl found = findClosestConnectedVehicle(vehicleControlList, vehicleControl, visitedIds);
                        if (found != null) return found;
                    }
                }
                // The same search, for a link recorded by the other group's connections.
                for (VehicleConnection vehicleConnection : vehicleControl.group.vehicleConnections) {
                    if (vehicleConnection.isConnectedWith(reference.group)) {
                        if (vehicleControl.vehicle != null) return vehicleControl;
                        visitedIds.put(vehicleControl.vehicleMesh.id);
                        VehicleControl found = findClosestConnectedVehicle(vehicleControlList, vehicleControl, visitedIds);
                        if (found != null) return found;
                    }
                }
            }
        }
        return null;
    }
}
