/*
 * Describes a plugin entering a new state as an event, such as started or degraded, with the
 * reason given for the change.
 */
package org.lanvaren.plugin.event;

/**
 * {@code plugin} is now in {@code state}, for {@code reason}.
 */
public record PluginStateChanged(long time, String node, String site, String plugin,
                                 String state, String reason)
        implements FcEvent {

    public static final String TYPE = "plugin.state";

    @Override
    public String type() {
        return TYPE;
    }
}
