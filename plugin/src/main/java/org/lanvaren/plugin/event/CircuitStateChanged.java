/*
 * Describes a command's circuit breaker moving from one state to another as an event, with the
 * failure rate it had when it moved.
 */
package org.lanvaren.plugin.event;

/**
 * The circuit of {@code commandKey} went from {@code from} to {@code to}; {@code failureRate} is
 * the breaker's failure rate at that moment.
 */
public record CircuitStateChanged(long time, String node, String site, String commandKey,
                                  String from, String to, float failureRate)
        implements FcEvent {

    public static final String TYPE = "circuit.changed";

    @Override
    public String type() {
        return TYPE;
    }
}
