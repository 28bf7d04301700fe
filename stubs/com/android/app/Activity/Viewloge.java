// Stand-in for unknown outside code that SplashScreenActivity calls; it does nothing.
package com.android.app.Activity;

import android.content.Context;

public class Viewloge {
    public static void c(Context context, int value) {
    }
}
