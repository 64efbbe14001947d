/*
 * FcResilienceConfig read from conf/resilience.properties: prefixes, inheritance, default scope,
 * malformed values and pool sizes.
 */
package org.lanvaren.resilience;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FcResilienceConfigTest {

    /**
     * Key suffixes, put after a prefix and a command name to make a full property key.
     */
    private static final String T = ".execution.isolation.thread.timeoutInMilliseconds=";
    private static final String V = ".circuitBreaker.requestVolumeThreshold=";

    @TempDir
    Path conf;

    @AfterEach
    void tearDown() {
        // Clearing the property and the cached instance keeps later tests from reading this
        // directory.
        System.clearProperty("front-cache.conf");
        FcResilienceConfig.reset();
    }

    private FcResilienceConfig load(String... lines) throws IOException {
        // The file is written into the temp directory, which the front-cache.conf property names
        // as the conf directory.
        Files.write(conf.resolve("resilience.properties"), java.util.Arrays.asList(lines));
        System.setProperty("front-cache.conf", conf.toString());
        // reset drops the cached instance, so getInstance reads the file just written.
        FcResilienceConfig.reset();
        return FcResilienceConfig.getInstance();
    }

    @Test
    void commandSettingsResolveThroughPrefixesInheritanceAndDefaultScope() throws IOException {
        FcResilienceConfig cfg = load(
                "resilience.command.Own" + T + "2000",
                "hystrix.command.Own" + T + "9999",
                "hystrix.command.Old" + T + "3000",
                "hystrix.command.Cache-Input" + T + "4000",
                "resilience.command.default" + T + "1500",
                "hystrix.command.default" + V + "7",
                "resilience.command.Bad" + V + "2s",
                "resilience.command.Bad.execution.isolation.strategy= semaphore ");
        // When both prefixes set the same key, the resilience. prefix wins (2000 over 9999); a
        // hystrix.-only key still counts, as Old's 3000 shows.
        assertEquals(2000, cfg.forCommand("Own", "P").getTimeoutMs());
        assertEquals(3000, cfg.forCommand("Old", "P").getTimeoutMs());
        // Warm-Request has no value of its own and reads Cache-Input's before the default scope
        assertEquals(4000, cfg.forCommand("Warm-Request", "P").getTimeoutMs());
        // Cache-Include also takes Cache-Input's 4000.
        assertEquals(4000, cfg.forCommand("Cache-Include", "P").getTimeoutMs());
        // The default scope is read under both prefixes: 1500 from resilience., 7 from hystrix.; a
        // key set nowhere takes the built-in constant.
        assertEquals(1500, cfg.forCommand("Other", "P").getTimeoutMs());
        assertEquals(7, cfg.forCommand("Other", "P").getRequestVolumeThreshold());
        assertEquals(FcResilienceConfig.DEFAULT_SLEEP_WINDOW_MS, cfg.forCommand("Other", "P").getSleepWindowMs());
        // a malformed number takes the built-in constant, not the default scope
        FcCommandConfig bad = cfg.forCommand("Bad", "P");
        assertEquals(FcResilienceConfig.DEFAULT_REQUEST_VOLUME_THRESHOLD, bad.getRequestVolumeThreshold());
        // The strategy value " semaphore " is trimmed and read without regard to case; without
        // one, isolation is THREAD.
        assertEquals(FcCommandConfig.Isolation.SEMAPHORE, bad.getIsolation());
        assertEquals(FcCommandConfig.Isolation.THREAD, cfg.forCommand("Other", "P").getIsolation());
    }

    @Test
    void poolSizes() throws IOException {
        FcResilienceConfig cfg = load(
                "resilience.threadpool.Big.coreSize=20",
                "hystrix.threadpool.Both.coreSize=5",
                "resilience.threadpool.Both.maximumSize=8",
                "hystrix.threadpool.OriginHitsPool.coreSize=30",
                "resilience.threadpool.Big.maxQueueSize=x");
        assertEquals(20, cfg.poolCoreSize("Big"));
        // With only coreSize set, the maximum follows it (20 and 20).
        assertEquals(20, cfg.poolMaximumSize("Big"));
        // Prefixes are resolved per property: Both takes its core size from hystrix. and its
        // maximum from resilience..
        assertEquals(5, cfg.poolCoreSize("Both"));
        assertEquals(8, cfg.poolMaximumSize("Both"));
        // ORIGIN_POOL reads the hystrix OriginHitsPool core size of 30 as its maximum.
        assertEquals(30, cfg.poolMaximumSize(FcCommandKeys.ORIGIN_POOL));
        // A pool set nowhere gets 10 for both sizes.
        assertEquals(10, cfg.poolCoreSize("None"));
        assertEquals(10, cfg.poolMaximumSize("None"));
        // A malformed maxQueueSize gives -1.
        assertEquals(-1, cfg.poolMaxQueueSize("Big"));
    }

    @Test
    void missingFileGivesDefaultsAndReloadReadsTheNewFile() throws IOException {
        // No file is written yet, so built-in defaults apply.
        System.setProperty("front-cache.conf", conf.toString());
        FcResilienceConfig.reset();
        assertEquals(FcResilienceConfig.DEFAULT_TIMEOUT_MS, FcResilienceConfig.getInstance().forCommand("A", "P").getTimeoutMs());
        Files.write(conf.resolve("resilience.properties"), java.util.List.of("resilience.command.A" + T + "250"));
        // the instance is cached until reload
        assertEquals(FcResilienceConfig.DEFAULT_TIMEOUT_MS, FcResilienceConfig.getInstance().forCommand("A", "P").getTimeoutMs());
        // reload reads the file again and replaces the cached instance, so getInstance returns the
        // new 250 too.
        assertEquals(250, FcResilienceConfig.reload().forCommand("A", "P").getTimeoutMs());
        assertEquals(250, FcResilienceConfig.getInstance().forCommand("A", "P").getTimeoutMs());
    }
}
