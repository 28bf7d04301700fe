/*
 * Holds one piece's interactive state for character control, taking its transform and material
 * colours at construction so that restore can put them back. run is called once per use and counts
 * the uses: odd counts open, play or turn forward, even counts undo that, and a semaphore steps
 * through LAMPS. Doors move over several frames: run only resets progress, and update, called
 * every frame, turns the collider and body until progress reaches 1.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RadioPiece;
import com.pelmerio.drawbricks.piece.SemaphorePiece;

/**
 * What a character can do with a piece in character control: a door swings a quarter turn about
 * its left edge, a switch changes state (a radio plays or stops, a traffic light moves to its next
 * lamp, any other switch turns its moving part a quarter turn about its marker line), a minigame
 * piece starts its game.
 */
public class Interaction {
    /**
     * Length of a door swing, in the same units as update's delta.
     */
    private static final float DOOR_DURATION = 0.5f;
    private static final float QUARTER_TURN = (float) Math.PI / 2;
    /**
     * The semaphore's lamp groups in the order they light up: red, green, yellow.
     */
    private static final int[] LAMPS = {1, 3, 2};

    /**
     * How a piece reacts when the character interacts with it.
     */
    public enum Mode {
        DOOR, RAIL_SWITCH, SWITCH, MINIGAME
    }

    public final PieceView pieceView;
    public final Mode mode;
    /**
     * Transform at construction, which is both the closed-door pose and the pose that restore
     * returns to.
     */
    private final Vector3 position;
    private final Quaternion quaternion;
    /**
     * Material colours at construction, or null without a view mesh or colours; setLamp dims a
     * fresh copy of them on each call.
     */
    private final float[] colors;
    /**
     * Scratch values that update reuses on every frame.
     */
    private final Quaternion doorRotation = new Quaternion();
    private final Vector3 hinge = new Vector3();
    /**
     * Times the interaction has run since the piece was restored.
     */
    private int count;
    /**
     * Door swing from 0 to 1; 1 when still.
     */
    private float progress = 1;

    public Interaction(PieceView pieceView) {
        this.pieceView = pieceView;
        mode = pieceView.piece.getInteractionMode();
        position = pieceView.colliderMesh.position.clone();
        quaternion = pieceView.colliderMesh.quaternion.clone();
        float[] colors = pieceView.viewMesh != null ? pieceView.viewMesh.getMaterial().getColors() : null;
        // Cloned so that later changes to the material's own array cannot alter the saved colours.
        this.colors = colors != null ? colors.clone() : null;
    }

    public boolean isMoving() {
        return progress < 1;
    }

    /**
     * Runs the interaction once (a minigame is started by the manager instead).
     */
    public void run(SoundHandler soundHandler) {
        count++;
        if (mode == Mode.DOOR) {
            // Restarts the swing; update reads count to choose whether it opens or closes.
            progress = 0;
        } else if (pieceView.piece instanceof RadioPiece) {
            String sound = getSoundName();
            // Odd runs start the looping sound and even runs stop it; the sound name is unique to
            // this piece view, so two radios play independently.
            if (count % 2 == 1) {
                soundHandler.addSound(sound, "sounds/radio.ogg", true);
                soundHandler.play(sound, 1);
            } else {
                soundHandler.stop(sound);
            }
        } else if (pieceView.piece instanceof SemaphorePiece) {
            // (count − 1) mod 3 picks the group: the first run lights group 1, the second 3, the
            // third 2, and the fourth 1 again.
            setLamp(LAMPS[(count - 1) % LAMPS.length]);
        } else {
            Object3D part = pieceView.getAnimationObject();
            Marker marker = getPartMarker();
            // Turns a quarter forward on odd runs and back on even runs, so two runs bring the
            // part home; without a part or a bone-0 marker nothing moves.
            if (part != null && marker != null)
                part.quaternion.premultiply(new Quaternion().setFromAxisAngle(marker.getDirection(),
                        count % 2 == 1 ? QUARTER_TURN : -QUARTER_TURN));
        }
    }

    /**
     * Advances a door's swing: it turns about the vertical line through its left edge, to a
     * quarter turn when opened an odd number of times and back when closed.
     */
    public void update(float delta) {
        if (progress >= 1) return;
        // With delta 0.1, progress goes 0, 0.2, 0.4 and so on, reaching 1 after five frames.
        progress = Math.min(1, progress + delta / DOOR_DURATION);
        // Closing runs the same progress backwards, from a quarter turn down to none.
        float open = count % 2 == 1 ? progress : 1 - progress;
        doorRotation.setFromAxisAngle(Vector3.up, open * QUARTER_TURN).premultiply(quaternion);
        hinge.set(-pieceView.width / 2f, 0, 0);
        // target is the collider mesh's own position vector. It becomes the hinge in world space:
        // the left-edge offset turned by the closed pose and added to the closed position, which
        // stays fixed while the door turns.
        Vector3 target = pieceView.colliderMesh.position.copy(hinge).applyQuaternion(quaternion).add(position);
        // Subtracting the edge offset turned by the current rotation places the centre so that the
        // left edge stays on the hinge.
        target.sub(hinge.applyQuaternion(doorRotation));
        pieceView.colliderMesh.quaternion.copy(doorRotation);
        // A physics body, when there is one, is moved too and its bounds are refreshed so that
        // collisions follow the door.
        if (pieceView.body != null) {
            pieceView.body.position.copy(target);
            pieceView.body.quaternion.copy(doorRotation);
            pieceView.body.setAABBNeedsUpdate(true);
        }
        pieceView.updateViewMeshTransform();
    }

    /**
     * Puts the piece back as it was before the first run: the moving part, lamps and sound, and
     * the door's transform when resetTransform is true.
     */
    public void restore(boolean resetTransform, SoundHandler soundHandler) {
        if (pieceView.piece instanceof RadioPiece && soundHandler != null)
            soundHandler.stop(getSoundName());
        if (colors != null && pieceView.viewMesh != null)
            pieceView.viewMesh.getMaterial().setColors(colors.clone());
        pieceView.resetAnimationObjectTransform();
        if (resetTransform) {
            pieceView.colliderMesh.position.copy(position);
            pieceView.colliderMesh.quaternion.copy(quaternion);
            pieceView.updateViewMeshTransform();
        }
        // A count of 0 makes the next run act as the first: a door opens, a radio starts, a
        // semaphore lights group 1.
        count = 0;
        progress = 1;
    }

    private String getSoundName() {
        // The identity hash ties the sound to this piece view object, so restore stops the same
        // sound that run started.
        return "radio-" + System.identityHashCode(pieceView);
    }

    /**
     * Lights the lamp of the group and dims the other lamps to a quarter.
     */
    private void setLamp(int group) {
        if (colors == null) return;
        float[] lit = colors.clone();
        for (int lamp : LAMPS) {
            // Each group owns colour values lamp*3 to lamp*3+2; a group whose values would run
            // past the array end is left alone, so group 3 needs at least 12 values.
            if (lamp == group || lamp * 3 + 2 >= lit.length) continue;
            for (int i = lamp * 3; i < lamp * 3 + 3; i++) lit[i] *= 0.25f;
        }
        Material material = pieceView.viewMesh.getMaterial();
        material.setColors(lit);
    }

    private Marker getPartMarker() {
        if (pieceView.piece.getMarkers() == null) return null;
        for (Marker marker : pieceView.piece.getMarkers())
            if (marker.boneIndex == 0) return marker;
        return null;
    }
}
