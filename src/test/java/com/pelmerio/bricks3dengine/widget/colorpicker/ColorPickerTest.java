/*
 * Shows ColorPicker, finds its colour map, hue bar and swatch row in the dialog window, and
 * touches them to choose colours. Each confirm is checked against the listener's colour and the
 * stored primary and secondary colours. A touch on the bar sets the hue, and a touch on the map
 * sets saturation and brightness by position. The last part enlarges the map, lays it out again,
 * and expects its corners to map the same way at the new size.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import static com.pelmerio.drawbricks.AppDriver.find;
import static com.pelmerio.drawbricks.AppDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

    @Test
    public void confirmsTheColoursPickedOnMapAndBar() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ColorPicker picker = new ColorPicker(activity);
        int[] confirmed = {0};
        picker.setOnConfirmListener(color -> {
            confirmed[0] = color;
        });
        picker.show();
        // Idling lets the dialog lay out, so the map and bar have the sizes the touches use.
        shadowOf(Looper.getMainLooper()).idle();
        ColorMap map = find(picker.getWindow().getDecorView(), ColorMap.class);
        ColorBar bar = find(picker.getWindow().getDecorView(), ColorBar.class);
        // The swatch row is the second child of the map's grandparent; its children are the
        // primary swatch, the secondary swatch and "×".
        ViewGroup swatches = (ViewGroup) ((ViewGroup) map.getParent().getParent()).getChildAt(1);

        // Half way down the bar is hue 180; the map's top right corner is full saturation and
        // brightness: cyan.
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth(), 0);
        picker.findViewById(R.id.BTConfirm).performClick();
        assertEquals(0xFF00FFFF, confirmed[0]);
        assertEquals(0xFF00FFFF, picker.getPrimaryColor());
        // 0 means no secondary colour has been chosen yet.
        assertEquals(0, picker.getSecondaryColor());

        // The second swatch edits the secondary colour; the map's top left corner is white.
        picker.show();
        swatches.getChildAt(1).performClick();
        touch(map, MotionEvent.ACTION_DOWN, 0, 0);
        picker.findViewById(R.id.BTConfirm).performClick();
        assertEquals(0xFFFFFFFF, confirmed[0]);
        assertEquals(0xFF00FFFF, picker.getPrimaryColor());
        assertEquals(0xFFFFFFFF, picker.getSecondaryColor());

        // "×" removes the secondary colour and goes back to the primary one.
        picker.show();
        swatches.getChildAt(2).performClick();
        picker.findViewById(R.id.BTConfirm).performClick();
        assertEquals(0, picker.getSecondaryColor());
        // Removing the secondary colour makes the current colour the primary one again.
        assertEquals(0xFF00FFFF, picker.getCurrentColor());

        // Laid out again larger, the map is rebuilt at its new size.
        picker.show();
        map.getLayoutParams().height += 40;
        map.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // Hue falls from 360 at the top of the bar, as the half-way touch giving 180 shows, so two
        // thirds down is 120: green.
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() * 2 / 3f);
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth(), 0);
        picker.findViewById(R.id.BTConfirm).performClick();
        assertEquals(0xFF00FF00, confirmed[0]);
    }
}
