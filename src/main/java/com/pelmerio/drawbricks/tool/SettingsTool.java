/*
 * Opens settings for pieces. Tapping a piece, or a marker sprite floating above it, leads to the
 * same showPieceSettings. On activation, createTargetButtons places markers over configurable
 * pieces that use this tool and are not TransformablePiece; they are removed when the tool is
 * left. Pieces that open a settings dialog get their stored config loaded before the dialog is
 * built. The rest get a scale dialog when they have a scale mode, or else a toast.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.ScalablePieceDialog;
import com.pelmerio.drawbricks.piece.BaseConfigurablePiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.util.ArrayList;

public class SettingsTool extends Tool {

    /**
     * Marker sprites currently in the scene. Each sprite's tag is the PieceView it opens.
     */
    private final ArrayList<Object3D> targetButtons = new ArrayList<>(0);
    /**
     * Loaded on the first activation and reused after that.
     */
    private Texture targetButtonTexture;

    public SettingsTool(MainActivity activity) {
        super(activity);
    }

    private void removeTargetButtons() {
        // Removes the sprites from the scene and then empties the list, so no stale sprite stays
        // hit-testable.
        for (Object3D targetButton : targetButtons) targetButton.remove();
        targetButtons.clear();
        activity.render();
    }

    private void createTargetButtons() {
        targetButtons.clear();
        if (targetButtonTexture == null)
            targetButtonTexture = new Texture(activity, R.drawable.target_button_1);

        SpriteMaterial spriteMaterial = new SpriteMaterial(targetButtonTexture);
        // With depth testing off, markers are drawn even when pieces stand in front of them. All
        // markers share this one material.
        spriteMaterial.setDepthTest(false);
        spriteMaterial.setPremultipliedAlpha(true);

        Scene scene = activity.getScene();
        Vector3 size = new Vector3();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView pieceComponent = (PieceView) object.getTag();
            if (pieceComponent.piece instanceof BaseConfigurablePiece &&
                    !(pieceComponent.piece instanceof TransformablePiece) &&
                    ((BaseConfigurablePiece) pieceComponent.piece).isUseSettingsTool()) {
                Sprite sprite = new Sprite(spriteMaterial);
                // The tag lets onActionUp go from a hit marker straight to its piece.
                sprite.setTag(pieceComponent);
                sprite.setWidth(32);
                sprite.setHeight(32);
                // Rotates local up by the piece's rotation, then scales each component by that
                // world dimension. For an unturned piece this gives (0, height, 0), so the marker
                // sits height/2 + 24 above the piece's centre.
                size.set(0, 1, 0).applyQuaternion(pieceComponent.colliderMesh.quaternion);
                size.set(size.x * pieceComponent.width, size.y * pieceComponent.height, size.z * pieceComponent.depth);
                sprite.position.copy(pieceComponent.colliderMesh.position).y += size.length() * 0.5f + 24;
                scene.addChild(sprite);
                targetButtons.add(sprite);
            }
        }
        activity.render();
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        if (newTool == this) {
            // The help dialog is shown before the markers are built on each activation of this
            // tool.
            AppHelpDialog.show(activity, "settings_tool");
            createTargetButtons();
        } else if (oldTool == this) {
            removeTargetButtons();
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        // Only the marker sprites are ray-tested. After a hit, the inherited cancelActionSelection
        // flag is raised; a miss leaves it alone.
        if (!targetButtons.isEmpty()) {
            RaycastHit<Object3D> hit = raycaster.intersectObjects(targetButtons);
            if (hit.hasHit) {
                showPieceSettings((PieceView) hit.object.getTag());
                cancelActionSelection = true;
            }
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> target) {
        Object3D targetObject = target.object;
        // Non-piece objects are ignored.
        if (!PieceHelper.isPiece(targetObject)) return;
        showPieceSettings((PieceView) targetObject.getTag());
    }

    private void showPieceSettings(PieceView pieceComponent) {

        if (pieceComponent.piece instanceof BaseConfigurablePiece) {

            BaseConfigurablePiece piece = (BaseConfigurablePiece) pieceComponent.piece;

            if (piece.isUseSettingsTool()) {

                // Loads the saved config, or null when the piece has none, so the dialog is built
                // from this instance's values.
                piece.load(pieceComponent.hasAttribute("config") ?
                        (ContentValues) pieceComponent.getAttribute("config") : null);

                ContentDialog contentDialog = piece.createContentDialog(activity,
                        () -> piece.onConfigChanged(pieceComponent));

                TextView TVHeader = (TextView) contentDialog.findViewById(R.id.TVHeader);
                if (TVHeader != null) {
                    // 38 dp converted to pixels for the header icon. setCompoundDrawables needs
                    // explicit bounds, so the next lines set them.
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38, activity.getResources().getDisplayMetrics());
                    Drawable iconDrawable = new BitmapDrawable(activity.getResources(), pieceComponent.piece.getImage());
                    iconDrawable.setBounds(0, 0, size, size);
                    TVHeader.setCompoundDrawables(iconDrawable, null, null, null);
                }

                contentDialog.show();

                // Configurable pieces that use this tool stop here. Those that don't use it go on
                // to the scale path below.
                return;
            }
        }

        if (pieceComponent.piece.getScaleMode() != null) {
            ScalablePieceDialog scalablePieceDialog = new ScalablePieceDialog(activity, pieceComponent);
            scalablePieceDialog.setOnConfirmListener(result -> {
                ((PencilTool) activity.tools.get("pencil")).replace(pieceComponent, null, (Vector3) result);
                return true;
            });
            scalablePieceDialog.show();
        } else {
            AppUtils.showToast(activity, R.string.this_piece_has_no_settings);
        }
    }
}
