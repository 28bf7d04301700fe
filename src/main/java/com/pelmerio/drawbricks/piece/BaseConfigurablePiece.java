/*
 * Contract for pieces whose settings are edited in a dialog, loaded from stored values, and
 * reapplied to a placed piece when they change.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

public interface BaseConfigurablePiece {

    ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm);

    void load(ContentValues values);

    void onConfigChanged(PieceView piece);

    boolean isUseSettingsTool();

}
