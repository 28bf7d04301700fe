/*
 * Each step, beginStep returns the previous constraints to the pool. collide then walks the
 * broadphase body pairs and, for every pair of child shapes whose world boxes overlap within a
 * margin, dispatches on the two shape kinds. The collision routines report point pairs through
 * emit into the flat found buffer, kept in the caller's shape order by flip, and addContacts
 * reduces each child pair's points to at most five constraints. Per-pair ContactDetails, keyed by
 * body ids, move between two maps so that new and ended pairs can be reported. The scratch vectors
 * v0 to v3, normal and the triangle buffers are shared, so each call may overwrite what its caller
 * left in them.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.helpers.HeightfieldHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.ContactMaterial;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Turns the broadphase pairs into contact constraints between shapes, and keeps the contacts
 * that are new in the current step. Spheres and capsules collide as spheres along their axis;
 * boxes, cylinders and polyhedra as convex hulls (separating axes, then the incident face clipped
 * by the reference face); trimeshes and heightfields as their triangles; planes by depth. Like a
 * plane, a heightfield is solid below its surface: a sphere whose centre sinks under it is pushed
 * back up, not down through it. Contacts are made up to a small margin apart, so resting bodies
 * keep them from step to step.
 */
public class Narrowphase {
    /**
     * Kinds are ordered so that collideShapes can swap a pair until the first kind is no greater
     * than the second; each branch then handles one ordering only.
     */
    private static final int ROUND = 0, HULL = 1, PLANE = 2, MESH = 3;
    /**
     * Up to this many found contacts are all kept; with more, addContacts keeps only the deepest
     * and the outermost ones.
     */
    private static final int MAX_CONTACTS = 4;
    /**
     * Side count of the prism a cylinder collides and raycasts as.
     */
    private static final int CYLINDER_SEGMENTS = 16;

    /**
     * Constraints of earlier steps, handed out by createContactConstraint before any new one is
     * allocated.
     */
    private final ArrayList<ContactConstraint> pool = new ArrayList<>();
    private final ArrayList<ContactConstraint> contacts = new ArrayList<>();
    /**
     * details holds this step's pair records and previousDetails the last step's; collide swaps
     * the two maps each step.
     */
    private HashMap<Long, ContactDetails> details = new HashMap<>();
    private HashMap<Long, ContactDetails> previousDetails = new HashMap<>();
    private final ArrayList<ContactDetails> endedContacts = new ArrayList<>();
    private TupleDictionary<ContactDetails> newContacts = new TupleDictionary<>();
    /**
     * Local hulls keyed by shape instance, built the first time a shape collides or is raycast and
     * reused afterwards.
     */
    private final HashMap<Shape, Hull> hulls = new HashMap<>();

    private final Hull hullA = new Hull(), hullB = new Hull();
    /**
     * Template hulls whose vertices are overwritten for each mesh triangle; only their topology
     * stays fixed.
     */
    private final Hull triangleA = Hull.triangle(), triangleB = Hull.triangle(), groundB = Hull.ground();
    /**
     * Local mesh triangles, nine floats each. Slot 1 holds the second shape's, slot 0 the first
     * shape's in mesh against mesh and the ray's in raycasts. Each starts with room for ten
     * triangles and doubles when full.
     */
    private final float[][] triangles = {new float[90], new float[90]};
    /**
     * First row, last row, first column, last column of a heightfield region, in the order
     * triangles reads them.
     */
    private final short[] region = new short[4];
    private Vector3[] samples = {new Vector3()};
    private Vector3[] positions = new Vector3[0];
    private Quaternion[] quaternions = new Quaternion[0];
    private Box3[] boxes = new Box3[0];
    private final Vector3 positionA = new Vector3(), planeNormal = new Vector3();
    private final Vector3 segment0 = new Vector3(), segment1 = new Vector3();
    private final Vector3 v0 = new Vector3(), v1 = new Vector3(), v2 = new Vector3(), v3 = new Vector3();
    private final Vector3 axis = new Vector3(), bestAxis = new Vector3(), normal = new Vector3();
    private final Quaternion quaternionA = new Quaternion(), inverse = new Quaternion();
    private final Box3 boxA = new Box3(), localBox = new Box3(), triangleBox = new Box3();
    private float[] polygon = new float[48], clipped = new float[48];
    /**
     * Ten floats per found contact: point on the first shape, point on the second, normal from
     * first to second, and separation, negative when overlapping.
     */
    private float[] found = new float[100];
    private boolean[] keep = new boolean[16];
    private int foundCount;
    private float sampleRadius;
    /**
     * Two percent of the smaller bounding radius of the child pair being tested; contacts are made
     * up to this far apart, and boxes are widened by it.
     */
    private float margin;
    /**
     * Toggled each time collideShapes swaps its arguments, so emit can restore the caller's order.
     */
    private boolean flip;

    /**
     * A constraint from the pool, to be filled and passed to addContactConstraint.
     */
    public ContactConstraint createContactConstraint() {
        ContactConstraint c = pool.isEmpty() ? new ContactConstraint() : pool.remove(pool.size() - 1);
        // A pooled constraint may still hold the impulses of the step it was last used in, so its
        // first three rows start again from zero.
        for (int i = 0; i < 3; i++) c.rows.get(i).totalImpulse = 0f;
        return c;
    }

    /**
     * Adds a contact to be solved in the current step.
     */
    public void addContactConstraint(ContactConstraint constraint) {
        contacts.add(constraint);
    }

    /**
     * Contacts between body pairs that did not touch in the previous step.
     */
    public TupleDictionary<ContactDetails> getNewContacts() {
        return newContacts;
    }

    /**
     * Body pairs that touched in the previous step and no longer do.
     */
    public ArrayList<ContactDetails> getEndedContacts() {
        return endedContacts;
    }

    /**
     * All contacts of the current step.
     */
    public ArrayList<ContactConstraint> getContacts() {
        return contacts;
    }

    /**
     * Starts a step: the contacts of the last step go back to the pool.
     */
    public void beginStep() {
        // The returned constraints may still be listed in last step's ContactDetails; they are
        // refilled as this step's contacts are made.
        pool.addAll(contacts);
        contacts.clear();
    }

