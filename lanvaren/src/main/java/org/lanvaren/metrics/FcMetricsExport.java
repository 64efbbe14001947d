/*
 * Publishes the node's internal counters through Micrometer to a Prometheus scrape registry, an
 * OTLP push registry or both, as configuration chooses. start() builds one shared instance around
 * a composite registry whose filter prefixes every meter name. It then binds meters that read live
 * values from the cache, resilience commands, thread pools, include combining, guard rules,
 * visitor types, plugins and the JVM at each sample. Sources that appear later are picked up by
 * refresh(), which re-runs the binders; each binder remembers what it bound in a flag or map, so
 * repeated calls add only new series. stop() closes the registry and clears the instance, after
 * which scrape() returns null and refresh() does nothing.
 */
package org.lanvaren.metrics;

import io.github.resilience4j.micrometer.tagged.TaggedBulkheadMetrics;
import io.github.resilience4j.micrometer.tagged.TaggedCircuitBreakerMetrics;
import io.github.resilience4j.micrometer.tagged.TaggedTimeLimiterMetrics;
import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.FunctionCounter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.ExecutorServiceMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.composite.CompositeMeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheusmetrics.PrometheusConfig;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;
import io.micrometer.registry.otlp.OtlpConfig;
import io.micrometer.registry.otlp.OtlpMeterRegistry;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.ToLongFunction;

import org.lanvaren.FCConfig;
import org.lanvaren.LanvaRenEngine;
import org.lanvaren.bots.VisitorTypeRequests;
import org.lanvaren.bots.VisitorTypes;
import org.lanvaren.cache.CacheManager;
import org.lanvaren.cache.CacheProcessor;
import org.lanvaren.cache.CacheStats;
import org.lanvaren.cache.FcCacheMetrics;
import org.lanvaren.guard.GuardAction;
import org.lanvaren.guard.GuardHold;
import org.lanvaren.guard.GuardOutcome;
import org.lanvaren.guard.GuardRule;
import org.lanvaren.guard.GuardRuleEngine;
import org.lanvaren.guard.GuardTraffic;
import org.lanvaren.guard.ratelimit.GuardPaceRegistry;
import org.lanvaren.guard.ratelimit.GuardRateLimiterRegistry;
import org.lanvaren.guard.ratelimit.PaceSchedule;
import org.lanvaren.guard.ratelimit.WindowLimiter;
import org.lanvaren.include.combine.FcCombineMetrics;
import org.lanvaren.io.PluginStats;
import org.lanvaren.plugin.host.LanvarenPlugins;
import org.lanvaren.resilience.FcCommandMetrics;
import org.lanvaren.resilience.FcEventType;
import org.lanvaren.resilience.FcResilienceRegistry;
import org.lanvaren.resilience.FcThreadPools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one composite registry and its optional child registries; every other member either binds
 * meters onto that composite or reads the single static instance.
 */
public class FcMetricsExport {

    /**
     * Configuration keys read through FCConfig; the export key takes one of the four mode values
     * below, compared after trimming and lower-casing.
     */
    static final String EXPORT_KEY = "front-cache.metrics.export";
    static final String OTLP_URL_KEY = "front-cache.metrics.otlp.url";
    static final String OTLP_STEP_KEY = "front-cache.metrics.otlp.step";
    static final String OTLP_HEADERS_KEY = "front-cache.metrics.otlp.headers";

    static final String EXPORT_NONE = "none";
    static final String EXPORT_PROMETHEUS = "prometheus";
    static final String EXPORT_OTLP = "otlp";
    static final String EXPORT_BOTH = "both";

    /**
     * Prepended by the meter filter to any meter name that does not already start with it.
     */
    private static final String PREFIX = "lanvaren.";

    private static final Logger logger = LoggerFactory.getLogger(FcMetricsExport.class);

    /**
     * The one running export, or null while off. Volatile so scrape(), registry(), isEnabled() and
     * refresh() can read it without the lock that start() and stop() hold.
     */
    private static volatile FcMetricsExport instance;

    /**
     * Every binder registers here; the composite forwards each meter to whichever child registries
     * the constructor adds, so meters are defined once whatever the mode.
     */
    private final CompositeMeterRegistry registry = new CompositeMeterRegistry();
    /**
     * Null unless Prometheus is a target; scrape() checks this before scraping.
     */
    private final PrometheusMeterRegistry prometheus;
    private final OtlpMeterRegistry otlp;

    private FcMetricsExport(boolean withPrometheus, boolean withOtlp) {

        // The filter is set before any meter is bound, so every meter is renamed, including
        // resilience4j's and the JVM binders'. For example, cache.reads becomes
        // lanvaren.cache.reads, while a name already starting with lanvaren. is left as is
        // rather than doubled.
        registry.config().meterFilter(new MeterFilter() {
            @Override
            public Meter.Id map(Meter.Id id) {
                return id.getName().startsWith(PREFIX) ? id : id.withName(PREFIX + id.getName());
            }
        });

        // Each child is built only for its mode; the OTLP one takes its endpoint, step and headers
        // from config through otlpConfig().
        prometheus = withPrometheus ? new PrometheusMeterRegistry(PrometheusConfig.DEFAULT) : null;
        otlp = withOtlp ? new OtlpMeterRegistry(otlpConfig(), Clock.SYSTEM) : null;

        if (null != prometheus) {
            registry.add(prometheus);
        }

        if (null != otlp) {
            registry.add(otlp);
        }
    }

