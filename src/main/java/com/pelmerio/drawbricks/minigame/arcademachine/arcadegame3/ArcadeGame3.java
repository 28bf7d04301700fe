/*
 * Runs a small 2D game in screen pixels on a GLCanvas sized to the renderer's viewport. start
 * rebuilds the sprite list with one ship at the centre and ROCK_COUNT rocks. Each update fires a
 * pending tap, moves and draws every sprite, drops destroyed ones, restarts the round if needed,
 * and queues the canvas to be drawn at the end of the frame. start, update, onTouchEvent and exit
 * are all synchronized on the game, so the sprite list and pendingShot never change from two
 * threads at once.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The third arcade machine game: sprites moving on a screen whose edges wrap around. Rocks drift
 * across the screen; a tap fires a shot from the ship at the centre towards the touch. A shot
 * breaks the rock it hits; a round ends when every rock is broken or one hits the ship, and the
 * next round starts at once. The game is drawn over the view of the machine.
 */
public class ArcadeGame3 extends Minigame {
    private static final int ROCK_COUNT = 4;
    private static final float SHOT_SPEED = 400;
    private static final float SHOT_LIFETIME = 1.5f;
    /**
     * Shape data passed to Sprite for the ship, the rocks and the shots.
     */
    private static final byte[] SHIP = {0, -10, 7, 8, -7, 8};
    private static final byte[] ROCK = {0, -20, 14, -14, 20, 0, 14, 14, 0, 20, -14, 14, -20, 0, -14, -14};
    private static final byte[] SHOT = {-2, -2, 2, -2, 2, 2, -2, 2};

    private final ArrayList<Sprite> sprites = new ArrayList<>();
    /**
     * Result list of findCollisionCandidates, reused and cleared on every call. A caller must be
     * done with it before the next call.
     */
    private final ArrayList<Sprite> candidates = new ArrayList<>();
    private GLCanvas canvas;
    private Sprite ship;
    /**
     * A tap's screen point, kept until the next frame fires the shot: touches arrive on the UI
     * thread and the sprites live on the GL thread.
     */
    private float[] pendingShot;

    public ArcadeGame3(CharacterControl characterControl, PieceView pieceView) {
        super(characterControl, pieceView);
    }

    public float getWidth() {
        return activity.getRenderer().viewport.width;
    }

    public float getHeight() {
        return activity.getRenderer().viewport.height;
    }

    /**
     * The sprites that may touch sprite this frame: those named in its collidesWith, not
     * destroyed, whose bounding circles overlap its own.
     */
    public List<Sprite> findCollisionCandidates(Sprite sprite) {
        candidates.clear();
        // A destroyed sprite, or one that names nothing in collidesWith, gets an empty list.
        if (sprite.destroyed || sprite.collidesWith.isEmpty()) return candidates;
        for (Sprite other : sprites) {
            if (other == sprite || other.destroyed || !sprite.collidesWith.contains(other.name)) continue;
            float dx = other.position.x - sprite.position.x;
            float dy = other.position.y - sprite.position.y;
            // Two circles overlap when the distance between their centres is at most the sum of
            // their scaled radii. Comparing squares avoids a square root. For example, two sprites
            // of radius 10 at scale 2 touch up to 40 pixels apart.
            float reach = sprite.boundingRadius * sprite.scale + other.boundingRadius * other.scale;
            if (dx * dx + dy * dy <= reach * reach) candidates.add(other);
        }
        return candidates;
    }

    @Override
    protected void setupCamera() {
        Mesh machine = pieceView.viewMesh;
        // Camera offset in the machine's local frame: a quarter of the piece's height up and one
        // and a half depths out along +z. It is then turned by the machine's rotation and moved to
        // the machine's position.
        Vector3 position = new Vector3(0, pieceView.height * 0.25f, pieceView.depth * 1.5f);
        camera.position.copy(position.applyQuaternion(machine.quaternion).add(machine.position));
        camera.lookAt(machine.position);
    }

