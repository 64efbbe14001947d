/*
 * Describes one finished top-level request as an event. It records the method, URI and outcome,
 * how the cache took part, the runtime and length, and the client and visitor details.
 */
package org.lanvaren.plugin.event;

/**
 * A top-level request was answered. {@code outcome} is {@code success} or {@code error} (a
 * fallback was served, whose reason is {@code fallbackReason}, else null); {@code cache} says
 * how the cache answered it.
 */
public record RequestCompleted(long time, String node, String site, String requestId,
                               String method, String uri, String outcome,
                               boolean cacheable, String cache, long runtimeMillis, long lengthBytes,
                               String clientKey, String clientType, String clientTypeRule,
                               String userAgent, String fallbackReason, String visitorType)
        implements FcEvent {

    public static final String TYPE = "request.completed";

    @Override
    public String type() {
        return TYPE;
    }
}
