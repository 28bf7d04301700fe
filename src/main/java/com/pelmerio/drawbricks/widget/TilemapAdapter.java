/*
 * Feeds a GridView one cell per tilemap index, each an ImageView showing a 16 x 16 tile cut from a
 * tilemap bitmap loaded once from assets. Both the item and its id are the position itself, so a
 * click's position is the tile index. setSelectedPosition records the one framed cell and calls
 * notifyDataSetChanged so the grid rebuilds its views with the new backgrounds.
 */
package com.pelmerio.drawbricks.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceHelper;

/**
 * The tiles of the pieces' tilemap, in index order. Position 0 stands for no texture and shows
 * an empty cell. The selected cell is framed.
 */
public class TilemapAdapter extends BaseAdapter {
    /**
     * With 4 pixels of padding on every side, each 16 pixel tile is stretched to 88 x 88 inside a
     * 96 pixel cell.
     */
    private static final int CELL_SIZE = 96;
    private static final int TILE_SIZE = 16;
    private static final int SELECTED_COLOR = 0xFFFFC107;

    private final MainActivity activity;
    private final Bitmap tilemap;
    /**
     * -1 matches no position, so no cell is framed until one is selected.
     */
    private int selectedPosition = -1;

    public TilemapAdapter(MainActivity activity) {
        this.activity = activity;
        this.tilemap = ImageUtils.getBitmapFromAsset(activity, "textures/tilemap.png");
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return PieceHelper.TILEMAP_ITEM_COUNT;
    }

    @Override
    public Integer getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Recycled ImageViews keep their size, scale type and padding, but the image and
        // background are set again below because they still show an earlier cell.
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new GridView.LayoutParams(CELL_SIZE, CELL_SIZE));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setPadding(4, 4, 4, 4);
        }

        Bitmap tile = null;
        // Position 0, or a tilemap that failed to load, leaves the image null, which clears any
        // tile a recycled view still shows.
        if (position > 0 && tilemap != null) {
            Vector2 offset = new Vector2();
            // Fills offset with the top left pixel of this index's tile, worked out from the piece
            // helper's tilemap texture.
            PieceHelper.getTileOffset(activity.getPieceHelper().tilemapTexture, position, false, offset);
            // The offset must leave a whole 16 x 16 square inside the tilemap, or createBitmap
            // throws IllegalArgumentException.
            tile = Bitmap.createBitmap(tilemap, (int) offset.x, (int) offset.y, TILE_SIZE, TILE_SIZE);
        }
        imageView.setImageBitmap(tile);
        // Colour 0 is fully transparent, which removes the frame from cells that are no longer
        // selected.
        imageView.setBackgroundColor(position == selectedPosition ? SELECTED_COLOR : 0);
        return imageView;
    }
}
