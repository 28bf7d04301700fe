/*
 * One PieceAdapter serves two levels: group -1 is the top level of group covers, and a selected
 * group lists its pieces plus a back row whose item is null. Clicks switch the level in place, and
 * only choosing a real piece closes the menu and updates the activity. reset and setNeedsUpdate
 * let the activity return the menu to the top level or have it filtered again before the next
 * show.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.GridView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceAdapter;

/**
 * The piece picker. Tapping a group cover opens its group, the back row closes it, and tapping a
 * piece makes it the current piece.
 */
public class PieceMenu extends ContentDialog {
    private final MainActivity mainActivity;
    private PieceAdapter adapter;
    private boolean needsUpdate = false;

    public PieceMenu(MainActivity activity) {
        super(activity, R.layout.piece_menu);
        this.mainActivity = activity;
    }

    @Override
    public void create() {
        // The adapter exists only after the first create; until then reset and show leave it
        // alone.
        adapter = new PieceAdapter(mainActivity, mainActivity.getPieceHelper().getPieces());
        adapter.setSelectedItem(mainActivity.getCurrentPiece());

        GridView gridView = findViewById(R.id.GridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            Piece piece = adapter.getItem(position);
            // A null item is the back row, which returns to the top level.
            if (piece == null) {
                adapter.setSelectedGroup(-1);
                adapter.notifyDataSetChanged();
            } else if (adapter.getSelectedGroup() == -1 && piece.isGroupCover()) {
                adapter.setSelectedGroup(piece.getGroup());
                adapter.notifyDataSetChanged();
            } else {
                adapter.setSelectedItem(piece);
                mainActivity.setCurrentPiece(piece);
                mainActivity.updateCurrentPiece(true);
                dismiss();
            }
        });
        created = true;
    }

    /**
     * Back to the top level, with the current piece selected.
     */
    public void reset() {
        if (adapter == null) return;
        adapter.setSelectedGroup(-1);
        adapter.setSelectedItem(mainActivity.getCurrentPiece());
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for the list to be filtered again on the next show, e.g. after a purchase unlocks pieces.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    @Override
    public void show() {
        if (needsUpdate && adapter != null) {
            adapter.filterData();
            adapter.notifyDataSetChanged();
        }
        needsUpdate = false;
        super.show();
    }
}
