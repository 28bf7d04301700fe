/*
 * Feeds a GridView with square image cells. getView reuses a recycled ImageView or makes a new
 * one, loads the item's bitmap from the folder or the assets, and fills its background with the
 * selected colour or the plain one. The constructor used decides the source, because loadBitmap
 * reads from dir whenever dir is set. Changing the selection or the background asks the grid to
 * rebind its cells.
 */
package com.pelmerio.drawbricks.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A grid of images. Items are either ids of PNG assets in an asset folder ("<dir><id>.png") or
 * names of image files in a folder. The selected cell is framed.
 */
public class ImageAdapter extends BaseAdapter {
    private static final int CELL_SIZE = 128;
    /**
     * Padding on every side, so the cell background shows as a frame of this width around the
     * image.
     */
    private static final int FRAME_WIDTH = 4;
    private static final int SELECTED_COLOR = 0xFFFFC107;

    private final Context context;
    /**
     * With the folder constructor this is the caller's own list, not a copy, so changes on either
     * side affect the grid.
     */
    private final ArrayList<String> items;
    private final String assetDir;
    private final File dir;
    private int backgroundColor = 0;
    /**
     * -1 means no cell is framed.
     */
    private int selectedPosition = -1;

    public ImageAdapter(Context context, String[] ids, String assetDir) {
        this.context = context;
        this.items = new ArrayList<>(Arrays.asList(ids));
        this.assetDir = assetDir;
        this.dir = null;
    }

    public ImageAdapter(Context context, ArrayList<String> filenames, File dir) {
        this.context = context;
        this.items = filenames;
        this.assetDir = null;
        this.dir = dir;
    }

    public void addItem(String item) {
        // Appends to the end without notifying the grid.
        items.add(item);
    }

    public int getItemPosition(String item) {
        // Returns -1 when the item is absent, which setSelectedPosition treats as no selection.
        return items.indexOf(item);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            imageView.setLayoutParams(new GridView.LayoutParams(CELL_SIZE, CELL_SIZE));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(FRAME_WIDTH, FRAME_WIDTH, FRAME_WIDTH, FRAME_WIDTH);
        }
        // The bitmap is decoded again every time a cell is bound.
        imageView.setImageBitmap(loadBitmap(getItem(position)));
        imageView.setBackgroundColor(position == selectedPosition ? SELECTED_COLOR : backgroundColor);
        return imageView;
    }

    private Bitmap loadBitmap(String item) {
        if (dir != null) {
            // In folder mode the item is a file name; decodeFile returns null for a file it can't
            // read, which leaves the cell blank.
            return BitmapFactory.decodeFile(new File(dir, item).getPath());
        }
        // assetDir is joined directly as a prefix, so it needs its own trailing slash; for
        // example, "icons/" and "car" give icons/car.png.
        return ImageUtils.getBitmapFromAsset(context, assetDir + item + ".png");
    }
}
