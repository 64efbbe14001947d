/*
 * Counts what became of the top-level requests that reached the guard, over a rolling window and
 * since start: the five outcomes, which add up to arrivals, and apart from them the requests a
 * rule slowed, the dry-run matches and the rule errors. The time requests were held is recorded
 * as a latency. The window rotates on the shared metrics thread of FcCommandMetrics.
 */
package org.lanvaren.guard;

import org.lanvaren.core.RequestContext;
import org.lanvaren.resilience.FcCommandMetrics;
import org.lanvaren.resilience.FcResilienceConfig;
import org.lanvaren.resilience.RollingCounters;

/**
 * The guard's traffic counters, for the dashboard frame and the metrics export.
 */
public final class GuardTraffic {

	public enum Count {
		PASSED(true), PLUGIN(true), REJECTED(true), CHALLENGED(true), REDIRECTED(true),
		SLOWED(false), DRY_RUN(false), RULE_ERROR(false);

		private final boolean outcome;

		Count(boolean outcome) {
			this.outcome = outcome;
		}

		/** @return whether this is an outcome - the outcomes add up to arrivals. */
		public boolean isOutcome() {
			return outcome;
		}

		/** @return the name in lower case, dashed - {@code dry-run}. */
		public String label() {
			return name().toLowerCase().replace('_', '-');
		}
	}

	private static volatile GuardTraffic instance;

	private final RollingCounters<Count> counters =
			new RollingCounters<Count>(Count.class, FcResilienceConfig.DEFAULT_ROLLING_STATS_MS);

	private GuardTraffic() {
		FcCommandMetrics.addRotation(counters::rotate);
	}

	public static GuardTraffic getInstance() {
		GuardTraffic built = instance;
		if (null!=built) return built;
		synchronized (GuardTraffic.class) {
			if (null==instance) instance = new GuardTraffic();
			return instance;
		}
	}

	/** The instance, if one was built (does NOT build one). */
	public static GuardTraffic existingInstance() {
		return instance;
	}

	/** Counts a rule error - not for a start-up probe, which is not traffic. */
	public static void ruleError(RequestContext ctx) {
		if (null!=ctx && ctx.isGuardProbe()) return;
		getInstance().count(Count.RULE_ERROR);
	}

	public void count(Count count) {
		counters.increment(count);
	}

	/** Records how long a request was held. */
	public void held(long millis) {
		counters.recordLatency(millis);
	}

	/** @return the hold lengths over the rolling window. */
	public FcCommandMetrics.LatencySnapshot heldSnapshot() {
		return counters.latencySnapshot();
	}

	public long getRolling(Count count) {
		return counters.getRolling(count);
	}

	public long getTotal(Count count) {
		return counters.getTotal(count);
	}

	public int getRollingStatsMs() {
		return counters.getRollingStatsMs();
	}

	public String getGroup() {
		return "LanvaRen";
	}
}
