/*
 * Scales the selected piece with six face buttons, one per side, that grow or shrink it by the
 * step chosen in the tool options. update paints each button from the piece's local axes and
 * stores in button.tag whether that button grows the piece, and onButtonClick reads the tag back.
 * Tapping the already selected piece flips the shared invert flag and repaints, so every button
 * swaps direction. A click turns the new size into factors of the piece's base size and rebuilds
 * the piece through the pencil tool's replace. Each click is then saved to history.
 */
package com.pelmerio.drawbricks.tool;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.Locale;

/**
 * The face controls and selection handling come from TransformControlsTool; this class supplies
 * the buttons, their drawing and the resize step.
 */
public class ScaleTool extends TransformControlsTool {

    /**
     * When true, each button does the reverse of its default: positive local faces shrink and
     * negative ones grow. It is reset on each tool change.
     */
    private boolean invert = false;

    public ScaleTool(MainActivity activity) {
        super(activity, createButtons());
        // Sets a starting color and text size on each canvas; update sets both again before it
        // draws the text.
        for (Button button : buttons) {
            button.canvas.setColor(0xffffff);
            button.canvas.setTextSize(64f);
        }
        useToolOptions = true;
    }

    /**
     * Six buttons, one per Side, each drawn on its own 256 by 256 canvas that update repaints.
     */
    private static Button[] createButtons() {
        return new Button[]{
                new Button(Side.FORWARD, new GLCanvas(256, 256)),
                new Button(Side.BACK, new GLCanvas(256, 256)),
                new Button(Side.LEFT, new GLCanvas(256, 256)),
                new Button(Side.RIGHT, new GLCanvas(256, 256)),
                new Button(Side.UP, new GLCanvas(256, 256)),
                new Button(Side.DOWN, new GLCanvas(256, 256))
        };
    }

    /**
     * Update the buttons elements.
     */
    @Override
    public void update() {
        super.update();
        // Only the first active object is read; a selection must exist before this runs.
        Object3D activeObject = activeObjects.get(0);
        PieceView pieceComponent = (PieceView) activeObject.getTag();
        // Width, height and depth converted from scene units to piece units, the units the labels
        // and the step picker use.
        Vector3 pieceSize = new Vector3(pieceComponent.width, pieceComponent.height, pieceComponent.depth).multiply(PieceHelper.INV_SCALE);
        Vector3 localNormal = new Vector3();

        int colorAccent = ContextCompat.getColor(activity, R.color.colorAccent);
        int colorHighlight = ContextCompat.getColor(activity, R.color.colorHighlight);

        for (Button button : buttons) {
            button.canvas.clear(0xffffff);

            // The button's world facing is turned into the piece's local frame and rounded to a
            // unit axis, so a turned piece still labels its own width, height or depth.
            Transform.worldDirectionToLocal(activeObject.quaternion, button.mesh.getWorldDirection(), localNormal).round();

            boolean positive = localNormal.isAlmostEquals(Vector3.up)
                    || localNormal.isAlmostEquals(Vector3.forward)
                    || localNormal.isAlmostEquals(Vector3.right);
            boolean vertical = localNormal.isAlmostEquals(Vector3.up)
                    || localNormal.isAlmostEquals(Vector3.down);
            // True means this button grows the piece. For example, the local up face grows when
            // invert is false, and the local down face grows once invert is true.
            boolean invertedArrow = positive != invert;
            // onButtonClick reads this tag back to pick the sign of the change.
            button.tag = invertedArrow;

            // Background
            button.canvas.setColor(vertical ? colorHighlight : colorAccent);
            button.canvas.drawPolygon(
                    128, 0,
                    256, 128,
                    256, 256,
                    0, 256,
                    0, 128,
                    128, 0
            );

            // Arrow.
            button.canvas.setColor(vertical ? 0xdda72f : 0x489fc0);
            // The extra rectangle is drawn only on growing buttons, so growing and shrinking
            // buttons look different.
            button.canvas.drawRect(16, 144, 224, 96);
            button.canvas.drawRect(96, 72, 64, 16);
            if (invertedArrow) {
                button.canvas.drawRect(120, 48, 16, 64);
            }

            // Text
            button.canvas.setColor(0xffffff);
            button.canvas.setTextSize(64f);

            // abs turns a negative axis such as (0, 0, -1) into (0, 0, 1), so the dot product
            // picks the depth. Locale.ENGLISH makes the decimal mark a dot, so a depth of 2 shows
            // as "2.0".
            String text = String.format(Locale.ENGLISH, "%.1f", localNormal.abs().dot(pieceSize));

            button.canvas.drawText(text, 128f, 192f,
                    GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);
        }
    }

