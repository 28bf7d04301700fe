/*
 * generateMaze carves a random grid with createMaze and places one brick per wall block. It does
 * this while holding the activity's lock, then adds the pending meshes, records a history entry
 * and renders. createMaze walks cells depth-first with a stack. Cell (x, z) lives at block (2x+1,
 * 2z+1), and the wall between two neighbouring cells is the block between them. Each cell is
 * opened once from an already reached cell, so there is exactly one path between any two cells.
 */
package com.pelmerio.drawbricks.app;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

/**
 * Developer tools run from the development menu.
 */
public final class DevelopmentUtils {
    /**
     * Cells per side of the maze.
     */
    static final int MAZE_CELLS = 8;

    private DevelopmentUtils() {
    }

    /**
     * Builds a maze of pieces in the scene. Runs on a worker thread.
     */
    public static void generateMaze(MainActivity activity) {
        // With 8 cells per side the grid is 17 by 17 blocks.
        boolean[][] walls = createMaze(MAZE_CELLS, new Random());
        PieceHelper pieceHelper = activity.getPieceHelper();
        Piece piece = pieceHelper.getPieceByName("brick-2x2x2");
        int[] colors = activity.getColors();
        int size = walls.length;
        Vector3 position = new Vector3();
        Quaternion rotation = new Quaternion();

        // Holding the activity keeps frames and clear() out while the scene changes.
        synchronized (activity) {
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    if (!walls[x][z]) continue;
                    // One brick per wall block, centred on the origin and standing on the grid.
                    position.set((x - size / 2) * piece.getWidth(), piece.getHeight() / 2f, (z - size / 2) * piece.getDepth());
                    PieceView pieceView = new PieceView(piece, colors, position, rotation, null, null);
                    pieceHelper.addToScene(pieceView, true);
                    piece.onCreate(pieceView);
                    activity.objects.add(pieceView.colliderMesh);
                }
            }
            // Adds the meshes left pending by the loop, still inside the lock.
            pieceHelper.addPendingMeshesToScene();
        }
        // Saved after the lock is released, so the snapshot includes the whole maze.
        activity.historyManager.save(R.string.maze);
        activity.render();
    }

    /**
     * A perfect maze of cells x cells by depth-first carving, as a (2 cells + 1) square of blocks
     * where true is a wall. The entrance is at the top left edge and the exit at the bottom right.
     */
    static boolean[][] createMaze(int cells, Random random) {
        int size = cells * 2 + 1;
        boolean[][] walls = new boolean[size][size];
        for (boolean[] row : walls) Arrays.fill(row, true);

        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        // Opens block (1,1), the first cell at (0,0), before the walk starts there.
        walls[1][1] = false;
        stack.push(new int[]{0, 0});
        while (!stack.isEmpty()) {
            int[] cell = stack.peek();
            int[] next = null;
            int options = 0;
            for (int[] d : directions) {
                int x = cell[0] + d[0], z = cell[1] + d[1];
                // Reservoir sampling picks one unvisited neighbour uniformly.
                if (x >= 0 && z >= 0 && x < cells && z < cells && walls[x * 2 + 1][z * 2 + 1]
                        && random.nextInt(++options) == 0) {
                    // With three unvisited neighbours, the k-th replaces next with chance 1/k, so
                    // each ends up picked with chance 1/3.
                    next = new int[]{x, z};
                }
            }
            // A dead end: backtrack to the cell below on the stack.
            if (next == null) {
                stack.pop();
                continue;
            }
            // Opens the block between the two cells. Going from (0,0) to (1,0) clears block (2,1),
            // which lies between (1,1) and (3,1).
            walls[cell[0] + next[0] + 1][cell[1] + next[1] + 1] = false;
            walls[next[0] * 2 + 1][next[1] * 2 + 1] = false;
            stack.push(next);
        }
        // Entrance: the edge block beside cell (0,0).
        walls[1][0] = false;
        // Exit: with 8 cells this is block (15,16), beside the last cell at block (15,15).
        walls[size - 2][size - 1] = false;
        return walls;
    }
}
