/*
 * Describes one request that went over a rate limit as an event. It records the bucket and rule
 * that counted it, the limit and its window, the URI and the client's rate-limit key.
 */
package org.lanvaren.plugin.event;

/**
 * A client went over {@code limit} requests within {@code windowMillis}, counted in
 * {@code bucket} for {@code rule}.
 */
public record RateLimitExceeded(long time, String node, String site, String requestId,
                                String bucket, String rule, int limit, long windowMillis,
                                String uri, String clientKey)
        implements FcEvent {

    public static final String TYPE = "rate-limit.exceeded";

    @Override
    public String type() {
        return TYPE;
    }
}
