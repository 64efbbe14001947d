/*
 * FcCommandMetrics over RollingCounters: rolling and total counts, error percentage, latency
 * percentiles, rotation and the budget watchdog.
 */
package org.lanvaren.resilience;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class FcCommandMetricsTest {

	/** A fresh instance that the scheduler thread neither rotates nor sweeps. */
	private static FcCommandMetrics detached(String key, int rollingStatsMs) {
		FcCommandMetrics metrics = FcCommandMetrics.getInstance(key, "G", rollingStatsMs);
		FcCommandMetrics.reset();
		return metrics;
	}

	@Test
	void countsAndErrorPercentage() {
		// Each test passes its own key, so its counts are its own.
		FcCommandMetrics m = detached("FcCommandMetricsTest-counts", 10000);
		// With no requests the error percentage is 0.
		assertEquals(0, m.getErrorPercentage());
		for (int i = 0; i < 5; i++) {
			m.markEvent(FcEventType.SUCCESS);
		}
		m.markEvent(FcEventType.FAILURE);
		m.markEvent(FcEventType.TIMEOUT);
		m.markEvent(FcEventType.SEMAPHORE_REJECTED);
		m.markEvent(FcEventType.BUDGET_OVERRUN_OBSERVED);
		// BUDGET_OVERRUN_OBSERVED is not a request: 5 successes, 1 failure, 1 timeout and 1
		// rejection make 8.
		assertEquals(8, m.getRollingTotalRequests());
		assertEquals(3, m.getRollingErrorCount());
		// Failure, timeout and semaphore rejection are the 3 errors; 3 / 8 is 37.5, cut down to
		// 37.
		assertEquals(37, m.getErrorPercentage());
		assertEquals(5, m.getTotalCount(FcEventType.SUCCESS));
	}

	@Test
	void rotationClearsTheBucketThatRollsOff() {
		FcCommandMetrics m = detached("FcCommandMetricsTest-rotate", 2000);
		m.markEvent(FcEventType.SUCCESS);
		m.recordLatency(100);
		// markStart with a zero budget returns null, yet the execution is counted, and
		// markEnd(null) ends it.
		m.markEnd(m.markStart(0, null));
		m.rotate();
		m.markEvent(FcEventType.SUCCESS);
		m.recordLatency(300);
		assertEquals(2, m.getRollingCount(FcEventType.SUCCESS));
		assertEquals(1, m.getRollingMaxConcurrentExecutionCount());
		// With a 2000 ms window the first bucket rolls off on the second rotate, taking its
		// success, its concurrency peak and its 100 ms latency; the total count keeps both
		// successes.
		m.rotate();
		assertEquals(1, m.getRollingCount(FcEventType.SUCCESS));
		assertEquals(2, m.getTotalCount(FcEventType.SUCCESS));
		assertEquals(0, m.getRollingMaxConcurrentExecutionCount());
		FcCommandMetrics.LatencySnapshot s = m.latencySnapshot();
		assertEquals(1, s.getCount());
		assertEquals(300, s.getMean());
	}

	@Test
	void latencyPercentiles() {
		FcCommandMetrics m = detached("FcCommandMetricsTest-latency", 10000);
		// An empty window gives 0 for every percentile.
		assertEquals(0L, m.getLatencyPercentiles().get("99.5"));
		for (int i = 1; i <= 100; i++) {
			m.recordLatency(i);
		}
		Map<String, Long> p = m.getLatencyPercentiles();
		// The keys come in this fixed order.
		assertEquals("[0, 25, 50, 75, 90, 95, 99, 99.5, 100]", p.keySet().toString());
		// For readings 1 to 100, the 0th percentile is 1, the 50th is 50 and the 100th is 100; the
		// mean, 5050 / 100 = 50.5, is cut down to 50.
		assertEquals(1L, p.get("0"));
		assertEquals(50L, p.get("50"));
		assertEquals(99L, p.get("99"));
		assertEquals(100L, p.get("100"));
		assertEquals(50, m.getLatencyMean());
		// out-of-range readings are clamped, not thrown
		m.recordLatency(-5);
		m.recordLatency(400000);
		long max = m.getLatencyPercentiles().get("100");
		assertTrue(max >= RollingCounters.MAX_TRACKED_LATENCY_MS && max < 301000, "max " + max);
	}

	@Test
	void budgetOverrunCountedOnce() throws InterruptedException {
		FcCommandMetrics m = detached("FcCommandMetricsTest-budget", 10000);
		// A zero budget returns null; budgets of 1 ms and 60,000 ms return handles.
		assertNull(m.markStart(0, "no budget"));
		FcCommandMetrics.InFlight slow = m.markStart(1, "slow");
		FcCommandMetrics.InFlight fast = m.markStart(60000, "fast");
		assertEquals(3, m.getCurrentConcurrentExecutionCount());
		// After 20 ms only the 1 ms budget is overrun; the second sweep does not count it again.
		Thread.sleep(20);
		m.sweepOverruns();
		m.sweepOverruns();
		assertEquals(1, m.getTotalCount(FcEventType.BUDGET_OVERRUN_OBSERVED));
		m.markEnd(slow);
		m.markEnd(fast);
		m.markEnd(null);
		assertEquals(0, m.getCurrentConcurrentExecutionCount());
		// Starts, ends and overruns are not requests, so the rolling total stays 0.
		assertEquals(0, m.getRollingTotalRequests());
	}
}
