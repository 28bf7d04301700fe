/*
 * Loads the piece catalogue through PieceHelper and checks the shapes it builds. It compares
 * bounding boxes with declared sizes, checks studs, outward normals and enclosed volume, and tests
 * mirrored variants. It also covers transformable scaling and UV tiling, packing merged geometry
 * into a config, and texture-brick UVs. Pieces are looked up by type string, and a missing type
 * fails the test. Tests that change a catalogue piece either work on a clone or wrap the change in
 * saveState and restoreState.
 */
package com.pelmerio.drawbricks.piece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The shapes of the piece types of the catalogue, by family.
 */
@RunWith(RobolectricTestRunner.class)
public class PieceGeometryTest {
    /**
     * Types whose geometry rises STUD_HEIGHT above the top of their box.
     */
    private static final List<String> STUDDED = Arrays.asList("brick", "round-brick", "texture-brick", "arch-brick",
            "dish", "slope-double-inverted", "slope-corner-truncated", "wing", "curved-wedge");
    /**
     * Types whose geometry fills exactly their box, with nothing on top.
     */
    private static final List<String> PLAIN = Arrays.asList("arch", "fence", "diagonal-box", "slope-corner", "slope-taper",
            "slope-side", "slope-double", "slope-corner-inside", "slope-pointed", "slope-pyramid", "curved",
            "curved-corner", "curved-inside", "curved-side", "curved-wedge-slope", "curved-cone", "curved-thin",
            "transformable-box", "transformable-cylinder");
    /**
     * Types that have a separate mirrored entry in the catalogue. curved-wedge is one of them,
     * even though it is studded.
     */
    private static final List<String> MIRRORED = Arrays.asList("slope-side", "curved-side", "curved-wedge",
            "curved-wedge-slope", "wing", "diagonal-box");

    /**
     * A fresh helper, and so a fresh catalogue, is built before every test.
     */
    private PieceHelper helper;

    @Before
    public void setUp() {
        helper = new PieceHelper(RuntimeEnvironment.getApplication());
    }

    private Piece byType(String type) {
        // A linear search that returns the first piece of that type.
        for (Piece piece : helper.getPieces()) if (type.equals(piece.getType())) return piece;
        throw new AssertionError(type + " is in the catalogue");
    }

    /**
     * Faces wind counterclockwise from outside (a positive volume) and every normal is a unit
     * vector on the outer side of its face.
     */
    private static void assertOutward(String name, Geometry geometry) {
        // Scratch vectors reused for every triangle.
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3(), face = new Vector3(), ab = new Vector3();
        Vector3[] normals = {new Vector3(), new Vector3(), new Vector3()};
        double volume = 0;
        for (int i : geometry) {
            geometry.getVerticesAt(i, a, b, c);
            geometry.getNormalsAt(i, normals[0], normals[1], normals[2]);
            // (b − a) × (c − a) is the face normal scaled by twice the triangle's area. Its sign
            // follows the winding order.
            face.subVectors(b, a).cross(ab.subVectors(c, a));
            // Near-zero-area triangles have no reliable direction, so they add nothing and are not
            // checked.
            if (face.length() < 1e-3f) continue;
            // a · (b × c) is six times the signed volume of the tetrahedron from the origin to the
            // face. Over a closed surface wound counterclockwise from outside, the sum is positive
            // wherever the origin lies.
            volume += a.dot(b.clone().cross(c));
            for (Vector3 normal : normals) {
                // Every vertex normal must have length 1 within 1e-3 and lie on the same side as
                // the winding normal.
                assertEquals(name, 1, normal.length(), 1e-3f);
                assertTrue(name + " normal faces out", normal.dot(face) > 0);
            }
        }
        assertTrue(name + " encloses a volume", volume > 0);
    }

