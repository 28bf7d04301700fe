/*
 * Walks the piece catalogue once per piece type and checks that each can be picked, placed on the
 * grid, drawn at its size and undone. Premium pack 1 is bought first so that its pieces are
 * enabled as well. A brick placed at (-6, -6) before the loop keeps one piece on the scene. Every
 * placement at (0, 0) therefore makes two pieces, and every undo brings the count back to one.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PieceTypesJobTest {

    /**
     * Each piece type of the catalogue is chosen in the piece menu, placed on the grid with the
     * pencil, shown by its own mesh or an instanced sub-mesh at its size, then undone (back to
     * a first brick placed aside).
     */
    @Test
    public void everyPieceTypeCanBeChosenAndPlaced() {
        AppDriver app = AppDriver.launch();
        // Premium pack 1's pieces are in the menu once it is bought.
        app.purchase("premium_pack_1", false);
        app.tapGrid(-6, -6);
        HashSet<String> types = new HashSet<>();
        // Iterates over an array copy, so changes to the helper's list during the loop cannot
        // disturb the iteration.
        for (Piece piece : app.activity.getPieceHelper().getPieces().toArray(new Piece[0])) {
            // Skips disabled pieces and any piece whose type has already been tested; HashSet.add
            // returns false for a type it has seen.
            if (!piece.isEnabled() || !types.add(piece.getType())) continue;
            String name = piece.getName();
            app.pickPiece(piece);
            // The piece name is the message of each assertion, so a failure names the piece.
            assertSame(name, piece, app.activity.getCurrentPiece());
            app.tapGrid(0, 0);
            assertEquals(name, 2, app.pieces().size());
            // Index 1 is the new piece, placed after the brick set aside.
            PieceView view = app.pieces().get(1);
            assertSame(name, piece, view.piece);
            // A view either has its own mesh with vertices in its geometry, or sits in an
            // instanced mesh with a sub-mesh id of 0 or more.
            if (view.viewMesh != null) {
                assertNotNull(name, view.viewMesh.getParent());
                assertTrue(name, view.viewMesh.getGeometry().vertices.count() > 0);
            } else {
                assertTrue(name, view.instancedMesh.getParent() != null && view.subMeshId >= 0);
            }
            // Its size is the piece's, with the view's config for a configurable piece.
            ConfigurablePiece configurable = piece instanceof ConfigurablePiece ? (ConfigurablePiece) piece : null;
            // Overwrites the shared piece's state with this view's "config" attribute so the size
            // getters match this view; the piece's state is restored afterwards so later types see
            // it unchanged.
            if (configurable != null) configurable.saveState().load((ContentValues) view.getAttribute("config"));
            assertEquals(name, piece.getWidth(), view.width);
            assertEquals(name, piece.getHeight(), view.height);
            assertEquals(name, piece.getDepth(), view.depth);
            if (configurable != null) configurable.restoreState();
            // It stands on the grid.
            Box3 box = view.computeBoundingBox();
            // The bounding box must start at y 0, to within 0.01.
            assertEquals(name, 0, box.min.y, 0.01f);
            app.menu(R.id.BTUndo);
            assertEquals(name, 1, app.pieces().size());
        }
        // More than 40 distinct types must have been tested, so a loop that skips nearly
        // everything fails.
        assertTrue(types.size() > 40);
    }
}
