/*
 * Runs the session in which the character drives a built vehicle: it sets up that vehicle's
 * controls, HUD buttons and cameras, steps physics each frame, and hands control back to the
 * character on exit. setControllableVehicle must be called before loading, because onPreLoad and
 * onLoad read the chosen vehicle and build or reuse its VehicleControlList. After loading, update
 * runs each frame: it turns HUD input into vehicle inputs, plays engine and impact sounds, and
 * updates the vehicle lists of every vehicle in the activity. The physics world calls the contact
 * callbacks, which play impact sounds and destroy pieces hit by very large impulses. exit and
 * destroy undo the HUD, camera and input state.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ArrowHelper;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.piece.ActivationButtonListener;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleEnginePiece;

import java.util.ArrayList;
import java.util.Locale;

public class VehicleControlManager implements View.OnTouchListener, AsyncLoader.OnLoadListener, EventListeners.OnContactListener {

    /**
     * Tags on the HUD buttons hold these names, and onTouch turns a tag back into a value with
     * valueOf.
     */
    public static enum Action {NONE, ACCELERATE, REVERSE, SHOOT}

    protected final CharacterControl characterControl;
    public final MainActivity activity;
    public final PhysicsManager physicsManager;
    public final SoundHandler soundHandler;

    /**
     * The vehicle currently being driven. It is set by setControllableVehicle and cleared to null
     * by exit.
     */
    private ControllableVehicle controllableVehicle;
    /**
     * The control list of the driven vehicle. Entry 0 of its vehicleControls is treated as the
     * main vehicle for inputs, braking, HUD, sound and cameras. It is null after exit.
     */
    protected VehicleControlList vehicleControlList;

    protected ViewHolder viewHolder;
    /**
     * Seconds gathered since the speedometer and altitude indicator were last refreshed. updateHUD
     * resets it.
     */
    private float updateHUDTime;
    /**
     * The camera button's click listener sets this, and update reads it and clears it, so a click
     * switches cameras on the next update instead of inside the UI callback.
     */
    protected boolean requestChangeCamera = false;
    private int currentCameraIndex = 0;
    /**
     * Set by onTouch for the accelerate and reverse buttons, and read by updateVehicleInputs for
     * land vehicles.
     */
    private Action action = Action.NONE;
    /**
     * update refreshes this at the start of each call. It is the listening point for every
     * distance-based volume and for choosing the closest engine.
     */
    public final Vector3 cameraWorldPosition = new Vector3();
    /**
     * Index 0 is always the TargetCamera that createCameras builds. Any further entries follow the
     * vehicle's camera pieces in order, and the casts to TargetCamera depend on this.
     */
    private final ArrayList<PerspectiveCamera> vehicleCameras = new ArrayList<>();
    public final ParticleSystems particleSystems = new ParticleSystems(this);
    protected final ContactMaterial vehicleContactMaterial = new ContactMaterial(0.01f, 0.01f);
    protected final ContactMaterial wheelContactMaterial = new ContactMaterial(0.01f, 0.05f);
    protected final ContactMaterial trainWheelContactMaterial = new ContactMaterial(0.001f, 0.01f);
    /**
     * True when the chosen vehicle already had a control list from an earlier session. onPreLoad
     * then reuses that list instead of building and preloading a new one, and onPostLoad skips the
     * crossfade.
     */
    private boolean vehicleWasLoaded = false;
    private final Runnable showCurrentCameraIndexMsg;

    public VehicleControlManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
        this.activity = characterControl.activity;
        this.physicsManager = characterControl.getPhysicsManager();
        this.soundHandler = characterControl.getSoundHandler();
        // Built once, so update can post the same Runnable to the UI thread on every camera
        // switch. It shows the one-based index, for example "2 of 3" when the second of three
        // cameras is active.
        this.showCurrentCameraIndexMsg = () -> {
            String message = String.format(Locale.ENGLISH, activity.getString(R.string.camera_n_of_n), currentCameraIndex + 1, vehicleCameras.size());
            AppUtils.showToast(this.activity, message);
        };
    }

    /**
     * Resets the vehicle HUD to a neutral state: the character HUD and every control group are
     * hidden, throttle is set to zero and out of d-pad mode, and the activation groups are
     * emptied. onPreLoad then shows only what the vehicle needs. Aerial vehicles get a speedometer
     * scale of 400 and all others get 200.
     */
    private void showVehicleHUD() {
        if (viewHolder == null) {
            return;
        }
        int maxSpeed = controllableVehicle.vehicleClass.isAerialVehicle() ? 400 : 200;
        viewHolder.speedometer.setMaxSpeed(maxSpeed);
        characterControl.getViewHolder().container.setVisibility(View.GONE);
        viewHolder.accelerationButtons.setVisibility(View.GONE);
        viewHolder.steeringButton.setVisibility(View.GONE);
        viewHolder.dPadControls.setVisibility(View.GONE);
        viewHolder.throttleControls.setVisibility(View.GONE);
        viewHolder.altitudeIndicator.setVisibility(View.GONE);
        viewHolder.container.setVisibility(View.VISIBLE);
        viewHolder.throttleControls.setValue(0);
        viewHolder.throttleControls.setDPadMode(false);
        viewHolder.activationButton.groupSet.clear();
    }

    /**
     * The UI changes are posted to the UI thread. Removing the touch listeners stops the reverse,
     * accelerate and shoot buttons from changing this manager's action or gun state once the
     * character is back on foot.
     */
    private void showCharacterHUD() {
        if (viewHolder == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            viewHolder.container.setVisibility(View.GONE);
            viewHolder.reverseButton.setOnTouchListener(null);
            viewHolder.accelerateButton.setOnTouchListener(null);
            viewHolder.shootButton.setOnTouchListener(null);
            characterControl.getViewHolder().container.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Prepares state for the chosen vehicle. It must run before onLoad, which reads the
     * vehicleControlList assigned here, and it needs controllableVehicle to have been set first.
     */
    @Override
    public void onPreLoad() {
        // Registers this manager for contact callbacks, which drive impact sounds and piece
        // destruction.
        physicsManager.world.addEventListener(this);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(activity);
        }
        soundHandler.addSound("piece_impact", "sounds/piece_impact.ogg", false);
        // Stops the impact sound from replaying within 500 ms, so a burst of contacts yields one
        // sound.
        soundHandler.setMinMillisToPlay("piece_impact", 500);
        showVehicleHUD();
        // A new list is stored back on the vehicle, so a later session with the same vehicle finds
        // it there, takes the else branch and reuses it.
        if (!vehicleWasLoaded) {
            vehicleControlList = new VehicleControlList(this, controllableVehicle);
            vehicleControlList.preLoad();
            controllableVehicle.vehicleControlList = vehicleControlList;
        } else {
            vehicleControlList = controllableVehicle.vehicleControlList;
        }
        vehicleControlList.setupDriverSeatPiece();
        // Vehicles with main rotor pieces use the throttle in d-pad mode, which changes how
        // updateVehicleInputs maps the d-pad to yaw and roll.
        if (controllableVehicle.numMainRotorPieces > 0) {
            viewHolder.throttleControls.setDPadMode(true);
        }
        boolean hasActivationButton = false;
        viewHolder.activationButton.setVisibility(View.GONE);
        if (!vehicleControlList.activationButtonListeners.isEmpty()) {
            for (PieceView pieceView : vehicleControlList.activationButtonListeners) {
                ActivationButtonListener activationButtonListener = (ActivationButtonListener) pieceView.piece;
                int group = activationButtonListener.getActivationGroup(this, pieceView);
                // Only positive groups add a button group. A listener that returns zero or less is
                // left out of the set and does not by itself make the activation button visible.
                if (group > 0) {
                    viewHolder.activationButton.groupSet.add(group);
                    hasActivationButton = true;
                }
            }
        }
        if (!vehicleControlList.connectorPieces.isEmpty()) {
            for (PieceView connectorPiece : vehicleControlList.connectorPieces) {
                ArrowHelper.setVisible(connectorPiece, false);
                Marker marker = connectorPiece.piece.getMarkerByName("Connector");
                // Every hinge or slider connector makes the activation button visible. Its group
                // is added only when it has a config attribute, so a connector without config
                // shows the button without adding a group.
                if (marker.tag.equals("Hinge") || marker.tag.equals("Slider")) {
                    // Rotator and slider pieces.
                    hasActivationButton = true;
                    soundHandler.addSound("rotator_piece", "sounds/rotator_piece.ogg", true);
                    if (connectorPiece.hasAttribute("config")) {
                        ContentValues config = (ContentValues) connectorPiece.getAttribute("config");
                        int buttonGroup = config.getInt("group");
                        viewHolder.activationButton.groupSet.add(buttonGroup);
                    }
                }
            }
        }
        if (hasActivationButton) {
            viewHolder.activationButton.setVisibility(View.VISIBLE);
            viewHolder.activationButton.init();
        }
        if (!controllableVehicle.cameraPieces.isEmpty()) {
            viewHolder.cameraButton.setVisibility(View.VISIBLE);
            viewHolder.cameraButton.setOnClickListener(v -> requestChangeCamera = true);
        } else {
            viewHolder.cameraButton.setVisibility(View.GONE);
        }
        viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());
        // The class checks are exclusive, so each vehicle gets the controls of only the first
        // class that matches. Land vehicles use the hold buttons through onTouch, while aerial and
        // sea vehicles use the throttle and steering or d-pad views polled in updateVehicleInputs.
        if (controllableVehicle.vehicleClass.isLandVehicle()) {
            viewHolder.reverseButton.setOnTouchListener(this);
            viewHolder.accelerateButton.setOnTouchListener(this);
            viewHolder.accelerationButtons.setVisibility(View.VISIBLE);
            viewHolder.steeringButton.setVisibility(View.VISIBLE);
        } else if (controllableVehicle.vehicleClass.isAerialVehicle()) {
            viewHolder.altitudeIndicator.setVisibility(View.VISIBLE);
            viewHolder.dPadControls.setVisibility(View.VISIBLE);
            viewHolder.throttleControls.setVisibility(View.VISIBLE);
        } else if (controllableVehicle.vehicleClass.isSeaVehicle()) {
            viewHolder.steeringButton.setVisibility(View.VISIBLE);
            viewHolder.throttleControls.setVisibility(View.VISIBLE);
        }
        // rewind is called before the buttons are wired, so each session starts from the same gun.
        // The gun button then steps through guns with next, and the shoot button reaches the
        // selected gun through onTouch.
        if (vehicleControlList.gunManagers.isEnabled()) {
            vehicleControlList.gunManagers.rewind();
            viewHolder.shootButton.setOnTouchListener(this);
            viewHolder.shootButton.setVisibility(View.VISIBLE);
            viewHolder.gunButton.setOnClickListener(v -> vehicleControlList.gunManagers.next());
            viewHolder.gunButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gunButton.setVisibility(View.GONE);
            viewHolder.shootButton.setVisibility(View.GONE);
        }
        InteractionManager interactionManager = characterControl.getInteractionManager();
        if (interactionManager.isCanInteractFromVehicle()) {
            viewHolder.interactionButton.setOnClickListener(interactionManager);
        }
    }

    @Override
    public void onPostLoad() {
        // In creator mode the preloader dialog is asked to close. Otherwise only a first load of
        // the vehicle animates the crossfade out.
        if (activity.isVehicleCreatorMode()) {
            activity.setRequestClosePreloaderDialog(true);
        } else if (!vehicleWasLoaded) {
            activity.getCrossfadeView().animateOut();
        }
    }

    /**
     * Builds the cameras after the list has loaded, because createCameras reads the size, mesh and
     * camera pieces of the main vehicle. The state is switched to USING_VEHICLE last, so update
     * starts driving only once everything is in place.
     */
    @Override
    public void onLoad() {
        vehicleControlList.load();
        createCameras();
        int totalVehiclesBodies = vehicleControlList.vehicleControls.length;
        // Every vehicle body of the list is passed to the main camera's ray test as excluded, so
        // the vehicle's own bodies are left out of that test.
        Body[] raycastExcluded = new Body[totalVehiclesBodies];
        for (int i = 0; i < totalVehiclesBodies; i++) {
            raycastExcluded[i] = vehicleControlList.vehicleControls[i].vehicleBody;
        }
        TargetCamera mainCamera = (TargetCamera) vehicleCameras.get(0);
        mainCamera.setCameraRayTest(new CameraRayTest(physicsManager.world, raycastExcluded));
        unbrakeVehicle();
        particleSystems.addToScene();
        activity.getRenderer().setCamera(vehicleCameras.get(0));
        characterControl.setState(CharacterControl.State.USING_VEHICLE);
    }

    /**
     * Undoes the parking done by brakeVehicle. Brake force is set back to zero, and for aerial
     * vehicles the engines are powered again and wheel friction slip returns to 0.3. Sea vehicles
     * are not changed.
     */
    private void unbrakeVehicle() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        if (vehicle instanceof LandVehicle) {
            for (VehicleWheel wheel : vehicle.getWheels()) {
                wheel.setBrakeForce(0);
            }
        } else if (vehicle instanceof AerialVehicle) {
            for (VehicleEngine engine : ((AerialVehicle) vehicle).getEngines()) {
                engine.setPowered(true);
            }
            for (VehicleWheel wheel : vehicle.getWheels()) {
                wheel.setFrictionSlip(0.3f);
                wheel.setBrakeForce(0);
            }
        }
    }

    /**
     * Used on exit. It zeroes every input, and it parks the vehicle only when the rounded speed is
     * 10 km/h or less, so a vehicle left moving faster keeps rolling with no input. Land wheels
     * then brake at twice their own engine force. Aerial wheels brake at twice the summed force of
     * all engines, with the engines unpowered and friction slip set to 1. For example, two engines
     * of force 50 give each wheel a brake force of 200.
     */
    private void brakeVehicle() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        int speedKmh = Mathf.round(vehicle.getCurrentSpeedKmh() * PhysicsManager.INV_SCALE);
        boolean isSpeedLessEqual10 = speedKmh <= 10;
        if (vehicle instanceof LandVehicle) {
            LandVehicle landVehicle = (LandVehicle) vehicle;
            landVehicle.setSteeringInput(0);
            landVehicle.setAccelerationInput(0);
            if (isSpeedLessEqual10) {
                for (VehicleWheel wheel : vehicle.getWheels()) {
                    wheel.setBrakeForce(wheel.getEngineForce() * 2);
                }
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            aerialVehicle.setThrottleInput(0);
            aerialVehicle.setYawInput(0);
            aerialVehicle.setRollInput(0);
            aerialVehicle.setPitchInput(0);
            if (isSpeedLessEqual10) {
                float totalEngineForce = 0;
                for (VehicleEngine engine : aerialVehicle.getEngines()) {
                    totalEngineForce += engine.getEngineForce();
                    engine.setPowered(false);
                }
                for (VehicleWheel wheel : vehicle.getWheels()) {
                    wheel.setFrictionSlip(1);
                    wheel.setBrakeForce(totalEngineForce * 2);
                }
            }
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;
            seaVehicle.setThrottleInput(0);
            seaVehicle.setSteeringInput(0);
        }
    }

    /**
     * Polls the HUD controls each frame and writes them into the main vehicle as inputs. Land
     * steering is reduced to its sign, so any drag left or right steers fully.
     */
    private void updateVehicleInputs() {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        if (vehicle == null) {
            return;
        }
        if (vehicle instanceof LandVehicle) {
            LandVehicle landVehicle = (LandVehicle) vehicle;
            float steeringInput = Mathf.sign(viewHolder.steeringButton.getDeltaX());
            landVehicle.setSteeringInput(steeringInput);
            // Acceleration and brake force are reset on every call, so releasing a button (action
            // set back to NONE) stops driving or braking on the next frame.
            landVehicle.setAccelerationInput(0);
            ArrayList<VehicleWheel> wheels = vehicle.getWheels();
            for (VehicleWheel wheel : wheels) {
                wheel.setBrakeForce(0);
            }
            if (action == Action.ACCELERATE) {
                landVehicle.setAccelerationInput(1);
            } else if (action == Action.REVERSE) {
                int speedKmh = Mathf.round(vehicle.getCurrentSpeedKmh() * PhysicsManager.INV_SCALE);
                boolean isSpeedGreater10 = speedKmh > 10;
                if (isSpeedGreater10) {
                    for (VehicleWheel wheel : wheels) {
                        if (wheel.isFront()) {
                            wheel.setBrakeForce(wheel.getEngineForce() * 2);
                        }
                    }
                } else {
                    landVehicle.setAccelerationInput(-0.5f);
                }
            }
        } else if (vehicle instanceof AerialVehicle) {
            AerialVehicle aerialVehicle = (AerialVehicle) vehicle;
            float value = viewHolder.throttleControls.getValue();
            boolean isOnGround = aerialVehicle.isOnGround();
            float deltaX = viewHolder.dPadControls.getDeltaX();
            float deltaY = viewHolder.dPadControls.getDeltaY();
            // In d-pad mode, a vertical deflection of at least 0.3 either way sends horizontal
            // input to roll, and otherwise horizontal input goes to yaw. For example, deltaY -0.5
            // with deltaX 0.4 gives roll 0.4 and yaw 0. Outside d-pad mode the split depends on
            // the ground: yaw on the ground and roll in the air.
            if (viewHolder.throttleControls.isDPadMode()) {
                aerialVehicle.setThrottleInput(value);
                boolean isUpOrDown = deltaY <= -0.3f || deltaY >= 0.3f;
                aerialVehicle.setYawInput(isUpOrDown ? 0 : deltaX);
                aerialVehicle.setRollInput(isUpOrDown ? deltaX : 0);
            } else {
                // Any negative throttle setting becomes a fixed -0.2, so for example -0.8 and -0.1
                // both give -0.2.
                aerialVehicle.setThrottleInput(value >= 0 ? value : -0.2f);
                aerialVehicle.setYawInput(isOnGround ? deltaX : 0);
                aerialVehicle.setRollInput(isOnGround ? 0 : deltaX);
            }
            // Vertical d-pad input is inverted before it becomes pitch, so pushing up (negative
            // deltaY) gives positive pitch.
            aerialVehicle.setPitchInput(-deltaY);
        } else if (vehicle instanceof SeaVehicle) {
            SeaVehicle seaVehicle = (SeaVehicle) vehicle;
            float value = viewHolder.throttleControls.getValue();
            seaVehicle.setThrottleInput(value >= 0 ? value : -0.2f);
            float direction = Mathf.sign(viewHolder.steeringButton.getDeltaX());
            seaVehicle.setSteeringInput(direction);
        }
    }

    /**
     * The rounded speed is computed every call, but the speedometer and altitude indicator change
     * only when at least 0.06 s has built up. For example, at 60 frames per second of about 0.0167
     * s, they refresh every fifth call.
     */
    private void updateHUD(float delta) {
        Vehicle vehicle = vehicleControlList.vehicleControls[0].vehicle;
        if (vehicle == null) {
            return;
        }
        int speedKmh = Mathf.round(vehicle.getCurrentSpeedKmh() * PhysicsManager.INV_SCALE);
        if (updateHUDTime >= 0.06f) {
            viewHolder.speedometer.setCurrentSpeed(speedKmh);
            if (vehicle instanceof AerialVehicle && viewHolder.altitudeIndicator.isVisible()) {
                float altitude = ((AerialVehicle) vehicle).getAltitudeFt() * PhysicsManager.INV_SCALE;
                viewHolder.altitudeIndicator.setValue(altitude);
            }
            updateHUDTime = 0;
        }
        updateHUDTime += delta;
    }

    /**
     * Runs once per frame. A requested camera switch is applied first, so the world position read
     * next belongs to the camera that will render.
     */
    public void update(float deltaTime) {
        GLRenderer renderer = activity.getRenderer();
        if (requestChangeCamera && !vehicleCameras.isEmpty()) {
            // Cycles through the cameras with wrap-around. With three cameras the index goes 0, 1,
            // 2, 0.
            currentCameraIndex = (currentCameraIndex + 1) % vehicleCameras.size();
            renderer.setCamera(vehicleCameras.get(currentCameraIndex));
            activity.runOnUiThread(showCurrentCameraIndexMsg);
            requestChangeCamera = false;
        }
        renderer.getCamera().getWorldPosition(cameraWorldPosition);
        boolean isControllingVehicle = characterControl.getState() == CharacterControl.State.USING_VEHICLE;
        // When driving, the physics step runs before the inputs are polled, so each step uses the
        // inputs set on the previous call. When not driving, only physics and particles advance.
        if (isControllingVehicle) {
            if (vehicleControlList.constraintManager != null) {
                vehicleControlList.constraintManager.update();
            }
            physicsManager.update(deltaTime);
            particleSystems.update(deltaTime);
            updateHUD(deltaTime);
            updateVehicleInputs();
            playVehicleEngineSounds();
            if (!vehicleControlList.activationButtonListeners.isEmpty()) {
                int activeGroup = viewHolder.activationButton.getActiveGroup();
                for (PieceView pieceView : vehicleControlList.activationButtonListeners) {
                    ActivationButtonListener activationButtonListener = (ActivationButtonListener) pieceView.piece;
                    int group = activationButtonListener.getActivationGroup(this, pieceView);
                    // A listener is pressed on every frame that its group equals the activation
                    // button's active group, not only once per tap.
                    if (group == activeGroup) {
                        activationButtonListener.onButtonPress(this, vehicleControlList, pieceView);
                    }
                }
            }
            vehicleControlList.update(deltaTime);
        } else {
            physicsManager.update(deltaTime);
            particleSystems.update(deltaTime);
        }
        // Every other vehicle that has a list is still updated each frame, whatever the state. The
        // driven vehicle's list is skipped here because it was already updated above.
        for (ControllableVehicle controllableVehicle : activity.controllableVehicles) {
            if (controllableVehicle.vehicleControlList != null && controllableVehicle.vehicleControlList != vehicleControlList) {
                controllableVehicle.vehicleControlList.update(deltaTime);
            }
        }
        if (!vehicleCameras.isEmpty()) {
            TargetCamera mainCamera = (TargetCamera) vehicleCameras.get(0);
            mainCamera.update(deltaTime);
        }
    }

    /**
     * Touch gestures reach only the main orbit camera, and only while it is the active one. Piece
     * cameras ignore touch.
     */
    public void onTouchEvent(MotionEvent event) {
        if (!vehicleCameras.isEmpty() && currentCameraIndex == 0) {
            TargetCamera mainCamera = (TargetCamera) vehicleCameras.get(0);
            mainCamera.onTouchEvent(event);
        }
    }

    /**
     * Every vehicle camera gets the new aspect ratio, including cameras that are not active, so
     * switching to one does not give a stretched view.
     */
    public void onSurfaceChanged(Viewport viewport) {
        for (PerspectiveCamera camera : vehicleCameras) {
            camera.setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
        }
    }

    /**
     * The main camera follows the vehicle from behind, with offsets scaled by the size of the main
     * group's bounding box. For example, a size of y 100 and z 300 gives a look offset of 25, a
     * horizontal offset of -750 and a vertical offset of 150.
     */
    private void createCameras() {
        PerspectiveCamera cameraRef = activity.getCamera();
        final TargetCamera targetCamera = new TargetCamera(cameraRef);
        targetCamera.setRotationDamping(0.2f);
        targetCamera.setRotateSpeed(0.2f);
        targetCamera.setPositionDamping(0.8f);
        Vector3 size = vehicleControlList.vehicleControls[0].group.aabb.getSize();
        targetCamera.setCameraMode(TargetCamera.CameraMode.THIRD_PERSON);
        targetCamera.setLookOffsetY(size.y * 0.25f);
        targetCamera.setHorizontalOffset(-(size.z + 450.0f));
        targetCamera.setVerticalOffset(size.y + 50.0f);
        targetCamera.setTargetObject(vehicleControlList.vehicleControls[0].vehicleMesh);
        vehicleCameras.add(targetCamera);
        for (PieceView cameraView : controllableVehicle.cameraPieces) {
            PerspectiveCamera childCamera = new PerspectiveCamera(cameraRef);
            childCamera.setParent(cameraView.viewMesh);
            // Each piece camera sits at half the piece's height and depth from its mesh origin. It
            // drops the rotation copied from the editor camera and is then turned 180° about Y, to
            // look along the piece's lens.
            childCamera.position.set(0, (cameraView.piece.getHeight() / 2), (cameraView.piece.getDepth() / 2));
            childCamera.quaternion.identity();
            childCamera.rotateY((float) Math.PI);
            vehicleCameras.add(childCamera);
        }
    }

    /**
     * Places the character at the exit position of the first vehicle control that holds it, turned
     * by the vehicle mesh's angle about the up axis. It then parks the vehicle and clears the
     * session. brakeVehicle must run before vehicleControlList is set to null. The list stays
     * stored on the vehicle, so driving it again reuses it.
     */
    public void exit() {
        Body characterBody = characterControl.controllableCharacter.pieceView.body;
        for (VehicleControl vehicleControl : vehicleControlList.vehicleControls) {
            if (vehicleControl.holdsCharacter) {
                characterBody.position.copy(vehicleControl.computeExitPosition());
                float angle = vehicleControl.vehicleMesh.quaternion.getAngle(Vector3.up);
                characterBody.quaternion.setFromAxisAngle(Vector3.up, angle);
                break;
            }
        }
        brakeVehicle();
        soundHandler.stopAll();
        characterControl.showCharacter();
        vehicleCameras.clear();
        // The next vehicle starts on its main camera, which createCameras puts at index 0.
        currentCameraIndex = 0;
        showCharacterHUD();
        // After this, update treats every vehicle, the last one included, as a vehicle other than
        // the one being driven.
        vehicleControlList = null;
        controllableVehicle = null;
        vehicleWasLoaded = false;
    }

    /**
     * Unlike exit, this removes the contact listener and destroys and clears the list of every
     * vehicle in the activity, so none of them can be reused afterwards.
     */
    public void destroy() {
        physicsManager.world.removeEventListener(this);
        for (ControllableVehicle controllableVehicle : activity.controllableVehicles) {
            if (controllableVehicle.vehicleControlList != null) {
                controllableVehicle.vehicleControlList.destroy();
            }
            controllableVehicle.clear();
        }
        particleSystems.onDestroy();
        vehicleCameras.clear();
        characterControl.showCharacter();
        showCharacterHUD();
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    /**
     * Always returns true, so the buttons consume their touches. A view without a tag is ignored,
     * and the tag text must be the exact name of an Action, or valueOf throws. Down and up events
     * start and stop shooting or set and reset the held action. Other event types are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getTag() == null) {
            return true;
        }
        Action action = Action.valueOf(v.getTag().toString());
        if (action == Action.SHOOT) {
            if (vehicleControlList != null && vehicleControlList.gunManagers.isEnabled()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    vehicleControlList.gunManagers.getSelected().setShooting(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    vehicleControlList.gunManagers.getSelected().setShooting(false);
                }
            }
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.action = action;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                this.action = Action.NONE;
            }
        }
        return true;
    }

    /**
     * Returns null when no vehicle is being driven, which includes any time after exit.
     */
    public VehicleControl getMainVehicleControl() {
        return vehicleControlList != null ? vehicleControlList.vehicleControls[0] : null;
    }

    public void setControllableVehicle(ControllableVehicle vehicle) {
        // Must be called before loading. A vehicle that already carries a list marks it as loaded,
        // so onPreLoad reuses that list.
        vehicleWasLoaded = vehicle.vehicleControlList != null;
        this.controllableVehicle = vehicle;
    }

    /**
     * Scratch vector reused for engine world positions in playVehicleEngineSounds, which avoids an
     * allocation each frame.
     */
    public final Vector3 tmpVector = new Vector3();

    /**
     * Plays an impact sound scaled by the relative speed at the first contact point. t stays zero
     * up to a speed of 200 and rises toward 1 at 2000, so 1100 gives about 0.5. Wheel contacts
     * make no sound. Both pooled vectors are freed before t is computed.
     */
    @Override
    public void onBeginContact(ContactDetails contactDetails) {
        ContactConstraint contactConstraint = contactDetails.contactConstraints.get(0);
        Vector3 velocityA = contactDetails.bodyA.getVelocityAtWorldPoint(contactConstraint.contactPoint, Vector3Pool.get());
        Vector3 velocityB = contactDetails.bodyB.getVelocityAtWorldPoint(contactConstraint.contactPoint, Vector3Pool.get());
        float impactSpeed = velocityA.sub(velocityB).length();
        Vector3Pool.free(velocityA).free(velocityB);
        float t = Math.max(0, Mathf.inverseLerp(200, 2000, impactSpeed));
        boolean isVolumeAudible = t > 0 && (!(contactDetails.shapeA.getTag() instanceof VehicleWheel) && !(contactDetails.shapeB.getTag() instanceof VehicleWheel));
        if (isVolumeAudible) {
            float distance = contactConstraint.contactPoint.distanceToSq(cameraWorldPosition);
            float volume = t * SoundUtils.calculateVolume(distance, 6000);
            soundHandler.play("piece_impact", volume);
        }
    }

    /**
     * Breaks off pieces when the impulse is above 500000 and at least one side is a piece shape on
     * a vehicle body. One such side loses its piece. When both sides are pieces, both are
     * destroyed only if they belong to different vehicle lists, so parts of one vehicle hitting
     * each other destroy nothing.
     */
    @Override
    public void onPostSolve(ContactDetails contactDetails, ContactConstraint impactConstraint, float impactImpulse) {
        if (impactImpulse > 500000) {
            boolean shapeAIsPiece = contactDetails.bodyA.getTag() instanceof VehicleControl && contactDetails.shapeA.getTag() instanceof PieceView;
            boolean shapeBIsPiece = contactDetails.bodyB.getTag() instanceof VehicleControl && contactDetails.shapeB.getTag() instanceof PieceView;
            if (shapeAIsPiece || shapeBIsPiece) {
                VehicleControl vehicleControlA = shapeAIsPiece ? (VehicleControl) contactDetails.bodyA.getTag() : null;
                VehicleControl vehicleControlB = shapeBIsPiece ? (VehicleControl) contactDetails.bodyB.getTag() : null;
                if (vehicleControlA != null && vehicleControlB == null) {
                    PieceView pieceView = (PieceView) contactDetails.shapeA.getTag();
                    vehicleControlA.vehicleControlList.destroyPiece(pieceView);
                } else if (vehicleControlA == null && vehicleControlB != null) {
                    PieceView pieceView = (PieceView) contactDetails.shapeB.getTag();
                    vehicleControlB.vehicleControlList.destroyPiece(pieceView);
                } else {
                    if (vehicleControlA.vehicleControlList != vehicleControlB.vehicleControlList) {
                        PieceView pieceViewA = (PieceView) contactDetails.shapeA.getTag();
                        vehicleControlA.vehicleControlList.destroyPiece(pieceViewA);
                        PieceView pieceViewB = (PieceView) contactDetails.shapeB.getTag();
                        vehicleControlB.vehicleControlList.destroyPiece(pieceViewB);
                    }
                }
            }
        }
    }

    /**
     * For land vehicles the sound name comes from the car-engine piece closest to the camera, but
     * volume uses the distance to the vehicle mesh. Without engine pieces, a wheeled vehicle uses
     * a default sound. Engine pieces that contain no car engine give no sound. Pitch follows
     * speed: at half the speedometer maximum, t is 0.5 and pitch is 1.0.
     */
    private void playVehicleEngineSounds() {
        VehicleControl vehicleControl = vehicleControlList.vehicleControls[0];
        if (vehicleControl.vehicle instanceof LandVehicle) {
            String validSoundName = null;
            float closestDistanceSq = Float.MAX_VALUE;
            if (!vehicleControl.group.enginePieces.isEmpty()) {
                for (PieceView enginePiece : vehicleControl.group.enginePieces) {
                    if (((VehicleEnginePiece) enginePiece.piece).category == VehicleEnginePiece.Category.CAR_ENGINE) {
                        enginePiece.viewMesh.getWorldPosition(tmpVector);
                        float distanceSq = tmpVector.distanceToSq(cameraWorldPosition);
                        if (distanceSq < closestDistanceSq) {
                            closestDistanceSq = distanceSq;
                            validSoundName = VehicleEnginePiece.getSoundName(enginePiece);
                        }
                    }
                }
            } else if (!vehicleControl.vehicle.getWheels().isEmpty()) {
                validSoundName = "land_vehicle_engine_1";
            }
            if (validSoundName != null) {
                float distanceSq = vehicleControl.vehicleMesh.position.distanceToSq(cameraWorldPosition);
                float speedKm = Math.abs(Mathf.round(vehicleControl.vehicle.getCurrentSpeedKmh() * PhysicsManager.INV_SCALE));
                float t = speedKm * viewHolder.speedometer.getInvMaxSpeed();
                float pitch = Mathf.lerp(0.6f, 1.4f, t);
                float volume = SoundUtils.calculateVolume(distanceSq, 6000);
                soundHandler.play(validSoundName, volume, pitch);
            }
        }
        // For each sound name in the engine map, only the engine closest to the camera plays. Its
        // pitch follows the ratio of its current rotation velocity to its maximum, so half of the
        // maximum gives 0.9.
        if (!vehicleControlList.engineMap.isEmpty()) {
            for (int i = 0; i < vehicleControlList.engineMap.size(); i++) {
                String soundName = vehicleControlList.engineMap.keyAt(i);
                ArrayList<VehicleEngine> engines = vehicleControlList.engineMap.get(soundName);
                float closestDistanceSq = Float.MAX_VALUE;
                VehicleEngine closestEngine = null;
                for (int j = 0; j < engines.size(); j++) {
                    PieceView pieceView = (PieceView) engines.get(j).getTag();
                    pieceView.viewMesh.getWorldPosition(tmpVector);
                    float distanceSq = tmpVector.distanceToSq(cameraWorldPosition);
                    if (distanceSq < closestDistanceSq) {
                        closestDistanceSq = distanceSq;
                        closestEngine = engines.get(j);
                    }
                }
                if (closestEngine != null) {
                    float maxRotationVelocity = closestEngine.getMaxRotationVelocity();
                    float currentRotationVelocity = closestEngine.getRotationVelocity();
                    float pitch = Mathf.lerp(0.5f, 1.3f, currentRotationVelocity / maxRotationVelocity);
                    float volume = SoundUtils.calculateVolume(closestDistanceSq, 6000);
                    soundHandler.play(soundName, volume, pitch);
                }
            }
        }
    }

    @Override
    public void onEndContact(ContactDetails contactDetails) {
    }
}
