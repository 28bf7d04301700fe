/*
 * Runs the walking-character play mode: AsyncLoader callbacks build the views, physics world, AI,
 * sounds and vehicle and interaction managers, and update then drives a state machine once per
 * frame. Button listeners and onExitButtonClick only set a state such as USE_VEHICLE,
 * EXIT_MINIGAME or EXIT, and the next update call performs that transition. UI changes are posted
 * with runOnUiThread because update runs off the UI thread. Camera mode changes are stored as a
 * request and applied at the next update. Physics contacts are forwarded to the AI manager, and
 * strong impacts turn static piece bodies dynamic.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.camera.CameraRayTest;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.CharacterBody;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.charactercontrol.interaction.InteractionManager;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.widget.CrossfadeView;

import java.util.ArrayList;

/**
 * Loads in three phases: onPreLoad wires the HUD buttons, onLoad builds bodies and managers, and
 * onPostLoad picks the starting state. It receives contact events once onLoad registers it with
 * the physics world.
 */
public class CharacterControl implements AsyncLoader.OnLoadListener, EventListeners.OnContactListener {

    /**
     * Crossfade length passed to animationSet.crossFade when switching between the idle and walk
     * animations.
     */
    public static final float ANIMATION_FADE_DURATION = 0.3f;
    /**
     * Interval between nearby-vehicle scans, in the same units as deltaTime; checkNearbyVehicles
     * adds up deltaTime until it reaches this value.
     */
    public static final float DEFAULT_UPDATE_TIME = 0.1f;

    public final MainActivity activity;
    public final TargetCamera characterCamera;
    public final ControllableCharacter controllableCharacter;

    /**
     * Pending mode from setCameraMode or the camera button. updateCameraMode applies it and clears
     * it to null, so the switch happens during update rather than on the UI thread.
     */
    private TargetCamera.CameraMode requestCameraMode;

    /**
     * Time since the last vehicle scan; reset to 0 after each scan.
     */
    private float checkNearbyVehiclesTime = 0;

    private AIManager aiManager;
    private ControllableVehicle controllableVehicle;
    private InteractionManager interactionManager;
    private Minigame minigame;
    private PhysicsManager physicsManager;
    private SoundHandler soundHandler;
    private VehicleControlManager vehicleControlManager;
    private ViewHolder viewHolder;

    /**
     * Starts in LOADING, which has no case in update, so only the interaction manager and camera
     * requests run until onPostLoad picks a real state.
     */
    private State state = State.LOADING;
    /**
     * NONE means not paused. pause() stores the interrupted state here and resume() restores it.
     */
    private State savedState = State.NONE;

    /**
     * Reused buffer for broadphase queries; cleared before each query so earlier results never
     * leak into a scan.
     */
    private final ArrayList<Body> queryResult = new ArrayList<>(0);
    /**
     * Holds at most one animation object per animation class; pieces that share an animation are
     * added to the same PieceListAnimation.
     */
    private final ArrayList<PieceAnimation> pieceAnimations = new ArrayList<>(0);

    /**
     * Pieces that have an interaction mode, collected in onLoad for the interaction manager.
     */
    public final ArrayList<PieceView> interactionPieces = new ArrayList<>();

    /**
     * The character comes from the activity. The character camera is built from the activity's
     * camera but only becomes active when swapCamera installs it.
     */
    public CharacterControl(MainActivity activity) {
        this.activity = activity;
        controllableCharacter = activity.getControllableCharacter();
        characterCamera = new TargetCamera(activity.getCamera());
    }

