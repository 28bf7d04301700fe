package com.pelmerio.drawbricks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelmerio.drawbricks.file.FileInfo;
import com.pelmerio.drawbricks.file.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the user's saved files, newest first. Picking one returns its path as "filename" and
 * whether it is a vehicle as "is_vehicle", under the action the caller gave ("open_file" or
 * "append_file").
 */
public class UserGalleryActivity extends BaseActivity {
    private final ArrayList<FileInfo> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File[] galleryFiles = FileManager.getGalleryDir(this).listFiles(
                (dir, name) -> name.endsWith(FileInfo.FILE_EXT));
        if (galleryFiles != null) {
            Arrays.sort(galleryFiles, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : galleryFiles) {
                files.add(new FileInfo(file, false));
            }
        }

        ArrayList<String> names = new ArrayList<>();
        for (FileInfo fileInfo : files) {
            names.add(fileInfo.getDisplayName(this));
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            FileInfo fileInfo = files.get(position);
            Intent result = new Intent(getIntent().getAction());
            result.putExtra("filename", fileInfo.path);
            result.putExtra("is_vehicle", "vehicle".equals(fileInfo.type));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
        setContentView(listView);
    }
}