    /**
     * Makes the contacts of the broadphase pairs for the current step.
     */
    public void collide(World world, List<Body> pairsA, List<Body> pairsB) {
        // Last step's records become previousDetails. Each pair that still touches removes its
        // record from there, so what remains at the end is reported as ended.
        HashMap<Long, ContactDetails> swap = previousDetails;
        previousDetails = details;
        details = swap;
        details.clear();
        // A new dictionary rather than a cleared one, so a dictionary handed out earlier keeps
        // last step's entries.
        newContacts = new TupleDictionary<>();
        endedContacts.clear();
        // pairsA and pairsB are parallel lists of equal length; pair i is pairsA.get(i) with
        // pairsB.get(i).
        for (int i = 0; i < pairsA.size(); i++) {
            collide(world, pairsA.get(i), pairsB.get(i));
        }
        endedContacts.addAll(previousDetails.values());
    }

    private void collide(World world, Body a, Body b) {
        // Every constraint added from this index on belongs to this body pair.
        int first = contacts.size();
        int count = b.children.size();
        // B's child transforms and world boxes are computed once per pair, because the inner loop
        // visits each of them for every child of A. The arrays only grow, to the largest child
        // count seen.
        if (positions.length < count) {
            positions = new Vector3[count];
            quaternions = new Quaternion[count];
            boxes = new Box3[count];
            for (int j = 0; j < count; j++) {
                positions[j] = new Vector3();
                quaternions[j] = new Quaternion();
                boxes[j] = new Box3();
            }
        }
        for (int j = 0; j < count; j++) {
            ShapeChild child = b.children.get(j);
            child.position.transform(b.position, b.quaternion, positions[j]);
            quaternions[j].copy(b.quaternion).multiply(child.quaternion);
            child.shape.computeWorldAABB(positions[j], quaternions[j], boxes[j]);
        }
        ShapeChild deepestA = null, deepestB = null;
        float deepest = Float.MAX_VALUE;
        for (ShapeChild childA : a.children) {
            childA.position.transform(a.position, a.quaternion, positionA);
            quaternionA.copy(a.quaternion).multiply(childA.quaternion);
            childA.shape.computeWorldAABB(positionA, quaternionA, boxA);
            for (int j = 0; j < count; j++) {
                ShapeChild childB = b.children.get(j);
                // Example: bounding radii 0.5 and 2 give a margin of 0.01.
                margin = 0.02f * Math.min(childA.shape.boundingRadius, childB.shape.boundingRadius);
                if (!overlaps(boxA, boxes[j], margin)) continue;
                // found is reset per child pair, so each pair of shapes gets its own reduction to
                // constraints.
                foundCount = 0;
                collideShapes(childA.shape, positionA, quaternionA, boxA, childB.shape, positions[j], quaternions[j], boxes[j]);
                if (foundCount == 0) continue;
                // The first child's material wins, then the second's, then the world's material
                // for the two bodies.
                ContactMaterial material = childA.getContactMaterial() != null ? childA.getContactMaterial()
                        : childB.getContactMaterial() != null ? childB.getContactMaterial() : world.getContactMaterial(a, b);
                float depth = addContacts(a, b, material);
                // Remembers the child pair with the smallest separation, which is reported as the
                // pair's shapes.
                if (depth < deepest) {
                    deepest = depth;
                    deepestA = childA;
                    deepestB = childB;
                }
            }
        }
        // A pair with no contacts gets no record this step, so a record from last step stays in
        // previousDetails and is reported as ended.
        if (contacts.size() == first) return;
        // The smaller id goes in the high half, so a pair maps to one key whatever the order of a
        // and b.
        long key = (long) Math.min(a.id, b.id) << 32 | Math.max(a.id, b.id);
        ContactDetails contactDetails = previousDetails.remove(key);
        if (contactDetails == null) {
            contactDetails = new ContactDetails();
            newContacts.put(a.id, b.id, contactDetails);
        }
        contactDetails.bodyA = a;
        contactDetails.bodyB = b;
        contactDetails.shapeA = deepestA;
        contactDetails.shapeB = deepestB;
        contactDetails.contactConstraints.clear();
        contactDetails.contactConstraints.addAll(contacts.subList(first, contacts.size()));
        details.put(key, contactDetails);
    }

    private static boolean overlaps(Box3 a, Box3 b, float margin) {
        return a.min.x <= b.max.x + margin && b.min.x <= a.max.x + margin
                && a.min.y <= b.max.y + margin && b.min.y <= a.max.y + margin
                && a.min.z <= b.max.z + margin && b.min.z <= a.max.z + margin;
    }

    /**
     * Any shape not named here is a hull; hull() builds boxes and cylinders and casts every other
     * shape to PolyhedronShape.
     */
    private static int kind(Shape shape) {
        if (shape instanceof SphereShape || shape instanceof CapsuleShape) return ROUND;
        if (shape instanceof PlaneShape) return PLANE;
        if (shape instanceof TrimeshShape || shape instanceof HeightfieldShape) return MESH;
        return HULL;
    }

