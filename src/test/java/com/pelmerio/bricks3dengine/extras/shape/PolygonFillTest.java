/*
 * Fills a triangle path into a 16 × 16 RGBA texture with PolygonFill, then samples pixels inside,
 * outside and on an edge. The edge pixel's partial coverage shows up in its alpha while its colour
 * stays white.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;

import org.junit.Test;

public class PolygonFillTest {

    @Test
    public void polygonCoversThePixelsInsideIt() {
        // AxisHelper's arrow: a triangle pointing to +x, filled white on a transparent texture.
        DataTexture texture = new DataTexture(16, 16, Format.RGBA8);
        Path path = new Path().moveTo(0, 0).lineTo(16, 8).lineTo(0, 16).lineTo(0, 0);
        PolygonFill.fill(texture, path.getPoints(), 0xFFFFFFFF, true);
        assertEquals(0xFFFFFFFF, texture.getPixel(2, 8));
        assertEquals(0, texture.getPixel(15, 0));
        assertEquals(0, texture.getPixel(14, 15));
        // The edge y = x / 2 cuts a quarter off the pixel (8..9, 4..5): its alpha is 3/4.
        assertEquals(191, texture.getPixel(8, 4) >>> 24);
        assertEquals(0xFFFFFF, texture.getPixel(8, 4) & 0xFFFFFF);
    }
}
