/*
 * Builds the list in create from HistoryManager's title ids, reversed so that the newest entry is
 * on top, with "> " marking the current index.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.HistoryManager;

import java.util.ArrayList;

/**
 * Lists the undo history, newest first; tapping an entry returns the scene to it.
 */
public class HistoryDialog extends ContentDialog {
    private final MainActivity mainActivity;

    public HistoryDialog(MainActivity activity) {
        super(activity, R.layout.history_dialog);
        this.mainActivity = activity;
    }

    @Override
    public void create() {
        HistoryManager historyManager = mainActivity.historyManager;
        int[] titles = historyManager.getTitleResIds();
        ArrayList<String> items = new ArrayList<>();
        for (int i = titles.length - 1; i >= 0; i--) {
            // Three titles with index 1 give rows for entries 2, 1 (marked) and 0, in that order.
            items.add((i == historyManager.getIndex() ? "> " : "") + mainActivity.getString(titles[i]));
        }

        ListView listView = findViewById(R.id.ListView);
        listView.setAdapter(new ArrayAdapter<>(mainActivity, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Rows are reversed, so row position maps back to index length − 1 − position; titles
            // is read once in create, so the rows show the history as it was then.
            historyManager.go(titles.length - 1 - position);
            dismiss();
        });
        created = true;
    }
}
