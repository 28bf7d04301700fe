package com.pelmerio.bricks3dengine.ai;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.collision.GridIndex;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;
import java.util.List;

/**
 * Each calculate writes a steering force into output and returns it. The owning SteeringAgent sets
 * agent before the call.
 */
public abstract class SteeringBehavior {

    protected SteeringAgent agent;
    protected boolean enabled = true;

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public abstract Vector3 calculate(float deltaTime, Vector3 output);

    public static class SeekBehavior extends SteeringBehavior {

        private Vector3 target;

        public void setTarget(Vector3 value) {
            target = value;
        }

        public Vector3 calculate(float deltaTime, Vector3 output) {
            Vector3 desiredVelocity = Vector3Pool.get();
            // Desired velocity is full speed toward the target. Steering is its difference from
            // the current velocity.
            desiredVelocity.subVectors(target, agent.position).normalize();
            desiredVelocity.multiply(agent.maxSpeed);
            output.subVectors(desiredVelocity, agent.velocity);
            Vector3Pool.free(desiredVelocity);
            return output;
        }
    }

    public static class ArriveBehavior extends SteeringBehavior {

        private Vector3 target;
        private float deceleration = 3f;
        private float tolerance = .0001f;

        public void setTarget(Vector3 value) {
            target = value;
        }

        public void setDeceleration(float value) {
            deceleration = value;
        }

        public void setTolerance(float value) {
            tolerance = value;
        }

        public Vector3 calculate(float deltaTime, Vector3 output) {
            Vector3 desiredVelocity = Vector3Pool.get();
            desiredVelocity.subVectors(target, agent.position);
            float distance = desiredVelocity.length();
            if (distance > tolerance) {
                // Desired speed is distance / deceleration, capped at maxSpeed: at distance 6 with
                // deceleration 3, speed is 2. Within tolerance the desired velocity is zero, so
                // steering cancels the current velocity.
                desiredVelocity.multiply(Math.min(distance / deceleration, agent.maxSpeed) / distance);
            } else {
                desiredVelocity.setZero();
            }
            output.subVectors(desiredVelocity, agent.velocity);
            Vector3Pool.free(desiredVelocity);
            return output;
        }
    }

    public static class PursuitBehavior extends SteeringBehavior {

        private SteeringAgent evader;
        private float predictionFactor = 1f;
        private final SeekBehavior seekBehavior = new SeekBehavior();

        public void setPredictionFactor(float value) {
            predictionFactor = value;
        }

        public void setEvader(SteeringAgent value) {
            evader = value;
        }

        public Vector3 calculate(float deltaTime, Vector3 output) {
            Vector3 toEvader = Vector3Pool.get();
            Vector3 agentDirection = Vector3Pool.get();
            Vector3 evaderDirection = Vector3Pool.get();
            toEvader.subVectors(evader.position, agent.position);
            agent.getDirection(agentDirection);
            evader.getDirection(evaderDirection);
            boolean evaderInFront = toEvader.dot(agentDirection) > 0;
            // Head-on means the forward directions are within about 18 degrees of opposite (dot <
            // -0.95). An evader ahead and head-on is sought at its current position.
            boolean evaderIsFacing = agentDirection.dot(evaderDirection) < -.95f;
            Vector3Pool.free(agentDirection).free(evaderDirection);
            // The inner seek behavior is not owned by an agent, so it is bound on every call.
            seekBehavior.agent = agent;
            if (!evaderInFront || !evaderIsFacing) {
                // Look-ahead grows with distance and shrinks with combined speed. Distance 20,
                // maxSpeed 8 and evader speed 2 give 2, so the target is the evader's position
                // plus velocity × 2.
                float lookAheadTime = toEvader.length() / (agent.maxSpeed + evader.velocity.length()) * predictionFactor;
                Vector3 evaderDisplacement = Vector3Pool.get();
                Vector3 evaderPosition = Vector3Pool.get();
                evaderDisplacement.copy(evader.velocity).multiply(lookAheadTime);
                evaderPosition.addVectors(evader.position, evaderDisplacement);
                seekBehavior.setTarget(evaderPosition);
                seekBehavior.calculate(deltaTime, output);
                Vector3Pool.free(toEvader).free(evaderDisplacement).free(evaderPosition);
                return output;
            }
            Vector3Pool.free(toEvader);
            seekBehavior.setTarget(evader.position);
            return seekBehavior.calculate(deltaTime, output);
        }
    }

    public static class FollowPathBehavior extends SteeringBehavior {

        public final SeekBehavior seekBehavior;
        public final ArriveBehavior arriveBehavior;
        private List<Vector3> path;
        private float nextWaypointDistance;
        /**
         * Ranges from 0 to path.size(). path.size() means finished, so reads clamp the index.
         */
        private int currentPosition;

        public FollowPathBehavior() {
            seekBehavior = new SeekBehavior();
            arriveBehavior = new ArriveBehavior();
            path = new ArrayList<>();
            nextWaypointDistance = 1f;
            currentPosition = 0;
        }

        public void setNextWaypointDistance(float value) {
            nextWaypointDistance = value;
        }

        public void setPath(List<Vector3> value) {
            currentPosition = 0;
            // The list is kept by reference, and following restarts at the first waypoint.
            path = value;
        }

        public boolean isFinished() {
            // An empty path never counts as finished.
            return !path.isEmpty() && currentPosition >= path.size();
        }

