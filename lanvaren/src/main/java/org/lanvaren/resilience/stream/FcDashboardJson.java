/*
 * Turns LanvaRen's live counters into flat JSON strings shaped like Hystrix dashboard frames.
 * frames() produces one guard frame, one frame per command and one frame per live thread pool. It
 * reads shared singletons and registries (GuardTraffic, FcCommandMetrics, FcThreadPools,
 * FcResilienceConfig, LanvaRenEngine) and keeps no state of its own, so every call builds fresh
 * strings stamped with the current time. Each frame builder writes fields through small writers
 * that end every pair with a comma. For that reason each frame must close with lastField just
 * before its closing brace.
 */
package org.lanvaren.resilience.stream;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.lanvaren.LanvaRenEngine;
import org.lanvaren.guard.GuardHold;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.guard.GuardTraffic;
import org.lanvaren.resilience.FcCommandConfig;
import org.lanvaren.resilience.FcCommandMetrics;
import org.lanvaren.resilience.FcEventType;
import org.lanvaren.resilience.FcResilienceConfig;
import org.lanvaren.resilience.FcResilienceRegistry;
import org.lanvaren.resilience.FcThreadPools;

/**
 * Builds Hystrix-dashboard JSON frames from LanvaRen's own numbers, in the shape of the
 * {@code HystrixCommand} and {@code HystrixThreadPool} frames, so Turbine and hystrix-dashboard can render them.
 *
 * <p>Sourced from LanvaRen's existing counters and metrics:
 * <ul>
 *   <li>request mix / error % / totals / concurrency / latency percentiles — {@link FcCommandMetrics};</li>
 *   <li>circuit state — {@link FcResilienceRegistry#existingCircuitBreaker(String)}, peeked never created;</li>
 *   <li>timeout / isolation / threshold {@code propertyValue_*} — {@link FcCommandConfig}, the resolved
 *       per-command config read back out;</li>
 *   <li>thread-pool counters — {@link FcThreadPools}.</li>
 * </ul>
 *
 * <p>The {@code rollingCountCommandRejections} and {@code propertyValue_queueSizeRejectionThreshold}
 * fields of a {@code HystrixThreadPool} frame are per pool, not per command.
 *
 * <p>A {@code LanvarenGuard} frame ({@link #guardFrame(GuardTraffic)}) is added to
 * {@link #frames()} when the guard traffic counters exist.
 */
public class FcDashboardJson {

    /**
     * percentiles() writes exactly these nine keys in this order, and each key must match a key in
     * the latency map exactly (for example "99.5"). A key the map lacks is written as 0 rather
     * than omitted.
     */
    private static final String[] PERCENTILE_KEYS = {"0", "25", "50", "75", "90", "95", "99", "99.5", "100"};

    /**
     * The type and name guardFrame writes.
     */
    public static final String GUARD_FRAME_TYPE = "LanvarenGuard";
    public static final String GUARD_FRAME_NAME = "Guard";

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private FcDashboardJson() {
    }

    /**
     * Every frame the dashboard charts: one {@code LanvarenGuard} frame when the guard traffic counters
     * exist, one {@code HystrixCommand} frame per command, and one {@code HystrixThreadPool} frame per
     * existing thread pool.
     */
    public static List<String> frames() {
        // Frames come in a fixed order: the guard frame first, then commands, then thread pools.
        List<String> frames = new ArrayList<String>();
        // A null result means there are no guard counters, and the guard frame is left out
        // entirely.
        GuardTraffic guard = GuardTraffic.existingInstance();
        if (null != guard) {
            frames.add(guardFrame(guard));
        }
        for (FcCommandMetrics metrics : FcCommandMetrics.all()) {
            frames.add(commandFrame(metrics));
        }
        for (String poolKey : FcThreadPools.all()) {
            // A pool key can be listed while existing() returns null for it; such pools are
            // skipped rather than reported with empty numbers.
            ThreadPoolExecutor pool = FcThreadPools.existing(poolKey);
            if (null != pool) {
                frames.add(threadPoolFrame(poolKey, pool));
            }
        }
        return frames;
    }

