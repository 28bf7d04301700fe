/*
 * Sticks the chosen sticker on tapped pieces at the hit point and face normal. Each time the tool
 * becomes active it opens a grid dialog of the available stickers with the current one selected.
 * Tapping an item sets stickerId and closes the dialog; closing it any other way keeps the
 * previous choice.
 */
package com.pelmerio.drawbricks.tool;

import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.StickerPiece;
import com.pelmerio.drawbricks.widget.ImageAdapter;

/**
 * Puts the current sticker on the tapped face. Choosing the tool opens the sticker grid, where a
 * tap picks the current sticker.
 */
public class StickerTool extends Tool {
    /**
     * Used until one is picked in the dialog, and kept across activations.
     */
    private String stickerId = "default";

    public StickerTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // onChange reaches every tool, so the dialog opens only when this tool becomes the active
        // one.
        if (newTool != this) return;
        ContentDialog dialog = new ContentDialog(activity, R.layout.sticker_piece_dialog);
        ImageAdapter adapter = new ImageAdapter(activity, DecalUtils.getStickers(activity), StickerPiece.IMAGE_DIR);
        adapter.setSelectedPosition(adapter.getItemPosition(stickerId));
        GridView gridView = dialog.findViewById(R.id.GridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            stickerId = adapter.getItem(position);
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;
        DecalUtils.stick((PieceView) hit.object.getTag(), stickerId, hit.point, hit.normal);
        activity.historyManager.save(R.string.sticker_tool_title);
        activity.render();
    }
}
