/*
 * Wraps a character piece's skinned mesh so that a camera can be placed relative to it and so that
 * equipment meshes hanging off it can be shown or hidden by body section. The constructor reads
 * the "Head" bone's local position once to fix a vertical correction. Each first-person offset
 * call then rereads the bone, so a moving head moves the camera with it. Third-person offsets
 * depend only on the piece's size, and any other camera mode gets zero.
 */
package com.pelmerio.drawbricks.charactercontrol;

import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.PieceView;

public class ControllableCharacter {
    public final PieceView pieceView;
    public final PieceView minigamePiece;
    public final CharacterPiece piece;
    public final SkinnedMesh mesh;
    private final Bone head;
    private final float offsetY;
    /**
     * Scratch vector reused by the constructor and both offset methods, so every call overwrites
     * it and its contents are only valid until the next call.
     */
    private final Vector3 localPosition = new Vector3();

    public ControllableCharacter(PieceView characterPieceView, PieceView minigamePieceView) {
        pieceView = characterPieceView;
        minigamePiece = minigamePieceView;
        mesh = (SkinnedMesh) characterPieceView.viewMesh;
        head = mesh.getBoneByName("Head");
        piece = (CharacterPiece) characterPieceView.piece;
        head.getLocalPosition(localPosition);
        // Half the gap between the mesh's half height and the head bone's rest height; for
        // example, height 40 and head y 12 give (20 - 12) / 2 = 4, added to the live head height
        // in first person.
        offsetY = (pieceView.height / 2f - localPosition.y) / 2f;
    }

    public ControllableCharacter(PieceView characterPieceView) {
        this(characterPieceView, null);
    }

    public float getCameraVerticalOffset(TargetCamera.CameraMode mode) {
        if (mode == TargetCamera.CameraMode.THIRD_PERSON) {
            // Fixed height above the piece origin, for example 40 for a height of 40, regardless
            // of animation.
            return pieceView.height * 0.5f + 20;
        } else if (mode == TargetCamera.CameraMode.FIRST_PERSON) {
            head.getLocalPosition(localPosition);
            return localPosition.y + offsetY;
        }
        return 0;
    }

    public float getCameraHorizontalOffset(TargetCamera.CameraMode mode) {
        if (mode == TargetCamera.CameraMode.THIRD_PERSON) {
            // The negative value puts the third-person camera behind the character, farther back
            // for wider or taller pieces; for example, radius 10 and height 40 give -100.
            return -(pieceView.getRadius() * 2 + pieceView.height * 2);
        } else if (mode == TargetCamera.CameraMode.FIRST_PERSON) {
            head.getLocalPosition(localPosition);
            // Pushes the eye forward past the head by half the piece depth plus 4, so the camera
            // sits in front of the face.
            return localPosition.z + pieceView.depth * 0.5f + 4;
        }
        return 0;
    }

    public void setEquipmentVisible(Equipment.Section section, boolean visible) {
        // Only children tagged with an Equipment of the requested section are toggled; untagged
        // children and other sections keep their visibility.
        for (Object3D child : mesh.getChildren()) {
            Object tag = child.getTag();
            if (tag instanceof Equipment && ((Equipment)tag).section == section) {
                child.setVisible(visible);
            }
        }
    }
}
