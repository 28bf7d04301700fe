/*
 * Builds the mesh in stages that share a grid indexed z * width + x: triangles are sampled into
 * per-column height lists, the lists become Cells, neighbouring Cells are linked, erode trims
 * them, and rectangles are grown greedily from each free Cell into Regions. Region links come
 * last, from the Cell links that cross region borders. Each stage depends on state the one before
 * leaves in a Cell: links, removed, then region.
 */
package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;

import java.util.ArrayList;
import java.util.ArrayDeque;

/**
 * Builds a NavMesh from triangle soup, a small take on Recast: the triangles are sampled on a
 * grid of cellSize; a sample is walkable where an up-facing triangle no steeper than agentMaxSlope
 * has agentHeight of free space above it; neighbouring samples join when their heights differ by
 * at most agentMaxClimb; the surface lies two cells above the triangles; the walkable area shrinks by agentRadius from its borders; and samples in
 * one plane merge into rectangular regions.
 */
public final class NavMeshGenerator {
    /**
     * Direction tables: 0 is −x, 1 is +x, 2 is −z, 3 is +z. For an odd d, d − 1 is its opposite
     * direction.
     */
    private static final int[] DX = {-1, 1, 0, 0}, DZ = {0, 0, -1, 1};

    private NavMeshGenerator() {
    }

