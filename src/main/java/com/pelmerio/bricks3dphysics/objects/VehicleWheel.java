/*
 * Simulates one raycast wheel fixed to a chassis body. Each call to update saves the previous
 * steering and spin, advances the spin from the chassis velocity at the wheel, places the wheel
 * and any child shapes in world space, and casts a ray down along the chassis up axis. It then
 * either pushes the chassis with a spring-damper force or, when no suspension options are set,
 * queues a penetration contact constraint. The hit stored in raycastHit is shared by every
 * grounded step, and updateVisualObject blends the previous and current angles that update
 * records, so it needs update to have run first.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

/**
 * Wheel raycast.
 */
public class VehicleWheel {

    /**
     * Spring-damper settings that updateSuspension reads on each grounded step.
     */
    public static class SuspensionOptions {

        /**
         * Magnitude of the last suspension force; it is written only while grounded, so it keeps
         * its last value while the wheel is in the air.
         */
        private float force;

        /**
         * Suspension distance above ground, when the suspension is fully loosened.
         */
        public float distance = 1f;

        /**
         * The spring strength.
         */
        public float stiffness = 100f;

        /**
         * How much the spring suspension will reduce the oscillation (bouncy stiffness).
         */
        public float damping = 1f;

    }

    /**
     * When set, updateTransform gives each child the wheel's local position and its steering and
     * spin orientation.
     */
    private List<ShapeChild> shapes;
    private Object tag;
    private Body chassisBody;

    protected float radius;

    /**
     * World position of the wheel centre, rebuilt by updateTransform from localPosition and the
     * chassis pose; it is also the ray origin.
     */
    public final Vector3 position = new Vector3();
    public final Vector3 localPosition = new Vector3();
    /**
     * Rest orientation, applied after steering and spin in every orientation built here except
     * getWorldQuaternion.
     */
    public final Quaternion localQuaternion = new Quaternion();

    private Object3D visualObject;
    /**
     * Spin added each step; while airborne it is not recomputed and shrinks by 1% per step, so the
     * wheel coasts down.
     */
    private float deltaRotation;

    /**
     * Captured at the start of update so updateVisualObject can blend from the previous step.
     */
    private float previousRotation;
    private float previousSteering;

    protected float engineForce;
    protected float brakeForce;

    private SuspensionOptions suspensionOptions;
    /**
     * Reset before each cast; isOnGround, the suspension, the spin and the contact all read it.
     */
    public final RaycastHit<Body> raycastHit = new RaycastHit<>();

    private float rotation;
    protected float steering;

    /**
     * Spin axis in the chassis frame; up crossed with it gives the forward direction used for the
     * spin.
     */
    protected Vector3 rightAxis = Vector3.left;
    protected Vector3 upAxis = Vector3.up;

    private boolean canUpdateSteering = true;
    protected boolean steeringEnabled = true;

    protected float rollInfluence = 0.01f;
    protected float skidFactor = 1f;

    protected float frictionSlip = 5f;

    protected boolean front = false;

