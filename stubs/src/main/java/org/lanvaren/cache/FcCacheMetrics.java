/*
 * Stand-in for the cache engine, which this slice of the node does not hold: the cache read
 * counters. Nothing here reads a cache, so there are no outcomes and every count is 0.
 */
package org.lanvaren.cache;

/**
 * Cache reads counted by outcome.
 */
public class FcCacheMetrics {

    /**
     * What became of a cache read, with the tags of its series. No constants: without a cache
     * there is no read to count, and no series is bound.
     */
    public enum Outcome {
        ;

        public String getResult() {
            return name().toLowerCase();
        }

        public String getTier() {
            return name().toLowerCase();
        }
    }

    /** Reads with this outcome since JVM start - 0, nothing reads a cache here. */
    public static long count(Outcome outcome) {
        return 0;
    }
}
