/*
 * Applies boat forces on top of Vehicle's own step. Each step bounds the body's shapes in body
 * space and tests the four bottom corners of that box against a flat water height, lifting each
 * wet corner at its offset from the centre of mass so a tilted hull rights itself. The summed
 * submerged share then scales drag, engine thrust and steering torque, so none of them act on a
 * hull clear of the water.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

/**
 * A boat: floats by buoyancy on the water surface (the water mesh when set), is pushed by its
 * engines from the throttle and turned by a steering force.
 */
public class SeaVehicle extends Vehicle {
    /**
     * Signed throttle; its sign picks the thrust direction along each engine's forward axis.
     */
    private float throttleInput;
    private float steeringInput;
    private float steeringForce;
    /**
     * Multiple of the weight the hull lifts when fully submerged; 0 gives no lift and also no
     * vertical damping, since the bobbing rate in step becomes 0.
     */
    private float buoyancyForce;
    private WaterMesh waterMesh;

    /**
     * @param input -1.0 (backward) to 1.0 (forward)
     */
    public void setThrottleInput(float input) {
        throttleInput = Mathf.clamp(input, -1, 1);
    }

    /**
     * @param input -1.0 (left) to 1.0 (right)
     */
    public void setSteeringInput(float input) {
        steeringInput = Mathf.clamp(input, -1, 1);
    }

    public void setSteeringForce(float steeringForce) {
        this.steeringForce = steeringForce;
    }

    public void setBuoyancyForce(float buoyancyForce) {
        this.buoyancyForce = buoyancyForce;
    }

    /**
     * Only the mesh's position.y is read, so the surface is flat at that height; null puts it at
     * 0.
     */
    public void setWaterMesh(WaterMesh waterMesh) {
        this.waterMesh = waterMesh;
    }

    /**
     * Each bottom corner of the body's local box carries a quarter of the buoyancy: buoyancyForce
     * times the weight times how deep the corner is, as a share of the box height (capped at 1).
     * So a boat settles with 1 / buoyancyForce of its height under water, upright. In the water
     * the boat is slowed, the engines push along their axes by the throttle, and the steering
     * turns it in proportion to its speed. Without a water mesh the surface is at height 0.
     */
    @Override
    protected void step(float deltaTime) {
        super.step(deltaTime);
        // The box is rebuilt every step from the children's body-space placements, so it follows
        // shapes added to or moved on the body.
        Box3 box = new Box3(), shapeBox = new Box3();
        for (ShapeChild child : body.children) {
            child.shape.computeWorldAABB(child.position, child.quaternion, shapeBox);
            box.union(shapeBox);
        }
        // An empty box ends the step here, before anything is borrowed from Vector3Pool, so
        // nothing needs freeing.
        if (box.isEmpty()) return;
        float waterLevel = waterMesh != null ? waterMesh.position.y : 0f;
        // The floor keeps the depth ratio finite for a box with no height.
        float height = Math.max(box.max.y - box.min.y, 1e-6f);
        float weight = body.getMass() * world.getGravityLength();
        Vector3 corner = Vector3Pool.get(), lever = Vector3Pool.get(), force = Vector3Pool.get();
        Vector3 center = getCenterOfMassPosition(Vector3Pool.get());
        float submerged = 0f;
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks min or max x and bit 1 picks min or max z, so i = 0..3 visit
            // (min,min), (max,min), (min,max), (max,max); each corner is then moved to world space
            // by the body pose.
            corner.set((i & 1) == 0 ? box.min.x : box.max.x, box.min.y, (i & 2) == 0 ? box.min.z : box.max.z)
                    .transform(body.position, body.quaternion);
            float depth = Mathf.clamp((waterLevel - corner.y) / height, 0f, 1f);
            submerged += depth * 0.25f;
            if (depth > 0f) {
                // With mass 100, gravity 10, buoyancyForce 2 and a corner a quarter of the height
                // deep, the lift is 2 × 1000 × 0.25 × 0.25 = 125, applied at the corner's offset
                // from the centre of mass so uneven depths also give a righting torque.
                body.applyForce(force.set(0f, buoyancyForce * weight * depth * 0.25f, 0f), lever.subVectors(corner, center));
            }
        }
        if (submerged > 0f) {
            // Bobbing is damped at the rate of its own frequency, so it settles within a few swings.
            float rate = (float) Math.sqrt(buoyancyForce * world.getGravityLength() / height);
            // Drag grows with the submerged share; Math.max keeps each factor from going negative
            // and reversing the velocity when deltaTime is large.
            body.linearVelocity.multiply(Math.max(0f, 1f - submerged * deltaTime));
            // With buoyancyForce 2, gravity 10 and height 1 the rate is about 4.47, so at
            // deltaTime 0.02 the vertical speed keeps about 91% each step.
            body.linearVelocity.y *= Math.max(0f, 1f - rate * deltaTime);
            body.angularVelocity.multiply(Math.max(0f, 1f - rate * submerged * deltaTime));
            for (VehicleEngine engine : engines) {
                // The engine gets the throttle's magnitude, so reverse throttle drives its
                // rotation just like forward throttle.
                engine.updateRotation(deltaTime, Math.abs(throttleInput));
                // The third argument makes lever the target: it ends as the engine's world
                // position minus the centre of mass.
                engine.localPosition.transform(body.position, body.quaternion, lever).sub(center);
                force.copy(engine.getForwardAxis()).applyQuaternion(body.quaternion)
                        .multiply(engine.getEngineForce() * throttleInput * engine.getRotationFactor());
                body.applyForce(force, lever);
            }
            force.copy(upAxis).applyQuaternion(body.quaternion);
            // The torque about the body's up axis grows with currentSpeed and the submerged share,
            // so a stationary or airborne boat does not turn.
            body.applyTorque(steeringInput * steeringForce * body.getMass() * currentSpeed * submerged, force);
        }
        // Each borrowed vector goes back to the pool on every path that passed the early return.
        Vector3Pool.free(corner).free(lever).free(force).free(center);
    }
}
