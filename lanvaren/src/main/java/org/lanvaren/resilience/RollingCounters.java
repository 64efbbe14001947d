/*
 * Counts events and records latencies into a ring of one-second buckets: increment and
 * recordLatency write to the current bucket, and readers sum or merge every bucket to get window
 * figures. Nothing here calls rotate, so the one-second resolution holds only if the owner calls
 * it once per second. rotate clears the next bucket before making it current, so the window spans
 * the latest bucketCount rotations, while the cumulative totals never roll.
 */
package org.lanvaren.resilience;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import org.HdrHistogram.ConcurrentHistogram;
import org.HdrHistogram.Histogram;

/**
 * Fixed-resolution (one second) rolling window of per-event counts and latency histograms.
 *
 * <p>Each bucket owns a per-event {@link LongAdder} array AND its own latency histogram, so
 * rolling an old bucket away also rolls its latency samples away. Totals since construction are
 * kept separately per event.
 *
 * @param <E> the event enum; its ordinals index the per-bucket counter arrays
 */
public final class RollingCounters<E extends Enum<E>> {

    /**
     * Upper bound of the latency histogram - larger readings are clamped.
     */
    static final long MAX_TRACKED_LATENCY_MS = 300000L;

    /**
     * Produces snapshot keys 0, 25, 50, 75, 90, 95, 99, 99.5 and 100.
     */
    private static final double[] PERCENTILES = {0, 25, 50, 75, 90, 95, 99, 99.5, 100};

    private final int bucketCount;
    private final int eventCount;
    private final LongAdder[][] buckets;        // [bucketIdx][eventOrdinal]
    private final LongAdder[] totals;           // cumulative since construction, one per event
    private final ConcurrentHistogram[] latencyBuckets;  // latency recorded in that bucket
    /**
     * volatile so writers on other threads see the index rotate publishes; rotate is its only
     * writer.
     */
    private volatile int currentBucket = 0;

    /**
     * @param rollingStatsMs rolling window size in milliseconds; one bucket per second (minimum one)
     */
    public RollingCounters(Class<E> type, int rollingStatsMs) {
        // Integer division truncates: 10000 ms gives 10 buckets, 1500 gives 1, and anything under
        // 1000 still gives 1.
        this.bucketCount = Math.max(1, rollingStatsMs / 1000);
        this.eventCount = type.getEnumConstants().length;
        this.buckets = new LongAdder[bucketCount][];
        this.latencyBuckets = new ConcurrentHistogram[bucketCount];
        this.totals = new LongAdder[eventCount];
        for (int i = 0; i < eventCount; i++) {
            totals[i] = new LongAdder();
        }
        for (int i = 0; i < bucketCount; i++) {
            buckets[i] = new LongAdder[eventCount];
            for (int j = 0; j < eventCount; j++) {
                buckets[i][j] = new LongAdder();
            }
            // Three significant digits keeps recorded values within about 0.1 percent across the
            // whole tracked range.
            latencyBuckets[i] = new ConcurrentHistogram(MAX_TRACKED_LATENCY_MS, 3);
        }
    }

    public int getRollingStatsMs() {
        // Derived from the bucket count, so it can differ from the constructor argument: 1500 and
        // 500 both report 1000.
        return bucketCount * 1000;
    }

    int bucketCount() {
        return bucketCount;
    }

    int currentBucket() {
        return currentBucket;
    }

    public void increment(E event) {
        buckets[currentBucket][event.ordinal()].increment();
        totals[event.ordinal()].increment();
    }

    public void recordLatency(long millis) {
        // Clamps into the histogram's range: -5 records 0 and 400000 records 300000.
        latencyBuckets[currentBucket].recordValue(Math.min(Math.max(millis, 0), MAX_TRACKED_LATENCY_MS));
    }

    /** Cumulative since construction. */
    public long getTotal(E event) {
        return totals[event.ordinal()].sum();
    }

    /** Events inside the rolling window. */
    public long getRolling(E event) {
        long sum = 0;
        // Includes the current, partly filled bucket, so the window covers between bucketCount
        // minus one and bucketCount seconds.
        for (int i = 0; i < bucketCount; i++) {
            sum += buckets[i][event.ordinal()].sum();
        }
        return sum;
    }

    /**
     * Latency percentiles over the rolling window.
     *
     * <p>Values are integer milliseconds. Whole percentiles are keyed without a decimal point
     * (50, 95, …). An empty window reports zeros rather than throwing.
     */
    public FcCommandMetrics.LatencySnapshot latencySnapshot() {
        // Merging into a fresh histogram leaves the per-bucket histograms untouched for writers.
        Histogram merged = new Histogram(MAX_TRACKED_LATENCY_MS, 3);
        for (int i = 0; i < bucketCount; i++) {
            merged.add(latencyBuckets[i]);
        }
        boolean empty = 0 == merged.getTotalCount();
        Map<String, Long> percentiles = new LinkedHashMap<String, Long>();
        for (double p : PERCENTILES) {
            // 99.0 becomes "99" while 99.5 stays "99.5".
            String key = (p == Math.floor(p)) ? String.valueOf((int) p) : String.valueOf(p);
            percentiles.put(key, empty ? 0 : merged.getValueAtPercentile(p));
        }
        return new FcCommandMetrics.LatencySnapshot(empty ? 0 : (long) merged.getMean(),
                percentiles, merged.getTotalCount());
    }

    /**
     * Advance the ring, clearing the bucket that rolls off.
     *
     * <p>Callers may race this against {@link #increment}: a call that read the bucket index
     * just before the rotation may increment the bucket being cleared, losing that increment.
     *
     * @return the index of the bucket that went live
     */
    public int rotate() {
        // With a single bucket, next is the current bucket, so each rotate clears the whole
        // window.
        int next = (currentBucket + 1) % bucketCount;
        for (LongAdder adder : buckets[next]) {
            adder.reset();
        }
        latencyBuckets[next].reset();
        currentBucket = next;
        return next;
    }

}
