/*
 * Robolectric tests that build catalogue buildings in the running app through AppDriver, one
 * tapped piece at a time. startBuilding opens the buildings screen from the toolbar, picks a grid
 * entry and waits until its buttons match the kind of building. It then presses build and waits
 * for the step counter that marks build mode. tapUntil taps a fixed screen point and waits for the
 * expected piece total, because pieces are added off the test thread. The assertions then read the
 * activity's shared state: its pieces, vehicles, history and next building ID.
 */
package com.pelmerio.drawbricks;

import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildingJobsTest {

    /**
     * Opens the buildings screen from the toolbar, picks the building at position and builds it.
     */
    private static AppDriver startBuilding(int position, boolean vehicle) {
        AppDriver app = AppDriver.launch();
        // The toolbar entry is found by its visible label; performClick returns true only when a
        // click listener ran, so this also checks that the entry is wired.
        assertTrue(withText(app.activity.getWindow().getDecorView(), "Buildings").performClick());
        app.result(BuildingsActivity.class, screen -> {
            GridView grid = screen.findViewById(R.id.GridView);
            // No row view is passed, and the grid position doubles as the item id.
            grid.performItemClick(null, position, position);
            View build = screen.findViewById(R.id.BTBuild);
            View testVehicle = screen.findViewById(R.id.BTTestVehicle);
            // The buttons show once the picked building is loaded; only a vehicle can be tested.
            app.waitUntil(() -> build.getVisibility() == View.VISIBLE
                    && (testVehicle.getVisibility() == View.VISIBLE) == vehicle, 10000);
            assertTrue(build.performClick());
        });
        // The step counter view exists only while a building job runs, so its appearance shows
        // that the build screen returned and the job started.
        app.waitUntil(() -> app.view(R.id.TVBuildingStep) != null, 10000);
        return app;
    }

    /**
     * count is the total expected after this tap, not the number of taps; for example, count 3
     * means two pieces were already placed. Each tap at (200, 200) must add exactly one piece
     * within 5 s.
     */
    private static void tapUntil(AppDriver app, int count) {
        app.tapScreen(200, 200);
        app.waitUntil(() -> app.pieces().size() == count, 5000);
    }

    @Test
    public void buildsABuildingPieceByPieceFromTheBottomUp() {
        AppDriver app = startBuilding(0, false);
        TextView hud = (TextView) app.view(R.id.TVBuildingStep);
        // Catalogue entry 0 has five pieces, so the counter starts at 0 of 5.
        assertEquals(app.activity.getString(R.string.building_step_n_of_n, 0, 5), hud.getText().toString());

        // A drag turns the camera and places nothing.
        View glView = app.view(R.id.GLView);
        long time = SystemClock.uptimeMillis();
        // A 200-pixel horizontal drag from x 100 to 300, with events 20 ms apart, all sharing one
        // down time so they form a single gesture.
        glView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 300, 100, 0));
        glView.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 300, 100, 0));
        app.idle();
        assertTrue(app.pieces().isEmpty());

        // The four bottom bricks come first, then the one on top; the building stands on the grid.
        for (int i = 1; i <= 4; i++) {
            tapUntil(app, i);
            // All four bottom pieces have their collider centre at y 32; the top piece at 96 sits
            // 64 higher, one layer up.
            assertEquals(32, app.pieces().get(i - 1).colliderMesh.position.y, 0.001);
        }
        // The counter is set on the UI thread after the GL thread has added the piece.
        String fourOfFive = app.activity.getString(R.string.building_step_n_of_n, 4, 5);
        app.waitUntil(() -> fourOfFive.equals(hud.getText().toString()), 5000);
        tapUntil(app, 5);
        // The counter view is removed once the fifth piece is placed, which marks the end of the
        // job.
        app.waitUntil(() -> app.view(R.id.TVBuildingStep) == null, 5000);
        assertEquals(96, app.pieces().get(4).colliderMesh.position.y, 0.001);
        assertEquals(app.activity.getString(R.string.building_complete), ShadowToast.getTextOfLatestToast());
        for (PieceView pieceView : app.pieces()) {
            // Every piece gets the same ID, made from the building name plus a running number
            // starting at 1.
            assertEquals("building-1-1", pieceView.getAttribute("buildingID"));
        }
        assertTrue(app.activity.controllableVehicles.isEmpty());
        // Finishing one building moves the next ID from 1 to 2.
        assertEquals(2, app.activity.getNextBuildingID());
        assertFalse(app.activity.historyManager.isEmpty());

        // With the manager gone, a tap is the pencil's again.
        app.tapGrid(6, 6);
        // Five building pieces plus the one drawn at grid (6, 6).
        assertEquals(6, app.pieces().size());
        // A file named with a dash and nothing after it is no catalogue building.
        assertNull(Building.getBuildingJSONObject(app.activity, "house-.brk"));
    }

    @Test
    public void theBackKeyEndsAVehicleEarlyAndRegistersIt() {
        // Entry 2 is a vehicle, so startBuilding also waits for the test-vehicle button to show.
        AppDriver app = startBuilding(2, true);
        tapUntil(app, 1);
        tapUntil(app, 2);
        app.activity.onBackPressed();
        app.idle();
        // Leaving early asks for confirmation; the job ends only after the confirm button in the
        // newest dialog is clicked.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
        app.idle();
        assertNull(app.view(R.id.TVBuildingStep));

        List<PieceView> pieces = app.pieces();
        assertEquals(2, pieces.size());
        // Even with only two pieces placed, the partial build is registered as one vehicle with a
        // vehicle-prefixed ID and the land vehicle class.
        assertEquals(1, app.activity.controllableVehicles.size());
        ControllableVehicle vehicle = app.activity.controllableVehicles.get(0);
        assertEquals("vehicle-1-1", vehicle.uniqueId);
        assertEquals("LandVehicle", vehicle.getVehicleClass().className);
        assertTrue(pieces.get(0).isVehiclePiece());
    }
}
