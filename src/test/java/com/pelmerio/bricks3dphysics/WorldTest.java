/*
 * Runs World scenarios at a fixed 60 Hz step. They cover resting and sleeping on a plane, a
 * heightfield and a triangle mesh; bounces by restitution; contact generation for every shape
 * pair; four joint types; a solver run of 200 iterations; and the order of contact events. Static
 * helpers build the bodies, grounds and unit shapes, and each scenario starts a fresh World.
 * VehiclesTest reuses the same run pattern.
 */
package com.pelmerio.bricks3dphysics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.PointToPointConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.constraints.SpringConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;
import com.pelmerio.bricks3dphysics.solver.PGSSolver;

import org.junit.Test;

import java.util.ArrayList;

public class WorldTest {

    /**
     * The number of steps is rounded from seconds × 60. For example, 0.2 s gives 12 steps and 1/60
     * s gives exactly 1.
     */
    static void run(World world, float seconds) {
        for (int i = 0; i < Math.round(seconds * 60); i++) world.step(1f / 60f);
    }

    /**
     * A mass of 0 skips setMass, leaving the body's default. The grounds and anchors are built
     * this way.
     */
    static Body body(World world, Shape shape, float mass, float x, float y, float z) {
        Body body = new Body();
        body.addShape(shape);
        body.position.set(x, y, z);
        if (mass > 0) body.setMass(mass);
        world.addBody(body);
        return body;
    }

    /**
     * The closed surface of a unit box as a triangle mesh.
     */
    static TrimeshShape boxMesh() {
        return new TrimeshShape(new PolyhedronShape(BoxShape.getBuilder(1, 1, 1)).toGeometry().vertices.array(0, 36));
    }

    /**
     * A ground whose top is at y = 0.
     */
    static Body ground(World world, String kind) {
        switch (kind) {
            case "plane":
                Body plane = body(world, new PlaneShape(), 0, 0, 0, 0);
                // Rotating -90° about x maps local +z onto world +y.
                plane.quaternion.rotateX((float) -Math.PI / 2);
                return plane;
            case "heightfield":
                // All 49 heights are zero, so the field is flat at y = 0.
                return body(world, new HeightfieldShape(new float[49], 1f), 0, 0, 0, 0);
            default:
                // Two triangles covering the square from -5 to 5 on x and z at y = 0.
                return body(world, new TrimeshShape(new float[]{-5, 0, -5, -5, 0, 5, 5, 0, 5, -5, 0, -5, 5, 0, 5, 5, 0, -5}), 0, 0, 0, 0);
        }
    }

    @Test
    public void boxDroppedOnPlaneHeightfieldAndTrimeshComesToRestAndSleeps() {
        for (String kind : new String[]{"plane", "heightfield", "trimesh"}) {
            World world = new World();
            world.setGravity(0, -9.81f, 0);
            ground(world, kind);
            Body box = body(world, new BoxShape(1, 1, 1), 1, 0.2f, 2, 0.1f);
            // The offset start and the 0.3 rad tilt make the box land on an edge, so it must tip
            // over and settle flat.
            box.quaternion.setFromAxisAngle(new Vector3(1, 0, 1).normalize(), 0.3f);
            box.setAllowSleep(true);
            run(world, 6);
            // A resting unit box has its centre at half its height, 0.5.
            assertEquals(kind, 0.5f, box.position.y, 0.03f);
            // The absolute value accepts any face down, as long as the box's up axis ends along
            // ±y.
            assertEquals(kind, 1f, Math.abs(new Vector3(0, 1, 0).applyQuaternion(box.quaternion).y), 0.01f);
            assertTrue(kind, box.isSleeping());
        }
    }

    @Test
    public void spheresBounceByTheirRestitution() {
        for (float restitution : new float[]{0f, 1f}) {
            World world = new World();
            // Friction 0 keeps the spheres from trading linear speed for spin.
            world.globalContactMaterial.setRestitution(restitution).setFriction(0);
            Body a = body(world, new SphereShape(0.5f), 1, -2, 0, 0);
            Body b = body(world, new SphereShape(0.5f), 1, 0, 0, 0);
            a.linearVelocity.set(5, 0, 0);
            run(world, 1);
            // Equal masses: with restitution 0 both move at 2.5, and with 1 they swap velocities,
            // so a ends at 0 and b at 5.
            float expected = 2.5f + 2.5f * restitution;
            assertEquals(5 - expected, a.linearVelocity.x, 0.1f);
            assertEquals(expected, b.linearVelocity.x, 0.1f);
        }
    }

