/*
 * Parses the format version once, in the constructor, from metadata.version or, without metadata,
 * from a top-level version, and hands out the other parts of the JSON only when asked.
 */
package com.pelmerio.drawbricks.file;

import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the parts of a scene file that every reader needs: its format version, its piece list
 * and the piece each record names.
 */
public class FileOpenHelper {
    private final JSONObject json;
    private final PieceHelper pieceHelper;
    private final int version;

    public FileOpenHelper(JSONObject json, PieceHelper pieceHelper) {
        this.json = json;
        this.pieceHelper = pieceHelper;

        // Files that predate "metadata" count as version 1.
        JSONObject metadata = json.optJSONObject("metadata");
        // A metadata object without a version also gives 1; a top-level version is read only when
        // metadata is missing.
        this.version = metadata != null ? metadata.optInt("version", 1) : json.optInt("version", 1);
    }

    public int getVersion() {
        return version;
    }

    public JSONArray getPieceList() throws JSONException {
        // Throws JSONException when the file has no pieces array.
        return json.getJSONArray("pieces");
    }

    /**
     * The piece a record's "id" names, or null when there is no such piece.
     */
    public Piece getPiece(JSONObject pieceJson) throws JSONException {
        // A record without an integer id throws JSONException.
        return pieceHelper.getPieceById(pieceJson.getInt("id"));
    }

    /**
     * Turns a stored vehicle class into its simple class name ("LandVehicle", ...): a name with a
     * package keeps only its last part. Null stays null.
     */
    public static String parseVehicleClass(String vehicleClass) {
        if (vehicleClass == null) return null;
        // "a.b.LandVehicle" gives "LandVehicle"; a name without a dot is kept whole because
        // lastIndexOf returns −1 and the substring starts at 0.
        return vehicleClass.substring(vehicleClass.lastIndexOf('.') + 1);
    }
}
