/*
 * Makes registered character pieces wander on their own. Pieces are registered first; `initAsync`
 * then starts a single worker thread that drains a locked task queue. The first queued task groups
 * nearby characters, builds a navmesh for each group from a ground plane and nearby static pieces,
 * and attaches a steering agent to each character standing on it. `update`, called every frame,
 * moves each agent through REST, IDLE, WALK and STOP, and queues path searches that the worker
 * answers through agent tags. `onCollision` halts walking agents, and `destroy` stops the worker
 * and resets the characters' poses.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.ai.SteeringBehavior;
import com.pelmerio.bricks3dengine.ai.navmesh.NavMesh;
import com.pelmerio.bricks3dengine.ai.navmesh.NavMeshGenerator;
import com.pelmerio.bricks3dengine.ai.navmesh.Region;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.recast.Recast;
import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AIManager {
    /**
     * Its `activity.objects` supply the scene pieces that navmesh geometry is built from.
     */
    private final CharacterControl characterControl;
    /**
     * Read only by `createGroups`, so pieces added after `initAsync` queues `init` may get no
     * agent.
     */
    private final ArrayList<PieceView> characterPieces = new ArrayList<>();
    // Filled on the worker by init and read by update on the render thread.
    private final List<Group> groups = Collections.synchronizedList(new ArrayList<>());

    /**
     * Scratch vector reused by `update`.
     */
    private final Vector3 offset = new Vector3();
    private ExecutorService executor;
    /**
     * Guarded by its own lock. `executeAsync` adds to it and the worker drains it.
     */
    private final ArrayDeque<Runnable> taskQueue = new ArrayDeque<>();
    /**
     * Volatile so that the worker loop sees `destroy` setting it to false.
     */
    private volatile boolean running = false;

    public AIManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    /**
     * Runs on the worker. It plans from a point `offsetY` above the agent in its own frame to a
     * random point in a random region of the group's navmesh. The result is reported through the
     * `loadPath` and `canWalk` tags.
     */
    private void loadPath(SteeringAgent agent) {
        float offsetY = (float) agent.getTag("offsetY");
        Vector3 from = new Vector3(0, offsetY, 0).transform(agent.position, agent.quaternion);
        Group group = (Group) agent.getTag("group");
        Vector3 toRegionPoint = group.navMesh.randomRegion().randomPoint();
        List<Vector3> path = group.navMesh.findPath(from, toRegionPoint);

        // A new path is requested again unless a long enough one was found
        boolean loadPath = true;
        boolean canWalk = false;

        if (!path.isEmpty()) {
            // Shift the path points from the navmesh surface back to the agent's origin
            for (int i = 0; i < path.size(); i++) {
                Vector3 point = path.get(i).clone();
                point.y -= offsetY;
                path.set(i, point);
            }

            // The threshold is checked against the square root of the summed squared segment
            // lengths. Two segments of 60 give sqrt(7200) ≈ 84.9 and the path is rejected, while
            // one segment of 100 is accepted.
            float pathSize = 0;

            for (int i = 1; i < path.size(); i++) {
                pathSize += path.get(i - 1).distanceToSq(path.get(i));
            }

            if (Math.sqrt(pathSize) >= 100) {
                agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class).setPath(path);
                loadPath = false;
                canWalk = true;
            }
        }

        // With `loadPath` still true, the next IDLE frame queues another search.
        agent.setTag("loadPath", loadPath);
        agent.setTag("canWalk", canWalk);
    }

    /**
     * If neither ground nor any piece triangles are found, `navMesh` stays null and `init` drops
     * the group.
     */
    private void createNavMeshForGroup(Group group) {
        Box3 boundingBox = new Box3();
        FloatList vertices = new FloatList();
        Triangle triangle = new Triangle();

        // A ground plane is added only when the group box reaches down to y ≤ 1. It covers the
        // box's x/z footprint at y = 0, is laid flat, and is made non-indexed so it matches the
        // flat triangle list built from pieces.
        if (group.boundingBox.min.y <= 1.0f) {
            Vector3 groundPosition = group.boundingBox.getCenter();
            Vector3 groundSize = group.boundingBox.getSize();
            Geometry planeGeometry = new PlaneGeometry(groundSize.x, groundSize.z).rotateX((float) -Math.PI / 2).toNonIndexed();
            planeGeometry.translate(groundPosition.x, 0, groundPosition.z);
            vertices.addAll(planeGeometry.vertices.array());
        }

        for (Object3D child : this.characterControl.activity.objects) {
            if (!PieceHelper.isPiece(child)) continue;

            PieceView pieceView = (PieceView) child.getTag();

            // Characters and dynamic pieces can move, so they are kept out of the walkable
            // geometry.
            if (pieceView.piece instanceof CharacterPiece) continue;
            if (pieceView.isDynamic()) continue;

            pieceView.computeBoundingBox(boundingBox);

            if (group.boundingBox.intersects(boundingBox)) {
                // The matrix is refreshed so triangles go to world space at the mesh's current
                // transform.
                pieceView.colliderMesh.updateMatrix();
                Geometry geometry = pieceView.colliderMesh.getGeometry();

                for (int i : geometry) {
                    geometry.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
                    triangle.applyMatrix4(pieceView.colliderMesh.matrix);
                    vertices.addAll(
                            triangle.vA.x, triangle.vA.y, triangle.vA.z,
                            triangle.vB.x, triangle.vB.y, triangle.vB.z,
                            triangle.vC.x, triangle.vC.y, triangle.vC.z
                    );
                }
            }
        }

        if (vertices.isEmpty()) return;

        // Sizes are in world units: cells of 16, agents 160 tall with radius 40 and a climb of 16,
        // and slopes up to 45.
        RecastConfig.Builder configBuilder = new RecastConfig.Builder();
        configBuilder.partitionType = Recast.PartitionType.MONOTONE;
        configBuilder.cellSize = 16;
        configBuilder.cellHeight = 16;
        configBuilder.agentHeight = 160;
        configBuilder.agentRadius = 40;
        configBuilder.agentMaxClimb = 16;
        configBuilder.agentMaxSlope = 45;
        RecastConfig config = configBuilder.build();

        group.navMesh = NavMeshGenerator.generate(vertices.toArray(), config);
    }

    /**
     * Groups are made greedily. A character joins the first group whose box contains its position;
     * otherwise it starts a 4096×2048×4096 box set from its position. Boxes never grow, so the
     * result depends on registration order.
     */
    private ArrayList<Group> createGroups() {
        ArrayList<Group> groups = new ArrayList<>();

        for (PieceView pieceView : this.characterPieces) {
            boolean createNewGroup = true;

            for (Group group : groups) {
                if (group.boundingBox.contains(pieceView.colliderMesh.position)) {
                    group.characterPieces.add(pieceView);
                    createNewGroup = false;
                    break;
                }
            }

            if (createNewGroup) {
                Group newGroup = new Group();
                // 64 * 64 = 4096 across and 32 * 64 = 2048 high.
                newGroup.boundingBox.setFromPointAndSize(pieceView.colliderMesh.position, 64 * 64, 32 * 64, 64 * 64);
                newGroup.characterPieces.add(pieceView);
                groups.add(newGroup);
            }
        }

        return groups;
    }

    /**
     * Runs on the worker. A group is published to `groups` only after every remaining piece has an
     * agent, so `update` never sees a piece without one.
     */
    private void init() {
        ArrayList<Group> groups = this.createGroups();

        for (Group group : groups) {
            this.createNavMeshForGroup(group);

            if (group.navMesh == null) continue;

            // Iterating backward lets `remove(i)` drop characters off the navmesh without skipping
            // the next one.
            for (int i = group.characterPieces.size() - 1; i >= 0; i--) {
                PieceView pieceView = group.characterPieces.get(i);

                if (group.navMesh.getRegionForPoint(pieceView.colliderMesh.position) == null) {
                    group.characterPieces.remove(i);
                } else {
                    CharacterPiece characterPiece = (CharacterPiece) pieceView.piece;
                    SteeringAgent agent = new SteeringAgent(pieceView.body);
                    // Walking speed is 35% of the maximum derived from the character's move speed.
                    agent.setMaxSpeed(Transform.calculateMaxSpeed(characterPiece.getMoveSpeed(), 0.999f) * 0.35f);
                    agent.setRotationAxis(Vector3.up);
                    // This is the height offset between the agent's origin and the navmesh
                    // surface. A height of 160 gives -80 + 32 = -48.
                    agent.setTag("offsetY", -pieceView.height * 0.5f + 32f);

                    SteeringBehavior.FollowPathBehavior behavior = new SteeringBehavior.FollowPathBehavior();
                    behavior.setNextWaypointDistance(32f);
                    agent.addBehavior(behavior);

                    agent.setTag("group", group);
                    // REST with no `restTime` reads 0, so the first `update` moves the agent
                    // straight to IDLE.
                    agent.setTag("state", State.REST);
                    pieceView.setAttribute("agent", agent);
                }
            }

            this.groups.add(group);
        }
    }

    /**
     * Tasks run only once the worker is running, in the order they were queued.
     */
    private void executeAsync(Runnable runnable) {
        synchronized (this.taskQueue) {
            this.taskQueue.add(runnable);
        }
    }

    /**
     * `init` is queued before the worker starts, so it is the first task run. Nothing starts when
     * no characters are registered.
     */
    public void initAsync() {
        if (this.characterPieces.isEmpty()) return;
        this.executeAsync(this::init);
        this.running = true;
        this.executor = Executors.newSingleThreadExecutor();
        this.executor.execute(() -> {
            while (this.running) {
                try {
                    // Tasks run while the queue lock is held, so `executeAsync` from the render
                    // thread waits while `init` or a path search runs.
                    synchronized (this.taskQueue) {
                        while (!this.taskQueue.isEmpty()) {
                            this.taskQueue.poll().run();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called each frame. Groups with no navmesh were never added, so `group.navMesh` is non-null
     * here.
     */
    public void update(float elapsedTime) {
        if (this.groups.isEmpty()) return;
        for (int i = this.groups.size() - 1; i >= 0; i--) {
            Group group = this.groups.get(i);

            for (PieceView pieceView : group.characterPieces) {
                SteeringAgent agent = (SteeringAgent) pieceView.getAttribute("agent");

                State state = (State) agent.getTag("state");
                SkinnedMesh viewMesh = (SkinnedMesh) pieceView.viewMesh;

                switch (state) {
                    case IDLE: {
                        boolean loadPath = (boolean) agent.getTag("loadPath", false);

                        if (loadPath) {
                            // The flags are cleared before queueing so that only one search is
                            // queued. The agent then waits in IDLE until the worker sets `canWalk`
                            // or `loadPath`.
                            agent.setTag("loadPath", false);
                            agent.setTag("canWalk", false);
                            this.executeAsync(() -> this.loadPath(agent));
                        } else {
                            boolean canWalk = (boolean) agent.getTag("canWalk", false);
                            if (canWalk) {
                                agent.setTag("state", State.WALK);
                            }
                        }
                        break;
                    }
                    case WALK: {
                        agent.update(elapsedTime);

                        // The agent is clamped onto the navmesh at its surface point, then moved
                        // down by that point's distance from the region plane, so it follows the
                        // surface height.
                        this.offset.set(0, (float) agent.getTag("offsetY"), 0).transform(agent.position, agent.quaternion);
                        group.navMesh.clampPosition(offset, agent.position);

                        Region region = group.navMesh.getRegionForPoint(agent.position);

                        if (region != null) {
                            agent.position.y -= region.plane.distanceToPoint(this.offset);
                        }

                        pieceView.colliderMesh.position.copy(agent.position);
                        pieceView.colliderMesh.quaternion.copy(agent.quaternion);
                        pieceView.updateViewMeshTransform();

                        Animation walkAnimation = viewMesh.animationSet.get("walk");
                        // Walk blend follows speed, so moving at half of maximum speed gives a
                        // weight of 0.5.
                        walkAnimation.setWeight(agent.velocity.length() / agent.getMaxSpeed());

                        if (!walkAnimation.isPlaying()) {
                            walkAnimation.play();
                        }

                        boolean finished = agent.getBehaviorByClass(SteeringBehavior.FollowPathBehavior.class).isFinished();

                        if (finished) {
                            agent.setTag("state", State.STOP);
                        }

                        break;
                    }
                    case STOP: {
                        agent.velocity.setZero();
                        viewMesh.animationSet.fadeOut(viewMesh.animationSet.get("walk"), 0.3f);
                        // Rest lasts 1 to 8 seconds of `elapsedRealtime` milliseconds.
                        agent.setTag("restTime", SystemClock.elapsedRealtime() + Mathf.randomInt(1000, 8000));
                        agent.setTag("state", State.REST);
                        break;
                    }
                    case REST: {
                        // A missing `restTime` defaults to 0, which has always passed.
                        long restTime = (long) agent.getTag("restTime", (long) 0);

                        if (SystemClock.elapsedRealtime() > restTime) {
                            agent.setTag("restTime", null);
                            agent.setTag("loadPath", true);
                            agent.setTag("state", State.IDLE);
                        }

                        break;
                    }
                }

                // The animation set advances in every state so that STOP's 0.3-second fade-out can
                // finish.
                viewMesh.animationSet.update(elapsedTime);
            }
        }
    }

    /**
     * `shutdownNow` also interrupts the worker, and queued tasks that have not run are dropped.
     * Every grouped character is posed idle and loses its agent.
     */
    public void destroy() {
        if (this.executor != null) {
            this.running = false;
            if (!this.executor.isShutdown()) {
                this.executor.shutdownNow();
            }
            this.executor = null;
        }

        for (int i = this.groups.size() - 1; i >= 0; i--) {
            Group group = this.groups.get(i);
            for (PieceView pieceView : group.characterPieces) {
                ((SkinnedMesh) pieceView.viewMesh).pose("idle");
                pieceView.removeAttribute("agent");
            }
        }
    }

    public void addCharacterPiece(PieceView pieceView) {
        this.characterPieces.add(pieceView);
    }

    /**
     * Either body can be a character. A walking agent only stops if it is moving faster than 10.
     */
    protected void onCollision(Body a, Body b) {
        boolean aCharacter = a.getTag() instanceof PieceView && ((PieceView) a.getTag()).piece instanceof CharacterPiece;
        boolean bCharacter = b.getTag() instanceof PieceView && ((PieceView) b.getTag()).piece instanceof CharacterPiece;

        if (aCharacter) {
            SteeringAgent agent = (SteeringAgent) ((PieceView) a.getTag()).getAttribute("agent");

            if (agent != null && agent.velocity.length() > 10 && (State) agent.getTag("state") == State.WALK) {
                agent.setTag("state", State.STOP);
            }
        }

        if (bCharacter) {
            SteeringAgent agent = (SteeringAgent) ((PieceView) b.getTag()).getAttribute("agent");

            if (agent != null && agent.velocity.length() > 10 && (State) agent.getTag("state") == State.WALK) {
                agent.setTag("state", State.STOP);
            }
        }
    }

    private enum State {
        IDLE, WALK, STOP, REST
    }

    /**
     * Characters that share one box and one navmesh. `navMesh` is null until
     * `createNavMeshForGroup` finds geometry.
     */
    private static class Group {
        private final Box3 boundingBox = new Box3();
        private final ArrayList<PieceView> characterPieces = new ArrayList<>();
        private NavMesh navMesh;
    }
}
