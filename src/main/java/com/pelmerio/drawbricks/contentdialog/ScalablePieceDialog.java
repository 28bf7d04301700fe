/*
 * Lets the user resize a scalable piece with up to three number pickers while a preview renders
 * the result. The constructor clones the piece, and every preview change is made on that clone.
 * create adds a preview mesh to the dialog's GL scene and sets the picker ranges, labels and
 * visibility from the piece's scale mode. It also links each picker change to a display update,
 * which rebuilds the clone's geometry and refits the camera. Confirm turns the picker values into
 * a scale factor relative to the original piece's size. It then passes that factor to
 * onConfirmListener and dismisses when there is no listener or the listener returns true.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.ConfigurablePieceDisplay;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

public class ScalablePieceDialog extends ContentDialog {
    private final Piece piece;
    private final PieceView pieceView;

    public ScalablePieceDialog(MainActivity activity, PieceView pieceView) {
        super(activity, R.layout.scalable_piece_dialog);
        // Preview changes are made through setDimension on this copy; pieceView.piece is only read
        // on confirm, for its width, height and depth.
        this.piece = pieceView.piece.clone();
        this.pieceView = pieceView;
    }

    @Override
    public void create() {
        GLTextureView glTextureView = findViewById(R.id.GLTextureView);
        Scene scene = glTextureView.getRenderer().getScene();

        // Empty geometry of the same kind as the cloned piece's; filled on each display update.
        Geometry geometry;
        if (piece.getGeometry() instanceof IndexedGeometry) {
            geometry = new IndexedGeometry();
        } else {
            geometry = new Geometry();
        }
        // The mesh is tied to this geometry object, so the later geometry.copy calls update what
        // the preview draws without replacing the mesh.
        Mesh mesh = new Mesh(geometry, piece.createMaterial(pieceView.colors));
        mesh.quaternion.copy(pieceView.colliderMesh.quaternion); // Apply the piece view's rotation.
        scene.addChild(mesh);

        Piece.ScaleMode scaleMode = piece.getScaleMode();

        NumberPicker npScaleX = findViewById(R.id.NPScaleX);
        NumberPicker npScaleY = findViewById(R.id.NPScaleY);
        NumberPicker npScaleZ = findViewById(R.id.NPScaleZ);

        Vector3 minScale = piece.getMinScale();
        Vector3 maxScale = piece.getMaxScale();
        float scaleStep = piece.getScaleStep();
        npScaleX.setStep(scaleStep);
        npScaleY.setStep(scaleStep);
        npScaleZ.setStep(scaleStep);

        // With a step of 1 or more, the minimum of each picker is the step itself and minScale is
        // ignored; a step of 1 makes 1 the lowest value. Smaller steps use the piece's per-axis
        // minimums.
        if (scaleStep >= 1) {
            npScaleX.setMinValue(scaleStep);
            npScaleY.setMinValue(scaleStep);
            npScaleZ.setMinValue(scaleStep);
        } else {
            npScaleX.setMinValue(minScale.x);
            npScaleY.setMinValue(minScale.y);
            npScaleZ.setMinValue(minScale.z);
        }

        npScaleX.setMaxValue(maxScale.x);
        npScaleY.setMaxValue(maxScale.y);
        npScaleZ.setMaxValue(maxScale.z);

        // ALL_UNIFORM keeps only the X picker, labelled as size. HORIZONTAL_UNIFORM hides Z and
        // labels X as size. VERTICAL_UNIFORM hides Y and labels X as height. Any other mode shows
        // all three pickers unchanged.
        if (scaleMode == Piece.ScaleMode.ALL_UNIFORM) {
            TextView tvScaleX = findViewById(R.id.TVScaleX);
            tvScaleX.setText(R.string.size);

            findViewById(R.id.TVScaleY).setVisibility(View.GONE);
            findViewById(R.id.TVScaleZ).setVisibility(View.GONE);
            npScaleY.setVisibility(View.GONE);
            npScaleZ.setVisibility(View.GONE);
        } else if (scaleMode == Piece.ScaleMode.HORIZONTAL_UNIFORM) {
            TextView tvScaleX = findViewById(R.id.TVScaleX);
            tvScaleX.setText(R.string.size);

            findViewById(R.id.TVScaleZ).setVisibility(View.GONE);
            npScaleZ.setVisibility(View.GONE);
        } else if (scaleMode == Piece.ScaleMode.VERTICAL_UNIFORM) {
            TextView tvScaleX = findViewById(R.id.TVScaleX);
            tvScaleX.setText(R.string.height);

            findViewById(R.id.TVScaleY).setVisibility(View.GONE);
            npScaleY.setVisibility(View.GONE);
        }

        ConfigurablePieceDisplay pieceDisplay = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                // Picker values are passed in the order X, Z, Y. The clone's new geometry is then
                // copied into the preview mesh's geometry, and the camera is fitted to it.
                ScalablePieceDialog.this.piece.setDimension(npScaleX.getValue(), npScaleZ.getValue(), npScaleY.getValue());
                geometry.copy(ScalablePieceDialog.this.piece.getGeometry());
                fitCameraToObject(mesh);
            }
        };

        // In ALL_UNIFORM a change is copied to all three pickers. In HORIZONTAL_UNIFORM a change
        // to X or Z is copied to both, while Y stays independent. In VERTICAL_UNIFORM a change to
        // X or Y is copied to both, while Z stays independent. The preview updates in every case.
        NumberPicker.OnValueChangeListener pickerListener = (picker, value) -> {
            if (scaleMode == Piece.ScaleMode.ALL_UNIFORM) {
                npScaleX.setValue(value);
                npScaleY.setValue(value);
                npScaleZ.setValue(value);
            } else if (scaleMode == Piece.ScaleMode.HORIZONTAL_UNIFORM && picker != npScaleY) {
                npScaleX.setValue(value);
                npScaleZ.setValue(value);
            } else if (scaleMode == Piece.ScaleMode.VERTICAL_UNIFORM && picker != npScaleZ) {
                npScaleX.setValue(value);
                npScaleY.setValue(value);
            }
            pieceDisplay.update();
        };
        npScaleX.setOnValueChangeListener(pickerListener);
        npScaleY.setOnValueChangeListener(pickerListener);
        npScaleZ.setOnValueChangeListener(pickerListener);

        // INV_SCALE is 1/32, so the pickers count in units of 32. For example, a width of 64
        // shows as 2.
        npScaleX.setValue(pieceView.width * PieceHelper.INV_SCALE);
        npScaleY.setValue(pieceView.height * PieceHelper.INV_SCALE);
        npScaleZ.setValue(pieceView.depth * PieceHelper.INV_SCALE);

        View btConfirm = findViewById(R.id.BTConfirm);
        btConfirm.setOnClickListener(view -> {
            Vector3 scale = new Vector3();
            // The picker value is converted back to piece units with SCALE and divided by the
            // original piece's width. For example, if a picker value of 2 becomes 64 and the piece
            // is 32 wide, scale.x is 2.
            scale.x = (npScaleX.getValue() * PieceHelper.SCALE) / pieceView.piece.getWidth();
            scale.y = (npScaleY.getValue() * PieceHelper.SCALE) / pieceView.piece.getHeight();
            scale.z = (npScaleZ.getValue() * PieceHelper.SCALE) / pieceView.piece.getDepth();

            // With no listener the dialog simply closes; a listener that returns false keeps it
            // open.
            if (onConfirmListener == null || onConfirmListener.onConfirm(scale)) {
                dismiss();
            }
        });

        // The first update draws the piece at its starting size before any picker is touched.
        pieceDisplay.update();
    }
}
