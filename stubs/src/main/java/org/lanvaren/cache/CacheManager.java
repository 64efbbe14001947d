/*
 * Stand-in for the cache engine, which this slice of the node does not hold: it gives the one
 * member the metrics export calls, and there is never a cache to give.
 */
package org.lanvaren.cache;

/**
 * Hands out the running cache processor.
 */
public class CacheManager {

    /**
     * The running cache processor, or null while there is none - always null here, since this
     * slice holds no cache.
     */
    public static CacheProcessor existingInstance() {
        return null;
    }
}
