/*
 * Immutable set of navmesh build settings, created only through Builder: the caller sets its
 * fields, and build copies them into final fields.
 */
package com.pelmerio.bricks3dengine.extras.recast;

/**
 * Settings of a Recast navmesh build. Sizes are in world units and agentMaxSlope in degrees.
 */
public class RecastConfig {
    public final Recast.PartitionType partitionType;
    public final float cellSize, cellHeight;
    public final float agentHeight, agentRadius, agentMaxClimb, agentMaxSlope;

    private RecastConfig(Builder builder) {
        partitionType = builder.partitionType;
        cellSize = builder.cellSize;
        cellHeight = builder.cellHeight;
        agentHeight = builder.agentHeight;
        agentRadius = builder.agentRadius;
        agentMaxClimb = builder.agentMaxClimb;
        agentMaxSlope = builder.agentMaxSlope;
    }

    /**
     * Fields are set directly, then build() makes the immutable config.
     */
    public static class Builder {
        /**
         * MONOTONE is the default partitioning, and the numeric fields are 0 until set. Later
         * changes to a builder do not affect configs already built.
         */
        public Recast.PartitionType partitionType = Recast.PartitionType.MONOTONE;
        public float cellSize, cellHeight;
        public float agentHeight, agentRadius, agentMaxClimb, agentMaxSlope;

        public RecastConfig build() {
            return new RecastConfig(this);
        }
    }
}
