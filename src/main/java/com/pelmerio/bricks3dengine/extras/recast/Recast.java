package com.pelmerio.bricks3dengine.extras.recast;

/**
 * Recast navigation-mesh building: options shared by its stages.
 */
public class Recast {

    /**
     * How the walkable area is split into regions.
     */
    public enum PartitionType {MONOTONE}
}
