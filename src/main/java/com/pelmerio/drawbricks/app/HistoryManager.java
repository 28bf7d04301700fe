/*
 * Keeps a list of snapshot entries and an index to the one matching the scene on screen, or -1
 * when the list is empty. save drops every entry past the index, appends, and moves the index to
 * the end. undo, redo and go move the index and rebuild the scene from that entry by clearing and
 * reopening it. Every public method synchronizes on the manager, so a save from a worker thread
 * and a step from the UI don't interleave.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.drawbricks.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Undo and redo. Each save stores a snapshot of the scene (the file JSON, marked "__history__")
 * under a title; undo and redo reopen the previous or next snapshot. The first entry is the scene
 * the history starts from (the empty scene, a file as opened, generated terrain), the one the
 * first action is undone back to.
 */
public class HistoryManager {
    private final MainActivity activity;
    private final ArrayList<Entry> entries = new ArrayList<>();
    private int index = -1;

    public HistoryManager(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Records the current scene. Entries after the current one are dropped.
     */
    public synchronized void save(int titleResId) {
        JSONObject json = activity.fileManager.generateJSONObject(false);
        // When no JSON can be generated, nothing is recorded and the index stays.
        if (json == null) return;
        try {
            // If the marker can't be put, the snapshot is still stored without it.
            json.put("__history__", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: 5 entries with index 2 drops entries 4 and 3, and the new one becomes index 3.
        while (entries.size() > index + 1) {
            entries.remove(entries.size() - 1);
        }
        entries.add(new Entry(titleResId, json));
        index = entries.size() - 1;
    }

    public synchronized void undo() {
        // canUndo needs index above 0, so the starting entry is never undone past.
        if (canUndo()) restore(index - 1);
    }

    public synchronized void redo() {
        if (canRedo()) restore(index + 1);
    }

    /**
     * Reopens the snapshot at position, as listed by getTitleResIds.
     */
    public synchronized void go(int position) {
        // Out-of-range positions and the current one do nothing.
        if (position >= 0 && position < entries.size() && position != index) restore(position);
    }

    /**
     * The title of each snapshot, oldest first.
     */
    public synchronized int[] getTitleResIds() {
        int[] titles = new int[entries.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = entries.get(i).titleResId;
        }
        return titles;
    }

    public synchronized int getIndex() {
        return index;
    }

    public synchronized boolean canUndo() {
        return index > 0;
    }

    public synchronized boolean canRedo() {
        return index < entries.size() - 1;
    }

    public synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    public synchronized void clear() {
        entries.clear();
        index = -1;
    }

    /**
     * Replaces the scene with the snapshot at position, keeping the history.
     */
    private void restore(int position) {
        // The index moves first. restore never saves, so every entry is kept for later redo or go.
        index = position;
        // The scene is emptied first, so the snapshot replaces the current pieces and is not added
        // to them.
        activity.clear(false);
        activity.fileManager.open(entries.get(position).json);
        activity.render();
    }

    private static class Entry {
        final int titleResId;
        final JSONObject json;

        Entry(int titleResId, JSONObject json) {
            this.titleResId = titleResId;
            this.json = json;
        }
    }
}