    /**
     * vertices holds x, y, z of each triangle corner, three corners per triangle.
     */
    public static NavMesh generate(float[] vertices, RecastConfig config) {
        // minNormalY is the cosine of the slope limit: at 45° it is about 0.707, and a triangle
        // whose unit normal has a smaller y is not walkable.
        float cs = config.cellSize, minNormalY = (float) Math.cos(Math.toRadians(config.agentMaxSlope));
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        // Bounds come from every vertex's x and z; height does not size the grid.
        for (int i = 0; i + 2 < vertices.length; i += 3) {
            minX = Math.min(minX, vertices[i]);
            maxX = Math.max(maxX, vertices[i]);
            minZ = Math.min(minZ, vertices[i + 2]);
            maxZ = Math.max(maxZ, vertices[i + 2]);
        }
        ArrayList<Region> regions = new ArrayList<>();
        // Without a single vertex minX stays at MAX, and the mesh is empty.
        if (minX > maxX) return new NavMesh(regions, config);
        // The origin snaps down to a multiple of cs, and the extra column covers the maximum. With
        // cs 0.5, minX 1.2 and maxX 3.1: originX is 1.0 and width is ceil(4.2) + 1 = 6.
        float originX = (float) Math.floor(minX / cs) * cs, originZ = (float) Math.floor(minZ / cs) * cs;
        int width = (int) Math.ceil((maxX - originX) / cs) + 1, depth = (int) Math.ceil((maxZ - originZ) / cs) + 1;

        // Heights where each column through a cell centre meets a triangle: y, walkable, plane.
        @SuppressWarnings("unchecked")
        ArrayList<float[]>[] hits = new ArrayList[width * depth];
        for (int i = 0; i + 8 < vertices.length; i += 9) {
            float ax = vertices[i], ay = vertices[i + 1], az = vertices[i + 2];
            float ux = vertices[i + 3] - ax, uy = vertices[i + 4] - ay, uz = vertices[i + 5] - az;
            float vx = vertices[i + 6] - ax, vy = vertices[i + 7] - ay, vz = vertices[i + 8] - az;
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Skips triangles whose normal is nearly horizontal, since they have no height over
            // x/z. area below equals −ny before normalising, so this skip also keeps area away
            // from zero.
            if (Math.abs(ny) < 1e-6f * length) continue;
            nx /= length;
            ny /= length;
            nz /= length;
            // The plane is n · p + constant = 0, and walkable is stored as 1 or 0 so it fits the
            // float hit record.
            float constant = -(nx * ax + ny * ay + nz * az), walkable = ny >= minNormalY ? 1 : 0;
            float area = ux * vz - uz * vx;
            // Picks the cells whose centres, originX + (x + 0.5) * cs, fall inside the triangle's
            // x range. With cs 1, origin 0 and x from 0.2 to 2.7: x0 = ceil(−0.3) = 0 and x1 =
            // floor(2.2) = 2, giving centres 0.5, 1.5 and 2.5.
            int x0 = (int) Math.ceil((Math.min(ax, Math.min(ax + ux, ax + vx)) - originX) / cs - 0.5f);
            int x1 = (int) Math.floor((Math.max(ax, Math.max(ax + ux, ax + vx)) - originX) / cs - 0.5f);
            int z0 = (int) Math.ceil((Math.min(az, Math.min(az + uz, az + vz)) - originZ) / cs - 0.5f);
            int z1 = (int) Math.floor((Math.max(az, Math.max(az + uz, az + vz)) - originZ) / cs - 0.5f);
            for (int z = Math.max(0, z0); z <= Math.min(depth - 1, z1); z++) {
                for (int x = Math.max(0, x0); x <= Math.min(width - 1, x1); x++) {
                    float px = originX + (x + 0.5f) * cs - ax, pz = originZ + (z + 0.5f) * cs - az;
                    // Barycentric coordinates in x/z; the edges count as inside.
                    float s = (px * vz - pz * vx) / area, t = (ux * pz - uz * px) / area;
                    // s and t are the weights of u and v in p = s*u + t*v. The small tolerance
                    // lets a centre on a shared edge hit both triangles, and those hits are merged
                    // later.
                    if (s < -1e-5f || t < -1e-5f || s + t > 1 + 1e-5f) continue;
                    // Height at the cell centre from the plane equation.
                    float y = -(nx * (px + ax) + nz * (pz + az) + constant) / ny;
                    if (hits[z * width + x] == null) hits[z * width + x] = new ArrayList<>();
                    hits[z * width + x].add(new float[]{y, walkable, nx, ny, nz, constant});
                }
            }
        }

        // Cells: walkable surfaces with room for the agent above, lowest first in each column.
        ArrayList<Cell> cells = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ArrayList<Cell>[] columns = new ArrayList[width * depth];
        for (int column = 0; column < hits.length; column++) {
            ArrayList<float[]> list = hits[column];
            if (list == null) continue;
            // Sorted by height so that grouping and the headroom check both run bottom up.
            list.sort((a, b) -> Float.compare(a[0], b[0]));
            for (int i = 0, j; i < list.size(); i = j) {
                float[] surface = null;
                // Hits at the same height (shared edges, a piece resting on another) are one surface.
                for (j = i; j < list.size() && list.get(j)[0] - list.get(i)[0] <= 1e-2f; j++) {
                    if (list.get(j)[1] == 1) surface = list.get(j);
                }
                // The next group up must start at least agentHeight higher, and the topmost group
                // always has room. Groups with no walkable hit make no cell, but they still block
                // the groups below them.
                if (surface == null || j < list.size() && list.get(j)[0] < surface[0] + config.agentHeight) continue;
                // Like a Recast surface, which lies on top of its voxels, the mesh is lifted two
                // cells above the triangles: AIManager looks for it 32 units above an agent's feet.
                surface[0] += 2 * config.cellHeight;
                // Raising a plane n · p + c = 0 by h in y changes c to c − ny*h. With ny 1, c −3
                // (y 3) and h 0.2, c becomes −3.2 and y becomes 3.2. This changes the hit array in
                // place.
                surface[5] -= surface[3] * 2 * config.cellHeight;
                // column % width gives x and column / width gives z.
                Cell cell = new Cell(column % width, column / width, surface);
                cells.add(cell);
                if (columns[column] == null) columns[column] = new ArrayList<>();
                columns[column].add(cell);
            }
        }
        // Links towards +x and +z to the nearest cell in height within agentMaxClimb, and back.
        for (Cell cell : cells) {
            // Only +x (d 1) and +z (d 3) are searched; the back link set on the neighbour covers
            // −x and −z, so each pair is looked at once.
            for (int d = 1; d < 4; d += 2) {
                int x = cell.x + DX[d], z = cell.z + DZ[d];
                if (x >= width || z >= depth || columns[z * width + x] == null) continue;
                Cell best = null;
                for (Cell other : columns[z * width + x]) {
                    float climb = Math.abs(other.plane[0] - cell.plane[0]);
                    // Among neighbour cells whose back link is still free and whose height is
                    // within agentMaxClimb, the closest in height wins, so a cell gets at most one
                    // link per side.
                    if (climb <= config.agentMaxClimb + 1e-3f && other.links[d - 1] == null
                            && (best == null || climb < Math.abs(best.plane[0] - cell.plane[0]))) best = other;
                }
                if (best != null) {
                    cell.links[d] = best;
                    best.links[d - 1] = cell;
                }
            }
        }
        // The radius in cells is rounded up: agentRadius 0.3 with cs 0.2 gives 2.
        erode(cells, (int) Math.ceil(config.agentRadius / cs));

        for (Cell start : cells) {
            if (start.removed || start.region != null) continue;
            ArrayList<Cell[]> rows = new ArrayList<>();
            ArrayList<Cell> first = new ArrayList<>();
            // The first row walks +x while cells are free and coplanar with start. erode has cut
            // the links to removed cells, so the walk stops at them.
            for (Cell c = start; c != null && c.region == null && start.isCoplanar(c); c = c.links[1]) first.add(c);
            Cell[] row = first.toArray(new Cell[0]);
            while (row != null) {
                rows.add(row);
                Cell[] next = new Cell[row.length];
                for (int k = 0; k < row.length && next != null; k++) {
                    Cell c = row[k].links[3];
                    // A row is kept only if each cell has a free, coplanar +z neighbour that
                    // follows the previous one along +x, so the region stays a full rectangle.
                    // next[k − 1] is non-null here, because a failure sets next to null and ends
                    // the loop.
                    if (c == null || c.region != null || !start.isCoplanar(c) || k > 0 && next[k - 1].links[1] != c) {
                        next = null;
                    } else {
                        next[k] = c;
                    }
                }
                row = next;
            }
            // Bounds come from cell indices: with start (3, 5), a row of 4, 2 rows, cs 0.5 and
            // origin 0, the region spans x 1.5..3.5 and z 2.5..3.5.
            Region region = new Region(regions.size(), originX + start.x * cs, originZ + start.z * cs,
                    originX + (start.x + first.size()) * cs, originZ + (start.z + rows.size()) * cs);
            // The plane is taken from start only; the other cells matched it within the isCoplanar
            // tolerances.
            region.plane.setValues(start.plane[2], start.plane[3], start.plane[4], start.plane[5]);
            regions.add(region);
            for (Cell[] cellRow : rows) {
                // Marks the cells so that later starts and rows skip them.
                for (Cell c : cellRow) c.region = region;
            }
        }
        // Every cell that is not removed got a region above. Region links follow cell links that
        // cross a region border, and they end up mutual because cell links are.
        for (Cell cell : cells) {
            if (cell.removed) continue;
            for (Cell other : cell.links) {
                if (other != null && other.region != cell.region && !cell.region.links.contains(other.region)) {
                    cell.region.links.add(other.region);
                }
            }
        }
        return new NavMesh(regions, config);
    }

