/*
 * Stand-in for include combining, which this slice of the node does not hold: the combine
 * counters. Nothing here combines includes, so the outcome enums have no constants and every
 * count is 0.
 */
package org.lanvaren.include.combine;

/**
 * Combined origin calls, their members and malformed envelopes, counted by outcome.
 */
public class FcCombineMetrics {

    /** What became of a combined origin call. No constants: nothing is combined here. */
    public enum Batch {
        ;

        public String getResult() {
            return name().toLowerCase();
        }
    }

    /** How a combinable include was resolved. No constants: nothing is combined here. */
    public enum Member {
        ;

        public String getResult() {
            return name().toLowerCase();
        }
    }

    /** Why a combine envelope was rejected. No constants: nothing is combined here. */
    public enum Error {
        ;

        public String getKind() {
            return name().toLowerCase();
        }
    }

    public static long count(Batch outcome) {
        return 0;
    }

    public static long count(Member outcome) {
        return 0;
    }

    public static long count(Error kind) {
        return 0;
    }
}
