/*
 * Runs a timed billiards round in the 3D scene. onLoad builds a physics world from markers on the
 * table model (floor and wall triangle meshes plus an offset plane body), creates ten balls and a
 * cue stick, then starts. Touch input feeds a state machine: a drag that begins on the cue stick's
 * collider sets a pull distance, releasing turns it into strength, update slides the stick forward
 * and hits the white ball, then waits for it to sleep before the next shot. Each frame also steps
 * the world, keeps the orbit camera on the white ball, counts fallen coloured balls and counts a
 * timer down from 300, ending in COMPLETED (immediate restart) or GAME_OVER (dialog).
 */
package com.pelmerio.drawbricks.minigame.billiards;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IcosahedronGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.PhysicsManager;
import com.pelmerio.drawbricks.contentdialog.MessageDialog;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.widget.HUDSection;

public class BilliardsMinigame extends Minigame {
    /**
     * Length of the cue's collider plane; update also moves the stick back by half this length
     * from its tip point.
     */
    private final float cueStickSize = 180;
    /**
     * Upper bound on the drag; strength is the drag divided by this, so a 25-unit pull gives
     * strength 0.5.
     */
    private final float cueStickMaxDistance = 50.0f;
    private Object3D cueStick;
    private Marker whiteBallMarker;
    private Marker ballsMarker;
    /**
     * Current pull-back of the stick, set while dragging and shrunk toward 0 during
     * HIT_WHITE_BALL.
     */
    private float cueStickDistance;
    private final Vector3 cameraDirection = new Vector3();
    private final Raycaster raycaster = new Raycaster();
    private boolean isActionDown = false;
    /**
     * Touch-down hit point stored relative to cueStickEndPoint, so later drag points, shifted the
     * same way, can be compared with it.
     */
    private final Vector3 startPoint = new Vector3();
    private final Vector3 cueStickEndPoint = new Vector3();

    private enum State {LOADING, PLAYING, HIT_WHITE_BALL, WAITING, COMPLETED, GAME_OVER}

    private final Rack rack = new Rack();
    protected final Ball[] balls = new Ball[10];
    protected Scene scene;
    protected float ballRadius;
    protected final World world = new World();
    protected float strength;
    /**
     * Zeroed when a shot ends; if it is still 0 at that moment the score multiplier goes back to
     * 1.
     */
    protected int turnHitCount;
    protected Geometry ballGeometry;
    protected HUDSection hudsScore;
    protected HUDSection hudsTime;
    protected SphereShape ballShape;
    protected final Plane holePlane = new Plane();
    protected OrbitControls orbitControls;
    protected BilliardsMinigame.State state = BilliardsMinigame.State.LOADING;
    private float currentTime;
    protected boolean messageDialogVisible = false;
    private MessageDialog messageDialog;