    /**
     * The {@code HystrixCommand} dashboard frame for one command.
     */
    public static String commandFrame(FcCommandMetrics metrics) {
        // Looks up the resolved config by command key with a null second argument. Its values feed
        // the threadPool field and the non-constant propertyValue_* fields below.
        FcCommandConfig config = FcResilienceConfig.getInstance().forCommand(metrics.getCommandKey(), null);
        // The breaker may be null when none is registered for this key, and the open flag then
        // reads false.
        CircuitBreaker breaker = FcResilienceRegistry.existingCircuitBreaker(metrics.getCommandKey());

        StringBuilder json = new StringBuilder(2048);
        json.append('{');
        field(json, "type", "HystrixCommand");
        field(json, "name", metrics.getCommandKey());
        field(json, "group", metrics.getGroup());
        field(json, "currentTime", System.currentTimeMillis());
        // Only the OPEN state counts as open, so every other state the breaker reports yields
        // false.
        field(json, "isCircuitBreakerOpen", null != breaker && CircuitBreaker.State.OPEN == breaker.getState());
        field(json, "errorPercentage", metrics.getErrorPercentage());
        field(json, "errorCount", metrics.getRollingErrorCount());
        field(json, "requestCount", metrics.getRollingTotalRequests());
        field(json, "rollingCountBadRequests", metrics.getRollingCount(FcEventType.BAD_REQUEST));
        field(json, "rollingCountCollapsedRequests", metrics.getRollingCount(FcEventType.COLLAPSED));
        // Emit, fallback-emit and fallback-missing have no counter here and are always 0.
        field(json, "rollingCountEmit", 0L);
        field(json, "rollingCountExceptionsThrown", metrics.getRollingCount(FcEventType.EXCEPTION_THROWN));
        field(json, "rollingCountFailure", metrics.getRollingCount(FcEventType.FAILURE));
        field(json, "rollingCountFallbackEmit", 0L);
        field(json, "rollingCountFallbackFailure", metrics.getRollingCount(FcEventType.FALLBACK_FAILURE));
        field(json, "rollingCountFallbackMissing", 0L);
        field(json, "rollingCountFallbackRejection", metrics.getRollingCount(FcEventType.FALLBACK_REJECTION));
        field(json, "rollingCountFallbackSuccess", metrics.getRollingCount(FcEventType.FALLBACK_SUCCESS));
        field(json, "rollingCountResponsesFromCache", metrics.getRollingCount(FcEventType.RESPONSE_FROM_CACHE));
        field(json, "rollingCountSemaphoreRejected", metrics.getRollingCount(FcEventType.SEMAPHORE_REJECTED));
        field(json, "rollingCountShortCircuited", metrics.getRollingCount(FcEventType.SHORT_CIRCUITED));
        field(json, "rollingCountSuccess", metrics.getRollingCount(FcEventType.SUCCESS));
        field(json, "rollingCountThreadPoolRejected", metrics.getRollingCount(FcEventType.THREAD_POOL_REJECTED));
        field(json, "rollingCountTimeout", metrics.getRollingCount(FcEventType.TIMEOUT));
        field(json, "currentConcurrentExecutionCount", metrics.getCurrentConcurrentExecutionCount());
        field(json, "rollingMaxConcurrentExecutionCount", metrics.getRollingMaxConcurrentExecutionCount());

        // One snapshot feeds both the execute and the total latency groups, so the two carry
        // identical mean and percentile values within a frame.
        FcCommandMetrics.LatencySnapshot latency = metrics.latencySnapshot();
        field(json, "latencyExecute_mean", latency.getMean());
        percentiles(json, "latencyExecute", latency.getPercentiles());
        field(json, "latencyTotal_mean", latency.getMean());
        percentiles(json, "latencyTotal", latency.getPercentiles());

        // circuitBreaker*/execution*/timeout values come from the resolved config; the rest are fixed constants.
        field(json, "propertyValue_circuitBreakerRequestVolumeThreshold", config.getRequestVolumeThreshold());
        field(json, "propertyValue_circuitBreakerSleepWindowInMilliseconds", config.getSleepWindowMs());
        field(json, "propertyValue_circuitBreakerErrorThresholdPercentage", config.getErrorThresholdPercentage());
        field(json, "propertyValue_circuitBreakerForceOpen", false);
        field(json, "propertyValue_circuitBreakerForceClosed", false);
        field(json, "propertyValue_circuitBreakerEnabled", true);
        // The isolation setting is written as its enum constant name.
        field(json, "propertyValue_executionIsolationStrategy", config.getIsolation().name());
        field(json, "propertyValue_executionIsolationThreadTimeoutInMilliseconds", config.getTimeoutMs());
        field(json, "propertyValue_executionTimeoutInMilliseconds", config.getTimeoutMs());
        field(json, "propertyValue_executionIsolationThreadInterruptOnTimeout", config.isInterruptOnTimeout());
        // The cast selects the String overload, which writes a JSON null instead of a quoted
        // string.
        field(json, "propertyValue_executionIsolationThreadPoolKeyOverride", (String) null);
        field(json, "propertyValue_executionIsolationSemaphoreMaxConcurrentRequests", config.getSemaphoreMaxConcurrentRequests());
        field(json, "propertyValue_fallbackIsolationSemaphoreMaxConcurrentRequests", config.getFallbackSemaphoreMaxConcurrentRequests());
        field(json, "propertyValue_requestCacheEnabled", false);
        field(json, "propertyValue_requestLogEnabled", false);
        field(json, "propertyValue_metricsRollingStatisticalWindowInMilliseconds", config.getRollingStatsMs());
        // Each frame reports a single host, and a value of 1 lets an aggregator such as Turbine
        // sum frames from several hosts.
        field(json, "reportingHosts", 1L);
        field(json, "threadPool", config.getThreadPoolKey());
        // This must remain the final field. Every other writer, including percentiles, leaves a
        // trailing comma that only a following field makes valid.
        lastField(json, "rollingCountBudgetOverrunObserved", metrics.getRollingCount(FcEventType.BUDGET_OVERRUN_OBSERVED));

        json.append('}');
        return json.toString();
    }

