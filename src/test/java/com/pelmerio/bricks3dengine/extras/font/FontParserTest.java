/*
 * Loads a TrueType font from the Android assets through FontUtils under Robolectric and checks
 * what the parser reads from it. The checks cover the full name, units per em, line height, text
 * width, bounding boxes, and glyph outlines, including a composite glyph and an offset one.
 * FontUtils must return the same Font for repeated lookups of a name and null for a missing asset
 * rather than throwing.
 */
package com.pelmerio.bricks3dengine.extras.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.math.Box2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontParserTest {

    @Test
    public void canvasFontIsReadFromTheAssets() {
        Context context = RuntimeEnvironment.getApplication();
        // GLCanvas draws its text with this font (a copy of DejaVu Sans).
        Font font = FontUtils.getFont(context, "RobotoMedium.ttf");
        // assertSame means the font is parsed once and the cached instance is handed out
        // afterwards.
        assertSame(font, FontUtils.getFont(context, "RobotoMedium.ttf"));
        assertNull(FontUtils.getFont(context, "Missing.ttf"));
        assertEquals("DejaVu Sans", font.getFullName());
        assertEquals(2048, font.getUnitsPerEm());
        // At a size equal to the 2048 units per em no scaling happens, so the line height is just
        // 1901 + 483 = 2384 in font units.
        assertEquals(1901 + 483, font.getLineHeight(2048), 0);
        assertEquals(1401 * 2, font.measureText("AV", 2048), 0);
        // At size 1024, half of 2048, font units are halved: 746.5 is 1493 units.
        Box2 box = font.computeBoundingBox("A", 1024);
        assertEquals(8, box.min.x, 0);
        assertEquals(746.5f, box.max.y, 0);

        // 'A' has two contours; 'Ä' is a composite of 'A' and the dieresis above it.
        Glyph a = font.getGlyphAt('A'), umlaut = font.getGlyphAt('\u00c4');
        int contours = 0, highest = 0;
        // Only the last point of each contour carries the flag, so counting flags counts contours.
        for (GlyphPoint point : a.points) if (point.lastPointOfContour) contours++;
        for (GlyphPoint point : umlaut.points) highest = Math.max(highest, point.y);
        assertEquals(2, contours);
        assertTrue(umlaut.points.size() > a.points.size());
        assertEquals(1870, highest);
        // '\u01c3' is '!' moved 108 units left by a one-byte offset.
        assertEquals(font.getGlyphAt('!').points.get(0).x - 108, font.getGlyphAt('\u01c3').points.get(0).x);
    }
}