        public Vector3 calculate(float deltaTime, Vector3 output) {
            if (path.isEmpty()) {
                // An empty path leaves output as given.
                return output;
            }
            Vector3 nextWaypoint = path.get(Math.min(currentPosition, path.size() - 1));
            // Advances at most one waypoint per call, once the agent is within
            // nextWaypointDistance.
            if (nextWaypoint.distanceToSq(agent.position) < nextWaypointDistance * nextWaypointDistance) {
                currentPosition = Math.min(currentPosition + 1, path.size());
            }
            int destinationWaypointIndex = path.size() - 1;
            // The last waypoint uses arrive rather than seek, so the agent slows down and stops
            // there.
            if (currentPosition == destinationWaypointIndex || isFinished()) {
                arriveBehavior.agent = agent;
                arriveBehavior.setTarget(path.get(destinationWaypointIndex));
                return arriveBehavior.calculate(deltaTime, output);
            }
            seekBehavior.agent = agent;
            seekBehavior.setTarget(path.get(currentPosition));
            return seekBehavior.calculate(deltaTime, output);
        }

    }

    public static class ObstacleAvoidanceBehavior extends SteeringBehavior {

        private final ArrayList<Sphere> result = new ArrayList<>();
        private GridIndex obstacles;
        private float brakingWeight;
        private float agentRadius;

        public ObstacleAvoidanceBehavior() {
            brakingWeight = 1.25f;
        }

        public void setObstacles(GridIndex obstacles) {
            this.obstacles = obstacles;
        }

        public void setBrakingWeight(float value) {
            brakingWeight = value;
        }

        public void setAgentRadius(float value) {
            agentRadius = value;
        }

        public Vector3 calculate(float deltaTime, Vector3 output) {
            if (obstacles == null) {
                return output;
            }
            // Detection length is five radii scaled by the speed fraction: radius 1 at half
            // maxSpeed gives 2.5. At zero speed the length is zero, so no obstacle passes the
            // range test.
            float maxDetectionLength = agentRadius * 5f;
            float dynamicLength = maxDetectionLength * (agent.velocity.length() / agent.maxSpeed);
            Vector3 localPos = Vector3Pool.get();
            Vector3 localInter = Vector3Pool.get();
            float nearestDistance = Float.MAX_VALUE;
            obstacles.query(agent.position, dynamicLength, result);
            for (Sphere sphere : result) {
                if (sphere.center.isAlmostEquals(agent.position) && Mathf.isAlmostEquals(agentRadius, sphere.radius)) {
                    // Is myself.
                    continue;
                }
                // In the agent's local frame, +Z is forward and x is sideways.
                Transform.worldPointToLocal(agent.position, agent.quaternion, sphere.center, localPos);
                // Only obstacles ahead, within detection length and laterally within the combined
                // radius count. The nearest intersection along forward decides the push.
                if (localPos.z > 0 && Math.abs(localPos.z) < dynamicLength) {
                    float combinedRadius = sphere.radius + agentRadius;
                    if (Math.abs(localPos.x) < combinedRadius) {
                        Vector3 intersection = Ray.intersectSphere(Vector3.zero, Vector3.forward, localPos, combinedRadius, localInter);
                        if (intersection != null && localInter.z < nearestDistance) {
                            nearestDistance = localInter.z;
                            // Push in opposite direction
                            output.x = sphere.radius - localPos.x;
                            output.z = sphere.radius - localPos.z;
                        }
                    }
                }
            }
            if (nearestDistance < Float.MAX_VALUE) {
                // Normalize, then scale by speed and braking
                float s = 1.0f / (float) Math.hypot(output.x, output.z);
                // A zero-length push gives an infinite s, so scaling and rotation are skipped.
                if (!Float.isInfinite(s)) {
                    // The sideways push is scaled by maxSpeed × (1 + closeness): length 2.5 and
                    // nearest 0.5 give 1.8. The forward part uses brakingWeight, and the result is
                    // rotated back to world space.
                    output.x = output.x * s * agent.maxSpeed * ((dynamicLength - nearestDistance) / dynamicLength + 1f);
                    output.z = output.z * s * agent.maxSpeed * brakingWeight;
                    output.applyQuaternion(agent.quaternion);
                }
            }
            // The query list is reused across calls, so it is emptied here.
            result.clear();
            Vector3Pool.free(localPos).free(localInter);
            return output;
        }

    }

    public static class WanderBehavior extends SteeringBehavior {

        private float distance;
        private float radius;
        private float angleChangeFactor;
        private float currentAngle;

        public WanderBehavior() {
            distance = 5f;
            radius = 1f;
            angleChangeFactor = 5f;
            // The starting angle is random in [-pi, pi].
            currentAngle = Mathf.randomFloat(-(float) Math.PI, (float) Math.PI);
        }

        public void setDistance(float value) {
            distance = value;
        }

        public void setAngleChangeFactor(float value) {
            angleChangeFactor = value;
        }

        public void setRadius(float value) {
            radius = value;
        }

        public Vector3 calculate(float deltaTime, Vector3 output) {
            // Points at a spot on a circle of the given radius, centred distance ahead along the
            // velocity in the XZ plane. That offset is returned directly as steering.
            output.copy(agent.velocity).normalize().multiply(distance);
            output.x += (float) (radius * Math.cos(currentAngle));
            output.z += (float) (radius * Math.sin(currentAngle));
            // The angle drifts by up to angleChangeFactor × deltaTime per call: 5 and 0.016 give
            // ±0.08.
            currentAngle += Mathf.randomFloat(-1, 1) * angleChangeFactor * deltaTime;
            return output;
        }

    }
}
