package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.collision.DynamicTree;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.DebugDraw;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.objects.VehicleWing;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.animation.WheelPieceAnimation;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.ConnectorPiece;
import com.pelmerio.drawbricks.piece.ContinuousTrackPiece;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;
import com.pelmerio.drawbricks.piece.VehiclePiece;
import com.pelmerio.drawbricks.piece.VehicleWheelPiece;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controls a group of vehicle pieces as a single body.
 */
public class VehicleControl {

    /**
     * The vehicle control list this vehicle control belongs to.
     */
    public final VehicleControlList vehicleControlList;

    /** The group of pieces that this VehicleControl represents. */
    public final VehiclePieceGroup group;

    /**
     * The mesh that represents this vehicle in graphics context.
     */
    public final Object3D vehicleMesh = new Object3D();

    /**
     * Array that holds the piece animations of this vehicle control.
     */
    public final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>();

    /**
     * A Vehicle instance, if the vehicle control represents a vehicle with specific behaviors.
     */
    protected Vehicle vehicle;

    /**
     * The body of this vehicle control.
     */
    protected Body vehicleBody;

    /** Whether this vehicle control holds the controllable character. */
    protected boolean holdsCharacter = false;

    private ParticleSystem particleSystem;

    public VehicleControl(VehicleControlList vehicleControlList, VehiclePieceGroup group) {
        this.vehicleControlList = vehicleControlList;
        this.group = group;
    }

    /**
     * @param pieceView The piece.
     */
    private void transformPieceToLocalSpace(PieceView pieceView) {
        //Transform the transform of the collider mesh to local space regarding the vehicle mesh.
        Transform.worldPointToLocal(vehicleMesh.position, vehicleMesh.quaternion, pieceView.colliderMesh.position);

        //The collider mesh and the view mesh become children of the vehicle mesh.
        pieceView.colliderMesh.setParent(vehicleMesh);
        // The view mesh is optional.
        if (pieceView.viewMesh != null) {
            vehicleMesh.addChild(pieceView.viewMesh);
        }
        // The view mesh transform is derived again once the collider mesh has its new parent.
        pieceView.updateViewMeshTransform();

        //Remove the piece body from the physics world.
        pieceView.body.remove();
    }

    /**
     * Gets the body of this vehicle control.
     */
    public Body getVehicleBody() {
        return vehicleBody;
    }

    public ViewHolder getViewHolder() {
        return vehicleControlList.manager.viewHolder;
    }