    private void collideShapes(Shape shapeA, Vector3 pA, Quaternion qA, Box3 bA, Shape shapeB, Vector3 pB, Quaternion qB, Box3 bB) {
        int kindA = kind(shapeA), kindB = kind(shapeB);
        // Swapping keeps one branch per kind pair. flip is toggled around the call rather than
        // set, so nested swaps, such as the plane branch's, still undo in order.
        if (kindA > kindB) {
            flip = !flip;
            collideShapes(shapeB, pB, qB, bB, shapeA, pA, qA, bA);
            flip = !flip;
            return;
        }
        if (kindA == ROUND) {
            // samples leaves A's axis in segment0 and segment1, and segment(shapeB) below
            // overwrites them with B's, so the samples must be taken first.
            int n = samples(shapeA, pA, qA);
            float radius = sampleRadius;
            if (kindB == ROUND) {
                float radiusB = segment(shapeB, pB, qB);
                for (int i = 0; i < n; i++) {
                    // Each sample sphere of A meets the point of B's axis nearest to it, so B is
                    // treated as a capsule too.
                    closestOnSegment(samples[i], segment0, segment1, v3);
                    sphereSphere(samples[i], radius, v3, radiusB);
                }
            } else if (kindB == HULL) {
                hullB.set(hull(shapeB), pB, qB);
                for (int i = 0; i < n; i++) sphereHull(samples[i], radius, hullB);
            } else if (kindB == PLANE) {
                // A plane's normal is its local +z.
                planeNormal.set(0f, 0f, 1f).applyQuaternion(qB);
                for (int i = 0; i < n; i++) {
                    float distance = planeNormal.dot(v0.subVectors(samples[i], pB));
                    // Distance has no lower bound, so a centre under the plane still gets a
                    // contact. Example: radius 0.5 at height 0.3 gives separation -0.2.
                    if (distance - radius < margin) {
                        emit(v1.copy(planeNormal).multiply(-radius).add(samples[i]),
                                v2.copy(planeNormal).multiply(-distance).add(samples[i]),
                                v3.copy(planeNormal).negate(), distance - radius);
                    }
                }
            } else {
                // Only triangles overlapping A's world box, taken into B's local space, are
                // tested.
                int count = triangles(shapeB, toLocal(bA, pB, qB), 1);
                // Trimesh triangles bound on both sides; heightfield triangles use the one-sided
                // ground hull.
                Hull triangle = shapeB instanceof HeightfieldShape ? groundB : triangleB;
                for (int t = 0; t < count; t++) {
                    if (!setTriangle(triangle, 1, t, pB, qB)) continue;
                    for (int i = 0; i < n; i++) sphereHull(samples[i], radius, triangle);
                }
            }
        } else if (kindA == HULL) {
            hullA.set(hull(shapeA), pA, qA);
            if (kindB == HULL) {
                sat(hullA, hullB.set(hull(shapeB), pB, qB));
            } else if (kindB == PLANE) {
                hullPlane(hullA, pB, planeNormal.set(0f, 0f, 1f).applyQuaternion(qB));
            } else {
                int count = triangles(shapeB, toLocal(bA, pB, qB), 1);
                for (int t = 0; t < count; t++) {
                    if (setTriangle(triangleB, 1, t, pB, qB)) sat(hullA, triangleB);
                }
            }
        } else if (kindA == PLANE) {
            // Plane against hull is handled in the hull branch with the plane second, so besides
            // plane against mesh only plane against plane gets here, and it makes no contacts.
            if (kindB != MESH) return;
            planeNormal.set(0f, 0f, 1f).applyQuaternion(qA);
            // A null box takes every triangle of the mesh.
            int count = triangles(shapeB, null, 1);
            // hullPlane reports the triangle as the first shape, so flip is toggled to hand the
            // triangle's points to B and the plane's to A.
            flip = !flip;
            for (int t = 0; t < count; t++) {
                if (setTriangle(triangleB, 1, t, pB, qB)) hullPlane(triangleB, pA, planeNormal);
            }
            flip = !flip;
        } else {
            // Mesh against mesh: A's triangles within B's box, then, for each of them, B's
            // triangles within that triangle's world box.
            int countA = triangles(shapeA, toLocal(bB, pA, qA), 0);
            for (int s = 0; s < countA; s++) {
                if (!setTriangle(triangleA, 0, s, pA, qA)) continue;
                triangleBox.makeEmpty();
                for (int k = 0; k < 3; k++) triangleBox.expand(triangleA.vertices[k]);
                int countB = triangles(shapeB, toLocal(triangleBox, pB, qB), 1);
                for (int t = 0; t < countB; t++) {
                    if (setTriangle(triangleB, 1, t, pB, qB)) sat(triangleA, triangleB);
                }
            }
        }
    }

    /**
     * Fills samples with the centres of spheres that cover a sphere or capsule and sets
     * sampleRadius.
     */
    private int samples(Shape shape, Vector3 position, Quaternion quaternion) {
        sampleRadius = segment(shape, position, quaternion);
        float length = segment0.distanceTo(segment1);
        // Samples are spaced at most a radius apart, between two and eight of them. Example:
        // radius 0.5 and axis length 2 give ceil(4) + 1 = 5 samples, 0.5 apart; a sphere gives
        // one.
        int n = length == 0f ? 1 : Math.min(8, Math.max(2, (int) Math.ceil(length / sampleRadius) + 1));
        if (samples.length < n) {
            // n never exceeds eight, so one resize to eight covers every later call.
            samples = new Vector3[8];
            for (int i = 0; i < 8; i++) samples[i] = new Vector3();
        }
        for (int i = 0; i < n; i++) {
            segment0.lerp(segment1, n == 1 ? 0f : (float) i / (n - 1), samples[i]);
        }
        return n;
    }

    /**
     * Sets segment0 and segment1 to the axis ends of a sphere or capsule in world space.
     *
     * @return The radius.
     */
    private float segment(Shape shape, Vector3 position, Quaternion quaternion) {
        if (shape instanceof SphereShape) {
            segment0.copy(position);
            segment1.copy(position);
            return ((SphereShape) shape).radius;
        }
        CapsuleShape capsule = (CapsuleShape) shape;
        capsule.getCapPoint1(segment0).transform(position, quaternion);
        capsule.getCapPoint2(segment1).transform(position, quaternion);
        return capsule.radius;
    }

    /**
     * The local hull of a box, cylinder or polyhedron, built on first use.
     */
    private Hull hull(Shape shape) {
        Hull hull = hulls.get(shape);
        if (hull != null) return hull;
        if (shape instanceof BoxShape) {
            Vector3 h = ((BoxShape) shape).halfExtents;
            // The box's hull comes from the polyhedron builder at full size, twice the half
            // extents.
            PolyhedronShape box = new PolyhedronShape(BoxShape.getBuilder(h.x * 2f, h.y * 2f, h.z * 2f));
            hull = new Hull(box.vertices, box.faces);
        } else if (shape instanceof CylinderShape) {
            CylinderShape cylinder = (CylinderShape) shape;
            int n = CYLINDER_SEGMENTS;
            Vector3[] vertices = new Vector3[n * 2];
            int[][] faces = new int[n + 2][];
            faces[n] = new int[n];
            faces[n + 1] = new int[n];
            for (int i = 0; i < n; i++) {
                double angle = Math.PI * 2 * i / n;
                // Ring vertex i sits at angle 2 pi i / n in the x-z plane, so the cylinder's axis
                // is y; index i is on the top ring and i + n below it.
                float x = cylinder.radius * (float) Math.cos(angle), z = cylinder.radius * (float) Math.sin(angle);
                vertices[i] = new Vector3(x, cylinder.height * 0.5f, z);
                vertices[i + n] = new Vector3(x, -cylinder.height * 0.5f, z);
                // Both caps list their ring in the same order, so one of them winds inward; the
                // Hull constructor turns such faces outward.
                faces[i] = new int[]{i, (i + 1) % n, (i + 1) % n + n, i + n};
                faces[n][i] = i;
                faces[n + 1][i] = n + i;
            }
            hull = new Hull(vertices, faces);
        } else {
            PolyhedronShape polyhedron = (PolyhedronShape) shape;
            hull = new Hull(polyhedron.vertices, polyhedron.faces);
        }
        hulls.put(shape, hull);
        return hull;
    }