    /**
     * Removes the cells fewer than radius steps from a border (a cell missing a link) and the
     * links to them.
     */
    private static void erode(ArrayList<Cell> cells, int radius) {
        // A radius of 0 leaves every cell.
        if (radius <= 0) return;
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        // Seeds a breadth-first search with border cells (any missing link) at distance 0.
        for (Cell cell : cells) {
            for (Cell other : cell.links) {
                if (other == null) {
                    cell.distance = 0;
                    queue.add(cell);
                    break;
                }
            }
        }
        while (!queue.isEmpty()) {
            Cell cell = queue.poll();
            // The FIFO queue with unit steps gives each cell its shortest step count to a border.
            // With radius 2, cells at distance 0 and 1 are removed and cells at distance 2 stay.
            cell.removed = cell.distance < radius;
            for (Cell other : cell.links) {
                if (other != null && other.distance > cell.distance + 1) {
                    other.distance = cell.distance + 1;
                    queue.add(other);
                }
            }
        }
        // Cutting the links to removed cells makes their neighbours the new border for the linking
        // and region stages.
        for (Cell cell : cells) {
            for (int d = 0; d < 4; d++) {
                if (cell.links[d] != null && cell.links[d].removed) cell.links[d] = null;
            }
        }
    }

    private static class Cell {
        final int x, z;
        /**
         * Height at the cell centre, walkable flag, then the plane's normal and constant.
         */
        final float[] plane;
        /**
         * Indexed like DX and DZ.
         */
        final Cell[] links = new Cell[4];
        int distance = Integer.MAX_VALUE;
        boolean removed;
        Region region;

        Cell(int x, int z, float[] plane) {
            this.x = x;
            this.z = z;
            this.plane = plane;
        }

        /**
         * Normals must match within 1e-3 per component and plane constants within 0.1.
         */
        boolean isCoplanar(Cell other) {
            for (int i = 2; i < 5; i++) {
                if (Math.abs(plane[i] - other.plane[i]) > 1e-3f) return false;
            }
            return Math.abs(plane[5] - other.plane[5]) < 0.1f;
        }
    }
}
