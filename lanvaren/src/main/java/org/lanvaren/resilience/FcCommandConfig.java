/*
 * Holds the resolved settings of one command: isolation, timeout, semaphore permits,
 * circuit-breaker thresholds, the rolling-statistics window and the thread-pool key.
 * FcResilienceConfig builds and caches one per command key; the dashboard reads it back.
 */
package org.lanvaren.resilience;

/**
 * The immutable, resolved settings of one command, as {@link FcResilienceConfig} built them.
 */
public class FcCommandConfig {

    /** Whether a command runs on a pool thread or on the caller's thread under a semaphore. */
    public enum Isolation {
        THREAD, SEMAPHORE
    }

    private final Isolation isolation;
    private final int timeoutMs;
    private final boolean interruptOnTimeout;
    private final int semaphoreMaxConcurrentRequests;
    // parsed but never enforced (see FcResilienceConfig)
    private final int fallbackSemaphoreMaxConcurrentRequests;
    private final int errorThresholdPercentage;
    private final int requestVolumeThreshold;
    private final int sleepWindowMs;
    private final int rollingStatsMs;
    private final String threadPoolKey;

    /**
     * @param commandKey the command these settings were resolved for; not kept, since the
     *                   cache in FcResilienceConfig is keyed by it
     */
    public FcCommandConfig(String commandKey, Isolation isolation, int timeoutMs, boolean interruptOnTimeout,
            int semaphoreMaxConcurrentRequests, int fallbackSemaphoreMaxConcurrentRequests,
            int errorThresholdPercentage, int requestVolumeThreshold, int sleepWindowMs,
            int rollingStatsMs, String threadPoolKey) {
        this.isolation = isolation;
        this.timeoutMs = timeoutMs;
        this.interruptOnTimeout = interruptOnTimeout;
        this.semaphoreMaxConcurrentRequests = semaphoreMaxConcurrentRequests;
        this.fallbackSemaphoreMaxConcurrentRequests = fallbackSemaphoreMaxConcurrentRequests;
        this.errorThresholdPercentage = errorThresholdPercentage;
        this.requestVolumeThreshold = requestVolumeThreshold;
        this.sleepWindowMs = sleepWindowMs;
        this.rollingStatsMs = rollingStatsMs;
        this.threadPoolKey = threadPoolKey;
    }

    public Isolation getIsolation() {
        return isolation;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public boolean isInterruptOnTimeout() {
        return interruptOnTimeout;
    }

    public int getSemaphoreMaxConcurrentRequests() {
        return semaphoreMaxConcurrentRequests;
    }

    public int getFallbackSemaphoreMaxConcurrentRequests() {
        return fallbackSemaphoreMaxConcurrentRequests;
    }

    public int getErrorThresholdPercentage() {
        return errorThresholdPercentage;
    }

    public int getRequestVolumeThreshold() {
        return requestVolumeThreshold;
    }

    public int getSleepWindowMs() {
        return sleepWindowMs;
    }

    public int getRollingStatsMs() {
        return rollingStatsMs;
    }

    /** May be null: the dashboard asks for a config without naming a pool. */
    public String getThreadPoolKey() {
        return threadPoolKey;
    }
}
