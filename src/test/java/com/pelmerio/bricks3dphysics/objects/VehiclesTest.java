/*
 * Checks the vehicle bodies in a world with gravity. A LandVehicle on four wheels settles on its
 * suspension, drives forward under throttle and turns under steering. A SeaVehicle floats at rest.
 * A CharacterBody stands on a box, walks, and jumps only from the ground. Each scenario steps the
 * world at 60 Hz with the run helper; the land test uses a ground plane facing up.
 */
package com.pelmerio.bricks3dphysics.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;

import org.junit.Test;

public class VehiclesTest {

    static void run(World world, float seconds) {
        for (int i = 0; i < Math.round(seconds * 60); i++) world.step(1f / 60f);
    }

    static World worldWithGround() {
        World world = new World();
        world.setGravity(0, -9.81f, 0);
        Body ground = new Body();
        ground.addShape(new PlaneShape());
        // Rotating -90° about x maps local +z onto +y, so the plane's top is at y = 0.
        ground.quaternion.rotateX((float) -Math.PI / 2);
        world.addBody(ground);
        return world;
    }

    @Test
    public void landVehicleDrivesUnderThrottleAndTurnsWithSteering() {
        World world = worldWithGround();
        LandVehicle car = new LandVehicle();
        Body body = car.getBody();
        body.addShape(new BoxShape(2, 0.5f, 4));
        body.setMass(100);
        body.position.set(0, 1, 0);
        // Wheels 0 and 1 sit at z = +1.5 and wheels 2 and 3 at z = -1.5. Even indices are at x =
        // -1 and odd ones at x = +1.
        for (int i = 0; i < 4; i++) {
            VehicleWheel wheel = new VehicleWheel();
            wheel.setChassisBody(body);
            wheel.setRadius(0.5f);
            wheel.setEngineForce(200);
            wheel.localPosition.set(i % 2 == 0 ? -1 : 1, -0.5f, i < 2 ? 1.5f : -1.5f);
            car.addWheel(wheel);
        }
        car.addToWorld(world);
        // With no throttle the chassis must hold its height on the suspension and not creep along
        // z.
        run(world, 1);
        assertEquals(1f, body.position.y, 0.05f);
        assertEquals(0f, body.position.z, 0.01f);

        // The wheels' engine force only acts once there is an acceleration input.
        car.setAccelerationInput(1);
        run(world, 2);
        assertTrue(body.position.z > 2f);
        assertEquals(0f, body.position.x, 0.05f);
        // Wheel 0 (z = +1.5) counts as a front wheel and wheel 3 (z = -1.5) does not.
        assertTrue(car.getWheels().get(0).isFront() && !car.getWheels().get(3).isFront());

        car.setSteeringInput(1);
        run(world, 0.75f);
        Vector3 forward = new Vector3(0, 0, 1).applyQuaternion(body.quaternion);
        // A forward x above 0.5 means the car has turned more than 30° (asin 0.5) toward +x.
        assertTrue(forward.x > 0.5f);
        assertEquals(1f, body.position.y, 0.1f);
    }

    @Test
    public void seaVehicleFloats() {
        World world = new World();
        world.setGravity(0, -9.81f, 0);
        SeaVehicle boat = new SeaVehicle();
        Body body = boat.getBody();
        body.addShape(new BoxShape(2, 1, 4));
        body.setMass(100);
        body.position.set(0, 2, 0);
        boat.setBuoyancyForce(4);
        boat.addToWorld(world);
        run(world, 10);
        // A quarter of the height is under water, the surface being at 0.
        assertEquals(0.25f, body.position.y, 0.05f);
        // After 10 s the boat must also have stopped moving, not just be oscillating around 0.25.
        assertEquals(0f, body.linearVelocity.length(), 0.05f);
        assertEquals(1f, new Vector3(0, 1, 0).applyQuaternion(body.quaternion).y, 0.01f);
    }

    @Test
    public void characterBodyStandsOnABoxWalksAndJumps() {
        World world = new World();
        world.setGravity(0, -9.81f, 0);
        Body box = new Body();
        box.addShape(new BoxShape(10, 1, 10));
        world.addBody(box);
        CharacterBody character = new CharacterBody();
        character.addShape(new CapsuleShape(0.3f, 1.8f));
        character.setMass(70);
        character.setJumpSpeed(5);
        character.setFallSpeed(-50);
        character.setMoveSpeed(10);
        character.position.set(0, 2, 0);
        world.addBody(character);
        run(world, 2);
        // The box's top is at 0.5, and the capsule's half height is 0.9, so the centre rests at
        // 1.4.
        assertEquals(1.4f, character.position.y, 0.03f);

        character.setMoveInput(1);
        run(world, 1);
        assertTrue(character.position.z > 0.5f);
        assertEquals(1.4f, character.position.y, 0.03f);
        // The character must stay upright while it walks.
        assertEquals(1f, new Vector3(0, 1, 0).applyQuaternion(character.quaternion).y, 0.001f);

        character.setMoveInput(0);
        character.jump();
        run(world, 0.3f);
        // With a jump speed of 5 and g = 9.81, the rise after 0.3 s is 1.5 - 0.44 ≈ 1.06 m, so y ≈
        // 2.46.
        assertTrue(character.position.y > 2f);
        character.jump();
        float y = character.position.y;
        run(world, 1f / 60f);
        // At 0.3 s the upward speed is about 5 - 2.94 = 2.06 m/s, or 0.034 m per step. A fresh 5
        // m/s jump would add 0.083 m, so the 0.05 bound shows the mid-air jump is ignored.
        assertTrue(character.position.y < y + 0.05f);
    }
}