    private static HashSet<String> points(Geometry geometry, float signX) {
        HashSet<String> points = new HashSet<>();
        for (int i = 0; i < geometry.vertices.count(); i++) {
            // Positions are rounded to one decimal and compared as strings, so set equality
            // ignores order and duplicates. signX = −1 reflects them in x. Adding 0f turns −0.0
            // into 0.0, so an exact zero never prints as "-0.0".
            points.add(String.format("%.1f %.1f %.1f", geometry.vertices.getX(i) * signX + 0f,
                    geometry.vertices.getY(i) + 0f, geometry.vertices.getZ(i) + 0f));
        }
        return points;
    }

    @Test
    public void everyTypeFillsItsBoxStudsOnTopWhereExpectedAndFacesOutward() {
        ArrayList<String> types = new ArrayList<>(STUDDED);
        types.addAll(PLAIN);
        for (String type : types) {
            Piece piece = byType(type);
            Box3 box = piece.getGeometry().computeBoundingBox();
            float studs = STUDDED.contains(type) ? PieceHelper.STUD_HEIGHT : 0;
            // Boxes are centred on the origin: min is minus half the size, and max is plus half
            // the size plus any studs.
            Vector3 half = new Vector3(piece.getWidth(), piece.getHeight(), piece.getDepth()).multiply(0.5f);
            assertTrue(type + " min " + box.min, box.min.isAlmostEquals(half.clone().negate()));
            assertTrue(type + " max " + box.max, box.max.isAlmostEquals(half.clone().add(new Vector3(0, studs, 0))));
            assertOutward(type, piece.getGeometry());
        }
        // Text fits into the box, as wide or as high as it.
        for (String type : new String[]{"text", "text-board"}) {
            Piece piece = byType(type);
            Vector3 size = piece.getGeometry().computeBoundingBox().getSize();
            // Text may not exceed the box by more than 0.01 on any axis, and it must match either
            // the width or the height.
            assertTrue(type, size.x <= piece.getWidth() + 0.01f && size.y <= piece.getHeight() + 0.01f && size.z <= piece.getDepth() + 0.01f);
            assertTrue(type, Math.abs(size.x - piece.getWidth()) < 0.01f || Math.abs(size.y - piece.getHeight()) < 0.01f);
        }
    }

    @Test
    public void indentationStudsOnlyTheFlatRun() {
        for (String type : new String[]{"curved", "slope-side", "slope-corner", "slope-corner-inside", "curved-wedge-slope"}) {
            // The piece is cloned so the catalogue's own piece keeps its dimensions.
            Piece piece = byType(type).clone();
            // A height of 64 puts the flat top at y = 32, which the check below confirms before
            // indentation.
            piece.setDimension((short) 96, (short) 64, (short) 96);
            Box3 before = piece.getGeometry().computeBoundingBox();
            assertEquals(type, 32, before.max.y, 0.01f);
            ((IndentedPiece) piece).setIndentation((byte) 1);
            Geometry geometry = piece.createGeometry();
            int studVertices = 0;
            for (int i = 0; i < geometry.vertices.count(); i++) {
                // Vertices more than 0.01 above the top are stud vertices.
                if (geometry.vertices.getY(i) <= 32.01f) continue;
                studVertices++;
                // With 32-unit cells across 96 units, x ≤ −16 is the back column and z ≤ −16 the
                // left row. The outer corner slope needs both, the inside corner either, and the
                // others only the back.
                boolean back = geometry.vertices.getX(i) <= -16.01f, left = geometry.vertices.getZ(i) <= -16.01f;
                assertTrue(type + " stud over the run", type.equals("slope-corner") ? back && left
                        : type.equals("slope-corner-inside") ? back || left : back);
            }
            // At least one stud must exist, or the position check above would pass with nothing to
            // check.
            assertTrue(type, studVertices > 0);
            assertOutward(type, geometry);
        }
    }

