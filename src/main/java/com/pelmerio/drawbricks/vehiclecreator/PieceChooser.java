/*
 * Runs one piece choice in the vehicle creator. The setters are called first, and then init stores
 * the listener, shows the hint if one is set, and highlights any piece whose "uid" equals
 * selectedPieceUID. Each tapped piece then goes to choose, which filters it and passes its uid on.
 * The highlight is removed only when a piece passes the filter.
 */
package com.pelmerio.drawbricks.vehiclecreator;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Lets the user pick a placed piece in the vehicle creator (for example the engine a wheel
 * follows) and reports its "uid".
 */
public class PieceChooser {
    /**
     * Highlight of the piece chosen before.
     */
    private static final int HIGHLIGHT_COLOR = 0xFFFFCC00;

    protected final MainActivity activity;
    protected int textResId;
    /**
     * -1 means any piece id is accepted.
     */
    protected int pieceId = -1;
    /**
     * Compared in init with each piece's "uid" attribute. When it is null, nothing is highlighted.
     */
    protected String selectedPieceUID;
    private OnPieceChooseListener listener;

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
     * Shows the chooser; listener gets the chosen piece's uid. The hint text shows, and the piece
     * chosen before is highlighted.
     */
    public void init(OnPieceChooseListener listener) {
        this.listener = listener;
        if (textResId != 0) AppUtils.showToast(activity, textResId);
        for (Object3D object : activity.objects) {
            // Only objects that are pieces are checked. A piece without a uid never matches,
            // because equals with null is false.
            if (PieceHelper.isPiece(object) && selectedPieceUID != null
                    && selectedPieceUID.equals(((PieceView) object.getTag()).getAttribute("uid"))) {
                activity.setObjectHighlight(object, HIGHLIGHT_COLOR);
            }
        }
    }

    /**
     * Takes a tapped piece: one with a "uid" and, when restricted, the right piece id goes to the
     * listener. Returns whether it was taken.
     */
    public boolean choose(PieceView pieceView) {
        Object uid = pieceView.getAttribute("uid");
        // Nothing is taken before init has set a listener, nor from a piece without a uid, nor,
        // when pieceId is set, from a piece with a different id.
        if (listener == null || uid == null || pieceId != -1 && pieceView.piece.getId() != pieceId) return false;
        // The highlight is cleared before the listener runs, even if the listener then returns
        // false.
        activity.removeObjectHighlight();
        // The uid attribute is turned into text with toString, so any attribute type can serve as
        // the uid.
        return listener.onPieceChoose(uid.toString());
    }

    /**
     * Receives the uid of the chosen piece.
     */
    public interface OnPieceChooseListener {
        boolean onPieceChoose(String pieceUID);
    }
}
