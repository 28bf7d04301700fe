/*
 * Answers queries over the regions NavMeshGenerator builds: the region under a point, a random
 * region or point, clamping a position onto the mesh, and paths. findPath runs A* between region
 * centres over region links, then turns the chain of regions into portals, each the shared edge
 * stretch of two neighbouring rectangles sorted into left and right ends, and pulls a string
 * through them. The cost arrays are indexed by Region.index, which must equal each region's
 * position in the list. The config's cellHeight sets how far above a point a region may lie and
 * still count as under it.
 */
package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.extras.recast.RecastConfig;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Walkable surface made of convex regions, for path finding.
 */
public class NavMesh {
    private final List<Region> regions;
    private final RecastConfig config;

    NavMesh(List<Region> regions, RecastConfig config) {
        this.regions = regions;
        this.config = config;
    }

    /**
     * A region picked with a chance in proportion to its area; null when the mesh is empty.
     */
    public Region randomRegion() {
        // Weights use the x/z footprint only, so a sloped region counts by its projected area.
        float total = 0;
        for (Region region : regions) total += (region.maxX - region.minX) * (region.maxZ - region.minZ);
        float pick = (float) Math.random() * total;
        for (Region region : regions) {
            pick -= (region.maxX - region.minX) * (region.maxZ - region.minZ);
            // With footprints 2 and 6 (total 8) and pick 5: 5−2 = 3 is still positive, 3−6 = −3,
            // so the second region is chosen; it has a 6/8 chance overall.
            if (pick <= 0) return region;
        }
        // Reached when float rounding leaves pick just above zero, giving the last region; an
        // empty mesh has total 0 and returns null.
        return regions.isEmpty() ? null : regions.get(regions.size() - 1);
    }

    /**
     * The region whose polygon lies under or over point, or null. The nearest one under the
     * point (up to cellHeight above it) wins; otherwise the nearest one over it.
     */
    public Region getRegionForPoint(Vector3 point) {
        Region best = null;
        float bestScore = Float.MAX_VALUE;
        for (Region region : regions) {
            if (!region.contains(point.x, point.z)) continue;
            float dy = point.y - region.pointAt(point.x, point.z).y;
            // A region below the point, or up to cellHeight above it, scores dy, so the smallest
            // drop wins. A region further above scores MAX/2 − dy and always ranks after those
            // below. With cellHeight 0.1 and point y 5: a surface at 4 scores 1, and a surface at
            // 7 scores MAX/2 + 2.
            float score = dy >= -config.cellHeight ? dy : Float.MAX_VALUE / 2 - dy;
            if (score < bestScore) {
                bestScore = score;
                best = region;
            }
        }
        return best;
    }

    /**
     * Points from from to to across the regions; empty when no path exists. The points lie on
     * the regions: the ends straight under (or over) from and to, and between them the corners
     * where the way turns.
     */
    public List<Vector3> findPath(Vector3 from, Vector3 to) {
        Region start = getRegionForPoint(from), goal = getRegionForPoint(to);
        // Either end off the mesh gives an empty path.
        if (start == null || goal == null) return new ArrayList<>();
        // A* over the regions, from centre to centre.
        float[] cost = new float[regions.size()];
        Region[] previous = new Region[regions.size()];
        Arrays.fill(cost, Float.MAX_VALUE);
        cost[start.index] = 0;
        Vector3 goalCenter = goal.center();
        // Entries are {f, region} with f = cost so far + straight distance to the goal centre.
        // Older entries for the same region stay in the queue.
        PriorityQueue<Object[]> open = new PriorityQueue<>((a, b) -> Float.compare((float) a[0], (float) b[0]));
        open.add(new Object[]{0f, start});
        while (!open.isEmpty()) {
            Region region = (Region) open.poll()[1];
            // Stops once the goal is polled, so its previous entry is final.
            if (region == goal) break;
            Vector3 center = region.center();
            for (Region next : region.links) {
                Vector3 nextCenter = next.center();
                float nextCost = cost[region.index] + center.distanceTo(nextCenter);
                if (nextCost < cost[next.index]) {
                    cost[next.index] = nextCost;
                    previous[next.index] = region;
                    open.add(new Object[]{nextCost + nextCenter.distanceTo(goalCenter), next});
                }
            }
        }
        // The goal was never reached, unless it is the start, which has no previous entry.
        if (goal != start && previous[goal.index] == null) return new ArrayList<>();

        ArrayList<Region> chain = new ArrayList<>();
        // Follows previous back from the goal and stops at the start explicitly. When start equals
        // goal the chain holds one region.
        for (Region region = goal; region != null; region = region == start ? null : previous[region.index]) {
            chain.add(region);
        }
        Collections.reverse(chain);
        // Portals as left and right points seen in the direction of travel.
        Vector3 begin = start.pointAt(from.x, from.z), end = goal.pointAt(to.x, to.z);
        ArrayList<Vector3> lefts = new ArrayList<>(), rights = new ArrayList<>();
        lefts.add(begin);
        rights.add(begin);
        for (int i = 1; i < chain.size(); i++) {
            Region a = chain.get(i - 1), b = chain.get(i);
            // The portal is the overlap of the two rectangles' bounds, which for edge neighbours
            // is a segment, with heights taken from a's plane. For a with x 0..2, z 0..2 and b
            // with x 2..4, z 0..1, the portal runs from p (2, 0) to q (2, 1).
            Vector3 p = a.pointAt(Math.max(a.minX, b.minX), Math.max(a.minZ, b.minZ));
            Vector3 q = a.pointAt(Math.min(a.maxX, b.maxX), Math.min(a.maxZ, b.maxZ));
            float dx = (b.minX + b.maxX) - (a.minX + a.maxX), dz = (b.minZ + b.maxZ) - (a.minZ + a.maxZ);
            // dx, dz is twice the step from a's centre to b's centre, and the cross product sign
            // picks the left end. Travelling +x (dz 0), p with the smaller z gives a negative
            // value, so q, with the larger z, goes to lefts.
            boolean pLeft = dx * (p.z - q.z) - dz * (p.x - q.x) > 0;
            lefts.add(pLeft ? p : q);
            rights.add(pLeft ? q : p);
        }
        // begin and end enter both lists as zero-width first and last portals, so the funnel
        // starts and ends on the exact points.
        lefts.add(end);
        rights.add(end);
        return stringPull(lefts, rights);
    }

