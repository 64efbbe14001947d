/*
 * FcMetricsExport.parseStep and parseHeaders: the OTLP step and header forms and their fallbacks.
 */
package org.lanvaren.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;

class FcMetricsExportParseTest {

    @Test
    void parseStep() {
        // The units s, ms and m are read after trimming, and a bare number counts as seconds.
        assertEquals(Duration.ofSeconds(60), FcMetricsExport.parseStep("60s"));
        assertEquals(Duration.ofMillis(500), FcMetricsExport.parseStep(" 500ms "));
        assertEquals(Duration.ofMinutes(2), FcMetricsExport.parseStep("2m"));
        assertEquals(Duration.ofSeconds(90), FcMetricsExport.parseStep("90"));
        // An unknown unit such as h, a unit with no number, and null all fall back to 60 seconds.
        assertEquals(Duration.ofSeconds(60), FcMetricsExport.parseStep("1h"));
        assertEquals(Duration.ofSeconds(60), FcMetricsExport.parseStep("s"));
        assertEquals(Duration.ofSeconds(60), FcMetricsExport.parseStep(null));
    }

    @Test
    void parseHeaders() {
        // Entries are split on commas and trimmed around "=". Only the first "=" splits, so token
        // keeps "x=y", while "=x" with no name and "c" with no "=" are dropped.
        assertEquals(Map.of("a", "1", "b", "2", "token", "x=y"), FcMetricsExport.parseHeaders("a=1, b = 2,=x,c,token=x=y"));
        // A repeated name keeps its last value.
        assertEquals(Map.of("a", "2"), FcMetricsExport.parseHeaders("a=1,a=2"));
        // Blank and null input give an empty map.
        assertEquals(Map.of(), FcMetricsExport.parseHeaders(" "));
        assertEquals(Map.of(), FcMetricsExport.parseHeaders(null));
    }
}
