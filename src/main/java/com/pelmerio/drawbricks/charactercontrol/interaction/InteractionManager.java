package com.pelmerio.drawbricks.charactercontrol.interaction;

import android.view.View;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Runs the character's interactions with the pieces near it (doors, rail switches, minigames).
 * It listens to the interaction button.
 */
public class InteractionManager implements View.OnClickListener {
    private final CharacterControl characterControl;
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
    public void instantiateInteractions() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isInteracting() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isCanInteractFromVehicle() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Puts the piece back as it was before any interaction moved it.
     */
    public void restorePieceState(PieceView pieceView, boolean resetTransform) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update(float delta) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void destroy() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onClick(View view) {
        throw new UnsupportedOperationException("not written yet");
    }
}
