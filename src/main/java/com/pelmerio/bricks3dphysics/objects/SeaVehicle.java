package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.WaterMesh;

/**
 * A boat: floats by buoyancy on the water surface (the water mesh when set), is pushed by its
 * engines from the throttle and turned by a steering force.
 */
public class SeaVehicle extends Vehicle {
    private float throttleInput;
    private float steeringInput;
    private float steeringForce;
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

    public void setWaterMesh(WaterMesh waterMesh) {
        this.waterMesh = waterMesh;
    }

    @Override
    protected void step(float deltaTime) {
        throw new UnsupportedOperationException("not written yet");
    }
}
