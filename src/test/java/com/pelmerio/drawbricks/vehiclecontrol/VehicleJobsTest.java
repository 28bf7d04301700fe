/*
 * Robolectric tests that run the whole app through AppDriver. Each test opens the vehicle creator,
 * builds a vehicle by picking pieces and tapping grid cells or world points, starts a test drive
 * on a stage chosen from the stage dialog, then presses HUD widgets and waits for the physics to
 * move the vehicle. The helper testDrive chains those steps and returns only once CharacterControl
 * is in USING_VEHICLE, so a test body can read the VehicleControlManager through manager()
 * straight away. Exits go through the pause button and its MIExitMode item, after which the tests
 * check what the creator or the buildings screen holds again. Grid cells are 32 wide, so
 * tapGrid(0, 2) starts a piece at z 64, as buildCar's comment shows.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import static com.pelmerio.drawbricks.AppDriver.touch;
import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dphysics.constraints.HingeConstraint;
import com.pelmerio.bricks3dphysics.constraints.SliderConstraint;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.PistonPiece;
import com.pelmerio.drawbricks.piece.RotatorPiece;
import com.pelmerio.drawbricks.piece.ShockAbsorberPiece;
import com.pelmerio.drawbricks.widget.ActivationButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {

    /**
     * True only when the activity has a character control and that control is in USING_VEHICLE;
     * the null check lets waitUntil poll it before any drive has started.
     */
    private static boolean driving(AppDriver app) {
        CharacterControl control = app.activity.getCharacterControl();
        return control != null && control.getState() == CharacterControl.State.USING_VEHICLE;
    }

    /**
     * Creates a vehicle of the class from the main menu, builds it and test-drives it on the stage
     * at that position of the stage select dialog.
     */
    private static AppDriver testDrive(String vehicleClass, int stage, java.util.function.Consumer<AppDriver> build) {
        AppDriver app = AppDriver.launch();
        app.menu(R.id.MICreateVehicle);
        assertTrue(app.activity.isVehicleCreatorMode());
        // The class row is found by its view tag; performClick returns false when the row has no
        // click listener, so the assert also fails for a row that does nothing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.LLContentList).findViewWithTag(vehicleClass).performClick());
        app.idle();
        build.accept(app);
        // The build callback runs first so the test button has pieces to work with; the first test
        // shows that an empty vehicle only gets a toast.
        assertTrue(app.view(R.id.BTTestVehicle).performClick());
        app.idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.LLContentList)).getChildAt(stage).performClick();
        // The stage above is a child index in the dialog list (0 land, 1 sea, 2 air in these
        // tests); entering the vehicle comes after the click, so the manager is read only once
        // driving() turns true.
        app.waitUntil(() -> driving(app), 20000);
        assertTrue(app.activity.getVehicleCreatorManager().isTestingVehicle());
        return app;
    }

    /**
     * Only valid during a drive: driving() shows that getCharacterControl can be null before that.
     */
    private static VehicleControlManager manager(AppDriver app) {
        return app.activity.getCharacterControl().getVehicleControlManager();
    }

    /**
     * Counts the scene's visible Sprite children; the shooting test waits for more than 1, which
     * allows for one other visible sprite already in the scene.
     */
    private static int visibleSprites(AppDriver app) {
        int count = 0;
        for (Object3D object : app.activity.getScene().getChildren()) {
            if (object instanceof Sprite && object.isVisible()) count++;
        }
        return count;
    }

    /**
     * Also covers the creator's rules before any drive: no test with no pieces, and the piece menu
     * with and without the creator.
     */
    @Test
    public void buildsALandVehicleDrivesSteersFiresBreaksAndReturnsToTheCreator() {
        AppDriver app = AppDriver.launch();
        // An empty vehicle can't be tested.
        app.menu(R.id.MICreateVehicle);
        ShadowDialog.getLatestDialog().findViewById(R.id.LLContentList).findViewWithTag("LandVehicle").performClick();
        // A land vehicle hides the buoyancy button; the sea test sees it shown.
        assertEquals(View.GONE, app.view(R.id.BTBuoyancy).getVisibility());
        app.view(R.id.BTTestVehicle).performClick();
        assertEquals(app.activity.getString(R.string.place_vehicle_pieces_first), ShadowToast.getTextOfLatestToast());
        // The creator's piece menu leaves out the boat engine (71) until the creator is closed.
        Piece boatEngine = app.activity.getPieceHelper().getPieceById(71);
        assertFalse(boatEngine.isEnabled());
        // Clearing the manager here only checks the menu rule; testDrive below launches a fresh
        // app.
        app.activity.setVehicleCreatorManager(null);
        assertTrue(boatEngine.isEnabled());

        // app now points at a newly launched driver, and the app whose manager was cleared is no
        // longer used.
        app = testDrive("LandVehicle", 0, builder -> {
            builder.pickPiece("model-vehicle_engine").tapGrid(0, 0);
            builder.pickPiece("brick-2x2x2").tapGrid(0, 2);
            builder.pickPiece("model-vehicle_wheel").tapGrid(-1, 0).tapGrid(2, 0).tapGrid(-1, 2).tapGrid(2, 2);
            builder.pickPiece("model-vehicle_gun").tap(new Vector3(32, 64, 40));
            // The front right wheel follows the engine, chosen with a tap in the wheel's settings.
            builder.tool("settings").tap(new Vector3(-16, 64, 96));
            android.app.Dialog wheelDialog = ShadowDialog.getLatestDialog();
            assertTrue(wheelDialog.findViewById(R.id.BTSelectEngine).performClick());
            // The tap at (16, 64, 16) lands on the engine's top; the latest dialog is still the
            // wheel's, so choosing the engine goes back to it and does not open another.
            builder.tap(new Vector3(16, 64, 16));
            assertSame(wheelDialog, ShadowDialog.getLatestDialog());
            // Pieces are listed in placing order: engine 0, brick 1, then the wheels 2 to 5 in tap
            // order, so index 4 is the wheel at grid (-1, 2) tapped above.
            PieceView engine = builder.pieces().get(0), wheel = builder.pieces().get(4);
            assertEquals(engine.getAttribute("uid"), ((ContentValues) wheel.getAttribute("config")).getString("engine_uid"));
        });
        // An effectively final copy of app, needed because app was reassigned and lambdas can only
        // capture effectively final locals.
        final AppDriver driver = app;
        VehicleControlManager manager = manager(app);
        VehicleControl main = manager.getMainVehicleControl();
        ViewHolder hud = manager.getViewHolder();
        // The whole build is one vehicle, so the list holds one control.
        assertEquals(1, manager.vehicleControlList.vehicleControls.length);
        float engineForce = 0;
        // The forces of all four wheels are summed, so only the total of 700000 is checked, not
        // how it is split among the wheels.
        for (VehicleWheel wheel : main.getVehicle().getWheels()) engineForce += wheel.getEngineForce();
        assertEquals(400000 + 3 * 100000, engineForce, 0);
        // A land vehicle shows the steering button and hides the throttle lever that the sea
        // vehicle shows.
        assertEquals(View.VISIBLE, hud.steeringButton.getVisibility());
        assertEquals(View.GONE, hud.throttleControls.getVisibility());

        // Accelerate: the car drives forward (+z).
        Vector3 start = main.vehicleMesh.position.clone();
        // No ACTION_UP is sent until after the steering check, so the button counts as held
        // through both waits.
        touch(hud.accelerateButton, MotionEvent.ACTION_DOWN, 1, 1);
        app.waitUntil(() -> main.vehicleMesh.position.z > start.z + 100, 20000);
        // A drift of up to 30 in x is allowed while going straight.
        assertEquals(start.x, main.vehicleMesh.position.x, 30);
        // Steering to the right turns it to its right (-x).
        touch(hud.steeringButton, MotionEvent.ACTION_DOWN, hud.steeringButton.getWidth(), 1);
        // The touch above is at the button's full width, which gives steering -1 (see the widget
        // test). The car's forward vector is rotated by its quaternion, and an x below -0.2 means
        // it has turned about 11.5 degrees to the right.
        app.waitUntil(() -> new Vector3(0, 0, 1).applyQuaternion(main.vehicleMesh.quaternion).x < -0.2f, 20000);
        touch(hud.steeringButton, MotionEvent.ACTION_UP, 0, 0);
        touch(hud.accelerateButton, MotionEvent.ACTION_UP, 1, 1);

        // The machine gun fires bullets.
        assertEquals(View.VISIBLE, hud.shootButton.getVisibility());
        touch(hud.shootButton, MotionEvent.ACTION_DOWN, 1, 1);
        // Bullets are counted as visible sprites; the wait passes as soon as one more than the
        // single allowed sprite shows.
        app.waitUntil(() -> visibleSprites(driver) > 1, 20000);
        touch(hud.shootButton, MotionEvent.ACTION_UP, 1, 1);

        // Breaking off the engine takes the gun, which stood on it alone, with it.
        PieceView engine = null, gun = null;
        // Looked up by piece name in the driven group's list.
        for (PieceView pieceView : main.group.pieces) {
            if (pieceView.piece.getName().equals("model-vehicle_engine")) engine = pieceView;
            if (pieceView.piece.getName().equals("model-vehicle_gun")) gun = pieceView;
        }
        PieceView engineView = engine, gunView = gun;
        // destroyPiece is queued to run on the GL thread, so its effect is polled for afterwards
        // and not checked right away.
        app.activity.getGLView().queueEvent(() -> manager.vehicleControlList.destroyPiece(engineView, 0));
        app.waitUntil(() -> !main.group.containsPiece(gunView), 5000);
        // The 7 pieces minus the engine and the gun leave 5, the four wheels among them.
        assertEquals(5, main.group.pieces.size());
        assertFalse(main.group.containsPiece(engine));
        assertEquals(4, main.getVehicle().getWheels().size());

        // Leaving the test puts the vehicle back in the creator as it was built.
        assertTrue(hud.pauseButton.performClick());
        // Exiting is a click on the pause button, then on the MIExitMode item of the dialog that
        // opens.
        app.idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode).performClick());
        app.waitUntil(() -> !driver.activity.isCharacterControlMode(), 20000);
        app.idle();
        assertTrue(app.activity.isVehicleCreatorMode());
        assertFalse(app.activity.getVehicleCreatorManager().isTestingVehicle());
        assertEquals(View.VISIBLE, app.view(R.id.LLToolbarLeft).getVisibility());
        assertEquals(View.GONE, app.view(R.id.FLVehicleControlHUD).getVisibility());
        // All 7 pieces come back, and the engine is at its built spot: (32, 32, 32) is the centre
        // of the 64 cube at grid (0, 0).
        assertEquals(7, app.pieces().size());
        assertEquals(0, app.pieces().get(0).colliderMesh.position.distanceTo(new Vector3(32, 32, 32)), 0.01);
        // No controllable vehicle stays registered once the test drive ends.
        assertTrue(app.activity.controllableVehicles.isEmpty());
    }

    private static void waitSeconds(AppDriver app, float seconds) {
        // 3 seconds becomes 3e9 nanoseconds from now.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        // Used as a timed pause: the condition turns true only after that moment, and the waiting
        // goes through waitUntil instead of sleeping the thread.
        app.waitUntil(() -> System.nanoTime() > end, 20000);
    }

    @Test
    public void aSeaVehicleFloatsAndSails() {
        AppDriver app = testDrive("SeaVehicle", 1, builder -> {
            assertEquals(View.VISIBLE, builder.view(R.id.BTBuoyancy).getVisibility());
            builder.pickPiece("model-vehicle_engine_boat").tapGrid(0, 0);
            // Five bricks and the engine form a 3 by 2 block of cells, x -64 to 128 and z 0 to
            // 128, with the engine in the middle of the rear row.
            builder.pickPiece("brick-2x2x2").tapGrid(-2, 0).tapGrid(2, 0).tapGrid(-2, 2).tapGrid(0, 2).tapGrid(2, 2);
            // The engine at full power (10).
            builder.tool("settings").tap(new Vector3(32, 64, 32));
            ((com.pelmerio.bricks3dengine.widget.SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.SBPower)).setValue(100);
            // The confirm click stores the power set on the seek bar.
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
        });
        VehicleControl main = manager(app).getMainVehicleControl();
        ViewHolder hud = manager(app).getViewHolder();
        assertTrue(main.getVehicle() instanceof SeaVehicle);
        assertEquals(View.VISIBLE, hud.throttleControls.getVisibility());
        // The water of the sea stage is at 12 / 255 of its height 25500, 1200: the 64 high hull
        // settles with its bottom a little under it.
        waitSeconds(app, 3);
        // position.y is the hull's centre, 32 above its bottom since the hull is 64 high.
        float bottom = main.vehicleMesh.position.y - 32;
        // The bottom must lie 5 to 50 under the 1200 water line.
        assertTrue(bottom < 1195 && bottom > 1150);
        Vector3 start = main.vehicleMesh.position.clone();
        // A touch at y 0, the lever's top, gives full forward throttle, 1; the lever keeps that
        // value after release (see the widget test).
        touch(hud.throttleControls, MotionEvent.ACTION_DOWN, 1, 0);
        assertEquals(1, hud.throttleControls.getValue(), 0);
        app.waitUntil(() -> main.vehicleMesh.position.z > start.z + 100, 20000);
        // While sailing, y may move by at most 20 from where the hull settled.
        assertEquals(start.y, main.vehicleMesh.position.y, 20);
    }

    @Test
    public void anAerialVehicleTakesOff() {
        AppDriver app = testDrive("AerialVehicle", 2, builder -> {
            builder.tapGrid(0, 0);
            builder.pickPiece("model-vehicle_engine_propeller").tapGrid(0, 2);
            // The two side bricks are where the test then expects two enabled wings.
            builder.pickPiece("brick-4x2x1").tapGrid(-3, 1).tapGrid(3, 1);
        });
        VehicleControl main = manager(app).getMainVehicleControl();
        ViewHolder hud = manager(app).getViewHolder();
        AerialVehicle plane = (AerialVehicle) main.getVehicle();
        assertTrue(plane.getWings().get(0).enabled && plane.getWings().get(1).enabled);
        assertEquals(View.VISIBLE, hud.dPadControls.getVisibility());
        Vector3 start = main.vehicleMesh.position.clone();
        // Full throttle from the lever's top; while it covers 300, y must stay within 1, so the
        // plane is still rolling on the ground.
        touch(hud.throttleControls, MotionEvent.ACTION_DOWN, 1, 0);
        app.waitUntil(() -> main.vehicleMesh.position.z > start.z + 300, 20000);
        assertEquals(start.y, main.vehicleMesh.position.y, 1);
        // Pulling up at speed lifts it off the ground.
        touch(hud.dPadControls, MotionEvent.ACTION_DOWN, hud.dPadControls.getWidth() / 2f, 0);
        // The touch above is at the top middle of the D-pad, which pulls up.
        app.waitUntil(() -> main.vehicleMesh.position.y > start.y + 100, 20000);
    }

    /**
     * Test-drives the catalogue car, third on the buildings screen, on the land stage.
     */
    private static AppDriver testCatalogueCar() {
        AppDriver app = AppDriver.launch();
        assertTrue(withText(app.activity.getWindow().getDecorView(), "Buildings").performClick());
        app.result(BuildingsActivity.class, screen -> {
            ((GridView) screen.findViewById(R.id.GridView)).performItemClick(null, 2, 2);
            // performItemClick at position 2 picks the third catalogue item; a null view argument
            // is accepted here.
            View testVehicle = screen.findViewById(R.id.BTTestVehicle);
            // The test button becomes visible some time after the item click, so it is waited for
            // before the click.
            app.waitUntil(() -> testVehicle.getVisibility() == View.VISIBLE, 10000);
            assertTrue(testVehicle.performClick());
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.LLContentList)).getChildAt(0).performClick();
        });
        // The stage clicked above is child 0, the land stage.
        app.waitUntil(() -> driving(app), 20000);
        return app;
    }

    @Test
    public void testsAVehicleFromTheBuildingsScreenAndGoesBackThere() {
        AppDriver app = testCatalogueCar();
        // isTemporaryTest marks a drive started from the buildings screen; leaving it goes back to
        // that screen and not to the creator, as checked below.
        assertTrue(app.activity.getVehicleCreatorManager().isTemporaryTest());
        assertEquals(7, manager(app).getMainVehicleControl().group.pieces.size());
        assertEquals(4, manager(app).getMainVehicleControl().getVehicle().getWheels().size());

        assertTrue(manager(app).getViewHolder().pauseButton.performClick());
        app.idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode).performClick());
        app.waitUntil(() -> !app.activity.isVehicleCreatorMode(), 20000);
        // The main scene is left empty.
        assertTrue(app.pieces().isEmpty());
        // Robolectric records started activities; the next one started for a result must be
        // BuildingsActivity.
        assertEquals(BuildingsActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /**
     * An engine with a brick in front of it and four wheels, the engine's top at y 64 over x 0..64
     * and z 0..64, the brick's over z 64..128.
     */
    private static void buildCar(AppDriver builder) {
        builder.pickPiece("model-vehicle_engine").tapGrid(0, 0);
        builder.pickPiece("brick-2x2x2").tapGrid(0, 2);
        // The wheels go at x cells -1 and 2, just outside the engine and brick, at the rear and
        // front rows.
        builder.pickPiece("model-vehicle_wheel").tapGrid(-1, 0).tapGrid(2, 0).tapGrid(-1, 2).tapGrid(2, 2);
    }

    /**
     * Leaves a test drive with the pause menu's exit, back to the creator.
     */
    private static void exitTest(AppDriver app) {
        assertTrue(manager(app).getViewHolder().pauseButton.performClick());
        app.idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode).performClick());
        app.waitUntil(() -> !app.activity.isCharacterControlMode(), 20000);
        app.idle();
    }

    @Test
    public void undoesTheFirstActionInTheCreatorAfterATestAndAfterLeaving() {
        AppDriver app = testDrive("LandVehicle", 0, builder -> {
            builder.pickPiece("model-vehicle_engine").tapGrid(0, 0);
            // Undoing the only piece empties the creator; the car is then built from scratch.
            builder.menu(R.id.BTUndo);
            assertTrue(builder.pieces().isEmpty());
            buildCar(builder);
        });
        exitTest(app);
        // Six pieces: the engine, the brick and four wheels of buildCar.
        assertEquals(6, app.pieces().size());
        app.tapGrid(4, 4);
        // The tap at grid (4, 4) placed one more piece; one undo brings the count back to 6, so
        // the test drive added no undo step of its own.
        app.menu(R.id.BTUndo);
        assertEquals(6, app.pieces().size());
        // Leaving the creator puts back the empty scene the app started with.
        app.menu(R.id.MIExitVehicleCreator);
        app.tapGrid(0, 0);
        app.menu(R.id.BTUndo);
        // A single undo removes the piece just placed and leaves nothing, so none of the creator's
        // six pieces came back.
        assertTrue(app.pieces().isEmpty());
    }

    @Test
    public void theCameraPieceLooksAlongItsLens() {
        AppDriver app = testDrive("LandVehicle", 0, builder -> {
            buildCar(builder);
            // The camera piece sits on the engine's top.
            builder.pickPiece("model-camera").tap(new Vector3(16, 64, 16));
        });
        VehicleControlManager manager = manager(app);
        assertTrue(manager.getViewHolder().cameraButton.performClick());
        // The camera button moves the renderer off its TargetCamera onto the camera piece's
        // camera.
        app.waitUntil(() -> !(app.activity.getRenderer().getCamera() instanceof TargetCamera), 5000);
        app.idle();
        // The camera looks down its -z; in the car's axes that is the car's forward, +z.
        Vector3 look = app.activity.getRenderer().getCamera().getWorldDirection().negate()
                .applyQuaternion(manager.getMainVehicleControl().vehicleMesh.quaternion.clone().inverse());
        // Rotating by the inverse quaternion turns the world vector into the car's own axes, where
        // z within 0.02 of 1 means it points straight ahead.
        assertEquals(1, look.z, 0.02);
    }

    @Test
    public void aVehicleEnteredAgainInPlayStartsOnItsMainCamera() throws Exception {
        AppDriver app = AppDriver.launch();
        // The character goes at grid (-3, 1), beside the car; as the first piece it is
        // pieces().get(0), which is tapped later to start play.
        app.pickPiece("character-character").tapGrid(-3, 1);
        buildCar(app);
        app.pickPiece("model-camera").tap(new Vector3(16, 64, 16));
        // Saved with the car's pieces as one vehicle, the way a built catalogue vehicle is kept.
        app.menu(R.id.MISave);
        File gallery = FileManager.getGalleryDir(app.activity);
        // Saving counts as done once the gallery holds one file and the preloader dialog has
        // closed.
        app.waitUntil(() -> gallery.list().length == 1 && !app.activity.preloaderDialog.isShowing(), 10000);
        JSONObject json = FileUtils.readJSONObjectFile(gallery.listFiles()[0]);
        JSONArray pieces = json.getJSONArray("pieces");
        // The loop skips index 0, the character placed first, so every car piece gets buildingID
        // vehicle-1-1.
        for (int i = 1; i < pieces.length(); i++) pieces.getJSONObject(i).put("buildingID", "vehicle-1-1");
        // A vehicles entry with that id and class LandVehicle makes those pieces one vehicle when
        // the file is opened again.
        json.put("vehicles", new JSONArray().put(new JSONObject().put("id", "vehicle-1-1").put("class", "LandVehicle")));
        FileUtils.writeJSONObjectFile(gallery.listFiles()[0], json);
        app.menu(R.id.MIOpen).result(UserGalleryActivity.class, gallery1 ->
                ((ListView) ((ViewGroup) gallery1.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0));
        // Opened again there are 8 pieces, the character plus the car's seven, and one
        // controllable vehicle.
        app.waitUntil(() -> app.activity.controllableVehicles.size() == 1 && app.pieces().size() == 8, 5000);

        app.tool("character_control");
        // The character control tool's dialog is dismissed before the character is tapped to start
        // play.
        ShadowDialog.getLatestDialog().dismiss();
        app.tap(app.pieces().get(0).colliderMesh.position);
        app.waitUntil(() -> app.activity.getCharacterControl() != null
                && app.activity.getCharacterControl().getState() == CharacterControl.State.PLAYING, 10000);
        CharacterControl control = app.activity.getCharacterControl();
        // Two rounds: the second enters the same vehicle again, and its camera button must again
        // switch away from a TargetCamera, so each entry starts on the main camera.
        for (int i = 0; i < 2; i++) {
            View vehicleButton = control.getViewHolder().vehicleButton;
            app.waitUntil(() -> vehicleButton.getVisibility() == View.VISIBLE, 5000);
            assertTrue(vehicleButton.performClick());
            app.waitUntil(() -> driving(app), 20000);
            // The camera button turns from the main camera to the camera piece's.
            assertTrue(manager(app).getViewHolder().cameraButton.performClick());
            app.waitUntil(() -> !(app.activity.getRenderer().getCamera() instanceof TargetCamera), 5000);
            assertTrue(manager(app).getViewHolder().pauseButton.performClick());
            app.idle();
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.MIExitMode).performClick());
            // Exiting puts the character back in PLAYING, ready for the next round.
            app.waitUntil(() -> control.getState() == CharacterControl.State.PLAYING, 10000);
        }
    }

    /**
     * The connection of the driven vehicle whose connector is a piece of the class.
     */
    private static VehicleConnection connection(AppDriver app, Class<?> type) {
        // Scans every driven vehicle's connections and compares the connector piece's exact class,
        // so subclasses don't match; gives null when nothing matches.
        for (VehicleControl control : manager(app).vehicleControlList.vehicleControls) {
            for (VehicleConnection connection : control.group.vehicleConnections) {
                if (connection.connectorPiece.piece.getClass() == type) return connection;
            }
        }
        return null;
    }

    @Test
    public void pistonsRotatorsAndShockAbsorbersTestDriveAndMoveByActivationGroup() {
        AppDriver app = testDrive("LandVehicle", 0, builder -> {
            buildCar(builder);
            builder.pickPiece("model-piston").tap(new Vector3(48, 64, 16));
            builder.pickPiece("model-shock_absorber").tap(new Vector3(16, 64, 112));
            builder.pickPiece("model-rotator").tap(new Vector3(48, 64, 112));
            // A brick on the piston and on the shock absorber, and one in front of the rotator.
            builder.pickPiece("brick-1x2x1").tap(new Vector3(48, 128, 16)).tap(new Vector3(16, 128, 112)).tap(new Vector3(48, 80, 128));
            // The piston goes to activation group 2 and the rotator keeps group 1, each through
            // the settings sprite above it.
            builder.tool("settings").tap(new Vector3(48, 152, 16));
            NumberPicker group = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("group");
            assertTrue(((ViewGroup) group).getChildAt(2).performClick());
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
            builder.tap(new Vector3(48, 120, 112));
            assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
        });
        ActivationButton button = manager(app).getViewHolder().activationButton;
        // groupSet holds each activation group in use once, 1 and 2 here.
        assertEquals(new TreeSet<>(Arrays.asList(1, 2)), button.groupSet);
        assertEquals("Spring", connection(app, ShockAbsorberPiece.class).type);
        // A rotator joins by a hinge and a piston by a slider; these casts fail if that changes.
        HingeConstraint rotator = (HingeConstraint) connection(app, RotatorPiece.class).constraint;
        VehicleConnection pistonConnection = connection(app, PistonPiece.class);
        SliderConstraint piston = (SliderConstraint) pistonConnection.constraint;

        // Group 1 turns the rotator to its 90 degree limit; the piston stays.
        touch(button, MotionEvent.ACTION_DOWN, button.getWidth() - 1, 1);
        // The right end of the button presses forward on group 1, the first in the set; 1.5
        // radians is just under the 90 degree limit, about 1.571.
        app.waitUntil(() -> rotator.getCurrentAngle() > 1.5f, 20000);
        touch(button, MotionEvent.ACTION_UP, button.getWidth() - 1, 1);
        // The piston stays within 1 of its start while only group 1 is pressed.
        assertEquals(0, piston.getCurrentPosition(), 1);
        // The middle of the button selects group 2, which pushes the piston rod out by a brick.
        touch(button, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, 1);
        // A tap in the middle only moves to the next group, 2; the press at the right end after it
        // then drives the piston.
        touch(button, MotionEvent.ACTION_UP, button.getWidth() / 2f, 1);
        touch(button, MotionEvent.ACTION_DOWN, button.getWidth() - 1, 1);
        app.waitUntil(() -> piston.getCurrentPosition() > 31, 20000);
        // Animation object 0 is the rod, whose y must follow the slider.
        Object3D rod = pistonConnection.connectorPiece.getAnimationObjectAt(0);
        app.waitUntil(() -> rod.position.y > 31, 5000);
    }

    /**
     * The bomb model's mesh that a released bomb adds to the scene, or null.
     */
    private static Object3D releasedBomb(AppDriver app, PieceView bombPiece) {
        // A released bomb is recognised as a scene mesh that shares the bomb piece's geometry but
        // is not the piece's own view mesh.
        for (Object3D object : app.activity.getScene().getChildren()) {
            if (object instanceof Mesh && object != bombPiece.viewMesh
                    && ((Mesh) object).getGeometry() == bombPiece.piece.getGeometry()) return object;
        }
        return null;
    }

    @Test
    public void aBombReleasedAtSpeedFallsBeforeItExplodes() {
        AppDriver app = testDrive("LandVehicle", 0, builder -> {
            buildCar(builder);
            // It hangs on the front of the car, half a brick above the ground.
            builder.pickPiece("model-vehicle_gun_bomb").tap(new Vector3(32, 48, 128));
        });
        VehicleControl main = manager(app).getMainVehicleControl();
        ViewHolder hud = manager(app).getViewHolder();
        PieceView bombPiece = null;
        for (PieceView pieceView : main.group.pieces) {
            if (pieceView.piece.getName().equals("model-vehicle_gun_bomb")) bombPiece = pieceView;
        }
        PieceView bombView = bombPiece;
        // Only a bomb that hits something faster than 1500 goes off.
        touch(hud.accelerateButton, MotionEvent.ACTION_DOWN, 1, 1);
        // 1700 leaves a margin over the 1500 trigger speed.
        app.waitUntil(() -> main.getVehicleBody().linearVelocity.length() > 1700, 20000);
        touch(hud.accelerateButton, MotionEvent.ACTION_UP, 1, 1);
        // A single press and release drops the bomb.
        touch(hud.shootButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(hud.shootButton, MotionEvent.ACTION_UP, 1, 1);
        app.waitUntil(() -> releasedBomb(app, bombView) != null, 5000);
        // The bomb takes the piece's place: the piece has left the scene and the world.
        assertTrue(bombView.isDestroyed());
        // A null world means the piece's body was taken out of the physics world.
        assertNull(bombView.body.getWorld());
        float releaseY = releasedBomb(app, bombView).position.y;
        float[] lastY = {releaseY};
        // Polls until the released bomb leaves the scene, keeping its last y; lastY is an array so
        // the lambda can write to it.
        app.waitUntil(() -> {
            Object3D bomb = releasedBomb(app, bombView);
            if (bomb != null) lastY[0] = bomb.position.y;
            return bomb == null;
        }, 20000);
        // It must have fallen more than 16 below its release height before it went off.
        assertTrue(lastY[0] + " after " + releaseY, lastY[0] < releaseY - 16);
    }

    /**
     * Counts pieces whose collider centre has exactly this z, so it depends on the stage bricks
     * sitting at exact values such as 640 and 1920.
     */
    private static int stageBricksAt(AppDriver app, float z) {
        int count = 0;
        for (PieceView pieceView : app.pieces()) {
            if (pieceView.colliderMesh.position.z == z) count++;
        }
        return count;
    }

    @Test
    public void aBrickDestroyedByRocketsNoLongerStopsThem() {
        AppDriver app = testDrive("LandVehicle", 2, builder -> {
            // A bar of bricks with a rocket pod at each end, which the "air" stage puts in line
            // with its two rows of bricks, at x -320 and 320.
            builder.pickPiece("brick-4x2x1").tapGrid(-10, 0).tapGrid(-6, 0).tapGrid(-2, 0).tapGrid(2, 0).tapGrid(6, 0);
            builder.pickPiece("model-vehicle_gun_rocket_pod").tapGrid(9, 0).tapGrid(-12, 0);
            builder.pickPiece("model-vehicle_engine").tap(new Vector3(-48, 32, 32));
        });
        ViewHolder hud = manager(app).getViewHolder();
        // Each row has a brick at z 640 and one behind it at 1920.
        assertEquals(2, stageBricksAt(app, 640));
        assertEquals(2, stageBricksAt(app, 1920));
        // The first rockets blow up the nearest bricks of the rows, the next ones fly on through
        // their place to the bricks behind them.
        touch(hud.shootButton, MotionEvent.ACTION_DOWN, 1, 1);
        // The first volley clears both bricks at z 640.
        touch(hud.shootButton, MotionEvent.ACTION_UP, 1, 1);
        app.waitUntil(() -> stageBricksAt(app, 640) == 0, 10000);
        touch(hud.shootButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(hud.shootButton, MotionEvent.ACTION_UP, 1, 1);
        // The second volley can reach z 1920 only if the destroyed bricks no longer block the
        // rockets.
        app.waitUntil(() -> stageBricksAt(app, 1920) == 0, 10000);
    }

    @Test
    public void theCatalogueCarDrivesForwardOnItsWheels() {
        AppDriver app = testCatalogueCar();
        Object3D car = manager(app).getMainVehicleControl().vehicleMesh;
        Vector3 start = car.position.clone();
        // Go held: it drives 1000 forward (+z) and stays on its wheels, tilted less than 10 degrees.
        touch(manager(app).getViewHolder().accelerateButton, MotionEvent.ACTION_DOWN, 1, 1);
        app.waitUntil(() -> {
            // A y above 0.985 on the rotated up vector is the 10 degree limit, since cos 10° is
            // about 0.985; asserting inside the condition checks the tilt on every poll, not only
            // at the end.
            assertTrue("tilted", new Vector3(0, 1, 0).applyQuaternion(car.quaternion).y > 0.985f);
            return car.position.z > start.z + 1000;
        }, 20000);
    }
}
