/*
 * Holds the shared play helper that starts a piece's minigame through the UI, plus billiards and
 * chess board checks. play places a character and the piece, switches to the character control
 * tool and taps the piece. It then waits for USING_MINIGAME and reads the private minigame field.
 * The billiards test moves physics bodies to score, strikes the white ball with touches projected
 * from world points, and forces the time-out dialog. The chess test counts the board geometry's
 * vertices by skin index.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.minigame.Minigame;
import com.pelmerio.drawbricks.piece.ChessBoardPiece;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MinigameJobsTest {

    /**
     * Places a character and the piece, then picks the piece with the Play tool, which starts its
     * minigame straight away.
     */
    public static Minigame play(AppDriver app, String piece) throws Exception {
        // The character goes on a far cell so the piece can stand at the origin. Because the
        // character is placed first, pieces().get(1) below is the piece.
        app.pickPiece("character-character").tapGrid(-10, -10);
        app.pickPiece(piece).tapGrid(0, 0);
        app.tool("character_control");
        // The tool's help shows the first time; the user closes it.
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the piece's collider with the character control tool is what starts the
        // minigame.
        app.tap(app.pieces().get(1).colliderMesh.position);
        app.waitUntil(() -> app.activity.getCharacterControl() != null
                && app.activity.getCharacterControl().getState() == CharacterControl.State.USING_MINIGAME, 10000);
        // The minigame is only reachable through CharacterControl's private field, read by
        // reflection once the state is USING_MINIGAME.
        Field field = CharacterControl.class.getDeclaredField("minigame");
        field.setAccessible(true);
        return (Minigame) field.get(app.activity.getCharacterControl());
    }

    private static void touch(AppDriver app, int action, Vector3 point) {
        // Projects the world point through the renderer's perspective camera into GL view pixels.
        // idle lets the queued work run before the next event is sent.
        float[] screen = app.toScreen((PerspectiveCamera) app.activity.getRenderer().getCamera(), point);
        AppDriver.touch(app.view(R.id.GLView), action, screen[0], screen[1]);
        app.idle();
    }

    @Test
    public void playsBilliardsUntilTheTimeIsUp() throws Exception {
        AppDriver app = AppDriver.launch();
        BilliardsMinigame game = (BilliardsMinigame) play(app, "model-billiards_table");
        assertEquals("PLAYING", String.valueOf(game.state));
        // A copy of the white ball's start spot, kept because mesh.position keeps changing as the
        // ball moves.
        Vector3 white = game.balls[0].mesh.position.clone();
        // The rack: nine balls, each touching but not overlapping its neighbours.
        for (int i = 1; i < 10; i++)
            for (int j = i + 1; j < 10; j++)
                assertTrue(game.balls[i].mesh.position.distanceTo(game.balls[j].mesh.position) >= 2 * game.ballRadius);

        // A coloured ball dropped into a corner pocket scores 10 and raises the multiplier; the
        // white ball dropped in goes back to its spot and the multiplier restarts.
        Vector3 pocket = new Vector3(-104, 36, -40).add(game.getPieceView().viewMesh.position);
        // The physics body is moved rather than the mesh, and it is woken so the simulation picks
        // up the new spot.
        game.balls[1].body.position.copy(pocket);
        game.balls[1].body.setSleeping(false);
        app.waitUntil(() -> game.hudsScore.getValue() == 10, 5000);
        assertTrue(game.balls[1].fallen);
        assertEquals(2, game.hudsScore.getMultiplier());
        game.balls[0].body.position.copy(pocket);
        game.balls[0].body.setSleeping(false);
        app.waitUntil(() -> game.hudsScore.getMultiplier() == 1, 5000);
        // Back within 1 unit of its start spot, with the earlier 10 points kept.
        assertTrue(game.balls[0].body.position.distanceTo(white) < 1);
        assertEquals(10, game.hudsScore.getValue());

        // Once the white ball rests again (and the camera with it), pulling the cue back 30 units
        // and letting go strikes the white ball away from the camera.
        app.waitUntil(() -> game.balls[0].body.isSleeping(), 10000);
        // The cue aims along the orbit camera's azimuth about the vertical axis. The tip lies
        // ballRadius + 2 units behind the white ball along that direction.
        Quaternion azimuth = new Quaternion().setFromAxisAngle(Vector3.up, game.orbitControls.getAzimuthalAngle());
        Vector3 tip = new Vector3(0, 0, game.ballRadius + 2).applyQuaternion(azimuth).add(white);
        // Pressing 20 units behind the tip and dragging to 50 gives the 30-unit pull. Releasing at
        // the same point fires the shot.
        touch(app, MotionEvent.ACTION_DOWN, new Vector3(0, 0, 20).applyQuaternion(azimuth).add(tip));
        touch(app, MotionEvent.ACTION_MOVE, new Vector3(0, 0, 50).applyQuaternion(azimuth).add(tip));
        touch(app, MotionEvent.ACTION_UP, new Vector3(0, 0, 50).applyQuaternion(azimuth).add(tip));
        // The game first enters WAITING while the balls roll. The white ball must then travel more
        // than 20 units from its spot.
        app.waitUntil(() -> String.valueOf(game.state).equals("WAITING"), 5000);
        app.waitUntil(() -> game.balls[0].mesh.position.distanceTo(white) > 20, 5000);

        Field time = BilliardsMinigame.class.getDeclaredField("currentTime");
        time.setAccessible(true);
        // Setting the private currentTime to 0.2 makes the round end within the 5 s wait.
        time.setFloat(game, 0.2f);
        app.waitUntil(() -> String.valueOf(game.state).equals("GAME_OVER") && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // Exactly one view in the game-over dialog's tree may carry the time-up text.
        dialog.getWindow().getDecorView().findViewsWithText(found, "Time is up!", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Cancelling leaves the game and, started straight into it, play mode.
        dialog.cancel();
        app.waitUntil(() -> !app.activity.isCharacterControlMode(), 5000);
        assertEquals(View.VISIBLE, app.view(R.id.LLToolbarLeft).getVisibility());
    }

    @Test
    public void theChessBoardSetsUpItsPieces() {
        AppDriver app = AppDriver.launch();
        app.pickPiece("model-chess_board").tapGrid(0, 0);
        PieceView board = app.pieces().get(0);
        Geometry geometry = board.viewMesh.getGeometry();
        // The template geometries are indexed in the order of perSide below: pawn, knight, bishop,
        // rook, queen, king.
        Geometry[] templates = ((ChessBoardPiece) board.piece).getPieceGeometries();
        // The 16 pieces of each side stand on the two rows nearest it, centred on their squares.
        int count = 0;
        Box3 pieces = new Box3();
        Vector3 vertex = new Vector3();
        for (int i = 0; i < geometry.vertices.count(); i++) {
            // Vertices with skin index 0 are the ones counted as chess piece vertices; every other
            // vertex is skipped.
            if (geometry.skinIndices.get(i) != 0) continue;
            pieces.expand(vertex.fromArrayBuffer(geometry.vertices, i));
            count++;
        }
        // Per side: 8 pawns, 2 knights, 2 bishops, 2 rooks, a queen and a king.
        int[] perSide = {8, 2, 2, 2, 1, 1};
        int expected = 0;
        // Each type adds two sides times its per-side count times its template's vertex count.
        // Pawns, for example, add 2 × 8 × their template's count.
        for (int type = 0; type < 6; type++) expected += 2 * perSide[type] * templates[type].vertices.count();
        assertEquals(expected, count);
        Vector3 center = pieces.getCenter();
        assertEquals(0, center.x, 0.01);
        assertEquals(26, center.y, 0.01);
        assertEquals(0, center.z, 0.01);
        // The expected x extent works out to 236 units.
        assertEquals(256 - 32 + 12, pieces.getSize().x, 0.01);
    }
}