    /**
     * A second call while an export runs returns without re-reading config, so a changed mode only
     * takes effect after stop() and then start().
     */
    public static synchronized void start() {

        if (null != instance) {
            return;
        }

        // A missing key means none. Example: " Both " becomes both and turns on both targets; prom
        // matches nothing and leaves export off with a warning.
        String mode = FCConfig.getProperty(EXPORT_KEY, EXPORT_NONE).trim().toLowerCase();

        boolean withPrometheus = EXPORT_PROMETHEUS.equals(mode) || EXPORT_BOTH.equals(mode);
        boolean withOtlp = EXPORT_OTLP.equals(mode) || EXPORT_BOTH.equals(mode);

        if (!withPrometheus && !withOtlp) {
            if (!EXPORT_NONE.equals(mode)) {
                logger.warn(EXPORT_KEY + "=" + mode
                        + " is not one of none|prometheus|otlp|both - metrics export stays OFF");
            }
            return;
        }

        // A blank or whitespace-only URL counts as unset. With mode both this drops to Prometheus
        // only; with mode otlp nothing is left to export, and start returns with the instance
        // still null.
        if (withOtlp && isEmpty(FCConfig.getProperty(OTLP_URL_KEY))) {
            logger.error(EXPORT_KEY + " asks for OTLP but " + OTLP_URL_KEY
                    + " is not set - OTLP export is disabled (a push registry with no endpoint just logs failures)");
            withOtlp = false;
            if (!withPrometheus) {
                return;
            }
        }

        // The instance is published only after all meters are bound, so readers of the volatile
        // field never see one whose registry is half bound.
        FcMetricsExport export = new FcMetricsExport(withPrometheus, withOtlp);
        export.bindMeters();

        instance = export;

        logger.info("Metrics export started: prometheus=" + withPrometheus + " otlp=" + withOtlp
                + " (all series prefixed " + PREFIX + ")");
    }

    public static synchronized void stop() {

        if (null == instance) {
            return;
        }

        // Closing the composite shuts the export down; clearing instance afterwards makes scrape()
        // return null and refresh() do nothing until the next start().
        instance.registry.close();
        instance = null;
    }

    public static boolean isEnabled() {
        return null != instance;
    }

    //
    // Returns the Prometheus text payload, or null when export is off or
    // Prometheus is not among the targets.
    //
    public static String scrape() {

        // Reads the volatile field once, so a stop() between the check and the scrape cannot null
        // it under this call.
        FcMetricsExport local = instance;
        if (null == local || null == local.prometheus) {
            return null;
        }

        return local.prometheus.scrape();
    }

    //
    // The underlying registry, or null when export is off.
    //
    static MeterRegistry registry() {
        FcMetricsExport local = instance;

        return null == local ? null : local.registry;
    }

    /**
     * Runs once, from start(), before the instance is published. The binders that refresh()
     * repeats are guarded by their own flags or maps. bindJvmMetrics, bindPluginMetrics and the
     * resilience4j bindings have no guard and are reached only through this method.
     */
    private void bindMeters() {

        //
        // resilience4j's own meters for breakers, bulkheads and time limiters.
        //
        TaggedCircuitBreakerMetrics.ofCircuitBreakerRegistry(FcResilienceRegistry.circuitBreakerRegistry())
                .bindTo(registry);
        TaggedBulkheadMetrics.ofBulkheadRegistry(FcResilienceRegistry.bulkheadRegistry()).bindTo(registry);
        TaggedTimeLimiterMetrics.ofTimeLimiterRegistry(FcResilienceRegistry.timeLimiterRegistry()).bindTo(registry);

        bindCommandMetrics();
        bindThreadPools();
        bindCacheMetrics();
        bindCombineMetrics();
        bindGuardMetrics();
        bindVisitorTypeMetrics();
        bindJvmMetrics();
        bindPluginMetrics();

        // Plugins get the composite itself, so their own meters also pass through the prefix
        // filter and reach every active target.
        LanvarenPlugins.bindMeters(registry);
    }

    //
    // The process's own meters - memory, processor, uptime.
    //
    private void bindJvmMetrics() {

        new JvmMemoryMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }

    //
    // The cache - reads by outcome always, size/evictions/bytes where the
    // provider keeps them (-1 sentinel: a meter that can't be measured is not
    // registered, so a scrape or an Otlp push never carries a fake 0).
    //
    private boolean cacheBound = false;

