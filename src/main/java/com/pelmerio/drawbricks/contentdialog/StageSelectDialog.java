/*
 * Lists stages from a raw JSON resource three per page, with previous and next buttons to move
 * between pages. Each stage tile is inflated once and then cached by stage id, so returning to a
 * page reuses its views and the thumbnails already loaded. Tapping a tile passes the stage id to
 * onConfirmListener and closes the dialog. create must read the array and count the pages before
 * the first loadPage, because loadPage relies on both.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.file.FileImageLoadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StageSelectDialog extends ContentDialog {

    /**
     * Maps stage id to its inflated tile for the life of the dialog.
     */
    private final ArrayAssoc<View> cachedViews = new ArrayAssoc<>();
    private JSONArray stagesJSONArray;

    private int numPages;
    /**
     * This is the zero-based page number, and each page covers entries index*3 up to index*3+3.
     */
    private int index = 0;

    public StageSelectDialog(AppCompatActivity activity) {
        super(activity, R.layout.stage_select_dialog);
    }

    private void loadPage() {
        LinearLayout linearLayoutList = findViewById(R.id.LLContentList);
        // Clearing the list detaches the cached views, so they can be added again, since an
        // Android view can have only one parent.
        linearLayoutList.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(activity);

        int start = index * 3;
        // With 7 stages there are 3 pages, and page 2 gives start 6 and end min(9, 7) = 7, so only
        // one tile is shown.
        int end = Math.min(index * 3 + 3, stagesJSONArray.length());

        for (int i = start; i < end; i++) {
            try {
                JSONObject stageJSON = stagesJSONArray.getJSONObject(i);
                String stageId = stageJSON.getString("id");

                if (cachedViews.containsKey(stageId)) {
                    linearLayoutList.addView(cachedViews.get(stageId));
                } else {
                    View view = inflater.inflate(R.layout.stage_list_item, linearLayoutList, false);
                    ImageView imageView = view.findViewById(R.id.ImageView);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setBackgroundColor(Color.WHITE);
                    imageView.setImageResource(R.drawable.unknown);

                    // The placeholder image stays until the thumbnail loaded from
                    // "stages/<id>.brk" replaces it.
                    new FileImageLoadTask(imageView).load("stages/" + stageId + ".brk");

                    view.setClickable(true);
                    view.setFocusable(true);

                    view.setOnClickListener(view2 -> {
                        onConfirmListener.onConfirm(stageId);
                        dismiss();
                    });

                    cachedViews.put(stageId, view);
                    linearLayoutList.addView(view);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        View buttonPrevious = findViewById(R.id.BTPrevious);
        View buttonNext = findViewById(R.id.BTNext);

        // Previous is enabled only after the first page, and next is enabled only before the last.
        // With no stages, numPages is 0, so both are disabled.
        AppUtils.setButtonEnabled(buttonPrevious, index > 0);
        AppUtils.setButtonEnabled(buttonNext, index < numPages - 1);
    }

    @Override
    public void create() {
        stagesJSONArray = FileUtils.readJSONArrayFile(activity, R.raw.stages);
        numPages = Mathf.ceil(stagesJSONArray.length() / 3f);

        loadPage();

        findViewById(R.id.BTPrevious).setOnClickListener(v -> {
            // The index is stepped, then clamped to the valid page range before the page is
            // rebuilt.
            index = Mathf.clamp(--index, 0, numPages - 1);
            loadPage();
        });

        findViewById(R.id.BTNext).setOnClickListener(v -> {
            index = Mathf.clamp(++index, 0, numPages - 1);
            loadPage();
        });
    }
}