    /**
     * The world box taken into the local space of a body at position with quaternion, widened by
     * the margin.
     */
    private Box3 toLocal(Box3 worldBox, Vector3 position, Quaternion quaternion) {
        inverse.copy(quaternion).inverse();
        // The margin is added in world space, before the box is rotated.
        localBox.min.copy(worldBox.min).add(-margin);
        localBox.max.copy(worldBox.max).add(margin);
        // Local is inverse times (world minus position); v0 carries the translation -(inverse
        // times position), so whatever a caller held in v0 is overwritten.
        return localBox.transform(v0.copy(position).negate().applyQuaternion(inverse), inverse);
    }

    /**
     * Writes the local triangles of a trimesh or heightfield that overlap box (all when null) into
     * triangles[slot], nine floats each.
     *
     * @return The number of triangles.
     */
    private int triangles(Shape shape, Box3 box, int slot) {
        int count = 0;
        if (shape instanceof TrimeshShape) {
            TrimeshShape mesh = (TrimeshShape) shape;
            // Indices come in threes and point to vertices three floats apart; a trailing
            // incomplete triple is ignored.
            for (int i = 0; i + 2 < mesh.indices.length; i += 3) {
                v0.fromArray(mesh.vertices, mesh.indices[i] * 3);
                v1.fromArray(mesh.vertices, mesh.indices[i + 1] * 3);
                v2.fromArray(mesh.vertices, mesh.indices[i + 2] * 3);
                count = addTriangle(box, slot, count);
            }
        } else {
            HeightfieldHelper helper = ((HeightfieldShape) shape).helper;
            int depth = ((HeightfieldShape) shape).getDepth(), width = ((HeightfieldShape) shape).getWidth();
            if (box != null) {
                // Only the box's x and z pick the region, since heights run along y.
                helper.getRegionAt(box.min.x, box.min.z, box.max.x, box.max.z, region);
            } else {
                region[0] = region[2] = 0;
                region[1] = (short) (depth - 1);
                region[3] = (short) (width - 1);
            }
            // A cell spans row to row + 1 and column to column + 1, so the last row and column
            // start no cell; each cell gives an upper and a lower triangle.
            for (int row = region[0]; row <= Math.min(region[1], depth - 2); row++) {
                for (int column = region[2]; column <= Math.min(region[3], width - 2); column++) {
                    helper.getUpperTriangleAt(row, column, v0, v1, v2);
                    count = addTriangle(box, slot, count);
                    helper.getLowerTriangleAt(row, column, v0, v1, v2);
                    count = addTriangle(box, slot, count);
                }
            }
        }
        return count;
    }

    private int addTriangle(Box3 box, int slot, int count) {
        // A triangle is dropped only when its own bounds lie wholly to one side of the box on some
        // axis.
        if (box != null && (Math.max(v0.x, Math.max(v1.x, v2.x)) < box.min.x || Math.min(v0.x, Math.min(v1.x, v2.x)) > box.max.x
                || Math.max(v0.y, Math.max(v1.y, v2.y)) < box.min.y || Math.min(v0.y, Math.min(v1.y, v2.y)) > box.max.y
                || Math.max(v0.z, Math.max(v1.z, v2.z)) < box.min.z || Math.min(v0.z, Math.min(v1.z, v2.z)) > box.max.z)) {
            return count;
        }
        float[] buffer = triangles[slot];
        // A single doubling is enough, because the buffer held every earlier triangle and starts
        // with room for ten.
        if (buffer.length < (count + 1) * 9) buffer = triangles[slot] = Arrays.copyOf(buffer, buffer.length * 2);
        v0.toArray(buffer, count * 9);
        v1.toArray(buffer, count * 9 + 3);
        v2.toArray(buffer, count * 9 + 6);
        return count + 1;
    }

    /**
     * Places triangle t of triangles[slot] in world space.
     *
     * @return false for a degenerate triangle.
     */
    private boolean setTriangle(Hull triangle, int slot, int t, Vector3 position, Quaternion quaternion) {
        for (int k = 0; k < 3; k++) {
            // World vertices are written into the template, then both of its planes are rederived
            // from the winding.
            triangle.vertices[k].fromArray(triangles[slot], t * 9 + k * 3).transform(position, quaternion);
        }
        triangle.computePlanes();
        // A unit normal passes; a triangle with no area gives a zero or NaN normal and fails.
        return triangle.normals[0].lengthSq() > 0.5f;
    }

    /**
     * Records a contact between the two shapes being collided: the deepest points of each and the
     * normal from the first to the second, in world space.
     */
    private void emit(Vector3 pointA, Vector3 pointB, Vector3 normalAB, float separation) {
        if (found.length < (foundCount + 1) * 10) found = Arrays.copyOf(found, found.length * 2);
        int i = foundCount++ * 10;
        // When the shapes were swapped, the points trade places and the normal is negated, so each
        // record always runs from the caller's first shape to its second.
        float s = flip ? -1f : 1f;
        (flip ? pointB : pointA).toArray(found, i);
        (flip ? pointA : pointB).toArray(found, i + 3);
        found[i + 6] = normalAB.x * s;
        found[i + 7] = normalAB.y * s;
        found[i + 8] = normalAB.z * s;
        found[i + 9] = separation;
    }