    /**
     * The {@code LanvarenGuard} dashboard frame for request guard traffic: rolling outcome counts,
     * refused percentage, rule counts, currently held requests and held-latency percentiles.
     */
    public static String guardFrame(GuardTraffic guard) {
        long passed = guard.getRolling(GuardTraffic.Count.PASSED);
        long plugin = guard.getRolling(GuardTraffic.Count.PLUGIN);
        long rejected = guard.getRolling(GuardTraffic.Count.REJECTED);
        long challenged = guard.getRolling(GuardTraffic.Count.CHALLENGED);
        long redirected = guard.getRolling(GuardTraffic.Count.REDIRECTED);
        // Arrivals sum only the five outcome counts. SLOWED, DRY_RUN and RULE_ERROR are reported
        // separately and are not added in, so a request counted in one of those is not counted
        // twice through them.
        long arrivals = passed + plugin + rejected + challenged + redirected;
        // Refused counts rejected, challenged and redirected requests; passed and plugin outcomes
        // are excluded.
        long refused = rejected + challenged + redirected;

        int rules = 0;
        int rulesDryRun = 0;
        LanvaRenEngine engine = LanvaRenEngine.existingInstance();
        // With no engine or no rule engine, both rule counts stay at 0.
        GuardRuleEngine guardRules = null == engine ? null : engine.getGuardRuleEngine();
        if (null != guardRules) {
            // Every rule adds one to rules, and dry-run rules also add one to rulesDryRun, so
            // rulesDryRun never exceeds rules.
            for (GuardRule rule : guardRules.getRules()) {
                rules++;
                if (rule.isDryRun()) {
                    rulesDryRun++;
                }
            }
        }
        // The hold may be absent, in which case heldNow reports 0.
        GuardHold hold = GuardHold.existingInstance();
        // The held-time snapshot supplies latencyHeldCount, latencyHeld_mean and the latencyHeld
        // percentiles.
        FcCommandMetrics.LatencySnapshot held = guard.heldSnapshot();

        StringBuilder json = new StringBuilder(1024);
        json.append('{');
        field(json, "type", GUARD_FRAME_TYPE);
        field(json, "name", GUARD_FRAME_NAME);
        field(json, "group", guard.getGroup());
        field(json, "currentTime", System.currentTimeMillis());
        field(json, "requestCount", arrivals);
        // This uses integer arithmetic that truncates toward zero; for example, 3 refused out of 8
        // arrivals gives 300 / 8 = 37. Zero arrivals report 0 instead of dividing by zero.
        field(json, "refusedPercentage", 0L == arrivals ? 0L : refused * 100L / arrivals);
        field(json, "rollingCountPassed", passed);
        field(json, "rollingCountPlugin", plugin);
        field(json, "rollingCountSlowed", guard.getRolling(GuardTraffic.Count.SLOWED));
        field(json, "rollingCountRejected", rejected);
        field(json, "rollingCountChallenged", challenged);
        field(json, "rollingCountRedirected", redirected);
        field(json, "rollingCountDryRun", guard.getRolling(GuardTraffic.Count.DRY_RUN));
        field(json, "rollingCountRuleErrors", guard.getRolling(GuardTraffic.Count.RULE_ERROR));
        field(json, "rules", rules);
        field(json, "rulesDryRun", rulesDryRun);
        field(json, "heldNow", null == hold ? 0L : hold.getHeld());
        field(json, "latencyHeldCount", held.getCount());
        field(json, "latencyHeld_mean", held.getMean());
        percentiles(json, "latencyHeld", held.getPercentiles());
        field(json, "propertyValue_metricsRollingStatisticalWindowInMilliseconds", guard.getRollingStatsMs());
        lastField(json, "reportingHosts", 1L);

        json.append('}');
        return json.toString();
    }

