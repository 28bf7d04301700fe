/*
 * Lets the user edit up to two colours in a dialog, keeping the confirmed colours apart from the
 * ones being edited. show copies the confirmed primary and secondary into editColors. The map and
 * the bar change the shared HSV array and call updateViews, which writes it back into the edited
 * slot and redraws both views and the swatches. Only the OK handler copies editColors back into
 * the confirmed fields, so closing any other way leaves them unchanged. The copy button closes the
 * dialog so a colour can be picked from the scene, and resume reopens it with the edits kept.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.ContentDialog;

/**
 * Dialog for a primary and an optional secondary colour (0 means none), edited in HSV through a
 * ColorMap and a ColorBar. Tapping a swatch chooses the colour to edit; "×" removes the secondary
 * colour; changes apply on OK.
 */
public class ColorPicker extends ContentDialog {
    /**
     * Shared with the ColorMap and the ColorBar through getHSVColor: the hue, saturation and value
     * of the colour being edited, which they change in place before calling updateViews.
     */
    private final float[] hsvColor = new float[3];
    /**
     * Colours being edited while the dialog is open: primary and secondary.
     */
    private final int[] editColors = new int[2];
    private final ColorMap colorMap;
    private final ColorBar colorBar;
    private final View[] swatches;
    /**
     * The look of the secondary swatch while no secondary colour is set: an empty frame.
     */
    private final GradientDrawable emptySwatch = new GradientDrawable();
    /**
     * The slot of editColors that the HSV array belongs to: 0 for primary, 1 for secondary.
     */
    private int editIndex;
    /**
     * Primary starts as a light grey, secondary starts at 0 (no secondary colour), and
     * currentColor starts equal to the primary.
     */
    private int primaryColor = 0xFFD0D0D0, secondaryColor, currentColor = primaryColor;
    private OnColorConfirmListener onColorConfirmListener;
    private Runnable onCopyColorListener;

    public ColorPicker(AppCompatActivity activity) {
        this(activity, new LinearLayout(activity));
    }

    private ColorPicker(AppCompatActivity activity, LinearLayout content) {
        super(activity, content);
        // The map is a 220 dp square, and the bar is 36 dp wide and just as tall, so both share
        // one height.
        int size = dpToPx(activity, 220), margin = dpToPx(activity, 8);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(margin, margin, margin, 0);

        LinearLayout pickers = new LinearLayout(activity);
        colorMap = new ColorMap(activity);
        colorBar = new ColorBar(activity);
        colorMap.setColorPicker(this);
        colorBar.setColorPicker(this);
        pickers.addView(colorMap, new LinearLayout.LayoutParams(size, size));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dpToPx(activity, 36), size);
        barParams.leftMargin = margin;
        pickers.addView(colorBar, barParams);
        content.addView(pickers);

        emptySwatch.setStroke(dpToPx(activity, 2), 0xFF616161);
        LinearLayout swatchRow = new LinearLayout(activity);
        swatches = new View[]{new View(activity), new View(activity)};
        for (int i = 0; i < swatches.length; i++) {
            final int index = i;
            // index is copied to a final local because the lambda cannot capture the changing loop
            // variable.
            swatches[i].setOnClickListener(view -> edit(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(activity, 48), dpToPx(activity, 48));
            params.setMargins(0, margin, margin, 0);
            swatchRow.addView(swatches[i], params);
        }
        Button removeSecondary = new Button(activity);
        removeSecondary.setText("×");
        removeSecondary.setOnClickListener(view -> {
            // Clears the secondary slot and returns to editing the primary; the confirmed
            // secondary becomes 0 only if OK is pressed afterwards.
            editColors[1] = 0;
            edit(0);
        });
        swatchRow.addView(removeSecondary);
        Button copyColor = new Button(activity);
        copyColor.setText("Copy color");
        copyColor.setOnClickListener(view -> {
            // The dialog closes before the listener runs, so the scene can be seen for picking;
            // editColors and editIndex are kept for resume.
            dismiss();
            if (onCopyColorListener != null) onCopyColorListener.run();
        });
        swatchRow.addView(copyColor);
        content.addView(swatchRow);

        // Uses the superclass setter because this class's own setOnConfirmListener only stores the
        // colour listener.
        super.setOnConfirmListener(value -> {
            primaryColor = editColors[0];
            secondaryColor = editColors[1];
            // currentColor follows the swatch being edited when OK is pressed, so confirming while
            // the secondary is selected reports the secondary.
            currentColor = editColors[editIndex];
            if (onColorConfirmListener != null) onColorConfirmListener.onConfirm(currentColor);
            return true;
        });
    }

    private static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    @Override
    public void show() {
        // Every showing starts from the confirmed colours with the primary selected, dropping
        // edits from a dialog that was closed without OK.
        editColors[0] = primaryColor;
        editColors[1] = secondaryColor;
        edit(0);
        super.show();
    }

    /**
     * Shows the dialog again after a copy, keeping the colours being edited; a non-zero color (as
     * picked from the scene) replaces the one being edited.
     */
    public void resume(int color) {
        // A colour of 0 means nothing was picked, so the edited slot keeps its value.
        if (color != 0) editColors[editIndex] = color;
        edit(editIndex);
        super.show();
    }

    /**
     * Starts editing colour index; an unset secondary colour starts from the primary one.
     */
    private void edit(int index) {
        editIndex = index;
        // Because updateViews writes the colour back at once, tapping an empty secondary swatch
        // fills it with a copy of the primary.
        Color.colorToHSV(editColors[index] != 0 ? editColors[index] : editColors[0], hsvColor);
        updateViews(true);
    }

    public float[] getHSVColor() {
        return hsvColor;
    }

    /**
     * Takes the HSV colour into the edited colour and redraws; the map is rebuilt when the hue
     * changed.
     */
    public void updateViews(boolean hueChanged) {
        // HSVToColor returns a fully opaque colour, so an edited slot is never 0 after this line,
        // and any alpha in a picked colour is dropped.
        editColors[editIndex] = Color.HSVToColor(hsvColor);
        // Only a change of hue needs the map's image rebuilt; moves in saturation or value just
        // redraw it.
        if (hueChanged) colorMap.createImage();
        colorMap.invalidate();
        colorBar.invalidate();
        for (int i = 0; i < swatches.length; i++) {
            // A slot holding 0 shows the empty frame instead of a transparent fill.
            if (editColors[i] != 0) swatches[i].setBackgroundColor(editColors[i]);
            else swatches[i].setBackground(emptySwatch);
            // The swatch being edited is fully opaque and the other is half transparent.
            swatches[i].setAlpha(i == editIndex ? 1f : 0.5f);
        }
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    /**
     * The colour last confirmed, primary or secondary.
     */
    public int getCurrentColor() {
        return currentColor;
    }

    public void setOnConfirmListener(OnColorConfirmListener listener) {
        this.onColorConfirmListener = listener;
    }

    /**
     * Runs after the dialog closes, for picking a colour from the scene.
     */
    public void setOnCopyColorListener(Runnable listener) {
        this.onCopyColorListener = listener;
    }

    public interface OnColorConfirmListener {
        void onConfirm(int color);
    }
}
