/*
 * Makes a studded box whose faces each map one whole 16-pixel tile of the shared bricks texture;
 * createMaterial then shifts a cloned texture to tileIndex, so the geometry is the same for every
 * tile and only the material differs. copy carries the tile and transparency over from another
 * piece.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A brick textured with one tile of the bricks texture, optionally transparent: each face shows
 * the whole 16 px tile, which the material (or the instanced sub-mesh) offsets to tileIndex.
 */
public class TextureBrickPiece extends Piece {
    /**
     * Index of the tile in the bricks texture, turned into a UV offset by
     * PieceHelper.getTileOffset.
     */
    private int tileIndex;
    private boolean transparent;

    public TextureBrickPiece(PieceHelper helper) {
        super(helper);
    }

    public int getTileIndex() {
        return tileIndex;
    }

    public void setTileIndex(int tileIndex) {
        this.tileIndex = tileIndex;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public Geometry createGeometry() {
        Geometry geometry = new BoxGeometry(width, height, depth);
        geometry.uvs.clear();
        // Studs are added first, so the box UVs built next are made over the studded geometry.
        PieceShapes.studs(helper, geometry, width, depth, 0, 0, height / 2f);
        // The tile's size as a fraction of the texture: a 256 x 128 texture gives (0.0625, 0.125).
        Vector2 tile = new Vector2(16f / helper.bricksTexture.getWidth(), 16f / helper.bricksTexture.getHeight());
        PieceShapes.boxUVs(geometry, new Vector3(-width / 2f, height / 2f, -depth / 2f),
                new Vector3(width / tile.x, height / tile.y, depth / tile.y), tile);
        return geometry;
    }

    /**
     * The shared bricks texture, offset to the tile; the colour stays white so the tile shows as
     * drawn, as on the instanced mesh.
     */
    @Override
    public Material createMaterial(int... colors) {
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(0xffffff);
        // Cloned so writing the offset into texture.offset leaves the shared helper.bricksTexture
        // unshifted for other pieces.
        Texture texture = helper.bricksTexture.clone();
        PieceHelper.getTileOffset(helper.bricksTexture, tileIndex, texture.offset);
        material.setTexture(texture);
        material.setSpecularColor(0x303030);
        material.setTransparent(transparent);
        return material;
    }

    @Override
    public boolean isUseInstancedMesh() {
        return helper.isUseInstancedMesh();
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // The casts need source to be a TextureBrickPiece; any other piece throws
        // ClassCastException.
        tileIndex = ((TextureBrickPiece) source).tileIndex;
        transparent = ((TextureBrickPiece) source).transparent;
        return this;
    }
}
