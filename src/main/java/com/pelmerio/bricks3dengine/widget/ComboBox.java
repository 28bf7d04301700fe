/*
 * Shows the label of one chosen DropdownItem as its own text and lets the user change it from a
 * ListPopupWindow anchored to itself. Items come from setItems or from android:entries in XML. A
 * click builds the popup lazily from the current items, measuring the rows to size its width, then
 * shows it with the selected row checked. Picking a row goes through setSelectedPosition, which
 * notifies the listener and refreshes the label. setItems discards the popup so the next click
 * rebuilds it, while selectedPosition carries over from one item array to the next.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.pelmerio.bricks3dengine.R;

/**
 * Text view that shows the selected item's label and, when clicked, opens a list popup of all
 * items. The popup is built on the first click after items are set, from those items.
 */
public class ComboBox extends AppCompatTextView implements View.OnClickListener {
    /**
     * Created on the first click after items change and reused afterwards; null means the next
     * click must rebuild it.
     */
    private ListPopupWindow popupWindow;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * Index into items, not an id; it can point past the end of a shorter array, and then
     * getSelectedItem returns null.
     */
    private int selectedPosition = 0;
    private DropdownItem[] items;
    /**
     * Popup height in pixels, already converted from dp; 0 leaves the popup at its default height.
     */
    private int dropdownHeight;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ComboBox(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Each android:entries entry becomes an item whose id is its index and whose value is
        // null, so setSelectedItem(int) works on such items but setSelectedItem(String) finds
        // nothing.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ComboBox);
            CharSequence[] entries = a.getTextArray(R.styleable.ComboBox_android_entries);

            if (entries != null) {
                DropdownItem[] items = new DropdownItem[entries.length];

                for (int i = 0; i < items.length; i++) {
                    items[i] = new DropdownItem(entries[i].toString(), i);
                }

                setItems(items);
            }

            a.recycle();
        }

        // The view is its own click listener; replacing the listener elsewhere stops the popup
        // from opening.
        setOnClickListener(this);
    }

    /**
     * Clears the text first so that a missing selection leaves an empty label rather than the
     * previous one; defaultText, when set, is shown instead of the row text.
     */
    private void updateDropdownLabel() {
        setText("");

        DropdownItem item = getSelectedItem();

        if (item != null) {
            setText(item.defaultText != null ? item.defaultText : item.text);
        }
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    /**
     * The listener fires on every call, even when the position is unchanged, and before the label
     * changes. position must be a valid index while a listener is set, because the listener
     * receives items[position] directly.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;

        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(items[position]);
        }

        updateDropdownLabel();
    }

    /**
     * Selects the first item with this id and changes nothing when no item matches. Items built
     * with a value carry id -1, so an id of -1 matches the first of those.
     */
    public void setSelectedItem(int id) {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i].id == id) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    /**
     * Selects the first item whose value equals the argument; id-based items have a null value and
     * are skipped, and a null argument never matches.
     */
    public void setSelectedItem(String value) {
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            if (items[i].value != null && items[i].value.equals(value)) {
                setSelectedPosition(i);
                return;
            }
        }
    }

    /**
     * Example: after setItems with two items while selectedPosition is 3, this returns null and
     * the label goes empty.
     */
    public DropdownItem getSelectedItem() {
        return items != null && selectedPosition >= 0 && selectedPosition < items.length ? items[selectedPosition] : null;
    }

    public void setItems(DropdownItem[] items) {
        // selectedPosition is kept, not reset. A popup that was already created is dropped, so the
        // next click builds it from this array.
        this.items = items;
        popupWindow = null;

        updateDropdownLabel();
    }

    /**
     * The argument is in dp, e.g. 200 at a density of 2 stores 400 px. It is read only when the
     * popup is built, so an existing popup keeps its height until setItems drops it.
     */
    public void setDropdownHeight(int height) {
        dropdownHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
    }

    /**
     * Measures the width of the content.
     */
    private static int measureContentWidth(BaseAdapter listAdapter, ViewGroup parent) {
        ViewGroup measureParent = null;
        int maxWidth = 0;
        View itemView = null;
        int itemType = 0;

        // UNSPECIFIED lets each row take its natural width, so the widest row decides the popup
        // width.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        try {
            final int count = listAdapter.getCount();
            for (int i = 0; i < count; i++) {
                final int positionType = listAdapter.getItemViewType(i);
                // A view is passed back to getView as convertView only while the view type stays
                // the same; a new type starts from null.
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }

                if (measureParent == null) {
                    measureParent = parent;
                }

                itemView = listAdapter.getView(i, itemView, measureParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);

                final int itemWidth = itemView.getMeasuredWidth();

                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }

            // Adds 20 dp of room to the widest row, e.g. a 300 px row at density 2 gives 340 px.
            maxWidth += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, parent.getResources().getDisplayMetrics());
        } catch (Exception ignored) {
        }

        // An exception during measuring is swallowed and the width reached so far is returned,
        // without the extra 20 dp if it failed before that step.
        return maxWidth;
    }

    private void createPopupWindow() {
        // ArrayAdapter labels each row with DropdownItem.toString, which is the text, never
        // defaultText.
        ArrayAdapter<DropdownItem> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, items);

        popupWindow = new ListPopupWindow(getContext());
        popupWindow.setAdapter(arrayAdapter);
        popupWindow.setAnchorView(this);

        if (dropdownHeight > 0) {
            popupWindow.setHeight(dropdownHeight);
        }

        // Force list popup window to show for access view.
        popupWindow.show();
        // Set the popup width based on the content of the list view.
        popupWindow.setContentWidth(measureContentWidth(arrayAdapter, popupWindow.getListView()));

        // Showing was needed only to get a list view to measure; the popup stays closed until
        // onClick shows it.
        popupWindow.dismiss();

        // A tap selects through setSelectedPosition, so the listener and label update exactly as
        // with a selection made in code.
        popupWindow.setOnItemClickListener((parent, view, position, id) -> {
            setSelectedPosition(position);
            popupWindow.dismiss();
        });
    }

    @Override
    public void onClick(View v) {
        // Without items there is nothing to list.
        if (items == null) {
            return;
        }

        if (popupWindow == null) {
            createPopupWindow();
        }

        popupWindow.show();

        ListView listView = popupWindow.getListView();
        if (listView != null) {
            // Done after show, once the list view has been obtained; single choice mode lets the
            // radio rows of simple_list_item_single_choice show selectedPosition as checked.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(selectedPosition, true);
        }
    }

    /**
     * Either value-based (id -1) or id-based (value null); defaultText, when present, replaces
     * text only in the combo box's own label.
     */
    public static class DropdownItem {
        public final String text;
        public final String value;
        public final int id;
        public final String defaultText;

        public DropdownItem(String text, String value) {
            this.text = text;
            this.value = value;
            this.id = -1;
            defaultText = null;
        }

        public DropdownItem(String text, String value, String defaultText) {
            this.text = text;
            this.value = value;
            this.id = -1;
            this.defaultText = defaultText;
        }

        public DropdownItem(String text, int id) {
            this.text = text;
            this.value = null;
            this.id = id;
            defaultText = null;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Called from setSelectedPosition, whether the change came from a tap or from code.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(DropdownItem item);
    }
}