    @Test
    public void everyShapePairOfTheAppMakesContacts() {
        String[] names = {"sphere", "box", "cylinder", "capsule", "polyhedron", "trimesh", "plane", "heightfield"};
        // Only the first six names are used as the falling body; the plane and the heightfield
        // only ever serve as ground.
        for (int i = 0; i < 6; i++) {
            for (String other : names) {
                World world = new World();
                Body below = other.equals("plane") || other.equals("heightfield") ? ground(world, other)
                        : body(world, shape(other), 0, 0, -0.5f, 0);
                // With the unit shapes' half size of 0.5, the upper body's bottom sits 0.03 below
                // the top of the lower one, so the first step already overlaps.
                Body above = body(world, shape(names[i]), 1, 0.1f, 0.47f, 0.2f);
                ArrayList<ContactConstraint> contacts = new ArrayList<>();
                world.addEventListener(new Listener() {
                    @Override
                    public void onBeginContact(ContactDetails details) {
                        contacts.addAll(details.contactConstraints);
                    }
                });
                world.step(1f / 60f);
                String pair = names[i] + "-" + other;
                assertFalse(pair, contacts.isEmpty());
                for (ContactConstraint c : contacts) {
                    // The normal is read as pointing from bodyA to bodyB, so it must point down
                    // when the falling body is A and up otherwise. The 0.3 bound allows tilted
                    // normals.
                    assertTrue(pair, (c.bodyA == above ? -c.normal.y : c.normal.y) > 0.3f);
                }
                assertTrue(pair, below.getWorld() == world);
            }
        }
    }

    /**
     * Unit-sized shapes centred on their origin.
     */
    static Shape shape(String name) {
        switch (name) {
            case "sphere":
                return new SphereShape(0.5f);
            case "box":
                return new BoxShape(1, 1, 1);
            case "cylinder":
                return new CylinderShape(0.5f, 1, 8);
            case "capsule":
                return new CapsuleShape(0.4f, 1);
            case "polyhedron":
                return new PolyhedronShape(BoxShape.getBuilder(1, 1, 1));
            default:
                return boxMesh();
        }
    }

    @Test
    public void jointsHoldTheirBodies() {
        World world = new World();
        world.setGravity(0, -9.81f, 0);
        Body anchor = body(world, new BoxShape(0.2f, 0.2f, 0.2f), 0, 0, 0, 0);

        Body pendulum = body(world, new BoxShape(0.2f, 0.2f, 0.2f), 1, 0, -1, 0);
        pendulum.linearVelocity.set(2, 0, 0);
        // The pendulum's pivot is 1 above its centre and sits on the anchor's centre, so the rope
        // length is 1.
        world.addConstraint(new PointToPointConstraint(anchor, new Vector3(), pendulum, new Vector3(0, 1, 0)));

        Body door = body(world, new BoxShape(1, 1, 0.1f), 1, 10.5f, 0, 0);
        // The door hangs from its left edge on a vertical axis at x = 10. The motor turns it at 1
        // rad/s, so after 1 s the angle is about 1.
        HingeConstraint hinge = new HingeConstraint(anchor, new Vector3(10, 0, 0), Vector3.up, door, new Vector3(-0.5f, 0, 0));
        hinge.setMotorEnabled(true);
        hinge.setMotorTargetVelocity(1);
        world.addConstraint(hinge);

        Body piston = body(world, new BoxShape(0.2f, 0.2f, 0.2f), 1, 20, 0, 0);
        SliderConstraint slider = new SliderConstraint(anchor, new Vector3(20, 0, 0), Vector3.up, piston, new Vector3());
        // Gravity pulls the piston down the vertical slider until it reaches the lower limit of
        // -1.
        slider.setLimits(-1, 0);
        world.addConstraint(slider);

        Body weight = body(world, new BoxShape(0.2f, 0.2f, 0.2f), 2, 30, 0, 0);
        SpringConstraint spring = new SpringConstraint(anchor, new Vector3(30, 0, 0), Vector3.up, weight, new Vector3());
        float stiffness = SpringConstraint.calculateStiffness(anchor, weight, 2);
        spring.setStiffness(stiffness);
        spring.setDamping(0.5f);
        world.addConstraint(spring);

        run(world, 1);
        assertEquals(1f, pendulum.position.distanceTo(new Vector3()), 0.02f);
        assertEquals(1f, hinge.getCurrentAngle(), 0.1f);
        assertEquals(0f, door.position.y, 0.02f);
        assertEquals(1f, new Vector3(0, 1, 0).applyQuaternion(door.quaternion).y, 0.01f);

        // Limits are given in degrees, while getCurrentAngle reports radians, as the check against
        // Math.toRadians(30) shows.
        hinge.setLimits(-30, 30);
        run(world, 2);
        // The motor keeps driving the door, so it rests against the upper limit.
        assertEquals(Math.toRadians(30), hinge.getCurrentAngle(), 0.05f);
        assertEquals(-1f, slider.getCurrentPosition(), 0.02f);
        assertEquals(20f, piston.position.x, 0.01f);
        assertEquals(0f, piston.quaternion.angleTo(new Quaternion()), 0.01f);
        // At rest the spring's stretch balances the weight: m·g / k with m = 2.
        assertEquals(2 * -9.81f / stiffness, spring.getCurrentPosition(), 0.01f);
    }