    /**
     * The funnel algorithm in x/z: the shortest way through the portals.
     */
    private static List<Vector3> stringPull(List<Vector3> lefts, List<Vector3> rights) {
        ArrayList<Vector3> path = new ArrayList<>();
        // Funnel state: the apex, the left and right edge points, and the portal index of each.
        // Sides are compared by identity with apex to spot a collapsed edge.
        Vector3 apex = lefts.get(0), left = apex, right = apex;
        int apexIndex = 0, leftIndex = 0, rightIndex = 0;
        path.add(apex.clone());
        for (int i = 1; i < lefts.size(); i++) {
            Vector3 newLeft = lefts.get(i), newRight = rights.get(i);
            // A non-positive area means newRight does not widen the funnel on the right. It
            // tightens the right edge unless it crosses the left edge; if it does, the left point
            // becomes a path corner and the new apex.
            if (area(apex, right, newRight) <= 0) {
                if (apex == right || area(apex, left, newRight) > 0) {
                    right = newRight;
                    rightIndex = i;
                } else {
                    path.add(left.clone());
                    apex = right = left;
                    apexIndex = rightIndex = leftIndex;
                    // The loop's i++ then resumes at the portal after the new apex.
                    i = apexIndex;
                    continue;
                }
            }
            // The mirror of the right-side test, with the sign reversed for the left edge.
            if (area(apex, left, newLeft) >= 0) {
                if (apex == left || area(apex, right, newLeft) < 0) {
                    left = newLeft;
                    leftIndex = i;
                } else {
                    path.add(right.clone());
                    apex = left = right;
                    apexIndex = leftIndex = rightIndex;
                    i = apexIndex;
                }
            }
        }
        Vector3 end = lefts.get(lefts.size() - 1);
        // Identity compare: the end is added unless the funnel already made it the apex, which
        // avoids a duplicate last point.
        if (apex != end) path.add(end.clone());
        return path;
    }

    private static float area(Vector3 a, Vector3 b, Vector3 c) {
        // Twice the signed x/z area of triangle a, b, c; its sign tells which side of line a→b
        // point c lies on, and zero means collinear.
        return (c.x - a.x) * (b.z - a.z) - (b.x - a.x) * (c.z - a.z);
    }

    /**
     * Moves to back onto the mesh along the way from from, e.g. when to left it: to takes the x
     * and z of the mesh point nearest to (to.x, from.y, to.z); its y stays.
     */
    public Vector3 clampPosition(Vector3 from, Vector3 to) {
        Vector3 best = null;
        float bestDistance = Float.MAX_VALUE;
        // Keeping from.y in the query makes the region on the mover's level nearest when regions
        // are stacked at the same x and z, since distanceToSq includes the height gap.
        Vector3 query = new Vector3(to.x, from.y, to.z);
        for (Region region : regions) {
            Vector3 point = region.clamp(to.x, to.z);
            float distance = point.distanceToSq(query);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = point;
            }
        }
        // Changes to in place and returns it; with no regions it is returned unchanged.
        if (best != null) to.set(best.x, to.y, best.z);
        return to;
    }
}
