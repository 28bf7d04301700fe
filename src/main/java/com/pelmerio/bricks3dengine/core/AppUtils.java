/*
 * Static Android helpers; the class has no instances. Activity results are keyed by string.
 * registerActivityResultLaunchers stores one launcher per key in a shared map,
 * startActivityForResult stores a one-shot listener under the key and launches, and the launcher's
 * callback removes that listener and calls it. A key must be registered before it is launched, and
 * unregistering drops both the launcher and any listener still waiting. The maps are static and
 * are not synchronized.
 */
package com.pelmerio.bricks3dengine.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

/**
 * Android helpers: system bars, toasts, buttons, threads and activity results started by key.
 */
public final class AppUtils {
    /**
     * Both maps use the same keys; a listener exists only between a launch and its result.
     */
    private static final HashMap<String, ActivityResultLauncher<Intent>> launchers = new HashMap<>();
    private static final HashMap<String, OnActivityResultListener> listeners = new HashMap<>();

    private AppUtils() {
    }

    public static void hideNavigationBar(Activity activity) {
        // Immersive sticky keeps the navigation bar hidden and hides it again after a swipe shows
        // it; the layout flags keep content laid out as if the bar were hidden.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Can be called from any thread.
     */
    public static void showToast(Context context, String message) {
        runOnUiThread(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Context context, int stringId) {
        showToast(context, context.getString(stringId));
    }

    /**
     * A disabled button is also drawn faded.
     */
    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Registers one launcher per key. Must run before the activity starts, e.g. in onCreate.
     */
    public static void registerActivityResultLaunchers(ComponentActivity activity, String... keys) {
        for (String key : keys) {
            launchers.put(key, activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // Removing the listener lets it fire at most once; a cancelled result or one
                // without data still discards it.
                OnActivityResultListener listener = listeners.remove(key);
                if (listener != null && result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    listener.onActivityResult(result.getData());
                }
            }));
        }
    }

    public static void unregisterActivityResultLaunchers(String... keys) {
        for (String key : keys) {
            ActivityResultLauncher<Intent> launcher = launchers.remove(key);
            if (launcher != null) launcher.unregister();
            // Any listener still waiting under the key is dropped, so it never fires.
            listeners.remove(key);
        }
    }

    /**
     * Starts intent through the launcher registered under key. The listener gets the result data
     * only when the activity returns RESULT_OK with data.
     */
    public static void startActivityForResult(String key, Intent intent, OnActivityResultListener listener) {
        ActivityResultLauncher<Intent> launcher = launchers.get(key);
        // Fails at once when the key was never registered or has been unregistered.
        if (launcher == null) throw new IllegalStateException("No launcher registered for " + key);
        // A second launch under the same key, before the first one returns, replaces the first
        // listener.
        listeners.put(key, listener);
        launcher.launch(intent);
    }

    private static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        } else {
            // Posting to a Handler on the main looper queues the runnable instead of running it at
            // once.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public interface OnActivityResultListener {
        boolean onActivityResult(Intent data);
    }
}
