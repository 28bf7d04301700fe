/*
 * Tests the HUD widgets on their own, without the activity. Each widget is built with the
 * application context and laid out at 300 by 100 through sized(), then fed touches whose positions
 * the widget maps to steering, throttle or activation values.
 */
package com.pelmerio.drawbricks.widget;

import static com.pelmerio.drawbricks.AppDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VehicleHUDWidgetsTest {

    /**
     * Without a layout the view's width and height stay 0, and the widgets read touch positions
     * against their size.
     */
    private static <T extends View> T sized(T view) {
        view.layout(0, 0, 300, 100);
        return view;
    }

    @Test
    public void steeringAndThrottleFollowTheDrag() {
        SteeringButton steering = sized(new SteeringButton(RuntimeEnvironment.getApplication(), null));
        // Left turns are positive, as the vehicles turn left (+x) for positive steering.
        touch(steering, MotionEvent.ACTION_DOWN, 0, 50);
        // Steering is 1 - 2x / width, clamped: x 0 gives 1, x 225 gives 1 - 1.5 = -0.5, and x 400
        // clamps to -1.
        assertEquals(1, steering.getDeltaX(), 0);
        touch(steering, MotionEvent.ACTION_MOVE, 225, 50);
        assertEquals(-0.5f, steering.getDeltaX(), 1e-6);
        touch(steering, MotionEvent.ACTION_MOVE, 400, 50);
        assertEquals(-1, steering.getDeltaX(), 0);
        touch(steering, MotionEvent.ACTION_UP, 400, 50);
        // Release recentres to 0.
        assertEquals(0, steering.getDeltaX(), 0);

        ThrottleControls throttle = sized(new ThrottleControls(RuntimeEnvironment.getApplication(), null));
        touch(throttle, MotionEvent.ACTION_DOWN, 10, 25);
        // Throttle maps y the same way over the 100 height: y 25 gives 1 - 0.5 = 0.5, and y 150
        // clamps to -1.
        assertEquals(0.5f, throttle.getValue(), 1e-6);
        touch(throttle, MotionEvent.ACTION_MOVE, 10, 150);
        assertEquals(-1, throttle.getValue(), 0);
        // The lever stays where it is released.
        touch(throttle, MotionEvent.ACTION_UP, 10, 0);
        assertEquals(-1, throttle.getValue(), 0);
    }

    @Test
    public void activationButtonPressesBothWaysAndCyclesItsGroups() {
        ActivationButton button = sized(new ActivationButton(RuntimeEnvironment.getApplication(), null));
        button.groupSet.add(3);
        button.groupSet.add(1);
        button.init();
        // The active group starts at 1 although 3 was added first, so the groups go by number, not
        // by order of adding.
        assertEquals(1, button.getActiveGroup());
        // The middle selects the next group, wrapping round.
        touch(button, MotionEvent.ACTION_DOWN, 150, 50);
        // x 150 lies in the middle third (100 to 200); it only changes the group and leaves the
        // button inactive.
        assertEquals(3, button.getActiveGroup());
        assertFalse(button.isActive());
        touch(button, MotionEvent.ACTION_UP, 150, 50);
        touch(button, MotionEvent.ACTION_DOWN, 150, 50);
        // From 3, the last group, it wraps back to 1.
        assertEquals(1, button.getActiveGroup());
        touch(button, MotionEvent.ACTION_UP, 150, 50);
        // The left third presses backwards, the right third forwards, while held.
        touch(button, MotionEvent.ACTION_DOWN, 10, 50);
        assertTrue(button.isActive());
        assertEquals(-1, button.getDirection());
        touch(button, MotionEvent.ACTION_UP, 10, 50);
        assertFalse(button.isActive());
        // Releasing also resets the total time to 0.
        assertEquals(0, button.getTotalTime());
        touch(button, MotionEvent.ACTION_DOWN, 290, 50);
        assertEquals(1, button.getDirection());
    }
}
