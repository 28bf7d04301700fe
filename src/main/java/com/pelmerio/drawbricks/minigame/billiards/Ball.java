/*
 * Pairs a render mesh with a dynamic physics body in the minigame's world and keeps the two in
 * step. The constructor converts the start point to world space, builds the mesh and body, adds
 * the mesh to the scene and calls reset, which adds the body to the world. update then copies the
 * body's pose to the mesh each frame until the ball falls. Subclasses change what a fall does by
 * overriding onFall.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.widget.HUDSection;

/**
 * A billiard ball: a mesh that follows its body in the minigame's world. It has fallen once its
 * centre drops below the hole plane; a coloured ball then scores 10 times the multiplier, which
 * grows by one.
 */
public class Ball {
    private static final int POINTS = 10;

    protected final BilliardsMinigame minigame;
    /**
     * Where the ball starts, in world space.
     */
    protected final Vector3 startPosition;
    public Mesh mesh;
    public Body body;
    public boolean fallen = false;

    /**
     * The position is given in the table's model space.
     */
    public Ball(BilliardsMinigame minigame, int color, Vector3 position) {
        this.minigame = minigame;
        Mesh table = minigame.getPieceView().viewMesh;
        // The start point is fixed at construction from the table's position and rotation at that
        // time.
        startPosition = position.clone().transform(table.position, table.quaternion);
        // All balls share the minigame's geometry and collision shape; only the material colour is
        // per ball.
        mesh = new Mesh(minigame.ballGeometry, new MeshLambertMaterial(color));
        body = new Body();
        body.setType(Body.Type.DYNAMIC);
        body.setMass(1);
        body.addShape(minigame.ballShape);
        // Damping stands for the cloth's rolling resistance, so the balls come to rest.
        body.setLinearDamping(0.5f);
        body.setAngularDamping(0.5f);
        body.setAllowSleep(true);
        minigame.scene.addChild(mesh);
        reset();
    }

    /**
     * Puts the ball back on the table, at rest.
     */
    public void reset() {
        fallen = false;
        place(startPosition);
        body.quaternion.set(0, 0, 0, 1);
        // The body is added here rather than in the constructor. This lets reset also return a
        // fallen ball, whose body update removed, to play.
        minigame.world.addBody(body);
        mesh.setVisible(true);
    }

    /**
     * Moves the ball, at rest, to the world position.
     */
    protected void place(Vector3 position) {
        body.position.copy(position);
        body.linearVelocity.setZero();
        body.angularVelocity.setZero();
        // The position was written directly, so the body's bounds are flagged for recomputation
        // and the body is woken so that the solver moves it again.
        body.setAABBNeedsUpdate(true);
        body.setSleeping(false);
        mesh.position.copy(position);
    }

    /**
     * Moves the mesh to the body and checks whether the ball has fallen.
     */
    public void update() {
        // A fallen ball stays invisible and unsynced until reset.
        if (fallen) return;
        mesh.position.copy(body.position);
        mesh.quaternion.copy(body.quaternion);
        // A negative signed distance puts the centre on the far side of the hole plane from its
        // normal. Removing the body stops it from being simulated.
        if (minigame.holePlane.distanceToPoint(body.position) < 0) {
            fallen = true;
            minigame.world.removeBody(body);
            mesh.setVisible(false);
            onFall();
        }
    }

    protected void onFall() {
        HUDSection score = minigame.hudsScore;
        // With score 20 and multiplier 2, a fall adds 20, making 40, and raises the multiplier to
        // 3.
        score.setValue(score.getValue() + POINTS * score.getMultiplier());
        score.setMultiplier(score.getMultiplier() + 1);
        // Counts the balls sunk during the current turn, for the minigame.
        minigame.turnHitCount++;
    }

    public void destroy() {
        minigame.world.removeBody(body);
        mesh.remove();
    }
}