    /**
     * Turns the found contacts, at most the deepest one and the outermost four, into contact
     * constraints.
     *
     * @return The smallest separation.
     */
    private float addContacts(Body a, Body b, ContactMaterial material) {
        // The smallest separation is the deepest contact.
        int deepest = 0;
        for (int i = 1; i < foundCount; i++) {
            if (found[i * 10 + 9] < found[deepest * 10 + 9]) deepest = i;
        }
        if (keep.length < foundCount) keep = new boolean[foundCount * 2];
        // With four or fewer contacts all are kept; with more, keep starts all false and only the
        // chosen ones are set.
        Arrays.fill(keep, 0, foundCount, foundCount <= MAX_CONTACTS);
        if (foundCount > MAX_CONTACTS) {
            // Two tangents perpendicular to the deepest normal span the contact plane, and the
            // contacts furthest along each of the four directions give the outline. Picks may
            // coincide, so up to five are kept.
            normal.fromArray(found, deepest * 10 + 6);
            tangent(normal, v1);
            v2.crossVectors(normal, v1);
            keep[deepest] = keep[extreme(v1, 1f)] = keep[extreme(v1, -1f)] = true;
            keep[extreme(v2, 1f)] = keep[extreme(v2, -1f)] = true;
        }
        for (int i = 0; i < foundCount; i++) {
            if (!keep[i]) continue;
            ContactConstraint c = createContactConstraint();
            c.bodyA = a;
            c.bodyB = b;
            v0.fromArray(found, i * 10);
            v1.fromArray(found, i * 10 + 3);
            c.normal.fromArray(found, i * 10 + 6);
            // The constraint's point lies midway between the two surface points. The local points
            // are offsets from each body's position in world orientation, not rotated into body
            // space.
            c.contactPoint.copy(v0).add(v1).multiply(0.5f);
            c.localPointA.copy(v0).sub(a.position);
            c.localPointB.copy(v1).sub(b.position);
            // The separation, negative when overlapping, is what the constraint receives as its
            // depth.
            c.setPenetrationDepth(found[i * 10 + 9]);
            c.setFriction(material.getFriction());
            c.setRestitution(material.getRestitution());
            contacts.add(c);
        }
        // The smallest separation lets collide pick the deepest child pair.
        return found[deepest * 10 + 9];
    }

