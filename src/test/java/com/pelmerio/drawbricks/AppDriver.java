/*
 * Drives the app for the job tests the way a user does. launch must come first: it passes through
 * the splash screen and waits for MainActivity to finish initializing; every other helper acts on
 * that activity. Waiting mixes main-looper idling with real sleeps, because the GL thread runs in
 * real time. Input helpers dispatch MotionEvents on views, and toScreen projects world points
 * through the perspective camera so tap can hit them. Other helpers walk the piece menu's adapter,
 * return results from started activities, and inject billing purchases.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the app as a user does, for the job tests: launches it through the splash screen, waits
 * for the GL surface, taps toolbar tools and the GL view, and reads the placed pieces.
 */
public class AppDriver {
    public final MainActivity activity;

    private AppDriver(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Launches the app as the launcher intent does.
     */
    public static AppDriver launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Shows the splash screen with the intent, builds MainActivity from the intent it starts and
     * waits until its GL surface is sized and the activity is initialized.
     */
    public static AppDriver launch(Intent intent) {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
        // Moves the looper clock 2.1 s so the splash screen's delayed start of MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash screen starts MainActivity", started);
        AppDriver driver = new AppDriver(Robolectric.buildActivity(MainActivity.class, started).setup().get());
        // The grid's floor joins the objects last, once the activity counts as initialized.
        driver.waitUntil(() -> driver.activity.getOrbitControls() != null && !driver.activity.objects.isEmpty(), 10000);
        driver.idle();
        return driver;
    }

    /**
     * Lets the main looper and the GL thread run for a moment.
     */
    public AppDriver idle() {
        // Three rounds, each moving the looper clock 20 ms and calling SystemClock.sleep, then a
        // final idle to run whatever is due.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /**
     * Idles until the condition holds, failing after timeoutMs.
     */
    public void waitUntil(java.util.function.BooleanSupplier condition, long timeoutMs) {
        // The deadline uses the wall clock, because idleFor only advances Robolectric's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A real sleep: Robolectric's SystemClock.sleep only moves its clock, which would
            // leave the GL thread no time to draw the frames the condition waits for.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The first view of the type in the tree under view, depth first, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        // The root is tested first, so a view of the type is its own result.
        if (type.isInstance(view)) return type.cast(view);
        // The loop condition stops at once for a view that is not a group, before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The first view under root that shows the text.
     */
    public static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // With no match, get(0) throws, failing the test at the call.
        return found.get(0);
    }

    /**
     * Sends the view one touch event of the action at (x, y), in its own pixels.
     */
    public static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // The metastate is 0: no modifier keys.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * Clicks the toolbar button tagged "tool_" + name.
     */
    public AppDriver tool(String name) {
        View button = view(R.id.LLToolbar).findViewWithTag("tool_" + name);
        assertNotNull("tool " + name, button);
        // performClick returns true only if a click listener handled it.
        assertTrue(button.performClick());
        return idle();
    }

    /**
     * Taps the GL view at a point in its own pixels.
     */
    public AppDriver tapScreen(float x, float y) {
        View glView = view(R.id.GLView);
        long time = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        // The up comes 50 ms after the down at the same point, which makes one tap.
        MotionEvent up = MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0);
        glView.dispatchTouchEvent(down);
        glView.dispatchTouchEvent(up);
        // Returns both events to the MotionEvent pool once they are dispatched.
        down.recycle();
        up.recycle();
        return idle();
    }

    /**
     * Where a world point shows in the GL view, in its pixels.
     */
    public float[] toScreen(Vector3 point) {
        return toScreen(activity.getCamera(), point);
    }

    /**
     * Where a world point shows in the GL view, in its pixels, seen through the camera.
     */
    public float[] toScreen(PerspectiveCamera camera, Vector3 point) {
        View glView = view(R.id.GLView);
        // Puts the point in camera space, where the camera looks down -z, hence the division by
        // -local.z below.
        Vector3 local = Transform.worldPointToLocal(camera.position, camera.quaternion, point.clone());
        // The tangent of half the field of view in degrees maps the view's edge to ±1. For
        // example, a point with local.y equal to -local.z × tan gives y = 1, the top row.
        float tan = (float) Math.tan(Math.toRadians(camera.getFOV()) / 2);
        float x = local.x / -local.z / (tan * camera.getAspect());
        float y = local.y / -local.z / tan;
        // Maps -1..1 to pixels, flipping y so that +1 is the top. A point on the view axis lands
        // at half the width and height.
        return new float[]{(x + 1) / 2 * glView.getWidth(), (1 - y) / 2 * glView.getHeight()};
    }

    /**
     * Taps the world point, which must be in view.
     */
    public AppDriver tap(Vector3 point) {
        float[] screen = toScreen(point);
        View glView = view(R.id.GLView);
        // The point must land inside the view, or the tap would miss the GL view's area.
        assertTrue("in view", screen[0] >= 0 && screen[0] < glView.getWidth() && screen[1] >= 0 && screen[1] < glView.getHeight());
        return tapScreen(screen[0], screen[1]);
    }

    /**
     * Drags one finger on the GL view from (x, y) by (dx, dy) pixels, in five moves.
     */
    public AppDriver drag(float x, float y, float dx, float dy) {
        View glView = view(R.id.GLView);
        long time = SystemClock.uptimeMillis();
        glView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            glView.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        glView.dispatchTouchEvent(MotionEvent.obtain(time, time + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        return idle();
    }

    /**
     * Taps the floor grid at the centre of cell (x, z), counted in bricks from the origin.
     */
    public AppDriver tapGrid(int x, int z) {
        // Cell (0, 0) is centred at 0.5 × SCALE on x and z; cell (-1, 0) at -0.5 × SCALE on x.
        return tap(new Vector3((x + 0.5f) * PieceHelper.SCALE, 0, (z + 0.5f) * PieceHelper.SCALE));
    }

    /**
     * Opens the main menu with its toolbar button and clicks the item (or quick-menu button).
     */
    public AppDriver menu(int itemId) {
        // The menu's toolbar button is found by its text "Menu".
        assertTrue(withText(activity.getWindow().getDecorView(), "Menu").performClick());
        idle();
        // The opened menu is the latest dialog, and the item is looked up by id inside it.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(itemId).performClick());
        return idle();
    }

    /**
     * Builds the activity that MainActivity started for a result, lets the user act on it, then
     * hands its result back to MainActivity.
     */
    public <T extends android.app.Activity> AppDriver result(Class<T> type, java.util.function.Consumer<T> user) {
        // Takes the pending intent that MainActivity started for a result, so each started
        // activity is handled once.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("an activity was started for a result", started);
        assertTrue(started.intent.getComponent().getClassName().equals(type.getName()));
        T other = Robolectric.buildActivity(type, started.intent).setup().get();
        user.accept(other);
        idle();
        // Delivers the other activity's result code and intent as its result.
        shadowOf(activity).receiveResult(started.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        return idle();
    }

    /**
     * Chooses the named piece in the piece menu, opening its group first when it is in one.
     */
    public AppDriver pickPiece(String name) {
        com.pelmerio.drawbricks.piece.Piece piece = activity.getPieceHelper().getPieceByName(name);
        assertNotNull(name, piece);
        view(R.id.IVPiece).performClick();
        idle();
        android.widget.GridView grid = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.GridView);
        com.pelmerio.drawbricks.piece.PieceAdapter adapter = (com.pelmerio.drawbricks.piece.PieceAdapter) grid.getAdapter();
        // Back to the top, then into the piece's group.
        if (adapter.getSelectedGroup() != -1 && adapter.getSelectedGroup() != piece.getGroup()) grid.performItemClick(null, 0, 0);
        // Two passes: the first may only open the piece's group through its cover, and the second
        // then clicks the piece.
        for (int step = 0; step < 2; step++) {
            for (int i = 0; i < adapter.getCount(); i++) {
                com.pelmerio.drawbricks.piece.Piece item = adapter.getItem(i);
                // A cover counts only at the top level and only when the piece belongs to a group.
                boolean cover = item != null && adapter.getSelectedGroup() == -1 && piece.getGroup() != -1
                        && item.isGroupCover() && item.getGroup() == piece.getGroup();
                if (cover || item == piece) {
                    grid.performItemClick(null, i, i);
                    break;
                }
            }
            // Stops once the piece is chosen, so a piece found on the first pass gets no second
            // click.
            if (activity.getCurrentPiece() == piece) break;
        }
        assertTrue(name + " chosen", activity.getCurrentPiece() == piece);
        return idle();
    }

    /**
     * Chooses the piece in the piece menu (opening its group first), then confirms the settings
     * dialog that a configurable piece opens.
     */
    public AppDriver pickPiece(com.pelmerio.drawbricks.piece.Piece piece) {
        view(R.id.IVPiece).performClick();
        idle();
        // This overload reads the grid from the activity's piece menu, not from the latest dialog.
        android.widget.GridView grid = activity.getPieceMenu().findViewById(R.id.GridView);
        com.pelmerio.drawbricks.piece.PieceAdapter adapter = (com.pelmerio.drawbricks.piece.PieceAdapter) grid.getAdapter();
        // Up to three clicks, enough to leave another group, open the piece's group and choose the
        // piece.
        for (int tries = 0; tries < 3 && activity.getCurrentPiece() != piece; tries++) {
            int position = -1;
            for (int i = 0; i < adapter.getCount(); i++) {
                com.pelmerio.drawbricks.piece.Piece item = adapter.getItem(i);
                if (item == piece) {
                    position = i;
                    break;
                }
                // Its group's cover, else the back row of another open group.
                if (position < 0 && (item == null || item.isGroupCover() && item.getGroup() == piece.getGroup())) position = i;
            }
            assertTrue("piece " + piece.getName() + " is in the menu", position >= 0);
            grid.performItemClick(null, position, position);
            idle();
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A showing dialog other than the piece menu is the piece's settings dialog, which is
        // confirmed.
        if (dialog != activity.getPieceMenu() && dialog.isShowing()) {
            dialog.findViewById(R.id.BTConfirm).performClick();
            idle();
        }
        return this;
    }

    /**
     * Reports the test's own purchase of the product (pending or purchased) to the app, as the
     * store's purchase flow would through the billing client's listener.
     */
    public AppDriver purchase(String sku, boolean pending) {
        try {
            // The purchaseState is 4 for a pending purchase and 0 otherwise; the signature is
            // empty.
            Purchase purchase = new Purchase(new JSONObject().put("productId", sku).put("purchaseState", pending ? 4 : 0).toString(), "");
            BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
            // Calls the billing manager's listener directly with an OK result, in place of the
            // store's purchase flow.
            activity.getBillingManager().onPurchasesUpdated(ok, Collections.singletonList(purchase));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return idle();
    }

    /**
     * Checks where the piece's collider stands.
     */
    public static void assertAt(PieceView piece, float x, float y, float z) {
        Vector3 position = piece.colliderMesh.position;
        // Comparing formatted strings demands exact float values and shows all three coordinates
        // on failure.
        assertEquals(x + "," + y + "," + z, position.x + "," + position.y + "," + position.z);
    }

    /**
     * The placed pieces, in the order of activity.objects.
     */
    public List<PieceView> pieces() {
        ArrayList<PieceView> pieces = new ArrayList<>();
        // Holds the list's lock while iterating, so other threads that lock it cannot change it
        // mid-walk.
        synchronized (activity.objects) {
            for (Object3D object : activity.objects) {
                // Each piece's scene object carries its PieceView as its tag.
                if (PieceHelper.isPiece(object)) pieces.add((PieceView) object.getTag());
            }
        }
        return pieces;
    }
}