    /**
     * Two guards. cacheReadsBound lets the read counters be bound on the first call whether or not
     * a cache exists. cacheBound is set only once a processor is found, so the size meters wait
     * for a refresh() that sees one.
     */
    private synchronized void bindCacheMetrics() {

        if (!cacheReadsBound) {
            cacheReadsBound = true;

            for (FcCacheMetrics.Outcome outcome : FcCacheMetrics.Outcome.values()) {
                // One counter per outcome, each reading FcCacheMetrics.count for its own enum
                // constant; the tags come from the constant, so the enum fixes the set of series.
                FunctionCounter.builder("cache.reads", outcome, FcCacheMetrics::count)
                        .description("Cache reads by outcome, since JVM start")
                        .tags(Tags.of("result", outcome.getResult(), "tier", outcome.getTier()))
                        .register(registry);
            }
        }

        if (cacheBound) {
            return;
        }

        CacheProcessor processor = CacheManager.existingInstance();

        if (null == processor) {
            return;
        }

        CacheStats stats = processor.getCacheStats();

        // Set before the checks below: which size meters exist is decided once, from this first
        // processor's stats. A meter whose value was -1 here is not registered on any later
        // refresh.
        cacheBound = true;

        if (-1 != stats.getL1Entries()) {
            cacheGauge("cache.entries", "Entries currently cached", Tags.of("tier", "L1"), s -> s.getL1Entries());
        }

        if (-1 != stats.getL1Evictions()) {
            // Unlike the gauges, this counter is bound to this processor object itself, not to
            // whatever CacheManager.existingInstance() returns at sample time.
            FunctionCounter.builder("cache.evictions", processor,
                    p -> p.getCacheStats().getL1Evictions())
                    .description("Entries evicted from the in-memory tier, since JVM start")
                    .tags(Tags.of("tier", "L1")).register(registry);
        }

        if (-1 != stats.getL1ContentBytes()) {
            cacheGauge("cache.content.bytes", "Bytes of response content held in the in-memory tier", Tags.of("tier", "L1"), s -> s.getL1ContentBytes());
        }

        if (-1 != stats.getL2Entries()) {
            cacheGauge("cache.entries", "Entries currently cached", Tags.of("tier", "L2"), s -> s.getL2Entries());
        }

        if (-1 != stats.getL2DiskBytes()) {
            cacheGauge("cache.disk.bytes", "Bytes the on-disk tier occupies", Tags.of("tier", "L2"), s -> s.getL2DiskBytes());
        }
    }

    /**
     * Guards the read-outcome counters in bindCacheMetrics separately from cacheBound.
     */
    private boolean cacheReadsBound = false;

    //
    // Reads the current processor at each sample; NaN once there is none, so a
    // missing reading is not reported as 0.
    //
    private void cacheGauge(String name, String description, Tags tags, ToLongFunction<CacheStats> read) {

        Gauge.builder(name, () -> {
            CacheProcessor current = CacheManager.existingInstance();

            // Example: with no processor the sample is NaN; with one whose L2 entry count reads
            // 1200 it is 1200.0.
            return null == current ? Double.NaN : read.applyAsLong(current.getCacheStats());
        }).description(description).tags(tags).register(registry);
    }

    //
    // Called once at start and again from refresh(), so commands added later
    // get bound too.
    //
    private void bindCommandMetrics() {

        // Each command goes through bindCommand, which skips keys already seen, so calling this
        // again only adds commands that are new.
        for (FcCommandMetrics metrics : FcCommandMetrics.all()) {
            bindCommand(metrics);
        }
    }

    /**
     * Command keys already bound; touched only inside the synchronized bindCommand.
     */
    private final Map<String, Boolean> boundCommands = new HashMap<>();

    //
    // Per-command totals come from FcCommandMetrics.
    //
    private synchronized void bindCommand(FcCommandMetrics metrics) {

        // A second FcCommandMetrics with the same key is ignored, so the meters keep reading the
        // first object's counts.
        if (Boolean.TRUE.equals(boundCommands.get(metrics.getCommandKey()))) {
            return;
        }

        boundCommands.put(metrics.getCommandKey(), Boolean.TRUE);

        Tags commandTag = Tags.of("command", metrics.getCommandKey());

        // One counter per event type. The tag value is the constant's name lower-cased with
        // underscores turned to dashes, so a constant FOO_BAR would be tagged foo-bar.
        for (FcEventType event : FcEventType.values()) {
            FunctionCounter
                    .builder("command.events", metrics, m -> m.getTotalCount(event))
                    .description("Command executions by outcome, since JVM start")
                    .tags(commandTag.and("event", event.name().toLowerCase().replace('_', '-')))
                    .register(registry);
        }

        // strongReference keeps the metrics object reachable from the gauge; Micrometer gauges
        // otherwise hold their state weakly and report NaN once it is collected.
        Gauge
                .builder("command.concurrent.executions", metrics, FcCommandMetrics::getCurrentConcurrentExecutionCount)
                .description("Commands executing right now")
                .tags(commandTag).strongReference(true).register(registry);

        //
        // One snapshot per second serves the mean and all percentile gauges of
        // the command.
        //
        LatencySnapshotCache latency = new LatencySnapshotCache(metrics);

        // The snapshot cache has no reference but these gauges, which is why each uses
        // strongReference. The mean is divided by 1000 to report seconds: a mean of 250 becomes
        // 0.25.
        Gauge
                .builder("command.latency.seconds", latency, c -> c.get().getMean() / 1000.0)
                .description("Mean command latency over the rolling window")
                .tags(commandTag.and("quantile", "mean"))
                .strongReference(true).register(registry);

        // Each percentile is looked up in the snapshot's map by this exact string, 99.5 included.
        // A key the map lacks reads as 0 through value(), not NaN. Example: a 99 entry of 1200
        // reports 1.2.
        for (String percentile : new String[] {"50", "90", "95", "99", "99.5", "100"}) {
            Gauge
                    .builder("command.latency.seconds", latency, c -> value(c.get().getPercentiles().get(percentile)) / 1000.0)
                    .description("Command latency percentile over the rolling window")
                    .tags(commandTag.and("quantile", percentile))
                    .strongReference(true).register(registry);
        }
    }