    private int extreme(Vector3 direction, float sign) {
        int best = 0;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < foundCount; i++) {
            // Only the first point of each record, on the first shape, is projected.
            float d = sign * (direction.x * found[i * 10] + direction.y * found[i * 10 + 1] + direction.z * found[i * 10 + 2]);
            if (d > max) {
                max = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Sets target to a unit vector perpendicular to n.
     */
    private static Vector3 tangent(Vector3 n, Vector3 target) {
        // Dropping the component of the largest axis keeps the vector long enough to normalize:
        // when |n.x| is below 1/sqrt(3), n.y and n.z give over 0.81; otherwise n.x alone gives at
        // least 0.57.
        if (Math.abs(n.x) < 0.57735f) target.set(0f, n.z, -n.y);
        else target.set(n.y, -n.x, 0f);
        return target.normalize();
    }

    private void sphereSphere(Vector3 center, float radius, Vector3 other, float otherRadius) {
        normal.subVectors(other, center);
        float distance = normal.length();
        float separation = distance - radius - otherRadius;
        if (separation >= margin) return;
        // Coincident centres have no direction, so +y is used.
        if (distance > 1e-6f) normal.multiply(1f / distance);
        else normal.set(0f, 1f, 0f);
        // Both points lie on their surfaces along the centre line; a separation of -0.1 means the
        // spheres overlap by 0.1.
        emit(v1.copy(normal).multiply(radius).add(center), v2.copy(normal).multiply(-otherRadius).add(other),
                normal, separation);
    }

    private void hullPlane(Hull hull, Vector3 point, Vector3 planeNormal) {
        // The normal runs from the hull into the plane, opposite the plane's normal.
        normal.copy(planeNormal).negate();
        for (int i = 0; i < hull.vertexCount; i++) {
            Vector3 v = hull.vertices[i];
            float separation = planeNormal.dot(v1.subVectors(v, point));
            // Every vertex below the margin gives a contact paired with its projection onto the
            // plane, so a box resting flat yields four.
            if (separation < margin) emit(v, v2.copy(planeNormal).multiply(-separation).add(v), normal, separation);
        }
    }

    /**
     * A sphere (first) against a hull (second). A hull of one face (a heightfield's ground) holds
     * a centre under the face only where the face lies above it.
     */
    private void sphereHull(Vector3 center, float radius, Hull hull) {
        int face = -1;
        float max = -Float.MAX_VALUE;
        for (int f = 0; f < hull.faces.length; f++) {
            float d = hull.normals[f].dot(center) - hull.offsets[f];
            // For a convex hull, a centre further than radius plus margin outside any face plane
            // cannot touch, so the search stops at the first such face.
            if (d > radius + margin) return;
            if (d > max) {
                max = d;
                face = f;
            }
        }
        // Only a hull with no faces leaves face at -1.
        if (face == -1) return;
        // The centre is inside every face plane, so it is pushed out through the face it lies
        // least deep behind. Example: a centre 0.2 behind that face with radius 0.5 gives
        // separation -0.7.
        if (max <= 0f) {
            Vector3 n = hull.normals[face];
            v0.copy(n).multiply(-max).add(center);
            // For the one-faced ground, a centre below the plane counts only if its projection
            // lands on this triangle, so the triangles around it do not all push it.
            if (hull.faces.length == 1 && !inside(hull, face, v0)) return;
            emit(v1.copy(n).multiply(-radius).add(center), v0, normal.copy(n).negate(), max - radius);
            return;
        }
        // The centre is outside the hull, so the nearest surface point is sought among the faces
        // it lies in front of: on the face itself when the projection lands inside, else on its
        // edges.
        float best = Float.MAX_VALUE;
        for (int f = 0; f < hull.faces.length; f++) {
            float d = hull.normals[f].dot(center) - hull.offsets[f];
            if (d <= 0f) continue;
            v0.copy(hull.normals[f]).multiply(-d).add(center);
            int[] indices = hull.faces[f];
            if (inside(hull, f, v0)) {
                if (d < best) {
                    best = d;
                    v3.copy(v0);
                }
                continue;
            }
            for (int i = 0; i < indices.length; i++) {
                closestOnSegment(center, hull.vertices[indices[i]], hull.vertices[indices[(i + 1) % indices.length]], v0);
                float distance = v0.distanceTo(center);
                if (distance < best) {
                    best = distance;
                    v3.copy(v0);
                }
            }
        }
        // A distance of zero leaves no direction to normalize, so no contact is made.
        if (best - radius >= margin || best == 0f) return;
        normal.subVectors(v3, center).multiply(1f / best);
        // Example: radius 1 and a nearest point 0.6 away give separation -0.4, with the normal
        // from the centre towards that point.
        emit(v1.copy(normal).multiply(radius).add(center), v3, normal, best - radius);
    }

    /**
     * Whether the point, on the plane of face f, lies within the face.
     */
    private boolean inside(Hull hull, int f, Vector3 point) {
        int[] indices = hull.faces[f];
        for (int i = 0; i < indices.length; i++) {
            // The point is outside as soon as it lies beyond any side plane; a point on an edge
            // counts as inside.
            if (hull.sideNormal(f, i, v1).dot(v2.subVectors(point, hull.vertices[indices[i]])) > 0f) return false;
        }
        return true;
    }

    private static void closestOnSegment(Vector3 point, Vector3 a, Vector3 b, Vector3 target) {
        target.subVectors(b, a);
        float lengthSq = target.lengthSq();
        // t is the point's projection onto the segment as a fraction of its length, clamped to [0,
        // 1]; a zero-length segment gives its start. target serves as scratch, so it must not be
        // point or a.
        float t = lengthSq > 0f ? ((point.x - a.x) * target.x + (point.y - a.y) * target.y + (point.z - a.z) * target.z) / lengthSq : 0f;
        t = Math.max(0f, Math.min(1f, t));
        target.multiply(t).add(a);
    }

    /**
     * Separating axis test of two hulls; when they touch, the contacts come from clipping the
     * incident face by the reference face, or from the nearest points of two edges.
     */
    private void sat(Hull a, Hull b) {
        // Faces of the hull with fewer of them (a triangle's) are preferred, then the other's
        // faces, then edge pairs, each only when clearly better.
        boolean bFirst = b.axisFaces.length < a.axisFaces.length;
        // Example: with margin 0.02 the tolerance is 0.01, so after a face of the preferred hull
        // at -0.05, a face of the other hull at -0.045 does not replace it; in pass 0 any better
        // face wins.
        float best = -Float.MAX_VALUE, tolerance = margin * 0.5f;
        int type = 0, index = 0, edgeB = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 looks at the preferred hull's faces, pass 1 at the other hull's.
            boolean onA = (pass == 0) != bFirst;
            Hull reference = onA ? a : b, other = onA ? b : a;
            for (int f : reference.axisFaces) {
                Vector3 n = reference.normals[f];
                // How far the other hull's nearest vertex lies beyond this face's plane, negative
                // when they overlap.
                float separation = other.minDot(n) - reference.maxDot(n);
                // Any axis that separates by more than the margin proves the hulls apart and ends
                // the test.
                if (separation > margin) return;
                if (separation > best + (pass == 0 ? 0f : tolerance)) {
                    best = separation;
                    type = onA ? 1 : 2;
                    index = f;
                }
            }
        }
        for (int ea : a.axisEdges) {
            v0.subVectors(a.vertices[a.edges[ea + 1]], a.vertices[a.edges[ea]]);
            for (int eb : b.axisEdges) {
                v1.subVectors(b.vertices[b.edges[eb + 1]], b.vertices[b.edges[eb]]);
                axis.crossVectors(v0, v1);
                float lengthSq = axis.lengthSq();
                // Nearly parallel edges, with the sine of their angle under 0.001, give no usable
                // axis.
                if (lengthSq < 1e-6f * v0.lengthSq() * v1.lengthSq()) continue;
                axis.multiply(1f / (float) Math.sqrt(lengthSq));
                float separation = b.minDot(axis) - a.maxDot(axis);
                float reverse = a.minDot(axis) - b.maxDot(axis);
                // The axis is turned to point from a to b, taking the sign with the larger
                // separation.
                if (reverse > separation) {
                    separation = reverse;
                    axis.negate();
                }
                if (separation > margin) return;
                if (separation > best + tolerance) {
                    best = separation;
                    type = 3;
                    index = ea;
                    edgeB = eb;
                    // bestAxis is read later by edgeContact and furthestEdge.
                    bestAxis.copy(axis);
                }
            }
        }
        // type 1 means a's face is the reference, 2 b's face, and 3 an edge pair.
        if (type == 3) {
            edgeContact(a, b, index, edgeB);
        } else if (type == 1) {
            faceContact(a, index, b, false);
        } else {
            faceContact(b, index, a, true);
        }
    }

    /**
     * Clips the incident face of other by the reference face of reference.
     */
    private void faceContact(Hull reference, int face, Hull other, boolean referenceIsB) {
        Vector3 n = reference.normals[face];
        int incident = 0;
        float min = Float.MAX_VALUE;
        for (int f = 0; f < other.faces.length; f++) {
            // The incident face is the other hull's face most opposed to the reference normal.
            float d = other.normals[f].dot(n);
            if (d < min) {
                min = d;
                incident = f;
            }
        }
        int[] indices = other.faces[incident];
        int count = indices.length;
        // Room for four times the incident face's vertices; clip grows its output further when
        // needed.
        if (polygon.length < count * 3 * 4) {
            polygon = new float[count * 12];
            clipped = new float[count * 12];
        }
        for (int i = 0; i < count; i++) other.vertices[indices[i]].toArray(polygon, i * 3);
        int[] referenceIndices = reference.faces[face];
        // Each side plane of the reference face trims the incident polygon, stopping early once
        // nothing is left.
        for (int i = 0; i < referenceIndices.length && count > 0; i++) {
            reference.sideNormal(face, i, v0);
            count = clip(count, v0, v0.dot(reference.vertices[referenceIndices[i]]));
        }
        normal.copy(n);
        // Normals are emitted from a to b, so a reference face on b is reversed.
        if (referenceIsB) normal.negate();
        for (int i = 0; i < count; i++) {
            v1.fromArray(polygon, i * 3);
            float separation = n.dot(v1) - reference.offsets[face];
            // Clipped points further than the margin above the reference face are dropped; the
            // rest pair with their projection onto it.
            if (separation >= margin) continue;
            v2.copy(n).multiply(-separation).add(v1);
            // The projection lies on the reference hull and the clipped point on the incident
            // hull, so their order follows which hull is a.
            if (referenceIsB) emit(v1, v2, normal, separation);
            else emit(v2, v1, normal, separation);
        }
    }

    /**
     * Keeps the part of the polygon where sideNormal . p <= offset.
     *
     * @return The new vertex count.
     */
    private int clip(int count, Vector3 sideNormal, float offset) {
        if (clipped.length < count * 6) clipped = new float[count * 6];
        int out = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            // da and db are the signed distances of the edge's two ends past the plane.
            float da = sideNormal.x * polygon[i * 3] + sideNormal.y * polygon[i * 3 + 1] + sideNormal.z * polygon[i * 3 + 2] - offset;
            float db = sideNormal.x * polygon[j * 3] + sideNormal.y * polygon[j * 3 + 1] + sideNormal.z * polygon[j * 3 + 2] - offset;
            if (da <= 0f) {
                System.arraycopy(polygon, i * 3, clipped, out * 3, 3);
                out++;
            }
            if ((da <= 0f) != (db <= 0f)) {
                // Example: da -1 and db 1 give t 0.5, the midpoint of the edge.
                float t = da / (da - db);
                for (int k = 0; k < 3; k++) {
                    clipped[out * 3 + k] = polygon[i * 3 + k] + t * (polygon[j * 3 + k] - polygon[i * 3 + k]);
                }
                out++;
            }
        }
        // The output becomes polygon, and the old polygon is reused as the next output buffer.
        float[] swap = polygon;
        polygon = clipped;
        clipped = swap;
        return out;
    }

