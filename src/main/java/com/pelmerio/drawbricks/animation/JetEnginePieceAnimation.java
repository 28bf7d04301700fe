/*
 * For each added jet piece, hangs a hidden orange box under its view mesh. It returns an animation
 * that, every frame, finds the vehicle engines tagged with that piece view and stretches the box
 * behind the piece from the engine's rotation velocity. The flame's length is the piece depth
 * scaled by velocity over maximum velocity. Destroying the animation removes the box.
 */
package com.pelmerio.drawbricks.animation;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

/**
 * The jet engines of one vehicle control. Each jet gets an exhaust flame behind it whose length
 * follows its engine's rotation velocity.
 */
public class JetEnginePieceAnimation extends PieceListAnimation<PieceAnimation> {
    protected final VehicleControl vehicleControl;

    public JetEnginePieceAnimation(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    @Override
    protected PieceAnimation createPieceAnimation(PieceView pieceView) {
        // Depth 1, so scale.z equals the flame length in units.
        Mesh flame = new Mesh(new BoxGeometry(pieceView.width * 0.5f, pieceView.height * 0.5f, 1), new MeshLambertMaterial(0xFFFF8800));
        flame.setVisible(false);
        if (pieceView.viewMesh != null) pieceView.viewMesh.addChild(flame);
        return new PieceAnimation() {
            @Override
            public void update(float deltaTime) {
                Vehicle vehicle = vehicleControl.getVehicle();
                if (vehicle == null) return;
                for (VehicleEngine engine : vehicle.getEngines()) {
                    if (engine.getTag() != pieceView) continue;
                    // The floor of 1e-6 keeps a zero maximum from dividing by zero. Example: depth
                    // 20 at half the maximum velocity gives length 10.
                    float length = pieceView.depth * engine.getRotationVelocity() / Math.max(engine.getMaxRotationVelocity(), 1e-6f);
                    // Lengths of 1 or less, including negative ones, hide the flame.
                    flame.setVisible(length > 1);
                    flame.scale.z = length;
                    // Centres the box just behind the piece. With depth 20 and length 10 the
                    // centre sits at -15, spanning -10 to -20, which is flush with the rear face
                    // when the piece spans ±depth/2.
                    flame.position.z = -(pieceView.depth + length) / 2;
                }
            }

            @Override
            public void onDestroy() {
                flame.remove();
            }
        };
    }
}
