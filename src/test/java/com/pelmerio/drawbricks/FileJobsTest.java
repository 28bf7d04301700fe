/*
 * One long Robolectric test walks the app's file workflow: save, clear, open, append, history,
 * share, a second save, and the gallery's row contents. Each step depends on the scene and files
 * left by the one before, so the order matters. The test relies on the first saved file, the piece
 * count and the activity's current file staying as earlier steps set them. pickFirstFile picks the
 * gallery's only row, and it fails if there is not exactly one.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.file.FileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    static void pickFirstFile(UserGalleryActivity gallery) {
        // The gallery's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
    }

    @Test
    public void savesClearsOpensAppendsAndShares() throws Exception {
        AppDriver app = AppDriver.launch();
        File gallery = FileManager.getGalleryDir(app.activity);

        // An empty scene is never saved.
        app.menu(R.id.MISave);
        // Saving an empty scene still shows the preloader; once it hides, the gallery must still
        // be empty.
        app.waitUntil(() -> !app.activity.preloaderDialog.isShowing(), 5000);
        assertEquals(0, gallery.list().length);

        app.tapGrid(0, 0);
        assertEquals(1, app.pieces().size());
        app.menu(R.id.MISave);
        app.waitUntil(() -> app.activity.getString(R.string.successfully_saved_file).equals(ShadowToast.getTextOfLatestToast()), 10000);
        File saved = gallery.listFiles()[0];
        // The saved name is a timestamp to the second: a four-digit year, then month and day, an
        // underscore, the time with dashes, and .brk.
        assertTrue(saved.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.brk"));
        JSONObject json = FileUtils.readJSONObjectFile(saved);
        assertEquals(1, json.getJSONArray("pieces").length());
        assertEquals("building", json.getJSONObject("metadata").getString("type"));
        // Besides its pieces, the file carries metadata of type "building" and a stored image.
        assertTrue(json.has("image"));

        app.menu(R.id.MIClear);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
        app.idle();
        assertTrue(app.pieces().isEmpty());
        // Clearing also forgets the current file, so a later save makes a new file.
        assertNull(app.activity.fileManager.getCurrentFile());

        app.menu(R.id.MIOpen).result(UserGalleryActivity.class, FileJobsTest::pickFirstFile);
        app.waitUntil(() -> app.pieces().size() == 1, 5000);
        // Opening from the gallery makes that file current again.
        assertEquals(saved, app.activity.fileManager.getCurrentFile());

        // An appended file is built piece by piece like a catalogue building.
        app.menu(R.id.MIAppend).result(UserGalleryActivity.class, FileJobsTest::pickFirstFile);
        // Appending starts a build job for the file's single piece, which one tap places.
        app.waitUntil(() -> app.view(R.id.TVBuildingStep) != null, 5000);
        app.tapScreen(200, 200);
        app.waitUntil(() -> app.pieces().size() == 2, 5000);
        // The appended piece is tagged with a user-building ID rather than a catalogue one.
        assertEquals("user-building-1", app.pieces().get(1).getAttribute("buildingID"));

        // History: open, then the appended building; going back to the open removes it again.
        app.waitUntil(() -> app.view(R.id.TVBuildingStep) == null, 5000);
        app.menu(R.id.BTHistory);
        ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.ListView);
        assertEquals(2, history.getAdapter().getCount());
        // Row 1 is the state right after the open, so picking it drops the appended piece.
        history.performItemClick(null, 1, 1);
        app.waitUntil(() -> app.pieces().size() == 1, 5000);

        // Each share leaves only its own image in the temp folder.
        for (int i = 0; i < 2; i++) {
            app.menu(R.id.MIShare);
            Intent chooser = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("image/png", send.getType());
            // The receiving app needs read permission on the content URI, and the URI comes from
            // the app's file provider authority.
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("com.pelmerio.drawbricks.fileprovider", uri.getAuthority());
            String[] images = FileManager.getTempDir(app.activity).list();
            assertEquals(1, images.length);
            assertTrue(uri.getPath().endsWith(images[0]));
        }
        // Sharing must not close the builder.
        assertFalse(app.activity.isFinishing());

        // A second file: the gallery's rows show each file's image and tell the two apart.
        app.menu(R.id.MIClear);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
        app.idle().tapGrid(0, 0).tapGrid(3, 0);
        int toasts = ShadowToast.shownToastCount();
        // A new file is named after the second it is saved in.
        long nextSecond = saved.lastModified() + 1000;
        app.waitUntil(() -> System.currentTimeMillis() > nextSecond, 5000);
        app.menu(R.id.MISave);
        // The toast count is used instead of the text because the saved-file text is the same as
        // the earlier toast.
        app.waitUntil(() -> ShadowToast.shownToastCount() > toasts, 10000);
        assertEquals(2, gallery.list().length);
        app.menu(R.id.MIOpen).result(UserGalleryActivity.class, user -> {
            ListView list = (ListView) ((ViewGroup) user.findViewById(android.R.id.content)).getChildAt(0);
            // Rows are built straight from the adapter, with the newer file at position 0 and the
            // older at 1.
            View newer = list.getAdapter().getView(0, null, list), older = list.getAdapter().getView(1, null, list);
            String newerText = ((TextView) newer.findViewById(R.id.TextView)).getText().toString();
            // An unnamed file shows as Untitled, and the count uses "piece" for one and "pieces"
            // otherwise.
            assertTrue(newerText, newerText.startsWith("Untitled\n") && newerText.endsWith(", 2 pieces"));
            assertTrue(((TextView) older.findViewById(R.id.TextView)).getText().toString().endsWith(", 1 piece"));
            // Row images load asynchronously, so both are waited for before a row is picked.
            app.waitUntil(() -> ((ImageView) newer.findViewById(R.id.ImageView)).getDrawable() != null
                    && ((ImageView) older.findViewById(R.id.ImageView)).getDrawable() != null, 5000);
            // Picking the older file brings back the one-piece scene and makes the first saved
            // file current again.
            list.performItemClick(null, 1, 1);
        });
        app.waitUntil(() -> app.pieces().size() == 1, 5000);
        assertEquals(saved, app.activity.fileManager.getCurrentFile());
    }
}