    //
    // Keeps a latency snapshot for a second, so the gauges of one command
    // share one snapshot instead of each taking their own.
    //
    private static final class LatencySnapshotCache {

        /**
         * One second in nanoseconds; a sample within it reuses the stored snapshot.
         */
        private static final long TTL_NANOS = 1_000_000_000L;

        private final FcCommandMetrics metrics;
        /**
         * Volatile so gauges sampled from different threads see the latest stored snapshot and
         * time.
         */
        private volatile FcCommandMetrics.LatencySnapshot snapshot;
        private volatile long takenNanos;

        LatencySnapshotCache(FcCommandMetrics metrics) {
            this.metrics = metrics;
        }

        /**
         * Example: a scrape at t=0 takes a snapshot; every gauge of the command sampled before
         * t=1s reuses it; a sample at t=1.2s takes a new one. Two threads arriving together past
         * the TTL may each take one, and the last write stays.
         */
        FcCommandMetrics.LatencySnapshot get() {

            FcCommandMetrics.LatencySnapshot current = snapshot;
            long now = System.nanoTime();

            // Ages are measured as nanoTime differences, which Java keeps correct across
            // wrap-around and which wall-clock changes do not affect.
            if (null == current || TTL_NANOS < now - takenNanos) {
                current = metrics.latencySnapshot();
                snapshot = current;
                takenNanos = now;
            }

            return current;
        }
    }

    /**
     * Keys already bound per guard series: rules by name|result, rate-limit and pace buckets by
     * bucket, and hold and pace meters by rule name. Used only from bindGuardMetrics and the
     * helpers it calls, under the instance lock.
     */
    private final Map<String, Boolean> boundGuardRules = new HashMap<>();
    private final Map<String, Boolean> boundRateLimitBuckets = new HashMap<>();
    private final Map<String, Boolean> boundHoldRules = new HashMap<>();
    private final Map<String, Boolean> boundPaceRules = new HashMap<>();
    private final Map<String, Boolean> boundPaceBuckets = new HashMap<>();

    //
    // Called once at start and from refresh(): rules and buckets come and go
    // with config reloads, so each is bound once as it appears.
    //
    private synchronized void bindGuardMetrics() {

        // Without an engine nothing is bound, not even the pace and rate-limit buckets that come
        // from their own registries; a later refresh() binds them once the engine exists.
        LanvaRenEngine engine = LanvaRenEngine.existingInstance();

        if (null == engine) {
            return;
        }

        bindGuardTraffic();

        GuardRuleEngine guards = engine.getGuardRuleEngine();

        if (null != guards) {
            for (GuardRule rule : guards.getRules()) {
                String name = rule.getName();
                //
                // Keyed by name and result, so a rule whose result changes
                // gets its own series.
                //
                String key = name + "|" + resultOf(rule);
                // Example: rule login in dry-run is keyed login|dry-run. After a reload without
                // dry-run and with no disposition it is keyed login|allowed and gets a second
                // counter. Both counters read guardHits("login"), which sums every rule of that
                // name.
                if (Boolean.TRUE.equals(boundGuardRules.get(key))) {
                    continue;
                }
                boundGuardRules.put(key, Boolean.TRUE);
                FunctionCounter
                        .builder("guard.actions", name, FcMetricsExport::guardHits)
                        .description("Requests matched by a guard rule, since the rules were last loaded")
                        .tags(Tags.of("name", name, "result", resultOf(rule)))
                        .register(registry);
            }

            // A second pass over the same rules binds hold and pace meters; each helper skips
            // rules it has already bound.
            for (GuardRule rule : guards.getRules()) {
                if (rule.getAction().holdsRequests()) {
                    bindHoldMetrics(rule.getName());
                }
                if (GuardAction.Type.PACE == rule.getAction().getType()) {
                    bindPaceMetrics(rule.getName());
                }
            }
        }

        // Bound per bucket, not per schedule: several schedules may share a bucket, and
        // paceTakeovers sums them.
        for (PaceSchedule schedule : GuardPaceRegistry.getSchedules()) {
            String bucket = schedule.getBucket();
            if (Boolean.TRUE.equals(boundPaceBuckets.get(bucket))) {
                continue;
            }
            boundPaceBuckets.put(bucket, Boolean.TRUE);
            FunctionCounter
                    .builder("guard.pace.takeovers", bucket, FcMetricsExport::paceTakeovers)
                    .description("Pace slot takeovers - a rising rate means the slot array is undersized")
                    .tags(Tags.of("name", bucket))
                    .register(registry);
        }

        // One counter per bucket name; rateLimitTakeovers reads the first limiter with that
        // bucket.
        for (WindowLimiter limiter : GuardRateLimiterRegistry.getLimiters()) {
            String bucket = limiter.getBucket();
            if (Boolean.TRUE.equals(boundRateLimitBuckets.get(bucket))) {
                continue;
            }
            boundRateLimitBuckets.put(bucket, Boolean.TRUE);
            FunctionCounter
                    .builder("guard.ratelimit.takeovers", bucket, FcMetricsExport::rateLimitTakeovers)
                    .description("Rate-limit slot takeovers - a rising rate means the slot array is undersized")
                    .tags(Tags.of("name", bucket))
                    .register(registry);
        }
    }

