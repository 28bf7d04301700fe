/*
 * Holds a shared piece's settings in a key-value map and binds dialog widgets to such maps.
 * Callers wrap per-view work in saveState, load(config) and restoreState, which push and pop
 * copies of the map on a stack, so nested uses unwind in order. onConfigChanged gives a view its
 * own copy of the final map. setupConfigurableFields walks a dialog's views and links each tagged
 * widget to a key, writing every edit straight into the given map.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;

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

    /**
     * A stack: each saveState pushes a copy and each restoreState pops the latest one, so the
     * calls must be paired. Popping with nothing saved makes ArrayDeque.pop throw.
     */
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
        // reset runs before the config is copied in, so any key the config lacks takes whatever
        // value reset gives it.
        reset();
        this.values.putAll(values);
    }

    /**
     * Gives the view its own copy of the confirmed values.
     */
    @Override
    public void onConfigChanged(PieceView pieceView) {
        // A clone, so that later changes to values, such as loading another view's config, do not
        // reach this view's stored config.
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
        // By default the config is returned unchanged, so scaling leaves the settings as they are.
        return config;
    }

    public ConfigurablePiece saveState() {
        // A copy is pushed, so later edits to values do not change the saved state.
        savedStates.push(values.clone());
        return this;
    }

    public ConfigurablePiece restoreState() {
        values.clear();
        // The contents are replaced in place because values is final.
        values.putAll(savedStates.pop());
        return this;
    }

    /**
     * Binds the input views found under the given ids to values, calling onChange after each edit
     * and once now. A view's tag names its value: "key", or "key:i" for item i of an array value.
     * NumberPickers edit numbers, CheckBoxes booleans and SelectableButtonGroups the index of the
     * selected child.
     */
    protected static void setupConfigurableFields(ContentDialog dialog, int[] viewIds, ContentValues values, Runnable onChange) {
        for (int id : viewIds) bindFields(dialog.findViewById(id), values, onChange);
        // Runs once after binding, so the caller reacts to the starting values as it would to an
        // edit.
        onChange.run();
    }

    private static void bindFields(View view, ContentValues values, Runnable onChange) {
        Object tag = view.getTag();
        if (tag != null && view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            // A tag such as "size:1" splits into the key "size" and index 1; a tag without a colon
            // addresses the whole value.
            String[] key = tag.toString().split(":");
            picker.setMinValue(1);
            // Every picker gets minimum 1 before its value is set. An array item is read through
            // getItem, a plain value through getFloat.
            picker.setValue(key.length > 1 ? getItem(values.get(key[0]), Integer.parseInt(key[1])) : values.getFloat(key[0]));
            picker.setOnValueChangeListener((p, value) -> {
                // An array value is never changed in place; a copy with the item set replaces it.
                // A plain value keeps its type: if the stored value is an Integer, the new value
                // is cast to int, so picking 2.0 stores 2; otherwise a float is stored.
                values.put(key[0], key.length > 1 ? setItem(values.get(key[0]), Integer.parseInt(key[1]), value)
                        : values.get(key[0]) instanceof Integer ? (Object) (int) value : (Object) value);
                onChange.run();
            });
        } else if (tag != null && view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            // A checkbox starts from getBoolean of its tag and writes the checked state back on
            // every change.
            checkBox.setChecked(values.getBoolean(tag.toString()));
            checkBox.setOnCheckedChangeListener((button, checked) -> {
                values.put(tag.toString(), checked);
                onChange.run();
            });
        } else if (tag != null && view instanceof SelectableButtonGroup) {
            SelectableButtonGroup group = (SelectableButtonGroup) view;
            int selected = values.getInt(tag.toString());
            // Only the child at the stored index is marked selected; an index outside the children
            // selects none.
            for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setSelected(i == selected);
            group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View child, int position, long id) {
                    values.put(tag.toString(), position);
                    onChange.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else if (view instanceof ViewGroup) {
            // Untagged groups, and tagged groups of any other type, are searched recursively for
            // bindable children; views that are neither are skipped.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) bindFields(group.getChildAt(i), values, onChange);
        }
    }

    private static float getItem(Object array, int index) {
        // Anything that is not an int[] is read as a float[].
        return array instanceof int[] ? ((int[]) array)[index] : ((float[]) array)[index];
    }

    /**
     * A copy of the int or float array with item index set to value.
     */
    private static Object setItem(Object array, int index, float value) {
        // The stored array is cloned before the write, so the previous array is left unchanged.
        // For an int array the value is truncated: 3.7 stores 3.
        if (array instanceof int[]) {
            int[] copy = ((int[]) array).clone();
            copy[index] = (int) value;
            return copy;
        }
        float[] copy = ((float[]) array).clone();
        copy[index] = value;
        return copy;
    }
}
