/*
 * Keeps one WindowLimiter per rate-limit bucket for the whole node. A rule asks for its bucket's
 * limiter with the window it wants; when the window changed (a reload edited the rule), a fresh
 * limiter replaces the old one. After every rule load the engine passes the buckets still in use,
 * and the others are dropped.
 */
package org.lanvaren.guard.ratelimit;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The node's rate-limit buckets, one {@link WindowLimiter} each.
 */
public final class GuardRateLimiterRegistry {

	private static final ConcurrentHashMap<String,WindowLimiter> LIMITERS = new ConcurrentHashMap<String,WindowLimiter>();

	private GuardRateLimiterRegistry() {
	}

	/**
	 * @return the bucket's limiter - a new one when there is none yet or when the one there counts
	 * another window.
	 */
	public static WindowLimiter limiter(String bucket, long windowMillis) {
		// Nearly every call finds its limiter, without the lock of compute
		WindowLimiter limiter = LIMITERS.get(bucket);
		if (null!=limiter && windowMillis==limiter.getWindowMillis()) return limiter;
		return LIMITERS.compute(bucket, (b, old) ->
				(null!=old && windowMillis==old.getWindowMillis()) ? old : new WindowLimiter(b, windowMillis));
	}

	/** Drops the limiters of every bucket not named. */
	public static void retain(Set<String> buckets) {
		LIMITERS.keySet().retainAll(buckets);
	}

	/** @return the current limiters (a read-only live view). */
	public static Collection<WindowLimiter> getLimiters() {
		return Collections.unmodifiableCollection(LIMITERS.values());
	}
}