    @Override
    public void onLoad() {
        // The canvas keeps its load-time size, even though getWidth and getHeight read the
        // viewport on every call.
        canvas = new GLCanvas((int) getWidth(), (int) getHeight(), false);
        // start runs before super.onLoad, so the sprites exist before onPostLoad hands frames to
        // the game.
        start();
        super.onLoad();
    }

    @Override
    public synchronized void start() {
        // Clearing drops the last round's shots and remaining sprites, and a new ship replaces the
        // old one.
        sprites.clear();
        ship = new Sprite(this, SHIP, "Ship");
        ship.scale = 2;
        ship.position.set(getWidth() / 2, getHeight() / 2);
        sprites.add(ship);
        for (int i = 0; i < ROCK_COUNT; i++) {
            Sprite rock = new Sprite(this, ROCK, "Rock") {
                @Override
                public void onCollision(Sprite sprite) {
                    destroy();
                    sprite.destroy();
                }
            };
            rock.scale = 2;
            // Rocks start at the left edge, spread over the height, so none starts on the ship.
            rock.position.set(0, getHeight() * i / ROCK_COUNT);
            // Each rock gets a random heading over the full circle and a speed between 40 and 80.
            // For example, angle 0 with speed 60 gives velocity (60, 0).
            float angle = Mathf.randomFloat(0, (float) Math.PI * 2);
            float speed = Mathf.randomFloat(40, 80);
            rock.linearVelocity.set((float) Math.cos(angle) * speed, (float) Math.sin(angle) * speed);
            rock.angularVelocity = Mathf.randomFloat(-90, 90);
            // Only rocks name other sprites, so in findCollisionCandidates only a rock finds
            // candidates. Its onCollision then destroys both itself and the ship or shot it hit.
            rock.collidesWith.add("Ship");
            rock.collidesWith.add("Shot");
            sprites.add(rock);
        }
    }

    @Override
    public synchronized void update(float delta) {
        // The tap is fired here, at the start of the frame and under the same lock. Only the
        // latest tap since the previous frame survives.
        if (pendingShot != null) {
            fire(pendingShot[0], pendingShot[1]);
            pendingShot = null;
        }
        canvas.clear();
        for (int i = 0; i < sprites.size(); i++) sprites.get(i).update(delta, canvas);
        boolean rocksLeft = false;
        // The loop runs backwards so that removing index i does not shift the sprites still to be
        // checked.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = sprites.get(i);
            if (sprite.destroyed) sprites.remove(i);
            else if (sprite.name.equals("Rock")) rocksLeft = true;
        }
        // A destroyed ship or an empty field starts a fresh round within the same frame.
        if (ship.destroyed || !rocksLeft) start();
        GLRenderer renderer = activity.getRenderer();
        // Drawing the canvas is queued to the renderer's end of frame, after the scene itself.
        renderer.runOnEndDrawFrame(() -> canvas.render(renderer));
    }

    private void fire(float x, float y) {
        float dx = x - ship.position.x, dy = y - ship.position.y;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A tap exactly on the ship's centre has no direction and fires nothing.
        if (length == 0) return;
        Sprite shot = new Sprite(this, SHOT, "Shot") {
            // Each shot counts down its own lifetime in preMove and destroys itself once
            // SHOT_LIFETIME of delta time has passed, so missed shots do not pile up.
            private float lifetime = SHOT_LIFETIME;

            @Override
            protected void preMove(float delta) {
                lifetime -= delta;
                if (lifetime < 0) destroy();
            }
        };
        shot.position.copy(ship.position);
        // The direction is normalised, then scaled. A tap 30 right and 40 down gives (0.6, 0.8) ×
        // 400 = (240, 320).
        shot.linearVelocity.set(dx / length * SHOT_SPEED, dy / length * SHOT_SPEED);
        sprites.add(shot);
    }

    @Override
    public synchronized void onTouchEvent(MotionEvent event) {
        // Only the first finger down counts; moves, lifts and extra pointers are ignored.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            pendingShot = new float[]{event.getX(), event.getY()};
    }

    @Override
    public synchronized void exit() {
        sprites.clear();
        // The canvas is released, so the game must be loaded again before update runs.
        canvas.onDestroy();
        super.exit();
    }
}
