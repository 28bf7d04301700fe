/*
 * Wraps any content view in a vertical frame so a shared Cancel/OK bar can sit under it, and
 * routes every OK press through confirm, which consults the single confirm listener. Subclasses
 * inflate or build their content, fill it in create and call show. The static helpers instead
 * assemble a message view in code, wire the buttons for the chosen Type and show the dialog at
 * once. Every show method touches views, so it belongs on the UI thread; the showOnUiThread
 * variants post there.
 */
package com.pelmerio.bricks3dengine.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelmerio.bricks3dengine.R;

/**
 * Dialog showing a layout above a bar with Cancel and OK buttons. The bar shows only while a
 * confirm listener is set, and is left out when the layout has its own BTConfirm view (which then
 * confirms). OK passes the dialog to the listener and closes it unless the listener returns
 * false; Cancel cancels. create() runs once before the first show, for subclasses to wire their
 * views. The static show methods open the ready-made dialogs of each Type.
 */
public class ContentDialog extends Dialog {
    protected final AppCompatActivity activity;
    protected boolean created;
    protected OnConfirmListener onConfirmListener;
    private LinearLayout buttonBar;
    private Button confirmButton, cancelButton;

    public ContentDialog(AppCompatActivity activity, int layoutResId) {
        // Inflating with a null parent drops the root's layout attributes; the frame's own params
        // replace them.
        this(activity, LayoutInflater.from(activity).inflate(layoutResId, null));
    }

    /**
     * A dialog around a view built in code.
     */
    protected ContentDialog(AppCompatActivity activity, View content) {
        super(activity);
        this.activity = activity;
        // Window features must be requested before setContentView, which comes at the end of this
        // constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1: the content shrinks when tall so the buttons stay visible.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        frame.addView(content, contentParams);

        // When the content brings its own BTConfirm, no bar is built, and buttonBar, cancelButton
        // and confirmButton stay null.
        View ownConfirmButton = content.findViewById(R.id.BTConfirm);
        if (ownConfirmButton != null) {
            ownConfirmButton.setOnClickListener(view -> confirm(this));
        } else {
            buttonBar = new LinearLayout(activity);
            buttonBar.setGravity(Gravity.END);
            cancelButton = createButton(android.R.string.cancel, View.NO_ID);
            cancelButton.setOnClickListener(view -> cancel());
            // Giving OK the BTConfirm id means findViewById(R.id.BTConfirm) finds a confirm button
            // whichever way the dialog was built.
            confirmButton = createButton(android.R.string.ok, R.id.BTConfirm);
            confirmButton.setOnClickListener(view -> confirm(this));
            buttonBar.addView(cancelButton);
            buttonBar.addView(confirmButton);
            frame.addView(buttonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(frame);
    }

    private Button createButton(int textId, int id) {
        Button button = new Button(activity, null, android.R.attr.buttonBarButtonStyle);
        button.setText(textId);
        if (id != View.NO_ID) button.setId(id);
        return button;
    }

    /**
     * Wires the views; show() calls it once while created is still false.
     */
    @Override
    public void create() {
    }

    @Override
    public void show() {
        // created keeps create from running on later shows, so subclasses can wire views there
        // without doing it twice.
        if (!created) {
            create();
            created = true;
        }
        if (buttonBar != null) {
            // Checked on every show, so a listener set or removed after the first show still
            // decides whether the bar appears.
            buttonBar.setVisibility(onConfirmListener != null ? View.VISIBLE : View.GONE);
        }
        super.show();
    }

    /**
     * Can be called from any thread.
     */
    public void showOnUiThread() {
        activity.runOnUiThread(this::show);
    }

    /**
     * Passes value to the confirm listener and dismisses unless it returns false.
     */
    protected void confirm(Object value) {
        // With no listener set, OK simply dismisses; a listener that returns false, for example
        // for an empty prompt, keeps the dialog open.
        if (onConfirmListener == null || onConfirmListener.onConfirm(value)) {
            dismiss();
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }

    /**
     * The listener runs when the dialog is cancelled (Cancel, back or outside touch).
     */
    public void setOnCancelListener(Runnable listener) {
        // The Runnable is wrapped into the Dialog's own cancel listener, so cancel() from the
        // Cancel button runs it too.
        super.setOnCancelListener(dialog -> listener.run());
    }

    /**
     * Loads an ad into the layout's view with id AdView, if it has one.
     */
    public void loadAdView() {
        // Searches the whole dialog window, so the AdView can sit anywhere in the content.
        AdView adView = findViewById(R.id.AdView);
        if (adView != null) {
            adView.loadAd(new AdRequest.Builder().build());
        }
    }

    public static ContentDialog show(AppCompatActivity activity, Type type, int messageId) {
        return show(activity, type, activity.getString(messageId), null);
    }

    public static ContentDialog show(AppCompatActivity activity, Type type, String message) {
        return show(activity, type, message, null);
    }

    public static ContentDialog show(AppCompatActivity activity, Type type, int messageId, OnConfirmListener listener) {
        return show(activity, type, activity.getString(messageId), listener);
    }

    /**
     * Opens the dialog of type with message (TextView id TextView). A PROMPT passes the text of
     * its EditText to the listener; APP_RATING opens the app's store page on OK; an ALERT has no
     * Cancel.
     */
    public static ContentDialog show(AppCompatActivity activity, Type type, String message, OnConfirmListener listener) {
        // 16 dp converted to pixels; at density 2 this is 32 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, 0);
        TextView textView = new TextView(activity);
        textView.setId(R.id.TextView);
        textView.setText(message);
        content.addView(textView);
        // The EditText is made for every type but added only for PROMPT, so the click handler can
        // read it without a null check.
        EditText editText = new EditText(activity);
        editText.setSingleLine();
        if (type == Type.PROMPT) content.addView(editText);

        ContentDialog dialog = new ContentDialog(activity, content);
        // The built content has no BTConfirm view, so the constructor always made the bar and both
        // buttons exist here.
        dialog.cancelButton.setVisibility(type == Type.ALERT ? View.GONE : View.VISIBLE);
        // Replaces the click listener set in the constructor, so the value passed to confirm
        // depends on the type.
        dialog.confirmButton.setOnClickListener(view -> {
            if (type == Type.APP_RATING) openStorePage(activity);
            dialog.confirm(type == Type.PROMPT ? editText.getText().toString() : dialog);
        });
        // A fallback listener that always returns true keeps the bar visible, since show hides the
        // bar while no listener is set, and lets OK close the dialog.
        dialog.setOnConfirmListener(listener != null ? listener : value -> true);
        dialog.show();
        return dialog;
    }

    public static void showOnUiThread(AppCompatActivity activity, Type type, String message) {
        activity.runOnUiThread(() -> show(activity, type, message));
    }

    /**
     * Tries the store app's own link first; when no app can handle it, opens the same page as a
     * web page.
     */
    private static void openStorePage(AppCompatActivity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * CONFIRM adds nothing of its own: it is the plain message with both buttons.
     */
    public enum Type {ALERT, CONFIRM, PROMPT, APP_RATING}

    public interface OnConfirmListener {
        /**
         * value is the dialog itself, or the entered text for a PROMPT; return true to close the
         * dialog.
         */
        boolean onConfirm(Object value);
    }
}