    /**
     * The {@code HystrixThreadPool} dashboard frame for one thread pool, with the configured
     * queue size and the {@link FcThreadPools} rejection counter for that pool.
     */
    public static String threadPoolFrame(String poolKey, ThreadPoolExecutor pool) {
        // The config is consulted only for this pool's maximum queue size.
        FcResilienceConfig config = FcResilienceConfig.getInstance();

        StringBuilder json = new StringBuilder(1024);
        json.append('{');
        field(json, "type", "HystrixThreadPool");
        field(json, "name", poolKey);
        field(json, "currentTime", System.currentTimeMillis());
        // These values are read one after another from a running executor and are not taken at one
        // instant, so counts such as active versus pool size can disagree slightly.
        field(json, "currentActiveCount", pool.getActiveCount());
        field(json, "currentCompletedTaskCount", pool.getCompletedTaskCount());
        field(json, "currentCorePoolSize", pool.getCorePoolSize());
        field(json, "currentLargestPoolSize", pool.getLargestPoolSize());
        field(json, "currentMaximumPoolSize", pool.getMaximumPoolSize());
        field(json, "currentPoolSize", pool.getPoolSize());
        // Queue size is the number of tasks waiting in the executor's queue at this moment.
        field(json, "currentQueueSize", pool.getQueue().size());
        field(json, "currentTaskCount", pool.getTaskCount());

        // This reuses the executor's completed-task count since the pool was created, so the value
        // keeps growing instead of covering only a rolling window.
        field(json, "rollingCountThreadsExecuted", pool.getCompletedTaskCount());
        // The largest pool size ever reached stands in for the rolling maximum of active threads.
        field(json, "rollingMaxActiveThreads", pool.getLargestPoolSize());
        // Rejections and the queue threshold are per pool.
        field(json, "rollingCountCommandRejections", FcThreadPools.rejectionCount(poolKey));
        field(json, "propertyValue_queueSizeRejectionThreshold", config.poolMaxQueueSize(poolKey));
        // The window is the fixed default and does not come from config.
        field(json, "propertyValue_metricsRollingStatisticalWindowInMilliseconds", FcResilienceConfig.DEFAULT_ROLLING_STATS_MS);
        lastField(json, "reportingHosts", 1L);

        json.append('}');
        return json.toString();
    }

    // --- small JSON field writers (all comma-terminated except lastField) --------------

    private static void field(StringBuilder json, String name, String value) {
        // The name is appended unescaped, so callers must pass literal keys that contain no quotes
        // or control characters.
        json.append('"').append(name).append("\":");
        // A null value becomes JSON null, so a missing string never appears as the quoted word
        // "null".
        if (null == value) {
            json.append("null");
        } else {
            // Only the value goes through escape(); the surrounding quotes are added here.
            json.append('"').append(escape(value)).append('"');
        }
        json.append(',');
    }

    /**
     * Int getters widen to long and use this overload, so counts and sizes are written as bare
     * numbers.
     */
    private static void field(StringBuilder json, String name, long value) {
        json.append('"').append(name).append("\":").append(value).append(',');
    }

    private static void field(StringBuilder json, String name, boolean value) {
        json.append('"').append(name).append("\":").append(value).append(',');
    }

    /**
     * Identical to the long writer except that it adds no trailing comma, which closes the object
     * correctly.
     */
    private static void lastField(StringBuilder json, String name, long value) {
        json.append('"').append(name).append("\":").append(value);
    }

    /**
     * Writes a nested object of the nine percentile keys. Commas go only between entries inside
     * the object, and the object itself is followed by a trailing comma, so it can never be the
     * last field.
     */
    private static void percentiles(StringBuilder json, String name, Map<String, Long> values) {
        json.append('"').append(name).append("\":{");
        for (int i = 0; i < PERCENTILE_KEYS.length; i++) {
            Long value = values.get(PERCENTILE_KEYS[i]);
            // A missing percentile is written as 0, so the dashboard always receives all nine
            // keys.
            json.append('"').append(PERCENTILE_KEYS[i]).append("\":").append(null == value ? 0L : value);
            if (i < PERCENTILE_KEYS.length - 1) {
                json.append(',');
            }
        }
        json.append("},");
    }

    private static String escape(String value) {
        // The extra 8 characters are only a sizing hint for the few escapes; the builder grows as
        // needed.
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) c));
                    } else {
                        // Characters at or above 0x20, including non-ASCII ones, are copied
                        // unchanged.
                        escaped.append(c);
                    }
            }
        }
        return escaped.toString();
    }
}