    private void instantiateVehicleClass() {
        vehicle = vehicleControlList.controllableVehicle.vehicleClass.newInstance();
        // Worked example: a speedometer maximum of 36 gives 36 * 64 / 3.6 = 640.
        vehicle.setMaxSpeed(vehicleControlList.manager.viewHolder.speedometer.getMaxSpeed() * PhysicsManager.SCALE / 3.6f);

        //Sets specific settings.
        if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = ((AerialVehicle) vehicle);
            aerialVehicle.setMaxTorqueForce(500000000);
            aerialVehicle.setRightAxis(Vector3.left);
            aerialVehicle.setTorqueForce(50);
            aerialVehicle.setAutoLevelFactor(0.2f);

            // Groups with main rotors override the aerial defaults set above.
            if (group.numMainRotorPieces > 0) {
                aerialVehicle.setThrottleChangeSpeed(0);
                aerialVehicle.setTorqueForce(100);
                aerialVehicle.setYawFactor(1);
                aerialVehicle.setBankedTurnFactor(1.5f);
                aerialVehicle.setAutoLevelFactor(1);
                aerialVehicle.setMaxPitchDegrees(20);
                aerialVehicle.setMaxRollDegrees(20);
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = ((SeaVehicle) vehicle);
            seaVehicle.setSteeringForce(25);
            seaVehicle.setBuoyancyForce(vehicleControlList.controllableVehicle.getBuoyancyFactor() * 3.5f);
            // Lowers the center of mass by a quarter of the group height. A height of 128 gives
            // -32.
            seaVehicle.setCenterOfMassOffsetY(-group.aabb.getSize().y * 0.25f);
            // A water mesh is set only when the terrain has one.
            if (vehicleControlList.manager.activity.hasTerrain()) {
                WaterMesh waterMesh = vehicleControlList.manager.activity.getTerrainManager().getWaterMesh();
                if (waterMesh != null) {
                    seaVehicle.setWaterMesh(waterMesh);
                }
            }
        }
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Creates the wings of the vehicle body.
     */
    private void createWings() {
        Vector3 size = group.aabb.getSize();
        ArrayList<PieceView> leftWingPieces = new ArrayList<>();
        ArrayList<PieceView> rightWingPieces = new ArrayList<>();
        Box3 leftWingAABB = new Box3();
        Box3 rightWingAABB = new Box3();
        Box3 pieceAABB = new Box3();
        float wingDepthMax = size.z / 3;
        float wingWidthMax = size.x / 3;
        for (PieceView pieceView : group.pieces) {
            // Vehicle pieces, beacon lights and pieces taller than 64 are never wing parts.
            if (pieceView.piece instanceof VehiclePiece
                    || pieceView.piece instanceof BeaconLightPiece
                    || pieceView.height > 64) {
                continue;
            }

            pieceView.computeBoundingBox(pieceAABB);
            // A piece counts as left wing when it lies wholly within the middle two thirds of the
            // depth and reaches past the left third of the width. With size.x = 300, wingWidthMax
            // is 100, so min.x = -150 qualifies. The left test runs first, so a piece spanning
            // both sides goes left only.
            if (pieceAABB.max.z <= wingDepthMax
                    && pieceAABB.min.z >= -wingDepthMax
                    && pieceAABB.min.x < -wingWidthMax) {
                leftWingAABB.union(pieceAABB);
                leftWingPieces.add(pieceView);
            } else if (pieceAABB.max.z <= wingDepthMax
                    && pieceAABB.min.z >= -wingDepthMax
                    && pieceAABB.max.x > wingWidthMax) {
                rightWingAABB.union(pieceAABB);
                rightWingPieces.add(pieceView);
            } else {
                continue;
            }

            //Marks this piece as a wing piece.
            pieceView.setAttribute("isWing", true);
        }

        VehicleWing leftWing = new VehicleWing();
        leftWing.setTag(leftWingPieces);
        leftWing.localPosition.x = leftWingAABB.min.x / 2;
        // Span and chord are box sizes scaled by 0.03125 / 32, that is 1 / 1024. A left box with
        // min.x = -512 gives a span of 0.5 and a local x of -256.
        leftWing.setSpan(Math.abs(leftWingAABB.min.x) * 0.03125f / 32f);
        leftWing.setChord((leftWingAABB.max.z - leftWingAABB.min.z) * 0.03125f / 32f);
        leftWing.setEnabled(leftWingPieces.size() > 0);

        VehicleWing rightWing = new VehicleWing();
        rightWing.setTag(rightWingPieces);
        rightWing.localPosition.x = rightWingAABB.max.x / 2;
        rightWing.setSpan(Math.abs(rightWingAABB.max.x) * 0.03125f / 32f);
        rightWing.setChord((rightWingAABB.max.z - rightWingAABB.min.z) * 0.03125f / 32f);
        rightWing.setEnabled(rightWingPieces.size() > 0);

        // An infinite position means no piece was unioned into that side's box. The position is
        // reset to 0 while that wing stays disabled.
        if (Float.isInfinite(leftWing.localPosition.x)) {
            leftWing.localPosition.x = 0;
        }
        if (Float.isInfinite(rightWing.localPosition.x)) {
            rightWing.localPosition.x = 0;
        }

        AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
        aerialVehicle.addWing(leftWing);
        aerialVehicle.addWing(rightWing);
    }

    /**
     * Updates the wings of the vehicle.
     */
    protected void updateWings() {
        AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
        ArrayList<VehicleWing> wings = aerialVehicle.getWings();
        // Relies on createWings having added exactly two wings, left at index 0 and right at index
        // 1, each tagged with its list of pieces.
        ArrayList<PieceView> leftWingPieces = (ArrayList<PieceView>) wings.get(0).getTag();
        ArrayList<PieceView> rightWingPieces = (ArrayList<PieceView>) wings.get(1).getTag();
        Box3 leftWingAABB = new Box3();
        Box3 rightWingAABB = new Box3();
        Box3 pieceAABB = new Box3();

        // Iterates backwards so that remove(i) does not shift the elements still to be visited.
        for (int i = leftWingPieces.size() - 1; i >= 0; i--) {
            PieceView pieceView = leftWingPieces.get(i);
            if (pieceView.isDestroyed()) {
                leftWingPieces.remove(i);
            } else {
                pieceView.computeBoundingBox(pieceAABB);
                leftWingAABB.union(pieceAABB);
            }
        }
        for (int i = rightWingPieces.size() - 1; i >= 0; i--) {
            PieceView pieceView = rightWingPieces.get(i);
            if (pieceView.isDestroyed()) {
                rightWingPieces.remove(i);
            } else {
                pieceView.computeBoundingBox(pieceAABB);
                rightWingAABB.union(pieceAABB);
            }
        }

        VehicleWing leftWing = wings.get(0);
        leftWing.localPosition.x = leftWingAABB.min.x / 2;
        leftWing.setSpan(Math.abs(leftWingAABB.min.x) * 0.03125f / 32f);
        leftWing.setChord((leftWingAABB.max.z - leftWingAABB.min.z) * 0.03125f / 32f);
        leftWing.setEnabled(leftWingPieces.size() > 0);

        VehicleWing rightWing = wings.get(1);
        rightWing.localPosition.x = rightWingAABB.max.x / 2;
        rightWing.setSpan(Math.abs(rightWingAABB.max.x) * 0.03125f / 32f);
        rightWing.setChord((rightWingAABB.max.z - rightWingAABB.min.z) * 0.03125f / 32f);
        rightWing.setEnabled(rightWingPieces.size() > 0);

        if (Float.isInfinite(leftWing.localPosition.x)) {
            leftWing.localPosition.x = 0;
        }
        if (Float.isInfinite(rightWing.localPosition.x)) {
            rightWing.localPosition.x = 0;
        }
    }

    /**
     * Transform all pieces to the local space of the vehicle and add their shapes to
     * the shape children of the vehicle body.
     *
     * @param pieceViews The pieces.
     */
    private void transformAllPiecesToLocalSpace(ArrayList<PieceView> pieceViews) {
        Object shapeTag;
        for (PieceView pieceView : pieceViews) {
            // Pieces without a body contribute no shapes.
            if (pieceView.body == null) {
                continue;
            }

            transformPieceToLocalSpace(pieceView);

            //Copy the shapes of the piece body to the vehicle body.
            for (ShapeChild shapeChild : pieceView.body.children) {
                //Shapes marked with the tag IGNORE will be ignored.
                shapeTag = shapeChild.shape.getTag();
                // The tag is compared through toString, so any tag object whose text is "IGNORE"
                // is skipped.
                if (shapeTag != null && shapeTag.toString().equals("IGNORE")) {
                    continue;
                }

                //The shape takes the transform of the piece relative to the vehicle.
                shapeChild.setTag(pieceView);
                shapeChild.position.copy(pieceView.colliderMesh.position);
                shapeChild.quaternion.copy(pieceView.colliderMesh.quaternion);
                vehicleBody.children.add(shapeChild);
            }
        }
    }

    private void createEngines() {
        if (group.enginePieces.isEmpty()) {
            return;
        }

        // Explosion emitters are created only when the group has at least one engine.
        vehicleControlList.manager.particleSystems.createExplosionParticleEmitters();

        if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = ((AerialVehicle) vehicle);

            VehicleEngine vehicleEngine;
            VehicleEnginePiece enginePiece;

            for (PieceView pieceView : group.enginePieces) {
                enginePiece = (VehicleEnginePiece) pieceView.piece;
                vehicleEngine = new VehicleEngine();
                if (enginePiece.category == VehicleEnginePiece.Category.MAIN_ROTOR) {
                    vehicleEngine.setHover(true);
                } else if (enginePiece.category == VehicleEnginePiece.Category.TAIL_ROTOR) {
                    vehicleEngine.setUseThrottle(false);
                    vehicleEngine.setMaxRotationVelocity(0.4f);
                }
                vehicleEngine.setTag(pieceView);
                vehicleEngine.setEngineForce(enginePiece.calculateEngineForce(pieceView));
                vehicleEngine.setForwardAxis(enginePiece.getForwardAxis().clone().applyQuaternion(pieceView.colliderMesh.quaternion));
                vehicleEngine.localPosition.x = pieceView.colliderMesh.position.x;
                vehicleEngine.localQuaternion.copy(pieceView.colliderMesh.quaternion);
                vehicleEngine.setVisualObject(pieceView.getAnimationObject());
                // Jet engines get no shapes.
                if (enginePiece.category != VehicleEnginePiece.Category.JET_ENGINE) {
                    vehicleEngine.setShapes(pieceView.body.children);
                }

                aerialVehicle.addEngine(vehicleEngine);
                vehicleControlList.onAddEngine(vehicleEngine);
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = ((SeaVehicle) vehicle);

            VehicleEngine vehicleEngine;
            VehicleEnginePiece enginePiece;
            Marker marker;

            for (PieceView pieceView : group.enginePieces) {
                enginePiece = (VehicleEnginePiece) pieceView.piece;
                // The sea engine position is the first marker's center offset by the piece
                // position. Each sea engine piece needs at least one marker.
                marker = enginePiece.getMarkers().get(0);
                vehicleEngine = new VehicleEngine();
                vehicleEngine.setTag(pieceView);
                vehicleEngine.setEngineForce(enginePiece.calculateEngineForce(pieceView));
                vehicleEngine.setForwardAxis(enginePiece.getForwardAxis().clone().applyQuaternion(pieceView.colliderMesh.quaternion));
                vehicleEngine.localQuaternion.copy(pieceView.colliderMesh.quaternion);
                marker.getCenter(vehicleEngine.localPosition).add(pieceView.colliderMesh.position);
                vehicleEngine.setVisualObject(pieceView.getAnimationObject());

                seaVehicle.addEngine(vehicleEngine);
                vehicleControlList.onAddEngine(vehicleEngine);
            }
        }
    }

    private void drawPieceShapes(PieceView pieceView, float time) {
        for (ShapeChild shapeChild : pieceView.body.children) {
            DebugDraw.drawShape(vehicleControlList.manager.activity.getScene(),
                    vehicleBody, shapeChild);
        }
    }

    private VehicleWheel createWheel(Vehicle vehicle, PieceView pieceView, Marker marker,
                                     Object3D visualObject, boolean isTrackElement) {

        Vector3 wheelPosition = marker.getCenter();
        wheelPosition.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);

        VehicleWheel vehicleWheel = new VehicleWheel();
        vehicleWheel.setTag(vehicle);
        vehicleWheel.setChassisBody(vehicleBody);
        float wheelRadius = marker.getRadius();

        if (pieceView.colliderShape.type == Piece.ColliderType.MODEL) {
            //Looks for the shapes in the piece that correspond to this wheel.
            vehicleWheel.setSteeringEnabled(false);
            List<ShapeChild> wheelShapes = new ArrayList<>();
            // i counts only "ColliderShape" markers, so it indexes pieceView.body.children in
            // marker order. This relies on the piece body holding one child per such marker, in
            // the same order.
            int i = 0;
            for (Marker modelMarker : pieceView.piece.getMarkers()) {
                if (!modelMarker.name.equals("ColliderShape")) {
                    continue;
                }
                // Only shapes whose non-empty tag matches this wheel marker belong to the wheel.
                // Untagged ones were already added by createWheels.
                if (!modelMarker.tag.isEmpty() && modelMarker.tag.equals(marker.tag)) {
                    //The wheel uses a copy of the shape, placed relative to the wheel position.
                    Vector3 shapeCenter = new Vector3();
                    PolyhedronShape shape = (PolyhedronShape) pieceView.body.children.get(i).shape;
                    // The vertices are cloned, so the piece's own shape is left unchanged. The
                    // copy is shifted by the shape center's offset from the wheel, and the child
                    // sits at the wheel position.
                    Vector3[] wheelVertices = ArrayUtils.clone(shape.vertices);
                    Transform.center(wheelVertices, shapeCenter);
                    shapeCenter.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
                    Transform.worldPointToLocal(wheelPosition, pieceView.viewMesh.quaternion, shapeCenter);
                    Transform.translate(wheelVertices, shapeCenter.x, shapeCenter.y, shapeCenter.z);
                    ShapeChild wheelShape = new ShapeChild(new PolyhedronShape(wheelVertices, shape.faces), wheelPosition, null);
                    wheelShape.setTag(vehicleWheel);
                    wheelShapes.add(wheelShape);

                    //Adds the shape to the vehicle body.
                    vehicleBody.children.add(wheelShape);
                }

                i++;
            }
            vehicleWheel.setShapes(wheelShapes);
        } else {
            vehicleWheel.setSteeringEnabled(true);

            // Worked example: a marker radius of 25 gives floor(20.0) = 20.
            PolyhedronShape shape = vehicleControlList.manager.physicsManager.getWheelShape(
                    //Reduz um pouco o tamanho da colisão.
                    Mathf.floor(wheelRadius * 0.8f), pieceView.width, 12);
            ShapeChild shapeChild = new ShapeChild(shape, wheelPosition, null);
            shapeChild.setTag(vehicleWheel);
            vehicleWheel.setShapes(Collections.singletonList(shapeChild));

            //Adds the shape to the vehicle body.
            vehicleBody.children.add(shapeChild);
        }

        boolean isLandVehicle = vehicle instanceof LandVehicle;
        if (isLandVehicle) {
            VehicleWheelPiece pieceWheel = (VehicleWheelPiece) pieceView.piece;
            vehicleWheel.setEngineForce(pieceWheel.calculateEngineForce(group, pieceView));
        }

        Vector3 rightAxis = new Vector3(-1, 0, 0).applyQuaternion(pieceView.viewMesh.quaternion).abs();
        // Taking the absolute value before negating makes every wheel share one axis whatever its
        // mirrored rotation. A wheel turned 180° about Y gives (1, 0, 0), then abs (1, 0, 0), then
        // negate (-1, 0, 0), the same as an unrotated wheel.
        vehicleWheel.setRightAxis(rightAxis.negate());
        vehicleWheel.setRadius(marker.getRadius());
        // Friction slip is 2 for track wheels on land vehicles, 1 for other land wheels and 0.3
        // otherwise. Train wheels override it to 0 below.
        vehicleWheel.setFrictionSlip(isLandVehicle ? (isTrackElement ? 2 : 1) : 0.3f);
        vehicleWheel.setRollInfluence(0.1f);
        vehicleWheel.localPosition.copy(wheelPosition);
        vehicleWheel.localQuaternion.copy(pieceView.viewMesh.quaternion);
        vehicleWheel.setVisualObject(visualObject, !isTrackElement);

        // The "wheels" attribute must already exist; createWheels sets it before calling this.
        ArrayList<VehicleWheel> wheels = (ArrayList<VehicleWheel>) pieceView.getAttribute("wheels");
        wheels.add(vehicleWheel);

        ContactMaterial wheelContactMaterial = vehicleControlList.manager.wheelContactMaterial;

        if (((VehicleWheelPiece) pieceView.piece).isTrainWheel()) {
            wheelContactMaterial = vehicleControlList.manager.trainWheelContactMaterial;
            vehicleWheel.setRollInfluence(0f);
            vehicleWheel.setFrictionSlip(0);

            if (isLandVehicle) {
                // This runs once per train wheel, with the same values each time.
                vehicle.setGravityMultiplier(2);
                ((LandVehicle) vehicle).setAutoLevelForce(500);
            }
        }

        // Every shape of the wheel gets the contact material: the train material for train wheels,
        // the regular wheel material otherwise.
        List<ShapeChild> shapes = vehicleWheel.getShapes();
        for (ShapeChild shapeChild : shapes) {
            shapeChild.setContactMaterial(wheelContactMaterial);
        }

        vehicle.addWheel(vehicleWheel);
        return vehicleWheel;
    }

