/*
 * Reports which OpenGL ES major version the device can run, for the code that creates the GL
 * context.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

/**
 * What the device's OpenGL ES supports.
 */
public class GLCapabilities {

    /**
     * Set by GLView before its renderer is built.
     */
    public static boolean supportsGLES3 = false;

    /**
     * Returns the major OpenGL ES version to ask for: 3 when the device supports 3.0, else 2.
     */
    public static int getGLESVersion(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = activityManager != null ? activityManager.getDeviceConfigurationInfo() : null;
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x30000 is 3.0. A
        // missing service or configuration falls back to 2.
        return info != null && info.reqGlEsVersion >= 0x30000 ? 3 : 2;
    }
}
