package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;

/**
 * Wraps a Body whose pre-step hook runs the vehicle logic, so wheel forces are computed every
 * physics step.
 */
public class Vehicle {
    protected final ArrayList<VehicleWheel> wheels = new ArrayList<>();
    protected final ArrayList<VehicleEngine> engines = new ArrayList<>();
    protected Vector3 rightAxis = Vector3.right;
    protected Vector3 upAxis = Vector3.up;
    protected Vector3 forwardAxis = Vector3.forward;
    private boolean wheelsChanged = false;
    private float centerOfMassOffsetY;
    protected float currentSpeed;
    protected float maxSpeed;
    protected boolean sliding = false;
    private byte gravityMultiplier = 1;
    protected World world;
    protected final Body body = new Body() {
        @Override
        public void onPreStep(float deltaTime, Vector3 gravity) {
            // Runs before the body's own pre-step, so forces from the wheels are already applied
            // when super.onPreStep runs.
            Vehicle.this.step(deltaTime);

            if (gravityMultiplier != 1) {
                // The scaled gravity goes into a pooled temporary, so the gravity vector passed in
                // is left unchanged.
                Vector3 gravityTemp = Vector3Pool.get();
                gravity.multiply(gravityMultiplier, gravityTemp);
                super.onPreStep(deltaTime, gravityTemp);
                Vector3Pool.free(gravityTemp);
            } else {
                super.onPreStep(deltaTime, gravity);
            }
        }

        @Override
        public void onPostStep(float deltaTime, float time, float interpolationFactor) {
            super.onPostStep(deltaTime, time, interpolationFactor);
            // Speed is limited after the body's post-step has updated its velocity.
            clampVelocity();
        }

        @Override
        public void updateVisualObject(float interpolationFactor) {
            super.updateVisualObject(interpolationFactor);
            Vehicle.this.onUpdateVisualObject(interpolationFactor);
        }
    };

    private void clampVelocity() {
        // Squared lengths avoid a square root. A maxSpeed of 0 or less skips the limit.
        if (maxSpeed > 0 && body.linearVelocity.lengthSq() > maxSpeed * maxSpeed) {
            body.linearVelocity.setLength(maxSpeed);
        }
    }

    public void addToWorld(World world) {
        this.world = world;
        world.addBody(body);
    }

    /**
     * Limits the maximum velocity of the vehicle, 0 to no limit. By default, 0
     */
    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    /**
     * @return Linear velocity in kilometers/hour
     */
    public float getCurrentSpeedKmh() {
        return currentSpeed * 3.6f;
    }

    /**
     * @return Linear velocity in miles/hour
     */
    public float getCurrentSpeedMph() {
        return currentSpeed * 2.237f;
    }

    /**
     * @return Linear velocity in knots
     */
    public float getCurrentSpeedKts() {
        return currentSpeed * 1.94384f;
    }

    public World getWorld() {
        return world;
    }

    public Body getBody() {
        return body;
    }

    public void addWheel(VehicleWheel wheel) {
        wheels.add(wheel);
        // Front and rear roles are worked out again on the next step, not here.
        wheelsChanged = true;
    }

    public void removeWheel(VehicleWheel wheel) {
        wheels.remove(wheel);
        wheelsChanged = true;
    }

    public ArrayList<VehicleWheel> getWheels() {
        return wheels;
    }

    public ArrayList<VehicleEngine> getEngines() {
        return engines;
    }

    /**
     * Automatically defines whether a wheel is front or rear.
     */
    public void setupWheels() {
        Plane plane = new Plane();

        plane.normal.copy(forwardAxis).applyQuaternion(body.quaternion);
        // The plane passes through the body position with the world-space forward axis as its
        // normal, so a point's signed distance is how far ahead of the body it lies.
        plane.constant = -body.position.dot(plane.normal);

        float maxZ = -Float.MAX_VALUE;
        float widestRadius = -Float.MAX_VALUE;

        for (VehicleWheel wheel : wheels) {
            // Brings each wheel's position up to date before it is measured.
            wheel.updateTransform();

            maxZ = Math.max(maxZ, plane.distanceToPoint(wheel.position));
            widestRadius = Math.max(widestRadius, wheel.radius);
        }

        for (VehicleWheel wheel : wheels) {
            // Wheels within the widest radius of the frontmost wheel count as front. Example:
            // frontmost 1.5 and radius 0.4 give a threshold of 1.1, so a wheel at 1.2 is front and
            // one at -1.4 is rear.
            wheel.front = plane.distanceToPoint(wheel.position) > (maxZ - widestRadius);
        }
    }