    public PhysicsManager getPhysicsManager() {
        return physicsManager;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public void setControllableVehicle(ControllableVehicle controllableVehicle) {
        this.controllableVehicle = controllableVehicle;
    }

    public InteractionManager getInteractionManager() {
        return interactionManager;
    }

    /**
     * Reads the saved mode, defaulting to THIRD_PERSON, and targets the character's collider mesh.
     * It applies the per-mode settings immediately and makes this camera the renderer's camera.
     * valueOf expects the stored string to be a constant name, as the camera button writes it.
     * Used at start-up and after leaving a vehicle or minigame.
     */
    public void swapCamera() {
        TargetCamera.CameraMode cameraMode = TargetCamera.CameraMode.valueOf(activity.getPreferences().getString("camera_mode", TargetCamera.CameraMode.THIRD_PERSON.toString()));
        characterCamera.setCameraMode(cameraMode);
        characterCamera.setTargetObject(controllableCharacter.pieceView.colliderMesh);
        updateCameraMode();
        activity.getRenderer().setCamera(characterCamera);
    }

    /**
     * The vehicle manager exists only between onLoad and exit, hence the null check.
     */
    public void onSurfaceChanged(final Viewport viewport) {
        characterCamera.setAspect(viewport.aspect());
        characterCamera.updateProjectionMatrix();
        if (vehicleControlManager != null)
            vehicleControlManager.onSurfaceChanged(viewport);
    }

    /**
     * A pending request is applied first, so the settings below match the new mode. Modes other
     * than third and first person keep their earlier FOV and damping but still get new offsets and
     * a reset. Any exception is printed and swallowed, which can leave the camera partly
     * configured.
     */
    private void updateCameraMode() {
        try {
            if (requestCameraMode != null) {
                characterCamera.setCameraMode(requestCameraMode);
                requestCameraMode = null;
            }
            TargetCamera.CameraMode cameraMode = characterCamera.getCameraMode();
            if (cameraMode == TargetCamera.CameraMode.THIRD_PERSON) {
                characterCamera.setFOV(45);
                characterCamera.updateProjectionMatrix();
                characterCamera.setRotationDamping(0.2f);
                characterCamera.setRotateSpeed(0.2f);
                characterCamera.setPositionDamping(0.8f);
                // Aims the look point 10 units below half of the character's height.
                characterCamera.setLookOffsetY(controllableCharacter.pieceView.height / 2 - 10);
                // ±π/2 lets third person pitch straight up or down. First person is limited to ±60°.
                characterCamera.setMinRotationX((float) -Math.PI / 2);
                characterCamera.setMaxRotationX((float) Math.PI / 2);
            } else if (cameraMode == TargetCamera.CameraMode.FIRST_PERSON) {
                characterCamera.setFOV(60);
                characterCamera.updateProjectionMatrix();
                characterCamera.setRotationDamping(1);
                characterCamera.setRotateSpeed(0.5f);
                characterCamera.setPositionDamping(0);
                characterCamera.setMinRotationX(-Mathf.toRadians(60));
                characterCamera.setMaxRotationX(Mathf.toRadians(60));
            }
            // Offsets come from the character per mode, so each mode can place the camera
            // differently around the same body.
            characterCamera.setVerticalOffset(controllableCharacter.getCameraVerticalOffset(cameraMode));
            characterCamera.setHorizontalOffset(controllableCharacter.getCameraHorizontalOffset(cameraMode));
            characterCamera.reset();
            controllableCharacter.mesh.setVisible(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public VehicleControlManager getVehicleControlManager() {
        return vehicleControlManager;
    }

    public void setCameraMode(TargetCamera.CameraMode cameraMode) {
        requestCameraMode = cameraMode;
    }

    /**
     * Skipped entirely while an interaction runs, which freezes movement input and the idle/walk
     * animations. Inputs are zeroed every frame before the pressed directions are read, so
     * releasing the pad stops the body.
     */
    private void updateCharacterMovement(float deltaTime) {
        if (interactionManager.isInteracting())
            return;
        final AnimationSet animationSet = controllableCharacter.mesh.animationSet;
        final boolean actionUp = viewHolder.dPadControls.isActionUp();
        final boolean actionDown = viewHolder.dPadControls.isActionDown();
        final boolean actionLeft = viewHolder.dPadControls.isActionLeft();
        final boolean actionRight = viewHolder.dPadControls.isActionRight();
        final Animation idleAnimation = controllableCharacter.mesh.animationSet.get("idle");
        final Animation walkAnimation = controllableCharacter.mesh.animationSet.get("walk");
        walkAnimation.setTimeScale(1);
        final CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
        // Speed scales with the walk animation's blend weight, so it ramps up during the
        // idle-to-walk crossfade. For example, piece speed 10 with walk weight 0.5 gives a move
        // speed of 5.
        characterBody.setMoveSpeed(controllableCharacter.piece.getMoveSpeed() * walkAnimation.getWeight());
        characterBody.setMoveInput(0);
        characterBody.setTurnInput(0);
        if (actionLeft || actionRight || actionUp || actionDown) {
            // Later checks overwrite earlier ones: with up and down held, the move input ends at
            // -0.75, and with left and right held, the turn input ends at -1.
            if (actionUp)
                characterBody.setMoveInput(1);
            if (actionDown)
                characterBody.setMoveInput(-0.75f);
            if (actionLeft)
                characterBody.setTurnInput(1);
            if (actionRight)
                characterBody.setTurnInput(-1);
            // Backing up plays the walk cycle in reverse at three quarters speed, matching the
            // -0.75 move input.
            if (actionDown)
                walkAnimation.setTimeScale(-0.75f);
            // stopAll clears any other playing animation before fading from idle to walk, and the
            // fade starts only once.
            if (!walkAnimation.isPlaying())
                animationSet.stopAll().crossFade(idleAnimation, walkAnimation, ANIMATION_FADE_DURATION);
        } else {
            if (!idleAnimation.isPlaying())
                animationSet.crossFade(walkAnimation, idleAnimation, ANIMATION_FADE_DURATION);
        }

        // A submerged factor below 1 slows both the animation and the body. Tracing backing up at
        // factor 0.5: time scale -0.75 becomes -0.375, and speed 10 becomes 5.
        if (activity.hasTerrain()) {
            float submergedFactor = activity.getTerrainManager().getSubmergedFactor(characterBody.aabb);
            if (submergedFactor < 1) {
                walkAnimation.setTimeScale(walkAnimation.getTimeScale() * submergedFactor);
                characterBody.setMoveSpeed(characterBody.getMoveSpeed() * submergedFactor);
            }
        }

        animationSet.update(deltaTime);
        // In first person the offsets are refreshed every frame after the animation update, not
        // only when the mode changes.
        if (characterCamera.getCameraMode() == TargetCamera.CameraMode.FIRST_PERSON) {
            TargetCamera.CameraMode cameraMode = characterCamera.getCameraMode();
            characterCamera.setVerticalOffset(controllableCharacter.getCameraVerticalOffset(cameraMode));
            characterCamera.setHorizontalOffset(controllableCharacter.getCameraHorizontalOffset(cameraMode));
        }
    }

    /**
     * Skips the scan when the character cannot interact or the level has no vehicles. Otherwise it
     * picks the nearest vehicle within touching distance, or null. Tracing deltaTime 0.04: the
     * counter reads 0.04, 0.08, 0.12, and the scan runs on the next call, resets to 0, then adds
     * 0.04. After the first scan, every third call scans.
     */
    private void checkNearbyVehicles(float deltaTime) {
        if (!controllableCharacter.piece.isCanInteract() || activity.controllableVehicles.isEmpty())
            return;
        if (checkNearbyVehiclesTime >= DEFAULT_UPDATE_TIME) {
            // Cleared before the search, so moving away from every vehicle hides the button at the
            // next scan.
            controllableVehicle = null;
            final float controllableCharacterRadius = controllableCharacter.pieceView.getRadius();
            queryResult.clear();
            // Searches a sphere 32 units wider than the character; the exact distance test below
            // then narrows the results.
            physicsManager.world.broadphase.query(controllableCharacter.mesh.position, 32 + controllableCharacterRadius, queryResult);
            float minDistance = Float.MAX_VALUE;
            for (Body body : queryResult) {
                Object bodyTag = body.getTag();
                // Two kinds of body are recognised: pieces tagged as belonging to a vehicle
                // building, found through buildingID, and bodies tagged with an active
                // VehicleControl.
                if (bodyTag instanceof PieceView) {
                    PieceView pieceView = (PieceView) bodyTag;
                    if (pieceView == controllableCharacter.pieceView || !pieceView.isVehiclePiece())
                        continue;
                    float distance = controllableCharacter.mesh.position.distanceTo(pieceView.colliderMesh.position);
                    // A candidate must be within the sum of both radii and closer than every
                    // earlier candidate.
                    if (distance < controllableCharacterRadius + pieceView.getRadius() && distance < minDistance) {
                        String buildingID = pieceView.getAttribute("buildingID").toString();
                        controllableVehicle = activity.getControllableVehicleById(buildingID);
                        minDistance = distance;
                    }
                } else if (bodyTag instanceof VehicleControl) {
                    VehicleControl vehicleControl = (VehicleControl) bodyTag;
                    Body colliderBody = vehicleControl.getVehicleBody();
                    float distance = controllableCharacter.mesh.position.distanceTo(vehicleControl.vehicleMesh.position);
                    // The radius of the vehicle's body AABB stands in for the piece radius used
                    // above.
                    if (distance < colliderBody.aabb.getRadius() + controllableCharacterRadius && distance < minDistance) {
                        controllableVehicle = vehicleControl.vehicleControlList.controllableVehicle;
                        minDistance = distance;
                    }
                }
            }
            // Button changes must happen on the UI thread, so the shared runnable is posted there
            // after each scan.
            activity.runOnUiThread(setVehicleButtonVisibility);
            checkNearbyVehiclesTime = 0;
        }
        checkNearbyVehiclesTime += deltaTime;
    }

    /**
     * Shows the button with the chosen vehicle class's icon, or hides it when no vehicle is near;
     * exit() reuses it.
     */
    private final Runnable setVehicleButtonVisibility = new Runnable() {
        @Override
        public void run() {
            // Read once: the render thread may clear the field while this runs.
            ControllableVehicle controllableVehicle = CharacterControl.this.controllableVehicle;
            if (controllableVehicle != null) {
                viewHolder.vehicleButton.setImageResource(controllableVehicle.getVehicleClass().getButton());
                viewHolder.vehicleButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.vehicleButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Does nothing unless the body is a CharacterBody. It removes the body from the world, stops
     * it, and leaves the mesh hidden in the idle pose.
     */
    public void hideCharacter() {
        if (!(controllableCharacter.pieceView.body instanceof CharacterBody))
            return;
        final CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
        physicsManager.world.removeBody(characterBody);
        characterBody.stop();
        controllableCharacter.mesh.setVisible(false);
        controllableCharacter.mesh.pose("idle");
    }

    /**
     * Undoes hideCharacter. A mesh under a parent other than the scene is moved back to the scene;
     * a mesh with no parent is not added. The visual object and view mesh are synced from the body
     * before the body rejoins the world.
     */
    public void showCharacter() {
        if (controllableCharacter.pieceView.body == null)
            return;
        Scene scene = activity.getScene();
        Object3D controllableCharacterParent = controllableCharacter.mesh.getParent();
        if (controllableCharacterParent != null && controllableCharacterParent != scene)
            scene.addChild(controllableCharacter.mesh);
        controllableCharacter.pieceView.body.updateVisualObject();
        controllableCharacter.pieceView.updateViewMeshTransform();
        physicsManager.world.addBody(controllableCharacter.pieceView.body);
        characterCamera.reset();
        controllableCharacter.mesh.setVisible(true);
        controllableCharacter.mesh.pose("idle");
    }

    private void exit() {
        // Setting LOADING first means no other update branch runs while the managers are torn
        // down.
        state = State.LOADING;
        activity.getGLView().setRenderContinuously(false);
        vehicleControlManager.destroy();
        vehicleControlManager = null;
        // Each piece's body reference is dropped and its interaction state restored, with true
        // passed as the second argument, before the interaction manager is destroyed.
        for (Object3D visualObject : activity.objects) {
            if (!PieceHelper.isPiece(visualObject))
                continue;
            PieceView pieceView = (PieceView) visualObject.getTag();
            pieceView.body = null;
            interactionManager.restorePieceState(pieceView, true);
        }
        if (!pieceAnimations.isEmpty())
            for (PieceAnimation pieceAnimation : pieceAnimations)
                pieceAnimation.onDestroy();
        aiManager.destroy();
        aiManager = null;
        interactionManager.destroy();
        interactionManager = null;
        physicsManager.destroy();
        physicsManager = null;
        soundHandler.onDestroy();
        soundHandler = null;
        controllableCharacter.mesh.pose("idle");
        // These UI changes run on the UI thread. The vehicle is cleared before the shared runnable
        // runs, so the vehicle button is hidden.
        activity.runOnUiThread(() -> {
            viewHolder.interactionButton.setVisibility(View.GONE);
            controllableVehicle = null;
            setVehicleButtonVisibility.run();
            activity.setCharacterControlMode(false);
        });
    }

    /**
     * Runs once per frame. The interaction manager and camera requests are handled in every state
     * once they exist. LOADING, PAUSED and NONE have no case, so the rest of the frame does
     * nothing in those states.
     */
    public void update(float deltaTime) {
        if (interactionManager != null)
            interactionManager.update(deltaTime);
        if (requestCameraMode != null)
            updateCameraMode();
        switch (state) {
            // Order in PLAYING: piece animations, input and movement, vehicle scan, AI, vehicles,
            // camera, then the character's view mesh is synced to its body unless an interaction
            // owns it.
            case PLAYING:
                if (!pieceAnimations.isEmpty())
                    for (PieceAnimation pieceAnimation : pieceAnimations)
                        pieceAnimation.update(deltaTime);
                updateCharacterMovement(deltaTime);
                checkNearbyVehicles(deltaTime);
                aiManager.update(deltaTime);
                vehicleControlManager.update(deltaTime);
                characterCamera.update(deltaTime);
                if (!interactionManager.isInteracting())
                    controllableCharacter.pieceView.updateViewMeshTransform();
                break;
            // USE_VEHICLE is a one-frame request; useVehicle switches to LOADING right away so it
            // runs only once.
            case USE_VEHICLE:
                useVehicle();
                break;
            // While driving, character input and the character camera are not updated, but AI,
            // piece animations and vehicles keep running.
            case USING_VEHICLE:
                if (!pieceAnimations.isEmpty())
                    for (PieceAnimation pieceAnimation : pieceAnimations)
                        pieceAnimation.update(deltaTime);
                aiManager.update(deltaTime);
                vehicleControlManager.update(deltaTime);
                break;
            // In vehicle creator mode, leaving the vehicle ends the whole mode; otherwise the
            // player walks again with the character camera.
            case EXIT_VEHICLE:
                if (activity.isVehicleCreatorMode()) {
                    exit();
                } else {
                    vehicleControlManager.exit();
                    swapCamera();
                    state = State.PLAYING;
                }
                break;
            case USE_MINIGAME:
                useMinigame();
                break;
            case USING_MINIGAME:
                minigame.update(deltaTime);
                break;
            // A session that opened straight into a minigame, with minigamePiece set, ends the
            // whole mode when the minigame closes.
            case EXIT_MINIGAME:
                minigame.exit();
                activity.getCrossfadeView().animateOut();
                swapCamera();
                minigame = null;
                if (controllableCharacter.minigamePiece != null)
                    exit();
                else
                    state = State.PLAYING;
                break;
            case EXIT:
                exit();
                break;
        }
    }

    /**
     * Chooses the minigame for the active interaction piece and loads it asynchronously. When the
     * session opened straight into the minigame, the load is posted directly to the UI thread;
     * otherwise it starts from the crossfade's animateIn callback.
     */
    private void useMinigame() {
        state = State.LOADING;
        minigame = Minigame.getInstance(this, interactionManager.getActivePiece());
        final Runnable runnable = () -> {
            viewHolder.interactionButton.setVisibility(View.GONE);
            AsyncLoader.load(minigame);
        };
        if (controllableCharacter.minigamePiece != null)
            activity.runOnUiThread(runnable);
        else
            activity.getCrossfadeView().animateIn(runnable);
    }

    /**
     * Hands the chosen vehicle to the manager and loads it. Creator mode, or a vehicle that
     * already has a control list, skips the crossfade.
     */
    private void useVehicle() {
        state = State.LOADING;
        vehicleControlManager.setControllableVehicle(controllableVehicle);
        final Runnable runnable = () -> {
            viewHolder.vehicleButton.setVisibility(View.GONE);
            AsyncLoader.load(vehicleControlManager);
        };
        if (activity.isVehicleCreatorMode() || controllableVehicle.getVehicleControlList() != null)
            activity.runOnUiThread(runnable);
        else
            activity.getCrossfadeView().animateIn(runnable);
    }

    /**
     * Pausing twice keeps the first saved state. For example, PLAYING then pause gives PAUSED with
     * savedState PLAYING, and a second pause changes nothing. Ignored while LOADING.
     */
    public void pause() {
        if (state != State.LOADING && savedState == State.NONE) {
            savedState = state;
            state = State.PAUSED;
            soundHandler.pauseAll();
        }
    }

    /**
     * Only undoes an earlier pause. resume(false) restores the state but leaves sounds paused.
     */
    public void resume(boolean resumeMusic) {
        if (state != State.LOADING && savedState != State.NONE) {
            state = savedState;
            savedState = State.NONE;
            if (resumeMusic)
                soundHandler.resumeAll();
        }
    }

    public SoundHandler getSoundHandler() {
        return soundHandler;
    }

    /**
     * Touches go to the character camera, the vehicle manager or the minigame, depending on state;
     * they are ignored in all other states.
     */
    public void onTouchEvent(MotionEvent event) {
        switch (state) {
            case PLAYING:
                characterCamera.onTouchEvent(event);
                break;
            case USING_VEHICLE:
                vehicleControlManager.onTouchEvent(event);
                break;
            case USING_MINIGAME:
                if (minigame != null)
                    minigame.onTouchEvent(event);
                break;
        }
    }

    /**
     * From any state other than vehicle or minigame use, the button requests a full exit. While
     * loading, or while a vehicle or minigame is being left, it does nothing.
     */
    public void onExitButtonClick() {
        final CrossfadeView crossfadeView = activity.getCrossfadeView();
        switch (state) {
            case USING_VEHICLE:
                // Prevent onExitButtonClick() from being called multiple times.
                state = State.LOADING;
                Runnable runnable = () -> state = State.EXIT_VEHICLE;
                // In creator mode the preloader dialog is shown and EXIT_VEHICLE is set 100 ms
                // later through a Handler on the calling thread.
                if (activity.isVehicleCreatorMode()) {
                    activity.preloaderDialog.show();
                    new Handler().postDelayed(runnable, 100);
                } else {
                    runnable.run();
                }
                break;
            case USING_MINIGAME:
                // Prevent onExitButtonClick() from being called multiple times.
                state = State.LOADING;
                // EXIT_MINIGAME is set only from the crossfade's animateIn callback, so the state
                // stays LOADING until then.
                runnable = () -> state = State.EXIT_MINIGAME;
                crossfadeView.animateIn(runnable);
                break;
            case LOADING:
                break;
            default:
                state = State.EXIT;
                break;
        }
    }

    /**
     * Creates the views and the interaction manager and wires the HUD buttons. Each listener
     * checks state or interaction before acting, and the vehicle button only requests USE_VEHICLE
     * for update to carry out.
     */
    @Override
    public void onPreLoad() {
        viewHolder = new ViewHolder(activity);
        interactionManager = new InteractionManager(this);
        viewHolder.interactionButton.setOnClickListener(interactionManager);
        viewHolder.pauseButton.setOnClickListener(v -> activity.getPauseMenu().show());
        viewHolder.cameraButton.setOnClickListener(v -> {
            if (interactionManager.isInteracting())
                return;
            TargetCamera.CameraMode cameraMode = characterCamera.getCameraMode();
            // Toggles only between third and first person; any other mode is requested again
            // unchanged.
            if (cameraMode == TargetCamera.CameraMode.THIRD_PERSON)
                cameraMode = TargetCamera.CameraMode.FIRST_PERSON;
            else if (cameraMode == TargetCamera.CameraMode.FIRST_PERSON)
                cameraMode = TargetCamera.CameraMode.THIRD_PERSON;
            requestCameraMode = cameraMode;
            // Stored in preferences so swapCamera restores this mode later.
            activity.getPreferences().edit().putString("camera_mode", cameraMode.toString()).apply();
        });
        viewHolder.jumpButton.setOnClickListener(v -> {
            if (state != State.PLAYING)
                return;
            // Only reached in PLAYING, when the character's body is in use.
            CharacterBody characterBody = (CharacterBody) controllableCharacter.pieceView.body;
            characterBody.jump();
        });
        viewHolder.vehicleButton.setOnClickListener(v -> {
            if (controllableVehicle == null || state != State.PLAYING || interactionManager.isInteracting())
                return;
            state = State.USE_VEHICLE;
        });
    }


    /**
     * Builds the physics world and managers, then gives each piece a body. The character's own
     * collider mesh and raw-geometry pieces whose config has no_collider are skipped. Vehicle
     * pieces join their vehicle by buildingID, and character pieces join the AI. Listener
     * registration, interactions, piece animations, AI and sound initialise after all bodies
     * exist.
     */
    @Override
    public void onLoad() {
        soundHandler = new SoundHandler(activity);
        physicsManager = new PhysicsManager(activity);
        aiManager = new AIManager(this);
        vehicleControlManager = new VehicleControlManager(this);
        for (Object3D visualObject : activity.objects) {
            if (visualObject == controllableCharacter.pieceView.colliderMesh
                    || !PieceHelper.isPiece(visualObject))
                continue;
            PieceView pieceView = (PieceView) visualObject.getTag();
            if (pieceView.piece instanceof RawGeometryPiece && ((ContentValues) pieceView.getAttribute("config")).containsKey("no_collider"))
                continue;
            Interaction.Mode interactionMode = pieceView.piece.getInteractionMode();
            boolean isVehiclePiece = pieceView.isVehiclePiece();
            // A piece becomes interactive only if it has a mode and is not part of a vehicle; in
            // vehicle creator mode only rail switches qualify.
            if ((!activity.isVehicleCreatorMode() || interactionMode == Interaction.Mode.RAIL_SWITCH) && interactionMode != null && !isVehiclePiece)
                interactionPieces.add(pieceView);
            physicsManager.createBody(visualObject);
            if (isVehiclePiece) {
                String buildingID = (String) pieceView.getAttribute("buildingID");
                ControllableVehicle controllableVehicle = activity.getControllableVehicleById(buildingID);
                if (controllableVehicle != null)
                    controllableVehicle.addPiece(pieceView);
            }
            if (pieceView.piece instanceof CharacterPiece)
                aiManager.addCharacterPiece(pieceView);
        }
        physicsManager.world.addEventListener(this);
        // Builds the camera ray test from the physics world and the character's own body.
        characterCamera.setCameraRayTest(new CameraRayTest(physicsManager.world, controllableCharacter.pieceView.body));
        interactionManager.instantiateInteractions();
        instantiatePieceAnimations();
        aiManager.initAsync();
        soundHandler.init();
    }

    /**
     * Swaps the toolbars for the character HUD and chooses the start state. Creator mode drives
     * the first vehicle; a set minigamePiece starts that minigame; otherwise play begins and the
     * crossfade animates out after the next frame is drawn. swapCamera runs only in that last
     * case.
     */
    @Override
    public void onPostLoad() {
        activity.findViewById(R.id.LLToolbarLeft).setVisibility(View.GONE);
        activity.findViewById(R.id.LLToolbarRight).setVisibility(View.GONE);
        activity.findViewById(R.id.FLCharacterControlHUD).setVisibility(View.VISIBLE);
        if (!activity.isVehicleCreatorMode() && controllableCharacter.minigamePiece == null)
            swapCamera();
        activity.getGLView().setRenderContinuously(true);
        if (activity.isVehicleCreatorMode()) {
            setControllableVehicle(activity.controllableVehicles.get(0));
            state = State.USE_VEHICLE;
        } else {
            if (controllableCharacter.minigamePiece != null) {
                interactionManager.setActivePiece(controllableCharacter.minigamePiece);
                state = State.USE_MINIGAME;
            } else {
                activity.getRenderer().runOnEndDrawFrame(() -> activity.getCrossfadeView().animateOut());
                state = State.PLAYING;
            }
        }
    }

    /**
     * Groups pieces by animation. For an animation name "Spin", it looks for an existing object
     * whose class is named SpinPieceAnimation and adds the piece to it; otherwise the piece builds
     * a new list animation, which is initialised and stored. A piece whose animation name is null,
     * or which returns no animation object, gets none.
     */
    private void instantiatePieceAnimations() {
        for (Object3D visualObject : activity.objects) {
            if (!PieceHelper.isPiece(visualObject))
                continue;
            PieceView pieceView = (PieceView) visualObject.getTag();
            String animationName = pieceView.piece.getAnimationName();
            if (animationName != null) {
                PieceAnimation pieceAnimation = null;
                animationName += "PieceAnimation";
                for (PieceAnimation animation : pieceAnimations) {
                    if (animation.getClass().getSimpleName().equals(animationName)) {
                        pieceAnimation = animation;
                        break;
                    }
                }
                if (pieceAnimation != null) {
                    ((PieceListAnimation) pieceAnimation).add(pieceView);
                } else {
                    PieceListAnimation pieceListAnimation = pieceView.piece.instantiatePieceAnimation();
                    if (pieceListAnimation != null) {
                        pieceListAnimation.setActivity(activity);
                        pieceListAnimation.add(pieceView);
                        pieceAnimations.add(pieceListAnimation.init());
                    }
                }
            }
        }
    }

    @Override
    public void onBeginContact(ContactDetails contactDetails) {
        // Passes both bodies to the AI manager in their contact order.
        aiManager.onCollision(contactDetails.bodyA, contactDetails.bodyB);
    }

    /**
     * Above an impulse of 500000, each body tagged as a piece is turned dynamic using its own
     * local contact point, the contact normal and the impulse. Both bodies can convert in the same
     * contact.
     */
    @Override
    public void onPostSolve(ContactDetails contactDetails, ContactConstraint contactConstraint, float impulse) {
        if (impulse > 500000) {
            if (contactDetails.bodyA.getTag() instanceof PieceView)
                physicsManager.convertStaticBodyToDynamic(contactDetails.bodyA, contactConstraint.localPointA, contactConstraint.normal, impulse);
            if (contactDetails.bodyB.getTag() instanceof PieceView)
                physicsManager.convertStaticBodyToDynamic(contactDetails.bodyB, contactConstraint.localPointB, contactConstraint.normal, impulse);
        }
    }

    /**
     * End of contact needs no handling.
     */
    @Override
    public void onEndContact(ContactDetails contactDetails) {
    }

    /**
     * NONE only marks savedState as not paused. USE_* and EXIT_* are one-frame requests that
     * update turns into the next state. LOADING and PAUSED make update skip all per-state work.
     */
    public enum State {
        NONE,
        LOADING,
        PAUSED,
        PLAYING,
        USE_VEHICLE,
        USING_VEHICLE,
        EXIT_VEHICLE,
        USE_MINIGAME,
        USING_MINIGAME,
        EXIT_MINIGAME,
        EXIT
    }

}
