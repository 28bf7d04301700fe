package com.pelmerio.drawbricks.vehiclecreator;

import com.pelmerio.drawbricks.MainActivity;

/**
 * Lets the user pick a placed piece in the vehicle creator (for example the engine a wheel
 * follows) and reports its "uid".
 */
public class PieceChooser {
    protected final MainActivity activity;
    protected int textResId;
    protected int pieceId = -1;
    protected String selectedPieceUID;

    public PieceChooser(MainActivity activity) {
        this.activity = activity;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    /**
     * Restricts the choice to pieces with this piece id.
     */
    public void setPieceId(int pieceId) {
        this.pieceId = pieceId;
    }

    public void setSelectedPieceUID(String selectedPieceUID) {
        this.selectedPieceUID = selectedPieceUID;
    }

    /**
     * Shows the chooser; listener gets the chosen piece's uid.
     */
    public void init(OnPieceChooseListener listener) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Receives the uid of the chosen piece.
     */
    public interface OnPieceChooseListener {
        boolean onPieceChoose(String pieceUID);
    }
}
