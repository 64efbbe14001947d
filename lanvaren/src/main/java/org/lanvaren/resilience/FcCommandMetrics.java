/*
 * collects per-command statistics in one JVM-wide registry keyed by command key. Event counts and
 * latencies go into a RollingCounters instance, while live concurrency sits in an atomic counter
 * plus a per-bucket peak array aligned with those counters' buckets. Callers pair each markStart
 * with a markEnd, passing back the record markStart returned. A single daemon scheduler thread,
 * started lazily by the first instance or rotation, rotates all buckets every second and sweeps
 * budgeted executions for overruns every quarter second. Because both tasks share that thread, a
 * rotation and a sweep never run at the same time.
 */
package org.lanvaren.resilience;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * per-command execution metrics: rolling counters and the latency
 * histogram and an optional per-command budget watchdog.
 * <p>
 * one process-wide registry of instances keyed by command key, so command instances
 * share counters as long as they run in the same JVM.
 * <p>
 * the once-per-second rotation task is one-for-all: it rotates every command plus all registered independent rotables.
 * watchdog checks run every SWEEP_MS on the same scheduler thread.
 */
public class FcCommandMetrics {

	private static final Logger logger = LoggerFactory.getLogger(FcCommandMetrics.class);

	/**
	 * period of the rotation task, so each rolling bucket covers one second of activity.
	 */
	static final long BUCKET_MS = 1000;

	/**
	 * period of the overrun sweep, so an overrun can be reported up to this long after its budget
	 * has passed.
	 */
	static final long SWEEP_MS = 250;

	/**
	 * entries are only ever added; just reset clears them, so every command key seen keeps its
	 * instance for the life of the JVM.
	 */
	private static final ConcurrentMap<String, FcCommandMetrics> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * copy-on-write lets rotateAll iterate a snapshot while addRotation appends from another
	 * thread.
	 */
	private static final List<Runnable> ROTATIONS = new CopyOnWriteArrayList<>();

	/**
	 * created lazily and written only while the class lock is held, in startScheduler and reset.
	 */
	private static volatile ScheduledExecutorService scheduler;

	private final String commandKey;

	private final String group;

	private final int bucketCount;

	private final RollingCounters<FcEventType> counters;

	private final AtomicInteger concurrentExecutions = new AtomicInteger(0);

	/**
	 * one slot per bucket, indexed by counters.currentBucket(); each slot holds the highest
	 * concurrency seen while that bucket was current.
	 */
	private final int[] maxConcurrentPerBucket;

	private final Set<InFlight> inFlight = ConcurrentHashMap.newKeySet();

	private FcCommandMetrics(String commandKey, String group, int rollingStatsMs) {
		this.commandKey = commandKey;
		this.group = group;
		this.counters = new RollingCounters<>(FcEventType.class, rollingStatsMs);
		// the bucket count is taken from the counters so the peak array lines up with their
		// buckets index for index.
		this.bucketCount = counters.bucketCount();
		this.maxConcurrentPerBucket = new int[bucketCount];
	}

	/**
	 * conditional-create accessor.
	 *
	 * the first caller's group/rollingStatsMs win for a given command key.
	 */
	public static FcCommandMetrics getInstance(String commandKey, String group, int rollingStatsMs) {
		// lock-free fast path for existing keys; the re-check under the class lock keeps two
		// racing first callers from creating two instances.
		FcCommandMetrics metrics = INSTANCES.get(commandKey);
		if (null != metrics) {
			return metrics;
		}
		synchronized (FcCommandMetrics.class) {
			metrics = INSTANCES.get(commandKey);
			if (null == metrics) {
				metrics = new FcCommandMetrics(commandKey, group, rollingStatsMs);
				INSTANCES.put(commandKey, metrics);
				// only the first creation actually starts the scheduler; later calls return at
				// once.
				startScheduler();
			}
		}
		return metrics;
	}

	/**
	 * unmodifiable view of every command instance in this JVM.
	 */
	public static Collection<FcCommandMetrics> all() {
		// the view is live, so instances registered afterwards show up in it too.
		return Collections.unmodifiableCollection(INSTANCES.values());
	}

	/**
	 * lookup-only accessor - never creates a registry entry.
	 * <p>
	 * unlike {@link #getInstance}, probing an unknown command key does not add a permanent
	 * instance to the registry.
	 */
	public static FcCommandMetrics existing(String commandKey) {
		return INSTANCES.get(commandKey);
	}