    /**
     * Draws the debug representation of the given wheel.
     *
     * @param vehicleWheel The vehicle wheel.
     */
    private void drawWheel(VehicleWheel vehicleWheel, float time) {
        DebugDraw.drawWheel(vehicleControlList.manager.activity.getScene(), vehicleWheel);
    }

    /**
     * Creates all the wheels of the vehicle, along their physics bodies.
     */
    private void createWheels() {
        if (group.wheelPieces.isEmpty()) {
            return;
        }

        //A subgroup without its own vehicle uses the closest connected vehicle.
        Vehicle vehicle = this.vehicle;
        // If no connected vehicle is found, the method returns before any wheel is built.
        if (vehicle == null && group.isSubgroup()) {
            VehicleControl closestVehicleControl = ConstraintManager.findClosestConnectedVehicle(vehicleControlList, this);
            if (closestVehicleControl != null) {
                vehicle = closestVehicleControl.vehicle;

                //Registers this group as a subgroup of the connected vehicle.
                closestVehicleControl.group.subgroups.add(group);
            }
        }

        if (vehicle == null) {
            return;
        }

        // Land vehicles register one sound per configured car engine plus the generic engine
        // sound. The skid sound is registered for every vehicle type.
        if (vehicle instanceof LandVehicle) {
            if (!group.enginePieces.isEmpty()) {
                for (PieceView pieceView : group.enginePieces) {
                    VehicleEnginePiece enginePiece = (VehicleEnginePiece) pieceView.piece;
                    if (enginePiece.category == VehicleEnginePiece.Category.CAR_ENGINE) {
                        if (pieceView.hasAttribute("config")) {
                            String name = VehicleEnginePiece.getSoundName(pieceView);
                            vehicleControlList.manager.soundHandler.addSound(
                                    name, "sounds/" + name + ".ogg", true);
                        }
                    }
                }
            }

            vehicleControlList.manager.soundHandler.addSound("land_vehicle_engine_1",
                    "sounds/land_vehicle_engine_1.ogg", true);
        }
        vehicleControlList.manager.soundHandler.addSound("skid", "sounds/skid.ogg", true);

        //Adds the wheels rotation animation.
        pieceAnimations.add(new WheelPieceAnimation(this));

        Object3D visualObject;

        for (PieceView pieceView : group.wheelPieces) {
            transformPieceToLocalSpace(pieceView);

            // Created before createWheel, which appends each built wheel to it.
            pieceView.setAttribute("wheels", new ArrayList<VehicleWheel>(1));

            //Untagged collider shapes of a model collider are added to the vehicle body as they are.
            if (pieceView.colliderShape.type == Piece.ColliderType.MODEL) {
                int i = 0;
                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (!marker.name.equals("ColliderShape")) {
                        continue;
                    }
                    if (marker.tag.isEmpty()) {
                        ShapeChild shapeChild = pieceView.body.children.get(i);
                        shapeChild.position.copy(pieceView.colliderMesh.position);
                        shapeChild.quaternion.copy(pieceView.colliderMesh.quaternion);
                        vehicleBody.children.add(shapeChild);
                    }
                    //Tagged shapes are added by createWheel.
                    i++;
                }
            }

            if (pieceView.piece instanceof ContinuousTrackPiece) {
                byte numElements = ((ContinuousTrackPiece) pieceView.piece).getElementCount();
                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (marker.name.equals("Wheel")) {
                        // Wheel animation objects are indexed after the track elements. With 10
                        // elements and marker group 2, the index is 12.
                        visualObject = pieceView.getAnimationObjectAt(marker.groups[0] + numElements);
                        createWheel(vehicle, pieceView, marker, visualObject, true);
                    }
                }
            } else {
                for (Marker marker : pieceView.piece.getMarkers()) {
                    if (marker.name.equals("Wheel")) {
                        // Skinned meshes spin the marker's bone; otherwise the whole view mesh is
                        // the visual object.
                        if (pieceView.viewMesh instanceof SkinnedMesh) {
                            visualObject = pieceView.getAnimationObjectAt(marker.boneIndex);
                            createWheel(vehicle, pieceView, marker, visualObject, false);
                        } else {
                            visualObject = pieceView.viewMesh;
                            createWheel(vehicle, pieceView, marker, visualObject, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all the pieces and their shapes from the vehicle body and adds them
     * back to the scene and the physics world.
     */
    private void restoreAllPiecesToScene() {
        // The vehicle mesh matrix is refreshed first, so world transforms read in
        // restorePieceToScene match the vehicle's current pose.
        vehicleMesh.updateMatrix();
        for (PieceView pieceView : group.pieces) {
            if (pieceView.body == null) {
                continue;
            }
            // Attributes added while loading are cleared, so a later load starts from scratch.
            pieceView.removeAttribute("wheels");
            pieceView.removeAttribute("connectedPieces");
            pieceView.removeAttribute("isWing");
            restorePieceToScene(pieceView);
            // Updates the body transform of the piece.
            pieceView.body.position.copy(pieceView.colliderMesh.position);
            pieceView.body.quaternion.copy(pieceView.colliderMesh.quaternion);
            // The box is recomputed before the body goes back into the world.
            pieceView.body.computeAABB();
            // Adds the piece body to the physics world.
            vehicleControlList.manager.physicsManager.world.addBody(pieceView.body);
        }
    }

    /** @return The exit position. */
    protected Vector3 computeExitPosition() {
        ControllableCharacter controllableCharacter = vehicleControlList.manager.characterControl.controllableCharacter;

        Vector3 eulerAngles = vehicleMesh.quaternion.toEulerAngles();
        // A roll within ±6 degrees counts as level below.
        float roll = (float) Math.toDegrees(eulerAngles.z);

        // The tiny extra keeps the character from touching the vehicle.
        float offset = controllableCharacter.pieceView.body.aabb.getRadius() + 0.00001f;

        Vector3[] vectors = new Vector3[]{
                Vector3.right, Vector3.left, Vector3.up, Vector3.down, Vector3.forward, Vector3.back
        };

        //Returns the first of the six exit positions that has no obstacle, or else the last one tested.
        Vector3 validExitPosition = new Vector3();
        Quaternion vehicleRotationY = new Quaternion().setFromEulerAngles(0, eulerAngles.y, 0);

        Body ground = vehicleControlList.manager.physicsManager.getGroundBody();
        Body[] barriers = vehicleControlList.manager.physicsManager.getBoundaryBodies();
        Box3 physicsAABB = vehicleControlList.manager.physicsManager.getWorldAABB();
        // Held in an array so the listener lambda can write to it.
        final boolean[] hasObstacle = {false};

        DynamicTree.OnQueryListener listener = node -> {
            Body body = ((Body) node.userData);
            hasObstacle[0] = !(body.getTag() instanceof VehicleControl // Ignores vehicle parts.
                    || body == ground // Ignores the ground body.
                    || ArrayUtils.contains(barriers, body)); // Ignore boundary bodies.
            // Returning false stops the query at the first obstacle.
            return !hasObstacle[0]; // Continue search until an obstacle is found.
        };

        for (int i = 0; i < vectors.length; i++) {
            Vector3 vector = vectors[i];

            //Computes the approximate extents of the vehicle in the direction of one vector.
            group.aabb.getSize(validExitPosition).add(offset * 2).divide(2).multiply(vector);

            //Transforms that side extent of the vehicle to world space.
            validExitPosition.applyQuaternion(vehicleMesh.quaternion).add(vehicleMesh.position);

            //If vehicle is mostly leveled.
            if (roll >= -6 && roll <= 6) {
                //Adjust the height of the exit position so that it's not below the minimum
                //height of the vehicle.
                validExitPosition.y = Math.max(vehicleBody.aabb.min.y + offset, validExitPosition.y);
            }

            //Creates a box that represents the finals bounds of the character control
            //if it exit the vehicle in this direction.
            Box3 exitPositionBox = new Box3();
            exitPositionBox.setFromSize(controllableCharacter.piece.getWidth(),
                    controllableCharacter.piece.getHeight(), controllableCharacter.piece.getDepth());
            // Only the vehicle's yaw is used, so the character box stays upright.
            exitPositionBox.transform(validExitPosition, vehicleRotationY);

            // Positions whose box leaves the world bounds are skipped without a query.
            if (physicsAABB.contains(exitPositionBox)) {
                hasObstacle[0] = false;
                vehicleControlList.manager.physicsManager.world.broadphase.query(exitPositionBox, listener);

                //If no obstacles were found in this direction, stops testing.
                if (!hasObstacle[0]) {
                    break;
                }
            }
        }

        return validExitPosition;
    }

    /**
     * Destroy this vehicle control. The pieces are put back in the scene and the physics world.
     */
    public void destroy() {
        // Order matters: restoreAllPiecesToScene removes shapes from vehicleBody, so vehicleBody
        // and vehicle are nulled only at the end. After this, getVehicleBody returns null.
        group.vehicleConnections.clear();

        vehicleBody.setTag(null);
        vehicleBody.remove();

        for (PieceAnimation animation : pieceAnimations) {
            animation.onDestroy();
        }

        restoreAllPiecesToScene();

        if (particleSystem != null) {
            particleSystem.onDestroy();
        }
        vehicleMesh.setTag(null);
        vehicleMesh.remove();

        vehicleBody = null;
        vehicle = null;
    }

    /**
     * Lets the pieces that listen for animations create them.
     */
    protected void setupAnimationPieces() {
        for (PieceView pieceView : group.pieces) {
            if (pieceView.piece instanceof PieceAnimationListener) {
                ((PieceAnimationListener) pieceView.piece).onCreateAnimation(
                        vehicleControlList.manager, this, pieceView);
            }
        }
    }

    /**
     * Loads the vehicle pieces into a single mesh and body.
     */
    public void load() {
        Scene scene = vehicleControlList.manager.activity.getScene();
        ArrayList<PieceView> nonWheelPieces = new ArrayList<>();

        // Each piece's interaction state is restored before it is merged, when an interaction
        // manager exists.
        for (PieceView pieceView : group.pieces) {
            InteractionManager interactionManager = vehicleControlList.manager.characterControl.getInteractionManager();
            if (interactionManager != null) {
                interactionManager.restorePieceState(pieceView, false);
            }

            //Wheel pieces are handled by createWheels.
            if (!(pieceView.piece instanceof VehicleWheelPiece)) {
                nonWheelPieces.add(pieceView);
            }
        }

        // The box is recomputed before the mesh is centered on it.
        group.computeAABB();

        //Positions the vehicle mesh to the piece group center.
        group.aabb.getCenter(vehicleMesh.position);
        vehicleMesh.updateMatrix();
        vehicleMesh.setTag(this);

        // Only some groups get a Vehicle instance.
        if (group.canInstantiateVehicleClass() || this == vehicleControlList.vehicleControls[0]) {
            instantiateVehicleClass();
        }

        //Creates the vehicle body, a body with special behaviors.
        vehicleBody = vehicle != null ? vehicle.getBody() : new Body();
        vehicleBody.setTag(this);
        vehicleBody.setMass(group.totalMass);
        vehicleBody.setVisualObject(vehicleMesh);
        // Engines and wings read the collider transforms in vehicle space, so they are built after
        // this.
        transformAllPiecesToLocalSpace(nonWheelPieces);

        //Creates the vehicle engines.
        createEngines();

        //Create the vehicle wheels.
        createWheels();

        //Create the vehicle wings.
        if (vehicle instanceof AerialVehicle && group.numMainRotorPieces == 0) {
            createWings();
        }

        // Worked example: two wheels give an auto-level force of 200.
        if (vehicle instanceof LandVehicle && group.numMotorcyclePieces > 0) {
            ((LandVehicle) vehicle).setAutoLevelForce(group.wheelPieces.size() * 100);
        }

        // Runs after every engine, wheel and piece shape has been added, so mass properties cover
        // all of them.
        vehicleBody.updateMassProperties();
        vehicleBody.setAABBNeedsUpdate(true);

        //Add the vehicle body to the world.
        if (vehicle != null) {
            vehicle.addToWorld(vehicleControlList.manager.physicsManager.world);
        } else {
            vehicleControlList.manager.physicsManager.world.addBody(vehicleBody);
        }

        //Adds the vehicle mesh to the scene.
        scene.addChild(vehicleMesh);
    }

    /**
     * Updates this vehicle control's animation.
     *
     * @param elapsed The elapsed time.
     */
    public void update(float elapsed) {
        if (particleSystem != null) {
            particleSystem.update(elapsed);
        }

        //Modifica a velocidade da animação dos objetos com o fator de quanto abaixo da água estão.
        float submergedFactor = 1; // [0..1]

        if (vehicleControlList.manager.activity.hasTerrain()) {
            submergedFactor = vehicleControlList.manager.activity.getTerrainManager().getSubmergedFactor(vehicleBody.aabb);

            if (submergedFactor < 1) {
                float gravityLength = vehicleControlList.manager.physicsManager.world.getGravityLength();
                Vector3 applyForce = Vector3Pool.get();
                // The negative length makes the force oppose the velocity. Its size grows with how
                // far the factor is below 1. With factor 0.5 and gravity length 10, the magnitude
                // is 2000 * 10 * 0.5 = 10000.
                applyForce.copy(vehicleBody.linearVelocity).setLength(-2000 * gravityLength * (1 - submergedFactor));
                vehicleBody.applyForce(applyForce);
                // Every pooled vector taken with get is returned here.
                Vector3Pool.free(applyForce);
            }
        }

        for (PieceAnimation animation : pieceAnimations) {
            // Animations slow down by the same factor.
            animation.update(elapsed * submergedFactor);
        }
    }

    /**
     * Puts the piece back in the scene and removes its shapes from the vehicle body.
     *
     * @param pieceView The piece.
     */
    protected void restorePieceToScene(PieceView pieceView) {
        Scene scene = vehicleControlList.manager.activity.getScene();

        // The world transform is captured before reparenting, so the piece stays where the vehicle
        // left it.
        pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
        pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);

        //Moves the collider mesh and the view mesh back to the scene.
        pieceView.colliderMesh.setParent(scene);
        if (pieceView.viewMesh != null) {
            scene.addChild(pieceView.viewMesh);
        }
        pieceView.updateViewMeshTransform();

        // Outside creator mode, connector pieces keep their animation object transform.
        if (vehicleControlList.manager.activity.isVehicleCreatorMode() || !(pieceView.piece instanceof ConnectorPiece)) {
            pieceView.resetAnimationObjectTransform();
        }

        for (ShapeChild shapeChild : pieceView.body.children) {
            //Removes the shape from the vehicle body and resets its local transform.
            vehicleBody.children.remove(shapeChild);
            // Shapes go back to their piece body with an identity local transform, and any wheel
            // contact material is cleared.
            shapeChild.position.setZero();
            shapeChild.quaternion.identity();
            shapeChild.setContactMaterial(null);
        }
    }

    /**
     * @return The particle system.
     */
    public ParticleSystem getParticleSystem() {
        // Created lazily and attached to the vehicle mesh so it moves with the vehicle. destroy()
        // releases it.
        if (particleSystem == null) {
            particleSystem = new ParticleSystem(vehicleControlList.manager.activity);
            vehicleMesh.addChild(particleSystem.getObject());
        }
        return particleSystem;
    }

    /**
     * @return Whether this vehicle control is the main controllable vehicle.
     */
    public boolean isMain() {
        // The main vehicle is the one at index 0 of the list.
        return this == vehicleControlList.vehicleControls[0];
    }
}
