/*
 * While active, places sprites above character and minigame pieces; a tap on a sprite (onActionUp)
 * or on a piece (onActionSelection) goes to start, which picks the character, drops the sprites
 * and hands the activity a ControllableCharacter before switching on character control mode.
 * onChange shows help and builds the sprites when the tool becomes current, and removes them when
 * it stops being current.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayList;

/**
 * Starts character control with a character piece picked in the scene: that character walks, the
 * other characters become AI characters. Picking a minigame piece starts straight into its game,
 * played by the character nearest to it. While the tool is active, these pieces get a tappable
 * button above them.
 */
public class CharacterControlTool extends Tool {
    /**
     * The sprites now shown; each one's tag is the PieceView it stands for, which start reads
     * back.
     */
    private final ArrayList<Object3D> targetButtons = new ArrayList<>(0);
    /**
     * Loaded on first use and reused afterwards; a new material is made on each call.
     */
    private Texture targetButtonTexture;

    public CharacterControlTool(MainActivity activity) {
        super(activity);
    }

    /**
     * Shows a tappable button above every character piece and minigame piece.
     */
    public void createTargetButtons() {
        // Clears any earlier buttons first, so calling again never doubles them.
        removeTargetButtons();
        if (targetButtonTexture == null)
            targetButtonTexture = new Texture(activity, R.drawable.target_button_1);
        SpriteMaterial material = new SpriteMaterial(targetButtonTexture);
        // Depth test off, so a button is drawn even where other geometry stands in front of it.
        material.setDepthTest(false);
        material.setPremultipliedAlpha(true);
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceView = (PieceView) object.getTag();
            if (!(pieceView.piece instanceof CharacterPiece) && !isMinigamePiece(pieceView)) continue;
            Sprite sprite = new Sprite(material);
            sprite.setTag(pieceView);
            sprite.setWidth(32);
            sprite.setHeight(32);
            // Above the collider's centre by half the piece height plus 24: a piece 64 high gets
            // its button 56 above.
            sprite.position.copy(pieceView.colliderMesh.position).y += pieceView.height * 0.5f + 24;
            activity.getScene().addChild(sprite);
            targetButtons.add(sprite);
        }
        activity.render();
    }

    private void removeTargetButtons() {
        for (Object3D targetButton : targetButtons) targetButton.remove();
        targetButtons.clear();
        activity.render();
    }

    private static boolean isMinigamePiece(PieceView pieceView) {
        return pieceView.piece.getInteractionMode() == Interaction.Mode.MINIGAME;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            AppHelpDialog.show(activity, "character_control");
            createTargetButtons();
        } else if (oldTool == this) {
            removeTargetButtons();
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only taps that hit a button are handled here; with none shown, nothing is tested.
        if (targetButtons.isEmpty()) return;
        RaycastHit<Object3D> hit = raycaster.intersectObjects(targetButtons);
        if (hit.hasHit) {
            start((PieceView) hit.object.getTag());
            cancelActionSelection = true;
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Any piece is passed on; start ignores ones that are neither characters nor minigame
        // pieces.
        if (PieceHelper.isPiece(hit.object)) start((PieceView) hit.object.getTag());
    }

    /**
     * Enters character control with the picked character, or with the character nearest to the
     * picked minigame piece.
     */
    private void start(PieceView pieceView) {
        PieceView character = pieceView.piece instanceof CharacterPiece ? pieceView : null;
        if (character == null && isMinigamePiece(pieceView)) {
            float minDistance = Float.MAX_VALUE;
            // Nearest character by position; on equal distances the first found is kept, since the
            // test is strict.
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object) || !(((PieceView) object.getTag()).piece instanceof CharacterPiece))
                    continue;
                float distance = object.position.distanceTo(pieceView.colliderMesh.position);
                if (distance < minDistance) {
                    minDistance = distance;
                    character = (PieceView) object.getTag();
                }
            }
            // No character in the scene: a toast, and the buttons stay.
            if (character == null) {
                AppUtils.showToast(activity, R.string.place_a_character_first);
                return;
            }
        }
        // Neither a character nor a minigame piece: nothing happens.
        if (character == null) return;
        removeTargetButtons();
        // The second argument is the minigame piece, or null when a character was picked directly.
        activity.setControllableCharacter(new ControllableCharacter(character, character == pieceView ? null : pieceView));
        activity.setCharacterControlMode(true);
    }
}