    /**
     * One refusal counter per rule name, read from GuardPaceRegistry by that name at each sample.
     */
    private void bindPaceMetrics(String rule) {

        if (Boolean.TRUE.equals(boundPaceRules.get(rule))) {
            return;
        }

        boundPaceRules.put(rule, Boolean.TRUE);

        FunctionCounter
                .builder("guard.pace.refused", rule, r -> GuardPaceRegistry.getRefused(r))
                .description("Requests a pace: guard rule refused because their turn was past max-wait")
                .tags(Tags.of("name", rule))
                .register(registry);
    }

    //
    // Takeovers are summed over every schedule sharing the bucket.
    //
    private static double paceTakeovers(final String bucket) {
        // Example: two schedules of bucket api reporting 3 and 4 takeovers give 7; a bucket with
        // no schedule left gives 0.
        long total = 0;
        for (PaceSchedule schedule : GuardPaceRegistry.getSchedules()) {
            if (bucket.equals(schedule.getBucket())) {
                total += schedule.getTakeovers();
            }
        }
        return total;
    }

    private boolean boundGuardTraffic = false;

    //
    // Bound once: the outcome series add up to arrivals; slowed requests and
    // rule errors are counted apart from them.
    //
    private void bindGuardTraffic() {

        if (boundGuardTraffic) {
            return;
        }

        boundGuardTraffic = true;

        // isOutcome picks which constants share the guard.requests name, each told apart by its
        // label as the outcome tag.
        for (GuardTraffic.Count count : GuardTraffic.Count.values()) {
            if (count.isOutcome()) {
                FunctionCounter
                        .builder("guard.requests", count, FcMetricsExport::guardTraffic)
                        .description("Top-level requests that reached the guard, by what became of them - the outcomes add up to arrivals")
                        .tags(Tags.of("outcome", count.label()))
                        .register(registry);
            }
        }

        FunctionCounter
                .builder("guard.slowed", GuardTraffic.Count.SLOWED, FcMetricsExport::guardTraffic)
                .description("Top-level requests a guard rule held - delay:, a pace's turn or a held answer - whatever their answer; not an outcome")
                .register(registry);

        FunctionCounter
                .builder("guard.rule.errors", GuardTraffic.Count.RULE_ERROR, FcMetricsExport::guardTraffic)
                .description("Guard rule evaluations skipped for an error - a predicate that threw, or a plugin predicate with no answer (fail open)")
                .register(registry);
    }

    /**
     * Reads the current GuardTraffic at each sample, giving 0 while none exists.
     */
    private static double guardTraffic(GuardTraffic.Count count) {
        GuardTraffic traffic = GuardTraffic.existingInstance();

        return null == traffic ? 0 : traffic.getTotal(count);
    }

    private boolean boundHeld = false;

    //
    // delay: and pace: rules park requests: the held gauge is bound once, the
    // hold counters once per rule.
    //
    private void bindHoldMetrics(String rule) {

        // The held gauge is bound for the first holding rule seen, then never again, whatever
        // rules come later.
        if (!boundHeld) {
            boundHeld = true;
            Gauge
                    .builder("guard.held", GuardHold.class, c -> {
                        GuardHold hold = GuardHold.existingInstance();

                        return null == hold ? 0.0 : hold.getHeld();
                    })
                    .description("Requests a delay: or pace: guard rule is holding now - parked, no thread each")
                    .register(registry);
        }

        if (Boolean.TRUE.equals(boundHoldRules.get(rule))) {
            return;
        }

        boundHoldRules.put(rule, Boolean.TRUE);
        FunctionCounter
                .builder("guard.hold", rule, FcMetricsExport::heldSeconds)
                .description("Wall-clock time a delay: or pace: guard rule held requests")
                .baseUnit("seconds")
                .tags(Tags.of("name", rule))
                .register(registry);

        // One counter per skip reason per rule, each tagged with the reason's own text.
        for (GuardHold.Skip reason : GuardHold.Skip.values()) {
            FunctionCounter
                    .builder("guard.hold.skipped", rule, r -> skippedHolds(r, reason))
                    .description("Requests a delay: guard rule answered without the hold - past a bound, in a container that cannot hold, or with the client gone")
                    .tags(Tags.of("name", rule, "reason", reason.reason()))
                    .register(registry);
        }
    }

