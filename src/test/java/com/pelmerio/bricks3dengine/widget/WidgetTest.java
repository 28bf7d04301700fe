/*
 * Drives three widgets inside a plain AppCompatActivity. For ContentDialog it checks that cancel
 * closes the dialog silently, that the confirm listener's boolean decides whether it closes, and
 * that a prompt hands on its text. For NumberPicker it checks stepping, clamping and change
 * reports. For ComboBox it checks that the popup can open before any items exist and lists the
 * items set last.
 */
package com.pelmerio.bricks3dengine.widget;

import static com.pelmerio.drawbricks.AppDriver.find;
import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * JUnit makes a new test instance per method, so every test gets a fresh activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void confirmCallsItsListenerOnlyOnOkAndPromptHandsOnTheText() {
        ArrayList<Object> confirmed = new ArrayList<>();
        ContentDialog dialog = ContentDialog.show(activity, ContentDialog.Type.CONFIRM, "Delete?", confirmed::add);
        // The cancel button is found by the system's cancel string, which it shows.
        withText(dialog.getWindow().getDecorView(), activity.getString(android.R.string.cancel)).performClick();
        assertTrue(confirmed.isEmpty());
        assertFalse(dialog.isShowing());

        // A listener returning false keeps the dialog open.
        boolean[] accept = {false};
        // confirmed.add always returns true, so accept[0] alone decides whether the dialog may
        // close.
        ContentDialog second = ContentDialog.show(activity, ContentDialog.Type.CONFIRM, "Delete?", value -> confirmed.add(value) && accept[0]);
        second.findViewById(R.id.BTConfirm).performClick();
        // A CONFIRM dialog passes itself as the listener's value.
        assertSame(second, confirmed.get(0));
        assertTrue(second.isShowing());
        accept[0] = true;
        second.findViewById(R.id.BTConfirm).performClick();
        assertFalse(second.isShowing());

        ContentDialog prompt = ContentDialog.show(activity, ContentDialog.Type.PROMPT, "Name?", confirmed::add);
        find(prompt.getWindow().getDecorView(), EditText.class).setText("house");
        prompt.findViewById(R.id.BTConfirm).performClick();
        // Index 2: the two clicks on second added that dialog twice, so the prompt's text is the
        // third entry.
        assertEquals("house", confirmed.get(2));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void numberPickerStepsWithinItsBoundsAndReportsChanges() {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMaxValue(1);
        picker.setStep(0.3f);
        picker.setValue(0.5f);
        ArrayList<Float> reported = new ArrayList<>();
        picker.setOnValueChangeListener((view, value) -> reported.add(value));
        // The minus button is the first child and the plus button the third.
        View minus = picker.getChildAt(0), plus = picker.getChildAt(2);

        plus.performClick();
        plus.performClick();
        plus.performClick();
        minus.performClick();
        // The third plus is already at the maximum: no change, no report.
        assertEquals("[0.8, 1.0, 0.7]", reported.toString());
        // -3 is below the minimum, so the value clamps to 0.
        picker.setValue(-3);
        assertEquals(0, picker.getValue(), 0);
        // The count is still 3, so setValue did not call the change listener.
        assertEquals(3, reported.size());
    }

    @Test
    public void comboBoxOpensBeforeItHasItemsAndListsTheItemsSetLast() {
        ComboBox box = new ComboBox(activity);
        activity.setContentView(box);
        // A click with no items must still open the popup.
        box.performClick();
        box.setItems(new ComboBox.DropdownItem[]{new ComboBox.DropdownItem("Red", 1)});
        box.performClick();
        box.setItems(new ComboBox.DropdownItem[]{new ComboBox.DropdownItem("Green", 2), new ComboBox.DropdownItem("Blue", 3)});
        box.performClick();
        // The latest popup comes from the third click, so it must show only the two items set
        // last.
        ListView list = find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals(2, list.getCount());
        // Position 1 is Blue, whose id is 3.
        list.performItemClick(null, 1, 1);
        assertEquals("Blue", box.getText().toString());
        assertEquals(3, box.getSelectedItem().id);
    }
}
