/*
 * Projected Gauss-Seidel solver for one step's constraints. Calls run addAllConstraints, preSolve,
 * solve, then postSolve; postSolve empties the list, so constraints must be added again each step.
 * preSolve predicts velocities with external forces to set up each row and warm start. solve
 * repeatedly corrects the bodies' solve velocities one row at a time while keeping each row's
 * accumulated impulse within its bounds, and postSolve reports contact impulses and adds those
 * corrections to the real body velocities.
 */
package com.pelmerio.bricks3dphysics.solver;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.constraints.ConstraintRow;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;

public class PGSSolver {

    private final World world;
    private final ArrayList<Constraint> constraints = new ArrayList<>();

    /**
     * Full passes over all rows per step; zero leaves the solve velocities unchanged.
     */
    private int maxIterations = 10;
    private float warmStartingFactor = 0.65f;

    public PGSSolver(World world) {
        this.world = world;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public void setMaxIterations(int maxIterations) {
        this.maxIterations = maxIterations;
    }

    public float getWarmStartingFactor() {
        return warmStartingFactor;
    }

    public void setWarmStartingFactor(float warmStartingFactor) {
        this.warmStartingFactor = warmStartingFactor;
    }

    /**
     * Adding the same constraint twice makes it solve twice per pass.
     */
    public void addAllConstraints(ArrayList<? extends Constraint> constraints) {
        this.constraints.addAll(constraints);
    }

    public void preSolve(float deltaTime) {
        // Pooled scratch vectors reused for every constraint and returned at the end.
        Vector3 velocityA = Vector3Pool.get();
        Vector3 angularVelocityA = Vector3Pool.get();
        Vector3 velocityB = Vector3Pool.get();
        Vector3 angularVelocityB = Vector3Pool.get();

        for (Constraint constraint : constraints) {
            constraint.update(deltaTime);
            // Copies keep the real body velocities untouched; the predicted values only feed row
            // setup.
            velocityA.copy(constraint.bodyA.linearVelocity);
            angularVelocityA.copy(constraint.bodyA.angularVelocity);
            velocityB.copy(constraint.bodyB.linearVelocity);
            angularVelocityB.copy(constraint.bodyB.angularVelocity);

            // Only dynamic bodies get velocity += invMass * deltaTime * force; with invMass 0.5,
            // deltaTime 0.02 and force (0, -10, 0) that adds -0.1 on Y.
            if (constraint.bodyA.getType() == Body.Type.DYNAMIC) {
                velocityA.multiplyAdd(constraint.bodyA.solveProperties.invMass * deltaTime, constraint.bodyA.getForce());
                Matrix3.integrate(constraint.bodyA.solveProperties.invInertiaWorld, deltaTime, constraint.bodyA.getTorque(), angularVelocityA);
            }
            if (constraint.bodyB.getType() == Body.Type.DYNAMIC) {
                velocityB.multiplyAdd(constraint.bodyB.solveProperties.invMass * deltaTime, constraint.bodyB.getForce());
                Matrix3.integrate(constraint.bodyB.solveProperties.invInertiaWorld, deltaTime, constraint.bodyB.getTorque(), angularVelocityB);
            }

            for (ConstraintRow row : constraint.rows) {
                if (!row.enabled) {
                    continue;
                }
                row.update(constraint, velocityA, angularVelocityA, velocityB, angularVelocityB);
            }

            // Warm starting follows row setup so it uses this step's rows.
            constraint.warmStart(warmStartingFactor);
        }

        Vector3Pool.free(velocityA).free(angularVelocityA)
                .free(velocityB).free(angularVelocityB);
    }

    public void solve() {
        for (int i = 0; i < maxIterations; i++) {
            for (Constraint constraint : constraints) {
                for (ConstraintRow row : constraint.rows) {
                    if (!row.enabled) {
                        continue;
                    }
                    float deltaImpulse;
                    // Relative velocity along the row's Jacobian, read from the solve velocities
                    // that earlier rows in this pass have already changed.
                    float dVelocity = row.linearAxisJA.dot(constraint.bodyA.solveProperties.linearVelocity)
                            + row.linearAxisJB.dot(constraint.bodyB.solveProperties.linearVelocity)
                            + row.angularAxisJA.dot(constraint.bodyA.solveProperties.angularVelocity)
                            + row.angularAxisJB.dot(constraint.bodyB.solveProperties.angularVelocity);
                    // Candidate impulse from the row's target term minus the scaled current
                    // velocity error.
                    dVelocity = row.rhs - dVelocity * row.invJD;
                    // Bounds apply to the accumulated total, not the step: with total 2, candidate
                    // -3 and minimum 0, the step is -2 and the total ends at 0.
                    if ((row.totalImpulse + dVelocity) < row.minImpulse) {
                        deltaImpulse = row.minImpulse - row.totalImpulse;
                    } else if ((row.totalImpulse + dVelocity) > row.maxImpulse) {
                        deltaImpulse = row.maxImpulse - row.totalImpulse;
                    } else {
                        deltaImpulse = dVelocity;
                    }
                    row.totalImpulse += deltaImpulse;

                    // The precomputed inverse-mass terms turn the impulse into velocity changes at
                    // once, so the next row sees them.
                    constraint.bodyA.solveProperties.linearVelocity.multiplyAdd(deltaImpulse, row.iMJlA);
                    constraint.bodyB.solveProperties.linearVelocity.multiplyAdd(deltaImpulse, row.iMJlB);
                    constraint.bodyA.solveProperties.angularVelocity.multiplyAdd(deltaImpulse, row.iMJaA);
                    constraint.bodyB.solveProperties.angularVelocity.multiplyAdd(deltaImpulse, row.iMJaB);

                    constraint.onAfterIterate(row);
                }
            }
        }

    }

    public void postSolve() {
        // Without contact listeners this block is skipped and the new contacts keep their
        // constraint lists.
        if (world.eventListeners.has(EventListeners.OnContactListener.class)) {
            ArrayList<EventListeners.OnContactListener> listeners = world.eventListeners.get(EventListeners.OnContactListener.class);

            TupleDictionary<ContactDetails> contacts = world.narrowphase.getNewContacts();
            for (int i = 0, il = contacts.size(); i < il; i++) {
                ContactDetails c = contacts.valueAt(i);

                for (ContactConstraint constraint : c.contactConstraints) {
                    // The reported impulse is the absolute accumulated impulse of each contact's
                    // first row.
                    float impulse = Math.abs(constraint.rows.get(0).totalImpulse);

                    // Listeners are called from the last registered to the first.
                    for (int j = listeners.size() - 1; j >= 0; j--) {
                        listeners.get(j).onPostSolve(c, constraint, impulse);
                    }
                }
                c.contactConstraints.clear();
            }
        }

        // Solve velocities are added as corrections for dynamic bodies only; this method does not
        // reset them.
        for (Body body : world.getBodies()) {
            if (body.getType() == Body.Type.DYNAMIC) {
                body.linearVelocity.add(body.solveProperties.linearVelocity);
                body.angularVelocity.add(body.solveProperties.angularVelocity);
            }
        }

        // Emptied so the next step starts with no constraints.
        constraints.clear();
    }
}