    /**
     * Both hold readers go to the current GuardHold at sample time and give 0 when it is absent.
     */
    private static double heldSeconds(String rule) {
        GuardHold local = GuardHold.existingInstance();

        return null == local ? 0 : local.getHeldSeconds(rule);
    }

    private static double skippedHolds(String rule, GuardHold.Skip reason) {
        GuardHold local = GuardHold.existingInstance();

        return null == local ? 0 : local.getSkipped(rule, reason);
    }

    /**
     * Visitor types already bound; touched only from the synchronized bindVisitorTypeMetrics.
     */
    private final Map<String, Boolean> boundVisitorTypes = new HashMap<>();

    //
    // The built-in bot and guest types, every declared type and every type
    // seen in requests so far, each bound once.
    //
    private synchronized void bindVisitorTypeMetrics() {

        // A LinkedHashSet drops duplicates, so a declared type that has also been seen in requests
        // is bound once; bot and guest come first.
        Set<String> names = new LinkedHashSet<>();

        names.add("bot");
        names.add("guest");
        names.addAll(VisitorTypes.active().declared().keySet());
        names.addAll(VisitorTypeRequests.names());

        for (String type : names) {
            if (Boolean.TRUE.equals(boundVisitorTypes.get(type))) {
                continue;
            }
            boundVisitorTypes.put(type, Boolean.TRUE);
            FunctionCounter
                    .builder("visitor.requests", type, FcMetricsExport::visitorRequests)
                    .description("Top-level requests by visitor type - the type bots.conf decided, a declared type or bot / guest")
                    .tags(Tags.of("type", type))
                    .register(registry);
        }
    }

    /**
     * Read from VisitorTypeRequests by type name at each sample.
     */
    private static double visitorRequests(String type) {
        return VisitorTypeRequests.requests(type);
    }

    /**
     * Sums hits over every rule loaded at sample time with this name, so rules sharing a name
     * share one total; gives 0 while there is no engine or no guard engine.
     */
    private static double guardHits(String name) {

        LanvaRenEngine engine = LanvaRenEngine.existingInstance();

        if (null == engine) {
            return 0;
        }

        GuardRuleEngine guards = engine.getGuardRuleEngine();

        if (null == guards) {
            return 0;
        }

        long hits = 0;

        for (GuardRule rule : guards.getRules()) {
            if (name.equals(rule.getName())) {
                hits += rule.getHits();
            }
        }

        return hits;
    }

    /**
     * Only the first limiter with the bucket is read; gives 0 once no limiter has it.
     */
    private static double rateLimitTakeovers(String bucket) {

        for (WindowLimiter limiter : GuardRateLimiterRegistry.getLimiters()) {
            if (bucket.equals(limiter.getBucket())) {
                return limiter.getTakeovers();
            }
        }

        return 0;
    }

    //
    // Low cardinality by construction: `name` is the rule name, `result` is
    // dry-run, the action's disposition or allowed. Nothing request-derived
    // becomes a label value.
    //
    static String resultOf(GuardRule rule) {
        if (rule.isDryRun()) {
            return GuardAction.DISPOSITION_DRY_RUN;
        }

        String disposition = rule.getAction().getDisposition();

        return null != disposition ? disposition : GuardOutcome.DISPOSITION_ALLOWED;
    }

    //
    // Each pool is bound once, with its executor meters and its rejection count.
    //
    private synchronized void bindThreadPools() {

        // A pool key listed before its executor exists is skipped without being marked, so a later
        // refresh() binds it.
        for (String poolKey : FcThreadPools.all()) {

            if (Boolean.TRUE.equals(boundPools.get(poolKey))) {
                continue;
            }

            ThreadPoolExecutor pool = FcThreadPools.existing(poolKey);

            if (null == pool) {
                continue;
            }

            boundPools.put(poolKey, Boolean.TRUE);

            // Micrometer's executor meters, named after the pool key; the rejection counter below
            // is tagged with the same key.
            new ExecutorServiceMetrics(pool, poolKey, Tags.empty()).bindTo(registry);

            FunctionCounter
                    .builder("threadpool.rejections", poolKey, FcThreadPools::rejectionCount)
                    .description("Origin calls rejected because the pool was saturated, since JVM start")
                    .tags(Tags.of("pool", poolKey))
                    .register(registry);
        }
    }

    /**
     * Pool keys already bound; touched only from the synchronized bindThreadPools.
     */
    private final Map<String, Boolean> boundPools = new HashMap<>();

    private boolean combineBound = false;

