/*
 * Stand-in for the cache engine, which this slice of the node does not hold: the processor as the
 * metrics export sees it, reduced to its statistics.
 */
package org.lanvaren.cache;

/**
 * A running cache, as far as the metrics export reads it.
 */
public interface CacheProcessor {

    CacheStats getCacheStats();
}
