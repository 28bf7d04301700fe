/*
 * Picks every scene theme from the scene theme dialog and checks what each choice changes: the
 * stored "scene_theme" preference, the helper's current theme, the sky mesh in the scene and the
 * kind of background. The sky helper scans the scene's direct children for a mesh with a sky,
 * starfield or cube material. It fails if it finds two. The test ends by storing a theme and
 * launching a second app, to show that the choice is read at start.
 */
package com.pelmerio.drawbricks.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.StarfieldMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.scene.TextureBackground;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SceneThemeJobsTest {

    /**
     * The material of the scene's sky mesh, or null when it has none.
     */
    private static Material sky(Scene scene) {
        Material found = null;
        for (Object3D child : scene.getChildren()) {
            Material material = child.getMaterial();
            // Only the scene's direct children are scanned, and only meshes whose material is one
            // of the three sky kinds count.
            if (child instanceof Mesh && (material instanceof SkyMaterial || material instanceof StarfieldMaterial
                    || material instanceof CubeMaterial)) {
                // Finding a second sky mesh fails the test.
                assertNull("one sky at a time", found);
                found = material;
            }
        }
        return found;
    }

    @Test
    public void picksEachKindOfTheme() {
        AppDriver app = AppDriver.launch();
        Scene scene = app.activity.getScene();
        SceneTheme[] themes = app.activity.getSceneThemeHelper().getSceneThemes();
        // Expected sky class by type ordinal: the first two types have no sky mesh, and the other
        // three use cube, sky and starfield materials in that order.
        Class<?>[] skies = {null, null, CubeMaterial.class, SkyMaterial.class, StarfieldMaterial.class};
        assertEquals(SceneTheme.Type.values().length, themes.length);

        // Runs in reverse order, so the last theme picked is themes[0], whose background the check
        // after the loop reads.
        for (int i = themes.length - 1; i >= 0; i--) {
            app.menu(R.id.MISceneTheme);
            ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.LLContentList);
            // The dialog lists the themes in rows of five: theme i is in row i / 5, column i % 5,
            // so theme 3 is row 0, column 3.
            assertTrue(((ViewGroup) list.getChildAt(i / 5)).getChildAt(i % 5).performClick());
            app.idle();

            assertEquals(themes[i].id, PreferenceManager.getDefaultSharedPreferences(app.activity).getString("scene_theme", null));
            assertSame(themes[i], app.activity.getSceneThemeHelper().getCurrentSceneTheme());
            Material sky = sky(scene);
            assertEquals(skies[themes[i].type.ordinal()], sky == null ? null : sky.getClass());
            if (themes[i].type == SceneTheme.Type.TEXTURE) {
                assertTrue(scene.getBackground() instanceof TextureBackground);
            } else {
                assertTrue(scene.getBackground() instanceof ColorBackground);
            }
        }
        // After the loop, themes[0] is current, and its colour background is 0xD3D3D3.
        assertEquals(0xD3D3D3, ((ColorBackground) scene.getBackground()).getColor());

        // The next start reads the stored theme.
        PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putString("scene_theme", themes[4].id).commit();
        AppDriver next = AppDriver.launch();
        // By the skies table, themes[4] is the starfield theme.
        assertSame(StarfieldMaterial.class, sky(next.activity.getScene()).getClass());
    }
}
