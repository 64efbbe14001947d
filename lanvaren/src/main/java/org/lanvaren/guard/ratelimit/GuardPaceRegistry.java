/*
 * Keeps the node's pace schedules, one per bucket and interval, so every pace: rule naming the
 * same bucket at the same rate shares one client's turns. After every rule load the engine passes
 * the buckets still in use, and the schedules of the others are dropped. Also counts, per rule
 * name, the requests a pacer refused because their turn lay past max-wait.
 */
package org.lanvaren.guard.ratelimit;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import org.lanvaren.FCConfig;

/**
 * The node's pace schedules and refusal counts.
 */
public final class GuardPaceRegistry {

	/** Keyed by "INTERVAL@BUCKET" - the interval is digits, so the first '@' ends it. */
	private static final ConcurrentHashMap<String,PaceSchedule> SCHEDULES = new ConcurrentHashMap<String,PaceSchedule>();

	/** Refused requests per rule name. */
	private static final ConcurrentHashMap<String,LongAdder> REFUSED = new ConcurrentHashMap<String,LongAdder>();

	private GuardPaceRegistry() {
	}

	/** @return whether pacing is on ({@code front-cache.guard-rules.pace.enabled}, default true). */
	public static boolean isEnabled() {
		return Boolean.parseBoolean(FCConfig.getProperty("front-cache.guard-rules.pace.enabled", "true"));
	}

	/** @return the schedule of the spec's bucket and interval, made on first use. */
	public static PaceSchedule schedule(PaceSpec spec) {
		long interval = spec.getIntervalMicros();
		return SCHEDULES.computeIfAbsent(interval+"@"+spec.getBucket(), k -> new PaceSchedule(spec.getBucket(), interval));
	}

	/** Drops the schedules of every bucket not named. */
	public static void retain(Set<String> buckets) {
		SCHEDULES.values().removeIf(schedule -> !buckets.contains(schedule.getBucket()));
	}

	/** @return the current schedules (a read-only live view). */
	public static Collection<PaceSchedule> getSchedules() {
		return Collections.unmodifiableCollection(SCHEDULES.values());
	}

	/** Counts one request the rule's pacer refused. */
	public static void countRefused(String rule) {
		REFUSED.computeIfAbsent(rule, r -> new LongAdder()).increment();
	}

	/** @return the requests the rule's pacer refused, since the node started. */
	public static long getRefused(String rule) {
		LongAdder refused = REFUSED.get(rule);
		return (null==refused) ? 0L : refused.sum();
	}
}
