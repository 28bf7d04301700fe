/*
 * Shows a spinning progress bar on top of an activity and hides it again. The dialog has no title
 * and a transparent window background. Once created, the same Dialog object is reused by every
 * later show, so show and close can be called any number of times in any order. isShowing reports
 * false until a show has actually run.
 */
package com.pelmerio.drawbricks.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A busy indicator over the activity. Activities create it before their window exists, so the
 * dialog itself is built on the first show. show and close must run on the UI thread; the
 * OnUiThread variants may be called from any thread.
 */
public class PreloaderDialog {
    private final Activity activity;
    private final boolean cancelable;
    private Dialog dialog;

    public PreloaderDialog(Activity activity) {
        this(activity, false);
    }

    /**
     * @param cancelable whether the back key closes the indicator
     */
    public PreloaderDialog(Activity activity, boolean cancelable) {
        this.activity = activity;
        this.cancelable = cancelable;
    }

    public void show() {
        // A finishing activity can no longer host a window, so show does nothing then, and dialog
        // may stay null.
        if (activity.isFinishing()) return;
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(activity));
            dialog.setCancelable(cancelable);
            Window window = dialog.getWindow();
            if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The isShowing guard keeps a repeated show from calling Dialog.show a second time.
        if (!dialog.isShowing()) dialog.show();
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void showOnUiThread() {
        activity.runOnUiThread(this::show);
    }

    public void closeOnUiThread() {
        activity.runOnUiThread(this::close);
    }
}