    public void addEngine(VehicleEngine engine) {
        // The engine keeps this body until removeEngine clears it.
        engine.setVehicleBody(body);
        engines.add(engine);
    }

    public void removeEngine(VehicleEngine engine) {
        engine.setVehicleBody(null);
        engines.remove(engine);
    }

    /**
     * Updates the current speed and then each wheel.
     */
    protected void step(float deltaTime) {
        if (wheelsChanged) {
            setupWheels();
            wheelsChanged = false;
        }

        Vector3 forward = Vector3Pool.get();

        currentSpeed = body.linearVelocity.length();
        forward.copy(forwardAxis).applyQuaternion(body.quaternion);
        // A negative sign means the body is moving against its forward axis, i.e. reversing.
        if (forward.dot(body.linearVelocity) < 0) currentSpeed *= -1.0f;

        for (VehicleWheel wheel : wheels) {
            wheel.update(deltaTime);
        }

        Vector3Pool.free(forward);
    }

    protected Vector3 getCenterOfMassPosition(Vector3 out) {
        // With no offset the body position is used directly. Otherwise the offset along upAxis is
        // taken in the body frame and moved to world space.
        if (centerOfMassOffsetY == 0) {
            return out.copy(body.position);
        }
        upAxis.multiply(centerOfMassOffsetY, out);
        return out.transform(body.position, body.quaternion);
    }

    protected void onUpdateVisualObject(float interpolationFactor) {
        for (VehicleWheel wheel : wheels) {
            wheel.updateVisualObject(interpolationFactor);
        }
    }

