/*
 * Feeds a piece picker, showing only enabled, unlocked pieces and filtering them by group. At the
 * top level (selectedGroup -1) it lists ungrouped pieces plus one cover per group. Inside a group,
 * a null entry at index 0 is drawn as a back button, followed by that group's pieces. filteredData
 * is rebuilt only by filterData, which setSelectedGroup calls.
 */
package com.pelmerio.drawbricks.piece;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.billing.BillingConstants;

import java.util.ArrayList;

public class PieceAdapter extends BaseAdapter {

    private final ArrayList<Piece> filteredData = new ArrayList<>();
    private final LayoutInflater inflater;
    private final MainActivity activity;
    private final ArrayList<Piece> data;
    private Piece selectedItem;
    private int selectedGroup;

    public PieceAdapter(MainActivity activity, ArrayList<Piece> data) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.data = data;
        // Going through setSelectedGroup builds the initial top-level list.
        this.setSelectedGroup(-1);
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.piece_list_item, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Piece piece = filteredData.get(index);

        // Recycled views may carry state from another row, so visibility and image are reset
        // before the row is filled.
        holder.container.setVisibility(View.VISIBLE);
        holder.backButton.setVisibility(View.GONE);
        holder.imageView.setImageBitmap(null);

        if (piece != null) {
            if (selectedGroup == -1 && piece.isGroupCover()) {
                holder.groupButton.setVisibility(View.VISIBLE);
            } else {
                holder.groupButton.setVisibility(View.GONE);
            }

            if (selectedItem != null) {
                // Selection is compared by piece id, not by reference.
                boolean selected = piece.getId() == selectedItem.getId();
                holder.container.setSelected(selected);
            }

            holder.imageView.setImageBitmap(piece.getImage());
        } else {
            // A null entry is the back placeholder added by filterData.
            holder.container.setVisibility(View.GONE);
            holder.backButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public Piece getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Piece selectedItem) {
        this.selectedItem = selectedItem;
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Piece getItem(int index) {
        return filteredData.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids change whenever filterData reorders the list.
        return index;
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public void setSelectedGroup(int group) {
        selectedGroup = group;
        filterData();
    }

    private boolean checkIfPieceIsUnlocked(Piece piece) {
        // A piece is locked when it belongs to premium pack 1, by pack id or by being listed in
        // premiumPack1List, and that pack has not been bought; all other pieces are unlocked.
        String premiumPackID = piece.getPremiumPackID();
        if (premiumPackID != null && premiumPackID.equals("premium_pack_1")) {
            return activity.billingProvider.isPremiumPack1Purchased();
        } else if (BillingConstants.premiumPack1List.contains((int) piece.getId())) {
            return activity.billingProvider.isPremiumPack1Purchased();
        }
        return true;
    }

    public void filterData() {
        // For example, with selectedGroup 3 the list starts with null and then holds only group
        // 3's pieces. With -1 it holds each ungrouped piece and each group's cover, in data order.
        filteredData.clear();

        if (selectedGroup != -1) {
            filteredData.add(null);
        }

        for (Piece piece : data) {
            if (!piece.isEnabled() ||
                    !checkIfPieceIsUnlocked(piece)
            ) continue;

            short group = piece.getGroup();

            if (selectedGroup == -1 && group != -1 && !piece.isGroupCover()) continue;
            if (selectedGroup != -1 && group != selectedGroup) continue;

            filteredData.add(piece);
        }
    }

    private static class ViewHolder {
        private final ImageView backButton;
        private final ImageView groupButton;
        private final FrameLayout container;
        private final ImageView imageView;

        private ViewHolder(View view) {
            this.backButton = view.findViewById(R.id.IVBackButton);
            this.groupButton = view.findViewById(R.id.IVGroupButton);
            this.container = view.findViewById(R.id.FLContainer);
            this.imageView = view.findViewById(R.id.ImageView);
        }
    }
}