    /**
     * Nearest points of the edge of a along edge ea that lies furthest along bestAxis and the edge
     * of b along eb that lies furthest against it.
     */
    private void edgeContact(Hull a, Hull b, int ea, int eb) {
        // An axis edge stands for all edges parallel to it, so the edges actually facing each
        // other are looked up: a's parallel edge furthest along bestAxis and b's furthest against
        // it.
        int bestA = furthestEdge(a, ea, 1f), bestB = furthestEdge(b, eb, -1f);
        Vector3 p1 = a.vertices[a.edges[bestA]], q1 = a.vertices[a.edges[bestA + 1]];
        Vector3 p2 = b.vertices[b.edges[bestB]], q2 = b.vertices[b.edges[bestB + 1]];
        v0.subVectors(q1, p1);
        v1.subVectors(q2, p2);
        v2.subVectors(p1, p2);
        float aa = v0.dot(v0), e = v1.dot(v1), f = v1.dot(v2), c = v0.dot(v2), bb = v0.dot(v1);
        float denominator = aa * e - bb * bb;
        // Closest points of two segments, with s on a's edge and t on b's; when t leaves [0, 1] it
        // is clamped and s is recomputed for that end. Parallel segments, with a tiny denominator,
        // start from s = 0.
        float s = denominator > 1e-12f ? clamp01((bb * f - c * e) / denominator) : 0f;
        float t = (bb * s + f) / e;
        if (t < 0f) {
            t = 0f;
            s = clamp01(-c / aa);
        } else if (t > 1f) {
            t = 1f;
            s = clamp01((bb - c) / aa);
        }
        v2.copy(v0).multiply(s).add(p1);
        v3.copy(v1).multiply(t).add(p2);
        // Separation is measured along bestAxis, not as the straight distance between the points.
        float separation = bestAxis.dot(v0.subVectors(v3, v2));
        if (separation < margin) emit(v2, v3, bestAxis, separation);
    }

