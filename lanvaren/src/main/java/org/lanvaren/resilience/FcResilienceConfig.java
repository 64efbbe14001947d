/*
 * Resolves circuit-breaker, timeout, bulkhead and thread-pool settings from a properties file into
 * cached per-command FcCommandConfig objects and per-pool integers. One process-wide instance is
 * built lazily by getInstance, or replaced by reload or install. Each instance wraps one
 * Properties set and caches built command configs by key. Every lookup tries the canonical prefix
 * and then the legacy prefix. Command lookups then follow an inheritance chain of other command
 * keys, and every lookup then tries the default scope at both prefixes and finally a built-in
 * constant. Malformed integers are logged and replaced by the constant rather than failing.
 */
package org.lanvaren.resilience;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.lanvaren.FCConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the resilience settings from {@code conf/resilience.properties} and resolves them
 * per command and per thread pool.
 *
 * <p>Keys are read under the canonical {@code resilience.*} prefix, falling back to the legacy
 * {@code hystrix.*} prefix, and to a built-in default when neither is set.
 *
 * <p>{@code conf/resilience.properties} is the file in use. Its legacy predecessor
 * {@code conf/hystrix.properties} is NOT read (the {@code hystrix.command.*} /
 * {@code hystrix.threadpool.*} key prefixes are still honoured). {@link #load()} logs when it
 * finds the retired name.
 *
 * <p>An unreadable file does NOT fail start-up: every setting falls back to its built-in default
 * instead.
 *
 * <p>{@code fallback.isolation.semaphore.maxConcurrentRequests} is parsed but not enforced:
 * concurrent fallbacks are already bounded by
 * {@code execution.isolation.semaphore.maxConcurrentRequests}, because a call only reaches its
 * fallback while holding that permit. Setting it logs a warning.
 */
public class FcResilienceConfig {

    /**
     * Opened through FCConfig.getConfigInputStream; the log messages refer to it under conf/.
     */
    private static final String PROPERTIES_FILE = "resilience.properties";

    /** The legacy file name - detected only so it can be reported, never used. */
    private static final String RETIRED_PROPERTIES_FILE = "hystrix.properties";

    private static final String COMMAND_PREFIX = "resilience.command.";
    private static final String THREADPOOL_PREFIX = "resilience.threadpool.";
    private static final String STREAM_MAX_CONNECTIONS_KEY = "resilience.config.stream.maxConcurrentConnections";
    private static final String LEGACY_COMMAND_PREFIX = "hystrix.command.";
    private static final String LEGACY_THREADPOOL_PREFIX = "hystrix.threadpool.";
    private static final String LEGACY_STREAM_MAX_CONNECTIONS_KEY = "hystrix.config.stream.maxConcurrentConnections";
    /**
     * Scope consulted after any key-specific or inherited value, so
     * resilience.command.default.circuitBreaker.sleepWindowInMilliseconds applies to every command
     * without its own value; configuredCommandKeys leaves it out.
     */
    private static final String DEFAULT_SCOPE = "default";

    /**
     * Command keys whose settings fall back to another command's when no key-specific value is
     * set. Built from two explicit entries plus {@code FcCommandKeys.LEGACY_COMMAND_KEYS}.
     */
    private static final Map<String, String> COMMAND_KEY_INHERITANCE;

    static {
        // The explicit entries go in first, and the loop below skips keys already present, so the
        // explicit targets win over LEGACY_COMMAND_KEYS.
        Map<String, String> m = new HashMap<String, String>();
        // Uses whatever name LEGACY_COMMAND_KEYS gives for Cache-Include as the key, so that
        // command reads Cache-Input's settings when it has none of its own.
        m.put(FcCommandKeys.LEGACY_COMMAND_KEYS.get(FcCommandKeys.CACHE_INCLUDE), FcCommandKeys.CACHE_INPUT);
        m.put(FcCommandKeys.WARM_REQUEST, FcCommandKeys.CACHE_INPUT);
        // every mapping in FcCommandKeys.LEGACY_COMMAND_KEYS inherits too, unless already mapped above
        for (Map.Entry<String, String> renamed : FcCommandKeys.LEGACY_COMMAND_KEYS.entrySet()) {
            if (!m.containsKey(renamed.getKey())) {
                m.put(renamed.getKey(), renamed.getValue());
            }
        }
        // Read-only because every instance shares it and commandRaw reads it without locking.
        COMMAND_KEY_INHERITANCE = Collections.unmodifiableMap(m);
    }

    // built-in defaults
    static final int DEFAULT_TIMEOUT_MS = 1000;
    static final boolean DEFAULT_INTERRUPT_ON_TIMEOUT = true;
    static final int DEFAULT_SEMAPHORE_MAX_CONCURRENT = 10;
    // parsed but never enforced (see the class javadoc)
    static final int DEFAULT_FALLBACK_SEMAPHORE_MAX_CONCURRENT = 10;
    static final int DEFAULT_ERROR_THRESHOLD_PERCENTAGE = 50;
    static final int DEFAULT_REQUEST_VOLUME_THRESHOLD = 20;
    static final int DEFAULT_SLEEP_WINDOW_MS = 5000;
    public static final int DEFAULT_ROLLING_STATS_MS = 10000;
    /**
     * Also what poolMaximumSize yields when neither maximumSize nor coreSize is set anywhere.
     */
    static final int DEFAULT_CORE_SIZE = 10;
    static final int DEFAULT_MAX_QUEUE_SIZE = -1;
    static final int DEFAULT_KEEP_ALIVE_MINUTES = 1;
    static final int DEFAULT_STREAM_MAX_CONCURRENT_CONNECTIONS = 5;

    private static final Logger logger = LoggerFactory.getLogger(FcResilienceConfig.class);

    /**
     * volatile so the unlocked read in getInstance sees a fully constructed instance published by
     * another thread.
     */
    private static volatile FcResilienceConfig instance;

    /**
     * Never null: the constructor substitutes an empty set, so lookups need no null check.
     */
    private final Properties props;
    /**
     * Keyed by command key alone, so the threadPoolKey passed on the first forCommand call for a
     * key is the one kept. A reload builds a new instance with an empty cache, which is how
     * changed settings reach callers that go through getInstance again.
     */
    private final ConcurrentMap<String, FcCommandConfig> commandConfigs = new ConcurrentHashMap<String, FcCommandConfig>();
    // set once per instance so the "parsed for the dashboard only" warning is not repeated
    private final AtomicBoolean fallbackSemaphoreWarned = new AtomicBoolean(false);

    /** Which file this instance's settings came from, for the warnings that name it. */
    private final String loadedFrom;

    /**
     * @param props may be {@code null}, in which case every setting resolves to its default
     */
    FcResilienceConfig(Properties props) {
        this(props, PROPERTIES_FILE);
    }

    FcResilienceConfig(Properties props, String loadedFrom) {
        this.props = (null == props) ? new Properties() : props;
        this.loadedFrom = loadedFrom;
    }

    /** Name of the file this instance was built from - for status reporting. */
    public String loadedFrom() {
        return loadedFrom;
    }

    /** @return the lazily loaded process-wide instance; never {@code null} */
    public static FcResilienceConfig getInstance() {
        // Reading the field once into a local keeps the fast path to one volatile read; the second
        // check inside the lock stops two threads that both saw null from loading twice.
        FcResilienceConfig local = instance;
        if (null == local) {
            synchronized (FcResilienceConfig.class) {
                local = instance;
                if (null == local) {
                    local = load();
                    instance = local;
                }
            }
        }
        return local;
    }

    /*package*/
    static void reset() {
        // The next getInstance call loads the file again.
        instance = null;
    }

    /**
     * Rebuild the settings from the current {@code conf/resilience.properties} and publish them.
     */
    /*package*/ static FcResilienceConfig reload() {
        // Holding the class lock keeps this from interleaving with the lazy load in getInstance;
        // callers still holding the old instance keep using it and its cached configs.
        synchronized (FcResilienceConfig.class) {
            FcResilienceConfig loaded = load();
            instance = loaded;
            return loaded;
        }
    }

    /**
     * Install a config built from the given properties.
     */
    /*package*/
    static void install(Properties properties) {
        // Replaces the instance without reading any file; null properties give all built-in
        // defaults.
        instance = new FcResilienceConfig(properties);
    }

    private static FcResilienceConfig load() {
        // read returns null both when the file is absent and when it fails to load, so both take
        // the fallback path below.
        Properties loaded = read(PROPERTIES_FILE);
        if (null != loaded) {
            // the retired file is only detected, never used - say so to avoid confusion
            if (null != read(RETIRED_PROPERTIES_FILE)) {
                logger.warn("conf/" + RETIRED_PROPERTIES_FILE + " is present and is NOT read - the legacy "
                        + "file name was removed in 2.9.0. conf/" + PROPERTIES_FILE + " is the file in use; "
                        + "delete the other one so it cannot be mistaken for live config.");
            }
            return new FcResilienceConfig(loaded, PROPERTIES_FILE);
        }
        // Probed only so the error can tell the operator to rename it; its contents are discarded.
        if (null != read(RETIRED_PROPERTIES_FILE)) {
            // The legacy name is not read, so every setting is at its built-in default.
            logger.error("conf/" + PROPERTIES_FILE + " not found, but conf/" + RETIRED_PROPERTIES_FILE
                    + " is - and the legacy file name is NO LONGER READ as of 2.9.0. Every circuit-breaker, "
                    + "timeout, bulkhead and thread-pool setting is now at its built-in default ("
                    + "timeout=1000ms, maxConcurrentRequests=10). RENAME the file to conf/" + PROPERTIES_FILE
                    + " - the hystrix.command.* / hystrix.threadpool.* KEY prefixes inside it are still "
                    + "supported, so renaming the file is all that is needed.");
        } else {
            logger.warn("conf/" + PROPERTIES_FILE + " could not be read - every circuit-breaker, timeout, "
                    + "bulkhead and thread-pool setting falls back to its built-in default.");
        }
        // Start-up carries on with an empty set, so every lookup ends at its built-in constant.
        return new FcResilienceConfig(new Properties(), PROPERTIES_FILE);
    }

    private static Properties read(String fileName) {
        InputStream is = null;
        // Any exception, including one from parsing bad content, is logged at debug and turned
        // into null; the finally block closes the stream on every path.
        try {
            is = FCConfig.getConfigInputStream(fileName);
            if (null == is) {
                return null;
            }
            Properties loaded = new Properties();
            loaded.load(is);
            return loaded;
        } catch (Exception e) {
            logger.debug("Can't read " + fileName, e);
            return null;
        } finally {
            if (null != is) {
                try { is.close(); } catch (IOException ignore) { /* nothing to release */ }
            }
        }
    }

    // ------------------------------------------------------------------ per-command settings

    /**
     * @param commandKey     command scope, e.g. {@code PRIMARY}
     * @param threadPoolKey  thread pool key passed on to the command config
     */
    public FcCommandConfig forCommand(String commandKey, String threadPoolKey) {
        // On a miss two threads may both build a config; putIfAbsent keeps whichever was stored
        // first, so every caller ends up with the same object.
        FcCommandConfig cfg = commandConfigs.get(commandKey);
        if (null != cfg) {
            return cfg;
        }
        cfg = buildCommandConfig(commandKey, threadPoolKey);
        FcCommandConfig raced = commandConfigs.putIfAbsent(commandKey, cfg);
        return (null != raced) ? raced : cfg;
    }

    private FcCommandConfig buildCommandConfig(String commandKey, String threadPoolKey) {
        // Any value other than SEMAPHORE, ignoring case and surrounding spaces, selects THREAD: "
        // semaphore " gives SEMAPHORE, while a misspelling silently gives THREAD.
        String strategy = command(commandKey, "execution.isolation.strategy", "THREAD");
        FcCommandConfig.Isolation isolation = "SEMAPHORE".equalsIgnoreCase(strategy.trim())
                ? FcCommandConfig.Isolation.SEMAPHORE : FcCommandConfig.Isolation.THREAD;

        // the fallback permit is parsed but never enforced (see the class javadoc) - resolve
        // and warn only
        int fallbackSemaphore = commandInt(commandKey, "fallback.isolation.semaphore.maxConcurrentRequests",
                DEFAULT_FALLBACK_SEMAPHORE_MAX_CONCURRENT);
        // Builds are cached per key and the flag is per instance, so a loaded file produces at
        // most one such warning.
        warnIfFallbackSemaphoreConfigured(commandKey);

        // Each property resolves independently, so one command can take its timeout from its own
        // key and its circuit-breaker thresholds from the default scope.
        return new FcCommandConfig(
                commandKey,
                isolation,
                commandInt(commandKey, "execution.isolation.thread.timeoutInMilliseconds", DEFAULT_TIMEOUT_MS),
                commandBoolean(commandKey, "execution.isolation.thread.interruptOnTimeout", DEFAULT_INTERRUPT_ON_TIMEOUT),
                commandInt(commandKey, "execution.isolation.semaphore.maxConcurrentRequests", DEFAULT_SEMAPHORE_MAX_CONCURRENT),
                fallbackSemaphore,
                commandInt(commandKey, "circuitBreaker.errorThresholdPercentage", DEFAULT_ERROR_THRESHOLD_PERCENTAGE),
                commandInt(commandKey, "circuitBreaker.requestVolumeThreshold", DEFAULT_REQUEST_VOLUME_THRESHOLD),
                commandInt(commandKey, "circuitBreaker.sleepWindowInMilliseconds", DEFAULT_SLEEP_WINDOW_MS),
                commandInt(commandKey, "metrics.rollingStats.timeInMilliseconds", DEFAULT_ROLLING_STATS_MS),
                threadPoolKey);
    }

    /**
     * Warn - once per instance - that the fallback semaphore key is set but not enforced.
     */
    private void warnIfFallbackSemaphoreConfigured(String commandKey) {
        // commandRaw also finds inherited and default-scope values, so those count as configured
        // too.
        boolean configured = null != commandRaw(commandKey, "fallback.isolation.semaphore.maxConcurrentRequests");
        // compareAndSet lets only the first thread that finds the key set do the logging.
        if (configured && fallbackSemaphoreWarned.compareAndSet(false, true)) {
            logger.warn("fallback.isolation.semaphore.maxConcurrentRequests"
                    + " is set in " + loadedFrom + " but is NOT enforced - it is parsed and reported on the "
                    + "dashboard only. Concurrent fallbacks are already bounded by "
                    + "execution.isolation.semaphore.maxConcurrentRequests, because a call only reaches its fallback while holding "
                    + "that permit. Tuning this key has no effect.");
        }
    }

    // ------------------------------------------------------------------ per-thread-pool settings

    public int poolCoreSize(String poolKey) {
        // Pool lookups skip the command inheritance chain: pool key, the pool's legacy name,
        // default scope, then the constant.
        return threadPoolInt(poolKey, "coreSize", DEFAULT_CORE_SIZE);
    }

    public int poolMaximumSize(String poolKey) {
        // An unset maximumSize follows the resolved core size: coreSize=20 alone gives 20, and
        // with neither set both are 10.
        return threadPoolInt(poolKey, "maximumSize", poolCoreSize(poolKey));
    }

    public int poolMaxQueueSize(String poolKey) {
        return threadPoolInt(poolKey, "maxQueueSize", DEFAULT_MAX_QUEUE_SIZE);
    }

    public int poolKeepAliveMinutes(String poolKey) {
        return threadPoolInt(poolKey, "keepAliveTimeMinutes", DEFAULT_KEEP_ALIVE_MINUTES);
    }

    public int streamMaxConcurrentConnections() {
        // No per-scope lookup here, only the canonical global key, then the legacy one, then 5; a
        // malformed value is reported under the canonical name.
        String value = props.getProperty(STREAM_MAX_CONNECTIONS_KEY);
        if (null == value) {
            value = props.getProperty(LEGACY_STREAM_MAX_CONNECTIONS_KEY);
        }
        return asInt(STREAM_MAX_CONNECTIONS_KEY, value, DEFAULT_STREAM_MAX_CONCURRENT_CONNECTIONS);
    }

    /** Explicitly configured command names, excluding the default scope. */
    public List<String> configuredCommandKeys() {
        // A list with a contains check drops names seen under both prefixes; order follows the
        // Properties key iteration, not the file.
        List<String> keys = new ArrayList<String>();
        for (Object raw : props.keySet()) {
            String key = raw.toString();
            String rest;
            if (key.startsWith(COMMAND_PREFIX)) {
                rest = key.substring(COMMAND_PREFIX.length());
            } else if (key.startsWith(LEGACY_COMMAND_PREFIX)) {
                rest = key.substring(LEGACY_COMMAND_PREFIX.length());
            } else {
                continue;
            }
            // For resilience.command.PRIMARY.execution.isolation.strategy the rest is
            // PRIMARY.execution.isolation.strategy and the name is PRIMARY; a key with no property
            // part (no dot) or an empty name (dot at 0) is skipped.
            int dot = rest.indexOf('.');
            if (dot < 1) {
                continue;
            }
            String commandKey = rest.substring(0, dot);
            // Only the text before the first dot is taken, so a command name containing a dot is
            // reported only up to that dot.
            if (!DEFAULT_SCOPE.equals(commandKey) && !keys.contains(commandKey)) {
                keys.add(commandKey);
            }
        }
        return keys;
    }

    // ------------------------------------------------------------------ resolution helpers

    /** command value -> inherited command -> shared default */
    private String command(String commandKey, String property, String defaultValue) {
        // commandInt and commandBoolean pass null as the default so they can tell an unset key
        // from a set one.
        String value = commandRaw(commandKey, property);
        return (null != value) ? value : defaultValue;
    }

    private String commandRaw(String commandKey, String property) {
        // Resolution order is own key at canonical then legacy prefix, each inherited key at both,
        // then default scope at both; with only the legacy-prefix Cache-Input value set,
        // Warm-Request finds it before any default-scope value.
        String value = props.getProperty(COMMAND_PREFIX + commandKey + "." + property);
        if (null == value) {
            value = props.getProperty(LEGACY_COMMAND_PREFIX + commandKey + "." + property);
        }
        // walk the inheritance chain, checking every level at the canonical and legacy prefix;
        // the visited set guards against a cycle in the mapping
        Set<String> visited = null;
        String inheritFrom = COMMAND_KEY_INHERITANCE.get(commandKey);
        while (null == value && null != inheritFrom) {
            // The set is created only when inheritance is actually walked, so a direct hit or an
            // unmapped key allocates nothing.
            if (null == visited) {
                visited = new HashSet<String>();
                visited.add(commandKey);
            }
            if (!visited.add(inheritFrom)) {
                break; // already consulted - a cycle, not a level
            }
            value = props.getProperty(COMMAND_PREFIX + inheritFrom + "." + property);
            if (null == value) {
                value = props.getProperty(LEGACY_COMMAND_PREFIX + inheritFrom + "." + property);
            }
            // The walk continues while each inherited key has its own mapping, so chains can span
            // several levels.
            inheritFrom = COMMAND_KEY_INHERITANCE.get(inheritFrom);
        }
        if (null == value) {
            value = props.getProperty(COMMAND_PREFIX + DEFAULT_SCOPE + "." + property);
        }
        if (null == value) {
            value = props.getProperty(LEGACY_COMMAND_PREFIX + DEFAULT_SCOPE + "." + property);
        }
        return value;
    }

    private int commandInt(String commandKey, String property, int defaultValue) {
        // The canonical key is only the label for a malformed-value warning, even when the value
        // came from a legacy, inherited or default-scope key.
        return asInt(COMMAND_PREFIX + commandKey + "." + property,
                command(commandKey, property, null), defaultValue);
    }

    private boolean commandBoolean(String commandKey, String property, boolean defaultValue) {
        String value = command(commandKey, property, null);
        // parseBoolean is true only for "true" in any case, so "yes" or "1" yields false rather
        // than the default.
        return (null == value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private int threadPoolInt(String poolKey, String property, int defaultValue) {
        String value = props.getProperty(THREADPOOL_PREFIX + poolKey + "." + property);
        if (null == value) {
            value = props.getProperty(LEGACY_THREADPOOL_PREFIX + poolKey + "." + property);
        }
        // canonical pool keys that were renamed still read their old name's settings
        String inheritFrom = FcCommandKeys.LEGACY_THREAD_POOL_KEYS.get(poolKey);
        if (null == value && null != inheritFrom) {
            value = props.getProperty(THREADPOOL_PREFIX + inheritFrom + "." + property);
            if (null == value) {
                value = props.getProperty(LEGACY_THREADPOOL_PREFIX + inheritFrom + "." + property);
            }
        }
        if (null == value) {
            value = props.getProperty(THREADPOOL_PREFIX + DEFAULT_SCOPE + "." + property);
        }
        if (null == value) {
            value = props.getProperty(LEGACY_THREADPOOL_PREFIX + DEFAULT_SCOPE + "." + property);
        }
        // An inherited or default-scope value is still reported under the requested pool key if
        // malformed.
        return asInt(THREADPOOL_PREFIX + poolKey + "." + property, value, defaultValue);
    }

    private static int asInt(String key, String value, int defaultValue) {
        if (null == value) {
            return defaultValue;
        }
        try {
            // trim tolerates spaces left at the end of property values: "2000 " parses to 2000,
            // while "2s" logs a warning and returns the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            logger.warn("Ignoring malformed value '" + value + "' for " + key + " - using " + defaultValue);
            return defaultValue;
        }
    }

}
