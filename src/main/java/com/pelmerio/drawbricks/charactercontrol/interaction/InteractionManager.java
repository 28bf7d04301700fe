/*
 * Keeps one Interaction per interaction piece. Each update advances door swings, picks the piece
 * in reach and shows or hides the interaction button, and onClick then acts on that piece. The
 * public methods lock on this, so the per-frame update and a button click never interleave over
 * the list or the active piece. instantiateInteractions must run before update can find anything,
 * and destroy empties the list again.
 */
package com.pelmerio.drawbricks.charactercontrol.interaction;

import android.view.View;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

import java.util.ArrayList;

/**
 * Runs the character's interactions with the pieces near it (doors, rail switches, minigames).
 * It listens to the interaction button, which it shows while a piece is in reach: the closest
 * piece whose centre is nearer than the sum of both radii, measured from the walking character or,
 * for rail switches, from the driven vehicle.
 */
public class InteractionManager implements View.OnClickListener {
    private final CharacterControl characterControl;
    private final ArrayList<Interaction> interactions = new ArrayList<>();
    /**
     * Overwritten by every update that gets past its state check, so a value given through
     * setActivePiece lasts only until then.
     */
    private PieceView activePiece;

    public InteractionManager(CharacterControl characterControl) {
        this.characterControl = characterControl;
    }

    public PieceView getActivePiece() {
        return activePiece;
    }

    public void setActivePiece(PieceView activePiece) {
        this.activePiece = activePiece;
    }

    /**
     * Creates an interaction for each of characterControl.interactionPieces.
     */
    public synchronized void instantiateInteractions() {
        // Appends without clearing, so calling it twice before destroy gives a piece two
        // interactions, and getInteraction finds the first.
        for (PieceView pieceView : characterControl.interactionPieces)
            interactions.add(new Interaction(pieceView));
    }

    /**
     * Whether a door is swinging; the character waits for it.
     */
    public synchronized boolean isInteracting() {
        for (Interaction interaction : interactions)
            if (interaction.isMoving()) return true;
        return false;
    }

    /**
     * True when any rail switch exists, whether or not it is in reach.
     */
    public synchronized boolean isCanInteractFromVehicle() {
        for (Interaction interaction : interactions)
            if (interaction.mode == Interaction.Mode.RAIL_SWITCH) return true;
        return false;
    }

    /**
     * Puts the piece back as it was before any interaction moved it.
     */
    public synchronized void restorePieceState(PieceView pieceView, boolean resetTransform) {
        Interaction interaction = getInteraction(pieceView);
        // A piece without an interaction is left untouched.
        if (interaction != null) interaction.restore(resetTransform, characterControl.getSoundHandler());
    }

    private Interaction getInteraction(PieceView pieceView) {
        for (Interaction interaction : interactions)
            if (interaction.pieceView == pieceView) return interaction;
        return null;
    }

    public synchronized void update(float delta) {
        // Doors keep swinging in every state, before the state decides anything else.
        for (Interaction interaction : interactions) interaction.update(delta);
        CharacterControl.State state = characterControl.getState();
        Vector3 from = null;
        float radius = 0;
        if (state == CharacterControl.State.PLAYING) {
            ControllableCharacter character = characterControl.controllableCharacter;
            if (character.piece.isCanInteract()) {
                from = character.pieceView.colliderMesh.position;
                radius = character.pieceView.getRadius();
            }
        } else if (state == CharacterControl.State.USING_VEHICLE) {
            VehicleControl vehicleControl = characterControl.getVehicleControlManager().getMainVehicleControl();
            if (vehicleControl != null && vehicleControl.getVehicleBody() != null) {
                from = vehicleControl.vehicleMesh.position;
                radius = vehicleControl.getVehicleBody().aabb.getRadius();
            }
        } else {
            // In any other state the active piece and the button keep their last values.
            return;
        }
        PieceView nearest = null;
        float minDistance = Float.MAX_VALUE;
        if (from != null) {
            for (Interaction interaction : interactions) {
                // From a vehicle only rail switches count.
                if (state == CharacterControl.State.USING_VEHICLE && interaction.mode != Interaction.Mode.RAIL_SWITCH)
                    continue;
                float distance = from.distanceTo(interaction.pieceView.colliderMesh.position);
                // For a character of radius 0.5 and pieces of radius 1, pieces closer than 1.5 are
                // in reach; of two pieces at 1.2 and 0.9, the one at 0.9 wins.
                if (distance < radius + interaction.pieceView.getRadius() && distance < minDistance) {
                    nearest = interaction.pieceView;
                    minDistance = distance;
                }
            }
        }
        activePiece = nearest;
        View button = characterControl.getViewHolder().interactionButton;
        int visibility = nearest != null ? View.VISIBLE : View.GONE;
        // The button changes only while walking, and only when its visibility differs; the change
        // is posted because views belong to the UI thread.
        if (state == CharacterControl.State.PLAYING && button.getVisibility() != visibility)
            characterControl.activity.runOnUiThread(() -> button.setVisibility(visibility));
    }

    public synchronized void destroy() {
        interactions.clear();
        activePiece = null;
    }

    /**
     * Starts the active piece's minigame, or runs its interaction.
     */
    @Override
    public synchronized void onClick(View view) {
        Interaction interaction = activePiece != null ? getInteraction(activePiece) : null;
        // Nothing happens while a door still swings, so a swing is never reversed midway.
        if (interaction == null || isInteracting()) return;
        if (interaction.mode == Interaction.Mode.MINIGAME) {
            // A minigame starts only while walking, not from a vehicle.
            if (characterControl.getState() == CharacterControl.State.PLAYING)
                characterControl.setState(CharacterControl.State.USE_MINIGAME);
        } else {
            interaction.run(characterControl.getSoundHandler());
        }
    }
}
