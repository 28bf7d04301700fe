/*
 * Reads a scene file once, in the constructor, and exposes the results as final fields. Each value
 * comes first from the "metadata" object and otherwise from the top level of the file, so a file
 * with partial or no metadata still gets values.
 */
package com.pelmerio.drawbricks.file;

import com.pelmerio.bricks3dengine.core.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * Reads the metadata of a scene file for the gallery. An unreadable file gives version 0, type
 * null and no pieces.
 */
public class FileReader {
    public final int version;
    public final String type;
    public final String vehicleClass;
    public final int pieceCount;
    public final boolean hasTerrain;

    public FileReader(File file) {
        JSONObject json = FileUtils.readJSONObjectFile(file);
        if (json == null) {
            version = 0;
            type = null;
            vehicleClass = null;
            pieceCount = 0;
            hasTerrain = false;
            return;
        }

        JSONObject metadata = json.optJSONObject("metadata");
        if (metadata == null) metadata = new JSONObject();
        // The version is taken from metadata, then from the top level, and defaults to 1. A
        // readable file with no version at all therefore counts as version 1, while an unreadable
        // one gets 0.
        version = metadata.optInt("version", json.optInt("version", 1));

        // From version 3, vehicle_class sits in "metadata"; older files keep it at the top level.
        JSONObject classHolder = version >= 3 ? metadata : json;
        vehicleClass = FileOpenHelper.parseVehicleClass(classHolder.optString("vehicle_class", null));
        // With no explicit type, a file whose vehicle class parses counts as "vehicle" and any
        // other file as "building".
        type = metadata.optString("type", vehicleClass != null ? "vehicle" : "building");

        JSONArray pieces = json.optJSONArray("pieces");
        // A stored piece_count is used as it is, without being checked against the "pieces" array.
        // A missing array counts as 0.
        pieceCount = metadata.optInt("piece_count", pieces != null ? pieces.length() : 0);
        hasTerrain = metadata.optBoolean("has_terrain", json.has("terrain"));
    }
}