    /**
     * The timeout fails the test if the solver's iteration loop does not end.
     */
    @Test(timeout = 10000)
    public void solverRunsMoreThan127Iterations() {
        World world = new World();
        Body anchor = body(world, new BoxShape(0.2f, 0.2f, 0.2f), 0, 0, 0, 0);
        Body pendulum = body(world, new BoxShape(0.2f, 0.2f, 0.2f), 1, 0, -1, 0);
        // Moving straight down along the rope, the pendulum's whole velocity breaks the joint, so
        // the solver alone must bring it to 0.
        pendulum.linearVelocity.set(0, -2, 0);
        ArrayList<PointToPointConstraint> joints = new ArrayList<>();
        joints.add(new PointToPointConstraint(anchor, new Vector3(), pendulum, new Vector3(0, 1, 0)));
        PGSSolver solver = new PGSSolver(world);
        solver.setMaxIterations(200);
        // Prepares each body for the step before the constraints are added and pre-solved. The
        // order preSolve, solve, postSolve mirrors one world step without integrating positions.
        for (Body body : world.getBodies()) body.onPreStep(1f / 60f, new Vector3());
        solver.addAllConstraints(joints);
        solver.preSolve(1f / 60f);
        solver.solve();
        solver.postSolve();
        assertEquals(0f, pendulum.linearVelocity.length(), 0.01f);
    }

    @Test
    public void contactListenerHearsACollision() {
        World world = new World();
        world.setGravity(0, -9.81f, 0);
        Body ground = ground(world, "plane");
        Body ball = body(world, new SphereShape(0.5f), 1, 0, 2, 0);
        ArrayList<String> events = new ArrayList<>();
        world.addEventListener(new Listener() {
            @Override
            public void onBeginContact(ContactDetails details) {
                assertTrue(details.bodyA == ball && details.bodyB == ground || details.bodyA == ground && details.bodyB == ball);
                assertNotNull(details.shapeA);
                events.add("begin");
            }

            @Override
            public void onPostSolve(ContactDetails details, ContactConstraint constraint, float impulse) {
                if (impulse > 0) events.add("impulse");
            }

            @Override
            public void onEndContact(ContactDetails details) {
                events.add("end");
            }
        });
        run(world, 1);
        // After falling and resting for the rest of the second, the log holds one begin and one
        // impulse entry, and no end yet.
        assertEquals("[begin, impulse]", events.toString());
        // Launched upward at 10 m/s, the ball leaves the plane within 0.2 s, which must raise the
        // end event.
        ball.linearVelocity.set(0, 10, 0);
        run(world, 0.2f);
        assertEquals("[begin, impulse, end]", events.toString());
    }

    /**
     * Empty callbacks let each test override only the events it checks.
     */
    static class Listener implements EventListeners.OnContactListener {
        @Override
        public void onBeginContact(ContactDetails contactDetails) {
        }

        @Override
        public void onEndContact(ContactDetails contactDetails) {
        }

        @Override
        public void onPostSolve(ContactDetails contactDetails, ContactConstraint constraint, float impulse) {
        }
    }
}
