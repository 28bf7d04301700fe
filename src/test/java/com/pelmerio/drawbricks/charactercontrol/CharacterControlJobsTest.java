/*
 * Plays the catalogue character through character control: walking with the pad, jumping,
 * switching the camera, opening a door, watching a second character move on its own, and pausing
 * out of play mode. The state helper returns null while no control exists, so waits can poll it
 * before play starts. Equipment positions are read on the GL thread through queueEvent and a
 * latch, and the test thread waits at most five seconds for that read. A second test shows that
 * tapping a minigame piece with no character placed shows a toast and does not enter play mode.
 */
package com.pelmerio.drawbricks.charactercontrol;

import static com.pelmerio.drawbricks.AppDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CharacterControlJobsTest {

    private static CharacterControl.State state(AppDriver app) {
        CharacterControl control = app.activity.getCharacterControl();
        return control != null ? control.getState() : null;
    }

    /**
     * The catalogue character wears a hat centred over its head and a stick in its right hand:
     * each sits next to its bone wherever the character stands or walks. The places are read on
     * the GL thread, between frames, since a frame rewrites the matrices of the bones.
     */
    private static void assertWearsEquipment(AppDriver app, PieceView character) throws InterruptedException {
        SkinnedMesh mesh = (SkinnedMesh) character.viewMesh;
        Vector3 head = new Vector3(), hand = new Vector3(), hat = new Vector3(), stick = new Vector3();
        CountDownLatch read = new CountDownLatch(1);
        app.activity.getGLView().queueEvent(() -> {
            // World positions of the Head and HandR bones.
            mesh.getBoneByName("Head").getWorldPosition(head);
            mesh.getBoneByName("HandR").getWorldPosition(hand);
            for (Object3D child : mesh.getChildren()) {
                if (!(child.getTag() instanceof Equipment)) continue;
                Mesh item = (Mesh) child;
                boolean onHead = ((Equipment) child.getTag()).section == Equipment.Section.HEAD;
                // The centre of each equipment item's bounding box is moved by the item's matrix;
                // the head-section item is taken as the hat and any other as the stick.
                item.getGeometry().computeBoundingBox().getCenter(onHead ? hat : stick).applyMatrix4(item.matrix);
            }
            read.countDown();
        });
        // Fails if the GL thread has not run the read within five seconds.
        assertTrue(read.await(5, TimeUnit.SECONDS));
        // The hat must be within 1 unit of the head horizontally, and above the head but less than
        // half the character's height over it.
        assertEquals(0, Math.hypot(hat.x - head.x, hat.z - head.z), 1);
        assertTrue(hat.y > head.y && hat.y < head.y + character.height / 2f);
        // The stick's centre must lie within the character's width of the right hand.
        assertTrue(stick.distanceTo(hand) < character.width);
    }

    @Test
    public void walksJumpsInteractsAndExitsAmongAICharacters() throws InterruptedException {
        AppDriver app = AppDriver.launch();
        // The first character, at the origin, becomes the player; the second, at (-12, -12), is
        // the AI character; the door at (3, 0) starts within the player's reach.
        app.pickPiece("character-character").tapGrid(0, 0).tapGrid(-12, -12);
        app.pickPiece("model-door").tapGrid(3, 0);
        PieceView player = app.pieces().get(0), ai = app.pieces().get(1), door = app.pieces().get(2);
        Vector3 aiStart = ai.colliderMesh.position.clone();
        assertWearsEquipment(app, player);

        app.tool("character_control");
        // Dismisses the dialog that choosing the tool opens, so the tap reaches the scene.
        ShadowDialog.getLatestDialog().dismiss();
        app.tap(player.colliderMesh.position);
        app.waitUntil(() -> state(app) == CharacterControl.State.PLAYING, 10000);
        CharacterControl control = app.activity.getCharacterControl();
        ViewHolder hud = control.getViewHolder();
        assertEquals(View.VISIBLE, app.view(R.id.FLCharacterControlHUD).getVisibility());
        // Play mode shows the HUD and hides the left toolbar.
        assertEquals(View.GONE, app.view(R.id.LLToolbarLeft).getVisibility());

        // The door is in reach: the interaction button shows, and a tap swings the door open.
        app.waitUntil(() -> hud.interactionButton.getVisibility() == View.VISIBLE, 5000);
        assertTrue(hud.interactionButton.performClick());
        app.waitUntil(() -> !control.getInteractionManager().isInteracting(), 5000);
        // The door's turn is 2·acos|w| of its quaternion; a quarter turn means |w| is about
        // cos(π/4), roughly 0.707.
        assertEquals(Math.PI / 2, 2 * Math.acos(Math.abs(door.colliderMesh.quaternion.w)), 0.01);

        // The pad's top edge walks the character forward, out of the door's reach.
        Vector3 start = player.colliderMesh.position.clone();
        // Pressing at the top centre of the pad walks the player forward until it has moved more
        // than 250 units.
        touch(hud.dPadControls, MotionEvent.ACTION_DOWN, hud.dPadControls.getWidth() / 2f, 0);
        app.waitUntil(() -> player.colliderMesh.position.distanceTo(start) > 250, 5000);
        touch(hud.dPadControls, MotionEvent.ACTION_UP, 0, 0);
        // Once the door is out of reach, the interaction button hides.
        app.waitUntil(() -> hud.interactionButton.getVisibility() == View.GONE, 5000);
        assertWearsEquipment(app, player);

        float ground = player.colliderMesh.position.y;
        assertTrue(hud.jumpButton.performClick());
        // The jump must lift the player more than 10 units above its standing height.
        app.waitUntil(() -> player.colliderMesh.position.y > ground + 10, 5000);

        assertTrue(hud.cameraButton.performClick());
        app.waitUntil(() -> control.characterCamera.getCameraMode() == TargetCamera.CameraMode.FIRST_PERSON, 5000);
        // The chosen camera mode is saved in the activity's preferences.
        assertEquals("FIRST_PERSON", app.activity.getPreferences().getString("camera_mode", null));

        // The other character walks by itself on the navigation mesh.
        app.waitUntil(() -> Math.hypot(ai.colliderMesh.position.x - aiStart.x, ai.colliderMesh.position.z - aiStart.z) > 10, 20000);

        assertTrue(hud.pauseButton.performClick());
        app.idle();
        // The HUD's pause button pauses the control; exit-mode in the pause menu then restores the
        // toolbar and hides the HUD.
        assertEquals(CharacterControl.State.PAUSED, control.getState());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode).performClick());
        app.waitUntil(() -> !app.activity.isCharacterControlMode(), 5000);
        assertEquals(View.VISIBLE, app.view(R.id.LLToolbarLeft).getVisibility());
        assertEquals(View.GONE, app.view(R.id.FLCharacterControlHUD).getVisibility());
        // Leaving puts the door back shut.
        assertEquals(1, Math.abs(door.colliderMesh.quaternion.w), 1e-4);
    }

    @Test
    public void aMinigamePieceNeedsACharacterToPlayIt() {
        AppDriver app = AppDriver.launch();
        app.pickPiece("model-arcade_machine").tapGrid(0, 0);
        app.tool("character_control");
        ShadowDialog.getLatestDialog().dismiss();
        app.tap(app.pieces().get(0).colliderMesh.position);
        // The toast text is compared as a literal string.
        assertEquals("Place a character first", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.isCharacterControlMode());
    }
}
