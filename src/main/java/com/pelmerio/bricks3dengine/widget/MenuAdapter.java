/*
 * Adapts a fixed array of MenuItem entries to a list. getCount and getItem read the array
 * directly, and getView fills a one-line text row with the item's text. The array is stored as
 * given, not copied, so later changes to its slots show on the next redraw.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter showing one text row per MenuItem, e.g. for a ListPopupWindow.
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final MenuItem[] items;

    public MenuAdapter(Context context, MenuItem[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public MenuItem getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id stays tied to an item only while the array order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one; otherwise it inflates the platform's
        // one-line layout, whose root is a TextView, without attaching it to parent, since the
        // list adds the row itself.
        TextView view = (TextView) (convertView != null ? convertView :
                LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
        view.setText(items[position].text);
        return view;
    }

    public static class MenuItem {
        public final String text;

        public MenuItem(String text) {
            this.text = text;
        }
    }
}
