/*
 * Parses a JSON array of buildings once, filters them by category into filteredBuildings, and
 * serves one image cell per filtered building. filter rebuilds the filtered list, empties the
 * cached cells and resets the selection, so positions always refer to the current filter. getView
 * either reuses a cached ImageView by position or builds a new one and starts a FileImageLoadTask
 * on the building's file.
 */
package com.pelmerio.drawbricks.building;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.file.FileImageLoadTask;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The catalogue grid: one image per building of the selected category ("all" shows every one).
 * Each cell shows the image stored in the building's file. Cells are built anew on each refresh
 * unless setClearViews(false) keeps the ones already built.
 */
public class BuildingAdapter extends BaseAdapter {
    /**
     * Cell width and height in pixels, passed to GridView.LayoutParams.
     */
    private static final int CELL_SIZE = 144;

    private final BuildingsActivity activity;
    private final ArrayList<Building> buildings = new ArrayList<>();
    private final ArrayList<Building> filteredBuildings = new ArrayList<>();
    /**
     * Cells cached by position. The cache is read only when clearViews is false, but every newly
     * built cell is stored in it.
     */
    private final SparseArray<ImageView> views = new SparseArray<>();
    private String selectedCategory = "all";
    /**
     * filter sets -1 only when nothing is left after filtering.
     */
    private int selectedPosition = -1;
    private boolean clearViews = true;

    public BuildingAdapter(BuildingsActivity activity, JSONArray jsonArray) {
        this.activity = activity;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // A malformed entry is logged and skipped, so the list may be shorter than the
                // array, and positions need not match array indices.
                buildings.add(new Building(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        filter();
    }

    private void filter() {
        filteredBuildings.clear();
        for (Building building : buildings) {
            // The literal "all" matches every building, including one whose category is null.
            if (selectedCategory.equals("all") || selectedCategory.equals(building.getCategory())) {
                filteredBuildings.add(building);
            }
        }
        // Cached cells belong to the old positions, so they are dropped along with the old list.
        views.clear();
        selectedPosition = filteredBuildings.isEmpty() ? -1 : 0;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Shows only that category and selects its first building.
     */
    public void setSelectedCategory(String category) {
        selectedCategory = category;
        filter();
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * The value isn't range-checked. getSelectedItem throws for a position at or past the filtered
     * count.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public Building getSelectedItem() {
        return selectedPosition >= 0 ? filteredBuildings.get(selectedPosition) : null;
    }

    public void setClearViews(boolean clearViews) {
        this.clearViews = clearViews;
    }

    @Override
    public int getCount() {
        return filteredBuildings.size();
    }

    @Override
    public Building getItem(int position) {
        return filteredBuildings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With clearViews true, every call builds and loads a new cell. convertView is never used.
        ImageView imageView = clearViews ? null : views.get(position);
        if (imageView == null) {
            imageView = new ImageView(activity);
            imageView.setLayoutParams(new GridView.LayoutParams(CELL_SIZE, CELL_SIZE));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            new FileImageLoadTask(imageView).load(getItem(position).getFilename());
            views.put(position, imageView);
        }
        // Selection is refreshed on every call, whether the cell is cached or new. The selected
        // cell is opaque and the rest are drawn at 60% opacity.
        imageView.setSelected(position == selectedPosition);
        imageView.setAlpha(position == selectedPosition ? 1f : 0.6f);
        return imageView;
    }
}