    /**
     * Bound on the first call only; the three enums fix the series, so there is nothing to add
     * later. It is reached from bindMeters alone, as refresh() does not call it.
     */
    private synchronized void bindCombineMetrics() {

        if (combineBound) {
            return;
        }

        combineBound = true;

        for (FcCombineMetrics.Batch outcome : FcCombineMetrics.Batch.values()) {
            FunctionCounter
                    .builder("include.combine.batches", outcome, FcCombineMetrics::count)
                    .description("Combined origin calls by outcome, since JVM start")
                    .tags(Tags.of("result", outcome.getResult()))
                    .register(registry);
        }

        for (FcCombineMetrics.Member outcome : FcCombineMetrics.Member.values()) {
            FunctionCounter
                    .builder("include.combine.members", outcome, FcCombineMetrics::count)
                    .description("Combinable includes by how they were resolved, since JVM start")
                    .tags(Tags.of("result", outcome.getResult()))
                    .register(registry);
        }

        for (FcCombineMetrics.Error kind : FcCombineMetrics.Error.values()) {
            FunctionCounter
                    .builder("include.combine.errors", kind, FcCombineMetrics::count)
                    .description("Combine envelopes rejected as malformed, since JVM start - an origin bug")
                    .tags(Tags.of("kind", kind.getKind()))
                    .register(registry);
        }
    }

    //
    // Per loaded plugin, every series tagged {plugin=<id>}: state, errors and
    // dropped events, plus decide and serve meters for plugins of those kinds.
    //
    private void bindPluginMetrics() {

        // Reached only from bindMeters, so only plugins loaded at start get series; there is no
        // bound map here, and refresh() does not call it.
        for (String id : LanvarenPlugins.loadedIds()) {
            Tags tags = Tags.of("plugin", id);

            Gauge
                    .builder("plugin.state", id, FcMetricsExport::pluginStarted)
                    .description("1 while the plugin is started, 0 when it failed, was refused, is stopped or is degraded (a list it writes cannot be written)")
                    .tags(tags).register(registry);

            FunctionCounter
                    .builder("plugin.errors", id, plugin -> pluginStat(plugin, PluginStats::getErrors))
                    .description("Exceptions a plugin threw into the node - start, stop, its listeners, its contributions")
                    .tags(tags).register(registry);

            FunctionCounter
                    .builder("plugin.events.dropped", id, plugin -> pluginStat(plugin, PluginStats::getEventsDropped))
                    .description("Events a plugin's listeners did not receive because their queue was full")
                    .tags(tags).register(registry);

            // A plugin with no stats at bind time gets only the three meters above, whatever its
            // kinds.
            PluginStats declared = LanvarenPlugins.stats(id);

            if (null != declared && declared.getKinds().contains("decide")) {
                bindDecideMetrics(id, tags);
            }

            // One series per outcome.
            if (null != declared && declared.getKinds().contains("serve")) {
                // Three counters share one name and description and differ only by the outcome
                // tag, each reading its own PluginStats field.
                FunctionCounter
                        .builder("plugin.serve.requests", id, plugin -> pluginStat(plugin, PluginStats::getServed))
                        .description("Requests to /fc-x/<plugin>/ - answered by the plugin, refused before it (over its concurrency cap or body limit), or failed by it")
                        .tags(tags.and("outcome", "served")).register(registry);
                FunctionCounter
                        .builder("plugin.serve.requests", id, plugin -> pluginStat(plugin, PluginStats::getServeRefused))
                        .description("Requests to /fc-x/<plugin>/ - answered by the plugin, refused before it (over its concurrency cap or body limit), or failed by it")
                        .tags(tags.and("outcome", "refused")).register(registry);
                FunctionCounter
                        .builder("plugin.serve.requests", id, plugin -> pluginStat(plugin, PluginStats::getServeFailed))
                        .description("Requests to /fc-x/<plugin>/ - answered by the plugin, refused before it (over its concurrency cap or body limit), or failed by it")
                        .tags(tags.and("outcome", "failed")).register(registry);
            }
        }
    }

    /**
     * Every decide meter looks up the stats by id at sample time rather than holding the object
     * seen here.
     */
    private void bindDecideMetrics(String id, Tags tags) {

        FunctionCounter
                .builder("plugin.decide.calls", id, plugin -> pluginStat(plugin, PluginStats::getDecideCalls))
                .description("Calls into a plugin's ext: predicates, on the request thread")
                .tags(tags).register(registry);

        FunctionCounter
                .builder("plugin.decide.errors", id, plugin -> pluginStat(plugin, PluginStats::getDecideErrors))
                .description("Calls into a plugin's ext: predicates that threw - the rule did not match")
                .tags(tags).register(registry);

        FunctionCounter
                .builder("plugin.decide.switched.off", id, plugin -> pluginStat(plugin, PluginStats::getDecideSwitchedOff))
                .description("Times a plugin was switched off for going over its decide budget or throwing")
                .tags(tags).register(registry);

        Gauge
                .builder("plugin.decide.p99", id, plugin -> {
                    PluginStats stats = LanvarenPlugins.stats(plugin);

                    // A negative p99 means no reading and becomes NaN; otherwise microseconds are
                    // divided by a million, so 2500 reports 0.0025 seconds.
                    return null == stats || 0 > stats.getDecideP99Micros() ? Double.NaN : stats.getDecideP99Micros() / 1_000_000.0;
                })
                .description("The p99 of a plugin's ext: predicates over the last minute judged, against its decide budget")
                .baseUnit("seconds").tags(tags).register(registry);

        Gauge
                .builder("plugin.decide.over.budget", id, plugin -> {
                    PluginStats stats = LanvarenPlugins.stats(plugin);

                    // 1 only while the decide state string is over-budget; any other state, or
                    // missing stats, gives 0.
                    return null != stats && "over-budget".equals(stats.getDecideState()) ? 1 : 0;
                })
                .description("1 while a plugin is switched off for going over its decide budget - the rules naming its predicates do not match")
                .tags(tags).register(registry);
    }