    public void setSteeringEnabled(boolean steeringEnabled) {
        this.steeringEnabled = steeringEnabled;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(float engineForce) {
        this.engineForce = engineForce;
    }

    public float getBrakeForce() {
        return brakeForce;
    }

    public void setBrakeForce(float brakeForce) {
        this.brakeForce = brakeForce;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getSteering() {
        return steering;
    }

    public float getRotation() {
        return rotation;
    }

    public float getSkidFactor() {
        return skidFactor;
    }

    /**
     * Grounded only when the ray hit something and the hit carries a body.
     */
    public boolean isOnGround() {
        return raycastHit.hasHit && raycastHit.object != null;
    }

    public SuspensionOptions getSuspensionOptions() {
        return suspensionOptions;
    }

    public void setSuspensionOptions(SuspensionOptions suspensionOptions) {
        this.suspensionOptions = suspensionOptions;
    }

    public float getDeltaRotation() {
        return deltaRotation;
    }

    public boolean isFront() {
        return front;
    }

    public float getRollInfluence() {
        return rollInfluence;
    }

    public void setRollInfluence(float rollInfluence) {
        this.rollInfluence = rollInfluence;
    }

    /**
     * Passing false keeps the visual wheel unsteered while it still spins.
     */
    public void setVisualObject(Object3D visualObject, boolean canUpdateSteering) {
        this.visualObject = visualObject;
        this.canUpdateSteering = canUpdateSteering;
    }

    public Body getChassisBody() {
        return chassisBody;
    }

    public void setChassisBody(Body chassisBody) {
        this.chassisBody = chassisBody;
    }

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    public void setVisualObject(Object3D visualObject) {
        setVisualObject(visualObject, true);
    }

    /**
     * The ray runs from position along the negated, chassis-rotated up axis for 1.09375 radii;
     * with radius 0.4 it ends 0.4375 below the wheel centre.
     */
    private void castRay() {
        Vector3 end = Vector3Pool.get();
        end.copy(upAxis)
                .applyQuaternion(chassisBody.quaternion)
                .multiply(-(radius + radius * 0.09375f)).add(position);
        // Clearing first makes a miss leave hasHit false, so a hit from an earlier step cannot
        // keep the wheel grounded.
        this.raycastHit.reset();
        // Temporarily put the chassis on layer 27 so the ray ignores it
        this.chassisBody.layers.set(Raycaster.IGNORED_LAYER);
        this.chassisBody.world.raycast(position, end, this.raycastHit);
        // Removing the layer again keeps the chassis hittable by other raycasts.
        this.chassisBody.layers.unset(Raycaster.IGNORED_LAYER);
        Vector3Pool.free(end);
    }

    /**
     * Force is |stiffness * compression - damping * projVel / deltaTime|, applied along the hit
     * normal, so deltaTime must be non-zero; with stiffness 100, distance 1, radius 0.4, hit
     * distance 0.9 and projVel 0, compression is 0.5 and the force 50.
     */
    private void updateSuspension(float deltaTime) {
        if (isOnGround()) {
            Vector3 relpos = Vector3Pool.get();
            // Lever arm from the chassis centre to the hit point, in world space, so the force
            // also produces torque.
            raycastHit.point.sub(chassisBody.position, relpos);
            float projVel = chassisBody.getVelocityAlongNormal(relpos, raycastHit.normal);
            float compression = suspensionOptions.distance + radius - raycastHit.distance;
            suspensionOptions.force = Math.abs((suspensionOptions.stiffness * compression) - (suspensionOptions.damping * projVel) / deltaTime);
            chassisBody.applyForce(suspensionOptions.force, raycastHit.normal, relpos);
            Vector3Pool.free(relpos);
        }
    }

    /**
     * Orientation is steering about upAxis, then spin about rightAxis, then localQuaternion;
     * swapping the first two would tilt the spin axis with the steering.
     */
    public void updateTransform() {
        localPosition.transform(chassisBody.position, chassisBody.quaternion, position);
        if (shapes != null) {
            // One pooled scratch quaternion serves every child and is returned after the loop.
            Quaternion quaternion = QuaternionPool.get();
            for (ShapeChild shape : shapes) {
                shape.position.copy(localPosition);
                shape.quaternion.setFromAxisAngle(upAxis, steering);
                shape.quaternion.multiply(quaternion.setFromAxisAngle(rightAxis, rotation))
                        .multiply(localQuaternion);
            }
            QuaternionPool.free(quaternion);
        }
    }

    /**
     * Spin per step is -(forward · velocity) * deltaTime / radius; at 10 along forward, deltaTime
     * 0.02 and radius 0.5 that is -0.4 radians.
     */
    private void updateRotation(float deltaTime) {
        if (isOnGround()) {
            Vector3 velocity = Vector3Pool.get();
            Vector3 forward = Vector3Pool.get();
            forward.crossVectors(upAxis, rightAxis).applyQuaternion(chassisBody.quaternion);
            chassisBody.getVelocityAtWorldPoint(position, velocity);
            // Removing the component along the ground normal keeps motion into or out of the
            // ground from turning the wheel.
            forward.multiplyAdd(-forward.dot(raycastHit.normal), raycastHit.normal);
            deltaRotation = -forward.dot(velocity) * deltaTime / radius;
            Vector3Pool.free(velocity).free(forward);
        }
        // Applied even when airborne, using the decayed value from the previous step.
        rotation += deltaRotation;
        deltaRotation *= 0.99f;
    }

    /**
     * interpolationFactor is a 0..1 blend between the previous and current step values.
     * Without canUpdateSteering the visual wheel never steers, but it still spins.
     */
    public void updateVisualObject(float interpolationFactor) {
        if (visualObject != null) {
            float steering = canUpdateSteering ? Mathf.lerp(previousSteering, this.steering, interpolationFactor) : 0f;
            float rotation = Mathf.lerp(previousRotation, this.rotation, interpolationFactor);
            Quaternion quaternion = QuaternionPool.get();
            // Builds the same steering, spin and rest composition as updateTransform, but from
            // interpolated angles.
            visualObject.quaternion.setFromAxisAngle(upAxis, steering);
            visualObject.quaternion.multiply(quaternion.setFromAxisAngle(rightAxis, rotation))
                    .multiply(localQuaternion);
            QuaternionPool.free(quaternion);
            if (visualObject instanceof Bone) {
                // A bone's orientation is expressed relative to its parent, so the composed value
                // is converted using the parent's quaternion.
                Transform.worldQuaternionToLocal(visualObject.getParent().quaternion, visualObject.quaternion);
            }
        }
    }

    /**
     * Used only when there are no suspension options, and only when the hit lies closer than the
     * radius; with radius 0.5 and hit distance 0.4, d is -0.1, the penetration depth.
     */
    private void createContactConstraint() {
        if (isOnGround()) {
            float d = raycastHit.distance - radius;
            if (d < 0f) {
                ContactConstraint c = chassisBody.world.narrowphase.createContactConstraint();
                c.bodyA = chassisBody;
                c.bodyB = raycastHit.object;
                c.setRestitution(0.01f);
                // Zero friction and near-zero restitution make the contact only push the chassis
                // out of the ground.
                c.setFriction(0f);
                c.setPenetrationDepth(d);
                raycastHit.normal.negate(c.normal);
                // Anchor A is the hit point moved along the hit normal by -d (0.1 in the example),
                // taken relative to the chassis centre.
                c.normal.multiply(d, c.localPointA).add(raycastHit.point).sub(c.bodyA.position);
                raycastHit.point.sub(c.bodyB.position, c.localPointB);
                chassisBody.world.narrowphase.addContactConstraint(c);
            }
        }
    }

    /**
     * Order matters: the spin is advanced before the transform, the transform sets the ray origin,
     * and the ray supplies the hit that the suspension or contact reads.
     */
    public void update(float deltaTime) {
        previousSteering = steering;
        previousRotation = rotation;
        updateRotation(deltaTime);
        updateTransform();
        castRay();
        if (suspensionOptions != null) {
            updateSuspension(deltaTime);
        } else {
            createContactConstraint();
        }
    }

    /**
     * Steering and spin, premultiplied by the chassis orientation; unlike updateTransform it
     * leaves out localQuaternion. Returns target.
     */
    public Quaternion getWorldQuaternion(Quaternion target) {
        Quaternion quaternion = QuaternionPool.get();
        target.setFromAxisAngle(upAxis, steering);
        target.multiply(quaternion.setFromAxisAngle(rightAxis, rotation))
                .premultiply(chassisBody.quaternion);
        QuaternionPool.free(quaternion);
        return target;
    }

    public void setFrictionSlip(float frictionSlip) {
        this.frictionSlip = frictionSlip;
    }

    public float getFrictionSlip() {
        return frictionSlip;
    }

    public Vector3 getRightAxis() {
        return rightAxis;
    }

    public void setRightAxis(Vector3 rightAxis) {
        this.rightAxis = rightAxis;
    }

    public Vector3 getUpAxis() {
        return upAxis;
    }

    public void setUpAxis(Vector3 upAxis) {
        this.upAxis = upAxis;
    }
}