    @Test
    public void mirroredPiecesMirrorOnXAndOthersDoNot() {
        for (String type : MIRRORED) {
            Piece piece = byType(type);
            // The mirror's id is the original's plus MAX_PIECE_ID, and looking that id up returns
            // the same instance.
            Piece mirror = helper.getMirrorPieceFor(piece);
            assertEquals(type + "-mirrored", mirror.getType());
            assertEquals(piece.getId() + PieceHelper.MAX_PIECE_ID, mirror.getId());
            assertSame(mirror, helper.getPieceById(mirror.getId()));
            // The original reflected in x must give exactly the mirror's point set.
            assertEquals(points(piece.getGeometry(), -1), points(mirror.getGeometry(), 1));
            // Unreflected, the two sets must differ, so the piece really has a left and a right
            // hand.
            assertNotEquals(type + " is one-handed", points(piece.getGeometry(), 1), points(mirror.getGeometry(), 1));
            assertOutward(type, mirror.getGeometry());
        }
        Piece brick = byType("slope-corner");
        // For a type without a mirror, the helper hands back the piece itself.
        assertSame(brick, helper.getMirrorPieceFor(brick));
    }

    @Test
    public void transformablePiecesKeepTheirScaleInTheConfigAndTileTheirUVs() {
        TransformablePiece box = (TransformablePiece) byType("transformable-box");
        // Scale changes build on each other: (2, 1, 3) followed by (1, 1, 0.5) gives (2, 1, 1.5).
        // The values are cloned first so the catalogue's config is left alone.
        ContentValues config = box.onScaleChange(box.values.clone(), new Vector3(2, 1, 3));
        config = box.onScaleChange(config, new Vector3(1, 1, 0.5f));
        assertTrue(new Vector3(2, 1, 1.5f).isAlmostEquals(box.getScale(config, new Vector3())));
        // The state is saved before loading so restoreState can later bring the width back to 64.
        box.saveState().load(config);
        // 64 × 2 = 128 wide and 64 × 1.5 = 96 deep, while the height stays 64.
        assertEquals(128, box.getWidth());
        assertEquals(96, box.getDepth());
        Geometry geometry = box.getGeometry();
        assertTrue(geometry.computeBoundingBox().getSize().isAlmostEquals(new Vector3(128, 64, 96)));
        // A tile spans two cells (64 units) by default, so the 128-wide top repeats it twice.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < geometry.vertices.count(); i++) {
            // Only vertices whose normal points up, the top face, are measured.
            if (geometry.normals.getY(i) < 0.9f) continue;
            min = Math.min(min, geometry.uvs.getX(i));
            max = Math.max(max, geometry.uvs.getX(i));
        }
        // A u span of 2 across the 128-unit top means the tile repeats twice.
        assertEquals(2, max - min, 1e-4f);
        box.restoreState();
        assertEquals(64, box.getWidth());

