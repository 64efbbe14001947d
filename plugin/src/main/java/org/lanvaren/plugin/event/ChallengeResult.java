/*
 * Describes how one challenge ended as an event. It carries the rate-limit key of the client
 * rather than the URI and client type, which the challenge issue already reported.
 */
package org.lanvaren.plugin.event;

/**
 * A challenge came to an end. {@code outcome} says how it ended; {@code clientKey} ties the
 * result back to the {@link ChallengeIssued} event.
 */
public record ChallengeResult(long time, String node, String site, String requestId,
                              String provider, String plugin, String outcome, String clientKey)
        implements FcEvent {

    public static final String TYPE = "challenge.result";

    @Override
    public String type() {
        return TYPE;
    }
}