	/**
	 * registers an independent rotable (owners not tied to a command instance) rotated by the shared
	 * one-for-all scheduler thread.
	 */
	public static void addRotation(Runnable rotation) {
		synchronized (FcCommandMetrics.class) {
			ROTATIONS.add(rotation);
			startScheduler();
		}
	}

	/** reset of the registry and the scheduler */
	static void reset() {
		synchronized (FcCommandMetrics.class) {
			// instances still held by callers keep counting, but they are no longer rotated or
			// swept.
			INSTANCES.clear();
			if (null != scheduler) {
				scheduler.shutdownNow();
				scheduler = null;
			}
			if (!ROTATIONS.isEmpty()) {
				// registered rotations still need the scheduler
				startScheduler();
			}
		}
	}

	public String getCommandKey() {
		return commandKey;
	}

	public String getGroup() {
		return group;
	}

	// counting

	public void markEvent(FcEventType event) {
		counters.increment(event);
	}

	public void recordLatency(long executionTimeMs) {
		counters.recordLatency(executionTimeMs);
	}

	// concurrency + budget watchdog
	// one InFlight record per execution that declares a budget; discarded at markEnd, or reported by the sweep thread

	/**
	 * marks command execution start. Always feeds the approximate max concurrent execution count.
	 * @param budgetMs - budget in ms, 0 or less = watchdog off (nothing returned)
	 * @param description - for the overrun warn log
	 */
	public InFlight markStart(long budgetMs, String description) {
		// increment first so this execution is counted in the peak recorded for the current
		// bucket.
		int concurrent = concurrentExecutions.incrementAndGet();
		int bucket = counters.currentBucket();
		synchronized (maxConcurrentPerBucket) {
			if (concurrent > maxConcurrentPerBucket[bucket]) {
				maxConcurrentPerBucket[bucket] = concurrent;
			}
		}
		// concurrency is counted even when no record is returned, so markEnd must still be called,
		// with null, to undo the increment.
		if (0 >= budgetMs) {
			return null;
		}
		InFlight execution = new InFlight(System.nanoTime(), budgetMs, description);
		inFlight.add(execution);
		return execution;
	}

	/** marks command execution end */
	public void markEnd(InFlight execution) {
		// every markStart must be matched by exactly one markEnd, or the live concurrency count
		// drifts.
		concurrentExecutions.decrementAndGet();
		if (null != execution) {
			// removal stops later sweeps from reporting this execution; an overrun already
			// reported stays counted.
			inFlight.remove(execution);
		}
	}

	// derived reads

	public int getCurrentConcurrentExecutionCount() {
		return concurrentExecutions.get();
	}

	/**
	 * max concurrent executions within the rolling window - approximate by design: an increment can cross a bucket boundary, crediting the
	 * new bucket.
	 */
	public int getRollingMaxConcurrentExecutionCount() {
		int max = 0;
		// the window peak is the largest slot; for slots 3, 7 and 2 the result is 7.
		for (int i = 0; i < bucketCount; i++) {
			if (maxConcurrentPerBucket[i] > max) {
				max = maxConcurrentPerBucket[i];
			}
		}
		return max;
	}

	public long getTotalCount(FcEventType event) {
		return counters.getTotal(event);
	}

	public long getRollingCount(FcEventType event) {
		return counters.getRolling(event);
	}

	public long getRollingTotalRequests() {
		// only SUCCESS and the four error events form the total, so events such as
		// BUDGET_OVERRUN_OBSERVED never change it.
		return getRollingCount(FcEventType.SUCCESS) + getRollingErrorCount();
	}

	/** rolling failures = FAILURE + TIMEOUT + TP-rejected + semaphore-rejected */
	public long getRollingErrorCount() {
		return getRollingCount(FcEventType.FAILURE) + getRollingCount(FcEventType.TIMEOUT) + getRollingCount(FcEventType.THREAD_POOL_REJECTED)
				+ getRollingCount(FcEventType.SEMAPHORE_REJECTED);
	}

	public int getErrorPercentage() {
		long total = getRollingTotalRequests();
		// guards the division below when the window has no requests.
		if (0 == total) {
			return 0;
		}
		// multiplying before dividing keeps precision; 3 errors of 8 requests gives 300 / 8 = 37,
		// truncated.
		return (int) (getRollingErrorCount() * 100 / total);
	}

	/** immutable latency view */
	public static final class LatencySnapshot {
		private final long mean;
		/**
		 * stored as handed in by the counters.
		 */
		private final Map<String, Long> percentiles;
		private final long count;

		LatencySnapshot(long mean, Map<String, Long> percentiles, long count) {
			this.mean = mean;
			this.percentiles = percentiles;
			this.count = count;
		}