    private int furthestEdge(Hull hull, int edge, float sign) {
        v3.subVectors(hull.vertices[hull.edges[edge + 1]], hull.vertices[hull.edges[edge]]).normalize();
        int best = edge;
        float max = -Float.MAX_VALUE;
        for (int e = 0; e < hull.edges.length; e += 2) {
            Vector3 p = hull.vertices[hull.edges[e]], q = hull.vertices[hull.edges[e + 1]];
            v2.subVectors(q, p);
            float length = v2.length();
            // Only edges whose direction is within a cosine of 0.999 of the axis edge, either way,
            // compete.
            if (Math.abs(v2.dot(v3)) < 0.999f * length) continue;
            // p + q is twice the midpoint, which ranks edges the same as the midpoint would.
            float d = sign * (bestAxis.dot(p) + bestAxis.dot(q));
            if (d > max) {
                max = d;
                best = e;
            }
        }
        return best;
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Casts the segment from start to end against the body's shapes and stores the hit in result
     * when it is nearer than the one it holds.
     */
    public void raycast(Body body, Vector3 start, Vector3 end, RaycastHit<Body> result) {
        float length = start.distanceTo(end);
        // A zero-length segment has no direction and hits nothing.
        if (length == 0f) return;
        for (ShapeChild child : body.children) {
            child.position.transform(body.position, body.quaternion, positionA);
            quaternionA.copy(body.quaternion).multiply(child.quaternion);
            inverse.copy(quaternionA).inverse();
            // The ray is taken into the child's frame, so each shape is tested in its own local
            // space; origin and direction live in segment0 and segment1.
            Vector3 origin = segment0.subVectors(start, positionA).applyQuaternion(inverse);
            Vector3 direction = segment1.subVectors(end, start).multiply(1f / length).applyQuaternion(inverse);
            // Capping at result.distance accepts only a hit nearer than the one already stored, so
            // result.distance must start at least as large as the segment for a first hit to
            // count.
            float t = raycast(child.shape, origin, direction, Math.min(length, result.distance));
            if (t < 0f) continue;
            result.hasHit = true;
            result.object = body;
            result.distance = t;
            // normal was set in the shape's frame by the test that returned t, and is rotated back
            // to world space.
            result.normal.copy(normal).applyQuaternion(quaternionA);
            // t runs along the unit direction, so dividing by length turns it into a fraction of
            // the segment.
            result.point.subVectors(end, start).multiply(t / length).add(start);
        }
    }

    /**
     * A ray in the shape's space, origin outside the shape and direction of unit length.
     *
     * @return The distance of the hit below maxDistance, with normal set, or -1.
     */
    private float raycast(Shape shape, Vector3 origin, Vector3 direction, float maxDistance) {
        float best = -1f;
        if (shape instanceof SphereShape) {
            return raySphere(origin, direction, v0.setZero(), ((SphereShape) shape).radius, maxDistance);
        } else if (shape instanceof CapsuleShape) {
            CapsuleShape capsule = (CapsuleShape) shape;
            // h is the first cap point's height on the local y axis; the part between the caps is
            // tested as an infinite cylinder about y, kept only where |y| <= h.
            float r = capsule.radius, h = capsule.getCapPoint1(v3).y;
            best = raySphere(origin, direction, capsule.getCapPoint1(v3), r, maxDistance);
            // The second cap counts only if it is nearer than the first.
            float t = raySphere(origin, direction, capsule.getCapPoint2(v3), r, best >= 0f ? best : maxDistance);
            if (t >= 0f) best = t;
            float a = direction.x * direction.x + direction.z * direction.z;
            float b = origin.x * direction.x + origin.z * direction.z;
            float c = origin.x * origin.x + origin.z * origin.z - r * r;
            float discriminant = b * b - a * c;
            // c > 0 requires the origin outside the infinite cylinder, and a > 0 a direction not
            // along y; the smaller root is where the ray enters.
            if (a > 1e-12f && c > 0f && discriminant >= 0f) {
                t = (-b - (float) Math.sqrt(discriminant)) / a;
                float y = origin.y + direction.y * t;
                if (t >= 0f && t < (best >= 0f ? best : maxDistance) && Math.abs(y) <= h) {
                    best = t;
                    // The radial offset of the hit divided by the radius gives the unit normal.
                    normal.set(origin.x + direction.x * t, 0f, origin.z + direction.z * t).multiply(1f / r);
                }
            }
        } else if (shape instanceof PlaneShape) {
            // A plane is hit only from above, moving down; the distance to z = 0 is -origin.z /
            // direction.z. Example: origin z 2 and direction z -0.5 give 4.
            if (origin.z > 0f && direction.z < 0f && -origin.z / direction.z < maxDistance) {
                normal.set(0f, 0f, 1f);
                return -origin.z / direction.z;
            }
        } else if (shape instanceof TrimeshShape || shape instanceof HeightfieldShape) {
            localBox.makeEmpty();
            localBox.expand(origin);
            // The box spans the whole ray, so only triangles it could cross are gathered, into
            // slot 0.
            localBox.expand(v0.copy(direction).multiply(maxDistance).add(origin));
            int count = triangles(shape, localBox, 0);
            float[] buffer = triangles[0];
            for (int i = 0; i < count; i++) {
                float t = rayTriangle(origin, direction, buffer, i * 9, best >= 0f ? best : maxDistance);
                if (t >= 0f) best = t;
            }
        } else {
            Hull hull = hull(shape);
            // Clips the ray against each face plane: faces the ray enters raise enter, faces it
            // leaves lower exit, and an empty interval is a miss.
            float enter = 0f, exit = maxDistance;
            int face = -1;
            for (int f = 0; f < hull.faces.length; f++) {
                Vector3 n = hull.normals[f];
                float distance = n.dot(origin) - hull.offsets[f], denominator = n.dot(direction);
                if (denominator == 0f) {
                    // A ray parallel to a face plane while outside it never enters.
                    if (distance > 0f) return -1f;
                    continue;
                }
                float t = -distance / denominator;
                if (denominator < 0f) {
                    if (t > enter) {
                        enter = t;
                        face = f;
                    }
                } else if (t < exit) {
                    exit = t;
                }
                if (enter > exit) return -1f;
            }
            // No face is entered past the origin, so the origin was inside or the ray points away.
            if (face == -1) return -1f;
            normal.copy(hull.normals[face]);
            return enter;
        }
        return best;
    }

    private float raySphere(Vector3 origin, Vector3 direction, Vector3 center, float radius, float maxDistance) {
        v1.subVectors(origin, center);
        float b = v1.dot(direction), c = v1.lengthSq() - radius * radius;
        float discriminant = b * b - c;
        // An origin inside the sphere, or one moving away from it, gets no hit; a negative
        // discriminant means the line misses.
        if (c <= 0f || b > 0f || discriminant < 0f) return -1f;
        // The smaller root is the entry. Example: origin (0,0,5), direction (0,0,-1) and radius 1
        // give b -5, c 24, discriminant 1 and t 4.
        float t = -b - (float) Math.sqrt(discriminant);
        if (t >= maxDistance) return -1f;
        // The hit point minus the centre, over the radius, gives the unit normal.
        normal.copy(direction).multiply(t).add(v1).multiply(1f / radius);
        return t;
    }

    /**
     * Two-sided ray and triangle test; the normal faces the ray.
     */
    private float rayTriangle(Vector3 origin, Vector3 direction, float[] buffer, int offset, float maxDistance) {
        v0.fromArray(buffer, offset);
        v1.fromArray(buffer, offset + 3).sub(v0);
        v2.fromArray(buffer, offset + 6).sub(v0);
        v3.crossVectors(direction, v2);
        float determinant = v1.dot(v3);
        // A determinant near zero means the ray runs parallel to the triangle.
        if (Math.abs(determinant) < 1e-12f) return -1f;
        float inverseDeterminant = 1f / determinant;
        v0.subVectors(origin, v0);
        float u = v0.dot(v3) * inverseDeterminant;
        // u and v weight the second and third vertices; the hit lies in the triangle only when
        // both are non-negative and sum to at most one.
        if (u < 0f || u > 1f) return -1f;
        v3.crossVectors(v0, v1);
        float v = direction.dot(v3) * inverseDeterminant;
        if (v < 0f || u + v > 1f) return -1f;
        float t = v2.dot(v3) * inverseDeterminant;
        if (t < 0f || t >= maxDistance) return -1f;
        normal.crossVectors(v1, v2).normalize();
        // Turning the normal against the ray makes the test two-sided.
        if (normal.dot(direction) > 0f) normal.negate();
        return t;
    }
}
