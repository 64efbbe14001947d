/*
 * Describes one guard-rule match on a request as an event. It records the node, site, request,
 * rule, the outcome and the client details. Two shorter constructors fill in defaults by chaining
 * into the full record constructor.
 */
package org.lanvaren.plugin.event;

/**
 * A guard rule matched a request. {@code disposition} says what was done with the request,
 * {@code status} is the HTTP status handed to the client, {@code visitorType} classifies the
 * visitor apart from its {@code clientType}, and {@code delayMillis} is the response delay the
 * rule imposed (0 when none).
 */
public record GuardMatched(long time, String node, String site, String requestId,
                           String rule, String disposition, int status,
                           String uri, String clientType, String clientKey, String visitorType,
                           long delayMillis)
        implements FcEvent {

    /**
     * Returned by type() for every instance, so all matches share one event kind whatever their
     * fields hold.
     */
    public static final String TYPE = "guard.matched";

    public GuardMatched(long time, String node, String site, String requestId,
                        String rule, String disposition, int status,
                        String uri, String clientType, String clientKey, String visitorType) {
        // Fills delayMillis with 0L, so a caller that omits the delay gets the same value as a
        // rule that imposed none.
        this(time, node, site, requestId, rule, disposition, status, uri, clientType, clientKey, visitorType, 0L);
    }

    /** no delay, visitorType defaulted to the clientType. */
    public GuardMatched(long time, String node, String site, String requestId,
                        String rule, String disposition, int status,
                        String uri, String clientType, String clientKey) {
        // Chains through the eleven-argument constructor, so delayMillis still ends as 0. Passing
        // clientType twice makes visitorType equal to clientType, for example "bot" and "bot".
        this(time, node, site, requestId, rule, disposition, status, uri, clientType, clientKey, clientType);
    }

    @Override
    public String type() {
        return TYPE;
    }
}
