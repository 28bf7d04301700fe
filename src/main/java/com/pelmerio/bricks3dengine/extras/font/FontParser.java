/*
 * Reads a TrueType font from the app's assets into a Font. parse walks the table directory: it
 * reads scalars from head, hhea and maxp directly, decodes cmap and name when met, and records
 * where hmtx, loca and glyf start. Only after the directory is done are loca, glyf and hmtx
 * decoded, in that order, since they need numGlyphs, indexToLocFormat and the glyph array glyf
 * builds. Every helper repositions the shared stream cursor itself. Any exception is printed and
 * parse returns null.
 */
package com.pelmerio.bricks3dengine.extras.font;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.DataArrayInputStream;
import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.core.StreamUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class FontParser {

    public static Font parse(Context context, String path) {
        try {
            InputStream is = context.getAssets().open(path);
            // The whole asset is held in memory so tables can be read by absolute offset in any
            // order.
            DataArrayInputStream dais = new DataArrayInputStream(StreamUtils.copyToByteArray(is));

            int offset = 0;

            // numTables sits at byte 4 of the 12-byte file header, which is followed by 16-byte
            // table records.
            dais.position(4);

            int numTables = dais.readUnsignedShort();

            offset += 12;

            Font font = new Font();

            int hheaOffset = 0;
            int hmtxOffset = 0;
            int locaOffset = 0;
            int glyfOffset = 0;
            int numGlyphs = 0;
            // Only 0 selects short loca offsets; any other value, including this -1 when head is
            // absent, reads long ones.
            short indexToLocFormat = -1;

            for (int i = 0; i < numTables; i++) {
                dais.position(offset);
                String tag = dais.readString(4);

                // Records hold tag, checksum, offset and length, 4 bytes each. This step skips tag
                // and checksum to reach the offset, and the later += 8 skips offset and length to
                // the next record.
                offset += 8;

                dais.position(offset);

                int tableOffset = (int) dais.readUnsignedInt();

                switch (tag) {
                    case "cmap":
                        font.glyphIndices = parseCmapTable(dais, tableOffset);
                        break;
                    case "head":
                        // unitsPerEm
                        dais.position(tableOffset + 18);
                        font.unitsPerEm = dais.readUnsignedShort();

                        // indexToLocFormat
                        dais.position(tableOffset + 50);
                        indexToLocFormat = dais.readShort();
                        break;
                    case "hhea":
                        hheaOffset = tableOffset;

                        // ascender
                        dais.position(hheaOffset + 4);
                        font.ascender = dais.readShort();

                        // descender
                        dais.position(hheaOffset + 6);
                        font.descender = dais.readShort();

                        // numberOfHMetrics
                        dais.position(hheaOffset + 34);
                        font.numberOfHMetrics = dais.readShort();
                        break;
                    case "hmtx":
                        hmtxOffset = tableOffset;
                        break;
                    case "maxp":
                        // numGlyphs
                        dais.position(tableOffset + 4);
                        numGlyphs = dais.readUnsignedShort();
                        break;
                    case "loca":
                        locaOffset = tableOffset;
                        break;
                    case "glyf":
                        glyfOffset = tableOffset;
                        break;
                    case "name":
                        parseNameTable(dais, tableOffset, font);
                }

                offset += 8;
            }

            int[] loca = parseLocaTable(dais, locaOffset, numGlyphs, indexToLocFormat == 0);

            font.glyphs = parseGlyfTable(dais, glyfOffset, loca);

            parseHmtxTable(dais, hmtxOffset, font.numberOfHMetrics,
                    numGlyphs, font.glyphs);
            return font;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Applies the component's affine map to new points, keeping their flags. Point (100, 50) with
     * xScale 0.5, yScale 1 and dx 10 gets x = 60 and y = 50 + dy, truncated to short.
     */
    private static ArrayList<GlyphPoint> transformPoints(ArrayList<GlyphPoint> points,
                                                         GlyphComponent component) {
        ArrayList<GlyphPoint> transformedPoints = new ArrayList<>();
        for (GlyphPoint point : points) {
            GlyphPoint transformedPoint = new GlyphPoint();
            transformedPoint.x = (short) (point.x * component.xScale
                    + point.y * component.scale10 + component.dx);
            transformedPoint.y = (short) (point.x * component.scale01
                    + point.y * component.yScale + component.dy);
            transformedPoint.onCurve = point.onCurve;
            transformedPoint.lastPointOfContour = point.lastPointOfContour;

            transformedPoints.add(transformedPoint);
        }
        return transformedPoints;
    }

    /**
     * Decodes a coordinate as a delta from the previous one. With the short-vector bit, one
     * unsigned byte is read and sameBit set means positive: previous 100 and byte 5 with sameBit
     * clear give 95. Otherwise sameBit set repeats the previous value without reading, and clear
     * reads a signed 16-bit delta.
     */
    private static short parseGlyphCoordinate(DataArrayInputStream dais, int flags, short value,
                                              int shortVectorBit, int sameBit) {
        short v;
        if ((shortVectorBit & flags) > 0) {
            v = (short) dais.readUnsignedByte();
            if ((flags & sameBit) == 0) {
                v = (short) -v;
            }
            v += value;
        } else {
            if ((flags & sameBit) != 0) {
                v = value;
            } else {
                v = (short) (dais.readShort() + value);
            }
        }
        return v;
    }

    /**
     * Strings live at storageOffset plus each record's own offset. In each 12-byte record, skip(6)
     * passes the platform, encoding and language IDs.
     */
    private static void parseNameTable(DataArrayInputStream dais, int offset, Font font) {
        dais.position(2 + offset);

        int count = dais.readUnsignedShort();
        int storageOffset = dais.readUnsignedShort() + offset;

        font.fullName = "";

        // start of name record
        int nameRecordOffset = dais.position();

        // The next record's position is saved before jumping to the string data, because that jump
        // moves the shared cursor.
        for (int i = 0; i < count; i++) {
            dais.position(nameRecordOffset).skip(6);

            int nameID = dais.readUnsignedShort();
            int length = dais.readUnsignedShort();
            int stringOffset = dais.readUnsignedShort();

            // next name record
            nameRecordOffset = dais.position();

            dais.position(stringOffset + storageOffset);

            // Name ID 4 is the full font name, decoded as UTF-16BE whatever the platform. A later
            // matching record overwrites an earlier one.
            switch (nameID) {
                case 4:
                    font.fullName = dais.readString(length, StandardCharsets.UTF_16BE);
            }
        }
    }

    /**
     * Yields numGlyphs + 1 byte offsets into glyf, with glyph i spanning loca[i] to loca[i + 1].
     * Short entries store half the offset, so a stored 16 becomes 32.
     */
    private static int[] parseLocaTable(DataArrayInputStream dais, int offset, int numGlyphs,
                                        boolean isShort) {
        dais.position(offset);

        int[] loca = new int[numGlyphs + 1];

        for (int i = 0, l = numGlyphs + 1; i < l; i++) {
            if (isShort) {
                loca[i] = dais.readUnsignedShort();
            } else {
                loca[i] = (int) dais.readUnsignedInt();
            }
            if (isShort) {
                loca[i] *= 2;
            }
        }

        return loca;
    }

    /**
     * Parses all glyphs before resolving composites, since a component may name a higher index.
     * Equal neighbouring loca entries mean no outline and get an empty Glyph.
     */
    private static Glyph[] parseGlyfTable(DataArrayInputStream dais, int offset, int[] loca) {
        Glyph[] glyphs = new Glyph[loca.length - 1];

        for (int i = 0; i < loca.length - 1; i++) {
            if (loca[i] == loca[i + 1]) {
                glyphs[i] = new Glyph();
            } else {
                glyphs[i] = parseGlyph(dais, offset + loca[i]);
            }
        }

        for (int i = 0; i < glyphs.length; i++) {
            Glyph glyph = glyphs[i];

            // Composites are resolved in index order and copy whatever points each component holds
            // at that moment, so a nested composite adds only points already appended to it.
            if (glyph.composite) {
                for (GlyphComponent component : glyph.components) {
                    Glyph componentGlyph = glyphs[component.glyphIndex];
                    if (!componentGlyph.points.isEmpty()) {
                        glyph.points.addAll(transformPoints(componentGlyph.points, component));
                    }
                }

                // No need for components after coordinates are set, so clean them
                glyph.components = null;
            }
        }

        return glyphs;
    }

    /**
     * Reads the contour count and bounding box. A positive count is a simple outline and a
     * negative one a composite. Zero leaves only the bounding box.
     */
    private static Glyph parseGlyph(DataArrayInputStream dais, int offset) {
        dais.position(offset);

        Glyph glyph = new Glyph();

        short numberOfContours = dais.readShort();

        glyph.xMin = dais.readShort();
        glyph.yMin = dais.readShort();
        glyph.xMax = dais.readShort();
        glyph.yMax = dais.readShort();

        if (numberOfContours > 0) {
            IntList endPointsOfContours = new IntList();

            for (int i = 0; i < numberOfContours; i++) {
                endPointsOfContours.add(dais.readUnsignedShort());
            }

            // Jump instruction bytes
            dais.skip(dais.readUnsignedShort());

            // The last contour's end index gives the point count: end points [3, 7] mean 8 points.
            int numberOfCoordinates = endPointsOfContours.get(endPointsOfContours.size() - 1) + 1;

            byte[] flags = new byte[numberOfCoordinates];

            // Flag bit 3 means the next byte is a repeat count: 0x09 followed by 3 fills four
            // entries, and i += repeat with the loop's i++ steps past them. Copies stop at
            // numberOfCoordinates.
            for (int i = 0; i < numberOfCoordinates; i++) {
                flags[i] = (byte) dais.readUnsignedByte();

                if ((flags[i] & 8) != 0) {
                    int repeat = dais.readUnsignedByte();
                    for (int j = 1; j <= repeat; j++) {
                        if (i + j < numberOfCoordinates) {
                            flags[i + j] = flags[i];
                        } else {
                            break;
                        }
                    }
                    i += repeat;
                }
            }

            for (int i = 0; i < numberOfCoordinates; i++) {
                GlyphPoint point = new GlyphPoint();
                point.onCurve = (flags[i] & 1) != 0;
                point.lastPointOfContour = endPointsOfContours.contains(i);
                glyph.points.add(point);
            }

            // All x deltas come before all y deltas in the data, so x is read completely first;
            // each pass accumulates from zero.
            short x = 0;
            for (int i = 0; i < numberOfCoordinates; i++) {
                GlyphPoint point = glyph.points.get(i);
                point.x = x = parseGlyphCoordinate(dais, flags[i], x, 0x02, 0x10);
            }

            short y = 0;
            for (int i = 0; i < numberOfCoordinates; i++) {
                GlyphPoint point = glyph.points.get(i);
                point.y = y = parseGlyphCoordinate(dais, flags[i], y, 0x04, 0x20);
            }
        } else if (numberOfContours != 0) {
            // Each component record names another glyph and how to place it, and records continue
            // while flag 0x20 is set.
            glyph.composite = true;

            boolean moreComponents;
            do {
                GlyphComponent component = new GlyphComponent();

                int flags = dais.readUnsignedShort();

                component.glyphIndex = dais.readUnsignedShort();

                // Bit 0 selects signed 16-bit offsets; otherwise they are read as signed bytes.
                if ((flags & 1) > 0) {
                    component.dx = dais.readShort();
                    component.dy = dais.readShort();
                } else {
                    component.dx = (byte) dais.readUnsignedByte();
                    component.dy = (byte) dais.readUnsignedByte();
                }

                // 0x08 gives one uniform scale, 0x40 separate x and y scales and 0x80 a full 2x2
                // matrix. With none set, the identity defaults stay.
                if ((flags & 0x08) > 0) {
                    component.xScale = component.yScale = dais.readF2Dot14();
                } else if ((flags & 0x40) > 0) {
                    component.xScale = dais.readF2Dot14();
                    component.yScale = dais.readF2Dot14();
                } else if ((flags & 0x80) > 0) {
                    component.xScale = dais.readF2Dot14();
                    component.scale01 = dais.readF2Dot14();
                    component.scale10 = dais.readF2Dot14();
                    component.yScale = dais.readF2Dot14();
                }

                if (glyph.components == null) {
                    glyph.components = new ArrayList<>();
                }

                glyph.components.add(component);

                moreComponents = (flags & 0x20) != 0;
            } while (moreComponents);
        }

        return glyph;
    }

    /**
     * The first numberOfHMetrics glyphs each have a 4-byte entry holding advance width and side
     * bearing. Each later glyph reuses the last advance width read.
     */
    private static void parseHmtxTable(DataArrayInputStream dais, int offset,
                                       int numberOfHMetrics, int numGlyphs, Glyph[] glyphs) {
        dais.position(offset);

        int advanceWidth = 0;

        for (int i = 0; i < numGlyphs; i++) {
            if (i < numberOfHMetrics) {
                advanceWidth = dais.readUnsignedShort();

                // lsb
                dais.skip(2);
            }

            glyphs[i].advanceWidth = advanceWidth;
        }
    }

    private static SparseIntArray parseCmapTable(DataArrayInputStream dais, int offset) {
        dais.position(offset + 2);

        int numTables = dais.readUnsignedShort();

        int encodingOffset = -1;

        for (int i = 0; i < numTables; i++) {
            // Encoding records follow the 4-byte cmap header, 8 bytes each. The first one for
            // platform 3 with encoding 1 or 0 is chosen.
            int encodingRecord = offset + 4 + (8 * i);
            dais.position(encodingRecord);

            int platformID = dais.readUnsignedShort();

            dais.position(encodingRecord + 2);

            int encodingID = dais.readUnsignedShort();

            if (platformID == 3 && (encodingID == 1 || encodingID == 0)) {
                dais.position(encodingRecord + 4);
                encodingOffset = (int) dais.readUnsignedInt();
                break;
            }
        }

        int tableOffset = offset + encodingOffset;

        dais.position(tableOffset);

        // Skips format, length and language to reach segCountX2, which is halved into a segment
        // count.
        dais.skip(6);

        // segCount
        int segCount = dais.readUnsignedShort() >> 1;

        // The four parallel arrays are opened at absolute positions: end codes at 14, then past a
        // 2-byte pad the start codes, deltas and range offsets, each 2 * segCount bytes apart.
        dais.skip(6);

        // end counts
        DataArrayInputStream endCount = new DataArrayInputStream(dais, tableOffset + 14);

        // start counts
        DataArrayInputStream startCount = new DataArrayInputStream(dais, tableOffset + 16
                + (2 * segCount));

        // id deltas
        DataArrayInputStream idDelta = new DataArrayInputStream(dais, tableOffset + 16
                + (4 * segCount));

        // id range offsets
        DataArrayInputStream idRangeOffsets = new DataArrayInputStream(dais, tableOffset + 16
                + (6 * segCount));

        SparseIntArray glyphIndices = new SparseIntArray();

        // Reads one segment per pass from all four cursors in step; the final segment is left
        // unread.
        for (int i = 0, l = segCount - 1; i < l; i++) {
            int ec = endCount.readUnsignedShort();
            int sc = startCount.readUnsignedShort();
            short id = idDelta.readShort();
            int ro = idRangeOffsets.readUnsignedShort();

            for (int c = sc; c <= ec; c++) {
                int glyphIndex;

                if (ro != 0) {
                    // A nonzero range offset is a byte distance from this segment's own
                    // range-offset entry; position() - 2 steps back over the entry just read, used
                    // as an offset into dais. A found 0 stays 0, and other values get idDelta
                    // added modulo 65536.
                    int gindex = (idRangeOffsets.position() - 2) + ro + (c - sc) * 2;
                    glyphIndex = dais.position(gindex).readUnsignedShort();

                    if (glyphIndex != 0) {
                        glyphIndex = (glyphIndex + id) & 65535;
                    }
                } else {
                    // Here the index is the code plus idDelta modulo 65536: code 65 with idDelta
                    // -29 gives 36.
                    glyphIndex = (c + id) & 65535;
                }

                glyphIndices.put(c, glyphIndex);
            }
        }

        return glyphIndices;
    }
}
