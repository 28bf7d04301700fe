/*
 * Builds a chess board model whose geometry also holds all 32 starting pieces. On the first
 * getGeometry call the six piece meshes are loaded, cloned onto the two back rows at each end of
 * the board and merged in. The loaded meshes are then kept, aligned to the origin, for
 * getPieceGeometries, which returns null until then.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

public class ChessBoardPiece extends ModelPiece {
    private Geometry[] pieceGeometries = null;

    public ChessBoardPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        Geometry geometry = super.getGeometry();
        // pieceGeometries is only set inside createPiecesGeometry, so the pieces are merged in
        // once; the board part gets skin index -1 while every piece gets 0.
        if (pieceGeometries == null) {
            geometry.setSkinIndices(-1);
            geometry.merge(createPiecesGeometry());
        }
        return geometry;
    }

    private Geometry createPiecesGeometry() {
        Marker marker = getMarkerByName("Square");
        Vector3 squareCenter = marker.getCenter();
        float squareSize = marker.getSize();
        pieceGeometries = new Geometry[]{
                OBJLoader.load(helper.context, "minigames/chess/pawn.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/knight.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/bishop.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/rook.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/queen.obj").getGeometry(),
                OBJLoader.load(helper.context, "minigames/chess/king.obj").getGeometry()
        };
        Geometry piecesGeometry = new Geometry();
        int col, row, team, type;
        Vector3 offset = new Vector3();
        // Only squares 0-15 and 48-63 get pieces; e.g. i=57 gives col 1, row 7, team 0 and type 2,
        // a knight one square along x and seven squares along z from the Square marker's center.
        for (int i = 0; i < 64; i++) {
            if (i < 16 || i > 47) {
                col = i % 8;
                row = Mathf.floor(i / 8f);
                team = i < 16 ? 1 : 0;
                type = i == 0 || i == 7 || i == 56 || i == 63 ? 4 :
                        i == 1 || i == 6 || i == 57 || i == 62 ? 2 :
                                i == 2 || i == 5 || i == 58 || i == 61 ? 3 :
                                        i == 3 || i == 59 ? 5 :
                                                i == 4 || i == 60 ? 6 : 1;
                offset.set(squareCenter.x + col * squareSize, squareCenter.y, squareCenter.z + row * squareSize);
                // Types 1-6 index the array in load order (pawn, knight, bishop, rook, queen,
                // king), and the clone keeps the per-square alignment off the shared template.
                Geometry geometry = pieceGeometries[type - 1].clone();
                geometry.setSkinIndices(0);
                // Team 0 (squares 48-63) goes into group 1 and team 1 into group 0.
                geometry.setGroups(team == 0 ? 1 : 0);
                piecesGeometry.merge(geometry.alignTo(offset, null, Geometry.AlignMode.POSITIVE, null));
            }
        }
        for (Geometry geometry : pieceGeometries) {
            geometry.alignTo(Vector3.zero, null, Geometry.AlignMode.POSITIVE, null);
        }
        this.cachedGeometry.setBones(new Bone());
        return piecesGeometry;
    }

    public Geometry[] getPieceGeometries() {
        return pieceGeometries;
    }

}
