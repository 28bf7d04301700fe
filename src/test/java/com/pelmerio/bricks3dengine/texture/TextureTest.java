/*
 * Loads real assets through the Robolectric application context and checks three things. A Texture
 * takes the bitmap's size, and PieceHelper turns a tile index into a pixel offset on it. A
 * CompressedCubeTexture face reads its size from the PKM header. A missing asset leaves a Texture
 * with no bitmap and zero size instead of throwing.
 */
package com.pelmerio.bricks3dengine.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.drawbricks.piece.PieceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextureTest {

    @Test
    public void textureFromAnAssetHasTheImageSize() {
        Context context = RuntimeEnvironment.getApplication();

        // The pieces' 256 px tilemap: tile 17 is the second of the second row of 16 px tiles.
        Texture tilemap = new Texture(context, "textures/tilemap.png");
        assertEquals(256, tilemap.getWidth());
        assertEquals(256, tilemap.getHeight());
        Vector2 offset = new Vector2();
        PieceHelper.getTileOffset(tilemap, 17, false, offset);
        // Worked out: 256 / 16 gives 16 tiles per row, so tile 17 is column 17 % 16 = 1 and row 17
        // / 16 = 1, which is 16 px on each axis.
        assertEquals(16, offset.x, 0);
        assertEquals(16, offset.y, 0);

        // A compressed face takes the padded size from its PKM header; its data follows it.
        CompressedCubeTexture cube = new CompressedCubeTexture();
        cube.setImagePositiveX(context, "textures/cube_reflection/px.pkm");
        assertEquals(4, cube.getWidth());
        assertEquals(4, cube.getHeight());
        // The buffer holds only the face's image data, 8 bytes here, and not the header in front
        // of it.
        assertEquals(8, cube.getData(CubeTexture.POSITIVE_X).remaining());

        Texture missing = new Texture(context, "textures/missing.png");
        assertNull(missing.getBitmap());
        // A failed load yields no exception; callers see a null bitmap and a width of 0.
        assertEquals(0, missing.getWidth());
    }
}
