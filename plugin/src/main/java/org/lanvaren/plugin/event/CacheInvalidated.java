/*
 * Describes one cache invalidation as an event: its scope and the filter that chose the entries.
 */
package org.lanvaren.plugin.event;

/**
 * Cache entries were invalidated within {@code scope}, chosen by {@code filter}.
 */
public record CacheInvalidated(long time, String node, String site, String scope, String filter)
        implements FcEvent {

    public static final String TYPE = "cache.invalidated";

    @Override
    public String type() {
        return TYPE;
    }
}