    public BilliardsMinigame(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    @Override
    protected void setupCamera() {
        // balls[0] must already exist: the camera starts at the white ball, is offset by (-110,
        // 60, 0) turned into the table model's orientation, and looks back at the ball.
        camera.position.copy(balls[0].mesh.position);
        Vector3 position = new Vector3(-110, 60, 0);
        position.applyQuaternion(pieceView.viewMesh.quaternion);
        camera.translate(position.x, position.y, position.z);
        camera.lookAt(balls[0].mesh.position);

        orbitControls = new OrbitControls(camera);
        orbitControls.target.copy(balls[0].mesh.position);
        orbitControls.setMinDistance(80);
        orbitControls.setMaxDistance(140);
        orbitControls.update(true);
    }

    protected void resetCamera() {
        camera.position.copy(orbitControls.initialPosition);
        orbitControls.target.copy(balls[0].mesh.position);
        orbitControls.update(true);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (orbitControls == null) return;

        // While a cue drag is active the orbit controls do not get the touches, so dragging the
        // stick does not also turn the camera.
        if (!isActionDown) {
            orbitControls.onTouchEvent(event);
        }

        // Orbiting still works in every other state; only cue interaction is limited to PLAYING.
        if (state != State.PLAYING) return;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cueStickDistance = 0;
                strength = 0;
                isActionDown = false;
                raycaster.setFromMotionEventAndCamera(event, camera);
                RaycastHit hit = raycaster.intersectObject(cueStick.getChildAt(0));
                if (hit.hasHit) {
                    startPoint.copy(hit.point).sub(cueStickEndPoint);
                    isActionDown = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isActionDown) {
                    raycaster.setFromMotionEventAndCamera(event, camera);
                    hit = raycaster.intersectObject(cueStick.getChildAt(0));
                    if (hit.hasHit) {
                        hit.point.sub(cueStickEndPoint);
                        // Pull is the straight-line distance from the touch-down point, clamped to
                        // 0..50, so a drag of 80 units counts as 50.
                        cueStickDistance = Mathf.clamp(startPoint.distanceTo(hit.point), 0, cueStickMaxDistance);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap with no pull fires nothing and stays in PLAYING; otherwise strength is
                // fixed here and update plays the shot out.
                if (isActionDown && cueStickDistance > 0 && state == State.PLAYING) {
                    strength = Mathf.clamp01(cueStickDistance / cueStickMaxDistance);
                    state = State.HIT_WHITE_BALL;
                } else {
                    cueStickDistance = 0;
                }
                isActionDown = false;
                break;
        }
    }

    @Override
    public void onPreLoad() {
        super.onPreLoad();

        viewHolder.scoreboard.setVisibility(View.VISIBLE);
        LayoutInflater.from(activity).inflate(R.layout.minigame_billiards_scoreboard, viewHolder.scoreboard, true);
        hudsScore = viewHolder.scoreboard.findViewById(R.id.HUDSScore);
        hudsTime = viewHolder.scoreboard.findViewById(R.id.HUDSTime);
        
        messageDialog = new MessageDialog(activity);
        messageDialog.setOnConfirmListener(dialog -> {
            start();
            return true;
        });
        messageDialog.setOnCancelListener(characterControl::onExitButtonClick);
    }

    @Override
    public void onLoad() {
        scene = activity.getScene();

        // Expects a ModelPiece with markers named WhiteBall, Balls, Floor and Wall; the ball
        // radius comes from the WhiteBall marker.
        ModelPiece modelPiece = (ModelPiece) pieceView.piece;
        whiteBallMarker = modelPiece.getMarkerByName("WhiteBall");
        ballsMarker = modelPiece.getMarkerByName("Balls");
        ballRadius = whiteBallMarker.getRadius();
        world.setGravity(0, PhysicsManager.GRAVITY, 0);
        world.setSleepSpeedLimit(3.0f);
        world.globalContactMaterial.setFriction(0.1f);
        world.globalContactMaterial.setRestitution(0.7f);

        Body floorBody = new Body();
        floorBody.position.copy(pieceView.viewMesh.position);
        floorBody.quaternion.copy(pieceView.viewMesh.quaternion);
        Marker floorMarker = modelPiece.getMarkerByName("Floor");
        TrimeshShape floorShape = new TrimeshShape(floorMarker.vertices, null);
        floorBody.addShape(floorShape);
        world.addBody(floorBody);

        Body planeBody = new Body();
        planeBody.position.copy(pieceView.viewMesh.position);
        planeBody.quaternion.copy(pieceView.viewMesh.quaternion);
        PlaneShape planeShape = new PlaneShape();
        // The plane sits ballRadius*2 plus 0.3 above the white ball marker's centre and is turned
        // a quarter turn about X.
        planeBody.addShape(planeShape, new Vector3(0, whiteBallMarker.getCenter().y + 0.3f + ballRadius * 2, 0),
                new Quaternion().rotateX((float) Math.PI / 2));
        world.addBody(planeBody);

        Body wallBody = new Body();
        wallBody.position.copy(pieceView.viewMesh.position);
        wallBody.quaternion.copy(pieceView.viewMesh.quaternion);
        Marker wallMarker = modelPiece.getMarkerByName("Wall");
        TrimeshShape wallShape = new TrimeshShape(wallMarker.vertices, null);
        wallBody.addShape(wallShape);
        world.addBody(wallBody);

        createBalls();
        createCueStick();

        // Per-pair materials replace the global friction 0.1 and restitution 0.7: floor contacts
        // get more friction and little bounce, plane contacts none of either, wall contacts the
        // most bounce.
        ContactMaterial floorContactMaterial = new ContactMaterial();
        floorContactMaterial.setFriction(0.6f);
        floorContactMaterial.setRestitution(0.1f);

        ContactMaterial planeContactMaterial = new ContactMaterial();
        planeContactMaterial.setFriction(0);
        planeContactMaterial.setRestitution(0);

        ContactMaterial wallContactMaterial = new ContactMaterial();
        wallContactMaterial.setFriction(0.4f);
        wallContactMaterial.setRestitution(0.8f);

        for (Ball ball : balls) {
            world.addContactMaterial(ball.body, floorBody, floorContactMaterial);
            world.addContactMaterial(ball.body, planeBody, planeContactMaterial);
            world.addContactMaterial(ball.body, wallBody, wallContactMaterial);
        }

        // Plane normal is the model's up axis and its point lies one radius below the white ball
        // marker's centre, moved by the model's position and rotation.
        Vector3 holeNormal = new Vector3(0, 1, 0).applyQuaternion(pieceView.viewMesh.quaternion);
        Vector3 holeCoplanarPoint = new Vector3(0, whiteBallMarker.getCenter().y - ballRadius, 0);
        holeCoplanarPoint.transform(pieceView.viewMesh.position, pieceView.viewMesh.quaternion);
        holePlane.setFromNormalAndCoplanarPoint(holeNormal, holeCoplanarPoint);

        // start resets the balls, camera and cue stick, so it runs only after they have been
        // created.
        super.onLoad();
        start();
    }

    private void createCueStick() {
        cueStick = OBJLoader.load(activity, getAssetDir() + "/cue_stick.obj");
        cueStick.getGeometry().rotateX((float) -Math.PI / 2);

        Texture texture = new Texture(activity, getAssetDir() + "/cue_stick.png");
        texture.setFilter(Filter.NEAREST);

        MeshLambertMaterial material = new MeshLambertMaterial(texture);
        material.setFlatShading(true);
        material.setDepthTest(false);
        material.setTransparent(true);
        ((Mesh) cueStick).setMaterial(material);

        PlaneGeometry geometry = new PlaneGeometry(ballRadius * 3, cueStickSize);
        geometry.rotateX((float) -Math.PI / 2);
        Mesh collider = new Mesh(geometry, null);
        cueStick.addChild(collider);
        activity.getScene().addChild(cueStick);
    }

    private void createBalls() {
        ballGeometry = new IcosahedronGeometry(ballRadius, 2).toIndexed().mergeVertices(45);
        ballShape = new SphereShape(ballRadius);

        Vector3 whiteBallCenter = whiteBallMarker.getCenter();
        // Raised by one radius so the ball's bottom, not its centre, is at the marker's height.
        whiteBallCenter.y += ballRadius;
        balls[0] = new WhiteBall(this, 0xC7C7C7, whiteBallCenter);

        int[] colors = new int[]{0xF44336, 0xFFC107, 0x2196F3, 0x4CAF50, 0x795548, 0x607D8B, 0x009688, 0xE91E63, 0x673AB7};
        // i walks the nine colours while j fills balls[1..9]; all coloured balls are created at
        // the Balls marker's centre and start then passes them to rack.distributeBalls.
        for (int i = 0, j = 1; i < colors.length; i++, j++) {
            Vector3 center = ballsMarker.getCenter();
            center.y += ballRadius;
            balls[j] = new Ball(this, colors[i], center);
        }
    }

    @Override
    public void start() {
        currentTime = 300;
        turnHitCount = 0;
        for (Ball ball : balls) {
            ball.reset();
        }
        rack.distributeBalls(balls, ballRadius);
        resetCamera();
        if (state == BilliardsMinigame.State.GAME_OVER) {
            hudsScore.setValue(0);
        }
        hudsScore.setMultiplier(1);
        cueStick.setVisible(true);
        state = State.PLAYING;
    }

    @Override
    public void update(float delta) {
        short fallenBalls = 0;
       
        // GAME_OVER freezes play: the dialog is shown once on the UI thread and later frames
        // return here until confirming it calls start.
        if (state == BilliardsMinigame.State.GAME_OVER) {
            if (!messageDialogVisible) {
                messageDialog.setMessage(R.string.time_is_up);
                messageDialog.showOnUiThread();
            }
            messageDialogVisible = true;
            return;
        } else if (state == BilliardsMinigame.State.COMPLETED) {
            start();
            return;
        }

        hudsTime.setValue(currentTime);
        messageDialogVisible = false;

        world.step(delta);

        WhiteBall whiteBall = (WhiteBall) balls[0];
        orbitControls.target.copy(whiteBall.mesh.position);
        orbitControls.update(true);

        // Update balls and get the number of balls that fell.
        for (Ball ball : balls) {
            ball.update();
            if (ball != whiteBall && ball.fallen) fallenBalls++;
        }

        // A shot ends when the white ball's body sleeps, with the sleep speed limit set in onLoad;
        // other balls may still be moving.
        if (state == BilliardsMinigame.State.WAITING && whiteBall.body.isSleeping()) {
            state = State.PLAYING;
            if (this.turnHitCount == 0) {
                // If the player doesn't hit any ball, the multiplier restarts at 1.
                hudsScore.setMultiplier(1);
            }
            this.turnHitCount = 0;
            cueStick.setVisible(true);
        } else if (state == BilliardsMinigame.State.HIT_WHITE_BALL) {
            // Moves the cue stick forward towards the white ball.
            cueStickDistance = Mathf.lerp(cueStickDistance, -0.00001f, strength * 22 * delta);

            // Within 1 unit the stick hides, the white ball is hit with the strength saved at
            // release, and the turn waits for it to rest.
            if (cueStickDistance < 1) {
                state = State.WAITING;
                cueStickDistance = 0;
                cueStick.setVisible(false);
                whiteBall.hit(strength);
            }
        }

        // Only while visible: the tip point lies ballRadius+2 from the white ball's centre along
        // the camera's azimuth, and the stick moves back from it by the pull plus half of
        // cueStickSize.
        if (cueStick.isVisible()) {
            float angle = orbitControls.getAzimuthalAngle();
            Quaternion quaternion = new Quaternion().setFromAxisAngle(Vector3.up, angle);
            cueStickEndPoint.set(0, 0, ballRadius + 2).applyQuaternion(quaternion).add(balls[0].mesh.position);

            camera.getWorldDirection(cameraDirection);
            cueStick.position.copy(cueStickEndPoint);
            cueStick.quaternion.setFromAxisAngle(Vector3.up, angle);
            cueStick.translateZ(cueStickDistance + cueStickSize / 2);
        }

        currentTime = Math.max(0, currentTime - delta);

        // All nine coloured balls fallen wins even in the frame the timer reaches 0, because it is
        // checked first.
        if (fallenBalls == 9) {
            state = BilliardsMinigame.State.COMPLETED;
        } else if (currentTime == 0) {
            state = BilliardsMinigame.State.GAME_OVER;
        }
    }
    
    @Override
    public void exit() {
        for (Ball ball : balls) {
            ball.destroy();
        }
        world.removeAllBodies();
        this.scene.removeChild(cueStick);
        super.exit();
    }
}
