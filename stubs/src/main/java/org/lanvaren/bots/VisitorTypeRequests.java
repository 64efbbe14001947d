/*
 * Stand-in for the bot classifier, which this slice of the node does not hold: the per-type
 * request counts, of which there are none since no request is classified here.
 */
package org.lanvaren.bots;

import java.util.Collection;
import java.util.Collections;

/**
 * Top-level requests counted by visitor type.
 */
public class VisitorTypeRequests {

    /** The visitor types seen in requests so far - none here. */
    public static Collection<String> names() {
        return Collections.emptyList();
    }

    /** Requests of this visitor type since JVM start - 0 here. */
    public static long requests(String type) {
        return 0;
    }
}
