/*
 * Describes one challenge handed to a request as an event. It records the node, site, request,
 * the rule that challenged, the provider and plugin serving the challenge, and the client details.
 */
package org.lanvaren.plugin.event;

/**
 * A guard rule sent a request to a challenge. {@code provider} is the challenge asked for,
 * {@code plugin} the plugin that serves it.
 */
public record ChallengeIssued(long time, String node, String site, String requestId,
                              String rule, String provider, String plugin,
                              String uri, String clientType, String clientKey, String visitorType)
        implements FcEvent {

    public static final String TYPE = "challenge.issued";

    @Override
    public String type() {
        return TYPE;
    }
}
