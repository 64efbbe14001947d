/*
 * Stand-in for the cache engine, which this slice of the node does not hold: the size figures of
 * the two cache tiers that the metrics export reads.
 */
package org.lanvaren.cache;

/**
 * Sizes of the in-memory (L1) and on-disk (L2) tiers; -1 for a figure the cache does not keep.
 */
public interface CacheStats {

    long getL1Entries();

    long getL1Evictions();

    long getL1ContentBytes();

    long getL2Entries();

    long getL2DiskBytes();
}
