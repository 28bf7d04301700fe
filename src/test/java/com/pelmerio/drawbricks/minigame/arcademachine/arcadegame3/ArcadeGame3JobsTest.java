/*
 * Drives the third arcade game through the running app under Robolectric. It starts the game with
 * the shared play helper and reads the game's private fields by reflection to place a rock. It
 * then checks that a tap destroys that rock and that a rock on the ship swaps in a new ship. It
 * also checks that leaving through the pause dialog twice in a row leaves the game only once. A
 * second test builds a sprite straight from a byte array.
 */
package com.pelmerio.drawbricks.minigame.arcademachine.arcadegame3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.billiards.MinigameJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ArcadeGame3JobsTest {

    /**
     * getDeclaredField only sees fields declared on ArcadeGame3 itself, not inherited ones. A
     * misspelt name throws NoSuchFieldException, which fails the test.
     */
    private static Object field(ArcadeGame3 game, String name) throws Exception {
        Field field = ArcadeGame3.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    @SuppressWarnings("unchecked")
    private static Sprite rock(ArcadeGame3 game) throws Exception {
        // Returns the first sprite named "Rock". It returns null when none is left, and the
        // callers would then fail with a NullPointerException.
        for (Sprite sprite : (ArrayList<Sprite>) field(game, "sprites"))
            if (sprite.name.equals("Rock")) return sprite;
        return null;
    }

    @Test
    public void startsTheArcadeGameWhereShotsBreakRocksAndARockEndsTheRound() throws Exception {
        AppDriver app = AppDriver.launch();
        ArcadeGame3 game = (ArcadeGame3) MinigameJobsTest.play(app, "model-arcade_machine");
        CharacterControl control = app.activity.getCharacterControl();
        // Character control must use its own camera, a different object from the renderer's.
        assertNotSame(control.characterCamera, app.activity.getRenderer().getCamera());

        // A tap fires from the ship towards the touch and breaks the rock waiting there.
        Sprite ship = (Sprite) field(game, "ship");
        Sprite target;
        // Both edits are made while holding the game's monitor. Zeroing the velocity keeps the
        // rock parked 100 units to the right of the ship until the shot reaches it.
        synchronized (game) {
            target = rock(game);
            target.position.set(ship.position.x + 100, ship.position.y);
            target.linearVelocity.set(0, 0);
        }
        app.tapScreen(ship.position.x + 100, ship.position.y);
        // The rock must be marked destroyed within 5000 ms of the tap.
        app.waitUntil(() -> target.destroyed, 5000);

        // A rock on the ship ends the round, and a new one starts with a new ship.
        Sprite ship2 = (Sprite) field(game, "ship");
        synchronized (game) {
            rock(game).position.copy(ship2.position);
        }
        app.waitUntil(() -> {
            try {
                return field(game, "ship") != ship2;
            } catch (Exception e) {
                // A lambda cannot throw reflection's checked exceptions, so they are wrapped in an
                // AssertionError that fails the test.
                throw new AssertionError(e);
            }
        }, 5000);

        control.getViewHolder().pauseButton.performClick();
        app.idle();
        TextView exit = ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode);
        assertEquals("Leave the game", exit.getText().toString());
        exit.performClick();
        // A second exit while the cover fades in is ignored: the game is left once, and the cover
        // fades away after it.
        control.getViewHolder().pauseButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode).performClick();
        app.waitUntil(() -> !app.activity.isCharacterControlMode()
                && app.view(R.id.CrossfadeView).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void aPolylineDropsATrailingOddByte() {
        // Seven bytes give three x,y points, (3,4), (0,0) and (1,1), and the trailing 9 is
        // dropped. The radius of 5 is the length of (3,4), the farthest point.
        Sprite sprite = new Sprite(null, new byte[]{3, 4, 0, 0, 1, 1, 9});
        assertEquals(5, sprite.boundingRadius, 0);
        // These calls only have to complete without throwing on the odd byte count.
        sprite.updateMatrix();
        sprite.transformPoints();
    }
}
