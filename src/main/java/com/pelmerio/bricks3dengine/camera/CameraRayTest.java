/*
 * Casts a physics ray between two points for a camera while hiding the chosen bodies from it. test
 * marks each excluded body with the ignored layer, resets and fills the shared hit record through
 * the world, and clears the marks before it reads the result. The hit record is reused from call
 * to call.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * Keeps a camera out of walls: casts a ray through the physics world, ignoring the given bodies
 * (the followed character or vehicle), which are put on layer 27 during the cast.
 */
public class CameraRayTest {

    private final World world;
    private final Body[] excludedBodies;
    private final RaycastHit<Body> raycastHit = new RaycastHit<>();

    public CameraRayTest(World world, Body... excludedBodies) {
        this.world = world;
        this.excludedBodies = excludedBodies;
    }

    /**
     * Casts from from to to; on a hit writes the hit point into result and returns true.
     */
    public boolean test(Vector3 from, Vector3 to, Vector3 result) {
        for (Body body : excludedBodies) body.layers.set(Raycaster.IGNORED_LAYER);
        // Clears the hit left by the previous call, because raycastHit is reused.
        raycastHit.reset();
        world.raycast(from, to, raycastHit);
        // The marks are cleared before the result is checked, on a miss as well, so the bodies can
        // be hit again by other casts.
        for (Body body : excludedBodies) body.layers.unset(Raycaster.IGNORED_LAYER);
        if (!raycastHit.hasHit) return false;
        result.copy(raycastHit.point);
        return true;
    }
}
