/*
 * Stand-in for the origin pools, which this slice of the node does not hold: there is no origin
 * pool here, so no key is listed, no executor exists and nothing is rejected.
 */
package org.lanvaren.resilience;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The origin thread pools, by pool key.
 */
public class FcThreadPools {

    /** The keys of every pool - none here. */
    public static Collection<String> all() {
        return Collections.emptyList();
    }

    /** The executor of the pool, or null when it does not exist - always null here. */
    public static ThreadPoolExecutor existing(String key) {
        return null;
    }

    /** Calls the pool rejected since JVM start - 0 here. */
    public static long rejectionCount(String key) {
        return 0;
    }
}
