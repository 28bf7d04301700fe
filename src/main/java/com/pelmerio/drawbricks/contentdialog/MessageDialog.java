/*
 * A message dialog with an ad area. The constructor makes it non-cancelable and runs create, which
 * looks up the text view. setMessage can be called from any thread, posting the change to the UI
 * thread when needed. show hides the ad container once the no-ads purchase is owned.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class MessageDialog extends CustomContentDialog {
    private final MainActivity activity;
    private TextView textView;

    public MessageDialog(MainActivity activity) {
        super(activity, R.layout.message_dialog, true);
        this.activity = activity;
        setCancelable(false);
        create();
    }

    @Override
    public void create() {
        textView = findViewById(R.id.TextView);
        loadAdView();
        created = true;
    }

    /**
     * Sets the text directly on the UI thread; from any other thread it posts the same call
     * through the activity.
     */
    public void setMessage(int stringId) {
        if (AppUtils.isUiThread()) {
            textView.setText(stringId);
        } else {
            activity.runOnUiThread(() -> {
                textView.setText(stringId);
            });
        }
    }

    @Override
    public void show() {
        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }
        super.show();
    }
}