		public long getMean() {
			return mean;
		}

		public long getCount() {
			return count;
		}

		public Map<String, Long> getPercentiles() {
			return percentiles;
		}
	}

	public LatencySnapshot latencySnapshot() {
		return counters.latencySnapshot();
	}

	public long getLatencyMean() {
		// each call builds a new snapshot, so to get a mean and percentiles that agree, take
		// latencySnapshot() once and read both from it.
		return latencySnapshot().getMean();
	}

	public Map<String, Long> getLatencyPercentiles() {
		return latencySnapshot().getPercentiles();
	}

	// rotation + watchdog - scheduler thread

	/** one-for-all rotation: every command + registered rotables */
	static void rotateAll() {
		// commands rotate first, then the independent rotables; an exception stops the rest of
		// this tick, and the scheduled task logs it.
		for (FcCommandMetrics metrics : INSTANCES.values()) {
			metrics.rotate();
		}
		for (Runnable rotation : ROTATIONS) {
			rotation.run();
		}
	}

	void rotate() {
		// the bucket that becomes current starts with a max concurrency of 0
		maxConcurrentPerBucket[(counters.currentBucket() + 1) % bucketCount] = 0;
		counters.rotate();
	}

	/** one watchdog sweep over all executions with a declared budget (called by the scheduler thread) */
	static void sweepAll() {
		for (FcCommandMetrics metrics : INSTANCES.values()) {
			metrics.sweepOverruns();
		}
	}

	void sweepOverruns() {
		long now = System.nanoTime();
		// the concurrent set can be iterated while executions start and end; records added during
		// a sweep may only be seen by the next one.
		for (InFlight execution : inFlight) {
			// the flag limits each execution to one event and one warning, although its record
			// stays in the set until markEnd.
			if (!execution.reported && execution.isOverrun(now)) {
				// single sweep thread: the flag needs no CAS
				execution.reported = true;
				markEvent(FcEventType.BUDGET_OVERRUN_OBSERVED);
				logger.warn("Command " + commandKey + " exceeded its configured budget of " + execution.budgetMs
						+ "ms (" + execution.elapsedMs(now) + "ms elapsed, still running) - " + execution.description
						+ ". Not aborted: semaphore-isolated commands run on the request thread and this budget is reported, not enforced.");
			}
		}
	}

	private static void startScheduler() {
		// every caller holds the class lock, so this check and the publish below cannot race with
		// one another.
		if (null != scheduler) {
			return;
		}
		ScheduledExecutorService local = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "fc-metrics");
				// a daemon thread does not keep the JVM alive at shutdown.
				t.setDaemon(true);
				return t;
			}
		});
		// first rotation runs one full bucket after start, then at a fixed rate.
		local.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// an exception escaping a fixed-rate task would suppress all its later runs, so
				// everything is caught and logged here.
				try {
					rotateAll();
				} catch (Throwable t) {
					logger.error("Metrics rotation failed", t);
				}
			}
		}, BUCKET_MS, BUCKET_MS, TimeUnit.MILLISECONDS);
		// same single thread as the rotation task, so the two tasks never overlap.
		local.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					sweepAll();
				} catch (Throwable t) {
					logger.error("Watchdog sweep failed", t);
				}
			}
		}, SWEEP_MS, SWEEP_MS, TimeUnit.MILLISECONDS);
		// publish only after both tasks are scheduled and under the class lock: getInstance reads scheduler unsynchronized for its fast path
		scheduler = local;
	}

	/**
	 * per-execution watchdog record. Only executions that declare a positive budget are
	 * tracked. The reported flag is written only by the single sweep thread: volatile,
	 * no CAS.
	 */
	static class InFlight {
		private final long startNanos;
		private final long budgetMs;
		private final String description;
		private volatile boolean reported = false;

		InFlight(long startNanos, long budgetMs, String description) {
			this.startNanos = startNanos;
			this.budgetMs = budgetMs;
			// a null description becomes empty so the warning does not print the word null.
			this.description = null == description ? "" : description;
		}

		boolean isOverrun(long nowNanos) {
			// strictly greater, so with a 500 ms budget an elapsed time of exactly 500 ms is not
			// an overrun.
			return elapsedMs(nowNanos) > budgetMs;
		}

		long elapsedMs(long nowNanos) {
			// conversion truncates, so 500.9 ms elapsed counts as 500.
			return TimeUnit.NANOSECONDS.toMillis(nowNanos - startNanos);
		}
	}
}
