/*
 * Holds listing metadata for one file or folder: a file is parsed once with FileReader for its
 * terrain flag, vehicle class, version, piece count and type, while a folder only reports how many
 * entries it contains. Names are reduced to a basename for cleaning and display.
 */
package com.pelmerio.drawbricks.file;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.R;

import java.io.File;

public class FileInfo {
    public static final String FILE_EXT = ".brk";

    public final boolean isDirectory;
    public final String path;
    public final String name;
    public final long lastModified;
    public final String type;
    public final String vehicleClass;
    public final int itemCount;
    public final int version;
    public final boolean hasTerrain;

    public FileInfo(File file, boolean isDirectory) {
        name = file.getName();
        path = file.getPath();
        lastModified = file.lastModified();
        this.isDirectory = isDirectory;

        if (!isDirectory) {
            FileReader reader = new FileReader(file);
            this.hasTerrain = reader.hasTerrain;
            this.vehicleClass = reader.vehicleClass;
            this.version = reader.version;
            this.itemCount = reader.pieceCount;
            this.type = reader.type;
        } else {
            this.hasTerrain = false;
            this.vehicleClass = null;
            this.version = 0;

            // Get the folder items
            String[] fileNames = file.list();
            // file.list() gives null when the folder cannot be read, so the count falls back to 0.
            this.itemCount = fileNames != null ? fileNames.length : 0;
            this.type = null;
        }
    }

    public static String clearName(String name) {
        String filename = FileUtils.getBasename(name);

        // Only a trailing " (n)" copy suffix is removed, so a basename "Car (2)" becomes "Car"
        // while "Car 2" stays unchanged.
        return filename.replaceAll("( \\([0-9]+\\))?$", "");
    }

    private static boolean isEmptyName(String name) {
        // Null, empty, or digit patterns shaped dddd-dd-dd_dd-dd-dd, optionally with " (n)", all
        // count as unnamed.
        return name == null || name.isEmpty() || name.matches("[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}( \\([0-9]+\\))?");
    }

    public String getDisplayName(Context context) {
        String filename = FileUtils.getBasename(name);

        return isEmptyName(filename) ? context.getString(R.string.untitled) : filename;
    }

    public File toFile() {
        return new File(path);
    }
}
