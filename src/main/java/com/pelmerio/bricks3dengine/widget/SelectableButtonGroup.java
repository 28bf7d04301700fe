/*
 * Turns every child added to the layout into a tappable option. A click marks that child selected
 * and all its siblings unselected, then reports the tap. The selection lives only in each child's
 * selected state, with no stored index, and selectViewWithTag sets the same state from code
 * without reporting it.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * Row of buttons of which one is selected (View.setSelected). Tapping a child selects it and
 * reports it to the listener with its index as position.
 */
public class SelectableButtonGroup extends LinearLayout {
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public SelectableButtonGroup(Context context) {
        super(context);
    }

    public SelectableButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Every added child gets a click handler, so any view type can serve as an option; a click
        // listener set on the child before it was added is replaced.
        child.setClickable(true);
        child.setOnClickListener(view -> {
            selectView(view);
            if (onItemSelectedListener != null) {
                // The AdapterView argument is always null, so listeners must not use it; the id
                // passed is the child's view id.
                onItemSelectedListener.onItemSelected(null, view, indexOfChild(view), view.getId());
            }
        });
    }

    private void selectView(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            // Exactly one child ends up selected; a view that is not a child leaves every child
            // unselected.
            getChildAt(i).setSelected(getChildAt(i) == view);
        }
    }

    /**
     * Selects the first child whose tag reads tag, without notifying the listener.
     */
    public void selectViewWithTag(String tag) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Tags are compared through toString, so an Integer tag 3 matches the string "3";
            // children with no tag are skipped.
            if (child.getTag() != null && child.getTag().toString().equals(tag)) {
                selectView(child);
                return;
            }
        }
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }
}
