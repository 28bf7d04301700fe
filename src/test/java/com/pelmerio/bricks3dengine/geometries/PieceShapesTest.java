/*
 * Builds two pieces at size 64 on every axis under Robolectric and checks that their geometry's
 * bounding box reaches the expected half size. PieceHelper is created from the application
 * context, and box sets the dimension before createGeometry so the geometry is built at that size.
 */
package com.pelmerio.bricks3dengine.geometries;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.drawbricks.piece.BallSoccerPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.SlopeWedgePiece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieceShapesTest {

    private static Box3 box(Piece piece) {
        piece.setDimension((short) 64, (short) 64, (short) 64);
        return piece.createGeometry().computeBoundingBox();
    }

    @Test
    public void piecesBuiltOnTheseGeometriesFillTheirSize() {
        PieceHelper helper = new PieceHelper(RuntimeEnvironment.getApplication());
        // The soccer ball's seams are tubes of radius 0.5 lying (about) on the ball's surface.
        Box3 ball = box(new BallSoccerPiece(helper));
        // Half of 64 is 32, and the seam tubes add their 0.5 radius on each side, giving 32.5.
        assertEquals(-32.5f, ball.min.x, 1e-2f);
        assertEquals(32.5f, ball.max.y, 1e-2f);
        // The wedge is the convex hull of two slopes.
        Box3 wedge = box(new SlopeWedgePiece(helper));
        // The wedge must reach exactly the half size of 32 along z and x.
        assertEquals(-32, wedge.min.z, 1e-3f);
        assertEquals(32, wedge.max.x, 1e-3f);
    }
}
