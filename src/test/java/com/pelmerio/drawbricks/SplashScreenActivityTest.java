/*
 * Launches SplashScreenActivity with a given intent and checks that it shows the app's name and
 * then hands off to MainActivity about two seconds later, finishing itself. The shared launch
 * helper moves the main looper's clock forward in two steps: after 1800 ms nothing has started,
 * and after 200 ms more MainActivity has started. This puts the hand-off between 1800 and 2000 ms.
 * The tests then check what the started intent carries: no filename for a plain start, the path of
 * a file: view intent, and no filename for a content: URI.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Intent launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so its layout is attached
        // and visible.
        ActivityController<SplashScreenActivity> controller =
                Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        SplashScreenActivity activity = controller.get();

        // The splash layout shows the app's name.
        ArrayList<View> shown = new ArrayList<>();
        // Collects every view in the window whose text matches app_name.
        activity.getWindow().getDecorView().findViewsWithText(shown, activity.getString(R.string.app_name),
                View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
        assertFalse(activity.isFinishing());

        // Showing the activity already takes a frame or so of the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // getNextStartedActivity returns null while nothing has been started, as the check before
        // it relies on.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return started;
    }

    @Test
    public void opensMainActivityAfterTwoSeconds() {
        Intent started = launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(started.hasExtra("filename"));
    }

    @Test
    public void passesTheFileOfAViewIntent() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/DrawBricks/gallery/house.brk"));
        // The file: URI's path, without the scheme, becomes the "filename" extra.
        assertEquals("/sdcard/DrawBricks/gallery/house.brk", launch(view).getStringExtra("filename"));

        Intent content = new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/house.brk"));
        // A content: URI gives no "filename" extra.
        assertFalse(launch(content).hasExtra("filename"));
    }
}