        // The cylinder lies along z: its caps face the front and back.
        Geometry cylinder = byType("transformable-cylinder").getGeometry();
        int caps = 0;
        // Normals within 0.01 of ±z belong to the caps.
        for (int i = 0; i < cylinder.normals.count(); i++) if (Math.abs(cylinder.normals.getZ(i)) > 0.99f) caps++;
        assertTrue(caps > 0);
    }

    @Test
    public void mergedGeometriesPackIntoAConfigThatUnpacksByGroups() {
        // Each non-indexed box has 36 vertices, which sets the group bounds 0,36 and 36,36. The
        // red box covers x 84 to 116 and the tiled one −32 to 32. Together they are 148 wide with
        // x centre 42, 32 high and 64 deep.
        Geometry red = new BoxGeometry(32, 32, 32).toNonIndexed().translate(100, 0, 0).setTag("#ff0000");
        Geometry tiled = new BoxGeometry(64, 16, 64).toNonIndexed().setTag("tilemap-3");
        Vector3 size = new Vector3(), center = new Vector3();
        ContentValues config = RawGeometryPiece.fromGeometries(new ArrayList<>(Arrays.asList(red, tiled)), size, center);
        assertTrue(size.toString(), size.isAlmostEquals(new Vector3(148, 32, 64)));
        // Centred on the box, whose centre the piece stands at.
        assertTrue(center.toString(), center.isAlmostEquals(new Vector3(42, 0, 0)));
        // fromGeometries re-centres the data by −42 in x. Shifting the tiled box the same way
        // makes it comparable with the packed copy.
        tiled.translate(-42, 0, 0);
        // Each group string reads start, count, tag.
        assertArrayEquals(new String[]{"0,36,#ff0000", "36,36,tilemap-3"}, config.getStringArray("groups"));
        // As MergeTool reads it back: a group's vertices, normals and UVs by start and count.
        Geometry unpacked = RawGeometryPiece.unpackGeometry(config.getString("geo"));
        // The range 36 to 72 holds the second group, the tiled box, in the unpacked buffers.
        assertArrayEquals(tiled.vertices.array(), unpacked.vertices.array(36, 72), 1e-4f);
        assertArrayEquals(tiled.normals.array(), unpacked.normals.array(36, 72), 1e-4f);
        assertArrayEquals(tiled.uvs.array(), unpacked.uvs.array(36, 72), 1e-4f);

        // The piece at MAX_PIECE_ID is a raw geometry piece that starts disabled. It is loaded
        // with the config here and restored at the end.
        RawGeometryPiece piece = (RawGeometryPiece) helper.getPieceById(PieceHelper.MAX_PIECE_ID);
        assertTrue(!piece.isEnabled());
        piece.saveState().load(config);
        Geometry geometry = piece.getGeometry();
        // Vertex 35 is the last of group 0 and vertex 36 the first of group 1.
        assertEquals(0, geometry.groups.get(35), 0);
        assertEquals(1, geometry.groups.get(36), 0);
        MultiMaterial material = (MultiMaterial) piece.createMaterial(0);
        // The first group's material colours begin 1, 0, 0, which matches its "#ff0000" tag.
        assertArrayEquals(new float[]{1, 0, 0, 1, 1, 1}, Arrays.copyOf(material.get(0).getColors(), 6), 1e-3f);
        // The tiled group keeps the tilemap.
        assertNotNull(((MeshMaterial) material.get(1)).getTexture());
        piece.restoreState();
    }

    @Test
    public void textureBricksShowOneTileOfTheBricksTexture() {
        TextureBrickPiece piece = (TextureBrickPiece) byType("texture-brick");
        Geometry geometry = piece.getGeometry();
        // tile is 16 texture pixels as a fraction of the bricks texture's width.
        float tile = 16f / helper.bricksTexture.getWidth(), max = 0;
        for (int i = 0; i < geometry.uvs.count(); i++) {
            assertTrue(geometry.uvs.getX(i) >= 0 && geometry.uvs.getX(i) <= tile && geometry.uvs.getY(i) >= 0 && geometry.uvs.getY(i) <= tile);
            max = Math.max(max, geometry.uvs.getX(i));
        }
        // The largest u equals one tile width, so the geometry covers the whole tile and no more.
        assertEquals(tile, max, 1e-5f);
        assertEquals(geometry.vertices.count(), geometry.uvs.count());
        MeshMaterial material = (MeshMaterial) piece.createMaterial(0xff0000);
        // The texture offset moves that tile to the piece's tile index, wrapped into [0, 1) by %
        // 1. With tile 0.0625 and index 3, for example, the offset is 0.1875.
        assertEquals(piece.getTileIndex() * tile % 1, material.getTexture().offset.x, 1e-5f);
    }

    @Test
    public void aCopiedSlopeKeepsItsBevelsAndACharacterOfAnotherNameTakesTheModelsSkin() {
        // Cloned so that setBevelEnd leaves the catalogue's slope unchanged.
        SlopePiece slope = (SlopePiece) byType("slope").clone();
        slope.setBevelEnd(false);
        // A further copy must carry the changed bevel, seen through an equal name.
        assertEquals(slope.getName(), slope.clone().getName());

        // A name that isn't a model's falls back to the character model and its skin.
        Piece hero = byType("character").clone();
        // "hero" names no model, yet the material must still come with a texture bitmap.
        hero.setFilename("hero");
        assertNotNull(((MeshMaterial) hero.createMaterial(0xff0000)).getTexture().getBitmap());
    }
}