    protected void calculateSlipForces(VehicleWheel wheel, Vector3 centerOfMassPosition, float wheelForce, float deltaTime) {
        Vector3 slipDirection = Vector3Pool.get();
        Vector3 forward = Vector3Pool.get();
        Vector3 contactVelocity = Vector3Pool.get();
        Quaternion wheelQuaternion = QuaternionPool.get();

        // Get the right direction of the wheel in world space.
        slipDirection.copy(wheel.rightAxis).applyQuaternion(wheel.getWorldQuaternion(wheelQuaternion));

        // The slip direction must lie on the contact plane of the wheel in case it is sloping.
        float dot = slipDirection.dot(wheel.raycastHit.normal);
        slipDirection.multiplyAdd(-dot, wheel.raycastHit.normal).normalize();

        // Get the forward direction of the wheel based on its right direction and ground normal.
        wheel.raycastHit.normal.cross(slipDirection, forward).normalize();

        // Get the velocity at the collision point of the wheel.
        body.getVelocityAtWorldPoint(wheel.raycastHit.point, contactVelocity);

        // Calculates the effective mass at the wheel's contact point.
        float invMass = body.getInvMass() + wheel.raycastHit.object.getInvMass();
        // Inverse masses add, so a static ground object (inverse mass 0) leaves the body's own
        // mass.
        float effectiveMass = 1 / invMass;

        // Assume that the wheel is not slipping.
        float frictionSlip;
        wheel.skidFactor = 1.0f;
        // A force of this size cancels 20% of the contact velocity in one step. At deltaTime 1/60
        // the multiplier is 12.
        float slipMultiplier = 0.2f / deltaTime;

        // Calculates the retarding force of the wheel.
        if (wheel.brakeForce > 0) {
            float maxBrake = wheel.brakeForce;
            float brakeForce = -forward.dot(contactVelocity) * effectiveMass * slipMultiplier;
            // Limited to plus or minus brakeForce and added to the drive force along the wheel's
            // forward direction.
            wheelForce += Mathf.clamp(brakeForce, -maxBrake, maxBrake);
        }

        if (wheel.frictionSlip > 0) {
            // The grip limit ignores the sign of frictionSlip and scales with gravity and
            // effective mass.
            float maxForce = Math.abs(wheel.frictionSlip * body.world.getGravityLength() * effectiveMass);

            // Calculates the friction force of the wheel relative to the ground.
            frictionSlip = -slipDirection.dot(contactVelocity) * effectiveMass * slipMultiplier;

            // Get the final wheel force by combining the two factors above (driving and slipping).
            float wheelForceSum = (float) Math.hypot(wheelForce * 0.5f, frictionSlip);

            // If the final wheel force is greater than the maximum force against friction, the wheel slides.
            if (wheelForceSum > maxForce) {
                sliding = true;
                // Falls between 0 and 1. Example: a limit of 300 against 361 gives about 0.83.
                float f = maxForce / wheelForceSum;

                // Scale the skid factor down to the share of force the friction can hold.
                wheel.skidFactor *= f;
            }
        } else {
            frictionSlip = 0;
        }

        // If the wheel is somewhat slipping, decrease grip.
        if (frictionSlip != 0 && wheel.skidFactor < 1.0f) {
            // This line reduces the wheel's driving force depending on the wheel's skid factor.
            wheelForce *= wheel.skidFactor;

            // This line reduces the wheel's slip force by the wheel's skid factor.
            frictionSlip *= wheel.skidFactor;
        }

        // contactVelocity is no longer needed, so it is reused to hold the lever arm from the
        // center of mass to the contact point.
        Vector3 slipForcePosition = wheel.raycastHit.point.sub(centerOfMassPosition, contactVelocity);

        if (wheelForce != 0) body.applyForce(forward.multiply(wheelForce), slipForcePosition);

        if (frictionSlip != 0) {
            // In the body frame, rollInfluence scales the lever arm's height. At 0 the side force
            // acts at center-of-mass height and adds no roll torque.
            Transform.worldDirectionToLocal(body.quaternion, slipForcePosition, slipForcePosition);
            slipForcePosition.y *= wheel.rollInfluence;
            slipForcePosition.applyQuaternion(body.quaternion);
            body.applyForce(slipDirection.multiply(frictionSlip), slipForcePosition);
        }

        // Every pooled object taken at the top is returned here, so any new early return must free
        // them as well.
        Vector3Pool.free(slipDirection).free(forward).free(contactVelocity);
        QuaternionPool.free(wheelQuaternion);
    }

    /**
     * @return Rotation angle in radians on the pitch axis.
     */
    public float getPitchAngle() {
        Vector3 direction = Vector3Pool.get();
        direction.copy(forwardAxis).applyQuaternion(body.quaternion);

        // Zero when the forward axis is level. The sign follows whether the forward axis points
        // along upAxis or against it.
        float angle = (float) Math.atan(direction.normalize().dot(upAxis));

        Vector3Pool.free(direction);

        return angle;
    }

    /**
     * @return Rotation angle in radians on the roll axis.
     */
    public float getRollAngle() {
        Vector3 direction = Vector3Pool.get();
        Vector3 cross = Vector3Pool.get();
        direction.copy(forwardAxis).applyQuaternion(body.quaternion);
        cross.crossVectors(upAxis, direction.normalize()).normalize();

        // Brought into the body frame before being compared with upAxis, so a level body gives 0.
        Transform.worldDirectionToLocal(body.quaternion, cross, cross);

        float angle = (float) Math.atan(cross.dot(upAxis));

        Vector3Pool.free(direction).free(cross);

        return angle;
    }

    public float getCenterOfMassOffsetY() {
        return centerOfMassOffsetY;
    }

    public void setCenterOfMassOffsetY(float centerOfMassOffsetY) {
        this.centerOfMassOffsetY = centerOfMassOffsetY;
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

    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    public void setForwardAxis(Vector3 forwardAxis) {
        this.forwardAxis = forwardAxis;
    }

    public boolean isSliding() {
        return sliding;
    }

    /**
     * @return byte value 1 (default) to no gravity multiplier
     */
    public byte getGravityMultiplier() {
        return gravityMultiplier;
    }

    public void setGravityMultiplier(int gravityMultiplier) {
        // The int is cast to a byte, so values outside -128..127 wrap around.
        this.gravityMultiplier = (byte) gravityMultiplier;
    }
}
