package com.pelmerio.drawbricks.app;

import com.pelmerio.drawbricks.MainActivity;

/**
 * Loads full-screen ads between scenes, unless ads are disabled (no-ads purchased).
 */
public class InterstitialAdManager {
    private final MainActivity activity;
    private boolean enabled = true;

    public InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void load() {
        throw new UnsupportedOperationException("not written yet");
    }
}
