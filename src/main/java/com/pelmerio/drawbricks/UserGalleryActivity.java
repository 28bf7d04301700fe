/*
 * Lists the saved files in the gallery folder and hands the one the user taps back to the caller.
 * onCreate reads the folder once into files, newest first. The adapter builds each row the first
 * time it is asked for it, through createRow, and keeps it by position in rows. A tap puts that
 * file's path and its vehicle flag on a result intent that carries the caller's own action, then
 * closes the screen.
 */
package com.pelmerio.drawbricks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.drawbricks.file.FileImageLoadTask;
import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the user's saved files, newest first, each with its image, name, date and what it holds.
 * Picking one returns its path as "filename" and whether it is a vehicle as "is_vehicle", under
 * the action the caller gave ("open_file" or "append_file").
 */
public class UserGalleryActivity extends BaseActivity {
    /**
     * Filled once in onCreate and never changed afterwards. The adapter, rows and the click
     * listener all index it by list position, so it must keep its sorted order.
     */
    private final ArrayList<FileInfo> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File[] galleryFiles = FileManager.getGalleryDir(this).listFiles(
                (dir, name) -> name.endsWith(FileInfo.FILE_EXT));
        // File.listFiles returns null when the folder is missing or can't be read, and the list
        // then stays empty.
        if (galleryFiles != null) {
            // Comparing b to a sorts by modification time, descending: files saved at 100 and 200
            // list as 200 first.
            Arrays.sort(galleryFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : galleryFiles) {
                files.add(new FileInfo(file, false));
            }
        }

        ListView listView = new ListView(this);
        // Sized to the file count at this point. Since files never grows, every adapter position
        // has a slot.
        View[] rows = new View[files.size()];
        // The layout id 0 is never inflated, because getView is overridden and builds rows itself.
        listView.setAdapter(new ArrayAdapter<FileInfo>(this, 0, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is built once, so each file's image is read once.
                if (rows[position] == null) rows[position] = createRow(files.get(position), parent);
                // convertView is ignored, so a cached row is always returned in place of a
                // recycled one.
                return rows[position];
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            FileInfo fileInfo = files.get(position);
            // The result carries the same action the caller launched with, so the caller can tell
            // an open from an append.
            Intent result = new Intent(getIntent().getAction());
            result.putExtra("filename", fileInfo.path);
            // Writing the constant first makes a null type read as false.
            result.putExtra("is_vehicle", "vehicle".equals(fileInfo.type));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
        setContentView(listView);
    }

    /**
     * A row showing the file's image, then its name over its date, piece count and vehicle class
     * or terrain, since files named by the time of their saving all show as "Untitled".
     */
    private View createRow(FileInfo fileInfo, ViewGroup parent) {
        View row = getLayoutInflater().inflate(R.layout.user_gallery_list_item, parent, false);
        // Starts filling the row's ImageView from the file at its path.
        new FileImageLoadTask(row.findViewById(R.id.ImageView)).load(fileInfo.path);
        StringBuilder text = new StringBuilder(fileInfo.getDisplayName(this)).append('\n')
                .append(DateUtils.formatDateTime(this, fileInfo.lastModified, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME))
                .append(", ").append(getResources().getQuantityString(R.plurals.piece_count, fileInfo.itemCount, fileInfo.itemCount));
        // Zero means "no text", both for a missing class and for a class getText gives no string
        // for. In either case nothing is appended.
        int vehicleClassText = fileInfo.vehicleClass != null ? VehicleClass.getText(fileInfo.vehicleClass) : 0;
        if (vehicleClassText != 0) text.append(", ").append(getString(vehicleClassText));
        if (fileInfo.hasTerrain) text.append(", ").append(getString(R.string.terrain));
        ((TextView) row.findViewById(R.id.TextView)).setText(text);
        return row;
    }
}
