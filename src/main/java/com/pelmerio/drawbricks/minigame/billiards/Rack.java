/*
 * Lays out the nine coloured balls in world space. The axis runs from ball 1's start towards the
 * white ball's start, and the minigame's hole plane normal is taken as up. The array must hold at
 * least ten balls, with index 0 being the white one.
 */
package com.pelmerio.drawbricks.minigame.billiards;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Sets up the coloured balls in a rack at the start of a round.
 */
public class Rack {
    /**
     * Balls per row of the diamond, from the row nearest the white ball.
     */
    private static final int[] ROWS = {1, 2, 3, 2, 1};

    /**
     * Places balls 1 to 9 side by side in the rack; balls[0] (the white ball) is left alone. The
     * rack is a diamond centred on the balls' start point, pointing at the white ball's start, its
     * rows touching.
     */
    public void distributeBalls(Ball[] balls, float ballRadius) {
        Vector3 center = balls[1].startPosition;
        Vector3 forward = balls[0].startPosition.clone().sub(center);
        Vector3 up = balls[0].minigame.holePlane.normal;
        // forward loses its component along up, so the rack lies flat even if the two start points
        // differ in height.
        forward.sub(up.clone().multiply(forward.dot(up))).normalize();
        // side is perpendicular to both forward and up; each row spreads along it.
        Vector3 side = forward.clone().cross(up);
        // Rows of touching balls are sqrt(3) radii apart; a small gap keeps them from overlapping.
        float rowSpacing = ballRadius * 1.7321f + 0.01f;
        float ballSpacing = ballRadius * 2 + 0.01f;
        Vector3 position = new Vector3();
        for (int row = 0, index = 1; row < ROWS.length; row++) {
            for (int i = 0; i < ROWS[row]; i++, index++) {
                // ROWS.length / 2 is 2, so row 0 sits two row spacings towards the white ball and
                // row 4 two spacings away from it. Within a row of n balls, item i sits (i - (n -
                // 1) / 2) spacings from the axis, which gives -0.5 and 0.5 for a row of two.
                position.copy(center)
                        .add(forward.clone().multiply((ROWS.length / 2 - row) * rowSpacing))
                        .add(side.clone().multiply((i - (ROWS[row] - 1) / 2f) * ballSpacing));
                balls[index].place(position);
            }
        }
    }
}