    /**
     * 1 only when the state string is started; a plugin with no stats gives 0.
     */
    private static double pluginStarted(String id) {
        PluginStats stats = LanvarenPlugins.stats(id);

        return null != stats && "started".equals(stats.getState()) ? 1 : 0;
    }

    /**
     * Gives 0 when the plugin has no stats, else the chosen long field as a double.
     */
    private static double pluginStat(String id, ToLongFunction<PluginStats> stat) {
        PluginStats stats = LanvarenPlugins.stats(id);

        return null == stats ? 0 : stat.applyAsLong(stats);
    }

    //
    // Binds what appeared since start - commands, pools, the cache, guard
    // rules and buckets, visitor types. Does nothing while export is off.
    //
    public static void refresh() {

        // Reads the instance once, so a concurrent stop() cannot null it midway. Each binder below
        // skips what it already bound, so refresh() may be called any number of times.
        FcMetricsExport local = instance;

        if (null == local) {
            return;
        }

        local.bindCommandMetrics();
        local.bindThreadPools();
        local.bindCacheMetrics();
        local.bindGuardMetrics();
        local.bindVisitorTypeMetrics();
    }

    private static OtlpConfig otlpConfig() {

        // Config is read once here, when the registry is built; later changes to these keys need a
        // stop() and start().
        final String url = FCConfig.getProperty(OTLP_URL_KEY, "");
        final Duration step = parseStep(FCConfig.getProperty(OTLP_STEP_KEY, "60s"));
        final Map<String, String> headers =
                parseHeaders(FCConfig.getProperty(OTLP_HEADERS_KEY, ""));

        return new OtlpConfig() {
            @Override
            public String get(String key) {
                return null; // defaults for everything not given explicitly
            }

            @Override
            public String url() {
                return url;
            }

            @Override
            public Duration step() {
                return step;
            }

            @Override
            public Map<String, String> headers() {
                return headers;
            }
        };
    }

    //
    // Accepts 60s / 500ms / 2m or bare seconds; anything else falls back to 60s.
    //
    static Duration parseStep(String value) {

        // A null value is treated as empty, which fails to parse and falls back like any bad
        // value.
        String trimmed = null == value ? "" : value.trim();

        try {
            // ms is checked before s because 500ms also ends with s and would otherwise be cut to
            // 500m and fail. Examples: 2m gives two minutes, 90 gives 90 seconds, 1h fails to
            // parse and gives 60s.
            if (trimmed.endsWith("ms")) {
                return Duration.ofMillis(Long.parseLong(trimmed.substring(0, trimmed.length() - 2).trim()));
            }

            if (trimmed.endsWith("s")) {
                return Duration.ofSeconds(Long.parseLong(trimmed.substring(0, trimmed.length() - 1).trim()));
            }

            if (trimmed.endsWith("m")) {
                return Duration.ofMinutes(Long.parseLong(trimmed.substring(0, trimmed.length() - 1).trim()));
            }

            return Duration.ofSeconds(Long.parseLong(trimmed));
        } catch (RuntimeException e) {
            logger.warn("Can't read " + OTLP_STEP_KEY + "=" + value + " - using 60s");
            return Duration.ofSeconds(60);
        }
    }

    //
    // "k1=v1,k2=v2"; pairs without a name are skipped, and only the header
    // names are logged.
    //
    static Map<String, String> parseHeaders(String value) {

        // A fresh map is returned on every path, never null; empty input gives an empty map.
        Map<String, String> headers = new HashMap<>();

        if (isEmpty(value)) {
            return headers;
        }

        // Example: "a=1, b = 2,=x,c" gives {a=1, b=2}: names and values are trimmed, =x has no
        // name and c has no equals sign. Only the first = splits, so token=x=y keeps x=y as the
        // value. A repeated name keeps its last value.
        for (String pair : value.split(",")) {
            int eq = pair.indexOf('=');

            // indexOf gives -1 when there is no = and 0 when the = comes first; both are skipped.
            if (eq < 1) {
                continue;
            }

            headers.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }

        if (!headers.isEmpty()) {
            logger.debug("OTLP headers configured: " + headers.keySet());
        }

        return headers;
    }

    /**
     * Maps a missing percentile to 0 rather than letting unboxing throw.
     */
    private static long value(Long boxed) {
        return null == boxed ? 0 : boxed;
    }

    /**
     * Whitespace-only counts as empty, as does null.
     */
    private static boolean isEmpty(String value) {
        return null == value || 0 == value.trim().length();
    }
}