    /**
     * Fires when going from one tool to another.
     *
     * @param oldTool Old tool.
     * @param newTool New tool.
     */
    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Cleared before the superclass handles the change, so a fresh activation starts with
        // default directions.
        invert = false;
        super.onChange(oldTool, newTool);
        if (newTool == this) {
            NumberPicker NPStep = (NumberPicker) toolOptionsView.findViewById(R.id.NPStep);
            // Resets the step to 1 on each activation; onActionSelection sets the step range when
            // a new piece is selected.
            NPStep.setValue(1);
        }
    }

    /**
     * Fires on user selection.
     *
     * @param target Target info.
     */
    @Override
    public void onActionSelection(RaycastHit<Object3D> target) {
        Object3D targetObject = target.object;

        if (!PieceHelper.isPiece(targetObject)) return;

        PieceView selectedPieceComponent = (PieceView) targetObject.getTag();

        // A null scale mode means the piece can't be scaled: a toast is shown and the selection is
        // left as it was.
        if (selectedPieceComponent.piece.getScaleMode() == null) {
            AppUtils.showToast(activity, R.string.you_cannot_scale_this_piece);
            return;
        }

        // The picker is configured only for a newly chosen piece, so a user's step survives
        // repeated taps on the same piece. With a scale step of 0.5, the range is 0.5 to 4, moving
        // in steps of 0.5, and the start value is 1. With a step of 6, min, max and value are all
        // 6.
        if (activeObjects == null || activeObjects.get(0) != targetObject) {
            NumberPicker NPStep = (NumberPicker) toolOptionsView.findViewById(R.id.NPStep);
            float step = selectedPieceComponent.piece.getScaleStep();
            NPStep.setMinValue(step);
            NPStep.setMaxValue(Math.max(4, step));
            NPStep.setStep(step);
            NPStep.setValue(Math.max(1, step));
        }

        // Tapping the piece that is already active flips every button's direction and repaints
        // them at once.
        if (isActiveObject(targetObject)) {
            invert = !invert;
            update();
        }

        super.onActionSelection(target);
    }

    /**
     * Fires on mouse press on the button.
     *
     * @param button Pressed button.
     */
    @Override
    protected void onButtonClick(Button button) {
        Object3D activeObject = activeObjects.get(0);
        PieceView pieceComponent = (PieceView) activeObject.getTag();
        Vector3 scaleAxes;
        Vector3 localNormal = new Vector3();

        Piece.ScaleMode scaleMode = pieceComponent.piece.getScaleMode();
        // World facing of the clicked button. positive uses world axes, while the scale axes below
        // use the local normal.
        Vector3 normal = button.mesh.getWorldDirection().round();
        boolean positive = normal.isAlmostEquals(Vector3.up)
                || normal.isAlmostEquals(Vector3.forward)
                || normal.isAlmostEquals(Vector3.right);

        Transform.worldDirectionToLocal(activeObject.quaternion, normal, localNormal).round();
        // Matches update, which flips the meaning of button.tag by the same flag.
        if (invert) localNormal.negate();

        switch (scaleMode) {
            case ALL_UNIFORM:
                // Every axis gets the same sign, so all three dimensions change together, by +step
                // when the button grows and -step when it shrinks.
                scaleAxes = localNormal.set((boolean) button.tag ? 1 : -1);
                break;
            case HORIZONTAL_UNIFORM:
                boolean x = localNormal.isAlmostEquals(Vector3.left)
                        || localNormal.isAlmostEquals(Vector3.right);
                scaleAxes = localNormal;
                // Copies the clicked horizontal component into both x and z, so width and depth
                // change together. The x test uses the piece's own axes, as a turned piece's
                // world x is its local z.
                scaleAxes.x = x ? localNormal.x : localNormal.z;
                scaleAxes.z = x ? localNormal.x : localNormal.z;
                break;
            case VERTICAL_UNIFORM:
                // Unlike the horizontal case, this test uses the world normal. For a local normal
                // of (0, 1, 0), x and y both become 1 and z stays 0, so width and height change
                // together.
                boolean y = (normal.isAlmostEquals(Vector3.up)
                        || normal.isAlmostEquals(Vector3.down));
                scaleAxes = localNormal;
                scaleAxes.x = y ? localNormal.y : localNormal.x;
                scaleAxes.y = y ? localNormal.y : localNormal.x;
                break;
            default:
                // Non-uniform and any other mode change only the clicked local axis.
                scaleAxes = localNormal;
        }

        NumberPicker NPStep = (NumberPicker) toolOptionsView.findViewById(R.id.NPStep);
        float step = NPStep.getValue();
        Vector3 minScale = pieceComponent.piece.getMinScale();
        Vector3 maxScale = pieceComponent.piece.getMaxScale();

        // Compared by reference: when the piece keeps the shared global minimum and scales in
        // whole steps, the floor becomes one unit on each axis.
        if (pieceComponent.piece.getScaleStep() >= 1 && minScale == Piece.globalMinScale)
            minScale = Vector3.one;

        Vector3 size = new Vector3(
                pieceComponent.width,
                pieceComponent.height,
                pieceComponent.depth
        ).multiply(PieceHelper.INV_SCALE);
        // New size in piece units, clamped per axis. For example, width 2, step 1 and scaleAxes.x
        // of -1 give width 1, never going below minScale.x.
        size.add(scaleAxes.multiply(step)).clamp(minScale, maxScale);

        if (pieceComponent.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceComponent.piece;
            // Loads this instance's config first, so the getWidth, getHeight and getDepth calls
            // below use its configured size. restoreState undoes this before onScaleChange.
            configurablePiece.saveState().load((ContentValues) pieceComponent.getAttribute("config"));
        }

        // Turns each size into a factor of the piece's base size. A target of 4 units on a base
        // width of 2 units gives a factor of 2.
        size.x = size.x * PieceHelper.SCALE / pieceComponent.piece.getWidth();
        size.y = size.y * PieceHelper.SCALE / pieceComponent.piece.getHeight();
        size.z = size.z * PieceHelper.SCALE / pieceComponent.piece.getDepth();

        ContentValues newContent = null;
        if (pieceComponent.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) pieceComponent.piece;
            configurablePiece.restoreState();
            newContent = configurablePiece.onScaleChange((ContentValues) pieceComponent.getAttribute("config"), size);
        }

        Vector3 position = null;
        if (scaleMode == Piece.ScaleMode.NON_UNIFORM) {
            // Only non-uniform scaling passes a position, which is half the rounded bounding size
            // along the clicked world axis, added to the current position. With bounds x of 4 on
            // the world +x button, where tag and positive are both true, the offset is (-2, 0, 0).
            Vector3 boundsSize = pieceComponent.computeBoundingBox().getSize().round();
            position = normal.
                    abs().
                    multiply(boundsSize).
                    multiply(((boolean) button.tag) == positive ? -0.5f : 0.5f).
                    add(activeObject.position);
        }

        Object3D updatedObject = ((PencilTool) activity.tools.get("pencil")).
                replace(pieceComponent, newContent, size, position).colliderMesh;
        // replace returns a new object, so the selection moves to it and later clicks act on the
        // rebuilt piece.
        setActiveObject(updatedObject);

        activity.historyManager.save(R.string.scale_tool_title);
    }
}
