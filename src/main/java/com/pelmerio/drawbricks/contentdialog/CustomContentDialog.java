/*
 * Base for main-screen dialogs: it skips the banner ad request when the subclass opts out or
 * no-ads was bought, and it gives one click listener to every view in a tree that has an id.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

/**
 * A content dialog of the main screen that may carry a banner ad and that wires menu items in
 * bulk.
 */
public abstract class CustomContentDialog extends ContentDialog {
    private final MainActivity mainActivity;
    private final boolean useAdView;

    /**
     * @param useAdView whether loadAdView requests an ad for the dialog's AdView
     */
    public CustomContentDialog(MainActivity activity, int layoutResId, boolean useAdView) {
        super(activity, layoutResId);
        this.mainActivity = activity;
        this.useAdView = useAdView;
    }

    /**
     * Requests an ad, unless ads are off for this dialog or no-ads was bought.
     */
    @Override
    public void loadAdView() {
        // Both conditions must hold; the purchase state is read on each call, so a purchase made
        // in between stops later requests.
        if (useAdView && !mainActivity.billingProvider.isNoAdsPurchased()) super.loadAdView();
    }

    /**
     * Gives the listener to each view with an id inside the group; views without an id are
     * searched for such views.
     */
    protected void setViewsOnClickListener(ViewGroup group, View.OnClickListener listener) {
        // The search stops at the first view with an id: a group with an id gets the listener
        // itself, and its children are not visited.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getId() != View.NO_ID) {
                child.setOnClickListener(listener);
            } else if (child instanceof ViewGroup) {
                setViewsOnClickListener((ViewGroup) child, listener);
            }
        }
    }
}
