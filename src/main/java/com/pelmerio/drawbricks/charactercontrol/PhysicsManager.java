/*
 * Owns the physics World for character control. It sets gravity in scaled units, creates the
 * player's character body, an optional terrain heightfield, a ground plane and five boundary walls
 * with fading meshes. createBody turns scene objects into bodies, and update steps the world,
 * copies dynamic bodies onto their meshes and erases pieces queued by destroyPiece once their
 * timer passes or their body sleeps. destroy releases the boundary resources and erases anything
 * still queued, and these methods share dynamicPieces, destroyedPieces and elapsedTime.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CameraFadeMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.CharacterBody;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PlaneShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import java.util.ArrayList;

public class PhysicsManager {
    public final World world = new World();
    public final static short SCALE = 64;
    public final static float INV_SCALE = 1f / SCALE;
    /**
     * Downward gravity of 10 times SCALE, so -640.
     */
    public final static short GRAVITY = (short) (10 * -SCALE);
    public final ArrayList<PieceView> dynamicPieces = new ArrayList<>();

    private final MainActivity activity;
    private final ArrayAssoc<Shape> cachedShapes = new ArrayAssoc<>();
    private final ArrayList<PieceView> destroyedPieces = new ArrayList<>(0);
    /**
     * One slot for each of the five directions used in createWorldBoundary: left, right, back,
     * forward and up.
     */
    private final Body[] boundaryBodies = new Body[5];
    private final Mesh[] boundaryMeshes = new Mesh[5];
    private Body groundBody;
    private float elapsedTime;
    private PlaneGeometry boundaryGeometry;
    private CameraFadeMaterial boundaryMaterial;

    public PhysicsManager(MainActivity mainActivity) {
        activity = mainActivity;

        world.setSleepSpeedLimit(6);
        world.setGravity(0, GRAVITY, 0);

        world.broadphase.tree.setFattenFactor(8);

        // The activity must already hold its controllable character and visual grid, because both
        // are read here and in createWorldBoundary.
        ControllableCharacter characterObj = activity.getControllableCharacter();
        createWorldBoundary();

        CharacterBody characterBody = new CharacterBody();

        characterBody.setMass(characterObj.pieceView.colliderShape.mass);

        for (Shape shape : characterObj.pieceView.colliderShape.shapes) {
            characterBody.addShape(shape);
        }

        characterBody.setVisualObject(characterObj.pieceView.colliderMesh);
        characterBody.setJumpSpeed(characterObj.piece.getJumpSpeed());
        // Terminal fall speed is -40 times SCALE, so -2560.
        characterBody.setFallSpeed(SCALE * -40);
        world.addBody(characterBody);
        characterObj.pieceView.body = characterBody;

        if (activity.hasTerrain()) {
            TerrainManager terrainManager = activity.getTerrainManager();
            HeightfieldShape groundShape = new HeightfieldShape(terrainManager.getHeightMapAsFloatArray(),
                    terrainManager.getElementSize());
            // This local variable shadows the groundBody field, so the field keeps the boundary
            // floor while the heightfield body goes to the terrain manager.
            Body groundBody = new Body();
            groundBody.addShape(groundShape);

            terrainManager.setBody(groundBody);
            world.addBody(groundBody);
        }
    }

    protected void createBody(Object3D object) {
        PieceView pieceView = (PieceView) object.getTag();

        // Pieces without a collider get no body, and their pieceView.body is left unchanged.
        if (pieceView.colliderShape.type == Piece.ColliderType.NONE) {
            return;
        }

        Body body;
        boolean isCharacter = pieceView.piece instanceof CharacterPiece;

        body = new Body();

        // Vehicle pieces, static pieces and characters are placed at the object's current pose. Of
        // these, only characters and door-mode pieces become kinematic; the rest keep a new Body's
        // default type.
        if (pieceView.isVehiclePiece() || !pieceView.isDynamic() || isCharacter) {
            if (isCharacter || pieceView.piece.getInteractionMode() == Interaction.Mode.DOOR) {
                body.setType(Body.Type.KINEMATIC);
            }

            body.position.copy(object.position);
            body.quaternion.copy(object.quaternion);
        } else {
            // Dynamic bodies drive their object's transform, and registering them in dynamicPieces
            // lets update copy that transform to the view mesh each step.
            body.setType(Body.Type.DYNAMIC);
            body.setMass(pieceView.colliderShape.mass);
            body.setVisualObject(object);
            body.setAllowSleep(true);
            dynamicPieces.add(pieceView);
        }

        body.setTag(pieceView);

        for (Shape shape : pieceView.colliderShape.shapes) {
            body.addShape(shape);
        }

        pieceView.body = body;
        world.addBody(body);
    }

    private void createWorldBoundary() {
        PlaneShape groundShape = new PlaneShape();
        VisualGrid visualGrid = activity.getVisualGrid();

        if (!activity.hasTerrain()) {
            // Without terrain, the grid is expanded with a zero-size box at a far point, so the
            // boundary derived from its size becomes large.
            Vector3 max = new Vector3(32768);
            visualGrid.expand(new Box3(max, max));
        }

        float size = visualGrid.getSize();
        // Twice the grid size, so each wall spans from -size to +size across its face.
        boundaryGeometry = new PlaneGeometry(size * 2, size * 2, 8, 8);

        Texture texture = DataTexture.createStripeTexture(12, 192, 0xff000000, 0xffffffff, true);
        texture.setFlipY(false);
        texture.setWrapMode(WrapMode.REPEAT);
        texture.setFilter(Filter.NEAREST);
        // Scales the stripes with the plane; a size of 1024 gives a scale of 4.
        texture.scale.set(size / 256);

        GLRenderer renderer = activity.getRenderer();
        boundaryMaterial = new CameraFadeMaterial();
        // The fade distance matches the cull distance of frustum index 2, the same index the wall
        // meshes use below.
        boundaryMaterial.setMaxDistance(renderer.getFrustumAt(2).getCullDistance());
        boundaryMaterial.setTexture(texture);
        boundaryMaterial.setOpacity(0.1f);
        boundaryMaterial.setFog(true);

        groundBody = new Body();
        groundBody.setMass(0);
        groundBody.addShape(groundShape);

        if (activity.hasTerrain()) {
            // The floor lies at the terrain's lowest point, under the heightfield and around it.
            groundBody.position.y = Float.MAX_VALUE;
            for (float height : activity.getTerrainManager().getHeightMapAsFloatArray()) {
                groundBody.position.y = Math.min(groundBody.position.y, height);
            }
        }

        groundBody.quaternion.rotateX((float) -Math.PI / 2);
        world.addBody(groundBody);

        Vector3[] positions = new Vector3[]{
                Vector3.left, Vector3.right, Vector3.back, Vector3.forward, Vector3.up
        };
        Scene scene = activity.getScene();

        for (int i = 0; i < 5; i++) {
            Mesh mesh = new Mesh(boundaryGeometry, boundaryMaterial);
            // Each wall looks along the negated direction, so it faces back toward the origin.
            mesh.quaternion.lookAt(positions[i].clone().negate());
            // Side walls sit size units out along their direction, for example 1000 units along
            // Vector3.right for a size of 1000, while the ceiling is fixed at 50000.
            mesh.position.copy(positions[i]).multiply(positions[i] != Vector3.up ? size : 50000);
            mesh.setFrustumCulling(Object3D.FrustumCulling.BOUNDING_BOX);
            mesh.setRenderOrder(1);
            mesh.setCullDistanceIndex(2);
            boundaryMeshes[i] = mesh;
            scene.addChild(mesh);

            Body body = new Body();
            body.setMass(0);
            // One PlaneShape instance is shared by the floor and all five walls.
            body.addShape(groundShape);
            body.setVisualObject(boundaryMeshes[i]);
            boundaryBodies[i] = body;
            world.addBody(body);
        }
    }

    public void destroy() {
        // The boundary texture and geometry are destroyed first, and every piece still waiting in
        // the queue is then erased immediately instead of waiting for its timer.
        boundaryMaterial.getTexture().onDestroy();
        boundaryGeometry.onDestroy();

        EraserTool eraserTool = (EraserTool) activity.tools.get("eraser");
        for (PieceView pieceView : destroyedPieces) {
            eraserTool.erase(pieceView);
        }
        if (activity.hasTerrain()) {
            activity.getTerrainManager().setBody(null);
        }
        dynamicPieces.clear();
        destroyedPieces.clear();

        for (Mesh boundaryMesh : boundaryMeshes) {
            boundaryMesh.remove();
        }
        boundaryMaterial = null;
        boundaryGeometry = null;
    }

    public void update(float delta) {
        world.step(delta);

        // Runs after the step so that meshes show this frame's simulated poses.
        for (PieceView pieceView : dynamicPieces) {
            pieceView.updateViewMeshTransform();
        }

        // Iterating backward lets remove(i) run without skipping the next element.
        for (int i = destroyedPieces.size() - 1; i >= 0; i--) {
            PieceView pieceView = destroyedPieces.get(i);
            float timeToDestroy = (float) pieceView.getAttribute("timeToDestroy");

            // A positive value is an absolute deadline on the elapsedTime clock, and zero waits
            // until the body sleeps. elapsedTime grows only after this check, so a deadline is
            // compared against the time before this frame's delta.
            if (timeToDestroy > 0 && elapsedTime >= timeToDestroy ||
                    timeToDestroy == 0 && pieceView.body.isSleeping()) {
                ((EraserTool) activity.tools.get("eraser")).erase(pieceView);
                destroyedPieces.remove(i);
            }
        }

        elapsedTime += delta;
    }

    public Body getGroundBody() {
        return groundBody;
    }

    public Body[] getBoundaryBodies() {
        return boundaryBodies;
    }

    public void destroyPiece(PieceView pieceView, int time) {
        if (pieceView.isDestroyed()) {
            return;
        }

        // Non-dynamic bodies are erased at once; dynamic ones are queued so they can keep falling
        // or settling first.
        if (pieceView.body.getType() != Body.Type.DYNAMIC) {
            ((EraserTool) activity.tools.get("eraser")).erase(pieceView);
        } else {
            // Converts the relative delay to a deadline; for example, elapsedTime 12.5 and time 3
            // give 15.5.
            pieceView.setAttribute("timeToDestroy", time > 0 ? elapsedTime + time : 0f);

            if (pieceView.isVehiclePiece()) {
                String buildingID = pieceView.getAttribute("buildingID").toString();
                ControllableVehicle building = activity.getControllableVehicleById(buildingID);

                if (building != null && !activity.isVehicleCreatorMode()) {
                    building.removePiece(pieceView);
                }

                pieceView.removeAttribute("buildingID");
            }

            // Waking the body keeps a zero-delay piece that was already asleep from being erased
            // before it moves.
            pieceView.body.setSleeping(false);
            destroyedPieces.add(pieceView);
        }
    }

    public void convertStaticBodyToDynamic(Body body, Vector3 localHitPoint, Vector3 ray, float impForce) {
        if (body.getTag() instanceof PieceView && body.getType() == Body.Type.STATIC) {
            PieceView pieceView = (PieceView) body.getTag();
            if (pieceView.piece.isCanConvertToDynamic()) {
                // The body is taken out of the world before its type and mass change, and it is
                // added back at the end.
                world.removeBody(body);

                // Scales the ray by -1% of the force; an impForce of 500 gives the ray multiplied
                // by -5.
                Vector3 impulse = ray.clone().multiply(-impForce * 0.01f);

                body.setType(Body.Type.DYNAMIC);
                body.setMass(pieceView.colliderShape.mass);
                body.applyImpulse(impulse, localHitPoint);
                // The collider mesh, not the view mesh, becomes the visual object here.
                body.setVisualObject(pieceView.colliderMesh);
                body.setAllowSleep(true);
                dynamicPieces.add(pieceView);

                world.addBody(body);
            }
        }
    }

    public Box3 getWorldAABB() {
        // Half-extent of the world box: the grid size plus a tiny margin. The box runs from just
        // below y = 0 up to that height.
        float wh = activity.getVisualGrid().getSize() + 1e-5f;
        return new Box3(-wh, -1e-5f, -wh, wh, wh, wh);
    }

    public PolyhedronShape getWheelShape(int radius, int width, int segmentCount) {
        // For example, radius 20, width 10 and 16 segments give the key "WheelShape-20-10-16".
        String key = "WheelShape-" + radius + "-" + width + "-" + segmentCount;

        // Cached by dimensions so wheels with the same radius, width and segment count share one
        // shape.
        if (!cachedShapes.containsKey(key)) {
            CylinderGeometry geometry = new CylinderGeometry((float) radius, (float) radius, width, segmentCount);
            // The cylinder is rotated -90° about Z before the shape is built, so every cached
            // wheel shape has that orientation.
            geometry.rotateZ((float) -Math.PI / 2);
            cachedShapes.put(key, new PolyhedronShape(geometry));
        }

        return (PolyhedronShape) cachedShapes.get(key);
    }
}
