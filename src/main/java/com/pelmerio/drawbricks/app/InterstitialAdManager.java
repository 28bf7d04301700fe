/*
 * Holds the activity it was built for and an enabled flag that setEnabled overwrites. load returns
 * without doing anything, whatever the flag says.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.drawbricks.MainActivity;

/**
 * Loads full-screen ads between scenes, unless ads are disabled (no-ads purchased). This build
 * links no ad network (the ads are a stand-in), so no ad is ever loaded or shown.
 */
public class InterstitialAdManager {
    private final MainActivity activity;
    /**
     * Starts true, so a new manager counts as enabled until setEnabled says otherwise.
     */
    private boolean enabled = true;

    public InterstitialAdManager(MainActivity activity) {
        this.activity = activity;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void load() {
        // Nothing to request without an ad network, whether or not ads are enabled.
    }
}
