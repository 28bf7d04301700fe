/*
 * Drives one bulb's colour from a running clock. The constructor takes material 1 of a
 * multi-material view mesh, saves its colour, and picks a period from the blink mode in the view's
 * config: 0 for steady, 1/3 for fast, 1 otherwise. update advances the clock modulo that period
 * and sets the colour every frame, and onDestroy puts the saved colour back.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.drawbricks.piece.BeaconLightPiece;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Blinks the bulb of one beacon light piece: the bulb material (index 1) shows its colour while
 * lit and a dark shade of it while off. Steady lights stay lit, slow ones blink once a second and
 * fast ones three times; a disabled light stays off.
 */
public class BeaconLightPieceAnimation extends PieceAnimation {
    protected final PieceView pieceView;
    protected boolean enabled = true;
    private final Material bulb;
    private final int litColor;
    private final float period;
    private float time;

    public BeaconLightPieceAnimation(PieceView pieceView) {
        this.pieceView = pieceView;
        Material material = pieceView.viewMesh != null ? pieceView.viewMesh.getMaterial() : null;
        bulb = material instanceof MultiMaterial ? ((MultiMaterial) material).get(1) : null;
        litColor = bulb != null ? bulb.getColor() : 0;
        ContentValues config = (ContentValues) pieceView.getAttribute("config");
        // A missing config or key reads as mode 2.
        int mode = config != null ? config.getInt("blink_mode", 2) : 2;
        period = mode == BeaconLightPiece.BlinkMode.STEADY.value() ? 0 : mode == BeaconLightPiece.BlinkMode.FAST_BLINK.value() ? 1 / 3f : 1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void update(float deltaTime) {
        if (bulb == null) return;
        // With period 0, time stays 0 and 0 <= 0 keeps the bulb lit. With period 1, time wraps at
        // 1 and the bulb is lit for the first half, up to 0.5.
        time = period > 0 ? (time + deltaTime) % period : 0;
        boolean lit = enabled && time <= period / 2;
        // The dark shade keeps alpha and quarters each channel. The mask also drops bits that
        // shift in from the channel above. For example, 0xFFFF8800 becomes 0xFF3F2200.
        bulb.setColor(lit ? litColor : (litColor & 0xFF000000) | ((litColor >> 2) & 0x3F3F3F));
    }

    @Override
    public void onDestroy() {
        // Restores the saved colour so the bulb is not left dark after the animation ends.
        if (bulb != null) bulb.setColor(litColor);
    }
}
