/*
 * Describes one fallback answer as an event: the command that failed, the kind of failure, the
 * URI and the class name of the cause.
 */
package org.lanvaren.plugin.event;

/**
 * A fallback was served for {@code command}. {@code failure} names the kind of failure,
 * {@code cause} is the class name of the exception (null when none).
 */
public record FallbackServed(long time, String node, String site, String requestId,
                             String command, String failure, String uri, String cause)
        implements FcEvent {

    public static final String TYPE = "fallback.served";

    @Override
    public String type() {
        return TYPE;
    }
}
