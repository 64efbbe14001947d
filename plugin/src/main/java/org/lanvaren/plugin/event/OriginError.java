/*
 * Describes one failed call to the origin as an event. It records the command, the kind of
 * failure, the status, the URI, the class name of the cause and how long the call took.
 */
package org.lanvaren.plugin.event;

/**
 * A call of {@code command} to the origin failed. {@code failure} names the kind of failure,
 * {@code cause} is the class name of the exception (null when none) and {@code latencyMillis}
 * the time the call took.
 */
public record OriginError(long time, String node, String site, String requestId,
                          String command, String failure, int status,
                          String uri, String cause, long latencyMillis)
        implements FcEvent {

    public static final String TYPE = "origin.error";

    @Override
    public String type() {
        return TYPE;
    }
}
