package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;

import java.util.ArrayDeque;

/**
 * A piece whose settings live in {@link #values}. The piece instance is shared by every view of
 * it, so a view's "config" is loaded into values around each use and saveState/restoreState keep
 * the values the piece had before.
 */
public abstract class ConfigurablePiece extends Piece implements BaseConfigurablePiece {
    protected final ContentValues values = new ContentValues();
    protected boolean useSettingsTool = false;
    protected boolean showContentDialogOnPieceSelection = true;

    private final ArrayDeque<ContentValues> savedStates = new ArrayDeque<>();

    public ConfigurablePiece(PieceHelper helper) {
        this(helper, true);
    }

    /**
     * @param reset whether to call reset() now; a subclass that sets its fields first passes false
     *              and calls reset() itself.
     */
    public ConfigurablePiece(PieceHelper helper, boolean reset) {
        super(helper);
        if (reset) reset();
    }

    @Override
    public void reset() {
        values.clear();
    }

    /**
     * Loads a view's config over the defaults; null keeps the current values.
     */
    @Override
    public void load(ContentValues values) {
        if (values == null) return;
        reset();
        this.values.putAll(values);
    }

    /**
     * Gives the view its own copy of the confirmed values.
     */
    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
    }

    @Override
    public boolean isUseSettingsTool() {
        return useSettingsTool;
    }

    public boolean isShowContentDialogOnPieceSelection() {
        return showContentDialogOnPieceSelection;
    }

    /**
     * Key of everything the geometry is built from; views with equal keys share collider shapes.
     */
    public String hashValue() {
        return null;
    }

    /**
     * Returns the config of a view scaled by scale (a factor of the base size).
     */
    public ContentValues onScaleChange(ContentValues config, Vector3 scale) {
        return config;
    }

    public ConfigurablePiece saveState() {
        savedStates.push(values.clone());
        return this;
    }

    public ConfigurablePiece restoreState() {
        values.clear();
        values.putAll(savedStates.pop());
        return this;
    }

    /**
     * Binds the input views found under the given ids to values, calling onChange after each edit.
     */
    protected void setupConfigurableFields(ContentDialog dialog, int[] viewIds, ContentValues values, Runnable onChange) {
        throw new UnsupportedOperationException("not written yet");
    }
}
